/*
 * Holds app-wide state and helpers reached through the application object. onCreate must run
 * first: it caches resources and package name, sets up the shared image loader, picks the saved
 * style and wipes the request-service preferences. Style and common lookups build a resource name
 * from the package, a style or common_ prefix and a scope, and resolve it at run time; under the
 * custom style, colors from setCustomColors take precedence. Favorites and read-message ids are
 * kept as serialized lists in private files, each kind behind its own lock, and favorite team ids
 * as one comma-joined preference string.
 */
package com.ralnovio;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnovio.models.FavoritesItem;
import com.ralnovio.models.slidingmenu.SuggestionItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.ralnovio.http.HttpRequestServiceHelper;

import fresh.mavie.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Application of Ralnovio
 *
 */
public class RalnovioApplication extends Application {
	
	/**
	 * Set in onCreate and used by every resource lookup below, so none of those lookups can run
	 * before onCreate.
	 */
	private Resources mResources;
	private String mPackageName;
	/**
	 * Starts as an empty list in onCreate; setSuggestions swaps in the caller's list, and the
	 * getter hands out that same list rather than a copy.
	 */
	private ArrayList<SuggestionItem> mSuggestions;
	private GradientDrawable contentBlockBackground;
	
	/**
	 * The shared loader singleton; onCreate gives it its one configuration through init.
	 */
	private ImageLoader mImageLoader = ImageLoader.getInstance();
    private static final String IMAGE_CACHE_BASEDIR = "/httpimage";
    /**
     * One of the names in R.array.styles or the default_style string, and the prefix of every
     * style resource name, e.g. "blue" gives "blue_<scope>".
     */
    private String mStyle;
    
    private String cookieHeader;
    
    /**
     * Maps a scope name to hex digits written without a leading '#'. It is filled by
     * setCustomColors and read only by getColor, and only while the style is "custom".
     */
    private Map<String,String> customColors = new HashMap<String,String>();
    
    /**
     * These stay zero until setPadding is called.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;
    private int paddingBetween = 0;
	    

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}


	@Override
	public void onCreate() {
		// mResources has to be assigned before setStyle runs further down, because setStyle reads
		// the styles array through it.
		super.onCreate();
		
		mResources = getResources();
		mPackageName = getPackageName();
	
		mSuggestions = new ArrayList<SuggestionItem>();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth(); 

		
        // Images are cached in memory and on disk. RGB_565 uses two bytes per pixel, half of
        // ARGB_8888, and has no alpha channel.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
        .cacheInMemory()
        .cacheOnDisc()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
		
	    // Every image download goes through AuthImageDownloader with the defaults above; init has
	    // to happen before the loader can display anything.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
        .imageDownloader(new AuthImageDownloader(getApplicationContext(), 1000, 1000 ))
        .defaultDisplayImageOptions(defaultOptions)
        .build();
	    mImageLoader.init(config);
	    
	    SharedPreferences settings = getSharedPreferences(Constants.PREFS, MODE_PRIVATE);
	    // If no style has been saved, "NoStyle" is passed in, and setStyle swaps it for
	    // default_style unless the styles array lists it.
	    setStyle(settings.getString("style", "NoStyle" ));
	    
		SharedPreferences hpsp = getSharedPreferences(HttpRequestServiceHelper.PREFERENCES, MODE_PRIVATE);
		// The stored request-service preferences are wiped on every process start, so nothing in
		// them survives a restart; commit writes the change synchronously.
		hpsp.edit().clear().commit();		// Clear stored request service preferences
	}
	
	/**
	 * Gets authentication cookie for use in non-http-request-service http requests
	 */
	public String getCookieHeader() {
		return this.cookieHeader;
	}
	
	/**
	 * Sets authentication cookie for use in non-http-request-service http requests
	 */
	public void setCookieHeader(String cookie) {
		this.cookieHeader = cookie;
	}
	
	/*************************************** COMMON/GLOBAL RESOURCES ****************************************/
	
	public void setStyle(String style) {
		// The name is checked against R.array.styles. An unknown or null name falls back to the
		// default_style string, which is not checked itself.
		String[] styles = mResources.getStringArray(R.array.styles);
		List<String> stylesList = Arrays.asList(styles);  
		
	    if(stylesList.contains(style)) {
	       this.mStyle = style;
	    }
	    else
	       this.mStyle = mResources.getString(R.string.default_style);
	    
	}
	
	public ArrayList<SuggestionItem> getSuggestions() {
		return mSuggestions;
	}
	
