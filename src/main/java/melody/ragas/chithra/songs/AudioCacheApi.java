/*
 * Declares the cache operations a bound client can call, addressing items by url, key or file
 * path, along with a listener interface for status changes.
 */
package melody.ragas.chithra.songs;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService may do with the cache items.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this after storing a new status and outside its lock, on the thread that
     * set the status.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean queueDownload(String url);
    boolean deleteItem(String key);
    CacheItem getItem(String url);
    boolean hasItem(String url);
    void setItemSize(String url, int size);
    void setItemSizeAndStatus(String url, int size, CacheItem.Status status);
    void setItemPinned(String url, boolean pinned);
    void setItemStatus(String url, CacheItem.Status status);
    boolean isItemCached(String key);
    String getItemPath(String key);
    String getItemKey(String path);
    String getCacheDirectory();
}
