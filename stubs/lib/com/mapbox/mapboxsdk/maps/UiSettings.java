// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import android.graphics.drawable.Drawable;

public final class UiSettings {

    private boolean compassFadeFacingNorth = true;
    private Drawable compassImage;
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setCompassFadeFacingNorth(boolean compassFadeFacingNorth) {
        this.compassFadeFacingNorth = compassFadeFacingNorth;
    }

    public void setCompassImage(Drawable compass) {
        compassImage = compass;
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
