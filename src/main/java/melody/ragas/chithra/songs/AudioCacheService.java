/*
 * Keeps a cache of downloaded audio files, keyed by URL, in an AudioCacheMap, and runs as a
 * service that takes commands from start intents or from bound callers of the AudioCacheApi
 * methods. Downloads, saves and loads are handed to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services, whose local broadcasts come back to four inner
 * receivers; those receivers update item statuses and re-broadcast results to the app.
 * currentCache and currentFile name the active map and its file, while savingFile, loadingFile and
 * queuedFile keep saves and loads apart, so a load of a file being saved waits for the save to
 * end. activeDownloads and pendingDownloads track downloads in flight, and the foreground
 * notification is dropped, after saving any unsaved changes, once the count reaches zero. A static
 * registry lets other components fetch a map by file name through getCacheMap.
 */
package melody.ragas.chithra.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final AudioCacheApi methods near the end delegate to currentCache and return empty or
 * false values when no map is current.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * onStartCommand matches the incoming action against these strings; any other action does
     * nothing, and every action returns START_NOT_STICKY.
     */
    private static final String ACTION_START = "melody.ragas.chithra.songs.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "melody.ragas.chithra.songs.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "melody.ragas.chithra.songs.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "melody.ragas.chithra.songs.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "melody.ragas.chithra.songs.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "melody.ragas.chithra.songs.AudioCache.action.DELETE";
    /**
     * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process see them; item events carry FROM_URI and TO_PATH extras, and cache-file events
     * carry FILENAME.
     */
    private static final String BROADCAST_STATUS_CHANGE =
            "melody.ragas.chithra.songs.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ERROR = "melody.ragas.chithra.songs.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_DOWNLOADED =
            "melody.ragas.chithra.songs.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING =
            "melody.ragas.chithra.songs.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DELETED = "melody.ragas.chithra.songs.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ALREADY_IN_CACHE =
            "melody.ragas.chithra.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_SAVED = "melody.ragas.chithra.songs.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "melody.ragas.chithra.songs.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED =
            "melody.ragas.chithra.songs.AudioCache.broadcast.CANCELLED";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, and
     * exposed through getDefaultCacheSize.
     */
    private static int DEFAULT_CACHE_SIZE = 1024;
    ///////////////////////////////////////////////////////////////////////////
    // Members
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. lastAccessTime is stamped on every
     * item status change and on a completed load, and lastSaveTime only when the saver reports
     * SAVED for savingFile. Both start at 0, so a new service has nothing to save until the first
     * status change.
     */
    private long lastSaveTime;
    private long lastAccessTime;
    /**
     * Name of the save in progress, or empty when none. It is null until onCreate sets it.
     * startSaver will not start a second save of this name, and loadCache queues a load of it
     * instead of starting one.
     */
    private String savingFile;
    /**
     * Name of the load in progress, or empty when none. loadCache ignores repeat requests for it,
     * and the loader receiver handles CANCELLED and error results only when they name it.
     */
    private String loadingFile;
    /**
     * A load waiting for the save of the same name to end. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR.
     */
    private String queuedFile = "";
    /**
     * Set in onCreate. It sends this service's broadcasts and also registers the four receivers,
     * so broadcasts sent through other LocalBroadcastManager instances of this process reach them
     * too.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the start-of-download notification and later progress updates
     * share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of foreground promotions not yet balanced. Each download call past its pending check
     * adds one. Each end event for a current or pending URL subtracts one, clamping at zero, and
     * reaching zero triggers a save and stopForeground.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URLs handed to the downloader whose end has not yet been seen. The field is null rather than
     * empty when there are none, so readers go through isPending, which checks for null.
     */
    private Set<String> pendingDownloads;
    ///////////////////////////////////////////////////////////////////////////
    // Service
    private void showForegroundNotification(Notification notification) {
        // The counter lets stopForeground wait until every counted download has ended. Repeated
        // startForeground calls with the same id replace the one notification rather than adding
        // more.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * A null map removes the entry, and a null or empty name is ignored, so the ConcurrentHashMap,
     * which rejects null keys and values, never receives one. The registry is created on the first
     * registration.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMap != null) cacheMaps.put(fileName, cacheMap);
            else cacheMaps.remove(fileName);
        }
    }
    /**
     * Sets the boolean "notfound_" plus the file name to true in the private "AudioCacheService"
     * preferences; for example, "a.cache" stores "notfound_a.cache". apply writes to disk in the
     * background. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * The saver intent carries only the file name, so the map is registered under that name first;
     * this is how the saver can reach it through getCacheMap. A null map, an empty name, or the
     * name already being saved starts nothing. ContextCompat uses startForegroundService on
     * Android O and later, and plain startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null && !fileName.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, cacheMap);
                intent.putExtra("melody.ragas.chithra.songs.extra.FILENAME", fileName);
                savingFile = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    /**
     * Returns null for a null or empty name, when nothing has been registered yet, or when the
     * name has no entry.
     */
    static public AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) result = cacheMaps.get(fileName);
        }
        return result;
    }
    /**
     * Equal timestamps count as saved. For example, lastAccessTime 5000 and lastSaveTime 4000 give
     * true, and a SAVED result that stamps 6000 turns it false until the next status change.
     */
    private boolean hasUnsavedChanges() {
        return (lastAccessTime > lastSaveTime);
    }
    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so frequent progress updates do not sound
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Saves currentCache under currentFile. While currentFile is empty, startSaver rejects the
     * name, so nothing is saved until a cache file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFile, currentCache);
        }
    }
    /**
     * Tells listeners that the URL is already stored at path, so no download was started.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FROM_URI", url);
        intent.putExtra("melody.ragas.chithra.songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * ArraySet keeps a URL only once, so a DOWNLOADING event for a URL already tracked by
     * download() adds nothing.
     */
    private void trackPending(String url) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(url);
    }
    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheMap.DeleteListener
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) broadcastDeleted(url, path);
            else broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    ///////////////////////////////////////////////////////////////////////////
    // StatusListener
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            lastAccessTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("melody.ragas.chithra.songs.extra.STATUS", status.name());
            intent.putExtra("melody.ragas.chithra.songs.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if (statusListener != null) statusListener.onStatusChanged(url, status);
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has normally built currentCache already. It is replaced only when
        // it is null or the shared NONE map, and in every case this service's status listener is
        // attached.
        if (currentCache == null || currentCache == AudioCacheMap.NONE)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        currentCache.statusListener = mapStatusListener;
        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering. The FileDownloader events handled here cover both current and
        // non-current cache files.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("melody.ragas.chithra.songs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("melody.ragas.chithra.songs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("melody.ragas.chithra.songs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("melody.ragas.chithra.songs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("melody.ragas.chithra.songs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        // savingFile and loadingFile are reset together with their receivers, so no stale name
        // blocks a save or a load.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            savingFile = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
            }
            boolean ifChanged = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) saveCache(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) fileName = currentFile;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The DOWNLOAD extras map one to one onto the download arguments. A missing URL
            // reaches download as null, and download then returns false.
            String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("melody.ragas.chithra.songs.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
            deleteItem(url);
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    ///////////////////////////////////////////////////////////////////////////
    // IBinder
    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers get this instance through ServiceBinder and call the AudioCacheApi methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }
    /**
     * Always saves the map currently in use under the given name, not the map already registered
     * under that name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A request for the file already loading is ignored until that load reports LOADED,
            // CANCELLED or an error and clears loadingFile. A request for the file being saved is
            // queued, and the saver receiver loads it once the save ends.
            if (fileName.equals(savingFile)) queuedFile = fileName;
            else if (!fileName.equals(loadingFile)) {
                // loadingFile is set before the loader starts, so a second request for the same
                // name that arrives straight away is ignored.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("melody.ragas.chithra.songs.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(intent);
                // A direct load of the queued name makes the queued load unnecessary.
                if (fileName.equals(queuedFile)) queuedFile = "";
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // FileDownloaderReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.AUDIO_CACHE_FILENAME");
            boolean current = (fileName != null && fileName.equals(currentFile));
            // The URL is tracked as pending and its status set to DOWNLOADING, which triggers a
            // STATUS_CHANGE broadcast, before the separate DOWNLOADING broadcast goes out.
            if ("melody.ragas.chithra.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra("melody.ragas.chithra.songs.extra.TO_PATH");
                        currentCache.setItemStatus(url, CacheItem.Status.DOWNLOADING);
                        trackPending(url);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("melody.ragas.chithra.songs.extra.FROM_URI", url);
                        broadcastIntent.putExtra("melody.ragas.chithra.songs.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("melody.ragas.chithra.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || currentCache.hasItem(url)) {
                        String path = intent.getStringExtra("melody.ragas.chithra.songs.extra.TO_PATH");
                        // Both setters run before the count is released, so the status change
                        // stamps lastAccessTime and the saveIfChanged below persists the finished
                        // item.
                        currentCache.setItemPinned(url, true);
                        currentCache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("melody.ragas.chithra.songs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled PendingIntent is ignored, so the download still
                                // completes normally.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URL leaves pendingDownloads, because removing it first
                        // would make isPending false.
                        boolean pending = (current || isPending(url));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        // Reaching zero saves any changes and leaves the foreground, and
                        // stopForeground(true) also removes the notification. The clamp matters
                        // when an uncounted end arrives: from 0 the count drops to -1 and is reset
                        // to 0.
                        if (pending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The updater receives every original extra plus the cache file name, KEY and
                    // PATH, and its SAVED result returns through AudioCacheUpdaterReceiver as a
                    // DOWNLOADED broadcast. If currentCache also holds the URL, the block above
                    // has already run for this same event.
                    if (!current) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("melody.ragas.chithra.songs.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (url != null && !url.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent =
                                            new Intent("melody.ragas.chithra.songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                    null, getApplicationContext(),
                                                    AudioCacheUpdater.class);
                                    if (intent != null) updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("melody.ragas.chithra.songs.extra.AUDIO_CACHE_FILENAME",
                                                                    fileName);
                                    updaterIntent.putExtra("melody.ragas.chithra.songs.extra.KEY", url);
                                    updaterIntent.putExtra("melody.ragas.chithra.songs.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("melody.ragas.chithra.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || currentCache.hasItem(url)) {
                        long progress = intent.getLongExtra("melody.ragas.chithra.songs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("melody.ragas.chithra.songs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("melody.ragas.chithra.songs.extra.TO_PATH");
                        String displayName = "";
                        if (path != null) {
                            displayName = path;
                            int separator = displayName.lastIndexOf('/');
                            if (separator < 0) separator = displayName.lastIndexOf('\\');
                            if (separator >= 0) displayName = displayName.substring(separator + 1);
                        }
                        Notification n = getNotificationBuilder().setContentText(displayName)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("melody.ragas.chithra.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || currentCache.hasItem(url)) {
                        currentCache.setItemStatus(url, CacheItem.Status.CANCELLED);
                        if (current || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("melody.ragas.chithra.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("melody.ragas.chithra.songs.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (current || currentCache.hasItem(url)) {
                        currentCache.setItemStatus(url, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("melody.ragas.chithra.songs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("melody.ragas.chithra.songs.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        else broadcastError();
                        if (current || isPending(url)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheLoaderReceiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean merged = false;
                        // For the merge, merge(currentCache) is called on the loaded map, which
                        // then becomes current and is registered under currentFile, so later saves
                        // write it to the current file name.
                        if (fileName.length() > 0 && !fileName.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = mapListener;
                                cacheMap.statusListener = mapStatusListener;
                                if (cacheMap != currentCache && currentCache != null) cacheMap.merge(currentCache);
                                currentCache = cacheMap;
                                registerCacheMap(currentFile, currentCache);
                                // The merged source file is deleted in the background and flagged
                                // not found, and its registry entry is dropped. The delete result
                                // is not checked.
                                File file  = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        // Stamping lastAccessTime marks the merged map as unsaved, so the next
                        // saveIfChanged writes it to currentFile. A merge load naming currentFile,
                        // or with no registered map, sends no broadcast.
                        if (merged) {
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // selectCache with copy=true takes up the map registered under this name
                        // and merges the entries of the map in use into it when the two differ. A
                        // load that finishes after another file was selected is ignored here.
                        if (fileName.equals(currentFile)) {
                            selectCache(fileName, true);
                            if (fileName.equals(queuedFile)) queuedFile = "";
                            lastAccessTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                // Only the load in progress is reported, so a late result from an earlier load
                // does not clear a newer loadingFile.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only flagged not found. A missing file in a
                // normal load is reported as an error and ends the load.
                if (merge) markNotFound(AudioCacheService.this, fileName);
                else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.MERGE_AND_DELETE", false);
                // An error in a merge load produces no broadcast, and a normal load reports one
                // only when it matches loadingFile.
                if (!merge && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheSaverReceiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save stamps lastSaveTime, so after a cancelled or failed
                    // save the changes still count as unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("melody.ragas.chithra.songs.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("melody.ragas.chithra.songs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheUpdaterReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("melody.ragas.chithra.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("melody.ragas.chithra.songs.extra.PATH");
                    // Autoplay is fired here for downloads handed to the updater, and DOWNLOADED
                    // is broadcast whether or not the key was pending. Only a pending key releases
                    // the foreground count.
                    boolean autoplay = intent.getBooleanExtra("melody.ragas.chithra.songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("melody.ragas.chithra.songs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else broadcastDownloaded(key, path);
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("melody.ragas.chithra.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("melody.ragas.chithra.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("melody.ragas.chithra.songs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    // AudioCacheApi
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
    /**
     * Empty means no named cache file is selected, so saves are skipped. It also matches the empty
     * AUDIO_CACHE_FILENAME that downloads started in that state carry.
     */
    String currentFile = "";
    private AudioCacheApi.StatusListener statusListener;
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    /**
     * If no map is registered under the name, a new empty map is created, registered and loaded,
     * and its contents arrive later through the LOADED broadcast; in that case copy has no effect.
     * Otherwise the registered map is reused with this service's listeners. currentFile changes in
     * both cases.
     */
    final void selectCache(String fileName, boolean copy) {
        AudioCacheMap cacheMap = getCacheMap(fileName);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentCache.statusListener = mapStatusListener;
            registerCacheMap(fileName, currentCache);
            loadCache(fileName);
        } else {
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = mapStatusListener;
            if (copy && currentCache != null && cacheMap != currentCache) cacheMap.merge(currentCache);
            currentCache = cacheMap;
        }
        currentFile = fileName;
    }
    /**
     * Returns an empty string when no map is current.
     */
    public final String getCacheDirectory() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }
    /**
     * Returns true when the URL is already pending, already cached at an existing file, or handed
     * to FileDownloader. It returns false for a null or empty URL, when no map is current, or when
     * storage is unavailable.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(url)) return true;
        // The service is promoted to the foreground before any check, so every call that gets past
        // the pending test raises activeDownloads by one. A call that hands nothing to
        // FileDownloader lowers it again before it returns.
        Notification n = getNotificationBuilder()
                .setContentText("").build();
        showForegroundNotification(n);
        if (currentCache != null && url != null && url.length() > 0) {
            boolean queue = true;
            // Both the cache entry and the file on disk are required, so an entry whose file has
            // gone is downloaded again. overwrite skips this check entirely.
            if (!overwrite && currentCache.isItemCached(url)) {
                String path = currentCache.getItemPath(url);
                if (new File(path).exists()) {
                    currentCache.setItemStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, path);
                    queue = false;
                    result = true;
                }
            }
            if (queue) {
                if (StorageUtil.isStorageAvailable()) {
                    currentCache.setItemStatus(url, CacheItem.Status.QUEUED);
                    // The directory is created, and the new file name is stored before getItemPath
                    // is read below, so TO_PATH points at the new name.
                    File cacheDirectory = new File(currentCache.getDirectory());
                    cacheDirectory.mkdirs();
                    String key = currentCache.createFileName(url);
                    currentCache.setItemFileName(url, key);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("melody.ragas.chithra.songs.extra.FROM_URI", url);
                    intent.putExtra("melody.ragas.chithra.songs.extra.TO_PATH", currentCache.getItemPath(url));
                    intent.putExtra("melody.ragas.chithra.songs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("melody.ragas.chithra.songs.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver tell whether the result belongs to the cache
                    // file that was current when the download started.
                    intent.putExtra("melody.ragas.chithra.songs.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("melody.ragas.chithra.songs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("melody.ragas.chithra.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("melody.ragas.chithra.songs.extra.OVERWRITE", false);
                    // The downloader is told to reject text/html responses.
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("melody.ragas.chithra.songs.extra.UNACCEPTABLE_MIME_TYPES",
                                                   mimeTypes);
                    startService(intent);
                    // Tracked after the downloader starts, so the check below sees the URL as
                    // pending and leaves the count raised until an end event arrives.
                    trackPending(url);
                    result = true;
                }
            }
        }
        // Cached shortcuts, empty URLs and storage failures leave nothing pending, so their
        // promotion is undone here. Unlike the receivers, this path stops the foreground without
        // saving.
        if (!isPending(url)) {
            activeDownloads -= 1;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return result;
    }
    public final boolean queueDownload(String url) {
        return download(url, false, false, null);
    }
    /**
     * Returns true whenever the key is cached in the current map, even when its path is empty or
     * its file is missing. A missing file only unpins the item and sets it READY, and no DELETED
     * broadcast is sent.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;
        if (currentCache != null && key != null && key.length() > 0 && StorageUtil.isStorageAvailable()) {
            if (currentCache.isItemCached(key)) {
                final String path = currentCache.getItemPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The callback captures this map, not the currentCache field, because the
                        // delete finishes later.
                        final AudioCacheMap cacheMap = currentCache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The callback runs after the task ends and updates the map
                                    // that held the item, even if another cache was selected or
                                    // the service was destroyed in the meantime.
                                    cacheMap.setItemPinned(key, false);
                                    cacheMap.setItemStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        currentCache.setItemPinned(key, false);
                        currentCache.setItemStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }
    /**
     * Returns CacheItem.empty() when no map is current. The setters below do nothing in that
     * state.
     */
    public final CacheItem getItem(String url) {
        return (currentCache != null ? currentCache.getItem(url) : CacheItem.empty());
    }
    public final boolean hasItem(String url) {
        boolean result = false;
        if (currentCache != null) result = currentCache.hasItem(url);
        return result;
    }
    public final void setItemSize(String url, int size) {
        if (currentCache != null) currentCache.setItemSize(url, size);
    }
    public final void setItemSizeAndStatus(String url, int size, CacheItem.Status status) {
        if (currentCache != null) currentCache.setItemSizeAndStatus(url, size, status);
    }
    public final void setItemPinned(String url, boolean pinned) {
        if (currentCache != null) currentCache.setItemPinned(url, pinned);
    }
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (currentCache != null) currentCache.setItemStatus(url, status);
    }
    /**
     * These lookups fall back to false or an empty string when no map is current.
     */
    public final boolean isItemCached(String key) {
        return (currentCache != null ? currentCache.isItemCached(key) : false);
    }
    public final String getItemPath(String key) {
        return (currentCache != null ? currentCache.getItemPath(key) : "");
    }
    public final String getItemKey(String path) {
        return (currentCache != null ? currentCache.getItemKey(path) : "");
    }
    ///////////////////////////////////////////////////////////////////////////
    // Broadcasters
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastError, this carries both the item and a message, as used for failed deletes.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("melody.ragas.chithra.songs.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FROM_URI", url);
        intent.putExtra("melody.ragas.chithra.songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FROM_URI", url);
        intent.putExtra("melody.ragas.chithra.songs.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.chithra.songs.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Safe with a null URL or a null set, so callers can check without guarding pendingDownloads
     * first.
     */
    final boolean isPending(String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }
}
