/*
 * Video entry with display fields and the video id, each set once and returned unchanged by its
 * getter.
 */
package com.ralnovio.models;

/**
 * One YouTube video of a list. The video id is what the player opens as "ytv://" + id.
 */
public class YtVideo {
	
	private String title;
	private String thumbnail;
	private String description;
	/**
	 * This is the only field that identifies the video; title, thumbnail and description are for
	 * display.
	 */
	private String videoId;
	
	public YtVideo(String title, String thumbnail, String description, String videoId) {
		this.title = title;
		this.thumbnail = thumbnail;
		this.description = description;
		this.videoId = videoId;
	}
	
	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getVideoId() {
		return videoId;
	}

}