	public void setSuggestions(ArrayList<SuggestionItem> suggestions) {
		this.mSuggestions = suggestions;
	}
	
	/**
	 * Only the fifteen keys listed here are copied, and only those present in the JSON. The map is
	 * never cleared, so a key missing from a later call keeps its earlier value. Values are stored
	 * as given; getColor puts '#' in front, so "FF0000" becomes "#FF0000".
	 */
	public void setCustomColors(JSONObject colors) {
		List<String> customColourNames = new ArrayList<String>();
		customColourNames.add("list_selected");
		customColourNames.add("title_color");
		customColourNames.add("regular_text_colorhtml");
		customColourNames.add("selected_text_color");
		customColourNames.add("selected_color");
		customColourNames.add("poll_button_text_color");
		customColourNames.add("input_text_color");
		customColourNames.add("tab_title");
		customColourNames.add("tab_title_selected");
		customColourNames.add("splashscreen_label_color");
		customColourNames.add("menu_background");
		customColourNames.add("menu_header");
		customColourNames.add("menu_uneven");
		customColourNames.add("menu_even");
		customColourNames.add("menu_searchbar");
		 
		// A JSONException on any key stops the loop; keys copied before it stay in the map.
		try {
			for(int i = 0; i< customColourNames.size(); i++) {
		    	if (colors.has(customColourNames.get(i))) {
		    		this.customColors.put(customColourNames.get(i), colors.getString(customColourNames.get(i)));
		    	}
		    }
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}
	
	public boolean getGlobalBool(String scope) {
		// Looks up "<package>:bool/<scope>" with no style or common_ prefix. There is no fallback:
		// a missing name gives id 0, and getBoolean then throws Resources.NotFoundException. The
		// other global and common getters behave the same way.
		return mResources.getBoolean(mResources.getIdentifier(mPackageName+":bool/"+scope, null, null));
	}
	
	public String getCommonString(String scope) {
		// This one looks up string/<scope> with no common_ prefix, unlike the getters that follow.
		return mResources.getString(mResources.getIdentifier(mPackageName+":string/"+scope, null, null));
	}
	
	public int getGlobalInt(String scope) {
		return mResources.getInteger(mResources.getIdentifier(mPackageName+":integer/"+scope, null, null));
	}
	

	
	public boolean getCommonBool(String scope) {
		// Example: scope "header" resolves "<package>:bool/common_header".
		return mResources.getBoolean(mResources.getIdentifier(mPackageName+":bool/common_"+scope, null, null));
	}
	
	public int getCommonInt(String scope) {
		return mResources.getInteger(mResources.getIdentifier(mPackageName+":integer/common_"+scope, null, null));
	}
	
	public int getCommonColor(String scope) {
		return mResources.getColor(mResources.getIdentifier(mPackageName+":color/common_"+scope, null, null));
	}
	
	public Typeface getCommonTitleFont() {
		// Loads the asset "common_TitleFont.ttf" and builds a new Typeface on every call.
		return Typeface.createFromAsset(getAssets(), "common_" + "TitleFont.ttf");
	}
	
	public int getCommonImage(String scope) {
		// Returns the resource id, or 0 when no drawable of that name exists; getCommonDrawable
		// passes that id to getDrawable unchecked.
		return mResources.getIdentifier(mPackageName+":drawable/common_"+scope, null, null);
	}
	
	public Drawable getCommonDrawable(String scope) {
		return mResources.getDrawable(getCommonImage(scope));
	}
	
	/*************************************** STYLE RESOURCES ************************************************/
	
	
	/**
	 * Get the boolean corresponding to the scope of the current style
	 * 
	 * @param scope The part of the identifier that is behind <code>style_</code> 
	 * 
	 * @return The boolean as defined by the current style; false if not defined 
	 */
	public boolean getBool(String scope) {
		// Example: style "blue" and scope "show_logo" resolve "<package>:bool/blue_show_logo". An
		// id of 0 means the current style does not define it.
		int id = mResources.getIdentifier(mPackageName+":bool/"+mStyle+"_"+scope, null, null);
		if(id==0) {
			return false;
		} else {
			return mResources.getBoolean(id);
		}
	}
	
	/**
	 * Get the integer corresponding to the scope of the current style
	 * 
	 * @param scope The part of the identifier that is behind <code>style_</code> 
	 * 
	 * @return The integer as defined by the current style; 0 if not defined 
	 */
	public int getInt(String scope) {
		int id = mResources.getIdentifier(mPackageName+":integer/"+mStyle+"_"+scope, null, null);
		if(id==0) {
			if(scope.equals("regular_text_size")) {	// Fallback text size
				// Only regular_text_size gets a nonzero fallback when it is missing; every other
				// missing integer returns 0.
				return 14;
			}
			return 0;
		}
		return mResources.getInteger(id);
	}
	
	/**
	 * Get the color corresponding to the scope of the current style. For the custom style, a custom color
	 * with the exact scope is used when available.
	 * 
	 * @param scope The part of the identifier that is behind <code>style_</code> 
	 * 
	 * @return The color as defined by the current style; 0 if not defined 
	 */
	public int getColor(String scope) {
		// Under the custom style, a custom color with this scope wins over any resource.
		// Color.parseColor throws IllegalArgumentException for a malformed value. Example:
		// "FF0000" becomes "#FF0000", which is 0xFFFF0000.
		if(mStyle.equals("custom")) {
			String customColor = customColors.get(scope);
			if (customColor != null) {
				return Color.parseColor("#" + customColor);
			}
		}
		// If no custom color applies, the lookup is "<package>:color/<style>_<scope>".
		int id = mResources.getIdentifier(mPackageName+":color/"+mStyle+"_"+scope, null, null);
		if(id==0) {
			// 0 is also fully transparent black, so callers cannot tell a missing color from a
			// transparent one.
			return 0;
		} else {
			return mResources.getColor(id);
		}
	}
	
	/**
	 * Get the color HTML string corresponding to the scope of the current style.
	 * 
	 * @param scope The part of the identifier that is behind <code>style_</code> 
	 * 
	 * @return The color HTML string as defined by the current style 
	 */
	public String getColorHtml(String scope) {
		// Here the package is given through getIdentifier's defPackage argument rather than as a
		// prefix. There is no id-0 check, so a missing name throws.
		return mResources.getString(mResources.getIdentifier("color/"+mStyle+"_"+scope, null, mPackageName));
	}
	
	public Typeface getTitleFont() {
		// Loads the asset "<style>_TitleFont.ttf" and builds a new Typeface on every call.
		return Typeface.createFromAsset(getAssets(), mStyle + "_" + "TitleFont.ttf");
	}
	
	public int getDrawableImage(String scope) {
		// Returns 0 when the style has no drawable of that name; getDrawable passes the id on
		// without checking it.
		return mResources.getIdentifier(mPackageName+":drawable/"+mStyle+"_"+scope, null, null);
	}
	
	public Drawable getDrawable(String scope) {
		return mResources.getDrawable(getDrawableImage(scope));
	}
	
	public int getTabColorStateList() {
		// Returns the id of the style's tab_title_selector drawable, or 0 if the style has none.
		return getDrawableImage("tab_title_selector");
	}
	
	/*************************************** prefs ************************************************/

	public Bitmap getLogo(Context context, String appcode) {
		// Reads the file "<appcode>_logo.data" from the given context's files directory. The
		// result is null when the file is missing, and also when BitmapFactory cannot decode it.
		String fileName = appcode + '_' + Constants.logo;
	    File imgFile = new  File(context.getFilesDir() + "/" + fileName);

	    if(!imgFile.exists()){

	        return null;
	    }

	    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

	    return myBitmap;
	}
	
	/**
	 * Returns true when the file is already gone; otherwise it returns whether the delete
	 * succeeded.
	 */
	public boolean removeLogo(Context context, String appcode) {
		String fileName = appcode + '_' + Constants.logo;
	    File imgFile = new  File(context.getFilesDir() + "/" + fileName);

	    if(!imgFile.exists()){
	        return true;
	    }

	    return imgFile.delete();		
	}
	
	// Lock guarding access to the favorites file
	final private Object lockFavorites = new Object();
	
	public void writeFavorites (ArrayList<FavoritesItem> fList) {
		// Every favorites method locks this same object. Java monitors are reentrant, so
		// getFavoriteByCode and writeFavoritesItem can call readFavorites and writeFavorites while
		// they already hold the lock.
		synchronized (lockFavorites) {
			FileOutputStream fos = null ;
			final String fileName = Constants.FAVORITES;
			
			ObjectOutputStream oos = null;
			try {
				// MODE_PRIVATE replaces the whole file, so each call stores exactly the list
				// passed in. Every element has to be Serializable, or writeObject throws
				// NotSerializableException, which is an IOException and is caught here.
				fos = openFileOutput(fileName, Context.MODE_PRIVATE);
		    	oos = new ObjectOutputStream(fos);
		    	oos.writeObject(fList);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing the object stream also closes the file stream under it, so only the
				// outermost stream that was opened gets closed.
				if (oos != null || fos != null) {
					try {
						(oos != null ? oos : fos).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
    
	/**
	 * A missing file gives a new empty list, but any read or deserialization failure gives null,
	 * so callers must handle null.
	 */
	public ArrayList<FavoritesItem> readFavorites () {
		synchronized (lockFavorites) {
		    ArrayList<FavoritesItem> ret = null;
		    ObjectInputStream ois = null;
		    FileInputStream fis = null;
		    final String fileName = Constants.FAVORITES;
		    
		    try {
		    	File file = this.getApplicationContext().getFileStreamPath(fileName);
		    	if(!file.exists()){
		    		ret = new ArrayList<FavoritesItem> ();
		    		return ret;
		    	} else {		    	
			    	fis = new FileInputStream(file);
			    	
			        ois = new ObjectInputStream(fis);
			        // The cast is unchecked; contents of another type would only fail later, when
			        // an element is used.
			        ret = (ArrayList<FavoritesItem>) ois.readObject();
		    	}
		        
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (ois != null || fis != null) {
					try {
						(ois != null ? ois : fis).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		    
		    return ret;
		}
	}
	
	/**
	 * A linear scan that returns the first item whose code equals the given one, or null when
	 * there is no match or the file could not be read.
	 */
	public FavoritesItem getFavoriteByCode (String code) {
		synchronized (lockFavorites) {
			ArrayList<FavoritesItem> fList = readFavorites();
			FavoritesItem fi = null;
			for (int i = 0; fList != null && i < fList.size(); i++) {
				if (fList.get(i).getCode().equals(code)) {
					fi = fList.get(i);
					break;
				}
			}
			return fi;
		}
	}
	
	/**
	 * This only replaces an item in place, keeping its index. An item whose code is not already in
	 * the list is not added, and the file is left untouched.
	 */
	public void writeFavoritesItem (FavoritesItem fi) {
		synchronized (lockFavorites) {
			ArrayList<FavoritesItem> fList = readFavorites();
			for (int i = 0; fList != null && i < fList.size(); i++) {
				if (fList.get(i).getCode().equals(fi.getCode())) {
					fList.remove(i);
					fList.add(i, fi);
					writeFavorites(fList);
					break;
				}
			}
		}
	}
    
	// Lock guarding access to the read message ids files
	final private Object lockMessageIds = new Object();
	
	public void writeMessageIdsRead (String code, ArrayList<Integer> messageIds) {
		synchronized (lockMessageIds) {
			FileOutputStream fos = null ;
			// Each code has its own file, e.g. code "abc" uses "abc_readmsgs.data".
			final String fileName = code + "_" + Constants.MESSAGES_READ;
			
			ObjectOutputStream oos = null;
			try {
				fos = openFileOutput(fileName, Context.MODE_PRIVATE);
		    	oos = new ObjectOutputStream(fos);
		    	oos.writeObject(messageIds);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (oos != null || fos != null) {
					try {
						(oos != null ? oos : fos).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
	
	/**
	 * A missing file gives an empty list, and so does any failure to read it.
	 */
	public ArrayList<Integer> readMessageIdsRead (String code) {
		synchronized (lockMessageIds) {
		    ArrayList<Integer> ret = null;
		    ObjectInputStream ois = null;
		    FileInputStream fis = null;
		    final String fileName = code + "_" + Constants.MESSAGES_READ;
		    
		    try {
		    	File file = this.getApplicationContext().getFileStreamPath(fileName);
		    	if(!file.exists()){
		    		ret = new ArrayList<Integer> ();
		    		return ret;
		    	} else {	
			    	fis = new FileInputStream(file);
			    	
			        ois = new ObjectInputStream(fis);
			        ret = (ArrayList<Integer>) ois.readObject();
		    	}

		    } catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (ois != null || fis != null) {
					try {
						(ois != null ? ois : fis).close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		    
		    // An unreadable file counts as no message read, as its callers read the list at once.
		    return ret != null ? ret : new ArrayList<Integer>();
		}
	}
	
	public void deleteMessageIdsRead (String code) {
		synchronized (lockMessageIds) {
		    ObjectInputStream ois = null;
		    final String fileName = code + "_" + Constants.MESSAGES_READ;
		    
		    try {
		    	File file = this.getApplicationContext().getFileStreamPath(fileName);
		    	// The result of delete is ignored, so a failed delete is silent.
		    	if(file.exists()){
		    		file.delete();
		    	}
		    } finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Same as the Context overload, but uses this application's own files directory.
	 */
	public Bitmap getLogo(String appcode) {
		String fileName = appcode + '_' + Constants.logo;
	    File imgFile = new  File(getFilesDir() + "/" + fileName);

	    if(!imgFile.exists()){
	        return null;
	    }

	    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

	    return myBitmap;
	}
	
	public boolean removeLogo(String appcode) {
		String fileName = appcode + '_' + Constants.logo;
	    File imgFile = new  File(getFilesDir() + "/" + fileName);

	    if(!imgFile.exists()){
	        return true;
	    }

	    return imgFile.delete();		
	}
	
	/**
	 * styles the badge for unread messages
	 */
	public void styleMessagesBadge(TextView tv) {
		// The size is in scaled pixels; a style that does not define messages_badge_text_size
		// gives 0.
		tv.setTextSize(getInt("messages_badge_text_size"));
		tv.setTextColor(getColor("messages_badge_text"));
		// Layer 1 of the badge drawable has to be a GradientDrawable, or the cast throws
		// ClassCastException. Only that layer becomes the background, tinted with the style's
		// badge color.
		GradientDrawable sd = (GradientDrawable) ((LayerDrawable) getResources().getDrawable(R.drawable.background_message_badge)).getDrawable(1);
		sd.setColor(getColor("messages_badge_background"));
		tv.setBackgroundDrawable(sd);
	}
	
	/*************************************** FAVORITES ************************************************/
	
	public boolean isFavoriteTeamId(int id) {
		// Ids are compared in their decimal string form against the list read from preferences on
		// each call.
		return getFavoriteTeamIds().contains(String.valueOf(id));
	}
	
	public void addFavoriteTeamId(int id) {
		if (!isFavoriteTeamId(id)) {
			// Adding re-reads the preference string and writes back the whole list.
			List<String> favoriteTeamIds = getFavoriteTeamIds();
			favoriteTeamIds.add(String.valueOf(id));
			
			writeFavoriteTeamIds(favoriteTeamIds);
		}
	}
	
	public void removeFavoriteTeamId(int id) {
		if (isFavoriteTeamId(id)) {
			List<String> favoriteTeamIds = getFavoriteTeamIds();
			// remove(Object) drops only the first entry equal to the id.
			favoriteTeamIds.remove(String.valueOf(id));
			
			writeFavoriteTeamIds(favoriteTeamIds);
		}
	}
	
	/**
	 * Joins the ids with a comma before each one, e.g. ["", "12", "7"] becomes ",12,7".
	 */
	private void writeFavoriteTeamIds(List<String> favoriteTeamIds) {
		StringBuilder sb = new StringBuilder();
		for (String s:favoriteTeamIds) {
			// The empty part before the leading comma is not written back.
			if (s.isEmpty()) continue;
			sb.append(",");
			sb.append(s);
		}
		
		getSharedPreferences(Constants.PREFS, MODE_PRIVATE).edit()
			.putString("favoriteTeamIds", sb.toString()).commit();
	}
	
	private List<String> getFavoriteTeamIds() {
		String s = getSharedPreferences(Constants.PREFS, MODE_PRIVATE)
				.getString("favoriteTeamIds", "");
		// Commas with any whitespace around them act as separators. "" splits to [""], and ",12,7"
		// splits to ["", "12", "7"]; trailing empty parts are dropped. The LinkedList copy is
		// needed because the list from Arrays.asList has a fixed size and cannot take add or
		// remove.
		return new LinkedList<String>(Arrays.asList(s.split("\\s*,\\s*")));
	}
	
	
	/*************************************** Padding ************************************************/
	
	public void setPadding(int left, int top, int right, int bottom, int between) {
		// Values are stored as given, with no range check; the getters below return them
		// unchanged.
		paddingLeft = left;
	    paddingTop = top;
	    paddingRight = right;
	    paddingBottom = bottom;
	    paddingBetween = between;
	}
	
	public int getPaddingLeft() {
		return paddingLeft;
	}
	
	public int getPaddingTop() {
		return paddingTop;
	}
	
	public int getPaddingRight() {
		return paddingRight;
	}
	
	public int getPaddingBottom() {
		return paddingBottom;
	}
	
	public int getPaddingBetween() {
		return paddingBetween;
	}
	
	/******************************* Content Block ****************************************************/
	public void setContentBlockBackground(GradientDrawable contentBlockBackground) {
		// The same drawable object is stored and handed out, not a copy, so a change made through
		// one user shows up for every other user.
		this.contentBlockBackground = contentBlockBackground;
	}
	
	public GradientDrawable getContentBlockBackground() {
		return contentBlockBackground;
	}
}
