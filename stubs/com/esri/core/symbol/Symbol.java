/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.symbol;

public abstract class Symbol
{
    private final int color;

    protected Symbol(int color)
    {
        this.color = color;
    }

    public int getColor()
    {
        return color;
    }
}
