/*
 * Sponsor record with a title, a thumbnail, a larger image and two text fields, all set once in
 * the constructor.
 */
package com.ralnovio.models;

/**
 * One sponsor of the sponsor list. pages.Sponsor is the detail page with the same simple name, so
 * Sponsors names this class in full. The description is the content text; the excerpt is kept as
 * the server sent it.
 */
public class Sponsor {
	
	private int id;
	private String title;
	private String thumb;
	private String image;
	private String excerpt;
	private String description;
	
	/**
	 * Arguments are stored in the order given; excerpt comes before description, so swapping the
	 * two text arguments at a call site still compiles but mixes them up.
	 */
	public Sponsor(int id, String title, String thumb, String image, String excerpt, String description) {
		this.id = id;
		this.title = title;
		this.thumb = thumb;
		this.image = image;
		this.excerpt = excerpt;
		this.description = description;
	}
	
	public String getTitle() {
		return title;
	}

	public String getThumb() {
		return thumb;
	}
	
	public String getImage() {
		return image;
	}
	
	public String getDescription() {
		return description;
	}

}
