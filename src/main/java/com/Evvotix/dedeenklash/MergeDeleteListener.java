package com.Evvotix.dedeenklash;

/**
 * Delete callback for merged cache files; it keeps the service and path but ignores the result.
 */
final class MergeDeleteListener implements FileDeleter.DeleteListener {

    final AudioCacheService service;
    final String path;

    MergeDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean status) {
        // The result of removing a merged cache file is ignored.
    }
}
