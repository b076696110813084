/*
 * Drives FileDownloader directly through onStartCommand, using the intents that AudioCacheService
 * queues, and checks which broadcasts come back and what state the cache is left in. Server paths,
 * the requested and release semaphores and the listen, next, run, idle and find helpers come in by
 * static import from AudioCacheTest. Setup and teardown are delegated to a private AudioCacheTest
 * instance. One test covers how a cancel is matched by uri and timestamp. The other covers
 * refusals, server errors and bad requests, which all end in the ERROR state.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final AudioCacheTest local = new AudioCacheTest();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        local.setUp();
    }

    @After
    public void tearDown() {
        local.tearDown();
    }

    /**
     * The downloader matches a cancel against a download by the uri in the intent and by comparing
     * the intent's timestamp with the time that download started.
     */
    private static Intent cancel(String uri, long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    /**
     * Neither of the first two cancels stops the first download: one names the other uri, and the
     * other names the right uri with a time one millisecond before its start. Only a cancel whose
     * time is at or after the start of the running download stops it, and a cancel that names
     * nothing stops whatever is running.
     */
    @Test
    public void cancelStopsOnlyTheRunningDownloadAtItsTimeOrLater() throws Exception {
        AudioCacheService service = service();
        List<Intent> got = listen(FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_DOWNLOADED,
                FileDownloader.BROADCAST_ERROR);
        String first = base + "/slow1.mp3";
        String second = base + "/slow2.mp3";
        service.queueDownload(first);
        Intent download = next(FileDownloader.class);
        // The start time is read from the queued intent, so the cancels below can be placed just
        // before it (started - 1) or just after it (started + 1).
        long started = download.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        // the system's way: every start goes through onStartCommand; downloads run on the worker
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class, download).create();
        FileDownloader downloader = controller.get();
        // Start ids rise with each call, as the system would hand them out; whether the downloader
        // stopped itself depends on these ids.
        downloader.onStartCommand(download, 0, 1);
        // Waits up to ten seconds for requested, so the two cancels arrive while the first
        // download is still running.
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        downloader.onStartCommand(cancel(second, started + 1), 0, 2);
        downloader.onStartCommand(cancel(first, started - 1), 0, 3);
        release.release();

        service.queueDownload(second);
        Intent download2 = next(FileDownloader.class);
        downloader.onStartCommand(download2, 0, 4);
        assertTrue(requested.tryAcquire(10, TimeUnit.SECONDS));
        // Once the main looper is idle, exactly one broadcast is expected: DOWNLOADED for the
        // first uri, which shows that the mismatched cancels were ignored.
        idle();
        assertEquals(1, got.size());
        assertEquals(first, find(got, FileDownloader.BROADCAST_DOWNLOADED).getStringExtra(FileDownloader.EXTRA_FROM_URI));

        // A cancel stamped with the current time is at or after the second download's start, so it
        // applies.
        downloader.onStartCommand(cancel(second, System.currentTimeMillis()), 0, 5);
        idle();
        assertEquals(second, find(got, FileDownloader.BROADCAST_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(CacheItem.State.CANCELLED, service.getItem(second).state);
        // The downloader has already stopped itself, even though the worker running the second
        // download is still blocked.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        release.release();
        // the download stops at its next chunk and reports CANCELLED again
        for (int i = 0; i < 500 && got.size() < 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(FileDownloader.BROADCAST_CANCELLED, got.get(2).getAction());
        assertFalse(service.isCached(second));

        // a cancel with nothing in it stops whatever runs
        got.clear();
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 6);
        idle();
        assertEquals(FileDownloader.BROADCAST_CANCELLED, got.get(0).getAction());
        controller.destroy();
    }

    /**
     * Each kind of failure is tried in turn: a request refused for lack of a network, two bad
     * server answers, and an intent with no destination.
     */
    @Test
    public void refusalsAndErrorsEndInErrorState() throws Exception {
        AudioCacheService service = service();
        List<Intent> got = listen(AudioCacheService.BROADCAST_ERROR, FileDownloader.BROADCAST_ERROR);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes queueDownload return false, start no downloader and
        // post no foreground notification; the saved network info is put back afterwards for the
        // cases that follow.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.queueDownload(base + "/a.mp3"));
        assertNull(next(FileDownloader.class));
        assertNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The array holds pairs: answers[i] is the path to request and answers[i + 1] is text the
        // last error message must contain. For i = 0, the path /missing.mp3 must give a message
        // containing 404.
        String[] answers = { "/missing.mp3", "404", "/page.mp3", "text/html" };
        for (int i = 0; i < answers.length; i += 2) {
            String uri = base + answers[i];
            assertTrue(service.queueDownload(uri));
            run(next(FileDownloader.class));
            assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
            // A failed download leaves no partial file at the item's path.
            assertFalse(new File(service.getItemPath(uri)).exists());
            // The text is read from the EXTRA_FILE extra of the most recent broadcast, and the
            // list is cleared after each pair.
            String message = got.get(got.size() - 1).getStringExtra(AudioCacheService.EXTRA_FILE);
            assertTrue(message, message.contains(answers[i + 1]));
            got.clear();
        }

        // a request without a destination
        Intent bad = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/a.mp3");
        run(bad);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                find(got, FileDownloader.BROADCAST_ERROR).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }
}
