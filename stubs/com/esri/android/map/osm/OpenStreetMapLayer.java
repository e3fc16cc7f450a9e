/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map.osm;

import com.esri.android.map.Layer;

/** A tile layer that fetches no tiles: there is no network here, and the map draws a plain background. */
public class OpenStreetMapLayer extends Layer
{
    public OpenStreetMapLayer(String[] urls, int minZoom, int maxZoom, String attribution, boolean visible)
    {
    }
}
