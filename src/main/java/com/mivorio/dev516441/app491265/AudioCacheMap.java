package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's tracks, keyed by uri, each a CacheItem. It holds at most maxSize tracks: the
 * one least recently used goes when another comes, and its cached file is deleted. It loads and
 * saves itself in an app-private file. Safe to use from several threads.
 */
public class AudioCacheMap {

    /** Told of each cached file deleted to make room. */
    public interface FileDeleteCallback {
        void onFileDeleted(String fromUri, String path, boolean success);
    }

    /** Stands for no map. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    CacheServiceBinder.StatusListener statusListener;
    FileDeleteCallback deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, FileDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: each get or put moves its entry to the end, so the eldest is the least
        // recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put; with maxSize 0, as in EMPTY_MAP, each added track is
                // dropped at once.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // A track without a kept file only leaves the map; nothing on disk is touched.
                if (item.cached && item.fileName.length() > 0) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = file.delete();
                    // This runs inside a put with the map's lock held, so the callback must not
                    // wait on another thread using this map.
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** Where the cached files are: the app's own folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev516441.app491265/cache/audio").getPath();
    }

    /**
     * Callers hold the lock. The lookup marks the track recently used; adding one may evict the
     * eldest and delete its file.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /** The track's item, or an empty one when the map has none. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not stored, so a lookup never grows the map.
        return item != null ? item : CacheItem.empty();
    }

    /** True when the map holds an entry for the track. */
    public synchronized boolean isDownloaded(String fromUri) {
        // containsKey leaves the access order alone, so this check does not save a track from
        // eviction.
        return items.containsKey(fromUri);
    }

    /** True when the track's downloaded file is kept in the cache. */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.cached;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).cached = downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    /** Sets the track's state; a change is told to the status listener. */
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            if (item.state == status) {
                return;
            }
            item.state = status;
        }
        // Told outside the lock, so the listener can call back into the map; setting an unchanged
        // state tells no one.
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public void updateItem(String fromUri, int size, CacheItem.CacheState status) {
        // Two separate locks: another thread may see the new size with the old state.
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    /** Records the file at path as the track's file; it must lie in the cache directory. */
    public synchronized void setPath(String fromUri, String path) {
        // Only the name is kept and the directory always comes from getDirectory, so a path
        // outside it would later resolve inside it.
        obtain(fromUri).fileName = new File(path).getName();
    }

    /** A path in the cache directory for the track's file, unique to its uri. */
    public String createFilePath(String fromUri) {
        // The hash prefix keeps apart uris whose guessed names match, e.g. ".../a/song.mp3" and
        // ".../b/song.mp3" both guess "song.mp3".
        String name = Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The full path of a file in the cache: the file of the track with that uri, or the file
     * of that name. Empty for a track without a file.
     */
    public synchronized String getFilePath(String fromUriOrName) {
        CacheItem item = items.get(fromUriOrName);
        // A key held as a uri wins over a file of the same name.
        String name = item != null ? item.fileName : fromUriOrName;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** Where the track's file is written while its download runs. */
    public String getPartialPath(String fromUri) {
        String path = getFilePath(fromUri);
        return path.length() > 0 ? path + ".part" : "";
    }

    /** Takes in all of other's tracks; where both hold a track, other's item wins. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // Copied under other's lock, put under this one's; never holding both keeps two maps
            // merging into each other from deadlocking. The CacheItem objects are then shared by
            // both maps.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll can evict, deleting the files of this map's oldest tracks.
            items.putAll(copy);
        }
    }

    /**
     * Adds the tracks saved in the app-private file filename, stopping early when cancel is set.
     * A missing file is a FileNotFoundException.
     */
    public void load(Context context, String filename, CancelSignal cancel) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new AtomicFile(context.getFileStreamPath(filename)).openRead()));
        try {
            // Format, in save's order: count, then per track uri, file name, state name, cached
            // flag, size.
            int count = in.readInt();
            for (int i = 0; i < count && !cancel.isCancelled(); i++) {
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // valueOf throws IllegalArgumentException, not IOException, for a state name no
                // longer in CacheState.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.size = in.readInt();
                // Locked per track, so the map stays usable during a load; a cancelled load keeps
                // the tracks read so far.
                synchronized (this) {
                    items.put(fromUri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the tracks into the app-private file filename. A save that fails or is cancelled
     * leaves the file as it was.
     */
    public void save(Context context, String filename, CancelSignal cancel) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(items);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (cancel.isCancelled()) {
                    // Drops the new content and keeps the old file; returns without an exception,
                    // so callers check the signal.
                    file.failWrite(stream);
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
            // Flush first, or bytes still in the buffer would miss the file finishWrite commits.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            file.failWrite(stream);
            throw e;
        }
    }
}
