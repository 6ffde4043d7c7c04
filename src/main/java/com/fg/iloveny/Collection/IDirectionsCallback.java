/*
 * Callback through which loaded directions data is handed over as one JSON object.
 */
package com.fg.iloveny.Collection;

import org.json.JSONObject;

public interface IDirectionsCallback {
    void directionsDataLoaded(JSONObject data);
}
