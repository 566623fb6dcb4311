/*
 * Holds one magazine's id, title and the page image arrays, set once in the constructor.
 */
package com.ralnovio.models;

/**
 * One magazine: its page images and their thumbnails, both indexed by page. The arrays are
 * stored and returned by reference, not copied.
 */
public class MagazineItem {
	
	private int id;
	private String title;
	/**
	 * images[i] and thumbs[i] describe the same page, so both arrays are expected to have the same
	 * length.
	 */
	private String[] images;
	private String[] thumbs;
	
	public MagazineItem(int id, String title, String[] images, String[] thumbs) {
		this.id = id;
		this.title = title;
		this.images = images;
		this.thumbs = thumbs;
	}
	
	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public String[] getImages() {
		return images;
	}
	
	public String[] getThumbs() {
		return thumbs;
	}

}
