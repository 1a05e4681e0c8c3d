/*
 * Supplies the three pages of the main view pager (radio, bookmarks and history) and keeps a
 * reference to each page's fragment so other code can ask it to refresh or reload. References are
 * filled from fragments the FragmentManager already holds when the adapter is built, and replaced
 * whenever getItem creates a page. Each refresh or reload method does nothing while its fragment
 * reference is null.
 */
package com.ixdalio.radiocent.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.ixdalio.radiocent.view.fragment.AbstractSourceFragment;
import com.ixdalio.radiocent.view.fragment.BookmarksFragment;
import com.ixdalio.radiocent.view.fragment.HistoryFragment;
import com.ixdalio.radiocent.view.fragment.RadioFragment;
import com.ixdalio.radiocent.view.fragment.SongsFragment;

import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {

    private static final int RADIO_FARGMENT_INDEX = 0;
    private static final int BOOKMARKS_FARGMENT_INDEX = 1;
    private static final int HISTORY_FRAGMENT_INDEX = 2;
    private static final int SONGS_FARGMENT_INDEX = 2;

    private RadioFragment radioFragment;
    private BookmarksFragment bookmarksFragment;
    private HistoryFragment historyFragment;
    private SongsFragment songsFragment;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        // After the activity is recreated, FragmentStatePagerAdapter restores saved pages without
        // calling getItem, so without this scan the references would stay null for those restored
        // pages.
        List<Fragment> fragments = fm.getFragments();
        if(fragments != null && !fragments.isEmpty()) {
            printDebug("fragments count: " + fragments.size());
            for(Fragment f : fragments) {
                if(f instanceof RadioFragment) {
                    radioFragment = (RadioFragment) f;
                } else if(f instanceof BookmarksFragment) {
                    bookmarksFragment = (BookmarksFragment) f;
                } else if(f instanceof SongsFragment) {
                    songsFragment = (SongsFragment) f;
                } else if(f instanceof HistoryFragment) {
                    historyFragment = (HistoryFragment) f;
                }
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        AbstractSourceFragment item;
        // Position 0 gives radio, 1 gives bookmarks, and any other position gives history; each
        // call stores the new fragment in its field.
        switch (position) {
            case RADIO_FARGMENT_INDEX:
                radioFragment = RadioFragment.getInstanse();
                item = radioFragment;
                break;
            case BOOKMARKS_FARGMENT_INDEX:
                bookmarksFragment = BookmarksFragment.getInstanse();
                item = bookmarksFragment;
                break;
            default:
                historyFragment = HistoryFragment.getInstance();
                item = historyFragment;
                break;
        }

        return item;
    }

    @Override
    public int getCount() {
        // Three pages, matching positions 0 to 2 in getItem.
        return 3;
    }

    /**
     * Each of these methods forwards to its fragment and does nothing until that fragment exists.
     */
    public void refreshBookmarkList() {
        if(bookmarksFragment != null) {
            bookmarksFragment.refresh();
        }
    }

    public void refreshHistoryList() {
        if(historyFragment != null) {
            historyFragment.refresh();
        }
    }

    public void refreshRadioList() {
        if(radioFragment != null) {
            radioFragment.refresh();
        }
    }

    public void reloadBookmarkListData() {
        if(bookmarksFragment != null) {
            bookmarksFragment.reloadListData();
        }
    }

    public void reloadHistoryListData() {
        if(historyFragment != null) {
            historyFragment.reloadListData();
        }
    }

    public void reloadRadioListData() {
        if(radioFragment != null) {
            radioFragment.reloadListData();
        }
    }

    /**
     * Forwards a scroll position to the radio page, but only if that page exists.
     */
    public void setRadioListVisiblePosition(int position) {
        if(radioFragment != null) {
            radioFragment.setRadioListVisiblePosition(position);
        }
    }

    private void printDebug(Object obj) {
    }
}
