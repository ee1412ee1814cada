/*
 * Handles playlist work one request at a time on the IntentService worker thread: loading a saved
 * playlist from a file, expanding the shared playlist from string-array resources, and saving it.
 * Each action records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, so other components can poll it through getStatus and the isLoading, isExpanding
 * and isSaving helpers. Each outcome is reported by broadcasting an Intent with CATEGORY_DEFAULT.
 * A loaded or expanded result replaces the static sPlaylist, which later expand and save requests
 * read. A cancel request is caught in onStartCommand on the main thread and flags the running
 * loader or expander, so onHandleIntent reports that work as cancelled.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class runs as an {@link IntentService}, and is responsible for loading, expanding and
 * saving the shared {@link Playlist}.
 * While the service is working, its status is stored as shared preferences accessed by the
 * {@link #getStatus(ContextWrapper)} function.
 */
public class Radio192126_PlaylistManager extends IntentService {

	/**
	 * Intent action to load a saved playlist from a file.
	 */
	public static final String ACTION_LOAD_PLAYLIST = 
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.action.LOAD";

	/**
	 * A playlist has been successfully loaded
	 */
	public static final String ACTION_PLAYLIST_LOADED = 
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	
	/**
	 * A playlist was not successfully loaded
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Intent action to expand the current playlist. This also requires the
	 * resource IDs of string arrays that determine the composition of the
	 * expanded playlist.
	 */
	public static final String ACTION_EXPAND_PLAYLIST =
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.action.EXPAND";		
			
	/**
	 * A playlist has been successfully expanded.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = 			
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Intent action to save the current playlist to a file.
	 */
	public static final String ACTION_SAVE_PLAYLIST =
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.action.SAVE";
	
	/**
	 * The playlist has been saved successfully.
	 */
	public static final String ACTION_PLAYLIST_SAVED = 
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
			
	/**
	 * Intent action that stops this service
	 */
	public static final String ACTION_CANCEL_LOAD =
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.action.CANCEL";

	/**
	 * Error during any of the main operations facilitated by this service
	 */			
	public final static String ACTION_ERROR =
			"com.ralronex.narodnamuzika.Radio192126.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra containing the name of the playlist file.<br><br>
	 * Key contains a value of type {@link String}.
	 */
	public static final String EXTRA_FILENAME = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra containing the name of the current {@link PlaylistStatus}.<br>
	 * <br>
	 * Key contains a value of type {@link String}
	 */
	public static final String EXTRA_STATUS = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";

	/**
	 * Intent extra containing how old (in milliseconds) a saved {@link Playlist}
	 * can be before it is considered stale.<br>
	 *<br>
	 * Value is of type long<br><br>
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID (int) of the first of four string arrays that an expand request passes, in
	 * order, to PlaylistExpander.expand; the titles, descriptions and track-types IDs below supply
	 * the other three, and any missing ID defaults to 0.
	 */
	public final static String EXTRA_FILES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";		

	public final static String EXTRA_TITLES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";

	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * String extra carrying the playlist id in expanded and error broadcasts; error broadcasts
	 * leave it out when no id is known.
	 */
	public final static String EXTRA_PLAYLIST_ID =
			"com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Boolean extra read only when the filename extra is not the empty string; when true, the
	 * expanded playlist is saved to that filename right after the expanded broadcast.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	

	/**
	 * Playlist shared across the process; the worker thread replaces it after a successful load or
	 * expansion, and expand and save requests take a snapshot of it when they start.
	 */
	private static Playlist sPlaylist;


