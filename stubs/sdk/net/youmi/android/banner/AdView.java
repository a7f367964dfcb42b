/*
 * Stand-in for the youmi banner ad view, which is not rebuilt here: an empty View that shows no ad
 * and reaches no ad server.
 */
package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AdSize adSize) {
        super(context);
    }
}
