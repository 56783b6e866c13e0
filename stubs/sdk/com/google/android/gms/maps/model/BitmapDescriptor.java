// Stand-in for Google Maps' model (a renderer that needs the Play services app): a marker image,
// not drawn.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
