// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Holds the features that it is given, or those of the FeatureCollection at its URI once loaded (none if that fails). */
public class GeoJsonSource extends Source {

    private static final int TIMEOUT_MS = 15_000;

    private final URI uri;
    private final GeoJsonOptions options;
    private volatile List<Feature> features = new ArrayList<>();

    public GeoJsonSource(String id) {
        this(id, null, null);
    }

    public GeoJsonSource(String id, URI uri) {
        this(id, uri, null);
    }

    /** Options are kept: no clustering. */
    public GeoJsonSource(String id, URI uri, GeoJsonOptions options) {
        super(id);
        this.uri = uri;
        this.options = options;
        if (uri != null) {
            Thread loader = new Thread(this::load, "GeoJsonSource " + id);
            loader.setDaemon(true);
            loader.start();
        }
    }

    private void load() {
        try {
            URLConnection connection = uri.toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                features = FeatureCollection.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8)).features();
            }
        } catch (Exception e) {
            // A source that can't be loaded stays empty.
        }
    }

    public void setGeoJson(FeatureCollection featureCollection) {
        features = featureCollection.features();
    }

    /** The filter is not evaluated: callers pass null. */
    public List<Feature> querySourceFeatures(Expression filter) {
        return features;
    }
}
