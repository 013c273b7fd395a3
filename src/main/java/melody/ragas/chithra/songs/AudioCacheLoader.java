package melody.ragas.chithra.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map, registers it with AudioCacheService under that
 * name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be
 * read. Every result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "melody.ragas.chithra.songs.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "melody.ragas.chithra.songs.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "melody.ragas.chithra.songs.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // getFileStreamPath resolves inside the app's private files directory, so FILENAME must be
        // a plain name with no path separator.
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND both when the file is absent and when it is marked, so receivers
        // cannot tell the two apart.
        String result = "FILE_NOT_FOUND";
        // A file that the service merged away is marked not found, so it is not looked for again.
        boolean markedNotFound = merge && getSharedPreferences("AudioCacheService", MODE_PRIVATE)
                .getBoolean("notfound_" + fileName, false);
        if (!markedNotFound && file.exists()) {
            // With no delete listener, files that the eviction in load deletes are reported to no
            // one.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cacheMap.load(file);
                // Registered only after load returns, so the service is never handed a half-filled
                // map.
                AudioCacheService.registerCacheMap(fileName, cacheMap);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR.
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
