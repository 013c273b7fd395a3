/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread, in the
 * foreground. It edits the map already registered with AudioCacheService under the file name when
 * there is one, otherwise a fresh map loaded from that file. It then sets the file name, the pin
 * and the status in that order and saves the whole map back.
 */
package melody.ragas.chithra.songs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: item KEY gets the file
 * at PATH, pinned and DOWNLOADED, and the file AUDIO_CACHE_FILENAME is written. Broadcasts SAVED
 * with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "melody.ragas.chithra.songs.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "melody.ragas.chithra.songs.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "melody.ragas.chithra.songs.extra.KEY";
    private static final String EXTRA_PATH = "melody.ragas.chithra.songs.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "melody.ragas.chithra.songs.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "melody.ragas.chithra.songs.extra.AUTOPLAY_INTENT";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                // A map built here has no delete listener, so files it evicts are deleted without
                // anyone being told.
                cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // No file yet means starting from an empty map; a file that is unreadable or not
                // valid JSON throws IOException and ends in ERROR.
                if (file.exists()) cacheMap.load(file);
            }
            // Only the last path segment is stored; getItemPath later joins it with the map's
            // directory, so PATH is expected to lie in that folder.
            cacheMap.setItemFileName(key, new File(path).getName());
            // Pinned before the status change, so the eviction pass that setItemStatus runs skips
            // this item.
            cacheMap.setItemPinned(key, true);
            cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(file);
            result.setAction(BROADCAST_SAVED);
            result.putExtra(EXTRA_PATH, path);
            result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            result.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes out with both outcomes, PATH and the autoplay extras only with SAVED.
        result.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
