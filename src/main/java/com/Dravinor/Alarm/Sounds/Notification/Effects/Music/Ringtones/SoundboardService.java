/*
 * Plays soundboard clips as an AudioService subclass, turning action-string intents into play,
 * pause, skip, stop, rewind, URL and conditional play or pause calls on the base class.
 * onStartCommand is the single dispatcher, fed both by the system and by the audio-becoming-noisy
 * receiver. Audio focus is requested and abandoned with one cached AudioFocusRequest on API 26 and
 * later, or with the stream-based helper call below that, and the inherited audioFocus field
 * changes only when the helper reports success. The noisy receiver is registered in onCreate and
 * unregistered in onDestroy, and onPrepared sets the Playing state and notification text before
 * playback starts.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;
    /**
     * Pauses playback when Android broadcasts ACTION_AUDIO_BECOMING_NOISY, which it does when
     * audio output is about to move from headphones to the speaker.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE",
                        null, context, AudioService.class);
                pauseIntent.putExtra("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.extra.IGNORE_PAUSE_IF_STOPPED",
                        true);
                // The intent is handed straight to onStartCommand rather than sent with
                // startService, so it is handled synchronously here and reaches
                // handlePauseRequest(true) through the PAUSE branch; flags and startId are passed
                // as 0.
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /** Returns the ongoing notification id to use */
    @Override
    final int getForegroundId() {
        // Fixed value returned to AudioService, kept distinct from the 2 returned by getStopId.
        return 1;
    }

    @Override
    final int getStopId() {
        return 2;
    }

    /**
     * Called when title has changed. Does nothing here.
     *
     * @param title Track title
     */
    @Override
    protected final void onTitleChanged(String title) {
    }

    /**
     * Called when playback starts. Does nothing here.
     */
    @Override
    protected final void onPlaybackStarted() {
    }

    /**
     * Called when playback pauses. Does nothing here.
     */
    @Override
    protected final void onPlaybackPaused() {
    }

    /**
     * Called when playback stops. Does nothing here.
     */
    @Override
    protected final void onPlaybackStopped() {
    }

    /**
     * Called when playback completes. Does nothing here.
     */
    @Override
    protected final void onPlaybackCompleted() {
    }

    /**
     * Called with the playback progress. Does nothing here.
     *
     * @param title    Track title
     * @param progress Playback progress
     */
    @Override
    protected final void notifyProgress(String title, long progress) {
    }

    /**
     * Handles playback requests. A sound that is already playing restarts from the beginning.
     *
     * @param intent Intent
     */
    @Override
    final void handlePlayRequest(Intent intent) {
        // Only a live player in the Playing state is rewound, and a player without SEEK_TO keeps
        // its position; in every case the request then goes on to the base class.
        if (state == AudioService.State.Playing && player != null) {
            if (player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.handlePlayRequest(intent);
    }

    /** Returns the play action. */
    @Override
    public final String getPlayAction() {
        // Each action string returned by these getters must match the literal compared in
        // onStartCommand, or an intent built from it falls through every branch.
        return "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY";
    }

    /** Returns the pause action. */
    @Override
    public final String getPauseAction() {
        return "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE";
    }

    /** Returns the stop action. */
    @Override
    public final String getStopAction() {
        return "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP";
    }

    /** Returns the skip action. */
    @Override
    public final String getSkipAction() {
        return "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP";
    }

    /** Returns the rewind action. */
    @Override
    public final String getRewindAction() {
        return "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND";
    }

    /**
     * Builds the {@link AudioFocusRequest} to use when requesting audio focus on SDK >= 26
     *
     * @return the {@link AudioFocusRequest} request used with {@link AudioManager}
     * #requestAudioFocus(AudioFocusRequest)
     */
    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built once and cached, so requestAudioFocus and abandonAudioFocus both hand the helper
        // the same request object.
        if (audioFocusRequest == null) {
            // Transient focus that lets other apps duck; with setWillPauseWhenDucked(true) Android
            // notifies audioFocusHelper instead of lowering the volume itself, and accepting
            // delayed gain means focus may be granted later through that listener.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    /**
     * Gives up the audio focus while it is held.
     */
    @Override
    final void abandonAudioFocus() {
        // API 26 and later release focus with the cached request; older releases use the helper's
        // no-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                // audioFocus becomes NoFocus only when the helper reports success; on failure it
                // stays Focused, so a later call tries again.
                if (audioFocusHelper.abandonFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.NoFocus;
                }
            }
        } else {
            if (audioFocus == AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.abandonFocus()) {
                    audioFocus = AudioService.AudioFocus.NoFocus;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service instance.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, the same context onDestroy unregisters from;
            // an exception here is swallowed and the service runs on without pausing on noisy
            // output.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as when registration in onCreate failed; the catch absorbs it.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(AudioService.State.Playing);
        String msg = getTrackTitle();
        // With the title "Bell", the notification reads "Bell (" plus the
        // audio_notification_playing string plus ")"; state and notification are updated before
        // startPlayback runs.
        msg += " (" + getString(R.string.audio_notification_playing) + ")";
        updateNotification(msg);
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped and START_NOT_STICKY is still returned; an action matching no
        // branch is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY".equals(action)) {
                handlePlayRequest(intent);
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE".equals(action)) {
                handlePauseRequest(true);
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.SKIP".equals(action)) {
                handleSkipRequest();
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.STOP".equals(action)) {
                handleStopRequest();
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.REWIND".equals(action)) {
                handleRewindRequest();
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter method in this class;
                // their strings appear only in this dispatcher.
                handleUrlRequest(intent);
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlayingRequest();
            } else if ("com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handlePlayIfPausedRequest(intent);
            }
        }
        // START_NOT_STICKY tells Android not to recreate the service after it is killed unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Requests the audio focus unless it is already held.
     */
    @Override
    final void requestAudioFocus() {
        // Mirrors abandonAudioFocus: nothing happens while focus is held or with no helper, and
        // audioFocus becomes Focused only when the request succeeds; before API 26 focus is
        // requested for STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(buildAudioFocusRequest())) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        } else {
            if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null) {
                if (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
                    audioFocus = AudioService.AudioFocus.Focused;
                }
            }
        }
    }


}
