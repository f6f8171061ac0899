/*
 * Presents the choice of how to sign in and hands off to the chosen screen: SignInActivity,
 * AddSingleURLActivity or UsersListActivity. Each choice starts its target with
 * FLAG_ACTIVITY_CLEAR_TOP and an empty "from" extra, then finishes this activity so it is not left
 * on the back stack. Before the buttons are wired, the helpers for orientation, status bar,
 * screenshots and RTL run and the theme background is applied. Back, from the key handler or
 * onBackPressed, creates an ExitDialog instead of closing the screen.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.callback.Callback;
import com.belvivan.dialog.ExitDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;

public class SelectPlayerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.TRUE.equals treats a null isLandscape as false without an unboxing exception, so
        // the default orientation is kept.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        findViewById(R.id.rl_login_xtream).setOnClickListener(view -> {
            Intent intent = new Intent(SelectPlayerActivity.this, SignInActivity.class);
            // If the target is already on the back stack, CLEAR_TOP removes the activities above
            // it instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "");
            startActivity(intent);
            finish();
        });
        findViewById(R.id.rl_single_stream).setOnClickListener(view -> {
            Intent intent = new Intent(SelectPlayerActivity.this, AddSingleURLActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "");
            startActivity(intent);
            finish();
        });
        findViewById(R.id.rl_list_users).setOnClickListener(view -> {
            Intent intent = new Intent(this, UsersListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from", "");
            startActivity(intent);
            finish();
        });
        findViewById(R.id.tv_terms).setOnClickListener(this::onTermsClicked);
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_select_player;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the back key is routed to onBackPressed and consumed; every other
        // key goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the activity is not finished here; the ExitDialog is created
        // with this activity as its context.
        new ExitDialog(SelectPlayerActivity.this);
    }

    private void onTermsClicked(View view) {
    }
}
