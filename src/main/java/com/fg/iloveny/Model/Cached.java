/*
 * Keeps a JSON document of saved listings, one array per category, in a private app file, and
 * refreshes it from the web service in the background. Each instance holds a parsed copy in
 * cached; add, remove, is and get first reload it from disk through getCached(true), then change
 * or read one array, and add and remove write the whole document back with saveCached.
 * updateCachedData sets a lock preference and, when its conditions hold, schedules a TimerTask
 * that starts a low-priority thread. That thread fetches region details, metro category lists and
 * listingCMS records, replaces each record by remove then add, drops records the service no longer
 * returns, clears the lock and then starts one download thread per collected image. Images are
 * stored as PNG files in the app files directory under names built from category and id, which
 * remove and reset rebuild to delete them.
 */
package com.fg.iloveny.Model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fg.iloveny.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cached
{
	/**
	 * Tag used by every Log.e call in this class and its nested classes.
	 */
	private static final String LOG_TAG = "iloveny";
	
	/**
	 * Parsed document keyed by category array name; null until getCached or resetCachedEmpty fills
	 * it, and replaced by a fresh object on every reload.
	 */
	private JSONObject cached = null;
	/**
	 * Name of the private file in the app files directory; initialize reads it and saveCached
	 * overwrites it whole.
	 */
	public static final String FILE_CACHED = "cached_list.json";
	/**
	 * Preference key holding the MMddyy stamp of the last scheduled refresh; reset stores null so
	 * the next updateCachedData is not skipped for the day.
	 */
	public static final String PREFERENCES_LASTRUN = "PREFERENCES_LASTRUN";
	/**
	 * Preference key set true when updateCachedData starts and set back to false either at once
	 * when no refresh is scheduled or by the worker thread when it finishes.
	 */
	public static final String PREFERENCES_LOCK = "PREFERENCES_LOCK";
	
	/**
	 * When true, a failed saveCached shows an alert; only the update thread sets it, copying its
	 * own flag.
	 */
	private Boolean showAlerts = false;
	
	private CoreActivity activity;
	
	public Cached(CoreActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Loads the document from the file. If the file is missing or fails to parse, cached keeps
	 * whatever it held before, so a failed reload leaves earlier in-memory content in place; only
	 * when nothing was ever loaded does it fall back to the empty layout.
	 */
	private void initialize()
	{
		try
		{
	    	File file = activity.getFileStreamPath(FILE_CACHED);
	    	if(file.exists() == true)
	    	{
	    		FileInputStream is = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
				    // readLine strips line terminators, so they are put back; the JSON parser
				    // treats them as whitespace.
				    sb.append(line).append("\n");
				}
				reader.close();
			    
			    cached = new JSONObject(sb.toString());
			    // A stored document lacking listingCMS gets an empty array, so the
			    // getJSONArray("listingCMS") calls in add, remove, is and get find it instead of
			    // throwing JSONException.
			    if(cached.has("listingCMS") == false)
			    {
			    	JSONArray temp = new JSONArray();
			    	cached.put("listingCMS", temp);
			    }
	    	}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    	}
    	
    	if(cached == null)
    	{
    		resetCachedEmpty();
    	}
	}
	
	/**
	 * Replaces the in-memory document with ten empty arrays, one per category key; the file is
	 * left unchanged until saveCached runs.
	 */
	private void resetCachedEmpty()
	{
	    try
	    {
	    	cached = new JSONObject();
	    	
	    	JSONArray adventures = new JSONArray();
	    	cached.put("adventures", adventures);
	    	
	    	JSONArray collections = new JSONArray();
	    	cached.put("collections", collections);
	    	
	    	JSONArray attractions = new JSONArray();
	    	cached.put("attractions", attractions);
	    	
	    	JSONArray events = new JSONArray();
	    	cached.put("events", events);
	    	
	    	JSONArray food = new JSONArray();
	    	cached.put("food", food);
	    	
	    	JSONArray accommodations = new JSONArray();
	    	cached.put("accommodations", accommodations);
	    	
	    	JSONArray regions = new JSONArray();
	    	cached.put("regions", regions);
	    	
	    	JSONArray paththroughhistory = new JSONArray();
	    	cached.put("paththroughhistory", paththroughhistory);
	    	
	    	JSONArray tasteny = new JSONArray();
	    	cached.put("tasteny", tasteny);
	    	
	    	JSONArray listingCMS = new JSONArray();
	    	cached.put("listingCMS", listingCMS);
	    }
	    catch(Exception ex)
	    {
	    	Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
	    }
	}
	
	/**
	 * With refresh true the file is read again, so changes saved by another Cached instance are
	 * seen; the static is and get helpers and the update thread each use their own instance. The
	 * returned object is the live document, and callers change it in place.
	 */
	public JSONObject getCached(Boolean refresh)
	{
		if(cached == null || refresh == true)
		{
			initialize();
			
		    try
		    {
		    	// Same guarantee for collections as initialize gives for listingCMS.
		    	if(cached.has("collections") == false)
		    	{
		    		JSONArray collections = new JSONArray();
		    		cached.put("collections", collections);
		    	}
		    }
		    catch(Exception ex)
	    	{
	    		Log.e(LOG_TAG, Log.getStackTraceString(ex));
	    	}
		}
		
		return cached;
	}
	
	/**
	 * Overwrites the file with the whole serialized document. Returns true on success and false
	 * when nothing is loaded or the write throws. The bytes use the platform default charset,
	 * which is also what initialize's InputStreamReader decodes with.
	 */
	public Boolean saveCached()
	{
    	if(cached != null)
    	{
    		try
    		{
    			try (FileOutputStream outputStream = activity.openFileOutput(FILE_CACHED, Context.MODE_PRIVATE))
    			{
    				outputStream.write(cached.toString().getBytes());
    			}
    			return true;
    		}
    		catch(Exception ex)
    		{
    			if(showAlerts == true)
    			{
    				activity.showAlert(activity.getString(R.string.cached_error), activity.getString(R.string.cached_error_msg), false);
    			}
    			
    			Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    		}
    	}
		
		return false;
	}
	
	
	/**
	 * Entry point for a background refresh. The lock is set first; afterwards it is either cleared
	 * here when no refresh is scheduled or cleared later by the worker thread. Example: Wi-Fi
	 * active, checkForNetwork true, lastRun equal to today and forceUpdate false, so the else
	 * branch clears the lock and nothing runs.
	 */
	public static void updateCachedData(CoreActivity activity, Boolean showAlerts, Boolean forceUpdate)
	{
		activity.saveToPreferencesBoolean(true, PREFERENCES_LOCK);
		
		String lastRun = activity.loadFromPreferencesString(PREFERENCES_LASTRUN);
		// The stamp is only compared for equality, so any different stored stamp, earlier or
		// later, allows a refresh.
		String today = new SimpleDateFormat("MMddyy", Locale.US).format(new Date());
		
		// The cache is only refreshed over Wi-Fi, once a day unless forced
		Boolean wifi = false;
        try
        {
		    // getActiveNetworkInfo returns null with no active network; that case or any exception
		    // leaves wifi false, which skips the refresh.
		    ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivityManager.getActiveNetworkInfo();
			if(network != null && network.getType() == ConnectivityManager.TYPE_WIFI)
			{
				wifi = true;
			}		
        }
        catch(Exception ex)
        {
        	Log.e(LOG_TAG, Log.getStackTraceString(ex));
        }		
		
		if(activity.checkForNetwork() == true && wifi == true && (forceUpdate == true || lastRun == null || lastRun.equals(today) == false))
		{
			// The task only copies these flags into the worker thread it starts.
			UpdateCachedDataTask timerTask = new UpdateCachedDataTask();
			timerTask.activity = activity;
			timerTask.showAlerts = showAlerts;
			timerTask.forceRefresh = forceUpdate;
			
			CoreActivity.scheduleOnce(timerTask, 50);
			
			// The stamp is stored right after scheduling, before the work runs, so a refresh that
			// later fails still counts for today unless forceUpdate is passed.
			activity.saveToPreferencesString(today, Cached.PREFERENCES_LASTRUN);
		}
		else
		{
			activity.saveToPreferencesBoolean(false, Cached.PREFERENCES_LOCK);
		}
	}
	
	
	/**
	 * Appends item to its category's array without checking for an existing id, so callers that
	 * replace a record call remove first, as the update thread does. It then collects image
	 * downloads and returns the result of saving. Category 7 images start downloading at once on
	 * their own threads, while every other category appends [url, fileName] pairs to bgImages for
	 * the caller to start. For a category outside the switch nothing is appended, but the document
	 * is still saved.
	 */
	public Boolean add(JSONObject item, int category, int id, ArrayList<String[]> bgImages)
	{
		JSONObject cached = getCached(true);
		
		try
		{
			// The outer switch groups seven categories whose inner switch picks the array; 9, 10
			// and 11 are handled directly.
			switch(category)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
			case 21:
				switch(category)
				{
				case 1:
			    	JSONArray adventures = cached.getJSONArray("adventures");
			    	adventures.put(item);
			    	cached.put("adventures", adventures);
					break;
				case 2:
			    	JSONArray attractions = cached.getJSONArray("attractions");
			    	attractions.put(item);
			    	cached.put("attractions", attractions);
					break;
				case 3:
			    	JSONArray events = cached.getJSONArray("events");
			    	events.put(item);
			    	cached.put("events", events);
					break;
				case 4:
			    	JSONArray food = cached.getJSONArray("food");
			    	food.put(item);
			    	cached.put("food", food);
					break;
				case 5:
			    	JSONArray accommodations = cached.getJSONArray("accommodations");
			    	accommodations.put(item);
			    	cached.put("accommodations", accommodations);
					break;
				case 7:
			    	JSONArray regions = cached.getJSONArray("regions");
			    	regions.put(item);
			    	cached.put("regions", regions);
					break;
				case 21:
			    	JSONArray listingCMS = cached.getJSONArray("listingCMS");
			    	listingCMS.put(item);
			    	cached.put("listingCMS", listingCMS);
					break;
				}
				break;
				
			case 9:
			{
		    	JSONArray paththroughhistory = cached.getJSONArray("paththroughhistory");
		    	paththroughhistory.put(item);
		    	cached.put("paththroughhistory", paththroughhistory);
			}
			break;
			
			case 10:
			{
		    	JSONArray tasteny = cached.getJSONArray("tasteny");
		    	tasteny.put(item);
		    	cached.put("tasteny", tasteny);
			}
			break;
				
			case 11:
		    	JSONArray collections = cached.getJSONArray("collections");
		    	collections.put(item);
		    	cached.put("collections", collections);
				break;
			}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    		return false;
    	}
    	
    	try
    	{
    		// Region files are named by their index in files, which counts every entry, not just
    		// those of type file. Example: id 3 and a file entry at index 2 gives
    		// cached_image_7_3_2.png.
    		if(category == 7)
    		{
    			JSONArray files = item.getJSONArray("files");
    			if(files != null)
    			{
    				for(int i = 0; i < files.length(); i++)
    				{
    					JSONObject file = files.getJSONObject(i);
    					if(file.getString("type").equals("file"))
    					{
	    					String[] imageData = new String[2];
	    					imageData[0] = file.getString("url");
	    					imageData[1] = "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + "_" + String.valueOf(i) + ".png";
	    					SaveImageRunnable.RunOnThread(activity, imageData);
    					}
    				}
    			}
    		}
    		else if(category == 1 || category == 11)
    		{
    			// photo_tile is preferred and photo is used when the tile is missing or empty; if
    			// photo is missing too, getString throws, the catch below logs it and the item is
    			// still saved without an image.
    			String image = null;
    			if(item.has("photo_tile") == true)
    			{
    				image = item.getString("photo_tile");
    			}
    			
    			if(image == null || image.isEmpty() == true)
    			{
    				image = item.getString("photo");
    			}
    			
    			String[] imageData = new String[2];
				imageData[0] = image;
				// Example: category 11 and id 42 give cached_image_11_42.png.
				imageData[1] = "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + ".png";
				bgImages.add(imageData);
    		}
    		else if(category == 21)
    		{
    			// Up to three media images, each only when present and non-empty. The caption and
    			// tile names have no underscore before the category, for example
    			// cached_image_caption21_5.png, and remove rebuilds exactly these names.
    			if(item.has("media") == true)
    			{
    				JSONObject media = item.getJSONObject("media");
					if(media.has("image") == true && media.getString("image").isEmpty() == false)
					{
						String[] imageData = new String[2];
						imageData[0] = media.getString("image");
						imageData[1] = "cached_image_" + category + "_" + id + ".png";
						bgImages.add(imageData);					
					}
					if(media.has("image_caption") == true && media.getString("image_caption").isEmpty() == false)
					{
						String[] imageData = new String[2];
						imageData[0] = media.getString("image_caption");
						imageData[1] = "cached_image_caption" + category + "_" + id + ".png";
						bgImages.add(imageData);					
					}
					if(media.has("image_tile") == true && media.getString("image_tile").isEmpty() == false)
					{
						String[] imageData = new String[2];
						imageData[0] = media.getString("image_tile");
						imageData[1] = "cached_image_tile" + category + "_" + id + ".png";
						bgImages.add(imageData);					
					}
    			}
    			
    			// Queue every <img> source of the HTML content and point it at the local cache directory
    			if(item.has("content") == true && item.getString("content").isEmpty() == false)
    			{
    				String content = item.getString("content");

    				JSONArray images = new JSONArray();
    				// Example: content <p><img class="a" src="img/pic.jpg"></p> splits into <p>
    				// and a fragment whose text after src=" is img/pic.jpg"></p>; splitting that
    				// on the quote gives img/pic.jpg, the last path part is pic.jpg, and with id 5
    				// the local name is listingCMS_html_5_pic.jpg. Fragments without src=" are
    				// skipped.
    				String[] contentSplit = content.split("<img");
    				for(String line : contentSplit)
    				{
    					String[] getSrc = line.split("src=\"");
    					if(getSrc.length >= 2)
    					{
    						getSrc = getSrc[1].split("\"");
    						
    						if(getSrc.length > 0)
    						{
    							String url = getSrc[0];
    							String[] urlParts = url.split("/");
    							String lastPart = urlParts[urlParts.length - 1];
    							String[] imageData = new String[2];
    							imageData[0] = url;
    							imageData[1] = "listingCMS_html_" + id + "_" + lastPart;
    							bgImages.add(imageData);
    							images.put("listingCMS_html_" + id + "_" + lastPart);
    							// replace rewrites every occurrence of that URL in content, using
    							// the literal token {$NYCachedDirectory} in place of a directory
    							// path.
    							content = content.replace(url, "file://{$NYCachedDirectory}/listingCMS_html_" + id + "_" + lastPart);
    						}
    					}
    				}
    				
    				// item is the same object already appended to the listingCMS array, so the
    				// rewritten content and the htmlImages list reach the file through the save
    				// below.
    				item.put("content", content);
    				// The local names are kept on the record so remove can delete these files
    				// later.
    				item.put("htmlImages", images);
    			}
    		}
    		else
    		{
    			// Categories 2, 3, 4, 5, 9 and 10 take their image from the image key.
    			String[] imageData = new String[2];
				imageData[0] = item.getString("image");
				imageData[1] = "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + ".png";
				bgImages.add(imageData);
    		}
    	}
    	catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    	}
		
		// The local reference is the object getCached returned; it is stored back before saving so
		// the field and the file match.
		this.cached = cached;
		return this.saveCached();
	}

	/**
	 * Rebuilds the category's array without records carrying id, then deletes the image files
	 * whose names add would have built, and saves. Deleting a file that does not exist just
	 * returns false and is ignored. Returns false if the array update throws or the save fails.
	 */
	public Boolean remove(int category, int id)
	{
		JSONObject cached = this.getCached(true);
		
		JSONObject item = null;
		JSONObject service = null;
		
		try
		{
			switch(category)
			{
			case 1:
		    	cached.put("adventures", removeRecord(cached.getJSONArray("adventures"), id));
				break;
			case 2:
		    	cached.put("attractions", removeRecord(cached.getJSONArray("attractions"), id));
				break;
			case 3:
		    	cached.put("events", removeRecord(cached.getJSONArray("events"), id));
				break;
			case 4:
		    	cached.put("food", removeRecord(cached.getJSONArray("food"), id));
				break;
			case 5:
		    	cached.put("accommodations", removeRecord(cached.getJSONArray("accommodations"), id));
				break;
				
			case 7:
				// The region record is fetched before removal because its files list is needed to
				// name the images to delete. get reloads the document, replacing this.cached.
				item = get(7, id);
		    	cached.put("regions", removeRecord(cached.getJSONArray("regions"), id));
				break;
				
			case 9:
		    	cached.put("paththroughhistory", removeRecord(cached.getJSONArray("paththroughhistory"), id));
				break;
				
			case 10:
		    	cached.put("tasteny", removeRecord(cached.getJSONArray("tasteny"), id));
				break;
				
			case 11:
		    	cached.put("collections", removeRecord(cached.getJSONArray("collections"), id));
				break;
				
			case 21:				
				// The listingCMS record is fetched first for its htmlImages list.
				service = get(21, id);
		    	cached.put("listingCMS", removeRecord(cached.getJSONArray("listingCMS"), id));
				break;
			}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    		return false;
    	}

		try
		{
			if(category == 7)
			{
				if(item != null)
				{
	    			JSONArray files = item.getJSONArray("files");
	    			if(files != null)
	    			{
	    				for(int i = 0; i < files.length(); i++)
	    				{
	    					JSONObject file = files.getJSONObject(i);
	    					if(file.getString("type").equals("file"))
	    					{
								// Same index-based names as add uses for region files.
								File toDelete = new File(activity.getFilesDir(), "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + "_" + String.valueOf(i) + ".png");
								toDelete.delete();
	    					}
	    				}
	    			}
				}
			}
			else if(category == 1 || category == 11)
			{
				File toDelete = new File(activity.getFilesDir(), "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + ".png");
				toDelete.delete();
			}
			else if(category == 21)
			{
				File toDelete = new File(activity.getFilesDir(), "cached_image_" + category + "_" + id + ".png");
				if(toDelete.exists() == true)
				{
					toDelete.delete();
				}
				
				toDelete = new File(activity.getFilesDir(), "cached_image_caption" + category + "_" + id + ".png");
				if(toDelete.exists() == true)
				{
					toDelete.delete();
				}
				
				toDelete = new File(activity.getFilesDir(), "cached_image_tile" + category + "_" + id + ".png");
				if(toDelete.exists() == true)
				{
					toDelete.delete();
				}
				
				// HTML images are deleted by the names recorded in htmlImages, since those names
				// depend on the URLs in the content.
				if(service != null && service.has("htmlImages") == true)
				{
    				JSONArray images = service.getJSONArray("htmlImages");
    				for(int i = 0; i < images.length(); i++)
    				{
						toDelete = new File(activity.getFilesDir(), images.getString(i));
						if(toDelete.exists() == true)
						{
							toDelete.delete();
						}
    				}
				}
			}
			else
			{
				File toDelete = new File(activity.getFilesDir(), "cached_image_" + String.valueOf(category) + "_" + String.valueOf(id) + ".png");
				toDelete.delete();
			}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    	}
		
		// Needed because get in categories 7 and 21 reloaded this.cached into a new object;
		// without this assignment saveCached would write that reloaded copy and lose the removal.
		this.cached = cached;
		return this.saveCached();
	}
	
	/**
	 * Uses a new instance, so the answer reflects the file as currently saved.
	 */
	public static Boolean is(CoreActivity activity, int category, int id)
	{
		return (new Cached(activity)).is(category, id);
	}
	
	/**
	 * Returns false for an unknown category, an absent id or any error such as a missing array
	 * key.
	 */
	public Boolean is(int category, int id)
	{
		JSONObject cached = this.getCached(true);
		
		try
		{
			switch(category)
			{
			case 1:
				return isRecord(cached.getJSONArray("adventures"), id);
			case 2:
				return isRecord(cached.getJSONArray("attractions"), id);
			case 3:
				return isRecord(cached.getJSONArray("events"), id);
			case 4:
				return isRecord(cached.getJSONArray("food"), id);
			case 5:
				return isRecord(cached.getJSONArray("accommodations"), id);
				
			case 7:
				return isRecord(cached.getJSONArray("regions"), id);
				
			case 9:
				return isRecord(cached.getJSONArray("paththroughhistory"), id);
				
			case 10:
				return isRecord(cached.getJSONArray("tasteny"), id);
				
			case 11:
				return isRecord(cached.getJSONArray("collections"), id);
				
			case 21:
				return isRecord(cached.getJSONArray("listingCMS"), id);
			}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    	}
		
		return false;
	}

	/**
	 * Uses a new instance and reads the file as currently saved.
	 */
	public static JSONObject get(CoreActivity activity, int category, int id)
	{
		return (new Cached(activity)).get(category, id);
	}
	
	/**
	 * Returns the record object that sits inside the document, not a copy, or null when the
	 * category is unknown, the id is absent or an error occurs.
	 */
	public JSONObject get(int category, int id)
	{
		JSONObject cached = this.getCached(true);
		
		try
		{
			switch(category)
			{
			case 1:
				return getRecord(cached.getJSONArray("adventures"), id);
			case 2:
				return getRecord(cached.getJSONArray("attractions"), id);
			case 3:
				return getRecord(cached.getJSONArray("events"), id);
			case 4:
				return getRecord(cached.getJSONArray("food"), id);
			case 5:
				return getRecord(cached.getJSONArray("accommodations"), id);
				
			case 7:
				return getRecord(cached.getJSONArray("regions"), id);
				
			case 9:
				return getRecord(cached.getJSONArray("paththroughhistory"), id);
				
			case 10:
				return getRecord(cached.getJSONArray("tasteny"), id);
				
			case 11:
				return getRecord(cached.getJSONArray("collections"), id);
				
			case 21:
				return getRecord(cached.getJSONArray("listingCMS"), id);
			}
		}
		catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
    	}
		
		return null;
	}
	
	/**
	 * Returns a new array holding, in order, every record whose id differs, so all duplicates of
	 * id are dropped.
	 */
	private JSONArray removeRecord(JSONArray records, int id)
	{
		JSONArray array = new JSONArray();
		try
		{
			for(int i = 0; i < records.length(); i++)
			{
				if(records.getJSONObject(i).getInt("id") != id)
				{
					array.put(records.get(i));
				}
			}
		}
		catch(Exception ex)
		{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
		}
		
		return array;
	}
	
	/**
	 * getInt also converts numeric strings, so an id stored as "12" matches 12.
	 */
	private Boolean isRecord(JSONArray records, int id)
	{
		try
		{
			for(int i = 0; i < records.length(); i++)
			{
				if(records.getJSONObject(i).getInt("id") == id)
				{
					return true;
				}
			}
		}
		catch(Exception ex)
		{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
		}
		
		return false;
	}
	
	/**
	 * Returns the first matching record, so with duplicate ids only the earliest is found.
	 */
	private JSONObject getRecord(JSONArray records, int id)
	{
		try
		{
			for(int i = 0; i < records.length(); i++)
			{
				JSONObject record = records.getJSONObject(i);
				if(record.getInt("id") == id)
				{
					return record;
				}
			}
		}
		catch(Exception ex)
		{
    		Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
		}
		
		return null;
	}
	
	
	/**
	 * Deletes image files whose names contain cached_image_, including the caption and tile
	 * variants, from the files folder under the parent of getFilesDir, then saves an empty
	 * document and clears the last-run stamp. listingCMS_html_ files do not match this filter, and
	 * the lock preference is not touched.
	 */
	public static void reset(CoreActivity activity)
	{
    	Cached cached = new Cached(activity);
    	
	    File dir = activity.getFilesDir();
		File parent = new File(dir.getParent());
		if(parent.exists() == true)
		{
			File filesFolder = new File(parent, "files");
			if(filesFolder.exists() == true)
			{
				for (String file : filesFolder.list())
				{
					if(file.contains("cached_image_"))
					{
						// deleteDir is a CoreActivity helper given each matching entry.
						CoreActivity.deleteDir(new File(filesFolder, file));
					}
				}
			}
		}
		
    	cached.resetCachedEmpty();
    	
    	cached.saveCached();
    	
		activity.saveToPreferencesString(null, PREFERENCES_LASTRUN);
	}

	
	/**
	 * Downloads one image with Universal Image Loader's blocking loadImageSync and writes it as a
	 * PNG to a private app file; params holds the URL at index 0 and the file name at index 1.
	 */
	private static class SaveImageRunnable implements Runnable
	{
		private Activity activity = null;
		private String[] params = null;
		
		SaveImageRunnable(Activity activityObj, String[] paramsList)
		{
			activity = activityObj;
			params = paramsList;
		}
		
		static void RunOnThread(Activity activity, String[] params)
		{
	        Thread thread = new Thread(new SaveImageRunnable(activity, params));
	        // One thread per image with no limit on how many run at once; minimum priority keeps
	        // them behind other work.
	        thread.setPriority(Thread.MIN_PRIORITY);
	        thread.start();
		}
		
		public void run()
		{
			String url = params[0];
			String fileName = params[1];
			
			try
			{
				Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
				if(bitmap != null)
				{
					FileOutputStream outputStream = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
					try
					{
						// PNG is lossless, so Android ignores the quality value 90 for this
						// format.
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
					}
					finally
					{
						outputStream.close();
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG, Log.getStackTraceString(ex));
			}
			catch(OutOfMemoryError error)
			{				
				Log.e(LOG_TAG, Log.getStackTraceString(error));
			}
			
			// Cleared after the attempt, so the finished runnable no longer references the
			// activity.
			params = null;
			activity = null;
		}
	}
	
	
	/**
	 * Runs a full refresh in three stages: regions, metro categories, then listingCMS. Its fields
	 * must be set before start. Each add and remove rereads and rewrites the file, so the document
	 * on disk changes record by record while this runs.
	 */
	private static class UpdateCachedDataThread extends Thread
	{
		public CoreActivity activity = null;
		public Boolean showAlerts = false;
		public Boolean forceRefresh = false;
		
		public void run()
		{
			// Thread.run does nothing here because no Runnable was passed.
			super.run();
			
			if(activity == null)
			{
				return;
			}
			
			Boolean hasErrors = false;
			
			Cached cached = new Cached(activity);
			cached.showAlerts = showAlerts;
			
			ArrayList<String[]> bgImages = new ArrayList<String[]>();
			
			JSONObject records = null;
			String metroRoute = "metro/?promo=true" + "&lat=" + CoreActivity.NY_LATITUDE + "&long=" + CoreActivity.NY_LONGITUDE;
			
			try
			{
				{
					// Each number is requested as a region-detail id and stored as a category 7
					// record with that number as its id; the whole response object becomes the
					// record. A failed request leaves the existing region record unchanged.
					int[] categories = new int[] {1, 6, 7, 8, 9, 10, 11, 12, 13, 2, 3};
					for(int category : categories)
					{
						records = activity.performRequestToWebserviceOnThread("region-detail?id=" + String.valueOf(category), true);
						if(records != null)
						{
							if(cached.is(7, category) == true)
							{
								if(cached.remove(7, category) == false)
								{
									hasErrors = true;
								}
							}
							
						    if(cached.add(records, 7, category, bgImages) == false)
						    {
						    	hasErrors = true;
						    }
						}
					}
				}
				
				
				{
					// Parallel arrays: index i pairs a category with the array name used for
					// cleanup, and each pair must match the keys add and remove use for that
					// category.
					int[] categories = new int[] {1, 11, 2, 3, 4, 5, 9, 10};
					String[] names = new String[] {"adventures", "collections", "attractions", "events", "food", "accommodations", "paththroughhistory", "tasteny"};
					for(int i = 0 ; i < categories.length; i++)
					{
						int category = categories[i];
						String name = names[i];
						String route = metroRoute + "&category=" + String.valueOf(category);
						records = activity.performRequestToWebserviceOnThread(route, true);
						if(records != null)
						{
							JSONArray list = records.getJSONArray("list");
							if(list != null && list.length() > 0)
							{
								// Ids returned by this request; any cached record not in this list
								// is removed afterwards.
								ArrayList<Integer> adds = new ArrayList<Integer>();
								for(int j = 0; j < list.length(); j++)
								{
									JSONObject item = list.getJSONObject(j);
									
						    		int id = item.getInt("id");
						    		if(cached.is(category, id) == true)
						    		{
						    			if(cached.remove(category, id) == false)
								    	{
								    		hasErrors = true;
								    	}
						    		}
								    if(cached.add(item, category, id, bgImages) == false)
							    	{
							    		hasErrors = true;
							    	}
							    	
								    adds.add(id);
								}
								
								// The list is read after the additions. Example: cached ids 4, 7
								// and 9 and returned ids 7 and 12 leave 7 replaced, 12 added, and
								// 4 and 9 removed. Each remove reloads the document into a new
								// object, so this loop keeps walking the array read before it.
								JSONArray cachedList = cached.getCached(true).getJSONArray(name);
								for(int j = 0; j < cachedList.length(); j++)
								{
									try
									{
										int item = cachedList.getJSONObject(j).getInt("id");
										// item is boxed to Integer, so contains compares by value.
										if(adds.contains(item) == false)
										{
											if(cached.remove(category, item) == false)
											{
												hasErrors = true;
									    	}
										}
									}
									catch(Exception ex)
									{
										hasErrors = true;
										Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
									}
								}
							}
							else
							{
								JSONArray cachedList = cached.getCached(true).getJSONArray(name);
								for(int j = 0; j < cachedList.length(); j++)
								{
									try
									{
										int item = cachedList.getJSONObject(j).getInt("id");
										if(cached.remove(category, item) == false)
										{
											hasErrors = true;
								    	}
									}
									catch(Exception ex)
									{
										hasErrors = true;
										Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
									}
								}
							}
						}
					}
				}
				
				
				{
					records = activity.performRequestToWebserviceOnThread("listingcms/list", true);
					// A null response or one without records changes nothing; an empty records
					// array leaves adds empty, so the loop below removes every cached listingCMS
					// record.
					if(records != null && records.has("records") == true)
					{
						JSONArray list = records.getJSONArray("records");
						
						ArrayList<Integer> adds = new ArrayList<Integer>();
						if(list.length() > 0)
						{
							for(int i = 0; i < list.length(); i++)
							{
								JSONObject item = list.getJSONObject(i);
					    		int id = item.getInt("id");
								
					    		if(cached.is(21, id) == true)
					    		{
					    			if(cached.remove(21, id) == false)
							    	{
							    		hasErrors = true;
							    	}
					    		}
							    if(cached.add(item, 21, id, bgImages) == false)
						    	{
						    		hasErrors = true;
						    	}
						    	
							    adds.add(id);
							}
						}

						JSONArray cachedList = cached.getCached(true).getJSONArray("listingCMS");
						for(int j = 0; j < cachedList.length(); j++)
						{
							try
							{
								int item = cachedList.getJSONObject(j).getInt("id");
								if(adds.contains(item) == false)
								{
									if(cached.remove(21, item) == false)
									{
										hasErrors = true;
							    	}
								}
							}
							catch(Exception ex)
							{
								hasErrors = true;
								Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				hasErrors = true;
				Log.e(LOG_TAG, "Exception: " + Log.getStackTraceString(ex));
			}
			
			if(hasErrors == true && showAlerts == true)
			{
				activity.showAlert(activity.getString(R.string.cached_error), activity.getString(R.string.cached_error_msg), false);
			}
			
			// The lock is cleared before the collected images are downloaded, so those downloads
			// can still be running after it reads false.
			activity.saveToPreferencesBoolean(false, PREFERENCES_LOCK);
			
			// Images start only after all document changes; region images were already started
			// inside add.
			if(bgImages.size() > 0)
			{
				for(String[] bgImage : bgImages)
				{
					SaveImageRunnable.RunOnThread(activity, bgImage);
				}
			}
		}
	}
	
    /**
     * Scheduled by updateCachedData; its run only starts a new low-priority worker thread with the
     * copied flags, so it returns at once.
     */
    private static class UpdateCachedDataTask extends TimerTask
    {
    	public CoreActivity activity = null;
    	public Boolean showAlerts = false;
    	public Boolean forceRefresh = false;
    	
        public void run()
        {
    		Thread bgThread = new UpdateCachedDataThread();
	    	bgThread.setPriority(Thread.MIN_PRIORITY);
	    	((UpdateCachedDataThread)bgThread).activity = activity;
	    	((UpdateCachedDataThread)bgThread).showAlerts = showAlerts;
	    	((UpdateCachedDataThread)bgThread).forceRefresh = forceRefresh;
	        bgThread.start();
        }
    }
}
