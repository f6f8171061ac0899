package com.belvivan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;

/**
 * Single-stream login: one stream URL (and an optional name) is kept on the device, then played
 * by SingleStreamActivity.
 */
public class AddSingleURLActivity extends AppCompatActivity {

    /** Preferences file and keys of the kept stream, read by SingleStreamActivity. */
    static final String PREFS = "single_stream";
    /**
     * Package-private so other activities in this package can read the same keys.
     */
    static final String KEY_URL = "url";
    static final String KEY_NAME = "name";

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_add_single_url;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        EditText etName = findViewById(R.id.et_any_name);
        EditText etUrl = findViewById(R.id.et_url);
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        etName.setText(prefs.getString(KEY_NAME, ""));
        etUrl.setText(prefs.getString(KEY_URL, ""));
        findViewById(R.id.tv_add_video_btn).setOnClickListener(v -> {
            String url = etUrl.getText().toString().trim();
            if (!URLUtil.isNetworkUrl(url)) {
                etUrl.setError(getString(url.isEmpty() ? R.string.err_cannot_empty : R.string.play_single_stream_url));
                etUrl.requestFocus();
                return;
            }
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the next screen reads the new values.
            prefs.edit().putString(KEY_URL, url).putString(KEY_NAME, etName.getText().toString().trim()).apply();
            Intent intent = new Intent(this, SingleStreamActivity.class);
            // If SingleStreamActivity is already in the task, the activities above it are closed
            // rather than a second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Finishing here keeps Back from returning to the form.
            finish();
        });
    }
}
