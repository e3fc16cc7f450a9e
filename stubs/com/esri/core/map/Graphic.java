/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

public class Graphic
{
    private final Geometry geometry;
    private final Symbol symbol;

    public Graphic(Geometry geometry, Symbol symbol)
    {
        this.geometry = geometry;
        this.symbol = symbol;
    }

    public Geometry getGeometry()
    {
        return geometry;
    }

    public Symbol getSymbol()
    {
        return symbol;
    }
}
