/*
 * Handles the start and end of a request for SplashActivity, using the activity's package-private
 * spinner, flags and methods. On start it shows the spinner only if the intro video has finished.
 * On end it hides the spinner and continues to settings loading, or else queues a server error
 * dialog.
 */
package com.belvivan.activity;

import android.view.View;

import com.belvivan.R;
import com.belvivan.interfaces.AboutListener;

class SplashAboutListener implements AboutListener {
    final SplashActivity splashActivity;

    SplashAboutListener(final SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onStart() {
        if (splashActivity.isVideoFinished && splashActivity.pb != null)
            splashActivity.pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEnd(String success, String verifyStatus, String message) {
        if (splashActivity.pb != null)
            splashActivity.pb.setVisibility(View.GONE);
        // success must not be null, since equals is called on it; a "1" result and an earlier
        // stored about-details flag lead to the same step.
        if (success.equals("1")) {
            splashActivity.showProgressAndLoadSettings();
        } else if (Boolean.TRUE.equals(splashActivity.sharedPref.getIsAboutDetails())) {
            splashActivity.showProgressAndLoadSettings();
        } else {
            // Passing the dialog through executeNavigation holds it back until the intro video has
            // ended, so it never opens over the video.
            splashActivity.executeNavigation(() -> {
                splashActivity.errorDialog(splashActivity.getString(R.string.err_server_error), splashActivity.getString(R.string.err_server_not_connected));
            });
        }
    }
}
