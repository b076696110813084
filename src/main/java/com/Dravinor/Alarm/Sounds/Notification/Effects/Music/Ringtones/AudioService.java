/*
 * Plays a playlist's tracks one at a time and reports to the sound screens. Commands arrive in
 * onStartCommand and go to the handle methods. Each track is loaded by playItem into a new
 * AudioPlayer, and the MediaPlayer callbacks onPrepared, onCompletion and onError then move the
 * state between Stopped, Preparing, Playing and Paused. Every state change goes through setState,
 * which copies it into the playlist and broadcasts it. A static list of running instances lets the
 * playlist code hand newer copies of a playlist to each service, which swaps them in on its
 * main-thread handler.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a playlist for the sound screens. The screen binds it, hands it its
 * playlist and drives it with the .audio.action.* intents; the service tells about its state,
 * track, title, position and errors with local broadcasts. While it plays it runs in the
 * foreground with a notification showing the title, and holds the audio focus.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Every action, extra and broadcast name is built on this prefix so it stays unique to the
     * app.
     */
    private static final String APP_PACKAGE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones";

    static final String ACTION_PLAY = APP_PACKAGE + ".audio.action.PLAY";
    static final String ACTION_PAUSE = APP_PACKAGE + ".audio.action.PAUSE";
    static final String ACTION_STOP = APP_PACKAGE + ".audio.action.STOP";
    static final String ACTION_SKIP = APP_PACKAGE + ".audio.action.SKIP";
    static final String ACTION_REWIND = APP_PACKAGE + ".audio.action.REWIND";
    static final String ACTION_URL = APP_PACKAGE + ".audio.action.URL";
    static final String ACTION_PAUSE_IF_PLAYING = APP_PACKAGE + ".audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = APP_PACKAGE + ".audio.action.PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_TITLE = APP_PACKAGE + ".extra.TITLE";
    static final String EXTRA_AUDIO_ITEM = APP_PACKAGE + ".extra.AUDIO_ITEM";
    static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = APP_PACKAGE + ".extra.IGNORE_PAUSE_IF_STOPPED";
    static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
    static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";
    /** Sent without category after PAUSE_IF_PLAYING paused a track, with it as EXTRA_AUDIO_ITEM. */
    static final String BROADCAST_PAUSED = APP_PACKAGE + ".audio.broadcast.PAUSED";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    enum State { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    // the running services, told about loaded and expanded playlists
    private static final ArrayList<AudioService> running = new ArrayList<>();

    /**
     * Written through setState, so the playlist's playerState and the listeners follow every
     * change.
     */
    State state = State.Stopped;
    AudioPlayer player;
    /**
     * Lets requestAudioFocus and abandonAudioFocus each act once per hold instead of asking the
     * system again.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    AudioFocusHelper audioFocusHelper;
    /** Tracks that could not be played since a client last reset it; bounds skipping past them. */
    int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Read when a track ends or fails, to decide whether the next track is played.
     */
    private boolean autoAdvance = true;
    private int playerType;
    /**
     * True between startForeground and stopForeground. It decides whether updateNotification
     * starts the foreground state or only reposts the notification.
     */
    private boolean foreground;
    private AudioFocusRequest focusRequest;
    /**
     * Bound to the main looper, so offered playlists and progress ticks run on the same thread as
     * the service callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    // tells the position every second while playing
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The chain of ticks ends by itself once the state leaves Playing. onPlaybackStarted
            // also removes any pending tick before posting, so at most one chain runs.
            if (state == State.Playing) {
                notifyProgress(getTrackTitle(), getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A running service takes a loaded playlist that is the same as its own. */
    static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** A running service takes an expanded playlist that is the same as its own. */
    static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    // called on the playlist manager's thread: the services take it on the main thread
    private static void offerPlaylist(final Playlist newPlaylist) {
        // A null list is ignored, so no service is handed it.
        if (newPlaylist == null) return;
        // The list is locked because onCreate and onDestroy change it on the main thread while
        // this loop may run elsewhere. Each service then gets its own posted task.
        synchronized (running) {
            for (final AudioService service : running) {
                service.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.takePlaylist(newPlaylist);
                    }
                });
            }
        }
    }

    // keeps the playing track current in the new copy of the playlist
    private void takePlaylist(Playlist newPlaylist) {
        // Only a copy that playlist.isSame accepts is taken; a service playing list A ignores a
        // loaded list B.
        if ((playlist == null) || !playlist.isSame(newPlaylist)) return;
        if (currentItem != null) {
            // The playing track is searched for by uri and title, because its index may differ in
            // the new copy. If it is not found, the copy keeps its own index.
            for (int i = 0; i < newPlaylist.size(); i++) {
                if (AudioItem.isSame(currentItem, newPlaylist.getItem(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        // The state is copied over so that readers of the new copy see the same playerState as
        // readers of the old one.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    /** Returns the ongoing notification id to use */
    int getForegroundId() {
        // Also used as the request code of the notification's content intent. It differs from
        // getStopId, so the two PendingIntents stay apart.
        return 3;
    }

    /** Returns the request code of the notification's stop intent */
    int getStopId() {
        return 4;
    }

    /**
     * Called when title has changed: tells the listeners the new now-playing text.
     *
     * @param title Track title
     */
    protected void onTitleChanged(String title) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called when playback starts: the position is told every second from now on.
     */
    protected void onPlaybackStarted() {
        // Removing first keeps a repeated start from running two tickers.
        handler.removeCallbacks(progressTicker);
        handler.postDelayed(progressTicker, 1000);
    }

    /**
     * Called when playback pauses: tells the position it paused at.
     */
    protected void onPlaybackPaused() {
        handler.removeCallbacks(progressTicker);
        notifyProgress(getTrackTitle(), getPosition());
    }

    /**
     * Called when playback stops: the position is back to 0.
     */
    protected void onPlaybackStopped() {
        handler.removeCallbacks(progressTicker);
        // 0 is sent rather than getPosition, which gives -1 once the state is Stopped.
        notifyProgress(getTrackTitle(), 0);
    }

    /**
     * Called when playback completes: no more position updates for this track.
     */
    protected void onPlaybackCompleted() {
        handler.removeCallbacks(progressTicker);
    }

    /**
     * Called with the playback progress: tells the listeners the position.
     *
     * @param title    Track title
     * @param progress Playback progress
     */
    protected void notifyProgress(String title, long progress) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        // The title argument is not part of the broadcast; only the position is sent.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) progress);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plays the track at the intent's EXTRA_TRACK_INDEX (else the current one). The track that is
     * already loaded goes on: resumed if paused, left playing if playing.
     */
    void handlePlayRequest(Intent intent) {
        // The player type persists: a request without EXTRA_PLAYER_TYPE keeps the last one, and
        // setState sends it with every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if ((playlist == null) || (playlist.size() == 0)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // An index outside the list falls back to the first track; index 7 in a 3-track list plays
        // track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // When the same track is loaded and not stopped, Preparing and Playing are left alone and
        // Paused resumes. A repeated play request therefore never restarts the track.
        if ((state != State.Stopped) && AudioItem.isSame(item, currentItem)) {
            if (state == State.Paused) {
                resumePlayback();
            }
            return;
        }
        playItem(item);
    }

    /**
     * Pauses the playing track.
     *
     * @param ignoreIfStopped true when the request did not start the service (it came straight to
     *                        onStartCommand), so a stopped service has nothing to undo; otherwise a
     *                        stopped service that a pause started stops itself again
     */
    void handlePauseRequest(boolean ignoreIfStopped) {
        if (state == State.Playing) {
            pausePlayback();
        } else if ((state == State.Stopped) && !ignoreIfStopped) {
            stopSelf();
        }
    }

    /** Plays the next track of the playlist, if there is one. */
    void handleSkipRequest() {
        // playlist.next decides whether there is a next track; when it returns false, the current
        // track goes on unchanged.
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        }
    }

    /** Stops playback and the service. */
    void handleStopRequest() {
        stopPlayback();
        // Playback is stopped first, so the foreground state and the notification are gone before
        // the service stops itself.
        stopSelf();
    }

    /** Plays the previous track of the playlist, if there is one. */
    void handleRewindRequest() {
        if ((playlist != null) && playlist.previous()) {
            playCurrent();
        }
    }

    /** Plays the address or path given as the intent's data, titled by its EXTRA_TITLE. */
    void handleUrlRequest(Intent intent) {
        String url = intent.getDataString();
        if (url == null) {
            sendError(getString(R.string.error_invalid_parameters));
            return;
        }
        // The URL track is not added to the playlist, so skip and rewind still move within the
        // playlist. As a FILE track it also allows seeking.
        playItem(new AudioItem(url, intent.getStringExtra(EXTRA_TITLE), null, AudioItem.TrackType.FILE));
    }

    /** Pauses only if playing, then broadcasts PAUSED with the paused item. */
    void handlePauseIfPlayingRequest() {
        if (state == State.Playing) {
            // The item is kept before pausing so the broadcast names what was playing.
            AudioItem item = currentItem;
            pausePlayback();
            Intent intent = new Intent(BROADCAST_PAUSED);
            intent.putExtra(EXTRA_AUDIO_ITEM, item);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Resumes only if the intent's EXTRA_AUDIO_ITEM is the paused track. */
    void handlePlayIfPausedRequest(Intent intent) {
        // A missing extra gives null, which does not match a paused track, so nothing resumes.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if ((state == State.Paused) && AudioItem.isSame(item, currentItem)) {
            resumePlayback();
        }
    }

    /** Returns the play action. */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /** Returns the pause action. */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /** Returns the stop action. */
    public String getStopAction() {
        return ACTION_STOP;
    }

    /** Returns the skip action. */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /** Returns the rewind action. */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** Returns the action that moves to the next track: the skip action. */
    public String getNextAction() {
        return getSkipAction();
    }

    /** Returns the action that moves to the previous track: the rewind action. */
    public String getPreviousAction() {
        return getRewindAction();
    }

    /**
     * Builds the {@link AudioFocusRequest} to use when requesting audio focus on SDK >= 26; the
     * same one is kept for abandoning it.
     */
    AudioFocusRequest buildAudioFocusRequest() {
        // Built once and cached: on SDK 26 and later, abandoning focus takes the same request
        // object that was used to request it.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(buildAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    /** Media played as music (SDK 21+). */
    AudioAttributes buildAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Gives up the audio focus while it is held.
     */
    void abandonAudioFocus() {
        if ((audioFocus != AudioFocus.Focused) || (audioFocusHelper == null)) return;
        // If abandoning fails, the field stays Focused, so a later call tries again.
        boolean abandoned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? audioFocusHelper.abandonFocus(buildAudioFocusRequest())
                : audioFocusHelper.abandonFocus();
        if (abandoned) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /**
     * Requests the audio focus unless it is already held.
     */
    void requestAudioFocus() {
        if ((audioFocus == AudioFocus.Focused) || (audioFocusHelper == null)) return;
        // Before SDK 26 the older stream-based request is used. If focus is refused the field
        // stays NoFocus, and a later start asks again.
        boolean granted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? audioFocusHelper.requestFocus(buildAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /** Sets the state, keeps it in the playlist and broadcasts STATE_CHANGED. */
    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** The current track's title, else its file name; "" with no track. */
    String getTrackTitle() {
        if (currentItem == null) return "";
        if ((currentItem.title != null) && (currentItem.title.length() > 0)) return currentItem.title;
        String name = AudioItem.getBaseName(currentItem.uri);
        return (name != null) ? name : "";
    }

    /** Shows text in the ongoing notification, going to the foreground with it first. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent that already exists, and
        // FLAG_IMMUTABLE keeps the receiver from filling in these intents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // When the notification is dismissed, its delete intent sends the stop action back to this
        // service, which ends playback and the service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setDeleteIntent(PendingIntent.getService(this, getStopId(),
                        new Intent(getStopAction(), null, this, getClass()), flags));
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            // opens the sound screen that plays this list, as a return from the notification
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, getForegroundId(), open, flags));
        }
        // startForeground runs only once per foreground period; later titles replace the
        // notification under the same id.
        if (foreground) {
            manager.notify(getForegroundId(), builder.build());
        } else {
            startForeground(getForegroundId(), builder.build());
            foreground = true;
        }
    }

    /** Starts the prepared player, with the audio focus asked for first. */
    void startPlayback() {
        if (player == null) return;
        // Focus is asked for before the start, but playback starts even when focus is refused.
        requestAudioFocus();
        player.start();
        onPlaybackStarted();
    }

    /** Resumes the paused track. */
    void resumePlayback() {
        if (state != State.Paused) return;
        // Playing is set before the start, so listeners see it at once.
        setState(State.Playing);
        startPlayback();
    }

    /** Pauses the playing track. */
    void pausePlayback() {
        if (state != State.Playing) return;
        // The state is set and the paused position told only after the player has paused.
        player.pause();
        setState(State.Paused);
        onPlaybackPaused();
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; tracks go on by its modes again (auto-advance on). */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        this.autoAdvance = true;
    }

    /**
     * Off: the track that plays ends the playback (only ONE_TRACK repeats it); the sound screen
     * turns it off whenever it plays a row's sound. setPlaylist turns it on again.
     */
    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Duration of the loaded track in ms, -1 when none is ready. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Position in the loaded track in ms, -1 when none is ready. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    String getNowPlayingText() {
        return getTrackTitle();
    }

    boolean hasTrack() {
        return (currentItem != null) && (state != State.Stopped);
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True when the track is played from the web. */
    boolean isStreaming() {
        return (currentItem != null) && currentItem.isRemote();
    }

    /** Moves the loaded track to the position (ms) and tells the listeners. */
    void seekTo(int position) {
        // Ignored for live streams and while preparing or stopped. Listeners get the new position
        // at once, without waiting for the next tick.
        if (!isPrepared() || !player.supports(AudioPlayer.PlayerCapability.SEEK_TO)) return;
        player.seekTo(position);
        notifyProgress(getTrackTitle(), position);
    }

    Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    private boolean isPrepared() {
        // Preparing is excluded because duration and position are not ready before onPrepared.
        return (player != null) && ((state == State.Playing) || (state == State.Paused));
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // With no current track in the playlist, everything stops just as after a stop
            // request.
            handleStopRequest();
        } else {
            playItem(item);
        }
    }

    // loads the track into a new player; onPrepared starts it
    private void playItem(AudioItem item) {
        // The old player is released first, so only one MediaPlayer holds the wake lock at a time.
        releasePlayer();
        currentItem = item;
        setState(State.Preparing);
        // The title and the track change are told before preparation, so the screens update while
        // a web stream is still loading.
        onTitleChanged(getTrackTitle());
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        player = new AudioPlayer(this);
        try {
            // With no playlist, as for a bare URL request, the folder is null; prepare uses it
            // only for asset uris.
            player.prepare(this, (playlist != null) ? playlist.audioFolder : null, item);
        } catch (IOException e) {
            // A track that cannot be opened goes the same way as a MediaPlayer error.
            onPlaybackError();
        }
    }

    // counts the error, stops and tells; with auto-advance on, goes on to the next track until
    // every track of the list has failed
    private void onPlaybackError() {
        // Counted before the test below. In a 3-track list, the third failure makes errorCount 3,
        // which is not below the size, so the service stops instead of trying another track.
        errorCount++;
        // The message is built while currentItem still names the failed track.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stopPlayback();
        sendError(message);
        // next is asked with MANUAL, the same reason a skip request gives.
        if (autoAdvance && (playlist != null) && (errorCount < playlist.size())
                && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playCurrent();
        } else {
            stopSelf();
        }
    }

    private void stopPlayback() {
        // Along with the player, the focus is given up and the notification removed:
        // stopForeground(true) takes the notification away as well.
        releasePlayer();
        setState(State.Stopped);
        abandonAudioFocus();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        // Runs after setState, so listeners get Stopped before the position reset to 0.
        onPlaybackStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        // A filter matches only if it lists every category of the intent, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any command or callback is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // buildAudioFocusRequest registers this helper as the focus change listener, and both
        // focus methods do nothing while it is null.
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Notification channels exist only from SDK 26, and IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Registered so offerPlaylist reaches this instance; onDestroy removes it again.
        synchronized (running) {
            running.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (running) {
            running.remove(this);
        }
        // Clears the progress ticker and any posted playlist offers, so none of them runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                handlePauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (ACTION_SKIP.equals(action)) {
                handleSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                handleStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                handleRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                handleUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                handlePauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                handlePlayIfPausedRequest(intent);
            }
        }
        // The system does not restart the service after killing it; a client starts it again with
        // its playlist.
        return START_NOT_STICKY;
    }

    /** The player is ready: plays it, in the foreground with its title. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set first, so getPosition and getDuration work from the first tick on.
        setState(State.Playing);
        updateNotification(getTrackTitle());
        startPlayback();
    }

    /**
     * The track ended: goes on by the playlist's repeat and shuffle modes while auto-advance is
     * on (with it off, only ONE_TRACK plays it again), else stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // With auto-advance off, ONE_TRACK still lets next run, which plays the track again; any
        // other mode stops after the track. With auto-advance on, playlist.next alone decides.
        if ((playlist != null) && (autoAdvance || (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK))
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            handleStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service, through which the screen reaches
        // the methods above.
        return new LocalBinder<>(this);
    }
}
