// Stand-in for Google Maps' LatLngBounds and its Builder: the smallest box holding the points
// included. Longitudes may cross the 180th meridian (then southwest.longitude is greater than
// northeast.longitude).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// There is no check here, whereas Google Maps' LatLngBounds throws
		// IllegalArgumentException when northeast's latitude is below southwest's.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.NaN;
		private double east = Double.NaN;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			double lng = point.longitude;
			if (Double.isNaN(west)) {
				west = lng;
				east = lng;
			} else if (!containsLongitude(lng)) {
				// widen on the side that adds the smaller span
				if (eastwardDistance(lng, west) < eastwardDistance(east, lng)) {
					west = lng;
				} else {
					east = lng;
				}
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(west)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}

		private boolean containsLongitude(double lng) {
			if (west <= east) {
				return west <= lng && lng <= east;
			}
			return west <= lng || lng <= east;
		}

		/** Degrees to travel east from a to b, in [0, 360). */
		private static double eastwardDistance(double a, double b) {
			return ((b - a) % 360.0 + 360.0) % 360.0;
		}
	}
}
