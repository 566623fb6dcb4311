/*
 * Adds the full image reference to the fields MediaItem holds; all other values go to the
 * superclass constructor.
 */
package com.ralnovio.models;

/**
 * A media image; image is the URL of the full picture.
 */
public class MediaImageItem extends MediaItem {

	private String image;
	
	private static final long serialVersionUID = 1853907416238842673L;

	public MediaImageItem(int id, String type, String thumbnail, String title, String description, String image) {
		super(id, type, thumbnail, title, description);
		this.image = image;
	}
	
	public String getImage() {
		return image;
	}

}
