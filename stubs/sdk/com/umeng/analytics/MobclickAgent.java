/*
 * Stand-in for the umeng analytics SDK, which is not rebuilt here: it only lets the app's calls
 * run and sends nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
