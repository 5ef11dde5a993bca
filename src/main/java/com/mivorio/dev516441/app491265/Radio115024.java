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

/**
 * The activity is its own click listener and its own adapter item and context-menu listener, so
 * refreshList can hand this to PlaylistAdapter for each of those roles.
 */
public class Radio115024
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    // Context menu groups, also used as permission request codes
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * SHARE is only a menu group; unlike the three values above it is never passed to
     * requestStoragePermission or used as a permission request code.
     */
    private static final int SHARE = 4;

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Written only by onToolbarSwatchReady, and only when the swatch colour is not -1; it is then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Holds the text last passed to setTrackTitle. It is saved as "StatusText" so a recreated
     * activity can show the same title, and the Stopped handling compares it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Null until audioServiceConnection connects, and set back to null in onDestroy; every use in
     * this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True only between the cache connection's onServiceConnected and either its disconnect or
     * onStop's unbind, so onStart binds the cache service only when this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A fresh task is created on each cache connection, and onStop cancels it so it does not keep
     * walking the playlist after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for id 2 and then refilled by onPrepareDialog each time the
     * track info dialog is shown; onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is reset to 0 whenever new info is shown,
     * and otherwise restored from the bundle so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details dialog 3 is fetching. It is saved as "GettingTrackInfo", and a
     * non-null value after recreation makes onCreate treat track info as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, if any; cancelling the progress dialog or destroying the activity
     * cancels it, and each completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose Shoutcast lookup reported an error. volatile makes a write
     * from a task callback visible to later reads on other threads, such as isNewHtml on the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onStop saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; the first point where
     * both playlist and service are present uses it to start track 0, then clears it.
     */
    private boolean initialLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh action, and left null when that action is
     * removed, so the refresh animation methods test it before touching the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was asked for before the menu existed, so
     * onCreateOptionsMenu can start it once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh action; set for expandable playlists and
     * carried through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers clear it,
     * and onSaveInstanceState uses it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. Load and expand broadcasts replace it, and the service
     * connection may swap it for the service's own matching instance so both share one current
     * index.
     */
    private Playlist playlist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it to AppInfo.getAppName for their fallback text.
     */
    int appTitleRes = -1;
    /**
     * -1 means no ringtone request is waiting. Otherwise it holds the RINGTONE, NOTIFICATION or
     * ALARM group while permission dialogs and screens are open, and is reset to -1 on every way
     * out of them.
     */
    private int pendingType = -1;
    /**
     * Playlist position that goes with pendingType; both are set together and cleared together.
     */
    private int pendingTrack = -1;
    /**
     * The initial STREAM value is replaced in onStart by the value from
     * PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first call to showToast and then reused for every later message.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Set by the audio connection callback and cleared on disconnect or in onStop; playTrack binds
     * afresh when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind that has been requested but not yet answered, so onStart does not issue a
     * second bind in the meantime; onStop clears it along with serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility to apply on the next blink tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed along with the activity on the main thread, so runnables posted from info-task
     * callbacks run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by either refreshList or the service connection, whichever runs first with both a
     * playlist and a service present.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects this screen to AudioService, reconciles the two playlists and, on a fresh launch,
     * may start the first track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; the result is still checked for null
            // below before the playlist work uses it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Call result is ignored; the method only returns a constant.
            isTimeDisplayEnabled();
            updateNowPlaying();
            // A service already paused on this playlist makes the time display blink straight
            // away, the same as a Paused broadcast would.
            if (audioService != null && isPlaybackCurrent() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            // Both the local playlist and the service are needed; if the playlist is not ready
            // yet, refreshList makes the same start decision once it is.
            if (playlist != null && audioService != null)
            {
                Playlist curPlaylist = audioService.getPlaylist();
                if (curPlaylist != null && curPlaylist.size() != 0)
                {
                    // When the service already plays a matching list, this screen adopts the
                    // service's instance, so current index and playback state are read from one
                    // shared object and the adapter shows it.
                    if (playlist.matches(curPlaylist))
                    {
                        playlist = curPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pAdapter != null)
                            pAdapter.setPlaylist(curPlaylist);
                    }
                } else
                {
                    // A service with no playlist, or an empty one, is handed this screen's list
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();
                // An explicit autoplay request wins over the initial-load rule. Both are cleared
                // here, so refreshList will not start a track a second time.
                if (autoPlayTrack >= 0)
                {
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on some other playlist. Example: paused on this same list
                    // leaves the pause alone; paused on a different list starts autoPlayTrack.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                    return;
                }
                // Same rule as above, starting at index 0 instead of a requested track.
                if (initialLoad)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))
                        playTrack(0);
                    initialLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks only audioService can still call it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Once bound, the cache service is pointed at its working data file and asked to
            // preload this screen's own cache file before the sync task starts reading its items.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio115024_cache.dat");
            isAudioCacheEnabled();
            // A new AsyncTask is needed on each connection because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Ends the cache session's task state together with the lost binding.
            pendingTask = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                int visibility = View.INVISIBLE;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text from the service's position, and posts itself again one
     * second later only while the service is still playing, so the loop stops by itself on pause
     * or stop.
     */
    private Runnable timeUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the text then falls back to
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // When the seek bar exists the repeat is posted on it and the method returns,
                    // so the time-only branch below is not reached.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(timeUpdater, 1000L);
                    return;
                }
                isTimeDisplayEnabled();
                // Without a seek bar only the time text is updated, and the repeat is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                } else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the share text for one item: title with whichever of album, artist and year are
     * non-empty in parentheses, then the uri if the item is shareable, all wrapped in the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)".
     */
    private String nowPlayingText(AudioItem audioitem)
    {
        String text = "";
        if (audioitem != null)
        {
            String title = audioitem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists; a bare title stays
                // unchanged.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String titleWithInfo = title + " (";
                    // The first detail present is added without a comma and each later one is
                    // preceded by ", ", so album "A" with year "2001" gives "(A, 2001)".
                    if (hasAlbum)
                    {
                        titleWithInfo = titleWithInfo + album;
                        if (hasArtist)
                            titleWithInfo = titleWithInfo + ", " + artist;
                        if (hasYear)
                            titleWithInfo = titleWithInfo + ", " + year;
                    } else
                    if (hasArtist)
                    {
                        titleWithInfo = titleWithInfo + artist;
                        if (hasYear)
                            titleWithInfo = titleWithInfo + ", " + year;
                    } else
                    if (hasYear)
                        titleWithInfo = titleWithInfo + year;
                    title = titleWithInfo + ")";
                }
                // A shareable item gets its uri after a space, for example "Song (Band) http-uri";
                // otherwise the title alone is used.
                if (audioitem.isShareableUrl())
                    text = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                else
                    text = title;
            } else
            {
                // With no title, the uri itself becomes the text; an item with neither leaves text
                // empty, which the format string still wraps.
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioitem.uri;
            }
        }
        // The listening_to string wraps every result, including an empty one, so the returned text
        // is not empty even for a null item.
        return getString(R.string.listening_to, text);
    }

    /**
     * Last step before a ringtone is set: with storage write access already granted it calls
     * setAsRingtone at once; otherwise it shows a rationale or asks the system, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;
        // If not granted, the pending type and track are kept, so the permission result callback
        // or the dialog can finish the request later.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // The system reports that an explanation should be shown first, so a confirm dialog
            // asks before the system request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                        // Any button but the positive one, or cancelling the dialog, drops the
                        // pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrack = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The stored pendingType doubles as the request code, so
                            // onRequestPermissionsResult can tell ringtone, notification and alarm
                            // requests apart.
                            ActivityCompat.requestPermissions(Radio115024.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingType);
                            return;

                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt opens straight away with the group
            // value as its request code.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, type);
            return;
        }
        // Permission already granted: the group value is mapped to the matching RingtoneManager
        // type and applied now.
        switch (type)
        {
        case RINGTONE:
            setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
            break;
        case NOTIFICATION:
            setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case ALARM:
            // The ALARM group value differs from TYPE_ALARM, so the group is not passed on as is.
            setAsRingtone(track, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // The request is complete, so the pending pair is cleared and a later result callback
        // cannot act on it again.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Finishes a live-stream info fetch. The dialog work is posted to the handler because the task
     * callback may arrive off the UI thread; the progress dialog is removed and the info dialog is
     * shown in its place.
     */
    private void showTrackInfo(final AudioItem audioItem, final ResolvedTrack metadata)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Result is ignored; the call has no effect on state.
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the trackInfo fields for a live stream. Only real metadata adds a song line and a
     * Shoutcast status block; artist, album and year are emptied so onPrepareDialog hides those
     * rows.
     */
    private void fillTrackInfo(AudioItem audioItem, ResolvedTrack metadata)
    {
        String shoutcastInfo;
        // The empty ResolvedTrack is compared by identity, so only that exact instance, or null,
        // counts as no metadata.
        if (metadata != null && metadata != ResolvedTrack.empty())
        {
            String separator = System.getProperty("line.separator");
            // A song title is placed under the item title after one blank line. Example: "Station"
            // and "Tune" give "Station", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
            else
                trackInfoTitle = audioItem.title;
            // A non-zero status shows as online; then current and unique listeners, peak, maximum
            // and bitrate each go on their own line.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, stores it under
     * "PLAYLIST_MODE" so getShuffleMode reads it back, and shows the message only when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist nowPlaying;
        if (audioService != null)
            nowPlaying = audioService.getPlaylist();
        else
            nowPlaying = null;
        if (nowPlaying != null)
        {
            nowPlaying.shuffleMode = mode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call straight after sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setShuffleMode: the service is told through setRepeatMode, the local list's
     * field is set, the mode is saved under "REPEAT_MODE", and an optional toast follows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences sp = getPrefs();
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One listener serves both buttons, and the switch inside it tells the positive button from
     * the negative one; back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when on is true and this screen's playlist is the service's;
     * otherwise play is shown. Example: the service playing another list leaves the play button
     * visible here.
     */
    private void updateControls(boolean on)
    {
        boolean possible = on && isPlaybackCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (possible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (possible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    /**
     * The cache service maps a cached file name to its full path; an unbound service, a null name
     * or an empty name all count as missing.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A uri is new unless it equals the last one whose Shoutcast lookup failed. Example: after a
     * failure for uri X, X returns false and any other uri returns true; a null uri returns false.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone chain when the app may not change system settings: after
     * confirmation the system write-settings screen opens, and onActivityResult resumes with the
     * storage step.
     */
    private void requestSettingsPermission(int type, int track)
    {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrack = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: data uri tells the system screen which app's
                            // write-settings switch to show.
                            intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                            // 50 is the request code that onActivityResult checks to resume the
                            // ringtone request.
                            startActivityForResult(intent, 50);
                            return;

                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist curPlaylist = audioService.getPlaylist();
            if (curPlaylist != null)
            {
                Playlist.ensureInitialized();
                // If the service still holds the very object this screen held before the reload,
                // the index mapping is skipped and only the state is copied.
                if (!curPlaylist.isIdentical((Object) playlist))
                {
                    // A service playing a different list keeps it; the early return also skips
                    // setPlaylist below.
                    if (!curPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int curTrack = curPlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service is
                    // actually playing; otherwise the item is searched for in the new list, first
                    // as an item and then by uri.
                    if (curTrack == -1 || !AudioItem.areSame(curPlaylist.getItem(curTrack), audioService.getCurrentItem()))
                    {
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null)
                        {
                            curTrack = newPlaylist.indexOf(curItem);
                            if (curTrack == -1)
                                curTrack = newPlaylist.indexOfUri(curItem.uri);
                        } else
                        {
                            curTrack = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index as it is.
                    if (newPlaylist.isValidIndex(curTrack))
                        newPlaylist.setCurrentIndex(curTrack);
                }
                // Copies the service's playback state, so the adapter can show the right state for
                // the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which then receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; a single Toast instance is reused and updated for each
     * message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    /**
     * Sets the text colour of the controls. -1 means derive it from the toolbar theme's
     * foreground; if no toolbar theme resolves either, textColor keeps its previous value.
     */
    private void applyTheme(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemeStyle(this, theme));
                textColor = color;
            }
        } else
        {
            textColor = color;
        }
        // The accent starts equal to the text colour and is replaced only when a toolbar theme
        // resolves.
        accentColor = textColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemeStyle(this, theme), textColor);
        }

        // The icons are tinted with SRC_IN, so each keeps its shape and takes the text colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream, and that a ringtone is not asked for on a
     * device without telephony; only then is SetRingtoneService started.
     */
    private void setAsRingtone(int track, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(track))
                    audioitem = playlist.getItem(track);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        // type here is a RingtoneManager type, the only kind typeLabel accepts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is blocked on devices without a phone radio.
                    // Notification and alarm sounds are still allowed.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService as extras; its outcome comes back as the broadcasts
                    // registered for SetRingtoneReceiver in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily and cached; onStop does not reset this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Starts a track through the service: the index is set on the local list and, when the adapter
     * has an item there and a service is present, the list is handed over with autoplay off and a
     * play intent carries the index.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is set in onCreate, before any path that reaches here.
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        if ((pa != null ? pa.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying fetch the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;
            // Not yet bound: the play intent is reused for binding, and the connection callback
            // calls updateNowPlaying once it arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Storing the text in statusText keeps it for the saved state and for the comparisons with the
     * no_track string.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    /**
     * Reads the saved repeat mode, "OFF" by default; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    private Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
    }

    /**
     * Maps a RingtoneManager type to its label string; callers must pass a RingtoneManager type,
     * not a menu group.
     */
    private String typeLabel(int type)
    {
        int resId;
        // Only the three RingtoneManager types are valid. Passing the ALARM group value directly
        // throws.
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName()
    {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the playlist manager with an empty playlist carrying this screen's name, id and saved
     * modes, then asks the manager service to expand it from the four resource arrays and save the
     * result; PLAYLIST_EXPANDED or ERROR later stops the spinner started here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio115024_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Radio115024/radio_playlist_3";
        playlistbuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getDefaultRepeatMode();
        // The same id as the resource-built playlist in onCreate, so both paths label the list the
        // same way.
        playlistbuilder.id = getClass().getName();
        Radio115024_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", R.array.Radio115024_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio115024_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio115024_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio115024_track_types);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115024_playlist.json");
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter on first use, restores the
     * saved scroll position, and then makes the same start decision as the service connection.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio115024));
        } else
        {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
                pa.setPlaylist(playlist);
        }
        restoreListScroll();
        // Runs only with both a playlist and a service; if either is missing, the service
        // connection or the next load repeats this step later.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                // Stopped, or paused on another list, starts the requested track; paused on this
                // list leaves it alone.
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // Neither an autoplay request nor a fresh launch: nothing is started and
                // initialLoad stays as it is.
                if (!initialLoad)
                {
                    return;
                }
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis)
                    playTrack(0);
            }
            // Cleared after whichever decision ran, so a later refresh does not start playback
            // again.
            initialLoad = false;
        }
    }

    /**
     * A named preferences file holds the repeat and shuffle modes; the list scroll position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the saved shuffle mode, "SEQUENTIAL" by default; Enum.valueOf throws
     * IllegalArgumentException on a name that matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (shufflemode == null)
        {
            if (playlist != null)
            {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shufflemode = audioService.getShuffleMode();
            } else
            {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Scrolls to the position saved by saveListScroll, or to the top when none was saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null)
        {
            int position = sp.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the playlist's playback state and current
     * index; when no row is fully visible, -1 becomes 0.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit is synchronous, so restoreListScroll right after a refresh reads the
                    // new value.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time visible after stopping, since the timer may have left it hidden mid-cycle.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the bound service holds a playlist matching this screen's; broadcast handling
     * and the controls depend on it.
     */
    private boolean isPlaybackCurrent()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        } else
        {
            return true;
        }
    }

    /**
     * The seek bar is looked up lazily because onStop clears the cached reference.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted here.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view as a spinner. If the menu is not built yet, the flag stays
     * set and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = true;
        if (refreshItem != null)
        {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not start a spinner
     * for a finished refresh.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Updates the title, time and buttons only when the service plays this list. The title is
     * fetched only when the cached view is null, which is the case after playTrack or onStop, and
     * the timer is started when playing.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlaybackCurrent())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 from the service means no position, shown as "0:00".
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
            } else
            {
                setTimeText("0:00");
            }
            // Passes the service's playing flag, so a paused service shows the play button.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot; the service then
     * writes it to the JSON file named in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.SAVE", null, this, Radio115024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115024_playlist.json");
        Radio115024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions from the adapter are ignored; any other position starts that track.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back; a null item still gets the actions but no track info
     * entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu aContextMenu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem audioitem = playlist.getItem(pos);
            if (audioitem != null)
            {
                aContextMenu.setHeaderTitle(audioitem.title);
                // Group 6 is the track info entry, handled apart from the others in
                // onContextItemSelected.
                aContextMenu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else
            {
                aContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setAsRingtone.
            if (showRingtoneMenu && hasTelephony())
                aContextMenu.add(RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                aContextMenu.add(NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                aContextMenu.add(ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                aContextMenu.add(SHARE, pos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio115024_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen. resultCode is not consulted; permission is
     * checked again, and only a granted state with a pending pair moves on to the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play hands the local list to the service and plays its current index, or 0
                // without a playlist, with player type 3.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev)
            {
                // When the service plays this list it moves the track itself; otherwise only the
                // local current index moves and the list is redrawn to show it.
                if (isPlaybackCurrent())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next)
            {
                if (isPlaybackCurrent())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle)
            {
                // The toggle reads the saved mode, not the playlist's field, so it follows what
                // setShuffleMode last stored.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each
                // step with its own toast.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode)
                {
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
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; an id of -1 goes to the
     * superclass, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int index = menuitem.getItemId();
        if (index != -1)
        {
            int group = menuitem.getGroupId();
            // Group 6, track info, is handled in the else branch below; every other group goes
            // through the switch.
            if (group != 6)
            {
                switch (group)
                {
                case RINGTONE:
                    if (showRingtoneMenu)
                    {
                        // Ringtone chain order: settings write access first, then storage
                        // permission; each step passes the group and position on.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(RINGTONE, index);
                        } else
                        {
                            requestSettingsPermission(RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION:
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(NOTIFICATION, index);
                        } else
                        {
                            requestSettingsPermission(NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM:
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(ALARM, index);
                        } else
                        {
                            requestSettingsPermission(ALARM, index);
                        }
                    }
                    break;
                case SHARE:
                    if (showShareMenu)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioitem = playlist.getItem(index);
                            if (audioitem != null)
                            {
                                String listeningText = nowPlayingText(audioitem);
                                // nowPlayingText always wraps its result in the listening_to
                                // string, so listeningText is not normally empty and the app-title fallback
                                // rarely applies.
                                String shareText = listeningText.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes)) : listeningText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Group 11 downloads a non-live item and plays it when done: the download gets a
                // play intent wrapped in a PendingIntent, and the play intent carries a second
                // PendingIntent for reloading the playlist file.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                        {
                            // A new request code from RequestCodes.next keeps this PendingIntent
                            // from matching an earlier one, so its extras are not those of a
                            // previous download.
                            int cacheId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioitem.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Radio115024_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", title);
                            Intent loadIntent = Radio115024_PlaylistManager.createLoadIntent(this, "Radio115024_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, cacheId, playIntent, 0);
                            if (pendingintent != null)
                            {
                                // A bound cache service is called directly; otherwise the download
                                // request goes out as a service intent with the same uri and
                                // play-after-download intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioitem.uri, false, true, pendingintent);
                                } else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioitem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", pendingintent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Group 12 downloads without playing afterwards, using the bound service or a
                // DOWNLOAD intent with autoplay off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else
                            {
                                audioCacheService.downloadFile(audioitem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if (audioitem != null)
                            audioCacheService.cancelDownload(audioitem.uri);
                    }
                    break;

                // Both groups simply start the chosen track, as a row tap does.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause is sent only if the chosen row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Same guard as pause, sending the stop action instead.
                case 17:
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Stops the chosen track if it is playing, and resets its cached size to 0 when
                // the cache service is bound; the list is redrawn only if one of those happened.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        } else
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deletes the cached file, directly through a bound cache service or otherwise
                // with a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(index);
                        if (audioitem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", audioitem.uri);
                                startService(deleteIntent);
                            } else
                            {
                                audioCacheService.deleteFile(audioitem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
                }
            } else if (playlist != null)
            {
                // Remembers the item and opens progress dialog 3; onPrepareDialog for id 3 starts
                // the actual fetch.
                AudioItem audioitem = playlist.getItem(index);
                if (audioitem != null)
                {
                    pendingItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
    }

    /**
     * Builds the controls and list, restores saved state, then either starts a playlist load
     * through the manager or builds the playlist from resources directly; the services are bound
     * later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio115024_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            // -1 is ViewStub.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView, which lets it skip relayout of its own
        // bounds.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1)
            appTitleRes = AppInfo.getThemeId(this);
        boolean restoringTrackInfo = false;
        // These keys mirror onSaveInstanceState; a pending item marks track info as being restored
        // even if its dialog was not yet showing.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A restored title is applied right away, before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean frmNotify;
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            frmNotify = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            frmNotify = false;
        }
        // Example: a fresh start with no bundle and no fromNotification extra gives true, so track
        // 0 may start; a rotation, which brings a bundle, gives false.
        initialLoad = bundle == null && !frmNotify;
        // When the manager is not already busy, this screen decides how to get its playlist.
        if (!Radio115024_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio115024_track_types, R.array.Radio115024_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A playlist cached within the last day is reused unless track info is being restored
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 0x5265c00L : 0L;
                // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver start an expand.
                Intent loadIntent = new Intent("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.action.LOAD", null, this, Radio115024_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", "Radio115024_playlist.json");
                loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Radio115024/radio_playlist_3";
                Playlist.PlaylistBuilder filledBuilder = playlistbuilder.fromResources(this, R.array.Radio115024_track_files,
                        R.array.Radio115024_track_titles, R.array.Radio115024_track_descriptions, R.array.Radio115024_track_types);
                filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledBuilder.shuffleMode = getShuffleMode();
                filledBuilder.repeatMode = getDefaultRepeatMode();
                filledBuilder.id = getClass().getName();
                playlist = filledBuilder.build();
                refreshList();
            }
        } else
        {
            // A load is already running, for example after recreation, so none is started; the
            // flags come from the bundle when there is one and are recomputed only on a fresh
            // start.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio115024_track_types, R.array.Radio115024_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio115024_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is Context.WINDOW_SERVICE; the current rotation is stored.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 makes applyTheme derive colours from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog. Each is created once
     * and refreshed by onPrepareDialog; removeDialog(3) discards the progress dialog so a later
     * request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int button)
                {
                    // Both ways of closing the dialog clear the flag, so the dialog is not treated
                    // as open when state is saved.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            // Cancelling the progress dialog also cancels the fetch and drops the pending item, so
            // no late result opens the info dialog.
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    if (infoTask != null)
                    {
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
     * Inflates the options menu, keeps or removes the share and refresh actions by their flags,
     * and starts a deferred refresh spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The refresh item is kept so startRefreshAnimation and stopRefreshAnimation can
            // expand and collapse it.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch keeps its callback from posting dialog work for a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go to the superclass; the shuffle items update the mode but still let
     * the superclass see the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved first, so refreshList can restore it when the expanded list
        // arrives.
        case R.id.refresh:
            saveListScroll();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        // Builds share text from the service's now-playing text, unless it equals the no_track
        // string, adding the uri of a shareable current item; without a current service track the
        // local current item is used, and the app name is the last fallback.
        case R.id.share:
        {
            String listeningText = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String playingText = audioService.getNowPlayingText();
                if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, playingText);
                AudioItem curItem = audioService.getCurrentItem();
                if (curItem != null && curItem.isShareableUrl())
                {
                    if (listeningText.length() > 0)
                        listeningText = listeningText + " ";
                    listeningText = listeningText + curItem.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
                listeningText = nowPlayingText(playlist.getCurrentItem());
            String shareText = listeningText.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes)) : listeningText;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // handled short-circuits, so the superclass is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and current track are saved every time the screen leaves the
        // foreground.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * For id 2, each detail section is shown only when its text is non-empty; for id 3, the fetch
     * for pendingItem starts, choosing Shoutcast, asset or remote lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after this method returns, once the new
                        // description text is in place.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3)
        {
            // Reached each time the progress dialog is shown; the pending item picks the lookup.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose uri failed last time skips the network lookup and shows
                    // the empty track at once.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;
                        ShoutcastInfoTask.DownloadListener shoutcastCallback = new ShoutcastInfoTask.DownloadListener()
                        {
                            @Override
                            public void onTrackResolved(ResolvedTrack metadata)
                            {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onError(String html, int status)
                            {
                                // The failing path is remembered, so isNewHtml skips it on the
                                // next request until another path fails; the empty track follows.
                                lastBadHtml = audioItem.uri;
                            }
                        };
                        ShoutcastInfoTask shoutcastinfotask = new ShoutcastInfoTask(shoutcastCallback);
                        infoTask = shoutcastinfotask;
                        shoutcastinfotask.execute(new String[] {
                            audioItem.uri
                        });
                        return;
                    }
                    // The empty track makes fillTrackInfo show only the title and description.
                    showTrackInfo(audioItem, ResolvedTrack.empty());
                    return;
                }
                pendingItem = audioItem;
                // Shared by the asset and remote lookups; it clears the task state and posts the
                // dialog switch to the UI thread.
                InfoCallback callback = new InfoCallback()
                {
                    @Override
                    public void onInfoLoaded(final TrackMetadata metadata)
                    {
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = audioItem.title;
                                    // A null metadata result leaves album, artist and year empty,
                                    // so their rows are hidden.
                                    trackInfoAlbum = metadata != null ? metadata.album : "";
                                    trackInfoArtist = metadata != null ? metadata.artist : "";
                                    trackInfoYear = metadata != null ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset())
                {
                    AssetTrackInfoTask assettrackinfotask = new AssetTrackInfoTask(callback);
                    infoTask = assettrackinfotask;
                    try
                    {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens the uri as it stands.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assettrackinfotask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetPath)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        ioexception.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(audioItem, ResolvedTrack.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset gets the remote lookup by
                // uri.
                RemoteInfoTask remoteinfotask = new RemoteInfoTask(callback);
                infoTask = remoteinfotask;
                remoteinfotask.execute(new String[] {
                    audioItem.uri
                });
                return;
            }
            // No pending item: the progress dialog is removed and a toast explains that no info is
            // available.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Radio115024.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu group values used in requestStoragePermission; each is mapped
     * to its RingtoneManager type when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        int type = 0;
        switch (requestCode)
        {
        case RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                type = RingtoneManager.TYPE_RINGTONE;
            break;

        case NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                type = RingtoneManager.TYPE_NOTIFICATION;
            break;

        case ALARM:
            // ALARM maps to TYPE_ALARM, matching the mapping in requestStoragePermission and the
            // alarm label in typeLabel.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                type = RingtoneManager.TYPE_ALARM;
            break;

        default:
            // Other request codes go to the superclass, and type stays 0.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // type stays 0 when the grant array is empty or the first result is not granted, so
        // nothing is set. The pending fields are cleared either way.
        if (type != 0)
            setAsRingtone(pendingTrack, type);
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; "LastBad7Html" must stay the same on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is open; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers; the null and flag checks keep a
     * repeated onStart from registering twice, and onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read each time the screen starts, so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action and player type 3 go with the bind intent.
            Intent intent = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection, which creates the cache sync task
        // once connected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the audio service feed AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            // Results from SetRingtoneService go to SetRingtoneReceiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null)
        {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager
            // feed PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }
        // Refreshes the display at once if the service is already bound; otherwise the connection
        // callback does it.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is running, then cancels the sync task, unbinds
     * both services, unregisters the receivers and resets cached views and animations.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Radio115024_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding does not trigger onServiceDisconnected, so both flags are reset here by hand.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the blink with the time left visible before the screen goes away.
        stopBlinking();
        // These cached views are dropped, so later uses look them up again; a null title view also
        // makes updateNowPlaying refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 leaves the bar background alone; the text colour is applied either
     * way, with -1 meaning derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set and error broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded list replaces the local one and is
     * synced to the service; a missing saved list starts an expand; an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Checked against the old list before it is replaced: true when a service exists
                // and its list is null or matches the old one; false with no service, which also
                // skips the service calls below.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    samePlaylist = false;
                }
                // The saved modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio115024_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service gets the current index mapped over first, then
                    // the list is shown, then saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    // A paused service on this list starts the blink, the same as after
                    // connecting.
                    if (audioService != null && isPlaybackCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so one is expanded from resources.
                startPlaylistExpand();
                return;
            }
            if ("com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    samePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio115024_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                // Runs even when no expanded list is available, so the spinner does not keep
                // running.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts carry a status to read; PLAYLIST_SAVED needs no action here.
            if (!"com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev516441.app491265.Radio115024.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws IllegalArgumentException on a status name with no
                    // matching constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    /**
     * Applies service broadcasts to the controls, title and time, but only while the service plays
     * this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackCurrent())
            {
                return;
            }

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(newState))
                {
                // Preparing already shows the pause button, resets the time to "0:00" and stops
                // any blink.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateControls(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                // Stopped resets progress and buttons; the title is emptied unless it already
                // shows the no_track string.
                case Stopped:
                    resetProgress();
                    updateControls(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlaying();
                    updateControls(true);
                    stopBlinking();
                    break;
                // Paused shows the play button and blinks the time text.
                case Paused:
                    updateControls(false);
                    startBlinking();
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action))
            {
                // With a seek bar, both bar and text move to the broadcast position, 0 when the
                // extra is missing.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped and the title is not no_track becomes empty, so a stopped player shows
                // no stale title.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR broadcasts set a title; TRACK_CHANGED is not acted on here.
            if (!"com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Runs off the UI thread and makes each downloaded item's cache flag and status agree with
         * the files and with what the service is playing; the boolean result says whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist current = playlist;
            boolean changed = false;
            if (current != null && audioCacheService != null)
            {
                // Both settings are read once per run, so a change during the run is picked up
                // only by the next task.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // When the service plays another list, curItem is the empty item, so items are
                    // treated as not playing here.
                    boolean playingThis = playlist.matches(audioService.getPlaylist());
                    AudioItem curItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String path = audioItem.uri;
                            boolean playingSame = audioItem.isSameItem(curItem);
                            // Only items the cache service knows as downloaded have their flags
                            // and states checked.
                            if (audioCacheService.isDownloaded(path))
                            {
                                CacheItem item = audioCacheService.getItem(path);
                                if (item.cached)
                                {
                                    // A cached flag is dropped when caching is off or the file is
                                    // gone.
                                    if (!(cacheEnabled && cachedFileExists(item.fileName)))
                                    {
                                        audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded but unflagged item is flagged if its file is
                                    // present; otherwise its state goes back to NONE.
                                    if (cacheEnabled && cachedFileExists(item.fileName))
                                    {
                                        audioCacheService.setItemFlag(path, true);
                                    } else
                                    {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued items download now only when auto-download is on and the
                                // item is downloadable and not live.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !playingSame))
                                {
                                    // A PLAYING or STREAMING state left on an item that is not the
                                    // service's current one is set to STOPPED.
                                    audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged otherwise.
                            if (playingThis && playingSame)
                            {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemStatus(path, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a service only flags and files are reconciled; playback states are
                    // left alone.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String path = audioItem.uri;
                            if (audioCacheService.isDownloaded(path))
                            {
                                CacheItem item = audioCacheService.getItem(path);
                                if (item.cached)
                                {
                                    if (cacheEnabled && cachedFileExists(item.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(path, false);
                                } else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(item.fileName))
                                    {
                                        audioCacheService.setItemFlag(path, true);
                                    } else
                                    {
                                        audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // changed is boxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the run finished uncancelled and
         * changed at least one item.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedBool = (Boolean) result;
            if (!isCancelled() && changedBool && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
