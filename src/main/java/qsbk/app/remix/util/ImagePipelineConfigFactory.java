/*
 * Builds one Fresco ImagePipelineConfig lazily and returns that same instance on every later call.
 * The disk cache is pointed at the image cache folder by splitting its path into a parent-folder
 * supplier and a folder name, since DiskCacheConfig takes the two apart. The memory cache limits
 * come from MemoryCacheParamsSupplier, which is given the ActivityManager.
 */
package qsbk.app.remix.util;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import java.io.File;

/**
 * The image pipeline's settings: the bitmap memory cache sized by {@link MemoryCacheParamsSupplier}
 * and the disk cache in {@link StoragePaths#getImageCacheDir()}, which settings measure and clear.
 */
public class ImagePipelineConfigFactory {

    /**
     * 100 MiB cap on the main disk cache.
     */
    private static final long MAX_DISK_CACHE_SIZE = 100L * 1024 * 1024;

    /**
     * Set on the first call; later calls ignore their context and return this instance.
     */
    private static ImagePipelineConfig sImagePipelineConfig;

    public static ImagePipelineConfig getDefaultImagePipelineConfig(Context context) {
        if (sImagePipelineConfig == null) {
            // The path is read once, at the first build, so the location fixed then is kept for
            // the life of the process.
            final File imageCacheDir = new File(StoragePaths.getImageCacheDir());
            DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(context)
                    .setBaseDirectoryPathSupplier(new Supplier<File>() {
                        @Override
                        public File get() {
                            // Returns the app folder that holds .Image; the folder name below it
                            // comes from setBaseDirectoryName.
                            return imageCacheDir.getParentFile();
                        }
                    })
                    .setBaseDirectoryName(imageCacheDir.getName())
                    .setMaxCacheSize(MAX_DISK_CACHE_SIZE)
                    .build();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            sImagePipelineConfig = ImagePipelineConfig.newBuilder(context)
                    .setBitmapMemoryCacheParamsSupplier(new MemoryCacheParamsSupplier(activityManager))
                    .setMainDiskCacheConfig(diskCacheConfig)
                    // encoded images pooled in Java memory: works without Fresco's native library (as on the test host)
                    .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                    .build();
        }
        return sImagePipelineConfig;
    }
}
