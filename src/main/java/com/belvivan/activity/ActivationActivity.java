/*
 * Drives device activation. The user types or pastes a code, and submitCouponCode checks it and
 * network access before calling ActivationClient.redeem with the installation id, a platform
 * derived from isTV, a fixed app version and the device maker and model. On success the tokens,
 * provisioning data and check time go into SharedPref, DataService starts and the theme activity
 * opens one second later; errors and failures appear in the status line and a toast. Separately,
 * the expired text shows device status taken from intent extras or from the server check in
 * getsevice, and both paths set hasplaylist before initexpired reads it.
 */
package com.belvivan.activity;

import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.DataService;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.activation.ActivationCallback;
import com.belvivan.activation.ActivationClient;
import com.belvivan.activation.model.ApiError;
import com.belvivan.activation.model.RedeemResponse;
import com.belvivan.asyncTask.LoadServerCheck;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.ServerResult;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import okhttp3.RequestBody;

public class ActivationActivity extends AppCompatActivity {

    private static final String TAG = "ActivationActivity";

    EditText coupon;
    ImageView background;
    TextView macadress;
    TextView password;
    TextView expired;
    ImageView qrcode;
    ImageView statusimg;

    private Helper helper;
    private SharedPref sharedPref;
    /**
     * Set true only from the hasplay intent extra or when the server check returns a non-empty
     * playlist; initexpired reads it only for status 1.
     */
    boolean hasplaylist = false;

    private View btnCodeCoupon;
    private TextView btnBack;
    private TextView btnClearCode;
    private TextView btnPasteCode;
    private TextView tvActivationStatus;
    private ProgressBar pbCouponLoading;
    private NSoftsProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find views
        coupon = findViewById(R.id.coupon);
        // Any of these lookups may return null if the layout lacks the id, and each later use of
        // these views checks for null first.
        btnCodeCoupon = findViewById(R.id.codecoupon);
        background = findViewById(R.id.background);
        macadress = findViewById(R.id.macadress);
        password = findViewById(R.id.password);
        expired = findViewById(R.id.expired);
        qrcode = findViewById(R.id.qrcode);
        btnBack = findViewById(R.id.btn_back);
        btnClearCode = findViewById(R.id.btn_clear_code);
        btnPasteCode = findViewById(R.id.btn_paste_code);
        tvActivationStatus = findViewById(R.id.tv_activation_status);
        pbCouponLoading = findViewById(R.id.pb_coupon_loading);

        helper = new Helper(this);
        progressDialog = new NSoftsProgressDialog(this);
        // Not cancelable, so the dialog stays up until one of the redeem callbacks dismisses it.
        progressDialog.setCancelable(false);
        sharedPref = new SharedPref(this);

        // Load background if exists
        if (background != null) {
            Glide.with(this).load(sharedPref.getHomeBackground("https://assets.example/background.jpg")).centerCrop().into(background);
        }

        // Back button
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // Clear code button
        if (btnClearCode != null) {
            btnClearCode.setOnClickListener(v -> {
                if (coupon != null) {
                    // Clearing the text also fires the watcher below, which hides the clear button
                    // again.
                    coupon.setText("");
                    coupon.requestFocus();
                }
            });
        }

        // Paste code button
        if (btnPasteCode != null) {
            btnPasteCode.setOnClickListener(v -> pasteCodeFromClipboard());
        }

        // Handle coupon input text changes — show/hide clear button
        if (coupon != null) {
            coupon.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (btnClearCode != null) {
                        // The clear button shows only while the field holds text: typing "A" shows
                        // it, and deleting back to empty hides it. Its starting visibility comes
                        // from the layout.
                        btnClearCode.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                    // Hide previous status
                    if (tvActivationStatus != null && tvActivationStatus.getVisibility() == View.VISIBLE) {
                        tvActivationStatus.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Handle Enter key / Done action from keyboard
            coupon.setOnEditorActionListener((v, actionId, event) -> {
                // event is null for IME actions, hence the check. Done or Enter both submit, and
                // returning true consumes the action so the default handling does not run.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    hideKeyboard();
                    submitCouponCode();
                    return true;
                }
                return false;
            });
        }

        // Activate button click
        if (btnCodeCoupon != null) {
            btnCodeCoupon.setOnClickListener(v -> {
                hideKeyboard();
                submitCouponCode();
            });
        }

        // TV D-pad focus animation for buttons
        setupTvFocusAnimations(btnCodeCoupon, btnBack);

        // Handle status display
        if (expired != null) {
            // Extras from the caller skip the network check. hasplay sets hasplaylist before
            // initexpired uses it, and a missing hasplay reads as false. getExtras is non-null
            // here because hasExtra was true.
            if (getIntent().hasExtra("expired")) {
                hasplaylist = getIntent().getExtras().getBoolean("hasplay");
                initexpired(getIntent().getExtras().getInt("expired"));
            } else {
                // Without extras the status arrives asynchronously from the server, and the text
                // keeps its layout state until onEnd runs.
                getsevice();
            }
        }
    }

