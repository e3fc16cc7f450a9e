/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.geometry;

public class Point extends Geometry
{
    private double x, y, z;

    public Point()
    {
    }

    public Point(double x, double y)
    {
        setXY(x, y);
    }

    public Point(double x, double y, double z)
    {
        this(x, y);
        this.z = z;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getZ()
    {
        return z;
    }

    public void setXY(double x, double y)
    {
        this.x = x;
        this.y = y;
    }
}
