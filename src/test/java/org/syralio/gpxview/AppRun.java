package org.syralio.gpxview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.esri.android.map.MapView;

/**
 * Starts the app as Android would: GPXViewService is created and its binder registered for
 * bindService, then GPXViewActivity is launched and the main looper run until it is bound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppRun
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<GPXViewActivity> activityController;
    protected ServiceController<GPXViewService> serviceController;
    protected GPXViewActivity activity;
    protected GPXViewService service;
    protected MapView map;

    protected void start()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        serviceController = Robolectric.buildService(GPXViewService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GPXViewService.class),
                service.onBind(new Intent(app, GPXViewService.class)));
        activityController = Robolectric.buildActivity(GPXViewActivity.class).setup();
        activity = activityController.get();
        map = (MapView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
    }

    @After
    public void stopService()
    {
        if (serviceController != null) serviceController.destroy();
    }

    protected void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, the service's clock ticking meanwhile. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(50);
            idle();
        }
    }

    /** A GPS fix, given as the GPS would give it. */
    protected void fix(double lat, double lon, double alt, long time)
    {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAltitude(alt);
        loc.setTime(time);
        loc.setSpeed(5);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
    }

    protected String text(int id)
    {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    protected <T extends View> T child(Class<T> type)
    {
        for (int i = 0; i < map.getChildCount(); i++)
            if (type.isInstance(map.getChildAt(i))) return type.cast(map.getChildAt(i));
        return null;
    }
}
