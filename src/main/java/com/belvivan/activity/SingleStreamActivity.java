/*
 * Reads the saved stream URL and title from the AddSingleURLActivity preferences, plays that URL
 * with an ExoPlayer bound to the layout's PlayerView, and hands over to the form when no URL is
 * stored or the add button is pressed. The player is built in onCreate only after a URL is found,
 * and it is released in onDestroy, so it lives exactly as long as the screen.
 */
package com.belvivan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.belvivan.R;

/**
 * Plays the stream kept by AddSingleURLActivity. With none kept yet it opens that form instead.
 */
public class SingleStreamActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate leaves early for lack of a URL, which is why onDestroy checks it
     * before releasing.
     */
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(AddSingleURLActivity.PREFS, Context.MODE_PRIVATE);
        String url = prefs.getString(AddSingleURLActivity.KEY_URL, "");
        // An empty string is the getString default here, so this catches both a missing key and a
        // saved blank URL; finish keeps this screen off the back stack.
        if (url.isEmpty()) {
            startActivity(new Intent(this, AddSingleURLActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_single_stream);
        ((TextView) findViewById(R.id.tv_title)).setText(prefs.getString(AddSingleURLActivity.KEY_NAME, ""));
        player = new ExoPlayer.Builder(this).build();
        ((PlayerView) findViewById(R.id.exoPlayerView)).setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        player.play();
        // A new URL can be entered from here; the form keeps the current one filled in.
        findViewById(R.id.tv_add_video_btn).setOnClickListener(v -> {
            startActivity(new Intent(this, AddSingleURLActivity.class));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
