/*
 * Runs the soundboard service through each of its actions and checks that they reach the playback,
 * audio focus and foreground handling it shares with AudioService. A single instance goes through
 * every step in order, so each step starts from the state the one before left: playing, restarted,
 * paused by a noisy broadcast, resumed, skipped, streaming, then stopped. Media registration, the
 * sound playlist and sending actions come from AudioServiceTest helpers.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioServiceTest.P;
import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioServiceTest.sounds;
import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioServiceTest.idle;
import static com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.AudioServiceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each soundboard action is this prefix plus a verb such as PLAY or STOP.
     */
    private static final String SB = P + ".soundboard.action.";

    private static String title(SoundboardService service) {
        return service.getCurrentItem().title;
    }

    @Test
    public void soundboardActionsDriveTheBaseHandlers() throws Exception {
        // Registered before the service is set up so that the first PLAY can prepare its sound.
        AudioServiceTest.addMedia(65000);
        Application app = RuntimeEnvironment.getApplication();
        SoundboardService service = Robolectric.setupService(SoundboardService.class);
        service.setPlaylist(sounds("Soundboard"));
        send(service, SB + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.AudioFocus.Focused, service.audioFocus);
        // The foreground notification uses id 1, and its title is the track name followed by
        // "(Playing)".
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Alarm Beep (Playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        // the sound that is playing starts again from 0
        idle(3000);
        // After 3000 ms of play the position has moved on; a second PLAY of the same item restarts
        // it at under 100 ms.
        assertTrue(service.getPosition() >= 3000);
        send(service, SB + "PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 100);

        // headphones out
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The noisy broadcast is delivered through the main looper; the service pauses rather than
        // stops.
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
        send(service, SB + "PLAY", 0);
        assertTrue(service.isPlaying());
        send(service, SB + "PAUSE", -1);
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED carries the item as an extra and resumes the paused track.
        Intent resume = new Intent(SB + "PLAY_IF_PAUSED").putExtra(P + ".extra.AUDIO_ITEM", service.getCurrentItem());
        service.onStartCommand(resume, 0, 1);
        assertTrue(service.isPlaying());
        send(service, SB + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());

        // SKIP moves to the next sound and plays it; REWIND then goes back to the first.
        send(service, SB + "SKIP", -1);
        assertEquals("Notification Chime", title(service));
        assertTrue(service.isPlaying());
        send(service, SB + "REWIND", -1);
        assertEquals("Alarm Beep", title(service));

        // The URL is registered with the shadow player so it can prepare; the URL action plays it
        // as a stream named by the TITLE extra.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/clip.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Intent url = new Intent(SB + "URL", Uri.parse("http://127.0.0.1/clip.mp3")).putExtra(P + ".extra.TITLE", "Clip");
        service.onStartCommand(url, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Clip", title(service));
        assertTrue(service.isPlaying() && service.isStreaming());

        // an unknown action changes nothing
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(new Intent(SB + "FLY"), 0, 1));
        assertTrue(service.isPlaying());

        // STOP gives up audio focus and leaves the foreground state.
        send(service, SB + "STOP", -1);
        assertTrue(service.isStopped());
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
