/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a saved
 * file and keeps it only if it is fresh enough. EXPAND builds a long playlist from the current one
 * and four string array resources. SAVE writes the current playlist to a file. Results are
 * published both as a status name committed to shared preferences, which the static helpers read
 * back, and as broadcasts. The loaded or expanded playlist sits in a static field shared with
 * other classes, and CANCEL reaches a running job through volatile flags set from onStartCommand.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
	Class for managing a playlist in a worker thread.
	
	<p>
	A playlist can be loaded from a saved file, expanded and saved again.
	Expanding turns a short playlist into a long one by adding the files, titles,
	descriptions and track types taken from string array resources.
	<p>
	The current status is kept in the shared preferences, so other classes can read it.
	
*/
public class Radio192026_PlaylistManager extends IntentService
{
/////////////////////////////////////////////////////////////////////////////////////////////////
// public constants
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final String actionLoad     = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.LOAD";
	public static final String actionExpand   = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.EXPAND";
	public static final String actionSave     = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.SAVE";
	public static final String actionCancel   = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.action.CANCEL";
	
	/**
	 * Extras read from request intents and copied into broadcasts: MAX_AGE is a long in
	 * milliseconds, the four resource ids are ints naming string arrays, and SAVE_AFTER_EXPANDING
	 * is a boolean.
	 */
	public static final String extraFilename   = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	public static final String extraPlaylistId = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extraMaxAge     = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extraFilesResId = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
	public static final String extraTitlesResId = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extraDescrResId = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResId = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extraSaveAfterExpanding = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String extraStatus     = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
	
