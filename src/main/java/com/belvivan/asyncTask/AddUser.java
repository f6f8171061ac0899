/*
 * Posts a caller-supplied request body to the add-user URL stored in SharedPref on a background
 * thread and hands the response text to the listener. onStart runs before the request and onEnd
 * receives the body afterwards; an unset or blank URL, or any exception, yields an empty string.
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

public class AddUser extends AsyncTask<String, String, String> {

    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;

    private RequestBody requestBody;
    private final SuccessListener listener;
    private Context ctx;

    public AddUser(Context ctx, RequestBody requestBody, SuccessListener listener) {
        this.listener = listener;
        sharedPref = new SharedPref(ctx);
        helper = new Helper(ctx);
        jsHelper= JSHelper.getInstance(ctx);
        this.requestBody=requestBody;
    }

    @Override
    protected void onPreExecute() {
        // listener is used without a null check, so it must not be null.
        listener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String result="";
        try {
            String url = sharedPref.getAPIAddUser();
            if (url == null || url.trim().isEmpty()) {
                return result;
            }
            // Only reached when the URL is non-blank; an exception here leaves result as "".
            result= ApplicationUtil.responsePost(url,requestBody);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onEnd(s);
        super.onPostExecute(s);
    }
}
