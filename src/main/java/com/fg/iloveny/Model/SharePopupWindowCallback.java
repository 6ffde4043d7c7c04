/*
 * Receives the share type picked in SharePopupWindow, or 0 if none.
 */
package com.fg.iloveny.Model;

public interface SharePopupWindowCallback {
    public void sharePopupTypeChosen(int type);
}
