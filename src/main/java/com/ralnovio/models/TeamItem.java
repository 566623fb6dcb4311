/*
 * Team record whose natural order puts favourites first and then sorts by name without regard to
 * case; only the favourite flag can change after construction.
 */
package com.ralnovio.models;

/**
 * One team of the teams list. The favourite flag is not read from the app here; Teams sets it
 * from RalnovioApplication.isFavoriteTeamId before sorting.
 */
public class TeamItem implements Comparable<TeamItem> {
	
	private int id;
	private String name;
	private String description;
	private String thumbnail;
	/**
	 * Defaults to false until setIsFavorite is called, so unflagged teams sort among the others by
	 * name.
	 */
	private boolean isFavorite;
	
	public TeamItem(int id, String name, String description, String thumbnail) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.thumbnail = thumbnail;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public boolean isFavorite() {
		return isFavorite;
	}
	
	public void setIsFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	/**
	 * Favourites come first, then items are ordered by name, ignoring case. Names must not be
	 * null.
	 */
	@Override
	public int compareTo(TeamItem otherTeamItem) {
		if (isFavorite != otherTeamItem.isFavorite()) {
			// Example: a favourite "Zulu" against a non-favourite "alpha" returns -1, so Zulu
			// comes first. Changing the flag of an item already in a sorted list leaves that list
			// out of order until it is sorted again.
			return isFavorite ? -1 : 1;
		}
		// Two non-favourites "beta" and "Alpha" give a positive value here, so Alpha sorts first.
		return name.compareToIgnoreCase(otherTeamItem.getName());
	}

}
