/*
 * Custom view that paints a background bitmap, then a compass bitmap rotated against the angle
 * last passed to setRotationAngle, so a value of 90 turns the compass image 90 degrees
 * counter-clockwise on screen.
 */
package org.syralio.gpxview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.cyvelia.gpxview.R;

public class Compass extends View
{
    private float m_angle = 0;

    private Paint paint = new Paint();
    private Matrix matrix = new Matrix();

    private Bitmap compass = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
    private Bitmap back = BitmapFactory.decodeResource(getResources(), R.drawable.compasback);

    public Compass(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * The new angle appears only at the next onDraw; this method doesn't call invalidate.
     */
    public void setRotationAngle(double angle)
    {
        m_angle = (float) angle;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawBitmap(back, 0, 0, paint);

        // Reset first, since postRotate adds to whatever the matrix already holds from the
        // previous draw.
        matrix.reset();
        matrix.postRotate(-m_angle, compass.getHeight() / 2, compass.getWidth() / 2);

        canvas.drawBitmap(compass, matrix, paint);
        super.onDraw(canvas);
    }
}
