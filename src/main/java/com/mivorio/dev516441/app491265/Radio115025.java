/*
 * Runs a screen that lists radio tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies. onCreate either builds
 * the playlist from resource arrays or asks Radio115025_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services
 * and registers the local receivers, and onStop saves, cancels background work, unbinds and
 * unregisters, so each visible period pairs one bind with one unbind. Once both the playlist and
 * the service are present, onServiceConnected or refreshPlaylistView performs at most one pending
 * auto-play. A row context menu offers track info dialogs, sharing, cache actions and ringtone
 * setting behind the write-settings and storage permission steps.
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
 * The activity is its own click listener for the control buttons and its own row click and
 * context-menu listener for PlaylistAdapter. Its many fields are shared between lifecycle
 * callbacks, broadcast receivers, service connections and the background PlaylistCacheTask, which
 * reads the playlist and service references directly.
 */
public class Radio115025 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. Either
     * onServiceConnected or refreshPlaylistView consumes it by playing track 0, once both the
     * playlist and the service exist, and then clears it so auto-play happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Holds the uri of the last live stream whose info request reported an error, so isNewHtml can
     * skip fetching for it again. It is volatile so a write from a task callback becomes visible
     * to later reads, and it is kept across recreation through the instance state bundle.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * These feature switches start as true. This class only reads them, to decide which context
     * menu entries are added and which menu actions are carried out.
     */
    private boolean notificationSoundEnabled = true;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set to true when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = true;
    /**
     * A single static checker shared by every instance. isParentReachable uses it to decide
     * whether up-navigation has a reachable parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from Radio115025_PlaylistManager rather than from the resource
     * arrays alone. It decides whether onStop saves the playlist and whether onRestart refreshes
     * ads, and it is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle, recorded even when no title view exists. The stop and
     * now-playing handlers compare it with the no_track string to decide whether to blank the
     * title, and it is restored in onCreate.
     */
    private String statusText;
    /**
     * Remembers that a refresh spinner was requested while no refresh menu item existed yet.
     * onCreateOptionsMenu replays the request once the item is available.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. Set in onCreate when the playlist is
     * expandable and carried across recreation.
     */
    private boolean needRefreshAction;
    private PendingTask pendingCacheWork;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it in, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should show data. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll offset of the dialog's description, saved on recreation and reapplied
     * after layout. showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in the track info dialog, set together by showTrackInfo and saved in the
     * instance state. A null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null while the progress dialog is working. It is
     * saved as a parcelable, so a recreated activity marks restoringState and onPrepareDialog
     * starts the request again.
     */
    AudioItem pendingTrack;
    /**
     * The running info request. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        // This result only appears inside the toasts shown by setAsRingtone. The type given there
        // comes from the fixed mappings in setRingtoneWithPermission and
        // onRequestPermissionsResult, so only the three accepted values reach this method from
        // this class.
        return getString(labelId);
    }

    /**
     * Row taps from PlaylistAdapter arrive here. Negative positions, such as
     * RecyclerView.NO_POSITION, are ignored before anything touches the playlist.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as the playlist's current index, then hands the whole playlist to the service
     * and starts it with the play action plus a TRACK_INDEX extra. Without a bound service only
     * the index changes. Without an adapter item nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Uses the same player type value, 3, that every service call in this class sets.
                // Auto-play is turned off so the service plays only the requested index.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view matters because updatePlaybackUi refreshes the
                // title from the service only when trackTitleView is null. The next update
                // therefore shows the new track's now-playing text.
                trackTitleView = null;
                // Bind
                if (!serviceBound) {
                    // If the service is not bound yet, binding with the same intent makes
                    // onServiceConnected run later, and that callback refreshes the UI. When it is
                    // already bound, the UI is refreshed at once.
                    serviceBindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Resolves the cache service's file path for the given name and tests whether the file exists
     * on disk. It returns false when the cache service is not bound or the name is null or empty.
     * The cache task passes CacheItem.fileName here, not the playlist uri.
     */
    private static boolean isCachedFile(Radio115025 component, String itemUri) {
        if (component.audioCacheService != null && itemUri != null && itemUri.length() > 0) {
            String path = component.audioCacheService.getFilePath(itemUri);
            final File file = new File(path);
            return file.exists();
        } else {
            return false;
        }
    }

    /**
     * Hands the current playlist to Radio115025_PlaylistManager through its static setter before
     * starting the SAVE request, so the playlist is already in place when the service handles the
     * intent. Completion arrives as a PLAYLIST_SAVED broadcast, which the receiver accepts without
     * acting on it.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.action.SAVE", null, this, Radio115025_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115025_playlist.json");
        Radio115025_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The playlist this screen shows. It is replaced when PlaylistManager delivers a loaded or
     * expanded playlist, and by the service's own instance when onServiceConnected finds a
     * matching one, so both sides can end up sharing one object.
     */
    private Playlist playlist;
    /**
     * Connection for the playback service. It syncs the playlist in both directions and runs any
     * pending auto-play once the binding is live.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read through the binder's serviceRef. Everything below checks
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is already paused on this playlist, the elapsed-time label starts
            // blinking right away, the same way the Paused broadcast starts it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }

            // Take over the service's playlist if it holds the same tracks.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // When the service holds a non-empty playlist that matches ours, this activity
                    // adopts the service's instance and points the adapter at it, so its current
                    // index and state are shared. When the service has no playlist or an empty
                    // one, ours is handed over instead. A non-matching non-empty service playlist
                    // is left alone.
                    if (playlist.matches(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may take over only when the service is stopped, or when it is paused
                // on some other playlist. For example, if the service is paused on this same
                // playlist, mayAutoPlay is false and the user's paused track is kept.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit AUTO_PLAY_TRACK_KEY index takes priority over the generic pending
                // flag. Both are cleared whether or not playback started. This block runs only
                // when the playlist already exists; when it arrives after the bind,
                // refreshPlaylistView runs the same logic.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. The audioService reference stays set until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it selects the cache files and starts a
     * PlaylistCacheTask that reconciles each track's cache record with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio115025_cache.dat");
            // The task is kept in pendingTask so onStop can cancel it. Its activity field is set
            // before execute because doInBackground reads everything through it.
            pendingTask = new PlaylistCacheTask();
            pendingTask.activity = Radio115025.this;
            pendingTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheWork = null;
        }
    };

    /**
     * A background pass over the playlist that corrects each item's cache record and playback
     * marker. It returns a Boolean telling onPostExecute whether the list must be redrawn. It
     * reads the activity's playlist and both service references from the worker thread, and
     * activity must be set before execute.
     */
    final class PlaylistCacheTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = this.activity.playlist;
            boolean updateUI = false;

            if (playlist != null && activity.audioCacheService != null) {
                // When caching is reported as disabled, every file counts as missing. For example,
                // with caching off, an item whose cached flag is true has its flag cleared, and an
                // item in state DOWNLOADED is reset to NONE.
                boolean cachedShowing = CacheSettings.isCachingEnabled();
                boolean needDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing a different playlist, the current item is
                    // AudioItem.empty(). isSelectedItem then compares each row against that empty
                    // item instead of a real track.
                    boolean playlistIsLoaded = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = playlistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int audioItemCount = activity.playlist.size();

                    // isCancelled is checked on every pass so that onStop's cancel(true) ends the
                    // loop early. Null items are skipped.
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            final boolean isSelectedItem = audioItem.isSameItem(currentAudioItem);
                            // Only items the cache service reports as downloaded have their
                            // records reconciled and their queued downloads started. The
                            // playback-marker step below applies to every item.
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                // Make sure the cached file is still there
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                // Two repairs happen here. A record flagged as cached whose file
                                // has vanished loses the flag. A record in state DOWNLOADED
                                // without the flag gets the flag if its file exists, or drops back
                                // to NONE if not, and the second case always asks for a redraw.
                                if (cacheItem.cached) {
                                    final boolean fileExists = cachedShowing ? Radio115025.isCachedFile(activity, cacheItem.fileName) : false;
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = cachedShowing ? Radio115025.isCachedFile(activity, cacheItem.fileName) : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // File is missing
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }

                                // The state is read from the CacheItem fetched above. It drives
                                // two follow-ups: starting queued downloads, and clearing stale
                                // playback markers.
                                CacheItem.CacheState state = cacheItem.state;
                                if (needDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Queued items are downloaded only when auto-download is on,
                                    // and live streams and items that are not downloadable are
                                    // left queued.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker left on a row the service is
                                    // not currently playing is reset to STOPPED, so at most the
                                    // current row keeps a live marker.
                                    if (!playlistIsLoaded || !isSelectedItem) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused. A stopped service
                            // changes nothing, so an earlier marker on that row stays as it is.
                            if (playlistIsLoaded && isSelectedItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateUI = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the file-existence repairs run. No
                    // downloads start and no playback markers change.
                    int audioItemCount = activity.playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                // Make sure the cached file is still there
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.cached) {
                                    final boolean fileExists = cachedShowing ? Radio115025.isCachedFile(activity, cacheItem.fileName) : false;
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updateUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = cachedShowing ? Radio115025.isCachedFile(activity, cacheItem.fileName) : false;
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        // File is missing
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed as a Boolean so the raw AsyncTask can hand it to onPostExecute.
            return updateUI;
        }

        /**
         * Cancellation is deliberately silent. No redraw happens for a pass that was cut short.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The list is redrawn only when some record changed, the task
            // was not cancelled, and the RecyclerView still exists.
            boolean updateUI = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateUI && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The activity whose playlist and services the task reads. cacheConnection assigns it
         * before execute.
         */
        Radio115025 activity;
    }

    /**
     * The most recently started cache pass. onStop cancels it and clears the field.
     */
    private PlaylistCacheTask pendingTask;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colors for the control icons and the accent. applyToolbarTheme replaces them once
     * the theme or a toolbar swatch supplies a color.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * The background color of the music controls strip, taken from the first color handed to
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set while a bind to the audio service is outstanding or active, so onStart does not bind
     * twice. playTrack also sets it. onStop clears it when it unbinds.
     */
    private boolean serviceBindRequested = false;

    /**
     * A track index from the launching intent to play once ready, or -1 for none. It is cleared
     * after onServiceConnected or refreshPlaylistView has acted on it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the event name from a fixed word. "Radio".toLowerCase() + "_event" gives
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio115025_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body and no call to super.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that an instance is being retained before returning whatever the superclass
        // supplies. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no color was supplied. A first color other than -1 becomes the controls'
     * background, and the second color always goes to applyToolbarTheme, where -1 means "derive
     * from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int indexOwnerColor) {
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(indexOwnerColor);
    }

    /**
     * Picks the icon color, from the toolbar_theme attribute's foreground color when given -1 or
     * from the argument otherwise, and derives the accent from the same theme with that color as
     * its fallback. It then tints the play, pause and stop icons and colors the title and time
     * texts. If the attribute resolves to 0, the previous color is kept.
     */
    private void applyToolbarTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            // Use the toolbar theme's icon color
            final int toolbarThemeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, toolbarThemeResourceId));
            }
        } else {
            toolbarThemeColor = titleTextColor;
        }
        // The accent starts equal to the icon color and is replaced only when the theme attribute
        // resolves.
        accentColor = toolbarThemeColor;
        final int toolbarThemeResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, toolbarThemeResourceId), toolbarThemeColor);
        }

        ImageView widget = (ImageView) findViewById(R.id.play);
        if (widget != null) {
            widget.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        widget = (ImageView) findViewById(R.id.pause);
        if (widget != null) {
            widget.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textWidget = (TextView) findViewById(R.id.track_title);
        if (textWidget != null) {
            textWidget.setTextColor(toolbarThemeColor);
        }

        textWidget = (TextView) findViewById(R.id.time_current);
        if (textWidget != null) {
            textWidget.setTextColor(toolbarThemeColor);
        }

        widget = (ImageView) findViewById(R.id.stop);
        if (widget != null) {
            widget.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most UI and menu paths do nothing while
     * it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * The visibility the next blink tick applies. Each tick flips it.
     */
    private boolean titleVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu keeps the item, and spinner
     * requests made before then are deferred through progressActive.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cached title view. Setting it to null, as playTrack and onStop do, makes updatePlaybackUi
     * look it up again and reload the now-playing text.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up only when a Stopped state broadcast arrives, and cleared in onStop. Until then the
     * progress updates write only the time text.
     */
    private SeekBar seekBar;
    /**
     * Each tick shows the elapsed-time label if titleVisible is true and hides it otherwise, then
     * flips the flag. Starting from false, the label goes invisible, then visible, and so on.
     * Paused starts it; Stopped, Preparing, Playing and onStop stop it and force the label
     * visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The player type preference, reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Radio115025_PlaylistManager. The playlist itself is taken from the manager's static holder,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist, or when the service's playlist matches the one this screen showed,
                // and only then is the service switched to the new playlist.
                boolean playlistIsLoaded = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The saved repeat and shuffle modes are applied to the reloaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null result means nothing was handed over, and the broadcast is ignored
                // without touching the screen.
                final Playlist newPlaylist = Radio115025_PlaylistManager.getPlaylist();
                if (newPlaylist == null) {
                    return;
                }

                // The repeat and shuffle modes stored in preferences override whatever the loaded
                // playlist carried.
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // The steps run in this order. The service's track position is carried into the
                // new playlist first, then the list is redrawn, which may start a pending
                // auto-play, and then the adopted playlist is saved back through PlaylistManager.
                syncServicePlaylist(playlist);
                refreshPlaylistView();
                savePlaylist();
                if (playlistIsLoaded) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                // After the swap, the controls are refreshed, and the blink restarts if the
                // service is paused on this playlist.
                updatePlaybackUi();
                if (audioService != null) {
                    if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was available, so one is expanded from the resource arrays
                // instead. Its result returns as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here, because expandPlaylist
                // already asks the manager to save after expanding. The refresh spinner is hidden
                // whether or not a playlist was delivered.
                boolean playlistIsLoaded = audioService != null && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist newPlaylist = Radio115025_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistIsLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is turned into a PlaylistStatus with valueOf, so an unknown name
                // throws. Only ERROR_EXPANDING hides the spinner; other errors leave the screen
                // unchanged.
                String errorCode = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Prepares a newly adopted playlist for the service. When the service is playing an equivalent
     * playlist, its current track position and playback state are carried into the new one, and
     * the service then receives the new playlist. A service playlist that does not match the new
     * one makes this method return without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.ensureInitialized();
                // Both callers assign the field before calling, so here the field and newPlaylist
                // are the same object. When the service already holds that exact playlist, the
                // index search is skipped and only the state is copied.
                if (!playlistFromService.isIdentical(playlist)) {
                    if (!playlistFromService.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = playlistFromService.getCurrentIndex();
                    // If the service's track doesn't match, look for it in the new playlist.
                    if (trackIndex == -1 || !AudioItem.areSame(playlistFromService.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // The index is applied only when isValidIndex accepts it, so a failed search
                    // leaves the new playlist's own current index untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copied whenever the service had a playlist, including the identical case, so the
                // new playlist reflects what the service is doing now.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which hands it the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Binds the audio service once per visible period, guarded by both flags, and binds the cache
     * service while it is unbound. It then registers the three local receivers, each guarded by a
     * null check so a second onStart before onStop does not register a duplicate.
     * localBroadcastManager must already be set, which onCreate does.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE
            // extra travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // No requested flag guards this bind. cacheBound only becomes true once
            // cacheConnection reports the connection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls in case the service is already bound and playing this playlist.
        updatePlaybackUi();
    }

    /**
     * Does nothing unless the service is bound and playing this screen's playlist. The title is
     * reloaded only when trackTitleView is null. A position of -1 shows "0:00". While playing, the
     * one-second progress loop is scheduled. The play and pause buttons always follow isPlaying on
     * this path.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int nowPlayingPosition = audioService.getPosition();
                    if (nowPlayingPosition != -1) {
                        String timeText = TimeFormatter.format(nowPlayingPosition);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        // Schedules the first progressRunnable tick one second from now. The
                        // runnable keeps rescheduling itself while the service plays.
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so onSaveInstanceState
     * can restore it after recreation.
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

    /**
     * The view is looked up lazily and cached. If the layout lacks it, the call is a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and playlist.matches reports it
     * equal to the service's playlist. Receivers and button updates use this to ignore playback
     * belonging to other screens.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playlistIsLoaded = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return playlistIsLoaded;
    }

    /**
     * Each tick copies the service's position into the seek bar, when one has been found, and into
     * the time label, showing "0:00" for -1. It then reposts itself one second later only while
     * the service is playing, so a pause or stop ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int nowPlayingPosition = audioService.getPosition();
                    if (nowPlayingPosition != -1) {
                        seekBar.setProgress(nowPlayingPosition);
                        String timeText = TimeFormatter.format(nowPlayingPosition);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(nowPlayingPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int nowPlayingPosition = audioService.getPosition();
                    if (nowPlayingPosition != -1) {
                        String timeText = TimeFormatter.format(nowPlayingPosition);
                        setTimeText(timeText);
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created when the activity is constructed on the main thread. Task callbacks post their
     * dialog work through it so that work runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Mirrors the playback service's local broadcasts onto the controls. Every broadcast is
     * dropped while the service is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Updates are for another playlist
                return;
            }
            // The state extra is parsed by name, so a missing or unknown name makes valueOf throw.
            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // Stopped resets the seek bar and time to zero, shows the play button,
                        // stops the blink with the label visible, and blanks the title unless it
                        // already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing already shows the pause button and resets progress, so the
                        // controls reflect the pending start before playback begins.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // progress loop, before the blink is stopped.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so that per-row playback indicators follow
                // the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when absent. It is applied to
                // the seek bar when one exists, and always to the time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(position);
                    setTimeText(timeText);
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to the no_track string. While the service is stopped, a
                // non-empty text replaces a title other than no_track with an empty string. For
                // example, stopped with statusText "Song A" and new text "Song B", the title
                // becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // A service error message takes the place of the track title. A missing message
                // changes nothing.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Treats "playing" as true only while the service plays this playlist, then shows exactly one
     * of play and pause. Both buttons are looked up lazily, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean shouldPlay = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast instance is created on first
     * use and its text replaced.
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
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then persists PLAYLIST_MODE with a synchronous commit. A toast appears only for a
     * non-empty message, so the menu paths, which pass null, show nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static boolean defaultFlag = true;
    /**
     * The private preferences file that stores the REPEAT_MODE and PLAYLIST_MODE names read
     * throughout this class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored mode name is parsed with valueOf, and "SEQUENTIAL" is the default when
        // nothing is stored.
        Playlist.ShuffleMode defaultPlaylistMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "SEQUENTIAL"));

        if (defaultPlaylistMode == null) {
            if (playlist != null) {
                defaultPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultPlaylistMode = audioService.getShuffleMode();
            } else {
                defaultPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultPlaylistMode;
    }

    /**
     * Sends the repeat mode to the service through its setter, sets it on this playlist, and
     * persists REPEAT_MODE synchronously. Unlike setShuffleMode, the service's playlist object is
     * not changed directly here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save the repeat mode
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. Both branches
     * are empty, so these broadcasts cause no visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is inflated anew each time the dialog
     * is created and kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Both
     * closing paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
            case TRACK_INFO_PROGRESS_DIALOG:
                // An indeterminate progress dialog whose cancel aborts the running info request.
                // removeDialog discards it so the next showDialog creates it again and re-runs
                // onPrepareDialog.
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return dlg;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the saved texts into the view; for
     * the progress dialog it starts the info request.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills the dialog only while showingTrackInfo is set. An empty title falls back
                // to track_has_no_title. Each of the other five sections shows its heading,
                // divider and text only when its value is non-null and non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textWidget = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textWidget != null) {
                        textWidget.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    textWidget = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textWidget != null) {
                            textWidget.setText(trackInfoArtist);
                            textWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textWidget != null) {
                            textWidget.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textWidget = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textWidget != null) {
                            textWidget.setText(trackInfoAlbum);
                            textWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textWidget != null) {
                            textWidget.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textWidget = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textWidget != null) {
                            textWidget.setText(trackInfoYear);
                            textWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textWidget != null) {
                            textWidget.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textWidget = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textWidget != null) {
                            textWidget.setText(trackInfoShoutcast);
                            textWidget.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textWidget != null) {
                            textWidget.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textWidget = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textWidget != null) {
                            textWidget.setText(trackInfoDescription);
                            textWidget.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll runs after the view is laid out.
                                // trackInfoScrollY is 0 for a fresh dialog and the saved offset
                                // after recreation.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textWidget != null) {
                            textWidget.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                // Chooses how to fetch info for pendingTrack. Live streams use ShoutcastInfoTask
                // unless isNewHtml rejects their uri. Bundled assets use AssetTrackInfoTask on an
                // opened file descriptor. Anything else uses RemoteInfoTask on the uri. Every
                // success goes through showTrackInfo.
                if (pendingTrack != null) {
                    final AudioItem track = pendingTrack;
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;
                            final ShoutcastInfoTask.DownloadListener listener = new ShoutcastInfoTask.DownloadListener() {
                                @Override
                                public void onTrackResolved(ResolvedTrack trackInfo) {
                                    showTrackInfo(track, trackInfo, null);
                                }

                                @Override
                                public void onError(String html, int status) {
                                    // Records the failing uri so the next info request for this
                                    // stream skips the fetch and shows the dialog without stream
                                    // details.
                                    lastBadHtml = track.uri;
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{track.uri});
                        } else {
                            // A uri that failed before is not fetched again. ResolvedTrack.empty()
                            // makes showTrackInfo show only the item's own title.
                            showTrackInfo(track, ResolvedTrack.empty(), null);
                        }
                    } else {
                        pendingTrack = track;
                        final InfoCallback listener = new InfoCallback() {
                            @Override
                            public void onInfoLoaded(TrackMetadata metadata) {
                                showTrackInfo(track, null, metadata);
                            }
                        };
                        if (track.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // The asset path is the file name, prefixed with the playlist
                                // folder when one is set. For example, folder "f" and file "t.mp3"
                                // open "f/t.mp3"; a null or empty folder opens "t.mp3".
                                final String fileName = track.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                String path = fileName;
                                if (folderName != null && !"".equals(folderName)) {
                                    path = folderName + "/" + fileName;
                                }
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                // Close the progress bar
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // Close the progress bar
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                Toast.makeText(Radio115025.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a null uri or for the uri recorded in lastBadHtml, and true otherwise. For
     * example, after a stream's request fails, the same uri returns false.
     */
    private boolean isNewHtml(String html) {
        boolean foundProblem = html == null || html.equals(lastBadHtml);
        return !foundProblem;
    }

    /**
     * Called from the info tasks' callbacks. It clears the request fields at once, then on the
     * main thread removes the progress dialog, builds the dialog texts, resets the scroll offset,
     * sets showingTrackInfo and shows the info dialog, whose onPrepareDialog copies the texts in.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack trackInfo, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        // Do all this in the main thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String title = null;
                    String shoutcast = null;
                    // ResolvedTrack.empty() is compared by reference, so only null or that exact
                    // instance yields the plain title and no stream details.
                    if (trackInfo == null || trackInfo == ResolvedTrack.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        final String lineBreak = System.getProperty("line.separator");

                        String combinedTitle = item.title;
                        // A non-empty song title is appended after two line separators. For
                        // example, item "Station" and song "Tune" give "Station", a blank line,
                        // then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            combinedTitle = combinedTitle + lineBreak + lineBreak + trackInfo.getSongTitle();
                        }
                        title = combinedTitle;
                        // A non-zero status selects the online text. The lines that follow list
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // each separated by the platform line separator.
                        final int statusResId = trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusResId) + lineBreak +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // Artist, album and year come only from file metadata. For live streams they
                    // are empty, which hides those dialog sections.
                    final String artist = metadata != null ? metadata.artist : "";
                    final String album = metadata != null ? metadata.album : "";
                    final String year = metadata != null ? metadata.year : "";
                    final String description = item.description;

                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Seeds PlaylistManager with an empty playlist that carries the name, the stored modes and the
     * class name as id, then requests EXPAND from the four resource arrays and asks for a save
     * afterwards. The spinner stays up until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115025_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio115025/radio_playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        builder.id = getClass().getName();
        Radio115025_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115025_track_files);
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115025_track_titles);
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115025_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115025_track_types);
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115025_playlist.json");
        expandIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call, with this activity as its context and listeners, and
     * later swaps in the current playlist. It then restores the saved scroll position. The
     * auto-play checks run only when both the playlist and the service exist; otherwise the
     * pending flags stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115025);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistIsLoaded = playlist.matches(audioServicePlaylist);
                // Same rule as in onServiceConnected: auto-play only when the service is stopped
                // or paused on another playlist. autoPlayTrack takes priority, and either branch
                // clears autoPlayPending afterwards.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean playlistIsLoaded = playlist.matches(audioServicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsLoaded)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reads the first visible row stored by savePlaybackState from this activity's own
     * preferences, defaulting to 0, and scrolls there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's playback state name and current index, in this activity's preferences. Nothing is
     * saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, firstVisiblePosition);

                    // Save the player state
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio115025_activity_title);

        // Replaces the controls stub with the radio_controls layout. NO_ID lets the inflated root
        // keep whatever id its own layout gives it.
        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            controlsViewStub.setInflatedId(ViewStub.NO_ID);
            final View ourView = controlsViewStub.inflate();
            if (ourView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        // Each control button is looked up and wired to onClick. A button missing from the layout
        // is skipped.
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

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only resolved when no earlier value is present.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeId(this);
        }

        boolean restoringState = false;

        // Check savedInstanceState to see if there's anything specific to restore.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            restoringState = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        boolean notificationSelected = false;
        final Intent startedIntent = getIntent();
        if (startedIntent != null) {
            // AUTO_PLAY_TRACK_KEY defaults to -1, meaning no specific track. FROM_NOTIFICATION_KEY
            // marks launches from the playback notification.
            autoPlayTrack = startedIntent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            notificationSelected = startedIntent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        // Only a fresh creation not opened from a notification auto-plays the first track. For
        // example, after a rotation savedInstanceState is non-null, so this is false.
        autoPlayPending = savedInstanceState == null && !notificationSelected;

        // If the manager is not already loading, an expandable playlist is requested with LOAD,
        // and a non-expandable one is built right away from the resource arrays. If a load is
        // already under way, only the flags are set, and the spinner is shown during an expand;
        // the result arrives through the receiver registered in onStart.
        if (!Radio115025_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio115025_track_types,
                    R.array.Radio115025_track_files);
            if (playlistExpandable) {
                // Playlist can be loaded/expanded - attempt to load it
                needRefreshAction = true;
                // The maximum age passed to LOAD is 0 while a track info dialog is shown or
                // pending, and otherwise 86400000 ms, which is 24 hours.
                long maxCacheAgeMillis = showingTrackInfo || restoringState ? 0L : 86400000L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app491265.Radio115025.PlaylistManager.action.LOAD", null, this, Radio115025_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115025_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis);
                startService(loadIntent);
            } else {
                // Playlist is not expandable - build the playlist from the static data
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio115025/radio_playlist_4";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio115025_track_files,
                        R.array.Radio115025_track_titles,
                        R.array.Radio115025_track_descriptions,
                        R.array.Radio115025_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio115025_track_types,
                        R.array.Radio115025_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio115025_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels any info request and drops the service reference before the activity is torn
        // down. Unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On API 23 and later, the system write-settings grant is checked. Earlier versions report
     * true. The local constant 23 is the Build.VERSION_CODES.M value.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        final int Build_VERSION_M = 23;
        if (Build.VERSION.SDK_INT >= Build_VERSION_M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache pass, unbinds both services, unregisters and nulls the receivers so onStart
     * registers them again, stops the blink, drops cached views and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio115025_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        if (blinkRunnable != null) {
            if (timeCurrentView != null) {
                blinkRunnable.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping these views makes the next updatePlaybackUi reload the title and makes a later
        // Stopped broadcast find the seek bar again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingTrack is stored only when a request is outstanding. onCreate reads its presence
        // as restoringState.
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The current scroll offset is read from the live dialog. Without an open dialog the
        // previous trackInfoScrollY is not stored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_ACTIVE_KEY, progressActive);
        savedInstanceState.putBoolean(REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the menu, forces the share action into the bar with its icon or removes it, and
     * keeps refresh only when needRefreshAction is set. A spinner requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show the share action if it is enabled
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share option
            menu.removeItem(R.id.share);
        }
        // Add the refresh option if necessary
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * When the refresh item exists, its action view is expanded. Otherwise the request is deferred
     * by setting progressActive. For example, onCreate during an expand sets progressActive, and
     * onCreateOptionsMenu later expands the item and clears it.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat items are consumed only when a playlist exists. The shuffle items fall through to
     * the superclass after changing the mode. Refresh saves the scroll state before expanding
     * again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            case R.id.share: {
                // Create the intent based on what is playing or selected
                String shareText = "";
                // When the service has a current track, the share text is "listening to" its
                // now-playing text, followed by its uri when that uri is shareable. Otherwise the
                // playlist's current item is described. An empty result falls back to the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int playlistIndex = playlist.getCurrentIndex();
                        if (playlistIndex != -1) {
                            final AudioItem currentItem = playlist.getCurrentItem();
                            shareText = describeTrack(currentItem);
                        }
                    }

                }
                if (shareText.length() == 0) {
                    String sectionName = AppInfo.getAppName(this, themeIndex);
                    shareText = getString(R.string.listening_to, sectionName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                return true;
            }
            // Handles a menu item that shares the stop button's id by sending the stop action to
            // the service.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text from the title plus any album, artist and year in parentheses, then
     * appends a shareable uri. For example, title "T", album "A", no artist, year "Y" gives "T (A,
     * Y)". Without a title, the uri alone is used. The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                final boolean hasExtraInfo = showAlbum || showArtist || showYear;
                if (hasExtraInfo) {
                    itemTitle = itemTitle + " ";
                    itemTitle = itemTitle + "(";
                    if (showAlbum) {
                        itemTitle = itemTitle + albumTitle;
                        if (showArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }
                        if (showYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            itemTitle = itemTitle + artist;
                            if (showYear) {
                                itemTitle = itemTitle + ", " + year;
                            }
                        } else {
                            if (showYear) {
                                itemTitle = itemTitle + year;
                            }
                        }
                    }
                    itemTitle = itemTitle + ")";
                }
                if (item.isShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle = itemTitle + item.uri;
                }
                shareText = itemTitle;
            } else if (item.uri != null && item.uri.length() > 0) {
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's id carries the track index and its group id carries the action, as added
        // in onCreateItemContextMenu. -1 means no row and goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            // No item selected
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_MENU_PLAY:
            // A row marked as working is handled as a play request.
            case CONTEXT_MENU_WORKING:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // Stop and pause apply only when the service holds this playlist and the
                    // chosen row is its current index. Other rows are ignored.
                    final boolean playlistIsLoaded = playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(trackIndex);
                    if (playlistIsLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case CONTEXT_MENU_SET_RINGTONE: {
                // Setting a sound first needs the system write-settings grant. Once it is present,
                // setRingtoneWithPermission checks storage permission. Otherwise the settings
                // screen is offered, and onActivityResult resumes the same request.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SET_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            }
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Storing the item before showDialog is what makes onPrepareDialog start
                        // the info request.
                        pendingTrack = selectedItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                Intent intent = null;
                if (shareEnabled) {
                    String shareText = "";
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // The share text comes from describeTrack. A missing item or playlist
                            // shows an error toast instead of starting the share.
                            shareText = describeTrack(selectedItem);
                            if (shareText.length() == 0) {
                                String sectionName = AppInfo.getAppName(this, themeIndex);
                                shareText = getString(R.string.listening_to, sectionName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Builds a PLAY intent for the service that names the track index, player
                        // type, playlist id, manager prefix and title, plus a PendingIntent that
                        // reloads the playlist file. Both are wrapped in PendingIntents with
                        // request codes from RequestCodes.next(), so the cache service can start
                        // playback after the download finishes.
                        final int requestIdPendingIntentAutoplay = RequestCodes.next();
                        Playlist desiredPlaylist = playlist;
                        String desiredTitle = selectedItem.title;

                        final Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                        if (desiredPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", desiredPlaylist.id);
                        }

                        // Tell AudioService where the playlist can be loaded from
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Radio115025_PlaylistManager.getPrefix());
                        if (desiredTitle != null && !desiredTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", desiredTitle);
                        }
                        Intent loadIntent = Radio115025_PlaylistManager.createLoadIntent(this, "Radio115025_playlist.json");
                        PendingIntent loadFromPlaylistManager = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", loadFromPlaylistManager);
                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestIdPendingIntentAutoplay, playIntent, 0);
                        if (pendingAutoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingAutoPlayIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                                startService(cacheIntent);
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
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    // The same download path as above, without autoplay. Live streams and items
                    // that are not downloadable are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL: {
                // Cancelling needs a bound cache service; without one the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Deletes the cached copy directly when bound, or through a DELETE intent
                        // to the cache service otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        } else {
                            final Intent cacheIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    final boolean playlistIsLoaded = playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(trackIndex);
                    if (playlistIsLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_REUSE_URI: {
                if (audioService != null && playlist != null) {
                    boolean refreshPlaylist = false;
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // If the row is the one the service is playing, playback stops first. In both
                    // cases the cached item size is reset to 0 when the cache service is bound,
                    // and the rows are redrawn.
                    final boolean playlistIsLoaded = playlist.matches(audioServicePlaylist) && playlist.isCurrentIndex(trackIndex);
                    if (playlistIsLoaded) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        refreshPlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        refreshPlaylist = true;
                    }
                    if (refreshPlaylist) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or the device reports a phone type other
     * than NONE. For example, a device reporting PHONE_TYPE_NONE returns false, which hides the
     * ringtone entry.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Each entry uses an action constant as its group and the track index as its id, which is how
     * onContextItemSelected decodes the choice. Invalid indexes get no entries, and track info is
     * offered only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem selectedItem = playlist.getItem(trackIndex);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play: {
                // Hands the playlist to the service and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    // Start service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local playlist's index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and any other stored mode, and shows a toast
                // confirming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles the stored repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Records the request and the track index, the latter stored in pendingRingtoneType. If
     * storage write permission is already granted, the request code is mapped to a RingtoneManager
     * type and applied at once, and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
            return;
        }
        // After an earlier denial, a confirmation dialog comes first. Its positive button requests
        // the permission under the stored request code, and any other outcome clears the pending
        // fields. The outcome arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // User has previously denied permission; explain before asking again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User clicked Yes
                                    ActivityCompat.requestPermissions(Radio115025.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User clicked No
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                        }
                    });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * -1 means no pending request. These values live only in memory and are not part of the saved
     * instance state.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * app's package. The return arrives in onActivityResult under
     * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS, and declining clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User clicked Yes - launch Settings
                                String manageSettingsText = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent manageSettingsIntent = new Intent(manageSettingsText);
                                Uri packageUri = Uri.parse("package:com.mivorio.dev516441.app491265");
                                manageSettingsIntent.setData(packageUri);
                                startActivityForResult(manageSettingsIntent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User clicked No
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Cancelling by
     * back or an outside tap goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After returning from the settings screen, the grant is checked again. With a full
            // pending request, the flow continues to the storage permission step; otherwise the
            // pending fields are cleared.
            case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 both identify the permission request and choose the ringtone type. 50
     * marks the return from the write-settings screen.
     */
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Maps the request code to a ringtone type and applies it to the stored track index when the
     * first grant result is granted. The pending fields are cleared afterwards on every path,
     * including requests passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Only the fully mounted state counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid and the item
     * is not a live stream. It then starts SetRingtoneService with the item, the playlist folder
     * and the type. The ringtone type also needs telephony, but notification and alarm sounds do
     * not. For example, a device without telephony can still set an alarm sound.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        final boolean ringtoneTypeRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE;
                        if (hasTelephony() || !ringtoneTypeRingtone) {
                            // Try to set ringtone
                            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout as this screen's content.
        setContentView(R.layout.audio_main);
    }

    private static final int MY_PERMISSIONS_REQUEST_SET_RINGTONE = 1;

    /**
     * Keys for the saved instance state bundle and for the launching intent's extras.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear"; private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PROGRESS_ACTIVE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_KEY = "NeedRefreshAction";

    /**
     * Keys in this activity's own preferences, written by savePlaybackState.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Context menu group ids. The group picks the action in onContextItemSelected while the item
     * id carries the track index.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_WORKING = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REUSE_URI = 18;
    private static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
}
