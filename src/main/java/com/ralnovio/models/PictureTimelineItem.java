/*
 * Holds one picture-timeline entry: an id, image strings, a description and a date kept as plain
 * text.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class PictureTimelineItem implements Serializable {

	private int id;
	private String[] images;
	private String description;
	private String date;
	
	private static final long serialVersionUID = 6205068787170311412L;

	public PictureTimelineItem(int id, String[] images, String description, String date) {
		this.id = id;
		this.images = images;
		this.description = description;
		this.date = date;
	}
	
	public int getId() {
		return id;
	}

	/**
	 * Returns the stored array itself, so changes made by a caller show up in this item.
	 */
	public String[] getImages() {
		return images;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getDate() {
		return date;
	}

}
