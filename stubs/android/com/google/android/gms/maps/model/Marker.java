// Stand-in for Google Maps' Marker: a marker on the stand-in map, keeping its position, title,
// visibility and whether its info window was asked to show. Nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng position;
	private final String title;
	private boolean visible;
	private boolean infoWindowShown;

	public Marker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position set");
		}
		position = options.getPosition();
		title = options.getTitle();
		visible = options.isVisible();
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
