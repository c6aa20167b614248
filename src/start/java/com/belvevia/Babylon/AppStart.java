/*
 * Runs one JUnit method through JUnitCore from main, so Robolectric sets up its Android
 * environment and the app can be launched off a device. The start method prepares Host, builds
 * MainActivity through its full setup and lets queued work run. It then walks the window's view
 * tree to print the visible texts and draws the decor view into a PNG. The process exits with 0 on
 * success and 1 on any failure.
 */
package com.belvevia.Babylon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvevia.Babylon.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the stand-in back end, then the app as a phone's launcher would under
 * Robolectric, prints the texts of the first screen and writes a screenshot. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.prepare();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty passes of draining the main looper, each followed by a 20 ms sleep, give about one
        // second of real time for background threads to post their results before the screen is
        // read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("First screen shows:");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path comes from the screenshot system property and defaults to start.png in the
        // working directory.
        File file = new File(System.getProperty("screenshot", "start.png")).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file);
        Host.sServer.stop();
    }

    private static void printTexts(View view) {
        // A view with zero alpha or no visible area on screen is skipped along with all of its
        // children.
        if (view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
