/*
 * Runs one audio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService, keeps per-track download state in a bound AudioCacheService, and gets its playlist
 * either straight from resource arrays or through the Audio462154_PlaylistManager service. Control
 * starts in onCreate, which builds or requests the playlist. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters. The
 * service-connection callbacks and PlaylistManagerReceiver reconcile the activity's playlist field
 * with the service's playlist, while AudioServiceReceiver and progressUpdater keep the seek bar,
 * times, title and play/pause buttons in step. Context-menu commands set a track as ringtone,
 * notification or alarm after a write-settings and storage-permission chain carried by
 * pendingRequestCode and pendingTrackIndex; they also share or download tracks and open a track
 * info dialog filled by background tasks.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements both adapter callback interfaces and View.OnClickListener, so list rows, their
 * context menus and the player buttons all report to this one object; refreshPlaylistAdapter
 * passes this activity three times when building the adapter for that reason.
 */
public class Audio462154 extends AndromoActivity implements
		AudioPlaylistAdapter.OnTrackClickListener,
		View.OnClickListener,
		AudioPlaylistAdapter.OnTrackContextMenuListener
{
	// checks whether the parent activity is reachable
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	// The activity configuration information
	private static boolean firstRun = true;											// first run flag
	/**
	 * Position of this class in the activity_000_classes array, found once in onCreate by full
	 * class name; it stays -1 when no entry matches, and it is passed to ActivityTitles.getTitle
	 * to build fallback share text.
	 */
	int activityIndex = -1;															// our index in the list of activities
	/**
	 * Key handed to parentReachability.isReachable to decide whether the parent screen can be
	 * navigated to.
	 */
	private static final String ACTIVITY_NAME = "material";							// the configuration name corresponding to our activity
	private static final boolean DETAIL_ACTIVITY = false;							// that name is that of a detail activity
	/**
	 * Analytics category returned by getActivityTypeForAnalytics.
	 */
	private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";					// activity type for analytics (category)

	/**
	 * Derived once at class load: "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static final String ANALYTICS_EVENT_NAME = ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";

	// intent actions, extras and broadcasts
	private static final String APP_PACKAGE = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones";
	/**
	 * Intent extra keys, each APP_PACKAGE plus a suffix, for example APP_PACKAGE +
	 * ".extra.TRACK_INDEX"; any service reading these extras must build the very same strings, so
	 * changing a suffix here makes the receiving side find no value.
	 */
	private static final String EXTRA_TRACK_INDEX = APP_PACKAGE + ".extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = APP_PACKAGE + ".extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = APP_PACKAGE + ".extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = APP_PACKAGE + ".extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = APP_PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_FROM_URI = APP_PACKAGE + ".extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = APP_PACKAGE + ".extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = APP_PACKAGE + ".extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TIMESTAMP = APP_PACKAGE + ".extra.TIMESTAMP";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = APP_PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_CACHE_FILENAME = APP_PACKAGE + ".extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = APP_PACKAGE + ".extra.MERGE_AND_DELETE";
	private static final String EXTRA_STATE = APP_PACKAGE + ".extra.STATE";
	private static final String EXTRA_SEEK_POSITION = APP_PACKAGE + ".extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = APP_PACKAGE + ".extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = APP_PACKAGE + ".extra.ERROR_MESSAGE";

	/**
	 * Intent actions: START binds AudioService in onStart, PLAY goes into the download-and-play
	 * PendingIntent, the two cache actions reach AudioCacheService when it is not bound, and
	 * CANCEL goes to FileDownloader for a queued or running download.
	 */
	private static final String ACTION_AUDIO_START = APP_PACKAGE + ".audio.action.START";
	private static final String ACTION_AUDIO_PLAY = APP_PACKAGE + ".audio.action.PLAY";
	private static final String ACTION_CACHE_DOWNLOAD = APP_PACKAGE + ".AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = APP_PACKAGE + ".AudioCache.action.DELETE";
	private static final String ACTION_DOWNLOAD_CANCEL = APP_PACKAGE + ".FileDownloader.action.CANCEL";

	/**
	 * Local broadcast actions that onStart adds to AudioServiceReceiver's filter; only broadcasts
	 * carrying these exact strings reach that receiver.
	 */
	private static final String BROADCAST_STATE_CHANGED = APP_PACKAGE + ".broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = APP_PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = APP_PACKAGE + ".broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = APP_PACKAGE + ".broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = APP_PACKAGE + ".broadcast.ERROR";

	/**
	 * Extras and result broadcasts of SetRingtoneService; setTrackAsSound fills the three extras
	 * and SetRingtoneReceiver is registered for the two broadcasts.
	 */
	private static final String RINGTONE_EXTRA_AUDIO_ITEM = APP_PACKAGE + ".SetRingtoneService.AUDIO_ITEM";
	private static final String RINGTONE_EXTRA_AUDIO_FOLDER = APP_PACKAGE + ".SetRingtoneService.AUDIO_FOLDER";
	private static final String RINGTONE_EXTRA_RINGTONE_TYPE = APP_PACKAGE + ".SetRingtoneService.RINGTONE_TYPE";
	private static final String RINGTONE_BROADCAST_RINGTONE_SET = APP_PACKAGE + ".SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_BROADCAST_ERROR = APP_PACKAGE + ".SetRingtoneService.ERROR";

	/**
	 * The playlist manager's actions and broadcasts include this activity's name, so they match
	 * only this screen's manager and receiver, while the extra keys that follow use a name without
	 * it.
	 */
	private static final String PLAYLIST_ACTION_LOAD = APP_PACKAGE + ".Audio462154.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_EXPAND = APP_PACKAGE + ".Audio462154.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_ACTION_SAVE = APP_PACKAGE + ".Audio462154.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String PLAYLIST_EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_LOADED = APP_PACKAGE + ".Audio462154.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED = APP_PACKAGE + ".Audio462154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_SAVED = APP_PACKAGE + ".Audio462154.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_BROADCAST_PLAYLIST_EXPANDED = APP_PACKAGE + ".Audio462154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_BROADCAST_ERROR = APP_PACKAGE + ".Audio462154.PlaylistManager.broadcast.ERROR";

	// file names
	private static final String PLAYLIST_FILENAME = "Audio462154_playlist.json";
	/**
	 * Name given to every PlaylistExpander built here, both for the fixed resource playlist in
	 * onCreate and for the seed playlist in expandPlaylist.
	 */
	private static final String PLAYLIST_NAME = "Audio462154/playlist_0";
	/**
	 * Shared cache file that the cache service is switched to when it connects.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	/**
	 * Per-activity cache file that, when it exists, AudioCacheLoader merges into the shared cache
	 * and then deletes.
	 */
	private static final String ACTIVITY_CACHE_FILENAME = "Audio462154_cache.dat";
	/**
	 * Preference file for the shuffle and repeat modes; the list scroll position lives instead in
	 * the activity's own getPreferences file.
	 */
	private static final String PREFERENCES_NAME = APP_PACKAGE + ".AudioActivity";

	// maximum age of the saved playlist before reloading it
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;

	// request codes
	private static final int REQUEST_CODE_NONE = -1;								// none pending

	// permission request IDs
	protected static final int REQUEST_SYSTEM_SETTINGS = 50;

	// preference keys
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	/**
	 * Keys under which the enum name() of the shuffle and repeat modes is stored in the
	 * PREFERENCES_NAME file.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Together with pendingTrackIndex, remembers which sound type and which track a permission
	 * flow is for while dialogs, the system permission prompt or the settings screen are showing;
	 * every end of that flow resets them to REQUEST_CODE_NONE and -1.
	 */
	private int pendingRequestCode = REQUEST_CODE_NONE;							// the request currently pending

	// UI components
	private int toolbarColor;
	/**
	 * Root of the track info dialog, inflated in onCreateDialog, filled in onPrepareDialog and
	 * read in onSaveInstanceState to capture the scroll position.
	 */
	private View trackInfoView;

	// audio service
	private AudioServiceReceiver audioServiceReceiver;

	// set ringtone service
	private SetRingtoneReceiver setRingtoneReceiver;

	// playlist manager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// background processes
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track info text and scroll offset filled by showTrackInfo, written to and restored from the
	 * saved instance state, and drawn into the dialog by onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose information is being fetched; non-null while the progress dialog is up, and
	 * saved as a Parcelable so that a recreated screen treats the info dialog as showing.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info task; it is cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile, so a write on one thread is visible to reads on others; hasNewBadHtml
	 * compares it with a track URI.
	 */
	volatile String lastBadHtml;

	// playlist status
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification; the first auto-play
	 * attempt with a connected service clears it, so a later reconnect does not start playback
	 * again.
	 */
	private boolean initialAutoPlay;
	/**
	 * Set true when the activity hands over a retained non-configuration instance, and cleared
	 * again in onPause.
	 */
	private boolean retainingConfiguration;

	// the user interface
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// progress indicator
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu exists;
	 * onCreateOptionsMenu replays it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and survives recreation through the saved state.
	 */
	private boolean needRefreshAction;

	// whether the track info dialog is showing
	boolean showingTrackInfo;

	// the playlist
	private Playlist playlist;
	private AudioCache pendingTask;

	// track info
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText, setTotalTimeText and setTrackTitleText on first use;
	 * trackTitleView is cleared by playTrackAt and onStop, which forces a fresh lookup.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	// user interface objects
	private ImageButton playButton, pauseButton;

	// user selected items
	private int pendingTrackIndex = -1;

	// manage the player type
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Single reused toast, so a new shuffle or repeat message replaces the text of the one already
	 * showing instead of queuing another.
	 */
	private Toast toast = null;
	/**
	 * Starting colours kept until applyToolbarColors replaces them with the theme or swatch
	 * foreground; the accent marks active controls, the tint marks the inactive shuffle and repeat
	 * states.
	 */
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Mirror of the text last given to the title view, kept even when the view is missing; several
	 * checks compare it with the no_track string to decide whether a title may be overwritten.
	 */
	private String statusText;

	// the audio service
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested is raised
	 * just before bindService, so onStart and playTrackAt do not request a second binding while
	 * the first is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// the cache service
	private AudioCacheService audioCacheService;
	/**
	 * Set from bindService's return value in onStart, so it is true as soon as the bind is
	 * accepted, before audioCacheService is available.
	 */
	private boolean cacheServiceBound;

	// command flags
	private boolean ringtoneEnabled = true;
	/**
	 * Gate which context menu entries are added and which selected commands are carried out; all
	 * start enabled.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareMenuVisible = true;

	// blinker
	private boolean blinkVisible = false;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the activity;
	 * runnables posted from background task callbacks therefore run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// our current orientation
	private int lastRotation = -1;

	// the track to play automatically (<0 indicates none)
	private int autoPlayTrack = -1;

	// services interfaces
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Connecting reconciles the activity and service playlists and may start auto-play, since
		// playback commands need the service reference set here.
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// The binder is the app's LocalBinder, whose reference yields the service object
			// directly.
			audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed first, from whatever playlist the service holds at this moment,
			// before the playlists are reconciled.
			Audio462154.this.updatePlaybackUi();
			// A service paused on this screen's playlist makes the elapsed time blink.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused))
			{
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				// if audio service has the correct playlist then we want to merge changes into it
				// otherwise just send it our version
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty playlist that isSame as ours, and
				// this activity adopts the service's instance so both share one object; it holds a
				// different non-empty playlist, which is left untouched; or it holds none or an
				// empty one, which is replaced by ours.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSame(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Adopting or sending a playlist resets the service's error counter and
						// turns off auto-advance.
						audioService.errorCount = 0;
						audioService.setAutoAdvance(false);

						// update the playlist adapter with the new tracks
						AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							// The adapter is pointed at the shared instance so rows show the
							// service's current track and states.
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoAdvance(false);
				}

				// if we are set to play automatically, run that now
				if (Audio462154.this.autoPlayTrack >= 0)
				{
					// An explicit AutoPlayTrack index from the launching intent wins over
					// initialAutoPlay, which plays index 0; both are cleared so a later
					// reconnection does not start playback again. Example: AutoPlayTrack 4 plays
					// track 4, then autoPlayTrack returns to -1 and initialAutoPlay to false.
					Audio462154.this.playTrackAt(autoPlayTrack);
					Audio462154.this.autoPlayTrack = -1;
					Audio462154.this.initialAutoPlay = false;
				}
				else if (Audio462154.this.initialAutoPlay)
				{
					Audio462154.this.playTrackAt(0);
					Audio462154.this.initialAutoPlay = false;
				}
			}
			// Runs even when no playlist exists yet, so the indicators then show the saved
			// preference modes.
			updateShuffleRepeatFromPlaylist();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag is dropped; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			// Same LocalBinder pattern as the audio service connection.
			audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;

			// switch the cache to the shared cache file if necessary
			AudioCacheService cacheService = audioCacheService;
			// Points the cache service at the shared cache file: with a cache loaded under another
			// file, that file is saved and closed before switching; with a cache but no current
			// file name, selectCache is called with true; with no cache loaded, it is called with
			// false.
			if (AUDIO_CACHE_FILENAME.length() > 0)
			{
				if (cacheService.cache != null)
				{
					if (!AUDIO_CACHE_FILENAME.equals(cacheService.currentFilename))
					{
						if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0))
						{
							cacheService.selectCache(AUDIO_CACHE_FILENAME, true);
						}
						else
						{
							cacheService.saveCache(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					cacheService.selectCache(AUDIO_CACHE_FILENAME, false);
				}
			}

			// merge this activity's own cache file into the shared one
			AudioCacheService mergeService = audioCacheService;
			// The per-activity cache is merged only when its file is found and it is not the cache
			// currently in use, and the loader is asked to delete that file after merging.
			if ((ACTIVITY_CACHE_FILENAME.length() > 0) && !AudioCacheService.isNotFound(mergeService, ACTIVITY_CACHE_FILENAME)
				&& !ACTIVITY_CACHE_FILENAME.equals(mergeService.currentFilename))
			{
				Intent intent = new Intent(mergeService, AudioCacheLoader.class);
				intent.putExtra(EXTRA_CACHE_FILENAME, ACTIVITY_CACHE_FILENAME);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				mergeService.startService(intent);
			}

			// reconcile the cache with the files on storage and with the audio service
			cacheSyncTask = new CacheSyncTask();
			// The sync task starts only after the cache was switched and the merge queued, and is
			// kept in a field so onStop can cancel it; it reads this activity's fields from a
			// background thread.
			cacheSyncTask.activity = Audio462154.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// pendingTask is dropped here, but audioCacheService is cleared only in onStop.
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Each run flips the current-time view between visible and invisible; startBlinking schedules
	 * it and stopBlinking stops it and leaves the view visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (Audio462154.this.currentTimeView != null)
			{
				Audio462154.this.currentTimeView.setVisibility(Audio462154.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
				Audio462154.this.blinkVisible = !Audio462154.this.blinkVisible;
			}
		}
	}
	);

	/**
	 * Refreshes the seek bar and elapsed time from the service and reposts itself every 1000 ms
	 * while the service is playing; the chain ends on the first run that finds playback not
	 * playing, or that finds seekBar or the service gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			if (seekBar == null) return;
			int position = audioService.getPosition();
			// A position of -1 means the service has no position, shown as 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.formatTime(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(Audio462154.this.progressUpdater, 1000);
			}
		}
	};

	// broadcast receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every broadcast unless the service is playing this screen's playlist, so another
		 * screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// make sure our view is current
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			// base action on what part of the service has changed
			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				// state has changed
				AudioService.State state = AudioService.State.valueOf(intent.getStringExtra(EXTRA_STATE));
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// The state arrives as an enum name string and is parsed with valueOf.
				switch (state)
				{
					// While preparing, the pause button is shown, the title takes the service's
					// now-playing text, blinking stops and progress resets to 0:00.
					case Preparing:
					{
						// show connecting status
						if (audioService != null)
						{
							Audio462154.this.setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						// reset current track progress
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						// show current track stopped status
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						// seekBar may be null after onStop, so it is looked up again before being
						// reset.
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped track blanks the title, except when it already shows no_track,
						// which is left in place.
						if ((Audio462154.this.statusText != null) && !Audio462154.this.statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					}
					// Playing refreshes the whole playback UI, which also posts progressUpdater
					// again.
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					// Paused shows the play button and starts the time blinking.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
				}
				// Every state change redraws the rows so their play indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				// seek position has changed
				if (seekBar != null)
				{
					// Position broadcasts move the seek bar and time text directly, without asking
					// the service.
					int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				// now playing text has changed
				String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
				// An empty or missing text shows no_track; a real text while the service is
				// stopped blanks the title unless it currently shows no_track. Example: stopped,
				// title "Song A", new text "Song B" gives an empty title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					nowPlayingText = Audio462154.this.getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (Audio462154.this.statusText != null))
				{
					if (!Audio462154.this.statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				Audio462154.this.setTrackTitleText(nowPlayingText);
			}
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				// Error broadcasts replace the title with the message; a null message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (errorMessage != null)
				{
					Audio462154.this.setTrackTitleText(errorMessage);
				}
			}
		}
	}

	// set ringtone service receiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (RINGTONE_BROADCAST_RINGTONE_SET.equals(action))
			{
			}
			else if (RINGTONE_BROADCAST_ERROR.equals(action))
			{
			}
		}
	}

	// cache service receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// playlist manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results: a loaded or expanded playlist replaces the
		 * current one, a failed load triggers an expansion, and an expansion error hides the
		 * refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (PLAYLIST_BROADCAST_PLAYLIST_LOADED.equals(action))
			{
				// playlist loaded
				boolean isPlaying = ((audioService != null) && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist)));
				// Modes are read before the swap because the getEffective methods can fall back to
				// the current playlist; the new playlist is then given the user's modes instead of
				// the loaded ones.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				// The manager hands the result over through a static slot rather than the
				// broadcast; null means there is nothing to adopt.
				Playlist newPlaylist = Audio462154_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// fix the main playlist shuffle and repeat
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist carries the service's current track into the new playlist when
					// both describe the same list, before the adapter is rebound to it.
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleRepeatFromPlaylist();
					// A freshly loaded playlist is saved again; after an expansion this call is
					// absent, and expandPlaylist instead sets PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlaybackUi();
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.State.Paused))
					{
						startBlinking();
					}
				}
			}
			else if (PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
			{
				Audio462154.this.expandPlaylist();
			}
			else if (PLAYLIST_BROADCAST_PLAYLIST_EXPANDED.equals(action))
			{
				// Same isPlaying test as for a loaded playlist, taken before the playlist is
				// replaced.
				boolean isPlaying = ((audioService != null) && !((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSame(playlist)));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio462154_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;

					// fix the main playlist shuffle and repeat
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleRepeatFromPlaylist();
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				// The spinner is hidden even when no expanded playlist was available.
				Audio462154.this.hideRefreshProgress();
			}
			else if (PLAYLIST_BROADCAST_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (PLAYLIST_BROADCAST_ERROR.equals(action))
			{
				String statusString = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
				if (statusString != null)
				{
					// The status travels as an enum name; only ERROR_EXPANDING has an effect here,
					// stopping the spinner started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING :
							Audio462154.this.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache entry of each playlist track with the files on storage and with what
	 * the service is playing, on a background thread; doInBackground returns a Boolean telling
	 * onPostExecute whether the rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by the creator before execute; doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio462154 activity;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			Playlist activityPlaylist = activity.playlist;
			boolean changed = false;
			if ((activityPlaylist != null) && (activity.audioCacheService != null))
			{
				// Read-only mounts count too, as the checks below only test that cached files
				// exist.
				String state = Environment.getExternalStorageState();
				boolean isMounted = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Network state matters only for re-queueing QUEUED downloads.
				boolean networkConnected = ConnectivityChecker.isConnected();
				if (activity.audioService != null)
				{
					// When the service plays this playlist, audioItem is its current track;
					// otherwise AudioItem.empty() is compared instead.
					boolean isEqual = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem audioItem = (isEqual) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop stops early once onStop cancels the task.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							boolean trackIsEqual;
							if ((audioItem != null) && (playlistItem.uri != null) && (audioItem.uri != null))
							{
								// A playlist track is the playing one when the base names of the
								// two URIs match ignoring case; a null URI on either side means no
								// match.
								trackIsEqual = AudioItem.getBaseName(playlistItem.uri).equalsIgnoreCase(AudioItem.getBaseName(audioItem.uri));
							}
							else
							{
								trackIsEqual = false;
							}
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// Merged entries whose file is gone, or whose storage is not
								// mounted, are marked as not merged.
								if (cacheItem.downloaded)
								{
									if (!(isMounted && Audio462154.isCacheFilePresent(activity, cacheItem.filename)))
									{
										activity.audioCacheService.setItemMerged(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// An entry in DOWNLOADED state that is not yet merged becomes
									// merged if its file exists, otherwise it falls back to NONE.
									if (isMounted && Audio462154.isCacheFilePresent(activity, cacheItem.filename))
									{
										activity.audioCacheService.setItemMerged(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}
								CacheItem.State cacheState = cacheItem.state;
								// QUEUED entries of remote, non-live tracks are queued again, but
								// only while the network is connected.
								if (networkConnected && (cacheState == CacheItem.State.QUEUED))
								{
									if (playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
									{
										activity.audioCacheService.queueDownload(playlistItem.uri);
									}
								}
								else if (((cacheState == CacheItem.State.PLAYING) || (cacheState == CacheItem.State.STREAMING))
									&& (!isEqual || !trackIsEqual))
								{
									// An entry still marked PLAYING or STREAMING for a track the
									// service is not playing from this playlist is reset to
									// STOPPED.
									activity.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The service's current track is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused; other service states leave the entry
							// as it is.
							if (isEqual && trackIsEqual)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemState(uri, (activity.audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING));
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; no play states are
					// touched.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null)
						{
							String uri = playlistItem.uri;
							if (activity.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// Entries needing no change are skipped with continue, so
									// changed is set only after one of the setItem calls.
									if (isMounted && Audio462154.isCacheFilePresent(activity, cacheItem.filename))
									{
										continue;
									}
									activity.audioCacheService.setItemMerged(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
									{
										continue;
									}
									if (isMounted && Audio462154.isCacheFilePresent(activity, cacheItem.filename))
									{
										activity.audioCacheService.setItemMerged(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemState(uri, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to a Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The rows are redrawn only if the task was not cancelled and some entry changed.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// checks that a cached file exists on the external storage
	private static boolean isCacheFilePresent(Audio462154 activity, String filename)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the
		// service's cache path; any missing piece counts as absent.
		return (activity.audioCacheService != null) && (filename != null) && (filename.length() > 0)
			&& new File(activity.audioCacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * Loads the content ad into contentAdLayout after the base class's delayed ad handling;
	 * onCreate makes the same call.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// display sponsor ad
		SplashAdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	// permission request IDs
	protected static final int REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE = 1;	// set ringtone
	/**
	 * These write-settings codes share the values 1 to 3 with the storage codes further down, so a
	 * code recorded by requestWriteSettingsPermission can be passed straight to
	 * setTrackWithPermission when the settings screen returns.
	 */
	protected static final int REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION = 2;	// set notification
	protected static final int REQUEST_PERMISSION_WRITE_SETTINGS_ALARM = 3;	// set alarm

	/**
	 * First step of the chain when canWriteSettings is false: the request and track are recorded,
	 * and OK opens the system screen for this package, whose return onActivityResult handles;
	 * Cancel or dismissal clears both pending fields.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// show a dialog box to request permission
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			// Show permission dialog
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Open the app settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI makes the settings screen open on this app's entry.
						intent.setData(Uri.parse("package:" + APP_PACKAGE));
						Audio462154.this.startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
						break;
					}
					default:
					{
						pendingRequestCode = REQUEST_CODE_NONE;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = REQUEST_CODE_NONE;
				pendingTrackIndex = -1;
			}
		}
		);
	}

	// check if the device can write settings
	private boolean canWriteSettings()
	{
		// From API 23 the system grant is checked; earlier versions have no runtime grant for this
		// setting, so writing is taken as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// Request external write permission at run time for Marshmallow (API 23) and later SDKs
	protected static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;	// set ringtone
	protected static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;	// set notification
	protected static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM = 3;	// set alarm

	/**
	 * Second step: with storage permission already granted the track is set at once and the
	 * pending fields are cleared; otherwise the system prompt is shown, preceded by an explanation
	 * dialog when shouldShowRequestPermissionRationale says so, and onRequestPermissionsResult
	 * finishes the job.
	 */
	private void setTrackWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// if the permission has been granted...
		final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission == PackageManager.PERMISSION_GRANTED)
		{
			// set the track as the desired type
			switch (requestCode)
			{
				// Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
				// any other code sets nothing.
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE: setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION: setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM: setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = REQUEST_CODE_NONE;
			pendingTrackIndex = -1;
		}
		else
		{
			// If the user has previously denied the request, show the rational...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// show a dialog box to request permission
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					// Show permission dialog
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// pendingRequestCode equals requestCode here, having been stored
								// at the top of the method.
								ActivityCompat.requestPermissions(Audio462154.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = REQUEST_CODE_NONE;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = REQUEST_CODE_NONE;
						pendingTrackIndex = -1;
					}
				}
				);
			}
			else
			{
				// storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	// Permission callback
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// check permission result
		boolean granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

		// permission was granted
		switch (requestCode)
		{
			// Only the first grant result is checked, as only one permission is ever requested
			// here; the track comes from pendingTrackIndex because the callback carries only the
			// request code.
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE:
			{
				if (granted) setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			{
				if (granted) setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM:
			{
				if (granted) setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				// Other request codes are left to the base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending fields are cleared for every outcome, granted or not.
		pendingRequestCode = REQUEST_CODE_NONE;
		pendingTrackIndex = -1;
	}

	/**
	 * Resumes the chain after the write-settings screen: if writing is now allowed and a request
	 * is pending, the storage permission step runs next; if not, the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the system write settings screen
		if (requestCode == REQUEST_SYSTEM_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != REQUEST_CODE_NONE) && (pendingTrackIndex != -1))
				{
					setTrackWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = REQUEST_CODE_NONE;
				pendingTrackIndex = -1;
			}
		}
		// Called for every result so the base class still handles its own request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * with back or a touch outside goes to cancelListener, so each exit reaches the callers' reset
	 * code.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	// get the activity title for analytics
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio462154_activity_title);
	}

	// get the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ANALYTICS_ACTIVITY_TYPE;
	}

	// get the analytics event name
	private static String getAnalyticsEventName()
	{
		return ANALYTICS_EVENT_NAME;
	}

	// return whether we are a detail activity
	@Override
	protected boolean isDetailActivity()
	{
		return DETAIL_ACTIVITY;
	}

	// This method checks if our parent activity is reachable
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared reachability checker with this screen's configuration name.
		return parentReachability.isReachable(this, ACTIVITY_NAME);
	}

	// override toolbar visibility (default is false)
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// this method can be overridden to disable handling of custom window colors
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent classes come from the same resource array onCreate searches for activityIndex.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrackAt, which checks it
	 * against the adapter.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if (position < 0) return;
		playTrackAt(position);

		// log track play
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's group id names the command (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the track position, which onContextItemSelected decodes;
	 * without a playlist or with an invalid position no entries are added.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null)
			{
				menu.setHeaderTitle(playlistItem.title);
				// Track info is offered only for a track that exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, the same check setTrackAsSound makes.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareContextEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the current playlist to the service and asks for its current index,
				// or index 0 without a playlist, with player type 0 as in onStart.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);

				// log track play
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, previous and next are sent to the service;
			// otherwise only the local cursor moves and the rows are redrawn, and no playback
			// starts.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
			// naming the new state.
			if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a tap while
			// ONE_TRACK is active switches to ALL_TRACKS and shows repeating_all_songs.
			switch (getEffectiveRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Decodes the group id as the command and the item id as the track position, as set up in
	 * onCreateTrackContextMenu; unknown groups, and items whose id is -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// identify item type selected
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		// identify the index of the item selected
		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 6 :							// track info
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
					{
						Audio462154.this.gettingTrackInfoItem = playlistItem;
						// Showing the progress dialog makes onPrepareDialog start the fetch for
						// gettingTrackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// The three sound types share one flow: with write-settings access the storage
			// permission step runs, otherwise write-settings access is requested first with the
			// matching code.
			case 1 :							// selected a ringtone
			{
				if (ringtoneEnabled)
				{
					// if we can write settings....
					if (canWriteSettings())
					{
						// then set the track as the desired type
						setTrackWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_RINGTONE, index);
					}
				}
				break;
			}
			case 2 :							// selected a notification sound
			{
				if (notificationEnabled)
				{
					// if we can write settings...
					if (canWriteSettings())
					{
						// then set the track as the desired type
						setTrackWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_NOTIFICATION, index);
					}
				}
				break;
			}
			case 3 :							// selected an alarm sound
			{
				if (alarmEnabled)
				{
					// if we can write settings...
					if (canWriteSettings())
					{
						// then set the track as the desired type
						setTrackWithPermission(REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_SETTINGS_ALARM, index);
					}
				}
				break;
			}
			case 4 :							// share
			{
				if (shareContextEnabled)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem playlistItem = playlist.getItem(index);
						if (playlistItem != null)
						{
							// formatTrackText wraps the track text in listening_to; an empty
							// result falls back to naming this screen.
							String shareText = formatTrackText(playlistItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 11 :							// download and play
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(index);
					if ((playlistItem != null) && playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
					{
						// cache the song and set up the auto play intent
						int requestCode = RequestCodes.next();
						// Download and play: the cache is asked to download the track with a
						// PendingIntent that tells AudioService to play this index of this
						// playlist, carrying the manager prefix, the title and a nested
						// PendingIntent that reloads the playlist file.
						Playlist p = playlist;
						String title = playlistItem.title;
						Intent autoPlayServiceIntent = new Intent(ACTION_AUDIO_PLAY, null, this, AudioService.class);
						autoPlayServiceIntent.putExtra(EXTRA_TRACK_INDEX, index);
						autoPlayServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (p != null)
						{
							autoPlayServiceIntent.putExtra(EXTRA_PLAYLIST_ID, p.playlistId);
						}
						autoPlayServiceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio462154_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							autoPlayServiceIntent.putExtra(EXTRA_TITLE, title);
						}
						// The reload PendingIntent and the play PendingIntent each get their own
						// RequestCodes.next value, so the system keeps them as separate
						// PendingIntents.
						Intent loadIntent = Audio462154_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						autoPlayServiceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, requestCode, autoPlayServiceIntent, 0);
						if (intent != null)
						{
							// A bound cache service receives the download together with the play
							// PendingIntent; otherwise the same request travels as extras on an
							// AudioCacheService intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(playlistItem.uri, false, true, intent);
							}
							else
							{
								// starting the service queues the download
								Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
								serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
								serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
								startService(serviceIntent);
							}

							// log track download
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12 :							// download
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(index);
					if ((playlistItem != null) && playlistItem.isRemote() && !playlistItem.trackType.isLiveStream())
					{
						// Plain download: same routing as above without an autoplay intent; local
						// tracks and live streams are skipped.
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD,
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
							serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.queueDownload(playlistItem.uri);
						}
					}
				}
				break;
			}
			case 13 :							// cancel download
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
					{
						AudioCacheService service = audioCacheService;
						String uri = playlistItem.uri;
						if ((service.cache != null) && (uri != null) && (uri.length() > 0))
						{
							// Cancelling applies only to QUEUED or DOWNLOADING entries; the
							// request goes to FileDownloader with the URI, the current time and
							// the active cache file name.
							CacheItem.State state = service.cache.getState(uri);
							if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING))
							{
								Intent cancelIntent = new Intent(ACTION_DOWNLOAD_CANCEL,
									null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra(EXTRA_FROM_URI, uri);
								cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
								cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, service.currentFilename);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track.
			case 14 :
			case 15 :		// play
			{
				playTrackAt(index);

				// log track play
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16 :		// pause
			{
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track.
				if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.errorCount = 0;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17 :		// stop
			{
				if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.errorCount = 0;
					audioService.setAutoAdvance(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18 :		// reset play position
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean updateTrack = false;
					// For the playing track the service seeks to 0 and the cached value is reset;
					// for any other track only the cached value is reset, which needs a bound
					// cache service; rows are redrawn only after one of these.
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.errorCount = 0;
						audioService.setAutoAdvance(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemValue(playlist.getUri(index), 0);
						}
						updateTrack = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemValue(playlist.getUri(index), 0);
						updateTrack = true;
					}
					if (updateTrack)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19 :		// delete
			{
				if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null)
					{
						// Deletion goes to the bound cache service, or through a started
						// AudioCacheService when it is not bound.
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent(ACTION_CACHE_DELETE,
								null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, playlistItem.uri);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.deleteItem(playlistItem.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports no telephony.
		boolean isPhone = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// if manager is not available, we assume telephony
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
		{
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nTypeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				nTypeName = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				nTypeName = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				nTypeName = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(nTypeName);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitleText(String titleText)
	{
		// statusText is updated even when the view is missing, so checks against it and the saved
		// state still see the latest title.
		statusText = titleText;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Checks in order: read-write storage, a playlist, a valid index, a track that is not a live
	 * stream, and telephony for ringtones, each failure with its own toast; only then is
	 * SetRingtoneService started with the item, the playlist's audio folder and the type, and its
	 * result broadcasts go to SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		// make sure we have external storage
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null)
				{
					if (audioItem.trackType.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast toast = Toast.makeText(Audio462154.this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast toast = Toast.makeText
								(
									Audio462154.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
								);
							toast.show();
						}
						else
						{
							Intent serviceIntent = new Intent(Audio462154.this, SetRingtoneService.class);
							serviceIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
							serviceIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.audioFolder);
							serviceIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(Audio462154.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio462154.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast toast = Toast.makeText(Audio462154.this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	// starts playing a track
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			// The playlist cursor moves even when the checks below stop playback.
			playlist.setCurrentIndex(trackIndex);
		}

		// sanity checks
		AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
		// An index for which the adapter returns no item ends the call with nothing sent.
		AudioItem playlistItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (playlistItem == null) return;
		// Without a service reference nothing is sent and no binding is requested.
		if (audioService == null) return;

		audioService.setPlaylist(playlist);
		audioService.errorCount = 0;
		audioService.setAutoAdvance(false);

		// start the audio service
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		startService(intent);
		// Dropping trackTitleView makes updatePlaybackUi take the title from the service again,
		// since it rewrites the title whenever that field is null.
		trackTitleView = null;
		// If the service is not bound yet, the same play intent is used to bind, and
		// onServiceConnected refreshes the UI.
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updatePlaybackUi();
		}
	}

	/**
	 * Only a read-write mount counts here, unlike the sync task's check.
	 */
	private static boolean isExternalStorageMounted()
	{
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	// start blinking the current time if not already blinking
	private void startBlinking()
	{
		if (blinker != null)
		{
			Blinker activeBlinker = blinker;
			// The running flag keeps repeated calls during a pause from posting the runnable
			// twice.
			if (!activeBlinker.running)
			{
				activeBlinker.handler.postDelayed(activeBlinker.runnable, activeBlinker.interval);
				activeBlinker.running = true;
			}
		}
	}

	// stop blinking and leave the current time visible
	private void stopBlinking()
	{
		// Requires the time view to exist, since it is made visible again after the blinker stops.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(Audio462154.this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio462154.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Closing the dialog either way clears showingTrackInfo, which
							// onSaveInstanceState records.
							showingTrackInfo = false;
						}
					}
					)
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
					)
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(Audio462154.this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the fetch and removes the dialog,
						// so the next request builds a fresh one.
						if (trackInfoTask != null)
						{
							Audio462154.this.trackInfoTask.cancel(true);
							Audio462154.this.trackInfoTask = null;
							Audio462154.this.gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				);
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	// update the playback user interface elements
	private void updatePlaybackUi()
	{
		// get the seek bar
		seekBar = findViewById(R.id.seekbar);
		// Two states: without a service playing this playlist the controls reset to 0:00 and
		// no_track; otherwise the seek bar is enabled and gets the service's duration and
		// position.
		if (seekBar != null)
		{
			// disable seek bar if not playing otherwise enable it
			if ((audioService == null) || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// A service without a track leaves the seek bar enabled at 0.
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// set current track text
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						// The title is taken from the service only when no title view is cached,
						// no status text exists, or the status is no_track, so a title set by a
						// broadcast is kept.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					// Positions and durations of -1 are shown as 0:00.
					int position = audioService.getPosition();
					String positionText = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormatter.formatTime(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionText);

					// set total time text
					int duration = audioService.getDuration();
					String durationText = "0:00";
					if (duration != -1)
					{
						durationText = TimeFormatter.formatTime(duration);
					}
					setTotalTimeText(durationText);
					if (audioService.isPlaying())
					{
						// Each call while playing posts another progressUpdater run after 1000 ms.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is set on every call; a user drag seeks the service only when
				// it plays this playlist, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (audioService != null))
						{
							if (isPlayingCurrentPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				}
				);

				// The buttons follow the service's actual play state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service and playlist both exist and the service's playlist isSame as
		// this one.
		return !((audioService == null) || (playlist == null) || !playlist.isSame(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean showPause)
	{
		// Pause is shown only when asked for and the service plays this playlist; when both
		// buttons exist exactly one is visible after each call. Example: showPause true while
		// another screen's playlist plays shows play.
		boolean isPlaying = (showPause && isPlayingCurrentPlaylist());

		// update "play" button to show "play"
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// update "pause" button to show "pause"
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showRefreshProgress()
	{
		// Show an indeterminate progress spinner on the refresh menu item,
		// or remember to do so once the menu is ready
		if (refreshMenuItem != null)
		{
			// With the menu ready the spinner shows at once by expanding the action view;
			// otherwise the request is remembered for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress()
	{
		// Show the refresh icon instead.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clears any remembered request, so a later menu creation does not show the spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Builds the controls and list, restores saved state, then obtains the playlist: from the
	 * playlist manager when it is expandable, or directly from resource arrays otherwise; service
	 * binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get a reference to the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio462154_activity_title);

		// show media controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking a
			// new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A null result hides the stub.
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// assign navigation button listeners
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		// prev and next buttons
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

		// get the list view
		recyclerView = findViewById(R.id.recycler);
		// R.id.recycler must exist in audio_main, as recyclerView is used without a null check
		// here and in several handlers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// get activity index for analytics
		if (activityIndex == -1)
		{
			// Finds this class in the configured list by full name. Example: an entry
			// "Audio462154" matches when the package name plus "." plus the entry equals
			// getClass().getName().
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0, nCount = activityClasses.length; i < nCount; ++i)
			{
				if (thisClassName.equals(packagePrefix + activityClasses[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// restore state
		boolean restored_showingTrackInfo = false;
		// Restores the track info fields, the status text and the menu flags written by
		// onSaveInstanceState; the key strings must match there.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");			// get the track info flag to restore later
			restored_showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track whose info was still being fetched counts as showing info too.
			if (gettingTrackInfoItem != null) restored_showingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean restartingFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack gives a track index to start once the service and playlist are ready;
			// -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			restartingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play of track 0 applies only to a fresh launch without the fromNotification extra
		// set.
		initialAutoPlay = (savedInstanceState == null) && !restartingFromNotification;
		// When the manager is idle, the playlist is requested or built here; when it is busy,
		// nothing is requested and the receiver handles whatever it broadcasts.
		if (!Audio462154_PlaylistManager.isLoadingOrExpanding(this))
		{
			// refresh the playlist if necessary
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The saved playlist may be up to PLAYLIST_MAX_AGE_MILLISECONDS old, 86,400,000 ms
				// or 24 hours, except when track info is or was showing, where 0 is passed; the
				// answer arrives as a LOADED or NOT_LOADED broadcast.
				loadPlaylist(!showingTrackInfo && !restored_showingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
			}
			else
			{
				// build the playlist from the track resources
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.name = PLAYLIST_NAME;
				// A FIXED playlist built from four parallel resource arrays: files, titles,
				// descriptions and track types.
				playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.FIXED;
				Resources res = getResources();
				playlistExpander.setTracks
				(
					res.getStringArray(R.array.Audio462154_track_files),
					res.getStringArray(R.array.Audio462154_track_titles),
					res.getStringArray(R.array.Audio462154_track_descriptions),
					res.getStringArray(R.array.Audio462154_track_types)
				);
				playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				// The expander takes the user's effective modes so the playlist starts with them.
				playlistExpander.shuffleMode = getEffectiveShuffleMode();
				playlistExpander.repeatMode = getEffectiveRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				playlist = playlistExpander.build();
				// The adapter is built right away, as nothing was requested from the manager.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// A fresh launch recomputes the flags; a recreated screen keeps the restored ones.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio462154_PlaylistManager.isExpanding(this))
			{
				// An expansion in progress shows the spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING
				// hides it.
				showRefreshProgress();
			}
		}

		// use the music volume stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SplashAdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// configure orientation
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// lastRotation is recorded only when a default display is available.
		if (display != null) lastRotation = display.getRotation();

		// applyToolbarColors
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background colour from the swatch, and the music controls keep their colour
		// then.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Resolves accentColor and tintColor and paints the controls: -1 asks for the toolbar theme's
	 * foreground, keeping the previous accent if no theme is set; play, pause, previous, next and
	 * the texts get the accent, while shuffle and repeat get the tint used for their inactive
	 * look.
	 */
	private void applyToolbarColors(int swatchColor)
	{
		int themeResId;
		if (swatchColor == -1)
		{
			themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeResId));
				accentColor = swatchColor;
			}
		}
		else
		{
			accentColor = swatchColor;
		}
		tintColor = accentColor;
		themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			// The tint is derived from the theme and the accent, and equals the accent when no
			// toolbar theme is set.
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemeAttributes(this, themeResId), accentColor);
		}

		ImageView icon = findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(accentColor);
		}
	}

	private void updateShuffleRepeatFromPlaylist()
	{
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private SharedPreferences getPrefs()
	{
		// Private preference file named by PREFERENCES_NAME, shared by every instance of this
		// screen.
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		// getSavedShuffleMode defaults to SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks below apply only if getPrefs returns null.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

		// default to main playlist object
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		// Same order as for shuffle: saved preference, then playlist, then service, then OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		// default to main playlist object
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void saveShuffleMode(Playlist.ShuffleMode shuffleMode)
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}
	}

	private void saveRepeatMode(Playlist.RepeatMode repeatMode)
	{
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode constant
		// name.
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preference file, separate from PREFERENCES_NAME.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int firstVisiblePosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisiblePosition);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// The first completely visible row is stored; with no row fully visible, 0 is used.
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisiblePosition);

					// save the player state and current track
					if (playlist != null)
					{
						// The player state and current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistAdapter()
	{
		// refresh the adapter
		if (recyclerView == null) return;

		// The adapter is created once; later calls only swap its playlist and keep the same
		// adapter object.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioPlaylistAdapter
				(
					Audio462154.this, Audio462154.this, Audio462154.this, playlist
				)
			);
		}
		else
		{
			AudioPlaylistAdapter adapter = (AudioPlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The scroll position is restored on every refresh.
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			// if we are set to play automatically, run that now
			if (autoPlayTrack >= 0)
			{
				boolean isEqual = playlist.isSame(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different
				// playlist; a service playing, or paused on this playlist, is left alone. Example:
				// service paused on this playlist with AutoPlayTrack 2 plays nothing, yet the
				// request is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !isEqual))
				{
					playTrackAt(Audio462154.this.autoPlayTrack);
				}
				autoPlayTrack = -1;
				initialAutoPlay = false;
			}
			else if (initialAutoPlay)
			{
				boolean isEqual = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isEqual))
				{
					playTrackAt(0);
				}
				initialAutoPlay = false;
			}
		}
	}

	private void savePlaylist()
	{
		// save the loaded playlist asynchronously
		Intent intent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio462154_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The playlist is placed in the manager's static slot before the save request is started.
		Audio462154_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAge)
	{
		// load the saved playlist asynchronously
		Intent intent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio462154_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		// maxAge is passed to the manager unchanged.
		intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// expand the playlist automatically (and forcibly)
		Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Audio462154_PlaylistManager.class);
		// Seeds the manager with a playlist carrying this screen's name, modes and owner but no
		// tracks, and passes the resource ids of the four track arrays plus a request to save
		// after expanding.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.name = PLAYLIST_NAME;
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.shuffleMode = getEffectiveShuffleMode();
		playlistExpander.repeatMode = getEffectiveRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio462154_PlaylistManager.setLastPlaylist(playlistExpander.build());
		expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Audio462154_track_files);
		expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Audio462154_track_titles);
		expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio462154_track_descriptions);
		expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio462154_track_types);
		expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);

		// show refresh progress
		showRefreshProgress();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Only expandable playlists are refreshed on restart, driven by the manager's last
			// status: EXPANDED triggers a new expansion, SAVED a load of a file up to 24 hours
			// old, and other statuses do nothing.
			SplashAdLoader.reset();
			PlaylistStatus status = Audio462154_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back; the track info item is stored only while a fetch is
	 * running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save the item whose track info is being fetched
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// get whether we are showing the track info and it's scroll position
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no value
		// is written and onCreate reads 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so the next refreshPlaylistAdapter can restore
		// it.
		saveListPosition();
		retainingConfiguration = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress before returning the base class's
		// instance.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fills the dialog from the stored fields; each optional section, namely artist,
				// album, year, stream status and description, is hidden with its heading and
				// divider when its text is null or empty.
				if (showingTrackInfo && (trackInfoView != null))
				{
					// update title (required)
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// The title always shows, with track_has_no_title when it is empty.
						textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// update artist
					View heading, line;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// update album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// update year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// update shoutcast data
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					// update description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// restore scroll position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Starts the fetch for gettingTrackInfoItem: live streams use StreamInfoTask unless
			// hasNewBadHtml rejects the URI, asset tracks use AssetInfoTask on an asset file
			// descriptor, and other tracks use FileInfoTask; each path ends in showTrackInfoAsync
			// or an equivalent posted runnable.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem trackItem = this.gettingTrackInfoItem;
				if (trackItem != null)
				{
					if (trackItem.trackType.isLiveStream())
					{
						// query the stream status unless it failed last time
						if (hasNewBadHtml(trackItem.uri))
						{
							this.gettingTrackInfoItem = trackItem;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Callback()
							{
								@Override
								public void onTrackInfoComplete(StreamInfo info)
								{
									showTrackInfoAsync(trackItem, info);
								}
							}
							);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{trackItem.uri});
						}
						else
						{
							// A rejected stream URI skips the query and shows the dialog with
							// empty stream info.
							showTrackInfoAsync(trackItem, StreamInfo.empty());
						}
					}
					else
					{
						this.gettingTrackInfoItem = trackItem;
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoComplete(StreamInfo info)
							{
								showTrackInfoAsync(trackItem, info);
							}
						};
						if (trackItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;

							// load the track info from the asset file
							try
							{
								String filename = trackItem.uri;
								// A screen recreated while its playlist still loads has none yet;
								// the packaged sounds' folder stands in for it.
								String audioFolder = (playlist != null) ? playlist.audioFolder : Playlist.SOUNDS_FOLDER;
								// With a known folder name the asset path is folder/filename;
								// otherwise the URI is used as the path.
								String path = (audioFolder != null) && !"".equals(audioFolder) ? audioFolder + "/" + filename : filename;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException exception)
							{
								// If the asset cannot be opened, the info dialog still appears,
								// built from the playlist item alone.
								exception.printStackTrace();
								trackInfoTask = null;
								this.gettingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(trackItem, StreamInfo.empty());
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
											hasNewBadHtml(trackItem.uri);
										}
									}
									);
								}
							}
						}
						else
						{
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							trackInfoTask = fileInfoTask;
							fileInfoTask.execute(new String[]{trackItem.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no item there is nothing to fetch, so the progress dialog is removed in
					// a runnable posted to run after this call returns.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					);
				}
				break;
			}
		}
	}

	/**
	 * Finishes a fetch from a task callback: the task and item are cleared at once, then a posted
	 * runnable swaps the progress dialog for the info dialog with its scroll reset to the top.
	 */
	private void showTrackInfoAsync(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					showTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			}
			);
		}
	}

	/**
	 * Turns an item and optional stream info into the dialog fields. Example: item title "Radio"
	 * with stream title "Song" gives "Radio", two line separators, then "Song"; artist, album and
	 * year are always cleared and the description comes from the item.
	 */
	private void showTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcast;
		// The empty marker is detected by reference against StreamInfo.empty().
		if ((info != null) && (info != StreamInfo.empty()))
		{
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getTitle().length() > 0)
				? (item.title + lineSeparator + lineSeparator + info.getTitle())
				: item.title;
			// Status reads online for any non-zero info.status, followed on separate lines by
			// current and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
				+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
				+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
				+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasNewBadHtml(String html)
	{
		// True when the URI is non-null and differs from lastBadHtml.
		return ((html != null) && !html.equals(lastBadHtml));
	}

	/**
	 * Binds both services and registers the three receivers, each only if not already done; onStop
	 * undoes all of it, so each visible period holds one binding per service and one registration
	 * per receiver.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to service here
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
			// service if it is not running.
			Intent intent = new Intent(ACTION_AUDIO_START, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service
		if (!cacheServiceBound)
		{
			// A refused bind leaves cacheServiceBound false, so the next onStart tries again.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// make sure we get alerted when the audio service state changes
		if (audioServiceReceiver == null)
		{
			// Registered with the LocalBroadcastManager, so only broadcasts sent through it inside
			// this app arrive.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			// CATEGORY_DEFAULT is added to each filter; a broadcast matches only if every category
			// it carries is in the filter.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// make sure we get alerted when the ringtone setting is finished
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(RINGTONE_BROADCAST_RINGTONE_SET);
			filter.addAction(RINGTONE_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// make sure we get alerted when the playlist changes state
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter
				(
					PLAYLIST_BROADCAST_PLAYLIST_LOADED
				);
			filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// indicate playlist status
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// save the playlist
		if (playlistExpandable && !Audio462154_PlaylistManager.isSavingOrExpanding(this))
		{
			// Expandable playlists are saved when leaving, unless the manager is already saving or
			// expanding.
			savePlaylist();
		}

		// cancel background tasks
		if (cacheSyncTask != null)
		{
			// Cancelling stops the sync loop at its next check, and onPostExecute is not run for a
			// cancelled task.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind from services
		if (serviceBound || serviceBindRequested)
		{
			// A requested binding is undone too, connected or not. Both flags are reset so onStart
			// binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			// The reference is dropped so the handlers fall back to starting AudioCacheService
			// with intents.
			audioCacheService = null;
		}

		// unregister broadcast receivers
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// release UI components
		trackTitleView = null;
		// These views are looked up again when next needed.
		seekBar = null;

		// Hiding also clears a remembered spinner request.
		hideRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// cancel running tasks
		if (trackInfoTask != null)
		{
			// A running info task is cancelled with interruption allowed.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		// release other objects
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Keeps or removes the share and refresh items; the refresh item is remembered only when
	 * needRefreshAction is set, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// build the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// create the share menu item
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					// assign share icon
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// create the refresh menu item
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The menu is finished by the base class's three-argument onCreateOptionsMenu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items matching the current shuffle and repeat modes; repeat_mode_off is
	 * checked for any mode other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// check the current shuffle mode
		MenuItem shuffleModeGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeGroup != null)
		{
			SubMenu shuffleModeMenu = shuffleModeGroup.getSubMenu();
			if (shuffleModeMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeMenu.findItem(shuffleModeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// check the current repeat mode
		MenuItem repeatModeGroup = menu.findItem(R.id.repeat_mode);
		if (repeatModeGroup != null)
		{
			SubMenu repeatModeMenu = repeatModeGroup.getSubMenu();
			if (repeatModeMenu != null)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem item = repeatModeMenu.findItem(repeatModeId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// The list scrolls to the current track only when the service plays this playlist
				// and its index is valid; otherwise a toast appears.
				if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
				{
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Refresh saves the scroll position first, then forces an expansion that shows the
				// spinner.
				saveListPosition();
				expandPlaylist();

				// log menu action
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat choices from the menu need a playlist and show no toast.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share :
			{
				// create default text of current track playing
				String shareText = "";
				// Share text, first choice: listening_to with the service's now-playing text
				// unless it is no_track, then a space and the track URI if the item has a link;
				// second choice: the playlist's current item; last: the screen title.
				if ((audioService != null) && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
						&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasLink())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareText = formatTrackText(playlist.getCurrentItem());
				}

				// if nothing set, share screen
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				// send the "share" intent
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// These two leave handled false, so the base class also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				// SEQUENTIAL and any other mode reset the icon and use the inactive tint; SHUFFLE
				// keeps the icon and uses the accent.
				case SEQUENTIAL:
				{
					final Resources res = this.getResources();
					shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					final Resources res = this.getResources();
					shuffleIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		// OFF uses the plain repeat icon with the tint, ONE_TRACK the single-repeat icon with the
		// accent, ALL_TRACKS the plain icon with the accent.
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			final Resources res = this.getResources();
			switch (repeatMode)
			{
				case OFF:
				{
					repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					int onRepeatColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(onRepeatColor);
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to both the activity playlist and the service's playlist, then
	 * updates the icon, stores the preference and shows the message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// if we switched to shuffle then rebuild the shuffled array
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Switching to SHUFFLE builds a new shuffle order; switching to SEQUENTIAL leaves
				// shuffleOrder untouched.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// if we switched to shuffle then rebuild the shuffled array
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// reuse our shuffle order when the service playlist has the same tracks
				boolean retain = false;
				// The service reuses this playlist's order when it has no items or the same count,
				// so both lists shuffle alike. Example: 12 items on each side copies our 12-entry
				// order; 12 against 15 makes the service shuffle on its own.
				if ((playlist != null) && (playlist.shuffleOrder != null))
				{
					if ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
						|| (playlist.shuffleOrder.size() == servicePlaylist.items.size()))
					{
						// A new ArrayList is made, so later changes to one order do not show in
						// the other.
						servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						retain = true;
					}
				}
				if (!retain)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// save the state if possible
		saveShuffleMode(shuffleMode);

		// if message provided, show toast
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			// The service gets the mode through its setter, the activity playlist through its
			// field.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// save the state if possible
		saveRepeatMode(repeatMode);

		// if message provided, show toast
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			// The toast is created once with empty text and only its text changes afterwards.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text: the title plus, in parentheses, whichever of album, artist and publisher
	 * exist, then the URI if the item has a link; without a title, the URI alone. Example: title
	 * "Song", album "Hits", artist "Band" and no link gives "Song (Hits, Band)", always wrapped in
	 * listening_to.
	 */
	private String formatTrackText(AudioItem audioItem)
	{
		String trackString = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String publisher = audioItem.publisher;

				// does the track have a publisher, artist or album metadata?
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasPublisher = (publisher != null) && (publisher.length() > 0);

				// if so then build text showing them
				if (hasAlbum || hasArtist || hasPublisher)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasPublisher)
						{
							title += ", " + publisher;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasPublisher)
						{
							title += ", " + publisher;
						}
					}
					else if (hasPublisher)
					{
						title += publisher;
					}
					title += ")";
				}
				// The title is non-empty on this path, so a space always separates it from the
				// link.
				if (audioItem.hasLink())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
				trackString = title;
			}
			else	// display url only
			{
				// Without a title the URI alone is used, or empty text if there is no URI.
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					trackString = uri;
				}
			}
		}
		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Hands a new playlist to the service while keeping its current track: the activity's playlist
	 * is compared field by field with the service's, and if they differ and the new playlist is
	 * not isSame as the service's, nothing changes; otherwise the current index is carried over,
	 * the player state copied and the playlist set.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Without a service or a playlist there is nothing to merge.
		if ((audioService == null) || (newPlaylist == null)) return;

		Playlist oldPlaylist = audioService.getPlaylist();
		if (oldPlaylist != null)
		{
			// check whether our main playlist is identical to the service playlist
			Playlist.prepare();
			Playlist mainPlaylist = playlist;
			boolean identical = true;
			// Identical when the activity and service share one instance, or when all ten listed
			// fields are equal by EqualityUtils.
			if (mainPlaylist != oldPlaylist)
			{
				// instanceof is false for null, so a missing activity playlist counts as not
				// identical.
				if (mainPlaylist instanceof Playlist)
				{
					if (!EqualityUtils.areEqual(oldPlaylist.name, mainPlaylist.name)
						|| !EqualityUtils.areEqual(oldPlaylist.playlistId, mainPlaylist.playlistId)
						|| !EqualityUtils.areEqual(oldPlaylist.ownerClassName, mainPlaylist.ownerClassName)
						|| !EqualityUtils.areEqual(oldPlaylist.audioFolder, mainPlaylist.audioFolder)
						|| !EqualityUtils.areEqual(oldPlaylist.shuffleMode, mainPlaylist.shuffleMode)
						|| !EqualityUtils.areEqual(oldPlaylist.updateMode, mainPlaylist.updateMode)
						|| !EqualityUtils.areEqual(oldPlaylist.repeatMode, mainPlaylist.repeatMode)
						|| !EqualityUtils.areEqual(oldPlaylist.expandState, mainPlaylist.expandState)
						|| !EqualityUtils.areEqual(oldPlaylist.items, mainPlaylist.items)
						|| !EqualityUtils.areEqual(oldPlaylist.shuffleOrder, mainPlaylist.shuffleOrder))
					{
						identical = false;
					}
				}
				else
				{
					identical = false;
				}
			}
			if (!identical)
			{
				// transfer the current track to the new playlist
				if (!oldPlaylist.isSame(newPlaylist)) return;

				// keep the service's current track if it is still the current one
				int newIndex = oldPlaylist.getCurrentIndex();
				// The service's own index is kept when it still points at the service's current
				// item; otherwise that item is searched for in the new playlist, first by equals,
				// then by URI ignoring case. Example: index 5 no longer holding the current track,
				// which now sits at index 7 of the new list, gives 7.
				if ((newIndex == -1) || !AudioItem.isSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
				{
					newIndex = -1;
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						// look for same object
						if ((newPlaylist.items != null) && (currentTrack != null))
						{
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++)
							{
								if (currentTrack.equals(newPlaylist.items.get(i)))
								{
									newIndex = i;
									break;
								}
							}
						}

						// look for same track URL
						if (newIndex == -1)
						{
							String trackUrl = currentTrack.uri;
							if ((newPlaylist.items != null) && (trackUrl != null))
							{
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++)
								{
									if (trackUrl.equalsIgnoreCase(newPlaylist.items.get(i).uri))
									{
										newIndex = i;
										break;
									}
								}
							}
						}
					}
				}
				// A search that found nothing leaves -1, and the new playlist keeps its own index.
				if (newPlaylist.isValidIndex(newIndex))
				{
					newPlaylist.setCurrentIndex(newIndex);
				}
			}
			// The player state is copied even when the playlists were identical.
			newPlaylist.playerState = audioService.getState();
		}
		// Also reached when the service had no playlist, in which case it simply receives the new
		// one.
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

}
