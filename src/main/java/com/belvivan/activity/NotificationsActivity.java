/*
 * Displays notifications fetched by LoadNotification in a vertical list. It shows a progress bar
 * while loading and an empty layout when there is no network, the fetch fails, or nothing is
 * returned. onCreate applies the screen options and binds a NotificationAdapter to
 * notificationList before starting the load. The listener's onEnd then fills that same list and
 * tells the adapter to refresh.
 */
package com.belvivan.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.helper.Helper;
import com.belvivan.adapter.NotificationAdapter;
import com.belvivan.asyncTask.LoadNotification;
import com.belvivan.callback.Callback;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.NotifListener;
import com.belvivan.item.Notification;

import java.util.ArrayList;

public class NotificationsActivity extends AppCompatActivity {

    private NotificationAdapter adapter;
    Helper helper;
    ProgressBar progressBar;
    RecyclerView recyclerView;
    LinearLayout emptyLayout;
    private ArrayList<Notification> notificationList = new ArrayList<>();

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_notifications;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.TRUE.equals treats a null flag as false, so the orientation is only forced when
        // the flag is explicitly true.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        helper = new Helper(this);
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        progressBar = findViewById(R.id.progress_bar);
        recyclerView = findViewById(R.id.recycle_view);
        emptyLayout = findViewById(R.id.ll_empty_try);

        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));

        findViewById(R.id.iv_back_page).setOnClickListener(view -> onBackPressed());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        notificationList = new ArrayList<>();
        // The adapter is given this list object, which onEnd later appends to with addAll before
        // calling notifyDataSetChanged.
        adapter = new NotificationAdapter(this, notificationList);
        recyclerView.setAdapter(adapter);

        loadNotifications();

    }

    private void loadNotifications() {
        // With no network, no request is made and the empty layout is shown at once.
        if (helper.isNetworkAvailable()) {
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            // Clearing before fetching keeps a repeated call from stacking old entries under the
            // new ones.
            notificationList.clear();
            LoadNotification loadNotification = new LoadNotification(this, new NotifListener() {
                @Override
                public void onStart() {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEnd(String success, ArrayList<Notification> loadedNotifications) {
                    progressBar.setVisibility(View.GONE);
                    // Success is signalled by the string "1"; any other value is handled the same
                    // as an empty result.
                    if (success.equals("1")) {
                        // A successful but empty response leaves the list untouched and reveals
                        // the empty layout instead.
                        if (loadedNotifications.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            notificationList.addAll(loadedNotifications);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Loading starts here; results come back only through the listener above.
            loadNotification.execute();

        } else {
            progressBar.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
}
