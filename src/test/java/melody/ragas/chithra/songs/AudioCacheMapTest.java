/*
 * Checks AudioCacheMap on its own, with no service around it: which item its capacity evicts,
 * which side wins in a merge, and how file names for new items are chosen. Each test builds its
 * own map with a capacity and a null second argument.
 */
package melody.ragas.chithra.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void evictsTheLeastRecentlyUsedItemThatIsNotPinned() {
        // Capacity 3: pinned a and ready b and c fill it, so adding d must evict one item.
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setItemPinned("a", true);
        map.setItemStatus("b", CacheItem.Status.READY);
        map.setItemStatus("c", CacheItem.Status.READY);
        // Reading b makes it the most recently used, so the order from oldest is a, c, b; a is
        // skipped because it is pinned, which leaves c to be evicted.
        map.getItem("b");

        map.setItemStatus("d", CacheItem.Status.READY);

        assertTrue(map.hasItem("a") && map.hasItem("b") && map.hasItem("d"));
        assertFalse(map.hasItem("c"));
    }

    @Test
    public void mergeLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemSize("a", 1);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemSize("a", 2);

        // Both maps hold a, with sizes 1 and 2; after the merge the map has the other map's 2.
        map.merge(other);

        assertEquals(2, map.getItem("a").size);
    }

    @Test
    public void createFileNameAvoidsNamesOfOtherItemsAndFilesOnDisk() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The first URL already owns raga.mp3, so asking again for that URL gives back the same
        // name.
        map.setItemFileName("http://songs/a/raga.mp3", "raga.mp3");
        File directory = new File(map.getDirectory());
        directory.mkdirs();
        // raga_1.mp3 exists on disk with no item owning it, so the second URL, which ends in
        // raga.mp3 before its query, skips both names and gets raga_2.mp3.
        new File(directory, "raga_1.mp3").createNewFile();

        assertEquals("raga.mp3", map.createFileName("http://songs/a/raga.mp3"));
        assertEquals("raga_2.mp3", map.createFileName("http://songs/b/raga.mp3?x=1"));
    }
}
