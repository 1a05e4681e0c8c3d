/*
 * Shows an untitled dialog with the current source, its track and its bitrate, with stop/play and
 * bookmark buttons. onCreate takes the services from FactoryService. onCreateView builds the views
 * and fills them from the stored current source. While the dialog is resumed, a broadcast receiver
 * keeps the views in step with the player service. The playing flag sets the play button's icon
 * and decides whether a tap stops or restarts playback.
 */
package com.ixdalio.radiocent.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdalio.radiocent.R;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.player.PlayerUtils;
import com.ixdalio.radiocent.impl.service.BookmarkHandler;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.ConnectionParamsHolder;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.impl.utils.TypeFaceUtils;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

/**
 * The station now playing, opened after a station tap where the main player bar is not on screen:
 * name, current track and bitrate from the player service's broadcasts, with stop/play and bookmark.
 */
public class CurrentNetSourceFragment extends DialogFragment {

    private IPropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;

    private TextView sourceTV;
    private TextView songTV;
    private TextView bitrateTV;
    private ImageButton playBtn;
    private ImageButton favoriteBtn;
    /**
     * Starts true, so a new dialog shows the stop button until a broadcast says otherwise. The
     * flag is not saved, so a recreated fragment starts true again.
     */
    private boolean playing = true;

    public static CurrentNetSourceFragment getInstance() {
        CurrentNetSourceFragment fragment = new CurrentNetSourceFragment();
        // A theme of 0 keeps the default dialog theme and only drops the title.
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, which reads propertiesMS at once.
        FactoryService fs = FactoryService.getInstance(getActivity());
        propertiesMS = fs.getPropertiesMS();
        radioMS = fs.getRadioStationMS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.current_net_source_layout, container, false);
        sourceTV = (TextView) view.findViewById(R.id.currentSourceTitle);
        TypeFaceUtils.setBoldType(sourceTV, getActivity().getAssets());
        songTV = (TextView) view.findViewById(R.id.currentSongTitle);
        TypeFaceUtils.setNormalType(songTV, getActivity().getAssets());
        bitrateTV = (TextView) view.findViewById(R.id.bitrateValue);
        TypeFaceUtils.setNormalType(bitrateTV, getActivity().getAssets());

        playBtn = (ImageButton) view.findViewById(R.id.playBtn);
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap flips the local flag at once instead of waiting for the service. A later
                // "play" or "stop" broadcast brings it back in line. With no stored current
                // source, a tap while stopped does nothing.
                if (playing) {
                    PlayerUtils.stopPlayer(getActivity());
                    setPlaying(false);
                } else if (propertiesMS.getCurrentSource() != null) {
                    PlayerUtils.playSource(propertiesMS.getCurrentSource(), getActivity());
                    setPlaying(true);
                }
            }
        });
        favoriteBtn = (ImageButton) view.findViewById(R.id.favoriteBtn);
        favoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IPlayable source = propertiesMS.getCurrentSource();
                if (!(source instanceof IRadioStation)) {
                    return;
                }
                // The icon and toast show the new state before BookmarkHandler does the add or
                // remove. Which branch runs depends on whether the bookmark list held the station
                // at the moment of the tap.
                if (propertiesMS.getBookmarks().contains(source)) {
                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_off);
                    Toast.makeText(getActivity(), R.string.remove_bookmark_done, Toast.LENGTH_SHORT).show();
                } else {
                    favoriteBtn.setImageResource(R.drawable.ic_modern_like_on);
                    Toast.makeText(getActivity(), R.string.add_bookmark_done, Toast.LENGTH_SHORT).show();
                }
                // The hosting activity refreshes its station list when it listens for bookmark changes.
                BookmarkHandler.BookmarkChangeListener listener = getActivity() instanceof BookmarkHandler.BookmarkChangeListener
                        ? (BookmarkHandler.BookmarkChangeListener) getActivity() : null;
                // The listener is null when the activity does not implement
                // BookmarkChangeListener, and then no list refresh is requested.
                new BookmarkHandler((IRadioStation) source, propertiesMS, radioMS, getActivity().getApplicationContext(), listener).start();
            }
        });

        // Needs playBtn to exist, so it can only run after findViewById.
        setPlaying(playing);
        if (propertiesMS.getCurrentSource() != null) {
            // meta is null here, so the track line stays blank until a broadcast carries
            // meta_info.
            showSource(propertiesMS.getCurrentSource(), null);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so the receiver touches the views only
        // while they are showing. Every register must be matched by an unregister.
        getActivity().registerReceiver(playerBroadcast, new IntentFilter(ConnectionParamsHolder.MAIN_BROADCAST_ACTION));
        // The service answers with the current state and track.
        Intent intent = new Intent(ConnectionParamsHolder.SERVICE_BROADCAST_ACTION);
        intent.putExtra("action", "start_connection");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(playerBroadcast);
        super.onPause();
    }

    private void setPlaying(boolean playing) {
        this.playing = playing;
        playBtn.setImageResource(playing ? R.drawable.ic_modern_stop : R.drawable.ic_modern_play);
    }

    private void showSource(IPlayable source, String meta) {
        sourceTV.setText(source.getName());
        // Shows the track only when meta is non-empty and differs from the source name. For
        // example, meta "Radio X" for a station named "Radio X" leaves the line blank.
        songTV.setText(!StringUtils.isEmpty(meta) && !meta.equals(source.getName()) ? meta : "");
        // The bitrate comes from the static StationUrlHolder, not from the source, and is used as
        // an index into its list of keys. An index past the end of that list, or a source that is
        // not a station, leaves the bitrate blank.
        int bitrateIndex = StationUrlHolder.getCurrentBitrateIndex();
        if (source instanceof IRadioStation && bitrateIndex < StationUrlHolder.getKeys().size()) {
            bitrateTV.setText(StationUrlHolder.getKeys().get(bitrateIndex) + " kbps");
        } else {
            bitrateTV.setText("");
        }
        // The star shows whether the bookmark list contains the displayed source, using that
        // list's contains.
        favoriteBtn.setImageResource(propertiesMS.getBookmarks().contains(source)
                ? R.drawable.ic_modern_like_on : R.drawable.ic_modern_like_off);
    }

    private final BroadcastReceiver playerBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an "action" extra is ignored.
            String action = intent.getStringExtra("action");
            if (action == null) {
                return;
            }
            // Both actions rebuild the text from the parcelled source and mark the dialog as
            // playing. If the source is missing, the views stay as they were.
            if (action.equals("play") || action.equals("change_meta")) {
                IPlayable source = intent.getParcelableExtra("source_param");
                if (source != null) {
                    showSource(source, intent.getStringExtra("meta_info"));
                    setPlaying(true);
                }
            } else if (action.equals("connection") || action.equals("load")) {
                // While connecting or loading, the track line shows a status text and the button
                // shows stop, so a tap stops the pending playback.
                songTV.setText(action.equals("load") ? R.string.loading : R.string.connecting);
                setPlaying(true);
            } else if (action.equals("stop")) {
                // Any other action leaves the views unchanged.
                songTV.setText("");
                setPlaying(false);
            }
        }
    };
}
