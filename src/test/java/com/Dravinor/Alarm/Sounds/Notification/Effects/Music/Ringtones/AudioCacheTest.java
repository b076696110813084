/*
 * Exercises the audio cache end to end under Robolectric: downloads from a local HTTP server,
 * deletion, saving and loading cache files, recording a download into a cache file that is no
 * longer current, the bounded cache map, and the sound screen's use of the shared cache. setUp
 * clears the static broadcast manager and cache registry, runs AsyncTask work inline and starts a
 * new server on a free port, so each test begins with no registered caches. Worker services never
 * run by themselves: tests take their start intents with next, execute them on the test thread
 * with run, then idle the main looper so the local broadcasts they queued are delivered. The two
 * semaphores are static and shared between the server's handler thread and the test thread.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body served for every path except /missing; setUp refills it from a fixed seed, so its 3000
     * bytes match across tests and can be compared byte for byte with a saved file.
     */
    static final byte[] AUDIO = new byte[3000];
    // "/slow..." answers the first 100 bytes, releases requested, then waits for release.
    static final Semaphore requested = new Semaphore(0);
    static final Semaphore release = new Semaphore(0);
    static HttpServer server;
    /**
     * Built from the port the OS picks in setUp, so URIs must be formed after setUp has run.
     */
    static String base;
    final Context app = RuntimeEnvironment.getApplication();

    /** A fresh broadcast manager and cache registry, background tasks run at once, a local server. */
    @Before
    public void setUp() throws Exception {
        // Both fields are static singletons; setting them to null drops receivers and registered
        // caches left by an earlier test, or by the run before the restart simulated in
        // saveAndLoadRoundTripEveryItem.
        for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheRegistry") }) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // Runs each AsyncTask's background work on the calling thread inside the call that starts
        // it; tests still idle the main looper before checking the results those tasks report.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new Random(7).nextBytes(AUDIO);
        // Leftover permits are drained so a permit released earlier can't let the next slow
        // request skip its pause.
        requested.drainPermits();
        release.drainPermits();
        // Port 0 lets the OS choose a free port; a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body, which is how failing downloads are
                // produced.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full 3000-byte length is declared before any bytes are written, even for
                // slow paths that deliver only part at first.
                exchange.sendResponseHeaders(200, AUDIO.length);
                OutputStream out = exchange.getResponseBody();
                // For /slow, 100 bytes are flushed first and the remaining 3000 - 100 = 2900 are
                // written only after release is granted.
                int first = path.startsWith("/slow") ? 100 : AUDIO.length;
                out.write(AUDIO, 0, first);
                out.flush();
                if (first < AUDIO.length) {
                    requested.release();
                    release.acquireUninterruptibly();
                    out.write(AUDIO, first, AUDIO.length - first);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees any handler still blocked on release; without it the stopped server could leave a
        // thread waiting on acquireUninterruptibly forever.
        release.release(10);
        server.stop(0);
    }

    static AudioCacheService service() {
        // Only onCreate runs here; onStartCommand is never called, so tests drive the service
        // through its methods or call onStartCommand themselves.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    static void idle() {
        // Runs everything posted to the main looper, which is where local broadcasts reach their
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The returned list fills only as the looper is idled. An intent matches only if every
     * category it carries is in the filter, so adding CATEGORY_DEFAULT admits broadcasts sent with
     * that category.
     */
    static List<Intent> listen(String... actions) {
        final List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /**
     * Returns the first intent with that action, or null; callers use the result directly, so a
     * broadcast that never came fails the test with a NullPointerException.
     */
    static Intent find(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The next started service of that class; others started before it are passed over. */
    static Intent next(Class<?> type) {
        Intent intent;
        // Each call consumes the shadow's queue of started services, so intents of other classes
        // passed over here are lost to later calls; null means the queue ran out.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Handles the intent as the service's worker would, then delivers the broadcasts. */
    static void run(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // The raw cast is needed because the class is known only at run time; onHandleIntent then
        // runs on the test thread, not a worker thread.
        Object service = Robolectric.buildIntentService((Class) type, intent).create().get();
        // getDeclaredMethod finds onHandleIntent only if the class itself declares it, not if it
        // is inherited.
        Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        idle();
    }

    /**
     * Follows one URI from request to disk: it is only QUEUED until the FileDownloader intent is
     * run, which then yields one progress update, the file, a DOWNLOADED broadcast, the autoplay
     * broadcast, a stopped foreground and a saver for job1.dat; a second request is answered from
     * cache and an overwrite fetches again.
     */
    @Test
    public void downloadNotifiesBroadcastsAutoplaysAndSavesThenFindsItInCache() throws Exception {
        AudioCacheService service = service();
        service.selectCache("job1.dat", false);
        List<Intent> got = listen(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE);
        final List<String> progress = new ArrayList<>();
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification at the moment each progress broadcast arrives; the 3000 bytes
        // come in one write, so the only update recorded is "a.mp3 3000/3000".
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Bundle shown = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
                progress.add(shown.getCharSequence(Notification.EXTRA_TEXT) + " " + shown.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + shown.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, new IntentFilter(FileDownloader.BROADCAST_PROGRESS) {{ addCategory(Intent.CATEGORY_DEFAULT); }});
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = base + "/a.mp3";

        assertTrue(service.download(uri, false, true, autoplay));
        assertEquals(CacheItem.State.QUEUED, service.getItem(uri).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run(next(FileDownloader.class));
        assertEquals("[a.mp3 3000/3000]", progress.toString());
        CacheItem item = service.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        String path = find(got, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(service.getCacheFilePath("a.mp3"), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // get(0) relies on the autoplay intent being the first app-wide broadcast; local
        // broadcasts go through LocalBroadcastManager and are not in this list.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("job1.dat", next(AudioCacheSaver.class).getStringExtra(EXTRA_FILENAME));

        // already there: broadcast, nothing downloaded
        assertTrue(service.queueDownload(uri));
        idle();
        assertEquals(path, find(got, BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // No downloader intent is started when the item is already cached.
        assertNull(next(FileDownloader.class));

        // asked to overwrite: downloaded again over the file
        Files.write(new File(path).toPath(), new byte[1]);
        assertTrue(service.download(uri, true, false, null));
        run(next(FileDownloader.class));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * Deletion finishes asynchronously: the file goes, the item returns to READY with downloaded
     * false and DELETED carries its path; a non-empty folder at the cache path can't be removed,
     * so ERROR names the folder and the item stays cached; a delete whose result comes after
     * onDestroy still removes the file and broadcasts.
     */
    @Test
    public void deleteResetsTheItemOrReportsTheFailure() throws Exception {
        AudioCacheService service = service();
        List<Intent> got = listen(BROADCAST_DELETED, BROADCAST_ERROR);
        File file = new File(service.getCacheFilePath("d.mp3"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        // The file name and merged flag mark d as cached without any download.
        service.cache.setFilename("d", "d.mp3");
        service.setItemMerged("d", true);
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, "d"), 0, 1);
        idle();
        assertFalse(file.exists());
        assertFalse(service.getItem("d").downloaded);
        assertEquals(CacheItem.State.READY, service.getItem("d").state);
        assertEquals(file.getAbsolutePath(), find(got, BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));

        // a folder that is not empty can't be deleted
        File folder = new File(service.getCacheFilePath("e.mp3"));
        // The child folder makes e.mp3 a non-empty directory.
        new File(folder, "inside").mkdirs();
        service.cache.setFilename("e", "e.mp3");
        service.setItemMerged("e", true);
        assertTrue(service.deleteItem("e"));
        idle();
        assertTrue(service.isCached("e"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getAbsolutePath()),
                find(got, BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        // the service is gone before the delete's result comes back
        Files.write(file.toPath(), AUDIO);
        service.setItemMerged("d", true);
        assertTrue(service.deleteItem("d"));
        // onDestroy runs before the looper is idled, so the delete's result reaches an already
        // destroyed service; clearing got ensures the DELETED found next comes from this delete.
        service.onDestroy();
        got.clear();
        idle();
        assertFalse(file.exists());
        assertEquals(file.getAbsolutePath(), find(got, BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
    }

    /**
     * A loader for a cache file not yet written reports ERROR; two items with different fields are
     * then saved, static state is reset as after a restart, and loading job6.dat brings every
     * field back, with k2 keeping the defaults for what it never set.
     */
    @Test
    public void saveAndLoadRoundTripEveryItem() throws Exception {
        AudioCacheService service = service();
        List<Intent> got = listen(BROADCAST_SAVED, BROADCAST_ERROR);
        service.selectCache("job6.dat", false);
        // The loader intent exists because selecting job6.dat started one.
        run(next(AudioCacheLoader.class));
        assertEquals("", find(got, BROADCAST_ERROR).getStringExtra(EXTRA_FILE));

        service.setItemValue("k1", 1234, CacheItem.State.PAUSED);
        service.setItemMerged("k1", true);
        service.cache.setFilename("k1", "k1.mp3");
        service.setItemState("k2", CacheItem.State.QUEUED);
        service.onStartCommand(new Intent(ACTION_SAVE_CACHE), 0, 1);
        run(next(AudioCacheSaver.class));
        assertEquals("job6.dat", find(got, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Server, registry and broadcast manager are all rebuilt; only the saved job6.dat carries
        // the items over.
        tearDown();
        setUp(); // as after a restart: nothing registered
        AudioCacheService fresh = service();
        fresh.onStartCommand(new Intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "job6.dat"), 0, 1);
        run(next(AudioCacheLoader.class));
        // Items are read from the current cache, so job6.dat is selected after its loader has run.
        fresh.selectCache("job6.dat", true);
        CacheItem k1 = fresh.getItem("k1");
        CacheItem k2 = fresh.getItem("k2");
        assertTrue(k1.downloaded);
        assertEquals(CacheItem.State.PAUSED, k1.state);
        assertEquals("k1.mp3", k1.filename);
        assertEquals(1234, k1.value);
        assertFalse(k2.downloaded);
        assertEquals(CacheItem.State.QUEUED, k2.state);
        assertEquals("", k2.filename);
        assertEquals(0, k2.value);
    }

    /**
     * Downloads queued while old.dat is current keep going after the screen saves and closes it
     * and selects new.dat. Once its saver runs old.dat is unregistered, so the finished download
     * goes to an AudioCacheUpdater that writes it into old.dat on disk and broadcasts its own
     * SAVED with key and path; new.dat never gains the key.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        AudioCacheService service = service();
        List<Intent> got = listen(AudioCacheUpdater.BROADCAST_SAVED, BROADCAST_DOWNLOADED);
        service.selectCache("old.dat", false);
        String uri = base + "/u.mp3";
        String failing = base + "/missing.mp3";
        service.queueDownload(uri);
        service.queueDownload(failing);
        // the screen's switch to another file while the downloads run
        service.saveCache("old.dat");
        service.closeCache("old.dat");
        service.selectCache("new.dat", false);
        // Both downloader intents are taken before the saver, because next(AudioCacheSaver.class)
        // would pass over them and lose them.
        Intent download = next(FileDownloader.class);
        Intent failed = next(FileDownloader.class);
        run(next(AudioCacheSaver.class));
        assertNull(AudioCacheService.getRegisteredCache("old.dat"));
        run(download);
        run(next(AudioCacheUpdater.class));

        Intent saved = find(got, AudioCacheUpdater.BROADCAST_SAVED);
        assertEquals(uri, saved.getStringExtra(EXTRA_KEY));
        assertEquals(service.getCacheFilePath("u.mp3"), saved.getStringExtra(EXTRA_PATH));
        assertNotNull(find(got, BROADCAST_DOWNLOADED));
        assertFalse(service.hasItem(uri));
        // A map of capacity 10 with no delete callback receives what old.dat holds on disk.
        AudioCacheMap old = new AudioCacheMap(10, null);
        assertTrue(AudioCacheSaver.readCache(app, "old.dat", old));
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, old.getState(uri));
        assertEquals(service.getCacheFilePath("u.mp3"), old.getPath(uri));

        // the failed one ends too, though the current file lacks its key
        run(failed);
        assertFalse(service.isPending(failing));
        // Both downloads have now ended, so the foreground notification is stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * With a maximum of two, adding c drops a and adding d drops b, oldest first; the callback
     * tells whether each dropped item's file was deleted: true for a's regular file, false for b,
     * which is a non-empty folder.
     */
    @Test
    public void cacheKeepsItsMaximumAndDeletesTheFilesOfDroppedItems() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap cache = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File a = new File(cache.getDirectory(), "a.mp3");
        File b = new File(cache.getDirectory(), "b.mp3");
        new File(b, "inside").mkdirs();
        Files.write(a.toPath(), AUDIO);
        cache.setFilename("a", "a.mp3");
        cache.setFilename("b", "b.mp3");
        cache.setState("c", CacheItem.State.READY);
        assertFalse(cache.hasItem("a"));
        assertFalse(a.exists());
        cache.setValue("d", 5);
        assertFalse(cache.hasItem("b"));
        assertTrue(cache.hasItem("c") && cache.hasItem("d"));
        assertEquals("[a true, b false]", deleted.toString());
    }
    /**
     * The shared audio_cache.dat registered before the screen starts becomes current on resume:
     * gone, which has no file, is no longer cached, and kept stays cached with PLAYING turned into
     * STOPPED. The screen's own Audio462154_cache.dat is merged once through a loader marked to
     * merge and delete, then removed and recorded as not found, so a second start starts no
     * loader.
     */
    @Test
    public void screenBindsTheSharedCacheMergesItsOwnOnceAndSyncsFlags() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BoundServices.create();
        AudioCacheService service = BoundServices.cacheService;
        ActivityController<Audio462154> controller = Robolectric.buildActivity(Audio462154.class,
                new Intent().putExtra("fromNotification", true)).create();
        // The screen's playlist field is private, so it is read by reflection.
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        String gone = playlist.getItem(0).uri;
        String kept = playlist.getItem(1).uri;
        new File(service.getDirectory()).mkdirs();
        // Only kept.mp3 gets a file; gone.mp3 does not exist on disk.
        Files.write(new File(service.getCacheFilePath("kept.mp3")).toPath(), AUDIO);
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setFilename(gone, "gone.mp3");
        shared.setCached(gone, true);
        shared.setFilename(kept, "kept.mp3");
        shared.setCached(kept, true);
        shared.setState(kept, CacheItem.State.PLAYING);
        AudioCacheService.registerCache("audio_cache.dat", shared);
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setValue("own", 42);
        // Written under the name the screen later merges and deletes.
        AudioCacheSaver.writeCache(app, "Audio462154_cache.dat", own);
        List<Intent> got = listen(BROADCAST_LOADED);

        controller.start().resume();
        idle();
        assertEquals("audio_cache.dat", service.currentFilename);
        assertFalse(service.isCached(gone));
        assertTrue(service.isCached(kept));
        assertEquals(CacheItem.State.STOPPED, service.getItem(kept).state);
        Intent merge = next(AudioCacheLoader.class);
        assertTrue(merge.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        run(merge);
        assertEquals("Audio462154_cache.dat", find(got, BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(42, service.getItem("own").value);
        assertTrue(service.isCached(kept));
        assertFalse(app.getFileStreamPath("Audio462154_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio462154_cache.dat"));

        controller.stop();
        // Stopping the screen unbinds its cacheServiceConnection, which the shadow lists among
        // unbound connections.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(controller.get(), "cacheServiceConnection")));
        controller.start();
        idle();
        assertNull(next(AudioCacheLoader.class));
        assertTrue(service.hasItem("own"));
    }

    /**
     * The context menu acts on the track at row 2: one menu group resets its stored play position
     * from 5000 to 0, the other deletes its cached file through the service, which broadcasts
     * DELETED with the track's URI.
     */
    @Test
    public void screenMenuResetsThePlayPositionAndDeletesThroughTheService() throws Exception {
        BoundServices.create();
        AudioCacheService service = BoundServices.cacheService;
        Audio462154 screen = Robolectric.buildActivity(Audio462154.class,
                new Intent().putExtra("fromNotification", true)).setup().get();
        idle();
        String uri = ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getUri(2);
        service.setItemValue(uri, 5000);
        screen.onContextItemSelected(menuItem(18, 2));
        assertEquals(0, service.getItem(uri).value);

        service.cache.setFilename(uri, "melody.wav");
        File file = new File(service.getCacheFilePath("melody.wav"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        service.setItemMerged(uri, true);
        List<Intent> got = listen(BROADCAST_DELETED);
        screen.onContextItemSelected(menuItem(19, 2));
        idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(uri, find(got, BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    }

    /**
     * The item id is set to the row position and the group id as given; no other menu state is
     * filled in.
     */
    private static RoboMenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }
}
