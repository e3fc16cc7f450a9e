/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.symbol;

public class SimpleMarkerSymbol extends Symbol
{
    public enum STYLE { CIRCLE }

    private final int size;

    public SimpleMarkerSymbol(int color, int size, STYLE style)
    {
        super(color);
        this.size = size;
    }

    public int getSize()
    {
        return size;
    }
}
