/*
 * Logs in against a panel's player_api.php on an AsyncTask and hands the parsed account and server
 * details to a LoginListener. doInBackground posts the prepared request body, copies fields from
 * user_info and server_info into instance fields, and returns "1" or "0". onPostExecute then
 * passes every field to onEnd on the main thread, including whatever was filled before a failure.
 */
package com.belvivan.asyncTask;

import android.os.AsyncTask;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.interfaces.LoginListener;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadLogin extends AsyncTask<String, String, String> {
    /**
     * These fields are written on the background thread and read in onPostExecute, which AsyncTask
     * runs after doInBackground returns; each keeps its default if parsing stops before it.
     */
    int auth = 0;
    String username = "";
    String password = "";
    String message = "";
    String status = "";
    String exp_date = "0";
    String is_trial = "";
    String active_cons = "";
    String created_at = "";
    String max_connections = "";
    boolean xui = false;
    int revision = 0;
    int timestamp_now = 0;
    String version = "1.0.0";
    String url = "";
    String port = "";
    String https_port = "";
    String server_protocol = "";
    String rtmp_port = "";
    String time_now = "";
    String timezone = "";
    String id = "";
    private final LoginListener loginListener;
    private String api_url = "";
    private JSONArray allowed_output_formats = new JSONArray();
    private final RequestBody requestBody;

    public LoadLogin(LoginListener loginListener, String api_url, String id, RequestBody requestBody) {
        this.loginListener = loginListener;
        this.api_url = api_url;
        this.id = id;
        this.requestBody = requestBody;
    }

    @Override
    protected void onPreExecute() {
        loginListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            String response = ApplicationUtil.responsePost(api_url + "/player_api.php", requestBody);

            // A null or empty reply counts as failure without any parsing.
            if (response == null || response.isEmpty()) return "0";

            JSONObject jsonObject = new JSONObject(response);
            JSONObject user_info = jsonObject.getJSONObject("user_info");
            username = user_info.getString("username");
            password = user_info.getString("password");
            message = user_info.getString("message");
            auth = user_info.getInt("auth");
            status = user_info.getString("status");
            // exp_date is optional and stays "0" when absent. The other user_info keys are
            // required, and a missing one throws, which returns "0".
            if (user_info.has("exp_date")) {
                exp_date = user_info.getString("exp_date");
            }
            is_trial = user_info.getString("is_trial");
            active_cons = user_info.getString("active_cons");
            created_at = user_info.getString("created_at");
            max_connections = user_info.getString("max_connections");
            JSONObject server_info = jsonObject.getJSONObject("server_info");

            // xui, version and revision are optional; revision also keeps 0 when present as JSON
            // null.
            if (server_info.has("xui")) xui = server_info.getBoolean("xui");
            if (server_info.has("version")) version = server_info.getString("version");
            if (server_info.has("revision") && !server_info.isNull("revision"))
                revision = server_info.getInt("revision");

            // isNull is true for an absent key as well as for null, so the formats then stay an
            // empty array and reach onEnd as "[]".
            if (!user_info.isNull("allowed_output_formats")) {
                allowed_output_formats = user_info.getJSONArray("allowed_output_formats");
            }

            // Host, port and protocol are derived from api_url, not from the response, and
            // https_port receives the same port value as port.
            url = ApplicationUtil.getHost(api_url);
            port = ApplicationUtil.getPort(api_url);
            https_port = ApplicationUtil.getPort(api_url);
            server_protocol = ApplicationUtil.getProtocole(api_url);
            // These four server_info keys are required; a missing one fails the login with "0"
            // even after user_info has parsed.
            rtmp_port = server_info.getString("rtmp_port");
            timestamp_now = server_info.getInt("timestamp_now");
            time_now = server_info.getString("time_now");
            timezone = server_info.getString("timezone");

            return "1";

        } catch (Exception e) {
            Log.d("servererror", e.toString());
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        loginListener.onEnd(s, username, password, message, auth, status, exp_date, is_trial, active_cons, created_at, max_connections, xui, version, revision, url, port, https_port, server_protocol, rtmp_port, timestamp_now, time_now, timezone, id, allowed_output_formats.toString());
        super.onPostExecute(s);
    }
}
