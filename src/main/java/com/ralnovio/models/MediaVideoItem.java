/*
 * Video entry that adds a playable video address and an rtsp address to the MediaItem fields.
 */
package com.ralnovio.models;

/**
 * A media video. video is what MediaPager plays; the rtsp address is kept as the server sent it.
 */
public class MediaVideoItem extends MediaItem {

	private String video;
	private String rtsp;
	
	/**
	 * Keep fixed so serialized media lists containing videos still deserialize.
	 */
	private static final long serialVersionUID = -8074526183314903357L;

	public MediaVideoItem(int id, String type, String thumbnail, String title, String description, String video, String rtsp) {
		super(id, type, thumbnail, title, description);
		this.video = video;
		this.rtsp = rtsp;
	}
	
	public String getVideo() {
		return video;
	}

}
