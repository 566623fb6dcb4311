/*
 * Holds one tweet row: the message and thumbnail shown in the list, plus the tweet's text, all set
 * once.
 */
package com.ralnovio.models;

/**
 * One tweet as shown in the list. For a retweet, message and thumbnail come from the original
 * tweet, while text is the outer tweet's own text; for a normal tweet message and text are equal.
 */
public class Tweet {
	
	private String message;
	private String thumbnail;
	private String text;
	
	/**
	 * The argument order is message, thumbnail, text.
	 */
	public Tweet(String message, String thumbnail, String text) {
		this.message = message;
		this.thumbnail = thumbnail;
		this.text = text;
	}
	
	public String getMessage() {
		return message;
	}

	public String getThumbnail() {
		return thumbnail;
	}

}
