/*
 * Sends a PUT with the given request body to the add-user address from SharedPref with user_id
 * appended. It hands the raw response text to the listener, calling onStart before the request and
 * onEnd after it on the UI thread.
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

public class PutUser extends AsyncTask<String, String, String> {

    private final SuccessListener listener;
    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;

    private Context ctx;
    private RequestBody requestBody;
    private String user_id;

    public PutUser(Context context, RequestBody requestBody, String user_id, SuccessListener listener) {
        this.listener = listener;
        this.sharedPref = new SharedPref(context);
        this.helper = new Helper(context);
        this.jsHelper = JSHelper.getInstance(context);
        this.user_id = user_id;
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
            String url = sharedPref.getAPIAddUser();

            // A missing or blank address skips the request, and onEnd receives "".
            if (url == null || url.trim().isEmpty()) {
                return "";
            }

            // The id is concatenated without any separator, so a stored base ending in "users/"
            // and id "42" give "users/42".
            data = ApplicationUtil.responsePut(url + user_id, requestBody);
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
