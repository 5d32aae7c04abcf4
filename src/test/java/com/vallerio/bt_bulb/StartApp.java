/*
 * Launches the manifest's launcher activity with Bluetooth ready and a BLE lamp advertising. It
 * waits until the lamp sees a connection attempt, then lets the main looper run a while longer. It
 * prints every visible non-empty text on the screen and saves a PNG of it under target.
 */
package com.vallerio.bt_bulb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

import stubs.BleBulbStub;

/**
 * The start command's host part, not a test (mvn -q test -Dtest=StartApp): with the stub server
 * and a BLE lamp nearby, it launches the manifest's launcher activity under Robolectric, lets the
 * main looper run, prints the screen's visible texts and writes target/start-screen.png.
 */
@Config(qualifiers = "w411dp-h731dp")
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        // Done before launch, so the first screen can scan at once.
        bluetoothReady();
        BleBulbStub lamp = new BleBulbStub("C4:BE:84:00:00:01");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent, so the test follows whichever activity
        // the manifest names.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        scanning();
        // Advertising starts only after a scan callback is registered, so the scan can see the
        // lamp.
        lamp.advertise();
        // Waits until the app has tried to connect to the lamp.
        waitUntil(() -> lamp.attempts > 0);
        // Fifty idle rounds of at least 10 ms each give the app at least half a second of real
        // time to settle.
        for (int i = 0; i < 50; i++) {
            waitUntil(() -> true);
            Thread.sleep(10);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, which the qualifiers set to 411 by 731
        // dp.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
