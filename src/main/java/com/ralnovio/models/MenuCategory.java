/*
 * Titled group of menu entries; getItems returns the list given at construction, so changes a
 * caller makes to it show in this category.
 */
package com.ralnovio.models;

import java.util.ArrayList;

/**
 * A menu category. The item list is stored and returned as passed, not copied.
 */
public class MenuCategory {
	
	private int id;
	private String title;
	private ArrayList<MenuCategoryItem> items;
	
	public MenuCategory(int id, String title, ArrayList<MenuCategoryItem> items) {
		this.id = id;
		this.title = title;
		this.items = items;
	}
	
	public String getTitle() {
		return title;
	}

	public ArrayList<MenuCategoryItem> getItems() {
		return items;
	}

}
