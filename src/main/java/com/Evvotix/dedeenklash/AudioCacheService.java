/*
 * Keeps a cache that maps audio URLs to local files, and drives separate downloader, saver, loader
 * and updater services by intent, listening for their local broadcasts to update entry statuses
 * and re-broadcast results under its own actions. The current AudioCacheMap is held in cacheMap
 * under the name currentFile, and a static registry keyed by cache file name lets maps be found
 * again by name. Each download passed to the downloader holds the service in the foreground
 * through the activeDownloads count and the pendingDownloads set; the receivers give each hold
 * back, and when the count reaches zero the cache is saved if it changed and the notification is
 * removed. The savingFile and loadingFile fields stop the same save or load from starting twice,
 * pendingFile is loaded once a save ends, and lastChangeTime against lastSaveTime decides whether
 * a save is due.
 */
package com.Evvotix.dedeenklash;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.Evvotix.dedeenklash.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts both as a started service, driven by actions in onStartCommand, and as a bound controller,
 * reached through the ServiceBinder returned by onBind.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Shared by every instance and created lazily in registerCacheMap. It is a ConcurrentHashMap,
     * which rejects null keys and values, so registerCacheMap removes the entry instead of storing
     * a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Outside listener set through setStatusListener; it may be null, and internalListener
     * forwards to it.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Installed as the statusListener of each map the service selects. It stamps the change time,
     * sends a STATUS_CHANGE broadcast with the status name and the entry key, and then forwards
     * the change to the outside listener.
     */
    private AudioCacheController.StatusListener internalListener

            = new AudioCacheController.StatusListener() {

        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {

            // Moving lastChangeTime past lastSaveTime makes isSaveNeeded true, so the next
            // saveIfChanged writes the map.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.example.dedeenklash.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.example.dedeenklash.extra.FILE", file);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The field is read once, so the null check and the call see the same listener even if
            // setStatusListener runs in between.
            AudioCacheController.StatusListener listener = statusListener;

            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Both times are in milliseconds and start at zero, so a fresh service sees no save as due
     * until something changes.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Set in onCreate, which must run before any broadcast helper or receiver uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file behind cacheMap, or empty when none is selected. It is the fallback
     * name for save and load requests, and downloads are tagged with it so results can be matched
     * to the current cache.
     */
    String currentFile = "";
    /**
     * Name of the save in flight, or empty when none; startSaver sets it and the saver receiver
     * clears it, and results for any other name are ignored.
     */
    private String savingFile;

    /**
     * Name of the load in flight, or empty when none; startLoader sets it and the loader receiver
     * clears it.
     */
    private String loadingFile;
    /**
     * Cache file to load once the current save finishes; startLoader and a matching LOADED result
     * reset it to empty.
     */
    private String pendingFile = "";
    /**
     * URLs whose download was handed to the downloader and has not yet reported an end. The set is
     * null rather than empty once its last URL is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground holds. showForegroundNotification adds one and decrementActiveDownloads
     * takes one away, clamping the count at zero.
     */
    private int activeDownloads;

    /**
     * Receives the result of a delete run by the map itself, and reports it as a DELETED broadcast
     * or as an error carrying a localized message.
     */
    private AudioCacheMap.EventListener mapListener
            = new AudioCacheMap.EventListener() {

        @Override
        public void onDeleteResult(String path, String file, boolean deleted) {
            if (deleted) {
                broadcastDeleted(path, file);
            }
            else {
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Runs at construction, before onCreate; onCreate replaces it only when it is null or the
     * shared emptyMap.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager
                = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the
        // channel id used in getNotificationBuilder, and the channel is kept quiet: low
        // importance, hidden on the lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Restores a usable map if the field was cleared, for example by an earlier onDestroy of
        // this object.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }

        // Without this listener, status changes would neither stamp lastChangeTime nor reach
        // broadcast receivers.
        cacheMap.statusListener = internalListener;

        // Each receiver is created and registered only when its field is null; onDestroy
        // unregisters it and nulls the field, so create and destroy stay paired.
        if (downloaderReceiver == null) {

            IntentFilter filter
                    = new IntentFilter("com.example.dedeenklash.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.dedeenklash.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.dedeenklash.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.dedeenklash.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.dedeenklash.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter
                    = new IntentFilter("com.example.dedeenklash.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.dedeenklash.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.dedeenklash.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight yet, so the guard in startSaver starts open.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter
                    = new IntentFilter("com.example.dedeenklash.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.dedeenklash.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.dedeenklash.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.dedeenklash.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // Hears results of the SET_DOWNLOADED updates sent by enqueueSetDownloaded for downloads
        // that finished for another cache file.
        if (updaterReceiver == null) {

            IntentFilter filter
                    = new IntentFilter("com.example.dedeenklash.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.dedeenklash.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.dedeenklash.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only brings the service up, so that later intents or binds find it running.
        if (action.equals("com.example.dedeenklash.AudioCache.action.START")) {
            // Starting the service is all this action does.
        }
        else if (action.equals("com.example.dedeenklash.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty name falls back to currentFile. If both are empty, the name stays
            // empty and startSaver does nothing.
            String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {

                file = currentFile;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a change was stamped after the
            // last completed save.
            boolean checkChange
                    = intent.getBooleanExtra("com.example.dedeenklash.extra.ONLY_IF_CHANGED", false);

            if (!checkChange || isSaveNeeded()) {
                saveFile(file);
            }
        }
        else if (action.equals("com.example.dedeenklash.AudioCache.action.LOAD_CACHE")) {

            // Uses the same fallback; startLoader ignores an empty name and a file that is already
            // loading.
            String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

            if ((file == null || file.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {

                file = currentFile;
            }

            startLoader(file);
        }
        else if (action.equals("com.example.dedeenklash.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        }
        else if (action.equals("com.example.dedeenklash.AudioCache.action.DOWNLOAD")) {

            // Missing boolean extras default to false. A missing FROM_URI yields a null URL, for
            // which downloadFile adds a foreground hold and gives it straight back, returning
            // false.
            downloadFile(intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI"),
                    intent.getBooleanExtra("com.example.dedeenklash.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.example.dedeenklash.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.example.dedeenklash.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.example.dedeenklash.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI"));
        }

        // The service is not restarted after being killed unless start requests are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Receivers are unregistered first, so no worker result arrives during teardown. saveIfChanged
     * runs next because it needs cacheMap, which is cleared afterwards; the saver's SAVED result
     * is no longer heard here.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {

            // The map may stay reachable through the static registry, so its listeners are
            // detached to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    private boolean isSaveNeeded() {
        // Example: a change stamped at 5000 ms and a save completed at 4000 ms give true; a SAVED
        // result then sets lastSaveTime to the current time, so the result stays false until the
        // next change. Equal times give false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called from onDestroy and whenever the last foreground hold is given back.
     */
    private void saveIfChanged() {

        if (isSaveNeeded()) {

            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves without checking for changes; startSaver still ignores an empty name or a file that is
     * already saving.
     */
    final void saveFile(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Makes the map registered under file the current one. If none is registered, a new empty map
     * is created, registered and filled by starting a load, and merge has no effect. Otherwise the
     * registered map gets this service's listeners and, when merge is set, takes in the previous
     * current map. In both cases currentFile becomes file.
     */
    final void selectCache(String file, boolean merge) {

        AudioCacheMap cacheMap = findCacheMap(file);

        if (cacheMap == null) {

            this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            this.cacheMap.statusListener = internalListener;

            registerCacheMap(file, this.cacheMap);

            startLoader(file);
        }
        else {

            cacheMap.listener = mapListener;
            cacheMap.statusListener = internalListener;

            // Only a different, non-null previous map is merged; merging a map into itself is
            // skipped.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFile = file;
    }

    /**
     * Handles a load flagged MERGE_AND_DELETE. This runs only when file is not empty, differs from
     * currentFile and already has a registered map. That map takes in the current one, becomes
     * current under currentFile's name, and the source file is then deleted on disk, marked not
     * found and dropped from the registry. It returns true so the caller stamps a change and
     * broadcasts LOADED.
     */
    private boolean mergeCache(String file) {

        boolean merged = false;

        if (file != null && file.length() > 0 && !file.equals(currentFile)) {

            AudioCacheMap otherMap = findCacheMap(file);

            if (otherMap != null) {

                merged = true;

                if (otherMap != null) {

                    otherMap.listener = mapListener;
                    otherMap.statusListener = internalListener;

                    if (otherMap != cacheMap && cacheMap != null) {
                        otherMap.mergeFrom(cacheMap);
                    }

                    this.cacheMap = otherMap;
                    // The merged map is registered under currentFile, not file, so it can be found
                    // by the current name; registerCacheMap ignores an empty currentFile, and
                    // file's own key is removed below.
                    registerCacheMap(currentFile, this.cacheMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory.
                File deleteFile = getFileStreamPath(file);
                final String path = deleteFile.getAbsolutePath();

                if (deleteFile.exists()) {

                    // Deletion runs asynchronously, and MergeDeleteListener does nothing with the
                    // result.
                    FileDeleter deleter
                            = new FileDeleter(new MergeDeleteListener(this, path));

                    deleter.execute(path);
                }

                // Records the file in private preferences under "notfound_" plus its name.
                markFileNotFound(this, file);

                if (file != null && file.length() > 0) {

                    if (cacheMaps != null) {
                        cacheMaps.remove(file);
                    }
                }
            }
        }

        return merged;
    }

    /**
     * Passing null clears the outside listener.
     */
    public final void setStatusListener(AudioCacheController.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * This setter and the three after it do nothing when no map is present, as after onDestroy.
     */
    public final void setFileSize(String file, int size) {

        if (cacheMap != null) {
            cacheMap.setFileSize(file, size);
        }
    }

    public final void setFileSizeAndStatus(String file, int size, Status status) {

        if (cacheMap != null) {
            cacheMap.setFileSizeAndStatus(file, size, status);
        }
    }

    public final void setFileStatus(String file, Status status) {

        if (cacheMap != null) {
            cacheMap.setStatus(file, status);
        }
    }

    public final void setCacheEntryFlag(String file, boolean flag) {

        if (cacheMap != null) {
            cacheMap.setFlag(file, flag);
        }
    }

    /**
     * Gives an empty string when no map is present.
     */
    public final String getCacheDirectory() {

        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Queues a plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with an existing file, or newly
     * handed to the downloader. It returns false when there is no map, the URL is empty, or the
     * network is unavailable. Trace for a cached URL whose file exists: activeDownloads goes from
     * 0 to 1, the status becomes READY, ALREADY_IN_CACHE is broadcast, the URL is not pending, so
     * the count drops back to 0, a due save starts and foreground ends.
     */
    public final boolean downloadFile(String url, boolean overwrite,
                                boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloadPending(url)) {
            return true;
        }

        // The builder is shared, so it still holds the text and progress of the last update.
        NotificationCompat.Builder builder = getNotificationBuilder();

        String title = "";

        // Foreground starts before any checks below. Each call past the pending check adds one to
        // activeDownloads; the call gives it back below unless it queued a download.
        showForegroundNotification(builder.setContentText(title).build());

        // The flag is set after a cache hit, so the download branch below is skipped.
        boolean downloading = false;

        if (cacheMap != null && url != null && url.length() > 0) {

            // overwrite only skips this cache check.
            if (!overwrite && cacheMap.isCached(url)) {

                String path = cacheMap.getFilePath(url);

                // An entry marked cached whose file is missing falls through to a new download.
                if (new File(path).exists()) {

                    cacheMap.setStatus(url, Status.READY);

                    broadcastAlreadyInCache(url, path);

                    downloading = true;
                }
            }

            if (!downloading && NetworkChecker.isAvailable()) {

                cacheMap.setStatus(url, Status.QUEUED);

                // Creates the cache directory and any missing parents before a path inside it is
                // given to the downloader.
                new File(cacheMap.getDirectory()).mkdirs();

                // The created path is stored in the entry first, and TO_PATH reads it back from
                // the map.
                String path = cacheMap.createFilePath(url);

                cacheMap.setFilePath(url, path);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.example.dedeenklash.extra.FROM_URI", url);
                intent.putExtra("com.example.dedeenklash.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.dedeenklash.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.dedeenklash.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache name. The receiver compares this tag
                // with currentFile, and a result for another cache is routed through
                // AudioCacheUpdater.
                intent.putExtra("com.example.dedeenklash.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.dedeenklash.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    intent.putExtra("com.example.dedeenklash.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always receives OVERWRITE false.
                intent.putExtra("com.example.dedeenklash.extra.OVERWRITE", false);

                // Sent to the downloader as its list of unacceptable MIME types.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");

                intent.putStringArrayListExtra("com.example.dedeenklash.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Marking the URL pending keeps the foreground hold past the check below, until a
                // DOWNLOADED, CANCELLED or ERROR result or an updater result gives it back.
                addPendingDownload(url);

                downloading = true;
            }
        }

        // Every path that did not leave the URL pending gives back the hold taken above, so the
        // count stays balanced.
        if (!isDownloadPending(url)) {
            decrementActiveDownloads();
        }

        return downloading;
    }

    /**
     * Requires a map, a non-empty URL, an available network and a cached entry; once these hold it
     * returns true even if the path is empty or the delete later fails. An existing file is
     * deleted asynchronously and the result is broadcast; a missing file just has its entry reset,
     * with no broadcast.
     */
    public final boolean deleteCachedFile(final String url) {

        if (cacheMap != null && url != null && url.length() > 0 && NetworkChecker.isAvailable()
                && cacheMap.isCached(url)) {

            final String path = cacheMap.getFilePath(url);

            if (path != null && path.length() > 0) {

                File file = new File(path);

                if (file.exists()) {

                    FileDeleter deleter
                            = new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {

                            if (deleted) {

                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, Status.READY);

                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleter.execute(path);
                }
                else {

                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map is present.
     */
    public final CacheItem getCacheItem(String url) {

        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }

        return CacheItem.empty();
    }

    /**
     * This query and the three below give false or an empty string when no map is present.
     */
    public final boolean hasCacheEntry(String url) {

        boolean flag = false;

        if (cacheMap != null) {
            flag = cacheMap.hasEntry(url);
        }

        return flag;
    }

    public final boolean isCached(String url) {

        boolean flag = false;

        if (cacheMap != null) {
            flag = cacheMap.isCached(url);
        }

        return flag;
    }

    public final String getFilePath(String url) {

        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getFilePath(url);
        }

        return path;
    }

    public final String getCachedFileName(String url) {

        String fileName = "";

        if (cacheMap != null) {
            fileName = cacheMap.getCachedFileName(url);
        }

        return fileName;
    }

    /**
     * Empty or null names are ignored. apply() writes the preference asynchronously.
     */
    private static void markFileNotFound(Context context, String file) {

        if (file != null && file.length() > 0) {

            SharedPreferences prefs
                    = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap findCacheMap(String file) {

        AudioCacheMap cacheMap = null;

        if (file != null && file.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(file);
        }

        return cacheMap;
    }

    /**
     * A null map removes the name's entry; an empty name is ignored.
     */
    public static void registerCacheMap(String file, AudioCacheMap cacheMap) {

        if (file != null && file.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {

                if (cacheMap != null) {
                    cacheMaps.put(file, cacheMap);
                }
                else {
                    cacheMaps.remove(file);
                }
            }
        }
    }

    /**
     * Every call adds one hold. Reusing one notification id means that repeated calls update a
     * single notification.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once on first use, on the "audio_cache" channel created in onCreate, as an ongoing
     * notification that alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last '\' when there is no '/'. Examples:
     * "/data/a/song.mp3" gives "song.mp3", "dir\b.mp3" gives "b.mp3", "plain" is returned
     * unchanged and null gives "".
     */
    private static String fileNameOf(String fileName) {

        if (fileName == null) {
            return "";
        }

        int pos = fileName.lastIndexOf('/');

        if (pos < 0) {
            pos = fileName.lastIndexOf('\\');
        }

        if (pos >= 0) {
            fileName = fileName.substring(pos + 1);
        }

        return fileName;
    }

    /**
     * Does nothing unless file, url and path are all non-empty. The extras of the original intent,
     * autoplay ones included, are copied first, and the three explicit extras are set after them,
     * so these overwrite any keys with the same names.
     */
    private void enqueueSetDownloaded(String file, String url, String path, Intent intent) {

        if (file != null && !file.isEmpty() && url != null && !url.isEmpty()
                && path != null && !path.isEmpty()) {

            Intent enqueueIntent
                    = new Intent("com.example.dedeenklash.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);

            if (intent != null) {
                enqueueIntent.putExtras(intent.getExtras());
            }

            enqueueIntent.putExtra("com.example.dedeenklash.extra.AUDIO_CACHE_FILENAME", file);
            enqueueIntent.putExtra("com.example.dedeenklash.extra.KEY", url);
            enqueueIntent.putExtra("com.example.dedeenklash.extra.PATH", path);

            ContextCompat.startForegroundService(this, enqueueIntent);
        }
    }

    /**
     * The set ignores duplicates, so adding a URL twice still needs only one removal.
     */
    private void addPendingDownload(String url) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    /**
     * The set is reset to null once empty, matching the null check in isDownloadPending.
     */
    private void removePendingDownload(String url) {

        if (pendingDownloads != null) {

            pendingDownloads.remove(url);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isDownloadPending(String url) {

        return (pendingDownloads != null
                && url != null && pendingDownloads.contains(url));
    }

    /**
     * Example: with 2 holds, one finished download leaves 1 and foreground stays. The last one
     * reaches 0, starts a save if one is due and removes the notification. A decrement below zero
     * is clamped back to 0.
     */
    private void decrementActiveDownloads() {

        --activeDownloads;

        if (activeDownloads <= 0) {

            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * This helper and those below send local broadcasts under this service's own actions, with the
     * default category.
     */
    final void broadcastLoaded(String file) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FILENAME", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String url, String path) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String url, String path) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String url, String path) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String file) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FILENAME", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports an error with an empty FILE extra and no message extra.
     */
    final void broadcastError() {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String file, String message) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.dedeenklash.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.dedeenklash.extra.FILE", file);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A result is applied to the current map when its cache tag equals currentFile or the current
     * map already has an entry for the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String file = intent.getStringExtra("com.example.dedeenklash.extra.AUDIO_CACHE_FILENAME");

            final boolean sameCache = file != null && file.equals(currentFile);

            if ("com.example.dedeenklash.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI");

                if (url != null && url.length() > 0 && (sameCache || cacheMap.hasEntry(url))) {

                    String path = intent.getStringExtra("com.example.dedeenklash.extra.TO_PATH");

                    cacheMap.setStatus(url, Status.DOWNLOADING);
                    // Marks the URL pending so that its later end result gives back a foreground
                    // hold.
                    addPendingDownload(url);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.dedeenklash.extra.FROM_URI", url);
                    broadcastIntent.putExtra("com.example.dedeenklash.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.example.dedeenklash.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI");

                if (url != null && url.length() > 0) {

                    boolean pending = true;

                    // With neither condition true, the current map is left untouched.
                    if (sameCache || cacheMap.hasEntry(url)) {

                        String path = intent.getStringExtra("com.example.dedeenklash.extra.TO_PATH");

                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, Status.DOWNLOADED);

                        boolean autoplay
                                = intent.getBooleanExtra("com.example.dedeenklash.extra.AUTOPLAY", false);

                        // Fires the autoplay intent carried from downloadFile; a cancelled intent
                        // is silently skipped.
                        if (autoplay) {

                            PendingIntent startServiceIntent = intent.getParcelableExtra("com.example.dedeenklash.extra.AUTOPLAY_INTENT");

                            if (startServiceIntent != null) {

                                try {
                                    startServiceIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {
                                    // The autoplay target is no longer available.
                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isDownloadPending
                        // false.
                        pending = (sameCache || isDownloadPending(url));

                        removePendingDownload(url);

                        broadcastDownloaded(url, path);

                        if (pending) {
                            decrementActiveDownloads();
                        }
                    }

                    // A download tagged for another cache is recorded by AudioCacheUpdater in that
                    // cache; its result comes back through AudioCacheUpdaterReceiver. This runs
                    // even when the branch above has also updated the current map.
                    if (!sameCache) {

                        String path = intent.getStringExtra("com.example.dedeenklash.extra.TO_PATH");

                        enqueueSetDownloaded(file, url, path, intent);
                    }
                }

                // Returning keeps this action out of the checks below.
                return;
            }

            if ("com.example.dedeenklash.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI");

                if (url != null && url.length() > 0 && (sameCache || cacheMap.hasEntry(url))) {

                    // Missing byte counts default to 0. Example: 512000 of 1024000 bytes gives a
                    // half-filled, determinate progress bar.
                    long progressBytes = intent.getLongExtra("com.example.dedeenklash.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.example.dedeenklash.extra.TOTAL_BYTES", 0L);

                    String destination = intent.getStringExtra("com.example.dedeenklash.extra.TO_PATH");

                    String fileName = "";

                    if (destination != null) {
                        fileName = fileNameOf(destination);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Same id as the foreground notification, so the bar updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            if ("com.example.dedeenklash.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI");

                if (url != null && url.length() > 0 && (sameCache || cacheMap.hasEntry(url))) {

                    // The entry is marked CANCELLED, and a pending or same-cache download gives
                    // back its foreground hold.
                    cacheMap.setStatus(url, Status.CANCELLED);

                    if (sameCache || isDownloadPending(url)) {

                        removePendingDownload(url);
                        decrementActiveDownloads();
                    }
                }

                return;
            }

            if ("com.example.dedeenklash.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.example.dedeenklash.extra.FROM_URI");

                if (url != null && url.length() > 0 && (sameCache || cacheMap.hasEntry(url))) {

                    cacheMap.setStatus(url, Status.ERROR);

                    // A non-empty message is passed on; otherwise a bare ERROR is broadcast.
                    String message = intent.getStringExtra("com.example.dedeenklash.extra.ERROR_MESSAGE");

                    if (message != null && message.length() > 0) {

                        broadcastErrorMessage(url, message);
                    }
                    else {
                        broadcastError();
                    }

                    if (sameCache || isDownloadPending(url)) {

                        removePendingDownload(url);
                        decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * Handles the result of recording a download in a cache that was not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.dedeenklash.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key = intent.getStringExtra("com.example.dedeenklash.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.example.dedeenklash.extra.PATH");

                    boolean autoplay
                            = intent.getBooleanExtra("com.example.dedeenklash.extra.AUTOPLAY", false);

                    // The autoplay extras were copied from the download result by
                    // enqueueSetDownloaded.
                    if (autoplay) {

                        PendingIntent pendingIntent = intent.getParcelableExtra("com.example.dedeenklash.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {

                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available.
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases; only a pending key also gives back a
                    // foreground hold.
                    boolean pending = isDownloadPending(key);

                    if (pending) {

                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        decrementActiveDownloads();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.example.dedeenklash.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key = intent.getStringExtra("com.example.dedeenklash.extra.KEY");

                // Only a key still pending here gives back its foreground hold.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    removePendingDownload(key);

                    decrementActiveDownloads();
                }
            }
            else if ("com.example.dedeenklash.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key = intent.getStringExtra("com.example.dedeenklash.extra.KEY");

                if (key != null && key.length() > 0 && isDownloadPending(key)) {

                    removePendingDownload(key);

                    decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * Acts only on results whose name equals savingFile, so results from replaced or stale saves
     * are ignored. SAVED, CANCELLED and ERROR each clear savingFile and then start any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.dedeenklash.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    // Stamps the save time so isSaveNeeded turns false until the next change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.dedeenklash.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.dedeenklash.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.dedeenklash.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    broadcastCancelled(file);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.dedeenklash.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {

                    broadcastError();

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {

                        startLoader(pendingFile);

                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Acts on loads for currentFile or loadingFile, and on merge loads flagged MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.example.dedeenklash.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                if (file != null && file.length() > 0) {

                    // A merge load changes the current map only through mergeCache; loadingFile is
                    // left as it is.
                    if (intent.getBooleanExtra("com.example.dedeenklash.extra.MERGE_AND_DELETE", false)) {

                        if (mergeCache(file)) {

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFile) || file.equals(loadingFile)) {

                        // Selects the loaded map and merges the previous current map into it.
                        selectCache(file, true);

                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Stamping a change makes the merged map due for a save.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(file);

                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.dedeenklash.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {

                    broadcastCancelled(file);

                    loadingFile = "";
                }
            }
            else if ("com.example.dedeenklash.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                boolean mergeAndDelete
                        = intent.getBooleanExtra("com.example.dedeenklash.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only marked in preferences, without an error
                // broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }
            }
            else if ("com.example.dedeenklash.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.example.dedeenklash.extra.FILENAME");

                boolean mergeAndDelete
                        = intent.getBooleanExtra("com.example.dedeenklash.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are ignored; other loads report an error only when they
                // match loadingFile.
                if (!mergeAndDelete && file != null && file.equals(loadingFile)) {

                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. The saver's intent carries only the name, so the map is
     * registered under that name before the saver starts.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {

        if (file != null && file.length() > 0 && cacheMap != null) {

            // Asking again for the file already being saved does nothing. A different name
            // replaces savingFile, after which results for the earlier save are ignored.
            if (!file.equals(savingFile)) {

                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerCacheMap(file, cacheMap);

                intent.putExtra("com.example.dedeenklash.extra.FILENAME", file);

                savingFile = file;

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Needs a non-empty name, and does nothing while that same file is loading. Unlike the saver,
     * the loader is started with startService.
     */
    final void startLoader(String file) {

        if (file != null && file.length() > 0) {

            if (!file.equals(loadingFile)) {

                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.example.dedeenklash.extra.FILENAME", file);

                loadingFile = file;

                startService(intent);

                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }
}
