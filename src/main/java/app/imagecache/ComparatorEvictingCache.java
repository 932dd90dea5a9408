/*
 * Wraps another BitmapCache so that storing a key first removes the first cached key the
 * comparator reports as equal to it, that is, compare returns 0. get, remove and keys pass
 * straight through to the wrapped cache.
 */
package app.imagecache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Comparator;

import cache.BitmapCache;

public class ComparatorEvictingCache implements BitmapCache {
    private final BitmapCache delegate;
    private final Comparator comparator;

    public ComparatorEvictingCache(BitmapCache delegate, Comparator comparator) {
        this.delegate = delegate;
        this.comparator = comparator;
    }

    @Override
    public Bitmap get(String key) {
        return delegate.get(key);
    }

    @Override
    public Bitmap remove(String key) {
        return delegate.remove(key);
    }

    @Override
    public boolean put(String key, Bitmap value) {
        // The scan, eviction and put run under the delegate's lock, so other code locking on the
        // delegate sees them as one step; only the first match is removed.
        synchronized (delegate) {
            String evictKey = null;
            for (String cachedKey : delegate.keys()) {
                if (comparator.compare(key, cachedKey) == 0) {
                    // We matched so it's the one to evict
                    evictKey = cachedKey;
                    break;
                }
            }

            // Evict the matched key
            if (evictKey != null) {
                delegate.remove(evictKey);
            }
            return delegate.put(key, value);
        }
    }

    @Override
    public Collection<String> keys() {
        return delegate.keys();
    }
}
