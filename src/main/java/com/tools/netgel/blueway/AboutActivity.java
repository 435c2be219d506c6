/*
 * Shows the About screen. It inflates the layout and, on Lollipop and later, colours the status
 * bar. It then fills two text views: one with the fixed version string, the other with the build
 * timestamp formatted as day, full month name and year in the locale held by MainActivity.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * About activity class
 */
public class AboutActivity extends Activity
{
    /** Activity version string */
    private final static String VERSION = "3.1.1.0";
    /** Activity build date milliseconds */
    private final static long BUILD = 1515286824199L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The status-bar colour calls exist only from API 21, so older devices keep the default
        // bar. The translucent flag is cleared because setStatusBarColor has no effect while it is
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }
        // Sets version text
        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewVersion.setText(String.format("%s %s", getResources().getString(R.string.version), VERSION));
        // Sets build text
        TextView textViewBuild = (TextView) findViewById(R.id.textViewBuild);
        Date date = new Date(BUILD);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMMM y", MainActivity.locale);
        textViewBuild.setText(String.format("%s %s", getResources().getString(R.string.build), simpleDateFormat.format(date)));
    }
}
