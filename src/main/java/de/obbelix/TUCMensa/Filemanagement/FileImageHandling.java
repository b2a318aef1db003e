package de.obbelix.TUCMensa.Filemanagement;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import de.obbelix.TUCMensa.CustomException;
import de.obbelix.TUCMensa.Essen;
import de.obbelix.TUCMensa.R;
import de.obbelix.TUCMensa.Tag;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handling of images with file and memory cache.
 */
public class FileImageHandling {
    private final File dirCachePath;
    private final Resources resources;
    private final LruCache memCache;

    public FileImageHandling(File dirCachePath, Resources resources) {
        this.dirCachePath = dirCachePath;

        this.resources = resources;

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        memCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    public void clearMemCache() {
        memCache.evictAll();
    }

    /**
     * Tries the memory cache, then the disk cache or a download, then the placeholder drawable. It
     * gives null only if the placeholder itself fails to decode.
     */
    public Bitmap getCacheOrDownloadOrWhite(Essen essen) {
        Bitmap img;

        // #####################################################################
        // ################## Get image from Memory Cache ######################

        // Check first if image is in memory cache
        if ((img = (Bitmap) memCache.get(Integer.toString(essen.id))) != null) {
            return img;
        }

        // ###################################################################
        // ################## Get image from Directory Cache ###################

        // If the meal has an image, read it from the file system cache. Download
        // the image from server if necessary
        if (essen.imageExist) {
            // Any CustomException from the file or the network falls through to the placeholder.
            try {
                // Use the attribute image from XML to get the correct image from file system or server
                img = new FileImage(dirCachePath, essen.id, essen.imgBig).getDirCacheOrDownload();

                // Check non-null img Bitmap
                if (img != null) {
                    // Store bitmap into memory cache
                    memCache.put(Integer.toString(essen.id), img);
                    return img;
                }
            } catch (CustomException ignored) {
            }
        }

        // ####################################################################
        // ################## Get image from hardcoded data ###################

        // The last failsafe for not available image. Return the placeholder.
        if ((img = (Bitmap) memCache.get(Integer.toString(0))) != null) {
            return img;
        }

        // Decoded from resources only when it is not already in the memory cache.
        img = BitmapFactory.decodeResource(resources, R.drawable.empty);
        memCache.put(Integer.toString(0), img);
        return img;
    }

    /**
     * Starts one thread per meal that has an image, then blocks the caller until all of them have
     * ended.
     */
    public void refresh(List<Tag> days) {
        List<Thread> threads = new ArrayList<>();

        // Loop to Mensa entries and download image caches in Background.
        for (Tag day : days) {
            // Loop to meal entries
            for (Essen meal : (List<Essen>) day.essenList) {
                if (meal.imageExist) {
                    // Create threads and start them in background
                    Thread t = new Thread(new FileRefreshRunnable(meal));
                    threads.add(t);
                    t.start();
                }
            }
        }

        // Wait for all threads finished
        for (Thread t : threads) {
            try {
                // An interrupt only ends the wait for this one thread; the remaining threads are
                // still joined.
                t.join();
            } catch (InterruptedException ignored) {
                // Error if the thread register a interrupt, continue anyway
            }
        }
    }

    // To refresh the images in background we runnable.
    private class FileRefreshRunnable implements Runnable {
        final Essen essen;

        FileRefreshRunnable(Essen essen) {
            this.essen = essen;
        }

        @Override
        public void run() {
            try {
                // Refresh the cached image if the image on the server is newer
                FileImage fileImage = new FileImage(dirCachePath, essen.id, essen.imgBig);
                // Downloads only when the server time is newer than the stored .mod time.
                // Otherwise the cached PNG is left untouched.
                fileImage.refreshFile();
            } catch (CustomException ignored) {
                // A failed refresh is ignored, the cached image stays in use
            }
        }
    }
}
