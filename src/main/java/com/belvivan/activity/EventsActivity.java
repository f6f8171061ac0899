/*
 * Shows a paged list of upcoming events, either for one competition or for all, and opens the live
 * channel behind a tapped event. Page loads go through AppEventsClient, and the returned Call is
 * kept in a field that doubles as the in-flight flag. Channel lookups run on a single background
 * thread and post their result back to the UI thread. The shared progress view stays visible while
 * either kind of work is pending. onDestroy stops both the executor and the pending call.
 */
package com.belvivan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.activation.AppEventsClient;
import com.belvivan.activation.model.EventItem;
import com.belvivan.adapter.EventsAdapter;
import com.belvivan.database.AppDatabase;
import com.belvivan.item.live.ItemLive;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;

public class EventsActivity extends AppCompatActivity {

    private static final String EXTRA_COMPETITION_ID = "competition_id";
    private static final String EXTRA_COMPETITION_TITLE = "competition_title";

    /**
     * Single thread, so channel lookups run one at a time; shutdownNow in onDestroy interrupts a
     * running lookup.
     */
    private final ExecutorService channelExecutor = Executors.newSingleThreadExecutor();
    private RecyclerView eventsList;
    private EventsAdapter adapter;
    private View progress;
    private TextView status;
    private Button loadMore;
    /**
     * Non-null only while a page request is pending; loadNextPage uses it to refuse a second
     * concurrent request.
     */
    private Call eventsCall;
    private int competitionId;
    /**
     * Incremented only after a successful page, so a retry after an error asks for the same page
     * again.
     */
    private int nextPage = 1;
    /**
     * Set while a channel lookup runs, so repeated taps are ignored until the result reaches the
     * UI thread.
     */
    private boolean openingChannel;

