/*
 * Stores Serializable objects as files in the app's cache directory, one file per put, with the id
 * and the expiry time in milliseconds written into the name as ptocache_<id>_-_<ms>. There is no
 * separate index, so lookup, removal and the expiry purge all list the cache directory and split
 * each name at the first delimiter. createCacheFile builds the names that those filters later take
 * apart. Expiry is acted on only by clearCacheOfAllItemsExpiringBefore, and getCacheItemForId
 * returns whatever matching file it finds.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.velteno.liboffers.utils.OffersLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class Cache {
    /**
     * Marks the files this class owns. createCacheFile writes the same text as a literal, so
     * changing this constant alone would stop new files from matching any filter.
     */
    private static final String PTO_PREPEND = "ptocache_";
    /**
     * Every filter splits at the first occurrence of this text and reads everything after it as
     * the expiry in milliseconds.
     */
    private static final String PTO_DELIMITER = "_-_";

    /**
     * Injected by the annotations framework. Every method reads getCacheDir() from it, so it must
     * be set before any call.
     */
    @RootContext Context context;

    /**
     * Builds the path but does not create a file. For example, id "news" expiring at 5000 ms gives
     * <cacheDir>/ptocache_news_-_5000. Both arguments are checked first, so a null expiry or an
     * empty id throws before any file work.
     */
    private File createCacheFile(final String itemId, final Date expiryDate) {
        if (expiryDate == null) {
            throw new IllegalArgumentException("No expiry set");
        }

        if (!(itemId != null && !itemId.isEmpty())) {
            throw new IllegalArgumentException("No ID set");
        }

        // Get the cache dir
        final File cacheDir = context.getCacheDir();

        // Create our cache name
        final File cacheFile = new File(cacheDir.getPath() + "/ptocache_" +
                itemId + PTO_DELIMITER + expiryDate.getTime());

        return cacheFile;
    }

    /**
     * Deletes every prefixed file whose name before the first delimiter is exactly the prefixed
     * id. A file that cannot be deleted is logged and skipped.
     */
    private void removeCacheItemsForId(final String itemId) {
        final File cacheDir = context.getCacheDir();
        final String[] fileList = cacheDir.list(new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String filename) {
                boolean accept = false;

                if (filename.contains(PTO_PREPEND)) {
                    final int str3Index = filename.indexOf(PTO_DELIMITER);
                    if (str3Index != -1) {
                        final String idSegment = filename.substring(0, str3Index);
                        // The whole segment before the delimiter must match exactly, so removing
                        // id "news" leaves ptocache_news2_-_5000 in place.
                        if (idSegment.equals(PTO_PREPEND + itemId)) {
                            accept = true;
                        }
                    }
                }

                return accept;
            }
        });

        for (final String aFileItem : fileList) {
            final File fileToDelete = new File(cacheDir + "/" + aFileItem);
            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + aFileItem + " from cache");
            }
        }
    }

    /**
     * Finds the cache file whose name before the first delimiter is exactly the prefixed id.
     */
    private File findCacheFileForId(final String itemId) {
        final File cacheDir = context.getCacheDir();

        final String[] filterList = cacheDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                boolean accept = false;

                // This filter has no separate prefix check. The equality test below already
                // requires the name to start with the prefixed id.
                final int str3Index = filename.indexOf(PTO_DELIMITER);
                if (str3Index != -1) {
                    final String idSegment = filename.substring(0, str3Index);
                    if (idSegment.equals(PTO_PREPEND + itemId)) {
                        accept = true;
                    }
                }

                return accept;
            }
        });

        File fileToLoad = null;

        // File.list returns null when the directory can't be read, and it lists in no guaranteed
        // order. With several files for one id (different expiries), whichever is listed first is
        // the one loaded.
        if (filterList != null && filterList.length != 0) {
            fileToLoad = new File(cacheDir + "/" + filterList[0]);
        }
        return fileToLoad;
    }