	static Playlist getPlaylist() {
		return sPlaylist;
	}

	
	/**
	 * Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can mark
	 * the loader cancelled while the worker thread is using it; volatile makes those cross-thread
	 * writes visible.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value last written to shared preferences; this is the status that broadcastError
	 * and the not-loaded broadcast report.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never reset by this class, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Creates the service with a named worker thread.
	 */
	public Radio192126_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs queued requests one after another.
		super("Radio192126_PlaylistManager");
	}

	
	/**
	 * Replaces the shared playlist.
	 * 
	 * @param playlist
	 */
	static void setPlaylist(Playlist playlist) {
		sPlaylist = playlist;
	}
	
	
	/**
	 * Reads the last status stored by this service in shared preferences.
	 * This method can be used during onCreate and onResume to check
	 * whether to start up the PlaylistManager service
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192126.PlaylistManager", Context.MODE_PRIVATE);
		
		// valueOf throws IllegalArgumentException if the stored string is not the name of a
		// PlaylistStatus constant; setStatus only ever writes name() values.
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	/**
	 * True only while an expand request is in progress, as last recorded in shared preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * EXPANDING also counts as loading, so a caller that waits for this to turn false also waits
	 * for any expansion to end.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * EXPANDING counts as saving too, because an expansion can go on to save when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	/**
	 * Writes the playlist to filename through a new PlaylistLoader and, on success, sets SAVED and
	 * broadcasts ACTION_PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * filename, or an IOException from save all reach ERROR_SAVING and an ACTION_ERROR broadcast.
	 */
	private void savePlaylist(Playlist savePlaylist, String filename) {
		
		if ((savePlaylist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the loader in the field lets onStartCommand flag it cancelled; onDestroy
			// does not flag it while the status is SAVING.
			this.playlistFile = new PlaylistLoader(savePlaylist);
			if (this.playlistFile == null) {
				return;
			}
			
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent saved = new Intent();
				saved.setAction(ACTION_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);				
				sendBroadcast(saved);
				// Returning here skips the error path below, which every other route through this
				// method reaches.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Sets the in-memory status first, then stores its enum name under "STATUS" with a synchronous
	 * commit, so getStatus called from another component sees the new value once this returns. If
	 * no preferences or editor are available, only the field changes.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192126.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	
	/**
	 * Broadcasts ACTION_ERROR carrying the current status name, so the error or cancel status must
	 * be set before this is called; filename and playlist id are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}		
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy() {
		
		// A loader that is pending or running is marked cancelled unless a save is under way; a
		// pending or running expander is cancelled in every case.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && 
				(this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.playlistExpander != null) && 
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * Loads, expands or saves the playlist, depending on the action of the
	 * incoming Intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// Load path: the status goes to LOADING, and loadPlaylist then sets FRESH, STALE,
			// NOT_FOUND or ERROR_LOADING before the outcome is broadcast here.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						(1000 * 60 * 60 * 24));
				
				if ((filename == null) || ("".equals(filename))){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null when the saved playlist is stale, missing, unreadable, failed or cancelled;
				// the status set inside loadPlaylist tells which.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				
				// The result is published only if no cancel arrived, meaning neither the service
				// flag nor the loader or expander reports cancellation. Otherwise the status
				// becomes CANCELLED_LOADING and an error is broadcast, even when a playlist was
				// read.
				if ((!this.cancelled) && (((this.playlistFile == null) || (!this.playlistFile.isCancelled())) &&
						((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))) {
					
					if (playlist != null) {
						if (playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							sPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentLoaded);
						}
						
					} else {
						
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing was loaded.
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(intentNotLoaded);
					}
					
				} else {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a single snapshot of the shared playlist, so a later change to sPlaylist
				// does not affect this expansion.
				final Playlist expandPlaylist = sPlaylist;
				
				if (expandPlaylist != null) {
					
					boolean saveAfterExpansion = false;
					Playlist finalPlaylist = null;
					final String expandPlaylistId = expandPlaylist.id;
					
					// Missing IDs default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an ID that names no string array, and this
					// method does not catch it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);					
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename still passes this test, so the save flag is read and
					// savePlaylist later reports ERROR_SAVING; only the empty string turns saving
					// off.
					if (!"".equals(filename)) {
						saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);
					}
						
					if (!this.cancelled) {

						if (expandPlaylist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander starts from the snapshot's id and name and copies
								// its basePath, artist, format and genre before expand and build
								// produce a new Playlist from the four arrays.
								this.playlistExpander = new PlaylistExpander(
										expandPlaylist.id, expandPlaylist.name);
								if (this.playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = 
											res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(typesResId);
									this.playlistExpander.basePath = expandPlaylist.basePath;
									this.playlistExpander.artist = expandPlaylist.artist;
									this.playlistExpander.format = expandPlaylist.format;
									this.playlistExpander.genre = expandPlaylist.genre;
									finalPlaylist = this.playlistExpander.expand(files, titles, descriptions, 
											trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					}

					// A cancel that arrives from the main thread during expand takes precedence
					// over any playlist that was built: that playlist is dropped and sPlaylist is
					// left unchanged.
					if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
						
					} else {
						
						if (finalPlaylist != null) {
							
							setStatus(PlaylistStatus.EXPANDED);
							if (finalPlaylist != null) {
								
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast is sent, so
								// receivers that call getPlaylist get the expanded one.
								sPlaylist = finalPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
								sendBroadcast(expandedIntent);
							}
							
							// Saving follows the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(finalPlaylist, filename);
							}
						
						} else {
							
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandPlaylistId);
						}						
					}

				} else {
					// No playlist is shared yet, so there is nothing to expand, and neither a
					// filename nor an id is known for the error broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is shared at the moment this request is handled.
				final Playlist savePlaylist = sPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(savePlaylist, filename);				
				
			} else if (ACTION_CANCEL_LOAD.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each start request arrives, before super queues it for
	 * onHandleIntent, so a cancel reaches work already running on the worker thread. The cancel
	 * intent is still queued afterwards and does nothing when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if ((intent != null) && (ACTION_CANCEL_LOAD.equals(intent.getAction()))) {
			
			this.cancelled = true;
			
			if (this.playlistFile != null) {
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Reads filename through a new PlaylistLoader and returns its playlist only when the saved
	 * timestamp passes the age check; otherwise it returns null. If the loader reports cancelled
	 * or failed, the status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist result = null;
		long offset = 0;
		
		this.playlistFile = new PlaylistLoader();
		if (this.playlistFile == null) {
			return result;
		}
		
		try {
			final long systemTimeDebug = System.currentTimeMillis();
			
			this.playlistFile.load(this, filename);
			if ((this.playlistFile.isCancelled()) || 
					(this.playlistFile.hasFailed())) {
				return result;
			}
			// Age of the saved data in milliseconds: for example, now 10,000 and a saved timestamp
			// of 4,000 give an age of 6,000.
			offset = systemTimeDebug - this.playlistFile.timestamp;
			
			// a negative age means the saved time lies in the future
			if ((maxAgeMillis > 0) && ((offset < 0) || (offset > maxAgeMillis))) {
				
				// With maxAgeMillis 5,000, an age of 6,000 is stale, and so is an age of -1.
				setStatus(PlaylistStatus.STALE);
				
			} else {
				
				// Reached when maxAgeMillis is 0 or less, which turns the age check off, or when
				// the age lies between 0 and maxAgeMillis inclusive.
				result = this.playlistFile.getPlaylist(this);				
				setStatus(PlaylistStatus.FRESH);
			}
			
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than as an error; this catch has to
			// come before the one for its parent class IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
}
