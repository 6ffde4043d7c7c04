/*
 * Callback run once a popup's fade-in has finished, receiving that popup.
 */
package com.fg.iloveny.Custom;

public interface IPopupWindowCallback {
    void OnShow( PopupWindow popupWindow );
}
