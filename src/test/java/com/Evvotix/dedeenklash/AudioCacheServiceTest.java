/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that returns fixed
 * random bytes. Each test sends the service intents through AppHost, runs everything until idle,
 * and then checks the broadcasts AppHost recorded, the cache state read from the service and the
 * files written to disk. The server's request counter and the host's broadcast list are shared
 * within a test, so tests clear the broadcasts between phases to look at one step at a time. Some
 * tests also call the service's methods or its bound controller directly, and stop the host's
 * service to imitate a fresh instance.
 */
package com.Evvotix.dedeenklash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions, broadcasts and extras are built by appending a name to these prefixes, for example
     * BROADCAST plus "DOWNLOADED".
     */
    private static final String ACTION = "com.example.dedeenklash.AudioCache.action.";
    private static final String BROADCAST = "com.example.dedeenklash.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.dedeenklash.extra.";

    /**
     * Filled from a Random with fixed seed 7, so every run serves the same 20000 bytes, and the
     * final progress is expected as 20000 of 20000.
     */
    private final byte[] song = new byte[20000];
    /**
     * Atomic because the HTTP handler runs on the server's thread while the test thread reads the
     * count.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {

        new Random(7).nextBytes(song);

        // Serves the song as audio/mpeg, names ending in .html as text/html, and 404 under /missing.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Binding to port 0 lets the system pick a free port, which url reads back; every request,
        // whatever its outcome, adds to requests.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes() : song;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent up front, so the response has a known length;
            // "/missing/song.mp3" gets 404, while "page.html" gets 200 with an HTML type.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();

        host = new AppHost();
    }

    @After
    public void tearDown() {
        // The host is closed before the server stops, so services being destroyed can still finish
        // their work and no receiver outlives the test.
        host.close();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Returns the host's single instance, creating it through onCreate without a start command;
     * after host.stop, the next call makes a new instance.
     */
    private AudioCacheService service() {
        return host.controller(AudioCacheService.class).get();
    }

    /**
     * Starts the service with an action and extra name/value pairs, and runs until idle.
     */
    private void run(String action, Object... extras) throws Exception {

        Intent intent = new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);

        // Extras come in name/value pairs; a Boolean or PendingIntent value is stored as such, and
        // anything else is cast to String. For example, "AUTOPLAY", true becomes a boolean extra
        // EXTRA+"AUTOPLAY".
        for (int i = 0; i < extras.length; i += 2) {

            String name = EXTRA + extras[i];

            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(name, (Boolean)extras[i + 1]);
            }
            else if (extras[i + 1] instanceof PendingIntent) {
                intent.putExtra(name, (PendingIntent)extras[i + 1]);
            }
            else {
                intent.putExtra(name, (String)extras[i + 1]);
            }
        }

        host.start(intent);
        host.runUntilIdle();
    }

    /**
     * The service's own broadcasts but STATUS_CHANGE, by name, in order; the recorded ones are
     * cleared.
     */
    private List<String> broadcasts() {

        List<String> names = new ArrayList<>();

        for (Intent intent : host.broadcasts) {

            String action = intent.getAction();

            // The prefix check drops broadcasts from the downloader, saver and other components,
            // so lists hold only AudioCache's own names, such as "DOWNLOADING" or "DELETED".
            if (action.startsWith(BROADCAST) && !action.endsWith("STATUS_CHANGE")) {
                names.add(action.substring(BROADCAST.length()));
            }
        }

        return names;
    }

    /**
     * Returns the last match, or null if none was recorded, in which case the caller's
     * getStringExtra fails.
     */
    private Intent lastBroadcast(String name) {

        Intent last = null;

        for (Intent intent : host.broadcasts) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                last = intent;
            }
        }

        return last;
    }

    /**
     * Returns the URL so the caller can look up the cache entry that the download made.
     */
    private String download(String name) throws Exception {
        run("DOWNLOAD", "FROM_URI", url(name));
        return url(name);
    }

    @Test
    public void startCreatesNotificationChannel() throws Exception {

        // Only START is sent; the channel is then looked up by its id "audio_cache".
        run("START");

        NotificationChannel channel = host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("audio_cache");

        assertEquals("Audio cache", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    }

    @Test
    public void downloadCachesFileShowsProgressAndAutoplays() throws Exception {

        // Holds progress and maximum, in an array so the anonymous receiver can write to it.
        final int[] progress = new int[2];

        // Registered before the service's receiver, so it sees the notification as the last
        // PROGRESS left it, before DOWNLOADED takes the service out of the foreground.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The notification is read by the id the service posts it under.
                Notification notification = shadowOf(host.app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                progress[0] = notification.extras.getInt(Notification.EXTRA_PROGRESS);
                progress[1] = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            }
        }, host.filter("com.example.dedeenklash.FileDownloader.broadcast.DOWNLOADED"));

        // The plain "autoplay" extra has no EXTRA prefix, so the started intent can be recognised
        // among host.started.
        PendingIntent autoplay = PendingIntent.getService(host.app, 0,
                new Intent(ACTION + "START").setClass(host.app, AudioCacheService.class)
                        .putExtra("autoplay", true),
                PendingIntent.FLAG_IMMUTABLE);

        String url = url("song.mp3");
        run("DOWNLOAD", "FROM_URI", url, "AUTOPLAY", true, "AUTOPLAY_INTENT", autoplay);

        // The cached file is checked byte for byte against the served song and must sit under the
        // cache directory.
        String path = service().getFilePath(url);

        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service().getCacheDirectory()));
        assertEquals(new File(path).getName(), service().getCachedFileName(url));
        assertTrue(service().isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service().getCacheItem(url).status);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts());
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));

        // Both values equal song.length, so the last progress update before DOWNLOADED showed the
        // whole file.
        assertArrayEquals(new int[] {song.length, song.length}, progress);

        boolean autoplayed = false;

        // Any intent started through the host counts, including one sent through the PendingIntent
        // and picked up by runUntilIdle.
        for (Intent intent : host.started) {
            autoplayed |= intent.getBooleanExtra("autoplay", false);
        }

        assertTrue(autoplayed);
    }

    @Test
    public void downloadReusesCacheUnlessOverwritten() throws Exception {

        String url = download("song.mp3");
        host.broadcasts.clear();

        download("song.mp3");

        // The second download made no request: the server was hit only once, and the service left
        // the foreground after ALREADY_IN_CACHE.
        assertEquals(1, requests.get());
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), broadcasts());
        assertTrue(shadowOf(service()).isForegroundStopped());
        host.broadcasts.clear();

        // OVERWRITE forces a new request, so the count goes from 1 to 2 and the full download
        // broadcasts are sent again.
        run("DOWNLOAD", "FROM_URI", url, "OVERWRITE", true);

        assertEquals(2, requests.get());
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {

        // A 404 and an HTML response both end as ERROR, with no cached flag and no file left on
        // disk.
        for (String name : new String[] {"missing/song.mp3", "page.html"}) {

            String url = download(name);

            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts());
            assertEquals(CacheItem.Status.ERROR, service().getCacheItem(url).status);
            assertFalse(service().isCached(url));
            assertFalse(new File(service().getFilePath(url)).exists());

            host.broadcasts.clear();
        }

        // An empty URL is refused at once: there is no request, so the count stays at 2, and
        // runUntilIdle records no broadcast.
        assertFalse(service().enqueueDownload(""));
        host.runUntilIdle();

        assertEquals(2, requests.get());
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileGoesToUpdater() throws Exception {

        service().selectCache("cacheA", false);
        host.runUntilIdle();

        // The download starts for cacheA, and cacheB is current before it finishes.
        String url = url("song.mp3");
        // The download is queued under cacheA, and cacheB becomes current before runUntilIdle lets
        // it run; broadcasts are cleared only after the switch.
        service().enqueueDownload(url);
        service().selectCache("cacheB", false);
        host.broadcasts.clear();
        host.runUntilIdle();

        assertTrue(broadcasts().contains("DOWNLOADED"));
        assertEquals(url, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The finished download does not appear in cacheB; it is found only in cacheA's saved
        // file, read from the app's files directory.
        assertFalse(service().hasCacheEntry(url));

        AudioCacheMap saved = AudioCacheMap.readFrom(host.app.getFileStreamPath("cacheA"));

        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertArrayEquals(song, Files.readAllBytes(new File(saved.getFilePath(url)).toPath()));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {

        String url = download("song.mp3");
        String path = service().getFilePath(url);
        host.broadcasts.clear();

        run("DELETE", "FROM_URI", url);

        assertEquals(Arrays.asList("DELETED"), broadcasts());
        assertEquals(url, lastBroadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(service().hasCacheEntry(url));
        assertFalse(service().isCached(url));
        assertEquals(CacheItem.Status.READY, service().getCacheItem(url).status);

        assertFalse(service().deleteCachedFile(url));
        assertFalse(service().deleteCachedFile(url("other.mp3")));
    }

    @Test
    public void fullCacheDeletesOldestFile() throws Exception {

        String url = download("song.mp3");
        String path = service().getFilePath(url);
        host.broadcasts.clear();

        // This adds as many new entries as getDefaultCacheSize returns, with sizes 0, 1, 2 and so
        // on, so the cache holds one more entry than that number; the earliest entry, the
        // downloaded song, is the one removed.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service().setFileSize(url("track" + i), i);
        }

        host.runUntilIdle();

        assertEquals(Arrays.asList("DELETED"), broadcasts());
        assertEquals(path, lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service().hasCacheEntry(url));
    }

    @Test
    public void saveWritesCacheFileWhenAskedOrChanged() throws Exception {

        String url = url("song.mp3");
        // The entry is created only by setting a status, with no download.
        service().setFileStatus(url, CacheItem.Status.QUEUED);

        run("SAVE_CACHE", "FILENAME", "saved");

        File file = host.app.getFileStreamPath("saved");

        assertEquals(Arrays.asList("SAVED"), broadcasts());
        // The saved file keeps the QUEUED status when read back.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFrom(file).getItem(url).status);

        // Nothing changed since that save.
        assertTrue(file.delete());
        host.broadcasts.clear();
        // Since nothing changed after the last save, ONLY_IF_CHANGED writes nothing, so the
        // deleted file stays absent and no SAVED is sent.
        run("SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true);

        assertTrue(broadcasts().isEmpty());
        assertFalse(file.exists());

        // A change, then the service is destroyed: its current file is saved.
        service().selectCache("current", false);
        host.runUntilIdle();
        Thread.sleep(5);
        service().setFileStatus(url, CacheItem.Status.DOWNLOADING);
        // Destroying the service saves the current file, so the DOWNLOADING status set just before
        // is on disk afterwards.
        host.stop(AudioCacheService.class);
        host.runUntilIdle();

        assertEquals(CacheItem.Status.DOWNLOADING, AudioCacheMap.readFrom(
                host.app.getFileStreamPath("current")).getItem(url).status);
    }

    @Test
    public void selectCacheLoadsSavedFile() throws Exception {

        String url = download("song.mp3");
        String path = service().getFilePath(url);
        run("SAVE_CACHE", "FILENAME", "selected");

        // A fresh process: a new service and an empty registry entry.
        host.stop(AudioCacheService.class);
        // The registry of cache maps outlives the service instance, so it is cleared by hand here,
        // as a new process would find it.
        AudioCacheService.registerCacheMap("selected", null);
        host.broadcasts.clear();

        service().selectCache("selected", true);
        String other = url("other.mp3");
        // This status is set before the load runs, and the later hasCacheEntry check shows the
        // load keeps it.
        service().setFileStatus(other, CacheItem.Status.QUEUED);
        host.runUntilIdle();

        assertEquals(Arrays.asList("LOADED"), broadcasts());
        assertEquals("selected", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().isCached(url));
        assertEquals(path, service().getFilePath(url));
        assertTrue(service().hasCacheEntry(other));
        // The service's map is the same object as the one in the registry under that file name.
        assertSame(AudioCacheService.findCacheMap("selected"), service().cacheMap);

        // LOAD_CACHE of the current file reloads it; of a missing file it ends in ERROR.
        host.broadcasts.clear();
        // Without FILENAME, LOAD_CACHE reloads the current file.
        run("LOAD_CACHE");
        assertEquals(Arrays.asList("LOADED"), broadcasts());
        assertTrue(service().isCached(url));

        host.broadcasts.clear();
        run("LOAD_CACHE", "FILENAME", "absent");
        assertEquals(Arrays.asList("ERROR"), broadcasts());

        // In a new service LOAD_CACHE of a saved file makes it current, and may load it again.
        host.stop(AudioCacheService.class);
        host.broadcasts.clear();
        // Loading the same saved file twice sends LOADED both times, and the file becomes the new
        // service's current one.
        run("LOAD_CACHE", "FILENAME", "selected");
        run("LOAD_CACHE", "FILENAME", "selected");
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts());
        assertEquals("selected", service().currentFile);
        assertTrue(service().isCached(url));
    }

    @Test
    public void mergeAndDeleteFoldsOlderFileIntoCurrentCache() throws Exception {

        String older = url("older.mp3");
        String shared = url("shared.mp3");
        service().setFileStatus(older, CacheItem.Status.QUEUED);
        service().setFileStatus(shared, CacheItem.Status.QUEUED);
        run("SAVE_CACHE", "FILENAME", "older");

        service().selectCache("newer", false);
        String newer = url("newer.mp3");
        service().setFileStatus(newer, CacheItem.Status.QUEUED);
        service().setFileStatus(shared, CacheItem.Status.DOWNLOADING);
        host.runUntilIdle();
        host.broadcasts.clear();

        // AudioCacheLoader is started directly, once for a saved file and once for "gone", a file
        // that was never saved.
        for (String file : new String[] {"older", "gone"}) {
            host.start(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            host.runUntilIdle();
        }

        // Only one AudioCache LOADED is recorded, for "older"; the loader's own broadcasts carry
        // another prefix, and "gone" adds nothing here.
        assertEquals(Arrays.asList("LOADED"), broadcasts());
        assertEquals("older", lastBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service().hasCacheEntry(older));
        assertTrue(service().hasCacheEntry(newer));
        // The shared entry keeps the current cache's DOWNLOADING rather than the older file's
        // QUEUED.
        assertEquals(CacheItem.Status.DOWNLOADING, service().getCacheItem(shared).status);
        assertFalse(host.app.getFileStreamPath("older").exists());
        assertNull(AudioCacheService.findCacheMap("older"));

        // Both the merged-and-deleted file and the missing one end up marked true under
        // "notfound_" plus the file name in the service's preferences.
        for (String file : new String[] {"older", "gone"}) {
            assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                    .getBoolean("notfound_" + file, false));
        }
    }

    @Test
    public void boundClientSetsAndReadsEntries() throws Exception {

        // onBind returns a ServiceBinder whose getService gives the controller; the cast is
        // unchecked.
        @SuppressWarnings("unchecked")
        AudioCacheController controller = ((ServiceBinder<AudioCacheController>)service()
                .onBind(new Intent(host.app, AudioCacheService.class))).getService();

        final List<CacheItem.Status> heard = new ArrayList<>();

        controller.setStatusListener(new AudioCacheController.StatusListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.Status status) {
                heard.add(status);
            }
        });

        String url = url("song.mp3");
        // Four writes to one entry: size and status together, size alone, status alone, then the
        // cache-entry flag.
        controller.setFileSizeAndStatus(url, 42, CacheItem.Status.QUEUED);
        controller.setFileSize(url, 43);
        controller.setFileStatus(url, CacheItem.Status.CANCELLED);
        controller.setCacheEntryFlag(url, true);
        host.runUntilIdle();

        CacheItem item = controller.getCacheItem(url);

        // The later size wins: 43, not 42.
        assertEquals(43, item.fileSize);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertTrue(controller.isCached(url));
        assertTrue(controller.hasCacheEntry(url));
        assertFalse(controller.hasCacheEntry(url("other.mp3")));
        // A URL with no entry yields an item with an empty url rather than null; the file path and
        // name are empty as well, since nothing was downloaded.
        assertEquals("", controller.getCacheItem(url("other.mp3")).url);
        assertEquals("", controller.getFilePath(url));
        assertEquals("", controller.getCachedFileName(url));
        assertTrue(new File(controller.getCacheDirectory()).isAbsolute());

        // The listener heard only the two writes that included a status; the size-only write and
        // the flag write sent no notification.
        assertEquals(Arrays.asList(CacheItem.Status.QUEUED, CacheItem.Status.CANCELLED), heard);

        List<String> broadcast = new ArrayList<>();

        for (Intent intent : host.broadcasts) {
            broadcast.add(intent.getStringExtra(EXTRA + "STATUS"));
        }

        // Every broadcast recorded in this test carries the status name, in the same order the
        // listener heard it.
        assertEquals(Arrays.asList("QUEUED", "CANCELLED"), broadcast);
    }
}
