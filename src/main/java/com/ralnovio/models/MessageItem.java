/*
 * Message record that turns its date text into a Calendar once, at construction, and returns that
 * same Calendar on every getDate call.
 */
package com.ralnovio.models;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One message of a message list. The date arrives as text "yyyy-MM-dd HH:mm:ss" in the device's
 * time zone and is parsed once, here.
 */
public class MessageItem {
	
	private int id;
	private String title;
	private String content;
	private Calendar date;
	
	/**
	 * Text that does not parse leaves the date at the moment of construction, so getDate never
	 * returns null.
	 */
	public MessageItem(int id, String title, String content, String date) {
		this.id = id;
		this.title = title;
		this.content = content;
		
		this.date = Calendar.getInstance();
		try {
			// Locale.US keeps the digits and separators read the same whatever the device locale;
			// a text missing the seconds part fails to parse.
			this.date.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date));
		} catch (ParseException e) {
			Log.e("MessageItem", "unparsable date: " + date);
		}
	}
	
	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * The stored Calendar itself is returned, so a caller that changes it also changes this
	 * message's date.
	 */
	public Calendar getDate() {
		return date;
	}

}
