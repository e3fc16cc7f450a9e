/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map.event;

import java.io.Serializable;

/** Told before and after each step of a two-finger gesture; sessionAngle is the turn so far in degrees. */
public interface OnPinchListener extends Serializable
{
    void prePointersDown(float x1, float y1, float x2, float y2, double sessionAngle);

    void prePointersMove(float x1, float y1, float x2, float y2, double sessionAngle);

    void prePointersUp(float x1, float y1, float x2, float y2, double sessionAngle);

    void postPointersDown(float x1, float y1, float x2, float y2, double sessionAngle);

    void postPointersMove(float x1, float y1, float x2, float y2, double sessionAngle);

    void postPointersUp(float x1, float y1, float x2, float y2, double sessionAngle);
}
