/*
 * Keeps per-url download records in insertion order and caps their count, deleting an evicted
 * entry's file on a background task and telling the EventListener how the delete went. Every
 * setter goes through entry(), which creates the record on first use, so setting any field of an
 * unknown url adds it and may evict the oldest. Readers get CacheItem.empty() for an unknown url
 * instead of null. writeTo and readFrom carry the whole map, directory included, through one JSON
 * line; AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater drive them.
 */
package com.Evvotix.dedeenklash;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: entries keyed by url, oldest first, in a directory on external storage. Past
 * its size the map drops its oldest entry and deletes that entry's cached file. Saved cache files
 * hold the map as one line of JSON, written by writeTo and read by readFrom.
 */
public class AudioCacheMap {

    public interface EventListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * With a size of 0 every insert is evicted at once, so this map never keeps an entry and its
     * getters always answer as for an unknown url.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    EventListener listener;
    AudioCacheController.StatusListener statusListener;

    private final int size;
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.Evvotix.dedeenklash/cache/audio").getPath();

    /**
     * Insertion order, not access order: reading or updating an entry never moves it, so eviction
     * drops the url added earliest.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {

            // Runs after each insert. Example: with size 3, adding a fourth url makes size() 4, so
            // the first url added is removed.
            if (size() <= AudioCacheMap.this.size) {
                return false;
            }

            final CacheItem item = eldest.getValue();

            // Only a cached entry has a file to delete; the entry leaves the map now, before the
            // delete finishes.
            if (item.cached) {

                new FileDeleter(new FileDeleter.DeleteListener() {
                    @Override
                    public void onDeleteResult(boolean deleted) {

                        EventListener eventListener = listener;

                        if (eventListener != null) {
                            eventListener.onDeleteResult(item.url, item.filePath, deleted);
                        }
                    }
                }).execute(item.filePath);
            }

            return true;
        }
    };

    public AudioCacheMap(int size, EventListener listener) {
        this.size = size;
        this.listener = listener;
    }

    private CacheItem entry(String url) {

        CacheItem item = items.get(url);

        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }

        return item;
    }

    public synchronized void setFileSize(String url, int size) {
        entry(url).fileSize = size;
    }

    public synchronized void setFileSizeAndStatus(String url, int size, CacheItem.Status status) {
        setFileSize(url, size);
        setStatus(url, status);
    }

    public synchronized void setStatus(String url, CacheItem.Status status) {

        entry(url).status = status;

        AudioCacheController.StatusListener listener = statusListener;

        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setFlag(String url, boolean flag) {
        entry(url).cached = flag;
    }

    public synchronized void setFilePath(String url, String path) {
        entry(url).filePath = path;
    }

    /**
     * Returns the live item, so a caller's writes to it change the map without taking its lock; an
     * unknown url gets a new empty item that belongs to no map.
     */
    public synchronized CacheItem getItem(String url) {

        CacheItem item = items.get(url);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).cached;
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    public synchronized String getCachedFileName(String url) {
        return new File(getFilePath(url)).getName();
    }

    /**
     * A path in the cache directory named after the url's hash and its last path segment.
     */
    public String createFilePath(String url) {

        // Keeps the last path segment with every character other than letters, digits, underscore,
        // dot and hyphen turned into an underscore. Example: a url ending in my song.mp3 gives the
        // hex of the url's hash, an underscore, then my_song.mp3. The hash prefix separates urls
        // that share a last segment unless their hashes match.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");

        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * The other map's entries join this one; where both hold a url, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {

        // Locks the other map first, then this one, so neither changes during the copy. Urls new
        // to this map go in at its end in the other map's order, urls it already holds keep their
        // place, and the size cap may evict as entries arrive.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {

        try {
            JSONArray array = new JSONArray();

            // Written oldest first, so readFrom rebuilds the same eviction order.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("url", item.url)
                        .put("path", item.filePath)
                        .put("size", item.fileSize)
                        .put("status", item.status.name())
                        .put("cached", item.cached));
            }

            String text = new JSONObject().put("directory", directory).put("items", array).toString();

            try (OutputStream out = new FileOutputStream(file)) {
                out.write(text.getBytes("UTF-8"));
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readFrom(File file) throws IOException {

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {

            // An empty file makes readLine return null, which becomes the text null and fails to
            // parse, so it ends as an IOException.
            JSONObject json = new JSONObject(String.valueOf(reader.readLine()));
            JSONArray array = json.getJSONArray("items");

            // The size comes from AudioCacheService, not the file; if the file holds more items,
            // the oldest are evicted while reading, and a cached one has its file deleted with no
            // listener told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.directory = json.getString("directory");

            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.entry(object.getString("url"));

                item.filePath = object.getString("path");
                item.fileSize = object.getInt("size");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.cached = object.getBoolean("cached");
            }

            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
