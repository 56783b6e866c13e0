// Stand-in for Google Maps (a renderer that needs the Play services app): a camera move, not drawn.
package com.google.android.gms.maps;

public class CameraUpdate {
    CameraUpdate() {
    }
}
