/*
 * Shows one adventure as a row of full-width pages: an intro page, a page for each recognised
 * block in the adventure JSON, and a closing page with recommended adventures. The JSON comes from
 * a saved favorite or cached copy, from saved instance state, or from a web-service request that
 * LoadAdventureThread makes on a Timer thread. LoadAdventureThread splits the JSON into the blocks
 * list and calls initBlocks. Each builder inflates its page off the UI thread and posts a
 * BlockRunnable, which adds the page either to the sliding blockContainer or, when newSystem is
 * set, to blockFragments behind the ViewPager; addNavItem posts one progress dot per page. Picking
 * an entry on a choice page runs ChoiceDetailThread, which fetches that listing, inserts or
 * refreshes a detail page after the choice page and moves forward. adventurePosition and
 * lastBullet hold the current page and its active dot, and the pager listener or the slide
 * animations keep them in step.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.ViewPager;

import com.fg.iloveny.Model.AdventureChoiceAdapter;
import com.fg.iloveny.Model.AdventureChoiceItem;
import com.fg.iloveny.Model.AdventurePagerAdapter;
import com.fg.iloveny.Model.Cached;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdventureActivity extends CoreExtendedActivity
{
	/**
	 * A horizontal fling counts as a page swipe only if it travels more than this many pixels
	 * along x. Its x velocity must also exceed SWIPE_THRESHOLD_VELOCITY, in pixels per second as
	 * GestureDetector reports it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Full adventure JSON. Its "blocks" array feeds blocks, and "name", "photo", "teaser" and
	 * "recommendations" feed the intro and closing pages. onSaveInstanceState saves it as text,
	 * and once it is set LoadAdventureThread does not request it again.
	 */
	private JSONObject dataObject;

	/**
	 * Block objects copied in order from the "blocks" array. ChoiceDetailThread inserts fetched
	 * detail objects here and finds a choice block by reference identity, not by content.
	 */
	private ArrayList<JSONObject> blocks;
	/**
	 * Pager pages in display order, with the intro at index 0. BlockRunnable appends to or inserts
	 * into this list and then gives the adapter a fresh array copy, so the adapter only sees
	 * changes made through BlockRunnable.
	 */
	private ArrayList<AdventureBlockFragment> blockFragments;
	private LayoutInflater inflater;
	
	/**
	 * Kept for MapView.onCreate, which runs later, when a map page is attached, not during
	 * onCreate itself.
	 */
	private Bundle savedInstanceState = null;
	
	/**
	 * Each MapView that a map page created, so that save-state and destroy calls can be forwarded
	 * to it by hand. LoadAdventureThread replaces it with a new list on every rebuild, and
	 * onDestroy sets it to null.
	 */
	private ArrayList<MapView> mapViews;
	
	/**
	 * Horizontal row of full-width pages used when newSystem is false. Its x position is animated
	 * to show one page at a time. It is hidden when the pager is in use.
	 */
	private LinearLayout blockContainer;
	/**
	 * Row of progress dot ImageViews. Dots are appended in the order their addNavItem posts reach
	 * the UI thread.
	 */
	private LinearLayout navigation;

	/**
	 * Listing id of the adventure, or 1 when the launching intent carries no id. Favorites and the
	 * Cached store are queried with type 1 and this id.
	 */
	private int adventureId;
	/**
	 * Zero-based index of the visible page, where the intro is 0. It is restored from saved state
	 * so the pager reopens on the same page after a rebuild.
	 */
	private int adventurePosition;
	/**
	 * True while a container slide runs, so a second swipe is dropped until the animator ends or
	 * is cancelled.
	 */
	private Boolean adventureAnimating;
	/**
	 * Saved copy of the adventure JSON, from favorites or the Cached store. When present, the
	 * adventure is shown from it instead of a network request, and the page builders look for
	 * locally stored image files first.
	 */
	private JSONObject favorite;
	/**
	 * Width in pixels given to every page. Container slides move by multiples of it.
	 */
	private float screenW;
	/**
	 * The dot currently drawn as active. On each page change it is reset to the plain dot, and the
	 * dot at adventurePosition takes its place.
	 */
	private ImageView lastBullet;
	private GestureDetector gestureDetector;
	
	/**
	 * Intro page links, one for each entry of blocks in the same order. ChoiceDetailThread inserts
	 * a link for each new detail page and renames an existing one when a detail page is reused.
	 */
	private ArrayList<TextView> introLinks;
	/**
	 * The intro page's link container, which holds alternating separators and links. It is needed
	 * to insert new links at the right child index.
	 */
	private LinearLayout introLinksContainer;
	
	private ImageLoader imageLoader;

	/**
	 * Adventure name, used in analytics screen names, the favorites toggle and the closing page's
	 * share text.
	 */
	private String nameString;
	/**
	 * Intro photo URL. It stays null when the intro photo fails to load, and then the closing
	 * share text carries no image.
	 */
	private String imageString;
	
	/**
	 * Chooses between the ViewPager of fragments (true) and the hand-animated blockContainer
	 * (false). It decides the branch taken in onCreate, BlockRunnable, the intro links and
	 * ChoiceDetailThread.
	 */
	private Boolean newSystem = true;

	/**
	 * Detached from its adapter in onStop and onSaveInstanceState. onRestart gives it a new
	 * adapter and a new listener.
	 */
	private ViewPager pager;
	/**
	 * Holds the fragment array that BlockRunnable passes it. It is set to null whenever the pager
	 * is detached, and the click handlers check it for null before using it.
	 */
	private AdventurePagerAdapter pagerAdapter;
	
	/**
	 * Sets up state needed before onCreate: start on the intro page, with no slide running and an
	 * empty MapView list that the save and destroy callbacks can iterate.
	 */
	public AdventureActivity()
	{
		super();
		
		this.adventurePosition = 0;
		this.adventureAnimating = false;
		this.mapViews = new ArrayList<MapView>();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The adapter is detached and dropped before state is saved. onRestart creates a
		// replacement, so nothing here expects the old adapter to survive.
		if (this.pager != null)
		{
			this.pager.setAdapter(null);
			this.pagerAdapter = null;
		}
		
		// Each MapView writes its own state into the shared bundle. MapView is not driven by the
		// activity lifecycle on its own, so this forwarding is required.
		for (int i=0; i < this.mapViews.size(); i++){
			mapViews.get(i).onSaveInstanceState(outState);
		}
		
		super.onSaveInstanceState(outState);
		
		// Id, JSON text and current page are saved so onCreate can rebuild without a network
		// request. dataObject is skipped while it is still null, so a save made before loading
		// finishes leads to a fresh load.
		outState.putInt("adventureId", this.adventureId);
		if (this.dataObject != null)
		{
			outState.putString("dataObject", this.dataObject.toString());
		}
		outState.putInt("adventurePosition", this.adventurePosition);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// The first super.onCreate runs with the core, action-bar and extended flags cleared.
		// After setContentView the flags are set, initAndroid is cleared, and super.onCreate runs
		// again, so whatever the base class does under those flags happens once this layout
		// exists.
		this.initCore = false;
		this.initActionBar = false;
		this.initCoreExtended = false;
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_adventure);
		
		this.initAndroid = false;
		this.initCore = true;
		this.initActionBar = true;
		this.initCoreExtended = true;
        super.onCreate(savedInstanceState);
        
        // Stored for the MapView.onCreate calls that map pages make later, on the UI thread.
        this.savedInstanceState = savedInstanceState;
        
        this.imageLoader = ImageLoader.getInstance();
        
        this.actionBarShowButtons(true,false,true,false,false);
        this.actionBarSetTitleColors(R.color.white, 0, 0);
        this.actionBarSetTitle(getString(R.string.Collection));
        
        // On recreation the id, JSON and page come from the bundle. A JSON string that fails to
        // parse is logged and leaves dataObject null, which later triggers a network load.
        if (savedInstanceState != null)
        {
        	if (savedInstanceState.containsKey("adventureId")) this.adventureId = savedInstanceState.getInt("adventureId");
        	if (savedInstanceState.containsKey("dataObject"))
        	{
        		try
        		{
        			this.dataObject = new JSONObject(savedInstanceState.getString("dataObject"));
        		}
        		catch (Exception e)
        		{
        			Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
        		}
        	}
        	if (savedInstanceState.containsKey("adventurePosition")) this.adventurePosition = savedInstanceState.getInt("adventurePosition");
        }
        else
        {
            // On first launch the id comes from the intent and defaults to 1 when the extra is
            // absent.
            Intent i = getIntent();
            this.adventureId = i.getIntExtra("com.fg.iloveny.EXTRA_LISTINGID", 1);
        }
        
        this.screenW = this.getScreenSize(false);
        
    	// The gesture detector is created only in container mode; in pager mode the ViewPager
    	// handles swipes itself and onTouchEvent skips the detector.
    	if (!this.newSystem)
    	{
        	this.gestureDetector = new GestureDetector(this, new AdventureGestureListener());
    	}

        Button lovebutton = (Button) findViewById(R.id.action_bar_love);
        
        // When the adventure is already a favorite of type 1, the button gets the red selector and
        // the "UnFavorite" description, and the saved JSON becomes the data source.
        if (this.favorites.is(1, this.adventureId))
        {
            lovebutton.setBackgroundResource(R.drawable.action_bar_love_red_selector);
            lovebutton.setContentDescription(getString(R.string.UnFavorite));
            this.favorite = this.favorites.get(1, this.adventureId);
        }
        else
        {
            lovebutton.setBackgroundResource(R.drawable.action_bar_love_selector);
            lovebutton.setContentDescription(getString(R.string.Favorite));
        }
        
        // When the adventure is not a favorite, a copy in the Cached store serves the same role
        // and also avoids the network.
        if (this.favorite == null)
        {
        	if (Cached.is(this, 1, this.adventureId)) this.favorite = Cached.get(this, 1, this.adventureId);
        }
        
        // Each click schedules FavoritesTimerTask 50 ms later, so the add or remove runs on a
        // timer thread rather than inside the click handler.
        lovebutton.setOnClickListener(new OnClickListener()
        {
			public void onClick(View v)
			{
				AdventureActivity.FavoritesTimerTask favoritesTimerTask = new AdventureActivity.FavoritesTimerTask();
        		favoritesTimerTask.view = v;
				scheduleOnce(favoritesTimerTask, 50);			
			}
        });
        
        this.inflater = this.getLayoutInflater();
        
		this.navigation = (LinearLayout)findViewById(R.id.adventure_navigation_container);
		this.blockContainer = (LinearLayout)findViewById(R.id.adventure_container);
		
		// The pager starts with an empty adapter; BlockRunnable fills in its fragments as each
		// page is posted.
		this.pager = (ViewPager)findViewById(R.id.adventure_pager);
		this.pagerAdapter = new AdventurePagerAdapter(getSupportFragmentManager());
        this.pager.setAdapter(this.pagerAdapter);

        // Keeps adventurePosition and the active dot in step with pager scrolling.
        this.pager.addOnPageChangeListener(new PagerOnPageChangeListener());

    	// Only one of the two page hosts is visible: the pager in the new mode, the container
    	// otherwise.
    	if (!this.newSystem)
    	{
    		this.pager.setVisibility(View.GONE);
    	}
    	else
    	{
    		this.blockContainer.setVisibility(View.GONE);
    	}
		
		// With no local JSON a load starts only when the network check passes. Otherwise no load
		// is started and no progress bar is added.
		if (this.favorite == null && this.dataObject == null)
		{
			if (this.checkForNetworkWithAlert(false))
			{
				// LoadAdventureThread.run is called directly inside the TimerTask, so the load
				// runs on the Timer's own background thread rather than on a separate started
				// Thread. All view changes inside it go through runOnUiThread.
				this.addProgressBar(true, null);
				Timer timer = new Timer();
				TimerTask timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						AdventureActivity.LoadAdventureThread loadAdventureThread = new AdventureActivity.LoadAdventureThread();
						loadAdventureThread.run();
					}
				};
				timer.schedule(timerTask, 50);
			}
		}
		else
		{
			// Favorite, cached or restored JSON needs no network, so the load starts without the
			// check, and LoadAdventureThread uses that JSON as it is.
			this.addProgressBar(true, null);
			Timer timer = new Timer();
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					AdventureActivity.LoadAdventureThread loadAdventureThread = new AdventureActivity.LoadAdventureThread();
					loadAdventureThread.run();
				}
			};
			timer.schedule(timerTask, 50);
		}
    }

	@Override
	protected void onStop()
	{
		// The pager adapter is dropped when the activity stops. onRestart builds a new adapter and
		// rebuilds every page.
		if (this.pager != null)
		{
			this.pager.setAdapter(null);
			this.pagerAdapter = null;
		}
		
		super.onStop();
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();
		
        // A rebuild runs only when an id is known. It clears the dots and gives the pager a new
        // adapter and listener, clearing the old listeners first so that two listeners cannot both
        // move the dot. It then starts the same load as onCreate, and LoadAdventureThread creates
        // a new blockFragments list.
        if (this.adventureId > 0)
        {
        	this.navigation.removeAllViews();
        	
        	if (this.pager != null)
        	{
        		this.pagerAdapter = new AdventurePagerAdapter(getSupportFragmentManager());
                this.pager.setAdapter(this.pagerAdapter);
                this.pager.clearOnPageChangeListeners();
                this.pager.addOnPageChangeListener(new PagerOnPageChangeListener());
        	}
        	
    		if (this.favorite == null && this.dataObject == null)
    		{
    			if (this.checkForNetworkWithAlert(false))
    			{
    				this.addProgressBar(true, null);
    				Timer timer = new Timer();
    				TimerTask timerTask = new TimerTask()
    				{
    					@Override
    					public void run()
    					{
    						AdventureActivity.LoadAdventureThread loadAdventureThread = new AdventureActivity.LoadAdventureThread();
    						loadAdventureThread.run();
    					}
    				};
    				timer.schedule(timerTask, 50);
    			}
    		}
    		else
    		{
    			this.addProgressBar(true, null);
    			Timer timer = new Timer();
    			TimerTask timerTask = new TimerTask()
    			{
    				@Override
    				public void run()
    				{
    					AdventureActivity.LoadAdventureThread loadAdventureThread = new AdventureActivity.LoadAdventureThread();
    					loadAdventureThread.run();
    				}
    			};
    			timer.schedule(timerTask, 50);
    		}
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// The detector sees every touch reaching the activity, but its result is ignored here; the
		// base class decides the return value.
		if (this.gestureDetector != null) this.gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// When the detector consumes the event (a qualifying swipe), true is returned and the
		// event is not dispatched to the views. Otherwise the event is dispatched normally and
		// false is returned, whatever the views did with it.
		if (this.gestureDetector != null)
		{
			Boolean response = this.gestureDetector.onTouchEvent(ev);
			if (response) return response;
		}
		
		super.dispatchTouchEvent(ev);
        return false;
	}
	
	/**
	 * Turns horizontal flings into slides of blockContainer by one page. It is used only in
	 * container mode.
	 */
	public class AdventureGestureListener extends SimpleOnGestureListener
	{
		@Override
	    public boolean onDown(MotionEvent e)
		{
	        return super.onDown(e);
	    }

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY2)
	    {
	        // Only x positions and x velocity are compared; vertical movement is ignored. Example:
	        // down at x 400, up at x 250, velocityX -900 gives 150 > 120 and 900 > 200, so the
	        // next page is shown if one exists.
	        final float x1 = e1.getX();
	        final float x2 = e2.getX();
	        int blockCount = blockContainer.getChildCount();
	        
	        if (x1 > x2) // Right to Left
	        {
	            if (x1 - x2 > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	            {
	            	// blockCount is the number of attached pages, so a swipe on the last page does
	            	// nothing and falls through to return false.
	            	if (adventurePosition < (blockCount - 1))
	            	{
		            	// The slide is built and started on the UI thread. The animating check
		            	// there drops a swipe that arrives while the previous slide is still
		            	// running.
		            	Runnable runnable = new Runnable()
		            	{
							public void run()
							{
								if (adventureAnimating) return; else adventureAnimating = true;
								
								// Moving x left by one screen width reveals the next page. With
								// screenW 1080 and x at -1080, the target is -2160.
								ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(blockContainer, "x", blockContainer.getX() - (float)screenW);
								moveAnimation.setDuration(250);
								moveAnimation.addListener(new AnimatorListener()
								{
									public void onAnimationCancel(Animator animator)
									{
										adventureAnimating = false;
									}
	
									public void onAnimationEnd(Animator animator)
									{
										adventureAnimating = false;
										
										// The position advances only when the animation ends. The
										// old active dot is then reset and the dot at the new
										// position is activated.
										adventurePosition++;
										
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
										lastBullet = (ImageView)navigation.getChildAt(adventurePosition);
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
									}
	
									public void onAnimationRepeat(Animator animator){}
									public void onAnimationStart(Animator animator){}
								});
								
								moveAnimation.start();
							}
		            	};
		            	
		            	AdventureActivity.this.runOnUiThread(runnable);
		                
		                // Returning true marks the fling as consumed, which makes
		                // dispatchTouchEvent stop the event there.
		                return true;
	            	}
	            }
	        }
	        else // Left to Right
	        {
	            if (x2 - x1 > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	            {
	            	// Position 0 is the intro page, so nothing lies to its right.
	            	if (adventurePosition > 0)
	            	{
		            	Runnable runnable = new Runnable()
		            	{
							public void run()
							{
								if (adventureAnimating) return; else adventureAnimating = true;
								
								// Moving x right by one screen width reveals the previous page,
								// e.g. from -2160 to -1080 with screenW 1080.
								ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(blockContainer, "x", blockContainer.getX() + (float)screenW);
								moveAnimation.setDuration(250);
								moveAnimation.addListener(new AnimatorListener()
								{
									public void onAnimationCancel(Animator animator)
									{
										adventureAnimating = false;
									}
	
									public void onAnimationEnd(Animator animator)
									{
										adventureAnimating = false;
										
										// The mirror of the forward case: the position goes back
										// by one when the slide ends, then the dots are swapped.
										adventurePosition--;
										
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
										lastBullet = (ImageView)navigation.getChildAt(adventurePosition);
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
									}
									
									public void onAnimationRepeat(Animator animator){}
									public void onAnimationStart(Animator animator){}
								});
								
								moveAnimation.start();
							}
		            	};
		            	
		            	AdventureActivity.this.runOnUiThread(runnable);
		
		                return true;
	            	}
	            }
	        }
			// Short, slow, or end-of-row flings are left unconsumed so normal touch handling
			// continues.
			return false;
		}
	}
	
	/**
	 * Builds every page in order on the calling background thread: intro, one page for each block,
	 * then the closing page. Each stage has its own try, so a broken intro does not stop the
	 * blocks. Inside the loop, however, an exception such as a block without "type" ends the loop
	 * and the remaining blocks are not built.
	 */
	private void initBlocks()
	{
		try
		{
	        this.initIntroBlock();
		}
		catch (Exception e)
		{
			Log.e("iloveny", e.toString());
		}
		
		try
		{
			for (int i=0;i<this.blocks.size();i++)
			{
				// The position passed on is i + 1 because the intro occupies page 0. The builders
				// use it in local image file names, e.g. the third block gets position 3 and the
				// file image_1_<id>_3.png.
				JSONObject dataObject = this.blocks.get(i);
				String blockTypeString = dataObject.getString("type");
				// A block whose type matches none of the branches gets no page and no dot.
				// isPageType lists the same eight types, so the intro link numbering matches the
				// pages built here.
				if (blockTypeString.equals("description"))
				{
					this.addDescriptionBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("food"))
				{
					this.addFoodBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("accommodation"))
				{
					this.addAccommodationBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("attraction"))
				{
					this.addAttractionBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("restaurant"))
				{
					this.addRestaurantBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("transportation"))
				{
					this.addTransportationBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("google_map"))
				{
					this.addGoogleMapBlock(dataObject, i + 1);
				}
				else if (blockTypeString.equals("adventures_choice"))
				{
					this.addChoiceBlock(dataObject, i + 1);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("iloveny", e.toString());
		}
		
		try
		{
			this.initConclusionBlock();
		}
		catch (Exception e)
		{
			Log.e("iloveny", e.toString());
		}
	}
	
	/**
	 * Builds page 0: photo, name, teaser, and one link for each block that jumps to that block's
	 * page. Its dot is added first and is the only dot created active.
	 */
	private void initIntroBlock()
	{
		this.addNavItem(0);

		try
    	{
			// Every page is fixed to screenW so it fills exactly one screen in either host.
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_intro, null);
			block.setLayoutParams(screen);

			int blockWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			int blockHeight = (int)this.getResources().getDimension(R.dimen.listing_detail_image);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(blockWidth, blockHeight);
			
			try
			{
				try
				{
					// For a favorite the photo is read from app files: first image_1_<id>.png,
					// then cached_image_1_<id>.png. With adventureId 42 these are
					// files/image_1_42.png and files/cached_image_1_42.png. Otherwise the "photo"
					// URL is loaded synchronously on this background thread.
					if (this.favorite != null)
					{
						String localImage = "file://" + this.getFilesDir().getPath() + "/image_" + String.valueOf(1) + "_" + String.valueOf(this.adventureId) + ".png";
						Bitmap bitmap = this.imageLoader.loadImageSync(localImage);
						if (bitmap == null)
						{
							localImage = "file://" + this.getFilesDir().getPath() + "/cached_image_" + String.valueOf(1) + "_" + String.valueOf(this.adventureId) + ".png";
							bitmap = this.imageLoader.loadImageSync(localImage);
						}

						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_intro_image);
						imageView.setImageBitmap(bitmap);
						// Fixed-height params and imageString are applied only when a bitmap came
						// back. Otherwise the view keeps its inflated size and the closing share
						// text goes without an image URL.
						if (bitmap != null)
						{
							this.imageString = this.dataObject.getString("photo");
							block.findViewById(R.id.adventure_intro_image).setLayoutParams(imageParams);
						}
					}
					else
					{
						Bitmap bitmap = this.imageLoader.loadImageSync(this.dataObject.getString("photo"));
						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_intro_image);
						imageView.setImageBitmap(bitmap);
						if (bitmap != null)
						{
							this.imageString = this.dataObject.getString("photo");
							block.findViewById(R.id.adventure_intro_image).setLayoutParams(imageParams);
						}
					}
				}
				catch (Exception e)
				{
					// Any exception on the first path, such as a missing "photo" key, retries the
					// remote URL once. A second failure is ignored and the page is built without a
					// photo.
					try
					{
						Bitmap bitmap = this.imageLoader.loadImageSync(this.dataObject.getString("photo"));
						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_intro_image);
						imageView.setImageBitmap(bitmap);
						if (bitmap != null)
						{
							this.imageString = this.dataObject.getString("photo");
							block.findViewById(R.id.adventure_intro_image).setLayoutParams(imageParams);
						}
					}
					catch (Exception ie)
					{}
				}
			}
			catch (OutOfMemoryError e)
			{}
			
			// nameString is needed later by the closing page and the favorites toggle. A missing
			// "name" sends control to the outer catch, so the intro page is not posted at all.
			this.nameString = this.dataObject.getString("name");
			
			TextView title = (TextView)block.findViewById(R.id.adventure_intro_title);
			title.setTypeface(this.getHelveticaLtBold());
			title.setText(this.nameString);
			
			// The screen view is recorded only when a network is available.
			if (this.checkForNetwork())
			{
				this.sendScreenView("Adventure - " + this.nameString, null, "Adventure - " + this.nameString);
			}
	    	
	    	TextView subTitle = (TextView)block.findViewById(R.id.adventure_intro_subtitle);
	    	subTitle.setTypeface(this.getHelveticaLtBold());
	    	subTitle.setText(this.dataObject.getString("teaser"));
	    	
	    	try
	    	{
	    		// introLinks is recreated on every build, so a rebuild after onRestart starts from
	    		// an empty list bound to the newly inflated intro page.
	    		this.introLinks = new ArrayList<TextView>();
	    		LinearLayout introBlocks = (LinearLayout)block.findViewById(R.id.adventure_intro_blocks);
	    		this.introLinksContainer = introBlocks;
	    		// One link per block, each with a one-dp separator above it. The tag is the page
	    		// number, counting only blocks that get a page.
	    		int page = 0;
	    		for (int i=0;i<this.blocks.size();i++)
	    		{
	    			JSONObject dataObject = this.blocks.get(i);
					
					// Each link is preceded by a one-dp separator, a pattern that
					// ChoiceDetailThread repeats when it inserts links later.
					LayoutParams paramsA = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) this.getResources().getDimension(R.dimen.one_dp));
					View separatorViewA = new View(this);
					separatorViewA.setLayoutParams(paramsA);
					separatorViewA.setBackgroundResource(R.color.white_gray);
					introBlocks.addView(separatorViewA);
					
					LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					TextView link = new TextView(this);
					link.setPadding(0, (int) this.getResources().getDimension(R.dimen.activity_vertical_margin), 0, (int) this.getResources().getDimension(R.dimen.activity_vertical_margin));
					link.setLayoutParams(params);
					
					// Attraction and restaurant links show the nested listing's name; every other
					// type, including unknown ones, shows the block's "headline".
					String dataObjectType = dataObject.getString("type");
					if (dataObjectType.equals("attraction"))
					{
						link.setText(dataObject.getJSONObject("attraction").getString("name"));
					}
					else if (dataObjectType.equals("restaurant"))
					{
						link.setText(dataObject.getJSONObject("restaurant").getString("name"));
					}
					else
					{
						link.setText(dataObject.getString("headline"));
					}
					link.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.adventure_intro_block));
					link.setTypeface(this.getArcherSSmBook());
					link.setTextColor(this.getResources().getColor(R.color.black));
					// Example: blocks [description, poll, food] give tags 1, 1, 2. The
					// unrecognised type gets no page of its own, so it keeps the previous page
					// number and its link opens that page.
					if (this.isPageType(dataObjectType)) page++;
					link.setTag(String.valueOf(page));
					link.setBackgroundResource(R.drawable.adventure_intro_blocks_selector);
					link.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							if (!AdventureActivity.this.newSystem)
							{
								// Container mode slides left by tag × screenW from the current x.
								// Example: from the intro at x 0, with tag 3 and screenW 1080, x
								// moves to -3240.
								Integer i = Integer.valueOf(v.getTag().toString());
								
								int targetPosition = (int) ((float)i * AdventureActivity.this.screenW);
								
		            			// The flag is set without checking it, so a link tap starts a
		            			// slide even if one is already running.
		            			adventureAnimating = true;
		            			
		            			ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(blockContainer, "x", blockContainer.getX() - (float)targetPosition);
		            			moveAnimation.setDuration(500);
		            			moveAnimation.addListener(new AnimatorListener()
		            			{
		            				public void onAnimationCancel(Animator animator)
		            				{
		            					adventureAnimating = false;
		            				}

		            				public void onAnimationEnd(Animator animator)
		            				{
		            					adventureAnimating = false;
		            					
		        						lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
		            					lastBullet = (ImageView)navigation.getChildAt(adventurePosition);
		        						lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
		            				}
		            				public void onAnimationRepeat(Animator animator){}
		            				public void onAnimationStart(Animator animator){}
		            			});
		            			
                    			RunnableAnimation runnableAnimation = new RunnableAnimation();
                    			runnableAnimation.animation = moveAnimation;
                    			
			            		AdventureActivity.this.runOnUiThread(runnableAnimation);
			            		// adventurePosition is set right after posting, before the
			            		// animator can end, so onAnimationEnd activates the dot of the
			            		// target page.
			            		adventurePosition = i;
							}
							else
							{
								// Pager mode jumps with smooth scrolling, but only to a page the
								// adapter already holds. A tag at or beyond getCount, e.g. while
								// later pages are still being posted, is ignored. The page
								// listener then moves the dot.
								if (pager != null && pagerAdapter != null)
								{
									Integer i = Integer.valueOf(v.getTag().toString());
									
									if (i >= 0 && pagerAdapter.getCount() > i)
									{
										pager.setCurrentItem(i, true);
									}
								}
							}
						}
					});
	    			this.introLinks.add(link);
	    			introBlocks.addView(link);
	    		}
	    	}
	    	catch (Exception e)
	    	{}
	    	
	    	// Pages are added on the UI thread in the order they are posted, which keeps them in
	    	// block order. Nothing is posted once the activity is being destroyed.
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Builds a page with a headline, an image or video button, and HTML text. The dot and the page
	 * are added only after the text is set, so a block without "text" yields neither.
	 */
	private void addDescriptionBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_description, null);
			block.setLayoutParams(screen);
			
			TextView title = (TextView)block.findViewById(R.id.adventure_description_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			title.setText(blockobject.getString("headline"));
			
			try
			{
				// A "file" object of type "file" is an image. Any other type is treated as a video
				// whose URL playVideo opens.
				JSONObject fileObject = blockobject.getJSONObject("file");
				String fileObjectType = fileObject.getString("type");
				
				if (fileObjectType.equals("file"))
				{
					int blockWidth = LinearLayout.LayoutParams.MATCH_PARENT;
					int blockHeight = (int)this.getResources().getDimension(R.dimen.listing_detail_image);
					LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(blockWidth, blockHeight);
					
					try
					{
						try
						{
							// For favorites the image is read from
							// files/image_1_<id>_<position>.png. When that file is missing the
							// loader just returns null and no remote load is tried; the remote URL
							// is used only if this path throws.
							if (this.favorite != null)
							{
								String localImage = "file://" + this.getFilesDir().getPath() + "/image_" + String.valueOf(1) + "_" + String.valueOf(this.adventureId) + "_" + String.valueOf(position) + ".png";
								Bitmap bitmap = this.imageLoader.loadImageSync(localImage);
								
								ImageView imageView = (ImageView)block.findViewById(R.id.adventure_description_image);
								imageView.setImageBitmap(bitmap);
								if (bitmap != null)
								{
									block.findViewById(R.id.adventure_description_image).setLayoutParams(imageParams);
								}
							}
							else
							{
								Bitmap bitmap = this.imageLoader.loadImageSync(fileObject.getString("url"));
								ImageView imageView = (ImageView)block.findViewById(R.id.adventure_description_image);
								imageView.setImageBitmap(bitmap);
								if (bitmap != null)
								{
									block.findViewById(R.id.adventure_description_image).setLayoutParams(imageParams);
								}
							}
						}
						catch (Exception e)
						{
							try
							{
								Bitmap bitmap = this.imageLoader.loadImageSync(fileObject.getString("url"));
								ImageView imageView = (ImageView)block.findViewById(R.id.adventure_description_image);
								imageView.setImageBitmap(bitmap);
								if (bitmap != null)
								{
									block.findViewById(R.id.adventure_description_image).setLayoutParams(imageParams);
								}
							}
							catch (Exception ie)
							{}
						}
					}
					catch (OutOfMemoryError e)
					{}
				}
				else
				{
					// The image view is removed from the layout, and the URL travels in the button
					// tag to playVideo.
					block.findViewById(R.id.adventure_description_image).setVisibility(View.GONE);
					
					Button button = (Button)block.findViewById(R.id.adventure_description_video);
					button.setTag(fileObject.getString("url"));
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							playVideo(v);
						}

					});
				}
			}
			catch (Exception e)
	    	{
        		Log.e("iloveny", e.toString());
	    	}
			
			try
			{
				TextView description = (TextView)block.findViewById(R.id.adventure_description_text);
				description.setTypeface(this.getArcherSSmBook());
				// Newlines become <br/> before Html.fromHtml, since HTML parsing would otherwise
				// fold them into spaces.
				description.setText(Html.fromHtml(blockobject.getString("text").replace("\n", "<br/>")));
		    	
		    	this.addNavItem(position);
		    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
			}
			catch (Exception e)
			{
				Log.e("iloveny", e.toString());
			}
    	}
    	catch (Exception e)
    	{
    		Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Builds a list of nearby food listings with their distances, plus a button that opens the
	 * full food list around the block's coordinates. Listing type 4 is used for both the rows and
	 * the button.
	 */
	private void addFoodBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_food, null);
			block.setLayoutParams(screen);
			
			TextView title = (TextView)block.findViewById(R.id.adventure_food_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			title.setText(blockobject.getString("headline"));
			
			try
			{
				LinearLayout items = (LinearLayout)block.findViewById(R.id.adventure_food_items);
				JSONArray itemsArrays = blockobject.getJSONArray("listing");
				// A malformed row ends the row loop, but the headline, the button and the page are
				// still built.
				for (int i=0;i<itemsArrays.length();i++)
				{
					JSONObject dataObject = itemsArrays.getJSONObject(i);
					
					View item = this.inflater.inflate(R.layout.adventure_food_item, null);
					
					TextView top = (TextView)item.findViewById(R.id.adventure_food_item_top);
					top.setTypeface(this.getArcherSSmBook());
					top.setText(dataObject.getString("name"));
					
					TextView bottom = (TextView)item.findViewById(R.id.adventure_food_item_bottom);
					bottom.setTypeface(this.getArcherSSmLight());
					// The distance string is parsed and printed with at most two decimals in the
					// default locale, e.g. "1.23456" becomes "1.23", followed by the miles string.
					Float distanceFloat = Float.valueOf(dataObject.getString("distance"));
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					String distance = nf.format(distanceFloat);
					bottom.setText(distance + " " + this.getResources().getString(R.string.miles));
					
					ImageView arrow = (ImageView)item.findViewById(R.id.adventure_food_item_arrow);
					arrow.setImageResource(R.drawable.list_item_arrow);
					
					// Type and id travel in the tag as "4-<id>" and are split on '-' at click
					// time. For example, "4-317" opens ListingsDetailActivity with type 4 and id
					// 317.
					item.setTag(String.valueOf(4) + "-" + String.valueOf(dataObject.getInt("id")));
					item.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							String[] idsString = v.getTag().toString().split("-");
							
							Intent intent = new Intent(AdventureActivity.this, ListingsDetailActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", Integer.valueOf(idsString[0]));
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", Integer.valueOf(idsString[1]));
							AdventureActivity.this.startActivity(intent);
						}
					});
					
					items.addView(item);
				}
			}
			catch (Exception e)
	    	{
        		Log.e("iloveny", e.toString());
	    	}
			
			Button more = (Button)block.findViewById(R.id.adventure_food_more);
			more.setTypeface(this.getArcherSSmBook());
			FoodMore foodMore = new FoodMore();
			// Latitude, longitude and amenity are read before addNavItem, so a block missing any
			// of them throws into the outer catch and gets neither a dot nor a page.
			foodMore.latLng = new LatLng(Double.valueOf(blockobject.getString("latitude")), Double.valueOf(blockobject.getString("longitude")));
			foodMore.listingType = 4;
			foodMore.amenity = blockobject.getString("amenity");
			this.addNavItem(position);
			more.setTag(foodMore);
			more.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					FoodMore foodMore = (FoodMore) v.getTag();
					
					// EXTRA_LISTING true plus type, centre point and amenity make MainActivity
					// open the listing list filtered around this point.
					Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
					intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
					intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", foodMore.listingType);
					intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", foodMore.latLng.latitude);
					intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", foodMore.latLng.longitude);
					intent.putExtra("com.fg.iloveny.EXTRA_AMENITY", foodMore.amenity);
					AdventureActivity.this.startActivity(intent);
				}
			});
	    	
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Same flow as addFoodBlock, but listing type 5 is used for the rows and the button.
	 */
	private void addAccommodationBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_accommodations, null);
			block.setLayoutParams(screen);
			
			TextView title = (TextView)block.findViewById(R.id.adventure_accommodations_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			title.setText(blockobject.getString("headline"));
			
			try
			{
				LinearLayout items = (LinearLayout)block.findViewById(R.id.adventure_accommodations_items);
				JSONArray itemsArrays = blockobject.getJSONArray("listing");
				for (int i=0;i<itemsArrays.length();i++)
				{
					JSONObject dataObject = itemsArrays.getJSONObject(i);
					
					View item = this.inflater.inflate(R.layout.adventure_accommodations_item, null);
					
					TextView top = (TextView)item.findViewById(R.id.adventure_accommodations_item_top);
					top.setTypeface(this.getArcherSSmBook());
					top.setText(dataObject.getString("name"));
					
					TextView bottom = (TextView)item.findViewById(R.id.adventure_accommodations_item_bottom);
					bottom.setTypeface(this.getArcherSSmLight());
					Float distanceFloat = Float.valueOf(dataObject.getString("distance"));
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					String distance = nf.format(distanceFloat);
					bottom.setText(distance + " " + this.getResources().getString(R.string.miles));
					
					ImageView arrow = (ImageView)item.findViewById(R.id.adventure_accommodations_item_arrow);
					arrow.setImageResource(R.drawable.list_item_arrow);
					
					// The "5-<id>" tag is decoded at click time exactly as in the food rows.
					item.setTag(String.valueOf(5) + "-" + String.valueOf(dataObject.getInt("id")));
					item.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							String[] idsString = v.getTag().toString().split("-");
							
							Intent intent = new Intent(AdventureActivity.this, ListingsDetailActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", Integer.valueOf(idsString[0]));
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", Integer.valueOf(idsString[1]));
							AdventureActivity.this.startActivity(intent);
						}
					});
					
					items.addView(item);
				}
			}
			catch (Exception e)
	    	{
        		Log.e("iloveny", e.toString());
	    	}
			
			Button more = (Button)block.findViewById(R.id.adventure_accommodations_more);
			more.setTypeface(this.getArcherSSmBook());
			FoodMore foodMore = new FoodMore();
			foodMore.latLng = new LatLng(Double.valueOf(blockobject.getString("latitude")), Double.valueOf(blockobject.getString("longitude")));
			foodMore.listingType = 5;
			foodMore.amenity = blockobject.getString("amenity");
			this.addNavItem(position);
			more.setTag(foodMore);
			more.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					FoodMore foodMore = (FoodMore) v.getTag();
					
					Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
					intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
					intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", foodMore.listingType);
					intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", foodMore.latLng.latitude);
					intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", foodMore.latLng.longitude);
					intent.putExtra("com.fg.iloveny.EXTRA_AMENITY", foodMore.amenity);
					AdventureActivity.this.startActivity(intent);
				}
			});
	    	
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Builds an attraction page with photo, name, description, address, contact buttons, a static
	 * map that opens navigation, buttons for nearby listings, and share buttons. Images load
	 * asynchronously through ImageLoadingRunnable. A failure in the contact, map or share section
	 * returns early, so the page and its dot are not added.
	 */
	private void addAttractionBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			JSONObject dataObject = blockobject.getJSONObject("attraction");
			
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_attraction, null);
			block.setLayoutParams(screen);
			
			int blockWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			int blockHeight = (int)this.getResources().getDimension(R.dimen.listing_detail_image);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(blockWidth, blockHeight);
			
			try
			{
				try
				{
					// For favorites, the local files/image_1_<id>_<position>.png is used only when
					// it exists; otherwise the remote "image" URL is displayed.
					if (this.favorite != null)
					{
						String imagePath = "file://" + this.getFilesDir().getPath() + "/image_" + String.valueOf(1) + "_" + String.valueOf(this.adventureId) + "_" + String.valueOf(position) + ".png";
						// The existence check needs the plain file path, without the URI scheme
						File f = new File(imagePath.substring("file://".length()));
				        if (f.exists())
				        {
				        	ImageView imageView = (ImageView)block.findViewById(R.id.adventure_attraction_image);
				        	// The runnable starts an asynchronous display on the UI thread. The
				        	// fixed height is applied only when that load succeeds.
				        	this.runOnUiThread(new ImageLoadingRunnable(imageParams, imagePath, imageView, View.VISIBLE));
				        }
				        else
				        {
				        	ImageView imageView = (ImageView)block.findViewById(R.id.adventure_attraction_image);
				        	this.runOnUiThread(new ImageLoadingRunnable(imageParams, dataObject.getString("image"), imageView, View.VISIBLE));
				        }
					}
					else
					{
						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_attraction_image);
			        	this.runOnUiThread(new ImageLoadingRunnable(imageParams, dataObject.getString("image"), imageView, View.VISIBLE));
					}
				}
				catch (Exception e)
				{
					try
					{
			        	ImageView imageView = (ImageView)block.findViewById(R.id.adventure_attraction_image);
			        	this.runOnUiThread(new ImageLoadingRunnable(imageParams, dataObject.getString("image"), imageView, View.VISIBLE));
					}
					catch (Exception ie)
					{}
				}
			}
			catch (OutOfMemoryError e)
			{}
			
			// The remote image URL is appended to the share text whichever source supplied the
			// photo, and a missing "image" aborts the page here.
			String shareContents = dataObject.getString("image");

			TextView title = (TextView)block.findViewById(R.id.adventure_attraction_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			title.setText(dataObject.getString("name"));
			
	    	TextView text = (TextView)block.findViewById(R.id.adventure_attraction_text);
	    	text.setTypeface(this.getArcherSSmLight());
	    	text.setText(Html.fromHtml(dataObject.getString("description")));
	    	// The description view is shown only when the HTML renders to non-empty text.
	    	if (!text.getText().toString().isEmpty()) text.setVisibility(View.VISIBLE);
			
			try
			{
				// Any missing address field leaves the address layout hidden. The map's
				// accessibility text is built from the same fields, followed by the navigate hint.
				TextView address1 = (TextView)block.findViewById(R.id.adventure_attraction_address1);
				TextView address2 = (TextView)block.findViewById(R.id.adventure_attraction_address2);
				address1.setTypeface(this.getArcherSSmLight());
				address2.setTypeface(this.getArcherSSmLight());
				address1.setText(dataObject.getString("address1"));
				
				String cityString = dataObject.getString("city") + ", " + dataObject.getString("state") + " " + dataObject.getString("zip");
				address2.setText(cityString);

				block.findViewById(R.id.adventure_attraction_address_layout).setVisibility(View.VISIBLE);
				
				block.findViewById(R.id.adventure_attraction_map).setContentDescription(dataObject.getString("address1") + " " + dataObject.getString("city") + ", " + dataObject.getString("state") + " " + dataObject.getString("zip") + ", " + this.getString(R.string.listing_detail_navigate));
			}
			catch (Exception e)
			{
                Log.e("iloveny", e.toString());
            }
			
			try
			{
				// The listing object itself is the button tag, so phone and name are read from it
				// at click time. The button is shown only for a non-empty number.
				if (dataObject.has("phone"))
				{
					Button phone = (Button)block.findViewById(R.id.adventure_attraction_phone);
					phone.setTypeface(this.getArcherSSmLight());
					phone.setTag(dataObject);
					phone.setText(dataObject.getString("phone"));
					phone.setContentDescription(this.getString(R.string.Call) + " " + dataObject.getString("phone"));
					if (!phone.getText().toString().isEmpty())
					{
						phone.setVisibility(View.VISIBLE);
						phone.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try{
									JSONObject dataObject = (JSONObject)v.getTag();
									// ACTION_DIAL only opens the dialer with the number filled in;
									// no call is placed.
									Uri number = Uri.parse("tel:" + dataObject.getString("phone"));
									Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
									AdventureActivity.this.startActivity(dialIntent);
									
									if (AdventureActivity.this.checkForNetwork())
									{
										AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - Contact", null, "Attractions - " + dataObject.getString("name") + " - Contact");
									}
								}catch (Exception e){}
							}
						});
					}
				}
				
				if (dataObject.has("website"))
				{
					Button website = (Button)block.findViewById(R.id.adventure_attraction_website);
					website.setTypeface(this.getArcherSSmLight());
					website.setTag(dataObject);
					// The tag is the listing JSON, whose text form is never empty, so the button
					// is shown whenever the "website" key exists.
					if (!website.getTag().toString().isEmpty())
					{
						website.setVisibility(View.VISIBLE);
						website.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();
									
									String websiteString = dataObject.getString("website");
			            			// The site opens inside WebWrapperActivity rather than in an
			            			// external browser.
			            			Intent intent = new Intent(AdventureActivity.this, WebWrapperActivity.class);
			            			intent.putExtra("edu.cuny.baruch.EXTRA_URL", websiteString);
		            				AdventureActivity.this.startActivity(intent);
		            				
		            				if (AdventureActivity.this.checkForNetwork())
									{
		            					AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - Website", null, "Attractions - " + dataObject.getString("name") + " - Website");
									}
								}catch (Exception e){}
							}
						});
					}
				}
				
				if (dataObject.has("email"))
				{
					Button email = (Button)block.findViewById(R.id.adventure_attraction_email);
					email.setTypeface(this.getArcherSSmLight());
					email.setTag(dataObject);
					if (!email.getTag().toString().isEmpty())
					{
						email.setVisibility(View.VISIBLE);
						email.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();
									String emailString = dataObject.getString("email");
			            			// EXTRA_EMAIL takes an array of addresses, here the single
			            			// listing address, with a fixed subject from resources.
			            			Intent intent = new Intent(Intent.ACTION_SEND);
			            		    intent.setType("text/plain");
			            		    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailString});
			            		    intent.putExtra(Intent.EXTRA_SUBJECT, AdventureActivity.this.getResources().getString(R.string.listing_detail_email_subject));
		            				AdventureActivity.this.startActivity(intent);

		            				if (AdventureActivity.this.checkForNetwork())
									{
		            					AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - Email", null, "Attractions - " + dataObject.getString("name") + " - Email");
									}
								}catch (Exception e){}
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
				return;
			}
			
			try
			{
				// Coordinates are parsed from strings. A missing or non-numeric value leaves
				// latLng null, which skips the map and the nearby buttons without failing the
				// page.
				LatLng latLng = null;
				try
				{
					latLng = new LatLng(Double.valueOf(dataObject.getString("latitude")), Double.valueOf(dataObject.getString("longitude")));
				}
				catch (Exception e)
				{}
					
				if (latLng != null)
				{
					try
					{
						// Static map image URL with the point in longitude,latitude order, zoom 15
						// and a 700x500 size. The navigation URL below uses latitude,longitude
						// order instead.
						String url = "http://a.tiles.mapbox.com/v4/MAPBOX_MAP_ID/url-goo.gl%2F95Xc78(" + latLng.longitude + "," + latLng.latitude + ")/" + latLng.longitude + "," + latLng.latitude + ",15/700x500.png?access_token=MAPBOX_ACCESS_TOKEN";
						try
						{
				        	ImageView imageView = (ImageView)block.findViewById(R.id.adventure_attraction_map);
				        	this.runOnUiThread(new ImageLoadingRunnable(null, url, imageView, View.VISIBLE));
						}
						catch (OutOfMemoryError e)
						{
						}
						
						// The tag holds name and LatLng together, so the handler can build both
						// the navigation URL and the analytics name.
						JSONObject locationObject = new JSONObject();
						locationObject.put("name", dataObject.getString("name"));
						locationObject.put("attractionLatLng", latLng);
						block.findViewById(R.id.adventure_attraction_map).setTag(locationObject);
						block.findViewById(R.id.adventure_attraction_map).setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject locationObject = (JSONObject) v.getTag();
									LatLng latLng = (LatLng)locationObject.get("attractionLatLng");
								
									// daddr sets the destination at zoom 15. Whichever app claims
									// the URL handles the ACTION_VIEW intent.
									String url = "http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude + "&z=15";
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                			AdventureActivity.this.startActivity(intent);
		                			
		                			if (AdventureActivity.this.checkForNetwork())
            						{
		                				AdventureActivity.this.sendScreenView("Attractions - " + locationObject.getString("name") + " - Navigation", null, "Attractions - " + locationObject.getString("name") + " - Navigation");
            						}
								}
								catch (Exception e)
								{}
							}
						});
					}
					catch (Exception e)
					{
						Log.e("iloveny", e.toString());
					}
					
					// Nearby buttons carry the point in their tag. Accommodations open listing
					// type 5 around it and food opens type 4.
					Button accommodations = (Button)block.findViewById(R.id.adventure_attraction_nearby_accommodations);
					accommodations.setTypeface(this.getArcherSSmLight());
					accommodations.setTag(latLng);
					accommodations.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							LatLng latLng = (LatLng) v.getTag();
							
							Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 5);
							intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
							intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
							AdventureActivity.this.startActivity(intent);
						}
					});
					accommodations.setVisibility(View.VISIBLE);

					Button food = (Button)block.findViewById(R.id.adventure_attraction_nearby_food);
					food.setTypeface(this.getArcherSSmLight());
					food.setTag(latLng);
					food.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							LatLng latLng = (LatLng) v.getTag();
							
							Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 4);
							intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
							intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
							AdventureActivity.this.startActivity(intent);
						}
					});
					food.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
				return;
			}
			
			try
			{
				// The share buttons appear only for a non-empty name. The first button gets its
				// listener only when a website exists, and its handler records an analytics screen
				// view.
				if (dataObject.has("name"))
				{
					String name = dataObject.getString("name");
					if (!name.isEmpty())
					{
						TextView shareTitle = (TextView)block.findViewById(R.id.share_headline);
						shareTitle.setTypeface(this.getHelveticaLtBold());
						
						block.findViewById(R.id.share_contaner).setVisibility(View.VISIBLE);
						
						if (dataObject.has("website"))
						{
							Button fb = (Button)block.findViewById(R.id.share_fb);
							fb.setTag(dataObject);
							fb.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									try
									{
										JSONObject dataObject = (JSONObject)v.getTag();
										dataObject.getString("website");
										
										if (AdventureActivity.this.checkForNetwork())
										{
											AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - Facebook", null, "Attractions - " + dataObject.getString("name") + " - Facebook");
										}
									} catch (Exception e) {}
								}
							});
						}
						
						Button tw = (Button)block.findViewById(R.id.share_tw);
						String tweetContainer = "";
						// A name under 64 characters is used in the text, and a longer one is
						// replaced by the general sentence. For example, a 70-character name gives
						// the general sentence.
						if (name.length() < 64) tweetContainer = "I'm exploring " + name + " with the #iloveny app"; else tweetContainer = "I'm exploring New York State with the #iloveny app";
						if (dataObject.has("website")) tweetContainer += " http://bit.ly/1difHvp";
						if (shareContents != null && !shareContents.isEmpty()) tweetContainer += " " + shareContents;
						JSONObject tweet = new JSONObject();
						tweet.put("name", dataObject.getString("name"));
						tweet.put("tweet", tweetContainer);
						tw.setTag(tweet);
						tw.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();
									
									if (AdventureActivity.this.checkForNetwork())
									{
										AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - Twitter", null, "Attractions - " + dataObject.getString("name") + " - Twitter");
									}
								} catch (Exception e) {}
							}
						});

						Button email = (Button)block.findViewById(R.id.share_email);
						email.setTag(dataObject);
						email.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();
									
									Intent intent = new Intent(Intent.ACTION_SEND);
		            				intent.setType("text/html");
		            				intent.putExtra(Intent.EXTRA_SUBJECT, "I'm exploring " + dataObject.getString("name"));
		            				String messageString = "I\u2019m exploring " + dataObject.getString("name") + " with the Official I LOVE NEW YORK mobile app.";
		            				// optString yields an empty string for a missing key, so the
		            				// "Check it out" part is added only when a website is present.
		            				String website = dataObject.optString("website");
		            				if (website != null && !website.isEmpty()) messageString += " Check it out: " + dataObject.getString("website");
		            				messageString += "\n\nDownload the app and find the things you love.";
		            				messageString += "\niPhone: http://bit.ly/1t9qEof | Android: http://bit.ly/1difHvp";
		            			    intent.putExtra(Intent.EXTRA_TEXT, messageString);
		            			    AdventureActivity.this.startActivity(intent);
		            			    
		            			    if (AdventureActivity.this.checkForNetwork())
									{
		            			    	AdventureActivity.this.sendScreenView("Attractions - " + dataObject.getString("name") + " - EmailShare", null, "Attractions - " + dataObject.getString("name") + " - EmailShare");
									}
								}
								catch (Exception e)
								{}
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
				return;
			}
	    	
	    	this.addNavItem(position);
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
        	Log.e("iloveny", "Exception: " + Log.getStackTraceString(e));
    	}
	}
	
	/**
	 * Builds a restaurant page in the same layout and flow as the attraction page, with "Food"
	 * analytics names, but images are loaded synchronously on this thread. The nearby buttons lead
	 * to accommodations (5) and attractions (2).
	 */
	private void addRestaurantBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			JSONObject dataObject = blockobject.getJSONObject("restaurant");
			
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_restaurant, null);
			block.setLayoutParams(screen);
			
			// Set only when a bitmap came back, and then appended to the share text.
			String imageURL = null;
			
			int blockWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			int blockHeight = (int)this.getResources().getDimension(R.dimen.listing_detail_image);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(blockWidth, blockHeight);
			
			// Records whether any attempt produced a bitmap. A favorite whose local file is
			// missing returns null and gets one more try with the remote URL below.
			Boolean loadedImage = false;
			
			try
			{
				try
				{
					if (this.favorite != null)
					{
						String localImage = "file://" + this.getFilesDir().getPath() + "/image_" + String.valueOf(1) + "_" + String.valueOf(this.adventureId) + "_" + String.valueOf(position) + ".png";
						Bitmap bitmap = this.imageLoader.loadImageSync(localImage);

						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_restaurant_image);
						imageView.setImageBitmap(bitmap);
						if (bitmap != null)
						{
							block.findViewById(R.id.adventure_restaurant_image).setLayoutParams(imageParams);
							imageURL = dataObject.getString("image");
							loadedImage = true;
						}
					}
					else
					{
						Bitmap bitmap = this.imageLoader.loadImageSync(dataObject.getString("image"));
						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_restaurant_image);
						imageView.setImageBitmap(bitmap);
						if (bitmap != null)
						{
							block.findViewById(R.id.adventure_restaurant_image).setLayoutParams(imageParams);
							imageURL = dataObject.getString("image");
							loadedImage = true;
						}
					}
				}
				catch (Exception e)
				{
					try
					{
						Bitmap bitmap = this.imageLoader.loadImageSync(dataObject.getString("image"));
						ImageView imageView = (ImageView)block.findViewById(R.id.adventure_restaurant_image);
						imageView.setImageBitmap(bitmap);
						if (bitmap != null)
						{
							block.findViewById(R.id.adventure_restaurant_image).setLayoutParams(imageParams);
							imageURL = dataObject.getString("image");
							loadedImage = true;
						}
					}
					catch (Exception ie) {}
				}
			}
			catch (OutOfMemoryError e) {}
			
			// The second remote attempt catches both exceptions and memory errors on its own, so
			// the page continues without a photo.
			if (!loadedImage)
			{
				try
				{
					Bitmap bitmap = this.imageLoader.loadImageSync(dataObject.getString("image"));
					ImageView imageView = (ImageView)block.findViewById(R.id.adventure_restaurant_image);
					imageView.setImageBitmap(bitmap);
					if (bitmap != null)
					{
						block.findViewById(R.id.adventure_restaurant_image).setLayoutParams(imageParams);
						imageURL = dataObject.getString("image");
					}
				}
				catch (Exception e) {}
				catch (OutOfMemoryError e) {}
			}
			
			TextView title = (TextView)block.findViewById(R.id.adventure_restaurant_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			title.setText(dataObject.getString("name"));
			
	    	TextView text = (TextView)block.findViewById(R.id.adventure_restaurant_text);
	    	text.setTypeface(this.getArcherSSmLight());
	    	text.setText(Html.fromHtml(dataObject.getString("description")));
			if (!text.getText().toString().isEmpty()) text.setVisibility(View.VISIBLE);
			
			try
			{
				TextView address1 = (TextView)block.findViewById(R.id.adventure_restaurant_address1);
				TextView address2 = (TextView)block.findViewById(R.id.adventure_restaurant_address2);
				address1.setTypeface(this.getArcherSSmLight());
				address2.setTypeface(this.getArcherSSmLight());
				address1.setText(dataObject.getString("address1"));
				
				String cityString = dataObject.getString("city") + ", " + dataObject.getString("state") + " " + dataObject.getString("zip");
				address2.setText(cityString);

				block.findViewById(R.id.adventure_restaurant_address_layout).setVisibility(View.VISIBLE);
				
				block.findViewById(R.id.adventure_attraction_map).setContentDescription(dataObject.getString("address1") + " " + dataObject.getString("city") + ", " + dataObject.getString("state") + " " + dataObject.getString("zip") + ", " + this.getString(R.string.listing_detail_navigate));
			}
			catch (Exception e)
            {
            	Log.e("iloveny", e.toString());
            }
			
			// These contact buttons are outside any local try, so a failure here falls to the
			// outer catch and drops the whole page.
			if (dataObject.has("phone"))
			{
				Button phone = (Button)block.findViewById(R.id.adventure_restaurant_phone);
				phone.setTypeface(this.getArcherSSmLight());
				phone.setTag(dataObject);
				phone.setText(dataObject.getString("phone"));
				phone.setContentDescription(this.getString(R.string.Call) + " " + dataObject.getString("phone"));
				if (!phone.getText().toString().isEmpty())
				{
					phone.setVisibility(View.VISIBLE);
					phone.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							try
							{
								JSONObject dataObject = (JSONObject)v.getTag();
								
								Uri number = Uri.parse("tel:" + dataObject.getString("phone"));
								Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
								AdventureActivity.this.startActivity(dialIntent);
								
								if (AdventureActivity.this.checkForNetwork())
								{
									AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - Contact", null, "Food - " + dataObject.getString("name") + " - Contact");
								}
							}
							catch (Exception e) {}
						}
					});
				}
			}
			
			if (dataObject.has("website"))
			{
				Button website = (Button)block.findViewById(R.id.adventure_restaurant_website);
				website.setTypeface(this.getArcherSSmLight());
				website.setTag(dataObject);
				if (!website.getTag().toString().isEmpty())
				{
					website.setVisibility(View.VISIBLE);
					website.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							try
							{
								JSONObject dataObject = (JSONObject)v.getTag();
								
								String websiteString = dataObject.getString("website");
		            			Intent intent = new Intent(AdventureActivity.this, WebWrapperActivity.class);
		            			intent.putExtra("edu.cuny.baruch.EXTRA_URL", websiteString);
	            				AdventureActivity.this.startActivity(intent);
	            				
	            				if (AdventureActivity.this.checkForNetwork())
								{
	            					AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - Website", null, "Food - " + dataObject.getString("name") + " - Website");
								}
							}
							catch (Exception e) {}
						}
					});
				}
			}
			
			if (dataObject.has("email"))
			{
				Button email = (Button)block.findViewById(R.id.adventure_restaurant_email);
				email.setTypeface(this.getArcherSSmLight());
				email.setTag(dataObject);
				if (!email.getTag().toString().isEmpty())
				{
					email.setVisibility(View.VISIBLE);
					email.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							try
							{
								JSONObject dataObject = (JSONObject)v.getTag();
								
								String emailString = dataObject.getString("email");
		            			Intent intent = new Intent(Intent.ACTION_SEND);
		            		    intent.setType("text/plain");
		            		    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailString});
		            		    intent.putExtra(Intent.EXTRA_SUBJECT, AdventureActivity.this.getResources().getString(R.string.listing_detail_email_subject));
		            		    AdventureActivity.this.startActivity(intent);
		            		    
		            		    if (AdventureActivity.this.checkForNetwork())
								{
		            		    	AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - Email", null, "Food - " + dataObject.getString("name") + " - Email");
								}
							}
							catch (Exception e) {}
						}
					});
				}
			}
				
			try
			{
				LatLng latLng = null;
				try
				{
					latLng = new LatLng(Double.valueOf(dataObject.getString("latitude")), Double.valueOf(dataObject.getString("longitude")));
				}
				catch (Exception e)
				{}
					
				if (latLng != null)
				{
					try
					{
						String url = "http://a.tiles.mapbox.com/v4/MAPBOX_MAP_ID/url-goo.gl%2F95Xc78(" + latLng.longitude + "," + latLng.latitude + ")/" + latLng.longitude + "," + latLng.latitude + ",15/700x500.png?access_token=MAPBOX_ACCESS_TOKEN";
						try
						{
							// The map image is fetched synchronously and the map view is shown
							// even if the result is null.
							Bitmap bitmap = this.imageLoader.loadImageSync(url);
							((ImageView)block.findViewById(R.id.adventure_restaurant_map)).setImageBitmap(bitmap);
							((ImageView)block.findViewById(R.id.adventure_restaurant_map)).setVisibility(View.VISIBLE);
						}
						catch (OutOfMemoryError e)
						{
						}
						
						JSONObject locationObject = new JSONObject();
						locationObject.put("name", dataObject.getString("name"));
						locationObject.put("restaurantLatLng", latLng);
						block.findViewById(R.id.adventure_attraction_map).setTag(locationObject);
						block.findViewById(R.id.adventure_attraction_map).setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject locationObject = (JSONObject) v.getTag();
									LatLng latLng = (LatLng)locationObject.get("restaurantLatLng");
									
									String url = "http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude + "&z=15";
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                			AdventureActivity.this.startActivity(intent);
		                			
		                			if (AdventureActivity.this.checkForNetwork())
									{
		                				AdventureActivity.this.sendScreenView("Food - " + locationObject.getString("name") + " - Navigation", null, "Food - " + locationObject.getString("name") + " - Navigation");
									}
								}
								catch (Exception e)
								{}
							}
						});
					}
					catch (Exception e)
					{
						Log.e("iloveny", e.toString());
					}

					// The nearby buttons use the parsed point. Accommodations open type 5 and
					// attractions open type 2.
					Button accommodations = (Button)block.findViewById(R.id.adventure_restaurant_nearby_accommodations);
					accommodations.setTypeface(this.getArcherSSmLight());
					accommodations.setTag(latLng);
					accommodations.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							LatLng latLng = (LatLng) v.getTag();
							
							Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 5);
							intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
							intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
							AdventureActivity.this.startActivity(intent);
						}
					});
					accommodations.setVisibility(View.VISIBLE);
	
					Button attractions = (Button)block.findViewById(R.id.adventure_restaurant_nearby_attractions);
					attractions.setTypeface(this.getArcherSSmLight());
					attractions.setTag(latLng);
					attractions.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							LatLng latLng = (LatLng) v.getTag();
							
							Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
							intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 2);
							intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
							intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
							AdventureActivity.this.startActivity(intent);
						}
					});
					attractions.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", e.toString());
				return;
			}
			
			try
			{
				if (dataObject.has("name"))
				{
					String name = dataObject.getString("name");
					if (!name.isEmpty())
					{
						TextView shareTitle = (TextView)block.findViewById(R.id.share_headline);
						shareTitle.setTypeface(this.getHelveticaLtBold());
						
						block.findViewById(R.id.share_contaner).setVisibility(View.VISIBLE);
						
						if (dataObject.has("website"))
						{
							Button fb = (Button)block.findViewById(R.id.share_fb);
							fb.setTag(dataObject);
							fb.setOnClickListener(new OnClickListener()
							{
								public void onClick(View v)
								{
									try
									{
										JSONObject dataObject = (JSONObject)v.getTag();
										dataObject.getString("website");
										
										if (AdventureActivity.this.checkForNetwork())
										{
											AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - Facebook", null, "Food - " + dataObject.getString("name") + " - Facebook");
										}
									} catch (Exception e) {}
								}
							});
						}
						
						// The tweet text follows the same 64-character rule as the attraction
						// page. The image URL is added only when a photo loaded.
						Button tw = (Button)block.findViewById(R.id.share_tw);
						String tweetContainer = "";
						if (name.length() < 64) tweetContainer = "I'm exploring " + name + " with the #iloveny app"; else tweetContainer = "I'm exploring New York State with the #iloveny app";
						if (dataObject.has("website")) tweetContainer += " http://bit.ly/1difHvp";
						if (imageURL != null && !imageURL.isEmpty()) tweetContainer += " " + imageURL;
						JSONObject tweet = new JSONObject();
						tweet.put("name", dataObject.getString("name"));
						tweet.put("tweet", tweetContainer);
						tw.setTag(tweet);
						tw.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();

									if (AdventureActivity.this.checkForNetwork())
									{
										AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - Twitter", null, "Food - " + dataObject.getString("name") + " - Twitter");
									}
								}
								catch (Exception e) {}
							}
						});
						
						Button email = (Button)block.findViewById(R.id.share_email);
						email.setTag(dataObject);
						email.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								try
								{
									JSONObject dataObject = (JSONObject)v.getTag();
									Intent intent = new Intent(Intent.ACTION_SEND);
							        intent.setType("text/html");
							        intent.putExtra(Intent.EXTRA_SUBJECT, "I'm exploring " + dataObject.getString("name"));
					    			String messageString = "I\u2019m exploring " + dataObject.getString("name") + " with the Official I LOVE NEW YORK mobile app.";
		            				String website = dataObject.optString("website");
		            				if (website != null && !website.isEmpty()) messageString += " Check it out: " + dataObject.getString("website");
		            				messageString += "\n\nDownload the app and find the things you love.";
		            				messageString += "\niPhone: http://bit.ly/1t9qEof | Android: http://bit.ly/1difHvp";
				            	    intent.putExtra(Intent.EXTRA_TEXT, messageString);
				            	    AdventureActivity.this.startActivity(intent);
				            	    
				            	    if (AdventureActivity.this.checkForNetwork())
									{
				            	    	AdventureActivity.this.sendScreenView("Food - " + dataObject.getString("name") + " - EmailShare", null, "Food - " + dataObject.getString("name") + " - EmailShare");
									}
								}
								catch (Exception e) {}
							}
						});
					}
				}
			}
			catch (Exception e)
			{
				Log.e("iloveny", e.toString());
				return;
			}
	    	
	    	this.addNavItem(position);
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
        	Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Shows one travel description at a time, chosen with the car, metro, bike and walk buttons. A
	 * disabled button marks the selected mode. Clicking another mode disables that button, shows
	 * its text and re-enables the rest. Buttons whose key is missing are hidden.
	 */
	private void addTransportationBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_transportation, null);
			block.setLayoutParams(screen);
			
			TextView title = (TextView)block.findViewById(R.id.adventure_transportation_headline);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			if (blockobject.has("headline")) title.setText(blockobject.getString("headline"));
			
			final Button carButton = (Button)block.findViewById(R.id.adventure_transportation_car);
			// activeButton ends as the first present mode in the order car, metro, bike, walk. For
			// example, a block with only "bike" and "walk" starts with bike selected and its text
			// shown.
			Button activeButton = null;
			final Button metroButton = (Button)block.findViewById(R.id.adventure_transportation_metro);
			final Button bikeButton = (Button)block.findViewById(R.id.adventure_transportation_bike);
			final Button walkButton = (Button)block.findViewById(R.id.adventure_transportation_walk);
			final TextView textView = (TextView)block.findViewById(R.id.adventure_transportation_text);
			if (blockobject.has("car"))
			{
				carButton.setTag(blockobject.getString("car"));
				carButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// The selected button is disabled, so this guard makes a click on the
						// current mode do nothing.
						if (carButton.isEnabled())
						{
							carButton.setEnabled(false);
							textView.setText((String) carButton.getTag());
							
							metroButton.setEnabled(true);
							bikeButton.setEnabled(true);
							walkButton.setEnabled(true);
						}
					}
				});
				carButton.setEnabled(false);
				activeButton = carButton;
			}
			else
			{
				carButton.setVisibility(View.GONE);
			}
			
			if (blockobject.has("metro"))
			{
				metroButton.setTag(blockobject.getString("metro"));
				metroButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (metroButton.isEnabled())
						{
							metroButton.setEnabled(false);
							textView.setText((String) metroButton.getTag());
							
							carButton.setEnabled(true);
							bikeButton.setEnabled(true);
							walkButton.setEnabled(true);
						}
					}
				});
				if (activeButton == null)
				{
					activeButton = metroButton;
					activeButton.setEnabled(false);
				}
			}
			else
			{
				metroButton.setVisibility(View.GONE);
			}
			
			if (blockobject.has("bike"))
			{
				bikeButton.setTag(blockobject.getString("bike"));
				bikeButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (bikeButton.isEnabled())
						{
							bikeButton.setEnabled(false);
							textView.setText((String) bikeButton.getTag());
							
							carButton.setEnabled(true);
							metroButton.setEnabled(true);
							walkButton.setEnabled(true);
						}
					}
				});
				if (activeButton == null)
				{
					activeButton = bikeButton;
					activeButton.setEnabled(false);
				}
			}
			else
			{
				bikeButton.setVisibility(View.GONE);
			}
			
			if (blockobject.has("walk"))
			{
				walkButton.setTag(blockobject.getString("walk"));
				walkButton.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (walkButton.isEnabled())
						{
							walkButton.setEnabled(false);
							textView.setText((String) walkButton.getTag());
							
							carButton.setEnabled(true);
							metroButton.setEnabled(true);
							bikeButton.setEnabled(true);
						}
					}
				});
				if (activeButton == null)
				{
					activeButton = walkButton;
					activeButton.setEnabled(false);
				}
			}
			else
			{
				walkButton.setVisibility(View.GONE);
			}
			
			// With no mode present at all, the text view keeps its inflated content and typeface.
			if (activeButton != null)
			{
		    	textView.setTypeface(this.getArcherSSmBook());
				textView.setText((String) activeButton.getTag());
			}
			this.addNavItem(position);
	    	
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Builds a map page that marks each attraction and restaurant in the adventure, plus headline,
	 * distance, locations and recommended-time lines. The MapView is set up only after the page is
	 * attached, by chaining MapRunnable to the BlockRunnable that adds it.
	 */
	private void addGoogleMapBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			int screenWidth = (int) this.screenW;
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_google_map, null);
			block.setLayoutParams(screen);
			
			final MapRunnable mapRunnable;
			
			final List<LatLng> latLngs = new ArrayList<LatLng>();
			// dataObject here is the activity field, so the whole blocks list is scanned, not only
			// this block. Coordinates are read as doubles, and a pair that fails to convert is
			// logged and skipped.
			if (dataObject != null)
			{
				JSONObject dObject;
				for (int i=0;i<this.blocks.size();i++)
				{
					JSONObject dataObject = this.blocks.get(i);
					
					String blockTypeString = dataObject.getString("type");
					if (blockTypeString.equals("attraction"))
					{
						dObject = dataObject.getJSONObject("attraction");
					}
					else if (blockTypeString.equals("restaurant"))
					{
						dObject = dataObject.getJSONObject("restaurant");
					}
					else
					{
						dObject = null;
					}
					
					if (dObject != null && dObject.has("latitude") && dObject.has("longitude"))
					{
						try
						{
							LatLng latLng = new LatLng(dObject.getDouble("latitude"), dObject.getDouble("longitude"));
							latLngs.add(latLng);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
		    
		    // Runs on the UI thread after the page is added. The MapView needs onCreate and
		    // onResume forwarded by hand, and it is recorded in mapViews so save and destroy are
		    // forwarded as well. getMapAsync calls GoogleMapBlockMapInitialization once the map is
		    // ready.
		    mapRunnable = new MapRunnable()
		    {
                public void run()
                {
                	if (!AdventureActivity.this.activityShouldDestroy)
                	{
		            	MapView mapView = (MapView) this.view.findViewById(R.id.mapView);
		            	mapView.onCreate(AdventureActivity.this.savedInstanceState);
		            	mapView.onResume();

		            	AdventureActivity.this.mapViews.add(mapView);
		            	mapView.setTag(this.latLngs);
		            	
		        		GoogleMapBlockMapInitialization googleMapBlockMapInitialization = new GoogleMapBlockMapInitialization();
		        		googleMapBlockMapInitialization.latLngs = this.latLngs;
		        		mapView.getMapAsync(googleMapBlockMapInitialization);
		        		
		                try
		                {
		                    // Prepares the map classes used for markers and camera updates. A
		                    // failure is ignored, since getMapAsync has already been requested.
		                    MapsInitializer.initialize(AdventureActivity.this);
		                }
		                catch (Exception e)
		                {}
		                
		                this.view.invalidate();
                	}
	            }
		    };
		    
		    mapRunnable.view = block;
		    mapRunnable.latLngs = latLngs;
			
			TextView headline = (TextView)block.findViewById(R.id.adventure_google_map_headline);
			headline.setTypeface(this.getAmericanTypewriterStdMed());
			if (blockobject.has("headline")) headline.setText(blockobject.getString("headline"));
			
			TextView distance = (TextView)block.findViewById(R.id.adventure_google_map_distance);
			distance.setTypeface(this.getArcherSSmBook());
			String distanceString = this.getString(R.string.Distance);
			// Each label starts with its string resource and gets the block's value appended only
			// when that key is present.
			if (blockobject.has("distance")) distanceString += " " + blockobject.getString("distance");
			distance.setText(distanceString);
			
			TextView locations = (TextView)block.findViewById(R.id.adventure_google_map_locations);
			locations.setTypeface(this.getArcherSSmBook());
			String locationsString = this.getString(R.string.Locations);
			if (blockobject.has("locations")) locationsString += " " + blockobject.getString("locations");
			locations.setText(locationsString);
			
			TextView time = (TextView)block.findViewById(R.id.adventure_google_map_time);
			time.setTypeface(this.getArcherSSmBook());
			String timeString = this.getString(R.string.Recommend_Time);
			if (blockobject.has("time")) timeString += " " + blockobject.getString("time");
			time.setText(timeString);
	    	
	    	this.addNavItem(position);
	    	// The MapRunnable rides on the BlockRunnable, so map setup cannot run before its view
	    	// has been added to a host.
	    	if (!this.activityShouldDestroy)
	    	{
		    	BlockRunnable runnable = new BlockRunnable(block);
		    	runnable.runnable = mapRunnable;
		    	this.runOnUiThread(runnable);
	    	}
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Builds a ListView page with an optional headline row, then one row for each listing in six
	 * categories in fixed order: attractions 2, events 3, food 4, accommodations 5, pthistory 9,
	 * tasteny 10. Each row is given the choice block object, so a later detail request can find
	 * this block in blocks by identity.
	 */
	private void addChoiceBlock(JSONObject blockobject, int position)
	{
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			ListView block = (ListView)this.inflater.inflate(R.layout.adventure_choice, null);
			block.setLayoutParams(screen);
			
			AdventureChoiceAdapter adapter = new AdventureChoiceAdapter(this);
			if (blockobject.has("headline"))
			{
				AdventureChoiceItem item = new AdventureChoiceItem();
				item.initializeHeadline(blockobject.getString("headline"));
				adapter.add(item);
			}
			if (blockobject.has("attractions"))
			{
				JSONArray attractionsArray = blockobject.getJSONArray("attractions");
				if (attractionsArray.length() > 0)
				{
					for (int i=0;i<attractionsArray.length();i++)
					{
						JSONObject attractionObject = attractionsArray.getJSONObject(i);
						// An entry missing id, name or image is logged and skipped alone; the
						// other entries still get rows.
						try
						{
							int id = attractionObject.getInt("id");
							String name = attractionObject.getString("name");
							String image = attractionObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 2, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			if (blockobject.has("events"))
			{
				JSONArray eventsArray = blockobject.getJSONArray("events");
				if (eventsArray.length() > 0)
				{
					for (int i=0;i<eventsArray.length();i++)
					{
						JSONObject eventObject = eventsArray.getJSONObject(i);
						try
						{
							int id = eventObject.getInt("id");
							String name = eventObject.getString("name");
							String image = eventObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 3, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			if (blockobject.has("food"))
			{
				JSONArray foodArray = blockobject.getJSONArray("food");
				if (foodArray.length() > 0)
				{
					for (int i=0;i<foodArray.length();i++)
					{
						JSONObject foodObject = foodArray.getJSONObject(i);
						try
						{
							int id = foodObject.getInt("id");
							String name = foodObject.getString("name");
							String image = foodObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 4, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			if (blockobject.has("accommodations"))
			{
				JSONArray accommodationsArray = blockobject.getJSONArray("accommodations");
				if (accommodationsArray.length() > 0)
				{
					for (int i=0;i<accommodationsArray.length();i++)
					{
						JSONObject accommodationObject = accommodationsArray.getJSONObject(i);
						try
						{
							int id = accommodationObject.getInt("id");
							String name = accommodationObject.getString("name");
							String image = accommodationObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 5, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			if (blockobject.has("pthistory"))
			{
				JSONArray pthistoryArray = blockobject.getJSONArray("pthistory");
				if (pthistoryArray.length() > 0)
				{
					for (int i=0;i<pthistoryArray.length();i++)
					{
						JSONObject pthistoryObject = pthistoryArray.getJSONObject(i);
						try
						{
							int id = pthistoryObject.getInt("id");
							String name = pthistoryObject.getString("name");
							String image = pthistoryObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 9, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			if (blockobject.has("tasteny"))
			{
				JSONArray taste_nyArray = blockobject.getJSONArray("tasteny");
				if (taste_nyArray.length() > 0)
				{
					for (int i=0;i<taste_nyArray.length();i++)
					{
						JSONObject taste_nyObject = taste_nyArray.getJSONObject(i);
						try
						{
							int id = taste_nyObject.getInt("id");
							String name = taste_nyObject.getString("name");
							String image = taste_nyObject.getString("image");
							
							AdventureChoiceItem item = new AdventureChoiceItem();
							item.initializeListing(name, id, 10, image, blockobject);
							adapter.add(item);
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
				}
			}
			
			block.setAdapter(adapter);
			this.addNavItem(position);
	    	
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Shows the progress bar, then after 50 ms runs ChoiceDetailThread for the picked item on the
	 * Timer's thread. blockObject must be the same instance held in blocks, because the thread
	 * finds it by reference. The thread removes the progress bar when it finishes.
	 */
	public void choiceDetailBlock(final JSONObject blockObject, final AdventureChoiceItem item)
	{
		this.addProgressBar(true, null);
		
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				if (!AdventureActivity.this.activityShouldDestroy)
				{
					ChoiceDetailThread thread = new ChoiceDetailThread();
					thread.block = blockObject;
					thread.item = item;
					thread.run();
				}
			}
		};
		timer.schedule(timerTask, 50);
	}
	
	/**
	 * Fetches one listing and shows it as a detail page after its choice page. The timer task
	 * calls run directly, so it executes on the Timer thread, and every view change inside it is
	 * posted with runOnUiThread.
	 */
	private class ChoiceDetailThread extends Thread
	{
		public JSONObject block;
		public AdventureChoiceItem item;
		
		public void run()
		{
			super.run();
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			if (AdventureActivity.this.checkForNetworkWithAlert(false))
			{
				JSONObject dataObject;
				
				// The listing type selects the web-service path. For any other type the path stays
				// null, no request is made, and only the progress bar is removed.
				String path = null;
				if (this.item.getListingType() == 2)
				{
					path = "listing-item/attraction";
				}
				else if (this.item.getListingType() == 3)
				{
					path = "listing-item/event";
				}
				else if (this.item.getListingType() == 4)
				{
					path = "listing-item/restaurant";
				}
				else if (this.item.getListingType() == 5)
				{
					path = "listing-item/accommodation";
				}
				else if (this.item.getListingType() == 10)
				{
					path = "listing-item/tasteny";
				}
				else if (this.item.getListingType() == 9)
				{
					path = "listing-item/pthistory";
				}
				
				if (path != null)
				{
					// For example, type 4 with id 17 gives listing-item/restaurant?id=17 followed
					// by the device instance id.
					path += "?id=" + String.valueOf(this.item.getListingId());
					path += "&iid=" + InstanceID.getInstance(AdventureActivity.this).getId();
	
					dataObject = AdventureActivity.this.performRequestToWebserviceOnThread(path, true);
					if (dataObject != null)
					{
						try
						{
							// index becomes the choice block's page number: its place in blocks
							// plus one for the intro page. It stays -1 if the block is not found.
							int index = -1;
							
							for (int i=0;i<AdventureActivity.this.blocks.size();i++)
							{
								JSONObject blockObject = AdventureActivity.this.blocks.get(i);
								if (blockObject == this.block) index = i + 1;
							}
							
							String headline = "";
							if (dataObject.has("name")) headline = dataObject.getString("name");
							final String finalHeadline = headline;
							
							boolean addView = false;
							
							final View finalView;
							final JSONObject finalObject = dataObject;
							
							// A choice block that already holds blockDetail has a detail page, so
							// that page's view is reused and the intro link after the choice link
							// is renamed. Otherwise a new page, dot and intro link are inserted
							// after the choice page.
							if (this.block.has("blockDetail"))
							{
								this.block.put("blockDetail", dataObject);
								AdventureActivity.this.blocks.remove(index + 1);
								AdventureActivity.this.blocks.add(index + 1, dataObject);
								
								if (!AdventureActivity.this.newSystem)
								{
									finalView = AdventureActivity.this.blockContainer.getChildAt(index + 1);
								}
								else
								{
									// In pager mode the existing detail page's content view is
									// taken from blockFragments at index + 1, the page after the
									// choice page.
									finalView = AdventureActivity.this.blockFragments.get(index + 1).blockContent;
								}
								
								if (AdventureActivity.this.introLinks != null && AdventureActivity.this.introLinksContainer != null)
								{
									// introLinks follows blocks order, so entry index is the link
									// right after the choice block's link: the detail link.
									final TextView headlineTextView = AdventureActivity.this.introLinks.get(index);
		                        	AdventureActivity.this.runOnUiThread(new Runnable()
		                        	{
		                        		public void run()
		                        		{
		                        			if (!AdventureActivity.this.activityShouldDestroy) headlineTextView.setText(finalHeadline);
		                        		}
		                        	});
								}
							}
							else
							{
								this.block.put("blockDetail", dataObject);
								AdventureActivity.this.blocks.add(index + 1, dataObject);
								
								// The new dot is appended at the end of the row. Plain dots all
								// look alike, so this gives the same row as inserting it in place.
								AdventureActivity.this.addNavItem(index + 1);
								
								if (AdventureActivity.this.introLinks != null && AdventureActivity.this.introLinksContainer != null)
								{
									// lastViewIndex is the choice link's child index. The
									// separator and the new link go right after it, repeating the
									// separator-then-link pattern of initIntroBlock.
									final int lastViewIndex = AdventureActivity.this.introLinksContainer.indexOfChild(AdventureActivity.this.introLinks.get(index - 1));
									
									LayoutParams paramsA = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) AdventureActivity.this.getResources().getDimension(R.dimen.one_dp));
		        					final View separatorViewA = new View(AdventureActivity.this);
		        					separatorViewA.setLayoutParams(paramsA);
		        					separatorViewA.setBackgroundResource(R.color.white_gray);
		        					
		        					LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		        					final TextView link = new TextView(AdventureActivity.this);
		        					link.setPadding(0, (int) AdventureActivity.this.getResources().getDimension(R.dimen.activity_vertical_margin), 0, (int) AdventureActivity.this.getResources().getDimension(R.dimen.activity_vertical_margin));
		        					link.setLayoutParams(params);
		        					link.setText(headline);
		        					link.setTextSize(TypedValue.COMPLEX_UNIT_PX, AdventureActivity.this.getResources().getDimension(R.dimen.adventure_intro_block));
		        					link.setTypeface(AdventureActivity.this.getArcherSSmBook());
		        					link.setTextColor(AdventureActivity.this.getResources().getColor(R.color.black));
		        					// The tag index + 1 is the detail page's page number, which
		        					// the click handler scrolls to.
		        					link.setTag(String.valueOf(index + 1));
		        					link.setBackgroundResource(R.drawable.adventure_intro_blocks_selector);
		        					link.setOnClickListener(new OnClickListener()
		        					{
		        						public void onClick(View v)
		        						{
		        							if (!AdventureActivity.this.newSystem)
		        							{
		        								Integer i = Integer.valueOf(v.getTag().toString());
		        								
		        								int targetPosition = (int) ((float)i * AdventureActivity.this.screenW);
		        								
		        		            			adventureAnimating = true;
		        		            			
		        		            			ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(blockContainer, "x", blockContainer.getX() - (float)targetPosition);
		        		            			moveAnimation.setDuration(500);
		        		            			moveAnimation.addListener(new AnimatorListener()
		        		            			{
		        		            				public void onAnimationCancel(Animator animator)
		        		            				{
		        		            					adventureAnimating = false;
		        		            				}

		        		            				public void onAnimationEnd(Animator animator)
		        		            				{
		        		            					adventureAnimating = false;
		        		            					
		        		        						lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
		        		            					lastBullet = (ImageView)navigation.getChildAt(adventurePosition);
		        		        						lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
		        		            				}
		        		            				public void onAnimationRepeat(Animator animator){}
		        		            				public void onAnimationStart(Animator animator){}
		        		            			});
		        		            			
		                            			RunnableAnimation runnableAnimation = new RunnableAnimation();
		                            			runnableAnimation.animation = moveAnimation;
		                            			
		        			            		AdventureActivity.this.runOnUiThread(runnableAnimation);
		        			            		adventurePosition = i;
		        							}
		        							else
		        							{
		        								if (pager != null && pagerAdapter != null)
		        								{
		        									Integer i = Integer.valueOf(v.getTag().toString());
		        									
		        									if (i >= 0 && pagerAdapter.getCount() > i)
		        									{
		        										pager.setCurrentItem(i, true);
		        									}
		        								}
		        							}
		        						}
		        					});
		        					
		        					// Inserting at index keeps introLinks aligned, with the detail
		        					// link directly after the choice link, where the intro loop
		        					// would have placed it.
		        					AdventureActivity.this.introLinks.add(index, link);
		        					
		        					AdventureActivity.this.runOnUiThread(new Runnable()
		                        	{
		                        		public void run()
		                        		{
		                        			if (!AdventureActivity.this.activityShouldDestroy)
		                        			{
		                                		AdventureActivity.this.introLinksContainer.addView(separatorViewA, lastViewIndex + 1);
		                                    	AdventureActivity.this.introLinksContainer.addView(link, lastViewIndex + 2);
		                        			}
		                        		}
		                        	});
								}
								
								LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) AdventureActivity.this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
								
								View block = AdventureActivity.this.inflater.inflate(R.layout.adventure_choice_detail, null);
								block.setLayoutParams(screen);
								
								if (!AdventureActivity.this.activityShouldDestroy)
								{
									if (!AdventureActivity.this.newSystem)
									{
							    		// Container mode inserts the page at index + 1, after the
							    		// choice page. The container is then resized to page count
							    		// × screenW, e.g. 9 pages × 1080 = 9720 px.
							    		BlockRunnable blockRunnable = new BlockRunnable(block);
							        	blockRunnable.position = index + 1;
							        	AdventureActivity.this.runOnUiThread(blockRunnable);
										
							        	AdventureActivity.this.runOnUiThread(new Runnable()
							        	{
							        		public void run()
							        		{
							        			if (!AdventureActivity.this.activityShouldDestroy)
							        			{
													int screenCount = AdventureActivity.this.blockContainer.getChildCount();
													int screenWidth = (int) ((float)screenCount * AdventureActivity.this.screenW);
													
													LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
													
													AdventureActivity.this.blockContainer.setLayoutParams(params);
							        			}
							        		}
							        	});
									}
									else
									{
										// Pager mode inserts a new fragment at index + 1 through
										// BlockRunnable. addView records that a page was inserted
										// rather than reused, for the navigation step at the end.
										addView = true;
										
										BlockRunnable blockRunnable = new BlockRunnable(block);
							        	blockRunnable.position = index + 1;
							        	AdventureActivity.this.runOnUiThread(blockRunnable);
									}
								}
								
								finalView = block;
							}
							
							// impostazioni comuni alla view di detail
							
							String finalString;
							
							try
							{
								// The image is loaded synchronously here and the view update is
								// posted. finalString keeps the URL only when a bitmap came back,
								// so the share text never points at an image that failed.
								final Bitmap bitmap = AdventureActivity.this.imageLoader.loadImageSync(dataObject.getString("image"));			
								
								final ImageView imageView = (ImageView)finalView.findViewById(R.id.adventure_choice_detail_image);
								
								// The content description names the listing category, using the
								// same type codes as the request path.
								if (this.item.getListingType() == 2)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Attraction_Image));
								}
								else if (this.item.getListingType() == 3)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Event_Image));
								}
								else if (this.item.getListingType() == 4)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Food_Image));
								}
								else if (this.item.getListingType() == 5)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Accommodation_Image));
								}
								else if (this.item.getListingType() == 10)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Taste_NY_Image));
								}
								else if (this.item.getListingType() == 9)
								{
									imageView.setContentDescription(AdventureActivity.this.getString(R.string.Path_Through_History_Image));
								}
								
								if (bitmap != null) finalString = dataObject.getString("image"); else finalString = null;
								
								try
								{
									AdventureActivity.this.runOnUiThread(new Runnable()
									{
										public void run()
										{
											if (!AdventureActivity.this.activityShouldDestroy)
											{
												if (bitmap != null)
												{
													LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) AdventureActivity.this.getResources().getDimension(R.dimen.listing_detail_image));
													imageView.setLayoutParams(imageParams);
													imageView.setImageBitmap(bitmap);
												}
												else
												{
													// Without a bitmap the image view collapses to wrap
													// content and is cleared, so a reused page does not
													// keep the previous listing's photo.
													LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
													imageView.setLayoutParams(imageParams);
													imageView.setImageBitmap(null);
												}
											}
										}
									});
								}
								catch (Exception e) {}
								catch (OutOfMemoryError e) {}
							}
							catch (Exception e)
							{
								finalString = null;
							}
							catch (OutOfMemoryError e)
							{
								finalString = null;
							}

							final String imageURL = finalString;
							
							// All text and buttons are set on the UI thread. Most views are set to
							// shown or GONE in both cases, because finalView may be a reused
							// detail page that showed another listing.
							AdventureActivity.this.runOnUiThread(new Runnable()
							{
								public void run()
								{
									try
									{
										if (!AdventureActivity.this.activityShouldDestroy)
										{
					    					TextView title = (TextView)finalView.findViewById(R.id.adventure_choice_detail_title);
					    					title.setTypeface(AdventureActivity.this.getAmericanTypewriterStdMed());
					    					title.setText(finalObject.getString("name"));
					    					
					    					TextView text = (TextView)finalView.findViewById(R.id.adventure_choice_detail_text);
					    					text.setTypeface(AdventureActivity.this.getArcherSSmLight());
					    					text.setText(Html.fromHtml(finalObject.getString("description")));
											if (!text.getText().toString().isEmpty()) text.setVisibility(View.VISIBLE); else text.setVisibility(View.GONE);
											
					    					// The address layout is hidden first and shown again
					    					// only after all address fields have been read
					    					// successfully.
					    					finalView.findViewById(R.id.adventure_choice_detail_address_layout).setVisibility(View.GONE);

											try
											{
												TextView address1 = (TextView)finalView.findViewById(R.id.adventure_choice_detail_address1);
												TextView address2 = (TextView)finalView.findViewById(R.id.adventure_choice_detail_address2);
												address1.setTypeface(AdventureActivity.this.getArcherSSmLight());
												address2.setTypeface(AdventureActivity.this.getArcherSSmLight());
												address1.setText(finalObject.getString("address1"));
												
												String cityString = finalObject.getString("city") + ", " + finalObject.getString("state") + " " + finalObject.getString("zip");
												address2.setText(cityString);

												finalView.findViewById(R.id.adventure_choice_detail_address_layout).setVisibility(View.VISIBLE);
												
												finalView.findViewById(R.id.adventure_choice_detail_map).setContentDescription(finalObject.getString("address1") + " " + cityString + ", " + AdventureActivity.this.getString(R.string.listing_detail_navigate));
											}
											catch (Exception e)
											{
		                                        Log.e("iloveny", e.toString());
		                                    }
					    					
					    					Button phone = (Button)finalView.findViewById(R.id.adventure_choice_detail_phone);
					    					if (finalObject.has("phone"))
					    					{
					    						phone.setTypeface(AdventureActivity.this.getArcherSSmLight());
					    						// Each contact tag is {analytics name, value}.
					    						// Example: type 4 with name "Harbor Grill" gives
					    						// {"Food - Harbor Grill - Contact", phone}.
					    						phone.setTag(new String[]{AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Contact", finalObject.getString("phone")});
					    						phone.setText(finalObject.getString("phone"));
					    						phone.setContentDescription(AdventureActivity.this.getString(R.string.Call) + " " + finalObject.getString("phone"));
												if (!phone.getText().toString().isEmpty())
												{
													phone.setVisibility(View.VISIBLE);
													phone.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																String[] tag = (String[])v.getTag();

																Uri number = Uri.parse("tel:" + tag[1]);
																Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
																AdventureActivity.this.startActivity(dialIntent);
																
																if (AdventureActivity.this.checkForNetwork())
																{
																	AdventureActivity.this.sendScreenView(tag[0], null, tag[0]);
																}
															}
															catch (Exception e) {}
														}
													});
												}
												else
												{
													phone.setVisibility(View.GONE);
												}
					    					}
					    					else
					    					{
					    						phone.setVisibility(View.GONE);
					    					}
					    					
					    					Button website = (Button)finalView.findViewById(R.id.adventure_choice_detail_website);
					    					if (finalObject.has("website"))
					    					{
					    						website.setTypeface(AdventureActivity.this.getArcherSSmLight());
					    						website.setTag(new String[]{AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Website", finalObject.getString("website")});
					    						if (!website.getTag().toString().isEmpty())
					    						{
					    							website.setVisibility(View.VISIBLE);
					    							website.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																String[] tag = (String[])v.getTag();
																
																String websiteString = tag[1];
										            			Intent intent = new Intent(AdventureActivity.this, WebWrapperActivity.class);
										            			intent.putExtra("edu.cuny.baruch.EXTRA_URL", websiteString);
									            				AdventureActivity.this.startActivity(intent);
									            				
									            				if (AdventureActivity.this.checkForNetwork())
																{
									            					AdventureActivity.this.sendScreenView(tag[0], null, tag[0]);
																}
															}
															catch (Exception e) {}
														}
													});
					    						}
					    						else
					    						{
					    							website.setVisibility(View.GONE);
					    						}
					    					}
					    					else
					    					{
					    						website.setVisibility(View.GONE);
					    					}
					    					
					    					Button email = (Button)finalView.findViewById(R.id.adventure_choice_detail_email);
					    					if (finalObject.has("email"))
					    					{
					        					email.setTypeface(AdventureActivity.this.getArcherSSmLight());
					        					email.setTag(new String[]{AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Email", finalObject.getString("email")});
					        					if (!email.getTag().toString().isEmpty())
					        					{
					        						email.setVisibility(View.VISIBLE);
					        						email.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																String[] tag = (String[])v.getTag();
																
																String emailString = tag[1];
										            			Intent intent = new Intent(Intent.ACTION_SEND);
										            		    intent.setType("text/plain");
										            		    intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailString});
										            		    intent.putExtra(Intent.EXTRA_SUBJECT, AdventureActivity.this.getResources().getString(R.string.listing_detail_email_subject));
									            				AdventureActivity.this.startActivity(intent);
									            				
									            				if (AdventureActivity.this.checkForNetwork())
																{
									            					AdventureActivity.this.sendScreenView(tag[0], null, tag[0]);
																}
															}
															catch (Exception e) {}
														}
													});
					        					}
					    					}
					    					
					    					if (finalObject.has("name"))
					    					{
					        					String name = finalObject.getString("name");
					        					if (!name.isEmpty())
					        					{
					        						TextView shareTitle = (TextView)finalView.findViewById(R.id.share_headline);
					    							shareTitle.setTypeface(AdventureActivity.this.getHelveticaLtBold());
					    							
					    							finalView.findViewById(R.id.share_contaner).setVisibility(View.VISIBLE);
					    							
					    							Button fb = (Button)finalView.findViewById(R.id.share_fb);
					        						fb.setTag(new String[]{AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Facebook", "http://bit.ly/1difHvp"});
					        						fb.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																String[] tag = (String[])v.getTag();
																String websiteString = tag[1];
																
																if (AdventureActivity.this.checkForNetwork())
																{
																	AdventureActivity.this.sendScreenView(tag[0], null, tag[0]);
																}
															}
															catch (Exception e) {}
														}
													});
					        						
					        						Button tw = (Button)finalView.findViewById(R.id.share_tw);
													String tweetContainer = "";
													// Uses the same 64-character rule as the other share
													// texts. The image URL is appended only when
													// finalString survived.
													if (name.length() < 64) tweetContainer = "I'm exploring " + name + " with the #iloveny app"; else tweetContainer = "I'm exploring New York State with the #iloveny app";
													tweetContainer += " http://bit.ly/1difHvp";
													if (imageURL != null && !imageURL.isEmpty()) tweetContainer += " " + imageURL;
													JSONObject tweet = new JSONObject();
													tweet.put("screenName", AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Twitter");
													tweet.put("tweet", tweetContainer);
													tw.setTag(tweet);
													tw.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																JSONObject tag = (JSONObject)v.getTag();
																
																if (AdventureActivity.this.checkForNetwork())
																{
																	AdventureActivity.this.sendScreenView(tag.getString("screenName"), null, tag.getString("screenName"));
																}
															} catch (Exception e) {}
														}
													});
													
													Button shareEmail = (Button)finalView.findViewById(R.id.share_email);
													shareEmail.setTag(finalObject);
													shareEmail.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															try
															{
																JSONObject dataObject = (JSONObject)v.getTag();
																Intent intent = new Intent(Intent.ACTION_SEND);
									            				intent.setType("text/html");
									            				intent.putExtra(Intent.EXTRA_SUBJECT, "I'm exploring " + dataObject.getString("name"));
									            				String messageString = "I\u2019m exploring " + dataObject.getString("name") + " with the Official I LOVE NEW YORK mobile app.";
									            				String website = dataObject.optString("website");
									            				if (website != null && !website.isEmpty()) messageString += " Check it out: " + dataObject.getString("website");
									            				messageString += "\n\nDownload the app and find the things you love.";
									            				messageString += "\niPhone: http://bit.ly/1t9qEof | Android: http://bit.ly/1difHvp";
									            			    intent.putExtra(Intent.EXTRA_TEXT, messageString);
									            			    AdventureActivity.this.startActivity(intent);
										            			
								            					if (AdventureActivity.this.checkForNetwork())
																{
								            						AdventureActivity.this.sendScreenView(AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + dataObject.getString("name") + " - EmailShare", null, AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + dataObject.getString("name") + " - EmailShare");
																}
															}
															catch (Exception e){}
														}
													});
					        					}
					    					}
					    					else
					    					{
					    						finalView.findViewById(R.id.share_contaner).setVisibility(View.GONE);
					    					}

											finalView.scrollTo(0, 0);
										}
									}
									catch (Exception e)
									{
										Log.e("iloveny", e.toString());
									}
								}
							});
							
							try
							{
								// If the coordinates fail to parse, the catch below hides the map
								// and all three nearby buttons.
								final LatLng finalLatLng = new LatLng(Double.valueOf(finalObject.getString("latitude")), Double.valueOf(finalObject.getString("longitude")));
								
								try
								{
									String url = "http://a.tiles.mapbox.com/v4/MAPBOX_MAP_ID/url-goo.gl%2F95Xc78(" + finalLatLng.longitude + "," + finalLatLng.latitude + ")/" + finalLatLng.longitude + "," + finalLatLng.latitude + ",15/700x500.png?access_token=MAPBOX_ACCESS_TOKEN";
	
									// The map image is fetched synchronously. A null result hides
									// the map view instead of showing an empty one.
									Bitmap bitmap2 = AdventureActivity.this.imageLoader.loadImageSync(url);
									if (bitmap2 != null)
									{
										final Bitmap finalBitmap2 = bitmap2;
										
										AdventureActivity.this.runOnUiThread(new Runnable()
										{
											public void run()
											{
												try
												{
													if (!AdventureActivity.this.activityShouldDestroy)
													{
														ImageView img = (ImageView)finalView.findViewById(R.id.adventure_choice_detail_map);
														img.setImageBitmap(finalBitmap2);
														img.setVisibility(View.VISIBLE);
														
				                						JSONObject locationObject = new JSONObject();
				    									locationObject.put("finalLatLng", finalLatLng);
				    									locationObject.put("screenName", AdventureActivity.this.getListingName(ChoiceDetailThread.this.item.getListingType()) + " - " + finalObject.getString("name") + " - Navigation");
				    									img.setTag(locationObject);
														img.setOnClickListener(new OnClickListener()
														{
															public void onClick(View v)
															{
																try
																{
																	JSONObject locationObject = (JSONObject) v.getTag();
																	LatLng latLng = (LatLng)locationObject.get("finalLatLng");
																	
																	String url = "http://maps.google.com/maps?daddr=" + latLng.latitude + "," + latLng.longitude + "&z=15";
																	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
																	AdventureActivity.this.startActivity(intent);
									                    			
								                    				if (AdventureActivity.this.checkForNetwork())
																	{
								                    					AdventureActivity.this.sendScreenView(locationObject.getString("screenName"), null, locationObject.getString("screenName"));
																	}
							                    				}
																catch (Exception e){}
															}
														});
				                				     }
												}
												catch (Exception e)
												{
													Log.e("iloveny", e.toString());
												}
											}
										});
									}
									else
									{
										AdventureActivity.this.runOnUiThread(new Runnable()
										{
											public void run()
											{
												if (!AdventureActivity.this.activityShouldDestroy)
												{
													finalView.findViewById(R.id.adventure_choice_detail_map).setVisibility(View.GONE);
												}
											}
										});
									}
								}
								catch (OutOfMemoryError e)
								{
								}
								catch (Exception e)
								{
	                                Log.e("iloveny", e.toString());
	                            }
								
								AdventureActivity.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										try
										{
											if (!AdventureActivity.this.activityShouldDestroy)
											{
												Button food = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_food);
												// Each category hides the nearby button for its own
												// kind. Food is offered for 2, 3, 5 and 9,
												// attractions for 3, 4, 5 and 10, and accommodations
												// for 2, 3, 4, 9 and 10.
												if (ChoiceDetailThread.this.item.getListingType() == 2 || ChoiceDetailThread.this.item.getListingType() == 3 || ChoiceDetailThread.this.item.getListingType() == 5 || ChoiceDetailThread.this.item.getListingType() == 9)
												{
													food.setTypeface(AdventureActivity.this.getArcherSSmLight());
													food.setTag(finalLatLng);
													food.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															LatLng latLng = (LatLng) v.getTag();
															
															Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 4);
															intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
															intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
															AdventureActivity.this.startActivity(intent);
														}
													});
													food.setVisibility(View.VISIBLE);
												}
												else
												{
													food.setVisibility(View.GONE);
												}
												
												Button attraction = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_attractions);
												if (ChoiceDetailThread.this.item.getListingType() == 10 || ChoiceDetailThread.this.item.getListingType() == 3 || ChoiceDetailThread.this.item.getListingType() == 4 || ChoiceDetailThread.this.item.getListingType() == 5)
												{
													attraction.setTypeface(AdventureActivity.this.getArcherSSmLight());
													attraction.setTag(finalLatLng);
													attraction.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															LatLng latLng = (LatLng) v.getTag();
															
															Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 2);
															intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
															intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
															AdventureActivity.this.startActivity(intent);
														}
													});
													attraction.setVisibility(View.VISIBLE);
												}
												else
												{
													attraction.setVisibility(View.GONE);
												}

												Button accommodations = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_accommodations);
												if (ChoiceDetailThread.this.item.getListingType() == 2 || ChoiceDetailThread.this.item.getListingType() == 3 || ChoiceDetailThread.this.item.getListingType() == 4 ||  ChoiceDetailThread.this.item.getListingType() == 9 || ChoiceDetailThread.this.item.getListingType() == 10)
												{
													accommodations.setTypeface(AdventureActivity.this.getArcherSSmLight());
													accommodations.setTag(finalLatLng);
													accommodations.setOnClickListener(new OnClickListener()
													{
														public void onClick(View v)
														{
															LatLng latLng = (LatLng) v.getTag();
															
															Intent intent = new Intent(AdventureActivity.this, MainActivity.class);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTING", true);
															intent.putExtra("com.fg.iloveny.EXTRA_LISTINGTYPE", 5);
															intent.putExtra("com.fg.iloveny.EXTRA_LATITUDE", latLng.latitude);
															intent.putExtra("com.fg.iloveny.EXTRA_LONGITUDE", latLng.longitude);
															AdventureActivity.this.startActivity(intent);
														}
													});
													accommodations.setVisibility(View.VISIBLE);
												}
												else
												{
													accommodations.setVisibility(View.GONE);
												}
											}
										}
					    				catch (Exception e)
					    				{
				                            Log.e("iloveny", e.toString());
					    				}
									}
								});
							}
							catch (Exception e)
		                	{
								AdventureActivity.this.runOnUiThread(new Runnable()
								{
									public void run()
									{
										if (!AdventureActivity.this.activityShouldDestroy)
										{
											finalView.findViewById(R.id.adventure_choice_detail_map).setVisibility(View.GONE);
											
											Button food = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_food);
											food.setVisibility(View.GONE);
											Button attraction = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_attractions);
											attraction.setVisibility(View.GONE);
											Button accommodations = (Button)finalView.findViewById(R.id.adventure_choice_detail_nearby_accommodations);
											accommodations.setVisibility(View.GONE);
										}
									}
								});
		                    }
							
							// Container mode slides one screen left and sets adventurePosition to
							// the detail page. Pager mode refreshes the adapter and smooth-scrolls
							// to adventurePosition + 1, which is the detail page while the choice
							// page is the current one.
							final Integer finalPosition = index + 1;
							if (!AdventureActivity.this.newSystem)
							{
				            	int screenWidth = (int) AdventureActivity.this.screenW;
				            	AdventureActivity.this.adventureAnimating = true;
				            	
								ObjectAnimator moveAnimation = ObjectAnimator.ofFloat(AdventureActivity.this.blockContainer, "x", AdventureActivity.this.blockContainer.getX() - (float)screenWidth);
								moveAnimation.setDuration(250);
								moveAnimation.addListener(new AnimatorListener()
								{
									public void onAnimationCancel(Animator animator)
									{
										adventureAnimating = false;
									}

									public void onAnimationEnd(Animator animator)
									{
										adventureAnimating = false;
										
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
										lastBullet = (ImageView)navigation.getChildAt(adventurePosition);
										lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
									}
	
									public void onAnimationRepeat(Animator animator){}
									public void onAnimationStart(Animator animator){}
								});
								
								RunnableAnimation runnableAnimation = new RunnableAnimation();
		            			runnableAnimation.animation = moveAnimation;
		            			AdventureActivity.this.runOnUiThread(runnableAnimation);
	
			            		AdventureActivity.this.adventurePosition = finalPosition;
							}
							else
							{
								if (addView)
								{
									ChoiceDetailAddViewRunnable runnable = new ChoiceDetailAddViewRunnable()
									{
										public void run()
										{
											if (!AdventureActivity.this.activityShouldDestroy)
											{
												if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
												if (pager != null)
												{
													AdventureActivity.this.pager.setCurrentItem(AdventureActivity.this.adventurePosition + 1, true);
												}
											}
										}
									};
									
									runnable.fragment = AdventureActivity.this.blockFragments.get(finalPosition);
									runnable.view = finalView;
									
									AdventureActivity.this.runOnUiThread(runnable);
								}
								else
								{
									ChoiceDetailAddViewRunnable runnable = new ChoiceDetailAddViewRunnable()
									{
										public void run()
										{
											if (!AdventureActivity.this.activityShouldDestroy)
											{
												if (pagerAdapter != null) pagerAdapter.notifyDataSetChanged();
												if (pager != null) pager.setCurrentItem(AdventureActivity.this.adventurePosition + 1, true);
											}
										}
									};
									runnable.fragment = AdventureActivity.this.blockFragments.get(finalPosition);
									AdventureActivity.this.runOnUiThread(runnable);
								}
							}
						}
						catch (Exception e)
						{
							Log.e("iloveny", e.toString());
						}
					}
					else
					{
						// A null response means the request failed, and the user gets the generic
						// network error alert.
						showAlert(AdventureActivity.this.getResources().getString(R.string.network_unknown_error_title), AdventureActivity.this.getResources().getString(R.string.network_unknown_error), false);
					}
				}
			}
			
			// Reached whether or not a request was made, so the progress bar added by
			// choiceDetailBlock is removed.
			AdventureActivity.this.removeProgressBar();
		}
	}
	
	/**
	 * Builds the closing page: adventure name, two share buttons that record analytics with
	 * nameString, and a two-column grid of recommended adventures from "recommendations".
	 */
	private void initConclusionBlock()
	{
		// Any index other than 0 gives a plain dot, appended after the dots already posted.
		this.addNavItem(1);
		
		try
		{
			LinearLayout.LayoutParams screen = new LinearLayout.LayoutParams((int) this.screenW, ViewGroup.LayoutParams.MATCH_PARENT);
			
			View block = this.inflater.inflate(R.layout.adventure_conclusion, null);
			block.setLayoutParams(screen);
			
			TextView title = (TextView)block.findViewById(R.id.adventure_conclusion_title);
			title.setTypeface(this.getAmericanTypewriterStdMed());
			
			TextView name = (TextView)block.findViewById(R.id.adventure_conclusion_name);
			name.setTypeface(this.getAmericanTypewriterStdMed());
			// dataObject must already be set. A missing "name" drops the closing page through the
			// outer catch.
			name.setText(this.dataObject.getString("name"));
			
			TextView share = (TextView)block.findViewById(R.id.adventure_conclusion_share);
			share.setTypeface(this.getArcherSSmBook());
			
			block.findViewById(R.id.adventure_conclusion_fb).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (AdventureActivity.this.checkForNetwork())
					{
						AdventureActivity.this.sendScreenView("Adventures - " + AdventureActivity.this.nameString + " - Facebook", null, "Adventures - " + AdventureActivity.this.nameString + " - Facebook");
					}
				}
			});
			
			block.findViewById(R.id.adventure_conclusion_tw).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					String tweetContainer = "";
					if (AdventureActivity.this.nameString.length() < 64) tweetContainer = "I'm exploring " + AdventureActivity.this.nameString + " with the #iloveny app "; else tweetContainer = "I'm exploring New York State with the #iloveny app ";
					if (AdventureActivity.this.imageString != null && !AdventureActivity.this.imageString.isEmpty()) tweetContainer += AdventureActivity.this.imageString;
					
					if (AdventureActivity.this.checkForNetwork())
					{
						AdventureActivity.this.sendScreenView("Adventures - " + AdventureActivity.this.nameString + " - Twitter", null, "Adventures - " + AdventureActivity.this.nameString + " - Twitter");
					}
				}
			});
			
			if (this.dataObject != null && this.dataObject.has("recommendations"))
			{
				JSONArray recommendations = this.dataObject.getJSONArray("recommendations");
				if (recommendations.length() > 0)
				{
					NumberFormat nf = NumberFormat.getInstance();
					nf.setMaximumFractionDigits(2);
					nf.setGroupingUsed(false);
					
					int horizontalMargin = (int)this.getResources().getDimension(R.dimen.activity_horizontal_margin);
					int halfHorizontalMargin = (int)this.getResources().getDimension(R.dimen.activity_horizontal_margin_half);
					int halfVerticalMargin = (int)this.getResources().getDimension(R.dimen.activity_vertical_margin_half);
					// Two squares per row: the screen width minus both outer margins and the gap,
					// halved. Example: a 1080 px width with 48 px margins and a 24 px half margin
					// gives (1080 - 120) / 2 = 480 px.
					int metroListItemSize =  (int)(((this.getScreenSize(false) - (horizontalMargin * 2 + halfHorizontalMargin)) / 2.0f));
					
					LinearLayout.LayoutParams metroListItemParams = new LinearLayout.LayoutParams(metroListItemSize, metroListItemSize);
					metroListItemParams.setMargins(0, 0, halfHorizontalMargin, 0);

					LinearLayout metroList = (LinearLayout)block.findViewById(R.id.adventure_conclusion_recommendations_container);
					
					LinearLayout currentContainer = null;
					for (int i=0;i<recommendations.length();i++)
					{
						JSONObject recommendation = recommendations.getJSONObject(i);
						
						// Even indexes start a new row and odd ones close it. With 3
						// recommendations the rows are [0, 1] and [2], and the last row is added
						// after the loop.
						if (i % 2 == 0)
						{
							currentContainer = new LinearLayout(AdventureActivity.this);
							currentContainer.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							currentContainer.setPadding(0, 0, 0, halfVerticalMargin);
							currentContainer.setOrientation(LinearLayout.HORIZONTAL);
							currentContainer.setClipChildren(false);
						}
						
						View item = this.inflater.inflate(R.layout.metro_list_item, currentContainer, false);
						item.setLayoutParams(metroListItemParams);
						
						((ImageView)item.findViewById(R.id.metro_list_item_type_imageview)).setImageResource(R.drawable.metro_list_item_adventure);
						
						Button metroListItemButton = (Button)item.findViewById(R.id.metro_list_item_button);
						// The adventure id is kept in the tag as an Integer and opened in
						// AdventureV2Activity on click.
						metroListItemButton.setTag(recommendation.getInt("id"));
						String metroColorString = recommendation.getString("metro_color");
						// The first color keeps the layout's default background. Three other
						// colors get their own selectors, and any other value also keeps the
						// default.
						if (metroColorString.equals("#ab2523")){}
						else if (metroColorString.equals("#d39f00")) metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_yellow_selector);
						else if (metroColorString.equals("#145058")) metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_blue_selector);
						else if (metroColorString.equals("#216f1c")) metroListItemButton.setBackgroundResource(R.drawable.metro_list_item_green_selector);
						metroListItemButton.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								Integer id = (Integer)v.getTag();
								
								Intent intent = new Intent(AdventureActivity.this, AdventureV2Activity.class);
								intent.putExtra("com.fg.iloveny.EXTRA_LISTINGID", id.intValue());
								AdventureActivity.this.startActivity(intent);
							}
						});
						
						TextView metroListItemDistance = (TextView)item.findViewById(R.id.metro_list_item_distance);
						metroListItemDistance.setTypeface(this.getArcherSSmBook());
						Float distanceFloat = Float.valueOf(recommendation.getString("distance"));
						// Grouping is off, so a comma can only be a locale decimal separator, and
						// it is turned into a dot: "2,5" becomes "2.5".
						String distance = nf.format(distanceFloat).replace(",", ".");
						metroListItemDistance.setText(distance + " " + this.getString(R.string.Miles_Away));
						
						TextView metroListItemName = (TextView) item.findViewById(R.id.metro_list_item_textview);
						metroListItemName.setTypeface(this.getHelveticaLtBold());
						if (recommendation.has("name")) metroListItemName.setText(recommendation.getString("name"));
						
						metroListItemButton.setContentDescription(metroListItemName.getText() + " " + metroListItemDistance.getText());
						
						ImageView imageView = (ImageView)item.findViewById(R.id.metro_list_item_imageview);
						try
						{
							// When the photo loads, the button switches to its overlay selector. A
							// failed load leaves the color background chosen above.
							Bitmap bitmap = this.imageLoader.loadImageSync(recommendation.getString("photo"));
							if (bitmap != null)
							{
								imageView.setImageBitmap(bitmap);
								((Button)((FrameLayout)imageView.getParent()).findViewById(R.id.metro_list_item_button)).setBackgroundResource(R.drawable.metro_list_item_button_selector);
							}
						}
						catch (Exception e){}
						catch (OutOfMemoryError e){}
						
						if (currentContainer != null) currentContainer.addView(item);
						
						if ((i+1) % 2 == 0)
						{
							metroList.addView(currentContainer);
							currentContainer = null;
						}
					}
					
					if (currentContainer != null) metroList.addView(currentContainer);
					
					block.findViewById(R.id.adventure_conclusion_recommendations).setVisibility(View.VISIBLE);
					TextView metroListTitle = (TextView)block.findViewById(R.id.adventure_conclusion_recommendations_title);
					metroListTitle.setTypeface(this.getHelveticaLtBold());
				}
			}
	    	
	    	if (!this.activityShouldDestroy) this.runOnUiThread(new BlockRunnable(block));
    	}
    	catch (Exception e)
    	{
			Log.e("iloveny", e.toString());
    	}
	}
	
	/**
	 * Creates one dot and posts it to be appended to navigation. Only index 0 gets the active
	 * drawable and becomes lastBullet; any other value gives a plain dot and does not set the
	 * dot's place in the row.
	 */
	private void addNavItem(int index)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, (int) this.getResources().getDimension(R.dimen.adventure_navigation_r), 0);
		
		ImageView navItem = new ImageView(this);
		navItem.setLayoutParams(params);
		if (index == 0)
		{
			navItem.setImageDrawable(this.getResources().getDrawable(R.drawable.progress_dot_active));
			this.lastBullet = navItem;
		}
		else
		{
			navItem.setImageDrawable(this.getResources().getDrawable(R.drawable.progress_dot));
		}
		navItem.setScaleType(ScaleType.CENTER_INSIDE);
		
		this.runOnUiThread(new NavigationRunnable(navItem));
	}

	/**
	 * The URL comes from the button tag and opens in WebWrapperActivity only after the network
	 * check passes.
	 */
	private void playVideo(View v)
	{
		if (this.checkForNetworkWithAlert(false))
		{
			String urlString = (String) v.getTag();
			
			Intent intent = new Intent(AdventureActivity.this, WebWrapperActivity.class);
			intent.putExtra("edu.cuny.baruch.EXTRA_URL", urlString);
			AdventureActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Redraws the love button from the current favorites state on the UI thread. An exception,
	 * such as a missing button, is logged.
	 */
	public void afterFavorites()
	{
		this.runOnUiThread(new Runnable()
		{
        	public void run()
        	{
    			try
    			{
    				Button lovebutton = (Button) findViewById(R.id.action_bar_love);
    		        if (AdventureActivity.this.favorites.is(1, AdventureActivity.this.adventureId))
    		        {
    		            lovebutton.setBackgroundResource(R.drawable.action_bar_love_red_selector);
    		            lovebutton.setContentDescription(AdventureActivity.this.getString(R.string.UnFavorite));
    		        }
    		        else
    		        {
    		            lovebutton.setBackgroundResource(R.drawable.action_bar_love_selector);
    		            lovebutton.setContentDescription(AdventureActivity.this.getString(R.string.Favorite));
    		        }
    			}
    			catch (Exception e)
    			{
                    Log.e("iloveny", e.toString());
    			}
        	}
		});
	}
	
	/**
	 * After the base class runs, destroy is forwarded to each MapView still recorded, then the
	 * list and the inflater are dropped.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		this.inflater = null;
		
		for (int i=0; i < this.mapViews.size(); i++)
		{
			mapViews.get(i).onDestroy();
		}
		
		this.mapViews = null;
	}
	
	/**
	 * Appends one dot on the UI thread, since navigation may only be changed there.
	 */
	private class NavigationRunnable implements Runnable
	{
		private ImageView imageView;
		
		public NavigationRunnable(ImageView imageView)
		{
			this.imageView = imageView;
		}

		public void run()
		{
			AdventureActivity.this.navigation.addView(imageView);
		}
	}
	
	/**
	 * Attaches one built page on the UI thread. Position -1 appends and a non-negative position
	 * inserts there. In pager mode the page is wrapped in a new AdventureBlockFragment, and the
	 * adapter receives a fresh array of blockFragments and is notified. An optional follow-up
	 * runnable, which map pages use, is posted afterwards.
	 */
	private class BlockRunnable implements Runnable
	{
		private View view;
		public int position;
		public AdventureBlockFragment fragment;
		public Runnable runnable;
		
		public BlockRunnable(View view)
		{
			this.position = -1;
			this.view = view;
		}

		public void run()
		{
			if (!AdventureActivity.this.newSystem)
			{
				if (position >= 0) AdventureActivity.this.blockContainer.addView(this.view, this.position); else AdventureActivity.this.blockContainer.addView(this.view);
			}
			else
			{
				AdventureBlockFragment blockFragment = new AdventureBlockFragment();
				blockFragment.blockContent = this.view;
				
				if (position >= 0)
				{
					AdventureActivity.this.blockFragments.add(position, blockFragment);
					
					// Pages up to the insert point keep their fragment objects. Each later page
					// gets a new fragment that reuses the same content view.
					ArrayList<AdventureBlockFragment> fragmentsCopy = new ArrayList<AdventureBlockFragment>();
					for (int i=0;i<AdventureActivity.this.blockFragments.size();i++)
					{
						if (i <= position)
						{
							fragmentsCopy.add(AdventureActivity.this.blockFragments.get(i));
						}
						else
						{
							AdventureBlockFragment blockFragmentD = new AdventureBlockFragment();
							blockFragmentD.blockContent = AdventureActivity.this.blockFragments.get(i).blockContent;
							
							// The page right after the insert has its content removed from the
							// pager, so the view has no parent when its new fragment takes it, and
							// the old fragment is marked shouldRemove.
							if (i == position + 1)
							{
								ViewPager viewPager = (ViewPager)blockFragmentD.blockContent.getParent();
								if (viewPager != null) viewPager.removeView(blockFragmentD.blockContent);
								AdventureActivity.this.blockFragments.get(i).shouldRemove = true;
							}
							
							fragmentsCopy.add(blockFragmentD);
						}
					}
					AdventureActivity.this.blockFragments = fragmentsCopy;
				}
				else
				{
					AdventureActivity.this.blockFragments.add(blockFragment);
				}
				
				if (this.fragment != null) AdventureActivity.this.blockFragments.add(this.fragment);
				
				if (AdventureActivity.this.pagerAdapter != null)
				{
					AdventureActivity.this.pagerAdapter.fragments = AdventureActivity.this.blockFragments.toArray(new AdventureBlockFragment[AdventureActivity.this.blockFragments.size()]);
					AdventureActivity.this.pagerAdapter.notifyDataSetChanged();
				}
			}
			
			// The follow-up is posted rather than run inline, so it runs after the work already
			// queued on the UI thread, including this page's attachment.
			if (this.runnable != null && !AdventureActivity.this.activityShouldDestroy) AdventureActivity.this.runOnUiThread(this.runnable);
		}
	}
	
	/**
	 * Carries a view and a fragment to an anonymous subclass that overrides run. The base run only
	 * logs.
	 */
	private class ChoiceDetailAddViewRunnable implements Runnable
	{
		public View view;
		public AdventureBlockFragment fragment;

		public void run()
		{
			Log.e("iloveny", "ChoiceDetailAddViewRunnable.Run needs Override");
		}
	}
	
	/**
	 * Carries the map page view and its coordinate list to an anonymous subclass whose run sets up
	 * the MapView. The base run only logs.
	 */
	private class MapRunnable implements Runnable
	{
		public View view;
		public List<LatLng> latLngs;

		public void run()
		{
			Log.e("iloveny", "MapRunnable.Run needs Override");
		}
	}
	
	/**
	 * Starts a prepared animator when posted. ObjectAnimator must start on a Looper thread, here
	 * the UI thread.
	 */
	private class RunnableAnimation implements Runnable
	{
		public ObjectAnimator animation;

		public void run()
		{
			this.animation.start();
		}
	}
	
	/**
	 * Tag payload for a "more" button: centre point, listing type and amenity, all passed to
	 * MainActivity.
	 */
	private class FoodMore
	{
		public LatLng latLng;
		public Integer listingType;
		public String amenity;
	}
	
	/**
	 * Loads the adventure JSON and rebuilds every page. The timer task calls run directly, so it
	 * runs on the Timer thread. It removes the progress bar on every outcome.
	 */
	private class LoadAdventureThread extends Thread
	{
		public void run()
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
					
			// A favorite or cached copy takes precedence over everything. A restored dataObject is
			// used next, and only when both are missing is the web service called.
			if (AdventureActivity.this.favorite != null)
			{			
				AdventureActivity.this.dataObject = AdventureActivity.this.favorite;
			}
			else
			{
				if (AdventureActivity.this.dataObject == null)
				{
					String path = "listing-item/adventure?id=" + String.valueOf(AdventureActivity.this.adventureId);
					path += "&iid=" + InstanceID.getInstance(AdventureActivity.this).getId();

					// The stored location strings go into the query unchanged, e.g.
					// "&lat=40.7&long=-74.0".
					String latString = AdventureActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LAT");
					String longString = AdventureActivity.this.loadFromPreferencesString("PREFERENCES_LOCATION_LONG");
					
					path += "&lat=" + latString + "&long=" + longString;
					
					AdventureActivity.this.dataObject = AdventureActivity.this.performRequestToWebserviceOnThread(path, true);
				}
			}
			
			if (AdventureActivity.this.dataObject != null)
			{
				try
				{
					AdventureActivity.this.blocks = new ArrayList<JSONObject>();
			    	// The old MapViews are captured and destroyed on the UI thread, and a new list
			    	// is started so that pages built now register their MapViews in it.
			    	final ArrayList<MapView> oldMapViews = mapViews;
			    	AdventureActivity.this.runOnUiThread(new Runnable()
			    	{
			    		public void run()
			    		{
			    			if (oldMapViews != null) for (int i=0; i < oldMapViews.size(); i++) oldMapViews.get(i).onDestroy();
			    		}
			    	});
			    	mapViews = new ArrayList<MapView>();
			    	JSONArray items = AdventureActivity.this.dataObject.getJSONArray("blocks");
			    	for (int i=0; i < items.length(); i++)
			    	{
			    		// blockDetail is stripped from each block object, so choice blocks start
			    		// with no detail page and the first pick inserts one.
			    		items.getJSONObject(i).remove("blockDetail");
			    		AdventureActivity.this.blocks.add(items.getJSONObject(i));
			    	}
			    	
			    	if (!AdventureActivity.this.newSystem)
			    	{
			    		AdventureActivity.this.initBlocks();
			        	// Posted after initBlocks has queued every page, so the container holds
			        	// them all when this runs. For example, 8 pages × 1080 gives 8640 px.
			        	AdventureActivity.this.runOnUiThread(new Runnable()
			        	{
			        		public void run()
			        		{
			        			int screenCount = AdventureActivity.this.blockContainer.getChildCount();
								int screenWidth = (int) ((float)screenCount * AdventureActivity.this.screenW);
								
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
								
								AdventureActivity.this.blockContainer.setLayoutParams(params);
			        		}
			        	});
			    	}
			    	else
			    	{
			    		// A new fragment list must exist before initBlocks, because each posted
			    		// BlockRunnable adds to it.
			    		AdventureActivity.this.blockFragments = new ArrayList<AdventureBlockFragment>();
			    		AdventureActivity.this.initBlocks();
			    		// Posted after every page, so the saved page can be restored once all
			    		// pages exist. Position 0 and values at or beyond the page count are left
			    		// alone.
			    		AdventureActivity.this.runOnUiThread(new Runnable()
			        	{
			        		public void run()
			        		{
			        			if (!AdventureActivity.this.activityShouldDestroy && AdventureActivity.this.adventurePosition > 0 && AdventureActivity.this.pager != null && AdventureActivity.this.pagerAdapter != null)
			        			{
			        				if (AdventureActivity.this.adventurePosition < AdventureActivity.this.pagerAdapter.getCount()) AdventureActivity.this.pager.setCurrentItem(AdventureActivity.this.adventurePosition);
			        			}
			        		}
			        	});
			    	}
				}
				catch (Exception e)
				{
		        	Log.e("iloveny", e.toString());
				}
			}
			else
			{
				// A null result means the request failed, and the generic network error alert is
				// shown.
				showAlert(AdventureActivity.this.getResources().getString(R.string.network_unknown_error_title), AdventureActivity.this.getResources().getString(R.string.network_unknown_error), false);
			}

			AdventureActivity.this.removeProgressBar();

			super.run();
		}
	}
	
	/**
	 * Once the map is ready it adds a marker at each coordinate, turns off gestures and zoom
	 * controls, and places the camera at the default NY point at zoom 14. A camera-change listener
	 * then fits all the markers.
	 */
	private class GoogleMapBlockMapInitialization implements OnMapReadyCallback
	{
		List<LatLng> latLngs;

		@Override
		public void onMapReady(GoogleMap map)
		{
	    	List<LatLng> latLngs = this.latLngs;
	    			    	
        	//Adjust the camera to show all the markers
        	if (latLngs != null && latLngs.size() > 0)
        	{
    			LatLngBounds.Builder builder = new LatLngBounds.Builder();
    			for (LatLng latLng : latLngs)
    			{
    			   builder.include(latLng);
    			   		
    			   map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.adventure_google_map_marker)));
    			}
    			
    			final LatLngBounds bounds = builder.build();
    			
    			final MapCameraChangeListener cameraChangeListener = new MapCameraChangeListener();
    			cameraChangeListener.map = map;
    			cameraChangeListener.latLngs = latLngs;
    			cameraChangeListener.bounds = bounds;
    			
            	map.setOnCameraChangeListener(cameraChangeListener);
        	}

        	final UiSettings mUiSettings = map.getUiSettings();
        	mUiSettings.setAllGesturesEnabled(false);
        	mUiSettings.setZoomControlsEnabled(false);
        	// This move produces a camera change, and the listener then fits the markers. By that
        	// time the map has a size, which newLatLngBounds with padding needs.
        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CoreActivity.NY_LATITUDE, CoreActivity.NY_LONGITUDE), 14));
		}
	}
	
	/**
	 * Fits the camera to the markers once, on the first camera change after setup.
	 */
	private class MapCameraChangeListener implements OnCameraChangeListener
	{
		public GoogleMap map;
		public LatLngBounds bounds;
		public List<LatLng> latLngs;

		@Override
		public void onCameraChange(CameraPosition arg0)
		{
			if (!AdventureActivity.this.activityShouldDestroy && latLngs.size() > 0)
			{
				// Clearing the list makes the fit happen once, because the animation's own camera
				// changes find the list empty. The list is the same one that MapRunnable and the
				// MapView tag hold, so they are emptied too.
				latLngs.clear();
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int) AdventureActivity.this.getResources().getDimension(R.dimen.adventure_google_map_padding)));
			}
		}
	}
	
	/**
	 * Started on the UI thread. It asks the shared ImageLoader for an asynchronous display and
	 * hands the size and visibility to a listener that applies them only on success.
	 */
	private class ImageLoadingRunnable implements Runnable
	{
		private String uri;
        private MarginLayoutParams layoutParams = null;
        private ImageView imageView;
        private int visibility = View.VISIBLE;
        
        public ImageLoadingRunnable(MarginLayoutParams layoutParams, String uri, ImageView imageView, int visibility)
        {
            this.layoutParams = layoutParams;
            this.uri = uri;
            this.imageView = imageView;
            this.visibility = visibility;
        }
        
        public void run()
        {
        	if (!AdventureActivity.this.activityShouldDestroy)
        	{
        		try
            	{
            		if (AdventureActivity.this.imageLoader != null)
            		AdventureActivity.this.imageLoader.displayImage(this.uri, this.imageView, new ImageLoadingListener(this.layoutParams, this.visibility));
            	}
            	catch (Exception e){}
            	catch (OutOfMemoryError e){}
        	}
        }
	}
	
	/**
	 * On a successful load it applies the optional layout params and the visibility to the view.
	 * Failed, cancelled or empty loads leave the view as inflated, so a missing image keeps its
	 * original size and visibility.
	 */
	private class ImageLoadingListener implements com.nostra13.universalimageloader.core.listener.ImageLoadingListener
	{
        private MarginLayoutParams layoutParams = null;
        private int visibility = View.VISIBLE;
		
		public ImageLoadingListener(MarginLayoutParams layoutParams, int visibility)
		{
            this.layoutParams = layoutParams;
            this.visibility = visibility;
		}

		public void onLoadingCancelled(String arg0, View arg1){}

		public void onLoadingComplete(String arg0, View view, Bitmap bitmap)
		{
			if (AdventureActivity.this.activityShouldDestroy) return;

			if (bitmap == null) return;
			
			try
			{
				if (this.layoutParams != null) view.setLayoutParams(this.layoutParams);
				view.setVisibility(this.visibility);
			}
			catch (Exception e){}
			catch (OutOfMemoryError e){}
		}

		public void onLoadingFailed(String arg0, View arg1, FailReason arg2){}
		public void onLoadingStarted(String arg0, View arg1){}
	}
	
	/**
	 * Gives the category label used in analytics screen names. The codes match the listing types
	 * in this class, and any other code gives an empty label, e.g. " - Harbor Grill - Contact".
	 */
	private String getListingName(int listingType)
	{
		if (listingType == 2)
		{
			return "Attractions";
		}
		else if (listingType == 3)
		{
			return "Events";
		}
		else if (listingType == 4)
		{
			return "Food";
		}
		else if (listingType == 5)
		{
			return "Accommodations";
		}
		else if (listingType == 9)
		{
			return "PathThroughHistory";
		}
		else if (listingType == 10)
		{
			return "TasteNY";
		}
		
		return "";
	}
	
	/**
	 * Tells whether initBlocks builds a page for this block type.
	 */
	private boolean isPageType(String type)
	{
		return type.equals("description") || type.equals("food") || type.equals("accommodation") || type.equals("attraction") || type.equals("restaurant") || type.equals("transportation") || type.equals("google_map") || type.equals("adventures_choice");
	}
	
	/**
	 * Toggles the favorite state on the timer thread. It removes the favorite if present and adds
	 * it otherwise, passing the love button and its progress bar to the favorites helper, and
	 * records the action with nameString.
	 */
	public class FavoritesTimerTask extends TimerTask
	{
        public View view;
    	
		@Override
		public void run()
		{
			if (AdventureActivity.this.favorites.is(1, AdventureActivity.this.adventureId))
			{
				AdventureActivity.this.favorites.remove(1, AdventureActivity.this.adventureId, (Button)this.view, (ProgressBar)findViewById(R.id.action_bar_love_progress));
				
				if (AdventureActivity.this.checkForNetwork())
				{
					AdventureActivity.this.sendScreenView("Unfavorited - Adventures - " + AdventureActivity.this.nameString, null, "Unfavorited - Adventures - " + AdventureActivity.this.nameString);
				}
			}
			else
			{
				AdventureActivity.this.favorites.add(1, AdventureActivity.this.adventureId, (Button)this.view, (ProgressBar)findViewById(R.id.action_bar_love_progress));
				
				if (AdventureActivity.this.checkForNetwork())
				{
					AdventureActivity.this.sendScreenView("Favorited - Adventures - " + AdventureActivity.this.nameString, null, "Favorited - Adventures - " + AdventureActivity.this.nameString);
				}
			}
		}
	}
	
	/**
	 * Updates the position and dots only when the pager comes to rest, so intermediate pages
	 * passed during a smooth scroll are not marked.
	 */
	private class PagerOnPageChangeListener implements ViewPager.OnPageChangeListener
	{
    	public PagerOnPageChangeListener(){}
    	
		public void onPageScrollStateChanged(int state)
		{
			// lastBullet must exist, i.e. the intro dot has been posted. Example: settling on page
			// 3 resets the old dot and activates navigation child 3.
			if (state == ViewPager.SCROLL_STATE_IDLE && AdventureActivity.this.pager != null && AdventureActivity.this.lastBullet != null)
			{
				AdventureActivity.this.adventurePosition = AdventureActivity.this.pager.getCurrentItem();
				AdventureActivity.this.lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot));
				AdventureActivity.this.lastBullet = (ImageView)AdventureActivity.this.navigation.getChildAt(AdventureActivity.this.adventurePosition);
				AdventureActivity.this.lastBullet.setImageDrawable(getResources().getDrawable(R.drawable.progress_dot_active));
			}
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
		public void onPageSelected(int position){}
	}
}