	/**
	 * Broadcast actions are sent with CATEGORY_DEFAULT; ERROR always carries the status name under
	 * extraStatus, and so does NOT_LOADED.
	 */
	public static final String broadcastPlaylistLoaded      = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String broadcastPlaylistNotLoaded   = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcastPlaylistExpanded    = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String broadcastPlaylistSaved       = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String broadcastPlaylistError       = "com.ralronex.narodnamuzika.Radio192026.PlaylistManager.broadcast.ERROR";
	
/////////////////////////////////////////////////////////////////////////////////////////////////
// data members
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand and onDestroy read these on the main thread while the worker thread writes
	 * them, hence volatile; each load and each save replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives a single service instance and other classes reach it
	 * through getCurrentPlaylist; it is replaced only by a successful load or expansion, or by
	 * setCurrentPlaylist.
	 */
	private       static Playlist currentPlaylist;
	/**
	 * Only ever set to true, so it stays set for the rest of this instance's life and makes later
	 * LOAD and EXPAND jobs end as cancelled.
	 */
	private volatile boolean cancelled;

/////////////////////////////////////////////////////////////////////////////////////////////////
// constructor
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	public Radio192026_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Radio192026_PlaylistManager");
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
// life cycle
/////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent inIntent, int inFlags, int inStartId)
	{
		// Cancel is handled here, not in onHandleIntent, because that queue is serial: a CANCEL
		// would only be seen after the running job had finished.
		if (inIntent != null) {
			String action = inIntent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					// Marks the loader CANCELLED, so the LOAD branch reports CANCELLED_LOADING
					// once load returns.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on, so it is queued and later reaches the empty branch
		// of onHandleIntent.
		return super.onStartCommand(inIntent, inFlags, inStartId);
	}
	
	@Override
	public void onDestroy()
	{
		// During SAVING the loader wraps the playlist being written, so it is left alone;
		// otherwise a pending or running load is cancelled, and so is any expansion.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
// service methods
/////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onHandleIntent(Intent inIntent)
	{
		if (inIntent != null) {
			String intentAction      = inIntent.getAction();
			
			if (actionLoad.equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename  = inIntent.getStringExtra(extraFilename);
				// default maximum age: one day
				long maxAgeMs    = inIntent.getLongExtra(extraMaxAge, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name fails at once; when the name was null, the error
				// broadcast has no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation wins over any result, even a playlist that did load.
				if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// loaded a saved playlist that is not too old
					if (playlist != null) {
						setCurrentPlaylist(playlist);
						broadcastImpl(broadcastPlaylistLoaded, extraFilename, filename);
					}
				} else {
					// Without a playlist, the status extra tells receivers why, e.g. STALE,
					// NOT_FOUND or ERROR_LOADING; when the loader fails without an exception, the
					// status stays LOADING.
					broadcastImpl(broadcastPlaylistNotLoaded, extraStatus, status.name(), extraFilename, filename);
				}
			} else if (actionExpand.equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion needs a playlist already set by a LOAD, an earlier EXPAND or
				// setCurrentPlaylist.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					
					int filesResId  = inIntent.getIntExtra(extraFilesResId, 0);
					int titlesResId = inIntent.getIntExtra(extraTitlesResId, 0);
					int descrResId  = inIntent.getIntExtra(extraDescrResId, 0);
					int trackTypesResId = inIntent.getIntExtra(extraTrackTypesResId, 0);
					
					boolean saveAfter = false;
					// SAVE_AFTER_EXPANDING is read unless the filename extra is the empty string;
					// savePlaylist turns a null name into ERROR_SAVING.
					String filename = inIntent.getStringExtra(extraFilename);
					if (!"".equals(filename)) {
						saveAfter = inIntent.getBooleanExtra(extraSaveAfterExpanding, false);
					}
					
					Playlist longPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						longPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descrResId, 
							trackTypesResId);
					}
					
					// Checked after expand returns, since a CANCEL during expansion only marks the
					// expander.
					if (expander != null && expander.isCancelled()) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (longPlaylist != null) {
						// expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						
						if (longPlaylist != null) {
							setCurrentPlaylist(longPlaylist);
							broadcastImpl(broadcastPlaylistExpanded, extraPlaylistId, 
								longPlaylist.id);
						}
						
						// The save runs in this same job, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(longPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actionSave.equals(intentAction)) {
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = getCurrentPlaylist();
				String filename  = inIntent.getStringExtra(extraFilename);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(playlist, filename);
			} else if (actionCancel.equals(intentAction)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
// private actions
/////////////////////////////////////////////////////////////////////////////////////////////////

	private void setStatus(PlaylistStatus inStatus)
	{
		// The field is set first because broadcastError reads it, so a broadcast sent right after
		// carries the new name.
		status = inStatus;
		
		// put status as preference value so other classes can read it
		SharedPreferences prefs = getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192026.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", inStatus.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the current status name, so callers must call setStatus first; a null
	 * filename or playlist id is left out of the extras.
	 */
	private void broadcastError(String inFilename, String inPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastPlaylistError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (inFilename != null) {
			intent.putExtra(extraFilename, inFilename);
		}
		
		if (inPlaylistId != null) {
			intent.putExtra(extraPlaylistId, inPlaylistId);
		}
		
		sendBroadcast(intent);
	}

	private Intent broadcastImpl(String inIntentAction, String inKey1, String inValue1)
	{
		return broadcastImpl(inIntentAction, inKey1, inValue1, null, null);
	}

	/**
	 * A null key skips that pair; the three-argument form passes null for the second pair.
	 */
	private Intent broadcastImpl(String inIntentAction, String inKey1, String inValue1, String inKey2, 
			String inValue2)
	{	
		Intent intent = new Intent();
		intent.setAction(inIntentAction);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (inKey1 != null) {
			intent.putExtra(inKey1, inValue1);
		}
		
		if (inKey2 != null) {
			intent.putExtra(inKey2, inValue2);
		}
		
		sendBroadcast(intent);
		return intent;
	}

	private Playlist loadPlaylist(String inFilename, long inMaxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// The time is taken before loading, so time spent reading the file does not count
			// toward the playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, inFilename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			long playlistTime = loader.timestamp;
			long deltaTime = now - playlistTime;
			
			// A max age of zero or less turns the check off. With the default of one day,
			// 86,400,000 ms, a file stamped 25 hours ago gives a delta of 90,000,000 and is STALE;
			// a timestamp in the future gives a negative delta and is STALE too.
			if (inMaxAgeMillisecs > 0 && (deltaTime < 0 || deltaTime > inMaxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a fresh file becomes a Playlist; a stale one returns null with status
				// STALE.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException inEx) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException inEx) {
			playlist = null;
			inEx.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	private Playlist expandPlaylist(Playlist inShortPlaylist, int inFilesResId, int inTitlesResId, 
			 int inDescrResId, int inTrackTypesResId)
	{
		Resources resources = getResources();
		if (resources == null) {
			return null;
		}
		
		Playlist longPlaylist = null;
		
		expander = new Playlist.PlaylistExpander(inShortPlaylist.id, inShortPlaylist.name);
		if (expander == null) {
			return null;
		}
		
		// The resource ids default to 0 when absent; getStringArray throws
		// Resources.NotFoundException for an id that does not exist, and nothing here catches it.
		String[] filesArray  = resources.getStringArray(inFilesResId);
		String[] titlesArray = resources.getStringArray(inTitlesResId);
		String[] descrArray  = resources.getStringArray(inDescrResId);
		String[] trackTypesArray = resources.getStringArray(inTrackTypesResId);
		
		// The expander gets the short playlist's id, name, base path, format, artist and genre
		// before the arrays are added.
		expander.basePath    = inShortPlaylist.basePath;
		expander.format      = inShortPlaylist.format;
		expander.artist      = inShortPlaylist.artist;
		expander.genre       = inShortPlaylist.genre;
		
		longPlaylist = expander.expand(filesArray, titlesArray, descrArray, 
			trackTypesArray).build();
		
		return longPlaylist;
	}

	private void savePlaylist(Playlist inPlaylist, String inFilename)
	{
		if (inPlaylist == null || inFilename == null || "".equals(inFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
			return;
		}
		
		boolean saved = false;
		setStatus(PlaylistStatus.SAVING);
		// The save replaces the loader field, which onDestroy leaves uncancelled while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(inPlaylist);
		if (loader == null) {
			return;
		}
		
		try {
			// Only IOException is caught; saved then stays false and the error path below runs.
			loader.save(this, inFilename);
			saved = true;
			setStatus(PlaylistStatus.SAVED);
			broadcastImpl(broadcastPlaylistSaved, extraFilename, inFilename);
		} catch (IOException inEx) {
			inEx.printStackTrace();
			saved = false;
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf would throw IllegalArgumentException
	 * on a name that is not a constant, but setStatus stores only enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper inContextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = inContextWrapper.getSharedPreferences(
			"com.ralronex.narodnamuzika.Radio192026.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoading(ContextWrapper inContextWrapper)
	{
		PlaylistStatus status = readStatus(inContextWrapper);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper inContextWrapper)
	{
		return readStatus(inContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper inContextWrapper)
	{
		PlaylistStatus status = readStatus(inContextWrapper);
		// EXPANDING counts as saving too.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Other classes in the package can call this to set the playlist that EXPAND and SAVE then
	 * use.
	 */
	static void setCurrentPlaylist(Playlist inPlaylist)
	{
		currentPlaylist = inPlaylist;
	}
}
