/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a
 * playlist file, an EXPAND intent builds a larger playlist from string-array resources, and a SAVE
 * intent writes the playlist to a file. Results go out as broadcasts. The working playlist lives
 * in a static field that getPlaylist and setPlaylist share with the rest of the process. Each
 * step's PlaylistStatus is kept in the instance field and also committed to private
 * SharedPreferences, so the static status queries work from any context. CANCEL is acted on in
 * onStartCommand on the main thread, before the intent is queued.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import android.text.format.DateUtils;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio192095_PlaylistManager extends IntentService {
	
	// holds the current (active) playlist
	private static Playlist currentPlaylist;
	
	// holds the loader used by loadPlaylist() and savePlaylist(),
	// so it can be cancelled
	private volatile Playlist.PlaylistLoader loader;
	
	// holds the expander used while expanding the playlist,
	// so it can be cancelled
	private volatile Playlist.PlaylistExpander expander;
	
	// flag that is set when a cancel request arrives
	private volatile boolean cancelRequested;
	
	// holds the status of the playlist
	private volatile PlaylistStatus status;
	
	/**
	 * The status starts as UNKNOWN in memory only; the stored preference is left alone until
	 * setStatus first runs.
	 */
	public Radio192095_PlaylistManager() {
		super("Radio192095_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * This returns null until a LOAD, an EXPAND or setPlaylist has stored a playlist.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }
	
	/*
	 *  private method that encapsulates code used for loading a playlist
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		
		// The result stays null unless load() neither failed nor was cancelled and the file is
		// fresh enough; on cancel or failure without an exception the status is left as the caller
		// set it.
		Playlist playlist = null;
		
		// The loader is kept in the field so that onStartCommand and onDestroy can mark it
		// CANCELLED while load() is still running.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// The age is measured from the moment before loading began, so a slow load does
				// not add to it.
				long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					long age = now - loader.timestamp;
					
					// With the default of 86 400 000 ms, a file stamped 90 000 000 ms ago is STALE
					// and null is returned. A timestamp later than now (age below 0) is also
					// STALE. A max age of 0 or less skips the check.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException,
				// so a missing file reports NOT_FOUND rather than ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	// static method for returning a status of the playlist manager
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the same preference file that setStatus writes, so it needs no reference to
		// the service. It yields UNKNOWN when nothing has been stored yet. valueOf expects the
		// stored text to be a PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
			SharedPreferences preferences = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192095.PlaylistManager", MODE_PRIVATE);
			
			if (preferences != null) {
				if (preferences.contains("STATUS"))
					status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}	
		
		return status;
	}
	
	/**
	 * This replaces the shared playlist that later SAVE and EXPAND intents work on.
	 */
	static void setPlaylist(Playlist playlist) {
		
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String fileName) {
		
		// This stays false for a null playlist, a null or empty name, or an IOException, and each
		// of these ends in ERROR_SAVING and an error broadcast.
		boolean successful = false;
		
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// The loader is stored in the field, but onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				
				try
				{
					loader.save(this, fileName);
					// The flag is set only after save() returns without throwing.
					successful = true;
					setStatus(PlaylistStatus.SAVED);
					
					// file saved successfully, so broadcast success:
					final Intent intent = new Intent();
					intent.setAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(intent);
				}
				catch (IOException e) { e.printStackTrace(); }
			}
		}
		
		if (!successful) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		
		// commit() writes synchronously on this worker thread, so a getStatus call that follows
		// sees the new value.
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.Radio192095.PlaylistManager", MODE_PRIVATE);
		
		if (preferences != null) {
			
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		
		// The STATUS extra comes from the current field, so callers run setStatus before this;
		// FILENAME and PLAYLIST_ID are added only when they are non-null.
		Intent intent = new Intent();
		
		intent.setAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(intent);
	}
	
	// returns true if the playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		// These checks use the stored status rather than the instance field, so they reflect the
		// last setStatus even without a running service.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// returns true if the playlist is being loaded or being expanded
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// returns true if the playlist is being saved or being expanded
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() { super.onCreate(); }
	
	@Override
	public void onDestroy() {
		
		// A save in progress is not interrupted; any other pending or running loader is marked
		// CANCELLED by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) { // don't want to cancel saving!
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			// IntentService delivers intents here one at a time, so LOAD, EXPAND and SAVE never
			// overlap within this service.
			final String action = intent.getAction();
			
			// LOAD:
			
			if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.LOAD".equals(action)) {
				
				/*
				 * Load playlist from file
				 */
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// The max age defaults to one day when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // 24 hr by default
				
				if (fileName != null && !"".equals(fileName)) {
					
					// loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING,
					// or as LOADING when the loader failed or was cancelled.
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					
					// Cancellation is checked after loading returns. Any one of the flag, a
					// cancelled loader or a cancelled expander turns the result into
					// CANCELLED_LOADING, and a loaded playlist is then dropped.
					if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					
						if (playlist != null) {
							
							if (playlist != null) { // loaded successfully
								
								// notify activity that loading is finished by sending a broadcast
								
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast, so receivers
								// that call getPlaylist see it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// loading was not successful, so notify the activity that there was an error:
							
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example STALE
							// or NOT_FOUND.
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					
					// This branch handles a missing or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// EXPAND:
			else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.EXPAND".equals(action)) {
				
				/*
				 * Expand current playlist using the string array resources
				 */
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once, so a setPlaylist call during expansion does not
				// change which playlist is expanded.
				final Playlist current = currentPlaylist;
				
				String currentPlaylistId = null;
				
				if (current != null) {
					
					currentPlaylistId = current.id;
					
					Playlist expandedPlaylist = null;
					
					// Each resource id falls back to 0 when its extra is absent.
					final int
					filesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0),
					titlesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0),
					descriptionsArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
					trackTypesArrayId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String fileName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				
					// An empty name forces false. A null name passes this test, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) ? intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					// A cancel that arrived before expansion starts ends the job here, and the
					// current playlist is left unchanged.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						
						Resources res = getResources();
						
						if (res != null) {
							
							// The expander is kept in the field so CANCEL and onDestroy can stop
							// it mid-run. It copies id, name, base path, format, genre and artist
							// from the current playlist.
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							
							if (expander != null) {
								
								String[]
								files = res.getStringArray(filesArrayId),
								titles = res.getStringArray(titlesArrayId),
								descriptions = res.getStringArray(descriptionsArrayId),
								trackTypes = res.getStringArray(trackTypesArrayId);
								
								expander.basePath = current.basePath;
								expander.format = current.format;
								expander.genre = current.genre;
								expander.artist = current.artist;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes priority over a built result, so the expanded
					// playlist is discarded and currentPlaylist keeps its old value.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) { // expanded successfully
							
							// notify activity that expansion is finished by sending a broadcast
							
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the shared one before receivers are
							// told.
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							
							sendBroadcast(broadcastIntent);
						}
						
						// Saving follows the EXPANDED broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						
						// This is reached when getResources() returned null or build() produced
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// SAVE:
			else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.SAVE".equals(action)) {
				
				/*
				 * Save the current playlist
				 */
				
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
			}
			// CANCEL:
			else if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * instead of waiting behind the running job; the volatile flag lets the worker see it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {

			String action = intent.getAction();
			
			if ("com.ralronex.narodnamuzika.Radio192095.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancel operation:
				
				cancelRequested = true;
				if (loader != null)		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)	expander.cancel();
				
				// stop the service:
				
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
