/*
 * Shows an offered app release and takes the user from download through validation to the system
 * package installer, or lets them leave for the splash screen. The main button either downloads
 * into a new temp file under the cache folder or, once a validated file exists, hands that file to
 * the installer through a FileProvider content URI. Download callbacks are posted back with
 * runOnUiThread, and the finished file is checked for a matching package name and version code.
 * Installing waits on installPending and resumed, so the installer opens only while this screen is
 * in front. The running download, the file path and the manual-install button state survive
 * recreation through the saved instance state.
 */
package com.belvivan.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.IntentCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.belvivan.BuildConfig;
import com.belvivan.R;
import com.belvivan.update.AppUpdateClient;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

import okhttp3.Call;

/**
 * View fields are assigned only after onCreate passes the version check, so code reached after an
 * early return must not touch them.
 */
public class AppUpdateActivity extends AppCompatActivity {

    private static final String TAG = "AppUpdateActivity";
    private static final String EXTRA_RELEASE = "release";
    private static final String STATE_DOWNLOADING = "downloading";
    private static final String STATE_APK = "apk";
    private static final String STATE_MANUAL_INSTALL_VISIBLE = "manual_install_visible";

    /**
     * A percent format expects a fraction, which is why updateProgress divides by 100; for
     * example, 42 becomes 0.42 and shows as "42%" in an English locale.
     */
    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /**
     * The launcher is registered as a field initializer so it exists before the activity starts.
     * The callback ignores the result code and asks canInstallPackages again. The result arrives
     * before onPostResume, so the install runs from there through installPending.
     */
    private final ActivityResultLauncher<Intent> installPermission = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (canInstallPackages()) {
                installPending = true;
                installWhenReady();
            } else {
                // The button stays in allow-install mode so the user can open the settings screen
                // again.
                showInstallAction(R.string.app_update_permission_needed);
            }
        }
    );

    /**
     * Non-null while a download runs and cleared on the UI thread when it ends, so it is both the
     * guard in startDownload and the flag saved in onSaveInstanceState.
     */
    private Call download;
    private AppUpdateClient.Release release;
    private Button action;
    private Button manualInstall;
    private View actionSpacer;
    private LinearProgressIndicator progress;
    private View feedback;
    private TextView status;
    private TextView downloadPercentage;
    /**
     * Set only after validation passes or from a saved path, and a path is saved only for a file
     * that was already validated.
     */
    private File apk;
    /**
     * A requested install that still waits for the activity to be resumed.
     */
    private boolean installPending;
    private boolean resumed;

    /**
     * The release travels as a Serializable extra and is read back with
     * IntentCompat.getSerializableExtra.
     */
    static Intent createIntent(Context context, AppUpdateClient.Release release) {
        return new Intent(context, AppUpdateActivity.class).putExtra(EXTRA_RELEASE, release);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        release = IntentCompat.getSerializableExtra(getIntent(), EXTRA_RELEASE, AppUpdateClient.Release.class);
        // Only show the screen when the offered release is newer than this build
        if (release == null || release.versionCode <= BuildConfig.VERSION_CODE) {
            continueToApp();
            return;
        }

        setContentView(R.layout.activity_app_update);
        if (getResources().getBoolean(R.bool.app_update_show_art)) {
            findViewById(R.id.app_update_art).setVisibility(View.VISIBLE);
        }
        // Pads the root by the system bar and cutout insets and returns the insets unconsumed so
        // child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.app_update_root), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });
        ((TextView) findViewById(R.id.app_update_version)).setText(TextUtils.isEmpty(release.versionName) ? Long.toString(release.versionCode) : release.versionName);
        ((TextView) findViewById(R.id.app_update_size)).setText(Formatter.formatFileSize(this, release.bytes));
        TextView notes = findViewById(R.id.app_update_notes);
        // The changelog stays hidden unless the notes hold non-whitespace text; the isEmpty check
        // also guards null before trim.
        if (!TextUtils.isEmpty(release.notes) && !release.notes.trim().isEmpty()) {
            notes.setText(release.notes.trim());
            findViewById(R.id.app_update_changelog).setVisibility(View.VISIBLE);
        }
        action = findViewById(R.id.app_update_action);
        manualInstall = findViewById(R.id.app_update_manual_install);
        manualInstall.setOnClickListener(view -> openManualInstall());
        actionSpacer = findViewById(R.id.app_update_action_spacer);
        progress = findViewById(R.id.app_update_progress);
        feedback = findViewById(R.id.app_update_feedback);
        status = findViewById(R.id.app_update_status);
        downloadPercentage = findViewById(R.id.app_update_percent);
        // The file may have been removed from the cache since download, so a missing file resets
        // apk and starts a fresh download.
        action.setOnClickListener(view -> {
            if (apk != null && apk.isFile()) {
                installApk();
            } else {
                apk = null;
                startDownload();
            }
        });
        findViewById(R.id.app_update_later).setOnClickListener(view -> continueToApp());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                continueToApp();
            }
        });
        // Focusing the main button makes key navigation start on it.
        action.requestFocus();

        // A surviving file takes precedence over the downloading flag. An interrupted download
        // restarts from zero, because onDestroy cancelled the old call.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(STATE_MANUAL_INSTALL_VISIBLE)) {
                manualInstall.setVisibility(View.VISIBLE);
            }
            String value = savedInstanceState.getString(STATE_APK);
            if (value != null && (apk = new File(value)).isFile()) {
                showInstallAction(R.string.app_update_ready);
            } else if (savedInstanceState.getBoolean(STATE_DOWNLOADING)) {
                startDownload();
            }
        }
    }

    private void startDownload() {
        // Ignores a second start while a call is still running.
        if (download != null) {
            return;
        }
        final File file;
        try {
            File folder = new File(getCacheDir(), "app-updates");
            // isDirectory is checked again after a failed mkdirs, so a folder that appeared in the
            // meantime does not count as a failure.
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("Unable to create update directory");
            }
            // Each attempt gets a uniquely named file, and failed attempts delete theirs in
            // onComplete.
            file = File.createTempFile("update-", ".apk", folder);
        } catch (IOException e) {
            showDownloadError();
            return;
        }
        // The focused action button is about to be hidden, so focus moves to Later.
        action.setVisibility(View.GONE);
        actionSpacer.setVisibility(View.VISIBLE);
        findViewById(R.id.app_update_later).requestFocus();
        feedback.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
        downloadPercentage.setVisibility(View.VISIBLE);
        status.setTextColor(ContextCompat.getColor(this, R.color.app_update_muted));
        status.setText(R.string.app_update_downloading);
        updateProgress(0);
        download = AppUpdateClient.download(release, file, new AppUpdateClient.DownloadCallback() {
            @Override
            public void onProgress(int percent) {
                // Progress is dropped once the activity is finishing or destroyed, because the
                // views are going away.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        updateProgress(percent);
                    }
                });
            }

            @Override
            public void onComplete(boolean success) {
                // Validation runs on whichever thread delivers the callback, before posting. A
                // zero result means valid, and a failed transfer maps straight to the
                // download-failed message.
                int error = success ? getApkValidationError(file) : R.string.app_update_download_failed;
                runOnUiThread(() -> {
                    // Cleared in every outcome so the retry button can start a new download.
                    download = null;
                    if (error == 0 && !isFinishing() && !isDestroyed()) {
                        apk = file;
                        showInstallAction(R.string.app_update_ready);
                        installPending = true;
                        installWhenReady();
                    } else {
                        // Also reached for a valid file when the activity is gone. apk was never
                        // assigned in that case, so onDestroy would not remove this file.
                        file.delete();
                        if (!isFinishing() && !isDestroyed()) {
                            // Transfer failures also reveal the manual-install button, while
                            // validation failures only show their message and a retry button.
                            if (error == R.string.app_update_download_failed) {
                                showDownloadError();
                            } else {
                                showAction(error, R.string.retry, R.color.app_update_error);
                            }
                        }
                    }
                });
            }
        });
    }

    private void updateProgress(int percent) {
        // Animation is off at 0, so the reset at the start of a download jumps instead of sliding
        // back.
        progress.setProgressCompat(percent, percent > 0);
        downloadPercentage.setText(percentFormat.format(percent / 100D));
        // At 100 percent the status switches to verifying, covering the validation step before
        // onComplete posts.
        if (percent == 100) {
            status.setText(R.string.app_update_verifying);
        }
    }

    /**
     * Returns a string resource ID describing the failure, or 0. For example, an offered version
     * code of 21 with a file that reports 20 gives the wrong-version message.
     */
    private int getApkValidationError(File file) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (info == null) {
            return R.string.app_update_invalid_apk;
        }
        if (!getPackageName().equals(info.packageName)) {
            Log.w(TAG, "Expected package " + getPackageName() + ", downloaded " + info.packageName);
            return R.string.app_update_wrong_package;
        }
        long versionCode = PackageInfoCompat.getLongVersionCode(info);
        if (versionCode != release.versionCode) {
            Log.w(TAG, "Expected version " + release.versionCode + ", downloaded " + versionCode);
            return R.string.app_update_wrong_version;
        }
        return 0;
    }

    /**
     * The install is launched only after resume has fully completed; this also picks up a
     * permission grant delivered just before.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        installWhenReady();
    }

    @Override
    protected void onPause() {
        // Clearing the flag stops installWhenReady from opening the installer while another
        // activity is in front.
        resumed = false;
        super.onPause();
    }

    private void installWhenReady() {
        // The pending flag is reset before installing, so one request opens the installer at most
        // once.
        if (resumed && installPending && !isFinishing()) {
            installPending = false;
            installApk();
        }
    }

    private boolean canInstallPackages() {
        // canRequestPackageInstalls exists only from API 26, so older versions count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private void installApk() {
        if (apk == null || !apk.isFile()) {
            apk = null;
            showDownloadError();
            return;
        }
        // Once an install is tried, a browser download stays offered as a fallback.
        manualInstall.setVisibility(View.VISIBLE);
        try {
            if (!canInstallPackages()) {
                showInstallAction(R.string.app_update_permission_needed);
                // Opens this package's unknown-sources setting; the outcome comes back through
                // installPermission.
                installPermission.launch(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", getPackageName(), null)
                ));
                return;
            }
            // The read-grant flag lets the installer open the content URI served under the
            // packageName + ".fileprovider" authority.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            startActivity(
                new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            );
        } catch (ActivityNotFoundException | SecurityException e) {
            // Covers a missing installer activity or a refused launch, leaving the install button
            // so the user can try again.
            showInstallAction(R.string.app_update_installer_unavailable);
        }
    }

    private void openManualInstall() {
        try {
            // Sends the release's download URL to any browsable handler.
            startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            );
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.app_update_browser_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    private void showDownloadError() {
        manualInstall.setVisibility(View.VISIBLE);
        showAction(R.string.app_update_download_failed, R.string.retry, R.color.app_update_error);
    }

    /**
     * Permission-needed gets the allow-install label, installer-unavailable gets the error color,
     * and every other message gets the install label in the muted color.
     */
    private void showInstallAction(int message) {
        showAction(
            message,
            message == R.string.app_update_permission_needed ? R.string.app_update_allow_install : R.string.app_update_install,
            message == R.string.app_update_installer_unavailable ? R.color.app_update_error : R.color.app_update_muted
        );
    }

    /**
     * Shared end state for everything except an active download: progress hidden, message shown,
     * and the action button visible and focused.
     */
    private void showAction(int message, int label, int statusColor) {
        feedback.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        downloadPercentage.setVisibility(View.GONE);
        status.setTextColor(ContextCompat.getColor(this, statusColor));
        status.setText(message);
        action.setText(label);
        actionSpacer.setVisibility(View.GONE);
        action.setVisibility(View.VISIBLE);
        action.requestFocus();
    }

    private void continueToApp() {
        // Used by Later, by Back and when no newer release is offered; it finishes so this screen
        // leaves the back stack.
        startActivity(new Intent(this, SplashActivity.class).putExtra(SplashActivity.EXTRA_SKIP_APP_UPDATE, true));
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DOWNLOADING, download != null);
        // manualInstall is null when onCreate returned early for an older release.
        if (manualInstall != null) {
            outState.putBoolean(STATE_MANUAL_INSTALL_VISIBLE, manualInstall.getVisibility() == View.VISIBLE);
        }
        if (apk != null) {
            outState.putString(STATE_APK, apk.getAbsolutePath());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled on every destroy, including recreation; the saved downloading flag restarts it
        // afterward.
        if (download != null) {
            download.cancel();
        }
        // The file is kept across recreation so a saved path stays valid, and deleted only when
        // the activity finishes for good.
        if (isFinishing() && apk != null) {
            apk.delete();
        }
        super.onDestroy();
    }
}
