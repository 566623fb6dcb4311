// Stand-in for Google Maps' Projection: turns points on the map into screen pixels of the map
// view and back, for the camera at the time it was taken. Web Mercator, 256-pixel tiles, with
// the camera target at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	static final double TILE_SIZE = 256.0;
	private static final double MAX_LATITUDE = 85.05112878;

	private final CameraPosition camera;
	private final int width;
	private final int height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		// No tilt or bearing is applied, since CameraPosition here has neither, while Google Maps'
		// projection takes both into account.
		double scale = Math.pow(2, camera.zoom);
		double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale;
		double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale;
		return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		double scale = Math.pow(2, camera.zoom);
		double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
		double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
		return new LatLng(latitudeOf(y), longitudeOf(x));
	}

	/** x of a longitude on the world at zoom 0, in [0, 256). */
	static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * TILE_SIZE;
	}

	/** y of a latitude on the world at zoom 0, 0 at the top, 256 at the bottom. */
	static double worldY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE;
	}

	static double longitudeOf(double worldX) {
		return worldX / TILE_SIZE * 360.0 - 180.0;
	}

	static double latitudeOf(double worldY) {
		double n = Math.PI * (1 - 2 * worldY / TILE_SIZE);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}
}
