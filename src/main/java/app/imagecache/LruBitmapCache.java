package app.imagecache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import cache.BitmapCache;

public class LruBitmapCache implements BitmapCache {

    private final LinkedHashMap<String, Bitmap> map;

    /** Size of this cache in bytes */
    private int size;

    /** Maximum size of this cache in bytes. */
    private final int maxSize;

    /**
     * @param maxSize the maximum sum of the sizes in bytes of the bitmaps in this cache.
     */
    public LruBitmapCache(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        this.maxSize = maxSize;
        // The third argument orders entries by access. A get moves an entry to the end, so
        // iteration starts with the least recently used entry.
        this.map = new LinkedHashMap<String, Bitmap>(0, 0.75f, true);
    }

    /**
     * Returns the size in bytes of the bitmap {@code value}.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    private int sizeOf(String key, Bitmap value) {
        // This is bytes per row times rows. A 256 x 256 ARGB_8888 bitmap gives 1024 x 256 =
        // 262144.
        return value.getRowBytes() * value.getHeight();
    }

    /**
     * Removes the least recently used entries until the total size is at most {@code maxSize}.
     */
    private void trimToSize(int maxSize) {
        while (true) {
            Map.Entry<String, Bitmap> toEvict;
            // The lock is taken once per evicted entry, so other threads can run between
            // evictions.
            synchronized (this) {
                // This can only happen if an entry's size changed while it was cached.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                            + ".sizeOf() is reporting inconsistent results!");
                }

                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                Iterator<Map.Entry<String, Bitmap>> i = map.entrySet().iterator();

                // The first entry in access order is the least recently used one.
                toEvict = i.next();
                if (toEvict == null) {
                    break;
                }

                String key = toEvict.getKey();
                Bitmap value = toEvict.getValue();

                map.remove(key);

                size -= sizeOf(key, value);
            }

        }
    }

    /**
     * Returns the value for {@code key} if it exists in the cache, or null.
     * If a value was returned, it is moved to the head of the queue.
     */
    @Override
    public final Bitmap get(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        // Reads need the lock too, because a get on an access-ordered map reorders it.
        synchronized (this) {
            return map.get(key);
        }
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     *
     * @return always true.
     */
    @Override
    public final boolean put(String key, Bitmap value) {
        if (key == null || value == null) {
            throw new NullPointerException("key == null || value == null");
        }

        synchronized (this) {
            // A replaced value's size is subtracted again, so replacing a key adds only the
            // difference.
            size += sizeOf(key, value);
            Bitmap previous = map.put(key, value);
            if (previous != null) {
                size -= sizeOf(key, previous);
            }
        }

        // Trimming runs after the lock is released. If the new bitmap alone exceeds maxSize, every
        // entry, the new one included, is evicted, and true is still returned.
        trimToSize(maxSize);

        return true;
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the removed value, or null.
     */
    @Override
    public final Bitmap remove(String key) {
        if (key == null) {
            throw new NullPointerException("key == null");
        }

        Bitmap previous = null;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= sizeOf(key, previous);
            }
        }

        return previous;
    }

    @Override
    public Collection<String> keys() {
        synchronized (this) {
            // This is a copy, so callers can iterate it while the cache changes. It keeps no
            // recency order.
            return new HashSet<>(map.keySet());
        }
    }

    @Override
    public synchronized final String toString() {
        return String.format("LruCache[maxSize=%d]", maxSize);
    }
}
