/*
 * Holds a station's tracks, the index of the current one, and its shuffle and repeat settings;
 * next and previous walk a play order that is either position order or a shuffled permutation kept
 * until it runs out or the track count changes. PlaylistBuilder gathers tracks from resource
 * arrays and replaces entries typed as playlists by the tracks of an M3U list fetched over HTTP,
 * and another thread can stop it through its volatile state. PlaylistLoader writes a playlist,
 * with its save time, to a JSON file in app-private storage and reads it back; getPlaylist parses
 * the JSON that a finished load kept, so load must come first.
 */
package com.mivorio.dev516441.app491265;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A station's tracks, the current one, and the order they are played in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL is a user's next or previous; TRACK_ENDED is the player moving on by itself. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * One generator for all playlists, made lazily under the class lock by ensureInitialized.
     */
    private static Random random;

    public final String id;
    public final String title;
    /** The assets folder of the playlist's bundled tracks. */
    public final String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 when the list is empty; setCurrentIndex does not check the range, so getCurrentItem gives
     * null for any index outside 0..size-1.
     */
    private int currentIndex;
    /** Positions in play order while shuffling; made anew each time shuffling starts over. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.title = name;
        this.folder = name;
        this.items = items;
        // An empty list starts with no current track.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Makes the shared random source that shuffling uses. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when any of the station's track types names a list that expansion fetches. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Only positions present in both arrays are checked: with five types and four files the
        // fifth type is ignored; the file names themselves are not read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromTag(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem rather than by reference, and the first match wins, so a
            // duplicate track reports its lowest index.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's playlist, though perhaps another instance of it. */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Reference identity, unlike matches, which accepts another instance with the same id.
     */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /**
     * Moves to the track after the current one, in play order. A track that ends by itself is
     * played again under ONE_TRACK; past the last track, ALL_TRACKS starts over and OFF stays put.
     * Returns whether there is a track to play.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only when a track ends by itself, so a manual next still advances;
        // with no valid current track it falls through to a normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 when the current index is not in the order, such as -1, so position
        // becomes 0 and the first track in play order is picked. Example: order [2, 0, 1] with
        // current 0 gives position 2 and current index 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Dropping the permutation makes playOrder shuffle anew, so each round of a repeated
            // shuffled list plays in a fresh order.
            shuffleOrder = null;
            order = playOrder();
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the track before the current one; before the first, ALL_TRACKS goes to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With current index -1 this gives -2, and the isValidIndex check then returns false
        // instead of jumping to the last track. Example: order [0, 1, 2], current 0, ALL_TRACKS:
        // position -1 wraps to 2.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds 0..size-1 on every call and returns it as is when not shuffling, which also drops any
     * stored permutation, so turning shuffle back on deals a new one. While shuffling, the stored
     * permutation is reused as long as its size still matches the track count, so successive next
     * calls walk one fixed order.
     */
    private List<Integer> playOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            ensureInitialized();
            Collections.shuffle(order, random);
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    /**
     * Builds a playlist from a station's arrays. addTracks expands the entries that name a
     * remote list by fetching it; it can be cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String name;
        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel on another thread is seen by the loops in addTracks and addM3u
         * between entries and between lines.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** A builder whose playlist id is the class name of the screen that owns it. */
        public PlaylistBuilder(Context context) {
            // The id is the runtime class name of the context and the name is null, so the built
            // playlist has a null title and folder.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four arrays as they stand, expanding nothing. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Driven by the length of files; titles, descriptions and types must be at least as
            // long or the lookup throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromTag(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, replacing each playlist entry by the tracks of the
         * M3U list it names. A list that can't be fetched adds nothing.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Locked with cancel so that a cancel which came first is not overwritten by RUNNING.
            synchronized (this) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoaderState.RUNNING;
                }
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromTag(types[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // The entry's own title is not used; the fetched tracks take their titles
                        // from the M3U and all share the entry's description.
                        addM3u(files[i], descriptions[i]);
                    } catch (IOException e) {
                        // A list that fails to load is only logged, and the loop goes on with the
                        // next entry.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancelled build stays CANCELLED and keeps the tracks gathered so far.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** An #EXTINF length of -1 marks a live stream; any other entry is a remote file. */
        private void addM3u(String url, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // substring(8) skips the eight characters of "#EXTINF:". Example:
                        // "#EXTINF:-1,Radio One" gives length "-1", so live, and title "Radio
                        // One"; with no comma the whole rest is the length and the title is null.
                        int comma = line.indexOf(',');
                        String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
                        live = length.equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's own URL, so a bare file name
                        // points into the list's directory; absolute entries stay as written.
                        String resolved = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(resolved, title != null ? title : line, description,
                                live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
                        // Reset so an #EXTINF line applies only to the next uri line; a uri line
                        // with none uses itself as the title and counts as a remote file.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // Copies the list so that later additions to the builder do not reach a playlist
            // already built.
            Playlist playlist = new Playlist(id, name, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Synchronized with the start of addTracks; once set, no later step in addTracks replaces
         * CANCELLED.
         */
        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED, which load checks after each
         * line it reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a damaged one fails. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file's FileNotFoundException is not caught here and reaches the caller,
            // with state left RUNNING.
            try (InputStream in = context.openFileInput(fileName)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null && state != LoaderState.CANCELLED) {
                    text.append(line).append('\n');
                }
                // A cancelled read returns with json unset, so getPlaylist must not follow it.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file with no timestamp raises JSONException and ends as FAILED, like text that
                // is not JSON.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // Needs a load that reached DONE, since only that path sets json.
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"),
                            o.optString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    // The null fallback keeps absent tags null, matching save, where a null value
                    // leaves the key out.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.getString("id"), json.optString("title", null), items);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.category = json.optString("category", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The saved index is restored as stored, without a range check against the loaded
                // tracks.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the constructor that takes a playlist. JSONObject.put with a null value stores no
         * key, so null fields are simply absent from the file, and load's optString with a null
         * fallback gives null back.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // The save time that load later reads into timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("category", playlist.category);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any file of that name; the whole JSON text is written in
                // one call.
                try (Writer out = new OutputStreamWriter(
                        context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    out.write(o.toString());
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                // Only JSON errors set FAILED here, and they are rethrown as IOException so
                // callers see one exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
