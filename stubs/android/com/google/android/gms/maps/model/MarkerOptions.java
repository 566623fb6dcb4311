// Stand-in for Google Maps' MarkerOptions: the builder GoogleMap.addMarker takes (position,
// title, visibility).
package com.google.android.gms.maps.model;

/**
 * Holds only position, title and visibility, unlike Google Maps' fuller MarkerOptions.
 */
public final class MarkerOptions {
	private LatLng position;
	private String title;
	private boolean visible = true;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}
}
