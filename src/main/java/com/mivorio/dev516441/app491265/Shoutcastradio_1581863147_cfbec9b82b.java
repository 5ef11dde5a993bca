/*
 * Runs a screen that lists audio items, including live streams, and plays them through a bound
 * AudioService while AudioCacheService tracks downloads. Playlists come from a playlist manager
 * service, which answers load, expand and save requests with local broadcasts handled in
 * PlaylistManagerReceiver. Each new list is handed to the player, and when the two lists match,
 * both sides share one Playlist object. Services are bound and receivers registered in onStart,
 * then released in onStop. Player broadcasts drive the play and pause buttons, the time label and
 * a blinking pause indicator. Track info is fetched behind a progress dialog (id 3) that is
 * replaced by an info dialog (id 2).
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so all user input arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Shoutcastradio_1581863147_cfbec9b82b extends MivorioActivity implements
                                                    View.OnClickListener,
                                                    PlaylistAdapter.OnItemClickListener,
                                                    PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Returned as the analytics activity type, and lowercased with an "_event" suffix in
     * getAnalyticsEventName, which gives "radio_event".
     */
    private static final String SCREEN_LABEL = "Radio";

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentReachability =
                                        new MivorioActivity.ParentChecker();

    private static boolean ready = true;

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getThemeId, and the value is later passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Context-menu group waiting on a permission (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing waits. It is set and cleared together with pendingPermissionTrack.
     */
    private int pendingPermissionAction = -1;
    /**
     * Playlist index that the waiting sound action applies to, or -1. onActivityResult resumes the
     * action only when both this field and pendingPermissionAction are set.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType preferredSource = PlayerType.STREAM;
    /**
     * A single toast that showToast reuses, so quick mode changes replace the text shown instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    /**
     * Content color for the transport icons and labels. It starts as white with alpha 0xDF, and
     * applyToolbarColor overwrites it from the toolbar theme or from the swatch content color.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Set in applyToolbarColor by ThemeUtils.getAccentColor from the toolbar background and
     * themeColor; it stays equal to themeColor when the toolbar theme attribute does not resolve.
     */
    private int themeSecondaryColor = 0xDFFFFFFF;
    /**
     * Toolbar color from onToolbarSwatchReady, also painted behind the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in onSaveInstanceState and reapplied in
     * onCreate. The stop handling compares it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Keeps onStart from issuing a second bindService while a bind is still pending; onStop resets
     * it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * matching cases in onContextItemSelected. The ringtone entry also needs isPhoneDevice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share action to the toolbar with a share icon; when
     * false it removes the action.
     */
    private boolean shareActionVisible = true;
    /**
     * Toggled on each BlinkTimer tick. Visibility is taken from the value before the flip, so the
     * time label alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built while the activity is constructed, so it posts to the UI thread's looper; lookup
     * callbacks go through it before they touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Index of track to play once the service is bound
    private int autoPlayTrack = -1;
    /**
     * Looked up lazily by setSeekBarToStart and cleared in onStop. While it is null, progress
     * updates change only the time label.
     */
    private SeekBar seekBar;
    /**
     * Cached by setTimeText on first use. The progress updater reposts itself on this view when
     * there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * Cached by setTrackTitle and nulled by onStop and playTrack. updateNowPlaying rewrites the
     * title only while this field is null, so nulling it forces the next refresh to show the
     * service's now-playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Protected so that CacheSyncTask, which reaches it through its activity field, can redraw the
     * rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * All three receivers register here, so they only hear broadcasts sent inside this app's
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * A new task starts each time the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is saved and restored across recreation, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The info dialog's fields. A null or empty value hides that section's heading, divider line
     * and text. All of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is fetching. It is set before showDialog(3), parceled in
     * onSaveInstanceState, and cleared when a lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI whose status page could not be used; isNewHtml skips downloading it again. It
     * is volatile so that a write from the lookup's error callback is visible to isNewHtml. It is
     * saved under the "LastBad7Html" key.
     */
    volatile String lastFetchedHtml;
    /**
     * Whether the resource arrays describe a list that the manager must expand. It picks the load
     * path in onCreate and gates the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. The first service
     * connection or list refresh that sees it plays track 0 if the player is idle, then clears it.
     */
    private boolean initialLoad;
    /**
     * Set when state is retained across a configuration change, and cleared again in the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Null before the options menu is built and when the refresh item is removed. While it is
     * null, showRefreshAction records the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a requested refresh spinner until onCreateOptionsMenu can expand the menu item; it
     * is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it becomes true when the list is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled. While
     * true, onSaveInstanceState records the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be swapped for the service's own instance when
     * the two match, so later changes made through either object are seen by both.
     */
    private Playlist playlist;
    private PendingTask trackInfoCache;
    /**
     * Both service fields come from the binder's serviceRef and stay null until connected;
     * onDestroy also nulls audioService.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Runs while playback is paused so that the time label flashes. Every path that stops the
     * blink also forces the label back to VISIBLE, so it is not left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself one second later only while the service reports playing, so the loop ends by
     * itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none. The bar is still given -1,
                    // which ProgressBar clamps to 0, and the label shows 0:00.
                    int startTime = audioService.getPosition();
                    if (startTime != -1) {
                        seekBar.setProgress(startTime);
                        String currentTimeStr = formatPosition(startTime);
                        setTimeText(currentTimeStr);
                    }
                    else {
                        seekBar.setProgress(startTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the repost goes through that bar; without one it goes
                        // through the time label. Either way it runs on the UI thread.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    isTimeDisplayEnabled();
                    int startTime = audioService.getPosition();
                    if (startTime != -1) {
                        String currentTimeStr = formatPosition(startTime);
                        setTimeText(currentTimeStr);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connects the service to this screen's list, then may start the first track. Runs on the UI
     * thread after bindService succeeds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // The binder exposes the service through serviceRef. The later null checks on
            // audioService cover a get() that returns null.
            audioService = (AudioService) playerBinder.serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            updateNowPlaying();

            // On reconnect to a player that is paused on this list, the blink restarts so the
            // paused state is visible again.
            if (audioService != null && isCurrentPlaylistActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Adopt the service's playlist if it is the same list
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When both lists match, the screen adopts the service's instance, so the
                        // current index and state come from the player.
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            // isExpandingUnused returns false, so autoplay is switched off in the
                            // player here.
                            audioService.setAutoPlay(isExpandingUnused());
                            isExpandingUnused();

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Send the playlist prepared when the Activity was created to the service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isExpandingUnused());
                    }
                    isExpandingUnused();

                    // Auto play new track if requested
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist());
                    // An explicit AutoPlayTrack extra takes priority over the initial-load
                    // default. Both flags are cleared whether or not play starts, so auto play is
                    // tried once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        initialLoad = false;
                    }
                    else if (initialLoad) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset. audioService keeps its reference, and serviceBindRequested
            // stays true, so onStart does not bind again until onStop clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceRef.get();
            cacheBound = true;

            // Both file names are set on the cache service before CacheSyncTask is started.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Shoutcastradio_1581863147_cfbec9b82b_cache.dat");
            // A fresh task is created for every connection. It receives the activity through its
            // field rather than a constructor, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Shoutcastradio_1581863147_cfbec9b82b.this;
            cacheSyncTask.execute();
            isExpandingUnused();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoCache = null;
            isExpandingUnused();
        }
    };

    /**
     * True when the player is bound and this screen's list matches the one it holds. The player
     * broadcasts, updateNowPlaying and the prev and next buttons all depend on this test.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title;
                    // The title section is the only one that is always shown; a null or empty
                    // title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }

                // Each optional section follows one pattern: the heading, divider line and text
                // are shown together with the value, or all set to GONE when the value is null or
                // empty.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View textView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                textView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                textView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                textView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out;
                        // ScrollView.scrollTo clamps to the content height, and scrolling earlier
                        // would clamp to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == 3) {
            // Copied to a final local so the async callbacks keep the item after pendingItem is
            // cleared.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query ShoutcastInfoTask for server status. Other items are read for
                // artist, album and year.
                if (item.type.isLiveStream()) {
                    final String html = item.uri;
                    // A URI equal to lastFetchedHtml already failed as a status page. The dialog
                    // then opens at once with an empty result and does not download again.
                    if (isNewHtml(html)) {
                        pendingItem = item;

                        final ShoutcastInfoTask.DownloadListener resolvedListener = new ShoutcastInfoTask.DownloadListener() {
                            // showTrackInfoDialog does its dialog work through the handler, so
                            // this callback only passes the result on.
                            public void onTrackResolved(ResolvedTrack resolvedTrack) {
                                showTrackInfoDialog(item, resolvedTrack);
                            }

                            public void onError(String html, int status) {
                                // An unreadable page or one that is no Shoutcast status page is
                                // kept in lastFetchedHtml, so isNewHtml skips it next time.
                                if (status == ShoutcastInfoTask.STATUS_NOT_SHOUTCAST || status == ShoutcastInfoTask.STATUS_UNREADABLE) {
                                    lastFetchedHtml = html;
                                }
                            }
                        };

                        // Kept in trackInfoTask so that cancelling the progress dialog, or
                        // destroying the activity, can cancel it.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(resolvedListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(html);
                    }
                    else {
                        showTrackInfoDialog(item, ResolvedTrack.empty());
                    }
                }
                else {
                    pendingItem = item;

                    final InfoCallback resolvedListener = new InfoCallback() {
                        public void onInfoLoaded(TrackMetadata metadata) {
                            if (metadata != null) {
                                // These lookups give no title, so null is passed and onResolved
                                // falls back to the item title. A null result becomes empty
                                // strings, which hide those sections.
                                onResolved(null, metadata.artist, metadata.album, metadata.year);
                            } else {
                                onResolved(null, "", "", "");
                            }
                        }

                        public void onResolved(final String title, final String artist,
                                               final String album, final String year) {
                            // Clearing these first marks the lookup as finished, so a later cancel
                            // of dialog 3 finds no task and does nothing.
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        // removeDialog discards the managed progress dialog
                                        // completely, so the next request creates a new one.
                                        removeDialog(3);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        // Items other than streams have no server status, so that
                                        // section is emptied and therefore hidden.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Bundled assets are opened as file descriptors under the playlist folder;
                    // every other URI goes to RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(resolvedListener);
                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3". A null
                            // or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfoDialog(item, ResolvedTrack.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        String url = item.uri;
                        RemoteInfoTask remoteTask = new RemoteInfoTask(resolvedListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Shoutcastradio_1581863147_cfbec9b82b.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one that failed. A null URI gives false,
     * so the dialog opens with an empty result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastFetchedHtml);
    }

    /**
     * Raw AsyncTask whose result is a Boolean saying whether any cache state changed.
     * doInBackground walks the playlist off the UI thread and reconciles each downloaded item's
     * flags with the files on disk. onPostExecute redraws the list only when something changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and both
         * services through this field.
         */
        Shoutcastradio_1581863147_cfbec9b82b activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run. When caching is off, hasFile stays false, so every cached
                // item loses its flag and every DOWNLOADED item is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean downloadWithService = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The player's current item is used only when the player holds this screen's
                    // list.
                    boolean currentPlaylistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack;

                    if (currentPlaylistIsPlaying) {
                        currentTrack = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // Cancellation is checked once per item, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameItem(currentTrack);

                            // Only items that the cache index reports as downloaded are
                            // reconciled.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                // An item flagged as cached whose file no longer exists, or with
                                // caching off, loses its flag.
                                if (cacheItem.cached) {
                                    boolean hasFile = false;

                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            // The index keeps a bare file name, and the service
                                            // turns it into the absolute path that is checked on
                                            // disk.
                                            String absolutePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(absolutePath).exists();
                                        }
                                    }

                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;

                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String absolutePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(absolutePath).exists();
                                        }
                                    }

                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto-download on, a QUEUED item's download is restarted,
                                // except for live streams and items that are not downloadable.
                                if (downloadWithService && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    // Restart a queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.CacheState.PLAYING ||
                                        cacheStatus == CacheItem.CacheState.STREAMING) {

                                    if (!currentPlaylistIsPlaying || !current) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }

                            // The current item then gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped player leaves the state
                            // set above.
                            if (currentPlaylistIsPlaying && current) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService cacheService = activity.audioCacheService;
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;

                                    cacheService.setItemStatus(uri, cacheState);
                                    refreshList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound player the same file checks run, but no playing states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean hasFile = false;

                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String absolutePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(absolutePath).exists();
                                        }
                                    }

                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = false;

                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String absolutePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(absolutePath).exists();
                                        }
                                    }

                                    if (hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Boxed to Boolean, and onPostExecute casts it back.
            return refreshList;
        }

        @Override
        protected final void onPostExecute(Object refreshList) {
            // A cancelled run skips the redraw even if it found changes.
            if (!isCancelled() && (Boolean) refreshList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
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
     * Handles the manager's replies. A loaded list replaces the screen's playlist and is saved
     * back. A missing list triggers an expand. An expanded list replaces the playlist and stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the player should follow the new list only
                // if it has no list, or if it holds the list being replaced.
                boolean replacingActivePlaylist = audioService != null &&
                                                 (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().matches(playlist));

                // Repeat and shuffle modes come from the saved preferences, not from the loaded
                // list, so the user's current choices win.
                Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                // The manager hands its result over through a static holder rather than the
                // intent.
                Playlist newPlaylist = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Runs before the adapter refresh, so the new list already carries the
                    // player's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the loaded list straight back under the same file name, through
                    // setLoadedPlaylist and a SAVE request.
                    savePlaylistToFile();

                    if (replacingActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingSupported();
                    isTimeDisplayEnabled();
                    updateNowPlaying();

                    // If the reloaded list belongs to a paused player, the blink starts again.
                    if (audioService != null && isCurrentPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    isExpandingUnused();
                }
            }
            else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist, so build and expand a new one
                expandPlaylist();
            }
            else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean replacingActivePlaylist = audioService != null &&
                                                 (audioService.getPlaylist() == null ||
                                                  audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (replacingActivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isExpandingUnused();
                }

                // The spinner is stopped whether or not a playlist was delivered.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws for an
                // unknown name. Only ERROR_EXPANDING acts, by stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
            isExpandingUnused();
        }
    }

    /**
     * Mirrors the player's broadcasts into the controls. Every action is ignored while the player
     * holds another list, so playback from another list does not change this screen's buttons or
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so the service has to send the
                // exact name of a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    // Preparing shows the pause button, resets the bar and label to zero and ends
                    // any blink.
                    case Preparing:
                        if (audioService != null) {
                            String currentTrack = audioService.getNowPlayingText();
                            setTrackTitle(currentTrack);
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the title is blanked only when it holds track text; a no_track
                    // message is left in place.
                    case Stopped:
                        setSeekBarToStart();
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time through updateNowPlaying, which also
                    // starts the one-second updater.
                    case Playing:
                        isCachingSupported();
                        isTimeDisplayEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused starts the blink. The updater stops by itself because isPlaying is
                    // now false.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position arrives as an int extra, defaulting to 0, and is formatted with
                    // TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentPosStr = formatPosition(seekPosition);
                    setTimeText(currentPosStr);
                }
                else {
                    isTimeDisplayEnabled();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    String currentPosStr = formatPosition(seekPosition);
                    setTimeText(currentPosStr);
                }
            }
            else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String currentTrack = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Text that arrives while the player is
                // stopped is blanked, unless the title is null or currently shows no_track.
                if (currentTrack == null || currentTrack.length() == 0) {
                    currentTrack = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        currentTrack = "";
                    }
                }
                setTrackTitle(currentTrack);
            }
            else if (!"com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Context menu actions. The group id picks the action, and the item id is the track index
     * taken from onCreateItemContextMenu. An id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupType = item.getGroupId();
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupType) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // From Android 6 on, writing system settings needs a separate user grant.
                    // Without it, the group and track are stored so that onActivityResult can
                    // resume the action.
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermissionCheck(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent i = null;

                    if (playlist != null) {
                        AudioItem serviceItem = playlist.getItem(trackIndex);
                        if (serviceItem != null) {
                            // The share text comes from the row's own item, not from whatever the
                            // player is playing.
                            String currentTrack = buildNowPlayingText(serviceItem);
                            if (currentTrack.length() == 0) {
                                currentTrack = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, currentTrack);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Stores the item and opens dialog 3; onPrepareDialog then starts the lookup for it.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PendingIntent for the player's PLAY action is passed to the
            // cache download with autoplay set. It carries the track index, the playlist id and a
            // second PendingIntent that reloads this playlist file.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {

                            // Each PendingIntent gets its own code from RequestCodes.next. With
                            // flags 0, a repeated code with an equal intent would return the
                            // earlier PendingIntent along with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist cacheGroup = playlist;
                            String trackTitle = selectedItem.title;

                            Intent autoPlayIntent =
                                new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);

                            autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                            if (cacheGroup != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", cacheGroup.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent =
                                    Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.createLoadIntent(this,
                                            "Shoutcastradio_1581863147_cfbec9b82b_playlist.json");

                            PendingIntent cacheIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), playlistIntent, 0);
                            autoPlayIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", cacheIntent);

                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode, autoPlayIntent, 0);

                            if (autoPlayPendingIntent != null) {
                                // With the cache service bound, the call is direct. Otherwise the
                                // same request goes out as a DOWNLOAD intent, which also starts
                                // the service if it is not running.
                                if (audioCacheService != null) {
                                    String uri = selectedItem.uri;
                                    boolean encrypt = false;
                                    boolean autoPlay = true;

                                    audioCacheService.download(uri, encrypt, autoPlay, autoPlayPendingIntent);
                                }
                                else {
                                    String uri = selectedItem.uri;
                                    boolean autoPlay = true;

                                    Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);

                                    i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", uri);
                                    i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", autoPlay);
                                    i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);

                                    startService(i);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, with autoplay off; live streams and items that are not downloadable
            // are ignored.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() &&
                            !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                String uri = selectedItem.uri;
                                audioCacheService.downloadFile(uri);
                            }
                            else {
                                String uri = selectedItem.uri;

                                Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                boolean autoPlay = false;
                                i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", uri);
                                i.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", autoPlay);

                                startService(i);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Both groups play the chosen row, and playTrack also hands this list to the player.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the chosen row is the player's current track on this list. The
            // request is sent as an intent to the service's own pause action.
            case 16:
                if (audioService != null &&
                    playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null &&
                    playlist != null) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // If the row is the current track on the player's list, playback stops and the list is
            // redrawn. With the cache service bound, the item's stored size is also reset to 0.
            case 18:
                if (audioService != null &&
                    playlist != null) {
                    boolean refresh = false;
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (sameList && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            String key = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(key, 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null) {
                        // This track is not playing, so only clear its size in the cache index
                        String key = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(key, 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(selectedItem.uri);
                        }
                        else {
                            String uri = selectedItem.uri;

                            Intent i = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            i.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", uri);

                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. The result code is not used; the grant is checked again
        // directly.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Resume the action that asked for the permission
                    if (pendingPermissionAction != -1 &&
                        pendingPermissionTrack != -1) {

                        // Resuming goes through setSoundWithPermissionCheck, which may still ask
                        // for storage access before setting the sound.
                        setSoundWithPermissionCheck(pendingPermissionAction, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionAction = -1;
                    pendingPermissionTrack = -1;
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
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play first hands this screen's list to the player, then asks it to play the list's
        // current index, so pressing play switches the player over to this list.
        if (viewId == R.id.play) {
            if (audioService != null) {
                Intent i;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Without a playlist, index 0 is requested.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
                i.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);

                startService(i);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        }
        else if (viewId == R.id.prev) {
            // When the player holds this list, prev and next go through the player. Otherwise they
            // only move the list's own current index and redraw the rows, without playing.
            if (isCurrentPlaylistActive()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other saved mode switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The cycle starts from the saved mode, so each tap moves to the next one.
            Playlist.RepeatMode currentMode = getDefaultRepeatMode();
            // Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step with its
            // own toast.
            switch (currentMode) {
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
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1581863147_cfbec9b82b_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1, which is View.NO_ID, leaves the radio_controls root with the
            // id from its own layout.
            stub.setInflatedId(-1);
            View stubbyView = stub.inflate();
            if (stubbyView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons come from the inflated controls; a button that is missing just gets no
        // listener.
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
        // A fixed size lets the RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }

        // Track-info state in the bundle means a dialog was showing or loading before recreation.
        boolean hasTrackInfoInBundle = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfoInBundle = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfoInBundle = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean createdFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to play once both the list and the player are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            createdFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification auto-plays track 0.
        initialLoad = savedInstanceState == null && !createdFromNotification;

        // Load the saved playlist or build one from the resources
        if (!Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.isLoading(this)) {
            // isLoading keeps a second load from starting while the manager is already working. In
            // that case only the flags are restored, and the spinner is shown if an expand is
            // running.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1581863147_cfbec9b82b_track_types,
                    R.array.Shoutcastradio_1581863147_cfbec9b82b_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; when track info was showing or in the bundle, 0 is sent
                // instead.
                long maxAge = !showingTrackInfo && !hasTrackInfoInBundle ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.action.LOAD",
                        null, this, Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                        "Shoutcastradio_1581863147_cfbec9b82b_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // A list that is not expandable is built at once from the four resource arrays,
                // using the saved shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1581863147_cfbec9b82b/radio_playlist_19";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_files,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_titles,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_descriptions,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getDefaultRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Recomputed only without a bundle; after recreation the saved flags are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_types,
                        R.array.Shoutcastradio_1581863147_cfbec9b82b_track_files);
            }
            if (Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the content color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(
                        this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // recording the dialog's scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Acts only while a lookup is running: the task is cancelled with
                        // interruption allowed, its state cleared and the dialog removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because expanding replaces the list and
                // refreshPlaylistView then restores it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share:
                String currentTrack = "";

                // The player's now-playing text is preferred, with the item's URL added when it is
                // shareable; without a current track, the list's current item is used. Example:
                // text "Song" and URL "u" give listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceTrack = audioService.getNowPlayingText();
                    if (serviceTrack != null && serviceTrack.length() > 0 &&
                            !serviceTrack.equals(getString(R.string.no_track))) {

                        currentTrack = getString(R.string.listening_to, serviceTrack);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isShareableUrl()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += serviceItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int logicalIndex = playlist.getCurrentIndex();
                        if (logicalIndex != -1) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            currentTrack = buildNowPlayingText(playlistItem);
                        }
                    }
                }

                // Names the app when no track gave any text.
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, currentTrack);

                startActivity(i);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionAction = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        preferredSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent =
                new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from any service reference already held; onServiceConnected
        // refreshes them again once the bind completes.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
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

        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        // Dropping the cached views makes the next update look them up again, and lets
        // updateNowPlaying rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Manager replies sent while the receiver is unregistered are not received, so the spinner
        // is collapsed here.
        hideRefreshAction();
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Constant switches: this screen reports no caching support, but shows the time and the
     * now-playing text.
     */
    private static boolean isCachingSupported() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isExpandingUnused() {
        return false;
    }

    /**
     * Reads REPEAT_MODE from the player preferences with OFF as the default; a stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * The updater, the position broadcasts and updateNowPlaying all format through TimeFormatter,
     * so their labels agree.
     */
    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Hands a newly delivered list to the player. When the player already holds a list that is the
     * screen's current list or matches the new one, the new list first takes the player's current
     * track and playback state. A player list that matches neither returns early and leaves the
     * player untouched. A player with no list gets the new one directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The player's own index is trusted only if its item there is the player's
                    // current item. Otherwise the current item is looked up in the new list, by
                    // indexOf and then by URI. Example: an item at index 3 in the old list but at
                    // index 5 in the new list gives 5.
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            serviceIndex = newPlaylist.indexOf(serviceTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            serviceIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Then it restores the saved
     * scroll position and runs the one-time auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1581863147_cfbec9b82b));
        }
        else {
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list back to last position
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    // Same test as canAutoPlay in playerConnection: play only when the player is
                    // stopped, or paused on another list.
                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }

                    initialLoad = false;
                }
            }
        }
    }

    /**
     * Publishes a list built from only the name, modes and id through setLoadedPlaylist, then asks
     * the manager to expand the resource arrays and save the result. The PLAYLIST_EXPANDED reply
     * picks up the finished list.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Shoutcastradio_1581863147_cfbec9b82b/radio_playlist_19";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getDefaultRepeatMode();
        pb.id = getClass().getName();

        Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.setLoadedPlaylist(pb.build());

        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1581863147_cfbec9b82b_track_files);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1581863147_cfbec9b82b_track_titles);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1581863147_cfbec9b82b_track_descriptions);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1581863147_cfbec9b82b_track_types);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581863147_cfbec9b82b_playlist.json");
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // Shows the refresh spinner, or marks it pending if the menu is not built yet.
        showRefreshAction();
    }

    private void savePlaylistToFile() {
        Intent i = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581863147_cfbec9b82b.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.class);
        i.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581863147_cfbec9b82b_playlist.json");
        // The list travels through the manager's static holder and is published before the SAVE
        // request is sent; the intent itself carries only the file name.
        Shoutcastradio_1581863147_cfbec9b82b_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void setTimeText(String s) {
        // The label is looked up on first use; a layout without time_current makes this a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * With -1, derives a readable content color from the toolbar theme's background; if the theme
     * attribute does not resolve, themeColor keeps its previous value. Any other value is used as
     * given. The secondary color is then derived, the three icons are tinted and the two labels
     * recolored.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            // Derive a readable content color from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
                newColor = ThemeUtils.getForegroundColor(toolbarBackgroundColor);
                themeColor = newColor;
            }
        }
        else {
            themeColor = newColor;
        }

        themeSecondaryColor = themeColor;

        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarTheme);
            themeSecondaryColor = ThemeUtils.getAccentColor(toolbarBackgroundColor, themeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            // SRC_IN keeps each icon's shape and fills it with the given color.
            playImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581863147_cfbec9b82b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_LABEL;
    }

    private static String getAnalyticsEventName() {
        return SCREEN_LABEL.toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int contentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void showRefreshAction() {
        // Expanding the action view shows the refresh progress. While the menu item is missing,
        // the request is only recorded.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Start the progress once the menu item exists
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        // Also clears any pending start, so a menu built later does not show the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the title, time label and buttons from the player, but only when it holds this
     * list. While playing it schedules the one-second updater. The title is rewritten only while
     * trackTitleView is null.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String newText = audioService.getNowPlayingText();
                    setTrackTitle(newText);
                }

                int startTime = audioService.getPosition();
                String currentTimeStr;

                if (startTime != -1) {
                    currentTimeStr = TimeFormatter.format(startTime);
                }
                else {
                    currentTimeStr = "0:00";
                }

                setTimeText(currentTimeStr);

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the list's current index, then asks the player to play it. Nothing is sent unless the
     * adapter has an item at that index and the service reference is set. If the player is not
     * bound, binding again with the same intent refreshes the screen through onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a null check, so this needs onCreate to have run first.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                Intent i;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                i.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", trackIndex);

                startService(i);

                // Nulling the title view makes updateNowPlaying rewrite the title for the new
                // track.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when requested and this list is the
     * player's. Example: a player playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = showPauseButton && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setSeekBarToStart() {
        // Looks the seek bar up if it was dropped in onStop, then resets both the bar and the
        // label to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Applies the mode to the screen's list and to the player's list. It then stores the mode's
     * name under PLAYLIST_MODE, the key getShuffleMode reads; commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        final Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor ed = playerPrefs.edit();
            if (ed != null) {
                String SHUFFLE_MODE = "PLAYLIST_MODE";
                ed.putString(SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTrackTitle(String s) {
        // The text is stored in statusText even when the view is missing, so it is still saved and
        // restored.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Unlike setShuffleMode, this passes the mode to the player through its setRepeatMode call,
     * then stores the name under REPEAT_MODE for getDefaultRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor ed = playerPrefs.edit();
            if (ed != null) {
                String REPEAT_MODE = "REPEAT_MODE";
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // The item id carries the track index
            AudioItem playlistItem = playlist.getItem(position);
            if (playlistItem != null) {
                String trackName = playlistItem.title;
                menu.setHeaderTitle(trackName);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if (ringtoneMenuEnabled &&
                    isPhoneDevice()) {

                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Phone type NONE means the device has no telephony, so setRingtone refuses the ringtone type.
     * A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            // Assume a phone when telephony is unavailable
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * One listener serves both OK and Cancel, so it tells them apart by the button argument. Back
     * and touches outside the dialog go to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * setRingtone refuses to work unless external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Before Android 6 (API 23) the manifest grant is enough, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Formats an item as its title, followed by the non-empty album, artist and year in
     * parentheses, plus the URI when shareable, all wrapped in listening_to. Example: title
     * "Jazz", artist "Ann", year "1999" and no album give "Jazz (Ann, 1999)". Without a title only
     * the URI is used. A null item still yields listening_to with empty text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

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
                    trackText = title + " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                else {
                    trackText = title;
                }

                if (item.isShareableUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        String cheaptext = getString(R.string.listening_to, trackText);

        return cheaptext;
    }

    /**
     * Turns a status-page result into the info dialog's fields and shows dialog 2 from the
     * handler. An empty result shows only the item's title and description.
     */
    private void showTrackInfoDialog(final AudioItem item, final ResolvedTrack playlistItem) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // ResolvedTrack.empty() is compared by reference.
                    if (playlistItem != null && playlistItem != ResolvedTrack.empty()) {
                        String newline = System.getProperty("line.separator");

                        String currentTrack;

                        // With a song title, the dialog title is the item title, a blank line,
                        // then the song. Example: "Radio One" and "Song" give three lines.
                        if (playlistItem.getSongTitle().length() > 0) {
                            currentTrack = item.title + newline + newline +
                                    playlistItem.getSongTitle();
                        }
                        else {
                            currentTrack = item.title;
                        }
                        trackInfoTitle = currentTrack;

                        // A status of 0 means offline. Any other value means online.
                        String details = getString(playlistItem.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                        playlistItem.currentListeners,
                                        playlistItem.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners,
                                        playlistItem.peakListeners)
                                + newline +
                                getString(R.string.metadata_max_listeners,
                                        playlistItem.maxListeners)
                                + newline +
                                getString(R.string.metadata_bitrate,
                                        playlistItem.bitrate);
                        // The details block lists status, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        trackInfoShoutcast = details;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Remembers the action and track, then offers the system write-settings screen for this
     * package under request code 50, which onActivityResult handles. Cancel, any other button and
     * dismissing the dialog all clear the pending fields.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionAction = ringtoneType;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionAction = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, a rationale dialog or a
     * direct request follows, with the sound group as request code so onRequestPermissionsResult
     * knows which sound to set. With it, the sound is set at once and the pending fields cleared.
     */
    private void setSoundWithPermissionCheck(int ringtoneType, int trackIndex) {

        pendingPermissionAction = ringtoneType;
        pendingPermissionTrack = trackIndex;

        int storagePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int selectedTrack) {
                                switch (selectedTrack) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionAction = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1581863147_cfbec9b82b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionAction = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                // The result is handled in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionAction = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks storage, playlist, index and item type before sending the item, its folder and the
     * type to SetRingtoneService; each failure shows its own toast. Live streams are refused, and
     * so is the ringtone type on devices without telephony.
     */
    private void setRingtone(int trackIndex, int type) {
        boolean hasStorage = isExternalStorageMounted();
        if (hasStorage) {
            AudioItem playlistItem;
            if (playlist != null) {
                playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        int length = Toast.LENGTH_LONG;
                        CharSequence toastText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));

                        Toast.makeText(this, toastText, length).show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        int length = Toast.LENGTH_LONG;
                        CharSequence toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastText, length).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(ringtoneIntent);
                    }
                }
                else {
                    int length = Toast.LENGTH_LONG;
                    CharSequence toastText = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastText, length).show();
                }
            }
            else {
                int length = Toast.LENGTH_LONG;
                CharSequence toastText = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastText, length).show();
            }
        }
        else {
            int length = Toast.LENGTH_LONG;
            CharSequence toastText =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type));

            Toast.makeText(this, toastText, length).show();
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; each call opens it again
        // by name.
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved mode. The fallback branch never runs because mode is never null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a
        // ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPlayerPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences from getPreferences, not the player file; on first
        // run it scrolls to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int ix = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(ix);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, saving 0 when no row is fully visible, together with
        // the list's playback state name and current index.
        if (layoutManager == null) {
            return;
        }

        int ix = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (ix == -1) {
            ix = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putInt("listIndex", ix);

                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }
}
