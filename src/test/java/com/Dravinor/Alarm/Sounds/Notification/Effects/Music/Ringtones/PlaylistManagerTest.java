/*
 * Runs Audio462154_PlaylistManager intents one at a time through IntentServiceController and turns
 * each outcome into a single string. The string is the stored status followed by the suffixes of
 * the local broadcasts, in order, for example "SAVED PLAYLIST_SAVED". The tests share the static
 * last playlist, which is reset before each test, and the playlist file in the app's files
 * directory. They cover the save and load round trip, the error and staleness statuses, expanding
 * from resource arrays, cancelling, the status checks, and the intents the sound screen starts
 * across its lifecycle. Resources are swapped through tracks so that other track files and types
 * can be supplied.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.Audio462154_PlaylistManager.getLastPlaylist;
import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.Audio462154_PlaylistManager.readStatus;
import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.Audio462154_PlaylistManager.setLastPlaylist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefixes are written out rather than read from the manager, so a change to any action,
     * broadcast or extra string makes these tests fail.
     */
    static final String P = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.";
    static final String ACTION = P + "Audio462154.PlaylistManager.action.";
    static final String BROADCAST = P + "Audio462154.PlaylistManager.broadcast.";
    static final String EXTRA = P + "PlaylistManager.extra.";
    static final String FILE = "Audio462154_playlist.json";
    /**
     * One asset file name and one remote URL; both are used as a files array.
     */
    static final String[] REMOTE = {"alarm_beep.wav", "https://example.com/a.mp3"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager saves to this file; saved and write read it back and rewrite it.
     */
    final File file = new File(app.getFilesDir(), FILE);
    final List<Intent> broadcasts = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        // screens of earlier tests stay registered in the support library's singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The last playlist is static and shared, so it is cleared here to keep earlier tests from
        // leaking into this one.
        setLastPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(BROADCAST + b);
        }
        // Broadcasts that carry the default category still match this filter, as do broadcasts
        // that carry no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(ACTION + action, null, app, Audio462154_PlaylistManager.class);
        // A null filename leaves the FILENAME extra out entirely, which the error tests rely on.
        return (filename == null) ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        return intent("EXPAND", FILE).putExtra(EXTRA + "FILES_RES_ID", R.array.Audio462154_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio462154_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio462154_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio462154_track_types);
    }

    /** Runs the intent through a manager as the system would; gives the status and the broadcasts. */
    private String run(Intent intent, Audio462154_PlaylistManager manager) {
        // handleIntent runs the manager's work on this thread, and the main looper is idled
        // afterwards so the local broadcasts it posted reach the receiver before the string is
        // built.
        broadcasts.clear();
        IntentServiceController.of(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder(readStatus(app).name());
        for (Intent b : broadcasts) {
            s.append(' ').append(b.getAction().substring(BROADCAST.length()));
        }
        return s.toString();
    }

    private String run(Intent intent) {
        return run(intent, new Audio462154_PlaylistManager());
    }

    private String extra(String name) {
        // Reads the extra from the first broadcast of the last run only.
        return broadcasts.get(0).getStringExtra(EXTRA + name);
    }

    /** The base resources with other track files and types; hook runs on each array read. */
    static Resources tracks(Resources base, Runnable hook, String[] files, String[] types) {
        // Every lookup other than these two arrays falls through to base. A files or types array
        // is swapped in only when it is non-null, and the hook, when given, runs before every
        // array read.
        Resources resources = new Resources(base.getClassLoader()) {
            @Override
            public String[] getStringArray(int id) {
                if (hook != null) hook.run();
                if ((files != null) && (id == R.array.Audio462154_track_files)) return files;
                return ((types != null) && (id == R.array.Audio462154_track_types)) ? types : super.getStringArray(id);
            }
        };
        // Sharing base's implementation makes strings, ids and every other array resolve exactly
        // as they do in base.
        resources.setImpl(base.getImpl());
        return resources;
    }

    /** The sound screen with a remote track in its list. */
    public static class RemoteScreen extends Audio462154 {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every call returns the same Resources; both tracks get the
            // type "file", which makes the list expandable.
            if (resources == null) resources = tracks(super.getResources(), null, REMOTE, new String[] {"file", "file"});
            return resources;
        }
    }

    private static Playlist sample() {
        // Every field that gets saved is set to a value other than its default, so the round trip
        // compares each one. The second description is null, and the track types are file and
        // stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-7", 2);
        expander.source = "https://example.com/app/list.json";
        expander.rootPath = "/app";
        Playlist p = expander.expand(REMOTE, new String[] {"A", "B"}, new String[] {"first", null},
                new String[] {"file", "stream"}).build();
        p.name = "Audio462154/playlist_0";
        p.ownerClassName = "owner";
        p.audioFolder = "sounds";
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
        // Setting index 1 before shuffle fills shuffleOrder starting from that track, so the order
        // is part of what the round trip has to preserve.
        p.setCurrentIndex(1);
        p.shuffle();
        p.items.get(0).album = "album";
        p.items.get(1).artist = "artist";
        return p;
    }

    /** Every field of a playlist and its items but the player state, which is not saved. */
    private static String fields(Object o) throws IllegalAccessException {
        StringBuilder s = new StringBuilder();
        // Walks the non-static declared fields and recurses into each item of items, so two
        // playlists give equal strings only when every field, and every field of every item,
        // prints the same.
        for (Field f : o.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("playerState")) continue;
            f.setAccessible(true);
            s.append(f.getName()).append('=');
            if (f.getName().equals("items")) {
                for (Object item : (List<?>) f.get(o)) s.append('{').append(fields(item)).append('}');
            } else {
                s.append(f.get(o)).append(';');
            }
        }
        return s.toString();
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private void write(Object content) throws Exception {
        Files.write(file.toPath(), content.toString().getBytes("UTF-8"));
    }

    /**
     * Loading also hands the loaded playlist to a running AudioService, which is why the service
     * ends up holding the very object that getLastPlaylist returns.
     */
    @Test
    public void saveWritesTheLastPlaylistWithItsTimeAndLoadGivesItBackEqualToTheService() throws Exception {
        Playlist saved = sample();
        setLastPlaylist(saved);
        long before = System.currentTimeMillis();
        assertEquals("SAVED PLAYLIST_SAVED", run(intent("SAVE", FILE)));
        assertEquals(FILE, extra("FILENAME"));
        // The saved timestamp must fall between the clock reads taken before and after the save.
        long time = saved().getLong("timestamp");
        assertTrue(before <= time && time <= System.currentTimeMillis());

        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        service.get().setPlaylist(saved);
        setLastPlaylist(null);
        assertEquals("FRESH PLAYLIST_LOADED", run(intent("LOAD", FILE)));
        assertEquals("id-7", extra("PLAYLIST_ID"));
        Playlist loaded = getLastPlaylist();
        // The loaded playlist is a new object, but its fields match the saved one.
        assertNotSame(saved, loaded);
        assertEquals(fields(saved), fields(loaded));
        assertSame(loaded, service.get().getPlaylist());
        service.destroy();
    }

    @Test
    public void saveAndLoadReportTheirErrors() throws Exception {
        // Saving with no last playlist and saving without a filename both give ERROR_SAVING.
        // Loading without a filename gives ERROR_LOADING with ERROR, while a missing file gives
        // NOT_FOUND with PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_SAVING ERROR", run(intent("SAVE", FILE)));
        setLastPlaylist(sample());
        assertEquals("ERROR_SAVING ERROR", run(intent("SAVE", null)));
        assertEquals("ERROR_LOADING ERROR", run(intent("LOAD", null)));
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
        assertEquals("NOT_FOUND", extra("STATUS"));

        run(intent("SAVE", FILE));
        // The timestamp is set 2 × 86400000 ms, two days, into the past. The bare intent carries
        // no MAX_AGE_MILLISECS extra and reports STALE, yet the intent from createLoadIntent loads
        // the same file as FRESH.
        write(saved().put("timestamp", System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
        assertEquals("FRESH PLAYLIST_LOADED", run(Audio462154_PlaylistManager.createLoadIntent(app, FILE)));
        // A timestamp one minute in the future counts as stale as well.
        write(saved().put("timestamp", System.currentTimeMillis() + 60000L));
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
        // An unknown enum name and truncated JSON both give ERROR_LOADING, but the broadcast sent
        // is PLAYLIST_NOT_LOADED rather than ERROR.
        write(saved().put("shuffleMode", "SIDEWAYS"));
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
        write("{\"name\": ");
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
    }

    @Test
    public void expandBuildsTheTracksOfTheArraysForTheLastPlaylistAndSavesAfter() {
        // Expanding with no last playlist gives ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING ERROR", run(expandIntent()));
        Playlist seed = new Playlist();
        seed.playlistId = "id-7";
        seed.typeAsInt = 2;
        seed.source = "https://example.com/app/list.json";
        seed.baseUrl = "https://example.com";
        seed.filesPath = "sounds/";
        setLastPlaylist(seed);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        service.get().setPlaylist(seed);
        assertEquals("EXPANDED PLAYLIST_EXPANDED", run(expandIntent()));
        assertEquals("id-7", extra("PLAYLIST_ID"));
        Playlist p = getLastPlaylist();
        assertEquals(3, p.size());
        // the running service takes the expanded list, not the one it was expanded from
        assertSame(p, service.get().getPlaylist());
        service.destroy();
        // The first uri is built from baseUrl, then a slash, then filesPath "sounds/", then the
        // file name from the array.
        assertEquals("https://example.com/sounds/alarm_beep.wav", p.getUri(0));
        assertEquals("Alarm Beep", p.getItem(0).title);
        assertEquals(seed.source, p.source);
        // No file is written unless SAVE_AFTER_EXPANDING is true; with it, the status ends as
        // SAVED and both broadcasts are sent.
        assertFalse(file.exists());

        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED",
                run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertTrue(file.exists());
    }

    @Test
    public void cancelStopsTheLoadOrExpandThatIsRunning() throws Exception {
        setLastPlaylist(sample());
        run(intent("SAVE", FILE));
        // The override sends CANCEL through onStartCommand while handleIntent is still inside the
        // load, so the cancel lands mid-run.
        assertEquals("CANCELLED_LOADING ERROR", run(intent("LOAD", FILE), new Audio462154_PlaylistManager() {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                onStartCommand(intent("CANCEL", null), 0, 2);
                return super.openFileInput(name);
            }
        }));
        assertEquals("CANCELLED_EXPANDING ERROR", run(expandIntent(), new Audio462154_PlaylistManager() {
            @Override
            public Resources getResources() {
                // The hook cancels on the first read of a resource array, so the expand is stopped
                // mid-run; the ERROR broadcast still carries the playlist id.
                return tracks(super.getResources(), () -> onStartCommand(intent("CANCEL", null), 0, 2), null, null);
            }
        }));
        assertEquals("id-7", extra("PLAYLIST_ID"));

        // the store and the expander that were cancelled give no result
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // A store already in the CANCELLED state loads nothing, and an expander cancelled before
        // expand gives null files.
        store.state = Playlist.PlaylistStore.State.CANCELLED;
        store.load(app, FILE);
        assertNull(store.playlist);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id-7", 2);
        expander.cancel();
        assertNull(expander.expand(REMOTE, null, null, null).files);
    }

    @Test
    public void statusIsKeptInPreferencesAndReadByTheChecks() {
        // Each entry reads STATUS:abc, where a, b and c are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding as 0 or 1. For example, EXPANDING:111 is true for all three checks,
        // and LOADING:010 is true only for the middle one.
        for (String expected : "UNKNOWN:000 LOADING:010 EXPANDING:111 SAVING:001 SAVED:000".split(" ")) {
            String status = expected.split(":")[0];
            app.getSharedPreferences(P + "Audio462154.PlaylistManager", 0).edit().putString("STATUS", status).commit();
            assertEquals(expected, readStatus(app) + ":" + (Audio462154_PlaylistManager.isExpanding(app) ? 1 : 0)
                    + (Audio462154_PlaylistManager.isLoadingOrExpanding(app) ? 1 : 0)
                    + (Audio462154_PlaylistManager.isSavingOrExpanding(app) ? 1 : 0));
        }
    }

    @Test
    public void onlyRemoteTracksThatAreNoLiveStreamsMakeAnExpandableList() {
        // The app's own arrays do not make an expandable list. With REMOTE, the list is expandable
        // when the remote track's type is "file" and not when it is "stream".
        assertFalse(Playlist.isExpandable(app));
        for (String type : new String[] {"file", "stream"}) {
            assertEquals(type.equals("file"), Playlist.isExpandable(new ContextWrapper(app) {
                @Override
                public Resources getResources() {
                    return tracks(super.getResources(), null, REMOTE, new String[] {"file", type});
                }
            }));
        }
    }

    private Intent nextManagerIntent() {
        Intent next;
        do {
            // Started services are drained in order, and any that are not the manager are skipped.
            next = shadowOf(app).getNextStartedService();
        } while (!next.getComponent().getClassName().equals(Audio462154_PlaylistManager.class.getName()));
        return next;
    }

    @Test
    public void expandableScreenLoadsOrExpandsShowsSavesAndRefreshes() {
        // Registered before the screen is built, so the screen's bind calls reach the real
        // services.
        BoundServices.create();
        ActivityController<RemoteScreen> controller = Robolectric.buildActivity(RemoteScreen.class).setup();
        RemoteScreen screen = controller.get();
        Intent load = nextManagerIntent();
        assertEquals(ACTION + "LOAD", load.getAction());
        // The screen's load allows a maximum age of 86400000 ms, one day.
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(load));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the expand that follows a failed
        // load is pending, and collapses once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(nextManagerIntent()));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        controller.pause().stop();
        // Stopping the screen starts a save; after a restart, the screen loads the saved file as
        // FRESH and then saves again.
        assertEquals("SAVED PLAYLIST_SAVED", run(nextManagerIntent()));
        controller.restart().resume();
        load = nextManagerIntent();
        assertEquals(86400000L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0));
        assertEquals("FRESH PLAYLIST_LOADED", run(load));
        assertEquals("SAVED PLAYLIST_SAVED", run(nextManagerIntent()));

        // Tapping refresh starts an expand with saving, and the action view shows again until that
        // expand is done.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_SAVED", run(nextManagerIntent()));
        assertFalse(refresh.isActionViewExpanded());
        controller.pause().stop().destroy();
    }
}
