/*
 * Sends an HTTP DELETE for one user off the main thread and passes the response text to the
 * listener. The target is the add-user URL from SharedPref with user_id appended directly, e.g.
 * base "users/" and id "42" give "users/42"; a blank URL or any exception gives an empty result.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.interfaces.SuccessListener;

public class DeleteUser extends AsyncTask<String, String, String> {

    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;

    private String user_id;
    private final SuccessListener listener;
    private Context ctx;

    public DeleteUser(Context ctx, String user_id, SuccessListener listener) {
        this.listener = listener;
        sharedPref = new SharedPref(ctx);
        helper = new Helper(ctx);
        jsHelper= JSHelper.getInstance(ctx);
        this.user_id=user_id;
    }

    @Override
    protected void onPreExecute() {
        // listener must not be null; it is called without a check here and in onPostExecute.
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
            // No separator is inserted, so the configured URL must already end where the id
            // belongs.
            result= ApplicationUtil.responseDelete(url+user_id);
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
