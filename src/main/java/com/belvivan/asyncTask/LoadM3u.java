/*
 * Downloads an M3U playlist on an AsyncTask, parses it and stores the entries in the GlobalArray
 * singleton, where LoadLive's playlist path reads them. onEnd receives "1" after a successful
 * parse, or "0" if connecting, reading or parsing throws.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;

import com.belvivan.Util.Parser;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.view.utils.GlobalArray;
import com.belvivan.interfaces.M3uListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadM3u extends AsyncTask<String, String, String> {

    private final M3uListener m3uListener;
    private String verifyStatus = "0";
    private String message = "";
    private final Helper helper;
    private final SharedPref sharedPref;

    private final DBHelper dbHelper;
    private String m3uUrl;

    public LoadM3u(Context ctx, String m3uUrl, M3uListener listener) {
        this.m3uListener = listener;
        this.m3uUrl = m3uUrl;
        this.helper = new Helper(ctx);
        this.sharedPref = new SharedPref(ctx);
        this.dbHelper = new DBHelper(ctx);
    }

    @Override
    protected void onPreExecute() {
        m3uListener.onStart();
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection con = null;
        BufferedReader br = null;

        try {
            URL url = new URL(m3uUrl);
            con = (HttpURLConnection) url.openConnection();
            con.connect();

            // A non-200 status is only logged. For a 4xx or 5xx status getInputStream then throws,
            // so the task still ends with "0".
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                System.err.println("Server returned HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
            }

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));

            GlobalArray globalArray = GlobalArray.getInstance();
            Parser parser = new Parser();
            // The singleton's list is replaced only when parsing completes.
            globalArray.setEntryArray(parser.parse(br));

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "1";
    }

    @Override
    protected void onPostExecute(String s) {
        m3uListener.onEnd(s, verifyStatus, message);
        super.onPostExecute(s);
    }
}
