/*
 * Pairs a sub-app code with its display name, both returned as given.
 */
package com.ralnovio.models.slidingmenu;

/**
 * One sub-app suggested for a typed name: its code and its name.
 */
public class SuggestionItem {
	
	private String code;
	private String name;
	
	public SuggestionItem(String code, String name) {
		this.code = code;
		this.name = name;
	}
	
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

}
