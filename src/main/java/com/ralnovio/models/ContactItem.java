/*
 * Holds one contact's five text lines, set once and each returned unchanged by its getter.
 */
package com.ralnovio.models;

/**
 * One contact entry. Contact hides each line whose value is "", so no value should be null.
 */
public class ContactItem {
	
	private String title;
	private String name;
	/**
	 * tel and email are plain text as given; no format is checked here.
	 */
	private String tel;
	private String email;
	private String extra;
	
	public ContactItem(String title, String name, String tel, String email, String extra) {
		this.title = title;
		this.name = name;
		this.tel = tel;
		this.email = email;
		this.extra = extra;
	}
	
	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}
	
	public String getTel() {
		return tel;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getExtra() {
		return extra;
	}

}
