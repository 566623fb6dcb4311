/*
 * Holds one menu entry's title, description and price, set once and serializable so lists of
 * entries can be passed on.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * One entry of a menu category. Lists of these go to MenuItems as a Serializable argument. The
 * price is kept as the text the server sent.
 */
public class MenuCategoryItem implements Serializable {

	private int id;
	private String title;
	private String description;
	/**
	 * Because the price is text, no number formatting or arithmetic happens here.
	 */
	private String price;
	
	/**
	 * Keep unchanged so serialized entries still read back.
	 */
	private static final long serialVersionUID = -2871450967315842206L;

	public MenuCategoryItem(int id, String title, String description, String price) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.price = price;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getPrice() {
		return price;
	}

}
