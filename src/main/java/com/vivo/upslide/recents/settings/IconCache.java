/*
 * Holds app icon bitmaps in a process-wide LruCache whose capacity is one twenty-fourth of the
 * maximum heap, counted in kilobytes, and hands out a lazily built thread pool for background
 * work. Callers reach the shared instance through getInstance. They store with addBitmapToCache,
 * read with getBitmapFromCache and drop every entry with clearCache. The pool lives until
 * shutdownExecutor, after which getExecutor builds a new one.
 */
package com.vivo.upslide.recents.settings;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
public class IconCache {

    private static IconCache sInstance = null;
    private LruCache<String, Bitmap> mMemoryCache = null;
    private HashMap<String, String> mKeys = new HashMap<>();
    private ThreadPoolExecutor mExecutor = null;

    public IconCache() {
        // Capacity is in KB to match sizeOf: a 256 MB heap gives 268435456 / 1024 / 24 = 10922 KB.
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 24);
        UpSlideLog.logInfo("AppIconLruCache", "cacheSize" + kb);
        mMemoryCache = new LruCache<String, Bitmap>(kb) {

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                logEntryRemoved(evicted, key, oldValue, newValue);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected void logEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                UpSlideLog.logInfo("AppIconLruCache", "entryRemoved");
                // evictAll reports each entry as evicted, so clearCache reaches this branch for
                // every bitmap.
                if (evicted || oldValue != newValue) {
                    UpSlideLog.logInfo("AppIconLruCache", "entryRemoved if is true");
                }
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // A 48x48 ARGB_8888 icon is 9216 bytes, counted as 9; anything under 1024 bytes
                // rounds to 0 and is counted as 1, so every entry uses some capacity.
                int size = bitmap.getByteCount() / 1024;
                if (size == 0) {
                    size = 1;
                }
                return size;
            }
        };
    }

    public static IconCache getInstance() {
        if (sInstance == null) {
            synchronized (IconCache.class) {
                if (sInstance == null) {
                    sInstance = new IconCache();
                }
            }
        }
        return sInstance;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // LruCache rejects null keys and values, so such calls are dropped here instead of
        // throwing.
        if ((key != null) && (bitmap != null)) {
            UpSlideLog.logInfo("AppIconLruCache", "addBitmapToCache" + key);
            if (mMemoryCache != null) {
                mMemoryCache.put(key, bitmap);
            }
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mMemoryCache != null ? mMemoryCache.get(key) : null;
    }

    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
            UpSlideLog.logInfo("AppIconLruCache", "Memory cache cleared");
        }
    }

    public ThreadPoolExecutor getExecutor() {
        if (mExecutor == null) {
            synchronized (IconCache.class) {
                if (mExecutor == null) {
                    // Because PriorityBlockingQueue is unbounded, the pool never grows past its
                    // two core threads, and queued tasks must be Comparable for the queue to order
                    // them.
                    mExecutor = new ThreadPoolExecutor(2, 4, 10, TimeUnit.SECONDS,
                            new PriorityBlockingQueue<>());
                }
            }
        }
        return mExecutor;
    }

    public void shutdownExecutor() {
        if (mExecutor != null) {
            // shutdownNow interrupts running tasks and discards queued ones; clearing the field
            // lets the next getExecutor call start a fresh pool.
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }
}
