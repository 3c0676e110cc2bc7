// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Keeps its URI without fetching it, or the features that it is given. */
public class GeoJsonSource extends Source {

    private final URI uri;
    private final GeoJsonOptions options;
    private List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        this(id, null, null);
    }

    public GeoJsonSource(String id, URI uri) {
        this(id, uri, null);
    }

    public GeoJsonSource(String id, URI uri, GeoJsonOptions options) {
        super(id);
        this.uri = uri;
        this.options = options;
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.features();
    }

    /** The filter is not evaluated: callers pass null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return features;
    }
}
