// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation): annotations kept as GeoJSON features of one source and layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Geometry;

public abstract class Annotation {

    private final long id;

    Annotation(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    abstract Geometry geometry();

    Feature toFeature() {
        JsonObject properties = new JsonObject();
        // Numbers come back from the renderer as doubles.
        properties.addProperty("id", (double) id);
        return Feature.fromGeometry(geometry(), properties);
    }
}
