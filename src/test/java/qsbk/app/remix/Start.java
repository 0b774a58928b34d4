/*
 * Drives the app from a launcher intent through SplashActivity to whatever activity it starts
 * next, prints that activity's class name and visible texts, and saves a PNG of its window.
 * AppTests.await polls until the splash has queued its next activity, AppTests.next builds that
 * activity, and AppTests.settle lets pending work finish. Drawing must come after settle, because
 * the decor view's width and height come from layout, and Bitmap.createBitmap throws on a zero
 * size.
 */
package qsbk.app.remix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import qsbk.app.remix.ui.SplashActivity;

/**
 * The start: runs the real app from its launcher against the stand-in server (see AppRunner), follows the
 * splash screen to where it sends the user, and prints that screen with its visible texts; the screenshot goes
 * to target/start.png. Run it with the README's start command.
 */
@RunWith(AppRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs the activity through create, start and resume, so the splash begins its own
        // timing and loading here.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        AppTests.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity shown = AppTests.next(splash);
        AppTests.settle();

        System.out.println("Shown: " + shown.getClass().getName());
        for (String text : AppTests.texts(shown)) {
            System.out.println("  " + text);
        }
        View root = shown.getWindow().getDecorView();
        // opaque, as a phone's screen shows it: black behind the window, the window's background behind the views
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        root.draw(canvas);
        // Marks the bitmap opaque, matching the black fill, so the PNG carries no transparent
        // pixels.
        bitmap.setHasAlpha(false);
        File file = new File("target/start.png");
        // FileOutputStream fails if the target directory does not exist, because the path is
        // relative to the working directory.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
