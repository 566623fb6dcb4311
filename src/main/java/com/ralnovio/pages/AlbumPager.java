/*
 * Shows an album's photos in the MagazinePager pager, taking the url list from "items" instead of
 * "images" and opening on the "position" page.
 */
package com.ralnovio.pages;

import java.util.ArrayList;

/**
 * The full photos of an album (AlbumGallery), one a page, opened on the tapped one. Extras:
 * "items" the photo urls, "position" the photo shown first.
 */
public class AlbumPager extends MagazinePager {

	@Override
	protected String[] getImages() {
		ArrayList<String> items = (ArrayList<String>) getIntent().getSerializableExtra("items");
		// A missing "items" extra gives an empty array, so the adapter never sees null.
		return items != null ? items.toArray(new String[items.size()]) : new String[0];
	}

	@Override
	protected int getPosition() {
		return getIntent().getIntExtra("position", 0);
	}
}
