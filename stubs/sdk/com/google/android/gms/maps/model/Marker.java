// Stand-in for Google Maps' model (a renderer that needs the Play services app): a marker the map
// keeps; its icon is not drawn.
package com.google.android.gms.maps.model;

public class Marker {
    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }
}
