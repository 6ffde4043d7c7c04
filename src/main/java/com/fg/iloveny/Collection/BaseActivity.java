/*
 * Base activity that keeps the current adventure id and the adventure JSON, each behind its own
 * lock object, so threads can read and replace either value independently. It adds two lifecycle
 * steps: the id is written into the saved-instance bundle, and any open popup window is dismissed
 * on stop. Subclasses set popupWindow and autoplay themselves.
 */
package com.fg.iloveny.Collection;

import android.os.Bundle;
import android.util.Log;
import android.widget.PopupWindow;

import com.fg.iloveny.Model.CoreExtendedActivity;

import org.json.JSONObject;

public class BaseActivity extends CoreExtendedActivity {
    /**
     * Separate locks mean a thread holding the data lock never blocks a reader of the id, and the
     * other way round.
     */
    private final Object adventureIdLocker = new Object();
    private final Object adventureDataLocker = new Object();

    // member variables
    private int _adventureId;
    private JSONObject _adventureData;

    // popup window
    protected PopupWindow popupWindow;

    // autoplay flag
    protected boolean autoplay = true;


    /**
     * functions to retrieve and modify the adventure id of the current activity
     */
    protected int getAdventureId() {
        synchronized (adventureIdLocker) {
            return _adventureId;
        }
    }
    protected void setAdventureId(int adventureId) {
        synchronized (adventureIdLocker) {
            _adventureId = adventureId;
        }
    }


    /**
     * functions to retrieve and modify the adventure data of the current activity
     */
    protected JSONObject getAdventureData() {
        synchronized (adventureDataLocker) {
            return _adventureData;
        }
    }
    /**
     * Returns a deep copy made by serializing and reparsing the JSON, so callers can edit it
     * without changing the shared object. When no data has been set, toString throws; the error is
     * logged and null is returned.
     */
    protected JSONObject getAdventureDataForLocal() {
        synchronized (adventureDataLocker) {
            JSONObject adventureData = null;
            try {
                adventureData = new JSONObject(_adventureData.toString());
            } catch (Exception e) {
                Log.e("iloveny", Log.getStackTraceString(e));
            }

            return adventureData;
        }
    }
    protected void setAdventureData(JSONObject adventureData) {
        synchronized (adventureDataLocker) {
            _adventureData = adventureData;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The id is stored under the key "adventureId" in the bundle the system keeps when the
        // activity is recreated.
        outState.putInt("adventureId", getAdventureId());
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing on stop keeps the popup from outliving the visible activity. The field is
        // cleared so a later stop does not dismiss the same window again.
        if (popupWindow != null) {
            popupWindow.dismiss();

            popupWindow = null;
        }
    }
}
