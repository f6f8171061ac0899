/*
 * Shows the playlist profiles that a server returns for this device and turns a chosen profile
 * into a stored login. getUsers builds a request from ApplicationUtil.getMacAddr, parses the reply
 * into serverResult, normalizes each Play entry and passes the list to setAdapter. The adapter's
 * callbacks open the edit or sign-in screens, delete rows, or call loadLogin, with a PIN dialog
 * first when the profile has a PIN. loadLogin runs either an API login or an M3U load, clears
 * cached data when the user changes, saves the new details in SharedPref and opens the theme
 * activity. serverResult is shared by all of these, and the adapter is built on its playlist list,
 * which deletion edits in place.
 */
package com.belvivan.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.view.utils.GlobalArray;
import com.belvivan.adapter.AdapterUsers;
import com.belvivan.asyncTask.DeleteUser;
import com.belvivan.asyncTask.LoadLogin;
import com.belvivan.asyncTask.LoadM3u;
import com.belvivan.asyncTask.LoadServerCheck;
import com.belvivan.callback.Callback;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.CategoryDao;
import com.belvivan.dialog.ConfirmationDialog;
import com.belvivan.dialog.ExitDialog;
import com.belvivan.dialog.LanguageDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.LoginListener;
import com.belvivan.interfaces.M3uListener;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.Play;
import com.belvivan.item.ServerResult;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Objects;

import okhttp3.RequestBody;

public class UsersListActivity extends AppCompatActivity {

