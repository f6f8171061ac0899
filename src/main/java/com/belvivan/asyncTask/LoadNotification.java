/*
 * Fetches notifications from the configured API on an AsyncTask and hands them to a NotifListener.
 * onStart runs before the request, and onEnd gets "1" with the parsed list, or "0" on any failure.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.callback.Callback;
import com.belvivan.interfaces.NotifListener;
import com.belvivan.item.Notification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadNotification extends AsyncTask<String, String, String> {
    private final NotifListener notifListener;
    private final Helper helper;
    private final SharedPref sharedPref;
    private final DBHelper dbHelper;

    private String verifyStatus = "0";
    private String message = "";
    /**
     * Filled by doInBackground and read in onPostExecute; AsyncTask runs these two steps in that
     * order.
     */
    ArrayList<Notification> notifications = new ArrayList<>();
    public LoadNotification(Context context, NotifListener notifListener) {
        this.notifListener = notifListener;
        helper = new Helper(context);
        sharedPref = new SharedPref(context);
        dbHelper = new DBHelper(context);
    }

    @Override
    protected void onPreExecute() {
        notifListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        String json = "";
        try {
            // A null or blank Callback.API_URL returns "0" without making any request.
            if(Callback.API_URL != null && !Callback.API_URL.trim().isEmpty()) {
                json = ApplicationUtil.responsePost(Callback.API_URL, helper.getAPIRequestNSofts("get_notifications"));
                // A response that is not a JSON object, or that lacks the TNANDROAPP array, throws
                // and yields "0".
                JSONObject mainJson = new JSONObject(json);
                try {
                    JSONArray jsonArray = mainJson.getJSONArray("TNANDROAPP");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);

                        // Every item must have title, description, image and date. A missing key
                        // throws JSONException and returns "0", but notifications added from
                        // earlier items stay in the list passed to onEnd.
                        String title = item.getString("title");
                        String message = item.getString("description");
                        String image = item.getString("image");
                        String dateTime = item.getString("date");

                        Notification notification = new Notification(title, message, image, dateTime);
                        notifications.add(notification);
                    }
                    return "1";
                } catch (Exception e) {
                    e.printStackTrace();
                    return "0";
                }
            }
            else {
                return "0";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the UI thread with the "1" or "0" from doInBackground; on "0" the list may still
        // be partly filled.
        notifListener.onEnd(result,notifications);

        super.onPostExecute(result);
    }
}
