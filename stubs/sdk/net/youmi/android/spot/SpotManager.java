/*
 * Stand-in for the youmi interstitial (spot) ad SDK, which is not rebuilt here: it only lets the
 * app's calls run, loads nothing and shows no ad; each call is logged under the tag SpotManager.
 */
package net.youmi.android.spot;

import android.content.Context;
import android.util.Log;

public class SpotManager {
    private static SpotManager sInstance;

    public static SpotManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SpotManager();
        }
        return sInstance;
    }

    public void loadSpotAds() {
        Log.d("SpotManager", "stand-in: loadSpotAds, nothing loaded");
    }

    public void showSpotAds(Context context) {
        Log.d("SpotManager", "stand-in: showSpotAds, no ad shown");
    }
}