    private Helper helper;
    private NSoftsProgressDialog progressDialog;
    private RecyclerView rv;
    private DBHelper dbHelper;
    private FrameLayout frameLayout;
    /**
     * Last parsed server reply. It stays null until the first non-empty response arrives, and an
     * empty or offline reload keeps the previous value. The info button, the adapter callbacks and
     * setEmpty all read it.
     */
    ServerResult serverResult;
    private SharedPref sharedPref;
    LinearLayout lin_internet,btnReload,btnInfo;
    ImageView background;
    TextView txtReload,txtInfo,txtMarquee;
    ProgressBar progress_circular;
    /**
     * Replaced by setAdapter on each reload that returns rows. It is null until then, which is why
     * getUsers checks it before notifying.
     */
    private AdapterUsers adapter;
    /**
     * Category DAO. It is only used from AsyncTask.execute, off the main thread, when a login
     * switches to a different user.
     */
    private CategoryDao dbinstance;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_users_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callback.isLandscape is a Boolean that may be null. Boolean.TRUE.equals treats null as
        // false, where unboxing a null would throw.
        if(Boolean.TRUE.equals(Callback.isLandscape)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);
        dbinstance = CategoryDBClient.getInstance(this).getAppDatabase().categoryDao();
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        lin_internet = findViewById(R.id.lin_internet);
        helper = new Helper(this);
        sharedPref = new SharedPref(this);
        dbHelper = new DBHelper(this);
        background = findViewById(R.id.background);
        txtReload = findViewById(R.id.reload);
        txtInfo = findViewById(R.id.information);
        btnReload = findViewById(R.id.btn_reload);
        btnInfo = findViewById(R.id.btn_info);
        progress_circular = findViewById(R.id.progress_circular);
        // The spinner starts hidden. getUsers shows it only between the server check's onStart and
        // onEnd.
        progress_circular.setVisibility(View.GONE);
        txtMarquee = findViewById(R.id.marqueeText);
        // A TextView's marquee only scrolls while the view is selected or focused. Selecting it
        // keeps the ticker moving without taking focus.
        txtMarquee.setSelected(true);
        // Unlike the reload label, the info label is made visible when the button gains focus and
        // is not hidden again when focus leaves.
        btnInfo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    txtInfo.setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens registration with the last server reply serialized by Gson. Before any reply has
        // arrived, serverResult is null and the click does nothing.
        btnInfo.setOnClickListener(view -> {
            Intent intent = new Intent(UsersListActivity.this, RegistrationActivity.class);
            if(serverResult != null) {
                intent.putExtra("expired", new Gson().toJson(serverResult));
                // hasplay is false both for a null playlist and for an empty one.
                intent.putExtra("hasplay", serverResult.getPlaylist() != null && serverResult.getPlaylist().size() > 0);
                startActivity(intent);
            }
        });
        btnReload.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    txtReload.setVisibility(View.VISIBLE);
                }else {
                    txtReload.setVisibility(View.GONE);
                }
            }
        });
        btnReload.setOnClickListener(view -> getUsers());
        Glide.with(UsersListActivity.this).load(sharedPref.getHomeBackground("https://cdn.example/background.jpg")).centerCrop().into(background);
        progressDialog = new NSoftsProgressDialog(this);
        // The dialog is not cancelable, so it stays up while a login, M3U load or delete task
        // runs. Each of those tasks' onEnd callbacks dismisses it.
        progressDialog.setCancelable(false);
        frameLayout = findViewById(R.id.fl_empty);
        rv = findViewById(R.id.rv);
        LinearLayoutManager lLayout = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(lLayout);
        rv.setItemAnimator(new DefaultItemAnimator());
        // A fixed size lets RecyclerView skip relayout of itself when items change, since its own
        // bounds do not depend on the adapter contents.
        rv.setHasFixedSize(true);
        setListener();
        // The first load starts only after the list view, layout manager and listeners are in
        // place, because onEnd writes into rv.
        getUsers();
        findViewById(R.id.reloaddata).setOnClickListener(view -> {
            getUsers();
        });
        // On a television or leanback device this opens the general settings screen, and otherwise
        // the Wi-Fi settings screen; see openSettings.
        findViewById(R.id.reloaddata2).setOnClickListener(view -> {
            openSettings(UsersListActivity.this);
        });

    }

    /**
     * Refreshes the profile list. It hides the offline panel, then either posts the device request
     * through LoadServerCheck or, when no network is reported, shows the offline panel instead. It
     * runs from onCreate and from both reload buttons, and all list changes happen in the
     * listener's onEnd.
     */
    public void getUsers() {
        // Rebinds any existing rows against the current serverResult playlist before the new
        // request starts.
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
            lin_internet.setVisibility(View.GONE);
            if (helper.isNetworkAvailable()) {
                String macAddress = ApplicationUtil.getMacAddr(this);
                String buildId = "";
                // Colons are stripped and the first six characters are kept. For example,
                // 0a:1b:2c:3d:4e:5f becomes 0a1b2c3d4e5f and then 0a1b2c. substring throws if
                // fewer than six characters remain.
                String deviceId = macAddress.replaceAll(":","");
                String str = deviceId.substring(0,6);
                long res = ApplicationUtil.hexToDecimal(str);
                // buildId starts empty, so after appending the long from hexToDecimal it is
                // exactly that number's decimal text.
                buildId += res;
                RequestBody params = sharedPref.getAPIRequestLogin(macAddress, buildId, "1", "19");
                LoadServerCheck loadServerCheck = new LoadServerCheck(this, params, new SuccessListener() {
                    @Override
                    public void onStart() {
                        Log.d("UsersListActivity","start");
                        progress_circular.setVisibility(View.VISIBLE);
                        rv.setVisibility(View.GONE);
                    }
                    @Override
                    public void onEnd(String result) {
                        progress_circular.setVisibility(View.GONE);
                        rv.setVisibility(View.VISIBLE);
                        if (!result.equals("")) {
                            // Gson maps the JSON onto ServerResult. A status of -1 sends the user
                            // to registration instead of showing profiles.
                            serverResult = new Gson().fromJson(result,ServerResult.class);
                            if(serverResult.getStatus() != -1){
                                if(serverResult.getPlaylist().size()>0){
                                    String host = "";
                                    for (int i = 0;i<serverResult.getPlaylist().size();i++){
                                        // Entries whose isXS is "0" carry their credentials inside
                                        // the host URL. The username and password query values are
                                        // moved onto the entry, and the host is cut down to what
                                        // getHostname returns. If neither value is present, the
                                        // full host string is kept instead.
                                        if(serverResult.getPlaylist().get(i).getIsXS().equals("0")){
                                            host = ApplicationUtil.getHostname(serverResult.getPlaylist().get(i).getHost());
                                            try {
                                                Map <String, String> urlValues = ApplicationUtil.getUrlValues(serverResult.getPlaylist().get(i).getHost());
                                                String password = urlValues.get("password");
                                                String username = urlValues.get("username");
                                                // Either value alone is enough to take this branch,
                                                // and the missing one is stored on the entry as
                                                // null.
                                                if(password != null || username != null){
                                                    serverResult.getPlaylist().get(i).setPassword(password);
                                                    serverResult.getPlaylist().get(i).setUsername(username);
                                                }else {
                                                    host = serverResult.getPlaylist().get(i).getHost();
                                                }
                                                serverResult.getPlaylist().get(i).setHost(host);
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        }else{
                                            // Other entries already hold their URL and credentials
                                            // in separate fields. Here those values are read and
                                            // set back as they are.
                                            String url = serverResult.getPlaylist().get(i).getHost();
                                            String username = serverResult.getPlaylist().get(i).getUsername();
                                            String password = serverResult.getPlaylist().get(i).getPassword();
                                            serverResult.getPlaylist().get(i).setHost(url);
                                            serverResult.getPlaylist().get(i).setPassword(password);
                                            serverResult.getPlaylist().get(i).setUsername(username);
                                            Log.d("getPlaylist", url);
                                        }
                                    }
                                    // Each non-empty playlist gets a new adapter, because the
                                    // adapter keeps the list of the result it was built with.
                                    if(!serverResult.getPlaylist().isEmpty()){
                                        setAdapter();
                                    }
                                }else if(adapter != null){
                                    // A reload that finds no playlist drops the old rows too.
                                    setAdapter();
                                }
                            }else {
                                // Sends the same two extras as the info button, with the full
                                // reply serialized as JSON under expired.
                                Intent intent = new Intent(UsersListActivity.this, RegistrationActivity.class);
                                if(serverResult != null) {
                                    intent.putExtra("expired", new Gson().toJson(serverResult));
                                    intent.putExtra("hasplay", serverResult.getPlaylist() != null && serverResult.getPlaylist().size() > 0);
                                    startActivity(intent);
                                }
                            }
                        }
                    }
                });
                loadServerCheck.execute();
            }else {
                // Without network, both the list and the spinner are hidden and only the offline
                // panel shows. Any earlier serverResult and adapter are kept for the next reload.
                progress_circular.setVisibility(View.GONE);
                rv.setVisibility(View.GONE);
                lin_internet.setVisibility(View.VISIBLE);
            }
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    /**
     * The view with id ll_user_add opens the language dialog. When the dialog reports back,
     * SplashActivity is started 200 ms later in a new, cleared task, and the process is ended with
     * status 0, so the app comes back up from the splash screen in a fresh process.
     */
    private void setListener(){
        findViewById(R.id.ll_user_add).setOnClickListener(view -> {
            new LanguageDialog(this, () -> new Handler().postDelayed(() -> {
                Intent mStartActivity = new Intent(UsersListActivity.this, SplashActivity.class);
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(mStartActivity);
                Runtime.getRuntime().exit(0);
            }, 200));
        });
    }

    /**
     * Returns true when the device reports either the television feature or the leanback feature;
     * either one alone is enough.
     */
    public boolean isAndroidTV(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
    public void openSettings(Context context) {
        Intent intent;

        if (isAndroidTV(context)) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }

        // resolveActivity returns null when no installed app handles the action. In that case
        // nothing is started, instead of an ActivityNotFoundException being thrown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
    /**
     * Builds a new AdapterUsers over serverResult's playlist and attaches it to rv. The padding
     * passed in is half the width left beside the content: on a 1920 px screen with a 300 px
     * content width it is (1920 - 300) / 2 = 810 px. When serverResult or its playlist is null, no
     * adapter is built and the existing one, possibly null, is attached again.
     */
    public void setAdapter(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float contentWidth = getResources().getDimension(R.dimen._150sdp);
        float paddingWidth = (displayMetrics.widthPixels - contentWidth) / 2;
        if(serverResult != null){
            if(serverResult.getPlaylist() != null){
                adapter = new AdapterUsers(UsersListActivity.this, (int)paddingWidth, sharedPref.getUserId(), serverResult.getPlaylist(), new AdapterUsers.RecyclerItemClickListener() {
                    @Override
                    public void onClickListener(Play profile, int position) {
                        // mengelola klik
                        if(profile != null){
                            // A non-empty PIN routes through showPinDialog, and only a matching
                            // entry leads to loadLogin. An empty PIN logs in directly. getPin is
                            // dereferenced here, so the entry's PIN must be non-null.
                            if (!profile.getPin().equals("")){
                                showPinDialog(UsersListActivity.this, profile.getPin(), new PinListener() {
                                    @Override
                                    public void onPinCorrect() {
                                        // Concatenating the numeric id with an empty string turns
                                        // it into the String that loadLogin expects.
                                        loadLogin(profile.getId()+"", profile.getProfileName(), profile.getUsername(),profile.getPassword(),profile.getHost(),profile.getHasAdult(),profile.getPin());

                                    }
                                });

                            }else {
                                loadLogin(profile.getId()+"", profile.getProfileName(), profile.getUsername(),profile.getPassword(),profile.getHost(),profile.getHasAdult(),profile.getPin());
                            }
                        }else {
                            // A null profile does not log in. It opens SignInActivity for the
                            // server's id, with an empty from value.
                            Intent intent = new Intent(UsersListActivity.this, SignInActivity.class);
                            intent.putExtra("id", serverResult.getId());
                            intent.putExtra("from", "");
                            startActivity(intent);
                        }
                    }
                    @Override
                    public void onClickListenerBtn(Play itemUsers, int position, int type) {
                        // mengelola klik
                        if(type == 0){
                            Intent intent = new Intent(UsersListActivity.this, UpdateActivity.class);
                            intent.putExtra("id", serverResult.getId());
                            intent.putExtra("user_id", itemUsers.getId());
                            intent.putExtra("url",  itemUsers.getHost());
                            intent.putExtra("name", itemUsers.getProfileName());
                            intent.putExtra("username", itemUsers.getUsername());
                            intent.putExtra("password", itemUsers.getPassword());
                            intent.putExtra("from", "");
                            startActivity(intent);
                        }else {
                            new ConfirmationDialog(UsersListActivity.this, position, new ConfirmationDialog.DeleteListener() {
                                @Override
                                public void onDelete(int positionx) {
                                    // The id is read before the removal, because remove shifts
                                    // later entries down. Removing index 2 of 5 reports a removal
                                    // at 2 and then a change for the 2 entries now at indexes 2
                                    // and 3.
                                    String userId = serverResult.getPlaylist().get(positionx).getId()+"";
                                    Play removed = serverResult.getPlaylist().remove(positionx);
                                    adapter.notifyItemRemoved(positionx);
                                    adapter.notifyItemRangeChanged(positionx, serverResult.getPlaylist().size() - positionx);
                                    // The row is removed from the list before the server call. A
                                    // failed call (empty result) puts the row back.
                                    DeleteUser deleteUser = new DeleteUser(UsersListActivity.this, userId, new SuccessListener() {
                                        @Override
                                        public void onStart() {
                                            progressDialog.show();
                                        }
                                        @Override
                                        public void onEnd(String result) {
                                            progressDialog.dismiss();
                                            if(result.equals("")) {
                                                // The saved entry goes back to the same index. With
                                                // 4 rows left and positionx 2, it returns to index
                                                // 2, and rows 2 to 4 (three of them) are rebound.
                                                serverResult.getPlaylist().add(positionx, removed);
                                                adapter.notifyItemInserted(positionx);
                                                adapter.notifyItemRangeChanged(positionx, serverResult.getPlaylist().size() - positionx);
                                                Toast.makeText(UsersListActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                    deleteUser.execute();

                                }
                            });
                        }

                    }
                });

            }
        }
        // Runs even when no adapter was built, so rv is always given whatever the field holds at
        // this point.
        rv.setAdapter(adapter);
    }

    /**
     * Shows a full-screen dialog on a transparent background with four masked PIN fields linked by
     * setupEditTexts. OK joins the four fields in order and compares the result exactly with
     * validPin. On a match, the dialog is dismissed before onPinCorrect runs; otherwise a toast
     * appears and the fields keep their text. Cancel only dismisses, with no callback.
     */
    public void showPinDialog(Context context, String validPin, PinListener pinListener) {
        Dialog dialogView = new Dialog(context);
        dialogView.setContentView(R.layout.dialog_pin_code);
        dialogView.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialogView.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        Objects.requireNonNull(dialogView.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
         dialogView.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        EditText pinField1 = dialogView.findViewById(R.id.pin1);
        EditText pinField2 = dialogView.findViewById(R.id.pin2);
        EditText pinField3 = dialogView.findViewById(R.id.pin3);
        EditText pinField4 = dialogView.findViewById(R.id.pin4);
        // Each field gets its own masking instance, which shows every typed character as an
        // asterisk.
        pinField1.setTransformationMethod(new LockerPasswordTransformationMethod());
        pinField2.setTransformationMethod(new LockerPasswordTransformationMethod());
        pinField3.setTransformationMethod(new LockerPasswordTransformationMethod());
        pinField4.setTransformationMethod(new LockerPasswordTransformationMethod());
        dialogView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogView.dismiss();
            }
        });
        dialogView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String enteredPin = pinField1.getText().toString() +
                        pinField2.getText().toString() +
                        pinField3.getText().toString() +
                        pinField4.getText().toString();
                if (enteredPin.equals(validPin)) {
                    dialogView.dismiss();
                    pinListener.onPinCorrect();
                } else {
                    Toast.makeText(context, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The arguments are current, next and previous. The first field has no previous field and
        // the last has no next, so typing moves focus rightward and deleting moves it leftward
        // along fields 1, 2, 3 and 4.
        setupEditTexts(pinField1, pinField2, null);
        setupEditTexts(pinField2, pinField3, pinField1);
        setupEditTexts(pinField3, pinField4, pinField2);
        setupEditTexts(pinField4, null, pinField3);
        dialogView.show();
    }

    /**
     * Adds focus movement to one PIN field. When the field's text reaches exactly one character,
     * focus moves to the next field if there is one. Pressing delete on a field that is already
     * empty clears the previous field and focuses it.
     */
    private void setupEditTexts(final EditText currentEditText, final EditText nextEditText, final EditText previousEditText) {
        currentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a length of exactly one moves focus, so input that leaves more than one
                // character in a field keeps focus where it is.
                if (s.length() == 1) {
                    if (nextEditText != null) {
                        nextEditText.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Handle backspace navigation
        currentEditText.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down event of delete is handled, so a single press acts once rather
            // than again on key up.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (currentEditText.getText().toString().isEmpty() && previousEditText != null) {
                    previousEditText.setText("");
                    previousEditText.requestFocus();
                    previousEditText.setSelection(0); // ensure cursor stays at the beginning

                    // Returning true consumes the key, so the now-focused previous field does not
                    // also handle this delete.
                    return true;
                }
            }
            // False leaves every other key, and delete on a non-empty field, to the field's normal
            // handling.
            return false;
        });
    }

    /**
     * Replaces the default password mask with a view of the text in which every character reads as
     * '*' and the length follows the source text.
     */
    public class LockerPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;

            public PasswordCharSequence(CharSequence source) {
                mSource = source;
            }

            @Override
            public int length() {
                return mSource.length();
            }

            @Override
            public char charAt(int index) {
                // Each index returns the same mask character whatever the source holds, so no
                // typed digit is ever drawn.
                return '*';
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end);
            }
        }
    }

    /**
     * Callback that is run only after the entered PIN equals the expected one.
     */
    public interface PinListener {
        void onPinCorrect();
    }
    /**
     * Chooses the login path from the entry. With a URL, a username and a password, it runs
     * LoadLogin against that URL. With a URL but a missing username or password, it loads the URL
     * through LoadM3u. Without network or without a URL, it only shows a toast. Both successful
     * paths follow the same order: clear caches if the user changed, store the details, then open
     * the theme activity.
     */
    private void loadLogin(String id,String any_name, String userName, String userPass, String userURL, Boolean hasAdult, String pin) {
        Log.d("userURL", userURL+" "+userName);
        if (helper.isNetworkAvailable()) {
            if(userURL != null){
                if (userName != null && userPass != null) {

                    LoadLogin loadLogin = new LoadLogin(new LoginListener() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }

                        @Override
                        public void onEnd(String result, String username, String password, String message, int auth, String status, String exp_date, String is_trial, String active_cons, String created_at, String max_connections, boolean xui, String version, int revision, String url, String port, String https_port, String server_protocol, String rtmp_port, int timestamp_now, String time_now, String timezone, String uid, String format_status) {
                            progressDialog.dismiss();
                            // Only a result of "1" counts as success. Any other value shows the
                            // server error toast and stores nothing.
                            if (result.equals("1")) {
                                try {
                                    // When the returned uid differs from the stored user id,
                                    // everything kept for the old user is cleared first. That
                                    // covers both helper stores, the TV, movie and series dates,
                                    // the login flags and details, and, in the background, the
                                    // three category groups and GlobalArray. The new details are
                                    // written after this block in either case.
                                    if (!sharedPref.getUserId().equals(uid)) {
                                        sharedPref.setLoginType("none");
                                        JSHelper jsHelper = new JSHelper(UsersListActivity.this);
                                        jsHelper.removeAllData();
                                        dbHelper.removeAllData();
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_TV);
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_MOVIE);
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_SERIES);
                                        sharedPref.setIsAutoLogin(false);
                                        sharedPref.setIsLogged(false);
                                        sharedPref.setLoginDetails("", "", "", 0, "", "", "", "", "", "", false, "0", 0, "", "", "", "", "", 0, "", "", "", "");
                                        // The category deletes run on AsyncTask's background
                                        // executor and are not awaited, so openThemeActivity can
                                        // run before they finish.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbinstance.deleteAllCategories(1);
                                                dbinstance.deleteAllCategories(2);
                                                dbinstance.deleteAllCategories(3);
                                                GlobalArray.getInstance().clear();
                                            }
                                        });
                                    }
                                    sharedPref.setLoginDetails(username, password, message, auth, status, exp_date, is_trial, active_cons, created_at, max_connections, xui, version, revision, url, port, https_port, server_protocol, rtmp_port, timestamp_now, time_now, timezone, uid, format_status);
                                    sharedPref.setAnyName(any_name);
                                    sharedPref.setIsFirst(false);
                                    sharedPref.setIsLogged(true);
                                    // Auto-login is switched on only when the profile has no PIN.
                                    sharedPref.setIsAutoLogin(pin.isEmpty());
                                    // Resets skipAdultWarning to false in a separate preferences
                                    // file named prefs, so it starts over on each login. The M3U
                                    // branch does not reset it.
                                    getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("skipAdultWarning", false).apply();
                                    sharedPref.setAutoHide(hasAdult);
                                    sharedPref.setLoginType(Callback.TAG_LOGIN_ONE_UI);
                                    Toast.makeText(UsersListActivity.this, "Login successfully.", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ApplicationUtil.openThemeActivity(UsersListActivity.this);
                            } else {
                                Toast.makeText(UsersListActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, userURL, id, helper.getAPIRequestLogin(userName, userPass));
                    loadLogin.execute();

                } else {
                    //M3U
                    LoadM3u loadM3u = new LoadM3u(this, userURL, new M3uListener() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }

                        @Override
                        public void onEnd(String result, String mTime, String mVideoVres) {
                            progressDialog.dismiss();
                            // LoadM3u reports failure as "0". Any other result, including an empty
                            // one, counts as success.
                            if (result.equals("0")) {
                                Toast.makeText(UsersListActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // Here the change check compares the stored user id with the
                                    // profile id passed in, because the M3U callback returns no
                                    // uid.
                                    if (!sharedPref.getUserId().equals(id)) {
                                        sharedPref.setLoginType("none");
                                        JSHelper jsHelper = new JSHelper(UsersListActivity.this);
                                        jsHelper.removeAllData();
                                        dbHelper.removeAllData();
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_TV);
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_MOVIE);
                                        sharedPref.setCurrentDateEmpty(Callback.TAG_SERIES);
                                        sharedPref.setIsAutoLogin(false);
                                        sharedPref.setIsLogged(false);
                                        sharedPref.setLoginDetails("", "", "", 0, "", "", "", "", "", "", false, "0", 0, "", "", "", "", "", 0, "", "", "", "");
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                dbinstance.deleteAllCategories(1);
                                                dbinstance.deleteAllCategories(2);
                                                dbinstance.deleteAllCategories(3);
                                                GlobalArray.getInstance().clear();
                                            }
                                        });
                                    }
                                    // Only the URL and the profile id are stored. The URL takes
                                    // the slot that receives url on the API path, and the id takes
                                    // the uid slot. Every other field is blank, zero or false,
                                    // with the version set to "0".
                                    sharedPref.setLoginDetails("", "", "", 0, "", "", "", "", "", "", false, "0", 0, userURL, "", "", "", "", 0, "", "", id, "");
                                    sharedPref.setAnyName(any_name);
                                    sharedPref.setIsFirst(false);
                                    sharedPref.setIsLogged(true);
                                    // As in the login branch, profiles protected by a PIN are never
                                    // saved as auto-login.
                                    sharedPref.setIsAutoLogin(pin.isEmpty());
                                    sharedPref.setLoginType(Callback.TAG_LOGIN_ONE_UI);
                                    Toast.makeText(UsersListActivity.this, "Login successfully.", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ApplicationUtil.openThemeActivity(UsersListActivity.this);
                            }
                        }
                    });
                    loadM3u.execute();
                }
            } else {
                // An entry without a URL cannot be loaded by either path.
                Toast.makeText(UsersListActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(UsersListActivity.this, getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows the list when the playlist has entries. Otherwise it hides the list and fills the
     * empty frame with a newly inflated add-user layout. It needs a non-null serverResult with a
     * non-null playlist.
     */
    private void setEmpty(){
        if(!serverResult.getPlaylist().isEmpty()) {
            rv.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
        } else {
            rv.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // Earlier children are removed first, so repeated calls do not stack several copies of
            // the add-user layout.
            frameLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View myView = inflater.inflate(R.layout.layout_add_user, null);
            frameLayout.addView(myView);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A menu key-down is consumed and ignored, and a back key-down goes to onBackPressed.
        // Key-up events and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            onBackPressed();
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not close this screen by itself; an
        // ExitDialog is created for this activity instead.
        new ExitDialog(UsersListActivity.this);
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is cancelled so that its window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        // Closing dbHelper is wrapped so that a failure there cannot skip super.onDestroy.
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
