/*
 * Wraps a single MediaPlayer for one track. The service builds a player, calls prepare, starts it
 * from its own onPrepared callback, and releases it before loading another track. Playback goes to
 * the music stream with a partial wake lock, so the CPU keeps running while the screen is off.
 * Besides the MediaPlayer, the only state kept is whether the track is a live stream, which
 * decides if seeking is offered.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays one track for {@link AudioService} through a {@link MediaPlayer}. The service gets the
 * player's prepared, completion and error callbacks.
 */
class AudioPlayer {
    /** What a player can do beyond play and pause. */
    enum PlayerCapability { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private boolean liveStream;

    AudioPlayer(AudioService service) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Starts preparing the track: a packaged sound is read from the assets as
     * audioFolder/uri, anything else from its path or web address.
     *
     * @throws IOException when the track can't be opened, e.g. a missing asset
     */
    void prepare(Context context, String audioFolder, AudioItem item) throws IOException {
        // Set before the data source, so supports answers for this track even while it prepares.
        liveStream = item.trackType.isLiveStream();
        if (item.isAsset()) {
            // Packaged sounds are opened through a file descriptor range taken from the assets.
            // For example, folder "sounds" and uri "bell.ogg" give "sounds/bell.ogg".
            AssetFileDescriptor fd = context.getAssets().openFd(audioFolder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // The descriptor is closed once setDataSource has taken it, and also when
                // setDataSource throws.
                fd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        // Preparation is asynchronous, so a web stream does not block the caller. The service's
        // onPrepared runs when the track is ready, and its onError runs if loading fails.
        mediaPlayer.prepareAsync();
    }

    /** A live stream can't seek; files can. */
    boolean supports(PlayerCapability capability) {
        return (capability == PlayerCapability.SEEK_TO) && !liveStream;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    void release() {
        mediaPlayer.release();
    }
}
