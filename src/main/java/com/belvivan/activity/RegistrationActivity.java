/*
 * Shows the registration screen: the MAC address from ApplicationUtil, a password derived from it,
 * and a QR code holding the same sign-in request, then fills in the account state below them. That
 * state comes either from a ServerResult serialized into the launching intent, or from getsevice,
 * which posts a login request through LoadServerCheck and parses the reply. Both paths end in
 * initexpired, which sets the user-list button's visibility and writes the expiry texts from the
 * status code and expiry timestamp. The loading and loading_data layouts are swapped so the
 * spinner shows while a result is pending.
 */
package com.belvivan.activity;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.asyncTask.LoadServerCheck;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.ServerResult;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RegistrationActivity extends AppCompatActivity {
    TextView macadress,password , expired,expired_in;
    ImageView background,statusimg,qrcode;
    LinearLayout loading,loading_data;

    /**
     * Set from the intent's "hasplay" extra or from a non-empty playlist in the server reply, and
     * read by initexpired to choose between the two activation messages; getsevice only ever sets
     * it to true, never back to false.
     */
    boolean hasplaylist =false;
    private SharedPref sharedPref;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        macadress = findViewById(R.id.macadress);
        password = findViewById(R.id.password);
        expired = findViewById(R.id.expired);
        expired_in = findViewById(R.id.expired_in);
        background = findViewById(R.id.background);
        loading_data = findViewById(R.id.loading_data);
        loading = findViewById(R.id.loading);
        // The spinner starts visible and is hidden once state is available, either right away from
        // the intent or after a non-empty server reply.
        loading.setVisibility(View.VISIBLE);
        IsStatusBar.ifSupported(this);
        TextView appversion = findViewById(R.id.appversion);
        appversion.setText("V1.0.6");
        sharedPref = new SharedPref(this);
        // getHomeBackground receives a default image address, and Glide center-crops the result
        // into the full-screen background.
        Glide.with(this).load(sharedPref.getHomeBackground("https://media.example/background.jpg")).centerCrop().into(background);
        qrcode = findViewById(R.id.qrcode) ;
        // With a serialized result under "expired", the screen renders it directly and skips the
        // network call; Bundle.getBoolean yields false if "hasplay" is absent.
        if(getIntent().hasExtra("expired")){
            hasplaylist = getIntent().getExtras().getBoolean("hasplay");
            initexpired( new Gson().fromJson(getIntent().getExtras().getString("expired"), ServerResult.class));

            loading_data.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }else {
            getsevice();
        }
        TextView linkview = findViewById(R.id.link);
        linkview.setText(getString(R.string.website));
        linkview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The page is opened with the MAC and the derived password as query
                    // parameters; ActivityNotFoundException is raised when no installed app
                    // handles ACTION_VIEW, and is turned into a toast.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://signin.example/sign-in?mac="+ApplicationUtil.getMacAddr(RegistrationActivity.this)+
                            "&password="+ApplicationUtil.hexToDecimal(ApplicationUtil.getMacAddr(RegistrationActivity.this).replaceAll(":", "").substring(0, 6))));
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException f) {
                    Toast.makeText(RegistrationActivity.this, "No Application match to Open", Toast.LENGTH_SHORT).show();
                }

            }
        });
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getsevice();
            }
        });
        findViewById(R.id.userlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationActivity.this, UsersListActivity.class));
                // Finishing removes this screen from the back stack, unlike the activation button
                // below, where Back returns here.
                finish();
            }
        });
        findViewById(R.id.code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(RegistrationActivity.this, ActivationActivity.class));
            }
        });



        password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The displayed text is copied as is, so the value copied matches what the user
                // sees.
                setClipboard(password.getText().toString());

                Toast.makeText(RegistrationActivity.this, RegistrationActivity.this.getResources().getString(R.string.textcopied), Toast.LENGTH_SHORT).show();
            }
        });
        macadress.setText(ApplicationUtil.getMacAddr(this));
        // The password is computed from the first six characters of the MAC with colons removed,
        // passed to ApplicationUtil.hexToDecimal; for 00:1A:2B:3C:4D:5E that input is "001A2B".
        // The same derivation is repeated for the link, the QR code and getsevice.
        password.setText(""+ApplicationUtil.hexToDecimal( ApplicationUtil.getMacAddr(this).replaceAll(":","").substring(0, 6)));
        macadress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setClipboard(macadress.getText().toString());


                Toast.makeText(RegistrationActivity.this, RegistrationActivity.this.getResources().getString(R.string.textcopied), Toast.LENGTH_SHORT).show();
            }
        });

        // The QR text is the same sign-in request as the link, so scanning it and tapping the link
        // lead to the same page; 1200 is the dimension handed to QRGEncoder.
        QRGEncoder qrgEncoder = new QRGEncoder("https://signin.example/sign-in?mac="+ApplicationUtil.getMacAddr(RegistrationActivity.this)+
                "&password="+ApplicationUtil.hexToDecimal(ApplicationUtil.getMacAddr(RegistrationActivity.this).replaceAll(":", "").substring(0, 6)), null, "TEXT_TYPE", 1200);
        Bitmap bitmap = qrgEncoder.getBitmap();
        qrcode.setImageBitmap(bitmap);
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_home;
    }



    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }
    /**
     * Replaces the system's primary clip with a plain-text clip labelled "Copied Text".
     */
    private void setClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }
    /**
     * Builds the login body from the MAC, the derived password and the fixed arguments "1" and
     * "19", switches to the spinner, and lets LoadServerCheck report back through SuccessListener;
     * the refresh button calls this again.
     */
    public void getsevice(){
        String mac = ApplicationUtil.getMacAddr(RegistrationActivity.this);
        String password = ""+ApplicationUtil.hexToDecimal( mac.replaceAll(":","").substring(0, 6));
        okhttp3.RequestBody requestBody = sharedPref.getAPIRequestLogin(mac, password, "1", "19");

        loading_data.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);

        new LoadServerCheck(this, requestBody, new SuccessListener() {
            @Override
            public void onStart() {
                Log.d("UsersListActivity", "start");
            }
            @Override
            public void onEnd(String response) {
                // An empty reply leaves the spinner showing and the previous data hidden.
                if (!response.equals("")) {
                    ServerResult serverResult = new Gson().fromJson(response, ServerResult.class);
                    if( serverResult.getStatus()!= -1){

                        findViewById(R.id.userlist).setVisibility(View.GONE);
                    }
                    // Both branches call initexpired; the only difference is that a non-empty
                    // playlist sets hasplaylist first, while a null or empty one leaves it as it
                    // was.
                    if(serverResult.getPlaylist()!=null && serverResult.getPlaylist().size()>0) {
                        hasplaylist=serverResult.getPlaylist().size()>0;
                        initexpired(serverResult);
                    }else {

                    initexpired(serverResult);
                    }

                    loading_data.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);

                }

            }
        }).execute();
    }
    public void initexpired(ServerResult serverResult){
        // The button visibility set here is the one that stands after getsevice: hidden for status
        // -1, shown for any other status.
        if( serverResult.getStatus()== -1){
            findViewById(R.id.userlist).setVisibility(View.GONE);

        }else {
            findViewById(R.id.userlist).setVisibility(View.VISIBLE);
        }
        String expiredstr = getResources().getString(R.string.expiredstr);
        String limited=getResources().getString(R.string.limited);

        // The expiry string is parsed in the device's default time zone; if it cannot be parsed,
        // the ParseException is logged, neither text is updated, and expired is still made visible
        // below.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date mDate = format.parse(serverResult.getExipiredAt());
            Date currentDate =  Calendar.getInstance().getTime();
            long timeDiff =mDate.getTime()-currentDate.getTime();
            // Integer division truncates toward zero: an expiry 2.5 days ahead gives 216,000,000
            // ms / 86,400,000 = 2, and one 12 hours past gives 0 rather than -1.
            long diffInDays=timeDiff / (1000 * 60 * 60 * 24);
            if(serverResult.getStatus()==1){

                String activateStr2 = getResources().getString(R.string.activatestr2);
                String activateStr = getResources().getString(R.string.activatestr);

                // very long remaining periods are shown as a lifetime activation
                if(diffInDays<3000) {
                    expired_in.setText(getResources().getString(R.string.app_expired)+" "+diffInDays+ " "+ getResources().getString(R.string.days));

                }else {
                    expired_in.setText(getResources().getString(R.string.life_time));
                }
                // With a playlist the activatestr2 resource is shown, otherwise activatestr.
                if(hasplaylist) {
                    expired.setText(Html.fromHtml(convertToHtml(activateStr2), Html.FROM_HTML_MODE_COMPACT));
                }else {
                    expired.setText(Html.fromHtml(convertToHtml(activateStr), Html.FROM_HTML_MODE_COMPACT));
                }
            }
            if(serverResult.getStatus()==0){

                // Unlike status 1, this count is a fixed English sentence rather than a resource,
                // and it is shown for any day count.
                expired_in.setText("App expired in " +diffInDays+" days");

                expired.setText(Html.fromHtml(convertToHtml(expiredstr), Html.FROM_HTML_MODE_COMPACT));
            }
            // Status -1 writes only the limited message and leaves expired_in as it was; statuses
            // other than 1, 0 and -1 set neither text.
            if(serverResult.getStatus()== -1){
                expired.setText(Html.fromHtml(convertToHtml(limited), Html.FROM_HTML_MODE_COMPACT));
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        expired.setVisibility(View.VISIBLE);


    }
    // 5 = Amazon Fire TV, 2 = TV or TV-like device, 1 = mobile
    public int isTV() {

        int nMode;
        // A model name containing "AFT" returns 5 without consulting UiModeManager or the feature
        // checks.
        if (Build.MODEL.contains("AFT")) {
            nMode = 5;
        } else {
            boolean tv;
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // A television UI mode returns 2 immediately; otherwise the else branch always assigns
            // tv from FEATURE_TELEVISION before the leanback fallback.
            nMode = (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) ? 2 : 1;
            if (nMode == 2) {
                return nMode;
            } else

                // Verify that the device has TV feature.
                tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION);
            if (!tv)
                // Check for the Android TV leanback feature
                tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

            if (tv) {
                nMode = 2;
            } else {
                // A device with no touchscreen counts as TV; among touchscreen devices, telephony
                // support means mobile, so a touchscreen tablet without telephony returns 2.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                    nMode = 2;
                    return nMode;
                }

                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    nMode = 1;
                } else {
                    nMode = 2;
                }
            }
        }

        return nMode;
    }
    public String convertToHtml(String string) {
        // The input is returned as is, and callers pass it to Html.fromHtml, so any markup inside
        // the string resources is rendered.
        return string;
    }

}
