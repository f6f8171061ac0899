package com.belvivan.Util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.belvivan.Util.helper.JSHelper;

public class DataService extends Service {
    JSHelper jsHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialize the helper
        jsHelper = JSHelper.getInstance(this);

        // Perform background operation to load data from database
        loadData();

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadData() {
        // Use AsyncTask to load data from database off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Perform database operation to load data
                loadDataFromDatabase();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Data loading completed
                stopSelf();
            }
        }.execute();
    }

    private void loadDataFromDatabase() {
        // Perform database operations to load live, movie and series data
        jsHelper.getLive("0",false,0);
        jsHelper.getMovies("0");
        jsHelper.getSeries("0");
    }
}
