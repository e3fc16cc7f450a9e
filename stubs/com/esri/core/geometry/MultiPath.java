/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry
{
    private final List<List<Point>> paths = new ArrayList<List<Point>>();

    public void startPath(Point point)
    {
        paths.add(new ArrayList<Point>());
        lineTo(point);
    }

    public void lineTo(Point point)
    {
        paths.get(paths.size() - 1).add(point);
    }

    /** The paths begun by startPath, each with its points in order. */
    public List<List<Point>> getPaths()
    {
        return paths;
    }
}
