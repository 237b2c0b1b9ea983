/*
 * Runs LoginActivity under Robolectric while a BoardServerStandIn is open, then prints every
 * visible text on the screen and saves the whole window as a PNG. Both resources stay open until
 * the screen has been printed and drawn.
 */
package com.lornebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lornebex.android.host.BoardServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the app in its host. With the board server's stand-in running, Robolectric creates
 * LornebexApplication and launches the launcher activity; the texts on its screen are printed and the window is
 * drawn to target/screenshots/start.png (360x640dp at xxhdpi).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Try-with-resources closes in reverse order, so the activity controller is closed before
        // the server.
        try (BoardServerStandIn server = new BoardServerStandIn();
             ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            // Runs the work queued on the main looper, so texts set by posted tasks are in place
            // before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            View decor = controller.get().getWindow().getDecorView();
            System.out.println("Screen of " + controller.get().getClass().getSimpleName() + ":");
            printTexts(decor);
            // 1080 by 1920 pixels is the configured 360 by 640 dp at xxhdpi's factor of 3. EXACTLY
            // forces that size whatever the views ask for.
            decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The screenshots.dir system property overrides the default folder. The false that
            // mkdirs returns when the folder already exists is ignored.
            File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
            dir.mkdirs();
            File png = new File(dir, "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window drawn to " + png.getAbsolutePath());
        }
    }

    /**
     * Walks the tree depth-first. A view that isn't VISIBLE hides its whole subtree. A TextView,
     * buttons and edit fields included, prints its text, or its hint in brackets when the text is
     * empty, so an empty field with no hint prints [null].
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
