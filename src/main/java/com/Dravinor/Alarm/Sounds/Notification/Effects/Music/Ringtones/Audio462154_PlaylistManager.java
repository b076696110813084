package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio462154_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts are built from this prefix, but extras use EXTRA_PREFIX, so a second
	 * copy of this service with a different action prefix still reads and writes the same extra
	 * keys.
	 */
	private static final String ACTION_PREFIX = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.Audio462154.PlaylistManager.";

	/**
	 * Name of the preferences file holding the status.
	 */
	private static final String PREFERENCES_NAME = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.Audio462154.PlaylistManager";

	/**
	 * Prefix of the intent extras used by this service.
	 */
	private static final String EXTRA_PREFIX = "com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.";

	/**
	 * All intents accepted by this service have this prefix. This is needed in
	 * case we want multiple instances of this service with same behaviour but
	 * able to carry different intents.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Action for the intent that loads a playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to create or recreate an expanded playlist -- used after loading
	 * a playlist from a file. The actual data needed to create the playlist
	 * is supplied in the intent that started this service.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save the current playlist.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel current operation.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast sent when a playlist has been loaded successfully.
	 */
	private static final String BROADCAST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent when a playlist has not been loaded successfully.
	 */
	private static final String BROADCAST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent when a playlist has been expanded successfully.
	 */
	private static final String BROADCAST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent when a playlist has been saved successfully.
	 */
	private static final String BROADCAST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent when an error occurs while doing a requested operation.
	 */
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Name of the file or resource holding the playlist.
	 */
	protected static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Status of the playlist manager sent with broadcasts.
	 */
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Resource identifier storing the files to be expanded.
	 */
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Resource identifier storing the titles of files to be expanded.
	 */
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Resource identifier storing the description of files to be expanded.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource identifier storing the track types of files to be expanded.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra, when creating an expanded playlist, that indicates
	 * the playlist should be saved once is expanded.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra holding the identifier of the playlist where additional
	 * operations will be carried. This is the id of the {@link Playlist}.
	 */
	protected static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Maximum age of the stored playlist; older playlists are considered stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Represents the store that the app uses to cache the playlist. It is
	 * the object serialized during save operations.
	 */
	private volatile Playlist.PlaylistStore playlistStore;

	/**
	 * Creates the expanded, app-usable playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set when a CANCEL action is received.
	 */
	private volatile boolean cancelled = false;

	/*
	 * A reference to the loaded playlist.
	 * This is a static because we want shared state.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Returns the reference to the last loaded or expanded playlist.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}

	/**
	 * Sets the last playlist instance.
	 * @param playlist
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}

	/**
	 * Manages local notifications of events that this service broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds the intent that loads the playlist.
	 *
	 * @param context Context of caller app used to locate the service.
	 * @param savedPlaylistFile Name of the file or resource where the playlist is stored
	 *
	 * @return The intent with an extra with the path to the file.
	 */
	static Intent createLoadIntent(Context context, String savedPlaylistFile)
	{
		Intent intent = new Intent(
				Audio462154_PlaylistManager.ACTION_LOAD, null, context, Audio462154_PlaylistManager.class
				);

		intent.putExtra(Audio462154_PlaylistManager.EXTRA_FILENAME, savedPlaylistFile);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never reported as STALE. The 24-hour default in onHandleIntent
		// applies only when this extra is absent.
		intent.putExtra(Audio462154_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Get a new instance of {@link Playlist.PlaylistStore} and try to load
	 * the given file. The store instance is stored in {@link #playlistStore}.
	 * Returns the loaded playlist or null if the cache store is no good.
	 *
	 * @param filename
	 */
	private Playlist loadPlaylist(String filename, long maxTimeMillis)
	{
		long now;

		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore == null)
			return null;

		try {
			// The time is taken before loading, so however long the load takes does not count
			// toward the playlist's age.
			now = System.currentTimeMillis();
			this.playlistStore.load(this, filename);

			// A FAILED load returns without changing the status, so the NOT_LOADED broadcast then
			// carries LOADING as its status.
			if (this.playlistStore.isCancelled()
					|| this.playlistStore.state == Playlist.PlaylistStore.State.FAILED) {
			/*
			 * Nothing to create when the load was cancelled or failed.
			 */
				return null;
			}

			// For example, a timestamp 1,000 ms before now gives an age of 1,000, which is
			// accepted under the 86,400,000 ms default. A timestamp in the future gives a negative
			// age, which is rejected.
			long age = now - this.playlistStore.timestamp;
			/*
			 * Reject playlists older than the allowed maximum age, or
			 * stored with a time in the future. A maximum age of zero
			 * or less disables the check.
			 */
			if (maxTimeMillis > 0 && (age < 0 || age > maxTimeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			/*
			 * At this point all is loaded. Create the playlist from the store.
			 */
			Playlist result = new Playlist(this.playlistStore, this, (byte) 0);
			setStatus(PlaylistStatus.FRESH);

			/*
			 * Let the audio service know about the loaded playlist.
			 */
			AudioService.onPlaylistLoaded(result);

			return result;

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return null;
	}

	/**
	 * Reads and returns the status from the preferences file.
	 * @param contextWrapper a context wrapper, usually the app's root activity.
	 * @return the status stored in the preferences file, which represents
	 * the saved state of the PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		SharedPreferences sharedPreferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		sharedPreferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE
				);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusName = sharedPreferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()
					);

			// The stored name must match a PlaylistStatus constant, because valueOf throws
			// otherwise. A missing key yields UNKNOWN.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	/**
	 * Tells whether we are expanding and creating an app-playable array of tracks.
	 * @param contextWrapper a context wrapper, usually the app's root activity.
	 * @return true if a playlist is being expanded, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These checks read the persisted status rather than the field, so they can be called from
		// any component without a service instance.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether the playlist is being loaded or expanded.
	 * @param contextWrapper a context wrapper, usually the app's root activity.
	 * @return true if a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tells whether we are saving or creating the expanded array of tracks.
	 * @param contextWrapper a context wrapper, usually the app's root activity.
	 * @return true if a playlist is being saved or expanded, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the internal status of the playlist manager to the given value,
	 * and saves the status to the preferences file.
	 * @param status the desired status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The key must stay "STATUS" to match readStatus.
		saveStatus("STATUS", status);
	}

	/**
	 * Constructor for the service.
	 */
	public Audio462154_PlaylistManager()
	{
		// This name is given to the worker thread that runs onHandleIntent.
		super("Audio462154_PlaylistManager");
	}

	/**
	 * Method invoked when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		/*
		 * Get the manager for local (in-app) broadcast.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any operations that execute in parallel.
	 */
	@Override
	public void onDestroy()
	{
		/*
		 * Unless saving, cancel a store that is still finding or
		 * loading the file.
		 */
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
			// Only a store that is still FINDING or LOADING is marked CANCELLED. A finished or
			// failed store keeps its state.
			if (this.playlistStore.state == Playlist.PlaylistStore.State.FINDING ||
					this.playlistStore.state == Playlist.PlaylistStore.State.LOADING) {
				this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
			}

		}

		if (this.playlistExpander != null) {
			if (this.playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING ||
					this.playlistExpander.state == Playlist.PlaylistExpander.State.FINDING) {
				this.playlistExpander.cancel();
			}
		}

		super.onDestroy();

	}

	/**
	 * Handles action LOAD, EXPAND, and SAVE
	 * in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			/*
			 * Change status to LOADING (indeed we are loading)
			 */
			this.setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			final long maxTimeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,24*60*60*1000);

			if (filename == null || "".equals(filename)) {
				/*
				 * Change status to ERROR_LOADING -- we cannot load with no filename
				 */
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A null filename is left out of the error broadcast. An empty filename is sent as
				// an empty extra.
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxTimeMillis);

			// Cancellation takes precedence over a successful load. A playlist returned from a
			// cancelled run is reported as CANCELLED_LOADING, not LOADED.
			if (this.cancelled
					|| (this.playlistStore != null && this.playlistStore.isCancelled())
					|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				/*
				 * the processing is cancelled
				 */
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (loadedPlaylist == null) {
				/*
				 * A playlist was not loaded
				 */
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				/*
				 * The status tells listeners why the playlist was not loaded.
				 */
				broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}

			/*
			 * A playlist was found -- notify the broadcast subscribers
			 */
			if (loadedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This static is shared by every instance in the process. EXPAND and SAVE read it
				// later.
				lastPlaylist = loadedPlaylist;		// remember the last playlist
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

			/*
			 * Finished loading
			 */
			return;

		} else if (ACTION_EXPAND.equals(action)) {
			/*
			 * Change status to EXPANDING
			 */
			this.setStatus(PlaylistStatus.EXPANDING);

			// EXPAND works on whatever LOAD, EXPAND or setLastPlaylist last stored here in this
			// process.
			Playlist playlistToExpand = lastPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			/*
			 * A null reference indicates no playlist has been loaded
			 * in this process.
			 */
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.playlistId;
				/*
				 * Build an expanded playlist for the app to use. The
				 * expanded playlist data is read from resources.
				 */
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
				String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still passes this test when
				// the flag is set, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(
						saveToFilename
						) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);

				if (this.cancelled) {
					/*
					 * The processing has been cancelled.
					 */
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlistToExpand != null) {
					Resources r = getResources();
					if (r != null) {
						this.playlistExpander = new Playlist.PlaylistExpander(
								playlistToExpand.playlistId, playlistToExpand.typeAsInt
								);

						if (this.playlistExpander != null) {
							// The four arrays are passed to expand as parallel lists, one entry
							// per track.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							/*
							 * Copy the source and the paths of the loaded playlist
							 * to the expander, then generate the playlist.
							 */
							this.playlistExpander.source = playlistToExpand.source;
							// The expander gets these values only from the loaded playlist, so
							// they must be copied before expand is called.
							this.playlistExpander.rootPath = playlistToExpand.rootPath;
							this.playlistExpander.filesPath = playlistToExpand.filesPath;
							this.playlistExpander.baseUrl = playlistToExpand.baseUrl;

							expandedPlaylist = this.playlistExpander
									.expand(
											files, titles,
											descriptions, trackTypes
											)
									.build();
						}
					}
				}

				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					/*
					 * The expansion has been cancelled.
					 */
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					/*
					 * Change status to EXPANDED
					 */
					this.setStatus(PlaylistStatus.EXPANDED);
					/*
					 * Let the audio service know about the expanded playlist.
					 */
					AudioService.onPlaylistExpanded(expandedPlaylist);
					/*
					 * A playlist was created -- notify the broadcast subscribers
					 * We do this before the optional save because we want to broadcast once.
					 */
					if (expandedPlaylist != null) {
						Intent intentToBroadcast = new Intent();
						intentToBroadcast.setAction(BROADCAST_EXPANDED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
						// uses the expanded result.
						lastPlaylist = expandedPlaylist;
						intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
					if (saveAfterExpanding) {
						// Saving happens after the EXPANDED broadcast, so listeners receive a
						// separate SAVED or ERROR broadcast for the save.
						savePlaylist(expandedPlaylist, saveToFilename);
					}

				} else {
					/*
					 * This status was not set during playlist expansion
					 */
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,playlistId);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
			}

			/*
			 * Finished expanding (and saving) the playlist
			 */
			return;

		} else if (ACTION_SAVE.equals(action)) {
			/*
			 * Change status to SAVING
			 */
			this.setStatus(PlaylistStatus.SAVING);
			String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
			// SAVE stores lastPlaylist. When nothing has been loaded or expanded yet, this ends in
			// ERROR_SAVING.
			savePlaylist(lastPlaylist, saveToFilename);
			/*
			 * Finished saving
			 */
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * Cancelling is handled in onStartCommand.
			 */
			return;
		}
	}

	/**
	 * Stores the current playlist manager status into preferences.
	 */
	private void saveStatus(String sharedPreferenceName, PlaylistStatus status)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(
				Audio462154_PlaylistManager.PREFERENCES_NAME,
				Context.MODE_PRIVATE
				);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(sharedPreferenceName, status.name());
				// commit writes synchronously, so once setStatus returns, readStatus on another
				// thread sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Handles the CANCEL action immediately instead of queuing it
	 * for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onHandleIntent runs one intent at a time on the worker thread, so a queued CANCEL would
		// only run after the job it is meant to stop. Handling it here sets the flags while that
		// job is still running.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This flag is never cleared, so every later LOAD or EXPAND handled by this
				// instance reports as cancelled.
				this.cancelled = true;

				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}

				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels a store or expander
				// that is still running.
				this.stopSelf();
			}
		}

		// A CANCEL intent is still queued. onHandleIntent then returns for it without doing
		// anything.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the given playlist.
	 * @param playlist
	 * @param saveToFilename
	 */
	private void savePlaylist(Playlist playlist, String saveToFilename)
	{
		// This path is reached from both SAVE and EXPAND. A null or empty filename, or a null
		// playlist, is reported as an error without touching the store.
		if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
			/*
			 * This status is not set by the saving operation
			 */
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename,null);
			return;
		}
		/*
		 * Change status to SAVING
		 */
		this.setStatus(PlaylistStatus.SAVING);
		/*
		 * Save the playlist file.
		 */
		this.playlistStore = new Playlist.PlaylistStore(playlist);
		if (this.playlistStore == null)
			return;

		try {
			// playlistStore is replaced before saving, so during a save onDestroy sees the SAVING
			// status and leaves this store alone.
			this.playlistStore.save(this, saveToFilename);
			/*
			 * Change status to SAVED
			 */
			this.setStatus(PlaylistStatus.SAVED);
			broadcastSaved(saveToFilename);

		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename,null);
		}
	}

	/**
	 * Broadcasts that the playlist store was saved successfully.
	 * @param saveToFilename
	 */
	private void broadcastSaved(String saveToFilename)
	{
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_SAVED);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentToBroadcast.putExtra(EXTRA_FILENAME, saveToFilename);

		broadcastManager.sendBroadcast(intentToBroadcast);
	}

	/**
	 * Broadcasts an error with the current status.
	 * @param saveToFilename the file name, or null
	 * @param playlistId the playlist id, or null
	 */
	private void broadcastError(String saveToFilename, String playlistId)
	{
		Intent intentToBroadcast = new Intent();
		intentToBroadcast.setAction(BROADCAST_ERROR);
		intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status is current, so every caller sets the status before
		// calling this method.
		intentToBroadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (saveToFilename != null)
			intentToBroadcast.putExtra(EXTRA_FILENAME, saveToFilename);
		if (playlistId != null)
			intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intentToBroadcast);
	}
}
