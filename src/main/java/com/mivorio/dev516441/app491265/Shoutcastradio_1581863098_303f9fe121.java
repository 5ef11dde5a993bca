/*
 * Runs a screen that lists a playlist of audio tracks and mirrors playback onto play, pause and
 * stop buttons, a title view, a time label and an optional seek bar. It binds to AudioService for
 * playback and to AudioCacheService for downloads and cache records. It gets its Playlist either
 * through the playlist manager service, by loading a stored JSON file or expanding resource
 * arrays, or by building it straight from those arrays. User actions become intents or direct
 * calls on the services, and results come back through three local broadcast receivers that live
 * from onStart to onStop. Shuffle and repeat modes are kept in shared preferences and pushed onto
 * both the screen's playlist and the service's, while track-info dialogs are filled by background
 * tasks whose text is saved across recreation.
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
 * Implements View.OnClickListener for the control bar and both PlaylistAdapter listener
 * interfaces, so a single instance receives every button click, row tap and row long-press and
 * turns each into playlist changes, service calls or dialogs.
 */
@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class Shoutcastradio_1581863098_303f9fe121 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    // One checker is shared by every instance of this screen; isParentReachable asks it about the
    // parent screen, passing the key "material".
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // -1 means not set yet; onCreate fills it from AppInfo.getThemeId, and both share actions pass
    // it to AppInfo.getAppName when no track text could be built.
    int listeningAppIcon = -1;

    private LocalBroadcastManager broadcastManager;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The playlist shown in the list. It can be swapped for the service's own instance in
    // onServiceConnected when the two match, or for the manager's loaded playlist in
    // PlaylistManagerReceiver, so code should read this field again rather than keep an older
    // reference.
    private Playlist playlist;
    // Set when the bound connection arrives and cleared in onDestroy; most actions return early or
    // do nothing while it is null.
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    // True when the track type and file resource arrays describe a playlist that
    // Playlist.isExpandable accepts; it decides whether the playlist goes through the manager
    // service, whether it is saved in onStop and whether onRestart refreshes ads.
    private boolean playlistIsExpandable;
    // When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem; when
    // false the item is removed from the menu.
    private boolean needRefreshAction;
    // Set when refresh progress was asked for before the menu item existed, so onCreateOptionsMenu
    // can show it once the menu is built; it is also saved in and restored from the instance
    // state.
    private boolean refreshProgressShowing;
    // Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    private boolean retainingInstance;
    // True only on a fresh launch that did not come from a notification. Whichever of
    // onServiceConnected or refreshPlaylistView first sees both a playlist and a bound service
    // acts on it, and both clear it afterwards.
    private boolean autoPlayOnStart;
    private int toolbarSwatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    // Last text given to setTrackTitleText. It is saved in the bundle, and the Stopped and
    // now-playing handlers compare it with the no_track string to decide whether to blank the
    // title.
    private String statusText;
    // Looked up lazily and may stay null when the layout has no seek bar; the progress code then
    // updates only the time label.
    private SeekBar seekBar;
    private TextView timeCurrentView;

    @SuppressWarnings("FieldCanBeLocal")
    private AudioServiceReceiver audioServiceReceiver;

    @SuppressWarnings("FieldCanBeLocal")
    private SetRingtoneReceiver setRingtoneReceiver;

    @SuppressWarnings("FieldCanBeLocal")
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Pending permission request code and the context menu item it applies to
    private int pendingPermissionRequest = -1;
    // -1 in both fields means nothing is pending. pendingPermissionRequest holds 1, 2 or 3 for
    // ringtone, notification or alarm, and pendingPermissionType holds the playlist position of
    // the chosen row.
    private int pendingPermissionType = -1;

    // A new task is started each time the cache service connects, and the current one is cancelled
    // in onStop.
    private PlaylistCacheTask playlistCacheTask;
    // Refreshed from PodcastPreferences at every onStart.
    private PlayerType streamType = PlayerType.STREAM;
    // Reused by showToast so that a new message replaces the text of the toast already shown
    // instead of queuing another one.
    private Toast toast = null;
    // Overwritten by applyToolbarTheme, which tints the play, pause and stop buttons and the title
    // and time text with it.
    private int themeColor = -536870913;
    // Derived from themeColor in applyToolbarTheme; it equals themeColor when no toolbar theme
    // attribute resolves.
    private int themeAccentColor = -536870913;

    // audioServiceBinding is set when bindService is called and audioServiceBound when the
    // connection arrives. onStart binds only when both are false, so a second bind is not issued
    // while one is in flight, and onStop clears both.
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean audioCacheBound;
    // These four flags control both adding the matching context-menu entries in
    // onCreateItemContextMenu and acting on them in onContextItemSelected.
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    // Flipped on every titleBlinker tick, so the time label alternates between visible and
    // invisible while playback is paused.
    private boolean titleVisibleToggle = false;

    // Built while the activity is constructed on the main thread, so runnables posted from the
    // track-info callbacks run on the UI thread where dialogs may be shown.
    private final Handler handler = new Handler();
    // Read once from the default display in onCreate; -1 stays if no display is returned.
    private int displayRotation = -1;           // invalid value
    // Set from the AutoPlayTrack intent extra. A value of 0 or more takes precedence over
    // autoPlayOnStart and is reset to -1 after the first attempt, whether or not playback started.
    private int pendingAutoPlayTrack = -1;      // invalid value

    private PendingTask audioCacheConnectionState;

    // On connect it takes the service from the binder's serviceRef, refreshes the playback UI,
    // then reconciles playlists: a service with no or an empty playlist receives this one, and a
    // service holding a matching playlist has its instance adopted so the screen and the service
    // share one object. A service playing some other playlist is left alone. Last it runs any
    // pending autoplay.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder has to be a ServiceBinder; any other binder type would throw
            // ClassCastException on this cast.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            Shoutcastradio_1581863098_303f9fe121.this.updatePlaybackUi();
            // A paused service restarts the blinking time label so the paused state is visible
            // again after rebinding.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                // Only an absent or empty service playlist is replaced here, without autoplay; a
                // non-matching one is kept so playback started elsewhere is not disturbed.
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(existing)) {
                        // Use the playlist that the service already holds
                        playlist = existing;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter must show the adopted instance as well, otherwise
                        // current-index changes made by the service would not appear in the list.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay is allowed only when the service is stopped, or paused on another
                // playlist; a track paused on this playlist is never restarted. Example: service
                // paused on this playlist with pendingAutoPlayTrack 2 gives mayAutoPlay false, so
                // nothing plays, yet the pending value is still cleared.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Both autoplay flags are cleared whether or not playback started, so a later
                // refreshPlaylistView does not try again.
                if (pendingAutoPlayTrack >= 0) {
                    if (mayAutoPlay)
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay)
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    // The cache service is bound in onStart; until it connects, audioCacheService is null and the
    // context menu actions fall back to starting the cache service with intents.
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Opens the cache files, then starts a PlaylistCacheTask that checks cache records
            // against the files on disk; the task's activity field is set before execute because
            // doInBackground reads the activity's fields.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Shoutcastradio_1581863098_303f9fe121_cache.dat");
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Shoutcastradio_1581863098_303f9fe121.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag so the next onStart binds the cache service again.
            audioCacheBound = false;
            audioCacheConnectionState = null;
        }
    };

    // The blinker runs the given runnable on each tick. It is started when playback pauses and
    // stopped, with the label forced visible, on Preparing, Playing, Stopped and in onStop.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until timeCurrentView has been looked up by setTimeCurrentText.
            if (timeCurrentView != null) {
                if (titleVisibleToggle)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleVisibleToggle = !titleVisibleToggle;
            }
        }
    });

    // Shows the service's position in the seek bar and time label, then reposts itself after 1000
    // ms while the service reports playing, so the loop ends on its own once playback stops. A
    // position of -1 shows 0:00.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the time label carries the repost instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Builds share text for one item: the title, then album, artist and year in parentheses,
    // joined by commas in that order with empty parts skipped, then the uri when isShareableUrl is
    // true. With no title it falls back to the uri alone. Example: title "Song", artist "X", year
    // "1999" and no album give "Song (X, 1999)". The result is always wrapped in the listening_to
    // string resource.
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Try to construct album, artist, year data from the item
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Looks like there is some extra info, so append the title along with the
                    // extra info stuff
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist)
                            title = title + ", " + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Append the item's link, if it has one to share
                if (item.isShareableUrl()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }

                listeningText = title;
            } else {
                // A null or empty uri leaves listeningText empty, so the listening_to resource
                // wraps an empty argument.
                if (item.uri != null && item.uri.length() > 0)
                    listeningText = item.uri;
            }
        }

        listeningText = this.getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    // ==============================================================================================
    // checkStoragePermissionThenSet
    //
    // NOTE: requestCode should be the same requestCode that is received by onRequestPermissionsResult
    //       in order for the app to perform the desired operation associated with that requestCode.
    //
    private void checkStoragePermissionThenSet(int requestCode, final int itemType) {
        // Records the request first so the dialog callbacks and onRequestPermissionsResult can
        // find it. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog whose OK asks
        // for the permission, or asks at once; either way the answer arrives in
        // onRequestPermissionsResult with the same code. With the permission already granted it
        // maps codes 1, 2 and 3 to ringtone, notification and alarm types, calls setAsSound and
        // clears the pending fields.
        pendingPermissionRequest = requestCode;
        pendingPermissionType = itemType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The dialog reads pendingPermissionRequest when OK is pressed rather than the
                // requestCode argument, so the request code sent is whatever is pending at that
                // moment.
                showConfirmDialog(
                        Shoutcastradio_1581863098_303f9fe121.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1581863098_303f9fe121.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, or any button other than OK, drops the pending
                                        // request so a stale position is not acted on later.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, move forward.
            int soundType = 0;
            // soundType stays 0 for any code other than 1 to 3, and the check below then skips
            // setAsSound; the three RingtoneManager types used here are all non-zero.
            switch (requestCode) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    break;
            }
            // Even when no sound is set, the pending fields are still cleared below.
            if (soundType != 0) {
                setAsSound(itemType, soundType);
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    // Called when the stream info task resolves a track. It clears the task and pending item, then
    // on the UI thread closes the waiting dialog, fills the trackInfo fields from the resolved
    // track, with status, listener counts and bitrate joined by the platform line separator, and
    // opens dialog 2. A null or empty track still opens the dialog with only the item title and
    // description.
    private void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);    // getting info dialog

                    // Load dialog data from ResolvedTrack and AudioItem
                    String listenersInfo = "";
                    // The comparison is by reference against whatever ResolvedTrack.empty()
                    // returns.
                    if (track != null && track != ResolvedTrack.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String songTitle = track.getSongTitle();
                        // The song title is added after a blank line only when it is non-empty;
                        // otherwise the dialog title is the item title alone.
                        if (songTitle.length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + track.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero status counts as online.
                        String statusLine1 = getString(track.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        String statusLine2 = getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        String statusLine3 = getString(R.string.metadata_peak_listeners,
                                track.peakListeners);
                        String statusLine4 = getString(R.string.metadata_max_listeners,
                                track.maxListeners);
                        String statusLine5 = getString(R.string.metadata_bitrate,
                                track.bitrate);
                        listenersInfo = statusLine1 + lineSep +
                                statusLine2 + lineSep +
                                statusLine3 + lineSep +
                                statusLine4 + lineSep +
                                statusLine5;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked because a stream result carries listener
                    // data instead; onPrepareDialog hides every section whose text is empty.
                    trackInfoShoutcast = listenersInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    showDialog(2);  // track info
                    isNewLastBadHtml(item.uri);
                }
            });
    }

    // Applies the mode to this screen's playlist and to the service's playlist, which may be the
    // same object, stores its name under PLAYLIST_MODE so getShuffleMode and later loads pick it
    // up, and shows the message only when one is given. commit writes the preference synchronously
    // on the calling thread.
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeChangedMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            showToast(modeChangedMessage);
        }
    }

    // Same pattern for repeat mode: the service is told through setRepeatMode, the playlist field
    // is set, and the mode name is stored under REPEAT_MODE, which the repeat indicator, onCreate,
    // expandPlaylist and the playlist receiver read back with valueOf.
    private void setRepeatMode(Playlist.RepeatMode mode, String modeChangedMessage) {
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

        if (modeChangedMessage != null && modeChangedMessage.length() > 0) {
            showToast(modeChangedMessage);
        }
    }

    // Returns this screen's title string resource as the analytics title.
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Shoutcastradio_1581863098_303f9fe121_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Class names of the parent activities, read from a string-array resource.
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    // Delegates to the checker shared by all instances.
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // Code 50 is the request sent by requestWriteSettingsThenSet. If the system screen left
    // write-settings permission off, the pending request is dropped; otherwise the stored sound
    // code and position go on to the storage permission check. Every code, 50 included, is still
    // passed to super.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50 /* code chosen by developer */) {
            // Returning from settings sub-activity
            if (!canWriteSettings()) {
                // Permission was not granted
                // User is out of luck - we will not be able to set any settings
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            } else {
                // Both fields must still be set, since a dialog cancel elsewhere may have cleared
                // them in the meantime.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    // Retry the requested operation
                    checkStoragePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Routes control-bar clicks by view id. Play, pause and stop need a bound service and send
    // intents built from the service's own action strings and class. Prev and next go to the
    // service only while it plays this playlist, and otherwise just move the local current index
    // and redraw the list. The shuffle and repeat indicators cycle the stored modes.
    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            if (id == R.id.play) {
                if (!(audioService != null))
                    return;
                // The playlist is handed to the service first so the TRACK_INDEX extra refers to
                // it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent onClickIntent = new Intent(audioService.getPlayAction(), null, this,
                        (Class<?>) audioService.getClass());
                onClickIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                onClickIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE",
                        3);
                startService(onClickIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            } else if (id == R.id.pause) {
                if (!(audioService != null))
                    return;
                Intent onClickIntent = new Intent(audioService.getPauseAction(), null, this,
                        (Class<?>) audioService.getClass());
                startService(onClickIntent);
            } else if (id == R.id.stop) {
                if (!(audioService != null))
                    return;
                Intent onClickIntent = new Intent(audioService.getStopAction(), null, this,
                        (Class<?>) audioService.getClass());
                startService(onClickIntent);
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist returns true only with a bound service, so audioService is
                // not null when its actions are read below.
                if (isPlayingThisPlaylist()) {
                    Intent onClickIntent = new Intent (audioService.getPreviousAction(), null, this,
                            (Class<?>) audioService.getClass());
                    startService(onClickIntent);
                } else {     // prev but not playing anything
                    // Only the local current index moves; notifying the whole adapter redraws the
                    // highlighted row.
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent onClickIntent = new Intent (audioService.getNextAction(), null, this,
                            (Class<?>) audioService.getClass());
                    startService(onClickIntent);
                } else {    // next but not playing anything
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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap from it turns shuffle off.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the saved mode, so each tap moves to the next one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with its own toast. The stored name must be one of the RepeatMode
                // names; OFF is used when nothing is stored.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // The menu item id carries the playlist position and the group id the action, as set up in
    // onCreateItemContextMenu. Group 6 opens the waiting dialog that starts a track-info fetch;
    // groups 1 to 4 set sounds or share; groups 11 to 19 handle downloads, playback and cache
    // entries; unknown groups go to super. Every handled group returns true, even when its checks
    // left it doing nothing.
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An id equal to NO_POSITION is not a row action and goes to super.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        String error;
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            Intent i = null;
            int changed = 0;
            switch (groupId) {
                case 1:
                    // Write-settings permission is checked before storage permission; without it
                    // the user is sent to the system screen, and the request resumes in
                    // onActivityResult with the same code and position.
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            this.checkStoragePermissionThenSet(1, position);
                        } else {
                            this.requestWriteSettingsThenSet(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            this.checkStoragePermissionThenSet(2, position);
                        } else {
                            this.requestWriteSettingsThenSet(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            this.checkStoragePermissionThenSet(3, position);
                        } else {
                            this.requestWriteSettingsThenSet(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share builds text for the long-pressed row and opens the system chooser with
                    // a plain-text SEND intent; a missing playlist or item shows an error toast
                    // instead.
                    if (this.showShareOption) {
                        if (this.playlist == null) {
                            error = this.getString(R.string.error_no_playlist);
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem item = this.playlist.getItem(position);
                            if (item == null) {
                                error = this.getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                            } else {
                                String sharingText = this.buildListeningText(item);
                                // If the formatted text is empty, the app name from AppInfo fills
                                // the listening_to string instead.
                                if (sharingText.length() == 0)
                                    sharingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningAppIcon));
                                Intent shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", sharingText);
                                i = shareIntent;
                            }
                        }
                        if (i != null) {
                            this.startActivity(i);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        // Group 11 downloads and then plays, only for downloadable items that are
                        // not live streams. A play intent for this position, with player type 3,
                        // the playlist id, the manager prefix, the title when present and a
                        // PendingIntent that loads the stored playlist JSON, is wrapped in a
                        // service PendingIntent and handed to the cache service as the download's
                        // autoplay intent.
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the load intent and the play intent, both
                            // aimed at services, do not replace one another.
                            int audioRequestCode = RequestCodes.next();
                            Playlist owningPlaylist = this.playlist;
                            String songTitle = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                            if (owningPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID",
                                        owningPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1581863098_303f9fe121_PlaylistManager.getPrefix());
                            if (songTitle != null && !songTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", songTitle);

                            Intent loadIntent = Shoutcastradio_1581863098_303f9fe121_PlaylistManager.createLoadIntent(this,
                                    "Shoutcastradio_1581863098_303f9fe121_playlist.json");
                            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                            PendingIntent downloadListener = PendingIntent.getService(this,
                                    audioRequestCode, playIntent, 0);

                            if (downloadListener == null) {
                                error = this.getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this,
                                        error, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the uri, autoplay true and the play PendingIntent
                                // to AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, downloadListener);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev516441.app491265.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev516441.app491265.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra(
                                            "com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT",
                                            downloadListener);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Group 12 downloads only, with the same item rules as group 11; the intent
                // fallback sends autoplay false and no play intent.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app491265.extra.FROM_URI",
                                        item.uri);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev516441.app491265.extra.AUTOPLAY",
                                        false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only through a bound cache service; there is no
                // intent fallback.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen position, exactly as a row tap does.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the service is on this playlist and the
                // chosen row is its current track; otherwise nothing happens.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Group 18 stops playback when the row is the current track, and with a bound
                // cache service zeroes the cached size for the row's uri; changed records whether
                // the list must redraw, so a current row with no cache service still redraws.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            changed = 1;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                            changed = 1;
                        }
                        if (changed != 0) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file for the row, by direct call when the cache
                // service is bound or by a DELETE intent otherwise.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev516441.app491265.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.mivorio.dev516441.app491265.extra.FROM_URI",
                                        item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            // Group 6 keeps the row's item as pendingTrackInfoItem and shows dialog 3;
            // onPrepareDialog for that dialog then starts the fetch.
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    this.pendingTrackInfoItem = item;
                    this.showDialog(3);     // get track info dialog
                }
            }
        }
        return true;
    }

    // Sets up views and the list, restores track-info and refresh state from the bundle, decides
    // autoplay, then gets the playlist. If the manager is already loading, it waits for the
    // manager's broadcast; if the playlist is expandable, it asks the manager to load the stored
    // JSON; otherwise it builds the playlist from resource arrays at once and shows it. Ads,
    // volume stream, rotation and toolbar tint follow.
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update Toolbar title if required
        this.setToolbarTitle(R.string.Shoutcastradio_1581863098_303f9fe121_activity_title);

        // The stub is inflated with radio_controls before the play, pause and stop lookups below.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // setInflatedId(-1) lets the inflated root keep its own id instead of taking the
            // stub's.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
                // Continue initialization without the controls stub.
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; the calls below use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        // Improve performance if you know that changes in content
        // do not change the size of the RecyclerView.
        this.recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.listeningAppIcon == -1) {
            this.listeningAppIcon = AppInfo.getThemeId(this);
        }

        // gettingTrackInfo notes an info fetch cut short by recreation; together with
        // showingTrackInfo it sets the stored-playlist max age to 0 below.
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            // Retrieve song info dialog state so we can restore the dialog if needed
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingTrackInfoItem != null ? true : false;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            // The restored status text is written straight into the title view.
            if (statusText != null) {
                this.setTrackTitleText(statusText);
            }

            refreshProgressShowing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean playRequested = false;
        Intent i = this.getIntent();
        if (i != null) {
            // -1 means no track was requested; the fromNotification extra turns off start-up
            // autoplay.
            this.pendingAutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1 /* invalid track number */);
            playRequested = i.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch with no extras gives autoPlayOnStart true; a restore after
        // rotation, or a launch from the notification, gives false.
        this.autoPlayOnStart = (bundle == null && !playRequested);

        // While the manager is busy, no new load is started and PlaylistManagerReceiver delivers
        // the result. The expandable flags are recomputed only on a fresh start, since a restore
        // already brought them from the bundle.
        if (Shoutcastradio_1581863098_303f9fe121_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_types,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Shoutcastradio_1581863098_303f9fe121_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Load the stored playlist if it can be expanded; otherwise create it from
            // the defined files and titles arrays in R.
            this.playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1581863098_303f9fe121_track_types,
                    R.array.Shoutcastradio_1581863098_303f9fe121_track_files);
            if (this.playlistIsExpandable) {
                // Show the spinner
                this.needRefreshAction = true;

                // Accept a stored playlist up to a day old, unless track info is being shown.
                long maxAge = 0L;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; 0 is sent instead while a track-info dialog
                // is showing or being fetched.
                if (!showingTrackInfo && !gettingTrackInfo)
                    maxAge = 24L * 60L * 60L * 1000L;   // once per day

                // The receiver registered in onStart handles the answer: PLAYLIST_LOADED adopts
                // the playlist, PLAYLIST_NOT_LOADED falls back to expandPlaylist.
                Intent loadIntent = new Intent(
                        "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Shoutcastradio_1581863098_303f9fe121_PlaylistManager.class);
                loadIntent.putExtra(
                        "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                        "Shoutcastradio_1581863098_303f9fe121_playlist.json"
                );
                loadIntent.putExtra(
                        "com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                this.startService(loadIntent);
            } else {
                // The playlist will be created from arrays in R
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                // The name and id set here match those in expandPlaylist, so a playlist built here
                // and one expanded by the manager carry the same identity.
                plBuilder.name = "Shoutcastradio_1581863098_303f9fe121/radio_playlist_18";
                plBuilder = plBuilder.fromResources(this,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_files,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_titles,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_descriptions,
                        R.array.Shoutcastradio_1581863098_303f9fe121_track_types);
                Playlist.ShuffleMode restoredShuffleMode;
                plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                restoredShuffleMode = getShuffleMode();
                plBuilder.shuffleMode = restoredShuffleMode;
                plBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // The class name is the playlist id, which is what matches() and the
                // service's PLAYLIST_ID extra rely on to recognise this playlist.
                plBuilder.id = this.getClass().getName();
                playlist = plBuilder.build();
                // With the playlist ready, the list is shown now, which also runs autoplay if the
                // service is already bound.
                this.refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the color from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    // Builds the two managed dialogs. Id 2 is the track-info alert, inflated fresh and kept in
    // trackInfoView so onPrepareDialog can fill it; id 3 is an indeterminate progress dialog whose
    // cancel stops the running info task. Other ids go to super.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // show track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing showingTrackInfo on OK or cancel keeps the dialog from being
                        // reopened after recreation.
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case 3:
                // Display dialog that the user is waiting for the track info
                ProgressDialog ringProgressDialog = new ProgressDialog(this);
                dialog = ringProgressDialog;
                ringProgressDialog.setMessage(this.getString(R.string.getting_track_info));
                ringProgressDialog.setIndeterminate(true);
                ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling does work only while a task exists; removeDialog discards the
                        // cached dialog so a later showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    // Inflates the menu, pins the share item as an action when enabled or removes it, and keeps
    // the refresh item only when needRefreshAction is set, storing it in refreshMenuItem for the
    // progress methods.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (this.showShareMenuItem) {
            item = menu.findItem(R.id.share);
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
        // Progress asked for before the menu existed is shown now that the refresh item can be
        // found.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShowing)
                this.showRefreshProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    // Cancels any info fetch and forgets the service reference; the services are unbound in
    // onStop.
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    // Handles menu actions: shuffle items set the mode silently, repeat items need a playlist,
    // share builds text from the service or the playlist, stop sends the service's stop action,
    // refresh saves the scroll position and asks the manager to expand. When handled stays false
    // the item goes on to super.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                // Shuffle items leave handled false, so super also receives them after the mode is
                // set.
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String sharingText = "";
                // With a current track on the service, its now-playing text and, when shareable,
                // the current item's uri are used; otherwise the playlist's current item goes
                // through buildListeningText.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is not shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        sharingText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (sharingText.length() > 0)
                            sharingText = sharingText + " ";
                        sharingText = sharingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1 /* NO_TRACK */) {
                    sharingText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (sharingText.length() == 0)
                    sharingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.listeningAppIcon));
                Intent i = new Intent("android.intent.action.SEND");
                i.setType("text/plain");
                i.putExtra("android.intent.extra.TEXT", sharingText);
                this.startActivity(i);
                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so the list can be restored to it when
            // the expanded playlist arrives and refreshPlaylistView runs.
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Saves the list scroll position and the playlist's playback state every time the screen
    // leaves the foreground.
    @Override
    public void onPause() {
        super.onPause();

        this.saveListState();
        this.retainingInstance = false;
    }

    // Runs on every showDialog. For dialog 3 it starts a fetch for pendingTrackInfoItem: live
    // streams use the stream info task unless the uri last failed, assets are read through a file
    // descriptor by AssetTrackInfoTask, and other items use RemoteInfoTask; the success paths end
    // by showing dialog 2. For dialog 2 it copies the trackInfo fields into the view, hiding each
    // heading, divider and text whose value is empty.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {   // getting track info dialog
                // With no item to fetch, the dialog is closed and a toast shown; posting defers
                // removeDialog until this preparation has returned.
                if (this.pendingTrackInfoItem == null) {
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);    // getting info dialog
                                Toast.makeText(Shoutcastradio_1581863098_303f9fe121.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    return;
                }
                final AudioItem item = this.pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    // Radio streams do not have local track info data.
                    // Just retrieve metadata so that the various listener counts may be seen.

                    if (this.isNewLastBadHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        ShoutcastInfoTask.DownloadListener listener
                                = new ShoutcastInfoTask.DownloadListener() {
                            public void onTrackResolved(ResolvedTrack track) {
                                showTrackInfo(item, track);
                            }

                            // On error only the uri is recorded as the last bad one.
                            public void onError(String html, int status) {
                                lastBadHtml = item.uri;
                            }

                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = item;
                    // A metadata result fills title, album, artist, year and description; a null
                    // result takes the error path, which shows the title alone.
                    InfoCallback listener = new InfoCallback() {
                        public void onInfoLoaded(TrackMetadata metadata) {
                            if (metadata != null) {
                                onRemoteTrackInfo(item.title, metadata.album, metadata.artist, metadata.year, item.description);
                            } else {
                                onRemoteTrackInfoError();
                            }
                        }

                        public void onRemoteTrackInfo(
                                String title,
                                String album,
                                String artist,
                                String year,
                                String desc) {
                            // This path changes dialogs without posting to the handler, while the
                            // error path below posts its changes.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = desc;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            removeDialog(3);    // getting info dialog
                            showDialog(2);      // track info dialog
                        }

                        public void onRemoteTrackInfoError() {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(3);    // getting info dialog
                                        showDialog(2);      // track info dialog
                                    }
                                });
                        }

                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Assets are read through a file descriptor.
                            String assetFilePath = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri as it stands.
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilePath = assetFolder + "/" + assetFilePath;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetFilePath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        removeDialog(3);    // getting info dialog
                                        showDialog(2);      // track info dialog
                                    }

                                });
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            case 2:     // show track info dialog
                // Load text from internal variables
                if (this.showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        CharSequence titleText;
                        // An empty or null title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = this.getString(R.string.track_has_no_title);
                        }
                        titleView.setText(titleText);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section follows one rule: heading, divider and text are visible only
                    // for a non-empty value, and are GONE otherwise so no blank space is left.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it happens after layout, restoring the
                            // trackInfoScrollY saved in onSaveInstanceState or reset to 0 for new
                            // info.
                            final ScrollView scrollView
                                    = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (dividerView != null)
                            dividerView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // ==============================================================================================
    // onRequestPermissionsResult
    //
    // Receives callback results for a permission request.
    //
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the storage requests from checkStoragePermissionThenSet; when the first
        // result is granted, the stored position is set as ringtone, notification or alarm. An
        // empty result array, which the platform delivers when the request is interrupted, counts
        // as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted!
                    this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted!
                    this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted!
                    this.setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared for every code, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    // Ads are refreshed on restart only for expandable playlists.
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    // Marks that state is being retained across a configuration change; onPause resets the flag.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes everything onCreate reads back: the item whose info is being fetched, the last bad
    // uri, the dialog text and scroll, the refresh flags, expandability and the status text.
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Save song info dialog state so we can restore the dialog if needed
        if (this.pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's current scroll offset is read only while it is showing; otherwise the last
        // stored offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShowing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    // Reads the player type preference, binds to both services if not bound already, registers the
    // three local receivers and refreshes the playback UI; onStop undoes each step.
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service and start it if it is not started
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the bind intent carries the START
            // action and player type 3.
            Intent i = new Intent("com.mivorio.dev516441.app491265.audio.action.START", null, this,
                AudioService.class);
            i.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            this.bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain component intent; its connection callback then
        // starts the cache check task.
        if (!audioCacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Receivers are created only when null, so a repeated onStart without onStop does not
            // register them twice.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for the SetRingtoneService results
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Connect to the PlaylistManager and listen for the results
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect while audioService is still null; the connection callback calls it again
        // once the service is bound.
        this.updatePlaybackUi();
    }

    // Saves an expandable playlist unless the manager is already saving, cancels the cache task,
    // unbinds both services, unregisters the receivers, stops the blinker with the label visible,
    // and drops the cached title and seek bar views so they are looked up again.
    @Override
    public void onStop() {
        super.onStop();

        // Save any new playlist items
        if (playlistIsExpandable) {
            if (!Shoutcastradio_1581863098_303f9fe121_PlaylistManager.isSaving(this)) {
                this.savePlaylistToFile();
            }
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Disconnect from the audio service
        if (audioServiceBound) {
            this.unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioCacheBound) {
            this.unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // The next setTrackTitleText and the Stopped handler look these views up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    // A swatch of -1 leaves the control bar's color unchanged; the theme is then reapplied with
    // defaultColor, which itself falls back to the toolbar theme when it is -1.
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            // Update the control bar background color
            LinearLayout controlBarLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlBarLayout != null)
                controlBarLayout.setBackgroundColor(toolbarSwatchColor);
        }

        this.applyToolbarTheme(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }


    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // Negative positions are ignored; any other position plays at once.
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        this.playTrackAt(position);

        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    // Builds the long-press menu for a valid position, encoding the action as the group id and the
    // position as the item id for onContextItemSelected. The track-info entry appears only when
    // the item exists, and the ringtone entry also needs a device with telephony.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // Get the selected item
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.showRingtoneOption) {
                    if (this.hasTelephony())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Checks each playlist item's cache record against files on disk on a worker thread and, when
    // the service is bound, also syncs each row's playing status and starts queued preloads. It
    // returns whether any record changed, so onPostExecute redraws the list only then.
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object[] nothing) {
            boolean didUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off, foundFile stays false, so every cached record is
                // flagged as not cached.
                boolean allowCache = CacheSettings.isCachingEnabled();
                boolean allowPreload = CacheSettings.isAutoDownloadEnabled();
                // Without a bound service there is no current item, so only file presence is
                // checked.
                if (activity.audioService == null) {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemKey)) {
                                // Cached file info exists
                                CacheItem cachedItem
                                        = activity.audioCacheService.getItem(itemKey);
                                // A record marked cached whose file is missing is flagged as not
                                // cached.
                                if (cachedItem.cached) {
                                    boolean foundFile = false;
                                    if (allowCache) {
                                        String storedItemKey = cachedItem.fileName;    // file path
                                        if (storedItemKey != null && storedItemKey.length() >
                                                0) {
                                            String cacheFilePath
                                                    = activity.audioCacheService.getFilePath(
                                                    storedItemKey);
                                            File cachedFile = new File(cacheFilePath);
                                            if (cachedFile.exists()) {
                                                foundFile = true;
                                            }
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        didUpdate = true;
                                    }
                                } else {
                                    // A record not marked cached but in state DOWNLOADED is marked
                                    // cached when its file exists, or reset to NONE otherwise;
                                    // either case counts as a change.
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = false;
                                        if (allowCache) {
                                            String storedItemKey = cachedItem.fileName;    // file path
                                            if (storedItemKey != null &&
                                                    storedItemKey.length() > 0) {
                                                String cacheFilePath
                                                        = activity.audioCacheService.getFilePath(storedItemKey);
                                                File cachedFile = new File(cacheFilePath);
                                                if (cachedFile.exists()) {
                                                    foundFile = true;
                                                }
                                            }
                                        }
                                        if (foundFile) {
                                            activity.audioCacheService.setItemFlag(itemKey, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemKey,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The current item counts only when the service plays this playlist;
                    // AudioItem.empty() matches no row otherwise.
                    boolean isPlaylistOpen = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistOpen
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, cnt = activity.playlist.size(); i < cnt; i++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isDownloaded(itemKey)) {
                                // Cached file info exists
                                CacheItem cachedItem
                                        = activity.audioCacheService.getItem(itemKey);
                                if (cachedItem.cached) {
                                    boolean foundFile = false;
                                    if (allowCache) {
                                        String fileName = cachedItem.fileName;
                                        if (fileName != null && fileName.length() > 0) {
                                            String cacheFilePath
                                                    = activity.audioCacheService.getFilePath(fileName);
                                            File cachedFile = new File(cacheFilePath);
                                            if (cachedFile.exists()) {
                                                foundFile = true;
                                            }
                                        }
                                    }
                                    if (!foundFile) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        didUpdate = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean foundFile = false;
                                        if (allowCache) {
                                            String fileName = cachedItem.fileName;
                                            if (fileName != null && fileName.length() > 0) {
                                                String cacheFilePath = activity.audioCacheService.getFilePath(fileName);
                                                File cachedFile = new File(cacheFilePath);
                                                if (cachedFile.exists()) {
                                                    foundFile = true;
                                                }
                                            }
                                        }
                                        if (foundFile) {
                                            activity.audioCacheService.setItemFlag(itemKey, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemKey,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        didUpdate = true;
                                    }
                                }
                                // Check if file is queued or playing
                                CacheItem.CacheState cs = cachedItem.state;
                                // With auto-download on, a QUEUED record is downloaded if the item
                                // is downloadable and not a live stream.
                                if (allowPreload && cs == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING ||
                                        cs == CacheItem.CacheState.STREAMING) && (!isPlaylistOpen || !isCurrentItem)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }
                            // Check if the current cache item needs to be updated
                            if (isPlaylistOpen && isCurrentItem) {
                                // The current row takes STREAMING, PLAYING or PAUSED from the
                                // service; in any other service state it is left unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey,
                                            CacheItem.CacheState.PAUSED);
                                    didUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(didUpdate);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean status) {
            // A task cancelled in onStop does not touch the list.
            if (isCancelled())
                return;

            if (status.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set by the cache connection callback before execute; doInBackground reads the activity's
         * fields through it from the worker thread.
         */
        Shoutcastradio_1581863098_303f9fe121 activity;
    }

    // Looks the time label up once and caches it; with no such view in the layout the text is
    // dropped.
    private void setTimeCurrentText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);

        }
    }

    // Null or empty messages show nothing; the toast is created once with empty text and reused.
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

    // Handles service broadcasts only while the service plays this playlist and ignores all
    // others. STATE_CHANGED updates buttons, blinker, seek bar and title per state and redraws the
    // list; POSITION_CHANGED moves the seek bar and time label; NOW_PLAYING_TEXT_CHANGED sets the
    // title; ERROR puts the message in the title.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(
                    intentAction)) {
                AudioService.PlaybackState newState;
                String state = intent.getStringExtra(
                        "com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev516441.app491265.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must hold a PlaybackState name, since valueOf accepts only
                // those.
                newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0 /* Start of audio */);
                        }
                        setTimeCurrentText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the field.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0 /* Start of audio */);
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it currently shows the no_track text.
                        if (statusText != null && !statusText.equals(
                                Shoutcastradio_1581863098_303f9fe121.this.getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(
                    intentAction)) {
                if (Shoutcastradio_1581863098_303f9fe121.this.seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev516441.app491265.extra.SEEK_POSITION",
                            0);
                    Shoutcastradio_1581863098_303f9fe121.this.seekBar.setProgress(
                            seekPos);
                    setTimeCurrentText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev516441.app491265.extra.SEEK_POSITION",
                            0);
                    setTimeCurrentText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    intentAction)) {
                String newMetadataText = intent.getStringExtra(
                        "com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; new text that arrives while the service is stopped
                // blanks the title unless it already shows no_track.
                if (newMetadataText == null || newMetadataText.length() == 0) {
                    newMetadataText = Shoutcastradio_1581863098_303f9fe121.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                    == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(
                    Shoutcastradio_1581863098_303f9fe121.this.getString(R.string.no_track))) {
                    newMetadataText = "";
                }
                setTrackTitleText(newMetadataText);
            } else if ("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED".equals(intentAction)) {

            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(intentAction)) {
                String msg = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitleText(msg);
                }
            }
        }
    }

    // Records the text in statusText even when the view is missing, so it is still saved and
    // restored.
    private void setTrackTitleText(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    // Moves the playlist's current index, then, when the adapter has an item at that position and
    // the service is bound, hands the playlist to the service and sends a play intent for the
    // index. If the bound flag is not set, it binds again with the play intent so the connection
    // callback refreshes the UI.
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Update the current index of the playlist
            playlist.setCurrentIndex(position);
        }

        // Get the currently selected item at the specified position of the playlist
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item is used only to check that the position exists.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    (Class<?>) audioService.getClass());
            playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            // Forces the title view to be reacquired
            trackTitleView = null;

            // Binding with the play intent marks a bind in flight so onStart does not start a
            // second one.
            if (!Shoutcastradio_1581863098_303f9fe121.this.audioServiceBound) {
                Shoutcastradio_1581863098_303f9fe121.this.audioServiceBinding = true;
                Shoutcastradio_1581863098_303f9fe121.this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // ==============================================================================================
    // setAsSound
    //
    // Sets the specified track as a ringtone, notification sound, or alarm tone.
    //
    private void setAsSound(int itemPosition, int soundType) {
        // Requires mounted external storage, a playlist and a valid position. Live streams are
        // refused, and a ringtone also needs telephony; otherwise the item, the playlist folder
        // and the sound type go to SetRingtoneService, whose result broadcasts reach
        // SetRingtoneReceiver. Each refusal shows a toast naming the sound type.
        String error;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        error = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        error = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        // Call SetRingtoneService to set the item as a ringtone, notification
                        // sound or alarm tone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    error = this.getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
            } else {
                error = this.getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        } else {
            error = this.getString(R.string.unable_to_set_no_external_storage,
                            this.getSoundTypeName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    // Maps the three RingtoneManager types to string resources and throws IllegalArgumentException
    // for any other value, so callers must pass only those three types.
    private String getSoundTypeName(int soundType) {
        int stringId = -1;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
        }
        String name;
        if (stringId != -1) {
            name = this.getString(stringId);
        } else {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return name;
    }

    // Lower-cases "Radio" and appends "_event", giving "radio_event".
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Hands the manager a default playlist through its static setPlaylist, with the same name and
    // id as the one built in onCreate and the modes from preferences, plus the track resource
    // array ids and the JSON filename, asking it to expand and then save. PLAYLIST_EXPANDED or an
    // ERROR_EXPANDING status hides the progress shown at the end.
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Shoutcastradio_1581863098_303f9fe121_PlaylistManager.class);

        // Hand the default playlist settings to the PlaylistManager
        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.name = "Shoutcastradio_1581863098_303f9fe121/radio_playlist_18";
        plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plBuilder.shuffleMode = getShuffleMode();
        plBuilder.repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
        plBuilder.id = this.getClass().getName();
        // The playlist must be set on the manager before the intent is sent, since the request
        // carries only resource ids and options.
        Shoutcastradio_1581863098_303f9fe121_PlaylistManager.setPlaylist(plBuilder.build());
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1581863098_303f9fe121_track_files);
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1581863098_303f9fe121_track_titles);
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1581863098_303f9fe121_track_descriptions);
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1581863098_303f9fe121_track_types);
        loadIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581863098_303f9fe121_playlist.json"
        );
        loadIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(loadIntent);

        this.showRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Creates the adapter on the first call or swaps the current playlist into it, restores the
    // saved scroll position, and, when the service is bound, runs any pending autoplay with the
    // same rules as onServiceConnected.
    private void refreshPlaylistView() {
        // Load or reload the playlist view
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // Create the adapter
            int rowId = R.layout.audio_list_row_shoutcastradio_1581863098_303f9fe121;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, rowId));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null)
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        // Restore the list scroll state
        this.restoreListScroll();

        // Autoplay a track if necessary
        if (playlist != null && audioService != null) {
            // Example: service stopped and pendingAutoPlayTrack 3 plays row 3; service playing
            // anything leaves it alone; either way the pending value is cleared.
            if (pendingAutoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    // Passes the current playlist through the manager's static setPlaylist, then asks it to save
    // to the JSON file.
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.action.SAVE",
                null,
                this,
                Shoutcastradio_1581863098_303f9fe121_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1581863098_303f9fe121_playlist.json"
        );
        // The playlist is placed on the manager before the save intent is sent, so the manager
        // writes this instance.
        Shoutcastradio_1581863098_303f9fe121_PlaylistManager.setPlaylist(playlist);
        this.startService(saveIntent);
    }

    // Hands the given playlist to the audio service, keeping the current track index pointing
    // at the song the service is playing.
    private void updateServicePlaylist(Playlist fromPlaylist) {
        // Does nothing without a bound service or a playlist to hand over.
        if (audioService != null && fromPlaylist != null) {
            Playlist toPlaylist = audioService.getPlaylist();
            if (toPlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds a different but matching playlist, the new list's current
                // index is aligned with the service's current item: its own index is kept if it
                // still points at that item, otherwise indexOf and then indexOfUri are tried.
                // Example: service playing uri U, new list holding U at row 2, gives index 2. A
                // service playlist that does not match makes the method return without touching
                // the service.
                if (!toPlaylist.isIdentical(playlist)) {
                    if (!toPlaylist.matches(fromPlaylist))
                        return;
                    int index = toPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(toPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem fromItem = audioService.getCurrentItem();
                        if (fromItem != null) {
                            index = fromPlaylist.indexOf(fromItem);
                            if (index == -1) {
                                index = fromPlaylist.indexOfUri(fromItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (fromPlaylist.isValidIndex(index)) {
                        fromPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service even when the two playlists are
                // identical.
                fromPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist also receives this one.
            audioService.setPlaylist(fromPlaylist);
            audioService.playerType = 3;
        }
    }

    // Applies manager results. LOADED and EXPANDED adopt the manager's playlist, reapply the
    // stored modes, sync it with the service and redraw the list; LOADED also saves it back and
    // restores the playback UI. NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status
    // hides the progress.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before the playlist field is replaced, so the match is against the old
                // playlist; a service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null)
                        isPlayingThisPlaylist = true;
                    else if (audioService.getPlaylist().matches(playlist))
                        isPlayingThisPlaylist = true;
                }

                Playlist.RepeatMode playlistRepeatModeToSet = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                // Repeat and shuffle are taken from the saved modes when a playlist arrives,
                // overriding what the stored file held.
                Playlist.ShuffleMode playlistShuffleModeToSet = getShuffleMode();

                // The loaded playlist comes from the manager's static holder; a null result leaves
                // the screen and the service unchanged.
                Playlist loadedPlaylist = Shoutcastradio_1581863098_303f9fe121_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatModeToSet;
                    playlist.shuffleMode = playlistShuffleModeToSet;

                    // Update the current track index of the playlist, if it refers to the same song
                    updateServicePlaylist(playlist);

                    // Enable playlist view
                    refreshPlaylistView();

                    // Save the playlist
                    savePlaylistToFile();

                    // The service gets the adopted instance so it and the list share one object.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Shoutcastradio_1581863098_303f9fe121.this.playlist);
                        audioService.playerType = 3;
                    }

                    // Restore the playback UI if necessary
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Create the playlist from the resources and expand it
                expandPlaylist();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // The playlist was expanded as the result of an expand command
                boolean isPlayingThisPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null)
                        isPlayingThisPlaylist = true;
                    else if (audioService.getPlaylist().matches(playlist))
                        isPlayingThisPlaylist = true;
                }

                Playlist.RepeatMode playlistRepeatModeToSet = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", "OFF"));
                Playlist.ShuffleMode playlistShuffleModeToSet = getShuffleMode();

                Playlist loadedPlaylist = Shoutcastradio_1581863098_303f9fe121_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = playlistRepeatModeToSet;
                    playlist.shuffleMode = playlistShuffleModeToSet;

                    // Update the current track index of the playlist, if it refers to the same song
                    updateServicePlaylist(playlist);

                    // Enable playlist view
                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(Shoutcastradio_1581863098_303f9fe121.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // The playlist has been saved

            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581863098_303f9fe121.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // There was an error with a PlaylistManager request
                String statusCode = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING leads
                    // to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev516441.app491265.AudioActivity", MODE_PRIVATE);
    }

    // Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing has been stored.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", "SEQUENTIAL"));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
    // saved.
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    // Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
    // playback state name and current index, in the activity's own preferences.
    private void saveListState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True only when a service and a playlist exist and the service's playlist matches this one.
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean hasPermission;
        // On API 23 and later the answer comes from Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            // Before API level 23, permission was granted at install time,
            // so the user can always write settings after installing.
            hasPermission = true;
        }
        return hasPermission;
    }

    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telMgr == null ? true : telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? false : true;
        return hasTelephony;
    }

    // Only MEDIA_MOUNTED counts; a read-only mount is treated as not mounted.
    private static boolean isExternalStorageMounted() {
        // Get the internal/external storage state
        String state = Environment.getExternalStorageState();
        boolean isWritable = Environment.MEDIA_MOUNTED.equals(state);
        return isWritable;
    }

    // ==============================================================================================
    // requestWriteSettingsThenSet
    //
    // Asks the user to grant the app permission to write system settings.
    //
    private void requestWriteSettingsThenSet(final int type, final int contextItemIndex) {
        // Stores the sound code and position before showing the dialog so onActivityResult can
        // resume with them; OK opens the system write-settings screen for this package with
        // request code 50.
        this.pendingPermissionRequest = type;
        this.pendingPermissionType = contextItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the system screen at this app's own
                                // entry.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                                Shoutcastradio_1581863098_303f9fe121.this.startActivityForResult(
                                        permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Shoutcastradio_1581863098_303f9fe121.this.pendingPermissionRequest
                                        = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                Shoutcastradio_1581863098_303f9fe121.this.pendingPermissionRequest
                                        = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Shoutcastradio_1581863098_303f9fe121.this.pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    // Does nothing unless the service plays this playlist. With a current track it sets the title
    // only when no title view is cached, shows the position with 0:00 for -1, and starts
    // progressUpdater while playing; the buttons always follow isPlaying.
    private void updatePlaybackUi() {
        // Update the UI if data is available
        if (audioService != null && isPlayingThisPlaylist()) {
            // It means the audio player is available and the current audio list is showing
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else setTimeCurrentText("0:00");
            this.updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Expands the refresh item's action view when the menu exists; otherwise sets
    // refreshProgressShowing so onCreateOptionsMenu shows it later.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShowing = false;
        } else {
            refreshProgressShowing = true;   // menu item not ready; show it once the menu is created
        }
    }

    // Picks the control tint: with -1 it takes the foreground color of the toolbar theme's
    // background, otherwise the given color. If -1 is given and no toolbar theme resolves,
    // themeColor keeps its previous value. The accent color is then derived from the toolbar
    // background, and the tint goes on play, pause, stop and the two text views.
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            // Get the toolbar theme and try to get the color from it
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // A theme color is defined, so use it
                int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarThemeId);
                color = ThemeUtils.getForegroundColor(toolbarBackgroundColor);
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarBackgroundColor = ThemeUtils.getThemeStyle(this, toolbarThemeId);
            themeAccentColor = ThemeUtils.getAccentColor(toolbarBackgroundColor, themeColor);
        }

        ImageView btn = (ImageView)this.findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        btn = (ImageView)this.findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView)this.findViewById(R.id.track_title);
        if (txt != null)
            txt.setTextColor(themeColor);

        txt = (TextView)this.findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(themeColor);

        btn = (ImageView)this.findViewById(R.id.stop);
        if (btn != null)
            btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }


    // Always clears the pending flag, so progress asked for earlier is not shown later.
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShowing = false;
    }

    // Shows pause and hides play only when isPlaying is true and the service is on this playlist;
    // every other case shows play and hides pause.
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Toggle play/pause buttons
        boolean isPlayingThisPlaylist = isPlaying ? isPlayingThisPlaylist() : false;
        if (this.playButton == null) this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) this.playButton.setVisibility(View.GONE);
            else this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) this.pauseButton.setVisibility(View.VISIBLE);
            else this.pauseButton.setVisibility(View.GONE);
        }
    }

    // OK and Cancel share one click listener, which tells them apart by its which argument; back
    // or a touch outside calls the cancel listener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Both result actions are received without any further work.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(
                    intentAction)) {
                // The ringtone was set successfully.

            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(
                    intentAction)) {
                // An error occurred in the service.
            }
        }
    }

    // ==============================================================================================
    // isNewLastBadHtml
    //
    // Determines if the specified url does not match the url stored in lastBadHtml.
    //
    @SuppressWarnings("ConstantConditions")
    private boolean isNewLastBadHtml(String url) {
        // A null url counts as not new, so no fetch is started for it and the dialog opens with an
        // empty track.
        boolean altered = url != null && !url.equals(this.lastBadHtml);
        return altered;
    }

    // Text for the track-info dialog; written by the fetch callbacks, read by onPrepareDialog for
    // dialog 2, and saved across recreation.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    // True while dialog 2 should be shown; it also sets the stored-playlist max age to 0 in
    // onCreate.
    boolean showingTrackInfo;
    // Item whose info is being fetched; saved as a Parcelable so onCreate can detect an
    // interrupted fetch.
    AudioItem pendingTrackInfoItem;
    // Uri of the last stream whose info fetch failed; volatile, so a write from another thread is
    // seen by the UI thread.
    volatile String lastBadHtml;
    // Current info task, cancelled from the waiting dialog or in onDestroy and cleared when its
    // result arrives.
    TrackInfoTask trackInfoTask;
}
