/*
 * Runs a radio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, keeps each row's cache record in step through a bound AudioCacheService, and
 * lets a row be shared, inspected or set as a ringtone, notification or alarm sound. The playlist
 * is either built straight from resource arrays in onCreate or obtained from the playlist manager
 * service, whose local broadcasts (loaded, not loaded, expanded, error) PlaylistManagerReceiver
 * handles by installing the list through attachPlaylistToService and setupRecyclerAdapter. onStart
 * binds both services and registers the broadcast receivers, onStop unbinds and unregisters them,
 * and code that reads audioService or audioCacheService checks for null because the connections
 * may not have arrived yet. The playlist, audioService and audioCacheService fields are the shared
 * state that the receivers, the service connections, the cache task and the click handlers all
 * read and replace.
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the three listener interfaces itself, so button taps arrive in onClick, row taps in
 * onItemClick and row context menus in onCreateItemContextMenu; setupRecyclerAdapter passes this
 * instance to the PlaylistAdapter constructor.
 */
public class Shoutcastradio_1581862460_a3700520d0 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Reconciles each playlist row's cache record with the cache settings, the files on disk and,
     * when the audio service is bound, the playback state, working off the main thread.
     * doInBackground returns whether any record was written, and onPostExecute then redraws the
     * list once if so. cacheServiceConnection creates and starts a new task each time the cache
     * service connects, and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it on its first
         * line; cacheServiceConnection sets it right after constructing the task.
         */
        Shoutcastradio_1581862460_a3700520d0 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            boolean needNotifyDataSetChanged = false;
            // Without a playlist or a bound cache service no row is inspected and the task reports
            // no change, so the list is not redrawn.
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both settings are read once into locals, so a change made while the pass runs
                // only takes effect on the next pass.
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // playingThisPlaylist holds only when the service's current list matches this
                    // one; otherwise currentlyPlayingTrack is AudioItem.empty(), and the
                    // current-track update further down is skipped because it also requires
                    // playingThisPlaylist.
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentlyPlayingTrack = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, which onStop does, so
                    // an interrupted pass leaves the rows after the stop point untouched until the
                    // next pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameItem(currentlyPlayingTrack);
                            // Only rows the cache service reports as downloaded have their cached
                            // flag or cache state adjusted here; the current-track update below
                            // runs for every non-null row regardless of this check.
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A row flagged as cached loses the flag when caching is off or
                                // its file no longer exists under the cache service's path, which
                                // is what shouldKeepFile tests. Example: caching on but the file
                                // deleted gives setItemFlag(uri, false) and marks the list for a
                                // redraw.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && this.activity.shouldKeepFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        needNotifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.activity.shouldKeepFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    needNotifyDataSetChanged = true;
                                }
                                // The state tested next is the one on the cacheItem fetched above,
                                // before the flag and status updates just made.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED row starts downloading, but only
                                // for a downloadable item that is not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING state on a row that is not the
                                    // current track of the list the service plays is stale, so it
                                    // is reset to STOPPED and the list is marked for a redraw.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    needNotifyDataSetChanged = true;
                                }
                            }
                            // The current track's row mirrors the service: STREAMING while it
                            // plays a stream, PLAYING while it plays otherwise, PAUSED while
                            // paused. In any other service state continue leaves the row as it is
                            // and marks no change.
                            if (playingThisPlaylist && currentTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState currentTrackState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.audioCacheService;
                                        currentTrackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.activity.audioCacheService;
                                        currentTrackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.audioCacheService;
                                    currentTrackState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(uri, currentTrackState);
                                needNotifyDataSetChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flag is reconciled: no playback
                    // states are written and nothing is auto-downloaded.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached row whose file is still wanted needs no change, so
                                    // continue skips the change mark below.
                                    if (cachingEnabled && this.activity.shouldKeepFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Rows that are neither flagged as cached nor in the
                                    // DOWNLOADED state are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.activity.shouldKeepFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after clearing a flag, setting one or resetting the
                                // state to NONE, so each of those counts as a change.
                                needNotifyDataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // True when any row's flag or state was written during this pass; onPostExecute
            // receives it as cacheChanged.
            return needNotifyDataSetChanged;
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Redraws every row through notifyDataSetChanged only when the pass wrote a record,
            // the task was not cancelled and the recycler and its adapter exist.
            if (!isCancelled() && cacheChanged.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the audio service's local broadcasts for state, position, now-playing text and
     * errors; onStart registers it and onStop unregisters it. Each broadcast is ignored unless the
     * service's current list matches this screen's playlist, so playback of another list does not
     * change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean blankText = false;
            String action = intent.getAction();
            if (!Shoutcastradio_1581862460_a3700520d0.this.isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra must be the name of an AudioService.PlaybackState constant; valueOf
            // throws for any other string, including null.
            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While a track prepares, the title shows the service's now-playing text, the
                    // pause control is shown, blinking stops and both the seek bar and the elapsed
                    // time restart at zero.
                    case Preparing :
                        if (Shoutcastradio_1581862460_a3700520d0.this.audioService != null) {
                            Shoutcastradio_1581862460_a3700520d0.this.setTrackTitle(Shoutcastradio_1581862460_a3700520d0.this.audioService.getNowPlayingText());
                        }
                        Shoutcastradio_1581862460_a3700520d0.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1581862460_a3700520d0.this.stopBlinking();
                        if (Shoutcastradio_1581862460_a3700520d0.this.seekBar != null) {
                            Shoutcastradio_1581862460_a3700520d0.this.seekBar.setProgress(0);
                        }
                        Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText("0:00");
                        break;
                    // On stop the progress resets, the play control returns, blinking stops and
                    // the title is blanked unless it already reads the no_track string.
                    case Stopped :
                        Shoutcastradio_1581862460_a3700520d0.this.resetProgress();
                        Shoutcastradio_1581862460_a3700520d0.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1581862460_a3700520d0.this.stopBlinking();
                        if (Shoutcastradio_1581862460_a3700520d0.this.statusText != null && !Shoutcastradio_1581862460_a3700520d0.this.statusText.equals(Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.no_track))) {
                            Shoutcastradio_1581862460_a3700520d0.this.setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the once-a-second progressUpdater while the
                    // service is playing this list.
                    case Playing :
                        Shoutcastradio_1581862460_a3700520d0.this.updatePlaybackUi();
                        Shoutcastradio_1581862460_a3700520d0.this.updatePlayPauseButtons(true);
                        Shoutcastradio_1581862460_a3700520d0.this.stopBlinking();
                        break;
                    // A pause shows the play control and starts blinking the elapsed time;
                    // Preparing, Stopped and Playing each stop the blinking instead.
                    case Paused :
                        Shoutcastradio_1581862460_a3700520d0.this.updatePlayPauseButtons(false);
                        Shoutcastradio_1581862460_a3700520d0.this.startBlinking();
                        break;
                    default :
                        break;
                }
                // Every state broadcast redraws all rows so they can reflect the new state;
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = Shoutcastradio_1581862460_a3700520d0.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives the seek bar's progress and the formatted elapsed
                // time; a missing SEEK_POSITION extra reads as 0, and without a seek bar only the
                // text changes.
                int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                if (Shoutcastradio_1581862460_a3700520d0.this.seekBar != null) {
                    Shoutcastradio_1581862460_a3700520d0.this.seekBar.setProgress(position);
                    Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title;
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // when the service is stopped and the title is not already no_track. Example:
                // after a stop blanked the title to an empty string, a late text broadcast keeps
                // it blank, since an empty title differs from no_track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.no_track);
                } else {
                    if (Shoutcastradio_1581862460_a3700520d0.this.audioService != null && Shoutcastradio_1581862460_a3700520d0.this.audioService.getState() == AudioService.PlaybackState.Stopped && Shoutcastradio_1581862460_a3700520d0.this.statusText != null && !Shoutcastradio_1581862460_a3700520d0.this.statusText.equals(Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.no_track))) {
                        blankText = true;
                    }
                    if (blankText) {
                        nowPlayingText = "";
                    }
                    title = nowPlayingText;
                }
                Shoutcastradio_1581862460_a3700520d0.this.setTrackTitle(title);
            } else if (!"com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; its message, when present, replaces
                // the title, while a TRACK_CHANGED broadcast changes nothing here.
                String message = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (message != null) {
                    Shoutcastradio_1581862460_a3700520d0.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. LOADED and EXPANDED install the manager's
     * current playlist on this screen, NOT_LOADED starts an expansion from the resource arrays, an
     * ERROR with status ERROR_EXPANDING hides the refresh spinner, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (playlistLoaded) {
                // Computed before this.playlist is replaced, so the test compares the service's
                // list with the old one: the service is handed the new list only when it had none
                // or was playing the earlier version of this list.
                boolean updateService = Shoutcastradio_1581862460_a3700520d0.this.audioService != null && (Shoutcastradio_1581862460_a3700520d0.this.audioService.getPlaylist() == null || Shoutcastradio_1581862460_a3700520d0.this.audioService.getPlaylist().matches(Shoutcastradio_1581862460_a3700520d0.this.playlist));
                // A loaded list gets the saved repeat and shuffle modes, whatever was stored with
                // it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581862460_a3700520d0.this.getShuffleMode();
                // getCurrentPlaylist is the manager's static holder for the list it produced; a
                // null there leaves this screen's playlist unchanged.
                Playlist playlist = Shoutcastradio_1581862460_a3700520d0_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Shoutcastradio_1581862460_a3700520d0.this.playlist = playlist;
                    Shoutcastradio_1581862460_a3700520d0.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1581862460_a3700520d0.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService runs before the adapter shows the list so a matching
                    // service's current index can be carried over first; savePlaylistToFile then
                    // hands the same object back to the manager for writing.
                    Shoutcastradio_1581862460_a3700520d0.this.attachPlaylistToService(Shoutcastradio_1581862460_a3700520d0.this.playlist);
                    Shoutcastradio_1581862460_a3700520d0.this.setupRecyclerAdapter();
                    Shoutcastradio_1581862460_a3700520d0.this.savePlaylistToFile();
                    // playerType is set to 3 here as at the other places in this class that hand
                    // the playlist to the service.
                    if (updateService) {
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.setPlaylist(Shoutcastradio_1581862460_a3700520d0.this.playlist);
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.playerType = 3;
                    }
                    Shoutcastradio_1581862460_a3700520d0.this.updatePlaybackUi();
                    // A list loaded while its track is paused gets the blinking elapsed time back,
                    // as onServiceConnected does for the same case.
                    if (Shoutcastradio_1581862460_a3700520d0.this.audioService != null && Shoutcastradio_1581862460_a3700520d0.this.isPlayingThisPlaylist() && Shoutcastradio_1581862460_a3700520d0.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Shoutcastradio_1581862460_a3700520d0.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays;
                // startPlaylistExpansion also shows the refresh spinner, which the EXPANDED and
                // ERROR_EXPANDING branches hide.
                Shoutcastradio_1581862460_a3700520d0.this.startPlaylistExpansion();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install as for LOADED except that nothing is saved here, because
                // startPlaylistExpansion already asked the manager to save after expanding, and
                // the paused blinking is not restored.
                boolean updateService = Shoutcastradio_1581862460_a3700520d0.this.audioService != null && (Shoutcastradio_1581862460_a3700520d0.this.audioService.getPlaylist() == null || Shoutcastradio_1581862460_a3700520d0.this.audioService.getPlaylist().matches(Shoutcastradio_1581862460_a3700520d0.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode shuffleMode = Shoutcastradio_1581862460_a3700520d0.this.getShuffleMode();
                Playlist expandedPlaylist = Shoutcastradio_1581862460_a3700520d0_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Shoutcastradio_1581862460_a3700520d0.this.playlist = expandedPlaylist;
                    Shoutcastradio_1581862460_a3700520d0.this.playlist.repeatMode = repeatMode;
                    Shoutcastradio_1581862460_a3700520d0.this.playlist.shuffleMode = shuffleMode;
                    Shoutcastradio_1581862460_a3700520d0.this.attachPlaylistToService(Shoutcastradio_1581862460_a3700520d0.this.playlist);
                    Shoutcastradio_1581862460_a3700520d0.this.setupRecyclerAdapter();
                    if (updateService) {
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.setPlaylist(Shoutcastradio_1581862460_a3700520d0.this.playlist);
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no current list, so a failed
                // expansion does not leave it spinning.
                Shoutcastradio_1581862460_a3700520d0.this.hideRefreshSpinner();
            } else if (!"com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other string, while a missing extra is skipped by the null check.
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING :
                            Shoutcastradio_1581862460_a3700520d0.this.hideRefreshSpinner();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * -1 until onCreate reads AppInfo.getThemeId; afterwards it is passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Carries all the receivers' broadcasts; obtained in onCreate, before onStart registers
     * anything with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache pass; a new one is created on each cache-service connection, and onStop
     * cancels and clears it.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Item whose info fetch is in progress. It is saved in onSaveInstanceState and, when restored,
     * makes onCreate treat the info dialog as shown; showTrackInfo and the failure paths clear it.
     */
    AudioItem trackInfoItem;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text given to setTrackTitle, stored even when the title view is missing; it is saved
     * and restored with the instance state and compared with the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved while the dialog shows and reapplied
     * by onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; onDestroy cancels it, and so does cancelling the progress dialog.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the theme name
     * material.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * The list this screen shows. It is replaced when the manager loads or expands one, and in
     * onServiceConnected by the service's own object when the two match, so this screen and the
     * service then work on the same list object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    /**
     * Used by restoreListScroll to move to a row and by saveListState to read the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * prevButton holds the view with id play and nextButton the view with id pause;
     * updatePlayPauseButtons shows one and hides the other.
     */
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner when it finds the flag, and the flag is carried across recreation in the
     * saved state.
     */
    private boolean refreshSpinning;

    /**
     * Prevents a second bind while one is pending: onStart and playTrack set it when they bind,
     * and onStop clears it together with the bound flag.
     */
    private boolean serviceStarting = false;
    private boolean cacheServiceBound;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track resources describe a list that the manager must load or expand; it decides
     * the load path in onCreate, the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * -1 means no request is pending. setTrackAsSound and requestWriteSettingsAndSetSound store
     * the sound type and row here so that a permission result or the return from the
     * write-settings screen can finish the job; each decline or completion resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so repeated mode changes update the same toast.
     */
    private Toast toast = null;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh item was removed;
     * the spinner methods expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    private PendingTask pendingCacheReceiverTask;
    /**
     * Binding to the audio service. On connect it records the service, refreshes the controls,
     * reconciles this screen's playlist with the service's and performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, which every later call on
            // audioService goes through.
            Shoutcastradio_1581862460_a3700520d0.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1581862460_a3700520d0.this.serviceBound = true;
            Shoutcastradio_1581862460_a3700520d0.this.updatePlaybackUi();
            if (Shoutcastradio_1581862460_a3700520d0.this.audioService != null && Shoutcastradio_1581862460_a3700520d0.this.isPlayingThisPlaylist() && Shoutcastradio_1581862460_a3700520d0.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Shoutcastradio_1581862460_a3700520d0.this.startBlinking();
            }
            if (Shoutcastradio_1581862460_a3700520d0.this.playlist != null && Shoutcastradio_1581862460_a3700520d0.this.audioService != null) {
                Playlist servicePlaylist = Shoutcastradio_1581862460_a3700520d0.this.audioService.getPlaylist();
                // A service with no list or an empty one is given this playlist with auto-play
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Shoutcastradio_1581862460_a3700520d0.this.audioService.setPlaylist(Shoutcastradio_1581862460_a3700520d0.this.playlist);
                    Shoutcastradio_1581862460_a3700520d0.this.audioService.playerType = 3;
                    Shoutcastradio_1581862460_a3700520d0.this.audioService.setAutoPlay(false);
                } else {
                    // When the lists match, this screen adopts the service's object so the current
                    // index and state it holds show in the list; a different list in the service
                    // is left in place.
                    if (Shoutcastradio_1581862460_a3700520d0.this.playlist.matches(servicePlaylist)) {
                        Shoutcastradio_1581862460_a3700520d0.this.playlist = servicePlaylist;
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.playerType = 3;
                        Shoutcastradio_1581862460_a3700520d0.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Shoutcastradio_1581862460_a3700520d0.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Reads as stopped, or paused and not on this list. Example: the service is paused
                // on this very list, so canAutoPlay is false and reopening the screen does not
                // restart the paused track.
                boolean canAutoPlay = Shoutcastradio_1581862460_a3700520d0.this.audioService.isStopped() || Shoutcastradio_1581862460_a3700520d0.this.audioService.isPaused() && !Shoutcastradio_1581862460_a3700520d0.this.isPlayingThisPlaylist();
                // An explicit AutoPlayTrack from the intent takes precedence over the default
                // start of row 0; both requests are cleared whether or not playback started, so
                // auto-play is tried once. setupRecyclerAdapter applies the same rule, and
                // whichever first finds both the playlist and the service consumes the request.
                if (Shoutcastradio_1581862460_a3700520d0.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Shoutcastradio_1581862460_a3700520d0.this.playTrack(Shoutcastradio_1581862460_a3700520d0.this.autoPlayTrack);
                    }
                    Shoutcastradio_1581862460_a3700520d0.this.autoPlayTrack = -1;
                    Shoutcastradio_1581862460_a3700520d0.this.shouldAutoPlay = false;
                } else if (Shoutcastradio_1581862460_a3700520d0.this.shouldAutoPlay) {
                    if (canAutoPlay) {
                        Shoutcastradio_1581862460_a3700520d0.this.playTrack(0);
                    }
                    Shoutcastradio_1581862460_a3700520d0.this.shouldAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1581862460_a3700520d0.this.serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connect it selects the shared cache index file, preloads
     * this screen's own cache file and starts the cache pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Shoutcastradio_1581862460_a3700520d0.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Shoutcastradio_1581862460_a3700520d0.this.cacheServiceBound = true;
            Shoutcastradio_1581862460_a3700520d0.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Shoutcastradio_1581862460_a3700520d0.this.audioCacheService.preloadFile("Shoutcastradio_1581862460_a3700520d0_cache.dat");
            // A fresh task for each connection, with its activity field assigned before execute().
            Shoutcastradio_1581862460_a3700520d0.this.cacheTask = new PlaylistCacheTask();
            Shoutcastradio_1581862460_a3700520d0.this.cacheTask.activity = Shoutcastradio_1581862460_a3700520d0.this;
            Shoutcastradio_1581862460_a3700520d0.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Shoutcastradio_1581862460_a3700520d0.this.cacheServiceBound = false;
            Shoutcastradio_1581862460_a3700520d0.this.pendingCacheReceiverTask = null;
        }
    };

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    // Toggles the elapsed-time view on and off while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // A tick before the time view has been looked up does nothing and does not flip the
            // flag.
            if (Shoutcastradio_1581862460_a3700520d0.this.currentTimeView != null) {
                if (Shoutcastradio_1581862460_a3700520d0.this.blinkVisible) {
                    Shoutcastradio_1581862460_a3700520d0.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Shoutcastradio_1581862460_a3700520d0.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Shoutcastradio_1581862460_a3700520d0.this.blinkVisible = !Shoutcastradio_1581862460_a3700520d0.this.blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so callbacks that may run on another thread
     * post their dialog and toast work here to run it on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time from the service's position and reposts itself every
     * 1000 ms while the service is playing; once playback stops the chain ends. A position of -1
     * shows 0:00. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Shoutcastradio_1581862460_a3700520d0.this.audioService != null) {
                if (Shoutcastradio_1581862460_a3700520d0.this.seekBar != null) {
                    int position = Shoutcastradio_1581862460_a3700520d0.this.audioService.getPosition();
                    if (position != -1) {
                        Shoutcastradio_1581862460_a3700520d0.this.seekBar.setProgress(position);
                        Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Shoutcastradio_1581862460_a3700520d0.this.seekBar.setProgress(position);
                        Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText("0:00");
                    }
                    // The repost goes through the seek bar here and through the time view below;
                    // either view's queue runs it on the UI thread.
                    if (Shoutcastradio_1581862460_a3700520d0.this.audioService.isPlaying()) {
                        Shoutcastradio_1581862460_a3700520d0.this.seekBar.postDelayed(Shoutcastradio_1581862460_a3700520d0.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Shoutcastradio_1581862460_a3700520d0.this.audioService.getPosition();
                if (position != -1) {
                    Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Shoutcastradio_1581862460_a3700520d0.this.setCurrentTimeText("0:00");
                }
                if (Shoutcastradio_1581862460_a3700520d0.this.audioService.isPlaying()) {
                    Shoutcastradio_1581862460_a3700520d0.this.currentTimeView.postDelayed(Shoutcastradio_1581862460_a3700520d0.this.progressUpdater, 1000L);
                }
            }
        }
    };
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; reset to -1 once
     * an auto-play check has used it.
     */
    private int autoPlayTrack = -1;
    /**
     * True for a fresh launch that did not come from the notification; it asks to start row 0 once
     * the list and the service are both available.
     */
    private boolean shouldAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * A uri equal to this skips the ShoutcastInfoTask lookup in onPrepareDialog and shows the info
     * dialog without stream details; it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * joined by commas, then the uri when it is a shareable URL, all placed into the listening_to
     * string. Example: title Song, no album, artist Band, year 1999 gives Song (Band, 1999). An
     * item with no title uses its uri alone, and a null item formats an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String formatted = title + " (";
                    if (hasAlbum) {
                        formatted = formatted + album;
                        if (hasArtist) {
                            formatted = formatted + ", " + artist;
                        }
                        if (hasYear) {
                            formatted = formatted + ", " + year;
                        }
                    } else if (hasArtist) {
                        formatted = formatted + artist;
                        if (hasYear) {
                            formatted = formatted + ", " + year;
                        }
                    } else if (hasYear) {
                        formatted = formatted + year;
                    }
                    title = formatted + ")";
                }
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                result = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, new Object[]{result});
    }

    /**
     * soundType 1, 2 and 3 stand for ringtone, notification and alarm sound, and the value doubles
     * as the permission request code that onRequestPermissionsResult maps back. Both callers check
     * write-settings access first, so this adds the storage permission step. The pending fields
     * are stored first because the rationale dialog and the permission request both finish
     * asynchronously.
     */
    private void setTrackAsSound(int soundType, int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = trackIndex;
        int permissionResult = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result but a grant goes through the permission flow, and the sound is set later in
        // onRequestPermissionsResult.
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            boolean mustShowRequestReason = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (mustShowRequestReason) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                // The dialog's OK starts the system permission request with the
                                // stored sound type as its request code.
                                ActivityCompat.requestPermissions(Shoutcastradio_1581862460_a3700520d0.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Shoutcastradio_1581862460_a3700520d0.this.pendingPermissionType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE :
                            default :
                                // Any other button ends the flow and drops the pending request.
                                Shoutcastradio_1581862460_a3700520d0.this.pendingPermissionType = -1;
                                Shoutcastradio_1581862460_a3700520d0.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1581862460_a3700520d0.this.pendingPermissionType = -1;
                        Shoutcastradio_1581862460_a3700520d0.this.pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, dialogListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // With the permission already granted the sound is set at once; an unknown type does
        // nothing and still clears the pending fields.
        switch (soundType) {
            case 1 :
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2 :
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3 :
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default :
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Fills the info-dialog fields and shows the dialog. It is called from fetch callbacks, so the
     * work is posted to the handler, and the task and item references are cleared first. Live
     * streams pass a resolved track and null metadata; files pass metadata and a null resolved
     * track.
     */
    private void showTrackInfo(final AudioItem item, final ResolvedTrack resolvedTrack, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the managed progress dialog so that it is created anew for the next
                    // fetch.
                    Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                    // No resolved stream data (null, or the object ResolvedTrack.empty() returns,
                    // compared by identity) leaves only the item title and an empty stream
                    // section, which onPrepareDialog hides.
                    if (resolvedTrack == null || resolvedTrack == ResolvedTrack.empty()) {
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoTitle = item.title;
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        boolean hasTitle = resolvedTrack.getSongTitle().length() > 0;
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song. The stream section lists online or offline (a non-zero
                        // status reads as online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, one per line.
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoTitle = hasTitle ? item.title + separator + separator + resolvedTrack.getSongTitle() : item.title;
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoShoutcast = Shoutcastradio_1581862460_a3700520d0.this.getString(resolvedTrack.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.metadata_current_listeners, Integer.valueOf(resolvedTrack.currentListeners), Integer.valueOf(resolvedTrack.uniqueListeners)) + separator + Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(resolvedTrack.peakListeners)) + separator + Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.metadata_max_listeners, Integer.valueOf(resolvedTrack.maxListeners)) + separator + Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.metadata_bitrate, Integer.valueOf(resolvedTrack.bitrate));
                    }
                    // Artist, album and year come from a file's tags; without them their rows are
                    // hidden in onPrepareDialog.
                    Shoutcastradio_1581862460_a3700520d0.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                    Shoutcastradio_1581862460_a3700520d0.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                    Shoutcastradio_1581862460_a3700520d0.this.trackInfoYear = metadata != null ? metadata.year : "";
                    Shoutcastradio_1581862460_a3700520d0.this.trackInfoDescription = item.description;
                    // The scroll resets for a new item, so only a restored dialog keeps a saved
                    // offset.
                    Shoutcastradio_1581862460_a3700520d0.this.trackInfoScrollY = 0;
                    Shoutcastradio_1581862460_a3700520d0.this.showingTrackInfo = true;
                    // Dialog 2 is the info dialog; showing it runs onPrepareDialog, which reads
                    // the fields set above.
                    Shoutcastradio_1581862460_a3700520d0.this.showDialog(2);
                    Shoutcastradio_1581862460_a3700520d0.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's list and the service's list and saves it under
     * PLAYLIST_MODE, where getShuffleMode reads it. The toast appears only for a non-empty
     * message, so the menu items change the mode silently while the shuffle indicator announces
     * it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local list is
     * updated, and the mode is saved under REPEAT_MODE, which loading, expansion and the repeat
     * indicator read with OFF as default.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Copies the activity's playlist into the audio service, keeping the service's current track if it is the same list.
    private void attachPlaylistToService(Playlist playlist) {
        // Does nothing before the service is bound or when given no list.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When isIdentical holds for the service's list and this screen's list, the index
                // mapping is skipped. A service list that does not match the new one is left in
                // place and the method returns without handing over the new list.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service reports as current; otherwise the item is searched in the new list,
                    // first with indexOf and then with indexOfUri. Example: the service plays X at
                    // index 2 of a list where that index now holds another item, and the new list
                    // has X at index 5, so index 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // setCurrentIndex runs only for an index that isValidIndex accepts; otherwise
                    // the new list keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whether or not the index
                // was mapped.
                playlist.playbackState = this.audioService.getState();
            }
            // Reached when the service had no list or its list matched; from here the service
            // plays from this object.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The argument is the playing state: the pause control shows only when it is true and the
     * service plays this list, and the play control shows otherwise. Both views are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean buttonsPlaying = visible && isPlayingThisPlaylist();
        if (this.prevButton == null) {
            this.prevButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.prevButton != null) {
            if (buttonsPlaying) {
                this.prevButton.setVisibility(View.GONE);
            } else {
                this.prevButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.nextButton != null) {
            if (buttonsPlaying) {
                this.nextButton.setVisibility(View.VISIBLE);
            } else {
                this.nextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file with that name
     * exists under the cache service's path.
     */
    private boolean shouldKeepFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the uri last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * On API 23 and later, setting a system sound needs the write-settings grant, which the user
     * gives on a system settings screen. OK opens that screen for this package with request code
     * 50; onActivityResult resumes through setTrackAsSound, which then moves on to the storage
     * permission.
     */
    private void requestWriteSettingsAndSetSound(final int soundType, final int trackIndex) {
        this.pendingPermissionType = soundType;
        this.pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                        Shoutcastradio_1581862460_a3700520d0.this.startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE :
                    default :
                        Shoutcastradio_1581862460_a3700520d0.this.pendingPermissionType = -1;
                        Shoutcastradio_1581862460_a3700520d0.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Shoutcastradio_1581862460_a3700520d0.this.pendingPermissionType = -1;
                Shoutcastradio_1581862460_a3700520d0.this.pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, dialogListener, cancelListener);
    }

    /**
     * Ignores empty messages; creates the toast once and afterwards only changes its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no color was supplied: the foreground color of the style behind the toolbar_theme
     * attribute is used, and if the attribute does not resolve the previous color stays.
     * toolbarTextColor is derived from the same style with toolbarThemeColor as fallback argument.
     * The play, pause and stop icons and the title and time texts are tinted with
     * toolbarThemeColor.
     */
    private void applyToolbarColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.toolbarThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
            }
        } else {
            this.toolbarThemeColor = color;
        }
        this.toolbarTextColor = this.toolbarThemeColor;
        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), this.toolbarThemeColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid row, not a live
     * stream, and telephony for the ringtone type; each failure shows a long toast naming the
     * problem. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type; SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setSoundFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony. Notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and drops the text when the layout has no such view.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index first, then takes the item from the adapter; with no item or
     * no service nothing plays. The list goes to the service with auto-play off, and the play
     * action carries the row as TRACK_INDEX. recyclerView must already be set, which onCreate
     * does.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the title view makes the next updatePlaybackUi look it up again and refresh
            // the title from the service's now-playing text, a refresh it skips while the view is
            // held.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                // serviceStarting stops onStart from binding a second time while this bind is
                // pending.
                bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Already bound, so the controls refresh now; otherwise onServiceConnected refreshes
            // them once the bind completes.
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored even without a view so onSaveInstanceState can save it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Accepts the ringtone, notification and alarm types (not the sound type 3); any other value
     * throws.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                id = R.string.alarm_sound;
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    /**
     * Returns radio_event, the lower-cased activity type followed by a suffix.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays (files, titles,
     * descriptions, types) and to save the result to the same JSON file that the load path in
     * onCreate reads. Before the request, a list built with the name, the saved modes and this
     * class's name as id is set as the manager's current playlist. The spinner stays until the
     * EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void startPlaylistExpansion() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862460_a3700520d0/radio_playlist_14";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
        builder.id = getClass().getName();
        Shoutcastradio_1581862460_a3700520d0_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862460_a3700520d0_track_files);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862460_a3700520d0_track_titles);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862460_a3700520d0_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862460_a3700520d0_track_types);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862460_a3700520d0_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the
     * saved row. Once both the playlist and the service exist it performs any pending auto-play
     * with the same rule as onServiceConnected: start when the service is stopped, or paused on
     * another list.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_shoutcastradio_1581862460_a3700520d0));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist == null || this.audioService == null) {
                return;
            }
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.shouldAutoPlay) {
                    return;
                }
                boolean isPlayingThisPlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared whether or not playback started, so the default start is attempted once.
            this.shouldAutoPlay = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * file that getPreferences returns and that holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name must match a ShuffleMode constant; valueOf throws for anything else.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The saved mode, SEQUENTIAL when none has been saved.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the row that saveListState stored, or to row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with 0 when none is fully visible
     * (findFirstCompletelyVisibleItemPosition gives -1), plus the playlist's playback state and
     * current index when a playlist exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Leaves the time view visible, since a blink tick may have hidden it.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.currentTimeView != null) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound, this screen has a list and the service's list matches
     * it; the receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Puts the seek bar at 0 and the time at 0:00, looking the seek bar up on first use.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE means the device has no telephony. A missing manager is treated as a
        // phone being present.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the plain mounted state counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the menu item the flag stays set and onCreateOptionsMenu expands the item once it
     * exists; with the item the action view expands now and the flag is cleared.
     */
    private void showRefreshSpinner() {
        this.refreshSpinning = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Acts only when the service plays this list. The title is refreshed only when the view
     * reference is null (first run, after playTrack or after onStop), the time comes from the
     * current position with -1 shown as 0:00, and the progress loop starts only while playing.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set before the SAVE request so the manager writes this
     * screen's list to the JSON file that onCreate loads.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862460_a3700520d0_playlist.json");
        Shoutcastradio_1581862460_a3700520d0_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(serviceIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581862460_a3700520d0_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showedTrackInfo = false;
        setToolbarTitle(R.string.Shoutcastradio_1581862460_a3700520d0_activity_title);
        // The radio controls are inflated into the music_controls stub; setInflatedId(-1) lets the
        // inflated root keep its own id.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to onClick through this instance.
        if (this.prevButton == null) {
            this.prevButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.prevButton != null) {
            this.prevButton.setOnClickListener(this);
        }
        if (this.nextButton == null) {
            this.nextButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.nextButton != null) {
            this.nextButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeId(this);
        }
        // Restores what onSaveInstanceState wrote, under the same keys; a pending info fetch
        // counts as a shown dialog, which sets the cache age limit for the load below to 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showedTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showedTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown at once, before any service broadcast arrives.
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to play once ready, or -1 when absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // The default start of row 0 applies only to a fresh launch that did not come from the
        // notification.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // When the manager is not already loading, the list source is chosen: an expandable list
        // is loaded by the manager from the saved JSON file and PlaylistManagerReceiver handles
        // the LOADED or NOT_LOADED result; otherwise the list is built here from the resource
        // arrays.
        if (!Shoutcastradio_1581862460_a3700520d0_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862460_a3700520d0_track_types, R.array.Shoutcastradio_1581862460_a3700520d0_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Reload a cached playlist only if it is less than a day old, unless restoring track info.
                long maxAge = !this.showingTrackInfo && !showedTrackInfo ? 86400000L : 0L;
                Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1581862460_a3700520d0_PlaylistManager.class);
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862460_a3700520d0_playlist.json");
                serviceIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1581862460_a3700520d0/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Shoutcastradio_1581862460_a3700520d0_track_files, R.array.Shoutcastradio_1581862460_a3700520d0_track_titles, R.array.Shoutcastradio_1581862460_a3700520d0_track_descriptions, R.array.Shoutcastradio_1581862460_a3700520d0_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"));
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                // If the service is not bound yet, setupRecyclerAdapter returns before its
                // auto-play check and onServiceConnected performs it instead.
                setupRecyclerAdapter();
            }
        } else {
            // A load is already running: the flags come from the saved state, or are recomputed on
            // a fresh start, and the spinner shows while the manager expands.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862460_a3700520d0_track_types, R.array.Shoutcastradio_1581862460_a3700520d0_track_files);
            }
            if (Shoutcastradio_1581862460_a3700520d0_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the toolbar colors from the theme until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ads refresh on restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Cancels the info fetch and drops the item and service references before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the progress dialog of an info fetch;
     * onPrepareDialog fills dialog 2 and starts the fetch for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2 :
                // The view is kept so onPrepareDialog can fill its rows and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog infoDialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Shoutcastradio_1581862460_a3700520d0.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1581862460_a3700520d0.this.showingTrackInfo = false;
                    }
                }).create();
                return infoDialog;
            case 3 :
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog so a later
                // fetch builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Shoutcastradio_1581862460_a3700520d0.this.trackInfoTask != null) {
                            Shoutcastradio_1581862460_a3700520d0.this.trackInfoTask.cancel(true);
                            Shoutcastradio_1581862460_a3700520d0.this.trackInfoTask = null;
                            Shoutcastradio_1581862460_a3700520d0.this.trackInfoItem = null;
                            Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default :
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.goto_current_track :
                // The item performs no lookup and shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh :
                // The scroll row is saved before the list is rebuilt so setupRecyclerAdapter can
                // restore it afterwards.
                saveListState();
                startPlaylistExpansion();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.share : {
                // Share text: the service's now-playing text (unless it is the no_track string)
                // plus the current track's uri when shareable; without a current service track,
                // the formatted current item of this list; and as a last resort the app name in
                // the listening_to string.
                String nowPlayingString = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingString = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isShareableUrl()) {
                        if (nowPlayingString.length() > 0) {
                            nowPlayingString = nowPlayingString + " ";
                        }
                        nowPlayingString = nowPlayingString + currentTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingString = formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (nowPlayingString.length() == 0) {
                    nowPlayingString = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingString);
                startActivity(shareIntent);
                processed = true;
                break;
            }
            // Menu changes pass no message, so no toast appears.
            case R.id.shuffle_mode_off :
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on :
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat items are handled only when a playlist exists; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_off :
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single :
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_all :
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            // Counts as handled even without a service, in which case nothing is sent.
            case R.id.stop :
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default :
                break;
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Writes what onCreate restores. The info dialog's scroll offset is read from its ScrollView
     * and written only while the dialog shows; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * registers the three receivers with the local broadcast manager, then refreshes the controls
     * from any service already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null, and onStop clears
        // the fields after unregistering, so a receiver is registered once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862460_a3700520d0.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written back unless the manager is already saving.
        if (this.playlistExpandable && !Shoutcastradio_1581862460_a3700520d0_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        // The cache pass is cancelled so it stops before its next row.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding clears both binding flags so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        stopBlinking();
        // View references are dropped so the next use looks them up again; for the title this also
        // makes updatePlaybackUi refresh its text.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsAndSetSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With access granted, setTrackAsSound continues with the storage permission;
                // without it the pending request is dropped.
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    setTrackAsSound(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type from setTrackAsSound; setSoundFromTrack reads
     * pendingTrackIndex before the fields are reset below, and a denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        switch (requestCode) {
            case 1 :
                if (granted) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (granted) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Request code 3 (the alarm sound) maps to the alarm type, as in setTrackAsSound.
            case 3 :
                if (granted) {
                    setSoundFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every outcome, including request codes passed on to the superclass.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the toolbar with its icon.
        if (this.shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // An expandable list keeps the refresh item, and a spinner requested before the menu
        // existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A muted color of -1 leaves the controls' background as it is. The title text color, or -1
     * for the theme's color, tints the controls through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int titleTextColor) {
        if (mutedColor != -1) {
            this.toolbarColor = mutedColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play :
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        // Play resumes at this list's current index, or at 0 without a list.
                        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause :
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop :
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev :
                    // While the service plays this list, previous and next go to the service;
                    // otherwise only the local current index moves and all rows redraw, and
                    // without a list a toast says so.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next :
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle :
                    // The toggle follows the saved mode, not the list's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat :
                    // Each tap moves on from the saved repeat mode.
                    switch (Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", "OFF"))) {
                        // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                        // each step with its own toast.
                        case OFF :
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK :
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS :
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default :
                            return;
                    }
                default :
                    return;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item's id is the row position and its group the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share; onContextItemSelected reads both. The ringtone entry also
     * needs telephony, and the info entry needs a non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position that onCreateItemContextMenu set.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // For the three sound groups write-settings access is checked first; with it
                // granted setTrackAsSound handles the storage permission, otherwise
                // requestWriteSettingsAndSetSound asks the user first.
                case 1 :
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(1, position);
                            break;
                        }
                        requestWriteSettingsAndSetSound(1, position);
                    }
                    break;
                case 2 :
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(2, position);
                            break;
                        }
                        requestWriteSettingsAndSetSound(2, position);
                    }
                    break;
                case 3 :
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(3, position);
                            break;
                        }
                        requestWriteSettingsAndSetSound(3, position);
                    }
                    break;
                // Share uses formatNowPlaying for the row, falling back to the app name when that
                // text is empty.
                case 4 :
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String strNowPlaying = formatNowPlaying(selectedItem);
                                if (strNowPlaying.length() == 0) {
                                    strNowPlaying = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", strNowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item; showDialog(3) leads to onPrepareDialog, which starts the
                // fetch.
                case 6 :
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the row's file and then plays it: the play request, carrying the row,
                // player type, list id, manager prefix, title and a pending load intent for the
                // saved JSON list, is wrapped in a PendingIntent that the download receives. Each
                // PendingIntent gets its own request code from RequestCodes.next(), so a new
                // request does not reuse an earlier one that differs only in its extras.
                case 11 :
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862460_a3700520d0_PlaylistManager.getPackagePrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1581862460_a3700520d0_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581862460_a3700520d0_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (autoPlayIntent != null) {
                                // Without a bound cache service the download is started by a
                                // DOWNLOAD intent with autoplay extras; otherwise the service is
                                // called directly.
                                if (this.audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                } else {
                                    this.audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Download only; items that are not downloadable or are live streams are skipped.
                case 12 :
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13 :
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14 :
                case 15 :
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the row the service is currently playing from this
                // list.
                case 16 :
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17 :
                    if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // When the row is the current one of the playing list, playback stops directly;
                // the cache service, when bound, then sets the row's size to 0, and the list
                // redraws if either step happened.
                case 18 :
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled = false;
                        if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            }
                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service, or through a DELETE intent when it
                // is not bound.
                case 19 :
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            Intent intent;
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                break;
                            }
                            this.audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(item);
            }
            // Each listed group counts as handled even when its checks stopped it from doing
            // anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields each time it is shown, including after
        // recreation.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View headingView;
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String strTitle = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    textView.setText(strTitle);
                }
                // Artist, album, year, stream details and description each have a heading, a
                // divider and a text view; an empty value hides all three, and a value shows them
                // with the text.
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    // Returning here also skips the scroll restore, so a saved offset is applied
                    // only when a description is shown.
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out the new text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Shoutcastradio_1581862460_a3700520d0.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for trackInfoItem; which task runs depends on the item type.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams start ShoutcastInfoTask on the uri, whose resolved track fills the
                // stream section; a uri equal to lastBadHtml instead shows the dialog at once
                // without stream details.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.DownloadListener() {
                            @Override
                            public final void onTrackResolved(ResolvedTrack info) {
                                Shoutcastradio_1581862460_a3700520d0.this.showTrackInfo(item, info, null);
                            }

                            // On failure the progress dialog goes away and a toast appears, posted
                            // to the handler so it runs on the UI thread.
                            @Override
                            public final void onError(String html, int status) {
                                if (Shoutcastradio_1581862460_a3700520d0.this.handler != null) {
                                    Shoutcastradio_1581862460_a3700520d0.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Shoutcastradio_1581862460_a3700520d0.this.trackInfoTask = null;
                                            Shoutcastradio_1581862460_a3700520d0.this.trackInfoItem = null;
                                            Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                                            Toast.makeText(Shoutcastradio_1581862460_a3700520d0.this, Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.error_could_not_get_track_info), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ResolvedTrack.empty(), null);
                    return;
                }
                this.trackInfoItem = item;
                // One callback serves asset and remote files: metadata shows the dialog, while
                // null ends the fetch with a toast naming the item by title, else uri, else the
                // file string.
                InfoCallback callback = new InfoCallback() {
                    @Override
                    public final void onInfoLoaded(TrackMetadata info) {
                        if (info != null) {
                            Shoutcastradio_1581862460_a3700520d0.this.showTrackInfo(item, null, info);
                            return;
                        }
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoTask = null;
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoItem = null;
                        if (Shoutcastradio_1581862460_a3700520d0.this.handler != null) {
                            Shoutcastradio_1581862460_a3700520d0.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                                    String itemName = item.title;
                                    if (itemName == null || itemName.length() == 0) {
                                        itemName = item.uri;
                                    }
                                    if (itemName == null || itemName.length() == 0) {
                                        itemName = Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.file);
                                    }
                                    Toast.makeText(Shoutcastradio_1581862460_a3700520d0.this, Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.error_unable_to_get_track_info, new Object[]{itemName}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                };

                // Asset files are opened from the app's assets, prefixed with the playlist folder
                // when it is set. Example: folder radio and uri a.mp3 give radio/a.mp3.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetTrackInfoTask;
                    try {
                        String filename = item.uri;
                        String dirname = this.playlist != null ? this.playlist.folder : null;
                        if (dirname != null && !"".equals(dirname)) {
                            filename = dirname + "/" + filename;
                        }
                        assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        // A file that cannot be opened ends the fetch the same way as a null
                        // result, with a toast naming the item.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                                    String title = item.title;
                                    if (title == null || title.length() == 0) {
                                        title = item.uri;
                                    }
                                    if (title == null || title.length() == 0) {
                                        title = Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.file);
                                    }
                                    Toast.makeText(Shoutcastradio_1581862460_a3700520d0.this, Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.error_unable_to_get_track_info, new Object[]{title}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by uri through RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch: the progress dialog is removed and an
            // internal error toast appears.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Shoutcastradio_1581862460_a3700520d0.this.trackInfoItem = null;
                        Shoutcastradio_1581862460_a3700520d0.this.removeDialog(3);
                        Toast.makeText(Shoutcastradio_1581862460_a3700520d0.this, Shoutcastradio_1581862460_a3700520d0.this.getString(R.string.error_internal_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Marks that the instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
