/*
 * Runs a radio and audio playlist screen. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and sends play, pause, stop, previous and next requests to
 * a bound AudioService as intents passed to startService. A playlist either comes straight from
 * resource arrays in onCreate or arrives later from the PlaylistManager service.
 * PlaylistManagerReceiver then stores it in the playlist field, and syncServicePlaylist and
 * updateAdapter push it to the service and the list. Playback changes come back as local
 * broadcasts to AudioServiceReceiver and through the progressUpdater runnable, which update the
 * title, time text, seek bar, transport buttons and the paused blink. A second bound
 * AudioCacheService handles downloads, and a CacheSyncTask matches each track's cache record
 * against files on disk. Both bindings and all receivers are made in onStart and released in
 * onStop.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu here, and the row actions end up in onContextItemSelected.
 */
public class Shoutcastradio_1581862193_bec14c72c6
        extends MivorioActivity
        implements View.OnClickListener,PlaylistAdapter.OnItemClickListener,PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means the id has not been resolved yet. onCreate replaces it with AppInfo.getThemeId, and
     * the share actions pass it to AppInfo.getAppName when they need the app name as fallback
     * text.
     */
    int appId = -1;

    private static boolean enabledByDefault = true;
    /**
     * Built once in the static block and shared by every instance; isParentReachable asks it about
     * the "material" key.
     */
    private static com.mivorio.dev516441.app491265.MivorioActivity.ParentChecker parentChecker;


    /**
     * Request codes for the WRITE_EXTERNAL_STORAGE request that also name the pending sound
     * action. setAsSoundWithPermission and onRequestPermissionsResult map 1 to
     * RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM.
     */
    public final static int RING_PERMISSION_CODE = 1;

    public final static int NOTIFICATION_PERMISSION_CODE = 2;

    public final static int ALARM_PERMISSION_CODE = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult only resumes the pending
     * sound assignment when this code comes back and canWriteSettings now returns true.
     */
    public final static int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs shown with showDialog. Preparing DLG_TRACK_PROGRESS starts the
     * info lookup, and the lookup's result later opens DLG_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_TRACK_PROGRESS = 3;

    /**
     * Hold the sound action and the playlist index that a permission request was made for, so the
     * asynchronous result callbacks can finish the job. -1 in either means nothing is pending, and
     * every cancel, refusal or completion path resets both.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so successive messages go through one
     * Toast object.
     */
    private Toast toast = null;


    /**
     * Tint for the control bar's icons and texts. applyToolbarTheme overwrites it, either from the
     * toolbar theme or from the text colour passed to onToolbarSwatchReady.
     */
    private int toolbarColorDefault = -536870913;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music_controls layout.
     */
    private int toolbarColor;
    private int toolbarTextColor = -536870913;

    /**
     * Last text passed to setTitleText. It is saved across recreation, and the Stopped and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title.
     */
    private String statusText;

    /**
     * serviceBound becomes true once playerConnection reports a connection. serviceBinding marks a
     * bind already in progress, so onStart and playTrack do not bind a second time. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the entries that onCreateItemContextMenu offers and the handling of those entries
     * in onContextItemSelected, so a disabled action is neither shown nor run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Taken from the binder's serviceRef when playerConnection connects. It is null before the
     * first connection and again after onDestroy, and most actions check it and do nothing while
     * it is null.
     */
    private AudioService audioService;

    /**
     * Registered with the LocalBroadcastManager in onStart, and unregistered and set back to null
     * in onStop. The null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Phase of the blink. The next BlinkTimer tick shows the time text when this is true and hides
     * it when false, then flips the flag.
     */
    private boolean blinkVisible = false;


    /**
     * Intent extra keys shared with AudioService: the playlist index to play and the player type,
     * which this screen always sends as 3.
     */
    private static final String extraTrackIndex = "com.mivorio.dev516441.app491265.extra.TRACK_INDEX";
    private static final String extraPlayerType = "com.mivorio.dev516441.app491265.extra.PLAYER_TYPE";

    /**
     * Launch intent extras read in onCreate. The first gives a track index to auto-play; the
     * second is a flag that, when set, turns off the default auto-play of track 0.
     */
    private static final String AutoPlayTrack = "AutoPlayTrack";
    private static final String fromNotification = "fromNotification";

    /**
     * Bundle keys for the track-info dialog state. onSaveInstanceState writes them and onCreate
     * reads them back, so an open or pending dialog survives recreation.
     */
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";

    /**
     * Keys in this activity's own preferences from getPreferences. saveListPosition writes the
     * first fully visible row, the playlist's playback state and its current index under them.
     */
    private static final String listIndex = "listIndex";
    private static final String currentTrack = "currentTrack";
    private static final String playerState = "playerState";
    /**
     * Keys in the shared AudioActivity preferences that hold the repeat and shuffle enum names.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event", the event-name form of the
     * type that getActivityTypeForAnalytics returns.
     */
    private static String buildEventName()
    {

        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Age limit sent with the PlaylistManager LOAD request: 1000 × 60 × 60 × 24 = 86,400,000 ms,
     * one day. onCreate sends 0 instead while track info is showing or being fetched.
     */
    private static final long ONE_DAY_MILLISECS = 1000L * 60L * 60L * 24L;
    private static final long MAX_AGE_MILLISECS = ONE_DAY_MILLISECS;

    /**
     * Track index from the launch intent, to be played once a playlist and the service are both
     * ready; -1 means none. Both updateAdapter and the service connection consume it and reset it
     * to -1, so it is used at most once.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist shown in the list. It is replaced whole when PlaylistManager reports a loaded
     * or expanded playlist, and on connection it can be swapped for the service's own instance
     * when the two match.
     */
    private Playlist playlist;

    /**
     * Bound in onStart through cacheConnection. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheServiceBinder.StatusListener cacheStatusListener;

    /**
     * A new task is started every time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily with findViewById. updateTransportButtons keeps exactly one of play and
     * pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * titleView is set to null in playTrack and onStop so the next setTitleText looks it up again.
     * refreshPlaybackUi only writes the service's now-playing text while titleView is null.
     */
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;

    /**
     * Toolbar refresh item whose action view stays expanded while a playlist expansion runs. If an
     * expansion starts before the menu exists, refreshSpinning records it so onCreateOptionsMenu
     * can start the spin later; needsRefresh decides whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needsRefresh;

    /**
     * True when the resource track list can be expanded by PlaylistManager. It enables saving the
     * playlist in onStop and AdManager.refresh in onRestart, and it is kept in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    /**
     * True for a fresh start that did not come from a notification. The first point where both
     * playlist and service are ready plays track 0 if the service is not busy with this list, then
     * clears the flag.
     */
    private boolean autoPlayPending;

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The inflated track-info view, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset. The string fields that follow feed the dialog's sections;
     * pendingTrack is the item whose info is being fetched, and trackInfoTask is the running
     * fetch, so a cancel and onDestroy can stop it.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrack;
    /**
     * Written from a download callback that may run off the main thread, hence volatile. isNewHtml
     * compares a live stream's uri with it, and a stream whose uri equals it skips the fetch.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;

    static {
        // Builds the shared ParentChecker once, when the class is loaded.
        parentChecker = new ParentChecker();
    }


    /**
     * Created with the thread that constructs the activity, which is the main thread, so runnables
     * posted from background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Reconciles this screen's playlist with the service's once the binding is up, then applies
     * any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // audioService may still be null after this, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service that is playing this screen's playlist restarts the blink of the
            // time text.
            if(audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if(playlist != null && audioService != null)
            {
                // If the service already holds a non-empty playlist that matches, the screen
                // adopts the service's instance, so both share one current index and one state. A
                // missing or empty service playlist is replaced by this screen's. A non-empty
                // playlist that does not match is left in the service untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if(playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play may start only when the service is stopped, or paused on a different
                // playlist. After the steps above, a paused service can only differ when it kept a
                // non-matching playlist of its own, so a paused copy of this list is never
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track request wins over the default start of track 0. Both flags are
                // cleared whether or not playback started, so the connection never auto-plays
                // twice.
                if(autoPlayTrack >= 0)
                {
                    if(canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if(autoPlayPending)
                {
                    if(canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is told which cache files to use, and a CacheSyncTask is
     * started to match cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Shoutcastradio_1581862193_bec14c72c6_cache.dat");
            // A new task object per connection, because an AsyncTask can be executed only once.
            // host gives the task access to this activity's fields from its worker thread.
            cacheTask = new CacheSyncTask();
            cacheTask.host = Shoutcastradio_1581862193_bec14c72c6.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Does nothing until setTimeText has looked up the time view.
            if(timeView != null)
            {
                if(blinkVisible)
                {
                    timeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second while it plays. Each run reposts itself only
     * while isPlaying is true, so a pause or stop ends the loop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                // With a seek bar, both the bar and the time text follow the position, and the
                // repost goes through the seek bar's handler.
                if(seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service knows no position; the bar is given -1 as it is and the
                    // text is reset to 0:00.
                    if(pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the repost goes through
                // timeView.
                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    setTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private String describeTrack(AudioItem track)
    {
        // Builds the share text for one playlist item. A titled track becomes the title plus a
        // bracketed list of album, artist and year in that order, with the parts present joined by
        // ", ". For example, title "Song", no album, artist "A" and year "1999" give "Song (A,
        // 1999)". An untitled track falls back to its uri and a null track to an empty string, and
        // the result is wrapped in the listening_to string.
        String text = "";
        if(track != null)
        {
            String title = track.title;
            if(title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String details = title;
                if(hasAlbum || hasArtist || hasYear)
                {
                    details += " (";
                    if(hasAlbum)
                    {
                        details += album;
                        if(hasArtist)
                        {
                            details += ", " + artist;
                        }
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasArtist)
                    {
                        details += artist;
                        if(hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                }
                text = details;
                // The uri is appended, after a space, only to titled tracks that isShareableUrl
                // accepts.
                if(track.isShareableUrl())
                {
                    if(text.length() > 0)
                    {
                        text += " ";
                    }
                    text += track.uri;
                }
            }
            else
            {
                String uri = track.uri;
                if(uri != null && uri.length() > 0)
                {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called from the fetch callbacks, which may run off the main thread. The task and pending
     * track are cleared at once, but all dialog work is posted to uiHandler: closing the progress
     * dialog, filling the trackInfo fields and opening DLG_TRACK_INFO, whose onPrepareDialog reads
     * those fields.
     */
    private void applyTrackInfo(final AudioItem track, final ResolvedTrack resolved, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if(uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_TRACK_PROGRESS);
                    String details = "";
                    // A resolved stream that is not the object returned by ResolvedTrack.empty()
                    // shows its current song under the station title, separated by a blank line.
                    // It also adds a five-line status block: online or offline, current and unique
                    // listeners, peak, maximum and bitrate.
                    if(resolved != null && resolved != ResolvedTrack.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if(resolved.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + nl + nl + resolved.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // A status of 0 counts as offline and any other value as online.
                        details = getString(
                                resolved.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + nl;
                        details += getString(R.string.metadata_current_listeners,
                                resolved.currentListeners, resolved.uniqueListeners) + nl;
                        details += getString(R.string.metadata_peak_listeners,
                                resolved.peakListeners) + nl;
                        details += getString(R.string.metadata_max_listeners,
                                resolved.maxListeners) + nl;
                        details += getString(R.string.metadata_bitrate,
                                resolved.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    // Stream details are empty for files and for unresolved streams, which hides
                    // that section of the dialog.
                    trackInfoShoutcast = details;
                    // Artist, album and year come from a file's tags; without them the dialog hides
                    // those sections.
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoDescription = track.description;
                    // A new result always opens scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts with one colour. A
     * defaultColor of -1 means the foreground colour of the toolbar_theme style is used; any other
     * value is used as given.
     */
    private void applyToolbarTheme(int defaultColor)
    {
        if(defaultColor == -1)
        {
            // Without a toolbar_theme attribute the previous toolbarColorDefault stays in force.
            int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0)
            {
                toolbarColorDefault = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr));
            }
        }
        else
        {
            toolbarColorDefault = defaultColor;
        }
        toolbarTextColor = toolbarColorDefault;
        int toolbarThemeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarThemeAttr != 0)
        {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeAttr),
                    toolbarColorDefault);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if(img != null)
        {
            // SRC_IN replaces the icon's colours with the tint while keeping its shape.
            img.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if(img != null)
        {
            img.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null)
        {
            tv.setTextColor(toolbarColorDefault);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null)
        {
            tv.setTextColor(toolbarColorDefault);
        }
        img = (ImageView) findViewById(R.id.stop);
        if(img != null)
        {
            img.setColorFilter(toolbarColorDefault, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the current track where possible.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Does nothing without a service or a loaded playlist. When the service has no playlist at
        // all, the loaded one is handed over without carrying anything across.
        if(audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.ensureInitialized();
                // When the service's playlist is not identical to this screen's, it only donates a
                // position if it matches the loaded list; a non-matching one makes the method
                // return without handing anything to the service.
                if(!current.isIdentical(playlist))
                {
                    if(!current.matches(loaded))
                    {
                        return;
                    }
                    // The service playlist's own index is trusted only if its item is the one the
                    // service reports as current. Otherwise that item is searched in the loaded
                    // list, first with indexOf and then by uri. For example, with the service on
                    // item X at index 4 and X now at index 6 of the loaded list, the loaded list
                    // gets index 6.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = loaded.indexOf(item);
                            if(index == -1)
                            {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the loaded list, such as -1 when nothing was
                    // found, leaves the loaded list's current index as it was.
                    if(loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list rows show playing or paused
                // correctly.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Defaults to OFF when nothing is stored; valueOf throws IllegalArgumentException for a
        // stored name that is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString(REPEAT_MODE, "OFF"));
    }

    /**
     * The mode is read back from the preferences that setShuffleMode writes, so the null branch
     * below never runs.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf
        // throw.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPrefs().getString(PLAYLIST_MODE, "SEQUENTIAL"));
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Puts the current playlist into the list, creating the PlaylistAdapter on first use, scrolls
     * back to the saved row, and then applies at most one pending auto-play request. Without both
     * a playlist and a service the requests stay pending for the service connection to handle.
     */
    private void updateAdapter()
    {
        if(recycler == null)
        {
            return;
        }

        if(recycler.getAdapter() == null)
        {
            recycler.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1581862193_bec14c72c6));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                // Auto-play fires only if the service is stopped, or is paused on a
                // different playlist. It never interrupts audio already playing. autoPlayTrack is
                // reset either way, so the request is used at most once.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused()
                        && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With neither an explicit track nor the default start pending, there is nothing
                // to play or clear.
                if(!autoPlayPending)
                {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused()
                        && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs()
    {
        // Preferences stored under a fixed name, so the repeat and shuffle choices persist across
        // launches and are shared by any screen that opens the same name.
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this screen's playlist, then stores its name so
     * getRepeatMode, and every playlist built later, start with it. The toast appears only for a
     * non-empty message; the menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                // commit writes synchronously, so the stored value is in place before the method
                // returns.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist object rather than
     * through an AudioService call, then stores the name for getPlaylistMode. When both playlists
     * are the same object the field is simply written twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist service = null;
        if(audioService != null)
        {
            service = audioService.getPlaylist();

        }
        if(service != null)
        {
            service.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks PlaylistManager to expand the resource track list into a full playlist and save it to
     * the JSON file. A playlist built with only the name, the stored shuffle and repeat modes and
     * the id is handed over first through setLoadedPlaylist. The refresh spin runs until an
     * EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862193_bec14c72c6/radio_playlist_11";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id onCreate gives playlists built from resources.
        builder.id = getClass().getName();
        Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1581862193_bec14c72c6_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1581862193_bec14c72c6_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1581862193_bec14c72c6_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1581862193_bec14c72c6_track_types);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581862193_bec14c72c6_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * True only when the service holds a playlist that matches this screen's. Transport controls
     * and broadcast handling depend on it so that a service busy with another list is left alone.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Marks the index as current, then hands the playlist to the service and starts it with a play
     * intent carrying the index. Nothing is sent if the adapter has no item at that index. If the
     * service is not yet bound, the same intent is used to bind it; otherwise the UI is refreshed
     * at once.
     */
    private void playTrack(int which)
    {
        if(playlist != null)
        {
            // The current index is set before the item check, so an index without an item still
            // moves the playlist's marker.
            playlist.setCurrentIndex(which);
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        AudioItem item = null;
        if(adapter != null)
        {
            item = (AudioItem)((PlaylistAdapter) adapter).getItem(which);
        }
        if(item == null)
        {
            return;
        }
        // Without a service reference the request is dropped after the marker has moved.
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(),
                    null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass());
            i.putExtra(extraTrackIndex, which);
            startService(i);
            // Clearing titleView lets refreshPlaybackUi write the service's now-playing text on
            // its next run.
            titleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws, so
     * callers must pass one of these three.
     */
    private String soundTypeName(int soundType)
    {
        // Maps a RingtoneManager type to the string used in the error toasts. Only the ringtone,
        // notification and alarm types are accepted, and any other value throws.
        int resId;
        switch(soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23. Before that the permission is granted at
        // install time, so true is returned.
        if(Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound, after canWriteSettings: checks the storage write permission.
     * Without it, either a rationale dialog whose OK button requests the permission is shown, or
     * the permission is requested directly, and onRequestPermissionsResult finishes the job. With
     * it, the code maps to a RingtoneManager type and setAsSound runs at once. The code and index
     * are stored first so the asynchronous paths can find them.
     */
    private void setAsSoundWithPermission(int code, int itemId)
    {
        pendingPermissionCode = code;
        pendingItemId = itemId;
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Backing out of the rationale dialog abandons the pending action.
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                    }
                };

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1581862193_bec14c72c6.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else
        {
            // Permission has already been granted.
            int soundType;
            // An unknown code sets nothing, but the pending values are still cleared below.
            switch(code)
            {
                case RING_PERMISSION_CODE:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(itemId, soundType);
                    break;

                case NOTIFICATION_PERMISSION_CODE:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(itemId, soundType);
                    break;

                case ALARM_PERMISSION_CODE:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(itemId, soundType);
                    break;
            }

            pendingPermissionCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for ringtones, that the device has telephony. Each
     * failure shows its own long toast. When all checks pass, SetRingtoneService is started with
     * the item, the playlist folder and the type.
     */
    private void setAsSound(int itemId, int soundType)
    {
        if(isSdCardMounted())
        {
            AudioItem item = null;
            if(playlist != null)
            {
                if(playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener handles both OK and Cancel and tells them apart by the button constant; back
     * presses and outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null value that differs from the last failed one; while lastBadHtml is null,
     * any non-null value passes.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private static boolean isSdCardMounted()
    {
        // Only MEDIA_MOUNTED counts, so a read-only mount also fails the check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Used when canWriteSettings is false. It explains the need, and OK opens the system
     * write-settings screen for this package with WRITE_SETTINGS_REQUEST_CODE. onActivityResult
     * then retries setAsSoundWithPermission with the stored code and index; cancel clears them.
     */
    private void requestWriteSettingsPermission(int code, int itemId)
    {
        pendingPermissionCode = code;
        pendingItemId = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }
        };

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean hasTelephony()
    {
        // Counts the device as a phone unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE, so a missing manager also counts as a phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in this activity's private preferences. It runs in onPause
     * and before a refresh, so restoreListPosition can return to the same row after the playlist
     * is replaced.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt(listIndex, index);
                    if(playlist != null)
                    {
                        editor.putString(playerState, playlist.playbackState.name());
                        editor.putInt(currentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a SAVE request for the JSON file. The playlist travels through PlaylistManager's
     * static setLoadedPlaylist slot rather than inside the intent.
     */
    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.action.SAVE",
                null, Shoutcastradio_1581862193_bec14c72c6.this,
                Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581862193_bec14c72c6_playlist.json");
        Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Scrolls to the stored row, or row 0 when nothing is stored. The index goes to
     * scrollToPosition as stored, even if the new playlist is shorter.
     */
    private void restoreListPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            index = prefs.getInt(listIndex, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Brings the title, time and transport buttons into line with the service, but only while the
     * service plays this screen's playlist. While playing it also schedules progressUpdater one
     * second later, which then keeps itself going.
     */
    private void refreshPlaybackUi()
    {
        if(audioService == null || !isPlaylistActive())
        {
            return;
        }
        boolean hasTrack = audioService.hasCurrentTrack();
        if(hasTrack)
        {
            if(titleView == null)
            {
                setTitleText(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if(pos != -1)
            {
                setTimeText(TimeFormatter.format(pos));
            }
            else
            {
                setTimeText("0:00");
            }
            if(audioService.isPlaying())
            {
                if(timeView != null)
                {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            // With no current track the time resets to 0:00 and the title is left as it is.
            setTimeText("0:00");
        }
        updateTransportButtons(audioService.isPlaying());
    }

    /**
     * Shows pause and hides play only when playing and the service's playlist is this one; every
     * other case shows play. A state reported for another screen's playlist therefore never shows
     * pause here.
     */
    private void updateTransportButtons(boolean playing)
    {
        boolean isPlaying = (playing && isPlaylistActive());
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the timer and forces the time visible, so the text never stays hidden after a blink
     * phase.
     */
    private void stopBlinking()
    {
        if(blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Used when playback stops: the seek bar goes to 0 and the time text to 0:00, looking the bar
     * up first if needed.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Records the text in statusText even when no title view is found, so it still reaches
     * onSaveInstanceState.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(text);
        }
    }

    private void setTimeText(String time)
    {
        if(timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if(timeView != null)
        {
            timeView.setText(time);
        }
    }

    /**
     * When the menu does not exist yet the request is only remembered in refreshSpinning, and
     * onCreateOptionsMenu calls this again once refreshItem is set.
     */
    private void startRefreshSpin()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request as well, so a later menu creation does not restart the spin.
     */
    private void stopRefreshSpin()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Only the write-settings screen's result is handled here. Its resultCode is not used;
     * canWriteSettings is asked again instead. If writing is now allowed, the stored sound action
     * continues to the storage permission step; if not, it is abandoned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionCode != -1 && pendingItemId != -1)
                {
                    setAsSoundWithPermission(pendingPermissionCode, pendingItemId);
                }
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request. For the three sound codes, a grant in the first
     * result slot runs setAsSound with the stored index. An empty result array, as when the
     * request is interrupted, or a refusal does nothing. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case RING_PERMISSION_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSION_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSION_CODE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs. showDialog creates each one once and then reuses it, calling
     * onPrepareDialog before every show, which is where the content is filled in.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DLG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog and
                            // the saved state stop treating the dialog as open.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DLG_TRACK_PROGRESS:

                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch task, clears the
                // pending track and removes the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_TRACK_PROGRESS);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For DLG_TRACK_INFO the view is filled from the trackInfo fields; for DLG_TRACK_PROGRESS the
     * background fetch for pendingTrack is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case DLG_TRACK_INFO:

                // Skips filling when the dialog is not meant to be showing or no view has been
                // inflated yet.
                if(!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(tv != null)
                {
                    // A missing or empty title shows the track_has_no_title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist, album, year, stream details and description each have a heading, a rule
                // and a text. All three parts are shown when the value is non-empty and set to
                // GONE otherwise, so an empty section takes no space.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(header != null)
                    {
                        header.setVisibility(View.VISIBLE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if(tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a runnable posted to the scroll
                        // view, so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(header != null)
                    {
                        header.setVisibility(View.GONE);
                    }
                    if(rule != null)
                    {
                        rule.setVisibility(View.GONE);
                    }
                    if(tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                break;

            case DLG_TRACK_PROGRESS:

                // A missing track, as when the dialog is shown again without a fetch pending, is
                // answered by removing the progress dialog and showing a toast, posted so it runs
                // after the show in progress.
                final AudioItem track = pendingTrack;
                if(track == null)
                {
                    if(uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(DLG_TRACK_PROGRESS);
                                Toast.makeText(Shoutcastradio_1581862193_bec14c72c6.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                        });
                    }
                    break;
                }
                // Live streams fetch stream status from their uri with ShoutcastInfoTask, unless
                // that uri equals the last failed value; then the info dialog opens at once with
                // only the title and description.
                if(track.type.isLiveStream())
                {
                    if(isNewHtml(track.uri))
                    {
                        pendingTrack = track;
                        ShoutcastInfoTask.DownloadListener completionCallback = new ShoutcastInfoTask.DownloadListener()
                        {
                            // A failure records the returned value in lastBadHtml, which isNewHtml
                            // checks on the next attempt.
                            public void onError(String html, int status)
                            {
                                lastBadHtml = html;
                            }

                            public void onTrackResolved(ResolvedTrack resolved)
                            {
                                applyTrackInfo(track, resolved, null);
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(completionCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else
                    {
                        applyTrackInfo(track, ResolvedTrack.empty(), null);
                    }
                }
                else //not streaming.
                {
                    // Other tracks read their tags: bundled assets through AssetTrackInfoTask on
                    // an opened file descriptor, other uris through RemoteInfoTask. Both report to
                    // updateFromMetadata, which passes the tags on with no stream data.
                    pendingTrack = track;
                    InfoCallback updateFromMetadata = new InfoCallback()
                    {

                        public void onInfoLoaded(TrackMetadata metadata)
                        {
                            applyTrackInfo(track, null, metadata);
                        }
                    };

                    if(track.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(updateFromMetadata);
                        trackInfoTask = task;
                        try
                        {
                            // An asset lives under the playlist's folder when one is set; for
                            // example folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String assetName = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if(assetFolder != null && !"".equals(assetFolder))
                            {
                                assetName = assetFolder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        applyTrackInfo(track, null, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(updateFromMetadata);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
                break;
        }
    }


    /**
     * Inflates the radio menu, then pins or removes the share item. The refresh item is kept only
     * when needsRefresh is set and is stored for startRefreshSpin, and a spin requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if(needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning)
            {
                startRefreshSpin();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items are applied and then always passed on to the base class; repeat items are
     * passed on only when there is no playlist. All other items handled here return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch(item.getItemId())
        {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                else
                {
                    handled = false;
                }
                break;

            // Saving the list position first lets updateAdapter scroll back to the same row once
            // the expanded playlist arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();

                break;

            // Sends the stop action to the service; without a service reference nothing happens.
            case R.id.stop:

                if(audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(),
                                    null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass());
                    startService(i);
                }
                break;

            // Uses the service's now-playing text when the service has a current track, ignoring
            // the no_track text, and adds a shareable uri. Otherwise it describes the playlist's
            // current item, and if the text is still empty the app name is shared. The text goes
            // out in a plain-text ACTION_SEND intent.
            case R.id.share:

                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0)
                    {
                        if(!title.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if(track != null)
                    {
                        if(track.isShareableUrl())
                        {
                            if(shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += track.uri;
                        }
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:

                handled = false;
        }
        if(!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * Context items carry the playlist position as their item id and the action as their group id,
     * as onCreateItemContextMenu adds them. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11
     * to 13 and 19 manage downloads, and 14 to 18 control playback. Any other group goes to the
     * base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // NO_POSITION (-1) as the id marks an item that is not one of this screen's rows.
        if(position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId())
        {
            case 1:

                if(!ringtoneEnabled)
                {
                    break;
                }

                // Sound actions first need WRITE_SETTINGS. When it is missing, the system screen
                // is requested, and the storage permission step runs after it returns.
                if(canWriteSettings())
                {
                    setAsSoundWithPermission(RING_PERMISSION_CODE, position);
                }
                else
                {
                    requestWriteSettingsPermission(RING_PERMISSION_CODE, position);
                }
                break;

            case 2:

                if(!notificationEnabled)
                {
                    break;
                }

                if(canWriteSettings())
                {
                    setAsSoundWithPermission(NOTIFICATION_PERMISSION_CODE, position);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CODE, position);
                }
                break;

            case 3:

                if(!alarmEnabled)
                {
                    break;
                }

                if(canWriteSettings())
                {
                    setAsSoundWithPermission(ALARM_PERMISSION_CODE, position);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_PERMISSION_CODE, position);
                }
                break;

            case 4:
                if(!shareEnabled)
                {
                    break;
                }

                // Shares a single row using describeTrack, falling back to the app name, or
                // explains in a toast why no item was found.
                AudioItem track = null;
                int msgId = 0;
                if(playlist != null)
                {
                    track = playlist.getItem(position);
                    if(track != null)
                    {
                        String shareText = describeTrack(track);
                        if(shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appId));
                        }
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(intent);
                    }
                    else
                    {
                        msgId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    msgId = R.string.error_no_playlist;
                }
                if(msgId != 0)
                {
                    Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                }
                break;

            case 6:

                if(playlist != null)
                {
                    AudioItem mediaItem = playlist.getItem(position);
                    if(mediaItem == null)
                    {
                        break;
                    }

                    // The track must be stored before showDialog, because preparing the progress
                    // dialog reads pendingTrack to start the fetch.
                    pendingTrack = mediaItem;
                    showDialog(DLG_TRACK_PROGRESS);
                }
                break;

            // Download and play, only for downloadable items that are not live streams. It builds
            // a PendingIntent that will later start AudioService on this index, carrying the
            // playlist id, the PlaylistManager action prefix and a second PendingIntent that
            // reloads the JSON playlist, and gives it to the download as the autoplay action.
            case 11:

                if(playlist != null)
                {
                    AudioItem mediaItem = playlist.getItem(position);
                    if(mediaItem == null)
                    {
                        break;
                    }
                    if(!mediaItem.isDownloadable())
                    {
                        break;
                    }
                    if(mediaItem.type.isLiveStream())
                    {
                        break;
                    }
                    // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                    // intents for different downloads are not treated as the same PendingIntent.
                    int requestCode = RequestCodes.next();
                    Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY",
                            null, Shoutcastradio_1581862193_bec14c72c6.this, AudioService.class);
                    intent.putExtra(extraTrackIndex, position);
                    intent.putExtra(extraPlayerType, 3);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", playlist.id);
                    String prefix = Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.getActionPrefix();
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                    String trackTitle = mediaItem.title;
                    if(trackTitle != null && !trackTitle.isEmpty())
                    {
                        intent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.createLoadIntent(Shoutcastradio_1581862193_bec14c72c6.this,
                            "Shoutcastradio_1581862193_bec14c72c6_playlist.json");
                    PendingIntent loadPendingIntent =
                            PendingIntent.getService(Shoutcastradio_1581862193_bec14c72c6.this,
                                    RequestCodes.next(),
                                    loadIntent, 0);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                    PendingIntent pendingIntent =
                            PendingIntent.getService(Shoutcastradio_1581862193_bec14c72c6.this,
                                    requestCode,
                                    intent, 0);
                    if(pendingIntent != null)
                    {
                        // When the cache service is not bound, the same request is sent as a
                        // DOWNLOAD intent with AUTOPLAY set to true.
                        if(audioCacheService != null)
                        {
                            String uri = mediaItem.uri;
                            audioCacheService.download(uri, false, true, pendingIntent);
                        }
                        else
                        {
                            Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", mediaItem.uri);
                            i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                            i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(i);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(Shoutcastradio_1581862193_bec14c72c6.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Download only: the same item checks as group 11, with no autoplay intent.
            case 12:
            {
                if(playlist != null)
                {
                    AudioItem mediaItem = playlist.getItem(position);
                    if(mediaItem == null)
                    {
                        break;
                    }
                    if(!mediaItem.isDownloadable())
                    {
                        break;
                    }
                    if(mediaItem.type.isLiveStream())
                    {
                        break;
                    }
                    if(audioCacheService != null)
                    {
                        String uri = mediaItem.uri;
                        audioCacheService.downloadFile(uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", mediaItem.uri);
                        i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                        startService(i);
                    }
                }
                break;
            }

            // Cancelling only works through a bound cache service; while it is unbound, the
            // request is dropped.
            case 13:
            {

                if(playlist != null)
                {
                    if(audioCacheService != null)
                    {
                        AudioItem mediaItem = playlist.getItem(position);
                        if(mediaItem != null)
                        {
                            String uri = mediaItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is unbound.
            case 19:
            {
                if(playlist != null)
                {
                    AudioItem mediaItem = playlist.getItem(position);
                    if(mediaItem == null)
                    {
                        break;
                    }

                    if(audioCacheService != null)
                    {
                        String uri = mediaItem.uri;
                        audioCacheService.deleteFile(uri);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", mediaItem.uri);
                        startService(i);
                    }
                }
                break;
            }

            // Both play entries start the track just as a tap on the row would.
            case 14:
            case 15:

                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause acts only on the row that is the current track of a playlist the service
            // holds; other rows are ignored.
            case 16:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null, Shoutcastradio_1581862193_bec14c72c6.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Stop follows the same rule as pause: only the current row of the service's matching
            // playlist.
            case 17:
            {
                if(audioService != null && playlist != null)
                {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, Shoutcastradio_1581862193_bec14c72c6.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Resets the item's cached size to 0. If the row is the one the service is playing,
            // playback is stopped first. Without a cache service, a non-current row changes
            // nothing and the list is not redrawn.
            case 18:
            {
                if(audioService != null && playlist != null)
                {
                    boolean needNotify = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        needNotify = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needNotify = true;
                    }
                    if(needNotify)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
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
     * A tap plays the tapped row; negative positions, such as NO_POSITION for a row being removed,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid row, using the position as item id and the action as group id
     * for onContextItemSelected. Track info is offered only when the row has an item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null)
        {
            return;
        }
        if(!playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if(track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if(shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; clicks from unknown
     * views fall through the switch unhandled.
     */
    @Override
    public void onClick(View v)
    {

        if(v == null)
        {

            return;

        }



        switch(v.getId())
        {

            // Play hands the playlist to the service and starts at its current index; with no
            // playlist the index stays 0.
            case R.id.play:

                if(audioService != null)
                {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    int startIndex = 0;
                    if(playlist != null)
                    {

                        startIndex = playlist.getCurrentIndex();

                    }

                    Intent i = new Intent(audioService.getPlayAction(),
                            null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass());
                    i.putExtra(extraTrackIndex, startIndex);
                    i.putExtra(extraPlayerType, 3);
                    startService(i);
                    buildEventName();
                    getActivityTitleForAnalytics();

                }

                break;

            // Pause and stop go straight to the service whichever playlist it holds.
            case R.id.pause:

                if(audioService != null)
                {

                    startService(new Intent(audioService.getPauseAction(),
                            null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass()));

                }

                break;

            case R.id.stop:

                if(audioService != null)
                {

                    startService(new Intent(audioService.getStopAction(),
                            null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass()));

                }

                break;

            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the playlist's current marker moves and the list redraws, without
            // starting playback.
            case R.id.prev:

                if(isPlaylistActive())
                {

                    startService(new Intent(audioService.getPreviousAction(),
                            null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass()));
                }
                else
                {
                    if(playlist != null)
                    {

                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }

                    }
                    else
                    {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    }

                }

                break;

            case R.id.next:


                if(isPlaylistActive())
                {

                    startService(new Intent(audioService.getNextAction(),
                            null, Shoutcastradio_1581862193_bec14c72c6.this, audioService.getClass()));

                }
                else
                {

                    if(playlist != null)
                    {

                        // MANUAL is passed as the advance reason for a user-requested step.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if(adapter != null)
                        {

                            adapter.notifyDataSetChanged();

                        }

                    }
                    else
                    {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    }

                }

                break;

            // Toggles shuffle based on the stored mode, not on the playlist's field, and confirms
            // the new state in a toast.
            case R.id.indicator_shuffle:

                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {

                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));

                }
                else // otherwise, off
                {

                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

                }

                break;

            case R.id.indicator_repeat:

                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from
                // the stored mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode)
                {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                }

                break;
        }
    }

    /**
     * Sets up the controls and the list, restores the dialog and refresh state, and then obtains a
     * playlist. If PlaylistManager is not loading yet, an expandable track list is requested from
     * the JSON file and arrives later by broadcast, while a plain one is built from the resource
     * arrays and shown at once. If it is already loading, only the refresh flags are set and the
     * coming broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1581862193_bec14c72c6_activity_title);

        // The control bar is inflated into the music_controls stub; View.NO_ID leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when adapter contents change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appId == -1)
        {
            appId = AppInfo.getThemeId(this);
        }

        // trackInfoPending also becomes true when a fetch was still in progress at save time.
        boolean trackInfoPending = false;
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
            if(pendingTrack != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTitleText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {

            autoPlayTrack = intent.getIntExtra(AutoPlayTrack, -1);
            fromNotification = intent.getBooleanExtra(Shoutcastradio_1581862193_bec14c72c6.fromNotification, false);

        }

        // The default start of track 0 applies only to a fresh launch that did not come from a
        // notification; a recreation never auto-plays by default.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if(!Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Shoutcastradio_1581862193_bec14c72c6_track_types,
                            R.array.Shoutcastradio_1581862193_bec14c72c6_track_files);
            if(playlistExpandable)
            {
                needsRefresh = true;
                long maxAge = MAX_AGE_MILLISECS;
                // While the track-info dialog is open or being fetched, the age limit sent is 0
                // rather than one day.
                if(showingTrackInfo || trackInfoPending)
                {
                    maxAge = 0;
                }
                Intent i = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.action.LOAD",
                        null, Shoutcastradio_1581862193_bec14c72c6.this, Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.class);
                i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862193_bec14c72c6_playlist.json");
                i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(i);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Shoutcastradio_1581862193_bec14c72c6/radio_playlist_11";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Shoutcastradio_1581862193_bec14c72c6_track_files,
                        R.array.Shoutcastradio_1581862193_bec14c72c6_track_titles,
                        R.array.Shoutcastradio_1581862193_bec14c72c6_track_descriptions,
                        R.array.Shoutcastradio_1581862193_bec14c72c6_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                updateAdapter();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Shoutcastradio_1581862193_bec14c72c6_track_types,
                                R.array.Shoutcastradio_1581862193_bec14c72c6_track_files);
                // After a recreation these flags come from the saved state instead.
                needsRefresh = playlistExpandable;
            }
            // A running expansion restarts the refresh spin, deferred until the menu exists if
            // needed.
            if(Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.isExpanding(this))
            {
                startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Common ads initialization.

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Shoutcastradio_1581862193_bec14c72c6.this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means the tint comes from the theme until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;

        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The same word buildEventName lower-cases into its event name.
        return ("Radio");
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only screens with an expandable playlist refresh the ads when returning from the stopped
        // state.
        if(playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Shoutcastradio_1581862193_bec14c72c6.this, contentAdLayout);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags that onCreate reads back. The scroll offset is
     * stored only while the dialog is showing; otherwise the key is absent and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingTrack != null)
        {
            outState.putParcelable(GettingTrackInfo, pendingTrack);
        }
        outState.putString(LastBad7Html, lastBadHtml);

        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        View scrollView;
        if(showingTrackInfo && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless it is already bound or binding, binds the cache
     * service, and registers the three local receivers once each. It then refreshes the UI in case
     * the service reference is still set from before.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START",
                    null, Shoutcastradio_1581862193_bec14c72c6.this, AudioService.class);
            intent.putExtra(extraPlayerType, 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and unregisters the receivers, so onStart can set everything up again.
     * The receivers are local-broadcast ones, so nothing reaches the screen while it is stopped.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if(playlistExpandable && !Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        // Views fetched lazily are dropped, so the next setTitleText and resetProgress look them
        // up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A swatchColor of -1 means no swatch: the background stays as it is and only the tint is
     * recalculated, from the theme when textColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main, which must contain the recycler that onCreate uses without a null
        // check, along with the music_controls stub and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Shoutcastradio_1581862193_bec14c72c6_activity_title));
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * playlist; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {
            String action = intent.getAction();
            if(!isPlaylistActive())
            {
                return;
            }
            if("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra(extraPlayerType, 0);
                // valueOf throws for a missing or unknown state name, so every STATE_CHANGED
                // broadcast must carry a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch(state)
                {
                    case Playing:

                        // Playing refreshes from the service, shows pause and keeps the time
                        // steady.
                        refreshPlaybackUi();
                        updateTransportButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        updateTransportButtons(false);
                        // Paused shows play and starts blinking the time text.
                        startBlinking();

                        break;

                    case Stopped:

                        resetProgress();
                        updateTransportButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }

                        break;

                    // Preparing already counts as playing for the buttons, shows the service's
                    // title and restarts the time at 0:00.
                    case Preparing:

                        if(audioService != null)
                        {
                            String title =
                                    audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updateTransportButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list, so the row indicators follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty one arriving while the
                // service is stopped is blanked, unless the title already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null
                        && audioService.getState()
                        == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            }
            else if("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when absent, and the seek bar is updated only
                // if it has been looked up.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,
                              Intent intent)
        {

        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context,
                              Intent intent)
        {

            String action = intent.getAction();
            if("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action))
            {

            }

        }

    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED replace the playlist with the one left
     * in the manager's static slot; NOT_LOADED starts an expansion; an ERROR carrying
     * ERROR_EXPANDING stops the spin.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context,
                              Intent intent)
        {

            String action = intent.getAction();
            if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {

                // releaseTrack is false when there is no service, or when the service holds a
                // playlist that does not match the old one, so a service busy with another list is
                // not handed this one. The match is tested before the playlist is replaced.
                boolean releaseTrack = true;
                if(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                {

                    releaseTrack = false;

                }

                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Shoutcastradio_1581862193_bec14c72c6.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581862193_bec14c72c6.this.getPlaylistMode();
                Playlist p =
                        Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.getLoadedPlaylist();
                if(p != null)
                {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The freshly loaded playlist is written back through PlaylistManager straight
                    // away.
                    savePlaylist();
                    if(releaseTrack)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                    refreshPlaybackUi();
                    if(audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {

                        startBlinking();

                    }

                }

            }
            else if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // A playlist that could not be loaded from file is rebuilt by expansion, which
                // also starts the refresh spin.
                expandPlaylist();

            }
            else if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {

                // Same rule as for LOADED, but the expanded playlist is not saved here, since
                // expandPlaylist asked PlaylistManager to save after expanding.
                boolean releaseTrack = true;
                if(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                {

                    releaseTrack = false;

                }

                Playlist.RepeatMode repeatMode = Shoutcastradio_1581862193_bec14c72c6.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581862193_bec14c72c6.this.getPlaylistMode();
                Playlist p =
                        Shoutcastradio_1581862193_bec14c72c6_PlaylistManager.getLoadedPlaylist();
                if(p != null)
                {

                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if(releaseTrack)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                }

                // The spin stops even when no playlist was left in the slot.
                stopRefreshSpin();

            }
            else if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862193_bec14c72c6.PlaylistManager.broadcast.ERROR".equals(action))
            {

                String s = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if(s != null)
                {

                    // valueOf throws for an unknown status name; every status other than
                    // ERROR_EXPANDING is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status)
                    {
                        case ERROR_EXPANDING:

                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }

                }

            }
        }

    }

    /**
     * Background pass over the playlist that keeps each item's cache record in step with files on
     * disk and with the player. It returns true when any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled. It reads the activity's fields through host
     * from a worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean>
    {

        Shoutcastradio_1581862193_bec14c72c6 host;

        @Override
        protected Boolean doInBackground(Object... args)
        {

            boolean needNotify = false;
            if(host.playlist != null && host.audioCacheService != null)
            {

                AudioItem track;
                AudioItem currentTrack;
                int index;
                boolean isCurrentTrack = false;
                boolean trackMatches = false;
                CacheItem.CacheState state;
                CacheItem cacheItem;
                String uri;
                // With caching disabled, fileExists is always false, so every cached item loses
                // its flag and every DOWNLOADED item goes back to NONE.
                boolean enableCache = CacheSettings.isCachingEnabled();
                boolean autoDownloadOnline = CacheSettings.isAutoDownloadEnabled();
                boolean fileExists;
                if(host.audioService != null)
                {

                    trackMatches = host.playlist.matches(host.audioService.getPlaylist());
                    // When the lists do not match, trackMatches is false, so the current-track
                    // updates below never run, whatever isSameItem returns.
                    currentTrack = (trackMatches ? host.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // between items.
                    for(index = 0; index < host.playlist.size() && !isCancelled(); ++index)
                    {

                        track = host.playlist.getItem(index);
                        if(track == null)
                        {

                            continue;

                        }

                        uri = track.uri;
                        isCurrentTrack = track.isSameItem(currentTrack);
                        if(host.audioCacheService.isDownloaded(uri))
                        {

                            cacheItem = host.audioCacheService.getItem(uri);
                            // A cached item whose file is gone loses its cached flag.
                            if(cacheItem.cached)
                            {

                                fileExists = enableCache && host.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(host.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if(!fileExists)
                                {

                                    host.audioCacheService.setItemFlag(uri, false);
                                    needNotify = true;

                                }

                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {

                                fileExists = enableCache && host.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(host.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if(fileExists)
                                {

                                    host.audioCacheService.setItemFlag(uri, true);

                                }
                                else
                                {

                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                }

                                needNotify = true;

                            }

                            state = cacheItem.state;
                            // With auto-download on, a QUEUED item that is downloadable and not a
                            // live stream is started now.
                            if(autoDownloadOnline && state == CacheItem.CacheState.QUEUED)
                            {

                                if(track.isDownloadable() && !track.type.isLiveStream())
                                {

                                    host.audioCacheService.downloadFile(track.uri);

                                }

                            }
                            else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {

                                if(!trackMatches || !isCurrentTrack)
                                {

                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotify = true;

                                }

                            }

                        }

                        // The service's current row gets STREAMING or PLAYING while it plays, and
                        // PAUSED while it is paused. This runs whether or not that row is
                        // downloaded.
                        if(trackMatches && isCurrentTrack)
                        {

                            if(host.audioService.isPlaying())
                            {

                                CacheItem.CacheState newState;
                                if(host.audioService.isStreaming())
                                {

                                    newState = CacheItem.CacheState.STREAMING;

                                }
                                else
                                {

                                    newState = CacheItem.CacheState.PLAYING;

                                }

                                host.audioCacheService.setItemStatus(uri, newState);
                                needNotify = true;

                            }
                            else if(host.audioService.isPaused())
                            {

                                host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needNotify = true;

                            }

                        }

                    }

                }
                else
                {

                    // Without a player reference only the file checks run, and play states are
                    // left as they are.
                    for(index = 0; index < host.playlist.size() && !isCancelled(); ++index)
                    {

                        track = host.playlist.getItem(index);
                        if(track == null)
                        {

                            continue;

                        }

                        uri = track.uri;
                        if(host.audioCacheService.isDownloaded(uri))
                        {

                            cacheItem = host.audioCacheService.getItem(uri);
                            if(cacheItem.cached)
                            {

                                fileExists = enableCache && host.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(host.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if(!fileExists)
                                {

                                    host.audioCacheService.setItemFlag(uri, false);
                                    needNotify = true;

                                }

                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {

                                fileExists = enableCache && host.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(host.audioCacheService.getFilePath(
                                        cacheItem.fileName)).exists();
                                if(fileExists)
                                {

                                    host.audioCacheService.setItemFlag(uri, true);

                                }
                                else
                                {

                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                }

                                needNotify = true;

                            }

                        }

                    }

                }

            }
            else if(host.playlist != null)
            {

                AudioCacheService service = host.audioCacheService;

            }

            return needNotify;

        }

        @Override
        protected void onPostExecute(Boolean notify)
        {

            // Skips the redraw after cancellation, when the activity may already be stopped.
            if(!isCancelled() && notify)
            {

                if(host.recycler != null)
                {

                    RecyclerView.Adapter adapter = host.recycler.getAdapter();
                    if(adapter != null)
                    {

                        adapter.notifyDataSetChanged();

                    }

                }

            }

        }

        @Override
        protected void onCancelled()
        {

        }

    }

}
