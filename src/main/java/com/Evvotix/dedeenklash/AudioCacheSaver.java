/*
 * Shares its worker code with AudioCacheUpdater, which reuses onCreate and broadcast. The map is
 * found by file name in AudioCacheService's registry, so it must be registered first, as
 * AudioCacheLoader does; an unregistered name ends in ERROR.
 */
package com.Evvotix.dedeenklash;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to the app's private
 * file of that name and answers SAVED or ERROR. It is started with startForegroundService, so it
 * enters the foreground as it is created.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Runs once per service instance, before its first intent is handled, so the service stays
        // in the foreground for the whole queue.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(file);
        // Stays ERROR unless the write completes, covering both a missing map and a failed write.
        String result = "ERROR";

        if (cacheMap != null) {

            try {
                cacheMap.writeTo(getFileStreamPath(file));
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        broadcast("com.example.dedeenklash.AudioCacheSaver.broadcast." + result,
                new Intent().putExtra("com.example.dedeenklash.extra.FILENAME", file));
    }

    /**
     * Copies every extra of the given intent onto a new intent with the full action and the
     * default category; LocalBroadcastManager delivers it only within this app's process.
     */
    final void broadcast(String action, Intent extras) {

        Intent broadcastIntent = new Intent(action).putExtras(extras);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
