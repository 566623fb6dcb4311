/*
 * Favourite entry whose code and name are fixed while its message count can be updated in place.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * A sub-app among the favourites. RalnovioApplication stores the list of these as one serialized
 * ArrayList, so the fields must stay serializable. The code identifies the item.
 */
public class FavoritesItem implements Serializable {

	private String code;
	private String name;
	/**
	 * This is the only mutable field; setNumMessages changes the shared object, so every list
	 * holding this item sees the new count.
	 */
	private int numMessages;
	
	/**
	 * Keep unchanged so stored favourite lists still deserialize.
	 */
	private static final long serialVersionUID = 3517820974623125041L;

	public FavoritesItem(String code, String name, int numMessages) {
		this.code = code;
		this.name = name;
		this.numMessages = numMessages;
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
	
	public int getNumMessages() {
		return numMessages;
	}
	
	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}

}
