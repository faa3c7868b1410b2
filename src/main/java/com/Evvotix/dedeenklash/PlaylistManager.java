/*
 * A LOAD reads a saved playlist, checks its age and makes it the loaded playlist; an EXPAND builds
 * a new playlist from the loaded one's metadata and string-array resources and can then save it; a
 * SAVE writes the loaded playlist to a file. The loaded playlist lives in a static field, so it
 * passes from one job, or one service instance, to the next. A CANCEL is acted on in
 * onStartCommand by flagging the instance and marking the current loader and expander, which the
 * worker checks after its slow steps. Status goes through setStatus, which keeps it in memory for
 * broadcasts and in preferences for the static checks.
 */
package com.Evvotix.dedeenklash;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker for loading, expanding and saving playlists; queued intents run one at a time,
 * and each outcome is stored in shared preferences and announced with a broadcast intent.
 */
public class PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager.action.CANCEL";

    /**
     * Volatile because cancellation writes from the main thread while the worker thread reads and
     * runs it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Run by onHandleIntent in arrival order, each job starting after the previous one ends.
     */
    private static final String ACTION_LOAD = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager.action.SAVE";

    /**
     * Used by start intents and by broadcasts alike; EXTRA_STATUS holds a PlaylistStatus name and
     * EXTRA_MAX_AGE a long in milliseconds.
     */
    private static final String EXTRA_FILENAME = "com.Evvotix.dedeenklash.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.Evvotix.dedeenklash.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE = "com.Evvotix.dedeenklash.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Evvotix.dedeenklash.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Evvotix.dedeenklash.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Evvotix.dedeenklash.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Evvotix.dedeenklash.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Evvotix.dedeenklash.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Evvotix.dedeenklash.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Holds one key, PREF_STATUS, with the name of the last stored status.
     */
    private static final String PREFS_NAME = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast actions are this prefix, then broadcast., then the event; ERROR, for example, goes
     * out as the prefix followed by broadcast.ERROR.
     */
    private static final String ACTION_PREFIX = "com.Evvotix.dedeenklash.Audioplayer_1605698636_414d479de2.PlaylistManager" + ".";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Static so callers can read it through getLoadedPlaylist(); it is replaced whenever a load or
     * expand succeeds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Set only in onStartCommand and never cleared, so it holds for the rest of this instance's
     * life and is read by every later LOAD and EXPAND.
     */
    private volatile boolean cancelled;
    /**
     * Starts UNKNOWN with each new instance; onDestroy reads it to leave an ongoing save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before onHandleIntent, so every broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The PlaylistFile of the current or last load or save; a cancel writes its state from the
     * main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * Builds an explicit LOAD intent aimed at this service for the private file fileName.
     */
    static Intent buildLoadIntent(Context context,
                                  String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Runs on the worker thread and returns a playlist only when it is FRESH; every other outcome
     * returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so a cancel from the main thread can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // Taken before loading, so age is measured from when the load was asked for.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // A cancelled load passes both tests with no status set, leaving LOADING; the
                // caller then stores CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() &&
                        playlistLoader.state != Playlist.PlaylistFile.LoadState.FAILED) {
                    // Example with maxAge of one day, 86,400,000 ms: a file saved two hours
                    // earlier has age 7,200,000 and is FRESH; one saved two days earlier has age
                    // 172,800,000 and is STALE.
                    long age = now - playlistLoader.timestamp;
                    // Zero or less means no age limit. A negative age, a file stamped later than
                    // now, counts as stale.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {


                        // Built only after a complete load; AudioService receives it even if the
                        // caller then treats the job as cancelled.
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistFile.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException nfe) {
                // load's finally has already marked the loader FAILED before this runs.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The name labels the worker thread that IntentService creates.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Reads the status the worker last stored, so callers need no handle on the service. The
     * stored string must be a PlaylistStatus name, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // With the key absent, UNKNOWN is returned without parsing anything.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * These checks read the stored status, so they work while the service is not running, and a
     * stored LOADING, EXPANDING or SAVING stays until the next setStatus, even after the service
     * stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Shared by SAVE and by an EXPAND that has saving turned on.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name counts as a save error, and a null fileName is left out of the
        // error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {

            // Stored here too, so onDestroy leaves this write running; the status then ends as
            // SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save marks this object rather than
            // a past loader.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                // A save never checks the cancelled flag.
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // The status is stored before the broadcast, so the receiver can read SAVED.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // Passing null leaves the playlist id out of the error broadcast.
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every state change is stored as well as kept in the field, so readStatus() sees it. The
     * broadcast methods read the field, so call this before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    /**
     * Lets receivers build their filters from the same prefix the broadcast actions use.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any job runs, since every outcome is announced through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still marked PENDING or RUNNING is cancelled on teardown, except while saving,
        // so an unfinished write is left to run.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.state == Playlist.PlaylistFile.LoadState.PENDING ||
                    playlistLoader.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status; a FINISHED or
        // CANCELLED expander is left alone.
        if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        // Runs after the cancel marks are set, so a job still running on the worker thread can see
        // them.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel takes effect here on the main thread. onHandleIntent would only see it after the
        // running job finished. The intent is still queued by super, so onHandleIntent gets an
        // empty branch for it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Ends the service after the marks are set, and its onDestroy repeats them for
                // anything still PENDING or RUNNING.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding() reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved playlist up to one day old is accepted.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                // An empty or missing file name fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Checked after loading, because cancellation can arrive while load() runs. A
                    // playlist loaded before the cancel is still discarded here.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // AudioService.onPlaylistLoaded has already run inside loadPlaylist, so
                        // only the stored loaded playlist and the success broadcast are withheld.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {


                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // Every null result lands here, ERROR_LOADING included, so a load
                            // error goes out as PLAYLIST_NOT_LOADED rather than ERROR.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs a playlist from an earlier load or expand.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist =  null;
                // Read from the static field, so it may come from a job run by an earlier instance
                // of this service.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so every later error broadcast of this job can name the playlist being
                // expanded.
                String loadedPlaylistId = loadedPlaylist.id;
                // All four array ids are expected. A missing extra leaves 0, and getStringArray
                // cannot find id 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String savedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving also needs the flag. A null file name still passes this test and ends in
                // ERROR_SAVING inside savePlaylist().
                boolean save = !"".equals(savedPlaylistFileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that came before this job skips the resource reads entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before filling, so a cancel during addTracks reaches
                        // it.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the loaded one's metadata and gets
                            // tracks from the four parallel resource arrays.
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.artwork = loadedPlaylist.artwork;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.category = loadedPlaylist.category;

                            // Only the resource tracks end up in the result; the loaded playlist's
                            // own tracks are not carried over, while its id and title come through
                            // the constructor.
                            playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();

                        }
                    }
                }

                // The expander may have been cancelled from onStartCommand or onDestroy while
                // addTracks ran.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                } else {
                    if (playlist != null) {
                        // EXPANDED is stored before AudioService and the receivers hear of the
                        // playlist, so a status read in their callbacks is already current.
                        setStatus(PlaylistStatus.EXPANDED);


                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        // Runs only after EXPANDED is stored and broadcast, so the save status and
                        // broadcast come last.
                        if (save) {
                            savePlaylist(playlist, savedPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Stored before the playlist is fetched, so isSavingOrExpanding() is true for the
                // whole job; savePlaylist stores SAVING again and then the result.
                setStatus(PlaylistStatus.SAVING);


                // Saves whichever load or expand last succeeded; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist loadedPlaylist = getLoadedPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before the intent goes out, so a receiver calling getLoadedPlaylist() gets this
        // playlist.
        setLoadedPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist == null ? "" : playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that explains the miss, such as STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces the loaded one before receivers run, so a later EXPAND or
        // SAVE starts from it.
        setLoadedPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist == null ? "" : playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present. File name and playlist id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            if (preferencesEditor != null) {
                // The enum's name is stored so readStatus's valueOf can turn it back into the same
                // constant.
                preferencesEditor.putString(key, value.name());
                // Uses commit(), which writes synchronously, so a readStatus() call right after
                // sees the new value.
                preferencesEditor.commit();
            }
        }
    }
}
