/*
 * Shows a full-screen dialog for refreshing live TV, movie and series data, and each tile shows
 * how long ago that kind was last synchronized, read from SharedPref. Tapping a tile closes the
 * dialog. It then either hands the request to the SyncActionListener or, when none was given, runs
 * the sync in this class. A self-run sync checks the network, shows a progress dialog and starts
 * the matching load task. On a result of "1" it stores a new timestamp under the Callback tag that
 * the status line reads. Syncing everything here chains the three loads one after another through
 * completion callbacks.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.SharedPref;
import com.belvivan.asyncTask.LoadLive;
import com.belvivan.asyncTask.LoadMovies;
import com.belvivan.asyncTask.LoadSeries;
import com.belvivan.callback.Callback;
import com.belvivan.interfaces.LiveListener;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.view.NSoftsProgressDialog;

public class SyncRepositoriesDialog {

    private final Context context;
    private final Dialog dialog;
    /**
     * May be null; null makes every tile run its sync inside this class instead of delegating.
     */
    private final SyncActionListener listener;
    private final SharedPref sharedPref;

    public interface SyncActionListener {
        void onSyncAll();
        void onSyncLive();
        void onSyncMovies();
        void onSyncSeries();
    }

    public SyncRepositoriesDialog(Context context, SyncActionListener listener) {
        this.context = context;
        this.listener = listener;
        this.sharedPref = new SharedPref(context);

        dialog = new Dialog(context);
        // Only an Activity context can be recorded as owner; other contexts leave the dialog
        // without one.
        if (context instanceof Activity) {
            dialog.setOwnerActivity((Activity) context);
        }
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sync_repositories);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(R.color.bg_color_transparent);
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
            // The window is fully configured here, before show(), so show() only has to display
            // it.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        initViews();
    }

    private void initViews() {
        View ivClose = dialog.findViewById(R.id.iv_close_btn);
        ivClose.setOnClickListener(v -> dialog.dismiss());

        View rootDialog = dialog.findViewById(R.id.root_dialog);
        // A tap on the root view itself that no child catches closes the dialog.
        rootDialog.setOnClickListener(v -> dialog.dismiss());

        View layoutSyncAll = dialog.findViewById(R.id.layout_sync_all);
        layoutSyncAll.setOnClickListener(v -> {
            // The dialog closes before any sync begins, in both the delegated and the self-run
            // case.
            dialog.dismiss();
            if (listener != null) {
                listener.onSyncAll();
            } else {
                startSelfSyncAll();
            }
        });

        TextView tvStatusLive = dialog.findViewById(R.id.tv_status_live);
        TextView tvStatusMovie = dialog.findViewById(R.id.tv_status_movie);
        TextView tvStatusSeries = dialog.findViewById(R.id.tv_status_series);

        // An empty stored value means that kind was never synced; otherwise the text is "Last
        // updated: " followed by whatever calculateTimeSpan returns for the stored value.
        String liveDate = sharedPref.getCurrent(Callback.TAG_TV);
        String movieDate = sharedPref.getCurrent(Callback.TAG_MOVIE);
        String seriesDate = sharedPref.getCurrent(Callback.TAG_SERIES);

        if (tvStatusLive != null) {
            tvStatusLive.setText(liveDate.isEmpty() ? "Not synchronized yet" : "Last updated: " + ApplicationUtil.calculateTimeSpan(liveDate, context));
        }
        if (tvStatusMovie != null) {
            tvStatusMovie.setText(movieDate.isEmpty() ? "Not synchronized yet" : "Last updated: " + ApplicationUtil.calculateTimeSpan(movieDate, context));
        }
        if (tvStatusSeries != null) {
            tvStatusSeries.setText(seriesDate.isEmpty() ? "Not synchronized yet" : "Last updated: " + ApplicationUtil.calculateTimeSpan(seriesDate, context));
        }

        View layoutSyncLive = dialog.findViewById(R.id.layout_sync_live);
        layoutSyncLive.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onSyncLive();
            } else {
                startSelfSyncLive(null);
            }
        });

        View layoutSyncMovie = dialog.findViewById(R.id.layout_sync_movie);
        layoutSyncMovie.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onSyncMovies();
            } else {
                startSelfSyncMovies(null);
            }
        });

        View layoutSyncSeries = dialog.findViewById(R.id.layout_sync_series);
        layoutSyncSeries.setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onSyncSeries();
            } else {
                startSelfSyncSeries(null);
            }
        });
    }

    /**
     * Both checks make a second show() or dismiss() call do nothing.
     */
    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void startSelfSyncAll() {
        // Checked once up front, so an offline tap gives a single toast instead of one per step.
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, context.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context, "Synchronizing all repositories...", Toast.LENGTH_SHORT).show();
        // Each step starts only from the previous step's completion callback, so live, movies and
        // series load strictly in that order, never in parallel. Each step calls its callback on
        // success, on failure and when offline, so a failed step does not stop the chain and the
        // closing toast still appears.
        startSelfSyncLive(() -> {
            startSelfSyncMovies(() -> {
                startSelfSyncSeries(() -> {
                    Toast.makeText(context, "All repositories synchronized successfully!", Toast.LENGTH_SHORT).show();
                });
            });
        });
    }

    private void startSelfSyncLive(Runnable onComplete) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, context.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            // Runs the continuation even when offline, so a chained sync-all moves on to the next
            // kind.
            if (onComplete != null) onComplete.run();
            return;
        }
        // Shown before the task starts; with the empty onStart below, it is the only progress
        // indicator.
        NSoftsProgressDialog pd = new NSoftsProgressDialog(context);
        pd.show();
        new LoadLive(context, new LiveListener() {
            @Override
            public void onStart() { }

            @Override
            public void onEnd(String success) {
                if (pd.isShowing()) pd.dismiss();
                // "1" is the only success value; only then is the TV timestamp stored, which the
                // status line shows the next time the dialog opens.
                if ("1".equals(success)) {
                    sharedPref.setCurrentDate(Callback.TAG_TV);
                    Toast.makeText(context, "Live TV updated successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                }
                if (onComplete != null) onComplete.run();
            }

            @Override
            public void onCancel(String message) {
                if (pd.isShowing()) pd.dismiss();
                if (onComplete != null) onComplete.run();
            }
        }).execute();
    }

    private void startSelfSyncMovies(Runnable onComplete) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, context.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            if (onComplete != null) onComplete.run();
            return;
        }
        NSoftsProgressDialog pd = new NSoftsProgressDialog(context);
        pd.show();
        // Same flow as the live sync, but only onEnd is overridden here, so the continuation runs
        // from onEnd or from the offline branch.
        new LoadMovies(context, new SuccessListener() {
            @Override
            public void onStart() { }

            @Override
            public void onEnd(String success) {
                if (pd.isShowing()) pd.dismiss();
                if ("1".equals(success)) {
                    // Stamps the movie tag that the movie status line reads.
                    sharedPref.setCurrentDate(Callback.TAG_MOVIE);
                    Toast.makeText(context, "Movies updated successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                }
                if (onComplete != null) onComplete.run();
            }
        }).execute();
    }

    private void startSelfSyncSeries(Runnable onComplete) {
        if (!NetworkUtils.isConnected(context)) {
            Toast.makeText(context, context.getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            if (onComplete != null) onComplete.run();
            return;
        }
        NSoftsProgressDialog pd = new NSoftsProgressDialog(context);
        pd.show();
        new LoadSeries(context, new SuccessListener() {
            @Override
            public void onStart() { }

            @Override
            public void onEnd(String success) {
                if (pd.isShowing()) pd.dismiss();
                if ("1".equals(success)) {
                    // Stamps the series tag that the series status line reads.
                    sharedPref.setCurrentDate(Callback.TAG_SERIES);
                    Toast.makeText(context, "Series updated successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, context.getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                }
                // In a sync-all this is the last step, and its continuation shows the closing
                // toast.
                if (onComplete != null) onComplete.run();
            }
        }).execute();
    }
}
