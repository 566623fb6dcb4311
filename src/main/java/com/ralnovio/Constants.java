/*
 * Gathers fixed shared values: the minimum loading indicator time, a base web address, names of
 * local files and the preferences store, and keys for passing images between screens.
 */
package com.ralnovio;

public final class Constants {

	/**
	 * Minimum loading indicator time in ms
	 */
	public static final int minLoadingTime=2000;
	
	public static final String appfunctions = "https://portal.vendor.example/appportal/example/";

	/**
	 * These are file names under the app's private files directory; the logo and read-message
	 * names get an app code and an underscore put in front by their users, while the favorites
	 * file is used as is.
	 */
	public static final String data = "json.data";
	public static final String logo = "logo.data";
	public static final String FAVORITES = "Favorites3.data";
	public static final String MESSAGES_READ = "readmsgs.data";
	public static final String PREFS = "Prefs";

	/**
	 * Keys for putting an image list and the chosen position into an intent's extras.
	 */
	public static class Extra {
		public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
		public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";
	}
	
	// Suppresses default constructor, ensuring non-instantiability.
	private Constants() {
	}
}
