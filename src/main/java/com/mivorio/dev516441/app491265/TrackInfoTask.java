package com.mivorio.dev516441.app491265;

import android.os.AsyncTask;

/**
 * A lookup of a track's info that a station starts from its progress dialog: the Shoutcast status
 * of a live stream ({@link ShoutcastInfoTask}) or the tags of a file ({@link AssetTrackInfoTask},
 * {@link RemoteInfoTask}). The station keeps the running one and cancels it when the dialog goes;
 * a cancelled task calls no listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
