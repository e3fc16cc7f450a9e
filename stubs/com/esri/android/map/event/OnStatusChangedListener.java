/* Stand-in for the map SDK: no registry serves it, so this plain replacement holds only what GPX View calls. */
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable
{
    enum STATUS { INITIALIZED }

    void onStatusChanged(Object source, STATUS status);
}
