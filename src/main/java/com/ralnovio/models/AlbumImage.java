/*
 * Serializable pair of a thumbnail and a full image reference, set once in the constructor.
 */
package com.ralnovio.models;

import java.io.Serializable;

/**
 * One picture of an album: its thumbnail and its full image URL. Albums passes its image list as
 * a Serializable argument.
 */
public class AlbumImage implements Serializable {

	private String thumbnail;
	private String image;
	
	/**
	 * Must stay fixed so serialized images stay readable.
	 */
	private static final long serialVersionUID = 5028713896452184470L;

	public AlbumImage(String thumbnail, String image) {
		this.thumbnail = thumbnail;
		this.image = image;
	}

}
