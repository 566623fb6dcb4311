/*
 * Read-only album record: a title, a cover image, its image list and the keys of its source, all
 * set once in the constructor.
 */
package com.ralnovio.models;

import java.util.ArrayList;

/**
 * A Facebook or Picasa album (type). albumId and username are what the photo request sends. The
 * image list is stored and returned as passed, not copied.
 */
public class Album {
	
	private int id;
	private String title;
	private ArrayList<AlbumImage> images;
	private String coverImage;
	private String type;
	private String albumId;
	/**
	 * Of the photo requests in HttpRequestServiceHelper, only the Picasa one takes a username; the
	 * Facebook one sends just the album id.
	 */
	private String username;
	
	public Album(int id, String title, ArrayList<AlbumImage> images, String coverImage, String type, String albumId, String username) {
		this.id = id;
		this.title = title;
		this.images = images;
		this.coverImage = coverImage;
		this.type = type;
		this.albumId = albumId;
		this.username = username;
	}
	
	public String getTitle() {
		return title;
	}

	public ArrayList<AlbumImage> getImages() {
		return images;
	}
	
	public String getCoverImage() {
		return coverImage;
	}
	
	public String getType() {
		return type;
	}
	
	public String getAlbumId() {
		return albumId;
	}
	
	public String getUsername() {
		return username;
	}

}
