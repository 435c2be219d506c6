/*
 * Settings screen that shows the language in use, lets the user switch between English and
 * Italian, and opens the About screen. Choosing a language saves it, broadcasts
 * MainActivity.actionRestart and closes this screen.
 */
package com.tools.netgel.blueway;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Settings activity class: app language and About
 */
public class SettingsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // setStatusBarColor exists from API 21, so older versions keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.dark_dark_blue));
        }
        // Shows the language in use
        TextView languageTextView = (TextView) findViewById(R.id.languageTextView);
        // loadAppLanguage also stores the device default on first use; any tag other than "it-IT"
        // is shown as English.
        boolean italian = BlueWayActivity.dataManager.loadAppLanguage().equals("it-IT");
        languageTextView.setText(String.format("%s: %s", getResources().getString(R.string.language),
                getResources().getString(italian ? R.string.italian : R.string.english)));
        findViewById(R.id.englishTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage("en-US");
            }
        });
        findViewById(R.id.italianTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage("it-IT");
            }
        });
        findViewById(R.id.aboutTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
    }

    /**
     * Method to save the app language and restart the app
     * @param appLanguage Language tag
     */
    private void chooseLanguage(String appLanguage) {
        // It is saved before the broadcast so that the restart reads the new language.
        BlueWayActivity.dataManager.updateAppLanguage(appLanguage);
        sendBroadcast(new Intent(MainActivity.actionRestart));
        finish();
    }
}
