/*
 * Posts a prepared request body to the login API address kept in SharedPref on the AsyncTask
 * background thread. It hands the raw response text to the listener. onStart fires before the
 * request and onEnd after it, both on the UI thread.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.interfaces.SuccessListener;

import okhttp3.RequestBody;

public class LoadServerCheck extends AsyncTask<String, String, String> {

    private final SuccessListener listener;
    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;

    private Context ctx;
    private RequestBody requestBody;

    public LoadServerCheck(Context context, RequestBody requestBody, SuccessListener listener) {
        this.listener = listener;
        this.sharedPref = new SharedPref(context);
        this.helper = new Helper(context);
        this.jsHelper = JSHelper.getInstance(context);
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... strings) {
        String data = "";
        try {
            String url = sharedPref.getAPILogin();

            // A missing or blank address skips the request, and the listener receives "".
            if (url == null || url.trim().isEmpty()) {
                return "";
            }

            data = ApplicationUtil.responsePost(url, requestBody);
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return data;
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onEnd(s);
        super.onPostExecute(s);
    }
}
