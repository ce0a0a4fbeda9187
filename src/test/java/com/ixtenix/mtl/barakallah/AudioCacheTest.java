/*
 * Drives AudioCacheService under Robolectric through AppHost. A JDK HttpServer on a free loopback
 * port serves three bodies: a 20000-byte audio file, an HTML page named like an mp3, and a slow
 * 400 KiB stream. Each test sends action intents with startService, runs them with settle or
 * deliverStartedServices, and then checks three things: the local broadcasts collected in
 * received, the service's cache map, and the files on disk. setUp and tearDown register null under
 * the cache file names, so no map state carries over between tests.
 */
package com.ixtenix.mtl.barakallah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The audio cache service's intents, with a small HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and broadcast names are this prefix followed by "action." or "broadcast." and the
     * name, as send and only build them.
     */
    private static final String PREFIX = "com.ixtenix.mtl.barakallah.AudioCache.";
    private static final String CACHE_FILE = "t8_audio_cache.dat";
    private static final String OTHER_FILE = "t8_other_cache.dat";
    /**
     * setUp fills each byte with its index times 7, truncated (index 37 gives 259, stored as 3),
     * so a byte-for-byte compare catches a wrong or shifted file.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final AppHost host = new AppHost();
    /**
     * A copy-on-write list, so the list can be iterated while broadcasts are still being appended
     * to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Counts requests to the audio path, which lets a test tell a cache hit from a real fetch.
     */
    private final AtomicInteger audioHits = new AtomicInteger();
    /**
     * Released once the slow body's first kilobyte is flushed, which shows the download is
     * actually under way before it is cancelled.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Handlers run on their own threads, so the slow response does not hold up other requests;
     * tearDown shuts them down.
     */
    private final ExecutorService handlers = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) (i * 7);
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(handlers);
        server.createContext("/track.mp3", ex -> {
            audioHits.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(AUDIO); }
        });
        // Answers 200 but with text/html, and the error broadcast is expected to name that content
        // type.
        server.createContext("/login.mp3", ex -> {
            byte[] page = "<html><body>Please log in</body></html>".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(page); }
        });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 400 KiB but sends one KiB every 20 ms, about 8 s in all, so a cancel has
            // time to land mid-transfer.
            ex.sendResponseHeaders(200, 400 * 1024);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 400; i++) { // at most ~8 s, the test cancels at once
                    out.write(new byte[1024]);
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "STATUS_CHANGE",
                "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        handlers.shutdownNow();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        AudioCacheService.registerCacheMap(OTHER_FILE, null);
    }

    /**
     * Takes the AppHost so the reload test can address its second host. startService only queues
     * the explicit intent, and it runs when it is delivered.
     */
    private void send(AppHost h, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action, null, h.app, AudioCacheService.class);
        if (extra != null) intent.putExtra(extra, value);
        h.app.startService(intent);
    }

    /**
     * Returns only after settle, so the download and its broadcasts are finished before any
     * assertion.
     */
    private void download(String uri) {
        send(host, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        host.settle();
    }

    /** The one broadcast of this kind (asserts there is exactly one), or null when there is none. */
    private Intent only(String broadcast) {
        // Returns null when no broadcast of this kind arrived, and fails on a second one.
        Intent found = null;
        for (Intent i : received) {
            if ((PREFIX + "broadcast." + broadcast).equals(i.getAction())) {
                assertNull("second " + broadcast, found);
                found = i;
            }
        }
        return found;
    }

    /**
     * True when any STATUS_CHANGE broadcast names this URI under EXTRA_FILE and the state's enum
     * name under EXTRA_STATUS.
     */
    private boolean statusSeen(String uri, CacheItem.CacheState state) {
        for (Intent i : received) {
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FILE))
                    && state.name().equals(i.getStringExtra(AudioCacheService.EXTRA_STATUS))) return true;
        }
        return false;
    }

    @Test
    public void downloadCachesTrackThenAlreadyInCacheThenDeleteRemovesIt() throws Exception {
        String uri = base + "/track.mp3";
        download(uri);
        AudioCacheService cache = host.service(AudioCacheService.class);

        Intent downloaded = only("DOWNLOADED");
        assertNotNull("DOWNLOADED broadcast", downloaded);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(path);
        assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // A finished download leaves only the final file, with no ".part" beside it.
        assertFalse(new File(path + ".part").exists());
        assertTrue(cache.isInCache(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.cacheMap.getState(uri));
        assertTrue(statusSeen(uri, CacheItem.CacheState.DOWNLOADING));

        // The second request for the same URI must be answered from the cache: ALREADY_IN_CACHE is
        // broadcast, the server still counts one hit, and the state becomes READY.
        download(uri);
        Intent already = only("ALREADY_IN_CACHE");
        assertNotNull("ALREADY_IN_CACHE broadcast", already);
        assertEquals(path, already.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("served once", 1, audioHits.get());
        assertEquals(CacheItem.CacheState.READY, cache.cacheMap.getState(uri));
        assertTrue("no download, no notification", shadowOf(cache).isForegroundStopped());

        // A cached entry whose file has vanished is fetched again, not reported as in the cache.
        assertTrue(file.delete());
        // Without clearing, only("DOWNLOADED") would also find the first download's broadcast and
        // fail as a second one.
        received.clear();
        download(uri);
        assertNull(only("ALREADY_IN_CACHE"));
        assertNotNull(only("DOWNLOADED"));
        assertEquals(2, audioHits.get());
        assertTrue(file.exists());

        send(host, "DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        host.settle();
        Intent deleted = only("DELETED");
        assertNotNull("DELETED broadcast", deleted);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(uri));

        // A deletion that ends after the service is destroyed still resets the entry.
        download(uri);
        assertTrue(file.exists());
        // The map is taken before onDestroy so it can still be checked once the service is gone.
        AudioCacheMap map = cache.cacheMap;
        send(host, "DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        // This delivers the delete without running it, so the deletion is still pending when
        // onDestroy is called.
        host.deliverStartedServices();
        cache.onDestroy();
        host.settle();
        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
    }

    @Test
    public void htmlAnswerGivesErrorAndLeavesNoFile() {
        String uri = base + "/login.mp3";
        download(uri);
        AudioCacheService cache = host.service(AudioCacheService.class);

        Intent error = only("ERROR");
        assertNotNull("ERROR broadcast", error);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertNull(only("DOWNLOADED"));
        // createPath gives the path a download of this URI would have written, so both it and its
        // ".part" can be checked as absent.
        String path = cache.cacheMap.createPath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isInCache(uri));
        assertEquals(CacheItem.CacheState.ERROR, cache.cacheMap.getState(uri));

        // A download whose cache file was switched while it ran still takes its notification down.
        AudioCacheService.registerCacheMap(OTHER_FILE, new AudioCacheMap(1024, null));
        send(host, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // The download is queued but has not run yet, so switching the current file below happens
        // while it is still pending.
        host.deliverStartedServices(); // queued for the current file
        cache.setCurrentFile(OTHER_FILE, false);
        host.settle();
        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringSlowDownloadGivesCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        send(host, "DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        host.deliverStartedServices(); // AudioCacheService queues it
        host.deliverStartedServices(); // FileDownloader's worker starts it
        // Waits up to 10 s for the first chunk, so the cancel is known to hit a running transfer.
        assertTrue("download started", slowStarted.await(10, TimeUnit.SECONDS));

        long started = System.currentTimeMillis();
        // The cancel goes straight to FileDownloader, carrying the URI and a timestamp.
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        host.app.startService(cancel);
        host.deliverStartedServices(); // taken at once, not behind the running download
        host.settle();

        // Cancelling must end the run well before the body's roughly 8 s would have finished.
        assertTrue("cancelled well before the 8 s download ends", System.currentTimeMillis() - started < 5000);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(statusSeen(uri, CacheItem.CacheState.CANCELLED));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.cacheMap.getState(uri));
        assertNull(only("DOWNLOADED"));
        assertNull(only("ERROR"));
        String path = cache.getFilePath(uri);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void saveThenLoadInNewInstanceBringsEntriesBack() {
        // One entry ends downloaded and the other as ERROR, so the saved file holds both kinds.
        String audio = base + "/track.mp3", html = base + "/login.mp3";
        download(audio);
        download(html);
        AudioCacheService first = host.service(AudioCacheService.class);
        // This stored progress must reappear as the entry's position after reloading.
        first.setItemProgress(audio, 4321);

        send(host, "SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, CACHE_FILE);
        host.settle();
        Intent saved = only("SAVED");
        assertNotNull("SAVED broadcast", saved);
        assertEquals(CACHE_FILE, saved.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(host.app.getFileStreamPath(CACHE_FILE).exists());

        // A new instance, with nothing of the first one's map in memory, as the screen connects it.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // A second host creates its own service instance, separate from the first one.
        AppHost second = new AppHost();
        AudioCacheService reloaded = second.service(AudioCacheService.class);
        // Before loading, the new instance does not know the track.
        assertFalse(reloaded.isDownloaded(audio));
        reloaded.setCurrentFile(CACHE_FILE, false);
        // LOAD_CACHE carries no file name; the LOADED broadcast is checked to name CACHE_FILE, the
        // file set just before.
        send(second, "LOAD_CACHE", null, null);
        second.settle();

        Intent loaded = only("LOADED");
        assertNotNull("LOADED broadcast", loaded);
        assertEquals(CACHE_FILE, loaded.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Each reloaded entry must match the saved one in cached flag, file name, state and
        // position.
        for (String uri : new String[]{audio, html}) {
            CacheItem before = first.getItem(uri), after = reloaded.getItem(uri);
            assertTrue(reloaded.isDownloaded(uri));
            assertEquals(before.cached, after.cached);
            assertEquals(before.fileName, after.fileName);
            assertEquals(before.state, after.state);
            assertEquals(before.position, after.position);
        }
        // Both entries count as downloaded, but only the audio entry has a file, so only it is in
        // the cache.
        assertTrue(reloaded.isInCache(audio));
        assertFalse(reloaded.isInCache(html));
        assertEquals(4321, reloaded.getItem(audio).position);
        assertEquals(CacheItem.CacheState.ERROR, reloaded.getItem(html).state);
    }
}
