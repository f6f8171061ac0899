// Stand-in for com.belvivan.Util.AdManagerInter, the app's interstitial-ad manager (ad service not
// part of this build). Built in BlackPantherActivity, LiveTvActivity, LiveTvActivityCarousel and
// MovieActivity; it shows no ad, so those screens carry straight on.
package com.belvivan.Util;

import android.app.Activity;
import android.util.Log;

public class AdManagerInter {

    public AdManagerInter(Activity activity) {
        Log.d("AdManagerInter", "No ad service: no interstitial for " + activity.getLocalClassName());
    }
}
