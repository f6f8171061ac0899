/*
 * Fills the account screen from stored values at once, then refreshes it from the panel when the
 * device is online and a username is stored. showAccount writes the status and expiry views for
 * both the stored and the refreshed values. The connection counts appear only after a successful
 * refresh; this screen writes the refreshed values to its views only and saves nothing back to
 * storage.
 */
package com.belvivan.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.asyncTask.LoadLogin;
import com.belvivan.interfaces.LoginListener;

/**
 * The account's details: playlist name, username, server, status and expiry as stored at login,
 * then refreshed from the panel (login call), which also gives the connections in use and allowed.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Kept as fields because the asynchronous login callback updates them after onCreate returns.
     */
    private TextView tvStatus, tvExpDate, tvConnections;

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        findViewById(R.id.iv_back_page).setOnClickListener(v -> onBackPressed());

        SharedPref sharedPref = new SharedPref(this);
        ((TextView) findViewById(R.id.tv_any_name)).setText(sharedPref.getAnyName());
        ((TextView) findViewById(R.id.tv_user_name)).setText(sharedPref.getUserName());
        ((TextView) findViewById(R.id.tv_server_host)).setText(sharedPref.getServerURL());
        tvStatus = findViewById(R.id.tv_active);
        tvExpDate = findViewById(R.id.tv_exp_date);
        tvConnections = findViewById(R.id.tv_active_connections);
        // Stored values go in first, so the screen is filled even offline or when the refresh
        // fails.
        showAccount(sharedPref.getIsStatus(), sharedPref.getExpDate());

        Helper helper = new Helper(this);
        // With no network or no stored username no request is made, and the stored values stay on
        // screen.
        if (helper.isNetworkAvailable() && !sharedPref.getUserName().isEmpty()) {
            new LoadLogin(new LoginListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(String success, String username, String password, String message, int auth, String status, String exp_date, String is_trial, String active_cons, String created_at, String max_connections, boolean xui, String version, int revision, String url, String port, String https_port, String server_protocol, String rtmp_port, int timestamp_now, String time_now, String timezone, String id, String output_format) {
                    // A failed login, or a screen already finishing, leaves the stored values in
                    // place.
                    if (!"1".equals(success) || isFinishing()) return;
                    showAccount(status, exp_date);
                    // card_connections receives the active count first and the allowed maximum
                    // second.
                    tvConnections.setText(getString(R.string.card_connections, active_cons, max_connections));
                }
            }, sharedPref.getServerURL(), sharedPref.getUserId(), helper.getAPIRequestLogin(sharedPref.getUserName(), sharedPref.getPassword())).execute();
        }
    }

    private void showAccount(String status, String expDate) {
        tvStatus.setText(status);
        // The pattern gives the full month name, a two-digit day and a four-digit year.
        tvExpDate.setText(ApplicationUtil.convertIntToDate(expDate, "MMMM dd, yyyy"));
    }
}
