/*
 * Callbacks through which the activity reports scanned music or storage-permission denial.
 */
package com.velvidor.dancingcolorball;

public interface AndroidCallBack {
    void getMusicData(String jsonArray);

    void deniedPermission();

    void deniedPermissionAndDontAskAgain();


}
