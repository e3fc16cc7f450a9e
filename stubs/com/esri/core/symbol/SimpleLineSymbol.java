/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.symbol;

public class SimpleLineSymbol extends Symbol
{
    private final float width;

    public SimpleLineSymbol(int color, float width)
    {
        super(color);
        this.width = width;
    }

    public float getWidth()
    {
        return width;
    }
}
