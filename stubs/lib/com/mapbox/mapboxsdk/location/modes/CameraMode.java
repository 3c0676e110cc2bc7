// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {

    public static final int NONE = 8;
    public static final int TRACKING = 24;

    private CameraMode() {
    }
}
