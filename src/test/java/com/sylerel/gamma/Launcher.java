/*
 * Runs the app end to end in one test. It starts StandInServer, points the application at it and
 * binds XMPPService. It then builds the activity named by the launch intent and, in turn, each
 * activity that the previous screen starts, waiting two seconds per screen. When no further
 * activity is started, it prints the visible text of the last screen and renders that screen's
 * decor view into a PNG. The server is closed by try-with-resources whether the test ends or
 * fails.
 */
package com.sylerel.gamma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: the stand-in servers, then the launcher activity from the manifest under
 * Robolectric, following the screens it opens; prints what the screen shows and saves a
 * screenshot to target/screen.png. Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        try (StandInServer server = new StandInServer()) {
            server.configure(RuntimeEnvironment.getApplication());
            Host.bindService();
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = null;
            // The loop ends when a screen starts no activity, or starts one whose intent has no
            // component; the last screen built is the one reported.
            while (intent != null && intent.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the activity through its start-up lifecycle, and passing the intent
                // lets the screen read the extras it was started with.
                screen = Robolectric.buildActivity(type, intent).setup().get();
                StandInServer.await(() -> false, 2000);
                // getNextStartedActivity pops the oldest recorded start, so each pass follows one
                // started activity.
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
            // drawing into it real.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target directory must already
            // exist for the stream to open.
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screen.png");
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        // Recursion goes depth first in child order, so text prints in view-tree order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
