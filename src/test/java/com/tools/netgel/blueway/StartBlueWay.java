/*
 * Starts BlueWay from its launcher intent under Robolectric, prints the probability text and the
 * three texts of each tab, then draws the whole window into a PNG. NATIVE graphics mode makes
 * drawing produce real pixels, so the picture shows the screen and is not blank.
 */
package com.tools.netgel.blueway;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: starts BlueWay from its launcher intent under Robolectric, prints the texts of the
 * main screen and writes a picture of it to target/blueway-main.png.
 * Run with: mvn test -Dtest=StartBlueWay
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBlueWay {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.start();
        System.out.println("Main screen: " + text(activity.findViewById(R.id.probabilityTextView)));
        // tabText selects each tab in turn, so every fragment is created before its texts are
        // printed.
        for (String tag : new String[]{"Vehicle", "Still", "Walking", "Running", "Bicycle"}) {
            System.out.println("Tab " + tag + ": " + MainActivityTest.tabText(activity, tag, R.id.onOffTextView)
                    + ", " + MainActivityTest.tabText(activity, tag, R.id.bluetoothTextView)
                    + ", " + MainActivityTest.tabText(activity, tag, R.id.probabilityTextView));
        }
        System.out.println("Service started: " + shadowOf(activity).getNextStartedService().getComponent());
        // Selects the Vehicle tab again so the picture shows it and not the last printed tab.
        MainActivityTest.tabText(activity, "Vehicle", R.id.onOffTextView);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size the window got during setup.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which for a Maven run is the project root
        // where target exists.
        try (FileOutputStream out = new FileOutputStream("target/blueway-main.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/blueway-main.png");
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
