/*
 * Runs AudioCacheService against a local HTTP server under Robolectric, covering downloads, cache
 * hits, failures, cancellation, deletes, saving and loading cache files, the bound client API and
 * eviction. The service starts helper services such as the downloader, AudioCacheSaver and
 * AudioCacheLoader. The Host runs each of them only when a test asks, and it records the local
 * broadcasts they send, so a test moves one step at a time and then reads broadcasts and items.
 * The server counts requests and chooses a 404, an HTML page, audio or slow audio by path prefix.
 * Each test gets a fresh server, Host and service, and tearDown stops all three.
 */
package melody.ragas.chithra.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the service's extra, action and broadcast names; the helpers append the short
     * name.
     */
    private static final String EXTRA = "melody.ragas.chithra.songs.extra.";
    private static final String ACTION = "melody.ragas.chithra.songs.AudioCache.action.";
    private static final String BROADCAST = "melody.ragas.chithra.songs.AudioCache.broadcast.";
    /** Larger than the downloader's buffer, so it arrives in several reads. */
    private static final byte[] SONG = new byte[20000];

    static {
        // Each byte is its index cut to a byte, so a copy with bytes dropped, repeated or shifted
        // fails the array comparison.
        for (int i = 0; i < SONG.length; i++) SONG[i] = (byte) i;
    }

    /**
     * Counts every request the server gets, so a test can show that a cached track caused no new
     * fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down once the slow path has sent its first 100 bytes.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    /**
     * Lets the slow path send the rest; tearDown also counts it down, so a waiting handler ends
     * before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // StorageUtil.isStorageAvailable reads this state, so the cache is shown as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // /missing answers 404, and the length -1 means no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/page")) {
                // /page answers 200 with an HTML content type and a body of unknown length (0);
                // the failure test expects this reported as an error naming text/html.
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html></html>".getBytes("UTF-8"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // Any other path is audio of exactly SONG.length bytes.
                exchange.sendResponseHeaders(200, SONG.length);
                OutputStream body = exchange.getResponseBody();
                int start = 0;
                // /slow sends 100 bytes, signals partSent, waits up to 5 seconds for release, then
                // sends the rest from offset 100.
                if (path.startsWith("/slow")) {
                    body.write(SONG, 0, 100);
                    body.flush();
                    partSent.countDown();
                    try {
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still sends the rest.
                        Thread.currentThread().interrupt();
                    }
                    start = 100;
                }
                body.write(SONG, start, SONG.length - start);
            }
            exchange.close();
        });
        server.start();
        List<String> actions = new ArrayList<String>();
        // Host records only the actions it registered for, so every broadcast name a test reads is
        // listed here.
        for (String name : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DOWNLOADING", "DELETED",
                "ALREADY_IN_CACHE", "SAVED", "LOADED", "CANCELLED"}) {
            actions.add(BROADCAST + name);
        }
        host = new Host(actions.toArray(new String[0]));
        // create() runs only onCreate; the tests then call the service's methods or startCommand
        // themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the Host unregisters, so any broadcast it sends while
        // shutting down is still recorded.
        controller.destroy();
        host.close();
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> received(String name) {
        return host.received(BROADCAST + name);
    }

    private void startCommand(Intent intent) {
        // Delivers the intent to the running service's onStartCommand with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // onBind returns a ServiceBinder, and its getService gives back this same service object.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class)))
                .getService();
    }

    private String downloaded(String path) throws Exception {
        String url = url(path);
        // Starts the download and runs every service it starts, so the track is finished when this
        // returns.
        service.download(url, false, false, null);
        host.runStartedServices();
        return url;
    }

    /**
     * Selects name (no file yet: ERROR), saves url in it with size 7, forgets it as after a restart
     * and selects other (no file either).
     */
    private void savedCacheThenAnother(AudioCacheService client, String name, String url, String other)
            throws Exception {
        client.selectCache(name, false);
        host.runNextStartedService();
        // Size 7 is the value the loading test checks after it reads the file back.
        client.setItemSizeAndStatus(url, 7, CacheItem.Status.DOWNLOADED);
        client.saveCache(name);
        host.runNextStartedService();
        AudioCacheService.registerCacheMap(name, null);
        client.selectCache(other, false);
        host.runNextStartedService();
    }

    @Test
    public void downloadStoresTracksPinnedAndSavesTheCache() throws Exception {
        // Selecting a cache starts one service, which the next line runs.
        service.selectCache("downloads", false);
        host.runNextStartedService();
        String first = url("/a/song.mp3");
        String second = url("/b/song.mp3");
        // The service fires this PendingIntent for the autoplay request, and the last assertion
        // finds its broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // One download comes as a DOWNLOAD intent with autoplay, the other through the direct
        // method.
        startCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        assertTrue(service.download(second, false, false, null));

        // The first run downloads the first track, and the progress notification shows its file
        // name.
        host.runNextStartedService();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The second run downloads the second track and starts AudioCacheSaver; after that,
        // nothing else is queued.
        host.runNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), host.runNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(host.app).getNextStartedService());

        for (String url : new String[] {first, second}) {
            // Both URLs end in song.mp3 yet get different paths, and getItemKey maps each path
            // back to its URL.
            assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.getItem(url).pinned);
            assertEquals(url, service.getItemKey(service.getItemPath(url)));
        }
        assertNotEquals(service.getItemPath(first), service.getItemPath(second));
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(2, received("DOWNLOADED").size());
        assertEquals(1, received("SAVED").size());
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedTrackIsNotFetchedAgain() throws Exception {
        String url = downloaded("/cached.mp3");
        // The request count after the first download, to compare with after the second call.
        int fetched = requests.get();

        // The call returns true for a track already cached, without starting a service or
        // fetching.
        assertTrue(service.download(url, false, false, null));

        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals(fetched, requests.get());
        // The service leaves the foreground after answering from the cache.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadMarksTheItemError() throws Exception {
        // Two failures: a 404, and a 200 response whose content type is HTML.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            String url = downloaded(path);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        List<Intent> errors = received("ERROR");
        assertEquals(2, errors.size());
        // The FILE extra of each ERROR broadcast carries text naming the cause.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("text/html"));
    }

    @Test
    public void aDownloadStoppedMidwayIsCancelled() throws Exception {
        String url = url("/slow.mp3");
        service.download(url, false, false, null);
        // The queued download intent is taken off the queue and run by hand on another thread, so
        // it can be stopped midway.
        final Intent request = shadowOf(host.app).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(partSent.await(5, TimeUnit.SECONDS));

        // onDestroy comes while the server waits after 100 bytes; release then lets the server
        // finish, and the item still ends CANCELLED with no file.
        downloader.onDestroy();
        release.countDown();
        worker.join(5000);
        // Delivers the broadcasts the worker thread left on the main looper.
        host.idle();

        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        service.selectCache("first", false);
        String url = url("/first.mp3");
        service.download(url, false, false, null);
        // The download was queued while first was selected, and second is selected before it runs;
        // the result must land in the file named first, not in the current map.
        service.selectCache("second", false);

        host.runStartedServices();

        assertFalse(service.hasItem(url));
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.load(host.app.getFileStreamPath("first"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url).status);
        assertTrue(first.getItem(url).pinned);
        // The TO_PATH of the DOWNLOADED broadcast is the path the first map gives for the URL.
        assertEquals(first.getItemPath(url), received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deletingACachedTrackRemovesItsFile() throws Exception {
        final String url = downloaded("/deleted.mp3");
        final File file = new File(service.getItemPath(url));

        startCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));

        // The delete finishes off the main thread, so the test polls for the DELETED broadcast.
        host.await(() -> !received("DELETED").isEmpty());
        assertFalse(file.exists());
        // After the delete the item stays in the map, unpinned and READY.
        assertFalse(service.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);

        // A path that can't be deleted, here a folder with a file in it, is reported as an error.
        String stuck = downloaded("/stuck.mp3");
        File folder = new File(service.getItemPath(stuck));
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        service.deleteItem(stuck);
        host.await(() -> !received("ERROR").isEmpty());
        assertEquals("Unable to delete file " + folder.getPath(),
                received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item pinned.
        assertTrue(service.getItem(stuck).pinned);

        // A delete that ends after the service is gone still reports it.
        String late = downloaded("/late.mp3");
        service.deleteItem(late);
        // The service is destroyed right after the delete starts; the test passes only if a second
        // DELETED broadcast still arrives.
        controller.destroy();
        host.await(() -> received("DELETED").size() == 2);
    }

    @Test
    public void saveCacheWritesTheMapAndSkipsWhenNothingChanged() throws Exception {
        service.setItemStatus("http://songs/a.mp3", CacheItem.Status.QUEUED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved");
        // Saving runs in AudioCacheSaver, which the next line runs.
        startCommand(save);
        host.runNextStartedService();
        assertEquals("saved", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("saved").exists());

        Intent saveIfChanged = new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing changed since the save, so with ONLY_IF_CHANGED no service is started.
        startCommand(saveIfChanged);
        assertNull(shadowOf(host.app).getNextStartedService());

        Thread.sleep(5);
        service.setItemStatus("http://songs/a.mp3", CacheItem.Status.READY);
        // After the status change, the same request starts AudioCacheSaver again.
        startCommand(saveIfChanged);
        assertEquals(AudioCacheSaver.class.getName(), host.runNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selectingACacheLoadsItsFileOrReportsItMissing() throws Exception {
        AudioCacheService client = bind();
        savedCacheThenAnother(client, "stored", "http://songs/kept.mp3", "other");
        // Both selects in the helper find no file, which gives two ERROR broadcasts, and the
        // forgotten map no longer holds the saved URL.
        assertEquals(2, received("ERROR").size());
        assertFalse(client.hasItem("http://songs/kept.mp3"));

        // Selecting stored again now reads the file the helper saved.
        client.selectCache("stored", false);
        host.runNextStartedService();

        assertEquals("stored", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, client.getItem("http://songs/kept.mp3").size);
        // A LOAD_CACHE intent with no filename still loads and sends a second LOADED.
        startCommand(new Intent(ACTION + "LOAD_CACHE"));
        host.runNextStartedService();
        assertEquals(2, received("LOADED").size());
    }

    @Test
    public void aMergeAndDeleteLoadFoldsTheFileIntoTheCurrentCache() throws Exception {
        // After the helper, old exists only as a file, and current is the selected map.
        savedCacheThenAnother(service, "old", "http://songs/old.mp3", "current");
        service.setItemStatus("http://songs/new.mp3", CacheItem.Status.READY);

        // The loader is started directly with MERGE_AND_DELETE, so the file's items join current
        // and then the file is removed.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.runNextStartedService();

        final File file = host.app.getFileStreamPath("old");
        // The file is removed off the main thread, so the test polls for it to be gone.
        host.await(() -> !file.exists());
        assertTrue(service.hasItem("http://songs/old.mp3"));
        assertTrue(service.hasItem("http://songs/new.mp3"));
        // The merge leaves notfound_old set to true in the service's preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_old", false));
        assertEquals("old", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void boundClientsUseTheCacheApi() {
        // The bound service is used only through the AudioCacheApi interface.
        AudioCacheApi api = bind();
        String url = "http://songs/bound.mp3";
        assertFalse(api.hasItem(url));

        api.setItemSize(url, 3);
        api.setItemPinned(url, true);
        api.setItemStatus(url, CacheItem.Status.QUEUED);

        CacheItem item = api.getItem(url);
        assertEquals(3, item.size);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        // A QUEUED item with no file is not cached.
        assertFalse(api.isItemCached(url));
        assertEquals("", api.getItemPath(url));
        // The cache directory lies under external storage.
        assertTrue(api.getCacheDirectory().startsWith(Environment.getExternalStorageDirectory().getPath()));
    }

    @Test
    public void statusChangesAreBroadcastAndEvictedFilesDeleted() throws Exception {
        String url = downloaded("/evicted.mp3");
        File file = new File(service.getItemPath(url));
        List<String> statuses = new ArrayList<String>();
        for (Intent change : received("STATUS_CHANGE")) {
            // Keeps only the statuses for this URL, in the order they were sent.
            if (url.equals(change.getStringExtra(EXTRA + "FILE"))) statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());

        // Unpinning makes the track evictable; adding default-cache-size new READY items puts the
        // map one over capacity, and this track is the least recently used.
        service.setItemPinned(url, false);
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://songs/" + i, CacheItem.Status.READY);
        }

        // Eviction deletes the file and removes the item, reported by a DELETED broadcast with the
        // URL.
        assertFalse(file.exists());
        assertFalse(service.hasItem(url));
        assertEquals(url, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
