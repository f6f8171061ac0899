/*
 * Shows a full-screen, non-cancelable upgrade dialog that downloads an APK on a single background
 * thread through APKDownloader, shows percent progress, and then opens the system package
 * installer on the downloaded file. APKDownloader reports progress, completion and failure through
 * this class's listener methods from the worker thread, and each one posts its view changes onto
 * the host activity's UI thread. downloadAPK only works after onCreateView, because onCreateView
 * creates the executor and looks up the views. The isdownloadcomplete flag lets onResume reopen
 * the installer when the user comes back to the app.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.belvivan.R;
import com.belvivan.Util.APKDownloader;
import com.belvivan.callback.Callback;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class UpgradeDialog extends DialogFragment implements APKDownloader.DownloadProgressListener {

    private Context context;
    private LinearLayout buttonDownload;
    private ProgressBar progressBar;
    private LinearLayout progressBarLin;
    private ExecutorService executorService;
    private Handler handler;
    /**
     * Compared against the id carried by completion broadcasts and used as the filter in
     * updateProgress.
     */
    private long downloadID;

    TextView download, toDo, currentversion, newversion;

    /**
     * Set to true only in onDownloadComplete and cleared when a download starts, fails or is reset
     * by cancelAPk; onResume reads it to relaunch the installer.
     */
    boolean isdownloadcomplete = false;
    private static final int REQUEST_WRITE_STORAGE = 112;

    /**
     * Future from the latest submit; the close button checks isDone on it to choose between
     * cancelling the download and closing the dialog.
     */
    private Future<?> downloadTask;

    /**
     * Host callbacks: onDialogDismissed fires from onDismiss, and requestpermition fires when
     * tv_do is tapped.
     */
    public interface OnDismissListener {
        void onDialogDismissed();
        void requestpermition();
    }
    private DownloadManager downloadManager;

    // Broadcast receiver for download completion
    private BroadcastReceiver onDownloadComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the extra is missing, and only a matching id starts the
            // install.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadID == id) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();
                installAPK();
            }
        }
    };

    private OnDismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_app_upgrade, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        buttonDownload = view.findViewById(R.id.lin_button);
        context = getActivity();

        // With one thread, a second downloadAPK call waits in the queue behind the first instead
        // of running alongside it.
        executorService = Executors.newSingleThreadExecutor();
        currentversion = view.findViewById(R.id.currentversion);
        newversion = view.findViewById(R.id.newversion);
        currentversion.setText("1.0.6");
        newversion.setText(""+ Callback.app_new_version_name);
        // The no-argument Handler binds to the looper of the thread running onCreateView, which is
        // the main thread, so updateProgress runs its polling there.
        handler = new Handler();

        TextView upgradeDesc = view.findViewById(R.id.tv_upgrade_desc);
        download = view.findViewById(R.id.download);

        progressBarLin = view.findViewById(R.id.progressBarLin);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back presses and outside taps do nothing, so the dialog closes only through tv_cancel or
        // iv_close.
        setCancelable(false);
        view.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
            dismiss();
        });
        view.findViewById(R.id.iv_close).setOnClickListener(v -> {


            // While a download is running, the first tap cancels it and shows tv_do again; a tap
            // after that closes the dialog.
            if (downloadTask != null && !downloadTask.isDone()) {
                // Cancel the download
                downloadTask.cancel(true); // Interrupt the task if it's running
                progressBarLin.setVisibility(View.GONE);
                toDo.setVisibility(View.VISIBLE);
                Toast.makeText(context, "Download canceled", Toast.LENGTH_SHORT).show();
            }
            else {
                dismiss();
            }
        });


        toDo = view.findViewById(R.id.tv_do);
        toDo.setOnClickListener(v -> {
            toDo.setVisibility(View.GONE);
            // Throws if setOnDismissListener was never called, because dismissListener is used
            // here without a null check.
            this.dismissListener.requestpermition();
        });

        return view;
    }

    /**
     * Must run after onCreateView. The name "screen.apk" must match the file name that installAPK
     * looks for.
     */
    public void downloadAPK(String appUrl) {


        downloadTask =  executorService.submit(() -> {
            isdownloadcomplete = false;
            APKDownloader.downloadAPK(context, appUrl, "screen.apk", UpgradeDialog.this);
        });

    }

    /**
     * Puts the UI into the same error state as onDownloadFailed but runs on the caller's thread,
     * so it must be called from the UI thread.
     */
    public void cancelAPk() {
        progressBarLin.setVisibility(View.GONE);
        isdownloadcomplete = false;
        Toast.makeText(context, "Download error", Toast.LENGTH_SHORT).show();
        toDo.setVisibility(View.VISIBLE);
        download.setVisibility(View.GONE);
    }

    @Override
    public void onProgressUpdate(int progress) {
        ((Activity) context).runOnUiThread(() -> {
            progressBar.setProgress(progress);
            progressBarLin.setVisibility(View.VISIBLE);
            download.setVisibility(View.VISIBLE);
            download.setText(progress + "%");
        });
    }


    @Override
    public void onDownloadComplete(String filePath) {
        // Pass the file path to the UI thread
        ((Activity) context).runOnUiThread(() -> {
            // The installer opens right away only when the screen is interactive. Otherwise
            // isdownloadcomplete stays true and onResume opens it later.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager.isInteractive()) {
               installAPK();
            }
            progressBarLin.setVisibility(View.GONE);
            toDo.setVisibility(View.VISIBLE);
            isdownloadcomplete = true;
            Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show();
            download.setVisibility(View.GONE);
            Log.d("Download Complete", "File downloaded to: " + filePath);
        });

    }


    @Override
    public void onDownloadFailed(String errorMessage) {

        ((Activity) context).runOnUiThread(() -> {
            Log.e("Download Failed", errorMessage);
            progressBarLin.setVisibility(View.GONE);
            isdownloadcomplete = false;
            Toast.makeText(context, "Download error", Toast.LENGTH_SHORT).show();
            toDo.setVisibility(View.VISIBLE);
            download.setVisibility(View.GONE);
        });
    }



    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDialogDismissed();
        }
    }

    /**
     * Polls DownloadManager every 500 ms and schedules itself again only while the status is
     * RUNNING, so polling stops on success, failure or pause.
     */
    private void updateProgress() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor cursor = downloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    if (bytesTotal > 0) {
                        // Multiplying by 100L keeps the product from overflowing int. For example,
                        // 30,000,000 of 60,000,000 bytes gives 3,000,000,000 / 60,000,000 = 50.
                        int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                        progressBar.setProgress(progress);
                        download.setText(progress + "%");
                    }

                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_RUNNING) {
                        handler.postDelayed(this, 500); // Update progress every 500ms
                    }
                }
                if (cursor != null) cursor.close();
            }
        }, 500);
    }

    private void installAPK() {
        Toast.makeText(context, "installAPK", Toast.LENGTH_SHORT).show();
        // Uses a fixed path in the public Downloads folder rather than the filePath passed to
        // onDownloadComplete.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "screen.apk");

        if (!file.exists()) {
            Toast.makeText(context, "APK file not found", Toast.LENGTH_SHORT).show();
            return;
        }

        // The authority, package name plus ".fileprovider", must match a FileProvider declared for
        // the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,context.getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Lets the installer read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, "No application found to handle this action", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (executorService != null) {
            // Interrupts any running download when the view is torn down, so later callbacks do
            // not touch views that are gone.
            executorService.shutdownNow();
        }
    }



    @Override
    public void onResume() {
          super.onResume();
        // Set dialog to full width and height
        Dialog dialog = getDialog();
        if (dialog != null) {

            // The transparent background and MATCH_PARENT size are applied here so that each
            // resume resets them.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;  // Ensure it fills the entire screen vertically too
            dialog.getWindow().setAttributes(params);
        }


        // The flag is not cleared after an install starts, so every resume opens the installer
        // again until a new download resets it.
        if (isdownloadcomplete) {
          installAPK();
        }
    }


}
