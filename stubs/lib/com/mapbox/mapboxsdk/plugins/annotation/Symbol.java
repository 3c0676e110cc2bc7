// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation): annotations kept as GeoJSON features of one source and layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class Symbol extends Annotation {

    private LatLng latLng;
    private Float iconSize;
    private final String iconImage;
    private final String iconAnchor;
    private final Float[] iconOffset;
    private final String textField;
    private final Float textSize;
    private final JsonElement data;

    Symbol(long id, SymbolOptions options) {
        super(id);
        latLng = options.latLng;
        iconSize = options.iconSize;
        iconImage = options.iconImage;
        iconAnchor = options.iconAnchor;
        iconOffset = options.iconOffset;
        textField = options.textField;
        textSize = options.textSize;
        data = options.data;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Float getIconSize() {
        return iconSize;
    }

    public void setIconSize(Float iconSize) {
        this.iconSize = iconSize;
    }

    public JsonElement getData() {
        return data;
    }

    @Override
    Geometry geometry() {
        return Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude());
    }

    /**
     * Only the id and custom data reach the feature, and icon and text settings stay in fields,
     * while the Mapbox symbol writes them as feature properties.
     */
    @Override
    Feature toFeature() {
        Feature feature = super.toFeature();
        if (data != null) {
            feature.properties().add("custom_data", data);
        }
        return feature;
    }
}
