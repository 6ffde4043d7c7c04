package com.fg.iloveny.Model;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fg.iloveny.R;

/**
 * Helper to prompt for ratings.
 */
public class AppRater {

    // Launch counts
    private final static int DAYS_UNTIL_PROMPT = 3;
    /**
     * The prompt needs both at least 7 launches and at least 3 days since the first recorded
     * launch.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Notify of a launch.  Calculates and displays a dialog if appropriate.
     *
     * @param mContext Context
     */
    public static void app_launched(Context mContext) {

        // Get preferences
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);

        // Don't show again?
        if (prefs.getBoolean("dontshowagain", false)) {
            // This flag is set by "Rate" and by "No, thanks", and it stops counting as well.
            return;
        } // if

        // Launch count
        SharedPreferences.Editor editor = prefs.edit();
        // The count keeps rising on every launch, so once both limits are reached the dialog shows
        // on every launch.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Date firstLaunch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been recorded.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        } // if

        // Wait at least n days before opening
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in int before it is added to
            // the long.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                // The dialog gets the still-uncommitted editor, so "No, thanks" also commits this
                // launch's pending values.
                showRateDialog(mContext, editor);
            } // if
        } // if

        // Store changes
        editor.commit();

    } // app_launched

    /**
     * Show the rate app dialog box.
     *
     * @param mContext Context
     * @param editor Shared preferences editor
     */
    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {

        // Application name
        String appname = mContext.getString(R.string.app_name);

        // Prompt
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle("Rate " + appname);

        // Layout
        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Description
        TextView tv = new TextView(mContext);
        tv.setText("If you enjoy using " + appname + ", please take a moment to rate it. Thanks for your support!");
        // setWidth takes raw pixels.
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        // Rate button
        Button b1 = new Button(mContext);
        b1.setText("Rate " + appname);
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                } // if
                try {
                    // Without a handler for market: URIs, startActivity throws. The dialog is
                    // dismissed either way.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                    dialog.dismiss();
                } catch (Exception e) {
                    dialog.dismiss();
                } // try
            }
        });
        ll.addView(b1);

        // Remind button
        Button b2 = new Button(mContext);
        b2.setText("Remind me later");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ll.addView(b2);

        // No button
        Button b3 = new Button(mContext);
        b3.setText("No, thanks");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a null editor, "No, thanks" only closes the dialog and the prompt will come
                // back.
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                } // if
                dialog.dismiss();
            }
        });
        ll.addView(b3);

        // Set content view
        dialog.setContentView(ll);

        // Show the dialog box
        dialog.show();

    } // showRateDialog

} // AppRater
