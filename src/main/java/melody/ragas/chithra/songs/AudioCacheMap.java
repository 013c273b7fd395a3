package melody.ragas.chithra.songs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The audio items of one cache file, keyed by url, least recently used first. Past its capacity
 * the least recently used unpinned item is evicted and its file deleted. The methods lock the map,
 * since the saver and the updater use maps on their worker threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * An empty map that stands until the service makes a real one.
     */
    public static final AudioCacheMap NONE = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local before it is called, so it can be swapped from
     * another thread without the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Access order: get and put move an entry to the end. Iteration therefore runs from least to
     * most recently used, and evict depends on that order.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The one folder on external storage that holds the files of every map.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "melody.ragas.chithra.songs/audio_cache")
                .getAbsolutePath();
    }

    /**
     * Never null. An unknown url gives a fresh item that is not stored, so changing that item
     * leaves the map unchanged.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null ? item : CacheItem.empty());
    }

    /**
     * Unlike getItem, containsKey leaves the recency order as it is.
     */
    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /**
     * The item of url, created when absent. Called with the lock held.
     */
    private CacheItem item(String url) {
        // Touching an item through get or put makes it the most recently used.
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
        }
        return item;
    }

    public void setItemSize(String url, int size) {
        synchronized (this) {
            item(url).size = size;
        }
        // Eviction runs after the lock is released, so file deletion and the delete listener never
        // run under it.
        evict();
    }

    public void setItemFileName(String url, String fileName) {
        synchronized (this) {
            item(url).fileName = fileName;
        }
        evict();
    }

    public void setItemPinned(String url, boolean pinned) {
        synchronized (this) {
            item(url).pinned = pinned;
        }
        evict();
    }

    public void setItemStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        // The status listener is also called outside the lock.
        statusChanged(url, status);
    }

    public void setItemSizeAndStatus(String url, int size, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(url);
            item.size = size;
            item.status = status;
        }
        statusChanged(url, status);
    }

    private void statusChanged(String url, CacheItem.Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
        evict();
    }

    public synchronized boolean isItemCached(String url) {
        CacheItem item = items.get(url);
        // An item counts as cached as soon as it has a file name, whatever its status.
        return (item != null && item.fileName.length() > 0);
    }

    public synchronized String getItemPath(String url) {
        CacheItem item = items.get(url);
        if (item == null || item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getAbsolutePath();
    }

    public synchronized String getItemKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            String fileName = entry.getValue().fileName;
            // Only an exact match on the absolute path is found, and "" means no item owns the
            // path.
            if (fileName.length() > 0 && new File(getDirectory(), fileName).getAbsolutePath().equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * A file name from the url's last path segment that no other item and no file in the directory
     * uses yet: "song.mp3", then "song_1.mp3", "song_2.mp3" and so on.
     */
    public synchronized String createFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // A url with no path segment falls back to "audio".
        if (name == null || name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".mp3" whole as the base with no extension.
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");
        Set<String> used = new HashSet<String>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The url's own current name is not counted as used. A file of that name still on disk
            // still forces a new number.
            if (!entry.getKey().equals(url)) used.add(entry.getValue().fileName);
        }
        String fileName = name;
        // Stops at the first free name; n has no upper bound.
        for (int n = 1; used.contains(fileName) || new File(getDirectory(), fileName).exists(); n++) {
            fileName = base + "_" + n + extension;
        }
        return fileName;
    }

    /**
     * Copies the other map's items in; where both hold a url, the other's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The other map is copied under its own lock, and that lock is released before this
            // one is taken. The two locks are never held together, so two maps merging into each
            // other cannot deadlock.
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // Only the map is copied. Both maps hold the same CacheItem objects, and the merged
            // entries become the most recently used, in the other's order.
            items.putAll(copy);
        }
        evict();
    }

    /**
     * Evicts least recently used unpinned items while the map is over its capacity, deleting
     * their files and reporting each deleted file to the delete listener.
     */
    private void evict() {
        Map<String, CacheItem> evicted = new LinkedHashMap<String, CacheItem>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Pinned items are passed over, so the map stays over capacity when too many items are
            // pinned.
            while (items.size() > capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> entry = iterator.next();
                if (!entry.getValue().pinned) {
                    evicted.put(entry.getKey(), entry.getValue());
                    iterator.remove();
                }
            }
        }
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            File file = new File(getDirectory(), entry.getValue().fileName);
            // Items with no file name, or whose file is already gone, are dropped without a
            // listener call.
            if (entry.getValue().fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleted(entry.getKey(), file.getAbsolutePath(), success);
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array.
     */
    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
                        .put("size", item.size).put("status", item.status.name()).put("pinned", item.pinned));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // FileOutputStream truncates the old file first, so a failed write leaves it partly
        // written.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the items that save wrote into this map. A missing file throws FileNotFoundException.
     */
    public void load(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Items are put in file order, so the least recently used item at save time is again
            // first. A url already in the map is replaced.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = CacheItem.empty();
                    item.fileName = object.getString("fileName");
                    item.size = object.getInt("size");
                    // valueOf throws IllegalArgumentException for a status name that is not in the
                    // enum.
                    item.status = CacheItem.Status.valueOf(object.getString("status"));
                    item.pinned = object.getBoolean("pinned");
                    items.put(object.getString("url"), item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Loading past capacity deletes the files of the evicted items.
        evict();
    }
}
