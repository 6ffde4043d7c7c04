/*
 * Builds a custom action bar and lets subclasses choose which buttons and which title style it
 * shows. onCreate loads the custom layout into the platform action bar and stores each of its
 * views in a field. Every other method reads those fields, so they work only after onCreate has
 * found the views. actionBarShowButtons hides most optional buttons again, so a single show method
 * called before it is undone and one called after it adds to the bar. The title methods switch
 * between three exclusive modes: plain text, an image container, and a two-line title.
 */
package com.fg.iloveny.Model;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.R;

/**
 * Action bar activity
 *
 */
public class ActionBarActivity extends CoreActivity {
    
	protected Button conciergeButton;
	protected Button metroMapButton;
	protected Button openBrowserButton;
	protected Button swipeButton;
	protected Button swipeBlackButton;
	protected Button metroButton;
	protected Button filterButton;
	protected Button cameraButton;
	protected Button listButton;
	protected Button menuButton;
	protected Button loveButton;
	protected Button startButton;
	protected LinearLayout titleDoubleLayout;
	protected ImageView titleImageCollection;
	protected ImageView titleImageCollectionLeft;
	protected LinearLayout titleImageContainer;
	protected TextView doubleTop;
	protected TextView doubleBottom;
	protected Button searchButton;
	protected Button upButton;
	protected Button infoButton;
	public TextView title;
	protected TextView titleImageText;
	protected ImageView titleImage;
	protected View delimiter;
	protected Button closeButton;
	protected Button closeButton2;
	/**
	 * When a subclass sets this to false before super.onCreate runs, the custom bar is never
	 * loaded and every view field stays null, so the other action bar methods must not be called.
	 */
	protected Boolean initActionBar = true;
	/**
	 * A negative value means the height has not been read yet. actionBarImageImageAnimate reads
	 * the height once on its first call and reuses it afterwards, so growing and shrinking always
	 * use the same full height.
	 */
	private int titleImageHeight = -1;
	
