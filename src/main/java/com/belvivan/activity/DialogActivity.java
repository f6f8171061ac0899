package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ActivityTransitionHelper;

/**
 * Full-screen notice opened by SplashActivity with the extra "from". "maintenance": the service is down for
 * maintenance; Retry runs the start-up checks again, Exit closes the app. Nothing here passes the activation gate.
 */
public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"maintenance".equals(getIntent().getStringExtra("from"))) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.maintenance);
        ((TextView) findViewById(R.id.tvMessage)).setText(R.string.temporarily_down_for_maintenance);
        findViewById(R.id.btn_try_again).setOnClickListener(v -> {
            startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            ActivityTransitionHelper.applyFadeTransition(this);
            finish();
        });
        findViewById(R.id.tv_do_exit).setOnClickListener(v -> finishAffinity());
        findViewById(R.id.btn_try_again).requestFocus();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.dialog_app_maintenance;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }
}