    public static Intent createCompetitionIntent(Context context, int competitionId, String title) {
        return new Intent(context, EventsActivity.class)
                .putExtra(EXTRA_COMPETITION_ID, competitionId)
                .putExtra(EXTRA_COMPETITION_TITLE, title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        // A missing extra gives 0, which makes loadNextPage fetch the general upcoming list
        // instead of a competition's.
        competitionId = getIntent().getIntExtra(EXTRA_COMPETITION_ID, 0);
        String title = getIntent().getStringExtra(EXTRA_COMPETITION_TITLE);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.events_title)).setText(title);
        }

        findViewById(R.id.events_back).setOnClickListener(view -> finish());

        progress = findViewById(R.id.events_progress);
        status = findViewById(R.id.events_status);
        loadMore = findViewById(R.id.events_load_more);
        loadMore.setOnClickListener(view -> loadNextPage());

        eventsList = findViewById(R.id.events_list);
        adapter = new EventsAdapter(this, this::openEventChannel);
        eventsList.setLayoutManager(new LinearLayoutManager(this));
        eventsList.setAdapter(adapter);
        loadNextPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPref sharedPref = new SharedPref(this);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        Glide.with(this)
                .load(sharedPref.getHomeCardBackground("events", sharedPref.getHomeBackground()))
                .centerCrop()
                .placeholder(ApplicationUtil.openThemeBg(this))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into((ImageView) findViewById(R.id.background));
    }

    private void openEventChannel(EventItem event) {
        Log.d("Eventactivity", new Gson().toJson(event));
        // Drops taps while an earlier lookup for any event is still running.
        if (openingChannel) {
            return;
        }
        SharedPref sharedPref = new SharedPref(this);
        long streamId = event.getStreamId();
        // Events without a positive stream id, or a user who is not logged in, get the unavailable
        // toast without any lookup.
        if (streamId <= 0 || !sharedPref.isLogged()) {
            showChannelUnavailable();
            return;
        }

        openingChannel = true;
        progress.setVisibility(View.VISIBLE);
        channelExecutor.execute(() -> {
            ItemLive channel = findEventChannel(Long.toString(streamId), sharedPref);
            // The flag is cleared before the finishing check, so it never stays set even when the
            // result is discarded.
            runOnUiThread(() -> {
                openingChannel = false;
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Recomputes visibility rather than hiding it, because a page load may still be
                // pending.
                updateProgress();
                if (channel != null) {
                    startActivity(PlayerLiveActivity.createChannelIntent(this, channel));
                } else {
                    showChannelUnavailable();
                }
            });
        });
    }

    /**
     * Runs on the background thread. It returns null when no channel matches, when the channel's
     * category is filtered, or when a RuntimeException is thrown.
     */
    private ItemLive findEventChannel(String streamId, SharedPref sharedPref) {
        try {
            Set<String> streamIds = Collections.singleton(streamId);
            JSHelper jsHelper = JSHelper.getInstance(getApplicationContext());
            // First lookup by the single id; the network request below runs only if this finds
            // nothing.
            List<ItemLive> liveChannels = jsHelper.streamLiveByIds(streamIds);
            // Skips the request when the executor has interrupted this thread or when the stored
            // user name or password is empty.
            if (liveChannels.isEmpty()
                    && !Thread.currentThread().isInterrupted()
                    && !sharedPref.getUserName().isEmpty()
                    && !sharedPref.getPassword().isEmpty()) {
                Helper helper = new Helper(this);
                String response = ApplicationUtil.responsePost(
                        sharedPref.getAPI(),
                        helper.getAPIRequest("get_live_streams", sharedPref.getUserName(), sharedPref.getPassword()));
                // Parses the fresh get_live_streams response, filtered to the same id set.
                liveChannels = jsHelper.streamLiveByIds(response, streamIds);
            }
            if (liveChannels.isEmpty()) {
                return null;
            }

            ItemLive channel = liveChannels.get(0);
            // Channels whose live category is filtered out are not opened.
            AppDatabase database = AppDatabase.getDatabase(this);
            // Only filtered ids of type "1" are compared with the channel's category id.
            boolean hidden = database.filteredIdDao()
                    .getFilteredIdsByType("1")
                    .stream()
                    .anyMatch(filteredId -> Objects.equals(filteredId.getIdFiltered(), channel.getCategory_id()));
            return hidden ? null : channel;
        } catch (RuntimeException e) {
            Log.w("EventsActivity", "Could not resolve event channel", e);
            return null;
        }
    }

    private void showChannelUnavailable() {
        Toast.makeText(this, R.string.events_channel_unavailable, Toast.LENGTH_SHORT).show();
    }

    private void updateProgress() {
        // Example: a page finishes while a channel lookup is still open; eventsCall is null but
        // openingChannel is true, so the spinner stays.
        progress.setVisibility(openingChannel || eventsCall != null ? View.VISIBLE : View.GONE);
    }

    private void loadNextPage() {
        if (eventsCall != null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        status.setText(R.string.events_loading);
        AppEventsClient.Listener listener = new AppEventsClient.Listener() {
            @Override
            public void onPage(AppEventsClient.Page page) {
                // Cleared first so the next loadNextPage call is accepted and updateProgress sees
                // no page request.
                eventsCall = null;
                updateProgress();
                adapter.append(page.getEvents());
                nextPage++;
                // The no-data message appears only when nothing has been loaded at all and the
                // server reports no further page.
                if (adapter.getItemCount() == 0 && !page.hasNextPage()) {
                    status.setText(R.string.err_no_data_found);
                } else {
                    status.setText(null);
                    // nextPage is 2 only right after the first successful page, so focus moves to
                    // the list once, and only when it has items.
                    if (nextPage == 2 && adapter.getItemCount() > 0) {
                        eventsList.requestFocus();
                    }
                }
                loadMore.setText(R.string.events_load_more);
                // The button hides after the last page. After an error it shows retry text but
                // still calls loadNextPage.
                loadMore.setVisibility(page.hasNextPage() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError() {
                eventsCall = null;
                updateProgress();
                status.setText(R.string.events_error);
                loadMore.setText(R.string.retry);
                loadMore.setVisibility(View.VISIBLE);
            }
        };
        // The chosen fetch uses the current nextPage, and its Call becomes the in-flight guard.
        eventsCall = competitionId > 0
                ? AppEventsClient.fetchCompetitionUpcoming(competitionId, nextPage, listener)
                : AppEventsClient.fetchUpcoming(nextPage, listener);
    }

    @Override
    protected void onDestroy() {
        channelExecutor.shutdownNow();
        // Cancels any page request still pending when the activity goes away.
        if (eventsCall != null) {
            eventsCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_events;
    }
}
