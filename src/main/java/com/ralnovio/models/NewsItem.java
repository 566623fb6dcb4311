/*
 * Holds one news entry's fields, set once in the constructor and read through getters; it is
 * Serializable with a fixed serialVersionUID.
 */
package com.ralnovio.models;

import java.io.Serializable;

public class NewsItem implements Serializable {

	private int id;
	private String excerpt;
	private String thumbnail;
	private String content;
	private String title;
	private long timestamp;
	private String url;
	private String caption;
	
	private static final long serialVersionUID = 4852544598810616810L;

	public NewsItem(int id, String excerpt, String thumbnail, String content, String title, long timestamp, String url, String caption) {
		this.id = id;
		// The constructor takes excerpt before thumbnail, so callers must pass them in that order
		// even though the fields are declared the other way round.
		this.thumbnail = thumbnail;
		this.excerpt = excerpt;
		this.content = content;
		this.title = title;
		this.timestamp = timestamp;
		this.url = url;
		this.caption = caption;
	}
	
	public int getId() {
		return id;
	}

	public String getExcerpt() {
		return excerpt;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public String getContent() {
		return content;
	}
	
	public String getTitle() {
		return title;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public String getUrl() {
		return url;
	}

	public String getCaption() {
		return caption;
	}
	
}
