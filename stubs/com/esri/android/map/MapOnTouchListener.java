/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on the map into its gestures: a press and release without moving is a single tap,
 * and two fingers turning rotate the map while rotation by pinch is allowed.
 */
public class MapOnTouchListener implements View.OnTouchListener
{
    private final MapView map;
    private final int touchSlop;
    private float downX, downY;
    private boolean tap;
    private double lastAngle, sessionAngle;

    public MapOnTouchListener(Context context, MapView view)
    {
        map = view;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tap = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                if (event.getPointerCount() == 2)
                {
                    sessionAngle = 0;
                    lastAngle = fingersAngle(event);
                    pinch(event, MotionEvent.ACTION_POINTER_DOWN);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) pinch(event, MotionEvent.ACTION_MOVE);
                else if (Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) tap = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) pinch(event, MotionEvent.ACTION_POINTER_UP);
                break;
            case MotionEvent.ACTION_UP:
                if (tap)
                {
                    if (map.singleTapListener != null) map.singleTapListener.onSingleTap(event.getX(), event.getY());
                    onSingleTap(event);
                }
                break;
        }
        return true;
    }

    public boolean onSingleTap(MotionEvent event)
    {
        return false;
    }

    /** Angle of the line from the first finger to the second, in screen degrees (clockwise). */
    private static double fingersAngle(MotionEvent event)
    {
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    private void pinch(MotionEvent event, int step)
    {
        float x1 = event.getX(0), y1 = event.getY(0), x2 = event.getX(1), y2 = event.getY(1);
        if (map.pinchListener != null)
        {
            if (step == MotionEvent.ACTION_POINTER_DOWN) map.pinchListener.prePointersDown(x1, y1, x2, y2, sessionAngle);
            else if (step == MotionEvent.ACTION_MOVE) map.pinchListener.prePointersMove(x1, y1, x2, y2, sessionAngle);
            else map.pinchListener.prePointersUp(x1, y1, x2, y2, sessionAngle);
        }
        if (step == MotionEvent.ACTION_MOVE && map.allowRotationByPinch)
        {
            double angle = fingersAngle(event);
            // A clockwise turn of the fingers turns the map clockwise, which lowers its angle.
            map.setRotationAngle(map.getRotationAngle() - (angle - lastAngle));
            sessionAngle += angle - lastAngle;
            lastAngle = angle;
        }
        if (map.pinchListener != null)
        {
            if (step == MotionEvent.ACTION_POINTER_DOWN) map.pinchListener.postPointersDown(x1, y1, x2, y2, sessionAngle);
            else if (step == MotionEvent.ACTION_MOVE) map.pinchListener.postPointersMove(x1, y1, x2, y2, sessionAngle);
            else map.pinchListener.postPointersUp(x1, y1, x2, y2, sessionAngle);
        }
    }
}
