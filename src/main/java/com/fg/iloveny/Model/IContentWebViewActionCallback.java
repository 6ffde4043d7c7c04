/*
 * Single-method callback that receives a JSONObject action through ProcessJsAction.
 */
package com.fg.iloveny.Model;

import org.json.JSONObject;

public interface IContentWebViewActionCallback {
    void ProcessJsAction(final JSONObject json);
}
