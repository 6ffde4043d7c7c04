/*
 * Shows the credits screen: it sets its layout, a blank title with no action bar buttons and a
 * white up control, applies the shared fonts, and wires two buttons that each open
 * WebWrapperActivity with a site in the URL extra. A screen view is reported through the static
 * CoreExtendedActivity helper only when checkForNetwork succeeds.
 */
package com.fg.iloveny;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fg.iloveny.Model.ActionBarActivity;
import com.fg.iloveny.Model.CoreExtendedActivity;

public class CreditsActivity extends ActionBarActivity {
	/** Life Cycle */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate runs, so the superclass's setup already has this
		// content; keep that order when editing.
		setContentView(R.layout.activity_credits);
		
		super.onCreate(savedInstanceState);
		
		// Actionbar
		actionBarSetTitle("");
		actionBarShowButtons(false, false, false, false, false);
		actionBarShowUpWhite();
		locationOnlyOnce = true;
		
		// -> Fonts
		((TextView)findViewById(R.id.about_description)).setTypeface(getHelveticaLtRoman());
		android.widget.Button about_state = (android.widget.Button)findViewById(R.id.about_state);
		about_state.setTypeface(getHelveticaLtBold());
		android.widget.Button about_created = (android.widget.Button)findViewById(R.id.about_created);
		about_created.setTypeface(getHelveticaLtBold());

		about_state.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CreditsActivity.this, WebWrapperActivity.class);
				i.putExtra("edu.cuny.baruch.EXTRA_URL", "esd.ny.gov");
				startActivity(i);
			}
		});

		about_created.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				digitalNatives();
			}
		});
		
		// Screen tracking
		if (checkForNetwork()) {
			CoreExtendedActivity.SendScreenView(this, "Credits View", null, "Credits View");
		}
	}
	
	/** Methods */
	private void digitalNatives() {
		// The creator link goes through the in-app WebWrapperActivity with the same URL extra key
		// as the state link above.
		Intent i = new Intent(this, WebWrapperActivity.class);
		i.putExtra("edu.cuny.baruch.EXTRA_URL", "counterintuity.com");
		startActivity(i);
	}
}
