/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map;

import android.graphics.PointF;
import android.view.View;

import com.esri.core.geometry.Point;

/** Puts one view on the map at a point's screen position. */
public class Callout
{
    private final MapView map;
    private View content;

    Callout(MapView map)
    {
        this.map = map;
    }

    public void show(Point point, View view)
    {
        hide();
        PointF screen = map.toScreenPoint(point);
        content = view;
        content.setTranslationX(screen.x);
        content.setTranslationY(screen.y);
        map.addView(content);
    }

    public void hide()
    {
        if (content != null) map.removeView(content);
        content = null;
    }

    public boolean isShowing()
    {
        return content != null;
    }
}
