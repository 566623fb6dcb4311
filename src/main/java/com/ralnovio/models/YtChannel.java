/*
 * Channel entry set once in the constructor. user is the key that identifies the channel, while
 * title and thumbnail are only display text.
 */
package com.ralnovio.models;

/**
 * A YouTube channel of the channel list. Title and thumbnail may be "" when only the user is
 * known.
 */
public class YtChannel {
	
	private String title;
	private String thumbnail;
	/**
	 * This is the value to pass on when fetching the channel's videos, as the other two fields may
	 * be empty.
	 */
	private String user;
	
	public YtChannel(String title, String thumbnail, String user) {
		this.title = title;
		this.thumbnail = thumbnail;
		this.user = user;
	}
	
	public String getTitle() {
		return title;
	}

	public String getThumbnail() {
		return thumbnail;
	}
	
	public String getUser() {
		return user;
	}

}
