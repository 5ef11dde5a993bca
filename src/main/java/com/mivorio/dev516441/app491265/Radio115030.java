/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService and tracks
 * download state through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or expanded by the
 * Radio115030_PlaylistManager service, which hands the result back through its static
 * loaded-playlist slot and a local PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStart binds
 * both services and registers three local receivers; onStop saves the playlist, unbinds the
 * services and unregisters the receivers. Whichever of onServiceConnected and refreshAdapter first
 * runs with both a playlist and a service hands the list over and consumes any pending auto-play
 * request. onContextItemSelected dispatches on the menu group to ringtone setting behind
 * permission round trips, sharing, playback, cache actions and a track info dialog filled by
 * background lookup tasks.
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
 * Receives its own control button clicks through View.OnClickListener, and row taps and row
 * context menus through the two PlaylistAdapter listener interfaces; refreshAdapter passes this
 * activity three times to the adapter constructor when it first creates the adapter.
 */
public class Radio115030 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    // Fields

    private static boolean enabledByDefault = true;

    /**
     * Checks whether the parent activity can be reached with the UP button.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // Permission codes
    private static final int RINGTONE_PERMISSION = 1;
    /**
     * These three codes, 1 to 3, do double duty: each is the request code given to
     * ActivityCompat.requestPermissions and also the ringtone kind kept in permissionRequestCode,
     * and onRequestPermissionsResult maps it back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int NOTIFICATION_PERMISSION = 2;
    private static final int ALARM_PERMISSION = 3;
    /**
     * Request code for startActivityForResult on the system write-settings page; onActivityResult
     * acts only on this code and hands every code, this one included, to the superclass
     * afterwards.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids passed to showDialog. When the progress dialog is shown, onPrepareDialog starts the
     * metadata lookup; showTrackInfo later removes the progress dialog and shows the info dialog,
     * whose views onPrepareDialog fills from the track fields.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * The group id of each context menu entry selects the action in onContextItemSelected, while
     * the item id carries the playlist index of the row, so one set of entries serves every track.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE_ONLY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_MANUAL_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_CLEAR_CACHED_FILE = 18;
    private static final int CONTEXT_MENU_DELETE_FILE = 19;

    // Saved instance state keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys: onSaveInstanceState writes each of them and onCreate reads them back, so a key
     * changed on only one side restores null, false or 0 without any error.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * -1 asks onCreate to fill this in from AppInfo.getThemeId; the value is later passed to
     * AppInfo.getAppName for the brand-name fallback in share texts.
     */
    int brandResId = -1;	// automatic

    /**
     * Kept apart from the title view so setTrackTitle can record the text before the view has been
     * found, and so onSaveInstanceState can persist it for onCreate to re-apply after recreation.
     */
    private String statusText;  // can be accessed before View needed

    /**
     * The ringtone kind and the row waiting on a permission dialog or on the write-settings page;
     * -1 means nothing is pending, and the grant, denial, cancel and negative-button paths reset
     * both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Colours of the toolbar controls. applyToolbarColor overwrites both text colours, either from
     * the toolbar theme or from the body colour that onToolbarSwatchReady passes in; toolbarColor
     * keeps the swatch's primary colour.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarColor;
    private int toolbarSecondaryColor = 0xdfffffff;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceBound turns true only in onServiceConnected, so serviceBindRequested covers the gap
     * between bindService and that callback and keeps onStart from binding twice; onStop clears
     * both after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Ringtone settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
     * onContextItemSelected.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;

    /**
     * shareEnabled gates the per-row Share entry; shareMenuShown decides in onCreateOptionsMenu
     * whether the toolbar share item is pinned or removed; showingTrackInfo is true while the info
     * dialog is up and is saved so the dialog can be rebuilt after recreation.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    boolean showingTrackInfo;

    // playlist state
    private Playlist playlist;
    /**
     * playlistExpandable comes from Playlist.isExpandable or the bundle and decides whether the
     * manager service loads, saves and refreshes the list. autoPlayTrackIndex holds the
     * AutoPlayTrack intent extra and autoPlayPending asks for track 0; both are consumed once a
     * playlist and the service are present together.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    private boolean configChanging;

    /**
     * Each receiver field doubles as a registration marker: onStart registers a receiver only
     * while its field is null, and onStop unregisters it and sets the field back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PendingTask loadingTask;

    /**
     * Found in onCreateOptionsMenu when needRefreshAction is set; showRefreshAction expands its
     * action view as a progress indicator. startProgressWhenReady remembers a show request made
     * before the menu existed so onCreateOptionsMenu can replay it, and onSaveInstanceState keeps
     * it across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Background pass started from the cache connection callback that reconciles per-row cache
     * states with files and playback; onStop cancels it.
     */
    private PlaylistCacheSyncTask playlistLoadTask;

    /**
     * Handles connection to player service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        // Takes a direct service reference from the binder, refreshes the controls and the pause
        // blink, then reconciles playlists: a service with no list, or an empty one, takes the
        // activity's list, while a service already holding a matching list lends its own object,
        // so activity, adapter and service share one list and its current index.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // get service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Set before syncPlaybackUi and playTrack run below, because playTrack binds again
            // whenever this flag is still false.
            serviceBound = true;
            syncPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Starts the paused-state blink from the service's current state, the same thing
                // the Paused case of AudioServiceReceiver does when that broadcast arrives.
                if (blinkTask != null) blinkTask.start();
            }

            // If a playlist has already been loaded, hand it to the service or adopt the service's copy
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with nothing to play receives the loaded list together with
                // setAutoPlay(false).
                if (serviceList == null || serviceList.size() == 0) {
                    // If service has no playlist or empty playlist, then set it to the loaded playlist
                    audioService.setPlaylist(playlist);
                    // The same player type value this activity puts in its PLAYER_TYPE intent
                    // extras.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // If service already holds the same playlist, use the service's copy
                    if (playlist.matches(serviceList))	{
                        // Adopting the service's object keeps the current index and playback state
                        // that the service has been updating, and the adapter is pointed at that
                        // same object so the rows reflect them.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)Radio115030.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // The service counts as idle when stopped, or when paused on some other list.
                // Example: launched with AutoPlayTrack=2 while the service is stopped, track 2
                // starts; if the service is already playing, nothing starts, yet the index is
                // still reset to -1 so the request cannot fire later from refreshAdapter.
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !isCurrentList);
                if (autoPlayTrackIndex >= 0)	{
                    if (idle) playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) playTrack(0);
                    autoPlayPending = false;
                }
            }    // if playlist
        } // onServiceConnected

    };	// player connection

    /**
     * Handles connection to the cache service; every cache action also has a path through
     * startService for when it is not bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName serviceComponent) {
            // Marks the cache as unbound so the next onStart binds it again.
            cacheBound = false;
            loadingTask = null;
        }

        @Override
        public void onServiceConnected(ComponentName serviceComponent,
                                       IBinder service) {
            // get service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Set before the calls below; onStop only unbinds the cache connection while this flag
            // is true.
            cacheBound = true;

            // The two file names are handed to the cache service before the sync task below starts
            // querying it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio115030_cache.dat");
            playlistLoadTask = new PlaylistCacheSyncTask();
            // The task reads playlist, audioService and audioCacheService through this reference
            // from its background thread, so it must be assigned before execute.
            playlistLoadTask.radio = Radio115030.this;
            playlistLoadTask.execute();

        } // onServiceConnected

    };	// cache connection

    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    AudioItem pendingTrack;
    private boolean trackInfoBlinkVisible = false;

    /**
     * Blink timer
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible, which makes it
            // blink while paused; nothing happens until setTimeText has found the label. Every
            // stop of the blink elsewhere forces the label back to VISIBLE, because the toggle may
            // stop on its invisible phase.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(trackInfoBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkVisible = !trackInfoBlinkVisible;
            }
        }
    });

    // controls
    private SeekBar seekBar;
    private TextView timeCurrentView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    // thread and runnable for progress updater
    private final Handler handler = new Handler();
    /**
     * Polls the service position: each run updates the time label, and the seek bar when one has
     * been looked up, then posts itself again 1000 ms later only while isPlaying() holds, so a
     * pause or stop ends the loop after one final update. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                // check for current position
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }};

    private int rotation = -1;

    // Helper methods

    /**
     * Build text for an intent
     * @param item
     * @return
     */
    private String buildListeningText(AudioItem item) {
        // Construct description of current playing track
        String itemDescription = "";
        // Builds the share sentence for one item. With a title, whichever of artist, album and
        // year are present follow in parentheses, comma-separated in that order: title "Song",
        // artist "Band", no album, year "1999" gives "Song (Band, 1999)". Without a title the uri
        // alone is used, and a null item leaves the description empty before R.string.listening_to
        // wraps it.
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";
                    if (hasArtist) {
                        t += artist;
                        if (hasAlbum) {
                            t += ", " + album;
                            if (hasYear) {
                                t += ", " + year;
                            }
                        } else if (hasYear) {
                            t += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            t += album;
                            if (hasYear) {
                                t += ", " + year;
                            }
                        } else if (hasYear) {
                            t += year;
                        }
                    }
                    t += ")";
                }
                // For a shareable item the uri follows the details after a single space.
                if (item.isShareableUrl()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += item.uri;
                }
                itemDescription = t;
            } else {
                // Resource with no title?
                t = item.uri;
                if (t != null && t.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Set ringtone type for selected track with necessary permission
     * @param ringtoneType
     * @param trackIndex
     */
    private void setRingtoneWithPermission(int ringtoneType, final int trackIndex) {
        // Determine permission row
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Stored before any dialog so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can finish the request after the asynchronous round trip.
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Check if permission obtained
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Check if rationale for permission must be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show confirmation prompt
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog uses this one listener for both buttons, so
                                // which decides: OK asks the system for the storage permission,
                                // anything else forgets the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is the same value as ringtoneType, so
                                        // onRequestPermissionsResult can recover the ringtone kind
                                        // from the request code alone.
                                        ActivityCompat.requestPermissions(
                                                Radio115030.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with Back or a touch outside takes this path instead
                                // of the click listener, so it must clear the pending request as
                                // well.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{permission},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Permission is already held, so the code is mapped to its RingtoneManager type
                // and handled at once; an unknown code does nothing here but still clears the
                // pending state below.
                case RINGTONE_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Push the result of a metadata retrieval task
     * @param item
     * @param metadata
     */
    void showTrackInfo(final AudioItem item, final ResolvedTrack metadata) {
        // Clearing the task and pending item first means a later cancel of the progress dialog has
        // nothing to stop, and onSaveInstanceState no longer saves the item as still being
        // fetched.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            // The handler was created with the activity on its thread, so the dialog calls below
            // run there whichever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, unlike a dismiss, discards the progress dialog so the next
                    // showDialog builds it again through onCreateDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo = "";
                    // ResolvedTrack.empty() is compared by reference; it or null leaves the stream
                    // block blank. With a song title the item title and song title are joined by
                    // two line separators, e.g. "Station" and "Tune" become "Station", a blank
                    // line, then "Tune".
                    if (metadata != null && metadata != ResolvedTrack.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = item.title
                                    + newline + newline + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // filled into its string resource.
                        shoutcastInfo =
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate, metadata.bitrate)
                        ;
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // a fresh lookup shows only title, stream block and description, and the
                    // description scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Must be true before showDialog because onPrepareDialog fills the info view
                    // only while this flag is set.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Set ringtone type for selected track with necessary settings permission
     * @param ringtoneType
     * @param trackIndex
     */
    private void setRingtoneWithSettingsPermission(int ringtoneType, final int trackIndex) {
        // Determine permission row
        permissionRequestCode = ringtoneType;
        // Kept so onActivityResult can go on to the storage permission step once the user returns
        // from the system page.
        pendingTrackIndex = trackIndex;

        // Show confirmation prompt
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK opens the system page for modifying system settings; any other button
                        // clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI names this app, so the system page opens on its
                                // entry instead of a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                                // The result code of this page is not used; onActivityResult
                                // checks Settings.System.canWrite again instead.
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Merge the playing state of the service's playlist into a newly loaded playlist
     * and assign the loaded playlist to the service.
     * @param loadedList
     */
    private void mergeServicePlaylist(Playlist loadedList) {
        // Gives a freshly loaded list to the service while keeping playback continuity. If the
        // service holds a list that is neither identical to the activity's playlist nor matching
        // the loaded one, it returns early and the service keeps its own list. For a matching list
        // the playing track is located in the new list and made current; the service's playback
        // state is then copied into the list, which becomes the service's list. With no service
        // list the new list is assigned as is.
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isIdentical((Object) playlist)) {
                    if (!serviceList.matches(loadedList)) {
                        return;
                    }
                    // Attempt to find playing track in new list and use it as active track
                    int playingIndex = serviceList.getCurrentIndex();
                    // The service's own index is kept only if its item is the service's current
                    // item; otherwise the track is searched for. Example: the service plays an
                    // item stored at index 4, the reloaded list holds it at 6, so indexOf returns
                    // 6; an item that indexOf misses can still be found by indexOfUri.
                    if (playingIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // look for current track first, then by URL
                            playingIndex = loadedList.indexOf(currentTrack);
                            if (playingIndex == -1) {
                                playingIndex = loadedList.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // untouched.
                    if (loadedList.isValidIndex(playingIndex)) {
                        loadedList.setCurrentIndex(playingIndex);
                    }
                }

                // Save playback state in list
                loadedList.playbackState = audioService.getState();
            }

            // Assign list to service
            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the shown text instead of
     * stacking new toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Set toolbar control color
     * @param color
     */
    private void applyToolbarColor(int color) {
        // -1 means no explicit colour, so the foreground colour of the toolbar theme is used; if
        // that theme attribute resolves to 0 the previous toolbarTextColor stays. onCreate passes
        // -1, while onToolbarSwatchReady passes the swatch body colour.
        if (color == -1) {
            // Extract color from theme definition
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            toolbarTextColor = color;
        }

        // The secondary colour starts equal to the text colour and becomes the theme's accent
        // colour when the toolbar theme resolves.
        toolbarSecondaryColor = toolbarTextColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), toolbarTextColor);
        }

        // Each control is tinted only if it exists in the inflated controls layout; the lookups
        // can return null, for example when the stub inflated nothing and was hidden.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set ringtone type for selected track
     * @param trackIndex
     * @param ringtoneType
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        // Checks in order: external storage mounted, playlist loaded, index valid, item not a live
        // stream, and for TYPE_RINGTONE only, a phone radio; the first failure shows a toast
        // naming the problem. When all pass, SetRingtoneService is started with the item, the
        // playlist folder and the type, and the rest is left to that service. Notification and
        // alarm sounds need no telephony.
        if (isExternalStorageMounted()) {
            // Check if playlist is loaded
            if (playlist != null) {
                // Check if selected track is not a stream and playlist is available
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // OK to set media as ringtone
                        if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // Start service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio115030.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio115030.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio115030.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio115030.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio115030.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set value of time display label
     * @param text
     */
    private void setTimeText(String text) {
        // Set the label
        if (timeCurrentView == null) {
            // The label is looked up lazily and cached; if the layout lacks it the call does
            // nothing.
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Set value of track title label and status view
     * @param trackText
     */
    private void setTrackTitle(String trackText) {
        // The text is stored even when no title view exists, so it can be saved and re-applied
        // later.
        statusText = trackText;
        // Set the label
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; every caller in this class passes
     * one of the three handled types, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int resourceId) {
        String ringtoneType = "";

        switch (resourceId) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + resourceId);
        }

        return ringtoneType;
    }

    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Private methods

    private void expandPlaylist() {
        // Start playlist manager service
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115030_PlaylistManager.class);

        // Pass playlist properties to manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This list is built without fromResources; it reaches the manager service through the
        // static slot before startService, while the item resources and options follow as intent
        // extras.
        builder.name = "Radio115030/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        // Enum.valueOf throws IllegalArgumentException if the stored REPEAT_MODE name matches no
        // constant; the default "OFF" applies only when the key is absent.
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        // The class name becomes the playlist id, which the download callback later sends as
        // PLAYLIST_ID.
        builder.id = getClass().getName();
        Radio115030_PlaylistManager.setLoadedPlaylist(builder.build());

        // Pass resource IDs for playlist items
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115030_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115030_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115030_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115030_track_types);

        // Pass filename for persistent storage
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115030_playlist.json");

        // Enable saving playlist after expanding
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send request to expand playlist
        startService(intent);

        // Update options menu
        showRefreshAction();
    }

    /**
     * Updates the list adapter from a list
     */
    private void refreshAdapter() {
        // Update adapter from playlist
        if (recyclerView == null)
            return;

        // The first call creates the adapter with the current list; later calls only swap the list
        // into the existing adapter, and restoreListScroll then moves to the saved position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio115030));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Same idle test and consumption as in onServiceConnected: whichever of the two first
            // sees both a playlist and a service handles the request, and the flags are reset so
            // auto-play happens at most once. An explicit index wins over the generic track-0
            // request.
            if (autoPlayTrackIndex >= 0) {
                // Start requested track if the service is idle
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity-private getPreferences file that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name with SEQUENTIAL as default; Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing has been saved; it runs
     * after each adapter refresh.
     */
    private void restoreListScroll() {
        // Restore scroll position of list
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
     * e.g. for an empty list, and that is stored as 0. The playlist's playback state name and
     * current index are saved beside it, and commit writes synchronously before returning.
     */
    private void saveListState() {
        // Remember state of list and playlist
        if (layoutManager != null) {
            // Remember position of list
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == RecyclerView.NO_POSITION)
                firstItemIndex = 0;

            // Save list position and playlist properties
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists, a playlist is loaded and the service's list matches it;
     * most UI updates driven by the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Write-settings access became a special grant at API 23 (M); older releases need no grant, so
     * this returns true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
     * phone radio, returns false.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Ringtone setting is refused with a toast unless shared external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If onCreateOptionsMenu has not found the refresh item yet, the request is remembered in
     * startProgressWhenReady and replayed there; otherwise the item's action view is expanded now.
     */
    private void showRefreshAction() {
        // show refresh progress item
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is always cleared, so a hide that comes before the menu exists cancels an
     * earlier deferred show.
     */
    private void hideRefreshAction() {
        // hide refresh progress item
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this activity's playlist, leaving the controls alone
     * while another list plays. With a current track it sets the title only while the title view
     * has not been looked up yet, shows the position and starts the one-second updater if playing.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {

            // Update title if necessary
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)	{
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Get position
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Start progress bar updater if playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The first progressUpdater run comes after one second, and it keeps reposting
                    // itself while the service plays.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Clear progress
                setTimeText("0:00");
            }

            // Update controls
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * The static slot is filled before startService so the manager saves this activity's current
     * list, under the same filename that the LOAD and EXPAND requests use.
     */
    private void savePlaylist() {
        // Start playlist manager service
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.SAVE", null, this, Radio115030_PlaylistManager.class);

        // Pass filename for persistent storage
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115030_playlist.json");

        // Pass loaded playlist to manager
        Radio115030_PlaylistManager.setLoadedPlaylist(this.playlist);

        startService(intent);
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index gets no entries at all. Each entry uses its action as group id and the
        // row index as item id, which onContextItemSelected reads back through getItemId.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneOrSound.
            if (this.ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio115030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get names of all possible parent activities
     * @return
     */
    @Override
    public String[] getParentClassNamesArray() {
        // This is where the String array from activity_000_classes.xml is loaded
        String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
        return activityClasses;
    }

    /**
     * Determines if this activity is a detail (child) activity
     * @return true if this activity is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Determines if parent activity is reachable
     * @return true if parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Determines if this activity contains a toolbar
     * @return true if this activity contains a toolbar
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Event handlers

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings page: if the grant is now present, the pending request
        // moves on to the storage permission step with the saved kind and row; otherwise it is
        // dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    // Permission has been granted
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Permission has been denied
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        // Every request code, WRITE_SETTINGS_REQUEST included, also reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's list to the service first, so the button starts this
            // playlist even if the service was holding another one; the current index is sent, or
            // 0 when no playlist is loaded.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent =  new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent =  new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent =  new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track itself; otherwise only the
                // activity's current index moves and the rows are redrawn, so a later Play starts
                // from the new position.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =  new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio115030.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as Previous, with the advance marked as MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent =  new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio115030.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, decided from the stored preference rather
                // than from the playlist object.
                if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step confirmed
                // with a toast.
                switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index that onCreateItemContextMenu set; an item id of -1 is left
        // to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the selected item and opens the progress dialog; onPrepareDialog for that
            // dialog starts the lookup from pendingTrack.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // If write-settings access is already held, go straight to the storage permission
            // step; otherwise the system page comes first and onActivityResult continues from
            // there. Notification and alarm sounds below follow the same two paths.
            case CONTEXT_MENU_RINGTONE:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION, trackIndex);
                    } else {
                        setRingtoneWithSettingsPermission(ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            // Builds a plain-text ACTION_SEND from buildListeningText for the row, with the
            // app-name text used if that text is empty; the share sheet opens only when an intent
            // was built.
            case CONTEXT_MENU_SHARE:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);

                        // Prepare sharing intent
                        if (selectedItem != null) { // should always have a playlist here
                            String itemDescription;
                            itemDescription = buildListeningText(selectedItem);
                            if (itemDescription.length() == 0) {
                                String brandName = AppInfo.getAppName(this, brandResId);
                                itemDescription = getString(R.string.listening_to, brandName);
                            }

                            // Create new intent
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,	itemDescription);

                        } else {
                            Toast.makeText(Radio115030.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio115030.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // Start sharing activity
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_MANUAL_PLAY_TRACK:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only on the row that is current in a list the service is playing;
            // other rows are ignored without feedback.
            case CONTEXT_MENU_PAUSE_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =  new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent =  new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Sets the cached size of the row's uri to 0 through the bound cache service. The
            // current track of a list the service is playing is stopped first; without a bound
            // cache service only that stopped-track case counts as a change, and the rows are
            // redrawn whenever something changed.
            case CONTEXT_MENU_CLEAR_CACHED_FILE:
                if (audioService != null && playlist != null)
                {
                    boolean modified = false;
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    if (isCurrentList && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Stop the current track
                        audioService.stopPlayback();

                        // Delete file from cache if necessary
                        if (audioCacheService != null) {	// file could be cached
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }

                        // Changed
                        modified = true;
                    }
                    else
                    {
                        // Delete file from cache if necessary
                        if (audioCacheService != null) {	// file could be cached
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            // Changed
                            modified = true;
                        }
                    }

                    // If file deleted, refresh view
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Download-and-play, for downloadable non-live items only. A PendingIntent for
            // AudioService's PLAY action carries the row index, player type, playlist id, manager
            // action prefix, title and a second PendingIntent that loads the playlist file; it is
            // handed to the cache service as the callback. Without a bound cache service the same
            // request goes through startService with AUTOPLAY extras.
            case CONTEXT_MENU_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (selected.isDownloadable()) {
                            if (!selected.type.isLiveStream()) {
                                // Auto-Start service to download and play file
                                int requestCode = RequestCodes.next();
                                Playlist downloadList = playlist;
                                String itemDescription = selected.title;
                                Intent downloadCallback = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY",
                                        null, this, AudioService.class);
                                downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
                                downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                                if (downloadList != null) {
                                    downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID",
                                            downloadList.id);
                                }
                                downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio115030_PlaylistManager.getActionPrefix());
                                if (itemDescription != null && !itemDescription.isEmpty()) {
                                    downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.TITLE",
                                            itemDescription);
                                }

                                // Build list loading intent
                                Intent loadIntent = Radio115030_PlaylistManager.createLoadIntent(Radio115030.this, "Radio115030_playlist.json");

                                // Attach loading intent to broadcast
                                PendingIntent loadPending = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                downloadCallback.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", loadPending);

                                PendingIntent callback = PendingIntent.getService(this,
                                        requestCode, downloadCallback, 0);
                                if (callback != null) {
                                    if (audioCacheService != null) {
                                        // cache service is already bound
                                        audioCacheService.download(selected.uri,
                                                false, true, callback);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI",
                                                selected.uri);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY",
                                                true);
                                        serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT",
                                                callback);
                                        startService(serviceIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(Radio115030.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
            // Download only: no playback callback, sent directly when bound, otherwise through
            // startService with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_FILE_ONLY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (selected.isDownloadable()) {
                            if (!selected.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // cache is already bound
                                    audioCacheService.downloadFile(selected.uri);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI",
                                            selected.uri);
                                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service directly, or through a DELETE startService
            // intent when unbound.
            case CONTEXT_MENU_DELETE_FILE:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selected.uri);
                        } else {
                            // Start service
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI",
                                    selected.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancel has no startService path, so it does nothing unless the cache service is
                // bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(trackIndex);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            default:
                // Unknown groups fall through to the superclass.
                return super.onContextItemSelected(item);
        }

        // Returning true marks the selection as consumed.
        return true;
    }

    /**
     * Create and initialize activity state.
     * @param instance
     */
    @Override
    public void onCreate(Bundle instance) {
        // Finds the views, restores dialog and toolbar state, reads the auto-play request from the
        // intent, then either starts a playlist load in the manager service or builds the list
        // right away from resources; playback waits for the service connection made in onStart.
        super.onCreate(instance);

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio115030_activity_title);

        // Check if there's a stub for toolbar controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)	{
            // The controls layout replaces the stub, and the stub is hidden if inflation yields
            // nothing. -1 equals View.NO_ID, so the inflated root keeps the id from its own
            // layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)	{
                stub.setVisibility(View.GONE);
            }
        }

        // Find quick view widgets
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the next line uses the result directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get brand ID
        if (brandResId == -1)
        {
            brandResId = AppInfo.getThemeId(this);
        }

        // Restore state if necessary
        boolean restoringTrackInfo = false;
        // A non-null bundle means recreation: dialog flags, lookup fields, status text and
        // refresh-menu flags come back from it. A saved pendingTrack also counts as restoring
        // track info, so a lookup can be restarted.
        if (instance != null) {
            // Show track info dialog if necessary
            showingTrackInfo = instance.getBoolean(SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;

            // Rotation persistence
            lastBadHtml = instance.getString(LAST_BAD_7_HTML);
            pendingTrack = instance.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) restoringTrackInfo = true;
            trackTitle = instance.getString(TRACK_INFO_TITLE);
            trackAlbum = instance.getString(TRACK_INFO_ALBUM);
            trackArtist = instance.getString(TRACK_INFO_ARTIST);
            trackYear = instance.getString(TRACK_INFO_YEAR);
            trackShoutcast = instance.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = instance.getString(TRACK_INFO_DESC);
            trackInfoScrollY = instance.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = instance.getString(STATUS_TEXT);
            // Re-applies the saved title text to the view.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = instance.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = instance.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = instance.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean fromNotification = false;  // check
        if (intent != null) {
            // Check if auto-play track is specified
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            // Check if started from notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only for a fresh launch that did not come from the notification.
        // Example: a launcher start without extras plays track 0 once the service is idle, a start
        // with AutoPlayTrack=3 plays track 3 instead, and a recreation or notification tap leaves
        // autoPlayPending false.
        autoPlayPending = instance == null && !fromNotification;

        // Check if existing loading task
        if (!Radio115030_PlaylistManager.isLoading(this)) {
            // Only when no load is already running does the activity choose between loading
            // through the manager service and building from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio115030_track_types,
                    R.array.Radio115030_track_files);

            if (playlistExpandable) {
                // The refresh action is offered only for expandable lists. maxAge is 60 * 60 * 24
                // * 1000 = 86,400,000 ms, one day, on a normal start, and 0 when the info dialog
                // is showing or being restored; it is sent as MAX_AGE_MILLISECS.
                needRefreshAction = true;

                // Don't reload playlist if previously reconfigured
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 60 * 60 * 24 * 1000L : 0L;

                // Start playlist manager service
                Intent serviceIntent = new Intent(
                        "com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio115030_PlaylistManager.class);

                // Pass filename for persistent storage
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                        "Radio115030_playlist.json");
                // Maximum age of cached list
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // Create list from resources immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the same name, modes and id that expandPlaylist uses.
                builder.name = "Radio115030/radio_playlist_5";
                builder = builder.fromResources(this, R.array.Radio115030_track_files,
                        R.array.Radio115030_track_titles,
                        R.array.Radio115030_track_descriptions,
                        R.array.Radio115030_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = resolvePlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                builder.id = getClass().getName();
                playlist = builder.build();
                // audioService is still null at this point, so refreshAdapter only shows the rows
                // and any auto-play waits for onServiceConnected.
                refreshAdapter();
            }

        } else {
            // If not restoring from bundle, determine whether the playlist is expandable
            if (instance == null) {
                // A load started earlier is still running, so the activity waits for its
                // broadcast; a fresh start recomputes whether the refresh action applies, while a
                // recreation keeps the saved flags.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio115030_track_types,
                        R.array.Radio115030_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show refresh progress while the list is expanding
            if (Radio115030_PlaylistManager.isExpanding(this)) {
                // Shows the progress indicator again if the running job is an expansion.
                showRefreshAction();
            }
        }

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad if needed
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Extract color from toolbar theme definition and use as primary icon color
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag so the dialog is not rebuilt
                                // on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate spinner; cancelling it stops a running lookup and removes the
                // dialog so the next request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                // show base class dialog
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Create the options menu for this activity.
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar or removed according to shareMenuShown. The
        // refresh item stays only when needRefreshAction is set, and a show deferred by
        // showRefreshAction is replayed now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // set refresh action
        if (needRefreshAction) {
            // refresh track list
            refreshMenuItem = menu.findItem(R.id.refresh);	// optional
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // With no refresh item, showRefreshAction and hideRefreshAction only change the
            // deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class has handled the delayed-load event.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled=false lets the superclass see the item too: the shuffle items set the mode and
        // still fall through, while the repeat items fall through only when no playlist is loaded.
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The list position is saved first so refreshAdapter can restore it when the
                // expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // The text prefers the service's now-playing line when the service has a current
            // track, skipping the no_track placeholder and appending a shareable uri; otherwise it
            // uses buildListeningText on the playlist's current item; an empty result falls back
            // to the app name.
            case R.id.share:
                // prepare sharing intent
                String itemDescription = "";
                String brandName = null;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        // Format now playing text
                        itemDescription = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isShareableUrl()) {
                        // Append stream URL
                        if (itemDescription.length() > 0) {
                            itemDescription += " ";
                        }
                        itemDescription += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem last = playlist.getCurrentItem();
                    itemDescription = buildListeningText(last);
                }
                if (itemDescription.length() == 0) {
                    // No now playing text; share the brand name instead
                    brandName = AppInfo.getAppName(this, brandResId);
                    itemDescription = getString(R.string.listening_to, brandName);
                }

                // create new intent
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemDescription);

                // start activity
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted whenever the switch did not mark the item handled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Save scroll position when paused.
     */
    @Override
    public void onPause() {
        // After the superclass, the list position is saved on every pause so it survives leaving
        // the screen.
        super.onPause();

        // Remember state of list
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog. For the info dialog it copies the stored
        // fields into the view; for the progress dialog it starts the lookup task that matches the
        // pending item's kind.
        if (id == TRACK_INFO_DIALOG) {
            // Skipped when the dialog is shown without data or before its view exists.
            if (!showingTrackInfo || trackInfoView == null) return;

            // A null or empty title shows the track_has_no_title text.
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title));
            }

            // All five sections follow one rule: non-empty text shows heading, divider and text,
            // and otherwise all three are GONE, so no empty heading is left on screen.
            View line = trackInfoView.findViewById(R.id.artist_heading);
            View lineDiv = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lineDiv != null) lineDiv.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (line != null) line.setVisibility(View.GONE);
                if (lineDiv != null) lineDiv.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            line = trackInfoView.findViewById(R.id.album_heading);
            lineDiv = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lineDiv != null) lineDiv.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (line != null) line.setVisibility(View.GONE);
                if (lineDiv != null) lineDiv.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            line = trackInfoView.findViewById(R.id.year_heading);
            lineDiv = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lineDiv != null) lineDiv.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (line != null) line.setVisibility(View.GONE);
                if (lineDiv != null) lineDiv.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            line = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineDiv = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lineDiv != null) lineDiv.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (line != null) line.setVisibility(View.GONE);
                if (lineDiv != null) lineDiv.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            line = trackInfoView.findViewById(R.id.description_heading);
            lineDiv = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (line != null) line.setVisibility(View.VISIBLE);
                if (lineDiv != null) lineDiv.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    // Restore scroll position of the description
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so it runs after the new text has been laid out;
                        // ScrollView.scrollTo clamps to the content height, which would cut an
                        // immediate scroll short.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (line != null) line.setVisibility(View.GONE);
                if (lineDiv != null) lineDiv.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // With no item pending, an error runnable is posted instead of starting a lookup.
            if (pendingTrack == null) {
                if (handler != null) handler.post(new TrackInfoErrorRunnable(this));
                return;
            }
            // Live streams query the stream's server, unless the uri equals lastBadHtml, in which
            // case the info dialog opens at once with empty metadata.
            if (pendingTrack.type.isLiveStream()) {
                // shoutcast connection
                if (isNewBadHtml(pendingTrack.uri)) {
                    final AudioItem item = pendingTrack;
                    pendingTrack = item;
                    ShoutcastInfoCallback callback =
                            new ShoutcastInfoCallback(this, item);

                    ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(pendingTrack, ResolvedTrack.empty());
                }
            } else {
                // audio files
                TrackInfoCallback callback = new TrackInfoCallback(this, pendingTrack);
                // Assets open through AssetManager.openFd with the playlist folder prefixed:
                // folder "radio" and uri "a.mp3" give "radio/a.mp3". If opening throws
                // IOException, the lookup state is cleared and the error runnable is posted.
                if (pendingTrack.isAsset()) {
                    // asset file
                    AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String fileName = pendingTrack.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                        task.execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(
                                    new TrackInfoErrorRunnable(
                                            this));
                        }
                    }
                } else {
                    // remote file
                    RemoteInfoTask task = new RemoteInfoTask(callback);
                    // Other files are handed to a RemoteInfoTask that receives the uri.
                    trackInfoTask = task;
                    task.execute(pendingTrack.uri);
                }
            }
        } // id
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This is called when options menu is about to be shown
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handler for permission requests.
     *
     * @param requestCode  The code indicating which permission is being resolved
     * @param permissions  An array of permission types
     * @param grantResults An array containing the results for the permission request
     *                     indicated by permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the request code back to the ringtone type and continues with the saved row. An
        // empty grantResults array, which the platform delivers when the request is interrupted,
        // counts as denied.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every result, granted or not, including codes passed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad refresh happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instance) {
        // parent class restores state of views in hierarchy
        super.onRestoreInstanceState(instance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Prepare for short term configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state in a bundle.
     * @param instance
     */
    @Override
    public void onSaveInstanceState(Bundle instance) {
        // Saves the dialog state, the pending lookup item, the track text fields, the description
        // scroll offset, the refresh-menu flags and the status text; onCreate reads each of them
        // back.
        super.onSaveInstanceState(instance);	// Always call superclass

        // add track state when dialog is displayed
        if (pendingTrack != null) {
            // Saved only while a lookup is in progress; onCreate treats its presence as track info
            // to restore.
            instance.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        instance.putString(LAST_BAD_7_HTML, lastBadHtml);
        instance.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // save scroll position of track description
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view at save time, since nothing tracks it
            // while the dialog is open.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instance.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // save track info strings
        instance.putString(TRACK_INFO_TITLE, trackTitle);
        instance.putString(TRACK_INFO_ALBUM, trackAlbum);
        instance.putString(TRACK_INFO_ARTIST, trackArtist);
        instance.putString(TRACK_INFO_YEAR, trackYear);
        instance.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        instance.putString(TRACK_INFO_DESC, trackDescription);

        instance.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        instance.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        instance.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        instance.putString(STATUS_TEXT, statusText);
    }

    /**
     * Bind audio service when starting.
     */
    @Override
    public void onStart() {
        // Binds both services and registers three local receivers; onStop undoes each step, so
        // every start is matched by one stop.
        super.onStart();

        // PodcastPreferences are immediately loaded in this activity
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to service
        if (!serviceBound && !serviceBindRequested) {
            // Raised before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no request flag, so only cacheBound guards it, and that turns true in
        // the connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register service state broadcast receiver
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track-change and error broadcasts from the audio
            // service all go to one receiver.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // Register set ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Register playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {
            // Loaded, not-loaded, saved, expanded and error results from the manager service.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // repeats this once the new binding completes.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it is not already being saved
        if (playlistExpandable && !Radio115030_PlaylistManager.isSaving(this)) {
            // Expandable lists are saved on every stop unless a save is already running.
            savePlaylist();
        }

        // Cancelling stops the sync loop between rows, and onPostExecute then skips the redraw.
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding also resets serviceBindRequested so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are set back to null after unregistering so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stop blinking the time display
        if (blinkTask != null && timeCurrentView != null) {
            // The label is forced visible because the blink may stop on its invisible phase.
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Dropping trackTitleView makes the next syncPlaybackUi write the now-playing title again,
        // because it sets the title only while this reference is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred show.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyColor) {
        // -1 means the swatch has no primary colour, leaving the controls background as it is; the
        // body colour goes to applyToolbarColor, where -1 falls back to the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout li = (LinearLayout)findViewById(R.id.music_controls);
            if (li != null) {
                li.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must hold the recycler and the controls stub that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    /**
     * Applies the repeat mode to the service, the activity's list and the stored REPEAT_MODE
     * preference; a toast appears only for non-empty text, so menu selections, which pass null,
     * stay quiet.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        // Update service list
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update component list
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save playlist properties
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show confirmation if provided
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The shuffle mode is written onto the activity's list, directly onto the service's list
     * object and into PLAYLIST_MODE, which resolvePlaylistMode reads back.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        // Update activity list
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Update service list
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null) {
            list.shuffleMode = shuffleMode;
        }

        // Save playlist properties
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show confirmation if provided
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();

    }

    /**
     * Play and pause swap visibility: pause shows only while playing and the service is on this
     * playlist. Example: the service plays another list, so the play button stays visible even
     * though something is playing.
     */
    private void updateControlButtons(boolean isPlaying) {
        // If playing stream is current list, hide play button, show pause button;
        // otherwise, show play button and hide pause button
        boolean isPlayingList =
                isPlaying && isPlayingCurrentPlaylist();

        // Playing: hide play button, show pause button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Playing: show pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Save current index in playlist
        if (playlist != null) {
            // The current index is set before the service receives the list, so the handover
            // already points at the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // Use adapter position
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter rather than the playlist; with no adapter yet
            // nothing starts.
            item = adapter.getItem(trackIndex);
        }

        // Needs both an item and a service: the list is handed over with auto-play off, and PLAY
        // is started with TRACK_INDEX.
        if (item != null && audioService != null) {
            // start service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent =  new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look up the track title view again on next update
            trackTitleView = null;

            // A missing binding is made with the play intent itself; otherwise the controls are
            // refreshed right away.
            if (!serviceBound) {
                serviceBindRequested = true;
                // Bind to service
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // get controls
                syncPlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context caller, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts and ignores all of them while the service
     * is not playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context caller, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts for the current playlist
            if (!isPlayingCurrentPlaylist()) return;

            // If playback state has changed
            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                // get enumerations
                String state = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; each case sets buttons, time
                // label and blink to match, and the rows are redrawn afterwards.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the progress, shows Play and stops the blink; the title is
                    // cleared unless it already shows the no_track placeholder.
                    case Stopped:
                        // Reset progress
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);

                        // Stop blinking the time display
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear status text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear status
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing text, with the
                    // position at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);

                        // Stop blinking the time display
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing refreshes everything from the service, which also restarts the
                    // one-second position updater.
                    case Playing:
                        syncPlaybackUi();

                        // Show pause button
                        updateControlButtons(true);

                        // Stop blinking the time display
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts blinking the time label.
                    case Paused:
                        // Show play button
                        updateControlButtons(false);

                        // Blink the time display while paused
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                }

                // Rows are redrawn after every state change so their status follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only if the Stopped case has looked it up since the last
                // onStop; the time label is updated either way.
                if (seekBar != null) {
                    // set values
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // set values
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped and the title shows something other than the placeholder is
                // blanked: stopped with title "Song A", a broadcast of "Song B" leaves the title
                // empty.
                String newValue = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                if (newValue == null || newValue.length() == 0) {
                    newValue = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newValue = "";
                }
                setTrackTitle(newValue);
            } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {
                // no name change yet
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a null message leaves the title
                // unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context caller, Intent intent) {
            String action = intent.getAction();
            // If track has been saved
            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the manager service. Loaded and expanded lists take the stored repeat
     * and shuffle modes, are merged with the service state and shown; a not-loaded result starts
     * an expansion; an ERROR_EXPANDING error hides the progress item.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context caller, Intent intent) {
            String action = intent.getAction();
            // If playlist has been loaded deserialized or expanded
            if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the service plays the current playlist
                boolean isCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Initialize style properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                // Retrieve loaded (and merged) list from static class
                Playlist loadedList = Radio115030_PlaylistManager.getLoadedPlaylist();
                // isCurrentList was computed against the old playlist, before this replacement:
                // true when the service had no list or one matching it. Order matters here: modes
                // first, then the merge with the service, then the adapter refresh, which may
                // start auto-play, then an immediate save.
                if (loadedList != null) {
                    // Save reference to loaded playlist
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If an audio list has already been loaded into the service,
                    // merge the playing list with the loaded list
                    mergeServicePlaylist(playlist);

                    // Create list adapter
                    refreshAdapter();

                    // Save loaded playlist immediately
                    savePlaylist();

                    // A service that was free or on the old list is pointed at the new object
                    // again after the merge.
                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    syncPlaybackUi();

                    // Blink the time display if paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The blink resumes when the merged state shows a pause on this list.
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the service plays the current playlist
                boolean isCurrentList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // Initialize style properties
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                // Handled like a load but without the immediate save, because expandPlaylist
                // already asked the manager to save after expanding.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                // Retrieve loaded (and merged) list from static class
                Playlist loadedList = Radio115030_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    // Save reference to loaded playlist
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If an audio list has already been loaded into the service,
                    // merge the playing list with the loaded list
                    mergeServicePlaylist(playlist);

                    // Create list adapter
                    refreshAdapter();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress indicator from expandPlaylist is hidden whether or not a list came
                // back.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.Radio115030.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }

            }
        }
    }


    /**
     * Reconciles the cache service's per-item state with the files on disk and with the service's
     * playback, off the main thread, then redraws the rows if anything changed. It reads the
     * activity's fields through radio, which must be set before execute.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        Radio115030 radio;

        @Override
        protected void onCancelled() {
        }

        /**
         * Returns false unless both a playlist and a cache service exist. With an audio service it
         * also re-submits queued downloads and corrects playback states; without one it only
         * checks files.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            // Initialize result
            boolean changed = false;

            // If playlist and cache are available
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Get cache settings
                boolean enabled = CacheSettings.isCachingEnabled();
                // With caching disabled every file check fails, which clears cached flags;
                // autoQueue decides whether QUEUED items are submitted again.
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                // Get current state of service
                if (radio.audioService != null) {
                    // Check if service is playing current list
                    boolean usePlaybackState = radio.playlist.matches(radio.audioService.getPlaylist());

                    // Get current item
                    AudioItem current = usePlaybackState ?
                            radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Update cached state
                    int count = radio.playlist.size();
                    // isCancelled is checked before each row, so the cancel from onStop ends the
                    // loop between rows.
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            // When the service plays a different list, current is
                            // AudioItem.empty() and usePlaybackState is false, so the
                            // PLAYING/STREAMING correction below applies to every row.
                            boolean isCurrent = item.isSameItem(current);
                            // Only uris that the cache reports as downloaded are examined.
                            if (radio.audioCacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(urlString);
                                // Cached flag set: caching must be enabled and the file must
                                // exist, otherwise the flag is cleared. Flag not set but state
                                // DOWNLOADED: an existing file restores the flag and a missing one
                                // resets the state to NONE. The cheaper checks come first, so
                                // File.exists runs only when they pass.
                                if (cacheItem.cached) {
                                    // Avoid checking file system unless necessary
                                    boolean haveFile = enabled &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // Clear cache flag if cache is disabled or file does not exist
                                    if (!haveFile) {
                                        radio.audioCacheService.setItemFlag(urlString, false);

                                        // Remember change
                                        changed = true;
                                    }
                                } else {
                                    // Only update downloaded files
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Avoid checking file system unless necessary
                                        boolean haveFile = enabled &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        // Set flag state when cache is enabled and file exists
                                        if (haveFile) {
                                            // Revert to cached state
                                            radio.audioCacheService.setItemFlag(urlString, true);
                                        } else {
                                            // Revert to uncached state
                                            radio.audioCacheService.setItemStatus(
                                                    urlString, CacheItem.CacheState.NONE);
                                        }

                                        // Remember change
                                        changed = true;
                                    }
                                }

                                // If queueing enabled and track is not downloaded
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items that are downloadable and
                                // not live are submitted again. PLAYING or STREAMING rows that are
                                // not the service's current track become STOPPED. Afterwards the
                                // current track of this list gets STREAMING, PLAYING or PAUSED
                                // from the service.
                                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                                    // Check if item is downloadable
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Submit task
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!usePlaybackState || !isCurrent)) {
                                    // Not current playlist or not current track; revert to stopped
                                    radio.audioCacheService.setItemStatus(
                                            urlString, CacheItem.CacheState.STOPPED);

                                    // Remember change
                                    changed = true;
                                }
                            }

                            // Check if service is playing current list and this is current track
                            if (usePlaybackState && isCurrent) {
                                // Check if currently playing
                                if (radio.audioService.isPlaying()) {
                                    // Check if streaming
                                    if (radio.audioService.isStreaming()) {
                                        // Track is being streamed
                                        radio.audioCacheService.setItemStatus(
                                                urlString, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Track is being played
                                        radio.audioCacheService.setItemStatus(
                                                urlString, CacheItem.CacheState.PLAYING);
                                    }

                                    // Remember change
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    // Update state
                                    radio.audioCacheService.setItemStatus(
                                            urlString, CacheItem.CacheState.PAUSED);

                                    // Remember change
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    int count = radio.playlist.size();
                    // Without an audio service only the file checks run, with no re-submitting and
                    // no playback-state corrections.
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            // Get URL
                            String urlString = item.uri;
                            if (radio.audioCacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(urlString);
                                if (cacheItem.cached) {
                                    // Avoid checking file system unless necessary
                                    boolean haveFile = enabled &&
                                            radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // Clear cache flag if cache is disabled or file does not exist
                                    if (!haveFile) {
                                        radio.audioCacheService.setItemFlag(urlString, false);

                                        // Remember change
                                        changed = true;
                                    }
                                } else {
                                    // Only update downloaded files
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Avoid checking file system unless necessary
                                        boolean haveFile = enabled &&
                                                radio.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        // Set flag state when cache is enabled and file exists
                                        if (haveFile) {
                                            // Revert to cached state
                                            radio.audioCacheService.setItemFlag(urlString, true);
                                        } else {
                                            // Revert to uncached state
                                            radio.audioCacheService.setItemStatus(
                                                    urlString, CacheItem.CacheState.NONE);
                                        }

                                        // Remember change
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Return result
            return changed;
        }

        /**
         * A cancelled task skips the redraw; otherwise the Boolean result decides whether the
         * adapter is notified.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                // Update view if necessary
                Boolean changed = (Boolean)result;
                if (changed && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
