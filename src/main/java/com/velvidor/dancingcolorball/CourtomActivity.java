/*
 * Extends the Unity player activity with a storage-permission flow that ends in a JSON list of MP3
 * files. A caller passes an AndroidCallBack to handlePermission, which either scans at once or
 * asks the user. onRequestPermissionsResult then scans or reports which kind of denial occurred.
 * The scan queries the audio media store, keeps MP3 paths and hands a JSON string to the stored
 * callback.
 */
package com.velvidor.dancingcolorball;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

public class CourtomActivity extends UnityPlayerActivity {

    /**
     * Set by each handlePermission call and read by every later result path; while it is null,
     * results and denials are dropped.
     */
    private AndroidCallBack mCallBack;

    /**
     * Order matters: the result handler judges only index 0, which is READ_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must run before any result can reach a callback, since it stores the callback; with the
     * permission already granted, the scan runs synchronously on the calling thread.
     */
    public void handlePermission(AndroidCallBack callBack) {
        this.mCallBack = callBack;
        if (ContextCompat.checkSelfPermission(this, READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadMusics();
        } else {
            // Below API 23 permissions are fixed at install and cannot be requested, so an
            // ungranted one is reported as permanently denied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(PERMISSIONS_STORAGE, 1);
            } else {
                if (mCallBack != null)
                    mCallBack.deniedPermissionAndDontAskAgain();
            }
        }
    }

    /**
     * Waits 500 ms on a Timer thread, then posts to the UI thread to open this app's system
     * settings page.
     */
    public void goIntentSetting() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                CourtomActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent mIntent = new Intent();
                            // The activity is started from the application context rather than an
                            // activity, which requires the new-task flag.
                            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mIntent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                            mIntent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                            getApplicationContext().startActivity(mIntent);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }, 500);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers empty arrays and decides nothing.
        if (grantResults.length == 0) return;
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
            loadMusics();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A false rationale flag after a denial means the dialog will not be shown again,
                // so only the settings page can grant it; true means asking again is still
                // possible.
                if (!shouldShowRequestPermissionRationale(permissions[0])) {
                    if (mCallBack != null)
                        mCallBack.deniedPermissionAndDontAskAgain();
                } else {
                    if (mCallBack != null)
                        mCallBack.deniedPermission();
                }
            } else {
                if (mCallBack != null)
                    mCallBack.deniedPermission();
            }

        }

    }

    private void loadMusics() {
        ArrayList<MusicBean> musicBeans = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.TITLE};
        //  查询
        // There is no selection or sort order, so every audio row is scanned in provider order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

        // On an empty result moveToFirst fails, no rows are read, and an empty list still goes to
        // the callback.
        if (cursor != null && cursor.moveToFirst()) {
            //  获取下标
            int idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int nameColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int titleColumn = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);

            //  使用do while一直获取多条
            do {
                //  获取
                int id = cursor.getInt(idColumn);
                String mediaPath = cursor.getString(dataColumn);
                String name = cursor.getString(nameColumn);
                String title = cursor.getString(titleColumn);

                //  格式转换
                String extension = mediaPath.substring(mediaPath.lastIndexOf(".") + 1);
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                MusicBean musicBean = new MusicBean();
                musicBean.id = id;
                musicBean.mediaPath = mediaPath;
                musicBean.name = name;
                musicBean.title = title;
                musicBean.mimeType = mimeType;

                // Only an "mp3" extension, in any case, is kept.
                if (extension.equalsIgnoreCase("mp3")) {
                    musicBeans.add(musicBean);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        // Runs even when the query returned null or found no MP3s, so the callback gets "[]".
        SendAudioQueryCallback(musicBeans);
    }

    // 回调方法；
    public void SendAudioQueryCallback(ArrayList<MusicBean> list) {
        // Each bean becomes one object whose sdType is always true, for example
        // {"id":12,"name":"Song.mp3","title":"Song","filePath":"/sdcard/Music/Song.mp3","mimeType":"audio/mpeg","sdType":true}.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject jsonObject = new JSONObject();
            MusicBean musicBean = list.get(i);
            try {
                jsonObject.put("id", musicBean.id);
                jsonObject.put("name", musicBean.name);
                jsonObject.put("title", musicBean.title);
                jsonObject.put("filePath", musicBean.mediaPath);
                jsonObject.put("mimeType", musicBean.mimeType);
                jsonObject.put("sdType", true);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The callback receives the array's compact text on whichever thread got here: the
        // caller's thread if permission was already granted, the UI thread after a dialog.
        if (mCallBack != null)
            mCallBack.getMusicData(String.valueOf(jsonArray));
    }
}
