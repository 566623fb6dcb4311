/*
 * Abstract, serializable base for a titled video group; each subclass adds the one key needed to
 * fetch its videos.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * A group of videos on the video page. The type is the server's text ("youtube_channel",
 * "youtube_playlist" or "youtube_loose") and tells VideoList which subclass this is. Groups are
 * passed to VideoList as a Serializable argument.
 */
public abstract class VideoGroup implements Serializable {

	private String title;
	private String type;
	
	/**
	 * Subclasses declare their own ids; keep all of them fixed so serialized groups still
	 * deserialize.
	 */
	private static final long serialVersionUID = 7730146392805521563L;

	public VideoGroup(String title, String type) {
		this.title = title;
		this.type = type;
	}
	
	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

}
