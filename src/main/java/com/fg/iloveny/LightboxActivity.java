/*
 * Full-screen image gallery whose items arrive as a JSON array string with a start position,
 * either from the launching Intent or from saved state after recreation. onCreate builds a
 * GalleryScrollView from them. The view reports each page change back through onScrollChanged,
 * which stores the position and shows that item's caption. onSaveInstanceState writes both values
 * so the gallery reopens on the same item, and onDestroy breaks the view's link back to the
 * activity.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.GalleryScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LightboxActivity extends CoreExtendedActivity {
	public static final String EXTRA_DATA = "com.fg.iloveny.EXTRA_DATA";
	public static final String EXTRA_POSITION = "com.fg.iloveny.EXTRA_POSITION";
	private JSONArray data;
	private int position = 0;
	private TextView caption;
	private View delimiter;
	private GalleryScrollView galleryScrollView;

	/**
	 * The array is saved as JSON text because a Bundle cannot hold a JSONArray; the position is
	 * saved whether or not data exists.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			if(this.data != null) {
				outState.putString("data", this.data.toString());
			}
		} catch(Exception e) {
			Log.e("iloveny", Log.getStackTraceString(e));
		}
		outState.putInt("position", this.position);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs twice: first with the core, action bar and extended stages off,
		// then again after setContentView with the Android stage off and those three on, so they
		// run once the lightbox layout is in place.
		initCore = false;
		initActionBar = false;
		initCoreExtended = false;
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightbox);
		initAndroid = false;
		initCore = true;
		initActionBar = true;
		initCoreExtended = true;
		super.onCreate(savedInstanceState);
		actionBarShowButtons(false, false, false, false, false);
		findViewById(R.id.action_bar_dummy_start).setVisibility(View.VISIBLE);
		actionBarSetTitleImage(R.drawable.action_bar_image_main_white);
		actionBarShowClose(true);
		findViewById(R.id.action_bar_close_2).setOnClickListener(v -> onBackPressed());
		
		// Saved state takes precedence over the Intent. A missing or invalid data extra leaves
		// data null so no gallery is built, and a missing position defaults to 0.
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("data")) {
				try {
					this.data = new JSONArray(savedInstanceState.getString("data"));
				} catch(Exception e) {
					Log.e("iloveny", Log.getStackTraceString(e));
				}
			}
			if(savedInstanceState.containsKey("position")) {
				this.position = savedInstanceState.getInt("position");
			}
		} else {
			Intent intent = getIntent();
			try {
				this.data = new JSONArray(intent.getStringExtra(LightboxActivity.EXTRA_DATA));
			} catch(Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
			this.position = intent.getIntExtra(LightboxActivity.EXTRA_POSITION, 0);
		}
		
		galleryScrollView = findViewById(R.id.gallery_scrollview);
		galleryScrollView.lightboxActivity = this;
		delimiter = findViewById(R.id.delimiter);
		caption = findViewById(R.id.caption);
		caption.setTypeface(getHelveticaLtRoman());
		if(this.data != null && this.data.length() > 0) {
			try {
				JSONObject[] items = new JSONObject[this.data.length()];
				for(int i = 0; i < this.data.length(); i++) {
					items[i] = this.data.getJSONObject(i);
				}
				galleryScrollView.initGallery(items, (LinearLayout)findViewById(R.id.gallery_navigation), this.position);
			} catch(Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
    }

    /**
     * label is preferred over caption; when neither gives text, or position is outside the array
     * and the lookup throws, the caption and its delimiter stay hidden.
     */
    public void onScrollChanged(int position) {
		this.position = position;
		if(this.data != null) {
			delimiter.setVisibility(View.GONE);
			caption.setVisibility(View.GONE);
			try {
				JSONObject item = this.data.getJSONObject(position);
				String captionText = "";
				if(item.has("label")) {
					captionText = item.getString("label");
				} else if(item.has("caption")) {
					captionText = item.getString("caption");
				}
				if(!captionText.isEmpty()) {
					caption.setText(captionText);
					caption.setVisibility(View.VISIBLE);
					delimiter.setVisibility(View.VISIBLE);
				}
			} catch(Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the view's back-reference keeps it from holding on to the destroyed activity.
		if(galleryScrollView != null) {
			galleryScrollView.lightboxActivity = null;
			galleryScrollView = null;
		}
	}
}
