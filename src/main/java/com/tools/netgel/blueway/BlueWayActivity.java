package com.tools.netgel.blueway;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

/**
 * Base activity: logger, database, language, activity log and help download
 */
public class BlueWayActivity extends FragmentActivity
{
    /** Application logger */
    public static Logger logger = new Logger("BlueWay.log");
    /** Activities database */
    public static ActivityDataManager dataManager;
    /** Locale of the app language */
    public static Locale locale = Locale.getDefault();

    /** App language ("en-US" or "it-IT") */
    protected String appLanguage;
    /** Locale of the app language */
    protected Locale localLanguage;
    /** Activity log, newest first: time, activity, probability */
    protected List<String[]> activityLog;

    /**
     * Method to obtain the locale of a language
     * @param appLanguage Language tag
     * @return Locale
     */
    public Locale getLocalLanguage(String appLanguage) {
        String[] tag = appLanguage.split("-");
        return new Locale(tag[0], tag[1]);
    }

    /**
     * Method to apply the app language to the resources
     * @param appLanguage Language tag
     */
    public void applyLanguage(String appLanguage) {
        locale = getLocalLanguage(appLanguage);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    /**
     * Method to show the newest recognized activity on the main screen
     */
    public void refreshActivities() {
        if (activityLog != null && !activityLog.isEmpty()) {
            Intent refresh = new Intent(MainActivity.actionRefresh);
            refresh.putExtra("act", activityLog.get(0)[1]);
            refresh.putExtra("prob", activityLog.get(0)[2]);
            sendBroadcast(refresh);
        }
    }

    /**
     * Task downloading a page and showing it in WebActivity
     */
    public class DownloadTask extends AsyncTask<Void, Void, String>
    {
        /** Page url */
        private final String url;
        /** Shows the page when downloaded */
        private final boolean show;

        public DownloadTask(String url, boolean show) {
            this.url = url;
            this.show = show;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        logger.write("DownloadTask", url + " : " + connection.getResponseCode());
                        return null;
                    }
                    InputStream input = connection.getInputStream();
                    Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
                    return scanner.hasNext() ? scanner.next() : "";
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                logger.write("DownloadTask", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String page) {
            if (page == null) {
                Toast.makeText(BlueWayActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
            } else if (show) {
                Intent web = new Intent(BlueWayActivity.this, WebActivity.class);
                web.putExtra("page", page);
                startActivity(web);
            }
        }
    }
}
