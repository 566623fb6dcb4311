/*
 * Holds one titled block of text with an image reference, fixed at construction and serializable
 * so lists of them can be saved.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * One block of the about page. About and Twitter3 save their lists of these as Serializable.
 */
public class AboutItem implements Serializable {

	private int id;
	private String title;
	private String text;
	private String image;
	
	/**
	 * Keep this value unchanged so that earlier serialized items still deserialize.
	 */
	private static final long serialVersionUID = -1164829735520917318L;

	public AboutItem(int id, String title, String text, String image) {
		this.id = id;
		this.title = title;
		this.text = text;
		this.image = image;
	}
	
	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
	
	public String getImage() {
		return image;
	}

}
