/*
 * Pairs a time table title with its URL, both returned as given.
 */
package com.ralnovio.models;

/**
 * One time table: its title and the URL TimeTablePage shows.
 */
public class TimeTableItem {
	
	private String title;
	private String url;
	
	public TimeTableItem(String title, String url) {
		this.title = title;
		this.url = url;
	}
	
	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

}
