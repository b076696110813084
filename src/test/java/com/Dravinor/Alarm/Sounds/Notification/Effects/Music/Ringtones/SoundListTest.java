/*
 * Checks the sound list screen end to end: rows built from the shipped title and description
 * arrays, a row click that starts playback, the shuffle and repeat toggles with their saved
 * preferences, sharing, and jumping to the current track. Each test starts a fresh screen with
 * start, which creates the bound services first and then idles so the list is laid out. Helpers
 * read the private playlist through reflection and take rows straight from the RecyclerView by
 * child index, which equals adapter position only while every row is on screen from the top.
 * Shares are read back from the next started activity, which must be a plain-text ACTION_SEND.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SoundListTest {

    // a fresh screen bound to the app's services; "fromNotification" leaves out the autoplay of track 0
    private static Audio462154 start() {
        // Runs before the activity is built; the first test later drives
        // BoundServices.audioService directly.
        BoundServices.create();
        Intent intent = new Intent().putExtra("fromNotification", true);
        Audio462154 activity = Robolectric.buildActivity(Audio462154.class, intent).setup().get();
        // 100 ms of idle time lets posted layout and binding callbacks run, so rows exist when the
        // tests read them.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return activity;
    }

    private static Playlist playlistOf(Audio462154 activity) {
        // The field is private, so reflection reads it; renaming it breaks these tests only at run
        // time.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static View row(Audio462154 activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String rowText(Audio462154 activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    private static String sharedText(Audio462154 activity) {
        // Consumes the next started activity, so call it once per share; an earlier unread start
        // would be taken instead.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheShippedSoundsAndARowClickPlaysIt() throws Exception {
        Audio462154 activity = start();
        String[] titles = activity.getResources().getStringArray(R.array.Audio462154_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio462154_track_descriptions);
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        Playlist playlist = playlistOf(activity);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], rowText(activity, i, R.id.track_row_title));
            assertEquals(descriptions[i], rowText(activity, i, R.id.track_row_description));
            // Opening each asset proves that folder plus uri names a real file; a wrong name
            // throws and fails the test.
            activity.getAssets().open(playlist.audioFolder + "/" + playlist.getItem(i).uri).close();
        }
        assertEquals("sounds", playlist.audioFolder);

        row(activity, 1).performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent play = null;
        // Drains every started service and keeps the last one that carries TRACK_INDEX.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; ) {
            if (started.hasExtra("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX")) play = started;
        }
        assertEquals(1, play.getIntExtra("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", -1));
        assertEquals(1, playlist.getCurrentIndex());
        // the service plays it and says so; the current track's row then stands out
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd("sounds/" + playlist.getItem(1).uri);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The test hands the play intent to the service itself; until then no row is marked as
        // current.
        BoundServices.audioService.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The playing row is activated and shows its indicator, while the others keep theirs
        // INVISIBLE rather than GONE, so the space stays reserved.
        assertTrue(row(activity, 1).isActivated());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.track_row_indicator).getVisibility());
        assertFalse(row(activity, 0).isActivated());
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.track_row_indicator).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndComeBackOnTheNextStart() {
        Audio462154 activity = start();
        Playlist playlist = playlistOf(activity);
        // Modes are saved in this preferences file under REPEAT_MODE and PLAYLIST_MODE as enum
        // names, which the next start reads back.
        SharedPreferences prefs = activity.getSharedPreferences(
                "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // From OFF, repeat clicks cycle through ONE_TRACK, ALL_TRACKS and then OFF again, each
        // with its own toast; the arrays follow that order.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], playlist.repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        // The menu item sets a mode directly instead of cycling.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // Turning shuffle on builds an order that covers all three tracks.
        assertEquals(3, playlist.shuffleOrder.size());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        // Shuffle off is saved as SEQUENTIAL, a name other than the enum value SHUFFLE used when
        // on.
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

        // the next start builds its list with the saved modes
        Playlist next = playlistOf(start());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, next.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, next.repeatMode);
        assertEquals(3, next.shuffleOrder.size());
    }

    @Test
    public void shareSendsTheCurrentTrackElseTheScreenFromMenuAndRowMenu() {
        Audio462154 activity = start();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no current track, the share text is listening_to filled with the screen's title.
        assertEquals(activity.getString(R.string.listening_to, ActivityTitles.getTitle(activity, activity.activityIndex)),
                sharedText(activity));
        // Once track 0 is current, the text names that track instead.
        playlistOf(activity).setCurrentIndex(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Alarm Beep", sharedText(activity));

        // a long press opens the row's menu; its Share sends that row's track
        assertTrue(row(activity, 2).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Share is the last entry of the row menu, hence count minus one; the label check guards
        // that position.
        int share = items.getAdapter().getCount() - 1;
        assertEquals(activity.getString(R.string.audio_context_menu_share), items.getAdapter().getItem(share).toString());
        shadowOf(menu).clickOnItem(share);
        // The long-pressed row's own track is shared, not the current track 0.
        assertEquals("Listening to Ringtone Melody", sharedText(activity));
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoViewElseShowsItsToast() {
        Audio462154 activity = start();
        // No track has played yet, so the item only shows its toast.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // the third row plays; the list, one row high, shows the first row until the menu item
        row(activity, 2).performClick();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        // The list is made one row high, so only position 0 fits: the last visible position is 0
        // before the jump and 2 after it.
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(activity, 0).getHeight()));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, layout.findLastVisibleItemPosition());
        // Toasts are reset so the final count of 0 proves the jump showed none.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(2, layout.findLastVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
