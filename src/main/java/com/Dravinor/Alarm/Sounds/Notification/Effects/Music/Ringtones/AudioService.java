package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.IBinder;

// SKELETON: to be filled in (issue 3)
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum State { Stopped, Preparing, Playing, Paused }
    enum AudioFocus { NoFocus, Focused }

    State state = State.Stopped;
    AudioPlayer player;
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    int errorCount;

    static void onPlaylistLoaded(Playlist playlist) { }
    static void onPlaylistExpanded(Playlist playlist) { }

    int getForegroundId() { return 1; }
    int getStopId() { return 2; }
    protected void onTitleChanged(String title) { }
    protected void onPlaybackStarted() { }
    protected void onPlaybackPaused() { }
    protected void onPlaybackStopped() { }
    protected void onPlaybackCompleted() { }
    protected void notifyProgress(String title, long progress) { }
    void handlePlayRequest(Intent intent) { }
    void handlePauseRequest(boolean ignoreIfStopped) { }
    void handleSkipRequest() { }
    void handleStopRequest() { }
    void handleRewindRequest() { }
    void handleUrlRequest(Intent intent) { }
    void handlePauseIfPlayingRequest() { }
    void handlePlayIfPausedRequest(Intent intent) { }
    public String getPlayAction() { return null; }
    public String getPauseAction() { return null; }
    public String getStopAction() { return null; }
    public String getSkipAction() { return null; }
    public String getRewindAction() { return null; }
    public String getNextAction() { return getSkipAction(); }
    public String getPreviousAction() { return getRewindAction(); }
    AudioFocusRequest buildAudioFocusRequest() { return null; }
    AudioAttributes buildAudioAttributes() { return null; }
    void regainFocus() { }
    void loseFocus() { }
    void setState(State state) { this.state = state; }
    String getTrackTitle() { return null; }
    void updateNotification(String text) { }
    void startPlayback() { }
    State getState() { return state; }
    Playlist getPlaylist() { return null; }
    void setPlaylist(Playlist playlist) { }
    void setAutoAdvance(boolean autoAdvance) { }
    AudioItem getCurrentItem() { return null; }
    int getDuration() { return -1; }
    int getPosition() { return -1; }
    String getNowPlayingText() { return null; }
    boolean hasTrack() { return false; }
    boolean isPaused() { return false; }
    boolean isPlaying() { return false; }
    boolean isStopped() { return true; }
    boolean isStreaming() { return false; }
    void seekTo(int position) { }
    Playlist.RepeatMode getRepeatMode() { return null; }
    Playlist.ShuffleMode getShuffleMode() { return null; }
    void setRepeatMode(Playlist.RepeatMode repeatMode) { }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) { }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }
}
