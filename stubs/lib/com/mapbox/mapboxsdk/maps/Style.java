// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.mapbox.mapboxsdk.style.layers.CannotAddLayerException;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.TransitionOptions;
import com.mapbox.mapboxsdk.style.sources.CannotAddSourceException;
import com.mapbox.mapboxsdk.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps its sources, its layers (bottom first) and its images. */
public class Style {

    private final String uri;
    final Map<String, Source> sources = new HashMap<>();
    final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private TransitionOptions transition;

    Style(String uri) {
        this.uri = uri;
    }

    /**
     * Images are only kept here and nothing draws them.
     */
    public void addImage(String name, Bitmap image) {
        images.put(name, image);
    }

    public void addImage(String name, Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            addImage(name, ((BitmapDrawable) drawable).getBitmap());
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        addImage(name, bitmap);
    }

    public void removeImage(String name) {
        images.remove(name);
    }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    /** A source that a layer still uses stays. */
    public boolean removeSource(String id) {
        for (Layer layer : layers) {
            if (id.equals(layer.getSourceId())) {
                return false;
            }
        }
        return sources.remove(id) != null;
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    /** Without a layer named below, the layer goes on top. */
    public void addLayerBelow(Layer layer, String below) {
        int index = layers.size();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(below)) {
                index = i;
            }
        }
        addLayerAt(layer, index);
    }

    private void addLayerAt(Layer layer, int index) {
        for (Layer existing : layers) {
            if (existing.getId().equals(layer.getId())) {
                throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
            }
        }
        layers.add(index, layer);
    }

    public boolean removeLayer(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) {
                layers.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Only stored; no transition is applied.
     */
    public void setTransition(TransitionOptions transition) {
        this.transition = transition;
    }

    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }
}
