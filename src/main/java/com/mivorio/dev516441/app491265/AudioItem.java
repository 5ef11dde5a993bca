package com.mivorio.dev516441.app491265;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a bundled asset or a remote file.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry in a station's track_types array. A playlist entry names a remote M3U
     * list that expansion fetches and replaces with its tracks.
     */
    public enum TrackType {
        LIVE_STREAM("stream"),
        ASSET("asset"),
        REMOTE_FILE("remote"),
        PLAYLIST("playlist");

        final String tag;

        TrackType(String tag) {
            this.tag = tag;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType fromTag(String tag) {
            for (TrackType type : values()) {
                // Tags match ignoring case; an unknown tag throws rather than skipping the entry.
                if (type.tag.equalsIgnoreCase(tag)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + tag);
        }
    }

    /**
     * Shared by every caller of empty(); its artist, album and year can be set, which changes it
     * for all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null and an item do not.
        return a == b || (a != null && a.isSameItem(b));
    }

    /** Same track: same uri and kind, whatever the titles say. */
    public boolean isSameItem(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** A uri that means something outside the app, worth adding to shared text. */
    public boolean isShareableUrl() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Order must match createFromParcel. type must not be null; it goes by name, so renaming a
        // constant breaks reading.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads fill uri, title and description
            // in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
