/*
 * Robolectric tests of the main screen, plus the static helpers start, drawn, tabText and tabView
 * that the other test classes share. The tests cover the default texts and started service,
 * receiver cleanup after a restart broadcast, the drawer, double back to exit, editing and saving
 * an activity rule, and the log line written when the service fails to request activity updates.
 * The stored state of one start is read by the next start, which is how persistence is checked.
 */
package com.tools.netgel.blueway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts MainActivity from the launcher intent, as Android does. */
    static MainActivity start() {
        // Resolves the launcher intent from the manifest, so the assertion below fails if
        // MainActivity is not the launch entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tools.netgel.blueway");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the create, start and resume steps; the idle then runs posted work so the tab
        // fragments exist before a test reads them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts a view draws. */
    static String drawn(View view) {
        // The 400 × 400 bitmap only gives the view a surface; the shadow canvas records each
        // drawText call. Every text is followed by '|', so "0|%|Unknown|" means three separate
        // texts were drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        }
        return texts.toString();
    }

    /** The text of a view of the fragment of a tab. */
    static String tabText(MainActivity activity, String tag, int id) {
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(R.id.tabHost);
        // Selecting the tab creates its fragment if needed, and the idle runs the fragment
        // transaction before the view is looked up.
        tabHost.setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) tabView(activity, tag, id)).getText().toString();
    }

    /** A view of the fragment of a tab that is already created. */
    static View tabView(MainActivity activity, String tag, int id) {
        // Does not switch tabs, so findFragmentByTag returns null for a tab not yet shown and the
        // call chain fails; tabText switches first.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id);
    }

    @Test
    public void startShowsMainScreenWithDefaults() {
        MainActivity activity = start();
        assertEquals(activity.getResources().getColor(R.color.dark_dark_blue), activity.getWindow().getStatusBarColor());
        String bar = drawn(activity.findViewById(R.id.mainProgressBar));
        assertEquals("0|%|Unknown|", bar);
        FragmentTabHost tabHost = (FragmentTabHost) activity.findViewById(R.id.tabHost);
        // Each of the five tab tags must carry an icon on its indicator.
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            assertNotNull(tag, shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getIndicatorIcon());
        }
        assertEquals("Vehicle service disabled", tabText(activity, "Vehicle", R.id.onOffTextView));
        assertEquals("Enable Bluetooth", tabText(activity, "Vehicle", R.id.bluetoothTextView));
        assertEquals("70%", tabText(activity, "Vehicle", R.id.probabilityTextView));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlueWay/Log").isDirectory());
        // Takes the first queued service intent, which must be BlueWayService with the boolean
        // extra "call" set to true.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BlueWayService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("call", false));
    }

    @Test
    public void restartedMainScreenLeavesNoReceiversBehind() {
        // Built without the launcher intent; the restart broadcast must finish the screen, and
        // after destroy no receiver may remain for either refresh action.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().sendBroadcast(new Intent(MainActivity.actionRestart));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(application.getReceiversForIntent(new Intent(MainActivity.actionRefresh)).isEmpty());
        assertTrue(application.getReceiversForIntent(new Intent(ActivityFragment.refreshAction)).isEmpty());
    }

    @Test
    public void menuButtonOpensDrawerWithSettingsAndHelp() {
        MainActivity activity = start();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        activity.findViewById(R.id.menuImageView).performClick();
        // The screen draws its frames while the drawer slides in
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawn(activity.getWindow().getDecorView());
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.settingsTextView)).getText().toString());
        assertEquals("Help", ((TextView) activity.findViewById(R.id.helpTextView)).getText().toString());
    }

    @Test
    public void secondBackWithinFourSecondsFinishes() throws Exception {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A 300 ms gap of real time keeps the second press well inside the four seconds named in
        // the test.
        Thread.sleep(300);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void activityRuleIsChangedSavedAndShownAgain() {
        MainActivity activity = start();
        assertEquals("Still service disabled", tabText(activity, "Still", R.id.onOffTextView));
        tabView(activity, "Still", R.id.onOffImageView).performClick();
        assertEquals("Still service enabled", tabText(activity, "Still", R.id.onOffTextView));
        // Bluetooth action cycles through the five states
        String[] details = {"Leave Bluetooth enabled", "Disable Bluetooth after a minute if no device is connected",
                "Only when no device is connected", "Even when a device is connected"};
        // Four clicks show four detail texts; the fifth click returns to "Enable Bluetooth" with
        // the details hidden, and the sixth lands on "Leave Bluetooth enabled" again, the value
        // checked after the restart.
        for (String detail : details) {
            tabView(activity, "Still", R.id.bluetoothImageView).performClick();
            assertEquals(detail, tabText(activity, "Still", R.id.bluetoothDetailsTextView));
        }
        tabView(activity, "Still", R.id.bluetoothImageView).performClick();
        assertEquals("Enable Bluetooth", tabText(activity, "Still", R.id.bluetoothTextView));
        assertEquals(View.INVISIBLE, tabView(activity, "Still", R.id.bluetoothDetailsTextView).getVisibility());
        tabView(activity, "Still", R.id.bluetoothImageView).performClick();
        // Probability from the seek bar
        SeekBar seekBar = (SeekBar) tabView(activity, "Still", R.id.probabilitySeekBar);
        // Progress 20 is expected to show as 50%. The rule reads the bar only in
        // onStopTrackingTouch, so setProgress alone changes nothing and the listener is called by
        // hand.
        seekBar.setProgress(20);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("50%", tabText(activity, "Still", R.id.probabilityTextView));

        // A fresh start must show the saved Still rule while the untouched Vehicle rule keeps its
        // default.
        MainActivity again = start();
        assertEquals("Still service enabled", tabText(again, "Still", R.id.onOffTextView));
        assertEquals("Leave Bluetooth enabled", tabText(again, "Still", R.id.bluetoothDetailsTextView));
        assertEquals("50%", tabText(again, "Still", R.id.probabilityTextView));
        assertEquals("Vehicle service disabled", tabText(again, "Vehicle", R.id.onOffTextView));
    }

    @Test
    public void failedActivityRequestIsLoggedWithTimestamp() throws Exception {
        Intent service = shadowOf(start()).getNextStartedService();
        // Starts the service with the main screen's intent, flags 0 and start id 1; under
        // Robolectric the activity update request fails and the failure is logged.
        Robolectric.buildService(BlueWayService.class, service).create().startCommand(0, 1);
        File log = new File(Environment.getExternalStorageDirectory(), "BlueWay/Log/BlueWay.log");
        // Waits up to 100 × 50 ms, five seconds, for the log file to appear.
        for (int i = 0; i < 100 && !log.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The pattern requires the file to start with a date, a time to the second, the service
        // method name and a message, and to end with a newline; (?s) lets the message run over
        // several lines.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d BlueWayService\\.requestActivityUpdates: .+\n"));
    }
}
