/*
 * Fragment that shows one tip held as a JSON object, using the activity's fonts. The JSON is saved
 * as a string under "data" and parsed back in onCreateView, so the tip survives the fragment being
 * recreated. onActivityCreated fills the inflated views and reads only the "text" key. When the
 * fragment is not attached, it falls back to the coreActivity field, which TipsViewPager sets
 * while measuring pages off-screen.
 */
package com.fg.iloveny.Model;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fg.iloveny.R;

import org.json.JSONObject;

public class TipsTipFragment extends Fragment {

    public JSONObject data = null;
    /**
     * Only consulted when getActivity() returns null.
     */
    public CoreActivity coreActivity = null;

    private LinearLayout rootLayout = null;

    public TipsTipFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            try {
                outState.putString("data", data.toString());
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Restored data replaces whatever was assigned before; a parse failure is logged and the
        // old value is kept.
        if (savedInstanceState != null && savedInstanceState.containsKey("data")) {
            try {
                data = new JSONObject(savedInstanceState.getString("data"));
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_tips_tip, container, false);

        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CoreActivity activity = (CoreActivity) getActivity();
        if (activity == null) {
            activity = coreActivity;
        }

        // Any failure while filling the views, including a missing "text" key, is logged and the
        // view is left as inflated.
        if (activity != null) {
            try {
                TextView header = (TextView) rootLayout.findViewById(R.id.tips_tip_headline);
                header.setTypeface(activity.getHelveticaLtBold());

                TextView text = (TextView) rootLayout.findViewById(R.id.tips_tip_text);
                text.setTypeface(activity.getHelveticaLtRoman());
                text.setText(data.getString("text"));

            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }
        }
    }

}
