/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist. EXPAND builds a larger playlist from the current one plus string-array
 * resources. SAVE writes the current playlist to a file. Each step records its progress in the
 * status field and mirrors it into private shared preferences, so the static is* checks can answer
 * from any ContextWrapper without a service instance. Results go out as local broadcasts, and a
 * loaded or expanded playlist also becomes the static current playlist. A CANCEL intent is caught
 * in onStartCommand on the main thread and flags the running loader or builder, so the worker can
 * report the cancel.
 */
package com.mivorio.dev516441.app491265;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcaster;
   /**
    * Static, so it outlives each service instance and is shared with callers of the static getter
    * and setter; the handlers replace it after a successful LOAD or EXPAND, and SAVE writes
    * whatever it holds.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
    * the main thread to mark it cancelled; the same field holds the loader for both loading and
    * saving.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set only by a CANCEL intent and never cleared by this class, so it holds for the rest of this
    * instance's life.
    */
   private volatile boolean cancelled;
   /**
    * In-memory copy of the status; setStatus keeps it and the stored preference in step, and
    * broadcastError reads this copy.
    */
   private volatile PlaylistStatus status;

   public Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager() {
      super("Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent newLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.LOAD", (Uri)null, context, Shoutcastradio_1581862673_d6d1acec0d_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when loading was cancelled, failed, found a stale file or threw; the status says
    * which, except after a cancel reported by the loader, where it stays LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         PlaylistStatus errorStatus;
         try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(this.loader.isCancelled() || this.loader.hasFailed()) {
               if(this.loader.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }

            // A positive maximum age rejects saved playlists that are too old or dated in the future.
            long age = now - this.loader.timestamp;
            // Example: with maxAgeMillis 86,400,000, a file stamped 90,000,000 ms ago gives age
            // 90,000,000, which is past the limit, so the result is STALE; a stamp 5,000 ms ahead
            // of now gives age -5,000, which is also STALE; a maxAgeMillis of 0 skips both tests.
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            // The status turns FRESH and AudioService is told before the caller sends
            // PLAYLIST_LOADED.
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
         } catch (FileNotFoundException notFound) {
            errorStatus = PlaylistStatus.NOT_FOUND;
         } catch (IOException ioError) {
            ioError.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(errorStatus);
      }

      return playlist;
   }

   /**
    * Shared start of the action strings; broadcast actions append "broadcast." and a name to it.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // Nothing is written for a null playlist or a null or empty filename; those cases fall
      // through to ERROR_SAVING and an error broadcast carrying the filename.
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            // On an IOException the catch only prints the trace, and control reaches the same
            // ERROR_SAVING path as bad input.
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException ioError) {
            ioError.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * Every status change goes through here so the field and the stored preference agree; callers
    * set the status before broadcasting because broadcastError and PLAYLIST_NOT_LOADED read it.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      saveStatusPref("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
   }

   private void saveStatusPref(String key, PlaylistStatus value) {
      // readStatus must use the same file name.
      SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }

   }

   /**
    * The extras carry the current status name and, when given, the filename or playlist id; a null
    * argument leaves that extra out.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcaster.sendBroadcast(intent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * True for LOADING or EXPANDING; any other status keeps the false set before the labelled
    * break, and the two matches fall through to true.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result;
      check:
      {
         PlaylistStatus current = readStatus(wrapper);
         if(current != PlaylistStatus.LOADING) {
            result = false;
            if(current != PlaylistStatus.EXPANDING) {
               break check;
            }
         }

         result = true;
      }

      return result;
   }

   /**
    * Same shape as isLoadingOrExpanding, but matching SAVING instead of LOADING.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result;
      check:
      {
         PlaylistStatus current = readStatus(wrapper);
         if(current != PlaylistStatus.SAVING) {
            result = false;
            if(current != PlaylistStatus.EXPANDING) {
               break check;
            }
         }

         result = true;
      }

      return result;
   }

   private static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager", Context.MODE_PRIVATE);
      // Without a stored STATUS key, as before any work has run, the answer is UNKNOWN; a stored
      // name must match a PlaylistStatus constant or valueOf throws IllegalArgumentException.
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Set here because every broadcast helper uses it, and onCreate runs before any intent is
      // handled.
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader that is busy saving is left alone so the file write can finish; a loader that is
      // loading is marked cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the filename check, so isLoadingOrExpanding reports true for the whole
            // load.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
            // Without this extra the limit is 86,400,000 ms, which is 24 hours; newLoadIntent
            // passes 0, which skips the age check.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A cancel seen through the flag, the loader or the builder wins over any result:
               // the status becomes CANCELLED_LOADING and an error is broadcast in place of a
               // loaded or not-loaded broadcast.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Stored before sending, so a receiver that calls getCurrentPlaylist gets
                        // this playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The status left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING,
                     // tells receivers why nothing loaded.
                     notLoadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME", filename);
                     this.broadcaster.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else {
            if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.EXPAND".equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist source = currentPlaylist;
               if(source != null) {
                  String playlistId = source.id;
                  // All four resource ids must be sent; a missing extra reads as 0, which names no
                  // resource, so getStringArray would throw.
                  int filesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String filename = intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME");
                  boolean saveAfterExpanding;
                  // Saving follows only when the flag is set and the filename is not empty; a null
                  // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                  if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  } else {
                     saveAfterExpanding = false;
                  }

                  Playlist expanded = null;
                  if(!this.cancelled) {
                     expanded = null;
                     if(source != null) {
                        Resources resources = this.getResources();
                        expanded = null;
                        if(resources != null) {
                           // The builder takes the source's id and title and copies its text and
                           // image fields before addTracks gets the four arrays; it is kept in the
                           // field so a CANCEL can reach it while it works.
                           this.expander = new Playlist.PlaylistBuilder(source.id, source.title);
                           expanded = null;
                           if(this.expander != null) {
                              String[] files = resources.getStringArray(filesResId);
                              String[] titles = resources.getStringArray(titlesResId);
                              String[] descriptions = resources.getStringArray(descriptionsResId);
                              String[] trackTypes = resources.getStringArray(trackTypesResId);
                              Playlist.PlaylistBuilder builder = this.expander;
                              builder.name = source.title;
                              builder.description = source.description;
                              builder.author = source.author;
                              builder.imageUrl = source.imageUrl;
                              expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                           }
                        }
                     }
                  } else {
                     // The cancel error is sent here, and the checks below are skipped.
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, source.id);
                     return;
                  }

                  // A builder cancelled during the build wins, even when build returned a
                  // playlist.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     AudioService.onPlaylistExpanded(source);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // Replaced before the broadcast, as in LOAD, so receivers read the
                        // expanded playlist.
                        currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                     }

                     // Runs after PLAYLIST_EXPANDED is sent, so the status moves on from EXPANDED
                     // to SAVING and then to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, filename);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, playlistId);
                  }
               } else {
                  // There is no current playlist to expand, so the error carries neither a
                  // filename nor an id.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, null);
               }
            } else if("com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.SAVE".equals(action)) {
               // Set here as well as in savePlaylist, so even input that savePlaylist rejects
               // shows SAVING before ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               this.savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev516441.app491265.PlaylistManager.extra.FILENAME"));
            } else {
               // Cancelling is handled in onStartCommand.
               "com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.CANCEL".equals(action);
            }

         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Runs on the main thread as the intent arrives, unlike onHandleIntent, so it can flag work
      // that is already running on the worker thread.
      if(intent != null && "com.mivorio.dev516441.app491265.Shoutcastradio_1581862673_d6d1acec0d.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }
}
