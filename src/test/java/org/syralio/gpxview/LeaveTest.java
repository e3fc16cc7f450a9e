/*
 * Checks how the app ends. Leaving by the menu's exit or by back should finish the activity and
 * have the service stop itself. After exit, the service should no longer run, and no notification
 * or location listener should remain. Back saves a file only when a recording is under way.
 */
package org.syralio.gpxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.cyvelia.gpxview.R;
import org.junit.Test;

public class LeaveTest extends AppRun
{
    /** What Android does once the activity is gone: the service that stopped itself is destroyed. */
    private void leave()
    {
        // Runs the queued work first, so the finish and the service's own stop have happened
        // before they are checked.
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The activity goes first, as on Android, where a service that stopped itself is destroyed
        // only once nothing is bound to it.
        activityController.destroy();
        serviceController.destroy();
        // Cleared so that the @After method does not destroy the service a second time.
        serviceController = null;
    }

    @Test
    public void exitFromMenuStopsServiceAndRemovesNotification()
    {
        start();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_exit));
        leave();
        assertFalse(GPXViewService.isRunning());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void backSavesRecordingUnderWayThenStops()
    {
        start();
        // The map's ImageView child toggles recording, so this click starts a recording and the
        // fix after it is the one to be saved.
        child(ImageView.class).performClick();
        idle();
        fix(0.5, 10.0, 100, 1797415200000L);
        activity.onBackPressed();
        leave();
        assertEquals(1, savedTracks().length);
    }

    @Test
    public void backWhileIdleSavesNothing()
    {
        start();
        // Recording was never started, so this fix is shown but not stored, and back must leave no
        // file.
        fix(0.5, 10.0, 100, 1797415200000L);
        activity.onBackPressed();
        leave();
        assertEquals(0, savedTracks().length);
    }

    @Test
    public void gpsOffOpensLocationSettings()
    {
        // GPS is turned off before start, so the activity finds it disabled on its very first
        // launch.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
