/*
 * Robolectric tests that launch the app's launcher activity through UnityGameExample's static
 * helpers, then check permission handling, the MP3 listing, the settings page and the shake
 * vibration. Every test gets a freshly opened activity from start(), and the shared callback
 * records each call into calls in arrival order, so assertions compare that list. Permission
 * state, media store contents and started intents all live in Robolectric's application, which the
 * helpers set up.
 */
package com.velvidor.dancingcolorball;

import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.velvidor.shakeplugin.PluginShake;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.velvidor.dancingcolorball.UnityGameExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CourtomActivityTest {
    /**
     * Holds each JSON string received, plus "denied" or "never" for the two denial callbacks, in
     * call order.
     */
    private final List<String> calls = new ArrayList<>();
    private final AndroidCallBack callBack = new AndroidCallBack() {
        public void getMusicData(String jsonArray) { calls.add(jsonArray); }
        public void deniedPermission() { calls.add("denied"); }
        public void deniedPermissionAndDontAskAgain() { calls.add("never"); }
    };
    private CourtomActivity activity;

    @Before
    public void start() throws Exception {
        // The cast fails unless the manifest's launcher activity is a CourtomActivity.
        activity = (CourtomActivity) open();
    }

    @Test
    public void launcherOpensTheCurrentActivity() {
        assertTrue(activity.isResumed());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void checkPermissionFollowsReadAccess() {
        // Robolectric grants nothing by default, so the first check is false until read access is
        // granted.
        assertFalse(activity.checkPermission());
        grantReadAccess();
        assertTrue(activity.checkPermission());
    }

    @Test
    public void listsMp3FilesOnly() throws Exception {
        grantReadAccess();
        // With an empty store this call yields "[]" as calls[0]; after three files are added, the
        // second call yields calls[1].
        activity.handlePermission(callBack);
        addSongs("Song One.mp3", "loud.MP3", "tune.wav");
        activity.handlePermission(callBack);
        assertEquals("[]", calls.get(0));
        JSONArray list = new JSONArray(calls.get(1));
        // Two of three files count: the extension match ignores case ("loud.MP3" passes), while
        // "tune.wav" is left out.
        assertEquals(2, list.length());
        JSONObject song = list.getJSONObject(0);
        assertEquals("Song One.mp3", song.getString("name"));
        assertEquals("Song One", song.getString("title"));
        // The media store builds the path from the display name and may put a suffix before
        // ".mp3", so only the shape is matched.
        assertTrue(song.getString("filePath").matches("/.*/Song One.*\\.mp3"));
        assertEquals("audio/mpeg", song.getString("mimeType"));
        assertTrue(song.getInt("id") > 0);
        assertTrue(song.getBoolean("sdType"));
    }

    @Test
    public void asksForAccessThenListsOrReportsTheDenial() {
        // Without read access, handlePermission asks for both storage permissions under request
        // code 1 instead of listing.
        activity.handlePermission(callBack);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // A result with empty arrays must trigger no callback.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(calls.isEmpty());
        answer(activity, PERMISSION_GRANTED);
        // Rationale true gives "denied"; false, meaning the user chose not to be asked again,
        // gives "never".
        for (boolean rationale : new boolean[]{true, false}) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
            answer(activity, PERMISSION_DENIED);
        }
        assertEquals(Arrays.asList("[]", "denied", "never"), calls);
    }

    @Test
    public void missingCallBackCallsNothing() {
        // Passes only if neither a request, a denial nor a listing throws when the callback is
        // null.
        activity.handlePermission(null);
        answer(activity, PERMISSION_DENIED);
        grantReadAccess();
        activity.handlePermission(null);
    }

    @Test
    public void opensTheSettingsPageLater() throws Exception {
        activity.goIntentSetting();
        // The start may be posted to the main looper, so the helper polls for it instead of
        // reading it at once.
        Intent started = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:com.velvidor.dancingcolorball", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shakeVibratesOnce() {
        PluginShake.start();
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        assertArrayEquals(new long[]{25, 5}, shadowOf(vibrator).getPattern());
        // A repeat of -1 means the pattern plays once.
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }
}
