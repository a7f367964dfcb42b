/*
 * Stand-in for the adasdk push SDK, which is not rebuilt here: it only lets the app's calls run.
 * No push service is reached and no message ever arrives.
 */
package com.adasdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static PushManager sInstance;

    public static PushManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    public void startAlarmReceiver(Context context) {
        Log.d("PushManager", "stand-in: startAlarmReceiver, no push service");
    }
}
