/*
 * Pairs a category id and title with the ids of its messages; the list passed in is stored and
 * returned as that same reference, not copied.
 */
package com.ralnovio.models;

import java.util.ArrayList;

public class MessageCategoryItem {
	
	private int id;
	private String title;
	private ArrayList<Integer> messageIds;
	
	public MessageCategoryItem(int id, String title, ArrayList<Integer> messageIds) {
		this.id = id;
		this.title = title;
		this.messageIds = messageIds;
	}
	
	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Integer> getMessageIds() {
		return messageIds;
	}

}
