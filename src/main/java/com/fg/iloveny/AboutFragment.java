/*
 * Builds the about screen inside MainActivity and lays a share popup over the activity's
 * container. onCreateView inflates the scrolling layout, applies the activity's fonts and binds
 * each button to an in-app web page, a store listing, the share popup, the walkthrough, a cache
 * reset or the credits screen. onActivityCreated then sets up a bare, transparent action bar and
 * reports a screen view. The popup is built lazily from the inflater saved in onCreateView, added
 * to the container once, and afterwards only faded in and out; hideSharepopup restores the action
 * bars that showing it hid, and onDestroy detaches it.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Core.Debug;
import com.fg.iloveny.Model.Cached;

/**
 * Must be hosted by MainActivity: the lifecycle methods and popup handlers cast getActivity() to
 * it and call its action bar, font and container helpers.
 */
public class AboutFragment extends Fragment {
	/** Components */
	private FrameLayout sharepopup;
	private LayoutInflater inflater;
	
	
	/** Life Cycle */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflate the layout for this fragment
		ScrollView view = (ScrollView) inflater.inflate(R.layout.fragment_about, container, false);
		
		// Kept because the popup is inflated only when first shown, long after view creation;
		// onDestroy clears it together with the popup.
		this.inflater = inflater;
		
		// Tapping the logo passes the activity's content container to Debug.OpenSettings; the tap
		// is ignored once the fragment is detached and getActivity() returns null.
		view.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainActivity activity = (MainActivity)AboutFragment.this.getActivity();
				
