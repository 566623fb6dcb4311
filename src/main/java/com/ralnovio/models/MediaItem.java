/*
 * Abstract base of media entries, holding id, type text, thumbnail, title and description, all set
 * once in the constructor.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * One media entry. The type is the server's text ("image" or "video"); MediaPager picks the
 * subclass to cast to by it. The whole list goes to MediaPager as a Serializable extra.
 */
public abstract class MediaItem implements Serializable {

	private int id;
	/**
	 * The constructor stores whatever type text the caller passes; nothing here checks it against
	 * the runtime subclass.
	 */
	private String type;
	private String thumbnail;
	private String title;
	private String description;
	
	/**
	 * Subclasses carry their own ids; keep all of them fixed so serialized lists still read back.
	 */
	private static final long serialVersionUID = -6420384951766219870L;

	public MediaItem(int id, String type, String thumbnail, String title, String description) {
		this.id = id;
		this.type = type;
		this.thumbnail = thumbnail;
		this.title = title;
		this.description = description;
	}
	
	public String getType() {
		return type;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}

}
