package com.ixdalio.radiocent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import ru.obnolio.viewcommons.views.wheel.WheelView;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The old skin as the launcher opens it on a first start (skin 0), with the stand-in server. */
public abstract class OldSkinHost extends Host {

    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("radiocent.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty("radiocent.server");
    }

    protected MainActivity start() throws Exception {
        // The system hands a receiver of this sticky broadcast the current network state as it
        // registers (Radiocent.onCreate does); Robolectric keeps no sticky one, so it is sent here.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        bindServices();
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        MainActivity main = next(loader, MainActivity.class);
        layout(main);
        return main;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(android.app.Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    /** Lays the screen out as a 480x800 display would, so lists make their rows. */
    protected void layout(MainActivity main) {
        idle();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The station names the list shows, rows of the station layout only (no header). */
    protected List<String> titles(ListView list, int titleId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(titleId);
            if (title != null) names.add(title.getText().toString());
        }
        return names;
    }

    /** Runs the looper and lays out again until the list shows the names. */
    protected void waitForTitles(MainActivity main, ListView list, int titleId, List<String> expected) throws InterruptedException {
        waitFor("list " + expected, 10000, () -> {
            layout(main);
            return titles(list, titleId).equals(expected);
        });
    }

    protected void clickDrawer(MainActivity main, int text) {
        ListView drawer = find(main, R.id.navigation_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) row.findViewById(R.id.item_text)).getText().toString().equals(main.getString(text))) {
                drawer.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + main.getString(text));
    }

    protected static void tapRowsBelow(WheelView wheel, int rows) {
        float row = wheel.getHeight() / 5f;
        float y = wheel.getHeight() / 2f + rows * row;
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

}
