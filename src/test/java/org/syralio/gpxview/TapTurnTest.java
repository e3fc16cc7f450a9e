/*
 * Checks touch handling on the map. A tap near the opened track's last point should show that
 * point's info in the callout, and a tap far away should hide it. A two-finger turn should rotate
 * the map and the compass, and a tap should turn them back to north. While recording, the map
 * should turn with each new leg.
 */
package org.syralio.gpxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import com.esri.core.geometry.Point;

public class TapTurnTest extends AppRun
{
    /** Sends the map one touch event with a finger at each (x, y) pair given. */
    private void touch(int action, float... xy)
    {
        // Values come in x, y pairs, with pointer i at 2i and 2i + 1; an odd last value is
        // ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Both event times are now, and the pointer ids equal the indices that the pointer-index
        // bits in the action refer to.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Whether the compass's needle shows red at (x, y) of its 64 px picture. */
    private boolean needleAt(int x, int y)
    {
        Bitmap drawn = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        child(Compass.class).draw(new Canvas(drawn));
        int pixel = drawn.getPixel(x, y);
        // A pixel counts as needle only when it is strongly red and low in green.
        return Color.red(pixel) > 150 && Color.green(pixel) < 100;
    }

    @Test
    public void tapShowsPointInfoNearTrackAndHidesItFarAway() throws Exception
    {
        start(folder());
        tapFile("track.gpx");
        Point point = activity.webMercatorLocation(new Point(0.51, 10.01));
        Point origin = map.toMapPoint(0, 0);
        // This is map units per pixel. With the map unturned, the last point's screen position is
        // its offset from the top-left in those units, with y flipped because screen y grows
        // downward.
        double resolution = map.toMapPoint(1, 0).getX() - origin.getX();

        tap((float) ((point.getX() - origin.getX()) / resolution), (float) ((origin.getY() - point.getY()) / resolution));
        assertTrue(map.getCallout().isShowing());
        TextView info = (TextView) ((ViewGroup) map.getChildAt(map.getChildCount() - 1)).getChildAt(0);
        // The callout's view is the map's last child, because Callout.show adds it last; 23.6 Km/h
        // is the last leg, 786 m over 120 s.
        assertEquals("Time: 00:03:00\nTrack: 01 Km 572 m\nSpeed: 23.6 Km/h", info.getText().toString());

        // The point (2, 2) lies far from the track, so this tap should hide the callout.
        tap(2, 2);
        assertFalse(map.getCallout().isShowing());
    }

    @Test
    public void twoFingersTurnMapAndCompassAndTapTurnsBackToNorth()
    {
        start();
        // The red tip at the top centre of the 64 px picture means that north is up.
        assertTrue(needleAt(32, 12));
        touch(MotionEvent.ACTION_DOWN, 120, 150);
        // Pointer index 1 goes down at (160, 150), so the line between the fingers starts at 0°.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 150, 160, 150);
        // Finger 1 swings to (120, 190), straight below finger 0, so the line is now at 90°. The
        // map's angle becomes 0 - 90, which is kept as 270; the repeated move changes nothing.
        touch(MotionEvent.ACTION_MOVE, 120, 150, 120, 190);
        touch(MotionEvent.ACTION_MOVE, 120, 150, 120, 190);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 150, 120, 190);
        touch(MotionEvent.ACTION_UP, 120, 150);

        assertEquals(270, map.getRotationAngle(), 0.01);
        // North now lies to the right, so the red tip is at the right middle of the picture.
        assertTrue(needleAt(52, 32));
        assertFalse(needleAt(32, 12));

        // A down and an up without moving past the touch slop count as a tap.
        tap(120, 150);
        assertEquals(0, map.getRotationAngle(), 0.01);
        assertTrue(needleAt(32, 12));
    }

    @Test
    public void mapTurnsWithTheWayTravelled()
    {
        start();
        child(ImageView.class).performClick();
        idle();
        double[][] fixes = {{0.5, 10.0}, {0.501, 10.001}, {0.502, 10.002}, {0.503, 10.001}, {0.502, 10.0}, {0.501, 10.001}};
        // The angles are the bearings of the last leg: north-west is 315, south-west 225 and
        // south-east 135. The second fix still expects 0 although its leg runs north-east, so the
        // map is expected to turn only from the third fix on.
        double[] turns = {0, 0, 45, 315, 225, 135};
        for (int i = 0; i < fixes.length; i++)
        {
            fix(fixes[i][0], fixes[i][1], 100, 1797415200000L + i * 10000);
            assertEquals(turns[i], map.getRotationAngle(), 0.1);
        }
    }
}
