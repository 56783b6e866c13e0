// Stand-in for Google Maps' model (a renderer that needs the Play services app): marker images,
// not drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
