// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation): annotations kept as GeoJSON features of one source and layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

public class LineManager extends AnnotationManager<Line, LineOptions> {

    public LineManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        super(mapboxMap, style, "line");
    }

    @Override
    Layer createLayer(String id, String sourceId) {
        return new LineLayer(id, sourceId);
    }

    @Override
    Line build(LineOptions options, long id) {
        return new Line(id, options);
    }
}
