// Stand-in for the Mapbox Maps SDK for Android v9 (com.mapbox.mapboxsdk): no renderer, keeps what it is given.
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

/** Web Mercator with 512 dp tiles, centred on the camera target inside the map padding. */
public class Projection {

    private final MapView mapView;
    private final MapboxMap map;

    Projection(MapView mapView, MapboxMap map) {
        this.mapView = mapView;
        this.map = map;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new PointF(
            (float) (centerX() + (x(latLng.getLongitude()) - x(camera.target.getLongitude())) * size),
            (float) (centerY() + (y(latLng.getLatitude()) - y(camera.target.getLatitude())) * size)
        );
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize(camera.zoom);
        return new LatLng(
            latitude(y(camera.target.getLatitude()) + (point.y - centerY()) / size),
            longitude(x(camera.target.getLongitude()) + (point.x - centerX()) / size)
        );
    }

    double worldSize(double zoom) {
        return 512 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    private float centerX() {
        int[] padding = map.getPadding();
        return (padding[0] + mapView.getWidth() - padding[2]) / 2f;
    }

    private float centerY() {
        int[] padding = map.getPadding();
        return (padding[1] + mapView.getHeight() - padding[3]) / 2f;
    }

    // Fractions of the world size, from 0 at 180° west and at the north edge to 1.
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
    }
}
