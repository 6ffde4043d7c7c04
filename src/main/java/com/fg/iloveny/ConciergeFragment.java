/*
 * Runs a questionnaire screen. Questions come from the concierge web service, are sorted by
 * position and are shown one at a time in a single reused layout with up to six answer buttons.
 * The chosen answers then build a query whose results appear as tiles paired two per row. A
 * background thread loads the questions, and setQuestion moves the view work onto the UI thread. A
 * pressed answer plays a press animation and a frame animation, then answer() picks the next
 * question from parent_id/parent_values branching and slides a cover layout over container1 before
 * setQuestion redraws it. ids, answers and answersText are parallel per-step lists that the
 * navigation chips index into, and currentAnimation is one step counter shared by several animator
 * listeners, so every new animation sequence must reset it first.
 */
package com.fg.iloveny;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.Model.AdvancedAnimationDrawable;
import com.fg.iloveny.Model.CoreActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;
import com.fg.iloveny.Model.IAdvancedAnimationDrawableCallback;
import com.fg.iloveny.Model.TileAdapter;
import com.fg.iloveny.Model.TileItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the drawable callback so that the answer frame animation can hand control back
 * through animationDrawableFinished.
 */
public class ConciergeFragment extends Fragment implements IAdvancedAnimationDrawableCallback {
	
	private FrameLayout rootView;
	/**
	 * Holds conciergeView, the live question page, while container2 is a temporary layer that
	 * slides over or away from it during transitions and also holds the results listing.
	 */
	private FrameLayout container1;
	private FrameLayout container2;
	/**
	 * Set only while the results listing is built; navigateQuestion and
	 * NavigateQuestionAnimatorListener use it to tell leaving the results apart from stepping back
	 * between questions.
	 */
	private View listingView;
	private FrameLayout conciergeView;
	private TileAdapter adapter;
	private LayoutInflater inflater;
	private TextView title;
	private ImageView heartView;
	private TextView question;
	private Button answer1;
	private TextView answer1Text;
	private Button answer2;
	private TextView answer2Text;
	private Button answer3;
	private TextView answer3Text;
	private Button answer4;
	private TextView answer4Text;
	private Button answer5;
	private TextView answer5Text;
	private Button answer6;
	private TextView answer6Text;
	
	/**
	 * Stays null until the first successful load and is then sorted by position;
	 * LoadQuestionsRunnable fetches only while it is null.
	 */
	private List<JSONObject> questions;
	/**
	 * Index into questions of the question on screen; it reaches questions.size() once the last
	 * reachable question is answered, and that sends setQuestion to showResults.
	 */
	private int currentQuestion = 0;
	/**
	 * Zero means no region was found for the current location, which adds skipdistance=true to
	 * both the questions request and the results request.
	 */
	private int regionId = 0;
	/**
	 * Parallel per-step lists: entry i of ids is the question shown at step i, answers holds its
	 * chosen key and answersText its label, and navigation chip i points back into all three.
	 */
	private List<String> ids;
	private List<String> answers;
	private List<String> answersText;
	/**
	 * Created once and reused, so the "end" message removes the same tile instance that "start"
	 * added.
	 */
	private TileItem loadingItem = null;
	
	/**
	 * Keeps accessibility focus from jumping to the question text when the first question appears.
	 */
	private Boolean firstLoad = true;
	
	/**
	 * Shared step counter: AnimationsAnimatorListener and AnswerButtonAnimatorListener each branch
	 * on it and increment it when an animation ends.
	 */
	private int currentAnimation = 0;
    private AdvancedAnimationDrawable animationDrawable = null;
    /**
     * Number of answer slots that setQuestion filled, which is how many slots the pop-in step
     * animates.
     */
    private int animateAnswers = 0;
    private AdvancedAnimationDrawable answerAnimationDrawable = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        rootView = (FrameLayout) inflater.inflate(R.layout.fragment_concierge, container, false);
        container1 = (FrameLayout) rootView.findViewById(R.id.concierge_container_1);
        container2 = (FrameLayout) rootView.findViewById(R.id.concierge_container_2);
        // Inflated without a parent and attached to container1 by hand; the same view is refilled
        // for every question instead of inflating a new one.
        conciergeView = (FrameLayout) inflater.inflate(R.layout.concierge, null);
        container1.addView(conciergeView);
        
        MainActivity mainActivity = (MainActivity)getActivity();
        // Records a true flag under the concierge walkthrough tooltip key whenever this screen is
        // created.
        mainActivity.saveToPreferencesBoolean(true , "PREFERENCES_WALKTROUGH_TOOLTIP_METROCONCIERGE");
        
        this.inflater = inflater;
        
        title = (TextView)conciergeView.findViewById(R.id.concierge_title);
        title.setTypeface(mainActivity.getHelveticaLtBold());
        
        heartView = (ImageView)conciergeView.findViewById(R.id.concierge_heart);
        
        question = (TextView)conciergeView.findViewById(R.id.concierge_question);
        question.setTypeface(mainActivity.getHelveticaLtBold());
        
