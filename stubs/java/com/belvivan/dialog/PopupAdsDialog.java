// Stand-in for com.belvivan.dialog.PopupAdsDialog, the home screen's pop-up ad (ad service not part
// of this build). Built in BlackPantherActivity; it shows no dialog, so the home screen carries on.
package com.belvivan.dialog;

import android.app.Activity;
import android.util.Log;

public class PopupAdsDialog {

    public PopupAdsDialog(Activity activity) {
        Log.d("PopupAdsDialog", "No ad service: no pop-up ad for " + activity.getLocalClassName());
    }
}
