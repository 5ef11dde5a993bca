package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm (RINGTONE_TYPE, one of
 * RingtoneManager's types). The track's file is copied into the public folder of that kind
 * (Ringtones, Notifications or Alarms): an asset from the playlist's AUDIO_FOLDER, a remote
 * file from the audio cache when it is kept there, or else downloaded from its uri. The file
 * goes into the media store and becomes the default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE, with the request's extras.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev516441.app491265.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev516441.app491265.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev516441.app491265.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev516441.app491265.extra.ERROR_MESSAGE";

    /** The cache file that the station screens share. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action. The catch block switches it to ERROR, and either way the
        // request's extras are copied in below.
        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // A missing item or a live stream becomes an IOException, so it ends in the ERROR
            // broadcast like any other failure.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("Not a file: " + (item != null ? item.uri : null));
            }
            // The copy is named after the uri's last path segment, so setting the same track again
            // overwrites the earlier copy.
            File file = new File(getFolder(type), Uri.parse(item.uri).getLastPathSegment());
            file.getParentFile().mkdirs();
            HttpHelper.copy(open(item, folder), file, null);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file name's extension; an unknown extension gives a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one of the three flags is true, matching the requested type. Any other type
            // value goes to Ringtones with none of them set.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // A file set before is entered again, not twice.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri ringtoneUri = getContentResolver().insert(contentUri, values);
            // insert returns null when the provider refuses the row, and that case must also end
            // in the ERROR broadcast.
            if (ringtoneUri == null) {
                throw new IOException("The media store did not take " + file);
            }
            // From Android M this needs the WRITE_SETTINGS grant. A SecurityException from it is
            // caught below and broadcast as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (IOException | SecurityException e) {
            broadcast.setAction(BROADCAST_ERROR);
            broadcast.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static File getFolder(int type) {
        // Any type other than alarm or notification goes to the Ringtones folder.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        return Environment.getExternalStoragePublicDirectory(folder);
    }

    /** The track's content: the asset, the cached file, or the download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Same path rule as the activity's asset lookup: folder + "/" + uri, or the bare uri
            // for a null or empty folder.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(SHARED_CACHE_FILE);
        // A null map, an uncached uri, or a cache entry whose file is gone all fall through to the
        // download.
        if (cache != null && cache.isCached(item.uri)) {
            File cached = new File(cache.getFilePath(item.uri));
            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }
        return HttpHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }
}
