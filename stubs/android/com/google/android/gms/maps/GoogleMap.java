// Stand-in for Google Maps' GoogleMap: the map a MapView holds, keeping its markers and its
// camera. Camera moves are worked out with the view's size (see Projection). As a map does,
// moveCamera changes the camera at once and animateCamera reaches its end after the animation
// time; each tells the camera-change listener the new position on the main thread. There is no
// renderer: markers are kept, not drawn.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	static final float MIN_ZOOM = 0f;
	/**
	 * This is a fixed ceiling for every place, whereas Google Maps' maximum zoom depends on the
	 * map type and the location.
	 */
	static final float MAX_ZOOM = 21f;
	/** Animation time of animateCamera without a duration, in ms. */
	static final int DEFAULT_ANIMATION_MS = 300;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private Runnable runningAnimation;
	private CancelableCallback runningCallback;

	GoogleMap(MapView view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes all markers. */
	public void clear() {
		markers.clear();
	}

	/** The markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return new Projection(camera, view.getWidth(), view.getHeight());
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		stopAnimation();
		camera = target(update);
		final CameraPosition reached = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				cameraChanged(reached);
			}
		});
	}

	public void animateCamera(CameraUpdate update) {
		animateCamera(update, DEFAULT_ANIMATION_MS, null);
	}

	/** The camera reaches the update's position after durationMs; then callback and listener hear of it. */
	public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		stopAnimation();
		final CameraPosition end = target(update);
		runningCallback = callback;
		runningAnimation = new Runnable() {
			@Override
			public void run() {
				runningAnimation = null;
				runningCallback = null;
				camera = end;
				if (callback != null) {
					callback.onFinish();
				}
				cameraChanged(end);
			}
		};
		// Google Maps throws IllegalArgumentException for a duration that is not positive, but
		// here zero or less fires on the next pass of the main loop.
		handler.postDelayed(runningAnimation, Math.max(0, durationMs));
	}

	/** Cancels a running animation; MapView calls it when destroyed. */
	void stopAnimation() {
		if (runningAnimation != null) {
			handler.removeCallbacks(runningAnimation);
			runningAnimation = null;
			CancelableCallback callback = runningCallback;
			runningCallback = null;
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	/**
	 * A tap at (x, y) in view pixels: the topmost visible marker within slop pixels goes to the
	 * marker-click listener. Answers whether the listener took the click.
	 */
	boolean tapAt(float x, float y, float slop) {
		// With no listener, or when the listener answers false, this stub does nothing, while
		// Google Maps by default moves the camera to the marker and opens its info window.
		if (markerClickListener == null) {
			return false;
		}
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			if (!marker.isVisible()) {
				continue;
			}
			Point p = projection.toScreenLocation(marker.getPosition());
			if (Math.hypot(p.x - x, p.y - y) <= slop) {
				return markerClickListener.onMarkerClick(marker);
			}
		}
		return false;
	}

	/** Sets the camera without telling anyone; MapView restores a saved camera with it. */
	void restoreCamera(CameraPosition position) {
		camera = position;
	}

	private CameraPosition target(CameraUpdate update) {
		CameraPosition p = update.apply(camera, view.getWidth(), view.getHeight());
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom));
		return zoom == p.zoom ? p : new CameraPosition(p.target, zoom);
	}

	private void cameraChanged(CameraPosition position) {
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(position);
		}
	}
}
