/*
 * Holds an immutable playlist, a file format that stores it as one JSON line stamped with its save
 * time, and a builder that assembles one from parallel arrays. Loading and expanding each expose a
 * volatile state that another thread can set to CANCELLED; the running code checks it at fixed
 * points and stops without undoing work. PlaylistManager drives all three from its worker thread.
 */
package com.Evvotix.dedeenklash;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and tracks. It is read from a PlaylistFile or built by a
 * PlaylistExpander.
 */
public class Playlist {

    public static class Track {

        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String artwork;
    public final String author;
    public final String category;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String artwork, String author,
                     String category, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artwork = artwork;
        this.author = author;
        this.category = category;
        // Wraps without copying, so the list passed in must not change afterwards; build passes a
        // new copy.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist that a loaded PlaylistFile holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a PlaylistFile whose load finished, because only load sets json; optString turns
        // missing fields into empty text, never null.
        this(file.json.optString("id"), file.json.optString("title"),
                file.json.optString("description"), file.json.optString("artwork"),
                file.json.optString("author"), file.json.optString("category"),
                readTracks(file.json.optJSONArray("tracks")));
    }

    private static List<Track> readTracks(JSONArray array) {

        List<Track> tracks = new ArrayList<>();

        // A missing tracks array gives an empty list; each element must be a JSON object.
        for (int i = 0; array != null && i < array.length(); i++) {

            JSONObject track = array.optJSONObject(i);

            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }

        return tracks;
    }

    /**
     * A playlist in the app's private files, as one line of JSON with the time it was saved.
     */
    public static class PlaylistFile {

        public enum LoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile because a cancel on the main thread writes it while load runs on the worker
         * thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Milliseconds since the epoch: set by load from the file and by save to the time of
         * writing.
         */
        public long timestamp;

        /**
         * Null until load parses a line; the Playlist constructor reads it.
         */
        private JSONObject json;
        /**
         * Null when built for loading; only a PlaylistFile built with a playlist can save.
         */
        private final Playlist playlist;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A cancel while reading leaves
         * the state CANCELLED and nothing loaded.
         */
        public void load(Context context, String name) throws IOException {

            state = LoadState.RUNNING;

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(name), "UTF-8"))) {

                // Only the first line is read, which is all that save writes.
                String line = reader.readLine();

                if (state == LoadState.RUNNING) {

                    json = new JSONObject(String.valueOf(line));
                    // getLong throws when the line has no numeric timestamp, so such a file fails
                    // to load.
                    timestamp = json.getLong("timestamp");
                    state = LoadState.FINISHED;
                }
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {

                // Any exception, a missing file included, arrives here with state RUNNING and
                // turns it into FAILED; a CANCELLED or FINISHED state is kept.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        public void save(Context context, String name) throws IOException {

            state = LoadState.RUNNING;

            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {

                JSONArray tracks = new JSONArray();

                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }

                // Taken just before writing, so load later reads back the save time.
                timestamp = System.currentTimeMillis();

                out.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("tracks", tracks)
                        .toString().getBytes("UTF-8"));

                state = LoadState.FINISHED;
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
            finally {

                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from its metadata and four parallel arrays of track files, titles,
     * descriptions and types. A cancel stops addTracks.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Goes PENDING to RUNNING on the first addTracks and RUNNING to FINISHED on build; cancel
         * sets CANCELLED from any state, and nothing moves it back.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * Set directly before build; left null unless a caller sets them.
         */
        public String description;
        public String artwork;
        public String author;
        public String category;

        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {

            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }

            // Extra elements in the longer arrays are ignored: lengths 5, 5, 4 and 5 give 4
            // tracks. Repeated calls append.
            int count = Math.min(Math.min(files.length, titles.length),
                    Math.min(descriptions.length, types.length));

            // Checked before every track, so a cancel from another thread stops the loop between
            // tracks and keeps those already added.
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }

            return this;
        }

        public Playlist build() {

            if (state == ExpandState.RUNNING) {
                state = ExpandState.FINISHED;
            }

            // The copy keeps later addTracks calls from changing a playlist already built. A
            // cancelled expander still builds, with the tracks it got.
            return new Playlist(id, title, description, artwork, author, category,
                    new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
