/*
 * Holds a playlist as four parallel string arrays indexed by track. PlaylistLoader reads or writes
 * it as one JSON object in an app file, stepping through states that another thread can end by
 * setting CANCELLED. The Playlist(loader, context) constructor then takes the loaded fields.
 * PlaylistExpander appends tracks not yet present, matched by file, and build turns its arrays
 * into a Playlist. The arrays are passed along as references, not copied.
 */
package melody.ragas.chithra.songs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist: its id, its name and, track by track, the parallel arrays of files, titles,
 * descriptions and track types.
 */
public class Playlist {
    public final String playlistId;
    public final String name;
    /**
     * Index i of each array describes track i; entry() tolerates arrays that are shorter or null.
     */
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /**
     * The playlist a loader has loaded.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Takes the loader's fields as they stand, so a loader made with the no-argument
        // constructor and never loaded yields all nulls.
        this(loader.playlistId, loader.name, loader.files, loader.titles, loader.descriptions, loader.trackTypes);
    }

    private Playlist(String playlistId, String name, String[] files, String[] titles, String[] descriptions,
                     String[] trackTypes) {
        this.playlistId = playlistId;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Entry i of an array that may be null or shorter than the track count; "" where it has none.
     */
    private static String entry(String[] array, int i) {
        // For example, titles of length 2 and i = 3 give an empty string.
        return (array != null && i < array.length ? array[i] : "");
    }

    /**
     * Loads a playlist from an app file, or saves one to it, together with the time of saving.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, LOADING, READING, LOADED, COMPLETE, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded file was saved.
         */
        public long loadedAtMillis;
        private String playlistId;
        private String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            name = playlist.name;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Moves to the next state unless the load was cancelled.
         */
        private synchronized boolean moveTo(LoaderState next) {
            // The check and the write happen under the loader's lock; once cancelled, the state
            // stays CANCELLED and the caller returns.
            if (isCancelled()) return false;
            state = next;
            return true;
        }

        /**
         * Reads the app file filename; FileNotFoundException when there is none. Returns early,
         * CANCELLED, when the state is set to CANCELLED meanwhile.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) return;
            // Opened after LOADING is set, so a missing file throws with the state left at
            // LOADING.
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // The finally block closes the stream on this early return too.
                if (!moveTo(LoaderState.READING)) return;
                byte[] buffer = new byte[8192];
                // A cancel mid-read stops after the current chunk; the bytes read so far are then
                // discarded below.
                for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
            } finally {
                in.close();
            }
            if (isCancelled()) return;
            try {
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                // savedAt, playlistId and the four arrays are required, and a missing one surfaces
                // as IOException. name is optional because save writes nothing under it when it is
                // null, and it then loads back as null.
                loadedAtMillis = object.getLong("savedAt");
                playlistId = object.getString("playlistId");
                name = object.optString("name", null);
                files = strings(object.getJSONArray("files"));
                titles = strings(object.getJSONArray("titles"));
                descriptions = strings(object.getJSONArray("descriptions"));
                trackTypes = strings(object.getJSONArray("trackTypes"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The fields are already replaced even if a cancel arrived during parsing; only the
            // state then stays CANCELLED.
            moveTo(LoaderState.LOADED);
        }

        /**
         * Writes the playlist and the time of saving to the app file filename.
         */
        public void save(Context context, String filename) throws IOException {
            JSONObject object = new JSONObject();
            try {
                // None of the four arrays may be null here, since each goes through Arrays.asList.
                object.put("savedAt", System.currentTimeMillis()).put("playlistId", playlistId).put("name", name)
                        .put("files", new JSONArray(Arrays.asList(files)))
                        .put("titles", new JSONArray(Arrays.asList(titles)))
                        .put("descriptions", new JSONArray(Arrays.asList(descriptions)))
                        .put("trackTypes", new JSONArray(Arrays.asList(trackTypes)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(object.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // After a load this goes from LOADED to COMPLETE; a cancelled loader still writes the
            // file but keeps CANCELLED.
            moveTo(LoaderState.COMPLETE);
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) result[i] = array.getString(i);
            return result;
        }
    }

    /**
     * Adds tracks to a playlist: starting from the arrays set on it, expand appends each track whose
     * file the playlist does not hold yet, and build gives the result.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { IDLE, RUNNING, PAUSED, COMPLETE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.IDLE;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private final String playlistId;
        private final String name;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpanderState.RUNNING;
            // The current file array sets the track count; the other columns are padded with empty
            // strings or cut to it.
            int count = (this.files != null ? this.files.length : 0);
            List<String> newFiles = column(this.files, count);
            List<String> newTitles = column(this.titles, count);
            List<String> newDescriptions = column(this.descriptions, count);
            List<String> newTrackTypes = column(this.trackTypes, count);
            // Seeded with the current files, so duplicates within the incoming array are dropped
            // too: current [a, b] expanded with [b, c, c] gives [a, b, c], and c takes its title
            // from incoming index 1.
            Set<String> known = new HashSet<String>(newFiles);
            // The incoming files array must be non-null; a cancel stops the loop, but the tracks
            // appended so far are still stored below.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (known.add(files[i])) {
                    newFiles.add(files[i]);
                    newTitles.add(entry(titles, i));
                    newDescriptions.add(entry(descriptions, i));
                    newTrackTypes.add(entry(trackTypes, i));
                }
            }
            // New arrays replace the old ones rather than being written into, so a Playlist built
            // earlier keeps its tracks.
            this.files = newFiles.toArray(new String[0]);
            this.titles = newTitles.toArray(new String[0]);
            this.descriptions = newDescriptions.toArray(new String[0]);
            this.trackTypes = newTrackTypes.toArray(new String[0]);
            // A cancel during the loop leaves the state CANCELLED instead of COMPLETE.
            if (!isCancelled()) state = ExpanderState.COMPLETE;
            return this;
        }

        public Playlist build() {
            // Before any expand the arrays are whatever was assigned to the public fields,
            // possibly null.
            return new Playlist(playlistId, name, files, titles, descriptions, trackTypes);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static List<String> column(String[] array, int count) {
            List<String> column = new ArrayList<String>();
            for (int i = 0; i < count; i++) column.add(entry(array, i));
            return column;
        }
    }
}
