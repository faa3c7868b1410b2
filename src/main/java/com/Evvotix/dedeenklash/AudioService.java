/*
 * Holds the last playlist handed over by a load or an expand; volatile so a read on another thread
 * sees the worker thread's latest write.
 */
package com.Evvotix.dedeenklash;

/**
 * The app's playback side as the PlaylistManager reaches it: each call hands it the playlist to
 * play, which it keeps as its current playlist.
 */
public class AudioService {

    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
