/*
 * Drives AudioService under Robolectric, either directly through onStartCommand or through the
 * Audio462154 screen bound to it. setUp registers durations for the shipped sound assets with
 * ShadowMediaPlayer and records every local broadcast the service sends. Screen tests pass the
 * screen's start-service intents to the bound service with deliver, service tests use send, and
 * both then idle the main looper. Time moves only when the looper is idled, so play positions,
 * blinking and track ends are checked by advancing its clock.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action, broadcast and extra name built in this file.
     */
    static final String P = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones";
    /**
     * Filled on the main looper as broadcasts are delivered, so it is complete only after idling.
     */
    final List<Intent> sent = new ArrayList<>();

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Track i of the shipped sounds lasts base + i seconds. */
    static void addMedia(int base) throws Exception {
        // Keys a data source by the asset's offset, so the same asset opened by the service gives
        // the same key and finds the duration registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String[] files = app().getResources().getStringArray(R.array.Audio462154_track_files);
        for (int i = 0; i < files.length; i++) {
            AssetFileDescriptor fd = app().getAssets().openFd(Playlist.SOUNDS_FOLDER + "/" + files[i]);
            // Duration base + i * 1000 ms with no preparation delay: addMedia(65000) gives 65000,
            // 66000 and 67000 ms for tracks 0, 1 and 2.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                    fd.getLength()), new ShadowMediaPlayer.MediaInfo(base + i * 1000, 0));
            fd.close();
        }
    }

    /** Tracks of 65, 66 and 67 s; the service's broadcasts are recorded in sent. */
    @Before
    public void setUp() throws Exception {
        addMedia(65000);
        // PAUSED has the ".audio.broadcast." prefix; the other actions use ".broadcast.".
        IntentFilter filter = new IntentFilter(P + ".audio.broadcast.PAUSED");
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + ".broadcast." + b);
        }
        // Every broadcast recorded is later checked to carry this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    /**
     * Builds a playlist from the same string arrays the screen uses; the name is what sets an
     * expansion of another list apart in runningServiceTakesSameLoadedOrExpandedPlaylist.
     */
    static Playlist sounds(String name) {
        Resources r = app().getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app());
        expander.name = name;
        expander.setTracks(r.getStringArray(R.array.Audio462154_track_files), r.getStringArray(R.array.Audio462154_track_titles),
                r.getStringArray(R.array.Audio462154_track_descriptions), r.getStringArray(R.array.Audio462154_track_types));
        return expander.build();
    }

    static void send(AudioService service, String action, int index) {
        Intent intent = new Intent(action, null, app(), service.getClass());
        // A negative index sends no TRACK_INDEX extra.
        if (index >= 0) intent.putExtra(P + ".extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    static void idle(long ms) {
        // Advances the looper clock by ms, running any position updates and track ends that fall
        // due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : sent) {
            // Matches by suffix, so both prefixes are found; an intent without the extra adds
            // null.
            if (i.getAction().endsWith(action)) values.add(i.getStringExtra(P + ".extra." + extra));
        }
        return values;
    }

    // the sound screen, bound to the real AudioService; the intents it starts reach that service
    private Audio462154 screen;

    private Audio462154 startScreen() {
        BoundServices.create();
        screen = Robolectric.buildActivity(Audio462154.class, new Intent().putExtra("fromNotification", true)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Only actions containing ".audio.action." reach the audio service; other started
            // intents are taken off the queue and dropped.
            if (intent.getAction() != null && intent.getAction().contains(".audio.action.")) {
                BoundServices.audioService.onStartCommand(intent, 0, 1);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt counts laid-out children, which equals the row index only while the list is
        // at its top.
        list.getChildAt(row).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Row 1 is the 66 s track, so the seekbar max is 66000 and the total reads 1:06 (66 s = 1 min
     * 6 s); each 1000 ms of looper time moves the current time on by one second.
     */
    @Test
    public void tappingRowPlaysItThroughService() {
        startScreen();
        tapRow(1);
        AudioService service = BoundServices.audioService;
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Notification Chime", text(R.id.track_title));
        assertEquals(66000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:06", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        idle(1000);
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * After pausing at 2 s, the current time blinks between VISIBLE and INVISIBLE over four 500 ms
     * steps while the position holds, and play shows it again. Next and prev move between rows 0
     * and 1, a seekbar change from the user seeks to 30000 ms shown as 0:30, and stop from the
     * menu resets the display to 0:00.
     */
    @Test
    public void pausePlayStopPrevNextAndSeekFromScreen() {
        startScreen();
        AudioService service = BoundServices.audioService;
        tapRow(0);
        idle(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            idle(500);
            seen.add(time.getVisibility());
        }
        assertTrue(seen.contains(View.VISIBLE) && seen.contains(View.INVISIBLE));
        assertEquals(pausedAt, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(1000);
        assertTrue(service.getPosition() >= pausedAt + 1000);

        click(R.id.next);
        assertEquals("Notification Chime", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Alarm Beep", service.getCurrentItem().title);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatModeAndAutoAdvance() throws Exception {
        // Re-registers the three assets at 5000, 6000 and 7000 ms, replacing the durations setUp
        // registered.
        addMedia(5000);
        startScreen();
        AudioService service = BoundServices.audioService;
        // a tapped row turns auto-advance off: the sound plays once
        tapRow(0);
        idle(5000);
        assertTrue(service.isStopped());
        assertEquals("Alarm Beep", service.getCurrentItem().title);
        // Play turns it on again: OFF goes on to the end of the list and stops there
        tapRow(1);
        click(R.id.play);
        // Row 1 ends after 6000 ms and play goes on to row 2; its 7000 ms then run out and with
        // OFF it stops on index 2.
        idle(6000);
        assertEquals("Ringtone Melody", service.getCurrentItem().title);
        idle(7000);
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // ALL_TRACKS wraps (OFF -> ONE_TRACK -> ALL_TRACKS)
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        click(R.id.play);
        // Row 2 ends after 7000 ms and play wraps to row 0.
        idle(7000);
        assertTrue(service.isPlaying());
        assertEquals("Alarm Beep", service.getCurrentItem().title);
        // ONE_TRACK plays the tapped sound again
        click(R.id.indicator_repeat);
        // Two more clicks go ALL_TRACKS to OFF to ONE_TRACK, as the mode cycles through three
        // values.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(1);
        idle(6000);
        assertTrue(service.isPlaying());
        assertEquals("Notification Chime", service.getCurrentItem().title);
        // After 6000 ms the 6 s track has started over, so the position is below 1000.
        assertTrue(service.getPosition() < 1000);
    }

    /**
     * Playing track 1 directly: the foreground notification takes its title, state goes Preparing
     * then Playing, and every broadcast carries CATEGORY_DEFAULT. Focus is held while playing;
     * after a seek, position broadcasts start at 20000; a pause by the user during a loss is kept
     * on the next gain; stop gives up focus, stops foreground and stops the service itself.
     */
    @Test
    public void serviceNotifiesHoldsFocusAndBroadcasts() {
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(sounds("Sounds"));
        send(service, P + ".audio.action.PLAY", 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(service.getForegroundId(), shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Notification Chime", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        assertEquals(List.of("Preparing", "Playing"), received(".STATE_CHANGED", "STATE"));
        assertEquals(List.of("Notification Chime"), received(".NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        for (Intent i : sent) {
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
        }
        assertTrue(sent.get(0).hasExtra(P + ".extra.PLAYER_TYPE"));
        assertTrue(sent.stream().anyMatch(i -> i.getAction().endsWith(".TRACK_CHANGED")));

        // focus: asked for before playing; its listener pauses on a loss and resumes on the gain
        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        ShadowLooper.idleMainLooper();
        sent.clear();
        service.seekTo(20000);
        idle(1000);
        List<Integer> positions = sent.stream().filter(i -> i.getAction().endsWith("POSITION_CHANGED"))
                .map(i -> i.getIntExtra(P + ".extra.SEEK_POSITION", -1)).toList();
        assertEquals(20000, (int) positions.get(0));
        assertTrue(positions.get(1) > 20000);

        // a pause that the user made after a loss and a play is not resumed on the next gain
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send(service, P + ".audio.action.PLAY", 1);
        send(service, P + ".audio.action.PAUSE", -1);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service, P + ".audio.action.STOP", -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
        // The request abandoned is the same object that was requested.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A track whose asset can't be opened sends "Could not play Missing" and adds one to
     * errorCount; with auto-advance off play stops there. No setAutoAdvance(true) is called: the
     * test relies on setPlaylist turning it back on, so the second error moves on to the next
     * track.
     */
    @Test
    public void missingAssetSendsErrorAndCounts() {
        AudioService service = Robolectric.setupService(AudioService.class);
        Playlist playlist = sounds("Sounds");
        // Inserted at index 0, shifting the shipped sounds down one, so the next track after the
        // error is Alarm Beep.
        playlist.items.add(0, new AudioItem("missing.wav", "Missing", null, AudioItem.TrackType.FILE));
        service.setPlaylist(playlist);
        service.setAutoAdvance(false);
        send(service, P + ".audio.action.PLAY", 0);
        assertEquals(List.of("Could not play Missing"), received(".ERROR", "ERROR_MESSAGE"));
        assertEquals(1, service.errorCount);
        assertTrue(service.isStopped());
        // with auto-advance on, the next track plays after the error
        service.setPlaylist(playlist);
        send(service, P + ".audio.action.PLAY", 0);
        assertEquals(2, service.errorCount);
        assertTrue(service.isPlaying());
        assertEquals("Alarm Beep", service.getCurrentItem().title);
    }

    /**
     * PAUSE_IF_PLAYING does nothing and sends nothing when nothing plays; while playing it pauses
     * and broadcasts PAUSED with the current item. PLAY_IF_PAUSED resumes only for the paused
     * item: another playlist item is ignored, while a parceled copy of the paused one resumes, so
     * sameness here is not object identity.
     */
    @Test
    public void pauseIfPlayingAndPlayIfPausedOnlyForThatItem() {
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(sounds("Sounds"));
        send(service, P + ".audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(sent.isEmpty());
        send(service, P + ".audio.action.PLAY", 0);
        sent.clear();
        send(service, P + ".audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        Intent paused = sent.stream().filter(i -> i.getAction().endsWith(".audio.broadcast.PAUSED")).findFirst().get();
        AudioItem item = paused.getParcelableExtra(P + ".extra.AUDIO_ITEM");
        assertTrue(AudioItem.isSame(item, service.getCurrentItem()));

        Intent other = new Intent(P + ".audio.action.PLAY_IF_PAUSED", null, app(), AudioService.class);
        other.putExtra(P + ".extra.AUDIO_ITEM", service.getPlaylist().getItem(2));
        service.onStartCommand(other, 0, 1);
        assertTrue(service.isPaused());
        // Writing to a Parcel and reading it back yields a new object with the same content.
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        other.putExtra(P + ".extra.AUDIO_ITEM", AudioItem.CREATOR.createFromParcel(parcel));
        service.onStartCommand(other, 0, 1);
        assertTrue(service.isPlaying());
    }

    /**
     * The static onPlaylistLoaded and onPlaylistExpanded take effect only after the looper is
     * idled. A loaded playlist replaces the current one and gets index 1 carried over; an expanded
     * one named like the current list replaces it, while one named Other does not.
     */
    @Test
    public void runningServiceTakesSameLoadedOrExpandedPlaylist() {
        AudioService service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(sounds("Sounds"));
        send(service, P + ".audio.action.PLAY", 1);
        Playlist loaded = sounds("Sounds");
        AudioService.onPlaylistLoaded(loaded);
        ShadowLooper.idleMainLooper();
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        Playlist expanded = sounds("Sounds");
        AudioService.onPlaylistExpanded(expanded);
        AudioService.onPlaylistExpanded(sounds("Other"));
        ShadowLooper.idleMainLooper();
        assertSame(expanded, service.getPlaylist());
    }
}
