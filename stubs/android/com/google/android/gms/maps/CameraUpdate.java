// Stand-in for Google Maps' CameraUpdate: a camera change made by CameraUpdateFactory, worked
// out against the camera and the map view's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	CameraUpdate() {
	}

	abstract CameraPosition apply(CameraPosition current, int width, int height);
}
