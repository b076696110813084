/*
 * Tracks one piece of shared state, pausedByLoss, between the focus requests and the callback. A
 * request clears it, and a focus loss that stops playback sets it. The next gain resumes playback
 * only when it is set. The callback also records the current focus in the service's audioFocus
 * field.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the system for the audio focus and gives it up for {@link AudioService}: with an
 * {@link AudioFocusRequest} on SDK 26+, by stream type before. As the focus listener it pauses the
 * service when another app takes the focus and resumes it when the focus comes back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;
    // set when a focus loss paused the service, so only such a pause is resumed on gain; the
    // service's own request for the focus (the user's play) clears it
    private boolean pausedByLoss;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** Asks for the focus with the request (SDK 26+); true when granted. */
    @TargetApi(26)
    boolean requestFocus(AudioFocusRequest request) {
        pausedByLoss = false;
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Asks for the focus of the stream type (before SDK 26); true when granted. */
    boolean requestFocus(int streamType) {
        pausedByLoss = false;
        // This object is the listener here. abandonFocus passes the same object, which the pre-26
        // API needs in order to release this request.
        return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives up the focus of the request (SDK 26+); true when done. */
    @TargetApi(26)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives up the focus (before SDK 26); true when done. */
    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only AUDIOFOCUS_GAIN counts as a gain. Every other value, including transient and
        // can-duck losses, leads to a pause.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            if (pausedByLoss) {
                pausedByLoss = false;
                service.resumePlayback();
            }
        } else {
            service.audioFocus = AudioService.AudioFocus.NoFocus;
            // A stream the user had already paused is left alone and is not resumed later.
            // Example: while playing, a call brings a transient loss, so playback pauses and the
            // flag is set. The gain after the call then resumes it.
            if (service.isPlaying()) {
                pausedByLoss = true;
                service.pausePlayback();
            }
        }
    }
}
