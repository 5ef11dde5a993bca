/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound audio service, while a second bound cache service tracks
 * downloaded copies of tracks. Playlist data comes either straight from resource arrays or
 * asynchronously from a playlist manager service. That service and the playback service both
 * report back through local broadcasts, which the inner receivers turn into UI updates. Automatic
 * playback waits until the playlist and the service binding are both ready, whichever comes last.
 * Track info dialogs, ringtone setting behind a two-step permission flow, sharing, and shuffle and
 * repeat preferences hang off the menus and context menus.
 */
package com.mivorio.dev516441.app491265;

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

public class Shoutcastradio_1581862129_65878d1bbe extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Receives the playlist manager's local broadcasts, registered in onStart and unregistered in
     * onStop. A load or an expansion that completes replaces the activity's playlist with the
     * manager's static loaded playlist. A failed load starts an expansion instead, and an
     * expansion error only collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist against the old one. It is true when the service has no playlist yet,
                // or is already working on this screen's list, and only then is the new list
                // pushed to the service below.
                boolean playerAffectedByMerge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The loaded playlist carries whatever modes it was saved with, so the user's
                // current repeat and shuffle preferences are reapplied on top. The stored repeat
                // name must be a RepeatMode constant, or valueOf throws.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The field must be assigned before syncServicePlaylist runs, because that
                    // method compares the service playlist against this field.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the merged playlist back through the manager, so the next launch
                    // loads it with the current modes applied.
                    savePlaylist();
                    if (playerAffectedByMerge) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the title, time and buttons. The time display starts blinking
                    // again if the service is paused on this list, since a reload does not send a
                    // new state broadcast.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable (for example, none existed or it was older than the
                // requested age), so the list is rebuilt from the resource arrays by an expansion.
                startPlaylistExpand();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as the loaded case, except that the playlist is not saved here. The
                // expand request already asks the manager to save after expanding.
                boolean playerAffectedByExpansion = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode newShuffleMode = getPlaylistOrder();
                Playlist loadedPlaylist = Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playerAffectedByExpansion) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner that
                // startPlaylistExpand showed is collapsed in every expanded outcome.
                hideRefreshAction();
            } else if (!"com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an
                // effect, collapsing the spinner that a failed expansion would otherwise leave
                // running.
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playback service broadcasts to the controls. Every action is ignored unless the
     * service is playing this screen's playlist, so another list's playback never rewrites this
     * screen's title, time or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: the title switches to the service's
                        // now-playing text, the pause button shows, any pause blink stops, and the
                        // seek bar and time go back to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The title is blanked unless it currently shows the no-track text.
                        // statusText mirrors whatever setTrackTitle last wrote, so it is the thing
                        // compared here.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updatePlaybackUi starts the once-a-second position poll when the service
                        // reports it is playing.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // The play button returns and the time starts blinking until a later state
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Each state change also redraws all rows, so per-row indicators reflect the
                    // new state. recyclerView is set in onCreate before any receiver is
                    // registered.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }

                else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows the no-track string. When the service is
                    // stopped, a non-empty text becomes blank instead, unless the title already
                    // reads no-track, which matches what the Stopped state does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }

                else if (!"com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the files on disk
     * and with what the playback service is doing. The creator must set activity before execute;
     * the cacheConnection callback does this. The result is a Boolean that is true when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1581862129_65878d1bbe activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean change = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When this screen's list is the one playing, the service's current item is
                    // used; otherwise AudioItem.empty() stands in, so isSame below is evaluated
                    // against that value instead.
                    boolean fromPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = fromPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem pli = activity.playlist.getItem(j);
                        if (pli != null) {
                            String filename = pli.uri;
                            boolean isSame = pli.isSameItem(currentItem);
                            // Only tracks the cache service reports as downloaded have their
                            // records checked against disk.
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A record flagged as cached loses the flag when caching is turned
                                // off or its file is gone, for example after the cache folder was
                                // cleared.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        change = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    change = true;
                                }
                                // The state comes from the CacheItem object fetched before any
                                // setItemStatus call in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are started here, but only
                                // for downloadable, non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (pli.isDownloadable() && !pli.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(pli.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!fromPlayingPlaylist || !isSame)) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    change = true;
                                }
                            }
                            // The playing item's record is then set from the live service state,
                            // STREAMING or PLAYING while it plays and PAUSED while it is paused.
                            // This runs whether or not the item passed the downloaded check.
                            if (fromPlayingPlaylist && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    change = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    change = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the flag-versus-file checks run. No
                    // play-state records are touched.
                    int n = activity.playlist.size();
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem pli = activity.playlist.getItem(j);
                        if (pli != null) {
                            String filename = pli.uri;
                            if (activity.audioCacheService.isDownloaded(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                                // A cached record whose file is present, with caching on, needs
                                // nothing and skips the shared change flag below.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    // Records neither cached nor DOWNLOADED are left alone. Every
                                    // other path through this block sets change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                change = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed to Boolean. onPostExecute casts the result back to Boolean.
            return change;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean bResult = (Boolean) result;
            if (!isCancelled() && bResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Context menu group ids compared against getGroupId in onContextItemSelected. Groups 1 to 4
     * use literal ids for ringtone, notification, alarm and share.
     */
    private static final int CONTEXT_GROUP_CACHE_DELETE = 19;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_REMOVE_QUEUED = 13;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY2 = 15;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_STOP_AND_DOWNLOAD = 18;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_SONG_INFO = 2;
    private static final int DIALOG_SONG_INFO_PENDING = 3;
    /**
     * Name of the shared preferences file that holds the REPEAT_MODE and PLAYLIST_MODE settings.
     * It is separate from the activity's own preferences, which hold the list position.
     */
    private static final String PLAYLIST_PREFERENCE_FILE = "com.mivorio.dev516441.app491265.AudioActivity";
    /**
     * Keys written by saveListState into the activity's own preferences. Only PREF_LIST_INDEX is
     * read back here, by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_TRACK_NUMBER = "currentTrack";
    /**
     * Keys for the instance state Bundle. onSaveInstanceState writes them and onCreate reads them
     * back.
     */
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_PENDING_ITEM = "GettingTrackInfo";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static boolean initialFlag = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared against the
     * no-track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the pending dialog shows. It is saved in instance
     * state, so a recreated activity treats the lookup as in progress.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. Dialog cancel and onDestroy cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Set from the stream info task's error callback and compared against a stream uri by
     * hasNewBadHtml. It is volatile so that a write from any thread is visible to readers on other
     * threads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True for a fresh launch not started from a notification, meaning track 0 should play once
     * the playlist and the service are both ready.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private PendingTask cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeColor;
    /**
     * Sound type (1, 2 or 3) and row index waiting on a permission answer. -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionValue;
    private PlayerType streamType;
    private Toast toast;
    private int foregroundColor;
    private int secondaryColor;
    private boolean serviceBound;
    /**
     * Stops onStart from binding twice while a bind is outstanding. onStop clears it.
     */
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    /**
     * Blink phase: the next BlinkTimer tick shows the time when true and hides it when false.
     */
    private boolean titleBlinkVisible;
    private final Handler handler;
    private int lastRotation;
    /**
     * Row to play automatically, taken from the AutoPlayTrack intent extra. -1 means none, and it
     * is reset to -1 after being used.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkHelper;
    private Runnable progressRunnable;

    public Shoutcastradio_1581862129_65878d1bbe() {
        themeColor = -1;
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        foregroundColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationSoundEnabled = true;
        alarmSoundEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        titleBlinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Playback service connection. Whichever of this callback and refreshPlaylistAdapter finds
        // both the playlist and the service ready consumes the pending auto-play request.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the service through a reference. The cast assumes the binder
                // is this app's ServiceBinder.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                updatePlaybackUi();
                // Restarts the pause blink when reconnecting to a service that is paused on this
                // screen's list.
                if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the service already holds an equivalent list, the screen adopts the
                        // service's instance, so the current index and state are shared rather
                        // than copied. The adapter is pointed at it too.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no usable list yet, so it gets this screen's list
                        // without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // Auto-play only takes over a stopped service, or a paused one that is paused
                    // on a different list, so it never interrupts music already playing.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                    // An explicit track from the launching intent wins over the default of
                    // starting at track 0. Both requests are cleared either way, so a later
                    // reconnection does not replay them.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        // Cache service connection. It points the service at its data files and starts a
        // CacheSyncTask, which onStop cancels.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Shoutcastradio_1581862129_65878d1bbe_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Shoutcastradio_1581862129_65878d1bbe.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheHelper = null;
            }
        };
        // Toggles the elapsed time display on and off while playback is paused
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    // Each tick toggles visibility, so the time flashes at whatever interval
                    // BlinkTimer uses. stopTimeBlink forces it back to VISIBLE.
                    if (titleBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE, so the layout keeps its space while the time is hidden.
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
        // Position poll. It redraws the time and the seek bar from getPosition, then reposts
        // itself after 1000 ms only while the service is playing, so it ends on its own after a
        // pause or stop.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int pos;
                    if (seekBar != null) {
                        pos = audioService.getPosition();
                        // A position of -1 means the service has no position, so the time shows
                        // 0:00.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    } else {
                        pos = audioService.getPosition();
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Produces "radio_event": the lowercased activity type plus a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581862129_65878d1bbe_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    /**
     * Builds the controls and the list, restores dialog and refresh state from the Bundle, reads
     * auto-play extras, then either asks the playlist manager to load a saved playlist or builds
     * one from resources. It finishes by setting volume keys, the ad slot, the rotation and the
     * control tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1581862129_65878d1bbe_activity_title);
        // The playback controls live in a ViewStub that is inflated with the radio layout. If
        // inflation returns null, the stub is hidden instead.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The null checks keep any buttons already looked up. Each found button routes clicks to
        // onClick.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the theme id as not yet resolved. Later calls use it as an argument to
        // AppInfo.getAppName.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }
        boolean showingInfo = false;
        // Restores the state written by onSaveInstanceState. A saved pendingItem means a track
        // info lookup was in flight, which counts as showing info for the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_PENDING_ITEM);
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start that did not come from a notification. A
        // restore or a notification tap leaves playback as it is.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, such as after a rotation mid-load, no
        // new request is sent and the result arrives by broadcast.
        if (!Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is one whose entries must be resolved by the manager. It gets
            // the refresh menu item and is loaded from the saved JSON file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862129_65878d1bbe_track_types, R.array.Shoutcastradio_1581862129_65878d1bbe_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist may be reused only while no track info is shown
                long maxAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when no
                // usable copy exists, and PlaylistManagerReceiver handles both.
                Intent restoreIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.class);
                restoreIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862129_65878d1bbe_playlist.json");
                restoreIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(restoreIntent);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes. The class name is used as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1581862129_65878d1bbe/radio_playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1581862129_65878d1bbe_track_files, R.array.Shoutcastradio_1581862129_65878d1bbe_track_titles, R.array.Shoutcastradio_1581862129_65878d1bbe_track_descriptions, R.array.Shoutcastradio_1581862129_65878d1bbe_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While a request is running, the flags are recomputed only on a fresh start. After a
            // restore, the Bundle values above stand. The spinner is shown again only if an
            // expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862129_65878d1bbe_track_types, R.array.Shoutcastradio_1581862129_65878d1bbe_track_files);
                needRefresh = playlistExpandable;
            }
            if (Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback cursor whenever the screen leaves the foreground, so
     * the row position can be restored later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Cancels any running info lookup so it cannot report into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Counterpart of the restore block in onCreate. The dialog's scroll offset is captured only
     * while the info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(SAVED_PENDING_ITEM, pendingItem);
        }
        outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS, progressStarted);
        outState.putBoolean(SAVED_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Handles the playback control and indicator taps. Play, pause and stop only work once the
     * playback service is bound, and they act by starting the service with its action intents.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands over this screen's list first, then starts at the list's current
                // index, or at 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service when it is playing this list. Otherwise only
                // the local cursor moves and the rows redraw, and with no list a toast is shown.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows a toast naming the new state.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode cur = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (cur) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }

            }
        }
    }

    /**
     * The share item is forced into the toolbar (2 is MenuItem.SHOW_AS_ACTION_ALWAYS), or removed
     * when sharing is hidden. The refresh item is kept only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed; showRefreshAction recorded
            // it in progressStarted.
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            // With no refresh item, showRefreshAction and hideRefreshAction only flip
            // progressStarted.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions. Each handled case sets handled, and the rest fall back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;
        String shareMessage;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list state and then re-expands the playlist from resources through
            // the manager.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // The share text prefers the service's live title plus the track uri when
                // shareable. Without a current service track, it describes the list's current
                // item. If both produce nothing, it falls back to the app name.
                message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem pli = audioService.getCurrentItem();
                    if (pli != null && pli.isShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + pli.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                shareMessage = message;
                if (message.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Fills dialogs each time they are shown. The pending-info dialog also starts its lookup here,
     * so every showing of that dialog begins a new fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SONG_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows a placeholder rather than a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView detailText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field (artist, album, year, stream details, description) shows its
                // heading, divider and text only when the value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoArtist);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoAlbum);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoYear);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoShoutcast);
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                detailText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (detailText != null) {
                        detailText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (detailText != null) {
                        detailText.setText(trackInfoDescription);
                        detailText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out. It is applied only when a description is
                        // present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
        } else if (id == DIALOG_SONG_INFO_PENDING) {
            // Live streams get listener statistics from ShoutcastInfoTask, while other tracks are
            // read from asset or remote metadata.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // The stream lookup is skipped when lastBadHtml equals this uri. The dialog
                    // then opens with the title only, through an empty ResolvedTrack.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask.DownloadListener shoutcastListener = new ShoutcastInfoTask.DownloadListener() {
                            @Override
                            public void onTrackResolved(ResolvedTrack info) {
                                loadTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String html, int status) {
                                // The failure is recorded in lastBadHtml; this callback does not
                                // dismiss the pending dialog itself.
                                lastBadHtml = html;
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                        loadTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    loadTrackInfo(item, ResolvedTrack.empty());
                    return;
                }
                pendingItem = item;
                // Shared by the asset and remote lookups. It clears the pending state, swaps the
                // progress dialog for the info dialog, and takes the title from the metadata or
                // falls back to the item's title. Missing metadata leaves artist, album and year
                // empty.
                InfoCallback infoListener = new InfoCallback() {
                    @Override
                    public void onInfoLoaded(TrackMetadata info) {
                        loadTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_SONG_INFO_PENDING);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_SONG_INFO);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    loadTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined to the playlist folder. For example, folder
                        // "radio" and uri "a.mp3" give "radio/a.mp3", while a null or empty folder
                        // leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        // The dismissal and error toast are posted rather than run directly,
                        // because this code runs while the pending dialog is still being prepared
                        // for display.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_SONG_INFO_PENDING);
                                    Toast.makeText(Shoutcastradio_1581862129_65878d1bbe.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is not a live stream and not an asset is fetched by uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                loadTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, nothing can be looked up, so the progress dialog is removed
            // after display and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_SONG_INFO_PENDING);
                        Toast.makeText(Shoutcastradio_1581862129_65878d1bbe.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Builds the two managed dialogs. removeDialog elsewhere discards them, so they are rebuilt on
     * the next showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SONG_INFO:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_SONG_INFO_PENDING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and clears
                // pendingItem, so a later recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_SONG_INFO_PENDING);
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
     * Binds both services and registers the three local receivers. onStop undoes each of these
     * steps, so the pairs must stay in step.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        // The play intent carries the START action and player type 3. BIND_AUTO_CREATE brings the
        // service up if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playbackIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
            playbackIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            // Binding also creates the service.
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain component intent. Its callback starts the cache
        // sync.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop nulls the
        // fields, so every start registers a new set.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date if the service was already bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then tears
     * down everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling the sync task makes its per-item loop stop and suppresses its adapter
        // refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopTimeBlink();
        // Nulling the cached views makes setTrackTitle and resetProgress look them up again. A
        // null trackTitleView also makes updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Rows report negative positions when no valid row was tapped, and those are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The row index is stored as each item's id, so onContextItemSelected can recover the row.
     * Groups 1 to 4 are ringtone, notification, alarm and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int idx) {
        if (playlist != null && playlist.isValidIndex(idx)) {
            AudioItem pli = playlist.getItem(idx);
            if (pli != null) {
                contextMenu.setHeaderTitle(pli.title);
                contextMenu.add(CONTEXT_GROUP_TRACK_INFO, idx, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasPhone accepts.
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, idx, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(2, idx, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(3, idx, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, idx, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group, with the item id carrying the row index. Cases
     * that are handled return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(idx);
                    if (pli != null) {
                        pendingItem = pli;
                        showDialog(DIALOG_SONG_INFO_PENDING);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound first needs system-settings write access. When it is already
                    // granted, the storage permission step follows directly. Otherwise the
                    // settings screen is offered first and onActivityResult continues the flow.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, idx);
                        break;
                    }
                    requestWriteSettingsPermission(1, idx);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, idx);
                        break;
                    }
                    requestWriteSettingsPermission(2, idx);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, idx);
                        break;
                    }
                    requestWriteSettingsPermission(3, idx);
                }
                break;
            // Shares a description of the chosen row, falling back to the app name when the
            // description is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem pli = playlist.getItem(idx);
                        if (pli != null) {
                            String shareText = buildNowPlayingText(pli);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the track, then plays it when the download finishes. The play request
            // travels inside a PendingIntent that the cache service fires later.
            case CONTEXT_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(idx);
                    if (pli != null && pli.isDownloadable() && !pli.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same intent and share one set of extras.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String autoPlayTitle = pli.title;
                        Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", autoPlayTitle);
                        }
                        // A nested PendingIntent lets the playback service reload this screen's
                        // saved playlist file before playing.
                        Intent restoreIntent = Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581862129_65878d1bbe_playlist.json");
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), restoreIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same download is requested by a DOWNLOAD intent that carries the
                            // auto-play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(pli.uri, false, true, pi);
                            } else {
                                Intent autoPlayIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", pli.uri);
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pi);
                                startService(autoPlayIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, with no auto-play, and only for downloadable non-live tracks.
            case CONTEXT_GROUP_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(idx);
                    if (pli != null && pli.isDownloadable() && !pli.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(pli.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", pli.uri);
                            downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_CACHE_REMOVE_QUEUED:
                if (playlist != null && audioCacheService != null) {
                    AudioItem pli = playlist.getItem(idx);
                    if (pli != null) {
                        audioCacheService.cancelDownload(pli.uri);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_PLAY2:
                playTrack(idx);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stops the current track if it is this row, then sets the row's cached size to 0. The
            // rows redraw only when something changed.
            case CONTEXT_GROUP_STOP_AND_DOWNLOAD:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(idx), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(idx), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either through the bound service or by a DELETE intent when
            // the cache service is not bound.
            case CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(idx);
                    if (pli != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(pli.uri);
                            break;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", pli.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code 50 is the settings screen opened by requestWriteSettingsPermission. If write
     * access is now granted, the saved type and row continue to the storage permission step;
     * otherwise they are dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionValue);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type passed by requestStoragePermissionThenSet. The pending
     * pair is cleared after every answer, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * A background of -1 means no swatch color, leaving the controls' background unchanged. The
     * foreground color goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * -1 asks for the foreground color to be resolved from the toolbar theme attribute. If that
     * attribute is missing, the previous foreground color stays. The play, pause and stop icons
     * and the title and time texts are then tinted with it.
     */
    private void applyToolbarTheme(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeStyle = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeStyle != 0) {
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, themeStyle));
                this.foregroundColor = foregroundColor;
            }
        } else {
            this.foregroundColor = foregroundColor;
        }
        // The secondary color defaults to the foreground and is replaced by the theme's accent
        // color when a toolbar theme exists.
        secondaryColor = this.foregroundColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarTheme), this.foregroundColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.foregroundColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.foregroundColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PLAYLIST_PREFERENCE_FILE, MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode name, defaulting to SEQUENTIAL. The name must match a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (order != null) {
            return order;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        }
        if (audioService != null) {
            return audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Scrolls the list to the first fully visible row that saveListState stored, or to row 0 when
     * nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the scroll position, the playlist's playback state name and its current index.
     * Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_TRACK_NUMBER, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further in pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Starts a fresh expansion of the resource arrays in the playlist manager. The result comes
     * back as PLAYLIST_EXPANDED or ERROR, and the manager saves the list afterwards.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862129_65878d1bbe/radio_playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        builder.id = this.getClass().getName();
        // The manager's loaded-playlist slot is seeded with an empty playlist carrying this
        // screen's name, id and modes before the expand request is sent.
        Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862129_65878d1bbe_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862129_65878d1bbe_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862129_65878d1bbe_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862129_65878d1bbe_track_types);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862129_65878d1bbe_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the RecyclerView, creating the adapter on first use and
     * swapping its list afterwards. It then restores the scroll position and runs any pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1581862129_65878d1bbe));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs the service as well. If the service is not bound yet, the requests stay
        // pending for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            // Same rule as on connection: play only if the service is stopped, or paused on
            // another list. For example, AutoPlayTrack=2 with a stopped service plays row 2.
            if (this.autoPlayTrack >= 0) {
                boolean playerAffectedByChange = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playerAffectedByChange)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track, only a pending fresh-launch request starts row 0.
                // Otherwise nothing more happens.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean playerAffectedByChange = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playerAffectedByChange)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The playlist is handed over
     * through the manager's static setter rather than in the intent, so it is set before the
     * service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862129_65878d1bbe.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862129_65878d1bbe_playlist.json");
        Shoutcastradio_1581862129_65878d1bbe_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the service's current track when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list differs from this one but matches the new one, the service's
        // current track is located in the new list. For example, if the service is on index 4 but
        // its current item sits at index 6 in the new list, the new list's cursor becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list does not match the new one, the method returns without
                // giving the service the new list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at its current item.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by uri, and -1 is used when no current item exists.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceIndex = newPlaylist.indexOf(currentItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves the new list's cursor where it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list inherits the service's playback state, so rows show the right play
                // state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Composes the listening_to message for one item. A titled item gives, for example, "Song
     * (Artist, Album, 1999)", and the parenthesis holds whichever of artist, album and year are
     * non-empty. A shareable uri is appended after a space. An untitled item uses its uri, and
     * with nothing usable the message wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean appendArtist = artist != null && artist.length() > 0;
                boolean appendAlbum = album != null && album.length() > 0;
                boolean appendYear = year != null && year.length() > 0;
                if (appendArtist || appendAlbum || appendYear) {
                    String text = title + " (";
                    if (appendArtist) {
                        text = text + artist;
                        if (appendAlbum) {
                            text = text + ", " + album;
                        }
                        if (appendYear) {
                            text = text + ", " + year;
                        }
                    } else if (appendAlbum) {
                        text = text + album;
                        if (appendYear) {
                            text = text + ", " + year;
                        }
                    } else if (appendYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                trackDescription = item.isShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * True only when the service is bound and holding a playlist that matches this screen's. Most
     * UI updates from the service are gated on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist());
    }

    /**
     * Completes a stream info lookup. The pending state is cleared at once, and the dialog swap is
     * posted to the handler, which was created on the main thread where dialogs must be managed.
     */
    private void loadTrackInfo(final AudioItem item, final ResolvedTrack info) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Shoutcastradio_1581862129_65878d1bbe.this.removeDialog(DIALOG_SONG_INFO_PENDING);
                    String shoutcastText;
                    // With real stream info, the title gets the current song on a separate
                    // paragraph. Five status lines follow: online or offline, current and unique
                    // listeners, peak listeners, max listeners, and bitrate. A status other than 0
                    // counts as online.
                    if (info != null && info != ResolvedTrack.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SONG_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound and a non-empty file name resolves to an existing
     * file on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Before API 23, write access to system settings is granted at install time, so only newer
     * systems need the runtime check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second step of setting a sound. It records the type and row, then either asks for storage
     * permission, with a rationale dialog first when Android advises one, or sets the sound right
     * away when permission is already held.
     */
    private void requestStoragePermissionThenSet(int type, int idx) {
        pendingPermissionRequest = type;
        pendingPermissionValue = idx;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any answer but the two buttons clears the pending request as a
                            // refusal does.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type (1 to 3), which
                                // onRequestPermissionsResult maps to a ringtone type.
                                ActivityCompat.requestPermissions(Shoutcastradio_1581862129_65878d1bbe.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionValue = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is already held, so types 1, 2 and 3 map straight to ringtone, notification
        // and alarm. The pending pair is cleared afterwards.
        switch (type) {
            case 1:
                setAsSound(idx, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(idx, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(idx, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionValue = -1;
    }

    /**
     * First step of setting a sound on systems that need settings write access. It explains the
     * need and, if the user accepts, opens the app's write-settings screen for request code 50.
     * The answer arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int idx) {
        pendingPermissionRequest = type;
        pendingPermissionValue = idx;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionValue = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionValue = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Reuses one Toast instance, so a rapid series of mode changes replaces the visible message
     * instead of queuing several.
     */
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
     * Applies the mode to the local playlist and to the service's playlist, then stores its name
     * for getPlaylistOrder. A null or empty text shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through its own setRepeatMode, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    private boolean hasPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService("phone");
        // A missing telephony service counts as having a phone.
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the row and the track type, in that order, with a
     * specific toast for each failure. If all pass, it asks SetRingtoneService to install the
     * track as the given sound type.
     */
    private void setAsSound(int idx, int ringtoneType) {
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices with no phone; notification and alarm
                    // sounds are still allowed.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder it lives under and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the time view lazily, so calls made before the controls exist do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the local cursor to the row, then starts playback only if the adapter has an item at
     * that row and the service is bound.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(idx) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", idx);
            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title with the new
            // track's text.
            this.trackTitleView = null;
            // If the binding has since dropped, it is requested again with the play intent. The UI
            // update then comes from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it plays this
     * screen's list. The title is rewritten only when the cached title view is null.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String posText = "0:00";
                int pos = audioService.getPosition();
                if (pos != -1) {
                    posText = TimeFormatter.format(pos);
                }
                setCurrentTimeText(posText);
                // Starts the once-a-second position poll when the service is playing.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while this screen's list is playing, and the play button shows
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the time back to visible, so stopping mid-blink never leaves it hidden.
     */
    private void stopTimeBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Looks up the seek bar lazily and returns it and the time text to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private String getSoundTypeName(int typeMode) {
        int stringId;
        switch (typeMode) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are accepted.
                throw new IllegalArgumentException("Invalid type: " + typeMode);
        }
        return getString(stringId);
    }

    /**
     * Records the text in statusText for state saving, then shows it if the title view can be
     * found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * When the menu already exists, the refresh item's action view is expanded. Otherwise
     * progressStarted is set, so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshAction() {
        boolean needsStart;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needsStart = false;
        } else {
            needsStart = true;
        }
        progressStarted = needsStart;
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred request, so a later menu
     * build does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStarted = false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

}
