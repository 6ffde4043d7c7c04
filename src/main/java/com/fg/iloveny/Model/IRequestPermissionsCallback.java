/*
 * Callback that receives the request code, the permissions and their results after a permission
 * request.
 */
package com.fg.iloveny.Model;

public interface IRequestPermissionsCallback {
    void requestPermissionsDone(final int requestCode, final String[] permissions, final int[] results);
}