//////////////////////////////////////////////////////////////////////////
// Public Interface

    public void clearCacheOfAllItems() {
        final File cacheDir = context.getCacheDir();
        final String[] fileList = cacheDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                // The prefix can appear anywhere in the name, so every file this class wrote is
                // removed regardless of id or expiry. Other files in the cache directory are left
                // alone.
                return filename.contains(PTO_PREPEND);
            }
        });

        for (final String aFileItem : fileList) {
            final File fileToDelete = new File(cacheDir + "/" + aFileItem);

            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + aFileItem + " from cache");
            }
        }
    }

    /**
     * Deletes prefixed files whose encoded expiry is at or before the given date. With expiryDate
     * at 5000 ms, ptocache_a_-_5000 and ptocache_b_-_4000 are deleted and ptocache_c_-_6000 stays.
     */
    public void clearCacheOfAllItemsExpiringBefore(final Date expiryDate) {
        final File cacheDir = context.getCacheDir();
        final String[] fileList = cacheDir.list(new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String filename) {
                boolean accept = false;

                if (filename.contains(PTO_PREPEND)) {
                    final int str3Index = filename.indexOf(PTO_DELIMITER);
                    if (str3Index != -1) {
                        final String expiryString = filename.substring(str3Index + PTO_DELIMITER.length(),
                                filename.length());
                        Long expiryTimeMs;
                        try {
                            // A name whose text after the first delimiter is not a whole number is
                            // kept rather than failing the listing. This includes an id that
                            // itself contains the delimiter: "x_-_y" gives "y_-_5000".
                            expiryTimeMs = Long.valueOf(expiryString);
                        } catch (final NumberFormatException nfe) {
                            return accept;
                        }
                        final Long dateExpiryTimeMs = expiryDate.getTime();
                        if (expiryTimeMs <= dateExpiryTimeMs) {
                            accept = true;
                        }
                    }
                }

                return accept;
            }
        });

        for (final String aFileItem : fileList) {
            final File fileToDelete = new File(cacheDir + "/" + aFileItem);
            if (!fileToDelete.delete()) {
                OffersLog.e("Offers", "Failed to delete file " + aFileItem + " from cache");
            }
        }
    }

    /**
     * Finds the file by id and deserializes one object from it. It returns null when no file
     * matches, the file is unreadable, or reading fails, so callers cannot tell a miss from an
     * error. The expiry in the name is not compared with the current time here.
     */
    public Object getCacheItemForId(final String idString) {

        if (idString == null || idString.isEmpty()) {
            throw  new IllegalArgumentException("Bad ID");
        }

        Object obj = null;

        final File fileToLoad = findCacheFileForId(idString);

        if (fileToLoad != null && fileToLoad.canRead()) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileToLoad);
                final ObjectInputStream ois = new ObjectInputStream(fis);

                obj = ois.readObject();
            } catch (final Throwable err) {
                OffersLog.e("Offers", "Failed to get item " + idString + " from cache: " + err);
            } finally {
                try {
                    // Only fis is closed. The ObjectInputStream wraps it and holds no separate
                    // file handle.
                    if (fis != null) {
                        fis.close();
                    }
                } catch (final Throwable err) {
                    OffersLog.e("Offers", "Failed to close cache: " + err);
                }
            }
        }

        return obj;
    }

    /**
     * Writes a new file named from id and expiry without removing earlier files for the same id.
     * An equal expiry overwrites that file, while a different one adds a second file. Write
     * failures are only logged, so the caller gets no signal that nothing was cached.
     */
    public void putCacheItemForId(final String idString, final Serializable objectToCache, final Date expiryDate) {

        if (!(idString != null && !idString.isEmpty())) {
            throw new IllegalArgumentException("Bad ID");
        }

        if (objectToCache == null) {
            throw new IllegalArgumentException("Null object");
        }

        final File cacheFile = createCacheFile(idString, expiryDate);

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(cacheFile);
            oos = new ObjectOutputStream(fos);

            oos.writeObject(objectToCache);

            // Force the disk flush
            fos.getFD().sync();
        } catch (final Throwable err) {
            OffersLog.e("Offers", "Failed to store item " + idString + " in cache: " + err);
        } finally {
            try {
                // Closing the object stream also closes the file stream under it. fos is closed
                // directly only when the ObjectOutputStream constructor never completed.
                if (oos != null) {
                    oos.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (final Throwable err) {
                OffersLog.e("Offers", "Failed to close cache " + err);
            }
        }
    }

    public void replaceCacheItemForId(final String idString, final Serializable replacementObjectToCache,
            final Date replacementExpiryDate) {

        // Removal runs first so the new file, with its possibly different expiry, is the only one
        // left for the id and findCacheFileForId cannot pick an older one. Argument checks happen
        // only in putCacheItemForId, after the removal has already run.
        removeCacheItemsForId(idString);

        putCacheItemForId(idString, replacementObjectToCache, replacementExpiryDate);
    }
}
