/*
 * Robolectric tests drive the old-skin MainActivity through its station list, tabs, filter panel,
 * drawer and menu. They check both the views and the values kept by the properties service that
 * FactoryService.getInstance(app()) returns. Most tests open the screen with start() from
 * OldSkinHost and first wait until the list shows every title in ALL, so later steps act on a
 * loaded list. Filter checks open the panel from the menu, pick a row in the country or genre list
 * and compare the narrowed titles. The last test builds the screen through LoaderActivity instead,
 * so it can destroy the screen and watch the CountLoader threads end.
 */
package com.ixdalio.radiocent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ixdalio.radiocent.impl.player.PlayerService;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.view.LoaderActivity;
import com.ixdalio.radiocent.view.MainActivity;
import com.ixdalio.radiocent.view.ModernMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class OldSkinScreenTest extends OldSkinHost {

    /**
     * Titles the unfiltered station list must show; the tests wait for them before filtering and
     * again after Show all resets the filters.
     */
    private static final List<String> ALL = List.of("Radio One", "Rock Wave", "Jazz Cafe", "News Hour", "Euro Hits", "Nuit Jazz");

    @Test
    public void mainScreenListsTheShippedStationsAndTheTabsTurnThePages() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);

        TabWidget tabs = find(main, android.R.id.tabs);
        // Three tabs, and the first ends at or before the point where the second begins, so the
        // tabs sit side by side rather than overlapping.
        assertEquals(3, tabs.getTabCount());
        assertTrue(tabs.getChildTabViewAt(0).getRight() <= tabs.getChildTabViewAt(1).getLeft());
        // Tapping the third tab (index 2) must move the pager to page 2 and also store 2 as the
        // current tab in the properties service.
        tabs.getChildTabViewAt(2).performClick();
        idle();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(2, FactoryService.getInstance(app()).getPropertiesMS().getCurrentTab());
    }

    @Test
    public void filtersNarrowTheListAndShowAllResetsThem() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);

        // The menu item shows the filter panel, whose buttons open the country and genre lists
        // used below.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.filters_menu_item));
        View filter = find(main, R.id.filter);
        assertEquals(View.VISIBLE, filter.getVisibility());
        TextView countriesBtn = find(main, R.id.all_countries_btn);
        countriesBtn.performClick();
        ListView countries = find(main, R.id.all_countries_list);
        assertEquals(View.VISIBLE, countries.getVisibility());
        // rows: name and the count of stations the CountLoader fetched
        waitFor("country counts", 10000, () -> {
            // The screen is laid out on every poll so that rows for newly loaded data become child
            // views, because row() only looks at child views.
            layout(main);
            // rowText gives "" while the Germany row is absent, so the check keeps failing and
            // polling instead of throwing.
            return rowText(countries, "Germany", R.id.count).equals("2");
        });
        // performItemClick needs the adapter position, which getPositionForView maps from the row
        // view that row() found.
        countries.performItemClick(row(countries, "Germany"), countries.getPositionForView(row(countries, "Germany")), 0);
        waitForTitles(main, radio, R.id.title, List.of("Rock Wave", "Euro Hits"));
        // The country button then carries the chosen name in place of its default label.
        assertEquals("Germany", countriesBtn.getText().toString());

        ((TextView) main.findViewById(R.id.all_genres_btn)).performClick();
        ListView genres = find(main, R.id.all_genres_list);
        waitFor("genre rows", 10000, () -> {
            layout(main);
            return row(genres, "Pop") != null;
        });
        // Pop applies on top of Germany: of the two German stations only Euro Hits stays, so the
        // two filters combine.
        genres.performItemClick(row(genres, "Pop"), genres.getPositionForView(row(genres, "Pop")), 0);
        waitForTitles(main, radio, R.id.title, List.of("Euro Hits"));

        // a name search drops the country and genre (kept aside) and searches by name
        ((EditText) main.findViewById(R.id.search_text)).setText("jazz");
        main.findViewById(R.id.search_by_name_btn).performClick();
        // The lowercase "jazz" still finds "Jazz Cafe" and "Nuit Jazz", neither of which is in the
        // German list, so the search ignores case and the filters held aside.
        waitForTitles(main, radio, R.id.title, List.of("Jazz Cafe", "Nuit Jazz"));
        // an empty name brings the kept filters back
        main.findViewById(R.id.remove_btn).performClick();
        waitForTitles(main, radio, R.id.title, List.of("Euro Hits"));

        // Show all is located by its label inside the filter panel, since byText needs only the
        // text.
        byText(main.findViewById(R.id.filter), main.getString(R.string.filter_show_all)).performClick();
        waitForTitles(main, radio, R.id.title, ALL);
        IPropertiesManagementService props = FactoryService.getInstance(app()).getPropertiesMS();
        // Both are -1 after Show all. The getters return boxed values, which the int casts unbox
        // for the numeric assertEquals.
        assertEquals(-1, (int) props.getCurrentCountry());
        assertEquals(-1, (int) props.getCurrentGenre());
    }

    @Test
    public void randomStationNarrowsTheListToItAndPlaysIt() throws Exception {
        MainActivity main = start();
        ListView radio = find(main, R.id.radio_list);
        waitForTitles(main, radio, R.id.title, ALL);
        // The drawer entry chooses one station, and the check passes once exactly one title
        // remains, whichever it is.
        clickDrawer(main, R.string.random_station);
        waitFor("a single station", 10000, () -> {
            layout(main);
            return titles(radio, R.id.title).size() == 1;
        });
        String name = titles(radio, R.id.title).get(0);
        // The pick is shown as a name search: the filter panel is open and its search box holds
        // the station's name.
        assertEquals(View.VISIBLE, main.findViewById(R.id.filter).getVisibility());
        assertEquals(name, ((EditText) main.findViewById(R.id.search_text)).getText().toString());
        IPropertiesManagementService props = FactoryService.getInstance(app()).getPropertiesMS();
        // Waits up to 15 s for the play toggle to be checked and for the properties service to
        // report the picked station as the current source.
        waitFor("the station playing", 15000, () -> ((android.widget.ToggleButton) find(main, R.id.play_btn)).isChecked()
                && props.getCurrentSource() != null && name.equals(props.getCurrentSource().getName()));
    }

    @Test
    public void addStationOpensTheCataloguePageAndExitStopsThePlayer() throws Exception {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.add_station));
        // getNextStartedActivity removes the intent it returns, so the check after the drawer tap
        // reads the drawer's intent, not this one.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(MainActivity.ADD_STATION_URL, view.getDataString());

        clickDrawer(main, R.string.add_own_radiostation);
        assertEquals(MainActivity.ADD_STATION_URL, shadowOf(main).getNextStartedActivity().getDataString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.exit));
        // Exit asks PlayerService to stop through a started-service intent whose "action" extra is
        // "stop_service", and then finishes the screen.
        Intent stop = shadowOf(app()).peekNextStartedService();
        assertEquals(PlayerService.class.getName(), stop.getComponent().getClassName());
        assertEquals("stop_service", stop.getStringExtra("action"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void newDesignOpensTheModernScreenAndKeepsIt() throws Exception {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.new_design));
        // next() expects ModernMainActivity as the next started activity, and the old screen then
        // finishes.
        next(main, ModernMainActivity.class);
        assertTrue(main.isFinishing());
        // getInt returns the default 0 when "current_skin" was never written, so a 1 shows the
        // switch was saved.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("current_skin", 0));
    }

    /**
     * Depth-first search, starting with view itself, for the first TextView whose text equals text
     * exactly. Children are visited in index order, and null means no match.
     */
    private static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Closing the screen ends the threads that fetched the filter lists' station counts. */
    @Test
    public void closingTheScreenEndsItsCountThreads() throws Exception {
        // The snapshot is taken first so that FiltersLoader threads left over from earlier tests
        // are removed below and not counted.
        List<Thread> before = countThreads();
        bindServices();
        // The screen is built from LoaderActivity rather than start() so the test holds the
        // ActivityController it needs to destroy the screen.
        LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        waitFor("the main screen", 20000, () -> shadowOf(loader).peekNextStartedActivity() != null);
        // The loader's intent is passed on so MainActivity gets whatever extras the loader set.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, shadowOf(loader).getNextStartedActivity()).setup();
        MainActivity main = screen.get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.filters_menu_item));
        ((TextView) find(main, R.id.all_countries_btn)).performClick();
        ListView countries = find(main, R.id.all_countries_list);
        waitFor("country counts", 10000, () -> {
            layout(main);
            return rowText(countries, "Germany", R.id.count).equals("2");
        });
        List<Thread> mine = countThreads();
        mine.removeAll(before);
        // Without at least one new thread, the noneMatch check below would pass on an empty list
        // and prove nothing.
        assertFalse(mine.isEmpty());
        // Full teardown through pause, stop and destroy, after which every thread in mine must end
        // within 5 s.
        screen.pause().stop().destroy();
        waitFor("the count threads to end", 5000, () -> mine.stream().noneMatch(Thread::isAlive));
    }

    /**
     * Thread.getAllStackTraces lists live threads only; they are picked out by the class-name
     * suffix of the nested CountLoader$FiltersLoader class.
     */
    private static List<Thread> countThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("CountLoader$FiltersLoader")).collect(Collectors.toList());
    }

    /**
     * Scans only the list's current child views, not its adapter, so a row not yet laid out or
     * scrolled away gives null. Matching is on the exact text of R.id.name.
     */
    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (t != null && t.getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Returns the text of the view with the given id in the named row, or "" when the row is
     * absent. That view is assumed to be a TextView.
     */
    private static String rowText(ListView list, String name, int id) {
        View row = row(list, name);
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }
}
