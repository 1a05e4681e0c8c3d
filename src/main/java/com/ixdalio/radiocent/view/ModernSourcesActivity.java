/*
 * Screen with three tabs (search, favorites and history) switched by toggle buttons in a custom
 * action bar. Each tab is a fragment that replaces the content of sourceFrame. The selected tab
 * index is kept in currentFragment and saved across recreation. While the screen is resumed, a
 * broadcast receiver handles player messages. A play message stores the current source, adds radio
 * stations to history and refreshes the visible list; a stop message refreshes it; error codes
 * become toasts; and RBT content messages show or hide a setup block. A favorite click flips the
 * star icon at once and passes the change to a BookmarkHandler, with this activity as its change
 * listener.
 */
package com.ixdalio.radiocent.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.player.Player;
import com.ixdalio.radiocent.impl.service.BookmarkHandler;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.view.fragment.AbstractModernSourceFragment;
import com.ixdalio.radiocent.view.fragment.FavoriteFragment;
import com.ixdalio.radiocent.view.fragment.ModernHistoryFragment;
import com.ixdalio.radiocent.view.fragment.SearchFragment;
import com.yandex.metrica.YandexMetrica;

import java.util.List;

public class ModernSourcesActivity extends AppCompatActivity
    implements View.OnClickListener, BookmarkHandler.BookmarkChangeListener {

    /**
     * Tab indexes shared by showFragment, onClick and the saved instance state.
     */
    private static final int SEARCH_FRAGMENT = 1;
    private static final int FAVORITE_FRAGMENT = 2;
    private static final int HISTORY_FRAGMENT = 3;
    private static final String PARAM_CURRENT_TAB_INDEX = "current_tab_index";

    private ToggleButton searchButton;
    private ToggleButton favoriteButton;
    private ToggleButton historyButton;

    private IRadioStationManagementService radioMS;
    private IPropertiesManagementService propertiesMS;

    /**
     * Search is the tab shown on a fresh start.
     */
    private int currentFragment = SEARCH_FRAGMENT;

    private View rbtBlock;
    private TextView rbtText;
    private Button setupRBTBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must supply an action bar, because its result is used without a check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_bg));
        
        // Include the ActionBar layout
        View customActionBarView = getLayoutInflater().inflate(R.layout.sources_action_bar_custom_view, null);

        // The tab toggles live in the action bar view, so they are looked up there rather than in
        // the content layout.
        searchButton = (ToggleButton) customActionBarView.findViewById(R.id.searchActionBarBtn);
        searchButton.setOnClickListener(this);

        favoriteButton = (ToggleButton) customActionBarView.findViewById(R.id.favoriteActionBarBtn);
        favoriteButton.setOnClickListener(this);

        historyButton = (ToggleButton) customActionBarView.findViewById(R.id.historyActionBarBtn);
        historyButton.setOnClickListener(this);

        actionBar.setCustomView(customActionBarView);

        // The services are set before any fragment is shown or the receiver runs.
        init();

        setContentView(R.layout.modern_sources_layout);
        // After recreation, the saved tab replaces the default.
        if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getInt(PARAM_CURRENT_TAB_INDEX, 0);
        }
        showFragment(currentFragment);

        rbtBlock = findViewById(R.id.rbtBlock);
        rbtText = (TextView) findViewById(R.id.rbtText);
        setupRBTBtn = (Button) findViewById(R.id.setupRbtBtn);
        // The RBT views are optional in the layout; the receiver also checks rbtBlock for null
        // before touching them.
        if (setupRBTBtn != null) {
            setupRBTBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the button always hides the block. The order page opens only if
                        // the receiver has tagged the button with content.
                        rbtBlock.setVisibility(View.GONE);
                        RBTContent content = (RBTContent) view.getTag();
                        if (content != null) {
                            String yaParams = "{\"artist\":\"" + content.getArtist() + "\", \"name\":\"" + content.getName() + "\"}";
                            YandexMetrica.reportEvent("rbt_setup", yaParams);
                            // The content id is appended to a fixed order address and opened by
                            // whatever app handles ACTION_VIEW.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://r.interakt.ru/order.php?content_id=" + content.getId() + "&extra=radiocent_mobile&partner=interakt"));
                            startActivity(i);
                        }
                    }
                });
        }
    }

    @Override
    protected void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // currently registered.
            unregisterReceiver(playerBroadcast);
        } catch (IllegalArgumentException e) {
            // It's OK, ignore
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here, since onPause unregisters it.
        IntentFilter playerBroadCastFilter = new IntentFilter("ru.itva.radiocent.lite.MainActivity");
        // Player messages arrive as broadcasts under this action; the message kind is carried in
        // the "action" extra.
        registerReceiver(playerBroadcast, playerBroadCastFilter);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This is the tab index that onCreate reads back after recreation.
        outState.putInt(PARAM_CURRENT_TAB_INDEX, currentFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void bookmarkIsChanged() {
        // The first managed fragment is taken as the visible tab, because each tab replaces the
        // single container.
        Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
        if (currentFragment != null) {
            // Only the search and favorites tabs are refreshed here; the history tab is not.
            if ((currentFragment instanceof SearchFragment || currentFragment instanceof FavoriteFragment)) {
                final AbstractModernSourceFragment sf = (AbstractModernSourceFragment) currentFragment;
                // refreshList runs through runOnUiThread, so the list is touched only on the main
                // thread, whichever thread calls this method.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sf.refreshList();
                    }
                });
            }
        }
    }

    private void deactivateToggleButtons() {
        searchButton.setChecked(false);
        favoriteButton.setChecked(false);
        historyButton.setChecked(false);
    }

    private void init() {
        FactoryService fs = FactoryService.getInstance(getApplicationContext());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();
    }

    private void refreshCurrentFragment() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Guards against a manager that has no fragments yet.
        if (fragments != null && !fragments.isEmpty()) {
            Fragment currentFragment = fragments.get(0);
            if (currentFragment instanceof AbstractModernSourceFragment) {
                AbstractModernSourceFragment sf = (AbstractModernSourceFragment) currentFragment;
                sf.refreshList();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A ToggleButton flips its checked state before onClick runs. So isChecked true means a
        // tab was just turned on and should be shown, while false means the active tab was tapped
        // again; it is re-checked so one tab stays selected.
        switch (v.getId()) {
            case R.id.searchActionBarBtn:
                if (searchButton.isChecked()) {
                    deactivateToggleButtons();
                    showFragment(SEARCH_FRAGMENT);
                } else {
                    searchButton.setChecked(true);
                }
                break;
            case R.id.favoriteActionBarBtn:
                if (favoriteButton.isChecked()) {
                    deactivateToggleButtons();
                    showFragment(FAVORITE_FRAGMENT);
                } else {
                    favoriteButton.setChecked(true);
                }
                break;
            case R.id.historyActionBarBtn:
                if (historyButton.isChecked()) {
                    deactivateToggleButtons();
                    showFragment(HISTORY_FRAGMENT);
                } else {
                    historyButton.setChecked(true);
                }
                break;

        }
    }

    private void showFragment(int fragmentIndex) {
        // All toggles are cleared and the chosen one is checked again, so only the shown tab
        // appears active.
        deactivateToggleButtons();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        switch (fragmentIndex) {
            case SEARCH_FRAGMENT:
                searchButton.setChecked(true);

                SearchFragment searchFragment = SearchFragment.getInstance(true);

                ft.replace(R.id.sourceFrame, searchFragment);
                break;
            case FAVORITE_FRAGMENT:
                favoriteButton.setChecked(true);

                FavoriteFragment  favoriteFragment = FavoriteFragment.getInstance(true);

                ft.replace(R.id.sourceFrame, favoriteFragment);
                break;
            case HISTORY_FRAGMENT:
                historyButton.setChecked(true);

                ModernHistoryFragment historyFragment = ModernHistoryFragment.getInstance(true);

                ft.replace(R.id.sourceFrame, historyFragment);
            break;
        }
        // commit is asynchronous, so the new fragment may not appear in getFragments until the
        // transaction has run.
        ft.commit();

        // Recorded so that onSaveInstanceState stores the tab now showing.
        currentFragment = fragmentIndex;
    }

    public void onFavoriteClick(View station) {
        // Expects a row view that is tagged with its IRadioStation and contains addBookmarkBtn.
        IRadioStation rs = (IRadioStation) station.getTag();
        if (rs != null) {
            ImageView favoriteImage = (ImageView) station.findViewById(R.id.addBookmarkBtn);
            // The icon is set to the opposite of the current bookmark state before the handler
            // runs: a bookmarked station gets the plain star, any other station the active star.
            if (propertiesMS.getBookmarks().contains(rs)) {
                favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station);
            } else {
                favoriteImage.setImageResource(R.drawable.ic_modern_favorite_station_active);
            }
            // Handle bookmark
            BookmarkHandler bookmarkHandler = new BookmarkHandler(rs, propertiesMS, radioMS, getApplicationContext(), this);
            bookmarkHandler.start();
        }
    }

    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Messages with an empty or missing kind are ignored.
                String action = intent.getStringExtra("action");
                if (!StringUtils.isEmpty(action)) {
                    try {
                        if (action.equals("found_rbt_content")) {
                            // RBT content arrives as a Serializable and played sources as a
                            // Parcelable, both under source_param.
                            RBTContent rbtSong = (RBTContent) intent.getSerializableExtra("source_param");
                            if (rbtSong != null) {
                                if (rbtBlock != null) {
                                    rbtBlock.setVisibility(View.VISIBLE);
                                    rbtText.setText(rbtSong.getArtist() + " - " + rbtSong.getName());
                                    // The content is stored on the setup button so its click
                                    // handler can build the order link.
                                    setupRBTBtn.setTag(rbtSong);
                                }
                            }
                        }
                        // The two RBT checks are separate ifs, while play, stop and error below
                        // form one chain; one action string matches at most one of them.
                        if (action.equals("not_found_rbt_content")) {
                            if (rbtBlock != null) {
                                rbtBlock.setVisibility(View.GONE);
                            }
                        }
                        if (action.equals("play")) {
                            // remember the played source and add stations to history
                            IPlayable currentSource = intent.getParcelableExtra("source_param");
                            if (currentSource != null) {
                                propertiesMS.setCurrentSource(currentSource);
                                if (currentSource instanceof IRadioStation) {
                                    // Only radio stations go into history; any other playable
                                    // source is just remembered as current.
                                    radioMS.addHistory((IRadioStation) currentSource);
                                }
                                // refresh current fragment
                                refreshCurrentFragment();
                            }
                        } else if (action.equals("stop")) {
                            // refresh current fragment
                            refreshCurrentFragment();
                        } else if (action.equals("error")) {
                            int errorCode = intent.getIntExtra("error_code", -1);
                            Toast toast = null;
                            // A code with no case here leaves toast null, so nothing is shown.
                            switch (errorCode) {
                                case Player.ERROR_NETWORK :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.network_error), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD_IS_IMPOSIBLE :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.record_is_imposible), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_NEED_PLAY_RADIO :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.need_start_radio), Toast.LENGTH_SHORT);
                                    break;
                                case Player.ERROR_RECORD :
                                    toast = Toast.makeText(getBaseContext(), getString(R.string.error_save_song), Toast.LENGTH_SHORT);
                                    break;
                            }
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    } catch (NullPointerException np) {
                        // Skip
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate acts like Back.
                onBackPressed();
                break;
        }
        // The event still reaches the superclass after home has been handled.
        return super.onOptionsItemSelected(item);
    }
}
