package melody.ragas.chithra.songs;

/**
 * The player's side of the playlist manager: it keeps the playlists it is handed. Playback itself
 * is not part of this app's sources.
 */
public class AudioService {
    /**
     * The latest playlist handed over replaces the earlier one. The field is volatile, so readers
     * on other threads see the newest.
     */
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
