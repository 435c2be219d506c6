/*
 * Tests the Settings screen reached from the main screen's drawer. Picking Italian finishes
 * Settings at once and the main screen after the looper runs, and queues a restart intent; a main
 * screen built from that intent must show Italian texts, and its Settings must name Italian as the
 * language. The About entry must show the version and a build date.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Opens Settings from the drawer of a main screen. */
    private static SettingsActivity openSettings(MainActivity activity) {
        // The click only queues an intent, which is taken from the shadow and used to build
        // SettingsActivity by hand.
        activity.findViewById(R.id.settingsLinearLayout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingItalianRestartsTheAppInItalian() {
        MainActivity activity = MainActivityTest.start();
        SettingsActivity settings = openSettings(activity);
        assertEquals("Language: English", text(settings, R.id.languageTextView));
        settings.findViewById(R.id.italianTextView).performClick();
        assertTrue(settings.isFinishing());
        // Settings is already finishing, but the main screen finishes only after the looper runs,
        // so work posted to the main thread sits between the two.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // Built from the restart intent, the new screen picks up the stored language, and its
        // Settings confirms the choice was kept.
        MainActivity italian = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("Probabilità", text(italian, R.id.probabilityTextView));
        assertEquals("Impostazioni", text(italian, R.id.settingsTextView));
        assertEquals("Veicolo servizio disattivo", MainActivityTest.tabText(italian, "Vehicle", R.id.onOffTextView));
        assertEquals("Lingua: Italiano", text(openSettings(italian), R.id.languageTextView));
    }

    @Test
    public void aboutFromSettingsShowsVersionAndBuildDate() {
        SettingsActivity settings = openSettings(MainActivityTest.start());
        settings.findViewById(R.id.aboutTextView).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("Version 3.1.1.0", text(about, R.id.textViewVersion));
        // The build text must name one of two days of the same month, and the text itself is the
        // failure message.
        assertTrue(text(about, R.id.textViewBuild), text(about, R.id.textViewBuild).matches("Build [67] January 2018"));
    }
}
