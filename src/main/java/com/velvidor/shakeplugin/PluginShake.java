/*
 * Lets Unity code trigger one short vibration through a static Java call.
 */
package com.velvidor.shakeplugin;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class PluginShake {
    /**
     * 开始震动*
     */
    public static void start() {
        Context context = UnityPlayer.currentActivity.getApplication();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Pattern: wait 25 ms, then vibrate 5 ms; repeat index -1 plays it once.
        vibrator.vibrate(new long[]{25, 5}, -1);
    }
}
