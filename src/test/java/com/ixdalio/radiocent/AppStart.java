/*
 * Starts a local StandInServer, puts its URL in the radiocent.server system property, then
 * launches LoaderActivity with the package's launch intent and builds whichever activity it
 * starts. The Host helpers drive this: bindServices wires the bound services, and waitFor and idle
 * run the main looper and deliver started-service intents. After letting the screen settle, the
 * test renders its window to target/start.png and prints every visible text on it.
 */
package com.ixdalio.radiocent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdalio.radiocent.view.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): the stand-in server, then the app from its
 * launcher, as far as the main screen it opens; a picture of that screen and the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart extends Host {

    @Test
    public void start() throws Exception {
        // The property is set before any activity is built, and the finally block clears it along
        // with stopping the server, so later tests in the same JVM start without it.
        StandInServer server = StandInServer.start();
        System.setProperty("radiocent.server", server.url());
        try {
            // The package manager's launch intent for this package, so the test enters through the
            // same activity and intent a launcher would use.
            Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Registered before the loader is set up, so bindService calls made during its
            // creation reach the PlayerService and BillingService instances Host creates.
            bindServices();
            Activity loader = Robolectric.buildActivity(LoaderActivity.class, launcher).setup().get();
            // peekNextStartedActivity leaves the intent queued, so the next line can still take
            // it; waitFor fails after 20000 ms.
            waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
            Intent next = shadowOf(loader).getNextStartedActivity();
            System.out.println("launcher opened: " + next.getComponent().getClassName());
            // The class is loaded by the name in the intent, so whichever screen the loader chose
            // is built and resumed with that same intent.
            Activity main = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // 20 rounds of idle plus 100 ms sleep give about 2 seconds for background work to post
            // its results before the screen is drawn.
            for (int i = 0; i < 20; i++) {
                idle();
                Thread.sleep(100);
            }
            View root = main.getWindow().getDecorView();
            // Exact 480x800 specs and layout match the bitmap's size, so the drawing fills the
            // whole image.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Relative to the working directory; if target does not exist, FileOutputStream
            // throws.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            server.stop();
            System.clearProperty("radiocent.server");
        }
    }

    /**
     * Depth first; a view that is not VISIBLE is skipped together with all its children, and
     * Buttons, being TextViews, print their labels too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
