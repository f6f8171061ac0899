/*
 * Settings screen that shows a two-column grid of ten setting tiles, a status header with network
 * type and a live clock, and a card for the stored playlist account. onCreate reads the cache
 * size, builds the tile list, and fills the header and card in that order. Tile clicks go through
 * handleItemClick, which matches each tile by its string id. Parental control reads the stored
 * password from the database on a background thread, then returns to the UI thread to show either
 * a create-password popup or a verify-password popup. The clock Runnable runs only between
 * onResume and onPause.
 */
package com.belvivan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.MemoryCleanerUtil;
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.adapter.AdapterSetting;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.dialog.LanguageDialog;
import com.belvivan.dialog.ListTypeDialog;
import com.belvivan.dialog.SyncRepositoriesDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.item.ItemSetting;
import com.belvivan.item.Parental;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class SettingActivity extends AppCompatActivity {
    /**
     * Backing list for the tile grid. addData clears and refills this same instance rather than
     * replacing it, so the adapter built in setAdapterToListview keeps pointing at the current
     * tiles.
     */
    private ArrayList<ItemSetting> arrayList;
    private RecyclerView carouselView;
    RelativeLayout content_carsel;
    /**
     * Human-readable cache size shown as the subtitle of tile "3". It is null until
     * initializeCache runs, and it is refreshed after a cache clear.
     */
    private String cache_size;
    private SharedPref sharedPref;
    private DBHelper dbHelper;
    private AppDatabase db;
    private NSoftsProgressDialog progressDialog;
    private AdapterSetting adapter;
    /**
     * Holds whichever password popup was opened last; both popup builders assign it, and every
     * cancel or save handler dismisses the popup it currently refers to.
     */
    PopupWindow passwordPopUp;
    ImageView background;

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_setting;
    }

    // Status header views
    private TextView tvHeaderNetwork, tvHeaderTime, tvPlaylistExpDate, tvPlaylistAccountName, tvExpiryStatusPill;
    private ImageView ivHeaderNetwork;
    /**
     * Bound to the main looper so clockRunnable can touch views directly.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the HH:mm header once a second and reposts itself, so a new minute shows within
     * about a second; onPause and onDestroy remove it to end the loop.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            updateHeaderTime();
            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Boolean.TRUE.equals treats a null flag as false, so orientation is locked to landscape
        // only when the flag is explicitly true.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        db = AppDatabase.getDatabase(this);
        sharedPref = new SharedPref(this);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));

        // The progress dialog is made non-cancelable so it stays up while a cache clear runs;
        // clear_cache's callback dismisses it.
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        background = findViewById(R.id.background);
        // Loads the saved home background, cropped to fill the view; the theme background is shown
        // as a placeholder until the image loads.
        Glide.with(SettingActivity.this)
                .load(sharedPref.getHomeBackground())
                .centerCrop()
                .placeholder(ApplicationUtil.openThemeBg(this))
                .into(background);

        // 1. Initialize header status views
        tvHeaderNetwork = findViewById(R.id.tv_header_network_name);
        ivHeaderNetwork = findViewById(R.id.iv_header_network_icon);
        tvHeaderTime = findViewById(R.id.tv_header_time);
        tvPlaylistExpDate = findViewById(R.id.tv_playlist_exp_date);
        tvPlaylistAccountName = findViewById(R.id.tv_playlist_account_name);
        tvExpiryStatusPill = findViewById(R.id.tv_expiry_status_pill);

        // 2. Populate "About This App" System Inspector Footer
        TextView tvInspectorVer = findViewById(R.id.tv_inspector_version);
        if (tvInspectorVer != null) {
            tvInspectorVer.setText("Beta IPTV v1.0.6");
        }
        TextView tvInspectorDev = findViewById(R.id.tv_inspector_device);
        if (tvInspectorDev != null) {
            tvInspectorDev.setText(Build.MODEL);
        }

        // 3. Setup back button focus and click handles
        View backButton = findViewById(R.id.iv_back_page);
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackPressed());
            // When the back button gains focus it scales to 1.12 and lifts by 8 on the Z axis over
            // 160 ms; losing focus animates back to 1.0 and 0.
            backButton.setOnFocusChangeListener((v, hasFocus) -> {
                float scale = hasFocus ? 1.12f : 1.0f;
                float elevation = hasFocus ? 8f : 0f;
                v.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .translationZ(elevation)
                        .setDuration(160)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            });
        }

        dbHelper = new DBHelper(this);
        arrayList = new ArrayList<>();

        // Must run before addData, because tile "3" reads cache_size as its subtitle; if this were
        // skipped the tile would show "0 MB".
        initializeCache();
        carouselView = findViewById(R.id.carousel);
        content_carsel = findViewById(R.id.content_carsel);
        
        // 2-column grid
        carouselView.setHasFixedSize(true);
        // Two columns, so the ten tiles fill five rows.
        carouselView.setLayoutManager(new GridLayoutManager(this, 2));

        addData();
        setAdapterToListview();
        updateHeaderInfo();
        updatePlaylistCard();
    }

    private void setAdapterToListview() {
        // Click handling is delegated through the adapter's listener; the position argument is
        // ignored and the tile's id alone decides the action.
        adapter = new AdapterSetting(this, arrayList, (itemSetting, position) -> {
            handleItemClick(itemSetting);
        });

        carouselView.setAdapter(adapter);
        carouselView.setClipChildren(false);
        carouselView.scrollToPosition(0);
    }

    /**
     * Fills the playlist card from stored preferences. Each view is null-checked because the
     * layout may not contain it. The card is refreshed again in onResume, so changes made in other
     * screens appear when the user returns.
     */
    private void updatePlaylistCard() {
        // Determine active playlist / registration subscription status information
        String expDate = sharedPref.getExpDate();
        String formattedDate = formatExpiryDate(expDate);
        
        if (tvPlaylistExpDate != null) {
            tvPlaylistExpDate.setText(formattedDate);
        }

        if (tvPlaylistAccountName != null) {
            String neutralName = sharedPref.getAnyName();
            String fallbackAccount = sharedPref.getUserName();
            // The literal text "null" is treated the same as a missing value. The order of
            // preference is the stored any-name (shown with a "Playlist: " prefix), then the user
            // name, then a generic label.
            if (neutralName != null && !neutralName.trim().isEmpty() && !neutralName.equals("null")) {
                tvPlaylistAccountName.setText("Playlist: " + neutralName);
            } else if (fallbackAccount != null && !fallbackAccount.trim().isEmpty() && !fallbackAccount.equals("null")) {
                tvPlaylistAccountName.setText(fallbackAccount);
            } else {
                tvPlaylistAccountName.setText("Active Playlist");
            }
        }

        if (tvExpiryStatusPill != null) {
            // EXPIRED is shown only when the status is not "Active" and no expiry value is stored;
            // a status of "Active", or any non-empty expiry value, shows ACTIVE.
            boolean isExpired = false;
            String status = sharedPref.getIsStatus();
            if ("Active".equalsIgnoreCase(status)) {
                isExpired = false;
            } else if (expDate == null || expDate.equals("null") || expDate.isEmpty()) {
                // Not active and no expiry date known
                isExpired = true;
            }

            if (isExpired) {
                tvExpiryStatusPill.setText("EXPIRED");
                tvExpiryStatusPill.setTextColor(ContextCompat.getColor(this, R.color.heart_active));
            } else {
                tvExpiryStatusPill.setText("ACTIVE");
                tvExpiryStatusPill.setTextColor(ContextCompat.getColor(this, R.color.focus_border));
            }
        }
    }

    /**
     * Turns a stored expiry into display text. Missing, blank, "null" or "0" become "Unlimited". A
     * numeric value is read as Unix seconds, so "86400" becomes 86,400,000 ms, one day after the
     * epoch, printed as month name, day and year in the device locale and time zone.
     */
    private String formatExpiryDate(String expDate) {
        if (expDate == null || expDate.trim().isEmpty() || expDate.equals("null")) {
            return "Unlimited";
        }
        if (expDate.trim().equals("0")) {
            return "Unlimited";
        }
        try {
            // Unix timestamp in seconds
            long seconds = Long.parseLong(expDate.trim());
            Date dateObj = new Date(seconds * 1000L);
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
            return sdf.format(dateObj);
        } catch (NumberFormatException e) {
            // Not a number: show the value as it is
            return expDate.trim();
        }
    }

    /**
     * Checks Wi-Fi first, then Ethernet, then any other connection, so a device on both Wi-Fi and
     * Ethernet reports Wi-Fi. The generic online case reuses the Wi-Fi icon. It finishes by
     * refreshing the clock text.
     */
    private void updateHeaderInfo() {
        if (tvHeaderNetwork != null && ivHeaderNetwork != null) {
            if (NetworkUtils.isConnectedWifi(this)) {
                tvHeaderNetwork.setText("Wi-Fi");
                ivHeaderNetwork.setImageResource(R.drawable.ic_wifi);
            } else if (NetworkUtils.isConnectedEthernet(this)) {
                tvHeaderNetwork.setText("Ethernet");
                ivHeaderNetwork.setImageResource(R.drawable.ic_ethernet);
            } else if (NetworkUtils.isConnected(this)) {
                tvHeaderNetwork.setText("Online");
                ivHeaderNetwork.setImageResource(R.drawable.ic_wifi);
            } else {
                tvHeaderNetwork.setText("Offline");
                ivHeaderNetwork.setImageResource(R.drawable.ic_wifi_off);
            }
        }
        updateHeaderTime();
    }

    private void updateHeaderTime() {
        if (tvHeaderTime != null) {
            // The formatter is built on each call; with the clock loop that means once a second
            // while the screen is resumed.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            tvHeaderTime.setText(sdf.format(new Date()));
        }
    }

    /**
     * Network state and the playlist card are read again because they may have changed while the
     * screen was hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateHeaderInfo();
        updatePlaylistCard();
        // post rather than postDelayed, so the time is correct as soon as the screen resumes; the
        // Runnable schedules its own later runs.
        clockHandler.post(clockRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the one-second loop while the screen is not visible; without this, each resume
        // would start another copy of the loop.
        clockHandler.removeCallbacks(clockRunnable);
    }

    /**
     * Either the television feature or the leanback feature is enough to count as a TV device.
     */
    public boolean isAndroidTV(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * TV devices get the general settings screen and other devices get the Wi-Fi screen.
     */
    public void openSettings(Context context) {
        Intent intent;
        if (isAndroidTV(context)) {
            intent = new Intent(Settings.ACTION_SETTINGS);   // Android TV settings
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS); // WiFi settings for phones
        }

        // If no installed app handles the intent, nothing happens, and no
        // ActivityNotFoundException is thrown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
    /**
     * The ids matched here must match the ids assigned in addData; an id with no case does
     * nothing.
     */
    private void handleItemClick(ItemSetting item) {
        if (item == null || item.getId() == null) return;

        // The catch logs any exception from the actions below, for example
        // ActivityNotFoundException from the direct settings intents in cases "4" and "7", which
        // are not checked with resolveActivity.
        try {
            switch (item.getId()) {
                case "1": // Wi-Fi
                    openSettings(this);
                    break;

                case "2": // Notifications
                    Intent intent = new Intent(this, NotificationsActivity.class);
                    startActivity(intent);
                    break;

                case "3": // Clear cache
                    clear_cache();
                    break;

                case "4": // Date & Time
                    startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                    break;

                case "5": // Sync Repositories
                    // Shown with a null second argument; nothing on this screen waits for the
                    // dialog to finish.
                    new SyncRepositoriesDialog(this, null).show();
                    break;

                case "6": // Speed Test
                    startActivity(new Intent(this, NetworkSpeedActivity.class));

                    break;

                case "7": // Device Settings
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    break;

                case "8": // Parental Control
                    parentalFn();
                    break;

                case "9": // List Type
                    new ListTypeDialog(this, () -> {
                        new Handler().postDelayed(() -> {

                        }, 0);
                    });
                    break;

                case "10": // Language
                    new LanguageDialog(this, () -> {
                        // After the language is chosen, waits 200 ms, starts the splash screen in
                        // a new task that replaces the current one, and then ends the process, so
                        // the app starts again from the splash screen in a fresh process.
                        new Handler().postDelayed(() -> {
                            // Restart the app from the splash screen
                            Intent i = new Intent(this, SplashActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            Runtime.getRuntime().exit(0);
                        }, 200);
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A logged-in user gets a cleared task, an empty "from" extra and a logout toast; otherwise
     * "from" is "app" and the task is kept. In both cases this screen finishes.
     */
    private void sign_out() {
        Intent intent = new Intent(this, UsersListActivity.class);
        if (sharedPref.isLogged()){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("from", "");
            Toast.makeText(this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
        }else{
            intent.putExtra("from", "app");
        }
        startActivity(intent);
        finish();
    }

    /**
     * With an empty user id nothing happens. Otherwise the parental record is read on a background
     * thread, because the DAO query runs on the calling thread, and the resulting popup is shown
     * back on the UI thread.
     */
    private void parentalFn(){
        String user_id = sharedPref.getUserId();
        if (!user_id.equals("")){
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Parental parental = db.parentalDao().getParentalByUserId(user_id);
                    // A missing record and an empty stored password both lead to the
                    // create-password popup instead of verification.
                    if (parental == null || parental.getPassword().equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCreatePasswordPopup(SettingActivity.this, 0, "");
                            }
                        });
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                passwordConfirmationPopUp(SettingActivity.this, parental.getPassword());
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the tiles in a fixed order. Each id is the key handleItemClick switches on. Called
     * again after a cache clear so tile "3" shows the new size.
     */
    private void addData(){
        if (!arrayList.isEmpty()) {
            arrayList.clear();
        }
        arrayList.add(new ItemSetting("1", getString(R.string.wifi_setting), "Wi-Fi & LAN", R.drawable.ic_wifi));
        arrayList.add(new ItemSetting("2", getString(R.string.notifications), "System Alerts", R.drawable.ic_round_notifications));
        arrayList.add(new ItemSetting("3", getString(R.string.clear_cache), cache_size == null ? "0 MB" : cache_size, R.drawable.ic_clean_code));
        arrayList.add(new ItemSetting("4", getString(R.string.date_time), "Clock & Timezone", R.drawable.ic_timer));
        arrayList.add(new ItemSetting("5", "Sync Repositories", "Refresh & update playlist content", R.drawable.ic_autorenew));
        arrayList.add(new ItemSetting("6", getString(R.string.speed_test), "Bandwidth Test", R.drawable.ic_speed));
        arrayList.add(new ItemSetting("7", getString(R.string.device_settings), "Android Preferences", R.drawable.ic_player_setting));
        arrayList.add(new ItemSetting("8", getString(R.string.control_parental), "Security PIN", R.drawable.lock));
        arrayList.add(new ItemSetting("9", getString(R.string.list_type), "Display Layout", R.drawable.ic_grid_view));
        arrayList.add(new ItemSetting("10", getString(R.string.language), "App Locale", R.drawable.language));
    }
    /**
     * Stores the total cache size as readable text for tile "3"; clear_cache also uses it to
     * decide whether there is anything to clear.
     */
    private void initializeCache() {
        long bytes = MemoryCleanerUtil.getTotalCacheSizeBytes(this);
        cache_size = ApplicationUtil.readableFileSize(bytes);
    }

    /**
     * Full-screen, focusable popup that checks the typed password against passwordDB. On a match
     * it dismisses and opens parental control; on a mismatch it shows a toast and clears the
     * field.
     */
    private void passwordConfirmationPopUp(final SettingActivity activity, String passwordDB){
        LayoutInflater layoutInflater
                = (LayoutInflater)activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.view_password_verification, null);
        passwordPopUp  = new PopupWindow(activity);
        passwordPopUp.setContentView(popupView);
        passwordPopUp.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setFocusable(true);
        passwordPopUp.setBackgroundDrawable(new BitmapDrawable());
        passwordPopUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button save_password = popupView.findViewById(R.id.bt_save_password);
        Button cancel = popupView.findViewById(R.id.bt_close);
        EditText passwordET = popupView.findViewById(R.id.et_password);
        // A one-element array lets the anonymous listener write the typed text into a variable
        // captured from this method, since a captured local must be effectively final.
        String[] password = new String[1];
        save_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fieldsCheck runs first, so an empty entry produces the fill-in toast and never
                // reaches the comparison.
                if (fieldsCheck()){
                    passwordValidation(comparePassword(passwordDB));
                }
            }

            private void passwordValidation(boolean passwordsMatch) {
                if (passwordsMatch){
                    passwordPopUp.dismiss();
                    openParentalControl();
                }else{
                    if (activity != null){
                        Toast.makeText(activity, "Invalid Password, Please try again", Toast.LENGTH_LONG).show();
                    }
                    passwordET.getText().clear();
                }
            }

            private boolean fieldsCheck() {
                password[0] = String.valueOf(passwordET.getText());
                if (password[0].equals("")){
                    Toast.makeText(activity, "Please fill your Password", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // Returns false if either side is empty, so an empty stored password can never be
            // matched; otherwise it is an exact, case-sensitive string comparison.
            private boolean comparePassword(String passwordDB) {
                password[0] = String.valueOf(passwordET.getText());
                if (password[0] == null || password[0].equals("") || password[0].isEmpty()){
                    return false;
                }
                if (passwordDB == null || passwordDB.isEmpty() || passwordDB.equals("")){
                    return false;
                }
                return password[0].equals(passwordDB);
            }

            private void openParentalControl() {
                Intent intent = new Intent (activity, ParentalControlActivity.class);
                startActivity(intent);
            }
        });

        // Dismisses the popup held in the shared field, which is this one unless another popup was
        // opened since.
        cancel.setOnClickListener(v -> passwordPopUp.dismiss());
    }

    /**
     * Full-screen popup for setting a new parental password. Both fields must be filled and must
     * be equal. The listCount and from arguments are not read here.
     */
    private void showCreatePasswordPopup(final Activity activity, int listCount, String from) {
        LayoutInflater layoutInflater
                = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.view_password_prompt, null);
        passwordPopUp = new PopupWindow(activity);
        passwordPopUp.setContentView(popupView);
        passwordPopUp.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setFocusable(true);
        passwordPopUp.setBackgroundDrawable(new BitmapDrawable());
        passwordPopUp.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        Button save_password = popupView.findViewById(R.id.bt_save_password);
        Button cancel = popupView.findViewById(R.id.bt_close);
        EditText passwordET = popupView.findViewById(R.id.tv_password);
        EditText confirmPasswordET = popupView.findViewById(R.id.tv_confirm_password);
        // Single-element arrays so the listener's helper methods can share the typed values.
        String[] password = new String[1];
        String[] confirmPassword = new String[1];
        cancel.setOnClickListener(v -> passwordPopUp.dismiss());
        save_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fieldsCheck()){
                    setPassword(comparePassword());
                }
            }

            // The password is checked before the confirmation, so at most one toast appears per
            // click, and it names the first empty field.
            private boolean fieldsCheck() {
                password[0] = String.valueOf(passwordET.getText());
                confirmPassword[0] = String.valueOf(confirmPasswordET.getText());
                if (password[0].equals("")){
                    Toast.makeText(activity, activity.getResources().getString(R.string.fill_password), Toast.LENGTH_LONG).show();
                    return false;
                }
                if (!password[0].equals("")){
                    if (confirmPassword[0].equals("")){
                        Toast.makeText(activity, activity.getResources().getString(R.string.fill_confirm_password), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                return !password[0].equals("") && !confirmPassword[0].equals("");
            }

            // On a match the popup closes at once. The insert runs on a background thread, and the
            // toast and the move to parental control wait until that insert has returned.
            private void setPassword(boolean passwordsMatch) {
                if (passwordsMatch){
                    // passwords matched, store the new parental password
                    passwordPopUp.dismiss();
                    String userId = sharedPref.getUserId();
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Built from the text read by comparePassword; the confirmation value
                            // is not stored.
                            Parental parental = new Parental(userId, password[0]);

                            db.parentalDao().insert(parental);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SettingActivity.this, "updated", Toast.LENGTH_SHORT).show();
                                    openParentalControl();
                                }
                            });
                        }
                    });
                }else{
                    if (activity != null){
                        Toast.makeText(activity, activity.getResources().getString(R.string.password_not_matched), Toast.LENGTH_LONG).show();
                    }
                     passwordET.getText().clear();
                     confirmPasswordET.getText().clear();
                }
            }

            // Reads both fields again and requires them to be non-empty and exactly equal.
            private boolean comparePassword() {
                password[0] = String.valueOf(passwordET.getText());
                confirmPassword[0] = String.valueOf(confirmPasswordET.getText());
                if (password[0].equals("") || confirmPassword[0].equals("")){
                    return false;
                }
                return password[0].equals(confirmPassword[0]);
            }

            private void openParentalControl() {
                Intent intent = new Intent (activity, ParentalControlActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Stops the clock loop, closes a showing progress dialog so it is not left attached to a
     * destroyed window, and closes the helper. A failure while closing is logged so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        // A null token removes every pending callback and message on this handler, not just
        // clockRunnable.
        clockHandler.removeCallbacksAndMessages(null);
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
        try {
            dbHelper.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Recursively sums the byte length of every file under dir; for example, a 10-byte file plus a
     * subfolder holding a 5-byte file gives 15. If listFiles returns null, requireNonNull throws,
     * the catch logs it, and the sum collected at that level so far is returned.
     */
    private long getDirSize(File dir) {
        long size = 0;
        try {
            for (File file : Objects.requireNonNull(dir.listFiles())) {
                if (file != null && file.isDirectory()) {
                    size += getDirSize(file);
                } else if (file != null && file.isFile()) {
                    size += file.length();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Does nothing, with no toast, when the measured total is zero and the stored text reads "0
     * Bytes" or "0 MB". Otherwise it shows the progress dialog and starts the clear.
     */
    private void clear_cache() {
        long total = MemoryCleanerUtil.getTotalCacheSizeBytes(this);
        // The stored text is checked as well as the fresh byte count, so a tile that still shows a
        // non-zero size can always trigger a clear.
        if (total > 0 || (cache_size != null && !cache_size.equals("0 Bytes") && !cache_size.equals("0 MB"))) {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.show();
            }
            MemoryCleanerUtil.clearAllMemoryAndCache(this, sizeBytes -> {
                // The callback may arrive after the screen has closed, so views, dialog and toast
                // are only touched while the activity is still alive.
                if (!isFinishing() && !isDestroyed()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The size reported by the callback becomes the new subtitle for tile "3" when
                    // the tiles are rebuilt.
                    cache_size = ApplicationUtil.readableFileSize(sizeBytes);
                    addData();
                    if (adapter != null) {
                        // A full refresh, because addData refills the whole list and not only the
                        // cache tile.
                        adapter.notifyDataSetChanged();
                    }
                    Toast.makeText(this, getString(R.string.clear_cache), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The back key is handled on its down event and consumed, so it goes to onBackPressed instead
     * of the default key handling; all other keys pass to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps the default behaviour, which finishes this screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
