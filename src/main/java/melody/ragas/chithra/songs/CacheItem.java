package melody.ragas.chithra.songs;

/**
 * One url's entry in an AudioCacheMap: the cached file's name, its size, its status and whether it
 * is pinned against eviction.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * "" and never null when there is no file. AudioCacheMap calls length() on it.
     */
    public String fileName = "";
    public int size;
    public Status status = Status.READY;
    public boolean pinned;

    /**
     * An item with no file, READY.
     */
    public static CacheItem empty() {
        // Always a new instance, so callers may change it freely.
        return new CacheItem();
    }
}