    /**
     * Submit the activation code to the backend API
     */
    private void submitCouponCode() {
        if (coupon == null) return;

        // Trimmed, so a code made only of spaces counts as empty. Inner spaces are kept, unlike
        // the paste path, which strips all whitespace.
        String code = coupon.getText().toString().trim();
        if (code.isEmpty()) {
            showStatusError("Please enter an activation code");
            Toast.makeText(this, "Please enter an activation code", Toast.LENGTH_SHORT).show();
            coupon.requestFocus();
            return;
        }

        // Checked before any loading UI is shown, so an offline attempt never leaves the button
        // disabled.
        if (!helper.isNetworkAvailable()) {
            showStatusError(getString(R.string.err_internet_not_connected));
            Toast.makeText(this, getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading state
        setLoadingState(true);
        // The loading state and the dialog are undone in each of the three callbacks below.
        progressDialog.show();

        String installationId = sharedPref.getInstallationId();
        // Only isTV() == 2 maps to android_tv; 1 and 5 (a model containing AFT) both send android.
        String platform = isTV() == 2 ? "android_tv" : "android";
        String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        // Fixed string, not read from the installed package.
        String appVersion = "1.0.6";

        ActivationClient.getInstance(this).redeem(
                code, installationId, platform, appVersion, deviceName,
                new ActivationCallback<RedeemResponse>() {
                    @Override
                    public void onSuccess(RedeemResponse response) {
                        // Loading UI is reset first in every callback, so the button is usable
                        // again whatever the outcome.
                        setLoadingState(false);
                        progressDialog.dismiss();

                        // Save tokens and provisioning data
                        sharedPref.setActivationToken(response.getAccessToken());
                        // Access and refresh tokens, provisioning with license id and expiry, and
                        // the current time as the last entitlement check are all stored before
                        // navigation, so the next screen can read them.
                        sharedPref.setRefreshToken(response.getRefreshToken());
                        sharedPref.saveProvisionedAccount(
                                response.getProvisioning(),
                                response.getLicenseId(),
                                response.getExpiresAt()
                        );
                        sharedPref.setLastEntitlementCheck(System.currentTimeMillis());

                        // Show success
                        showStatusSuccess("Activation successful! Loading content...");
                        Toast.makeText(ActivationActivity.this, "Activation successful!", Toast.LENGTH_SHORT).show();

                        // Start data service and navigate to app after short delay
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Runs after 1000 ms on the main looper so the success message is
                            // visible first; finish removes this screen so Back does not return to
                            // it.
                            Intent serviceIntent = new Intent(ActivationActivity.this, DataService.class);
                            startService(serviceIntent);
                            ApplicationUtil.openThemeActivity(ActivationActivity.this);
                            finish();
                        }, 1000);
                    }

                    @Override
                    public void onError(ApiError error) {
                        setLoadingState(false);
                        progressDialog.dismiss();

                        String message = (error != null) ? error.getMessage() : null;
                        // Null, blank or INVALID_CODE in any letter case becomes the generic
                        // message, so "invalid_code" shows "Invalid activation code...", while any
                        // other server text is shown as is.
                        if (message == null || message.trim().isEmpty() || "INVALID_CODE".equalsIgnoreCase(message)) {
                            message = "Invalid activation code. Please check and try again.";
                        }
                        showStatusError(message);
                        Toast.makeText(ActivationActivity.this, message, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        setLoadingState(false);
                        progressDialog.dismiss();

                        // Transport failures prefix the throwable's message, so "timeout" gives
                        // "Connection failed: timeout"; a null throwable or message gives "Unknown
                        // error".
                        String message = (t != null && t.getMessage() != null) ? t.getMessage() : "Unknown error";
                        showStatusError("Connection failed: " + message);
                        Toast.makeText(ActivationActivity.this, "Connection failed: " + message, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Shows the spinner and disables the activate button, dimmed to 70% opacity, while a request
     * runs; false restores both.
     */
    private void setLoadingState(boolean isLoading) {
        if (pbCouponLoading != null) {
            pbCouponLoading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        }
        if (btnCodeCoupon != null) {
            btnCodeCoupon.setEnabled(!isLoading);
            btnCodeCoupon.setAlpha(isLoading ? 0.7f : 1.0f);
        }
    }

    private void showStatusError(String message) {
        if (tvActivationStatus != null) {
            tvActivationStatus.setText(message);
            // Same red as the Trial Expired text in initexpired; the success status below uses
            // green.
            tvActivationStatus.setTextColor(0xFFFF5252);
            tvActivationStatus.setVisibility(View.VISIBLE);
        }
    }

    private void showStatusSuccess(String message) {
        if (tvActivationStatus != null) {
            tvActivationStatus.setText(message);
            tvActivationStatus.setTextColor(0xFF00E676);
            tvActivationStatus.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read the clipboard, sanitize the code, and paste it into the code field.
     */
    private void pasteCodeFromClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Only the first clip item is read. getText is null for non-text clips, which falls
            // through to the empty message.
            if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (text != null && text.length() > 0) {
                    // Strip whitespace so the code reads clean
                    String sanitized = text.toString().trim().replaceAll("\\s+", "");
                    if (coupon != null) {
                        coupon.setText(sanitized);
                        // The cursor goes to the end so further typing appends.
                        coupon.setSelection(coupon.getText().length());
                        Toast.makeText(this, "Code pasted", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
            // Reached when there is no clip, no items, or null or empty text.
            Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Errors are only logged; the user sees no toast.
            Log.e(TAG, "Error pasting from clipboard", e);
        }
    }

    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View focused = getCurrentFocus();
            // The window token comes from the focused view, so when nothing is focused the
            // keyboard is left as it is.
            if (imm != null && focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error hiding keyboard", e);
        }
    }

    private void setupTvFocusAnimations(View... views) {
        for (View view : views) {
            if (view != null) {
                // Replaces any focus listener already set on the view. Gaining focus scales it to
                // 105% over 150 ms, and losing focus scales it back to 100%.
                view.setOnFocusChangeListener((v, hasFocus) -> {
                    float scale = hasFocus ? 1.05f : 1.0f;
                    v.animate().scaleX(scale).scaleY(scale).setDuration(150).start();
                });
            }
        }
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_activation;
    }

    public void setClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The label only describes the clip. A null clipboard service skips the copy.
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy text", e);
        }
    }

    public void getsevice() {
        if (expired == null) return;
        String macadds = ApplicationUtil.getMacAddr(this);
        // To build the device id, the colons are removed and the first six hex characters are
        // kept, then passed through hexToDecimal and turned into a string. substring throws if
        // fewer than six characters remain, and nothing here catches that.
        String deviceId = macadds.replaceAll(":", "").substring(0, 6);
        String d = "" + ApplicationUtil.hexToDecimal(deviceId);
        String device_id = d;
        // The login body carries the full MAC, the derived id, the fixed value "1" and the Android
        // release.
        RequestBody requestBody = sharedPref.getAPIRequestLogin(macadds, device_id, "1", android.os.Build.VERSION.RELEASE);
        new LoadServerCheck(this, requestBody, new SuccessListener() {
            @Override
            public void onStart() {
                Log.d(TAG, "Server check start");
            }

            @Override
            public void onEnd(String success) {
                // A null or blank response returns without calling initexpired, so the status text
                // is not updated.
                if (success == null || success.trim().isEmpty()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    ServerResult serverResult = gson.fromJson(success, ServerResult.class);
                    // Only a non-empty playlist uses the server status and sets hasplaylist. No
                    // playlist, or a parse error, shows status 0, the portal hint.
                    if (serverResult != null && serverResult.getPlaylist() != null && serverResult.getPlaylist().size() > 0) {
                        hasplaylist = true;
                        initexpired(serverResult.getStatus());
                    } else {
                        initexpired(0);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing server check response", e);
                    initexpired(0);
                }
            }
        }).execute();

    }

    /**
     * With hasplaylist, 1 shows active; without it, 1 shows no playlist. -1 shows trial expired,
     * and every other value shows the portal hint. From getsevice, 1 always arrives with
     * hasplaylist true, so the no-playlist text can only come from the hasplay extra.
     */
    public void initexpired(int issplaylist) {
        if (expired == null) return;
        String s;
        if (issplaylist == 1) {
            if (hasplaylist) {
                s = "<p style=\"text-align: center; color: #00E676;\">Your device MAC is active.</p>";
            } else {
                s = "<p style=\"text-align: center;\">No playlist uploaded yet for your device.</p>";
            }
        } else if (issplaylist == -1) {
            s = "<p style=\"text-align: center;\"><span style=\"color: #FF5252;\">Trial Expired</span><br/>Activate with code above or upload at portal.example</p>";
        } else {
            s = "<p style=\"text-align: center;\">Use the TV MAC address and key to manage playlist at <span style=\"color: #00E5FF;\">portal.example</span></p>";
        }

        // This fromHtml overload with a mode flag needs API 24 or later.
        expired.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT));
        expired.setVisibility(View.VISIBLE);
    }

    /**
     * Returns 5 for models containing AFT and 1 only for a touchscreen device with telephony. It
     * returns 2 otherwise: TV UI mode, a television or leanback feature, no touchscreen, or no
     * telephony. So a tablet without telephony counts as 2.
     */
    public int isTV() {
        int istv = 2;
        if (android.os.Build.MODEL.contains("AFT")) {
            istv = 5;
            return istv;
        }
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            istv = 2;
        } else {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                istv = 2;
            } else {
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                    istv = 2;
                } else {
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        istv = 2;
                    } else {
                        istv = 1;
                    }
                }
            }
        }
        return istv;
    }
}
