/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map;

import java.util.ArrayList;
import java.util.List;

import com.esri.core.map.Graphic;

public class GraphicsLayer extends Layer
{
    private final List<Graphic> graphics = new ArrayList<Graphic>();

    /** Returns the new graphic's id, its place in the layer. */
    public int addGraphic(Graphic graphic)
    {
        graphics.add(graphic);
        return graphics.size() - 1;
    }

    public void removeAll()
    {
        graphics.clear();
    }

    public List<Graphic> getGraphics()
    {
        return graphics;
    }
}
