/*
 * Shows the promo once per promo id as a dialog. The id is stored in preferences before the dialog
 * appears, so a promo whose id matches the stored one is never shown again. Only the last shown id
 * is kept. The dialog always has a Close button, and a More button only when there is something to
 * open.
 */
package com.fg.iloveny.Model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;

import com.fg.iloveny.MainActivity;
import com.fg.iloveny.R;
import com.fg.iloveny.WebWrapperActivity;

import org.json.JSONObject;

/**
 * The promo that the splash fetched, shown once on Home: its name and text, and a button that
 * opens its content (listing_type and listing_id, or url). A promo without an id is no promo.
 */
public class Promo {

    /**
     * Preferences key holding the id of the last promo shown.
     */
    public static final String PREFERENCES_PROMO_SHOWN = "PREFERENCES_PROMO_SHOWN";

    public void initializeAndShow(LayoutInflater inflater, final MainActivity activity, final JSONObject promo) {
        // Without an id nothing is shown or stored.
        if (promo == null || activity == null || !promo.has("id")) {
            return;
        }

        final String id = promo.optString("id");
        if (id.equals(activity.loadFromPreferencesString(PREFERENCES_PROMO_SHOWN))) {
            return;
        }
        // Saved before the dialog is built, so a promo whose dialog then fails is not offered
        // again.
        activity.saveToPreferencesString(id, PREFERENCES_PROMO_SHOWN);

        // Posted to the UI thread, so the method can also be called from a worker thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(promo.optString("name"))
                            .setMessage(promo.optString("text"))
                            .setNegativeButton(R.string.Close, null);
                    // A promo with neither listing_id nor url gets only the Close button.
                    if (promo.has("listing_id") || promo.has("url")) {
                        builder.setPositiveButton(R.string.More, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                open(activity, promo);
                            }
                        });
                    }
                    builder.show();
                } catch (Exception e) {
                    Log.e("iloveny", Log.getStackTraceString(e));
                }
            }
        });
    }

    private void open(MainActivity activity, JSONObject promo) {
        // listing_id wins over url when a promo has both. A missing listing_type goes through as
        // 0.
        if (promo.has("listing_id")) {
            activity.goToDetail(promo.optInt("listing_type"), promo.optInt("listing_id"));
        } else {
            Intent intent = new Intent(activity, WebWrapperActivity.class);
            intent.putExtra(WebWrapperActivity.EXTRA_URL, promo.optString("url"));
            activity.startActivity(intent);
        }
    }
}
