package melody.ragas.chithra.songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, then broadcasts
 * SAVED, or ERROR when no map is registered under that name or writing fails.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "melody.ragas.chithra.songs.extra.FILENAME";
    private static final String BROADCAST_SAVED = "melody.ragas.chithra.songs.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "melody.ragas.chithra.songs.AudioCacheSaver.broadcast.ERROR";
    /**
     * Each foreground service uses its own id: 2 here, 3 in the updater.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service enters the foreground in onCreate, before any intent is handled.
        startForeground(this, NOTIFICATION_ID);
    }

    /**
     * A service started with startForegroundService enters the foreground at once, on the
     * service's "audio_cache" channel.
     */
    static void startForeground(Service service, int notificationId) {
        // Below Android 8 the channel id is ignored.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Only a map that is already registered is saved; this service loads nothing.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // The result starts as ERROR and becomes SAVED only after save returns. A missing map and
        // a failed write send the same broadcast.
        Intent result = new Intent(BROADCAST_ERROR);
        if (cacheMap != null) {
            try {
                cacheMap.save(getFileStreamPath(fileName));
                result.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
