/*
 * Runs the plug-in's whole flow once under Robolectric, printing each result, and supplies the
 * static helpers that CourtomActivityTest imports. play seeds the media store, optionally grants
 * read access, opens the launcher activity, checks and handles permission with a printing
 * callback, and then, unless access was granted beforehand, simulates the dialog's answer. It
 * finishes by opening the settings page and starting a shake. All helpers act on Robolectric's
 * single application, so their order matters: songs and grants must exist before handlePermission
 * reads them.
 */
package com.velvidor.dancingcolorball;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.velvidor.shakeplugin.PluginShake;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Unity game, the plug-in's host, under Robolectric:
 * mvn test -Dtest=UnityGameExample -Dsongs="Song One.mp3,loud.MP3" -Danswer=granted|grant|deny|never
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        // "granted" grants before launch so songs list at once; "grant", "deny" and "never" go
        // through the simulated dialog.
        String answer = System.getProperty("answer", "granted");
        // With no songs property, "".split(",") gives one empty name, which addSongs skips.
        addSongs(System.getProperty("songs", "").split(","));
        if (answer.equals("granted")) grantReadAccess();
        open();
        // The activity comes from UnityPlayer.currentActivity, the same one open() launched, as
        // CourtomActivityTest checks.
        CourtomActivity activity = (CourtomActivity) UnityPlayer.currentActivity;
        System.out.println("checkPermission(): " + activity.checkPermission());
        activity.handlePermission(new AndroidCallBack() {
            public void getMusicData(String jsonArray) { System.out.println("getMusicData: " + jsonArray); }
            public void deniedPermission() { System.out.println("deniedPermission"); }
            public void deniedPermissionAndDontAskAgain() { System.out.println("deniedPermissionAndDontAskAgain"); }
        });
        if (!answer.equals("granted")) {
            if (answer.equals("grant")) grantReadAccess();
            // Only "deny" shows a rationale, so it maps to deniedPermission while "never" maps to
            // deniedPermissionAndDontAskAgain.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, answer.equals("deny"));
            // For "grant", access is granted first so that the granted answer can list the songs.
            answer(activity, answer.equals("grant") ? PERMISSION_GRANTED : PERMISSION_DENIED);
        }
        activity.goIntentSetting();
        Intent settings = nextStartedActivity();
        System.out.println("settings page: " + settings.getAction() + " " + settings.getData());
        PluginShake.start();
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        System.out.println("vibration: " + Arrays.toString(vibrator.getPattern()) + ", repeat " + vibrator.getRepeat());
    }

    /** Android opens the app's launcher activity. */
    static Activity open() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the launcher intent from the manifest, so the activity tested is the one Android
        // would open.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, leaving the activity resumed.
        return Robolectric.buildActivity(type, launch).setup().get();
    }

    static void grantReadAccess() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
    }

    /** The device's music library: the media store derives the rest from the file name. */
    static void addSongs(String... names) {
        for (String name : names) {
            // Empty names are skipped so that an empty songs list adds no rows.
            if (name.isEmpty()) continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** The system's answer to the permission dialog. */
    static void answer(CourtomActivity activity, int result) {
        // Request code 1 matches the request handlePermission makes, and both permissions get the
        // same result.
        activity.onRequestPermissionsResult(1, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, new int[]{result, result});
    }

    /** Waits, in short steps, for the next activity that the main looper starts; drops the older. */
    static Intent nextStartedActivity() throws InterruptedException {
        // Starts queued earlier are dropped so only one started after this call is returned.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent started = null;
        // Polls at most 100 times at 20 ms, about two seconds, and returns null if nothing starts,
        // which makes callers' getAction throw.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            // Runs tasks posted to the main looper, which may hold the start.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return started;
    }
}
