// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation): annotations kept as GeoJSON features of one source and layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;

import java.util.ArrayList;
import java.util.List;

/** A map click on one of its symbols goes to its click listeners, until one returns true. */
public class SymbolManager extends AnnotationManager<Symbol, SymbolOptions> {

    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private Boolean textAllowOverlap;
    private Boolean iconAllowOverlap;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapboxMap, style, "symbol");
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    @Override
    Layer createLayer(String id, String sourceId) {
        return new SymbolLayer(id, sourceId);
    }

    @Override
    Symbol build(SymbolOptions options, long id) {
        if (options.latLng == null) {
            throw new RuntimeException("geometry field is required");
        }
        return new Symbol(id, options);
    }

    /**
     * Stored only; the layer is not changed, as it is in the Mapbox manager. This also holds for
     * setIconAllowOverlap.
     */
    public void setTextAllowOverlap(Boolean value) {
        textAllowOverlap = value;
    }

    public void setIconAllowOverlap(Boolean value) {
        iconAllowOverlap = value;
    }

    public void addClickListener(OnSymbolClickListener listener) {
        clickListeners.add(listener);
    }

    @Override
    public void onDestroy() {
        // The map click listener stays registered and returns false from then on, because the list
        // is empty; the Mapbox manager removes its map click listener.
        clickListeners.clear();
    }

    private boolean onMapClick(LatLng point) {
        if (clickListeners.isEmpty()) {
            return false;
        }
        List<Feature> features = mapboxMap.queryRenderedFeatures(mapboxMap.getProjection().toScreenLocation(point), layerId);
        if (features.isEmpty()) {
            return false;
        }
        Symbol symbol = annotations.get(features.get(0).getNumberProperty("id").longValue());
        for (OnSymbolClickListener listener : clickListeners) {
            if (listener.onAnnotationClick(symbol)) {
                return true;
            }
        }
        return false;
    }
}
