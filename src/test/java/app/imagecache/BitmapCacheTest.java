/*
 * Checks two caches. LruBitmapCache, given a byte budget, must evict the entry read least
 * recently. ComparatorEvictingCache must drop the entry whose key ranks equal to a new key under
 * its comparator.
 */
package app.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888); // 400 bytes
    }

    @Test
    public void lruEvictsLeastRecentlyUsedByBytes() {
        LruBitmapCache cache = new LruBitmapCache(1000);
        // A budget of 1000 bytes holds two 400-byte bitmaps but not three.
        cache.put("a", bitmap());
        cache.put("b", bitmap());
        // Reading a makes b the least recently used entry, so adding c evicts b.
        assertNotNull(cache.get("a"));
        cache.put("c", bitmap());
        assertNull(cache.get("b"));
        assertNotNull(cache.get("a"));
        assertNotNull(cache.get("c"));
    }

    @Test
    public void comparatorEvictsTheKeyRankedEqual() {
        ComparatorEvictingCache cache = new ComparatorEvictingCache(new LruBitmapCache(100000),
                (a, b) -> ((String) a).split("_")[0].compareTo(((String) b).split("_")[0]));
        cache.put("map_100x100", bitmap());
        cache.put("icon_10x10", bitmap());
        cache.put("map_200x200", bitmap());
        assertNull(cache.get("map_100x100"));
        assertEquals(2, cache.keys().size());
        assertNotNull(cache.get("map_200x200"));
        assertNotNull(cache.get("icon_10x10"));
    }
}
