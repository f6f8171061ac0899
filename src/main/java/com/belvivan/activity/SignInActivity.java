/*
 * Builds a form from the profile name, server URL, username and password, adds the device MAC and
 * a key taken from it, and posts the form with AddUser. The click handler chains three protected
 * steps: form validates the fields and returns null to stop the send, send adds an empty pin and
 * starts the task, and listener parses the JSON reply. Because each step is separate and
 * protected, a subclass can replace one of them and keep the rest.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.asyncTask.AddUser;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.view.NSoftsProgressDialog;

import org.json.JSONObject;

import okhttp3.FormBody;

/**
 * Adds a playlist to this device on the portal: profile name and server URL, plus the Xtream
 * username and password. With no username and password the URL is kept as a full M3U URL
 * (is_xs "0"). On success the users list opens again, reloaded.
 */
public class SignInActivity extends AppCompatActivity {

    protected EditText etName, etUrl, etUser, etPass;
    protected NSoftsProgressDialog progressDialog;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_sign_in;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        etName = findViewById(R.id.et_any_name);
        etUrl = findViewById(R.id.et_url);
        etUser = findViewById(R.id.et_user_name);
        etPass = findViewById(R.id.et_login_password);
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);
        findViewById(R.id.tv_add_user_btn).setOnClickListener(v -> {
            FormBody.Builder form = form();
            if (form != null) send(form);
        });
    }

    /**
     * The device and playlist fields, or null (with the empty field marked) when the name or
     * the URL is missing.
     */
    protected FormBody.Builder form() {
        String name = etName.getText().toString().trim();
        String url = etUrl.getText().toString().trim();
        String user = etUser.getText().toString().trim();
        String pass = etPass.getText().toString().trim();
        // The name is checked before the URL, so when both are empty only the name field is marked
        // and focused.
        EditText empty = name.isEmpty() ? etName : url.isEmpty() ? etUrl : null;
        if (empty != null) {
            empty.setError(getString(R.string.err_cannot_empty));
            empty.requestFocus();
            return null;
        }
        String mac = ApplicationUtil.getMacAddr(this);
        // The key is hexToDecimal of the first six characters of the MAC with its colons removed;
        // getMacAddr must give at least six such characters, or substring throws.
        String key = String.valueOf(ApplicationUtil.hexToDecimal(mac.replaceAll(":", "").substring(0, 6)));
        return new FormBody.Builder()
                .add("mac", mac)
                .add("key", key)
                .add("profile_name", name)
                .add("host", url)
                .add("username", user)
                .add("password", pass)
                .add("is_xs", user.isEmpty() && pass.isEmpty() ? "0" : "1");
    }

    protected void send(FormBody.Builder form) {
        // The empty pin is added last, and building here consumes the builder that form returned.
        new AddUser(this, form.add("pin", "").build(), listener()).execute();
    }

    /** Shows the portal's message; status 1 goes back to the users list. */
    protected SuccessListener listener() {
        return new SuccessListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String result) {
                progressDialog.dismiss();
                // These defaults stay when the reply is not valid JSON: a not-connected message,
                // and status 0, which keeps this screen open.
                String message = getString(R.string.err_server_not_connected);
                int status = 0;
                try {
                    JSONObject json = new JSONObject(result);
                    // optInt also turns a numeric string such as "1" into 1, and returns 0 when
                    // the key is missing.
                    status = json.optInt("status");
                    message = json.optString("message", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(SignInActivity.this, message, Toast.LENGTH_SHORT).show();
                if (status == 1) {
                    Intent intent = new Intent(SignInActivity.this, UsersListActivity.class);
                    // CLEAR_TOP returns to a users list already on the back stack and closes the
                    // screens above it; finish also closes this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        // Cancels a still-showing dialog so it is not left attached to a destroyed window when the
        // screen closes mid-request.
        if (progressDialog.isShowing()) progressDialog.cancel();
        super.onDestroy();
    }
}
