/*
 * Plays one playlist at a time with a MediaPlayer, as a service that stations both bind to and
 * start with action intents. Actions from stations and from the notification's buttons all arrive
 * through onStartCommand. play releases any old player, builds a new one and prepares it
 * asynchronously, and onPrepared starts it. Every state change goes through setState, which
 * mirrors the state into the playlist, broadcasts it locally and posts the foreground notification
 * while not stopped. The static instance lets playlist managers report loaded and expanded
 * playlists back to the running service.
 */
package com.mivorio.dev516441.app491265;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service that every station binds to. It plays the current item of its playlist with
 * a MediaPlayer, takes the play, pause, stop, next and previous actions from the stations and
 * from its notification, and broadcasts its state to the stations' receivers.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing spans the wait between prepareAsync and onPrepared or onError.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev516441.app491265.";
    /**
     * These actions drive onStartCommand; the getters below hand them to stations, and the
     * notification buttons send the same ones.
     */
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Extras read from an ACTION_PLAY intent; the player type is also sent with each state
     * broadcast.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PendingIntent that has a playlist manager load the named playlist when the service does
     * not hold it.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * A single id, so each startForeground call replaces the same notification rather than adding
     * one.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** The running service, which the playlist managers' static hooks reach. */
    private static AudioService instance;

    /**
     * Set from ACTION_PLAY, kept as it is when the intent has no such extra.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Kept in step with the held playlist's playbackState by setState and setPlaylist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /** Play the track waiting for its playlist as soon as a manager has loaded that playlist. */
    private boolean autoPlay;
    /**
     * The playlist and index a deferred ACTION_PLAY waits for; the index is -1 until one is set.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so the static hooks do nothing while no service runs.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources before the service goes away.
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so only the return below happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // With no index extra, the current index is played again, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Playback is deferred only when the intent names a playlist other than the held one
            // and brings a load intent; for example, with playlist A held, an intent for B with a
            // load intent waits, while an intent for A plays at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The station is gone: its manager loads the playlist, then onPlaylistLoaded plays.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoPlay = true;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will not lead to onPlaylistLoaded, and clearing
                    // autoPlay keeps a later load of that playlist from starting playback by
                    // surprise.
                    autoPlay = false;
                }
            } else if (state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
                // Only a paused track at the same index resumes from its position; any other index
                // restarts through play.
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false nothing changes here and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a service killed with the process is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /** A playlist manager has loaded a playlist; a track waiting for it starts playing. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = instance;
        // Only the load the service is waiting for counts: autoPlay must be set and the ids must
        // match, so loads of other playlists are ignored.
        if (service != null && service.autoPlay && loaded.id.equals(service.pendingPlaylistId)) {
            // Cleared before play, so a second load of the same playlist does not restart the
            // track.
            service.autoPlay = false;
            // The loaded playlist takes the current state before play changes it.
            service.setPlaylist(loaded);
            service.play(service.pendingTrackIndex);
        }
    }

    /**
     * A playlist manager has expanded the given playlist into a new one. A stopped service lets go
     * of its copy, so the next station that binds hands it the expanded one.
     */
    static void onPlaylistExpanded(Playlist base) {
        AudioService service = instance;
        // Only a stopped service drops its playlist, so a track that is playing keeps the playlist
        // it came from.
        if (service != null && service.isStopped() && base.matches(service.playlist)) {
            service.playlist = null;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist value) {
        playlist = value;
        if (playlist != null) {
            // A newly set playlist takes the service's current state, since setState updates only
            // the playlist held at the time of the change.
            playlist.playbackState = state;
        }
    }

    public void setAutoPlay(boolean value) {
        autoPlay = value;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A stopped service has no current track, so it is never streaming even when its current
        // item is a live stream.
        return hasCurrentTrack() && item != null && item.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return hasCurrentTrack() && item != null ? item.title : "";
    }

    /** Milliseconds into the current track, or -1 when nothing is prepared. */
    public int getPosition() {
        // Preparing and Stopped both give -1, since the player has no usable position before
        // onPrepared.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, not kept for the next one.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Stops the current track and lets go of the player. */
    public void stopPlayback() {
        releasePlayer();
        // Removes the notification; setState posts none for Stopped, so it stays gone.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void play(int index) {
        // The old player is released first, so at most one MediaPlayer exists and no callback can
        // arrive for an earlier track.
        releasePlayer();
        // A missing playlist or an index out of range reports Stopped; the old player is already
        // released.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // TRACK_CHANGED goes out before preparation, so stations learn the new index even when its
        // source then fails.
        Intent trackChanged = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(trackChanged);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder when it has one: folder music
                // and uri a.mp3 open music/a.mp3, while an empty folder opens a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player does not need the descriptor to stay open once setDataSource returns,
                // so it is closed here.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast and the notification posted before prepareAsync, so the
            // service is in the foreground while it waits.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            // Asynchronous, so a network source does not block the main thread; onPrepared or
            // onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that cannot be set takes the same path as a player error: stop, then an
            // ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Acts only while Playing; a pause during Preparing is ignored.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition();
        }
    }

    private void resume() {
        // Reached only from onStartCommand, for a Paused state whose player is still prepared.
        player.start();
        setState(PlaybackState.Playing);
        sendPosition();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player passed in is the current one, since play releases any older player before
        // making a new one.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist picks what follows, by its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist gives no next track, playback stops and the notification goes.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track,
                item != null ? item.title : ""));
        // Stopping first means receivers get the Stopped state before the error message.
        stopPlayback();
        broadcaster.sendBroadcast(error);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlaybackState value) {
        state = value;
        if (playlist != null) {
            // The held playlist mirrors each state change.
            playlist.playbackState = value;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", value.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
        // Each change other than Stopped rebuilds the notification, so its title, ongoing flag and
        // play or pause button follow the state.
        if (value != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(intent);
    }

    private void sendPosition() {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
        broadcaster.sendBroadcast(intent);
    }

    /** The now-playing notification; it opens the playing station and sends the actions here. */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second channel, so
            // doing this on every state change is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(isPlaying() || state == PlaybackState.Preparing);
        try {
            // The playlist id is taken as the class name of the station to open; the extra tells
            // it the launch came from the notification.
            Intent station = new Intent(this, Class.forName(playlist.id));
            station.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, station,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (ClassNotFoundException e) {
            // a playlist that no station owns opens nothing
        }
        // Paused shows a Play button; every other state shows Pause.
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE));
        }
        builder.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), serviceIntent(ACTION_PREVIOUS));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT));
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), serviceIntent(ACTION_STOP));
        return builder.build();
    }

    private PendingIntent serviceIntent(String action) {
        // The intents differ in action, so each button gets its own PendingIntent even with
        // request code 0.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
