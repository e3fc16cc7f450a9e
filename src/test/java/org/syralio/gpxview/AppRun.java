package org.syralio.gpxview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.cyvelia.gpxview.R;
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

    /** The track that the tests open: three points going north-east, 60 s then 120 s apart. */
    protected static final String TRACK =
            "<trkpt lat=\"0.5\" lon=\"10.0\"><ele>100</ele><time>2026-12-16 10:00:00.000</time></trkpt>\n"
            + "<trkpt lat=\"0.505\" lon=\"10.005\"><ele>110</ele><time>2026-12-16 10:01:00.000</time></trkpt>\n"
            + "<trkpt lat=\"0.51\" lon=\"10.01\"><ele>105</ele><time>2026-12-16 10:03:00.000</time></trkpt>\n";

    /** A folder with a subfolder, the track as a .gpx file and a text file. */
    protected File folder() throws Exception
    {
        File dir = new File(app.getFilesDir(), "tracks");
        new File(dir, "sub").mkdirs();
        write(new File(dir, "track.gpx"), "<gpx><trk><trkseg>\n" + TRACK + "</trkseg></trk></gpx>\n");
        write(new File(dir, "notes.txt"), TRACK);
        return dir;
    }

    protected static void write(File file, String text) throws Exception
    {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    /** Starts the app with the folder saved as the last one. */
    protected void start(File lastDir)
    {
        app.getSharedPreferences("org.syralio.gpxview_preferences", 0).edit().putString("lastdir", lastDir.getPath()).commit();
        start();
    }

    /** The tracks that the service has saved under external storage. */
    protected File[] savedTracks()
    {
        File[] files = new File(Environment.getExternalStorageDirectory(), "GPXTracks").listFiles();
        return files == null ? new File[0] : files;
    }

    protected ListView fileList()
    {
        return (ListView) activity.findViewById(R.id.fileList);
    }

    /** Taps the file browser's row that shows this name. */
    protected void tapFile(String name)
    {
        ListView list = fileList();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((String) list.getAdapter().getItem(i)).split("\t")[1].trim().equals(name))
                list.performItemClick(null, i, i);
        idle();
    }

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
        loc.setElapsedRealtimeNanos(time * 1000000);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(loc);
        idle();
    }

    protected String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected <T extends View> T child(Class<T> type)
    {
        for (int i = 0; i < map.getChildCount(); i++)
            if (type.isInstance(map.getChildAt(i))) return type.cast(map.getChildAt(i));
        return null;
    }
}
