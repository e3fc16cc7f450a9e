/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.core.geometry;

public abstract class Geometry
{
}
