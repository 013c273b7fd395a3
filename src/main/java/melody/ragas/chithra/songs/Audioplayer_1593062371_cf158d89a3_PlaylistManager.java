/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Each request sets a PlaylistStatus
 * that is kept in a field and also written to SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read it without a service instance. A successful load or
 * expand stores the result in the static currentPlaylist, and a later save request writes that
 * playlist to a file. A cancel request is handled in onStartCommand on the main thread, where it
 * flags the loader or expander that the worker thread is running.
 */
package melody.ragas.chithra.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import melody.ragas.chithra.songs.Playlist.PlaylistExpander;
import melody.ragas.chithra.songs.Playlist.PlaylistExpander.ExpanderState;
import melody.ragas.chithra.songs.Playlist.PlaylistLoader;
import melody.ragas.chithra.songs.Playlist.PlaylistLoader.LoaderState;

public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {

    /**
     * The SharedPreferences file that holds the persisted status under the key "STATUS";
     * readStatus and saveStatus must use the same name.
     */
    private static final  String  PREFS_NAME          = "melody.ragas.chithra.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";
    protected static final  String  ACTION_PREFIX  = "melody.ragas.chithra.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";
    private static final  String  EXTRA_PREFIX  = "melody.ragas.chithra.songs.PlaylistManager.";

    /**
     * Used only when a load intent has no max-age extra; createLoadIntent always sets 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_SAVED_AGE_MILLISECONDS = 86400000L; // 24 hours

    protected static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    protected static final String PLAYLIST_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String PLAYLIST_NOT_LOADED
            = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_EXPANDED
            = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED
            = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String PLAYLIST_MANAGER_ERROR
            = ACTION_PREFIX + "broadcast.ERROR";


    protected static final String EXTRA_MAX_AGE_MILLISECONDS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";
    protected static final String EXTRA_FILES_RESOURCE_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RESOURCE_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RESOURCE_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RESOURCE_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_PLAYLIST_STATUS
            = EXTRA_PREFIX + "extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the loaded or expanded playlist outlives this service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader, expander, cancelled flag and status are volatile because onStartCommand writes
     * them on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, so loadPlaylist accepts a saved file of any age.
     */
    static Intent createLoadIntent(
            final Context context,
            final String filename) {

        final Intent intent
                = new Intent(ACTION_LOAD, null, context, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the loaded playlist or null, and records why in the status: STALE, NOT_FOUND or
     * ERROR_LOADING, or FRESH on success.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMilliseconds) {
        this.loader = new PlaylistLoader();
        Playlist playlist = null;
        try {
            // Taken before the load so the file read time is not counted in the playlist's age.
            final long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()
                || this.loader.state == LoaderState.COMPLETE) {
                return null;
            }
            long ageMilliseconds = now - this.loader.loadedAtMillis;
            // Example: with maxAge 86400000 and a file saved 25 hours ago, age is 90000000, which
            // exceeds the limit, so the status becomes STALE and null is returned. A negative age,
            // meaning a save time later than now, is also treated as stale.
            if (maxAgeMilliseconds > 0) {
                if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            playlist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.playlistLoaded(playlist);

        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus; with no stored "STATUS" key the result is UNKNOWN.
     * Stored values come from name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id extras
     * are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(
            final String filename,
            final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus returns sees
     * the new value.
     */
    private void saveStatus(
            final String key,
            final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast and nothing is written; otherwise a new loader wrapping the playlist does the
     * write.
     */
    private void savePlaylist(
            final Playlist playlist,
            final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field also means a cancel arriving during the save marks this
            // saving loader rather than an earlier one.
            this.loader = new PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);

            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted copy stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three checks read the persisted status, not the field, so callers outside the service
     * get the last recorded state.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any request is handled, because every broadcast helper uses this
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write can finish; only a loader that is
        // still loading or reading is marked cancelled.
        if(this.status != PlaylistStatus.SAVING) {
            if(this.loader != null
                    && (this.loader.state == LoaderState.LOADING
                        || this.loader.state == LoaderState.READING)) {
               this.loader.state = LoaderState.CANCELLED;
            }
        }
        if(this.expander != null
                && (this.expander.state == ExpanderState.RUNNING
                    || this.expander.state == ExpanderState.PAUSED)) {
           this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so load, expand and save
     * requests never overlap one another.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                              DEFAULT_MAX_SAVED_AGE_MILLISECONDS);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (!"".equals(filename) && filename != null) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Checked after loadPlaylist returns, because a cancel from onStartCommand can
                    // arrive at any point during the load.
                    if(cancelled
                       || (loader != null&& loader.isCancelled())
                       || (this.expander != null && this.expander.isCancelled())) {
                        // The process was cancelled while the loading process was running
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells receivers why the load failed, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                    if(playlist == null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_NOT_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        returnIntent.putExtra(EXTRA_PLAYLIST_STATUS
                                , this.status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(returnIntent);
                    }
                    else {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_LOADED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishing the new playlist before the broadcast means receivers that
                        // call getCurrentPlaylist already see it.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.broadcastManager.sendBroadcast(returnIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audioplayer_1593062371_cf158d89a3_PlaylistManager.currentPlaylist;
                // Expanding needs a loaded playlist; without one the request fails with
                // ERROR_EXPANDING and an error broadcast that has no filename or id.
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = currentPlaylist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename with the flag set still
                    // tries, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                         && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Catches a cancel that arrived before the expand started, so no expander is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // The expander starts from the current playlist's arrays and then
                            // receives the four arrays read from the resource ids given in the
                            // intent.
                            this.expander
                                    = new PlaylistExpander(currentPlaylist.playlistId,
                                                           currentPlaylist.name);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.files = currentPlaylist.files;
                            this.expander.descriptions = currentPlaylist.descriptions;
                            this.expander.titles = currentPlaylist.titles;
                            this.expander.trackTypes = currentPlaylist.trackTypes;

                            playlist = this.expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // Checked first so a cancel during expand wins over a built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // The process was cancelled while the expand process was running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(currentPlaylist);
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_EXPANDED);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is replaced only after AudioService has been given the
                        // previous playlist.
                        Audioplayer_1593062371_cf158d89a3_PlaylistManager.currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        this.broadcastManager.sendBroadcast(returnIntent);
                        // Saving runs after the expanded broadcast, so receivers hear of the
                        // expansion before the save outcome.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, which is null if no load or
                // expand has succeeded, and then savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker thread,
     * which lets a cancel reach work that is already running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag makes the worker thread's checks after loading and before expanding
                // report cancellation, while the loader state and the expander cancel call reach
                // the object that is currently working.
                this.cancelled = true;
                if(this.loader != null) this.loader.state = LoaderState.CANCELLED;
                if(this.expander != null) this.expander.cancel();
                // Stopping the service also triggers onDestroy, which cancels a loader or expander
                // that is still active.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
