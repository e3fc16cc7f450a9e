/*
 * Checks what the app shows and starts on launch. The compass and the record button should be
 * placed on the map, and the three sliding drawers should have their drawn backgrounds, with
 * handles inside the map. The gallery and file list should exist. The service should be started,
 * bound and running, with one notification, and its clock should tick.
 */
package org.syralio.gpxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.cyvelia.gpxview.R;
import org.junit.Test;

public class StartTest extends AppRun
{
    @Test
    public void startShowsMapDrawersAndServiceStatus() throws Exception
    {
        start();

        Compass compass = child(Compass.class);
        // The map lays every child out at its top-left, so the position is read as left plus
        // translation; the compass should sit 10 px in from the top-left.
        assertEquals(10, compass.getLeft() + compass.getTranslationX(), 0);
        assertEquals(10, compass.getTop() + compass.getTranslationY(), 0);
        ImageView button = child(ImageView.class);
        int displayWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The button's right edge should sit 10 px in from the display's right edge.
        assertEquals(displayWidth - 10, button.getTranslationX() + button.getWidth(), 0);

        Bitmap back = BitmapFactory.decodeResource(activity.getResources(), R.drawable.drawerbg);
        int[] contents = {R.id.top_content, R.id.left_content, R.id.bottom_content};
        for (int id : contents)
        {
            View content = activity.findViewById(id);
            assertTrue(content.getParent() instanceof SlidingDrawer);
            Bitmap drawn = ((BitmapDrawable) content.getBackground()).getBitmap();
            SlidingDrawer drawer = (SlidingDrawer) content.getParent();
            // Each background is drawn to its drawer's own size, taken from the drawer's layout
            // params.
            assertEquals(drawer.getLayoutParams().width, drawn.getWidth());
            assertEquals(drawer.getLayoutParams().height, drawn.getHeight());
            // The centre of the drawn background should show the background image's colour,
            // checked against the image's pixel at (5, 5).
            assertEquals(back.getPixel(5, 5), drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        }
        int[] mapAt = new int[2], handleAt = new int[2];
        map.getLocationOnScreen(mapAt);
        for (int id : new int[] {R.id.top_handle, R.id.left_handle, R.id.bottom_handle})
        {
            View handle = activity.findViewById(id);
            handle.getLocationOnScreen(handleAt);
            assertTrue(handle.getWidth() > 0 && handle.getHeight() > 0);
            // Each handle must lie wholly within the map's area on screen.
            assertTrue(handleAt[0] >= mapAt[0] && handleAt[0] + handle.getWidth() <= mapAt[0] + map.getWidth());
            assertTrue(handleAt[1] >= mapAt[1] && handleAt[1] + handle.getHeight() <= mapAt[1] + map.getHeight());
        }
        assertTrue(activity.findViewById(R.id.gallery) instanceof Gallery);
        assertTrue(activity.findViewById(R.id.fileList) instanceof ListView);

        assertEquals(GPXViewService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(GPXViewService.isRunning());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        final TextView time = (TextView) activity.findViewById(R.id.time_val);
        time.setText("");
        // The readout is cleared first, so only a fresh update from the service can fill it;
        // waitFor gives up after 100 rounds of 50 ms, about 5 s.
        waitFor(() -> time.getText().length() > 0);
        // Nothing has been recorded, so the time shown is zero.
        assertEquals("00:00:00", time.getText().toString());
    }
}
