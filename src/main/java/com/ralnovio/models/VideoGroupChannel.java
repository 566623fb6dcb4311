/*
 * Video group keyed by a user name, matching the "user" parameter of getYoutubeVideosByChannel in
 * HttpRequestServiceHelper.
 */
package com.ralnovio.models;

/**
 * The videos of one YouTube user.
 */
public class VideoGroupChannel extends VideoGroup {

	private String username;
	
	private static final long serialVersionUID = -5129608234117390472L;

	public VideoGroupChannel(String title, String type, String username) {
		super(title, type);
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}

}
