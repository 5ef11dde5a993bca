/*
 * Shows one radio playlist in a RecyclerView and controls a bound AudioService by sending it
 * action intents with a track index. onCreate builds the playlist from resource arrays or asks
 * Radio258856_PlaylistManager to load it. onStart binds the audio service and the
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of this.
 * When the audio service connects, the playlist is handed to it and the launch auto-play may
 * start, while CacheSyncTask reconciles each track's cache state in the background. Shuffle and
 * repeat modes persist in shared preferences, and a long press on a row opens a menu for
 * ringtones, sharing, track info dialogs and cache actions.
 */
package com.mivorio.dev516441.app491265;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, and as the PlaylistAdapter callback for row clicks and row context menus.
 */
public class Radio258856 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {


    // MEMBER VARIABLES

    // Theming
    private static boolean ready = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set only in onToolbarSwatchReady when a real swatch arrives, and then used as the background
     * of the player controls.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and it is later passed
     * to AppInfo.getAppName to build the fallback share text.
     */
    int accentColor = -1;

    // Android 6.0 runtime permissions
    private int permissionRequestType = -1;
    /**
     * Together with permissionRequestType, this remembers a pending ringtone request across the
     * permission dialogs: the type is the menu sound type 1 to 3 and the value is the track index.
     * Both return to -1 when a request ends in any way, and onActivityResult resumes the request
     * only if both are set.
     */
    private int permissionRequestValue = -1;

    // Stream player type
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created once and then reused by showToast, so quick repeated mode changes replace the
     * visible message instead of queueing one toast after another.
     */
    private Toast toast = null;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;

    /**
     * Starting colour for the player controls and title; applyToolbarColors replaces it with a
     * theme or swatch colour.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAccent = 0xdfffffff;
    /**
     * Holds the last text passed to setTrackTitle. It is saved with the instance state so the
     * title can be shown again after recreation, and the Stopped handler compares it against the
     * no-track string.
     */
    private String statusText;
    /**
     * Controls whether the context menu offers "share"; shareActionEnabled just below controls the
     * toolbar share action instead.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean cacheBound;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. It
     * is used once, by refreshPlaylistView or by the service connection callback, and then reset
     * to -1 so a reconnection does not start it again.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * play once the service is available.
     */
    private boolean autoPlayOnStart;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound menu entries, both
     * when the menu is built and when an entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * Handles the connection to the audio playback service.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is fetched through the binder's serviceRef. Until this callback
            // runs, audioService is null and every control that needs the service does nothing.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the title, the elapsed time and the play/pause buttons first, so the
            // screen reflects what the service is already doing before any playlist is
            // transferred.
            syncPlayerUi();

