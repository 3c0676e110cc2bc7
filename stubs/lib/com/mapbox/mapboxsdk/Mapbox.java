// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox instance;

    private final Context context;
    private final String accessToken;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        instance = new Mapbox(context.getApplicationContext(), accessToken);
        return instance;
    }
}
