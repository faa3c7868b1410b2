/*
 * AudioCacheMap uses it to delete an evicted entry's file, so the deletion runs outside the map's
 * lock.
 */
package com.Evvotix.dedeenklash;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result to its listener on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false when the file is missing or
        // cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}