            // If the playlist we were passed in is the one that is currently
            // paused, make the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused service playing this same list makes the elapsed-time label blink, just
                // as the Paused broadcast does.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Transfer our playlist to the service. If the service already
            // has a matching playlist, use the service's playlist.
            if (null != playlist && audioService != null) {
                // If the service already holds a non-empty list that matches ours, the activity
                // adopts the service's instance so both share one cursor and state. If the service
                // holds no list or an empty one, ours is pushed to it. If it holds a different
                // non-empty list, neither side is changed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every place in this activity that talks to the service sets playerType
                        // to 3 and sends 3 as the PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Handle auto-play after the service is connected and our playlist
                // is transferred to it. As in refreshPlaylistView, it starts only when the
                // service is idle, or paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority over the plain auto-play
                // of track 0. Both flags are cleared whether or not playback actually started, so
                // the auto-play is attempted only once.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding requested in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is set and preloaded before CacheSyncTask starts, because the task
            // reads activity.cacheService and needs the service's item data. The task is created
            // here rather than in onStart so it never runs without a bound cache service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Radio258856_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio258856.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears any pending track info request tied to the lost cache connection.
            pendingInfoRequest = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible to show that playback
     * is paused. It is started on a paused state and stopped by Playing, Preparing, Stopped and
     * onStop, and each stop also forces the label back to visible so it is not left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Holds the visibility the next blink tick applies; it is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * These fields hold the content of track info dialog 2. showTrackInfo or the InfoCallback fill
     * them, onPrepareDialog copies them into the dialog, and they are saved with the instance
     * state so the dialog can be rebuilt after rotation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll position of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * set back in onPrepareDialog, and it is reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Created with the activity, so its posts run on the activity's thread; the info callbacks use
     * it to touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;


    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop. The null checks in onStart stop a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * True when the track resource arrays need expanding through the playlist manager. It decides
     * whether onStop saves the playlist file and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound is true only between onServiceConnected and onStop or a disconnect.
     * serviceBindRequested covers the gap between bindService and the callback, so a second
     * onStart in that gap does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Only the Stopped branch of AudioServiceReceiver looks up the seek bar, and onStop clears it.
     * Every use therefore checks it for null and falls back to the elapsed-time label.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by onCreateOptionsMenu only when a refresh action is wanted; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while track info dialog 2 is open. It is saved so that a recreated activity loads the
     * playlist with a max age of 0 and reopens the dialog.
     */
    boolean showingTrackInfo;
    private PendingTask pendingInfoRequest;
    private CacheSyncTask cacheSyncTask;

    /**
     * needRefreshAction keeps the refresh menu item, and startProgressWhenReady remembers that the
     * refresh animation was asked for before the menu existed. Both are saved with the instance
     * state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean configurationRetained;
    private int displayRotation = -1;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the current playlist to the service and sends its play action together with
        // the playlist's current index, or 0 when there is no playlist. The service decides what
        // to do with a track that is already playing.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                String packageName = audioService.getPlayAction();
                Intent cmd = new Intent(packageName, null, this,
                    audioService.getClass());
                cmd.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                cmd.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE",
                    3);
                startService(cmd);

                // Analytics
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                String packageName = audioService.getPauseAction();
                Intent cmd = new Intent(packageName, null, this,
                    audioService.getClass());
                startService(cmd);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String packageName = audioService.getStopAction();
                Intent cmd = new Intent(packageName, null, this,
                    audioService.getClass());
                startService(cmd);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this list, the previous-track request goes to the
            // service. Otherwise only the local cursor moves, and the adapter is refreshed so the
            // highlighted row follows it.
            if (isPlayingThisPlaylist()) {
                // Send a message to the service
                String packageName = audioService.getPreviousAction();
                Intent cmd = new Intent(packageName, null, this,
                        audioService.getClass());
                startService(cmd);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Works like previous: the service advances if it owns this list; otherwise the local
            // cursor moves with the MANUAL advance reason.
            if (isPlayingThisPlaylist()) {
                // Send a message to the service
                String packageName = audioService.getNextAction();
                Intent cmd = new Intent(packageName, null, this,
                        audioService.getClass());
                startService(cmd);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast. Any mode other than
            // SEQUENTIAL is treated as SHUFFLE.
            Playlist.ShuffleMode mode = getShuffleOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else { // SHUFFLE
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through repeat modes
            Playlist.RepeatMode rmode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
            switch (rmode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items exist in the inflated menu resource and are removed when
        // they are not wanted.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If a refresh started before the menu existed, startRefreshAnimation only set
        // startProgressWhenReady; now that the item is known, the animation is started for real.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a false flag; its result is returned as
        // this method's result.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     * <p>
     * The default implementation simply returns false to have the normal
     * processing happen (calling the item's Runnable or sending a message to
     * its Handler as appropriate). You can use this method for any items for
     * which you would like to do processing without those other facilities.
     * </p>
     * <p>
     * Derived classes should call through to the base class for it to perform
     * the default menu handling.
     * </p>
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave handled false, so after changing the mode they also fall through
        // to the base class handling.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    String packageName = audioService.getStopAction();
                    Intent cmd = new Intent(packageName, null, this,
                            audioService.getClass());
                    startService(cmd);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist; without one the item counts
                // as unhandled and goes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and the player state are stored before the playlist is
                // rebuilt, so restoreListScroll can return the list to the same place once the
                // expanded list arrives.
                savePlaybackState();
                reloadPlaylistFromResources();

                // Analytics
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Sharing prefers the service's now-playing text, and skips it when it is empty or
                // equals the no-track string, then appends the item's uri if it is shareable. For
                // example, a title T and a shareable uri u give the listening_to text for T, a
                // space, then u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // When nothing could be described, the app's own name is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" and skips missing parts. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". A shareable uri is appended
     * after a space. With no title the bare uri is used. The result always goes through the
     * listening_to format, even when the item is null and the argument is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                // The item's year is what goes into the third slot of the parentheses.
                String shoutcast = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else if (hasShoutcast) {
                            title += shoutcast;
                        }
                    }
                    title += ")";
                }
                if (audioItem.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Besides the view state, this saves the pending info item, the last failed lookup value, the
     * dialog contents and scroll position, the refresh flags and the status text, which onCreate
     * reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference change made elsewhere takes
        // effect when the user returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
        // service if needed, and the result arrives in playlistConnection.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent svc = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this,
                    AudioService.class);
            svc.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE",
                    3);
            bindService(svc, playlistConnection, Context.BIND_AUTO_CREATE);

        }
        // The cache service is rebound on every start because onStop always unbinds it; the
        // connection callback then starts a new CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Set up broadcast listeners
        if (null == audioServiceReceiver) {
            // This receiver hears the audio service's state, text, position, track and error
            // broadcasts. It depends on broadcastManager having been set in onCreate.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            intentFilter
                    .addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up ringtone receiver
        if (null == ringtoneReceiver) {
            // Results from SetRingtoneService come back through these two actions.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            intentFilter
                    .addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up playlist receiver
        if (null == playlistReceiver) {
            // The playlist manager's load, not-loaded, save, expand and error broadcasts all use
            // actions prefixed with this activity's name.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.ERROR");
            intentFilter
                    .addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }


        // Brings the controls up to date in case the service is already bound; on a first start
        // audioService is still null and this does nothing.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist file if needed
        if (playlistExpandable && !Radio258856_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Stop cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }


        // serviceBindRequested is also cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        // Unregister broadcast receivers
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // A paused, blinking label is stopped and forced visible so it is not left hidden when the
        // activity comes back.
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;

        // Clear refresh
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled so its callback no longer posts dialogs for a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack, which checks
     * it against the adapter.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create context menu items correctly
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so it is hidden on devices whose phone
            // type is NONE.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int menuId = item.getGroupId();

        switch (menuId) {
            case 1: // Set as ringtone
                if (!ringtoneEnabled) {
                    break;
                }
                // Setting a system sound first needs the write-settings grant. Without it the user
                // is sent to the settings screen, and onActivityResult then continues with the
                // storage permission request for the same type and track.
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(1, track);
                } else {
                    requestRingtonePermission(1, track);
                }
                break;
            case 2: // Set as notification sound
                if (!notificationSoundEnabled) {
                    break;
                }
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(2, track);
                } else {
                    requestRingtonePermission(2, track);
                }
                break;
            case 3: // Set as alarm sound
                if (!alarmSoundEnabled) {
                    break;
                }
                if (!canWriteSystemSettings()) {
                    requestWriteSettingsPermission(3, track);
                } else {
                    requestRingtonePermission(3, track);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                // The share intent is built only when the item exists; missing playlist or item
                // produce an error toast instead.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, accentColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                break;
            case 6: {
                // Track info on context menu selection
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                // Download-then-play: the track is cached, and when it finishes, a PendingIntent
                // sends the play action with this track index. Live streams and items that cannot
                // be downloaded are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams can't be cached
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Request code for the autoplay pending intent
                        int requestCode = RequestCodes.next();

                        // Generate an intent to start playing this track when download finishes
                        Playlist current = playlist;
                        String title = audioItem.title;
                        String playIntentAction = "com.mivorio.dev516441.app491265.audio.action.PLAY";
                        Intent playIntent = new Intent(playIntentAction, null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID",
                                    current.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio258856_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
                        }

                        // The play intent carries a second PendingIntent that loads this
                        // activity's playlist file, together with the playlist id and the manager
                        // prefix, so the service can rebuild the list if this activity is gone
                        // when the download ends.
                        Intent loadIntent =
                                Radio258856_PlaylistManager.createLoadIntent(this, "Radio258856_playlist.json");
                        PendingIntent load = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
                            load);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {

                            // Download the track and play it when done
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            // Analytics
                            String action = getAnalyticsEventName();
                            String label = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Plain download to the cache with no autoplay; the same bound-or-intent fallback
                // as the case above applies.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        // Live streams can't be cached
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Add track to the cache
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14: {
                // Play the track
                playTrack(track);

                // Analytics
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                // Play the track
                playTrack(track);

                // Analytics
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the track the service is currently playing from this same
            // list; any other row is ignored.
            case 16:
                // Pause the track
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String packageName = audioService.getPauseAction();
                        Intent cmd = new Intent(packageName, null, this,
                                audioService.getClass());
                        startService(cmd);
                    }
                }
                break;
            case 17: {
                // Stop the track
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (playingPlaylist && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String packageName = audioService.getStopAction();
                        Intent cmd = new Intent(packageName, null, this,
                                audioService.getClass());
                        startService(cmd);
                    }
                }
                break;
            }
            // Resetting a track sets its cached size to 0. If it is the current track of the list
            // the service is playing, playback is stopped first. The list is redrawn only when
            // something actually changed.
            case 18: {
                // Clear the track's saved position
                if (audioService != null && playlist != null) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    boolean changed = false;
                    if (playingPlaylist && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(track), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The mode goes to the service, to the local playlist and to the REPEAT_MODE preference, which
     * the repeat button and the playlist builders read back. commit writes it synchronously before
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Shuffle is set on both the local playlist and the service's playlist object, which can be a
     * different instance, and is then saved under PLAYLIST_MODE for getShuffleOrder.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist server = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            server = audioService.getPlaylist();
        }
        if (server != null) {
            server.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null messages are dropped, so callers passing null, such as the menu handlers,
     * change the mode silently.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * A swatch of -1 means no palette colour, so the foreground colour of the toolbar_theme style
     * is used if that attribute resolves; otherwise themeColor stays as it was. The accent is
     * taken from the same style with themeColor as its base. Play, pause and stop are tinted, and
     * the title and elapsed time get the same colour.
     */
    private void applyToolbarColors(int swatchColor) {
        // Colors that are not from swatch
        if (swatchColor == -1) {
            int toolbarTheme =
                ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }

        // Colors that are from swatch
        themeColorAccent = themeColor;
        int themeAccent = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeAccent != 0) {
            themeColorAccent = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, themeAccent), themeColor);
        }

        // Apply to now playing views
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check reports
     * true.
     */
    private boolean canWriteSystemSettings() {
        // Only applies to Marshmallow and up
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The request is remembered first, because the result returns in onActivityResult with request
     * code 50 after the user leaves the settings screen. Declining or cancelling the dialog clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestValue = track;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case AlertDialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                            startActivityForResult(intent, 50);
                            break;
                        case AlertDialog.BUTTON_NEGATIVE:
                        default:
                            permissionRequestType = -1;
                            permissionRequestValue = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionRequestValue = -1;
                }
            }
        );
    }

    /**
     * The same listener handles both buttons, so each caller switches on which button was pressed.
     */
    private void showPermissionRationale(String requestMessage, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(requestMessage)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The permission request code is the sound type 1 to 3, which lets onRequestPermissionsResult
     * pick the matching RingtoneManager type. When the permission is already granted, the ringtone
     * is set at once and the pending request is cleared.
     */
    private void requestRingtonePermission(int type, int track) {
        permissionRequestType = type;
        permissionRequestValue = track;

        // Request permission to WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says an explanation is due, the rationale dialog is shown first and the
            // system request is made only after OK; the method returns here so the request is not
            // made twice.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case AlertDialog.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestValue = -1;
                                        break;
                                    case AlertDialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio258856.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestValue = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestValue = -1;
                            }
                        }
                );
                return;
            }

            // Request the permission. The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        } else {
            // Permissions are granted
            switch (type) {
                case 1:
                    // The menu's sound types 1 to 3 map to the matching RingtoneManager types.
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionRequestValue = -1;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The track comes from permissionRequestValue, which was stored before the system dialog
        // opened. Request codes other than 1 to 3 go to the base class, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                // Request for ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    startSetRingtone(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Request for notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    startSetRingtone(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Request for alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted.
                    startSetRingtone(permissionRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestType = -1;
        permissionRequestValue = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the user comes back from the write-settings screen with the grant, the stored
        // request continues to the storage permission step; without the grant it is dropped.
        if (requestCode == 50) {
            if (!canWriteSystemSettings()) {
                permissionRequestType = -1;
                permissionRequestValue = -1;
            } else if (permissionRequestType != -1
                    && permissionRequestValue != -1) {
                requestRingtonePermission(permissionRequestType,
                        permissionRequestValue);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service, so only a reported
     * PHONE_TYPE_NONE hides ringtone support.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the ringtone, notification and alarm sound types to labels. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId = -1;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Produces "radio_event" by lower-casing the literal.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in a fixed order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and, for ringtones only, the device has phone service.
     * Each failure shows a toast naming the sound type. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int track, int type) {
        // Can't set a ringtone if no external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Disallow live media streams
                    Toast.makeText(this,
                        getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Can't change the ringtone on a device with no phone service (Wifi-only tablet for example)
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Start service to set ringtone
                Intent service = new Intent(this, SetRingtoneService.class);
                service.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM",
                        item);
                service.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                service.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE",
                        type);
                startService(service);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar layout
        setToolbarTitle(R.string.Radio258856_activity_title);

        // Get the player controls view stub
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            // Inflate the player controls layout
            controls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout file.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();

            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView, since it is used without a null check here
        // and in many methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needTrackInfoRequest = false;
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        // Restore state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                needTrackInfoRequest = true;
            }
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfoRequest = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for auto-play on start
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack =
                    startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on start if requested and this is the first time this activity has been started
        if (savedInstanceState != null || fromNotification) {
            autoPlayOnStart = false;
        } else {
            autoPlayOnStart = true;
        }

        // Load playlist
        if (Radio258856_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio258856_track_types,
                                R.array.Radio258856_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio258856_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio258856_track_types,
                            R.array.Radio258856_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist file up to one day old
                // is reused. A pending info dialog lowers this to 0.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || needTrackInfoRequest) {
                    maxAgeMillis = 0;
                }
                Intent loadIntent =
                        new Intent("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.LOAD", null,
                                this, Radio258856_PlaylistManager.class);
                loadIntent
                        .putExtra(
                                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                                "Radio258856_playlist.json");
                loadIntent
                        .putExtra(
                                "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMillis);
                startService(loadIntent);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // using the stored shuffle and repeat modes and the class name as its id, and is
                // shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio258856/radio_playlist_1";
                builder = builder.fromResources(
                            this,
                            R.array.Radio258856_track_files,
                            R.array.Radio258856_track_titles,
                            R.array.Radio258856_track_descriptions,
                            R.array.Radio258856_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleOrder();
                builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Set display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Gives the controls theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        // Color the player controls with the toolbar swatch
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyColor);
    }

    /**
     * infoTask is the running lookup, so the progress dialog can cancel it, and pendingItem is the
     * item it is for. lastBadHtml is volatile so a value written from a lookup callback is seen by
     * the activity's thread.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;
    volatile String lastBadHtml;

    /**
     * The title view is looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setElapsedText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * The local cursor moves first, then the track is checked through the adapter; without an
     * adapter or an item at that index nothing is sent. The service gets the whole playlist and a
     * play intent with the index. If it is not bound yet, the same intent is used to bind it, and
     * the connection callback then syncs the UI.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        boolean ready = false;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        if (audioItem != null) {
            ready = true;
        }
        if (!ready) {
            return;
        }
        if (audioService != null) {

            // Transfer our playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // Send a message to the service
            String action = audioService.getPlayAction();
            Intent serviceIntent = new Intent(action, null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX",
                track);

            startService(serviceIntent);

            // Clear track title view
            trackTitleView = null;

            // Bind to service
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playlistConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Update playback UI when already bound
                // to service
                syncPlayerUi();
            }
        }
    }

    /**
     * The manager is given an empty template list with this activity's name, id and current modes,
     * and an EXPAND intent naming the four resource arrays, the file name and a request to save
     * after expanding. The outcome arrives as PLAYLIST_EXPANDED or ERROR, which stop the animation
     * started here.
     */
    private void reloadPlaylistFromResources() {
        Intent loadIntent =
                new Intent("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio258856_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio258856/radio_playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleOrder();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
        builder.id = getClass().getName();
        Radio258856_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra(
            "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio258856_track_files);
        loadIntent.putExtra(
            "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio258856_track_titles);
        loadIntent.putExtra(
            "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio258856_track_descriptions);
        loadIntent.putExtra(
            "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio258856_track_types);
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Radio258856_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * The adapter is created once and then only handed the new list. Auto-play runs only when the
     * service is bound, using the same rule as the connection callback: play if the service is
     * stopped, or paused on a different list. autoPlayOnStart is cleared even when that rule
     * blocked playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio258856);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll list position
        restoreListScroll();

        // Auto-play first track if needed
        if (playlist != null && audioService != null) {
            boolean samePlaylist = false;
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                Playlist servicePlaylist = audioService.getPlaylist();
                samePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity",
                Context.MODE_PRIVATE);
    }


    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent.
     */
    private Playlist.ShuffleMode getShuffleOrder() {
        Playlist.ShuffleMode mode =
                Playlist.ShuffleMode.valueOf(getAudioPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Uses the activity's own preferences under listIndex, which savePlaybackState writes.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row; when none is fully visible, NO_POSITION (-1) is stored
     * as 0 so scrolling returns to the top. The playlist's state name and current index are saved
     * with it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save list scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Save state of player
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both sides exist and the service's list matches this activity's list; most UI
     * updates depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()));
        return playing;
    }

    /**
     * Asks the cache service for the file's path and checks that the file exists; a missing
     * service or an empty name counts as not available.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, moving its cursor to the
     * track the service is currently on.
     */
    private void transferPlaylistToService(Playlist newPlaylist) {
        // When the service has no playlist, the new one is simply set. Otherwise, unless the
        // service's list is identical to this activity's field, the cursor is moved onto the
        // service's current track. For example, if the service is on a track that moved from index
        // 4 to index 6 in the new list, the cursor becomes 6. If the old list does not match the
        // new one, the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            // Move the playlist cursor over to the new list
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with the new list itself.
                if (!current.isIdentical(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is kept only if it still points at the item the
                    // service is playing; otherwise the item is searched by equality and then by
                    // uri, and -1 leaves the cursor alone.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        // Find track index by track data
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            // Can't find it by equals method? try the uri
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Set the cursor on the track found
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show the correct playing
                // or paused marks.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless the service is playing this list. A position of -1 shows "0:00". While
     * playing, the progress ticker is scheduled one second ahead, and the play/pause buttons are
     * updated in all cases.
     */
    private void syncPlayerUi() {
        // Update playback UI
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int msec = audioService.getPosition();
                String timeText = "0:00";
                if (msec != -1) {
                    timeText = TimeFormatter.format(msec);
                }
                setElapsedText(timeText);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            } else {
                String timeText = "0:00";
                setElapsedText(timeText);
            }
            boolean isPlaying = (audioService != null && audioService.isPlaying());
            updatePlayPauseVisibility(isPlaying);
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE intent is sent.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
                new Intent("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.action.SAVE",
                        null, this, Radio258856_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Radio258856_playlist.json");
        Radio258856_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the menu is not built yet, startProgressWhenReady stays true so onCreateOptionsMenu can
     * start the animation later.
     */
    private void startRefreshAnimation() {
        boolean animationSet = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animationSet = true;
        }
        startProgressWhenReady = !animationSet;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The pause button shows only when the service is playing and the list is this one; otherwise
     * the play button shows. The buttons are looked up lazily.
     */
    private void updatePlayPauseVisibility(boolean idPlaying) {
        boolean isPlaying =
            idPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The content ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258856_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause keeps the scroll position and player state even if the process is later
        // killed.
        savePlaybackState();
        configurationRetained = false;
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Updates the elapsed time once a second and posts itself again only while the service reports
     * playing, so it stops by itself on pause or stop. The seek bar is used when it is known, and
     * otherwise the time label carries the next post. A position of -1 shows "0:00" and still goes
     * to the seek bar.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    String timeText = "0:00";
                    if (msec != -1) {
                        timeText = TimeFormatter.format(msec);
                        seekBar.setProgress(msec);
                    } else {
                        seekBar.setProgress(msec);
                    }
                    setElapsedText(timeText);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int msec = audioService.getPosition();
                    String timeText = "0:00";
                    if (msec != -1) {
                        timeText = TimeFormatter.format(msec);
                    }
                    setElapsedText(timeText);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the playlist manager's results for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Because the local playlist below is declared later, the match here is against
                // the activity's old list: the service counts as playing it when it has no list or
                // a matching one.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    if (service == null || service.matches(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleOrder =
                        getShuffleOrder();
                Playlist playlist =
                        Radio258856_PlaylistManager.getCurrentPlaylist();

                // The loaded list replaces the field, takes the stored modes, gets the service's
                // cursor through transferPlaylistToService, and is shown and saved. If the service
                // was on the old list, it is given the new one, then the UI syncs and a paused
                // player starts the blink.
                if (playlist != null) {
                    Radio258856.this.playlist = playlist;
                    // A loaded list gets the saved repeat mode and shuffle order, instead of
                    // modes stored in the file.
                    Radio258856.this.playlist.repeatMode = repeatMode;
                    Radio258856.this.playlist.shuffleMode = shuffleOrder;
                    transferPlaylistToService(Radio258856.this.playlist);
                    refreshPlaylistView();
                    savePlaylistFile();
                    if (playingPlaylist) {
                        audioService.setPlaylist(Radio258856.this.playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // Always expand to the latest version of the file
                reloadPlaylistFromResources();
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as a load, except that the file is not saved here, because the expand
                // request already asked the manager to save, and the UI is not synced. The refresh
                // animation stops even when no list was returned.
                boolean playingPlaylist = false;
                if (audioService != null) {
                    Playlist service = audioService.getPlaylist();
                    if (service == null || service.matches(playlist)) {
                        playingPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.valueOf(getAudioPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleOrder =
                        getShuffleOrder();
                Playlist playlist =
                        Radio258856_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Radio258856.this.playlist = playlist;
                    Radio258856.this.playlist.repeatMode = repeatMode;
                    Radio258856.this.playlist.shuffleMode = shuffleOrder;
                    transferPlaylistToService(Radio258856.this.playlist);
                    refreshPlaylistView();
                    if (playingPlaylist) {
                        audioService.setPlaylist(Radio258856.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

                // Nothing to do here
            } else if ("com.mivorio.dev516441.app491265.Radio258856.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is read as a PlaylistStatus name; only an expansion error changes the
                // UI, by stopping the refresh animation.
                String s = intent
                        .getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both branches
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so another screen's playback never
            // changes this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(text);
                switch (state) {
                    // Playing and Preparing both show the pause button and stop the blink;
                    // Preparing also sets the new title and resets the seek bar and time to zero.
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseVisibility(true);

                        // Show playback time
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);

                        // Show playback time
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Reset seek bar and times
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress, shows play and stops the blink. The title is
                        // blanked unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts the blink that marks the elapsed time as
                    // paused.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // Every state change redraws the list so the rows' playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast updates the seek bar when it is known and
                // the time label in either case.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setElapsedText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setElapsedText(timeText);
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, any other
                // text is blanked unless the title already shows no-track.
                String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState()) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a missing message leaves the
                // title unchanged.
                String text =
                        intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets the stored info. Artist, album, year, stream stats and description each
        // show their heading, divider and text only when they are non-empty, and the title falls
        // back to a placeholder string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title =
                        (trackTitle != null && trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description is laid out;
                            // before layout the scroll view cannot reach the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams whose uri matches
            // lastBadHtml skip the network and show the item with an empty ResolvedTrack; other
            // streams run ShoutcastInfoTask, which stores its error value in lastBadHtml.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Network stream track
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, ResolvedTrack.empty());
                    } else {
                        pendingItem = item;
                        ShoutcastInfoTask.DownloadListener listener =
                                new ShoutcastInfoTask.DownloadListener() {
                                    @Override
                                    public void onTrackResolved(final ResolvedTrack track) {
                                        showTrackInfo(item, track);
                                    }

                                    @Override
                                    public void onError(String html, int status) {
                                        lastBadHtml = html;
                                    }
                                };
                        ShoutcastInfoTask shoutcastInfoTask =
                            new ShoutcastInfoTask(listener);
                        infoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);
                    }
                } else {
                    // Files go through an InfoCallback: asset items open an AssetFileDescriptor
                    // for AssetTrackInfoTask, and any other item runs RemoteInfoTask on its uri.
                    pendingItem = item;
                    InfoCallback listener =
                            new InfoCallback() {
                                @Override
                                public void onInfoLoaded(final TrackMetadata info) {
                                    if (handler != null) {
                                        // The listener may be called off the main thread, so the
                                        // fields are set and dialog 2 opened in a post. A null
                                        // info shows the uri in double brackets, with the other
                                        // fields blank.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Missing metadata fields fall back: the title uses
                                                // the item's own title, and the description always
                                                // comes from the item rather than the file.
                                                if (info != null) {
                                                    Radio258856.this.trackTitle = info
                                                            .title == null ? item.title : info
                                                            .title;
                                                    Radio258856.this.trackAlbum = info
                                                            .album;
                                                    Radio258856.this.trackArtist = info
                                                            .artist;
                                                    Radio258856.this.trackYear = info
                                                            .year;
                                                    Radio258856.this.trackDescription =
                                                        item != null ? item.description : null;
                                                    removeDialog(3);
                                                } else {
                                                    // With no info at all, the uri is shown in double
                                                    // brackets as the title and the other fields are
                                                    // blank.
                                                    trackTitle = "[[" + item.uri + "]]";
                                                    trackAlbum = "";
                                                    trackArtist = "";
                                                    trackYear = "";
                                                    trackDescription = item.description;
                                                    removeDialog(3);
                                                }
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                    }
                                }
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            // Assets live under the playlist folder when one is set; for example,
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String assetName = item.uri;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                assetName = path + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackTitle = "[[" + item.uri + "]]";
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackDescription = item.description;
                                        removeDialog(3);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so the progress dialog is
                // removed in a post that runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The task references are cleared immediately and the dialogs are swapped in a post. A
     * resolved stream adds its song title after two line separators and fills the stream section
     * with online status, listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always blank for streams.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The shared empty ResolvedTrack is checked by identity, so both it and null
                    // give just the item title and an empty stream section.
                    if (track != null && track != ResolvedTrack.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackTitle =
                                (track.getSongTitle().length() > 0) ? item.title +
                                        nl + nl + track.getSongTitle() : item.title;
                        String connectedString =
                                getString(track.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = connectedString + nl
                                        + getString(R.string.metadata_current_listeners,
                                                track.currentListeners, track.uniqueListeners) + nl
                                        + getString(R.string.metadata_peak_listeners,
                                                track.peakListeners) + nl
                                        + getString(R.string.metadata_max_listeners,
                                                track.maxListeners) + nl
                                        + getString(R.string.metadata_bitrate,
                                                track.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    Radio258856.this.trackArtist = "";
                    Radio258856.this.trackAlbum = "";
                    Radio258856.this.trackYear = "";
                    Radio258856.this.trackDescription = item.description;
                    trackInfoScrollY = 0;
                    Radio258856.this.showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from the last stored lookup error value; a null uri is
     * never treated as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads. OK and cancel both mark the dialog as closed so it is not
            // restored after rotation.
            case 2:
                // Track information
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Waiting for loading track info to complete
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Syncs the cache states of the playlist's tracks with the cached files
     * and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the playlist, both services
         * and the file check through it.
         */
        Radio258856 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // resumeEnabled decides whether a cached file may count as present, and
                // resumeAllFeeds whether queued downloads are restarted.
                boolean resumeEnabled = CacheSettings.isCachingEnabled();
                boolean resumeAllFeeds = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is on another list, currentItem is the empty item, so no
                    // track here is treated as current.
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Scan all tracks
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // The cache key is the track's uri
                            String name = item.uri;

                            boolean current = item.isSameItem(currentItem);

                            if (activity.cacheService.isDownloaded(name)) {
                                CacheItem cachedItem =
                                    activity.cacheService.getItem(name);

                                // A track flagged as cached loses the flag when caching is off or
                                // its file is gone.
                                if (cachedItem.cached) {
                                    // Make sure there is still a file for it
                                    if (!(resumeEnabled && activity.isCachedFileAvailable(cachedItem.fileName))) {
                                        activity.cacheService.setItemFlag(name, false);
                                        changed = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure there is a file if we show downloaded
                                    if (resumeEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name,
                                            CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads if enabled
                                CacheItem.CacheState state =
                                    cachedItem.state;
                                // Queued downloads restart only when auto-download is on and the
                                // item can be downloaded and is not a live stream. PLAYING or
                                // STREAMING states left on a track that is not the current one
                                // become STOPPED.
                                if (resumeAllFeeds &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !current)) {
                                    activity.cacheService.setItemStatus(name,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current track with the player's state
                            if (playingPlaylist && current) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(name, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Scan all tracks
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String name = item.uri;
                            if (activity.cacheService.isDownloaded(name)) {
                                CacheItem cachedItem =
                                    activity.cacheService.getItem(name);
                                if (cachedItem.cached) {
                                    if (resumeEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(name, false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (resumeEnabled && activity.isCachedFileAvailable(cachedItem.fileName)) {
                                        activity.cacheService.setItemFlag(name, true);
                                    } else {
                                        activity.cacheService.setItemStatus(name,
                                            CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed so onPostExecute can unbox it; true means at least one track's
            // cache data changed.
            Boolean result = changed;
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled, so a
            // task cancelled in onStop never touches the adapter.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
