/*
 * Checks recording end to end. Fixes fed to the location manager while recording should update the
 * readouts, centre and turn the map, and save a .gpx file that parses back to the same points. A
 * failed save should keep its points for the next save. The service's state line is also read
 * directly, and the activity's formatting of time and distance is checked where values carry.
 */
package org.syralio.gpxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cyvelia.gpxview.R;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.esri.core.geometry.Point;

public class RecordTest extends AppRun
{
    /**
     * Fix times are offsets in ms from this value; the fixes below lie 60 s and then 120 s apart,
     * like the points in TRACK.
     */
    private static final long T0 = 1797415200000L;

    @Test
    public void recordsSavesAndReopensTrack() throws Exception
    {
        start();
        ImageView button = child(ImageView.class);
        button.performClick();
        idle();
        // Each leg moves 0.005° north and 0.005° east, about 556 m each way near the equator, so
        // about 786 m a leg and 1572 m in all.
        fix(0.5, 10.0, 100, T0);
        fix(0.505, 10.005, 110, T0 + 60000);
        fix(0.51, 10.01, 105, T0 + 180000);

        assertEquals("01 Km 572 m", text(R.id.track_val));
        // 18.0 Km/h is the 5 m/s that fix sets on every Location, times 3.6.
        assertEquals("18.0 Km/h", text(R.id.speed_val));
        // 1572 m over the 180 s from first to last fix is 8.73 m/s, or 31.4 Km/h.
        assertEquals("31.4 Km/h", text(R.id.avgspeed_val));
        Point last = activity.webMercatorLocation(new Point(0.51, 10.01));
        // The screen centre mapped back to the map should be the last fix, within one map unit.
        Point centre = map.toMapPoint(map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(last.getX(), centre.getX(), 1);
        assertEquals(last.getY(), centre.getY(), 1);
        assertEquals(45, map.getRotationAngle(), 0.5);
        Bitmap shown = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(shown));
        assertEquals(Color.BLUE, shown.getPixel(map.getWidth() / 2, map.getHeight() / 2));
        // With the map turned 45°, the north-east way points up, so the track behind the last
        // point falls below the centre. A point one unit south-west of the centre gives dx 0 and
        // dy -1.41 after the turn, which is straight down.
        assertEquals(Color.GREEN, shown.getPixel(map.getWidth() / 2, map.getHeight() / 2 + 20));

        button.performClick();
        idle();
        assertEquals(4, ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
        File[] saved = savedTracks();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".gpx"));
        // Reads the saved file back; the three lists hold latitude, longitude and elevation in fix
        // order.
        GPXParse parse = new GPXParse(saved[0].getPath(), null);
        assertEquals("[0.5, 0.505, 0.51]", parse.xList.toString());
        assertEquals("[10.0, 10.005, 10.01]", parse.yList.toString());
        assertEquals("[100.0, 110.0, 105.0]", parse.zList.toString());

        activityController.pause();
        // The folder is saved as the last one while the activity is paused, so that the resumed
        // activity lists it and tapFile can find the saved file.
        app.getSharedPreferences("org.syralio.gpxview_preferences", 0).edit().putString("lastdir", saved[0].getParent()).commit();
        activityController.resume();
        tapFile(saved[0].getName());
        // Opening the saved file should show its 180 s span and the same distance as was recorded.
        assertEquals("00:03:00", text(R.id.time_val));
        assertEquals("01 Km 572 m", text(R.id.track_val));

