/*
 * Uses the registered map while the file name is still registered, and otherwise reads the saved
 * file into a map of its own, so the change reaches disk either way. A map read here is never
 * registered, and its status change reaches no listener.
 */
package com.Evvotix.dedeenklash;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being the current one: marks KEY
 * cached at PATH in the cache file AUDIO_CACHE_FILENAME, writes that file as AudioCacheSaver does,
 * and answers SAVED or ERROR with the start intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Any other action, or none, is ignored without a broadcast.
        if (intent == null
                || !"com.example.dedeenklash.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String file = intent.getStringExtra("com.example.dedeenklash.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.dedeenklash.extra.KEY");
        String result = "ERROR";

        try {
            File cacheFile = getFileStreamPath(file);
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(file);

            if (cacheMap == null) {
                // A missing or unreadable file throws here and ends in ERROR.
                cacheMap = AudioCacheMap.readFrom(cacheFile);
            }

            cacheMap.setFilePath(key, intent.getStringExtra("com.example.dedeenklash.extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.writeTo(cacheFile);

            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Sends back all of the start intent's extras, so receivers get KEY, PATH and the cache
        // file name with the result.
        broadcast("com.example.dedeenklash.AudioCacheUpdater.broadcast." + result, intent);
    }
}
