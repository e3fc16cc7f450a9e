package org.syralio.gpxview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Draws the backgrounds of the sliding drawers: the back bitmap stretched over the drawer inside a
 * rounded frame, with the edge that lies against the screen's edge left square.
 */
public class DrawerClass
{
    private static final float RADIUS = 20;

    public Bitmap drawTopBack(int w, int h, Bitmap back)
    {
        return drawBack(w, h, back, new float[] {0, 0, 0, 0, RADIUS, RADIUS, RADIUS, RADIUS});
    }

    public Bitmap drawLeftBack(int w, int h, Bitmap back)
    {
        return drawBack(w, h, back, new float[] {0, 0, RADIUS, RADIUS, RADIUS, RADIUS, 0, 0});
    }

    public Bitmap drawBottomBack(int w, int h, Bitmap back)
    {
        return drawBack(w, h, back, new float[] {RADIUS, RADIUS, RADIUS, RADIUS, 0, 0, 0, 0});
    }

    /** The radii are the corners' in Path.addRoundRect order: top-left, top-right, bottom-right, bottom-left. */
    private Bitmap drawBack(int w, int h, Bitmap back, float[] radii)
    {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(0, 0, w, h);

        Path frame = new Path();
        frame.addRoundRect(rect, radii, Path.Direction.CW);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.save();
        canvas.clipPath(frame);
        canvas.drawBitmap(back, null, rect, paint);
        canvas.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.LTGRAY);
        canvas.drawPath(frame, paint);

        return bitmap;
    }
}