        button.performClick();
        idle();
        map.draw(new Canvas(shown));
        // After a new start, the centre is expected not to show the old track's green.
        assertFalse(shown.getPixel(map.getWidth() / 2, map.getHeight() / 2) == Color.GREEN);
    }

    @Test
    public void failedSaveKeepsTrackForTheNextSave() throws Exception
    {
        start();
        // A plain file named GPXTracks takes the folder's path, so the first save cannot make its
        // folder and fails.
        File blocker = new File(Environment.getExternalStorageDirectory(), "GPXTracks");
        write(blocker, "");
        ImageView button = child(ImageView.class);
        button.performClick();
        idle();
        fix(0.5, 10.0, 100, T0);
        fix(0.505, 10.005, 110, T0 + 60000);
        button.performClick();
        idle();

        blocker.delete();
        // The two clicks start and stop with no new fixes between them, so whatever gets saved
        // must be the two fixes kept from the failed save.
        button.performClick();
        button.performClick();
        idle();
        GPXParse parse = new GPXParse(savedTracks()[0].getPath(), null);
        assertEquals("[0.5, 0.505]", parse.xList.toString());
    }

    @Test
    public void fixWhileNotStartedIsShownButNotStored() throws Exception
    {
        start();
        fix(0.5, 10.0, 100, T0);
        // The speed readout updates even before recording starts.
        assertEquals("18.0 Km/h", text(R.id.speed_val));

        ImageView button = child(ImageView.class);
        button.performClick();
        button.performClick();
        idle();
        // Starting and stopping with only an earlier fix must save no file.
        assertEquals(0, savedTracks().length);
    }

    @Test
    public void serviceMeasuresSpeedsAndZeroesThemWithoutFixes() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only the service runs here; the test plays the client itself through a Messenger.
        serviceController = Robolectric.buildService(GPXViewService.class).create();
        service = serviceController.get();
        final List<String> lines = new ArrayList<String>();
        Messenger client = new Messenger(new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Bundle data = msg.getData();
                // Keeps every state line the service sends, with the newest last.
                if (data.getString("state") != null) lines.add(data.getString("state"));
            }
        });
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        Message register = Message.obtain(null, GPXViewService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        messenger.send(register);
        messenger.send(Message.obtain(null, GPXViewService.MSG_SET_INT_VALUE, 1, 0));
        idle();

        fix(0.5, 10.0, 100, T0);
        fix(0.505, 10.005, 110, T0 + 60000);
        fix(0.51, 10.01, 105, T0 + 180000);
        String[] line = lines.get(lines.size() - 1).split(";");
        // The fields read are: 1 the distance in m, 2 the speed, 3 the average speed, and 7 the
        // last latitude. Field 4's 23.58 matches the last leg, 786 m over 120 s, and field 5's
        // 47.17 matches the first leg, 786 m over 60 s.
        assertEquals(1572.2, Double.parseDouble(line[1]), 0.5);
        assertEquals(18, Double.parseDouble(line[2]), 0.01);
        assertEquals(31.44, Double.parseDouble(line[3]), 0.05);
        assertEquals(23.58, Double.parseDouble(line[4]), 0.05);
        assertEquals(47.17, Double.parseDouble(line[5]), 0.05);
        assertEquals("0.51", line[7]);

        // Five clock ticks with no fix between them are expected to zero the current speeds, while
        // the average keeps its value.
        for (int i = 0; i < 5; i++) service.new clockTask().run();
        idle();
        line = lines.get(lines.size() - 1).split(";");
        assertEquals("0.0", line[2]);
        assertEquals("0.0", line[4]);
        assertEquals("0.0", line[5]);
        assertFalse(line[3].equals("0.0"));
    }

    @Test
    public void timeAndDistanceCarryAtTheirBoundaries()
    {
        start();
        // Seconds carry into minutes and hours, and metres carry into Km with the fraction
        // dropped: 999.9 m shows as 999 m, and 2500.5 m as 02 Km 500 m.
        String[][] cases = {
            {"59", "999.9", "00:00:59", "00 Km 999 m"},
            {"60", "1000", "00:01:00", "01 Km 0 m"},
            {"3600", "2500.5", "01:00:00", "02 Km 500 m"},
        };
        for (String[] c : cases)
        {
            Bundle b = new Bundle();
            // A state line as the service sends it: seconds, then metres, then eight fields that
            // this case leaves at zero or null.
            b.putString("state", c[0] + ";" + c[1] + ";0;0;0;0;null;0;0;0");
            Message msg = Message.obtain(null, GPXViewService.MSG_SET_STRING_VALUE);
            msg.setData(b);
            // The handler is called directly, so the readouts update without running the looper.
            activity.new IncomingHandler().handleMessage(msg);
            assertEquals(c[2], text(R.id.time_val));
            assertEquals(c[3], text(R.id.track_val));
        }
    }
}
