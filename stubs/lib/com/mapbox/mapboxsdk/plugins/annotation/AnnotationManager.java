// Stand-in for the Mapbox annotation plugin v9 (com.mapbox.mapboxsdk.plugins.annotation): annotations kept as GeoJSON features of one source and layer in the style.
package com.mapbox.mapboxsdk.plugins.annotation;

import androidx.collection.LongSparseArray;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationManager<T extends Annotation, O> {

    private static long managerCount;

    protected final MapboxMap mapboxMap;
    protected final String layerId;
    protected final LongSparseArray<T> annotations = new LongSparseArray<>();
    private final GeoJsonSource source;
    private long currentId;

    AnnotationManager(MapboxMap mapboxMap, Style style, String type) {
        this.mapboxMap = mapboxMap;
        long number = ++managerCount;
        source = new GeoJsonSource("mapbox-android-" + type + "-source-" + number);
        layerId = "mapbox-android-" + type + "-layer-" + number;
        style.addSource(source);
        style.addLayer(createLayer(layerId, source.getId()));
    }

    abstract Layer createLayer(String id, String sourceId);

    abstract T build(O options, long id);

    public T create(O options) {
        T annotation = add(options);
        updateSource();
        return annotation;
    }

    public List<T> create(List<O> optionsList) {
        List<T> created = new ArrayList<>();
        for (O options : optionsList) {
            created.add(add(options));
        }
        updateSource();
        return created;
    }

    private T add(O options) {
        T annotation = build(options, currentId++);
        annotations.put(annotation.getId(), annotation);
        return annotation;
    }

    /**
     * The argument is neither checked nor used, and all held annotations are written again, so one
     * not held here changes nothing; the Mapbox manager logs an error for an annotation it does
     * not hold.
     */
    public void update(T annotation) {
        updateSource();
    }

    public void update(List<T> annotationList) {
        updateSource();
    }

    public void delete(T annotation) {
        annotations.remove(annotation.getId());
        updateSource();
    }

    public void deleteAll() {
        annotations.clear();
        updateSource();
    }

    public LongSparseArray<T> getAnnotations() {
        return annotations;
    }

    public void onDestroy() {
    }

    private void updateSource() {
        List<Feature> features = new ArrayList<>();
        for (int i = 0; i < annotations.size(); i++) {
            features.add(annotations.valueAt(i).toFeature());
        }
        source.setGeoJson(FeatureCollection.fromFeatures(features));
    }
}
