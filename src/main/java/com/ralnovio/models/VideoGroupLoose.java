/*
 * Video group keyed by a list of video ids. HttpRequestServiceHelper.getYoutubeVideosByIds joins
 * such a list with commas into a single "ids" parameter.
 */
package com.ralnovio.models;

import java.util.ArrayList;

/**
 * A group of separate videos, given by their ids. The id list is stored and returned as passed,
 * not copied.
 */
public class VideoGroupLoose extends VideoGroup {

	private ArrayList<String> videoIds;
	
	private static final long serialVersionUID = -3398457062196837714L;

	public VideoGroupLoose(String title, String type, ArrayList<String> videoIds) {
		super(title, type);
		this.videoIds = videoIds;
	}
	
	public ArrayList<String> getVideoIds() {
		return videoIds;
	}

}
