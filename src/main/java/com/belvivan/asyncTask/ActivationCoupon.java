/*
 * Redeems activation codes in two ways: a static dialog that collects a code and sends it through
 * ActivationClient.redeem, and an AsyncTask that posts a caller-supplied body to an activation
 * endpoint. Both report to a SuccessListener, with onStart when work begins and onEnd with a
 * result string. The dialog path stores the returned tokens and provisioned account in SharedPref
 * and signals "SUCCESS" after a short delay, or "ERROR: " or "FAILURE: " plus a message. The task
 * path passes the raw response body on, or "" when an exception is caught. The one-argument dialog
 * overload supplies a listener that, on "SUCCESS", starts DataService, opens the theme activity
 * and finishes the caller.
 */
package com.belvivan.asyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.DataService;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.activation.ActivationCallback;
import com.belvivan.activation.ActivationClient;
import com.belvivan.activation.model.ApiError;
import com.belvivan.interfaces.SuccessListener;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The String from doInBackground is handed unchanged to the listener in onPostExecute, which runs
 * on the main thread.
 */
public class ActivationCoupon extends AsyncTask<String, String, String> {

    private static final String TAG = "ActivationCoupon";

    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;
    private final SuccessListener listener;
    private final Context ctx;
    /**
     * Posted as given on the configured-URL path; on the default-endpoint path a null body is
     * replaced by an empty form.
     */
    private final RequestBody requestBody;

    public ActivationCoupon(Context ctx, RequestBody requestBody, SuccessListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        sharedPref = new SharedPref(ctx);
        helper = new Helper(ctx);
        jsHelper = JSHelper.getInstance(ctx);
        this.requestBody = requestBody;
    }

