package com.mivorio.dev516441.app491265;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service that every station binds to.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static AudioService instance;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** A playlist manager has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist loaded) {
    }

    /** A playlist manager has expanded the given playlist into a new one. */
    static void onPlaylistExpanded(Playlist base) {
    }
}
