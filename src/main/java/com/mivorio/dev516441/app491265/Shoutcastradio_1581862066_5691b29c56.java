/*
 * Shows one Shoutcast radio station: a list of its streams with play, pause and stop controls,
 * bound to AudioService for playback and to AudioCacheService for download state. The playlist
 * comes either straight from resource arrays or, when expandable, from the station's playlist
 * manager service. That service's LOAD, EXPAND and SAVE results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text arrive as AudioService
 * broadcasts and are applied only while the service plays this activity's playlist. Autoplay,
 * ringtone requests and the track info lookup keep their pending state in fields, so service
 * connection, playlist loading, permission results and activity recreation can finish them in
 * whatever order they arrive.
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
 * Handles its own control buttons, the rows' clicks and the rows' context menus, so the adapter
 * and the buttons all call back into this one object.
 */
public class Shoutcastradio_1581862066_5691b29c56 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Ids of the managed dialogs. TRACK_INFO_DIALOG shows the gathered details.
     * GETTING_TRACK_INFO_DIALOG is the progress dialog whose onPrepareDialog starts the lookup
     * task.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Null until playerConnection connects, and again after onDestroy. The binder holds only a
     * weak reference, so nearly every playback action checks this for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound;
    int themeId;
    /**
     * The activity's own copy of the station playlist. The playlist manager's result replaces it
     * on load or expand, and the service's playlist replaces it on connect when the two match.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerMode;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection and read by CacheSyncTask on a background thread, which checks it for
     * null before use.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PendingTask trackLoader;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Whether the playlist manager can expand the resource track list. It decides whether onCreate
     * asks for a LOAD, whether onStop saves, whether the refresh item is kept and whether
     * onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * refreshPlaylistView and onServiceConnected first sees both a playlist and the service uses
     * it and clears it.
     */
    private boolean autoPlayOnStart;
    private Toast toast;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Track info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so the
     * dialog comes back filled after recreation; dismissing the dialog with OK or by cancelling
     * clears showingTrackInfo.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description's scroll view. onSaveInstanceState reads it, and
     * onPrepareDialog applies it again once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. Non-null means a lookup is running. It is saved so
     * that, when the managed progress dialog is restored after recreation, onPrepareDialog can
     * start the lookup again.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares this with a live stream's uri; when they are equal the status page is
     * not queried again and the dialog opens without status. The field is volatile and
     * package-visible, so it can be set from outside this class and from other threads. It is kept
     * across recreation under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has found the refresh item;
     * onCreateOptionsMenu then starts the progress.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists.
     */
    private boolean needRefresh;
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Views are looked up lazily. playTrack and onStop reset trackTitleView so that the next
     * update finds it again and updatePlaybackUi rewrites the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * blinkController flips this on each tick to switch the time view between visible and
     * invisible.
     */
    private boolean blinkState;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, where dialogs may be shown.
     */
    private final Handler handler;
    private static boolean firstRun = true;
    private int screenRotation;

    // variables used for ringtones, etc. so we can request necessary permissions
    private int permissionRequestCode;
    /**
     * The pending ringtone request. permissionRequestCode holds the kind (1 ringtone, 2
     * notification sound, 3 alarm), which also serves as the permission request code.
     * pendingRingtoneType holds the row position. Both are -1 when nothing is pending.
     */
    private int pendingRingtoneType;

    /**
     * Stops onStart from binding again while a bind asked for by onStart or playTrack has not yet
     * been undone by onStop.
     */
    private boolean bindRequested;

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The row to start from, taken from the launching intent's AutoPlayTrack extra; -1 means none.
     * It takes precedence over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrackIndex;

    /**
     * Field defaults. A -1 in themeId, the permission fields, autoPlayTrackIndex and
     * screenRotation marks a value not yet set.
     */
    public Shoutcastradio_1581862066_5691b29c56() {
        serviceBound = false;
        themeId = -1;
        playerMode = PlayerType.STREAM;
        ringtoneAllowed = true;
        notificationAllowed = true;
        alarmAllowed = true;
        shareAllowed = true;
        shareMenuVisible = true;
        playlistExpandable = false;
        retainingInstance = false;
        showingTrackInfo = false;
        toast = null;
        refreshItem = null;
        startProgressWhenReady = false;
        needRefresh = false;
        trackTitleView = null;
        currentTimeView = null;
        seekBar = null;
        playButton = null;
        pauseButton = null;
        stopButton = null;
        blinkState = false;
        handler = new Handler();
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
        bindRequested = false;
        autoPlayOnStart = false;
        autoPlayTrackIndex = -1;
        screenRotation = -1;
    }
    
    /**
     * Builds the share text for a track. With a title, any of album, artist and year are added in
     * that order in parentheses, and a shareable uri is added after a space. Without a title the
     * uri alone is used. For example, title Song, artist Band and year 1999 with no album give
     * Song (Band, 1999). The result always goes through the listening_to string, even when the
     * description is empty.
     */
    private String describeItem(AudioItem trackToShare) {
        String trackDescription = "";
        if (trackToShare != null) {
            String title = trackToShare.title;
            if (title != null && title.length() > 0) {
                // got a title, try to make a more complete description
                String album = trackToShare.album;
                String artist = trackToShare.artist;
                String year = trackToShare.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ");
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // Example: Song (Band) with a shareable uri becomes Song (Band), a space, then the
                // uri.
                if (trackToShare.isShareableUrl()) {
                    StringBuilder sb = new StringBuilder();
                    if (title.length() > 0) {
                        sb.append(title);
                        sb.append(" ");
                    }
                    sb.append(trackToShare.uri);
                    title = sb.toString();
                }

                trackDescription = title;
            } else {
                // With no title, fall back to the uri; a null or empty uri leaves the description
                // empty.
                String filename = trackToShare.uri;
                if (filename != null && filename.length() > 0) {
                    trackDescription = trackToShare.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Carries out a ringtone request once settings may be written. ringtoneType is 1, 2 or 3
     * (ringtone, notification sound, alarm) and index is the row. Both are stored first, so the
     * storage-permission dialog and onRequestPermissionsResult can finish the request later. If
     * the permission is already granted, setAsRingtone runs at once and the pending fields are
     * cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = index;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // we don't have permission to write to external storage, so we need to ask user for that permission
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                // show an explanation to the user *asynchronously* - don't block this thread waiting for
                // the user's response! After the user sees the explanation, try again to request the
                // permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone kind serves as the request code, so
                                        // onRequestPermissionsResult can tell which type to set.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1581862066_5691b29c56.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending request so no later result
                                        // acts on it.
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                        );
            } else {
                // no explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
            }
            // result of permission request is handled in onRequestPermissionResult callback
        } else {

            // we already have permission to write to external storage
            switch (ringtoneType) {
                // Maps the kind to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other value sets nothing.
                case 1:
                    // setting a ringtone
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    // setting a notification sound
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    // setting an alarm sound
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared on the immediate path too, so no stale request remains for onActivityResult
            // to resume.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Ends a live stream lookup. It clears the task and item at once, so a save taken now does not
     * restart the lookup, then on the main thread replaces the progress dialog with the track info
     * dialog. With a real track, the title gains the current song after a blank line: item Radio
     * One and song Hit give Radio One, two line separators, then Hit. The status lists online or
     * offline, then listeners, peak, max and bitrate.
     */
    private void showTrackInfoDialog(final AudioItem item, final ResolvedTrack track) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        String title = item.title;
                        String status = "";
                        // ResolvedTrack.empty() is a single shared instance, so a reference
                        // comparison is enough to recognise a lookup that gave nothing; in that
                        // case only the item's title and description are shown.
                        if (track != null && track != ResolvedTrack.empty()) {
                            String endline = System.getProperty("line.separator");
                            if (track.getSongTitle().length() > 0) {
                                title = item.title + endline + endline + track.getSongTitle();
                            }
                            String online = track.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                            // A nonzero status counts as online. Current and unique listeners
                            // share one string, and each figure goes on its own line.
                            status = online + endline + getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + endline + getString(R.string.metadata_peak_listeners, track.peakListeners) + endline + getString(R.string.metadata_max_listeners, track.maxListeners) + endline + getString(R.string.metadata_bitrate, track.bitrate);
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast = status;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // Each newly filled dialog starts at the top. showingTrackInfo tells
                        // onPrepareDialog to fill the sections and is saved across recreation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                        hasNewHtml(item.uri);
                    }
                }
            );
        }
    }

    // The track info parts written out as files ($15..$18) reach the activity through these.

    /** $15: the stream's status is shown in the track info dialog. */
    static void showResolvedTrackInfo(Shoutcastradio_1581862066_5691b29c56 activity, AudioItem item, ResolvedTrack track) {
        // Delegates to the private showTrackInfoDialog, so it takes the same handler-posted path
        // from the progress dialog to the info dialog.
        activity.showTrackInfoDialog(item, track);
    }

    /** Ends the track info request: its task is done with. */
    static void clearInfoTask(Shoutcastradio_1581862066_5691b29c56 activity) {
        activity.infoTask = null;
    }

    /** The dialog is no longer being fetched, so a recreated activity doesn't fetch it again. */
    static void clearTrackInfoItem(Shoutcastradio_1581862066_5691b29c56 activity) {
        activity.trackInfoItem = null;
    }

    /** A newly filled dialog always opens scrolled to the top. */
    static void resetTrackInfoScroll(Shoutcastradio_1581862066_5691b29c56 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Used by both permission prompts. OK and Cancel go to the same listener, which tells them
     * apart by its which argument; a back-press cancel goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only while this activity's playlist is playing, and play otherwise. The buttons
     * are looked up lazily and skipped when the layout has none.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow modifying system settings, storing the request first. OK opens the
     * system's manage-write-settings screen for this package with request code 50;
     * onActivityResult uses that result to resume through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current one instead of queueing
     * another; null or empty messages are ignored.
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
     * Brings the cache service's per-track records in line with the files on disk and with what
     * the audio service plays, on a background thread, and redraws the list when anything changed.
     * It reads the owner's fields directly, so owner must be set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        Shoutcastradio_1581862066_5691b29c56 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // A null playlist or cache service ends the task with no change reported.
            Playlist thePlaylist = owner.playlist;
            if (thePlaylist != null && owner.cacheService != null) {
                // A cached file counts as present only while caching is enabled, so with caching
                // off every cached or downloaded record below is reset.
                boolean autoCache = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // Rows are compared with the service's current item only while the service
                    // plays this playlist.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked on each row, so the cancel in onStop ends the scan
                    // early.
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameItem(currentItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                boolean needsUpdate = false;
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // A cached record whose file is gone, or any cached record while
                                // caching is off, is turned back to uncached.
                                if (cacheItem.cached) {
                                    // we believe this track was cached previously
                                    boolean exists = autoCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        // cache file is gone, so revert to uncached
                                        owner.cacheService.setItemFlag(uri, false);
                                        needsUpdate = true;
                                    }
                                } else {
                                    // A downloaded but uncached record becomes cached if its file
                                    // exists, or is reset to NONE otherwise; either way the list
                                    // needs a redraw.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // we believe this track has been downloaded, so make sure that's still true
                                        boolean exists = autoCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            // cache file still exists, so mark as cached
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // cache file is gone, so revert to uncached non-playing state
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;

                                // With auto-download on, a queued record starts downloading, but
                                // only for a downloadable file that is not a live stream.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming for a row that is
                                    // no longer the current track is set to STOPPED.
                                    if (!isPlayingCurrentPlaylist || !isCurrentTrack) {
                                        // some other track started playing, so we need to reset the status of the item
                                        // that was playing
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                                if (needsUpdate) {
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each of these reports a change,
                            // so a sync during playback always redraws.
                            if (isPlayingCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no playing state is
                    // touched.
                    int count = owner.playlist.size();
                    for (int i = 0; !isCancelled() && i < count; i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // we believe this track was cached previously
                                    boolean exists = autoCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        // cache file is gone, so revert to uncached
                                        owner.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // we believe this track has been downloaded, so make sure that's still true
                                        boolean exists = autoCache && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                                new File(owner.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (exists) {
                                            // cache file still exists, so mark as cached
                                            owner.cacheService.setItemFlag(uri, true);
                                        } else {
                                            // cache file is gone, so revert to uncached non-playing state
                                            owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return Boolean.valueOf(updated);
        }
        
        @Override
        protected final void onPostExecute(Boolean result) {
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
            // nothing to undo when cancelled
        }
    }

    /**
     * Looked up once and kept; the text is dropped when the layout has no time view.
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
     * Colours the play, pause and stop icons and the title and time texts. A textColor of -1 means
     * none was given: the text colour is then worked out from the toolbar theme's background, and
     * kept as before when no toolbar theme is set. The accent colour starts as the text colour and
     * is refined from the toolbar background when a theme exists. onCreate passes -1;
     * onToolbarSwatchReady passes the swatch colour.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // if the caller didn't specify a textColor, apply the theme-based textColor
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
                themeTextColor = ThemeUtils.getForegroundColor(toolbarBackgroundColor);
            }
        } else {
            // otherwise, apply the textColor specified by the caller
            themeTextColor = textColor;
        }
        themeAccentColor = themeTextColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
            themeAccentColor = ThemeUtils.getAccentColor(toolbarBackgroundColor, themeTextColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeTextColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid row, not a live
     * stream, and for TYPE_RINGTONE a phone. Each failure shows a toast saying why. Otherwise
     * SetRingtoneService does the copy and the settings change in the background, using the
     * playlist folder to find asset files.
     */
    private void setAsRingtone(int position, int which) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        // can't set live streams as ringtone, notification sound or alarm sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && which == RingtoneManager.TYPE_RINGTONE) {
                        // ringtones cannot be set when app doesn't have phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // These keys equal SetRingtoneService's EXTRA_AUDIO_ITEM,
                        // EXTRA_AUDIO_FOLDER and EXTRA_RINGTONE_TYPE constants and must stay in
                        // step with them.
                        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title) {
        // Kept in statusText even when the view is missing, so the text survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the service on a row. It marks the row current, which makes it bold, hands the
     * service this playlist and sends the play action with TRACK_INDEX. The item is read through
     * the adapter, so recyclerView must exist. With no item or no service nothing is started,
     * though the current index has still moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view reference makes updatePlaybackUi look it up again and write
            // the now-playing text.
            trackTitleView = null;

            if (serviceBound) {
                updatePlaybackUi();
            } else {
                // Not bound yet: bind with the same play intent and mark the bind, so onStart does
                // not bind a second time.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Only the three RingtoneManager types have a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int which) {
        int resId;
        switch (which) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(which));
        }
        return getString(resId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to expand the resource track list. The manager gets an
     * empty playlist with this station's name, id and saved shuffle and repeat modes through its
     * static setCurrentPlaylist. The intent carries the resource array ids and the JSON file that
     * onCreate's LOAD reads, and asks for a save after expanding. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, and the refresh item shows progress
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1581862066_5691b29c56_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1581862066_5691b29c56" + "/" + "radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        builder.id = this.getClass().getName();
        Shoutcastradio_1581862066_5691b29c56_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1581862066_5691b29c56_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1581862066_5691b29c56_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1581862066_5691b29c56_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1581862066_5691b29c56_track_types);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862066_5691b29c56_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use with this activity
     * as both click and menu listener, then scrolls back to the saved row. With the service bound
     * too, it runs any pending autoplay: the AutoPlayTrack row first, else row 0 when
     * autoPlayOnStart is set. It plays only when playback is stopped or paused on another
     * playlist, so it never interrupts this station.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1581862066_5691b29c56);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // start playing at a specific track
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // playback is stopped, or paused on another playlist, so start playback
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // playback is stopped, or paused on another playlist, so start playback
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service were present; otherwise
            // onServiceConnected still sees the flag and does the autoplay.
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file for the player modes, PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity's own getPreferences file, which holds the scroll row and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev516441.app491265." + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved shuffle mode, SEQUENTIAL when none is saved; a stored name must be a
     * ShuffleMode constant, since valueOf throws otherwise.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Scrolls back to the row that savePlaybackState stored, row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, and with a playlist also
     * its playback state name and current track, in this activity's own preferences. Called from
     * onPause and before an expand, so the list can come back to the same place.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes further past onPause.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The test behind most UI updates: the service is bound and plays a playlist that matches this
     * one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    
    /**
     * Before Android 6.0, writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device reporting PHONE_TYPE_NONE cannot take a ringtone. With no TelephonyManager the
     * device is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as the busy indicator. When the menu is not built
     * yet, startProgressWhenReady carries the request over to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while it plays this
     * playlist. With a current track the time shows the service position, or 0:00 when it reports
     * -1, and while playing progressUpdater is posted to tick after one second. Without a current
     * track the time is reset.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // audio is not stopped, so update track title/progress
                if (trackTitleView == null) {
                    // The title is rewritten only when the view reference was dropped, which
                    // playTrack and onStop do.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String currentTimeText = "0:00";
                if (progress != -1) {
                    currentTimeText = TimeFormatter.format(progress);
                }
                setCurrentTimeText(currentTimeText);
                if (audioService.isPlaying()) {
                    // audio is playing, so start updating position
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // stopped state
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }
    
    /**
     * Hands the current playlist to the playlist manager and asks it to save the playlist to the
     * station's JSON file, the same file that the LOAD in onCreate reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1581862066_5691b29c56_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862066_5691b29c56" + "_playlist.json");
        Shoutcastradio_1581862066_5691b29c56_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands the new playlist to the audio service, keeping the playing track selected
    private void syncAudioServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, it simply gets the new one. If its playlist is identical
        // to this one, only the playback state is copied before the handover. Otherwise the new
        // playlist is handed over only when it matches, and the playing track is kept. The
        // service's current index is used if its item is still the one playing; if not, the
        // playing item is looked up in the new list, by item and then by uri. Example: the service
        // says row 4 but plays an item now at row 6, so row 6 is selected.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackFromId = audioPlaylist.getCurrentIndex();
                    if (trackFromId == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackFromId), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackFromId = newPlaylist.indexOf(currentItem);
                            if (trackFromId == -1) {
                                trackFromId = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackFromId = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackFromId)) {
                        newPlaylist.setCurrentIndex(trackFromId);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlists, which may be different
     * objects. It is saved as PLAYLIST_MODE, so playlists built later pick it up. The toast is
     * optional.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist thePlaylist = null;
        if (audioService != null) {
            thePlaylist = audioService.getPlaylist();
        }
        if (thePlaylist != null) {
            thePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }
    /**
     * Same pattern for repeat: the service gets it through setRepeatMode, the local playlist
     * directly, and it is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Rows give getAdapterPosition, which is NO_POSITION (-1) for a row being removed or not
        // yet laid out, so negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item carries the row position as its item id and the action as its group id: 6
        // track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected
        // reads both back. Track info appears only when the row has an item, and the ringtone
        // entry only on a device with phone service.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581862066_5691b29c56_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                // Request 50 is the write-settings screen from requestWriteSettingsPermission. The
                // result code is not used; canWriteSettings is checked again instead, and the
                // stored request is resumed, which then goes through the storage-permission step.
                if (canWriteSettings()) {
                    // permission has been granted, resume setting ringtone if applicable
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    // permission was denied, clear any pending ringtone/sound/alarm
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play gives the service this playlist and starts from its current row, or row 0 with
            // no playlist, naming the player type as well.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service when it plays this playlist. Otherwise they
                // only move the local current row and redraw, so the bold row follows.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved mode, not from the playlist's field.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from the saved value: OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF.
                Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id the action, as set in
        // onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Every
        // handled group returns true, even when its checks did nothing.
        int position = item.getItemId();
        if (position != -1) {
            int messageResId = -1;
            AudioItem audioItem = null;
            switch(item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Storing the item before showDialog lets onPrepareDialog pick the
                            // lookup task for it.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // Same flow for groups 2 and 3: with settings writable, go straight to the
                        // storage-permission step; otherwise ask to write settings first.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            // we don't have permission to modify settings, so we need to ask user for that permission
                            requestWriteSettingsPermission(1, position);
                            // onActivityResult is called with result of settings intent,
                            // then actual ringtone is processed.
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            // we don't have permission to modify settings, so we need to ask user for that permission
                            requestWriteSettingsPermission(2, position);
                            // onActivityResult is called with result of settings intent,
                            // then actual ringtone is processed.
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            // we don't have permission to modify settings, so we need to ask user for that permission
                            requestWriteSettingsPermission(3, position);
                            // onActivityResult is called with result of settings intent,
                            // then actual ringtone is processed.
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackDescription = describeItem(audioItem);
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                messageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageResId = R.string.error_no_playlist;
                        }
                        if (messageResId != -1) {
                            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download then play. A PendingIntent for AudioService's PLAY action on this row
                // is built, carrying the player type, the playlist id, the manager's action
                // prefix, the title and a second PendingIntent that reloads the saved playlist. It
                // goes with the download request to the bound cache service, or in an intent to
                // AudioCacheService with AUTOPLAY. Each PendingIntent gets its own
                // RequestCodes.next() code, so neither replaces the other.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String track = audioItem.title;
                            Intent action = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null,
                                    this, AudioService.class);
                            action.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
                            action.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                action.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            action.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862066_5691b29c56_PlaylistManager.getActionPrefix());
                            if (track != null && !track.isEmpty()) {
                                action.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", track);
                            }
                            Intent load = Shoutcastradio_1581862066_5691b29c56_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1581862066_5691b29c56_playlist.json");
                            action.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), load, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, action, 0);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only. Without a bound cache service the request goes to
                // AudioCacheService as an intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the row's cached file, through the bound service or an intent to
                // AudioCacheService.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // play selected track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the
                // playlist the service plays; otherwise the selection does nothing.
                case 16:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                // Stops the row if it is the one playing. With a cache service, the row's cached
                // size is then set to 0 and the list is redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean doRefresh = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            doRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub is inflated before the buttons are looked up, and
        // the recycler and layout manager exist before any call to refreshPlaylistView. Saved
        // state restores the dialog fields and refresh flags; then the playlist is either
        // requested from the manager or built at once.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1581862066_5691b29c56_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) leaves the inflated root with whatever id radio_controls gives it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
        boolean restoringInstance = false;
        if (savedInstanceState != null) {
            // restoringInstance is true when the info dialog was showing or a lookup was running;
            // either way the LOAD below asks with a maximum age of 0.
            showingTrackInfo = restoringInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // restore ActionBar progress indicator, refresh icon status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is for a fresh launch only: not after recreation, and not when the screen is
        // reopened from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, its broadcast will bring the playlist,
        // so no new request is made.
        if (!Shoutcastradio_1581862066_5691b29c56_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862066_5691b29c56_track_types, R.array.Shoutcastradio_1581862066_5691b29c56_track_files);

            // no playlist manager task already in progress, so start loading playlist data
            if (playlistExpandable) {
                needRefresh = true;

                // when track info is being shown or fetched, always reload the saved playlist
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringInstance) {
                    maxAge = 0L;
                }
                // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
                // expand. The usual limit above, 86400000 ms, is 24 hours.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.action.LOAD", null, this,
                        Shoutcastradio_1581862066_5691b29c56_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Shoutcastradio_1581862066_5691b29c56_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                // not expandable, just load the static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Static playlist: built from the resource arrays with the saved modes and shown
                // at once.
                builder.name = "Shoutcastradio_1581862066_5691b29c56" + "/" + "radio_playlist_0";
                builder = builder.fromResources(this,
                        R.array.Shoutcastradio_1581862066_5691b29c56_track_files,
                        R.array.Shoutcastradio_1581862066_5691b29c56_track_titles,
                        R.array.Shoutcastradio_1581862066_5691b29c56_track_descriptions,
                        R.array.Shoutcastradio_1581862066_5691b29c56_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // playlist loaded or loading asynchronously
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation the restored flags are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1581862066_5691b29c56_track_types, R.array.Shoutcastradio_1581862066_5691b29c56_track_files);
                needRefresh = playlistExpandable;
            }
            if (Shoutcastradio_1581862066_5691b29c56_PlaylistManager.isExpanding(this)) {
                // playlist manager is currently expanding the playlist, so show progress
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // -1 asks for the theme's text colour; onToolbarSwatchReady later passes an explicit one.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG:
                // keep a reference to the dialog contents so they can be filled in onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismissing clears showingTrackInfo, so the dialog is neither
                                // refilled nor restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the lookup, so its onPostExecute
                        // does not run. It also forgets the item, so a later save does not restart
                        // the lookup. removeDialog drops the instance, so the next showDialog
                        // builds and prepares a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // When shown, the share item is pinned to the action bar with its icon.
        if (shareMenuVisible) {
            // only show share menu item if enabled
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress start deferred by
        // showRefreshAction begins here once the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result does not reach a destroyed activity, and drops
        // the service reference; unbinding already happened in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle entries leave handled false, so the superclass also sees them; the repeat
            // entries count as handled only with a playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // This screen offers no jump to the current track; it answers with the
                // no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                handled = true;

                // we want to expand the playlist
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // The share text, in order of preference: the service's now-playing text, unless
                // it is the no_track text, plus the playing item's shareable uri; else the
                // playlist's current item through describeItem; else the app name. For example,
                // now-playing Hit with a shareable uri gives the listening_to text for Hit, a
                // space, then the uri.
                String trackToShare = "";
                handled = true;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        trackToShare = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (trackToShare.length() > 0) {
                            trackToShare = trackToShare + " ";
                        }
                        trackToShare = trackToShare + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem trackToShareItem = playlist.getCurrentItem();
                        trackToShare = describeItem(trackToShareItem);
                    }
                }
                if (trackToShare.length() == 0) {
                    trackToShare = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackToShare);
                startActivity(intent);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is stored on every pause, so it is kept even if the activity is not
        // resumed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including when a managed dialog is restored after recreation.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, Shoutcast status, description) shows its
                // heading, divider and text only when its value is non-empty. An empty title shows
                // track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View heading;
                    View line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // wait until dialog has been measured, then return to old position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Starts the lookup for trackInfoItem. A live stream has its Shoutcast status page
                // queried, unless its uri equals lastBadHtml; then the dialog opens at once
                // without status. An asset is read through a file descriptor for folder/uri, and
                // any other file from its uri. infoTask is set before execute so a cancel can
                // reach it.
                final AudioItem currentItem = trackInfoItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        // only query a live stream again if it didn't fail the last time
                        if (hasNewHtml(currentItem.uri)) {
                            trackInfoItem = currentItem;
                            final ShoutcastInfoTask.DownloadListener listener = new Shoutcastradio_1581862066_5691b29c56$15(this, currentItem);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            this.infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfoDialog(currentItem, ResolvedTrack.empty());
                        }
                    } else {
                        this.trackInfoItem = currentItem;
                        final InfoCallback listener = new Shoutcastradio_1581862066_5691b29c56$16(this, currentItem);
                        if (currentItem.isAsset()) {
                            // read the tags out of the bundled asset file
                            AssetTrackInfoTask aTask = new AssetTrackInfoTask(listener);
                            infoTask = aTask;
                            try {
                                String filePath = currentItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // A null or empty folder means the asset sits at the root of the
                                // assets.
                                if (folderName != null && !"".equals(folderName)) {
                                    filePath = folderName + "/" + currentItem.uri;
                                }
                                AssetFileDescriptor aFile = getAssets().openFd(filePath);
                                aTask.execute(aFile);
                            } catch (IOException ie) {
                                ie.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Shoutcastradio_1581862066_5691b29c56$17(this, currentItem));
                                }
                            }
                        } else {
                            RemoteInfoTask rTask = new RemoteInfoTask(listener);
                            infoTask = rTask;
                            rTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later pass
                    // rather than from inside its own prepare callback, and the failure is toasted.
                    if (handler != null) {
                        handler.post(new Shoutcastradio_1581862066_5691b29c56$18(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone kinds used by setRingtoneWithPermission; on a
        // grant the stored row is set as that type. Granted or not, the pending request is cleared
        // afterwards, also for codes passed to the superclass.
        switch(requestCode) {
            case 1:
                // handle ringtone permission request result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // handle notification permission request result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // handle alarm permission request result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, /* type= */ RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // clear the pending request
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable stations refresh the ad when the activity returns to the foreground.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup runs. The scroll offset is read from the live
        // dialog and saved only while the dialog shows; otherwise onCreate falls back to 0.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // register broadcast receivers
        super.onStart();
        // Binds AudioService with its START action unless a bind is already pending, binds
        // AudioCacheService, registers the three local receivers once each, then updates the UI
        // from a service that may already be bound. onStop undoes all of this, so the activity
        // listens only while started.
        playerMode = PodcastPreferences.getPlayerType(this);

        // start and attach player service
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Shoutcastradio_1581862066_5691b29c56_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel cache sync task
        if (cacheSyncTask != null) {
            // The sync task is cancelled before the cache service is unbound, since it uses that
            // service.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // detach player service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unregister broadcast receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink is stopped with the time left visible. The view references are dropped, so the
        // next start looks them up again and rewrites the title.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbarColor of -1 means none was given. The text colour is passed on either way, and
        // -1 there makes applyToolbarColors use the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service from ServiceBinder's weak reference, which can be null if the
            // service is gone. It updates the UI and starts the blink if this playlist is paused.
            // Then it settles which playlist is used: an empty service gets this one, while a
            // service holding a matching playlist replaces this one, so both work on the same
            // object. Finally it runs any pending autoplay by the same rule as
            // refreshPlaylistView.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // give the ui playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // audio service has a playlist, update ui if new playlist should be used
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Autoplay never interrupts: it plays only when stopped, or when paused on another
                // playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    // disable autoplay on start
                    autoPlayOnStart = false;
                }  else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    // disable autoplay on start
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Selects the shared audio_cache.dat, the same file name SetRingtoneService looks
                // up, preloads this station's own cache file, and starts a new CacheSyncTask with
                // this activity as owner.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Shoutcastradio_1581862066_5691b29c56_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.owner = Shoutcastradio_1581862066_5691b29c56.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                trackLoader = null;
            }
        };

    /**
     * Flashes the time text while paused: each tick flips it between visible and invisible. Every
     * path that stops the blink also sets the view visible, so it does not stay hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the position after each second and posts itself again only while the service is
     * playing, so it stops by itself after a pause or stop. A seek bar, when one has been found,
     * gets the raw position; the time text gets it formatted, or 0:00 when the position is -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // audio is playing, so keep updating position
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // audio is playing, so keep updating position
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All the service's broadcasts are dropped unless it plays this playlist.
            if (!isPlayingCurrentPlaylist()) {
                // if we're not playing the current playlist, ignore it
                return;
            }

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, stops the blink and blanks
                    // the title, unless the title already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new now-playing text and the pause button before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws the rows, so the bold current row follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. A non-empty text arriving while stopped becomes
                // empty text, unless the title already says no_track, so a stopped player does not
                // show the last song.
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results from the playlist manager. The new playlist is read from its static
            // getCurrentPlaylist, not from the intent.
            String action = intent.getAction();
            Playlist thePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean audioPlaylistMatch;

            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service used the old playlist, or none, is checked before playlist
                // is replaced; only then is the new one set on the service again after the sync.
                audioPlaylistMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = getPlaylistMode();
                thePlaylist = Shoutcastradio_1581862066_5691b29c56_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    // The saved repeat and shuffle modes replace whatever the loaded playlist
                    // carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (audioPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist could be loaded, so start expanding
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                audioPlaylistMatch = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                shuffleMode = getPlaylistMode();
                thePlaylist = Shoutcastradio_1581862066_5691b29c56_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    // The expanded playlist is handled like a loaded one, with the saved modes
                    // applied, but it is not saved from here.
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncAudioServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (audioPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The busy indicator is hidden even when no playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862066_5691b29c56.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusDescription = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (statusDescription != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // hides the busy indicator; other statuses change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusDescription);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