        answer1 = (Button)conciergeView.findViewById(R.id.concierge_answer1);
        answer1Text = (TextView)conciergeView.findViewById(R.id.concierge_answer1_text);
        answer1Text.setTypeface(mainActivity.getHelveticaLtBold());
        // All six buttons route to answerAnimation; the clicked view is the Button whose tag
        // setQuestion fills with the answer key.
        answer1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        answer2 = (Button)conciergeView.findViewById(R.id.concierge_answer2);
        answer2Text = (TextView)conciergeView.findViewById(R.id.concierge_answer2_text);
        answer2Text.setTypeface(mainActivity.getHelveticaLtBold());
        answer2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        answer3 = (Button)conciergeView.findViewById(R.id.concierge_answer3);
        answer3Text = (TextView)conciergeView.findViewById(R.id.concierge_answer3_text);
        answer3Text.setTypeface(mainActivity.getHelveticaLtBold());
        answer3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        answer4 = (Button)conciergeView.findViewById(R.id.concierge_answer4);
        answer4Text = (TextView)conciergeView.findViewById(R.id.concierge_answer4_text);
        answer4Text.setTypeface(mainActivity.getHelveticaLtBold());
        answer4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        answer5 = (Button)conciergeView.findViewById(R.id.concierge_answer5);
        answer5Text = (TextView)conciergeView.findViewById(R.id.concierge_answer5_text);
        answer5Text.setTypeface(mainActivity.getHelveticaLtBold());
        answer5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        answer6 = (Button)conciergeView.findViewById(R.id.concierge_answer6);
        answer6Text = (TextView)conciergeView.findViewById(R.id.concierge_answer6_text);
        answer6Text.setTypeface(mainActivity.getHelveticaLtBold());
        answer6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				answerAnimation(v);
			}
		});
        
        // Created empty here; answer() appends to them and navigateQuestion replaces them with
        // truncated copies.
        ids = new ArrayList<String>();
        answers = new ArrayList<String>();
        answersText = new ArrayList<String>();
        
        return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	MainActivity mainActivity = (MainActivity)getActivity();
    	
    	mainActivity.actionBarSetTitle("");
    	mainActivity.actionBarShowButtons(false, false, false, false, false);
    	mainActivity.actionBarShowMenuWhite();
    	mainActivity.actionBarBackground(R.color.transparent);
    	mainActivity.actionBarHideDelimiter();
    	
    	// The screen view is reported only when a network connection is present.
    	if (mainActivity.checkForNetwork()) {
    		mainActivity.sendScreenView("Concierge View", null , "Concierge View");
    	}
    	
    	// Questions are fetched off the UI thread at minimum priority; the runnable touches views
    	// only through setQuestion's runOnUiThread.
    	Thread thread = new Thread(new LoadQuestionsRunnable());
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private class LoadQuestionsRunnable implements Runnable {
		@Override
		public void run() {
			
			// getActivity returns null if the fragment was detached before the thread ran, and in
			// that case nothing is loaded and no progress bar is shown.
			MainActivity mainActivity = (MainActivity)getActivity();
			
			if (mainActivity != null) {
				mainActivity.addProgressBar(true, rootView);
				
				// Fetches only once per fragment instance, so a later call leaves the loaded list
				// untouched.
				if (questions == null) {
					if (mainActivity.checkForNetworkWithAlert(false)) {
			    		
						regionId = mainActivity.geocodeCurrentLocationToRegionId().regionId;
						String requestUrl = "concierge";
						
						// With no region, the request becomes "concierge?skipdistance=true".
						if (regionId == 0) {
							requestUrl = (new StringBuilder("concierge"))
										 .append("?skipdistance=true")
										 .toString();
						}	
			    		
			    		try {
			    			// If the response lacks a questions array, getJSONArray throws before
			    			// questions is assigned, so questions stays null and the catch below
			    			// only logs.
			    			JSONObject jObject = mainActivity.performRequestToWebserviceOnThread(requestUrl, true);
							JSONArray jArray = jObject.getJSONArray("questions");
							
							questions = new ArrayList<JSONObject>();
							
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json = jArray.getJSONObject(i);
								questions.add(json);
							}
							
							// Orders questions by their position field ascending, so positions 3,
							// 1, 2 become 1, 2, 3; a question without a position is logged and
							// compared as equal.
							Collections.sort(questions, new Comparator<JSONObject>() {

								@Override
								public int compare(JSONObject o1, JSONObject o2) {
									try {
									 int position1 = o1.getInt("position");
									 int position2 = o2.getInt("position");
									 
									 if (position1 < position2) {
										 return -1;
									 } else if (position1 > position2) {
										 return 1;
									 } else {
										 return 0;
									 }
									} catch(Exception e) {
										Log.e("iloveny", Log.getStackTraceString(e));
									}
									
									return 0;
								}
							});
							
							// Each drawable load has its own catch, including OutOfMemoryError, so
							// a failed load leaves its field null and the questions still show;
							// the null checks in prepareForAnimationsStart and answerAnimation
							// then skip that animation.
							try {
								animationDrawable = new AdvancedAnimationDrawable();
			                    animationDrawable.initAnimation(ConciergeFragment.this.getActivity(), "big_heart_floating_", 0, 35, 5, 1600, null);
			                    animationDrawable.setOneShot(true);
			                } catch(Exception e) {
								Log.e("iloveny", Log.getStackTraceString(e));
			                } catch(OutOfMemoryError eOOM) {
								Log.e("iloveny", Log.getStackTraceString(eOOM));
			                }
							
							try {
								// Built in a local first so that answerAnimationDrawable is
								// assigned only after initAnimation and setOneShot both succeed.
								AdvancedAnimationDrawable drawable = new AdvancedAnimationDrawable();
								drawable.initAnimation(ConciergeFragment.this.getActivity(), "home_screen_tittle_heart_floating_", 0, 41, 5, 1870, null);
								drawable.setOneShot(true);
								answerAnimationDrawable = drawable;
			                } catch(Exception e) {
								Log.e("iloveny", Log.getStackTraceString(e));
			            	} catch(OutOfMemoryError eOOM) {
								Log.e("iloveny", Log.getStackTraceString(eOOM));
			                }
			                
							setQuestion();
			    		} catch (Exception e) {
							Log.e("iloveny", Log.getStackTraceString(e));
			    		}
			    	}
				}
				
				// Runs whether or not loading succeeded, because every exception in the block
				// above is caught.
				mainActivity.removeProgressBar();
			}
		}	
	}
	
	/**
	 * May be called from the loader thread or the UI thread; the bounds check runs on the caller's
	 * thread, while all view work is posted through runOnUiThread.
	 */
	private void setQuestion() {
		if (currentQuestion < questions.size()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
				
					ImageView background1 = (ImageView) rootView.findViewById(R.id.concierge_background_1);
					ImageView background2 = (ImageView) rootView.findViewById(R.id.concierge_background_2);
					
					// Backgrounds alternate with the number of answers given: none or two answers
					// show background1, and one or three show background2.
					switch (answers.size() % 2) {
					case 0:				
						background1.setVisibility(View.VISIBLE);
						background2.setVisibility(View.GONE);
						break;
					case 1:
						background1.setVisibility(View.GONE);
						background2.setVisibility(View.VISIBLE);
						break;
					}
	        		
					MainActivity mainActivity = (MainActivity)getActivity();
					
					// On the first question the title and heart are made INVISIBLE rather than
					// GONE so they keep their space until prepareForAnimationsStart slides them
					// in; the chip strip is hidden because there are no answers yet.
					if (currentQuestion == 0) {
						title.setVisibility(View.INVISIBLE);
						heartView.setVisibility(View.INVISIBLE);
						
						if (mainActivity.findViewById(R.id.concierge_navigation) != null) {
							mainActivity.findViewById(R.id.concierge_navigation).setVisibility(View.GONE);
						}
					} else {
						// Later questions collapse the title and heart and show the strip of
						// previous answers.
						title.setVisibility(View.GONE);
						heartView.setVisibility(View.GONE);
						
						if (mainActivity.findViewById(R.id.concierge_navigation) != null) {
							mainActivity.findViewById(R.id.concierge_navigation).setVisibility(View.VISIBLE);
						}

					}
        	
					JSONObject json = questions.get(currentQuestion);
					String id = json.getString("id");
					
					// The id is appended every time a question is shown, which keeps ids aligned
					// with answers; navigateQuestion trims both when stepping back.
					ids.add(id);
					
					JSONArray jArray = json.getJSONArray("values");
					question.setText(json.getString("question"));
					
					if (firstLoad) {
						firstLoad = false;
					} else {
						// 64 = accessibility focus
						question.performAccessibilityAction(64, null);
					}
	                
					// Hidden until the post below runs after layout, so the entry animation starts
					// from a measured position.
					question.setVisibility(View.INVISIBLE);
					
					// Each slot that fills raises this to its 1-based index; with three values
					// that all have key and value it ends at 3, slots 4 to 6 throw on
					// getJSONObject and get blank text, and values beyond six are ignored.
					animateAnswers = 0;
					
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(0);
				
						// The tag carries the answer key that answer() records, and the content
						// description lets screen readers read the label on the button.
						answer1.setTag(jsonAnswer.getString("key"));
						answer1.setContentDescription(jsonAnswer.getString("value"));
						answer1Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer1.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 1;
					} catch (Exception e) {
						
						answer1Text.setText("");
						((FrameLayout)answer1.getParent()).setVisibility(View.INVISIBLE);
					}
				
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(1);
			
						answer2.setTag(jsonAnswer.getString("key"));
						answer2.setContentDescription(jsonAnswer.getString("value"));
						answer2Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer2.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 2;
					} catch (Exception e) {
				
						answer2Text.setText("");
						((FrameLayout)answer2.getParent()).setVisibility(View.INVISIBLE);
					}
				
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(2);
			
						answer3.setTag(jsonAnswer.getString("key"));
						answer3.setContentDescription(jsonAnswer.getString("value"));
						answer3Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer3.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 3;
					} catch (Exception e) {
						answer3Text.setText("");
						((FrameLayout)answer3.getParent()).setVisibility(View.INVISIBLE);
					}
					
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(3);
			
						answer4.setTag(jsonAnswer.getString("key"));
						answer4.setContentDescription(jsonAnswer.getString("value"));
						answer4Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer4.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 4;
					} catch (Exception e) {
				
						answer4Text.setText("");
						((FrameLayout)answer4.getParent()).setVisibility(View.INVISIBLE);
					}
			
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(4);
			
						answer5.setTag(jsonAnswer.getString("key"));
						answer5.setContentDescription(jsonAnswer.getString("value"));
						answer5Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer5.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 5;
					} catch (Exception e) {
				
						answer5Text.setText("");
						((FrameLayout)answer5.getParent()).setVisibility(View.INVISIBLE);
					}
			
					try {
						JSONObject jsonAnswer = jArray.getJSONObject(5);
			
						answer6.setTag(jsonAnswer.getString("key"));
						answer6.setContentDescription(jsonAnswer.getString("value"));
						answer6Text.setText(jsonAnswer.getString("value"));
						((FrameLayout)answer6.getParent()).setVisibility(View.INVISIBLE);
						animateAnswers = 6;
					} catch (Exception e) {
						answer6Text.setText("");
						((FrameLayout)answer6.getParent()).setVisibility(View.INVISIBLE);
					}
					
					// Posting to the question view defers the start until after the next layout
					// pass, so getHeight in prepareForAnimationsStart returns the real height.
					question.post(new Runnable() {
						
						@Override
						public void run() {
							prepareForAnimationsStart(true);
						}
					});
				} catch(Exception e) {
					Log.e("iloveny", e.toString());
				}
				}
			});
		} else {
			// Reached when answer() moved the index past the last question.
			showResults();
		}
	}
	
	/**
	 * With heartAlignment false it only resets positions and visibility without starting any
	 * animation; navigateQuestion uses that under a covering layer and later calls setQuestion,
	 * which runs this again with true.
	 */
	private void prepareForAnimationsStart(boolean heartAlignment) {
		currentAnimation = 0;
		
		question.setVisibility(View.VISIBLE);
		// Moves the question down by its own height so the animations below can slide it up to Y
		// 0.
		question.setY(question.getHeight());
		
		((FrameLayout)answer1.getParent()).setVisibility(View.INVISIBLE);
		((FrameLayout)answer2.getParent()).setVisibility(View.INVISIBLE);
		((FrameLayout)answer3.getParent()).setVisibility(View.INVISIBLE);
		((FrameLayout)answer4.getParent()).setVisibility(View.INVISIBLE);
		((FrameLayout)answer5.getParent()).setVisibility(View.INVISIBLE);
		((FrameLayout)answer6.getParent()).setVisibility(View.INVISIBLE);
		
		// The first question chains three steps: the title slides up, its end slides the question
		// up, and that end pops in the answers; the title animation starts with currentAnimation
		// 0.
		if (currentQuestion == 0) {
			title.setVisibility(View.VISIBLE);
			((LinearLayout)title.getParent()).setVisibility(View.VISIBLE);
			title.setY(title.getHeight());
			
			if (heartAlignment) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(title, "Y", new float[] {0f});
			    anim.addListener(new AnimationsAnimatorListener());
			    anim.setDuration(500);
			    anim.start();
	    
			    heartView.setVisibility(View.VISIBLE);

	            // Stopping before reassigning makes the one-shot drawable replay from its first
	            // frame each time.
	            if (animationDrawable != null) {
	            	animationDrawable.stop();
	            	heartView.setBackground(animationDrawable);
	            	animationDrawable.start();
	            }
			} else {
				heartView.setVisibility(View.GONE);
			}
		} else {
			((LinearLayout)title.getParent()).setVisibility(View.GONE);
			
			// Clearing the background releases the heart drawable while the heart is hidden.
			heartView.setBackground(null);
			heartView.setVisibility(View.GONE);
			
			if (heartAlignment) {
				// Starting at 1 makes AnimationsAnimatorListener skip the question slide and go
				// straight to popping in the answers when this slide ends.
				currentAnimation = 1;
			
				ObjectAnimator anim = ObjectAnimator.ofFloat(question, "Y", new float[] {0f});
				anim.addListener(new AnimationsAnimatorListener());
				anim.setDuration(500);
				anim.start();
			}
		}
	}
	
	/**
	 * Step 0 slides the question up and hands over to a new instance of this listener, and step 1
	 * pops the answers in one after another; currentAnimation rises after each end, so any later
	 * end does nothing.
	 */
	private class AnimationsAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animator) { }

		@Override
		public void onAnimationEnd(Animator animator) {
			try {
			switch (currentAnimation) {
			case 0:
				ObjectAnimator anim = ObjectAnimator.ofFloat(question, "Y", new float[] {0f});
				anim.addListener(new AnimationsAnimatorListener());
				anim.setDuration(500);
				anim.start(); 
				break;
			case 1:
				// Each task is scheduled with the delay set on the previous loop pass; for four
				// answers the delays come out as 0, 0, 80 and 160 ms.
				long seed = 0;
				
				for (int i = 0; i < animateAnswers; i++) {
					View frameLayout = null;
					
					switch (i) {
					case 0:
						frameLayout = (FrameLayout)answer1.getParent();
						break;
					case 1:
						frameLayout = (FrameLayout)answer2.getParent();
						break;
					case 2:
						frameLayout = (FrameLayout)answer3.getParent();
						break;
					case 3:
						frameLayout = (FrameLayout)answer4.getParent();
						break;
					case 4:
						frameLayout = (FrameLayout)answer5.getParent();
						break;
					case 5:
						frameLayout = (FrameLayout)answer6.getParent();
						break;
					}
				
					if (frameLayout != null) {
						// Collapsed to zero scale before scheduling so each answer grows from
						// nothing when its task runs.
						frameLayout.setScaleX(0);
						frameLayout.setScaleY(0);
				
						CoreActivity.scheduleOnce(new AnimationTimerTask(frameLayout, i == animateAnswers - 1), seed);
					}
					
					seed = i * 80L;
				}
    
			 	break;
			}
	
			 // Also rises after step 1, so a further end on this listener falls through the
			 // switch.
			 currentAnimation++; 
			} catch(Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}

		@Override
		public void onAnimationCancel(Animator animator) { }

		@Override
		public void onAnimationRepeat(Animator animator) { }
		
	}
	
	/**
	 * Builds a scale-up animator pair for one answer frame and passes it to the main looper, where
	 * the view is made visible and both animators are started.
	 */
	private class AnimationTimerTask extends TimerTask {
		
		private View view;
		private Handler uiHandler;
		private boolean isLast = false;
		
		AnimationTimerTask(View view, boolean isLast) {
			this.view = view;
			this.isLast = isLast;
			
			// Bound to the main looper when the task is created, so messages are handled on the UI
			// thread whichever thread runs the task.
			uiHandler = new Handler(Looper.getMainLooper()) {
				
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					
					Task task = (Task)msg.obj;
					// The frame is shown at zero scale and then grows to 1.1, and the listener on
					// the scaleY animator settles it back to 1.
					task.view.setVisibility(View.VISIBLE);
					task.view.setScaleX(0);
					task.view.setScaleY(0);
					task.animator.start();
					task.animator2.start();
				}
			};
		}
		
		private class Task {
			
			private View view;
			private boolean isLast = false;
			private ObjectAnimator animator;
			private ObjectAnimator animator2;
			
			Task(View view, boolean isLast, ObjectAnimator animator, ObjectAnimator animator2) {
				this.view = view;
				this.isLast = isLast;
				this.animator = animator;
				this.animator2 = animator2;
			}
		}

		@Override
		public void run() {
			// Only the scaleY animator gets a listener; both animators last 200 ms, so its end
			// marks the end of the pair.
			ObjectAnimator anim = ObjectAnimator.ofFloat(this.view, "scaleX", new float[] {1.1f});
			anim.setDuration(200);
		
		    ObjectAnimator anim2 = ObjectAnimator.ofFloat(this.view, "scaleY", new float[] {1.1f});
		    anim2.addListener(new AnimationTimerTaskAnimatorListener(this.view, isLast));
		    anim2.setDuration(200);
		    
		    Message message = new Message();
			message.obj = new Task(this.view, isLast, anim, anim2); 
			
			uiHandler.sendMessage(message); 
		}
	}
	
	/**
	 * Eases a frame from its 1.1 overshoot back to scale 1 over 350 ms; the instance chained for
	 * that second stage has a null view, so its own end is a no-op and the chain stops after two
	 * stages.
	 */
	private class AnimationTimerTaskAnimatorListener implements Animator.AnimatorListener { 
		
		private View view;
		private boolean isLast = false;
		
		AnimationTimerTaskAnimatorListener(View view, boolean isLast) {
			this.view = view;
			this.isLast = isLast;
		}

		@Override
		public void onAnimationStart(Animator animation) { }

		@Override
		public void onAnimationEnd(Animator animation) {
			if (this.view != null) {
				ObjectAnimator anim = ObjectAnimator.ofFloat(this.view, "scaleX", new float[] {1f});
				anim.setDuration(350);
				anim.start();
				
				anim = ObjectAnimator.ofFloat(this.view, "scaleY", new float[] {1f});
				anim.addListener(new AnimationTimerTaskAnimatorListener(null, this.isLast));
				anim.setDuration(350);
				anim.start();
			}	
		}

		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { }
		
	}

	/**
	 * Plays the press feedback on the answer's parent frame and starts the frame animation whose
	 * callback records the answer; currentAnimation is reset to 0 because
	 * AnswerButtonAnimatorListener branches on it.
	 */
	private void answerAnimation(View view) {
		FrameLayout parent = (FrameLayout)view.getParent();
		
		currentAnimation = 0;
        
		// Press sequence on the frame: scale to 0.85 over 200 ms, then 1.1 over 150 ms, then 1
		// over 300 ms, 650 ms in all.
		ObjectAnimator anim = ObjectAnimator.ofFloat(parent, "scaleX", new float[] {0.85f});
	    anim.setDuration(200); 
	    anim.start(); 
	    
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(parent, "scaleY", new float[] {0.85f});
	    anim2.addListener(new AnswerButtonAnimatorListener(view));
	    anim2.setDuration(200);  
	    anim2.start();
	    
	    // The overlay and the animation view are looked up inside the same frame as the pressed
	    // button, so each answer slot has its own pair.
	    View animationOverlay = parent.findViewById(R.id.concierge_answer_animation_overlay);
	    animationOverlay.setVisibility(View.VISIBLE);
        View animation = parent.findViewById(R.id.concierge_answer_animation);
        animation.setVisibility(View.VISIBLE);
        
		// The drawable is registered with this fragment and the pressed button before it is
		// restarted from its first frame.
		if (answerAnimationDrawable != null) {
			answerAnimationDrawable.addCallbackAndView(this, view);
			answerAnimationDrawable.stop();
	        animation.setBackground(answerAnimationDrawable);
	        answerAnimationDrawable.start();
		}
	}
	
	@Override
	public boolean animationDrawableFinished(AdvancedAnimationDrawable animationDrawable, View view) {
		// Expects the answer button as the view: it hides that slot's overlay and animation, drops
		// the drawable from the view and records the answer; this is the only place in the class
		// that calls answer().
		FrameLayout parent = (FrameLayout)view.getParent();
		
		View animationOverlay = parent.findViewById(R.id.concierge_answer_animation_overlay);
	    animationOverlay.setVisibility(View.GONE);
		View animation = parent.findViewById(R.id.concierge_answer_animation);
    	animation.setVisibility(View.GONE);
    	animation.setBackground(null);
		
		answer(view);
		
		return true;
	}
	 
	/**
	 * Step 0 overshoots the frame to 1.1 and chains a new instance of itself, step 1 settles the
	 * frame to 1 with no listener, and later steps do nothing.
	 */
	private class AnswerButtonAnimatorListener implements Animator.AnimatorListener {
		
		private View view;
		
		AnswerButtonAnimatorListener(View view) {
			this.view = view;
		}
		
		@Override
		public void onAnimationStart(Animator animation) { }
		
		@Override
		public void onAnimationEnd(Animator animation) {
			
			switch (currentAnimation) {
			case 0:
				ObjectAnimator anim = ObjectAnimator.ofFloat(((FrameLayout)view.getParent()), "scaleX", new float[] {1.1f});
				anim.setDuration(150); 
			    anim.start();
			    
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(((FrameLayout)view.getParent()), "scaleY", new float[] {1.1f});
				anim2.addListener(new AnswerButtonAnimatorListener(view));
				anim2.setDuration(150); 
			    anim2.start();
				break;
			case 1:
				ObjectAnimator anim3 = ObjectAnimator.ofFloat(((FrameLayout)view.getParent()), "scaleX", new float[] {1f});
				anim3.setDuration(300); 
			    anim3.start();
			    
				ObjectAnimator anim4 = ObjectAnimator.ofFloat(((FrameLayout)view.getParent()), "scaleY", new float[] {1f});
				anim4.setDuration(300); 
			    anim4.start();
				break;
			default:
				break;	
			}

			currentAnimation++;
		}
		
		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { }
	}
	
	/**
	 * Records the pressed answer, chooses the next question by branching rules and either slides
	 * in a cover page for it or falls through to setQuestion, which shows the results once the
	 * index is past the end.
	 */
	private void answer(View view) {
   	 	try {
	
   	 	// The tag is the answer key that setQuestion stored on the button.
   	 	String tag = view.getTag().toString();
   	 	answers.add(tag);
   	 	// Relies on the answer label being the third child of the button's parent frame.
   	 	answersText.add(((TextView)((FrameLayout)view.getParent()).getChildAt(2)).getText().toString());
	
   	 	JSONObject question = questions.get(currentQuestion);
	
   	 	String id = question.getString("id");
   	 	boolean match = false;
   	 	int originalQuestion = currentQuestion;
   	 	int parentId = 0;
	
   	 	// Scans forward from the current question: the first child of this question whose
   	 	// parent_values contains the chosen key wins, otherwise the first root question with
   	 	// parent_id 0, and children of other questions are skipped. For example, with q0 (id 1),
   	 	// q1 (parent 1, values ["a"]) and q2 (parent 0), answer "a" goes to q1 and answer "b" goes
   	 	// to q2.
   	 	for (int i = currentQuestion + 1; i < questions.size(); i++) {
   	 		JSONObject json = questions.get(i);
   	 		parentId = json.getInt("parent_id");
	
   	 		// Compares the numeric form of this question's id with parent_id; every later question
   	 		// needs a parent_id, because getInt throws otherwise.
   	 		if (Integer.valueOf(id).equals(parentId) == true) {
   	 			// Only a non-empty JSONArray of parent_values can match; a child whose
   	 			// parent_values is absent or of another type is skipped.
   	 			if (json.has("parent_values")) {
   	 				if (json.get("parent_values") instanceof JSONArray) {
   	 					JSONArray jArray = json.getJSONArray("parent_values");
   	 					if (jArray.length() > 0) {
   	 						for (int g = 0; g < jArray.length(); g++) {
   	 							if (jArray.getString(g).equals(tag)) {
   	 								currentQuestion = i;
   	 								match = true;
   	 								break;
   	 							}
   	 						}
	
   	 						if (match) {
   	 							break;
   	 						}
   	 					}
   	 				}
   	 			} 
   	 		} else if (parentId == 0) {
   	 			currentQuestion = i;
   	 			break;
   	 		}
   	 	}
	
   	 	// When nothing matched, for example when only non-matching children remain, it steps to
   	 	// the next index; at the last question that makes the index equal to size, which leads to
   	 	// the results.
   	 	if (originalQuestion == currentQuestion) {
   	 		currentQuestion++;
   	 	}
	
   	 	if (currentQuestion < questions.size()) {
   	 		FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.concierge, null);
   	 		ImageView background1 = (ImageView) frameLayout.findViewById(R.id.concierge_background_1);
   	 		ImageView background2 = (ImageView) frameLayout.findViewById(R.id.concierge_background_2);
   		
   	 		// Parity of the new answer count, matching the background that setQuestion will choose
   	 		// for the next question.
   	 		switch (answers.size() % 2) {
   	 		case 0:				
   	 			background1.setVisibility(View.VISIBLE);
   	 			background2.setVisibility(View.GONE);
   	 			break;
   	 		case 1:
   	 			background1.setVisibility(View.GONE);
   	 			background2.setVisibility(View.VISIBLE);
   	 			break;
   	 		}
	
   	 		// Places the cover one width to the right, off screen, before it slides to X 0 over
   	 		// the current page.
   	 		container2.setX(container2.getWidth());
   	 		container2.addView(frameLayout);
	
	
   	 		// The strip is shown because at least one answer now exists.
   	 		if (frameLayout.findViewById(R.id.concierge_navigation) != null) {
   	 			frameLayout.findViewById(R.id.concierge_navigation).setVisibility(View.VISIBLE);
   	 		}
            
   	 		addListingAnswers(frameLayout, false);
   	 		container2.bringToFront();
	
   	 		// When the slide ends, AnswerAnimatorListener swaps the real page underneath and
   	 		// removes this cover.
   	 		ObjectAnimator anim = ObjectAnimator.ofFloat(container2, "X", new float[] {0f});
   	 		anim.addListener(new AnswerAnimatorListener());
   	 		anim.setDuration(500);
   	 		anim.start();
   	 	} else {
   	 		setQuestion();
   	 	}
		} catch (Exception e) {
	    	Log.e("iloveny", Log.getStackTraceString(e));
	   	}
	}
	
	private class AnswerAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) { }

		@Override
		public void onAnimationEnd(Animator animation) {
			// Existing chips are cleared first because addListingAnswers only appends; then the
			// cover is removed to reveal conciergeView, and setQuestion refills it with the next
			// question.
			if (conciergeView.findViewById(R.id.concierge_navigation) != null) {
				((LinearLayout)conciergeView.findViewById(R.id.concierge_navigation)).removeAllViews();
			}
			addListingAnswers(conciergeView , false);
			container2.removeAllViews();
			setQuestion();
		}

		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { }
		
	}
	
	/**
	 * Does nothing when the network check fails, so the last question stays on screen.
	 */
	private void showResults() {
		MainActivity mainActivity = (MainActivity)getActivity();
		
		if (mainActivity.checkForNetworkWithAlert(false)) {
			mainActivity.runOnUiThread(new Runnable() {
		
				@Override
				public void run() {
					MainActivity mainActivity = (MainActivity)getActivity();
					
					container2.removeAllViews();
					
					// The results listing carries the answer chips too, so any answer can be
					// changed from the results.
					listingView = inflater.inflate(R.layout.concierge_listing, null);
					
					addListingAnswers(listingView, false);
					
					ListView listView = (ListView)listingView.findViewById(R.id.listView);
					// The adapter starts with a single TileItem(3); result tiles and the loading
					// tile are added later through LoadResultsRunnable's handler.
					adapter = new TileAdapter(mainActivity, new ArrayList<TileItem>(), R.layout.tile_item);
					adapter.listView = listView;
					adapter.add(new TileItem(3));
					listView.setAdapter(adapter);
					container2.addView(listingView);
			
					// The listing starts one width to the right and slides over the question page.
					container2.setX(container2.getWidth());
					container2.bringToFront();
        
					ObjectAnimator anim = ObjectAnimator.ofFloat(container2, "X", new float[] {0f});
					anim.addListener(new ResultsAnimatorListener());
					anim.setDuration(500);
					anim.start();
				}
			});
		}
	}
	
	private class ResultsAnimatorListener implements Animator.AnimatorListener {

		@Override
		public void onAnimationStart(Animator animation) {	}

		@Override
		public void onAnimationEnd(Animator animation) {
			// Once the listing covers the screen, conciergeView is detached from container1 and
			// the results are fetched on a new thread.
			container1.removeAllViews();
			Thread thread = new Thread(new LoadResultsRunnable());
			thread.start();
		}

		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { } 
	}
	
	/**
	 * Fetches both result sets on a worker thread and reports progress to the UI as "start",
	 * "items" and "end" messages; only the handler below touches the adapter.
	 */
	private class LoadResultsRunnable implements Runnable {
		
		// Copied on the UI thread when the runnable is created, so the pairs stay consistent.
		private final List<String> resultIds = new ArrayList<String>(ids);
		private final List<String> resultAnswers = new ArrayList<String>(answers);
		
		private Handler uiHandler = new Handler(Looper.getMainLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Task task = (Task)msg.obj;
				
				switch (task.type) {
				case "start":
					// The loading tile is created once and added again each time a load starts.
					if (loadingItem == null) {
						loadingItem = new TileItem(1);
					}
					
					if (adapter != null) {
						adapter.add(loadingItem);
					}
					break;
				case "end":
					if (adapter != null && loadingItem != null) {
						adapter.remove(loadingItem);
					}
					break;
				case "items":
					if (adapter != null && task.items != null) { 
						adapter.addAll(task.items);
					}
					break;
				}
			}
		};
		
		@Override
		public void run() {
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			
			Message message = new Message();
			message.obj = new Task("start"); 
			
			uiHandler.sendMessage(message);
			
			MainActivity mainActivity = (MainActivity)getActivity();
			
			if (mainActivity != null) {
				adapter.createActionAnimation();
				
				// For example, "concierge-results?lat=<lat>&long=<long>&page=1&perpage=40", with
				// both coordinates read from saved preferences.
				String requestUrl = (new StringBuilder("concierge-results"))
									.append("?lat=").append(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LAT"))
									.append("&long=").append(mainActivity.loadFromPreferencesString("PREFERENCES_LOCATION_LONG"))
									.append("&page=1&perpage=").append(40)
									.toString();
				
				if (regionId == 0) {
					requestUrl = (new StringBuilder(requestUrl))
							 	 .append("&skipdistance=true")
							 	 .toString();
				}	
				
				// Adds one parameter per step from the snapshots, so ids [5, 9] with answers [a,
				// b] append "&q[5]=a&q[9]=b".
				for (int i = 0; i < resultIds.size(); i++) {
					requestUrl = (new StringBuilder(requestUrl))
							 	 .append("&q[").append(resultIds.get(i)).append("]=")
							 	 .append(resultAnswers.get(i))
							 	 .toString();
				}
					
				JSONObject jobjectRegular = mainActivity.performRequestToWebserviceOnThread(requestUrl, true);
				// The second request sends the same query with only the path name swapped.
				JSONObject jobjectDay = mainActivity.performRequestToWebserviceOnThread(requestUrl.replace("concierge-results", "concierge-listing-results"), true);
				List<TileItem> items = new ArrayList<TileItem>();
    		
				// A missing response is skipped; a parse failure stops that array but keeps the
				// tiles already added from it.
				if (jobjectRegular != null) {
					try {
						JSONArray jArray = jobjectRegular.getJSONArray("listing");

						if (jArray != null && jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json = jArray.getJSONObject(i);
								String url = null;
								
								// A collection value of 1 selects tile kind 11, and any other
								// value selects kind 1.
								int collection = json.getInt("collection");
								
								if (json.has("photo_tile")) {
									url = json.getString("photo_tile");
								}
								
								// Uses photo_tile when it is present and non-empty, otherwise
								// photo.
								url = (url == null || url.isEmpty() == true) ? json.getString("photo") : url;
								
								TileItem tileItem = new TileItem(2, collection == 1 ? 11 : 1,
														json.getInt("id"), json.getDouble("distance"), json.getString("name"), json.getString("metro_color"), 
														url);
								
								items.add(tileItem);
							}
						} 
					} catch (Exception e) {
						Log.e("iloveny", Log.getStackTraceString(e));
					}
				}
				
				if (jobjectDay != null) {
					try {
						JSONArray jArray = jobjectDay.getJSONArray("list");

						if (jArray != null && jArray.length() > 0) {
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject json = jArray.getJSONObject(i);
								
								TileItem tileItem = new TileItem(2,
																CoreExtendedActivity.listingTypeFromText(json.getString("type")),
																json.getInt("id"), json.getDouble("distance"), json.getString("name"), json.getString("metro_color"), 
																json.getString("image"));
								
								items.add(tileItem);
							}
						} 
					} catch (Exception e) {
						Log.e("iloveny", Log.getStackTraceString(e));
					}
				}
				
				// Both sets are merged and sorted by distance ascending before pairing, so the
				// nearest result leads the first row.
				if (items.size() > 0) {
					Collections.sort(items, new Comparator<TileItem>() {

						@Override
						public int compare(TileItem o1, TileItem o2) {
							if (o1.distance < o2.distance) {
								return -1;
							} else if (o1.distance > o2.distance) {
								return 1;
							} else {
								return 0;
							}
						}
					});

					// pair items two per row
					int seed = 0;
					TileItem currentItem = null;
					List<TileItem> finalResults = new ArrayList<TileItem>();
					
					// For five items A to E the rows are [A+B], [C+D] and [E], where E has no
					// second tile.
					for (int i = 0; i < items.size(); i++) {
						if (seed++ % 2 == 0) {
							currentItem = items.get(i);
							finalResults.add(currentItem);
						} else {
							if (currentItem != null) {
								currentItem.second = items.get(i);
								currentItem = null;
							}
						}
					}
					
					message = new Message();
					Task task = new Task("items");
					task.items = finalResults;
					message.obj = task; 
					 
					uiHandler.sendMessage(message);
				}
			}
			
			// Sent on every path, even without an activity or results, so the loading tile is
			// always removed.
			message = new Message();
			message.obj = new Task("end"); 
			
			uiHandler.sendMessage(message);
		}
		
		private class Task {
			
			public String type;
			public List<TileItem> items;
			
			Task(String type) {
				this.type = type;
			}
		}	
	}
	
	private class NavigateQuestionAnimatorListener implements Animator.AnimatorListener {	
		
		@Override
		public void onAnimationStart(Animator animation) { }
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// Leaving the results only needs the listing removed from over the page, which was
			// restored before the slide; otherwise container1 has slid off and is moved back,
			// refilled with conciergeView and given fresh chips before the cover is cleared.
			if (listingView != null) {
				listingView = null;
				container2.removeAllViews();
				setQuestion();
			} else {
				container1.setX(0);
				container1.removeAllViews();
				container1.addView(conciergeView);
				if (conciergeView.findViewById(R.id.concierge_navigation) != null) {
					((LinearLayout)conciergeView.findViewById(R.id.concierge_navigation)).removeAllViews();
				}
				addListingAnswers(conciergeView , false);
				container2.removeAllViews();

				setQuestion();
			}
		}
		
		@Override
		public void onAnimationCancel(Animator animation) { }

		@Override
		public void onAnimationRepeat(Animator animation) { }
	}
	
	/**
	 * Appends one chip per recorded answer to the view's concierge_navigation strip without
	 * removing existing chips; fullAnimation true limits it to the latest answer.
	 */
	private void addListingAnswers(View view, Boolean fullAnimation) {
		MainActivity mainActivity = (MainActivity)getActivity();
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.concierge_navigation);
		int startIndex = (fullAnimation) ? (answers.size() - 1) : 0;
		
		// The inflater is null after onDestroy, and then no chips are added.
		if (inflater != null) {
			for (int i = startIndex; i < answers.size(); i++) {
				FrameLayout frameLayout = (FrameLayout)inflater.inflate(R.layout.concierge_question_navigation, linearLayout, false);
				
				Button button = (Button)frameLayout.findViewById(R.id.concierge_question_navigation_button);
				button.setTypeface(mainActivity.getHelveticaLtBold());
				button.setText(answersText.get(i));
				button.setContentDescription(answersText.get(i) + ", " + "Change answer");
				// The chip's tag is its step index, which navigateQuestion uses to roll back to
				// that step.
				button.setTag(i);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						navigateQuestion((Button)v);
					}
				});
				
				linearLayout.addView(frameLayout);
			}
		}
	}
	
	/**
	 * Rolls back to the step of the tapped chip: the per-step lists are truncated to the earlier
	 * steps and the index is mapped to that step's question, then the current view animates away
	 * to reveal the question page and NavigateQuestionAnimatorListener redraws it.
	 */
	private void navigateQuestion(Button button) {
		// First read as a step index; for example, tapping chip 2 keeps steps 0 and 1 and reopens
		// the question shown at step 2.
		currentQuestion = Integer.valueOf(button.getTag().toString());
		
		List<String> _ids = ids;
		List<String> _answers = answers;
		List<String> _answersText = answersText;
		
		ids = new ArrayList<String>();
		answers = new ArrayList<String>();
		answersText = new ArrayList<String>();
		
		for (int i = 0; i < currentQuestion; i++) {
			ids.add(_ids.get(i));
			answers.add(_answers.get(i));
			answersText.add(_answersText.get(i));
		}
		
		// The id comes from the untruncated copy because the new ids list stops before this step.
		String id = _ids.get(currentQuestion);

		JSONObject jsonObject = null;
		
		// Step numbers and question indices differ once branches skip questions, so the question's
		// position is looked up by id; if no id matches, the index stays equal to the step number.
		for (int i = 0; i < questions.size(); i++) {
			try {
				jsonObject = questions.get(i);
				String qId = jsonObject.getString("id");
				
				if (qId.equals(id)) {
					currentQuestion = i;
					break;
				}
			} catch(Exception e) {
				Log.e("iloveny", Log.getStackTraceString(e));
			}
		}
		
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (listingView != null) {
					// From the results, the question page is restored in container1 first and the
					// listing in container2 slides right to uncover it.
					container1.removeAllViews();
					container1.addView(conciergeView);
		
							ImageView background1 = (ImageView) conciergeView.findViewById(R.id.concierge_background_1);
							ImageView background2 = (ImageView) conciergeView.findViewById(R.id.concierge_background_2);
			
							switch (answers.size() % 2) {
							case 0:				
								background1.setVisibility(View.VISIBLE);
								background2.setVisibility(View.GONE);
								break;
							case 1:
								background1.setVisibility(View.GONE);
								background2.setVisibility(View.VISIBLE);
								break;
							}
			
					if (conciergeView.findViewById(R.id.concierge_navigation) != null) {
						((LinearLayout)conciergeView.findViewById(R.id.concierge_navigation)).removeAllViews();
					}
					addListingAnswers(conciergeView, false);
					
					// Resets positions under the listing without animating; setQuestion in the
					// listener starts the animations.
					prepareForAnimationsStart(false);
		
					container2.setX(0);
					container2.bringToFront();
					ObjectAnimator anim = ObjectAnimator.ofFloat(container2, "X", new float[] {(float)container2.getWidth()});
					anim.addListener(new NavigateQuestionAnimatorListener());
					anim.setDuration(500);
					anim.start();
				} else {
					// Between questions, a blank page with the remaining chips is placed in
					// container2, and the current page in container1 slides right to reveal it.
					FrameLayout frameLayout = (FrameLayout) inflater.inflate(R.layout.concierge, null);
					
					ImageView background1 = (ImageView) frameLayout.findViewById(R.id.concierge_background_1);
					ImageView background2 = (ImageView) frameLayout.findViewById(R.id.concierge_background_2);
					
					switch (answers.size() % 2) {
					case 0:				
						background1.setVisibility(View.VISIBLE);
						background2.setVisibility(View.GONE);
						break;
					case 1:
						background1.setVisibility(View.GONE);
						background2.setVisibility(View.VISIBLE);
						break;
					}
					
					container2.setX(0);
					container2.addView(frameLayout);
					
					if (currentQuestion == 0) {
						if (frameLayout.findViewById(R.id.concierge_navigation) != null) {
							frameLayout.findViewById(R.id.concierge_navigation).setVisibility(View.GONE);
						}
					} else {
						if (frameLayout.findViewById(R.id.concierge_navigation) != null) {
							frameLayout.findViewById(R.id.concierge_navigation).setVisibility(View.VISIBLE);
						}
					}
					
					addListingAnswers(frameLayout, false);
		
					container1.bringToFront();
					ObjectAnimator anim = ObjectAnimator.ofFloat(container1, "X", new float[] {(float)container1.getWidth()});
					anim.addListener(new NavigateQuestionAnimatorListener());
					anim.setDuration(500);
					anim.start();
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {	
		// Drops the views, inflater and adapter so that late callbacks find them null;
		// addListingAnswers checks the inflater and the results handler checks the adapter.
		inflater = null;
		rootView = null;
		conciergeView = null;
		listingView = null;
		
		if (adapter != null) {
			adapter.listView = null;
		}
		adapter = null;
		
		super.onDestroy();
	}

}
