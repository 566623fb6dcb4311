// Stand-in for Google Maps' MapView: a plain View holding a GoogleMap (its markers and camera),
// with the lifecycle calls a fragment forwards to it. It draws nothing of the map, only a plain
// background; the camera is kept across onSaveInstanceState / onCreate.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends View {
	private static final String KEY_LATITUDE = "MapView.camera.latitude";
	private static final String KEY_LONGITUDE = "MapView.camera.longitude";
	private static final String KEY_ZOOM = "MapView.camera.zoom";
	private static final int PLAIN_BACKGROUND = 0xffe5e3df;
	/** How near a marker a tap must land to hit it. */
	private static final float TAP_SLOP_DP = 24f;

	private final GoogleMap map;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new GoogleMap(this);
		if (getBackground() == null) {
			setBackgroundColor(PLAIN_BACKGROUND);
		}
	}

	public GoogleMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
			map.restoreCamera(new CameraPosition(new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
					savedInstanceState.getDouble(KEY_LONGITUDE)), savedInstanceState.getFloat(KEY_ZOOM)));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		CameraPosition camera = map.getCameraPosition();
		outState.putDouble(KEY_LATITUDE, camera.target.latitude);
		outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
		outState.putFloat(KEY_ZOOM, camera.zoom);
	}

	/** A tap on a marker goes to the map's marker-click listener. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only taps reach the map, unlike Google Maps, where drags and pinches move the camera; an
		// ACTION_UP after any movement still counts as a tap here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return true;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float slop = TAP_SLOP_DP * getResources().getDisplayMetrics().density;
			map.tapAt(event.getX(), event.getY(), slop);
			return true;
		}
		return super.onTouchEvent(event);
	}

	public void onResume() {
		// nothing runs while paused: no tiles, no location
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.stopAnimation();
	}

	public void onLowMemory() {
		// no caches to free
	}
}
