package com.dranelix.LaguMalaysiaMP3Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles actions related to playlists: loading and saving them (via {@link Playlist.PlaylistStore}),
 * and expanding them (via {@link Playlist.PlaylistExpander}).
 * 这个是关于音乐播放类的各种操作，加载，储存音乐列表，拓展播放列表
 * 	如果长时间等待加载播放列表，最好是把这个操作放在另一个线程里,使用{@link IntentService},能让你将动作处理在当前UI Thread之外.
 * 	该服务同时只处理一个请求.
 *
 *	各种操作通过Intent传入进来,结果通过本地广播发送出去.
 */
public class Audioplayer_1588424757_7fcb8e8c56_PlaylistManager extends IntentService {

	/**
	 * 要加载或储存的播放列表的文件名.
	 */
	private static final String EXTRA_FILENAME = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.FILENAME";
	/**
	 * 已经储存的播放列表,如果其年龄超过了这个值则被视为过期(STALE),不会被加载.
	 * 毫秒.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Saved Preferences 的文件名,用于
	 * <ul>
	 *     <li>{@link #saveStatusToPrefs(String, PlaylistStatus)},</li>
	 *     <li>{@link #readStatus(ContextWrapper)},</li>
	 * </ul>
	 * 以保存处理状态.
	 */
	static final String PREFS_NAME = "com.dranelix.LaguMalaysiaMP3Offline.Audioplayer_1588424757_7fcb8e8c56.PlaylistManager";
	/**
	 * Name of the preference that holds the status.
	 * 执行{@link #saveStatusToPrefs(String, PlaylistStatus)} 写入,
	 * 读取状态使用{@link #readStatus(ContextWrapper)}.
	 */
	private static final String PREF_STATUS = "STATUS";
	/**
	 * The id of the playlist, sent along with the broadcasts, e.g. by
	 * {@link #broadcastError(String, String)}.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Resource ID of the string array holding the audio files to expand the playlist with.
	 */
	private static final String EXTRA_FILES_STRING_ARRAY_ID = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource ID of the string array holding the titles of the audio tracks.
	 */
	private static final String EXTRA_TITLES_STRING_ARRAY_ID = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource ID of the string array holding the descriptions of the audio tracks.
	 */
	private static final String EXTRA_DESCRIPTIONS_STRING_ARRAY_ID = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the array holding the types of the audio tracks.
	 */
	private static final String EXTRA_TRACK_TYPES_STRING_ARRAY_ID = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Whether to save the playlist after expanding it (also needs {@link #EXTRA_FILENAME} set).
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static Playlist loadedPlaylist;

	/**
	 * 标准动作的前缀.
	 *
	 * @return A String containing the string we prefix actions with. 返回通知的名字.
	 *  {@link #ACTION_LOAD},
	 *  {@link #ACTION_SAVE},
	 *  {@link #ACTION_EXPAND},
	 */
	public static String getActionPrefix() {
		return "com.dranelix.LaguMalaysiaMP3Offline.Audioplayer_1588424757_7fcb8e8c56.PlaylistManager.";
	}

	/**
	 * Loads the playlist stored under {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * A broadcast with this action will be sent when a playlist has been loaded, if all goes well.
	 * It carries {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * 如果播放列表没有被加载,
	 * EXTRA_STATUS此时会返回记录当前播放的状态.
	 * 此时EXTRA_FILENAME会存在播放列表的名称当前操作中.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Expands the current playlist with the audio files and texts of the resource arrays
	 * given by the extras:
	 * <ul>
	 *   <li>EXTRA_FILES_STRING_ARRAY_ID - Resource ID for an array of audio files</li>
	 *   <li>EXTRA_TITLES_STRING_ARRAY_ID - Resource ID for an array of {@code String} typed audio file titles</li>
	 *   <li>EXTRA_DESCRIPTIONS_STRING_ARRAY_ID - Resource ID for an array of {@code String} typed audio file descriptions</li>
	 *   <li>EXTRA_TRACK_TYPES_STRING_ARRAY_ID - Resource ID for an array of audio file types</li>
	 *   <li>EXTRA_SAVE_AFTER_EXPANDING - Boolean saying whether to save after the Playlist's expansion (also needs {@link #EXTRA_FILENAME} set)</li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Saves the current playlist under {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * Cancels the running load or expansion.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;

	private volatile Playlist.PlaylistStore storeTask;

	private volatile Playlist.PlaylistExpander expandTask;

	private static final String EXTRA_STATUS = "com.dranelix.LaguMalaysiaMP3Offline.PlaylistManager.extra.STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name passed to super is the name of the worker thread that runs onHandleIntent, so every
	 * action below runs there, one intent at a time.
	 */
	public Audioplayer_1588424757_7fcb8e8c56_PlaylistManager() {
		super("Audioplayer_1588424757_7fcb8e8c56_PlaylistManager");
	}


	/**
	 * 为服务提供基本的创建回调。
	 * <p/>
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is created here rather than in a field initializer because the service's
		// Context is only usable from onCreate on.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the Playlist that has been loaded or expanded last.
	 *
	 * @return the current Playlist that has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * Tells the running store (unless saving) and expansion tasks to stop.
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		//	Tell running tasks that we're stopping
		if (status != PlaylistStatus.SAVING &&
				storeTask != null) {
			if (storeTask.state == Playlist.PlaylistStore.StoreState.PENDING
					|| storeTask.state == Playlist.PlaylistStore.StoreState.RUNNING) {
				storeTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.state == Playlist.PlaylistExpander.ExpanderState.PENDING
					|| expandTask.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	Handles various intents, depending on the action specified in the Intent. Unless cancelled
	midway by {@link #ACTION_CANCEL}, it sends a confirmation broadcast at the end.

	 @param intent action to perform on a playlist.

	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist curPlaylist;
			Resources res;
			String filename;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day (1000 * 60 * 60 * 24 = 86,400,000 ms). createLoadIntent
				// always sends 0, which loadPlaylist treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					curPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
					if (cancelled || (storeTask != null && storeTask.isCancelled()) ||
							(expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (curPlaylist == null) {
						//	If unable to load Playlist for whatever reason, return this error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set by loadPlaylist: NOT_FOUND, STALE or
						// ERROR_LOADING. It stays LOADING when the store task failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						//	Otherwise, announce the loaded playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers calling getCurrentPlaylist see the new one.
						Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(curPlaylist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, curPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

				} else {    //	Catch empty filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist kept in the static field, so a LOAD, or
				// setCurrentPlaylist, must have happened first.
				curPlaylist = getCurrentPlaylist();
				if (curPlaylist != null) {
					String plID = curPlaylist.id;
					int filesResourceIdentifier = intent.getIntExtra(EXTRA_FILES_STRING_ARRAY_ID, 0);
					int titlesResourceIdentifier = intent.getIntExtra(EXTRA_TITLES_STRING_ARRAY_ID, 0);
					int descriptionsResourceIdentifier = intent.getIntExtra(EXTRA_DESCRIPTIONS_STRING_ARRAY_ID, 0);
					int typesResourceIdentifier = intent.getIntExtra(EXTRA_TRACK_TYPES_STRING_ARRAY_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING after the expansion succeeded.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {    //	If intent is cancelled, don't start the task 如果中断了,则不需要开始
					} else if ((res = getResources()) != null) {
						expandTask = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.name);
						String[] files = res.getStringArray(filesResourceIdentifier);
						String[] titles = res.getStringArray(titlesResourceIdentifier);
						String[] descriptions = res.getStringArray(descriptionsResourceIdentifier);
						String[] types = res.getStringArray(typesResourceIdentifier);
						//	Start from the tracks the current playlist already holds
						// The expander starts from the current playlist's arrays, so the resource
						// tracks are added to the existing ones instead of replacing them.
						expandTask.files = curPlaylist.files;
						expandTask.descriptions = curPlaylist.descriptions;
						expandTask.titles = curPlaylist.titles;
						expandTask.trackTypes = curPlaylist.trackTypes;
						expandedPlaylist = expandTask.expand(files, titles, descriptions, types)
								.toPlaylist();
					}
					// Cancellation wins over a result: a cancelled expansion reports
					// CANCELLED_EXPANDING even if expandedPlaylist was built.
					if (cancelled || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
				} else {    //	Nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				curPlaylist = getCurrentPlaylist();
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null playlist or a null or empty filename is not checked here; savePlaylist
				// reports them as ERROR_SAVING.
				savePlaylist(curPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//	Do nothing: cancelling is handled in onStartCommand and checked in between phases of processing
			}
		}
	}

	/*
	Handles {@link #ACTION_CANCEL} right away, before the queued intents are processed.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, so a CANCEL takes effect while the
		// worker thread is still busy with an earlier intent. The cancelled flag is never reset in
		// this class, so it stays set for the rest of this service instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storeTask != null) {
					storeTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
		Generates and returns an intent for loading a given (#{link Playlist}) of the specified filename.

		@param context an instance of Context, the intent is addressed with.
		 @param filename The name of the playlist file to load.
		 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588424757_7fcb8e8c56_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
		Reads the status saved in the preferences.

		@param ctx a ContextWrapper, used to read the preferences written by
		{@link #saveStatusToPrefs(String, PlaylistStatus)}.
		 @return The status of the PlaylistManager {@link com.dranelix.LaguMalaysiaMP3Offline.PlaylistStatus}.

		 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		/*	Read state from prefs	从prefs读取status*/
		SharedPreferences savedStatus = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedStatus != null) {
			if (savedStatus.contains(PREF_STATUS)) {
				// Enum.valueOf throws IllegalArgumentException for an unknown name. Stored values
				// come from status.name(), so renaming a PlaylistStatus constant makes previously
				// saved values unreadable.
				status = PlaylistStatus.valueOf(savedStatus.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/*
		Checks whether an existing playlist is in the process of being expanded.

		@param ctx A {@link android.content.ContextWrapper}, used for reading Preferences and determining state.
		@return {@code true} if the PlaylistService is actively expanding a playlist, {@code false} if not.

		 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/*
	Checks whether a playlist is being either loaded or expanded.

	@param ctx A {@link android.content.ContextWrapper}, used for reading Preferences and determining state.
	 @return {@code true} if a Playlist is either loading or expanding, {@code false} if not.

	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here as well as in isBusy.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/*
	Checks whether the service is actively expanding or saving a playlist.

	 @param ctx A {@link android.content.ContextWrapper}, used for reading Preferences and determining state.
	 @return {@code true} if the PlaylistService is actively expanding or saving a playlist, {@code false} if not.

	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current status and saves it to the preferences.
	 *
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusToPrefs(PREF_STATUS, status);
	}

	/**
	 * Saves the current status into a key-value pair, in our preferences hash.
	 *
	 * @param prefName name of key
	 * @param status   name of the current status.
	 */
	private void saveStatusToPrefs(String prefName, PlaylistStatus status) {
		SharedPreferences savedStatus = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (savedStatus != null) {
			SharedPreferences.Editor savedStatusEditor = savedStatus.edit();
			if (savedStatusEditor != null) {
				savedStatusEditor.putString(prefName, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value once setStatus returns.
				savedStatusEditor.commit();
			}
		}
	}

	/**
	 * Loads a {@link Playlist.PlaylistStore} from the given file and, if it was neither
	 * cancelled nor failed nor too old, creates a {@link Playlist} for it.
	 *
	 * @param filename     the file to load the playlist from.
	 * @param maxAgeMillis maximum age of the stored playlist; 0 or less for no limit.
	 * @return playlist object or null if load failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		storeTask = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// The time is taken before the load, so the age is measured from the start of the
			// load.
			long now = System.currentTimeMillis();
			storeTask.load(this, filename);
			// On cancel or FAILED the status is left at LOADING and null is returned.
			if (storeTask.isCancelled() || storeTask.state == Playlist.PlaylistStore.StoreState.FAILED) {
				//	If cancelled or failed, no playlist is created
			} else {
				long age = now - storeTask.timestamp;
				// A negative age means the stored timestamp lies in the future; with a limit
				// set, that is treated as STALE. Example: with maxAgeMillis 86,400,000, a
				// playlist saved 90,000,000 ms ago is STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(storeTask, this);
					setStatus(PlaylistStatus.FRESH);
					//	Hand the loaded Playlist to the AudioService
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Subsequent to the saving of the playlist, sends a confirmation broadcast to any listeners.
	 *
	 * @param filename the file the playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Performs the brunt of the work for a {@link #ACTION_SAVE} or after the expansion of a
	 * playlist.
	 *
	 * @param playlist the Playlist to save.
	 * @param filename filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces storeTask, and onDestroy skips cancelling storeTask while the
			// status is SAVING.
			storeTask = new Playlist.PlaylistStore(playlist);
			try {
				storeTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error reporting below, which is reached only on bad
				// arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//	Only get here on invalid arguments or if saving failed.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcasts an error to anyone who might want to know.
	 *
	 * @param filename the playlist's file, or null
	 * @param plID     the playlist's id, or null
	 */
	private void broadcastError(String filename, String plID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers call setStatus before this to report the
		// right reason.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
