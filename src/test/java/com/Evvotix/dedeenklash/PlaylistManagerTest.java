/*
 * Drives PlaylistManager through a host that starts its intents, runs them until idle and collects
 * the broadcasts they send. Tests save a built playlist, load it back into AudioService, expand it
 * from string-array resources, and provoke each failure status. They also check cancelling and the
 * status read from shared preferences. The loaded playlist and AudioService.currentPlaylist are
 * static and shared, so every test starts from null.
 */
package com.Evvotix.dedeenklash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PREFIX = PlaylistManager.getActionPrefix();
    /**
     * Extras are keyed by this fixed prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.Evvotix.dedeenklash.PlaylistManager.extra.";

    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Both playlists are static, so clearing them stops one test's playlist from reaching the
        // next.
        PlaylistManager.setLoadedPlaylist(null);
        AudioService.currentPlaylist = null;
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds an explicit intent for PlaylistManager whose action is PREFIX + "action." + the given
     * name, such as SAVE or LOAD.
     */
    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action)
                .setClass(host.app, PlaylistManager.class);
    }

    /**
     * Runs the intents and gives the manager's broadcasts, "NAME" or "NAME STATUS" each.
     */
    private List<String> run(Intent... intents) throws Exception {

        // All intents are started before the host runs, so they queue together; this is how CANCEL
        // can reach a LOAD started in the same call.
        for (Intent intent : intents) {
            host.start(intent);
        }

        host.runUntilIdle();

        List<String> names = new ArrayList<>();

        for (Intent broadcast : host.broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The PREFIX + "broadcast." part is stripped, so a broadcast ending in ERROR with
            // STATUS ERROR_LOADING becomes "ERROR ERROR_LOADING".
            names.add(broadcast.getAction().substring((PREFIX + "broadcast.").length())
                    + (status == null ? "" : " " + status));
        }

        // Clearing keeps each call's result limited to the broadcasts its own intents caused.
        host.broadcasts.clear();

        return names;
    }

    private static Playlist playlist() {

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Morning");
        expander.description = "Calm";
        expander.artwork = "sun.png";
        expander.author = "Ann";
        expander.category = "Jazz";

        // The four arrays are parallel: index 1 of each makes the second track, b.mp3 / B / second
        // / audio/ogg.
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
    }

    @Test
    public void saveThenLoadGivesPlaylistToAudioService() throws Exception {

        PlaylistManager.setLoadedPlaylist(playlist());

        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list")));

        // With the in-memory playlist cleared, the load can only succeed by reading the saved
        // file.
        PlaylistManager.setLoadedPlaylist(null);
        host.start(PlaylistManager.buildLoadIntent(host.app, "list"));
        host.runUntilIdle();

        // The broadcast is read directly because run() keeps only the action and STATUS, not the
        // other extras.
        Intent loaded = host.broadcasts.get(0);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH,
                PlaylistManager.readStatus(host.app));

        Playlist playlist = AudioService.currentPlaylist;

        assertSame(playlist, PlaylistManager.getLoadedPlaylist());
        assertEquals(Arrays.asList("p1", "Morning", "Calm", "sun.png", "Ann", "Jazz"), Arrays.asList(
                playlist.id, playlist.title, playlist.description, playlist.artwork,
                playlist.author, playlist.category));
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        assertEquals(Arrays.asList("b.mp3", "B", "second", "audio/ogg"),
                Arrays.asList(track.file, track.title, track.description, track.type));
    }

    @Test
    public void expandAddsArrayTracksAndSaves() throws Exception {

        PlaylistManager.setLoadedPlaylist(playlist());

        // Resource ids are passed, not strings; the manager reads the arrays through the app's
        // resources, and the test reads the same arrays to know what to expect.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded")));

        Playlist expanded = AudioService.currentPlaylist;
        String[] files = host.app.getResources().getStringArray(android.R.array.emailAddressTypes);

        assertSame(expanded, PlaylistManager.getLoadedPlaylist());
        assertEquals(Arrays.asList("p1", "Morning", "Calm", "sun.png", "Ann", "Jazz"), Arrays.asList(
                expanded.id, expanded.title, expanded.description, expanded.artwork,
                expanded.author, expanded.category));
        // The track count matches the files array, and track 1's file is files[1], so tracks
        // follow the array order.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);

        // Reading "expanded" back from disk shows that SAVE_AFTER_EXPANDING wrote the expanded
        // list.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "expanded");
        assertEquals(files.length, new Playlist(file, host.app).tracks.size());
    }

    @Test
    public void missesAndErrorsCarryTheirStatus() throws Exception {

        PlaylistManager.setLoadedPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE.
        Thread.sleep(20);

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD")
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        // A missing file is a miss with NOT_FOUND, not an ERROR broadcast.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none")));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"),
                run(intent("LOAD").putExtra(EXTRA + "FILENAME", "")));
        // A SAVE without a FILENAME extra fails with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));

        PlaylistManager.setLoadedPlaylist(null);
        // With nothing loaded there is nothing to expand; the assert after it shows that none of
        // the failed calls set AudioService's playlist.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(intent("EXPAND")));
        assertNull(AudioService.currentPlaylist);
    }

    @Test
    public void cancelEndsLoadAndStatusCallsReadStoredStatus() throws Exception {

        PlaylistManager.setLoadedPlaylist(playlist());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "list"));

        // CANCEL is queued just before the load, which then ends with ERROR CANCELLED_LOADING and
        // stores that status.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(intent("CANCEL"),
                PlaylistManager.buildLoadIntent(host.app, "list")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                PlaylistManager.readStatus(host.app));

        // The cancelled manager stopped itself; the next one loads.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(
                PlaylistManager.buildLoadIntent(host.app, "list")));

        for (PlaylistStatus status : new PlaylistStatus[] {
                PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {

            // The preference file is named by PREFIX without its last character, and STATUS holds
            // the enum name.
            host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();

            // Expected table: LOADING gives true, false, false; EXPANDING gives true, true, true;
            // SAVING gives false, false, true.
            assertEquals(Arrays.asList(status != PlaylistStatus.SAVING,
                    status == PlaylistStatus.EXPANDING, status != PlaylistStatus.LOADING),
                    Arrays.asList(
                            PlaylistManager.isLoadingOrExpanding(host.app),
                            PlaylistManager.isExpanding(host.app),
                            PlaylistManager.isSavingOrExpanding(host.app)));
        }
    }
}
