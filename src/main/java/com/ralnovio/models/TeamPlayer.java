/*
 * Builds a player profile from a JSON object, copying each known key into a public string field
 * and keeping the input object so toJSONString can give back the JSON it was built from.
 */
package com.ralnovio.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TeamPlayer {
	public String name;
    public String picture_url;
    public String position;
    public String age;
    public String height;
    public String weight;
    public String birthDate;
    public String birthPlace;
    public String club;
    public String bio;
    public String performance;
    private JSONObject json;
    
    public TeamPlayer(JSONObject jsonPlayer) throws JSONException {
    	json = jsonPlayer;
    	// isNull is true for both an absent key and JSON null, so missing data becomes an empty
    	// string rather than null; getString turns numbers into text, so an age of 27 becomes
    	// "27".
    	name = jsonPlayer.isNull("name") ? "" : jsonPlayer.getString("name");
    	picture_url = jsonPlayer.isNull("picture") ? "" : jsonPlayer.getString("picture");
    	age = jsonPlayer.isNull("age") ? "" : jsonPlayer.getString("age");
    	height = jsonPlayer.isNull("height") ? "" : jsonPlayer.getString("height");
    	weight = jsonPlayer.isNull("weight") ? "" : jsonPlayer.getString("weight");
    	birthDate = jsonPlayer.isNull("birthdate") ? "" : jsonPlayer.getString("birthdate");
    	birthPlace = jsonPlayer.isNull("birthplace") ? "" : jsonPlayer.getString("birthplace");
    	club = jsonPlayer.isNull("club") ? "" : jsonPlayer.getString("club");
    	position = jsonPlayer.isNull("position") ? "" : jsonPlayer.getString("position");
    	bio = jsonPlayer.isNull("bio") ? "" : jsonPlayer.getString("bio");
    	performance = jsonPlayer.isNull("performance") ? "" : jsonPlayer.getString("performance");
    }
    
    public String toJSONString() {
    	// Serializes the stored input, so later changes to the public fields do not show up in
    	// this string.
    	return json.toString();
    }
}
