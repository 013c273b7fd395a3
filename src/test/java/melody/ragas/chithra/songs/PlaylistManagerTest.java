/*
 * Drives Audioplayer_1593062371_cf158d89a3_PlaylistManager one intent at a time under Robolectric,
 * covering save, load, expand, cancel and the status it persists. Each test starts from a
 * two-track favourites playlist set as the current one. A Host records the manager's result
 * broadcasts, so a test can read the status extra of the latest one. The steps in a test share the
 * manager's static current playlist and the app's files and preferences, so tests that save first
 * and then clear or replace the current playlist depend on that order.
 */
package melody.ragas.chithra.songs;

import static melody.ragas.chithra.songs.Audioplayer_1593062371_cf158d89a3_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host(PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_MANAGER_ERROR);
        // The title First for track_01.mp3 is what survives the expand, showing that a track
        // already in the playlist keeps its entry.
        setCurrentPlaylist(new Playlist.PlaylistExpander("favourites", "Favourites")
                .expand(new String[] {"other.mp3", "track_01.mp3"}, new String[] {"Other", "First"},
                        new String[] {"", ""}, new String[] {"audio", "audio"})
                .build());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void handle(Intent intent) {
        // Runs one intent through a fresh instance's whole lifecycle: create, handle, destroy.
        Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class, intent)
                .create().handleIntent().destroy();
    }

    private Intent request(String action, String filename) {
        // An explicit intent for the manager class; the filename may be null, which the save and
        // expand tests use.
        return new Intent(action, null, host.app, Audioplayer_1593062371_cf158d89a3_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private Intent expandRequest() {
        // Four array resource ids, matching the four arrays the fixture passes to its own expand
        // call.
        return request(ACTION_EXPAND, null)
                .putExtra(EXTRA_FILES_RESOURCE_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RESOURCE_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, R.array.playlist_track_types);
    }

    private String lastStatus(String action) {
        // Reads the newest broadcast for the action, since earlier steps in the same test may have
        // sent ones with other statuses.
        return host.received(action).get(host.received(action).size() - 1).getStringExtra(EXTRA_PLAYLIST_STATUS);
    }

    @Test
    public void savingWritesTheCurrentPlaylistAndNeedsAFilename() {
        handle(request(ACTION_SAVE, "saved.json"));
        assertEquals("saved.json", host.received(PLAYLIST_SAVED).get(0).getStringExtra(EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath("saved.json").exists());

        // With no filename the save fails, and the error broadcast carries ERROR_SAVING.
        handle(request(ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", lastStatus(PLAYLIST_MANAGER_ERROR));
    }

    @Test
    public void loadingGivesTheSavedPlaylistUnlessMissingOrStale() throws Exception {
        Playlist saved = getCurrentPlaylist();
        handle(request(ACTION_SAVE, "loaded.json"));
        // Clearing the current playlist lets the next checks show that the load replaced it from
        // the file.
        setCurrentPlaylist(null);

        handle(createLoadIntent(host.app, "loaded.json"));
        assertEquals("favourites", host.received(PLAYLIST_LOADED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertArrayEquals(saved.files, getCurrentPlaylist().files);
        assertArrayEquals(saved.titles, getCurrentPlaylist().titles);
        // The load also hands the same object to AudioService.loadedPlaylist.
        assertSame(getCurrentPlaylist(), AudioService.loadedPlaylist);

        handle(createLoadIntent(host.app, "missing.json"));
        assertEquals("NOT_FOUND", lastStatus(PLAYLIST_NOT_LOADED));

        // After 20 ms the file is older than the 10 ms max age, so the load reports STALE and does
        // not load it.
        Thread.sleep(20);
        handle(request(ACTION_LOAD, "loaded.json").putExtra(EXTRA_MAX_AGE_MILLISECONDS, 10L));
        assertEquals("STALE", lastStatus(PLAYLIST_NOT_LOADED));
    }

    @Test
    public void expandingAddsOnlyTheTracksThePlaylistLacks() {
        // With a filename and save after expanding, the expand is followed by exactly one
        // PLAYLIST_SAVED.
        handle(expandRequest().putExtra(EXTRA_FILENAME, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        Playlist expanded = getCurrentPlaylist();
        assertArrayEquals(new String[] {"other.mp3", "track_01.mp3", "track_02.mp3", "track_03.mp3"}, expanded.files);
        assertArrayEquals(new String[] {"Other", "First", "Track 2", "Track 3"}, expanded.titles);
        assertEquals("favourites", host.received(PLAYLIST_EXPANDED).get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(1, host.received(PLAYLIST_SAVED).size());

        setCurrentPlaylist(null);
        // With no current playlist the expand reports ERROR_EXPANDING.
        handle(expandRequest());
        assertEquals("ERROR_EXPANDING", lastStatus(PLAYLIST_MANAGER_ERROR));
    }

    @Test
    public void aCancelMakesTheNextLoadReportCancelled() {
        handle(request(ACTION_SAVE, "cancelled.json"));
        // Built without handling an intent, so the cancel and the load can both go to this one
        // instance, in that order.
        Audioplayer_1593062371_cf158d89a3_PlaylistManager manager =
                Robolectric.buildIntentService(Audioplayer_1593062371_cf158d89a3_PlaylistManager.class).create().get();
        // The cancel reaches onStartCommand on this instance before the load reaches
        // onHandleIntent.
        manager.onStartCommand(request(ACTION_CANCEL, null), 0, 1);

        manager.onHandleIntent(createLoadIntent(host.app, "cancelled.json"));

        assertEquals("CANCELLED_LOADING", lastStatus(PLAYLIST_MANAGER_ERROR));
        assertTrue(host.received(PLAYLIST_LOADED).isEmpty());
    }

    @Test
    public void statusIsReadFromWhatWasPersisted() {
        // Before anything is persisted, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        handle(request(ACTION_SAVE, "status.json"));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        // After SAVED, none of the three checks reports busy.
        assertFalse(isSaving(host.app) || isLoading(host.app) || isExpanding(host.app));

        // As a manager in the middle of an expand leaves it.
        host.app.getSharedPreferences("melody.ragas.chithra.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // With EXPANDING stored, all three checks return true, not only isExpanding.
        assertTrue(isSaving(host.app) && isLoading(host.app) && isExpanding(host.app));
    }
}
