/*
 * Runs on an IntentService worker thread, one intent at a time, turning a saved cache file into a
 * live AudioCacheMap that other code finds by file name. The outcome goes out as a local broadcast
 * whose action ends in the result word.
 */
package com.Evvotix.dedeenklash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name
 * (AudioCacheService.registerCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");
        String result;

        try {
            // readFrom throws before registerCacheMap runs, so a failed read registers nothing
            // here and leaves any map already under this name as it was.
            AudioCacheService.registerCacheMap(file, AudioCacheMap.readFrom(getFileStreamPath(file)));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            // Caught ahead of IOException, which it extends, so a missing file is reported apart
            // from an unreadable or malformed one.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcastIntent = new Intent("com.example.dedeenklash.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.FILENAME", file);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.dedeenklash.extra.MERGE_AND_DELETE", false));

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
