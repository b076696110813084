/*
 * Checks the track info dialog for asset, file, URL and live stream rows, and provides the start,
 * choose and add helpers that other screen tests share. Choosing menu group 6 on a row shows a
 * progress dialog and starts an AsyncTask. Every AsyncTask goes to a paused executor, so info runs
 * it with runAll and then idles the main looper for the result to show the info dialog. Stream
 * info comes from a local HTTP server whose reply the test swaps between calls. Dialog views are
 * found by resource name, and text gives null for a hidden view.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * AsyncTasks wait here until runAll, which lets a test cancel or rotate while a task is still
     * pending.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<Audio462154> controller;
    private Audio462154 screen;

    /** The sound screen, bound to the app's services, without autoplay. */
    static ActivityController<Audio462154> start() {
        BoundServices.create();
        ActivityController<Audio462154> controller = Robolectric.buildActivity(Audio462154.class,
            new Intent().putExtra("fromNotification", true)).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Picks the row's context menu entry of that group; false if the menu has none. */
    static boolean choose(Audio462154 screen, int group, int position) {
        // A fresh menu is filled for the row at position and the first item of the group is
        // selected; the result of onContextItemSelected is returned, so true means the screen
        // handled it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateTrackContextMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return screen.onContextItemSelected(menu.getItem(i));
        }
        return false;
    }

    static void add(Audio462154 screen, String uri, String title, AudioItem.TrackType type) {
        // Appends to the playlist's items directly, so the new row takes the next position (3
        // after the three shipped sounds) and gets the description "About " plus its title.
        ReflectionHelpers.<Playlist>getField(screen, "playlist").items.add(new AudioItem(uri, title, "About " + title, type));
    }

    @Before
    public void setUp() {
        // Set before the screen starts so that any task it creates queues on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        controller = start();
        screen = controller.get();
    }

    /** Track info of the row: progress dialog, task, then the info dialog. */
    private Dialog info(int position) {
        assertTrue(choose(screen, 6, position));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The task runs only here; the idle then delivers its result on the main thread.
        executor.runAll();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        // Robolectric's showDialog prepares a dialog only when it creates it: drop it for the next
        screen.removeDialog(2);
        return dialog;
    }

    private View view(Dialog dialog, String name) {
        // Ids are looked up by name at run time, so a renamed id surfaces only when a test runs.
        return dialog.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    /** The text of a shown TextView, null if it is hidden. */
    private String text(Dialog dialog, String name) {
        View view = view(dialog, name);
        return (view.getVisibility() == View.VISIBLE) ? String.valueOf(((TextView) view).getText()) : null;
    }

    @Test
    public void assetTrackInfoShowsTitlesAndDescriptionAndHidesEmptySections() {
        Dialog dialog = info(0);   // no embedded title
        assertEquals("Alarm Beep", text(dialog, "title_text"));
        assertEquals("A short alarm beep", text(dialog, "description_text"));
        // A section with no data is hidden as a whole: heading, line and text are all GONE.
        for (String section : new String[]{"artist", "album", "year", "shoutcast"}) {
            for (String part : new String[]{"_heading", "_line", "_text"}) {
                assertEquals(View.GONE, view(dialog, section + part).getVisibility());
            }
        }
        // Every asset descriptor maps to the key "asset", so the embedded title is found for
        // whichever asset is read next.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Embedded Chime");
        // An embedded title follows the row's own title after a blank line.
        assertEquals("Notification Chime\n\nEmbedded Chime", text(info(1), "title_text"));
        add(screen, "missing.wav", "Missing", AudioItem.TrackType.FILE);   // can't be opened
        // The row's own description still shows when the file cannot be opened.
        assertEquals("About Missing", text(info(3), "description_text"));
    }

    @Test
    public void fileTrackInfoReadsEmbeddedTitleOfPathOrUrl() {
        // The shadow retriever is keyed by the path or URL exactly as the row holds it, so both
        // file forms read their tags.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tone.mp3", METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:1/tone.mp3", METADATA_KEY_TITLE, "Web Tagged");
        add(screen, "/sdcard/tone.mp3", "Tone", AudioItem.TrackType.FILE);
        add(screen, "http://127.0.0.1:1/tone.mp3", "Web", AudioItem.TrackType.FILE);
        assertEquals("Tone\n\nTagged", text(info(3), "title_text"));
        assertEquals("Web\n\nWeb Tagged", text(info(4), "title_text"));
    }

    @Test
    public void streamTrackInfoShowsServerStatusOrItemAlone() throws Exception {
        // A one-element array lets the handler read a reply that the test replaces later. Traced
        // through the assertions below: 5 listeners, 9 peak, 100 max, 4 unique and 128 kbps, with
        // the second field, 1, shown as online; everything after the sixth comma is the song, so
        // "Song, A" keeps its comma.
        String[] answer = {"<html><body>5,1,9,100,4,128,Song, A</body></html>"};
        // Port 0 picks a free port, and the row's URL uses the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes("UTF-8");
            // Only /7.html answers 200; other paths get 404 with the same body, so the status must
            // be read from that path.
            exchange.sendResponseHeaders("/7.html".equals(exchange.getRequestURI().getPath()) ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            add(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Radio", AudioItem.TrackType.LIVE_STREAM);
            Dialog dialog = info(3);
            assertEquals("Radio\n\nSong, A", text(dialog, "title_text"));
            assertEquals("Stream is online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                text(dialog, "shoutcast_text"));
            answer[0] = "ICY 200 OK";   // not a status line
            dialog = info(3);
            assertEquals("Radio", text(dialog, "title_text"));
            assertNull(text(dialog, "shoutcast_text"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped nothing answers, so only the row's own title and description
        // show.
        Dialog dialog = info(3);   // no answer
        assertEquals("Radio", text(dialog, "title_text"));
        assertNull(text(dialog, "shoutcast_text"));
        assertEquals("About Radio", text(dialog, "description_text"));
    }

    @Test
    public void cancellingProgressCancelsTaskAndRotationKeepsDialogContentAndScroll() {
        assertTrue(choose(screen, 6, 0));
        // Kept before cancelling so the task can still be checked after its dialog is gone.
        TrackInfoTask task = screen.trackInfoTask;
        // The cancel comes while the task is still queued on the paused executor.
        ShadowDialog.getLatestDialog().cancel();
        executor.runAll();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);   // no info dialog followed

        // A description 200 lines long lets the scroll view be moved to 300.
        String description = new String(new char[200]).replace("\0", "line\n");
        ReflectionHelpers.<Playlist>getField(screen, "playlist").items.get(1).description = description;
        choose(screen, 6, 1);
        executor.runAll();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).setScrollY(300);
        // recreate saves and restores the activity; the dialog's text and scroll position must
        // come back from that saved state.
        controller.recreate();
        // Robolectric keeps dialogs outside the activity's saved state: the system's re-show is done here
        controller.get().showDialog(2);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Notification Chime", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(300, dialog.findViewById(R.id.scrollview).getScrollY());

        // rotated while getting an asset's info, as the playlist manager loads the list anew
        screen = controller.get();
        // As in info, dialog 2 is dropped so that it is prepared anew.
        screen.removeDialog(2);
        assertTrue(choose(screen, 6, 0));
        // The status is written straight into the playlist manager's preferences before recreate,
        // so the new screen loads its list while the task is still pending.
        screen.getSharedPreferences(PlaylistManagerTest.P + "Audio462154.PlaylistManager", 0).edit()
            .putString("STATUS", "LOADING").commit();
        controller.recreate();
        // Dialog 3 is re-shown by hand as at the first rotation; the task runs only afterwards,
        // and its result must reach the new activity with the asset's title.
        controller.get().showDialog(3);
        executor.runAll();
        ShadowLooper.idleMainLooper();
        assertEquals("Alarm Beep", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
