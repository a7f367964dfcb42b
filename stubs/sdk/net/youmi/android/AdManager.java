/*
 * Stand-in for the youmi ad SDK, which is not rebuilt here: it only lets the app's calls run.
 * It reaches no ad server and shows no ads.
 */
package net.youmi.android;

import android.content.Context;
import android.util.Log;

public class AdManager {
    private static AdManager sInstance;

    public static AdManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdManager();
        }
        return sInstance;
    }

    public void init(String publisherId, String key, boolean isTestModel) {
        Log.d("AdManager", "stand-in: init, no ad server");
    }
}