    @Override
    protected void onCreate (Bundle savedInstanceState) { 
    	
    	super.onCreate(savedInstanceState);
    	
    	// If the theme gives the activity no action bar, getActionBar returns null, this block is
    	// skipped, and the view fields stay null as well.
    	if ( initActionBar ) {
        	ActionBar actionBar = getActionBar();
        	if ( actionBar != null ) {
	            // Passing only DISPLAY_SHOW_CUSTOM turns off the home, title and logo display, so
	            // the custom layout is the only content of the bar; the setters below state the
	            // same options explicitly.
	            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); 
	            actionBar.setCustomView(R.layout.action_bar);
	            actionBar.setDisplayHomeAsUpEnabled(false);
	            actionBar.setDisplayShowTitleEnabled(false);
	            actionBar.setDisplayShowHomeEnabled(false);
	            actionBar.setDisplayUseLogoEnabled(false);
	
	            // The custom view is attached to the activity window, so findViewById on the
	            // activity also finds the views inside the bar.
	            this.upButton = (Button) this.findViewById(R.id.action_bar_up);
	            // The up button acts like the back key, through goUp.
	            this.upButton.setOnClickListener(new View.OnClickListener() {
					public void onClick (View v) {
						ActionBarActivity.this.goUp();
					}
				});
	            
	            this.menuButton = (Button) this.findViewById(R.id.action_bar_menu);
	            this.loveButton = (Button) this.findViewById(R.id.action_bar_love);
	            this.openBrowserButton = (Button) this.findViewById(R.id.action_bar_openbrowser);
	            this.title = (TextView) this.findViewById(R.id.action_bar_title);
	            this.title.setTypeface(this.getHelveticaLtBold());
	            
	            this.titleImageContainer = (LinearLayout) this.findViewById(R.id.action_bar_title_image_container);
	            this.titleImage = (ImageView) this.findViewById(R.id.action_bar_title_image);
	            this.titleImageCollection = (ImageView) this.findViewById(R.id.action_bar_title_image_collection);
	            this.titleImageText = (TextView) this.findViewById(R.id.action_bar_title_image_text);
	            this.titleImageText.setTypeface(this.getHelveticaLtBold());
	            
	            this.titleDoubleLayout = (LinearLayout) this.findViewById(R.id.action_bar_title_double);
	            this.titleImageCollectionLeft = (ImageView) this.findViewById(R.id.action_bar_title_image_collection_left);
	            this.doubleTop = (TextView) this.findViewById(R.id.action_bar_title_double_top);
	            this.doubleTop.setTypeface(this.getHelveticaLtBold());
	            
	            this.doubleBottom = (TextView) this.findViewById(R.id.action_bar_title_double_bottom);
	            this.doubleBottom.setTypeface(this.getHelveticaLtRoman());
	            
	            this.searchButton = (Button) this.findViewById(R.id.action_bar_search);
	            
	            this.conciergeButton = (Button) this.findViewById(R.id.action_bar_concierge);
	            this.metroMapButton = (Button) this.findViewById(R.id.action_bar_metro_map);
	            this.metroButton = (Button) this.findViewById(R.id.action_bar_metro);
	            this.filterButton = (Button) this.findViewById(R.id.action_bar_filter);
	            this.startButton = (Button) this.findViewById(R.id.action_bar_start);
	            this.swipeButton = (Button) this.findViewById(R.id.action_bar_swipe);
	            this.swipeBlackButton = (Button) this.findViewById(R.id.action_bar_swipe_black);
	            this.listButton = (Button) this.findViewById(R.id.action_bar_list);
	            this.cameraButton = (Button) this.findViewById(R.id.action_bar_camera);
	            this.closeButton = (Button) this.findViewById(R.id.action_bar_close);
	            this.closeButton2 = (Button) this.findViewById(R.id.action_bar_close_2);
	            this.infoButton = (Button) this.findViewById(R.id.action_bar_info);
	            this.delimiter = this.findViewById(R.id.action_bar_delimiter);
        	}
        }
    }

    
	/**
	 * Delegates to onBackPressed, so the up button gives the same result as the system back key.
	 */
	private void goUp () {
		
		this.onBackPressed();
	}
    
	/**
	 * The five flags are boxed, so passing null throws when a flag is unboxed. Each flag shows its
	 * button with its default selector or hides it. All other optional buttons are then hidden and
	 * the title image is reset. closeButton2 and the delimiter are not changed here.
	 */
	public void actionBarShowButtons (Boolean openUpActionButton, Boolean MenuButton, Boolean LoveButton, Boolean OpenBrowser, Boolean Search) {
		
		if ( openUpActionButton ) {
			this.upButton.setBackgroundResource(R.drawable.action_bar_up_selector);
			this.upButton.setVisibility(View.VISIBLE);
		} else {
			this.upButton.setVisibility(View.GONE);
		}
		
		if ( MenuButton ) {
    		this.menuButton.setBackgroundResource(R.drawable.action_bar_menu_button_selector);
    		this.menuButton.setVisibility(View.VISIBLE);
    	} else {
    		this.menuButton.setVisibility(View.GONE);
    	}
		
		if ( LoveButton ) {
			this.loveButton.setBackgroundResource(R.drawable.action_bar_love_selector);
			// The love flag toggles the button's container view rather than the button, so
			// anything else inside that container is shown or hidden along with it.
			this.findViewById(R.id.action_bar_love_container).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(R.id.action_bar_love_container).setVisibility(View.GONE);
		}
		
		if ( OpenBrowser ) {
			this.openBrowserButton.setBackgroundResource(R.drawable.action_bar_openbrowser_selector);
			this.openBrowserButton.setVisibility(View.VISIBLE);
		} else {
			this.openBrowserButton.setVisibility(View.GONE);
		}
		
		if ( Search ) {
			this.searchButton.setBackgroundResource(R.drawable.action_bar_search_selector);
			this.searchButton.setVisibility(View.VISIBLE);
		} else {
			this.searchButton.setVisibility(View.GONE);
		}
		
		this.conciergeButton.setVisibility(View.GONE);
		this.metroMapButton.setVisibility(View.GONE);
		this.metroButton.setVisibility(View.GONE);
		this.filterButton.setVisibility(View.GONE);
		this.startButton.setVisibility(View.GONE);
		this.swipeButton.setVisibility(View.GONE);
		this.swipeBlackButton.setVisibility(View.GONE);
		this.listButton.setVisibility(View.GONE);
		this.cameraButton.setVisibility(View.GONE);
		this.closeButton.setVisibility(View.GONE);
		// This makes titleImage visible and hides both collection images, which is the state
		// actionBarSetTitleImage expects, because that method does not set these visibilities
		// itself.
		this.titleImage.setVisibility(View.VISIBLE);
		this.titleImageCollection.setVisibility(View.GONE);
		this.titleImageCollectionLeft.setVisibility(View.GONE);
		this.infoButton.setVisibility(View.GONE);
		
		this.findViewById(R.id.action_bar_dummy_center).setVisibility(View.GONE);
		this.findViewById(R.id.action_bar_dummy_end).setVisibility(View.GONE);
	}
	
	/**
	 * Only changes the up button's background, so call it after actionBarShowButtons, which would
	 * otherwise put back the default selector.
	 */
	public void actionBarShowUpBlack () {
		
		this.upButton.setBackgroundResource(R.drawable.action_bar_up_black_selector);
		this.upButton.setVisibility(View.VISIBLE);
	}
	
	public void actionBarShowUpWhite () {
		
		this.upButton.setBackgroundResource(R.drawable.action_bar_up_white_selector);
		this.upButton.setVisibility(View.VISIBLE);
	}
	
	public void actionBarShowMenuBlack () {
		
		this.menuButton.setBackgroundResource(R.drawable.action_bar_menu_black_selector);
		this.menuButton.setVisibility(View.VISIBLE);
	}
	
	public void actionBarShowMenuWhite () {
		
		this.menuButton.setBackgroundResource(R.drawable.action_bar_menu_white_selector);
		this.menuButton.setVisibility(View.VISIBLE);
	}
	
	
	public void  actionBarShowConcierge () {
		
		this.conciergeButton.setVisibility(View.VISIBLE);
	}
	
	public void  actionBarShowMetroMap () {
		
		this.metroMapButton.setVisibility(View.VISIBLE);
	}
	
	public void  actionBarShowMetro () {
		
		this.metroButton.setVisibility(View.VISIBLE);
	}

	public void  actionBarShowFilter () {
		
		this.filterButton.setVisibility(View.VISIBLE);
	}
	
	public void  actionBarShowStart () {
		
		// The typeface is applied on each call rather than in onCreate, so it is set at the time
		// the button is shown.
		this.startButton.setTypeface(this.getHelveticaLtBold());
		this.startButton.setVisibility(View.VISIBLE);
	}
	
	public void  ActionBarShowSwipe () {
		
		this.swipeButton.setTypeface(this.getHelveticaLtBold());
		this.swipeButton.setVisibility(View.VISIBLE);
	}
	
	public void  ActionBarShowSwipeBlack () {
		
		this.swipeBlackButton.setTypeface(this.getHelveticaLtBold());
		this.swipeBlackButton.setVisibility(View.VISIBLE);
	}
	
	public void actionBarShowList () {
		
		this.listButton.setVisibility(View.VISIBLE);
	}
	
	public void actionBarShowCamera () {
		
		this.cameraButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * True shows closeButton2 and false shows closeButton. Only closeButton is hidden again by
	 * actionBarShowButtons.
	 */
	public void actionBarShowClose (boolean secondary) {
		
		if ( secondary ) {
			this.closeButton2.setVisibility(View.VISIBLE);
		} else {
			this.closeButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void ActionBarShowInfo () {
		
		this.infoButton.setVisibility(View.VISIBLE);
	}
	
	public Button actionBarGetOpenBrowserButton () {
		
		return this.openBrowserButton;
	}
	
	public Button actionBarGetSeachButton () {
		
		return this.searchButton;
	}
	
	/**
	 * Switches to plain-text mode by hiding the image container and the two-line layout.
	 */
	public void actionBarSetTitle (String title) {
		
		this.title.setVisibility(View.VISIBLE);
		this.titleImageContainer.setVisibility(View.GONE);
		this.titleDoubleLayout.setVisibility(View.GONE);
		
		this.title.setText(title);
	}
	
	/**
	 * Switches to image mode and shows the image without its caption. The visibility of titleImage
	 * and of the collection images is left unchanged.
	 */
	public void actionBarSetTitleImage (Integer image) {
		
		this.title.setVisibility(View.GONE);
		this.titleImageContainer.setVisibility(View.VISIBLE);
		this.titleDoubleLayout.setVisibility(View.GONE);
		
		this.titleImage.setImageResource(image);
		
		this.titleImageText.setVisibility(View.GONE);
	}
	
	/**
	 * Image mode showing the collection image in place of titleImage. Only actionBarShowButtons or
	 * a later call that sets them brings titleImage back and hides the collection image.
	 */
	public void actionBarSetTitleImageCollection (Integer image) {
		
		this.title.setVisibility(View.GONE);
		this.titleImageContainer.setVisibility(View.VISIBLE);
		this.titleDoubleLayout.setVisibility(View.GONE);
		
		this.titleImage.setVisibility(View.GONE);
		this.titleImageCollection.setVisibility(View.VISIBLE);
		this.titleImageCollection.setImageResource(image);
		
		this.titleImageText.setVisibility(View.GONE);
	}
	
	public void actionbarSetTitleImageCollectionLeft (Integer image) {
		
		this.title.setVisibility(View.GONE);
		this.titleImageContainer.setVisibility(View.VISIBLE);
		this.titleDoubleLayout.setVisibility(View.GONE);
		
		this.titleImage.setVisibility(View.GONE);
		this.titleImageCollection.setVisibility(View.GONE);
		
		this.titleImageText.setVisibility(View.GONE);
		
		this.titleImageCollectionLeft.setVisibility(View.VISIBLE);
		this.titleImageCollectionLeft.setImageResource(image);
	}
	
	/**
	 * Only sets the caption text. Its visibility is controlled by the animation and by the
	 * image-mode methods, which hide it.
	 */
	public void actionBarUpdateTitleImageText (String  text) {
		
		this.titleImageText.setText(text);
	}
	
	/**
	 * A null line keeps whatever text that line showed before, so one line can be updated alone.
	 */
	public void actionBarSetDoubleTitle (String top, String bottom) {
		
		this.title.setVisibility(View.GONE);
		this.titleImageContainer.setVisibility(View.GONE);
		this.titleDoubleLayout.setVisibility(View.VISIBLE);
		
		if ( top != null ) {
			this.doubleTop.setText(top);
		}
		if ( bottom != null ) {
			this.doubleBottom.setText(bottom);
		}
	}
	
	public void actionBarShowDelimiter () {
		
		this.delimiter.setVisibility(View.VISIBLE);
	}
	
	public void actionBarHideDelimiter () {
		
		this.delimiter.setVisibility(View.GONE);
	}
	
	public void actionBarBackground (Integer image) {
		
		findViewById(R.id.action_bar_layout).setBackgroundResource(image);
	}
	
	/**
	 * Each argument is a color resource id. Zero is never a valid resource id, so it means leave
	 * that text's color unchanged.
	 */
	public void actionBarSetTitleColors (int title, int top, int bottom) {
		
		if ( title != 0 ) {
			this.title.setTextColor(getResources().getColor(title));
		}
		
		if ( top != 0 ) {
			this.doubleTop.setTextColor(getResources().getColor(top));
		}
		
		if ( bottom != 0 ) {
			this.doubleBottom.setTextColor(getResources().getColor(bottom));
		}
	}
	
	/**
	 * Replaces the concierge and search click listeners with empty ones. The buttons stay
	 * clickable, but handlers attached earlier no longer run.
	 */
	public void actionBarResetActions () {
		
		this.conciergeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		this.searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * Animates titleImage's height over 500 ms between half and full height. For example, with a
	 * measured height of 120 px, increase goes from 60 to 120 and hides the caption at the end,
	 * and decrease goes from 120 to 60 and shows the caption at once.
	 */
	public void actionBarImageImageAnimate (boolean increase) {
		
		// getHeight returns the laid-out height, so the first call must come after layout for the
		// stored full height to be meaningful.
		if ( this.titleImageHeight < 0 ) {
			this.titleImageHeight = this.titleImage.getHeight();
		}
		
		if ( increase ) {
			
			ValueAnimator anim = ValueAnimator.ofInt(this.titleImageHeight / 2, this.titleImageHeight);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
			    public void onAnimationUpdate(ValueAnimator valueAnimator) {
			    	
			    	if ( titleImage != null ) {
			    		final int val = (Integer) valueAnimator.getAnimatedValue();
			    		// The height is changed through the layout params on each frame. The cast
			    		// needs titleImage's parent to supply LinearLayout params; otherwise it
			    		// throws ClassCastException.
			    		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleImage.getLayoutParams();
			    		layoutParams.height = val;
			    		titleImage.setLayoutParams(layoutParams);
			    	}
			    }
			});
			anim.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					
					// The caption is hidden only after the image has grown back, so it stays
					// visible while the animation runs.
					if ( titleImageText != null ) {
						titleImageText.setVisibility(View.GONE);
					}
					
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			anim.setDuration(500);
			anim.start();
			
		} else {
			
			ValueAnimator anim = ValueAnimator.ofInt(this.titleImageHeight, this.titleImageHeight / 2);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			    @Override
			    public void onAnimationUpdate(ValueAnimator valueAnimator) {
			    	
			    	if ( titleImage != null ) {
			    		final int val = (Integer) valueAnimator.getAnimatedValue();
			    		final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleImage.getLayoutParams();
			    		layoutParams.height = val;
			    		titleImage.setLayoutParams(layoutParams);
			    	}
			    }
			});
			anim.setDuration(500);
			anim.start();
			
			// Unlike hiding on grow, showing on shrink happens at once, while the animation is
			// still running.
			this.titleImageText.setVisibility(View.VISIBLE);
		}
		
	}
}