    /**
     * Shows the activation dialog; on success starts the data service, opens the theme activity
     * and finishes the given activity.
     */
    public static Dialog showCouponDialog(final Activity activity) {
        // onStart does nothing here; only onEnd acts.
        return showCouponDialog(activity, new SuccessListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String result) {
                // Only the exact word SUCCESS, in any case, counts, so the "ERROR: ..." and
                // "FAILURE: ..." strings leave the activity open. The isFinishing check avoids
                // starting the service and theme activity from an activity that is already
                // closing.
                if ("SUCCESS".equalsIgnoreCase(result) && activity != null && !activity.isFinishing()) {
                    activity.startService(new Intent(activity, DataService.class));
                    ApplicationUtil.openThemeActivity(activity);
                    activity.finish();
                }
            }
        });
    }

    /**
     * Shows the activation dialog and redeems the entered code.
     */
    public static Dialog showCouponDialog(final Activity activity, final SuccessListener listener) {
        // Returns null instead of a dialog when there is no live activity, so callers must handle
        // a null result.
        if (activity == null || activity.isFinishing()) return null;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_activation_coupon);
        
        if (dialog.getWindow() != null) {
            // Transparent window background and full-width layout let the dialog layout draw its
            // own shape; getWindow can return null, hence the guard.
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Any lookup yields null if the layout lacks that id, so every use below is null-checked.
        EditText etCoupon = dialog.findViewById(R.id.dialog_coupon_input);
        ImageView btnClear = dialog.findViewById(R.id.btn_dialog_clear);
        ImageView btnPaste = dialog.findViewById(R.id.btn_dialog_paste);
        ImageView btnClose = dialog.findViewById(R.id.btn_dialog_close);
        Button btnCancel = dialog.findViewById(R.id.btn_dialog_cancel);
        Button btnSubmit = dialog.findViewById(R.id.btn_dialog_submit);
        TextView tvStatus = dialog.findViewById(R.id.dialog_coupon_status);

        SharedPref sharedPref = new SharedPref(activity);
        Helper helper = new Helper(activity);

        // Listeners
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dialog.dismiss());

        if (btnClear != null) {
            btnClear.setOnClickListener(v -> {
                if (etCoupon != null) {
                    etCoupon.setText("");
                    etCoupon.requestFocus();
                }
            });
        }

        if (btnPaste != null) {
            btnPaste.setOnClickListener(v -> {
                try {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                        CharSequence text = clipboard.getPrimaryClip().getItemAt(0).getText();
                        if (text != null && text.length() > 0) {
                            // Trims and removes all inner whitespace, e.g. " AB 12 CD\n" becomes
                            // "AB12CD", so a code copied with spaces or line breaks pastes as one
                            // token.
                            String code = text.toString().trim().replaceAll("\\s+", "");
                            if (etCoupon != null) {
                                etCoupon.setText(code);
                                // Puts the cursor after the pasted code.
                                etCoupon.setSelection(etCoupon.getText().length());
                                Toast.makeText(activity, "Code pasted", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(activity, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A clipboard error is only logged; the field keeps its text and no toast
                    // appears.
                    Log.e(TAG, "Failed to paste clipboard text", e);
                }
            });
        }

        if (etCoupon != null) {
            etCoupon.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (btnClear != null) {
                        // The clear button is visible only while the field has text.
                        btnClear.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.GONE);
                    }
                    // Hide status on change
                    if (tvStatus != null && tvStatus.getVisibility() == View.VISIBLE) {
                        tvStatus.setVisibility(View.GONE);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // Submit Action
        Runnable submitAction = () -> {
            // Shared by the submit button and the keyboard Done/Enter action so both run the same
            // checks.
            if (etCoupon == null) return;
            // Only leading and trailing spaces are removed here; inner spaces typed by hand are
            // sent as they are.
            String code = etCoupon.getText().toString().trim();
            if (code.isEmpty()) {
                if (tvStatus != null) {
                    tvStatus.setText("Please enter an activation code");
                    tvStatus.setVisibility(View.VISIBLE);
                }
                etCoupon.requestFocus();
                return;
            }

            // The network check runs before the button is disabled, so with no connection the
            // dialog stays ready for another try.
            if (!helper.isNetworkAvailable()) {
                if (tvStatus != null) {
                    tvStatus.setText(activity.getString(R.string.err_internet_not_connected));
                    tvStatus.setVisibility(View.VISIBLE);
                }
                return;
            }

            // Disabling the button blocks a second redeem while one is pending; onError and
            // onFailure re-enable it, while onSuccess leaves it disabled because the dialog
            // closes.
            if (btnSubmit != null) {
                btnSubmit.setEnabled(false);
                btnSubmit.setText("Verifying...");
            }
            // onStart fires once per submit that passes the empty and network checks.
            if (listener != null) listener.onStart();

            String deviceId = sharedPref.getInstallationId();
            // Device description is manufacturer and model joined by a space.
            String platformName = Build.MANUFACTURER + " " + Build.MODEL;

            // These callbacks update views and show toasts, so they must be delivered on the main
            // thread.
            ActivationClient.getInstance(activity).redeem(
                    code,
                    deviceId,
                    "android",
                    "1.0.6",
                    platformName,
                    new ActivationCallback<com.belvivan.activation.model.RedeemResponse>() {
                        @Override
                        public void onSuccess(com.belvivan.activation.model.RedeemResponse data) {
                            // A response arriving after the activity began finishing is dropped
                            // without saving anything.
                            if (activity.isFinishing()) return;
                            // Save session tokens and server-issued provisioning bundle
                            sharedPref.setActivationToken(data.getAccessToken());
                            sharedPref.setRefreshToken(data.getRefreshToken());
                            sharedPref.saveProvisionedAccount(data.getProvisioning(), data.getLicenseId(), data.getExpiresAt());
                            // Stores the current epoch milliseconds as the last entitlement check.
                            sharedPref.setLastEntitlementCheck(System.currentTimeMillis());

                            if (tvStatus != null) {
                                tvStatus.setText("Activation successful!");
                                tvStatus.setTextColor(0xFF00E676); // Success color
                                tvStatus.setVisibility(View.VISIBLE);
                            }
                            Toast.makeText(activity, "Activation successful!", Toast.LENGTH_SHORT).show();
                            
                            // Close dialog and proceed
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                // The 800 ms delay keeps the success message visible; dismiss is
                                // skipped if the activity began finishing meanwhile, yet
                                // onEnd("SUCCESS") still fires.
                                if (!activity.isFinishing()) {
                                    dialog.dismiss();
                                }
                                if (listener != null) listener.onEnd("SUCCESS");
                            }, 800);
                        }

                        @Override
                        public void onError(ApiError error) {
                            if (activity.isFinishing()) return;
                            if (btnSubmit != null) {
                                btnSubmit.setEnabled(true);
                                btnSubmit.setText("Activate Now");
                            }

                            // A null error, a blank message or "INVALID_CODE" in any case all
                            // become one friendly sentence; any other server message is shown
                            // verbatim.
                            String apiMsg = error != null ? error.getMessage() : null;
                            if (apiMsg == null || apiMsg.trim().isEmpty() || "INVALID_CODE".equalsIgnoreCase(apiMsg)) {
                                apiMsg = "Invalid activation code. Please check and try again.";
                            }

                            if (tvStatus != null) {
                                tvStatus.setText(apiMsg);
                                tvStatus.setTextColor(0xFFFF5252); // Error color
                                tvStatus.setVisibility(View.VISIBLE);
                            }
                            if (listener != null) {
                                // The "ERROR: " prefix lets listeners tell an API rejection from a
                                // transport failure, and neither matches "SUCCESS".
                                listener.onEnd("ERROR: " + apiMsg);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t) {
                            if (activity.isFinishing()) return;
                            if (btnSubmit != null) {
                                btnSubmit.setEnabled(true);
                                btnSubmit.setText("Activate Now");
                            }

                            // Shows the throwable's own message, or "Connection failed" when there
                            // is none.
                            String friendly = "Connection failed";
                            if (t != null && t.getMessage() != null) {
                                friendly = t.getMessage();
                            }

                            if (tvStatus != null) {
                                tvStatus.setText(friendly);
                                tvStatus.setTextColor(0xFFFF5252); // Error color
                                tvStatus.setVisibility(View.VISIBLE);
                            }
                            if (listener != null) {
                                listener.onEnd("FAILURE: " + friendly);
                            }
                        }
                    }
            );
        };

        if (btnSubmit != null) {
            btnSubmit.setOnClickListener(v -> submitAction.run());
        }

        if (etCoupon != null) {
            etCoupon.setOnEditorActionListener((v, actionId, event) -> {
                // Accepts the IME Done action or an Enter key event; returning true consumes it so
                // it is not handled again.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == android.view.KeyEvent.KEYCODE_ENTER)) {
                    submitAction.run();
                    return true;
                }
                return false;
            });
        }

        // The dialog is shown here and also returned so the caller can dismiss it.
        dialog.show();
        return dialog;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            // A non-blank activation URL in SharedPref takes priority and receives the caller's
            // body through responsePost.
            String url = sharedPref.getAPIActivation();
            if (url != null && !url.trim().isEmpty()) {
                return ApplicationUtil.responsePost(url, requestBody);
            }

            // Default backend activation endpoint uses form-encoded payload
            String endpoint = ActivationClient.getInstance(ctx).getBaseUrl() + "activecode.php";
            // With no caller body an empty form is posted, so the request is still a POST.
            RequestBody body = requestBody != null ? requestBody : new FormBody.Builder().build();
            // The endpoint is the base URL with "activecode.php" appended directly, so the base
            // URL must end with a slash.
            Request req = new Request.Builder()
                    .url(endpoint)
                    .post(body)
                    .addHeader("Content-Type", "application/x-www-form-urlencoded")
                    .addHeader("Accept", "application/json")
                    .build();
            // try-with-resources closes the response; a missing body yields "" rather than null.
            try (Response resp = ApplicationUtil.getOkHttpClient().newCall(req).execute()) {
                return resp.body() != null ? resp.body().string() : "";
            }
        } catch (Exception e) {
            // Every caught failure returns "", which the listener then receives in onEnd.
            Log.e(TAG, "Error executing ActivationCoupon task", e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        if (listener != null) listener.onEnd(s);
        super.onPostExecute(s);
    }
}
