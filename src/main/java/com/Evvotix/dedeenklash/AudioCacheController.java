/*
 * Declares what a bound client can do with the audio cache through this interface: set an entry's
 * size, status and cached flag, look up entries, file paths and the cache directory, ask for a url
 * to be downloaded or deleted, and register for status changes.
 */
package com.Evvotix.dedeenklash;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap.setStatus calls this with the entry's url and the status it has just set.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    void setFileSize(String file, int size);

    void setFileSizeAndStatus(String file, int size, CacheItem.Status status);

    void setFileStatus(String file, CacheItem.Status status);

    void setCacheEntryFlag(String file, boolean flag);

    String getCacheDirectory();

    boolean enqueueDownload(String url);

    boolean downloadFile(String url, boolean overwrite, boolean autoplay,
                         PendingIntent autoplayIntent);

    boolean deleteCachedFile(String url);

    CacheItem getCacheItem(String url);

    boolean hasCacheEntry(String url);

    boolean isCached(String url);

    String getFilePath(String url);

    String getCachedFileName(String url);
}
