// Stand-in for Google Maps' CameraUpdateFactory: the camera changes Contact asks for (a point
// at a zoom, a new zoom, a box fitted into the view with padding).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(latLng, zoom);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(current.target, zoom);
			}
		};
	}

	/**
	 * Centres the box and takes the largest zoom at which it fits into the view less padding on
	 * each side. A view not laid out yet (or smaller than its padding) counts as one 256-pixel
	 * tile, the whole world at zoom 0.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			@Override
			CameraPosition apply(CameraPosition current, int width, int height) {
				double west = Projection.worldX(bounds.southwest.longitude);
				double east = Projection.worldX(bounds.northeast.longitude);
				if (east < west) {
					// the box crosses the 180th meridian
					east += Projection.TILE_SIZE;
				}
				double top = Projection.worldY(bounds.northeast.latitude);
				double bottom = Projection.worldY(bounds.southwest.latitude);
				LatLng centre = new LatLng(Projection.latitudeOf((top + bottom) / 2),
						Projection.longitudeOf((west + east) / 2));

				double availableWidth = width - 2.0 * padding;
				double availableHeight = height - 2.0 * padding;
				// Google Maps throws IllegalStateException here when the map view has not been
				// laid out yet, while this stub assumes a 256-pixel view.
				if (availableWidth <= 0 || availableHeight <= 0) {
					availableWidth = Projection.TILE_SIZE;
					availableHeight = Projection.TILE_SIZE;
				}
				double zoom = GoogleMap.MAX_ZOOM;
				if (east - west > 0) {
					zoom = Math.min(zoom, log2(availableWidth / (east - west)));
				}
				if (bottom - top > 0) {
					zoom = Math.min(zoom, log2(availableHeight / (bottom - top)));
				}
				return new CameraPosition(centre, (float) zoom);
			}
		};
	}

	private static double log2(double x) {
		return Math.log(x) / Math.log(2);
	}
}
