/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, stop, previous and next intents while mirroring
 * that service's state in the controls. onStart binds the audio and cache services and registers
 * three local broadcast receivers, and onStop undoes each of these, so code that touches
 * audioService checks it for null first. Playlists arrive asynchronously: onCreate either builds a
 * static list from resource arrays or asks a playlist manager service to load or expand one, and
 * that manager's broadcasts replace the activity's playlist and merge in the service's current
 * position. Long-press menus lead to track info dialogs, sharing, cache downloads and setting a
 * track as a system sound, the last going through a write-settings and storage-permission chain
 * whose pending request is held in two fields.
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

import com.mivorio.dev516441.app491265.AudioService.PlaybackState;
import com.mivorio.dev516441.app491265.CacheItem.CacheState;
import com.mivorio.dev516441.app491265.Playlist.AdvanceReason;
import com.mivorio.dev516441.app491265.Playlist.ExpandMode;
import com.mivorio.dev516441.app491265.Playlist.PlaylistBuilder;
import com.mivorio.dev516441.app491265.Playlist.RepeatMode;
import com.mivorio.dev516441.app491265.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Android audio player.
 */
public class Shoutcastradio_1581862251_25370cc99f extends MivorioActivity
        implements
        // allows the app to respond to click events
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean firstLaunch = true;

    // used for checking parent pointer
    private static MivorioActivity.ParentChecker materialThemeChecker = new MivorioActivity.ParentChecker();

    /**
     * Last status bar color other than -1 passed to onToolbarSwatchReady; it is painted onto the
     * music controls background.
     */
    private int toolbarSwatchColor;
    /**
     * Copy of the text last passed to setTrackTitleText, kept even when the title view is missing.
     * It is saved under "StatusText", restored in onCreate, and compared with the no_track string
     * when a stop decides whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from the binder's service reference in onServiceConnected and set to null in
     * onDestroy. onStop unbinds but leaves this reference in place, so serviceBound, not this
     * field, tells whether a connection is live.
     */
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null, so a start after a stop registers exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by the cache connection callbacks and cleared in onStop after unbinding; onStart binds
     * the cache service again whenever this is false.
     */
    private boolean audioCacheBound;
    /**
     * Bound cache service used directly by the sync task and the download, cancel and delete menu
     * actions; when it is null, those actions that have an intent fallback start AudioCacheService
     * with an intent instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same registration pairing as audioServiceReceiver: created and registered in onStart when
     * null, unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error broadcasts; registered and
     * cleared on the same onStart and onStop pairing as the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister every receiver through it,
     * so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task is created on each cache service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its fields
     * and onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;

    // states to maintain
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what the track info dialog shows: showTrackInfo fills them,
     * onPrepareDialog shows each non-empty one and hides the empty ones, and all of them
     * round-trip through the saved instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status built by showTrackInfo from a resolved track; it is empty when no
     * track was resolved, which hides its section in the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable, so
     * after recreation onCreate treats the lookup as pending. showTrackInfo, an asset open failure
     * and the progress dialog's cancel all clear it.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml with an item's URI; set from the stream lookup's onError html argument
     * for two of its error codes and saved under "LastBad7Html". Being volatile, a write to it is
     * visible to reads on other threads.
     */
    volatile String lastHtml;
    /**
     * Whether the resource playlist needs expanding by the playlist manager; onCreate computes or
     * restores it, and onStop and onRestart read it.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from a notification. Whichever of onServiceConnected and
     * refreshTrackList first runs with both a playlist and the service present consumes it,
     * playing track 0 when allowed.
     */
    private boolean autoPlayPending;

    /**
     * Set true when a non-configuration instance is requested and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    /**
     * Used to read the first fully visible row when saving the list position and to scroll back to
     * it on restore.
     */
    protected LinearLayoutManager trackLayoutManager;

    // used for refresh
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should be running while refreshMenuItem does not exist
     * yet; onCreateOptionsMenu then starts it. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinnerActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved so a recreated activity
     * knows the dialog was up, and it gates filling the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. Manager broadcasts replace it wholesale, and onServiceConnected may
     * swap in the service's own object when the two match, after which changes to either are
     * changes to both.
     */
    private Playlist playlist;
    private PendingTask cacheBinding;

    // ui elements
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; progressUpdater and the blinker use it only after
     * that lookup has run.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitleText. playTrack and onStop set it to null, and
     * updateNowPlaying rewrites the title only while it is null, which is how a new track's title
     * gets refreshed.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // app prefs & settings
    int accentColor = -1;
    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) or -1. The rationale
     * path passes it as the permission request code, which onRequestPermissionsResult switches on,
     * and onActivityResult uses it to resume the chain.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; both are reset to -1 together on every
     * deny, cancel and completion path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // temporary values
    private Toast toast = null;
    /**
     * Tint for the controls. applyThemeColors overwrites it, except when it gets -1 and no toolbar
     * theme resolves, in which case the previous value stays.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and either onServiceDisconnected or
     * onStop. serviceBindRequested keeps onStart from issuing a second bind while one is in
     * flight; playTrack also sets it when it binds, and onStop clears both only when the binding
     * had completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // activity settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags, together with ringtoneEnabled, are all true in the shown code. They decide
     * which entries the long-press menu adds, onContextItemSelected checks them again before
     * acting, and shareMenuEnabled decides whether the toolbar keeps its share item.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // blinker
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper;
     * showTrackInfo and the info lookups post their dialog work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 after one attempt, whether or not playback started.
     */
    private int autoPlayTrack = -1;

    // Called when connection to the audio service is established (or disconnected)
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference read; that reference
            // can yield null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // connected to service, update UI
            updateNowPlaying();

            // if audio is currently paused, make sure it blinks
            if (null != audioService) {
                // Only a pause of this screen's playlist makes the time blink; a paused session of
                // another playlist leaves these controls alone.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (null != blinkHelper) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // sync the playlist with the audio service and start any pending track
            if (null != playlist && null != audioService) {
                // If the service already holds a non-empty playlist matching this one, the
                // activity adopts the service's object so both share one current index and
                // playback state; a non-empty, non-matching service playlist is left in place. A
                // missing or empty service playlist is replaced by this one.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    // if the audio service has the playlist we're trying play
                    // then use it
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) trackList.getAdapter();
                        if (null != pa) {
                            pa.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // update the audio service's playlist to the one we are trying to play
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is allowed when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same playlist, so canAutoPlay
                // is false and returning to the screen does not restart the paused track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track from the launching intent wins over the generic autoplay of
                // track 0. Both flags are cleared here so a later refreshTrackList does not start
                // playback a second time.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    // connection to cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service: the cache service comes from the
            // ServiceBinder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            audioCacheBound = true;

            // The cache service is pointed at both of its data file names before the sync task
            // starts, so the task reads item states with those files set.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Shoutcastradio_1581862251_25370cc99f_cache.dat");
            // A new CacheSyncTask runs on every cache connection. Its owner must be assigned
            // before execute because doInBackground reads the playlist and both services through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Shoutcastradio_1581862251_25370cc99f.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // cacheBinding is cleared together with the flag, and onStart will bind the cache
            // service again.
            audioCacheBound = false;
            cacheBinding = null;
        }
    };

    // helper methods

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the URI when the item reports a shareable URL. Example: title "A", no artist, album "B",
        // year "1999" gives "A (B, 1999)"; only a year gives "A (1999)". An item with no title
        // yields its bare URI, and a null item yields an empty argument.
        String album;
        String artist;
        String sharedText;
        sharedText = "";
        if (null != item) {
            String itemTitle = item.title;
            if (null != itemTitle && itemTitle.length() > 0) {
                artist = item.artist;
                album = item.album;
                String year = item.year;
                boolean haveArtist = null != artist && artist.length() > 0;
                boolean haveAlbum = null != album && album.length() > 0;
                boolean haveYear = null != year && year.length() > 0;

                sharedText = itemTitle;
                if (haveArtist || haveAlbum || haveYear) {
                    sharedText += " (";
                    if (haveArtist) {
                        sharedText += artist;
                        if (haveAlbum) {
                            sharedText += ", " + album;
                        }
                        if (haveYear) {
                            sharedText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        sharedText += album;
                        if (haveYear) {
                            sharedText += ", " + year;
                        }
                    } else if (haveYear) {
                        // no artist or album, so don't put a comma in front of the year
                        sharedText += year;
                    }
                    sharedText += ")";
                }

                // The URI follows the text after a single space; with a title always present in
                // this branch, the space is always added.
                if (item.isShareableUrl()) {
                    if (sharedText.length() > 0) {
                        sharedText += " ";
                    }
                    sharedText += item.uri;
                }
            } else {
                String url = item.uri;
                if (null != url && url.length() > 0) {
                    sharedText = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, so callers get that
        // string even when the item had nothing to describe.
        String listeningToText = getString(R.string.listening_to, sharedText);
        return listeningToText;
    }

    /**
     * Records the sound type and track, then either shows a rationale, requests
     * WRITE_EXTERNAL_STORAGE directly with the sound type as request code, or, when the permission
     * is already held, sets the sound at once and clears the pending pair. In the request cases
     * the answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        // shouldShowRequestPermissionRationale is true after an earlier refusal, so only that case
        // gets the explanation dialog first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // ask user for permissions?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                String permissionRequestExplanation = getString(R.string.file_save_permission_request);

                // One listener serves both buttons: positive requests the permission using the
                // stored sound type as request code; negative or any other button drops the
                // pending request.
                DialogInterface.OnClickListener onAuthPositive = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1581862251_25370cc99f.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onAuthCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionRationale(permissionRequestExplanation, onAuthPositive, onAuthCancel);
            } else {
                // no explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, soundType);
            }
        } else {
            // user already has permissions, simply set the sound
            switch (soundType) {
                // Maps the menu's sound type codes to RingtoneManager types. Any other value sets
                // nothing but still clears the pending pair below.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called from the info lookups' result callbacks. It clears the task and pending item at once,
     * then posts the dialog work to the handler. A null or empty ResolvedTrack shows only the item
     * title; otherwise the song title is appended after a blank line and five status lines are
     * built from the track's fields.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack track, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds a fresh one for the next lookup.
                    removeDialog(3);
                    String onlineStatus;
                    // The comparison with ResolvedTrack.empty() is by reference, so only that
                    // exact object counts as empty here.
                    if (null == track || track == ResolvedTrack.empty()) {
                        trackInfoTitle = item.title;
                        onlineStatus = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // update track info
                        if (track.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + track.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online; zero shows the offline text.
                        String onlineStatusText = track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, track.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, track.maxListeners);
                        String br = getString(R.string.metadata_bitrate, track.bitrate);
                        onlineStatus = onlineStatusText + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + br;
                    }

                    trackInfoShoutcast = onlineStatus;
                    // Stream lookups pass null metadata, so artist, album and year become empty
                    // strings and onPrepareDialog hides those sections.
                    trackInfoArtist = null != metadata ? metadata.artist : "";
                    trackInfoAlbum = null != metadata ? metadata.album : "";
                    trackInfoYear = null != metadata ? metadata.year : "";
                    trackInfoDescription = item.description;
                    // New info always opens at the top; only a restored instance state brings back
                    // a non-zero offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which reads the fields assigned just
                    // above, so they must be set before this call.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, which can be separate
     * objects, then stores its name under PLAYLIST_MODE so getShuffleMode and later playlist
     * builds pick it up. Menu callers pass null text to stay silent.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service receives the repeat mode through its setter, while the local playlist's field is
     * set directly. The name stored under REPEAT_MODE is what the repeat button reads to choose
     * the next mode in its cycle.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share the positive listener, which tells them apart by its which argument;
     * dismissing the dialog without a button reaches onCancel instead.
     */
    private void showPermissionRationale(String permissionRequestExplanation, DialogInterface.OnClickListener onPositive, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRequestExplanation).setPositiveButton(android.R.string.ok, onPositive).setNegativeButton(android.R.string.cancel, onPositive).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Updates the play/pause buttons based on the audio service state
     *
     * @param playing Specifies whether or not the music is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing alone is not enough: pause shows only when this playlist is the one the service
        // holds, so another playlist's playback leaves play visible here. Once both buttons are
        // found, exactly one of them is visible after each call.
        boolean displayPlayButton;
        displayPlayButton = playing && isPlayingThisPlaylist();

        // show/hide the play button
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (displayPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // show/hide the pause button
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (displayPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if the shoutcast html is new
     *
     * @param html
     */
    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastHtml. Null input is never new, and
        // while lastHtml is null every non-null URI is new.
        return (null != html && !html.equals(lastHtml));
    }

    /**
     * First step of the sound chain when writing system settings is not yet allowed. After the
     * rationale, the system write-settings screen opens for this package with request code 50, and
     * onActivityResult continues with requestStoragePermission if access was granted. Deny or
     * cancel drops the pending pair.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = trackIndex;

        // user must allow app to write to system settings;
        // show an explanation to the user asynchronously first
        String permissionRequestExplanation = getString(R.string.write_settings_permission_request);

        // the following listeners handle what to do when the user
        // clicks allow/deny in the rationale requester.
        DialogInterface.OnClickListener onAuthPositive = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // user clicked allow
                        // take user to write settings page
                        Intent responseToRequest = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen show this app's own entry.
                        responseToRequest.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                        startActivityForResult(responseToRequest, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // user clicked deny, drop the pending request
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onAuthCancel = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // drop the pending request
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionRationale(permissionRequestExplanation, onAuthPositive, onAuthCancel);
    }

    /**
     * Creates a formatted time text using minutes and seconds.
     *
     * @param millis the input time in milliseconds to format
     * @return the formatted time in minutes and seconds
     */
    private static String getTimeTextFor(int millis) {
        // Example: the position the service reports in milliseconds is passed straight to
        // TimeFormatter.format; callers substitute "0:00" themselves when the position is -1.
        return TimeFormatter.format(millis);
    }

    /**
     * Shows a toast with the provided text.
     */
    private void showToast(String text) {
        // A single Toast is created once and reused, with only its text changed on each call; null
        // or empty text shows nothing.
        if (null != text && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the current theme's colors to the activity controls.
     *
     * @param color The base color to apply to the components, or -1 to
     *              take it from the toolbar theme.
     */
    private void applyThemeColors(int color) {
        // initialize the primary and secondary colors
        if (color == -1) {
            // With -1 the foreground color comes from the toolbar theme style; if that attribute
            // does not resolve, primaryColor keeps its previous value. Any other value is used as
            // given.
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor and becomes the theme's accent, derived from
        // primaryColor, only when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), primaryColor);
        }

        // fill the play button
        ImageView ivButton = (ImageView) findViewById(R.id.play);
        if (null != ivButton) {
            // SRC_IN keeps each icon's shape but replaces its pixels with the filter color, so
            // play, pause and stop all take primaryColor.
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // fill the pause button
        ivButton = (ImageView) findViewById(R.id.pause);
        if (null != ivButton) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // color the title text
        TextView tvText = (TextView) findViewById(R.id.track_title);
        if (null != tvText) {
            tvText.setTextColor(primaryColor);
        }

        // color the time text
        tvText = (TextView) findViewById(R.id.time_current);
        if (null != tvText) {
            tvText.setTextColor(primaryColor);
        }

        // fill the stop button
        ivButton = (ImageView) findViewById(R.id.stop);
        if (null != ivButton) {
            ivButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone device. The first failure shows a long toast naming the sound type. On
     * success the work is handed to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            String anErrorOccurredText = "";
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (null != item) {
                    // A live stream has no file that could become a sound, so it is refused for
                    // every sound type.
                    if (item.type.isLiveStream()) {
                        anErrorOccurredText = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        anErrorOccurredText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the copy and registration; its outcome comes back as a
                        // broadcast to SetRingtoneReceiver.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                        ringtoneService.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneService.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneService);
                    }
                } else {
                    // item being selected is null
                    anErrorOccurredText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                }
            } else {
                // playlist being inspected is null
                anErrorOccurredText = getString(R.string.error_no_playlist);
                Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the playlist's index, reads the item at that index from the adapter, and only when both
     * that item and the service exist hands the playlist to the service and sends the play action
     * with TRACK_INDEX. If the adapter returns no item, the index moves but nothing plays.
     */
    private void playTrack(int index) {
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            AudioItem audioItem = adapter.getItem(index);
            item = audioItem;
        }
        // The service gets this playlist and player type before the play intent, so the index in
        // TRACK_INDEX refers to this list.
        if (null != item && null != audioService) {
            // update the audio service's playlist to the one we are trying to play
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // send a message to the audio service to play the playlist
            Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startService.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
            startService(startService);

            // no longer know what's playing
            trackTitleView = null;

            // make sure we're connected to the audio service
            // because we need to know when the track starts playing
            if (!serviceBound) {
                // The play intent doubles as the bind intent; once connected, onServiceConnected
                // updates the controls. When already bound, updateNowPlaying runs at once and,
                // with the title view cleared above, rewrites the title.
                serviceBindRequested = true;
                bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // already connected to audio service, update UI
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated before the view lookup so saved state and stop handling see the
        // latest text even without a view.
        statusText = text;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(text);
        }
    }

    private String soundTypeName(int soundType) {
        // Takes a RingtoneManager type, not the menu's codes 1 to 3; any other value throws
        // IllegalArgumentException.
        int soundTypeId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(soundTypeId);
    }

    private static String getAnalyticsEventName() {
        // Lowercasing "Radio" yields "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylistFromResources() {
        // Instead of building the list locally, the manager is asked to EXPAND one from the four
        // resource arrays and then save it to the JSON file. The answer comes back as
        // PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and both hide the spinner started
        // at the end of this method.
        Intent newPlaylist = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862251_25370cc99f/radio_playlist_12";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        // The id is the activity class name, the same id the static build in onCreate uses, so
        // lists built either way carry one id.
        builder.id = getClass().getName();
        // The builder's playlist, carrying name, modes and id, is handed over through
        // setLastPlaylist before the EXPAND request starts; only resource ids and flags travel in
        // the intent.
        Shoutcastradio_1581862251_25370cc99f_PlaylistManager.setLastPlaylist(builder.build());
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862251_25370cc99f_track_files);
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862251_25370cc99f_track_titles);
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862251_25370cc99f_track_descriptions);
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862251_25370cc99f_track_types);
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862251_25370cc99f_playlist.json");
        newPlaylist.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(newPlaylist);
        showRefreshAction();
    }

    private void refreshTrackList() {
        // Returns early before onCreate has found the list view.
        if (null == trackList) {
            return;
        }

        // refresh list & controls
        if (null == trackList.getAdapter()) {
            // The adapter is created once with this activity as context and both listeners; later
            // calls only swap in the current playlist.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1581862251_25370cc99f));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) trackList.getAdapter();
            if (null != pa) {
                pa.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, so a refresh or reload keeps the
        // user's place.
        restoreListPosition();

        // determine which track to auto-play (pending)
        if (null != playlist && null != audioService) {
            // Pending autoplay is handled here as well as in onServiceConnected because either the
            // playlist or the service can arrive last; whichever runs with both present consumes
            // the flags.
            if (autoPlayTrack >= 0) {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                // A pending autoplay starts only when the service is stopped, or paused on a
                // different playlist. A paused session of this same playlist is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isLoaded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed-name preferences file, unlike getPreferences used for the list position, which
        // is kept per activity class. Shuffle and repeat modes live here.
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
    }

    private ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default. valueOf throws
        // IllegalArgumentException if the stored text names no ShuffleMode constant.
        ShuffleMode shuffleMode = ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", 0);
            if (null != trackLayoutManager) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Does nothing until onCreate has created the layout manager.
        if (null != trackLayoutManager) {
            // The first fully visible row is saved; when no row is fully visible, NO_POSITION is
            // replaced by 0.
            int listIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        // Playback state name and current index are stored next to the scroll
                        // position whenever a playlist exists.
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Returns true/false if we are playing this playlist
     *
     * @return
     */
    private boolean isPlayingThisPlaylist() {
        // False while there is no service or no playlist; otherwise Playlist.matches against the
        // service's current playlist decides.
        boolean yes = false;
        if (null != audioService && null != playlist) {
            Playlist p = audioService.getPlaylist();
            if (playlist.matches(p)) {
                yes = true;
            }
        }
        return yes;
    }

    /**
     * Checks to see if the application has permission to write settings
     *
     * @return true if app has permission to write settings
     */
    private boolean canWriteSettings() {
        // Before API 23 there is no user-granted write-settings permission to check, so this
        // reports true.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Returns true if this is a telephony device
     *
     * @return
     */
    private boolean hasTelephony() {
        // Starts as true, so when no TelephonyManager is returned the ringtone options stay
        // available. PHONE_TYPE_NONE marks a device without a phone radio.
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    /**
     * Checks if external storage is available to read and write.
     */
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage makes setAsSound
        // refuse.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // if there is a refresh menu item, show the "in progress" state
        // otherwise, need to show it when onCreateOptionsMenu runs
        if (null != refreshMenuItem) {
            // With the menu item present the spinner shows now and the deferred flag is cleared;
            // otherwise the flag asks onCreateOptionsMenu to show it once the item exists.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        } else {
            refreshSpinnerActive = true;
        }
    }

    private void hideRefreshAction() {
        // if there is a refresh menu item, hide the "in progress" state
        if (null != refreshMenuItem) {
            // The deferred flag is cleared even without a menu item, so a later menu creation does
            // not start the spinner.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerActive = false;
    }

    /**
     * Updates the UI elements with playing status while
     * connected to the audio service.
     */
    private void updateNowPlaying() {
        // Does nothing unless bound and this playlist is the one the service holds. A position of
        // -1 shows as "0:00". While playing, progressUpdater is posted on the time view to run one
        // second later.
        if (null != audioService && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (null == trackTitleView) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // The title is rewritten only when trackTitleView is null, which happens before
                // the first lookup and after playTrack or onStop cleared it.
                int millis = audioService.getPosition();
                String timeText = "0:00";
                if (millis != -1) {
                    timeText = getTimeTextFor(millis);
                }
                setCurrentTimeText(timeText);

                // keep the time updated while playing
                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // clear the time
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void savePlaylistToFile() {
        // write the playlist away to the json file cache
        Intent expandList = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class);
        // Only the file name travels in the intent; the playlist itself is passed through
        // setLastPlaylist just below.
        expandList.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862251_25370cc99f_playlist.json");
        // Set before startService so the playlist is in place when the SAVE request is sent.
        Shoutcastradio_1581862251_25370cc99f_PlaylistManager.setLastPlaylist(playlist);
        startService(expandList);
    }

    // Updates the SeekBar and current time; runs without a timer by re-posting itself while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Example: a position of 65000 ms sets the seek bar progress to 65000 and the time
            // text to TimeFormatter's form of it; -1 shows "0:00".
            int millis = -1;
            if (null != audioService) {
                if (null != seekBar) {
                    millis = audioService.getPosition();
                    String timeText = "0:00";
                    if (millis != -1) {
                        timeText = getTimeTextFor(millis);
                    }
                    seekBar.setProgress(millis);
                    setCurrentTimeText(timeText);
                    boolean isPlaying = audioService.isPlaying();
                    // Reposts itself one second later only while playing, so a pause or stop ends
                    // the loop at its next tick.
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    String timeText = "0:00";
                    millis = audioService.getPosition();
                    if (millis != -1) {
                        timeText = getTimeTextFor(millis);
                    }
                    setCurrentTimeText(timeText);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips visibility, with blinkVisible holding the state to apply next, so
            // the time alternates between hidden and shown. BlinkTimer sets the tick rate, and
            // every stop path shown sets the view back to VISIBLE.
            if (null != currentTimeView) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The audio service receiver class. Once registered in the onStart()
     * method, the activity listens to messages delivered via
     * the local broadcast manager and responds to them if need be.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped unless this screen's playlist is the one the service
            // holds, so another playlist's playback does not touch these controls.
            String broadcast = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // not playing this playlist, ignore the broadcast
                return;
            }

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(broadcast)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing already shows the pause button and resets seek bar and time to
                    // zero, before any audio plays.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinkHelper && null != currentTimeView) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped: {
                        // Stopped resets seek bar and time, shows the play button and ends any
                        // blink with the time visible.
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        if (null != blinkHelper && null != currentTimeView) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no_track text is blanked on stop; the no_track
                        // text itself is kept.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                    }
                    break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (null != blinkHelper && null != currentTimeView) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the time blinking; the next
                    // Preparing, Playing or Stopped stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkHelper) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are rebound after every state change, whatever the state.
                RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(broadcast)) {
                if (null != seekBar) {
                    // The seek bar moves only when it has been looked up; the time text is updated
                    // either way.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = getTimeTextFor(position);
                    setCurrentTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    String text = getTimeTextFor(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
                // Empty or missing text becomes the no_track string.
                String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                if (null == text || text.length() == 0) {
                    // Example: the service is stopped and the title shows "Song A", so an incoming
                    // title is replaced by an empty string; if the title already shows the
                    // no_track text, the incoming text is used.
                    text = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() == PlaybackState.Stopped) {
                    // if the track title is not the "no track" text
                    // clear it out
                    if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(broadcast)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(broadcast)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * The audio cache service receiver class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cache synchronization task.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Assigned by the cache connection before execute; doInBackground reads the activity's
         * playlist and both services through it on its background thread.
         */
        Shoutcastradio_1581862251_25370cc99f owner;

        @Override
        protected final Object doInBackground(Object... params) {
            // Walks the playlist and reconciles each item's cache record with the settings and
            // with playback. It returns whether any record changed. The loop condition checks
            // isCancelled, so the cancel from onStop ends it between items.
            boolean updated = false;
            if (null != owner.playlist && null != owner.audioCacheService) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the audio service present, playback states are also written; the else
                // branch does only the downloaded-file checks.
                if (null != owner.audioService) {

                    // tracks currently in playlist that are downloading or in cache
                    boolean playlistLoaded = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When this playlist is not the service's, AudioItem.empty() is compared
                    // instead of the service's current item, so the playing-state updates below
                    // are skipped for every item.
                    AudioItem currentTrack = playlistLoaded ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);
                            // cache file downloaded, make sure it is flagged so it doesn't get deleted
                            if (owner.audioCacheService.isDownloaded(url)) {
                                // Example: a cached item whose file was deleted, or with caching
                                // turned off, loses its keep flag.
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepCacheFile = cacheEnabled;
                                    if (keepCacheFile) {
                                        keepCacheFile = null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!keepCacheFile) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepCacheFile = cacheEnabled;
                                    if (keepCacheFile) {
                                        keepCacheFile = null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (keepCacheFile) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // if downloading is allowed and the item is queued, download it;
                                // otherwise stop items that are no longer being played
                                CacheState cs = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // only if they are downloadable and not live streams.
                                if (downloadEnabled && cs == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // Example: track 2 is marked PLAYING but the service now plays
                                    // track 3, so track 2 becomes STOPPED. The same happens to
                                    // every playing or streaming item when this playlist is not
                                    // loaded.
                                    if (cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                                        if (!playlistLoaded || !isCurrentTrack) {
                                            owner.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // if this track is in the currently loaded playlist
                            // update the playing/streaming state
                            if (playlistLoaded && isCurrentTrack) {
                                // The current track gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped service writes nothing here.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the keep-flag and NONE reconciliation for
                    // downloaded files runs.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (null != item) {
                            String url = item.uri;
                            // cache file downloaded, make sure it is flagged so it doesn't get deleted
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean keepCacheFile = cacheEnabled;
                                    if (keepCacheFile) {
                                        keepCacheFile = null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (!keepCacheFile) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepCacheFile = cacheEnabled;
                                    if (keepCacheFile) {
                                        keepCacheFile = null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
                                    if (keepCacheFile) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * The post execution code for this task.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; rows are rebound only when a record
            // changed and the task was not cancelled.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (null != owner.trackList) {
                    RecyclerView.Adapter<?> adapter = owner.trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the success and the error broadcast from SetRingtoneService arrive here and
            // leave the screen unchanged.
            String broadcast = intent.getAction();
            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(broadcast)) {
                // nothing to do
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            // PLAYLIST_LOADED: the manager's last playlist replaces this one, gets repeat and
            // shuffle modes from preferences, is merged with the service's position, redrawn and
            // saved back to file.
            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                // the audio service gets the loaded playlist if it has
                // no playlist or is playing the current one
                boolean reloadAudioService = true;
                if (null == audioService) {
                    reloadAudioService = false;
                } else {
                    Playlist p = audioService.getPlaylist();
                    if (null != p && !p.matches(playlist)) {
                        reloadAudioService = false;
                    }
                }
                // Repeat and shuffle come from preferences rather than the loaded file, so the
                // user's current modes survive a reload.
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode shuffleMode = getShuffleMode();
                // get the playlist from the playlist manager
                Playlist loadedPlaylist = Shoutcastradio_1581862251_25370cc99f_PlaylistManager.getLastPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // merge the audio service's playlist state into the loaded playlist
                    if (null != audioService && null != loadedPlaylist) {
                        // Labelled block: a break skips both the position merge and handing the
                        // loaded list to the service. When the service's list matches the new one
                        // without being identical, its position carries over. Example: the
                        // service's index 4 no longer holds its current item X, and X is found at
                        // 6 in the loaded list, so the loaded index becomes 6.
                        syncWithService:
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (null != servicePlaylist) {
                                Playlist.ensureInitialized();
                                if (!servicePlaylist.isIdentical(playlist)) {
                                    if (!servicePlaylist.matches(loadedPlaylist)) {
                                        break syncWithService;
                                    }
                                    // The service's own index is used as is when it still points
                                    // at the service's current item; otherwise the item is
                                    // searched for, first by identity and then by URI.
                                    int servicePlaylistPos = servicePlaylist.getCurrentIndex();
                                    if (servicePlaylistPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPos), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (null != currentItem) {
                                            // find the item the audio service is playing,
                                            // first by item and then by url
                                            servicePlaylistPos = loadedPlaylist.indexOf(currentItem);
                                            if (servicePlaylistPos == -1) {
                                                servicePlaylistPos = loadedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            servicePlaylistPos = -1;
                                        }
                                    }
                                    // An index not found (-1) or out of range leaves the loaded
                                    // list's own index unchanged.
                                    if (loadedPlaylist.isValidIndex(servicePlaylistPos)) {
                                        loadedPlaylist.setCurrentIndex(servicePlaylistPos);
                                    }
                                }
                                // The playback state is copied whenever the service has a
                                // playlist, whether or not the two were identical.
                                loadedPlaylist.playbackState = audioService.getState();
                            }
                            // Also reached when the service has no playlist, which then receives
                            // the loaded one.
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    // Redrawing may start a pending autoplay, and the merged list is written back
                    // to the JSON file.
                    refreshTrackList();
                    savePlaylistToFile();
                    // playlist and loadedPlaylist are the same object here, so this hands the
                    // service the merged list when it had none or was playing the old one.
                    if (reloadAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // make sure the time blinks if playback is paused
                    if (null != audioService) {
                        // The blink resumes here because a reload can happen while this playlist
                        // is paused.
                        if (isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                            if (null != blinkHelper) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // expandable list is not loaded, so go load it
                loadPlaylistFromResources();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                // the audio service gets the expanded playlist if it has
                // no playlist or is playing the current one
                boolean reloadAudioService = true;
                // PLAYLIST_EXPANDED follows the same merge as PLAYLIST_LOADED, but skips saving
                // and the now-playing update. The expand request already asked the manager to
                // save.
                if (null == audioService) {
                    reloadAudioService = false;
                } else {
                    Playlist p = audioService.getPlaylist();
                    if (null != p && !p.matches(playlist)) {
                        reloadAudioService = false;
                    }
                }
                RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                ShuffleMode shuffleMode = getShuffleMode();
                // get the playlist from the playlist manager
                Playlist loadedPlaylist = Shoutcastradio_1581862251_25370cc99f_PlaylistManager.getLastPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // merge the audio service's playlist state into the loaded playlist
                    if (null != audioService && null != loadedPlaylist) {
                        syncWithService:
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (null != servicePlaylist) {
                                Playlist.ensureInitialized();
                                if (!servicePlaylist.isIdentical(playlist)) {
                                    if (!servicePlaylist.matches(loadedPlaylist)) {
                                        break syncWithService;
                                    }
                                    int servicePlaylistPos = servicePlaylist.getCurrentIndex();
                                    if (servicePlaylistPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistPos), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (null != currentItem) {
                                            // find the item the audio service is playing,
                                            // first by item and then by url
                                            servicePlaylistPos = loadedPlaylist.indexOf(currentItem);
                                            if (servicePlaylistPos == -1) {
                                                servicePlaylistPos = loadedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            servicePlaylistPos = -1;
                                        }
                                    }
                                    if (loadedPlaylist.isValidIndex(servicePlaylistPos)) {
                                        loadedPlaylist.setCurrentIndex(servicePlaylistPos);
                                    }
                                }
                                loadedPlaylist.playbackState = audioService.getState();
                            }
                            audioService.setPlaylist(loadedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshTrackList();
                    if (reloadAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden whether or not an expanded playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
                // nothing to do
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
                // Only ERROR_EXPANDING changes anything, by hiding the spinner; valueOf throws for
                // a status text that names no PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (null != status) {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // callbacks for in-list events

    @Override
    public final void onItemClick(final int index) {
        // Negative indices are ignored; playTrack then plays only when the adapter returns an item
        // at the index.
        if (index < 0) {
            return;
        }
        // update the current track and start playing it
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a long-clicked track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int arg1) {

        // make sure the playlist is set up
        if (null != playlist && playlist.isValidIndex(arg1)) {
            // Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
            // and the item id carries the track index, which onContextItemSelected reads back. The
            // info entry is added only for a non-null item.
            AudioItem item = playlist.getItem(arg1);
            if (null != item) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, arg1, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the flag and a phone device, matching the check setAsSound makes
            // later.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    contextMenu.add(1, arg1, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, arg1, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, arg1, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, arg1, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Content area click events
     */
    @Override
    public void onClick(View v) {
        // check if the click comes from a valid source
        if (null == v) {
            return;
        }

        int buttonId = v.getId();
        // Play reasserts this playlist on the service before playing its current index, so it
        // takes over from another playlist.
        if (buttonId == R.id.play) {
            // starts playing the current track in the playlist
            if (null != audioService) {
                // make sure the audio service recognizes the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // start the audio service and play the current track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the index sent is 0.
                intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", (null == playlist) ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        } else if (buttonId == R.id.pause) {
            // pauses the currently playing track
            if (null != audioService) {
                // Pause and stop go to the service as intents regardless of which playlist it is
                // playing.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            // stops the currently playing track
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            /*
             * if this is the currently playing list, tell the audio service
             * to go to the previous track, otherwise just move to the
             * previous track in the list.
             */
            boolean playlistMatch = isPlayingThisPlaylist();
            if (playlistMatch) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Here only the local index moves and the rows are rebound; nothing starts
                // playing.
                if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String anErrorOccurredText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            /*
             * if this is the currently playing list, tell the audio service
             * to go to the next track, otherwise just move to the
             * next track in the list.
             */
            boolean playlistMatch = isPlayingThisPlaylist();
            if (playlistMatch) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (null != playlist) {
                    // Advancing is marked MANUAL, the same as a user's next.
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String anErrorOccurredText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // toggle shuffle on & off
            ShuffleMode shuffleMode = getShuffleMode();
            // Anything other than SEQUENTIAL counts as on, so the toggle switches it off.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // go to the next repeat mode
            RepeatMode repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The current mode is read from
            // preferences, where setRepeatMode stores it, rather than from the playlist.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The only place seekBar is looked up; after onStop clears it, the next stop broadcast finds
     * it again.
     */
    private void resetSeekBarAndTime() {
        // reset the seekbar and the timer text
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Handles a selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The group id selects the action and the item id is the track index. An item id of -1
        // goes straight to the superclass.
        boolean consumed = true;
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Group 6 only records the item and opens progress dialog 3; onPrepareDialog starts
            // the actual lookup.
            case 6:
                if (null != playlist) {
                    AudioItem audio = playlist.getItem(id);
                    if (null != audio) {
                        pendingInfoItem = audio;
                        showDialog(3);
                    }
                }
                break;
            // Share builds a plain-text send intent from describeItem; with no playlist or no item
            // at the index it toasts an error and sends nothing.
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                String sharedText;
                Intent sendIntent = null;
                if (null != playlist) {
                    AudioItem item = playlist.getItem(id);
                    if (null != item) {
                        // generate the text to share based on data in the playlist
                        sharedText = describeItem(item);
                        if (sharedText.length() == 0) {
                            sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    } else {
                        String anErrorOccurredText = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String anErrorOccurredText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, anErrorOccurredText, Toast.LENGTH_LONG).show();
                }
                if (null != sendIntent) {
                    startActivity(sendIntent);
                }
            }
            break;
            // Groups 1 to 3 share one chain: write-settings access first, then storage permission,
            // and only then setAsSound. The sound type code travels through both requests.
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }
                // set item as the ringtone
                if (canWriteSettings()) {
                    requestStoragePermission(1, id);
                } else {
                    // ask for write settings first
                    requestWriteSettings(1, id);
                }
                break;
            }
            case 2: {
                if (!notificationSoundEnabled) {
                    break;
                }
                // set as notification sound
                if (canWriteSettings()) {
                    requestStoragePermission(2, id);
                } else {
                    // ask for write settings first
                    requestWriteSettings(2, id);
                }
                break;
            }
            case 3: {
                if (!alarmSoundEnabled) {
                    break;
                }
                // set as alarm sound
                if (canWriteSettings()) {
                    requestStoragePermission(3, id);
                } else {
                    // ask for write settings first
                    requestWriteSettings(3, id);
                }
                break;
            }
            // Download then play: a play intent for this track, plus a pending intent to reload
            // the saved JSON playlist, are wrapped in pending intents and handed over with the
            // download. Live streams and items that are not downloadable are skipped.
            case 11: {
                // download the track and play it when done
                if (null != playlist) {
                    AudioItem item = playlist.getItem(id);
                    if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862251_25370cc99f_PlaylistManager.getPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1581862251_25370cc99f_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581862251_25370cc99f_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null != playPendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the bound cache service is used directly, otherwise a DOWNLOAD intent
            // with autoplay off starts it.
            case 12: {
                // download the track
                if (null != playlist) {
                    AudioItem item = playlist.getItem(id);
                    if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (null == audioCacheService) {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(item.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                // cancel the download
                if (null != playlist && null != audioCacheService) {
                    AudioItem item = playlist.getItem(id);
                    if (null != item) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track through playTrack.
            case 14:
            case 15:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this playlist is the service's and the chosen track is
            // its current one; otherwise the entry does nothing.
            case 16:
                if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // If the chosen track is the current one of the service's playlist, playback stops
            // before the item size is set to 0; the rows are rebound only when something was
            // changed.
            case 18: {
                // remove the track from the cache, stopping it first if it is playing
                if (null != audioService && null != playlist) {
                    boolean removed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        removed = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter<?> adapter = trackList.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or to a DELETE intent that starts it.
            case 19: {
                // delete the cached file
                if (null != playlist) {
                    AudioItem item = playlist.getItem(id);
                    if (null != item) {
                        if (null == audioCacheService) {
                            Intent deleteIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteFile(item.uri);
                        }
                    }
                }
                break;
            }

            // Any other group goes to the superclass, which decides whether the event is consumed.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return consumed;
    }

    /**
     * Activity is created/re-created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; the views looked up below are only searched for after it
        // returns.
        super.onCreate(savedInstanceState);

        // save the broadcast manager for us to use
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1581862251_25370cc99f_activity_title);

        // inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // With inflated id -1 (View.NO_ID) the inflated root keeps the id from its own layout.
        if (null != musicControls) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View stubView = musicControls.inflate();
            if (null == stubView) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // listen for clicks on the play, pause & stop buttons
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that its own size does not depend on adapter
        // contents, so item changes do not resize the list.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // get the accent color if there isn't already one
        if (Shoutcastradio_1581862251_25370cc99f.this.accentColor == -1) {
            // accentColor is taken from AppInfo.getThemeId only once and is later passed to
            // AppInfo.getAppName for share text.
            Shoutcastradio_1581862251_25370cc99f.this.accentColor = AppInfo.getThemeId(this);
        }

        // check if there was a saved instance state
        boolean trackInfoPending = false;
        // Restores the dialog contents, title text and refresh flags written by
        // onSaveInstanceState; a saved pending item marks a lookup that was in progress, which
        // also counts as pending track info.
        if (null != savedInstanceState) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingInfoItem) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitleText(statusText);
            }

            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the track to play if there is one
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read on every creation, including recreation, so it can still
        // trigger playback.
        boolean fromNotification = false;
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay is armed only on a fresh launch not opened from a notification.
        autoPlayPending = (null == savedInstanceState && !fromNotification);

        // While loading or expanding, a fresh start only records whether the list is expandable, to
        // decide on the refresh action. The spinner is shown only if the manager is still expanding.
        if (Shoutcastradio_1581862251_25370cc99f_PlaylistManager.isLoadingOrExpanding(this)) {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862251_25370cc99f_track_types, R.array.Shoutcastradio_1581862251_25370cc99f_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1581862251_25370cc99f_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With the manager idle, an expandable list is requested from the saved JSON file with
            // a maximum age; the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts a
            // full expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862251_25370cc99f_track_types, R.array.Shoutcastradio_1581862251_25370cc99f_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // a saved list up to one day old is used unless
                // track info is being shown
                long maxAgeMillis = ONE_DAY;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }

                // try to load the list from a saved playlist
                Intent expandList = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1581862251_25370cc99f_PlaylistManager.class);
                expandList.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862251_25370cc99f_playlist.json");
                expandList.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(expandList);
            } else {
                // the list is not expandable, so use the static list
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A non-expandable list is built here from the four resource arrays with the
                // stored modes, so refreshTrackList can show it at once.
                builder.name = "Shoutcastradio_1581862251_25370cc99f/radio_playlist_12";
                PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1581862251_25370cc99f_track_files, R.array.Shoutcastradio_1581862251_25370cc99f_track_titles, R.array.Shoutcastradio_1581862251_25370cc99f_track_descriptions, R.array.Shoutcastradio_1581862251_25370cc99f_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }

        // volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // initialize the rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display's rotation is stored once here.
        Display disp = wm.getDefaultDisplay();
        if (null != disp) {
            displayRotation = disp.getRotation();
        }

        // The first tint comes from the toolbar theme; onToolbarSwatchReady applies the heading
        // color later.
        applyThemeColors(-1);
    }

    /**
     * Called when the app wants to create a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Dialog 2 is built around trackInfoView and filled by onPrepareDialog on each show; its
        // OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
        // whose cancel aborts the lookup.
        Dialog updateDialog;
        switch (dialogId) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                updateDialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: { // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // user has cancelled the dialog, therefore, cancel the task
                        if (null != infoTask) {
                            // cancel(true) may interrupt the lookup's thread; the dialog is
                            // removed so the next lookup builds a new one.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                updateDialog = pd;
            }
            break;
            default:
                updateDialog = super.onCreateDialog(dialogId);
                break;
        }
        return updateDialog;
    }

    /**
     * Creates the options menu for this activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share item is dropped when disabled and the refresh item when not needed; when
        // refresh stays and a spinner was deferred, it starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // if we need it, load a refresh action button/item
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerActive) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean supercall = super.onCreateOptionsMenu(inflater, menu, false);
        return supercall;
    }

    @Override
    public void onDelayedAdLoad() {
        // The ad is loaded again into the same container used in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // stop any running information tasks
        if (null != infoTask) {
            // Only the info lookup and the service reference are dropped here; unbinding and
            // receiver cleanup already happened in onStop.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        // clear the current audio service
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when a menu item is selected by the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // consumed false lets the superclass handle the item as well; shuffle items are always
        // passed on, and repeat items only when there is no playlist.
        boolean consumed = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                // The position is saved first so refreshTrackList can return to it when the
                // expanded list arrives.
                saveListPosition();
                loadPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.stop: {
                // stop the audio service
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.share: {
                // Prefers the service's now-playing text when it is not the no_track text, plus a
                // shareable URI; without a current service track it describes the playlist's
                // current item. The service is consulted even when it plays another playlist, and
                // an empty result falls back to listening_to with the app name.
                String sharedText = "";
                // prefer the text from the audio service; otherwise
                // use the current track of the playlist
                if (null != audioService && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (null != currentTitle && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (null != item && item.isShareableUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += item.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    sharedText = describeItem(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
            }
            break;
            default:
                consumed = false;
                break;
        }
        // The superclass is asked only when no case consumed the item, because || stops at the
        // first true operand.
        boolean supercall = consumed || super.onOptionsItemSelected(menuItem);

        return supercall;
    }

    /**
     * Activity is paused.
     */
    @Override
    public void onPause() {
        // The list position and playback state are saved on every pause, so restoreListPosition
        // has a value after returning.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called to prepare a dialog before it is shown.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // For dialog 2 each optional section (artist, album, year, stream status, description)
        // shows its heading, divider and text only when its value is non-empty and hides all three
        // otherwise, because the dialog view is reused between shows.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) { // track info
            if (showingTrackInfo && null != trackInfoView) {
                TextView textView = null;
                // add the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    String labelText = getString(R.string.track_has_no_title);
                    if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                        labelText = trackInfoTitle;
                    }
                    textView.setText(labelText);
                }
                // add the artist info
                View label = null;
                View line = null;
                label = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // add the album info
                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // add the track year info
                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // add the track shoutcast online status
                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // add the track description
                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != label) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // trackInfoScrollY is non-zero only when restored from saved state.
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != sv) {
                            // restore the saved scroll position
                            final ScrollView scrollView = sv;
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != label) {
                        label.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) { // getting track info
            // make sure there is a track to get info for
            final AudioItem item = pendingInfoItem;
            // Dialog 3 starts its lookup here, on each show, including when the dialog is rebuilt
            // after recreation.
            if (null != item) {
                // handle shoutcast track info
                if (item.type.isLiveStream()) {
                    // Live streams: a URI different from lastHtml starts a ShoutcastInfoTask; a
                    // URI equal to lastHtml skips the network and shows only the item's own info.
                    if (isNewHtml(item.uri)) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask.DownloadListener listener = new ShoutcastInfoTask.DownloadListener() {

                            @Override
                            public void onTrackResolved(final ResolvedTrack track) {
                                showTrackInfo(item, track, null);
                            }

                            @Override
                            public void onError(final String html, final int code) {
                                // A stream whose status page is unreadable or not Shoutcast is
                                // kept in lastHtml, so the next request skips the network.
                                if (code == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST || code == ShoutcastInfoTask.STATUS_UNREADABLE) {
                                    lastHtml = html;
                                }
                            }
                        };
                        // create and execute the task
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        // already displayed info for this station
                        showTrackInfo(item, ResolvedTrack.empty(), null);
                    }
                }
                // handle asset or remote track info
                else {
                    // Non-stream items report file metadata through InfoCallback, which shows the
                    // dialog with no stream status.
                    pendingInfoItem = item;
                    InfoCallback listener = new InfoCallback() {

                        @Override
                        public void onInfoLoaded(final TrackMetadata metadata) {
                            showTrackInfo(item, null, metadata);
                        }
                    };
                    // Asset paths are prefixed with the playlist folder when set. Example: folder
                    // "music" and uri "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String playlistFolder = null != playlist ? playlist.folder : null;
                            if (null != playlistFolder && !"".equals(playlistFolder)) {
                                filename = playlistFolder + "/" + filename;
                            }
                            // If openFd fails, the lookup state is cleared and the item's own info
                            // is shown instead.
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // make sure no info is cached
                            infoTask = null;
                            pendingInfoItem = null;
                            // cancel info get operation
                            if (null != handler) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ResolvedTrack.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    // handle remote track info
                    else {
                        // Anything that is neither a live stream nor an asset is looked up
                        // remotely by its URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // nothing to look up, close the progress dialog
                if (null != handler) {
                    // With no pending item the progress dialog closes and a toast reports that no
                    // info could be fetched.
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Shoutcastradio_1581862251_25370cc99f.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when handling a permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types sent by requestStoragePermission. A grant sets
        // pendingTrackIndex as that sound; a denial or a cancelled request, which gives empty
        // results, does nothing.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared in every case, including codes handed to the superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Activity is restarted.
     */
    @Override
    protected void onRestart() {
        // Ads are refreshed on restart only for expandable playlists.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Called when state being re-created.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Code to retain state between orientation changes
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before the superclass builds the retained object.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates Saved State
     */
    @Override
    public void onSaveInstanceState(Bundle savebundle) {
        // pendingInfoItem is saved only when set and the scroll offset only while the dialog
        // shows; everything else is always written, null strings included, matching what onCreate
        // reads back.
        super.onSaveInstanceState(savebundle);

        // save whether we're getting info about a track
        if (null != pendingInfoItem) {
            savebundle.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        // The key must match the one onCreate reads for lastHtml.
        savebundle.putString("LastBad7Html", lastHtml);
        savebundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save the scroll position of the page in the track info
        if (showingTrackInfo && null != trackInfoView) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (null != sv) {
                trackInfoScrollY = sv.getScrollY();
                savebundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // save information about what's being shown
        savebundle.putString("TrackInfoTitle", trackInfoTitle);
        savebundle.putString("TrackInfoAlbum", trackInfoAlbum);
        savebundle.putString("TrackInfoArtist", trackInfoArtist);
        savebundle.putString("TrackInfoYear", trackInfoYear);
        savebundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savebundle.putString("TrackInfoDescription", trackInfoDescription);
        // save the progress bar state (and the refresh action)
        savebundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        savebundle.putBoolean("NeedRefreshAction", needRefreshAction);
        savebundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the current status text
        savebundle.putString("StatusText", statusText);
    }

    /**
     * Activity becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on each start, before any binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if it isn't
        // currently bound
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already bound, and each connection starts
        // a new sync task.
        if (!audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register to receive local broadcasts from audio service
        if (null == audioServiceReceiver) {
            // Each receiver is created and registered only when its field is null, so each
            // registration pairs with exactly one unregister in onStop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // register to receive local broadcasts from set ringtone service
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // register to receive local broadcasts from playlist manager service
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862251_25370cc99f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update the audio controls
        updateNowPlaying();
    }

    /**
     * Activity becomes non-visible.
     */
    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable list unless the manager is already saving or
        // expanding, cancels the sync task, unbinds both services, unregisters the three
        // receivers, stops the blink with the time visible and forgets cached views so they are
        // looked up again.
        super.onStop();

        // save the expandable playlist if it isn't already saved
        if (playlistExpandable && !Shoutcastradio_1581862251_25370cc99f_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // make sure any running synchronization
        // task is stopped
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind-requested flag is reset only when the binding had completed.
        if (serviceBound) {
            // detach our existing connection to the service
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
        }

        // unregister for broadcasts from audio service
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // unregister for broadcasts from set ringtone service
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister for broadcasts from playlist manager service
        if (null != playlistManagerReceiver) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (null != blinkHelper && null != currentTimeView) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        // stop the refresh icon
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int headingTextColor) {
        // -1 means no status bar color, so the background is left unchanged, but the heading color
        // is still applied, and -1 there falls back to the toolbar theme.
        if (statusBarColor != -1) {
            toolbarSwatchColor = statusBarColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControlsView) {
                musicControlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(headingTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout is set through this override.
        setContentView(R.layout.audio_main);
    }

    // get-only properties

    /**
     * Returns the activity title to use for analytics.
     *
     * @return The activity title string to use for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581862251_25370cc99f_activity_title);
    }

    /**
     * Returns the activity type to use for analytics.
     *
     * @return The activity type marker.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The "parent" class names that are associated with this class.
     * This is used to add an "UP" button to the toolbar.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent names come from a string array resource; the toolbar's up button uses them.
        String[] classNames = null;
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }


    /**
     * Returns whether or not this is a "detail" activity.
     *
     * @return True if this is a detail activity. False, if not.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns whether the parent activity is reachable for the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared by all instances of this activity.
        return materialThemeChecker.isReachable(this, "material");
    }

    /**
     * Returns true if the toolbar is used for this activity.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns whether this activity handles a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called when an activity launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional
     * data from it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent aData) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
        // granted and a sound request is pending, the chain continues with the storage permission;
        // otherwise the pending pair is dropped. Every code then reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // write settings granted, continue with the pending
                // storage permission request
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, aData);
    }

    /**
     * Called when the back button is pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. The product is computed in int, which it fits, before
     * widening to long.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000;
}
