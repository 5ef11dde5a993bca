/*
 * Drives a screen that lists the tracks of a bundled radio playlist and controls their playback
 * through a bound AudioService, with a bound AudioCacheService tracking downloaded copies. On
 * create it either builds the playlist straight from resource arrays or asks the playlist manager
 * service to load a saved file; PlaylistManagerReceiver then installs the result, hands it to the
 * audio service and refreshes the list adapter. Playback state, position and now-playing text
 * arrive as local broadcasts that AudioServiceReceiver turns into button, title and time updates,
 * while progressUpdater and a BlinkTimer animate the time view. Long-press menus set tracks as
 * system sounds after a write-settings and storage permission chain, share text, or fetch track
 * info into managed dialogs. Receivers and bindings are made in onStart and released in onStop,
 * and the playlist field is shared by every path, so it may be null until a load or build
 * finishes.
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
 * Acts as click listener for the control buttons and as item and context-menu listener for the
 * PlaylistAdapter rows, so the adapter calls straight back into onItemClick and
 * onCreateItemContextMenu with a row position that doubles as the playlist index.
 */
public class Shoutcastradio_1581862549_2083248e76 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker materialChecker = new ParentChecker();

    // Communication with services
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null only between onStart, which creates and registers it, and
     * onStop, which unregisters and nulls it; the null checks in onStart rely on this to avoid
     * registering the same receiver twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Empty override: the superclass version is not called when the user leaves the activity, for
     * example with the Home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True when the track resources have to be expanded by the playlist manager; it decides
     * whether onStop saves the playlist file and whether onRestart refreshes ads, and it is kept
     * across rotation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first
     * time both a playlist and a bound service are available, it starts track 0 if the service is
     * idle, and is then cleared so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Updates the track adapter with the playlist.
     */
    private void refreshPlaylistAdapter() {
        // Called before onCreate has found the recycler view, there is nothing to bind the
        // playlist to yet.
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as both click and context-menu
        // listener; later calls only swap the playlist on the existing adapter, so the adapter
        // object and its listeners are reused.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1581862549_2083248e76));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list view position
        restoreListPosition();

        // Auto-play needs both a playlist to index into and a bound service; if either is missing
        // the auto-play flags stay set, so the audio service connection callback can try again
        // once binding completes.
        if (playlist == null || audioService == null)
            return;

        // If we should auto-play now, do so
        if (autoPlayTrackIndex >= 0) {
            // An explicit AutoPlayTrack index from the launching intent wins over the generic
            // start-at-first-track request. For example, with AutoPlayTrack 4 and the service
            // stopped, track 4 starts and the index resets to -1; if the service is already
            // playing, nothing starts but the index is still reset, so a later refresh never
            // retries it.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or is paused on a different
            // playlist. When the service plays, or is paused on this same list, no track is
            // started from here.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1; // Cancel any further attempts to auto-play
        } else if (autoPlayPending) {
            // Same idle test as above: start only if the service is stopped, or paused on some
            // other list, but begin at the first track.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            // Neither auto-play request is pending, so the flags are left as they are and the
            // reset below is skipped.
            return;
        }

        // Cancel any further attempts to auto-play
        autoPlayPending = false;
    }

    /**
     * Restores the previously saved scroll position of the list.
     */
    private void restoreListPosition() {
        // getPreferences is the store private to this activity, where saveListState wrote the
        // first fully visible row; with no saved value the list scrolls to the top, position 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt(PREF_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving the event name "radio_event".
     */
    private static String getAnalyticsEventName() {
        // Name of the analytics event for this activity type.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1581862549_2083248e76_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gets the preferences for playlists in this activity.
     */
    private SharedPreferences getAudioPreferences() {
        // A preferences file with a fixed name holds the shuffle and repeat mode names written by
        // setShuffleMode and setRepeatMode; it is separate from the getPreferences store that
        // holds the list position and playback state.
        return this.getSharedPreferences(
                "com.mivorio.dev516441.app491265.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the current shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        // Reads the saved mode name, with SEQUENTIAL when nothing was saved; the stored text must
        // be a ShuffleMode constant name, since Enum.valueOf throws IllegalArgumentException for
        // any other name.
        ShuffleMode shuffleMode = ShuffleMode.valueOf(getAudioPreferences().getString(PREF_KEY_SHUFFLE_MODE, "SEQUENTIAL"));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Formats the current track information to use in shares.
     *
     * @param item The audio item.
     * @return The formatted now-playing text.
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, so an item that is null, or has neither a title nor a URI, still produces
        // the listening_to string, just with an empty argument.
        String nowPlaying = "";

        // If we have a title use the title and
        // whatever else is available.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // If we have any metadata, format it
                nowPlaying = title;
                // Builds "title (artist, album, year)" from whichever fields are non-empty,
                // joining them with ", ". For example, title "Song", no artist, album "LP" and
                // year "1999" give "Song (LP, 1999)"; with no artist, album or year the
                // parentheses are left out and only "Song" remains.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }

                // Append the URL, if any
                if (item.isShareableUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title the raw URI becomes the whole text, and the shareability check
                // used on the titled branch is not applied here.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Every path ends here, wrapping the collected text in the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Shows a dialog explaining why a permission is required.
     *
     * @param message        The message explaining why the permission is needed.
     * @param onClick        The listener to call when OK or Cancel is clicked.
     * @param onDialogCancel The listener to call if the dialog is canceled.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onDialogCancel) {
        // Both buttons share one listener, which tells them apart by its which argument; a back
        // press or outside touch goes to onDialogCancel instead, so callers must reset their
        // pending state in both callbacks.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onDialogCancel)
                .create()
                .show();
    }

    /**
     * Determines whether the current device is a phone (as opposed to a device with no telephony).
     */
    private boolean isPhoneDevice() {
        // Starts true, so a device whose TelephonyManager cannot be obtained is treated as a
        // phone; only an explicit PHONE_TYPE_NONE makes the result false.
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    /**
     * Checks the storage permission and, if it is granted, sets the track as a ringtone,
     * notification sound, or alarm sound. Otherwise requests the permission.
     *
     * @param requestCode The permission request code, which also selects the sound type.
     * @param trackIndex  The index of the track that will be set.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        // The request code and track index are stored first because the permission answer arrives
        // later, in onRequestPermissionsResult or a dialog callback, which read them back from
        // these fields.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // WRITE_EXTERNAL_STORAGE must be granted before SetRingtoneService is asked to set the
        // sound; without it the method ends here after starting either an explanation dialog or a
        // system permission request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system reports that a rationale should be shown, the explanation dialog
            // comes first and only its OK button leads on to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // requestPermissions reuses the stored code, so the result
                                        // callback can tell which of the three sound types was
                                        // wanted.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1581862549_2083248e76.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button clears the pending request,
                                        // so a later write-settings result in onActivityResult
                                        // cannot replay it.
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
                return;
            }
            // No explanation is needed, so the system request goes out directly, and the same code
            // returns to onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already granted, so the request code selects the sound type directly: 1
        // for the ringtone, 2 for the notification sound and 3 for the alarm sound; any other code
        // does nothing.
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case STORAGE_PERMISSION_FOR_ALARM_SOUND:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The pending state is reset after a direct set so it never outlives the action that used
        // it.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows a dialog asking the user to provide permission to write to the system settings.
     *
     * @param requestCode The permission request code for the type of sound that will be set.
     * @param trackIndex  The index of the track that will be set.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stores the pending request so onActivityResult can resume it through
        // setAudioWithPermission once the user comes back from the system screen with write access
        // granted.
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system page for this package's write-settings access;
                                // request code 50 is the value onActivityResult matches to
                                // recognise the return from this screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev516441.app491265"));
                                startActivityForResult(intent, 50);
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
     * Determines whether we can write to the Android system settings.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so older devices are treated as able
        // to write system settings.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Gets whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so storage mounted read-only is reported as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Sets a track as either a ringtone, notification sound, or alarm sound.
     *
     * @param trackIndex   The index of the track in the playlist.
     * @param ringtoneType The type of the ringtone: {@link RingtoneManager#TYPE_RINGTONE},
     *                     {@link RingtoneManager#TYPE_NOTIFICATION}, or
     *                     {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        // The checks run in a fixed order, each ending with its own toast: storage mounted,
        // playlist present, index valid, item not a live stream, and the ringtone type only on
        // phones; only when all pass is the work handed to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an index that no longer fits the current playlist, for
        // example one kept through a permission dialog while the list was reloaded, shows the
        // could-not-get toast instead of reading out of range.
        AudioItem currentItem = playlist.isValidIndex(trackIndex)
                ? playlist.getItem(trackIndex)
                : null;
        if (currentItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Items whose type reports a live stream are refused with a message that names the
        // requested sound type.
        if (currentItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Ringtones can only be set on devices with telephony.
        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The item, the playlist's folder and the RingtoneManager type travel as extras; the
        // service answers with the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is
        // registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gets a string that tells the user what type of ringtone will be set.
     *
     * @param ringtoneType The ringtone type. @see {@link #setRingtoneForItem}
     * @return The string.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers must pass one of them.
        int type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(type);
    }

    /**
     * Receives broadcasts from the {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Receives broadcasts from the {@link AudioService}, retrieves the
     * extras, and updates the UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * LocalBroadcastManager delivers to registered receivers on the main thread, so this
         * handler can touch views directly.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts if the service isn't playing
            // this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            // STATE_CHANGED carries a PlaybackState name; each state sets the play and pause
            // buttons, the time text and the blinker, and the adapter is refreshed afterwards so
            // the rows follow the new state.
            if ("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED".equals(action)) {

                // Retrieve the extras to use below
                String stateName = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.STATE");
                intent.getIntExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant; Enum.valueOf throws on null
                // or on any other name.
                PlaybackState stateValue = PlaybackState.valueOf(stateName);
                switch (stateValue) {
                    // Preparing already shows the pause button (true), stops any blinking left
                    // from a paused state and resets the position display to zero for the new
                    // track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // onStop nulls seekBar, so after a restart it may be null here and is looked
                    // up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing calls updatePlaybackUi, which also schedules the one-second
                    // progressUpdater, then forces the pause button visible and stops the blinking
                    // so the time shows steadily.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position on screen but starts the blinker, which
                    // toggles the time view's visibility on each tick.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Update the "Currently playing" indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar, if it exists
                if (seekBar != null) {
                    // The same position value drives both the seek bar progress and the formatted
                    // time; without a seek bar only the text is updated.
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));

                } else {
                    // Just set the current time text view
                    int position = intent.getIntExtra("com.mivorio.dev516441.app491265.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText;

                // If there is no text, display a message indicating so.
                // If playback has stopped, clear the title.
                nowPlayingText = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text is blanked
                // instead when the service is stopped and the title is not already no_track, so a
                // stopped player does not keep showing a track title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev516441.app491265.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title untouched.
                String errorMessage = intent.getStringExtra("com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Both ringtone actions are received but neither changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receives broadcasts from the {@link Shoutcastradio_1581862549_2083248e76_PlaylistManager}, retrieves the
     * extras, and updates the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the saved playlist file was read. playingThisPlaylist is computed
            // against the previous list before the field is replaced, and it also counts a service
            // with no list at all, so the service is handed the new list in either case.
            if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .matches(playlist));
                // Repeat mode name from the audio preferences, OFF when unset; like the shuffle
                // name, it must match a RepeatMode constant.
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString(PREF_KEY_REPEAT_MODE, "OFF"));
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager shares the loaded list through a static holder; null means there is
                // nothing to install and the handler returns without touching the UI.
                Playlist tracks = Shoutcastradio_1581862549_2083248e76_PlaylistManager.getCurrentPlaylist();
                if (tracks == null)
                    return;

                // The loaded list replaces the field outright. Repeat and shuffle come from the
                // saved modes, not from whatever the saved file held.
                playlist = tracks;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Hand the loaded playlist to the service
                syncServicePlaylist(playlist);

                // Runs after syncServicePlaylist so the auto-play test inside it compares against
                // the playlist the service holds after the handover.
                refreshPlaylistAdapter();
                // Saves the list back through the manager with the repeat and shuffle modes just
                // applied.
                savePlaylistFile();

                // When the service had no list or one matching the previous field value, it is
                // given the new object directly, whatever syncServicePlaylist decided.
                if (playingThisPlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updatePlaybackUi();

                // Blink the time if the track is paused.
                if (audioService != null && isPlayingThisPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // There is no saved playlist, so build it by expanding.
                expandPlaylist();

            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED runs the same install steps as PLAYLIST_LOADED but does not
                // save here, because expandPlaylist already asked the manager to save after
                // expanding; the refresh spinner is hidden whether or not a list came back.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .matches(playlist));
                RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString(PREF_KEY_REPEAT_MODE, "OFF"));
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist tracks = Shoutcastradio_1581862549_2083248e76_PlaylistManager.getCurrentPlaylist();

                // Update the service with the updated tracks.
                if (tracks != null) {
                    playlist = tracks;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name; a missing status is ignored, and only
                // ERROR_EXPANDING changes the UI, by stopping the refresh spinner that
                // expandPlaylist started.
                String statusString = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS");
                if (statusString == null)
                    return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Expanding failed, so stop the refresh indicator.
                        hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Passes a newly loaded playlist to the audio service. If the service was playing a matching
     * playlist, the current track position is carried over; if it was playing an unrelated
     * playlist, the service is left alone.
     *
     * @param tracks The new playlist.
     */
    private void syncServicePlaylist(Playlist tracks) {
        // Nothing happens without a bound service or a list to give it.
        if (audioService == null || tracks == null)
            return;

        // If the service already holds a list, three cases follow: a list identical to the
        // activity's keeps its position as is; a matching but different list has its current index
        // realigned to the service's current item; an unrelated list makes the method return
        // without touching the service. With no list in the service the new one is installed
        // directly.
        Playlist oldPlaylist = audioService.getPlaylist();
        if (oldPlaylist != null) {
            Playlist.ensureInitialized();
            if (!oldPlaylist.isIdentical(playlist)) {
                if (!oldPlaylist.matches(tracks))
                    return;

                // Try to match up the current position.
                int currentIndex = oldPlaylist.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = tracks.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = tracks.indexOfUri(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                if (tracks.isValidIndex(currentIndex)) {
                    tracks.setCurrentIndex(currentIndex);
                }
            }

            // Copies the service's playback state onto the new list so the list reports the same
            // state as the service after the swap.
            tracks.playbackState = audioService.getState();
        }

        // Reached when the service had no list or a matching one; playerType is set to 3, the same
        // value the PLAYER_TYPE extras in this activity carry.
        audioService.setPlaylist(tracks);
        audioService.playerType = 3;
    }

    // Playlist file name
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1581862549_2083248e76_playlist.json";

    // The key to the list view position index
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    // The key to the playlist's playback state
    private static final String PREF_KEY_PLAYER_STATE = "playerState";

    // The key to the index of the currently selected item
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /*
     * Handles clicks on the playback controls and mode indicators.
     */
    @Override
    public void onClick(View source) {
        if (source == null)
            return;

        int sourceId = source.getId();

        // Play hands this activity's playlist to the service and sends the play action with the
        // playlist's current index, or 0 with no playlist, so pressing play after moving with prev
        // or next starts from that row.
        if (sourceId == R.id.play) {
            if (audioService != null) {

                // Give the service this playlist and start playing it.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int currentIndex = (playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0;
                intent.putExtra(
                        "com.mivorio.dev516441.app491265.extra.TRACK_INDEX",
                        currentIndex);
                intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (sourceId == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go straight to the service as start commands and do not check
                // which list it is playing.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (sourceId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (sourceId == R.id.prev) {
            // Prev and next drive the service only when it is playing this list; otherwise they
            // just move the playlist's current index and refresh the rows, so a later play press
            // starts there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (sourceId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (sourceId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // playlist's own field.
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (sourceId == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved to
            // preferences and announced by a toast.
            RepeatMode repeatMode = RepeatMode.valueOf(getAudioPreferences().getString(PREF_KEY_REPEAT_MODE, "OFF"));
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Last swatch color painted behind the music controls; onToolbarSwatchReady leaves it
     * unchanged when given -1.
     */
    private int swatchColor;

    /**
     * Gets whether the parent (Main Menu) activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared checker.
        return materialChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // The app's theme color
    int themeColor = -1;
    /**
     * Last text given to setTrackTitle, kept even while no title view exists; it is saved in the
     * instance state and compared with the no_track string to decide whether the title should be
     * cleared.
     */
    private String statusText;
    /**
     * -1 means no request is pending; otherwise one of the STORAGE_PERMISSION_FOR_ codes waiting
     * for a permission or write-settings answer.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index for that pending request, also -1 when none is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Updates the play and pause buttons for when the current track starts, resumes, or stops.
     *
     * @param isPlaying Whether the track is currently playing.
     */
    private void updatePlayButtons(boolean isPlaying) {

        // Pause is shown only when the caller reports playing and the service holds this
        // activity's list; for any other list the play button stays visible, so pressing it moves
        // the service to this list.
        boolean playingThisStream = isPlaying && isPlayingThisPlaylist();

        // The buttons are looked up lazily because they live in the controls layout inflated from
        // a ViewStub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisStream) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisStream) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Permission request codes for the storage permission
    private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
    /**
     * The same three values are passed to requestPermissions and route the answer in
     * onRequestPermissionsResult to the matching sound type.
     */
    private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * An empty grantResults array, which the platform delivers when a request is interrupted,
     * counts as denied; a grant resumes with the stored pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this activity did not issue are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Regardless of the outcome, clean up the permission request fields.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen re-enters setAudioWithPermission, which then checks
     * the storage permission in turn; without write access the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system's write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows a toast (short popup) message.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {

        // An empty or null message shows nothing; otherwise one Toast object, created on first
        // use, has its text replaced and is shown again instead of a new toast being built each
        // time.
        if (message == null || message.length() <= 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The desired shuffle mode.
     * @param message     The message to display, possibly {@code null} or empty.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {

        // The mode is written to the activity's list, then to the service's list (the local
        // variable shadows the field), then to preferences, so getShuffleMode and later playlist
        // builds see the new value.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Update the service's playlist, if any
        Playlist playlist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Save the mode to preferences
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is pinned to the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a spinner requested before
        // the menu existed, recorded in progressWhenReady, is started now that the item has been
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Held so showRefreshAction and hideRefreshAction can expand or collapse its action view; null
     * until the menu is created, and again when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu item exists, and survives rotation through
     * the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Shows the refresh progress on the action bar item, or remembers to do so once the item exists.
     */
    private void showRefreshAction() {
        // Expanding the item's action view is what shows the progress; once shown, the pending
        // flag is cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // There's no menu item yet. When the options menu is created,
            // we'll start the progress.
            progressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress on the action bar item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sets the mode for playing tracks on repeat.
     *
     * @param repeatMode The desired repeat mode.
     * @param message    The message to display, possibly {@code null} or empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        // Notify the service, if any
        if (audioService != null) {
            // Unlike shuffle, the service is told through its own setRepeatMode call instead of by
            // editing its playlist.
            audioService.setRepeatMode(repeatMode);
        }

        // Notify the playlist, if any
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode to preferences
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // The display rotation when the activity was created
    private int displayRotation = -1;

    /**
     * Single toast reused by showToast; the error toasts elsewhere are separate Toast.makeText
     * calls.
     */
    private Toast toast = null;

    // Colors applied to the controls on the toolbar
    private int toolbarColor = -536870913;
    /**
     * Starts at the same value as toolbarColor; both are recomputed only in applyToolbarColors.
     */
    private int toolbarTintColor = -536870913;

    /**
     * Applies colors to the controls on the toolbar.
     *
     * @param themeColor The toolbar's color, or -1 to use the toolbar theme's default color.
     * @see #onToolbarSwatchReady
     */
    private void applyToolbarColors(int themeColor) {

        // -1 means use the foreground color of the toolbar theme; if that theme attribute is
        // unset, toolbarColor keeps its previous value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int toolbarThemeStyleId = ThemeUtils.getThemeStyle(this, toolbarTheme);
                int themeDefaultColor = ThemeUtils.getForegroundColor(toolbarThemeStyleId);
                toolbarColor = themeDefaultColor;
            }
        } else {
            toolbarColor = themeColor;
        }

        // The tint starts equal to toolbarColor and becomes the theme's accent color when a
        // toolbar theme exists, but the controls colored below all use toolbarColor, not the tint.
        toolbarTintColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarThemeStyleId = ThemeUtils.getThemeStyle(this, toolbarTheme);
            int themeTintColor = ThemeUtils.getAccentColor(toolbarThemeStyleId, toolbarColor);
            toolbarTintColor = themeTintColor;
        }

        // Color the controls on the toolbar.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and paints every visible pixel in the one color.
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scroll offset of the description in the track info dialog, captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog; freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    // The last live item URL for which no track info was found.
    // Prevents repeated requests for the same page.
    volatile String lastBadHtml;
    // The track info dialog
    private View trackInfoView;
    // The last retrieved track info
    String trackTitle;
    /**
     * These fields carry the dialog content from showTrackInfo to onPrepareDialog and survive
     * rotation through the instance state bundle.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // The item to get track info on
    AudioItem pendingItem;
    // Async task to get track info.
    TrackInfoTask trackInfoTask;
    // Whether the track info dialog should be displaying.
    boolean showingTrackInfo;

    // The index of the track to start auto-playing.
    // Reset to -1 when the auto-play command has been issued.
    private int autoPlayTrackIndex = -1;

    @Override
    public void onPause() {
        // The scroll position and playback state are saved on every pause, not only when the
        // activity finishes.
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Builds track info dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the managed dialog API: each id is built once here and filled again by
        // onPrepareDialog each time showDialog is called for it.
        Dialog dialog;
        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can
                // fill it; OK and cancel both clear showingTrackInfo so the dialog is no longer
                // treated as showing, including after a rotation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
                break;

            case TRACK_INFO_PROGRESS_DIALOG_:
                // Cancelling the spinner cancels the running info task, forgets the item and
                // removes the dialog, so the next showDialog builds and prepares a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_);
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

    /*
     * Fills in the track info dialog, or starts retrieving the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Filled only when showTrackInfo has set showingTrackInfo and the view exists; each
            // field below shows its heading, divider and text when non-empty, or hides all three.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title shows track_has_no_title instead of a blank line.
                    title.setText(trackTitle != null && trackTitle.length() > 0
                            ? trackTitle
                            : getString(R.string.track_has_no_title));
                }

                // Show or hide artist, if any
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                // Show or hide album, if any
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                // Show or hide year, if any
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // Show or hide ShoutCast, if any
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutCastHeading != null)
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    if (shoutCastLine != null)
                        shoutCastLine.setVisibility(View.VISIBLE);
                    if (shoutCast != null) {
                        shoutCast.setText(trackShoutcast);
                        shoutCast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null)
                        shoutCastHeading.setVisibility(View.GONE);
                    if (shoutCastLine != null)
                        shoutCastLine.setVisibility(View.GONE);
                    if (shoutCast != null)
                        shoutCast.setVisibility(View.GONE);
                }

                // Show or hide description, if any
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_) {

            // Start the track info task for the pending item.
            AudioItem item = pendingItem;
            // Preparing the progress dialog is what starts the fetch, so each showDialog for it
            // launches a new task for pendingItem.
            if (item != null) {

                // Live streams query their stream server for listener and bitrate figures; other
                // items read tags from a bundled asset or a remote file.
                if (item.type.isLiveStream()) {

                    // Don't request the same page again if it had no track info.
                    if (!differsFromLastHtml(item.uri)) {
                        // A URL whose last lookup failed skips the network and opens the dialog
                        // with empty server info.
                        showTrackInfo(item, ResolvedTrack.empty(), null);
                    } else {

                        // Set up the track info task
                        pendingItem = item;
                        ShoutcastInfoTask.DownloadListener retriever = new ShoutcastInfoTask.DownloadListener() {

                            @Override
                            public void onTrackResolved(ResolvedTrack resolvedTrack) {
                                // showTrackInfo posts its UI work through the handler, so the
                                // thread this callback arrives on does not matter for the views.
                                showTrackInfo(item, resolvedTrack, null);
                            }

                            @Override
                            public void onError(String backgroundedHtml, int status) {
                                // Couldn't get the track info; the empty track follows
                                if (backgroundedHtml != null
                                        && backgroundedHtml.length() > 0) {
                                    // lastBadHtml is set only from the failed page's non-empty
                                    // uri, and only when resolving failed. It is saved in the
                                    // instance state, so it survives rotation.
                                    lastBadHtml = backgroundedHtml;
                                }
                            }
                        };

                        // Start it
                        ShoutcastInfoTask task = new ShoutcastInfoTask(retriever);
                        // Kept in trackInfoTask so cancelling the spinner or destroying the
                        // activity can cancel the task.
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                } else {

                    // Set up the task to retrieve track info
                    pendingItem = item;
                    InfoCallback retriever = new InfoCallback() {
                        @Override
                        public void onInfoLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, ResolvedTrack.empty(), metadata);
                        }
                    };

                    // Bundled assets sit under the playlist's folder when one is set; for example
                    // folder "audio" and uri "a.mp3" open the asset "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(retriever);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(url);
                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            // Show the track info box anyway
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ResolvedTrack.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other non-live items are read from their URI by RemoteInfoTask in the
                        // background.
                        RemoteInfoTask task = new RemoteInfoTask(retriever);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // The item was cleared already. Give up.
                if (handler != null) {
                    // Removal is posted rather than done inline because the progress dialog is
                    // still being prepared at this point.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_);
                            Toast.makeText(Shoutcastradio_1581862549_2083248e76.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /*
     * Determines whether the given page differs from the
     * last page without track info.
     */
    private boolean differsFromLastHtml(String pageUrl) {
        // A null URL counts as not different, which sends it down the no-request path; for
        // example, with lastBadHtml equal to "a", "a" gives false and "b" gives true.
        boolean differs = pageUrl != null && !pageUrl.equals(lastBadHtml);
        return differs;
    }

    /**
     * Stores the retrieved track info and shows it in the dialog.
     */
    private void showTrackInfo(AudioItem trackItem, ResolvedTrack mp3Info, TrackMetadata metadata) {

        // Clear track info references
        trackInfoTask = null;
        pendingItem = null;

        // Show track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Close the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_);

                    // ResolvedTrack.empty() is compared by reference, so only that shared empty
                    // instance takes the fallback branch.
                    if (mp3Info != null && mp3Info != ResolvedTrack.empty()) {

                        String lineSeparator = System.getProperty("line.separator");
                        StringBuilder sb;

                        // Set the track info.
                        // Don't show empty line breaks if there is no summary.
                        String summary = mp3Info.getSongTitle();
                        // With a non-empty song title the dialog title is the item title, a blank
                        // line, then the song; for example "Station" and "Song" give "Station", an
                        // empty line, "Song". With an empty song title only "Station" remains.
                        trackTitle = summary.length() > 0
                                ? trackItem.title + lineSeparator + lineSeparator + mp3Info.getSongTitle()
                                : trackItem.title;
                        sb = new StringBuilder();
                        // Nonzero status picks the online label; current and unique listeners,
                        // peak, maximum and bitrate then fill one line each of the server summary.
                        int statusResId = mp3Info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        sb.append(getString(statusResId)).append(lineSeparator);
                        sb.append(getString(
                                R.string.metadata_current_listeners,
                                mp3Info.currentListeners,
                                mp3Info.uniqueListeners)).append(lineSeparator);
                        sb.append(getString(
                                R.string.metadata_peak_listeners,
                                mp3Info.peakListeners)).append(lineSeparator);
                        sb.append(getString(
                                R.string.metadata_max_listeners,
                                mp3Info.maxListeners)).append(lineSeparator);
                        sb.append(getString(
                                R.string.metadata_bitrate,
                                mp3Info.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = trackItem.title;
                        trackShoutcast = "";
                    }

                    // The other summary fields come from a file's tags, if any
                    trackArtist = metadata != null ? metadata.artist : "";
                    trackAlbum = metadata != null ? metadata.album : "";
                    trackYear = metadata != null ? metadata.year : "";
                    trackDescription = trackItem.description;

                    // Newly fetched info always starts the description at the top.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    differsFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Stores a ShuffleMode name in the getAudioPreferences file; the repeat key below stores a
     * RepeatMode name in the same file.
     */
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Context items use the group id for the action and the item id for the playlist index, as
        // added in onCreateItemContextMenu; an item id of -1 carries no track and goes to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Every recognized group reports handled, even when a feature flag or a missing playlist
        // made it do nothing.
        boolean handled = true;
        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_RINGTONE:

                if (!ringtoneEnabled)
                    break;

                // Write-settings access is checked before storage access; without it the user is
                // sent to the settings screen first and onActivityResult continues the chain.
                if (canWriteSettings()) {
                    setAudioWithPermission(STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                } else {
                    // Ask for the system permission to change the sound settings.
                    requestWriteSettings(STORAGE_PERMISSION_FOR_RINGTONE, itemId);
                }

                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (!shareEnabled)
                    break;

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        String shareText = formatNowPlaying(currentItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                        }
                        // ACTION_SEND with text/plain lets any app that accepts shared text
                        // receive the formatted now-playing line.
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent == null)
                    break;

                startActivity(shareIntent);

                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:

                if (!notificationSoundEnabled)
                    break;

                if (canWriteSettings()) {
                    setAudioWithPermission(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, itemId);
                } else {
                    // Ask for the system permission to change the sound settings.
                    requestWriteSettings(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, itemId);
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:

                if (!alarmSoundEnabled)
                    break;

                if (canWriteSettings()) {
                    setAudioWithPermission(STORAGE_PERMISSION_FOR_ALARM_SOUND, itemId);
                } else {
                    // Ask for the system permission to change the sound settings.
                    requestWriteSettings(STORAGE_PERMISSION_FOR_ALARM_SOUND, itemId);
                }

                break;

            case CONTEXT_MENU_GROUP_PLAY:
            // Group 15 is handled exactly like the play group.
            case 15:
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Downloadable, non-live items go to the cache service directly when it is bound, or
            // through a DOWNLOAD start intent with autoplay off when it is not.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist == null)
                    break;

                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem == null)
                    break;

                // Only allow downloading cacheable and non-live track files
                if (!selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
                    break;

                if (cacheService == null) {
                    Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    cacheService.downloadFile(selectedItem.uri);
                }

                break;

            case CONTEXT_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs a bound cache service; unlike download and delete, there is no
                // intent path for it.
                if (playlist == null || cacheService == null)
                    break;

                AudioItem itemToCancel = playlist.getItem(itemId);
                if (itemToCancel != null) {
                    cacheService.cancelDownload(itemToCancel.uri);
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_PLAY:
                if (playlist != null) {

                    // Only non-live, cacheable tracks can be downloaded.
                    AudioItem itemToPlay = playlist.getItem(itemId);
                    if (itemToPlay == null || !itemToPlay.isDownloadable() || itemToPlay.type.isLiveStream())
                        break;

                    // Download then play: a PendingIntent carries the play command for the cache
                    // service to fire once the file is ready, with the track index, playlist id
                    // and manager prefix, plus a second PendingIntent that loads the saved
                    // playlist file in case the service has no list loaded.
                    int requestId = RequestCodes.next();

                    // Build the intent the cache service uses to play the item
                    // once it has been downloaded.
                    Playlist currentPlaylist = playlist;
                    String fileName = itemToPlay.title;

                    Intent playIntent = new Intent("com.mivorio.dev516441.app491265.audio.action.PLAY", null,
                            this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1581862549_2083248e76_PlaylistManager.getPrefix());
                    if (fileName != null && !fileName.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev516441.app491265.extra.TITLE", fileName);
                    }

                    // Set up the intent to load the playlist if it's not loaded
                    Intent loadIntent = Shoutcastradio_1581862549_2083248e76_PlaylistManager.createLoadIntent(
                            this,
                            PLAYLIST_FILENAME);
                    // Each PendingIntent takes its own RequestCodes.next() value, because
                    // PendingIntents differing only in extras would otherwise be treated as the
                    // same one.
                    PendingIntent loadIntentPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                    PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);
                    if (playIntentPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (cacheService != null) {
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the pending play intent asks for the same
                        // thing.
                        cacheService.download(itemToPlay.uri, false, true, playIntentPending);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", itemToPlay.uri);
                        downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev516441.app491265.extra.AUTOPLAY_INTENT", playIntentPending);
                        startService(downloadIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case CONTEXT_MENU_GROUP_CACHE_CLEAR:
                if (playlist == null)
                    break;

                AudioItem itemToDelete = playlist.getItem(itemId);
                if (itemToDelete == null)
                    break;

                // Deletion uses the bound service when available and a DELETE start intent
                // otherwise.
                if (cacheService != null) {
                    cacheService.deleteFile(itemToDelete.uri);
                } else {
                    Intent intent = new Intent("com.mivorio.dev516441.app491265.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev516441.app491265.extra.FROM_URI", itemToDelete.uri);
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_GROUP_CACHE_RESET:
                // Resetting the track being played first turns autoplay off and stops playback,
                // then zeroes its cached size; for any other track only the size is zeroed, and
                // only with a bound cache service. The rows are refreshed only when something was
                // cleared.
                if (audioService == null || playlist == null)
                    break;

                boolean clearedSomething = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;

                    // Release the player before resetting the item.
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();

                    if (cacheService != null) {
                        String fileName = playlist.getUri(itemId);
                        cacheService.setItemSize(fileName, 0);
                    }

                    clearedSomething = true;
                } else {
                    if (cacheService != null) {
                        String fileName = playlist.getUri(itemId);
                        cacheService.setItemSize(fileName, 0);
                        clearedSomething = true;
                    }
                }

                if (clearedSomething) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                // Stop and pause act only when the long-pressed row is the current track of the
                // list the service is playing; autoplay is turned off first.
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null
                        && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case CONTEXT_MENU_GROUP_SHOW_TRACK_INFO:
                // pendingItem must be set before showDialog, because preparing the progress dialog
                // reads it to start the fetch.
                if (playlist != null) {
                    AudioItem itemToShow = playlist.getItem(itemId);
                    if (itemToShow != null) {
                        pendingItem = itemToShow;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Plays the item at a given index.
     *
     * @param itemId The index of the item to play.
     */
    private void playTrack(int itemId) {

        // Be sure the playlist holds the current item
        if (playlist != null)
            playlist.setCurrentIndex(itemId);

        // Find the item at the selected index
        AudioItem currentItem = null;
        // The row is resolved through the adapter after the playlist's current index is moved to
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(itemId);

        }

        // An index the adapter cannot resolve, or no bound service, stops here with only the
        // playlist index changed.
        if (currentItem != null) {

            if (audioService != null) {

                // Give the service this playlist and start playing the item.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Unlike the play button, no PLAYER_TYPE extra is added; the type is set on the
                // service field above instead.
                intent.putExtra("com.mivorio.dev516441.app491265.extra.TRACK_INDEX", itemId);
                startService(intent);

                // Look up the title view again when the UI is updated.
                trackTitleView = null;

                // Handle bind, if needed
                if (!serviceBound) {
                    // When not yet bound, the same play intent is used to bind, and bindRequested
                    // keeps onStart from issuing a second bind; once bound, the UI is updated at
                    // once.
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Starts the playlist manager expanding the playlist.
     */
    private void expandPlaylist() {
        // An empty playlist shell with the current modes and this class name as id goes into the
        // manager's static holder before the EXPAND intent is sent, together with the four
        // resource arrays to expand from and the file to save into afterwards.
        Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1581862549_2083248e76_PlaylistManager.class);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = "Shoutcastradio_1581862549_2083248e76/radio_playlist_15";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.valueOf(getAudioPreferences().getString(PREF_KEY_REPEAT_MODE, "OFF"));
        playlistBuilder.id = getClass().getName();
        Shoutcastradio_1581862549_2083248e76_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1581862549_2083248e76_track_files);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1581862549_2083248e76_track_titles);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1581862549_2083248e76_track_descriptions);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1581862549_2083248e76_track_types);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts now and is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
        // handlers.
        showRefreshAction();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Local broadcast manager for communication with the services.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1581862549_2083248e76_activity_title);

        // Inflate the media controls and get the play and stop buttons
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; the play, pause and stop buttons
        // looked up below live in it, so it must be inflated first.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsContainer = musicControlsStub.inflate();
            if (musicControlsContainer == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so updates need
        // no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from AppInfo; the value is later passed to AppInfo.getAppName for the
        // fallback share text.
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeId(this);
        }

        // Restore saved state
        boolean previouslyLoadedInfo = false;
        // Restores the track info dialog state, the title text and the refresh flags saved by
        // onSaveInstanceState, under the same keys.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingItem = icicle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running, which forces maxAge 0 for the
            // playlist load below.
            if (pendingItem != null)
                previouslyLoadedInfo = true;

            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // See if we're supposed to auto-play a track
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1, the default, means no particular track was asked for.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh start, but not when opened from a notification.
        autoPlayPending = (icicle == null && !fromNotification);

        // When the manager is not busy expanding, the playlist is either requested from the saved
        // file (expandable resources) or built right here from the resource arrays.
        if (!Shoutcastradio_1581862549_2083248e76_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Shoutcastradio_1581862549_2083248e76_track_types,
                    R.array.Shoutcastradio_1581862549_2083248e76_track_files);

            // Either load the saved playlist, or build it from the track resources.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload if the track info dialog is involved; otherwise accept
                // a saved playlist up to 24 hours old.
                long maxAge = (showingTrackInfo || previouslyLoadedInfo)
                        ? 0
                        : 1000 * 60 * 60 * 24; // 24 hours

                // maxAge 0 rejects any saved file so the list is expanded afresh; otherwise a file
                // up to 24 hours old, 86,400,000 ms, is accepted. The manager answers with
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                Intent prefsIntent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.LOAD", null,
                        this, Shoutcastradio_1581862549_2083248e76_PlaylistManager.class);
                prefsIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                prefsIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(prefsIntent);
            } else {
                // Build the playlist
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                // Non-expandable resources become the playlist synchronously, so the adapter is
                // filled at once and auto-play waits only for the service binding.
                playlistBuilder.name = "Shoutcastradio_1581862549_2083248e76/radio_playlist_15";
                PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(
                        this,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_files,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_titles,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_descriptions,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_types
                );
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = RepeatMode.valueOf(getAudioPreferences().getString(PREF_KEY_REPEAT_MODE, "OFF"));
                tracksBuilder.id = this.getClass()
                        .getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a rotation during expansion the restored flags are kept; on a fresh start they
            // are recomputed, and the spinner is shown to match the running expansion.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_types,
                        R.array.Shoutcastradio_1581862549_2083248e76_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1581862549_2083248e76_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load an ad, if any
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Adjust the colors for the toolbar and associated controls
        applyToolbarColors(-1);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looks up the time view lazily and does nothing if the layout has none.
     */
    private void setTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Also the view the blinker toggles and one of the two anchors progressUpdater posts itself
     * on.
     */
    private TextView currentTimeView;
    /**
     * Cleared in onStop and in playTrack so the next setTrackTitle looks it up again;
     * updatePlaybackUi uses its null state to decide whether to restore the title.
     */
    private TextView trackTitleView;

    @Override
    public void onStart() {
        super.onStart();

        // Get the current player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if not already bound.
        if (!serviceBound && !bindRequested) {
            // bindRequested keeps a second bind from going out while the first is still
            // connecting; both flags are reset in onStop after unbinding.
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev516441.app491265.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev516441.app491265.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while unbound; its connection callback starts
        // CacheSyncTask.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up the audio service broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev516441.app491265.broadcast.ERROR");
            // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's
            // process arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up the ringtone broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev516441.app491265.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Set up the playlist manager broadcast receiver
        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Set up the view to reflect the current state, if possible
        updatePlaybackUi();
    }

    /**
     * Updates the UI to reflect the current playlist and playback state.
     */
    private void updatePlaybackUi() {

        // Does nothing until the service is bound, and reflects the service only when it holds
        // this activity's list.
        if (audioService == null)
            return;

        if (isPlayingThisPlaylist()) {
            // Restore the track title and time text.
            if (audioService.hasCurrentTrack()) {
                // The title is restored from the service only when the title view has not been
                // looked up yet, which is the case after onStop or playTrack cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known and shows 0:00.
                String timeText = currentPosition != -1
                        ? TimeFormatter.format(currentPosition)
                        : "0:00";
                setTimeText(timeText);


                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Starts the one-second position polling; progressUpdater keeps reposting
                        // itself while the service plays.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the title of the currently loaded track in the music controls on the toolbar.
     *
     * @param trackTitle The title text to display for the track. May be empty if not known.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no title view is found, so the text still reaches
        // onSaveInstanceState.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Checks whether the {@link AudioService} is currently playing this activity's playlist.
     *
     * @return {@code true} if the audio service has this activity's
     * playlist, {@code false} otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // Uses Playlist.matches, so the service may hold a different object for the same list, as
        // after a reload.
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Saves the list position and playlist state in SharedPreferences.
     */
    private void saveListState() {

        // Without the layout manager there is no position to save.
        if (layoutManager == null)
            return;

        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, returned when no row is fully visible, is stored as 0.
        if (listPosition == RecyclerView.NO_POSITION) {
            listPosition = 0;
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putInt(PREF_KEY_LIST_INDEX, listPosition);
                if (playlist != null) {
                    // The playback state name and current index are stored beside the list
                    // position in this activity's preferences.
                    editor.putString(PREF_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     *
     * @param swatchColor  The swatch color, or -1 if there is none.
     * @param toolbarColor The color for the controls on the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {

        // A -1 swatch leaves the controls background as it was; the toolbar color is applied to
        // the control icons and texts either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColors(toolbarColor);
    }

    /**
     * Saves the playlist, unbinds the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist if it hasn't been saved.
        if (playlistExpandable && !Shoutcastradio_1581862549_2083248e76_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Cancel the cache task, if any
        if (cacheTask != null) {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbind the service
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister and clear the audio service broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister and clear the ringtone broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister and clear the playlist manager broadcast receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // A blinking time view is stopped and left visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Dump any references to views
        trackTitleView = null;
        // Together with trackTitleView, seekBar is looked up again on next use after the activity
        // restarts.
        seekBar = null;

        // Clean up the refresh button
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Any running info task is cancelled and the service reference dropped, so a late
        // progressUpdater run sees null and returns early.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the current playlist to a file.
     */
    private void savePlaylistFile() {

        // The playlist reaches the manager through its static holder, not as an extra, so it is
        // set before the SAVE intent is started; a null playlist is handed over as it is.
        Intent saveIntent = new Intent(
                "com.mivorio.dev516441.app491265.Shoutcastradio_1581862549_2083248e76.PlaylistManager.action.SAVE",
                null,
                this,
                Shoutcastradio_1581862549_2083248e76_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Hand the playlist to the manager
        Shoutcastradio_1581862549_2083248e76_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Receives the item clicked in the list.
     *
     * @param position The index of the item clicked in the adapter.
     */
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Whether to display the ringtone option
    private boolean ringtoneEnabled = true;

    // Whether to display the notification sound option
    private boolean notificationSoundEnabled = true;

    // Whether to display the alarm sound option
    private boolean alarmSoundEnabled = true;

    // Whether to display the share option in the context menu
    private boolean shareEnabled = true;

    // Whether to display the share option in the options menu
    private boolean shareMenuEnabled = true;

    /*
     * Builds the context menu for a long-pressed track row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Add a title and items
        if (playlist != null && playlist.isValidIndex(position)) {
            // Every item added uses the row position as its item id, which onContextItemSelected
            // reads back as the playlist index; nothing at all is added for an invalid position.
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);

                menu.add(CONTEXT_MENU_GROUP_SHOW_TRACK_INFO,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phones, matching the refusal in
            // setRingtoneForItem.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE,
                        position,
                        Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves state information to a Bundle for later recreation.
     *
     * @see #onRestoreInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // pendingItem is saved only while a fetch is running, and the scroll offset is read from
        // the live dialog view only while the dialog is marked as showing.
        super.onSaveInstanceState(outState);

        // Store track info state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Store refresh action state so it can be restored after a screen rotation
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /*
     * Handles the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {

            // With a current service track, its now-playing text is shared unless empty or the
            // no_track placeholder, followed by a shareable URI; otherwise the playlist's current
            // item is formatted, and an empty result falls back to the app name.
            case R.id.share:
                String shareText = "";

                // Share the current track from the service if it's active,
                // otherwise the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }

                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Save the list position and expand the playlist
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Shuffle items change the mode without a toast and leave handled false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                break;

            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one they fall through to the superclass as
                // unhandled.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Identifier for the track info dialog
    private static final int TRACK_INFO_DIALOG_ID = 2;

    // Identifier for a progress dialog displayed while waiting for track info
    private static final int TRACK_INFO_PROGRESS_DIALOG_ = 3;

    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;

    /*
     * The following identify context menu item groups.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;

    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;

    // The audio service, if bound
    private AudioService audioService;

    // Whether the audio service is bound
    private boolean serviceBound = false;

    // Set to true when the bind request is sent
    private boolean bindRequested = false;

    /**
     * These values are switch labels in onContextItemSelected; 15 is listed there beside this one.
     */
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;

    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY = 11; // Download, then play
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12; // Download only
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13; // Cancel a download
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_CLEAR = 19; // Delete a cached file

    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;

    /*
     * Connects the audio service so this activity
     * can talk with it.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder p2) {

            // The binder exposes the running service through serviceRef, so the calls below go
            // straight to the service object.
            audioService = (AudioService) ((ServiceBinder) p2).serviceRef.get();
            serviceBound = true;

            // Set up the view to reflect the current state, if possible
            updatePlaybackUi();

            // Blink the time if this playlist's track is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Share the playlist with the service.
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty list matching ours, the activity adopts the
                // service's object so both share one current index and state; with no list or an
                // empty one, the service is given ours; a non-matching service list is left alone.
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    boolean isSame = playlist.matches(sp);
                    if (isSame) {
                        // Use the service's playlist
                        playlist = sp;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist. Set it up with ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // See if we should auto-play a track
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    // Cancel any further attempts to auto-play
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    // Cancel any further attempts to auto-play
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    // The cache service
    private AudioCacheService cacheService;

    // Whether the cache service is bound
    private boolean cacheBound;

    // The audio cache database file
    private static final String AUDIO_CACHE_DATABASE_FILE = "audio_cache.dat";

    /*
     * Connects the audio cache service so this activity
     * can talk with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder p2) {

            // Selects the shared cache database file, passes this screen's cache file name to
            // preloadFile and starts a CacheSyncTask to reconcile every row with the cache; the
            // task is stored so onStop can cancel it.
            cacheService = (AudioCacheService) ((ServiceBinder) p2).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(AUDIO_CACHE_DATABASE_FILE);
            cacheService.preloadFile("Shoutcastradio_1581862549_2083248e76_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;

            pendingWatcher = null;
        }
    };
    /**
     * Next visibility the blinker applies; it flips on every tick, so the time view alternates
     * between visible and invisible.
     */
    private boolean titleBlinkVisible;

    private BlinkTimer blinker;

    {
        // Created in an instance initializer so it exists before onCreate; the state handlers
        // start and stop it.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {

                // Toggle the visibility of the current time text.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Polls the service position once a second while it plays, posting itself on the seek bar when
     * there is one and on the time view otherwise; it stops rescheduling as soon as isPlaying is
     * false.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }


                // Keep updating while the track is playing
                if (audioService.isPlaying()) {
                    final int delayMillisecs = 1000;
                    seekBar.postDelayed(progressUpdater, delayMillisecs);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }


                // Keep updating while the track is playing
                if (audioService.isPlaying()) {
                    final int delayMillisecs = 1000;
                    currentTimeView.postDelayed(progressUpdater, delayMillisecs);
                }
            }
        }
    };

    // The seek bar for this player
    private SeekBar seekBar;

    // The player type
    private PlayerType streamType = PlayerType.STREAM;

    private LocalBroadcastManager localBroadcastManager;
    // Handles UI updates
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The current playlist
    private Playlist playlist;

    // The task to check the cache and download what's queued
    private CacheSyncTask cacheTask;

    // The pending cache service download task to watch
    private PendingTask pendingWatcher;

    /**
     * Runs the cache reconciliation on a background thread through AsyncTask, then refreshes the
     * list on the main thread if any item changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The outer activity whose playlist and services the task reads.
         */
        Shoutcastradio_1581862549_2083248e76 activity = Shoutcastradio_1581862549_2083248e76.this;

        @Override
        protected final Object doInBackground(Object[] objects) {

            // Sync the cache states of the playlist items
            boolean listChanged = false;
            // Runs only with both a playlist and a bound cache service; otherwise false is
            // returned and nothing is refreshed.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CacheSettings.isCachingEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Against a list the service is not playing, the comparison item is
                    // AudioItem.empty().
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Quit if the task was canceled
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileName = item.uri;

                        boolean matchesCurrentItem = item.isSameItem(currentItem);

                        // For each downloaded item, a cached entry loses its flag unless caching
                        // is on and its file still exists, and a DOWNLOADED entry is flagged as
                        // kept in that case or reset to NONE otherwise. For example, with caching
                        // off, a DOWNLOADED item becomes NONE and the list is marked changed.
                        if (activity.cacheService.isDownloaded(fileName)) {
                            CacheItem ci = activity.cacheService.getItem(fileName);
                            if (ci.cached) {
                                boolean preserve = keepCache;
                                if (preserve) {
                                    if (activity.cacheService == null || ci.fileName == null
                                            || ci.fileName.length() <= 0) {
                                        preserve = false;
                                    } else {
                                        File file = new File(activity.cacheService.getFilePath(ci.fileName));
                                        preserve = file.exists();
                                    }
                                }
                                if (!preserve) {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    listChanged = true;
                                }
                            } else if (ci.state == CacheState.DOWNLOADED) {
                                boolean preserve = keepCache;
                                if (preserve) {
                                    if (activity.cacheService == null || ci.fileName == null
                                            || ci.fileName.length() <= 0) {
                                        preserve = false;
                                    } else {
                                        File file = new File(activity.cacheService.getFilePath(ci.fileName));
                                        preserve = file.exists();
                                    }
                                }
                                if (preserve) {
                                    // The file is to be kept. Mark it as preserved.
                                    activity.cacheService.setItemFlag(fileName, true);
                                } else {
                                    // The file is not to be kept. Mark it as not downloaded.
                                    activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheState cacheState = ci.state;
                            // Queued items download only when auto-download is on and the item is
                            // downloadable and not live; a PLAYING or STREAMING mark on any row
                            // other than the current item of the list being played becomes
                            // STOPPED.
                            if (downloadQueued && cacheState == CacheState.QUEUED) {

                                // Download queued items that are still downloadable
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // Mark an item as stopped if it isn't the current track
                                if (!isPlayingThisPlaylist || !matchesCurrentItem) {
                                    activity.cacheService.setItemStatus(fileName, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // Mark the current track with the service's playback state.
                        if (isPlayingThisPlaylist && matchesCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                CacheState cacheState = activity.audioService.isStreaming()
                                        ? CacheState.STREAMING
                                        : CacheState.PLAYING;
                                activity.cacheService.setItemStatus(fileName, cacheState);
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(fileName, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the keep-or-reset rules run and no
                    // playback states are touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {

                        // Quit if the task was canceled
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        if (!activity.cacheService.isDownloaded(fileName))
                            continue;

                        CacheItem ci = activity.cacheService.getItem(fileName);
                        if (ci.cached) {
                            boolean preserve = keepCache;
                            if (preserve) {
                                if (activity.cacheService == null || ci.fileName == null
                                        || ci.fileName.length() <= 0) {
                                    preserve = false;
                                } else {
                                    File file = new File(activity.cacheService.getFilePath(ci.fileName));
                                    preserve = file.exists();
                                }
                            }
                            if (!preserve) {
                                activity.cacheService.setItemFlag(fileName, false);
                                listChanged = true;
                            }
                        } else if (ci.state == CacheState.DOWNLOADED) {
                            boolean preserve = keepCache;
                            if (preserve) {
                                if (activity.cacheService == null || ci.fileName == null
                                        || ci.fileName.length() <= 0) {
                                    preserve = false;
                                } else {
                                    File file = new File(activity.cacheService.getFilePath(ci.fileName));
                                    preserve = file.exists();
                                }
                            }
                            if (preserve) {
                                // The file is to be kept. Mark it as preserved.
                                activity.cacheService.setItemFlag(fileName, true);
                            } else {
                                // The file is not to be kept. Mark it as not downloaded.
                                activity.cacheService.setItemStatus(fileName, CacheState.NONE);
                            }
                            listChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return listChanged;
        }

        @Override
        protected final void onPostExecute(Object objectUpdatedList) {
            // doInBackground returns a Boolean on every path, so the cast holds; the adapter
            // refresh is skipped for a cancelled task or an unchanged list.
            Boolean listUpdated = (Boolean) objectUpdatedList;
            // Don't change anything if the task has been canceled
            if (!isCancelled()) {

                // Update the adapter, if any
                if (listUpdated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
