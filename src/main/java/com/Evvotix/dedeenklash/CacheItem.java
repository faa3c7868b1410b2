/*
 * A plain mutable record: AudioCacheMap and readFrom write its fields directly.
 */
package com.Evvotix.dedeenklash;

/**
 * One entry of an AudioCacheMap: the url it is keyed by, the file it downloads to, the file's
 * size, its status and whether the file is cached.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String url;
    /**
     * A new item starts with no path, size 0, status READY and not cached.
     */
    public String filePath = "";
    public int fileSize;
    public Status status = Status.READY;
    public boolean cached;

    CacheItem(String url) {
        this.url = url;
    }

    /**
     * Stands for "no entry": an item with an empty url.
     */
    public static CacheItem empty() {
        // A new object on every call, so changing it touches no map.
        return new CacheItem("");
    }
}
