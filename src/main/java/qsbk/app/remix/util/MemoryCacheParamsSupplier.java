package qsbk.app.remix.util;

import android.app.ActivityManager;
import android.os.Build;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

/**
 * Supplies Fresco's bitmap memory cache limits, sized from the app's memory class.
 */
public class MemoryCacheParamsSupplier implements Supplier<MemoryCacheParams> {

    private ActivityManager activityManager;

    public MemoryCacheParamsSupplier(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    @Override
    public MemoryCacheParams get() {
        MemoryCacheParams memoryCacheParams;
        // On API 21 to 23, entries are capped at 2 MB, and the entry count is limited to about one
        // per MB of budget. For example, a 24 MB budget gives 24 / 2 * 2 = 24 entries.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <= 23) {
            final int maxCacheSize = getMaxCacheSize();
            final int maxCacheSizeExceed = maxCacheSize / (2 * 1024 * 1024) * 2;
            memoryCacheParams = new MemoryCacheParams(
                    maxCacheSize,                     // Max total size of elements in the cache
                    maxCacheSizeExceed,                     // Max entries in the cache
                    maxCacheSize,                     // Max total size of elements in eviction queue
                    maxCacheSizeExceed,                     // Max length of eviction queue
                    2 * 1024 * 1024);                      // Max cache entry size
        } else {
            memoryCacheParams = new MemoryCacheParams(
                    getMaxCacheSize(),                     // Max total size of elements in the cache
                    256,                                   // Max entries in the cache
                    Integer.MAX_VALUE,                     // Max total size of elements in eviction queue
                    Integer.MAX_VALUE,                     // Max length of eviction queue
                    Integer.MAX_VALUE);                    // Max cache entry size
        }
        return memoryCacheParams;
    }

    private int getMaxCacheSize() {
        // The memory class is given in MB. Math.min cannot cap an int product that has already
        // overflowed.
        final int maxMemory = Math.min(activityManager.getMemoryClass() * 1024 * 1024, Integer.MAX_VALUE);
        int maxSize;
        // Budget tiers: under 32 MB → 4 MB; under 64 MB → 6 MB; otherwise 1/8 of the memory class,
        // e.g. 192 MB → 24 MB. API 9 and below fixes it at 8 MB.
        if (maxMemory < 32 * 1024 * 1024) {
            maxSize = 4 * 1024 * 1024;
        } else if (maxMemory < 64 * 1024 * 1024) {
            maxSize = 6 * 1024 * 1024;
        } else {
            if (Build.VERSION.SDK_INT <= 9) {
                maxSize = 8 * 1024 * 1024;
            } else {
                maxSize = maxMemory / 8;
            }
        }
        return maxSize;
    }
}
