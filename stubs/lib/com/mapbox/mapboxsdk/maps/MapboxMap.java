// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Camera moves at once; a style loads at once; rendered features are the point features of GeoJSON sources. */
public final class MapboxMap {

    // Distance from a point feature, in dp, within which it counts as under a screen point.
    private static final float HIT_RADIUS_DP = 12;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnMapClickListener> onMapClickListeners = new ArrayList<>();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private double maxZoom = 25.5;
    private Style style;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        projection = new Projection(mapView, this);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition position = update.getCameraPosition(this);
        cameraPosition = new CameraPosition.Builder(position).zoom(Math.max(0, Math.min(maxZoom, position.zoom))).build();
    }

    /**
     * Moves at once, as moveCamera does, while the Mapbox map animates the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * The duration and easing flag are ignored and the camera jumps, while the Mapbox map eases
     * over the given duration.
     */
    public void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        moveCamera(update);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double west = Projection.x(bounds.getLonWest());
        double east = Projection.x(bounds.getLonEast());
        double north = Projection.y(bounds.getLatNorth());
        double south = Projection.y(bounds.getLatSouth());
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double scale = Math.min(width / (east - west), height / (south - north)) / projection.worldSize(0);
        return new CameraPosition.Builder()
            .target(new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2)))
            .zoom(Math.log(scale) / Math.log(2))
            .build();
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    int[] getPadding() {
        return padding;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    /**
     * Calls back before returning, with an empty style whatever the URI; the Mapbox map fetches
     * the style and calls back later.
     */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        style = new Style(uri);
        callback.onStyleLoaded(style);
    }

    public Style getStyle() {
        return style;
    }

    public void addOnMapClickListener(OnMapClickListener listener) {
        onMapClickListeners.add(listener);
    }

    boolean onTap(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(onMapClickListeners)) {
            if (listener.onMapClick(latLng)) {
                return true;
            }
        }
        return false;
    }

    /** Topmost layer first; each source is read once, through its topmost layer (filters are not evaluated). */
    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        List<Feature> features = new ArrayList<>();
        if (style == null) {
            return features;
        }
        // A point feature is hit when it lies within this fixed radius of the tap, whatever its
        // icon, and other geometries are never returned; the Mapbox map tests what is actually
        // drawn.
        float radius = HIT_RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
        List<String> wanted = Arrays.asList(layerIds);
        Set<String> readSources = new HashSet<>();
        for (int i = style.layers.size() - 1; i >= 0; i--) {
            Layer layer = style.layers.get(i);
            Source source = style.sources.get(layer.getSourceId());
            if ((wanted.isEmpty() || wanted.contains(layer.getId())) && source instanceof GeoJsonSource
                && readSources.add(source.getId())) {
                for (Feature feature : ((GeoJsonSource) source).querySourceFeatures(null)) {
                    if (feature.geometry() instanceof Point) {
                        Point point = (Point) feature.geometry();
                        PointF screen = projection.toScreenLocation(new LatLng(point.latitude(), point.longitude()));
                        if (Math.hypot(screen.x - coordinates.x, screen.y - coordinates.y) <= radius) {
                            features.add(feature);
                        }
                    }
                }
            }
        }
        return features;
    }

    public interface OnMapClickListener {

        boolean onMapClick(LatLng point);
    }
}