				if (activity != null) {
					Debug.OpenSettings(activity.getContainer());
				}
			}
		});
		
		// -> Fonts
		MainActivity activity = (MainActivity)AboutFragment.this.getActivity();
		
		((TextView)view.findViewById(R.id.about_description)).setTypeface(activity.getHelveticaLtRoman());
		
		// Every button gets the bold face and the description the roman face, both taken from the
		// hosting MainActivity, which this method assumes is attached.
		android.widget.Button about_website = (android.widget.Button)view.findViewById(R.id.about_website);
		about_website.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_reviewapp = (android.widget.Button)view.findViewById(R.id.about_reviewapp);
		about_reviewapp.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_shareapp = (android.widget.Button)view.findViewById(R.id.about_shareapp);
		about_shareapp.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_walkthrough = (android.widget.Button)view.findViewById(R.id.about_walkthrough);
		about_walkthrough.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_cache_clear = (android.widget.Button)view.findViewById(R.id.about_cache_clear);
		about_cache_clear.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_facebook = (android.widget.Button)view.findViewById(R.id.about_facebook);
		about_facebook.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_twitter = (android.widget.Button)view.findViewById(R.id.about_twitter);
		about_twitter.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_fishWildlifeApp = (android.widget.Button)view.findViewById(R.id.about_fishWildlifeApp);
		about_fishWildlifeApp.setTypeface(activity.getHelveticaLtBold());
		about_fishWildlifeApp.setVisibility(View.GONE);
				
		android.widget.Button about_parksApp = (android.widget.Button)view.findViewById(R.id.about_parksApp);
		about_parksApp.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_tasteNy = (android.widget.Button)view.findViewById(R.id.about_tasteNy);
		about_tasteNy.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_history = (android.widget.Button)view.findViewById(R.id.about_history);
		about_history.setTypeface(activity.getHelveticaLtBold());
		
		android.widget.Button about_created = (android.widget.Button)view.findViewById(R.id.about_created);
		about_created.setTypeface(activity.getHelveticaLtBold());

		about_website.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iLoveNY();
			}
		});
		about_reviewapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store listing for whatever package this app is installed as, so the id
				// comes from the running app rather than a fixed string.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
				startActivity(i);
			}
		});
		about_shareapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSharePopup();
			}
		});
		about_walkthrough.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// activity is captured when the view is built, so this handler and the cache
				// handler below call the instance that was current at that time.
				activity.getWalkthrough().show();
			}
		});
		about_cache_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resets the Cached model state first, then asks MainActivity to clear the
				// application's stored data.
				Cached.reset(activity);
				
				activity.clearApplicationData(AboutFragment.this.getActivity());
			}
		});
		about_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				facebook();
			}
		});
		about_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				twitter();
			}
		});
		about_fishWildlifeApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fishWildlifeApp();
			}
		});
		about_parksApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parksApp();
			}
		});
		about_tasteNy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebWrapperActivity.class);
				// The target is a host and path without a scheme, passed under the same extra key
				// that every in-app link in this file uses.
				i.putExtra("edu.cuny.baruch.EXTRA_URL", "taste.ny.gov");
				startActivity(i);
			}
		});
		about_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebWrapperActivity.class);
				i.putExtra("edu.cuny.baruch.EXTRA_URL", "www.iloveny.com/things-to-do/path-through-history");
				startActivity(i);
			}
		});
		about_created.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				digitalNatives();
			}
		});
		
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Actionbar
		MainActivity activity = (MainActivity)AboutFragment.this.getActivity();
		
		// Clears the title, hides all five optional action bar buttons and shows a black menu
		// control on a transparent bar with no delimiter.
		activity.actionBarSetTitle("");
		activity.actionBarShowButtons(false, false, false, false, false);
		activity.actionBarShowMenuBlack();
		activity.actionBarBackground(R.color.transparent);
		activity.actionBarHideDelimiter();
		
		// Screen tracking
		if (activity.checkForNetwork()) {
			// Sent only when the network check passes, so offline visits produce no screen view.
			activity.sendScreenView("About View", null, "About View");
		}
	}
	/**
	 * Drops this fragment's references and removes the popup view from the activity's container.
	 */
	@Override
	public void onDestroy() {
		// Only a popup that still has a parent is removed; that parent is the activity container
		// it was added to in showSharePopup.
		if ((sharepopup != null) && (sharepopup.getParent() != null)) {
			((ViewGroup)sharepopup.getParent()).removeView(sharepopup);
		}
		inflater		= null;
		sharepopup		= null;
		
		super.onDestroy();
	}
	
	
	/** Methods */
	private void iLoveNY() {
		// Each in-app link opens WebWrapperActivity with its target in the shared URL extra;
		// getActivity() supplies the context, so the fragment must still be attached.
		Intent intent = new Intent(getActivity(), WebWrapperActivity.class);
		intent.putExtra("edu.cuny.baruch.EXTRA_URL", "www.iloveny.com");
		startActivity(intent);
	}
	private void facebook() {
		Intent intent = new Intent(getActivity(), WebWrapperActivity.class);
		intent.putExtra("edu.cuny.baruch.EXTRA_URL", "www.facebook.com/iloveny");
		startActivity(intent);
	}
	private void twitter() {
		Intent intent = new Intent(getActivity(), WebWrapperActivity.class);
		intent.putExtra("edu.cuny.baruch.EXTRA_URL", "twitter.com/i_love_ny");
		startActivity(intent);
	}
	private void fishWildlifeApp() {
		// Store links use an ACTION_VIEW intent with a market: URI naming the other app's package
		// id.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.avai.amp.nyfw"));
		startActivity(i);
	}
	private void parksApp() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=gov.ny.its.nysparks"));
		startActivity(i);
	}
	private void digitalNatives() {
		startActivity(new Intent(getActivity(), CreditsActivity.class));
	}

	private void showSharePopup() {
		MainActivity activity = (MainActivity)getActivity();
		
		// Both the custom action bar layout and the platform action bar are hidden while the popup
		// shows; either may be absent, hence the null checks, and hideSharepopup brings both back.
		if (activity.findViewById(R.id.action_bar_layout) != null) {
			activity.findViewById(R.id.action_bar_layout).setVisibility(View.GONE);
		}
		if (activity.getActionBar() != null) {
			activity.getActionBar().hide();
		}
		
		// Inflated and wired only on the first call; later calls reuse the same view, which stays
		// in the container after hiding. It is inflated without a parent and attached by hand at
		// the end of this block.
		if (sharepopup == null) {
			sharepopup = (FrameLayout) inflater.inflate(R.layout.share_popup,  null);
			
			sharepopup.findViewById(R.id.share_popup_shadow).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSharepopup(true);
				}
			});
			// A no-op listener makes the panel clickable, so taps on it are consumed by the panel
			// instead of closing the popup.
			sharepopup.findViewById(R.id.share_popup_container).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {}
			});
			
			((TextView)sharepopup.findViewById(R.id.share_popup_headline)).setTypeface(activity.getHelveticaLtBold());
			
			android.widget.Button share_popup_close = (android.widget.Button)sharepopup.findViewById(R.id.share_popup_close);
			share_popup_close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSharepopup(true);
				}
			});
			
			android.widget.Button share_popup_fb = (android.widget.Button)sharepopup.findViewById(R.id.share_popup_fb);
			share_popup_fb.setTypeface(activity.getArcherSSmBook());
			android.widget.Button share_popup_tw = (android.widget.Button)sharepopup.findViewById(R.id.share_popup_tw);
			share_popup_tw.setTypeface(activity.getArcherSSmBook());
			android.widget.Button share_popup_email = (android.widget.Button)sharepopup.findViewById(R.id.share_popup_email);
			share_popup_email.setTypeface(activity.getArcherSSmBook());
			
			share_popup_fb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity activity = (MainActivity)getActivity();
					
					// Both social shares do nothing when the fragment is detached or MainActivity
					// has no socials helper.
					if ((activity != null) && (activity.getSocials() != null)) {
						activity.getSocials().shareFacebook("http://bit.ly/1difHvp",	null);
					}
				}
			});
			share_popup_tw.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MainActivity activity = (MainActivity)getActivity();
					
					if ((activity != null) && (activity.getSocials() != null)) {
						activity.getSocials().shareTwitter("#iloveny http://bit.ly/1difHvp", null, 0, 0);
					}
				}
			});
			// The email body is HTML: the about description string plus two fixed paragraphs of
			// download links, sent as text/html with a fixed subject.
			share_popup_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -> Text
					String body		= "<p>" + getString(R.string.about_description) +"</p>";
					body			+= "<p>Download the app and find the things you love.</p>";
					body			+= "<p>iPhone: <a href=\"http://bit.ly/1t9qEof\">iTunnes</a> | Android: <a href=\"http://bit.ly/1difHvp\">GooglePlay</a></p>";
					
					// -> Share
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/html");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I am exploring ILoveNY");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
					
					// Launched without a chooser, so the system resolves or asks for a handler of
					// ACTION_SEND itself.
					startActivity(shareIntent);
				}
			});
			
			// Added once, right after wiring, on top of whatever the activity's container already
			// holds.
			activity.getContainer().addView(sharepopup);
		}
		
		//start popup with a fade in animation
		sharepopup.setAlpha(0);
		sharepopup.setVisibility(View.VISIBLE);
		// Every show restarts from alpha 0 and animates to 1 over 500 ms, even if the popup was
		// already visible.
		ObjectAnimator animator = ObjectAnimator.ofFloat(sharepopup, "alpha", 1);
		animator.setDuration(500);
		// Set Focus
		animator.addListener(new Animator.AnimatorListener() {
			@Override public void onAnimationStart(Animator animation) {}
			// When the fade ends, accessibility focus moves to the headline; the null checks cover
			// the fragment being destroyed mid-animation, since onDestroy clears the field.
			@Override public void onAnimationEnd(Animator animation) {
				if (sharepopup != null) {
					TextView textView = (TextView)sharepopup.findViewById(R.id.share_popup_headline);
					
					if (textView != null) {
						textView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
					}
				}
			}
			 
			@Override public void onAnimationCancel(android.animation.Animator animation) {}
			@Override public void onAnimationRepeat(android.animation.Animator animation) {}
		});
		animator.start();
	}
	/**
	 * Does nothing if the popup was never built. With animation true it shows the platform action
	 * bar at once and fades out over 500 ms before hiding; otherwise it hides the popup and
	 * restores both bars in the same call.
	 */
	public void hideSharepopup(Boolean animation) {
		
		if (animation) {
			//dismiss the popup with a fade out animation
			if (sharepopup != null) {
				((MainActivity)getActivity()).getActionBar().show();
				
				ObjectAnimator animator = ObjectAnimator.ofFloat(sharepopup, "alpha", 0);
				animator.setDuration(500);
				animator.addListener(new Animator.AnimatorListener () {
					@Override public void onAnimationStart(android.animation.Animator animation) {}
					@Override public void onAnimationCancel(android.animation.Animator animation) {}
					@Override public void onAnimationRepeat(android.animation.Animator animation) {}
					@Override public void onAnimationEnd(android.animation.Animator animation) {
						// The view is set gone but stays attached; the custom action bar layout
						// returns, and accessibility focus goes back to the share button, found by
						// id through the activity's view tree.
						if (sharepopup != null) {
							sharepopup.setVisibility(View.GONE);
						}
						
						MainActivity activity = (MainActivity)AboutFragment.this.getActivity();
						
						if (activity != null) {
							if (activity.findViewById(R.id.action_bar_layout) != null) {
								activity.findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
							}
							
							android.widget.Button about_shareapp = (android.widget.Button)activity.findViewById(R.id.about_shareapp);
							
							if (about_shareapp != null) {
								about_shareapp.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
							}
						}
					}
				});
				animator.start();
			}
		}
		else {
			if (sharepopup != null) {
				// Unlike the animated path, no accessibility focus is moved here.
				sharepopup.setVisibility(View.GONE);
				((MainActivity)getActivity()).getActionBar().show();
				
				if (((MainActivity)getActivity()).findViewById(R.id.action_bar_layout) != null) {
					((MainActivity)getActivity()).findViewById(R.id.action_bar_layout).setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
