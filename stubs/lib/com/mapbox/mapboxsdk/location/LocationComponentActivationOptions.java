// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {

    private final Context context;
    private final Style style;

    private LocationComponentActivationOptions(Context context, Style style) {
        this.context = context;
        this.style = style;
    }

    public static Builder builder(Context context, Style style) {
        return new Builder(context, style);
    }

    public static final class Builder {

        private final Context context;
        private final Style style;

        public Builder(Context context, Style style) {
            this.context = context;
            this.style = style;
        }

        /**
         * Builds without checking the style, whereas the Mapbox builder rejects a style that is
         * not fully loaded.
         */
        public LocationComponentActivationOptions build() {
            return new LocationComponentActivationOptions(context, style);
        }
    }
}
