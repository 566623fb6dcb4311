/*
 * Video group keyed by a playlist id, matching the "listid" parameter of
 * getYoutubeVideosByPlaylist in HttpRequestServiceHelper.
 */
package com.ralnovio.models;

/**
 * The videos of one YouTube playlist.
 */
public class VideoGroupPlaylist extends VideoGroup {

	private String listId;
	
	private static final long serialVersionUID = 2268810573934051149L;

	public VideoGroupPlaylist(String title, String type, String listId) {
		super(title, type);
		this.listId = listId;
	}
	
	public String getListId() {
		return listId;
	}

}
