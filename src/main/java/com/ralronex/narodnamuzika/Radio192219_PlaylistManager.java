/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current one from four string-array resources, or saving it to a file, each reported by a
 * broadcast carrying the file name or playlist id. Load and expand leave their result in the
 * static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come
 * first. Every step writes its PlaylistStatus into shared preferences, so other components can
 * poll it through the static getStatus helpers. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it takes effect while queued work is still running.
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

public class Radio192219_PlaylistManager extends IntentService {
	
	/**
	 * Set only by a CANCEL intent on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander of the running job are kept in fields so that onStartCommand and
	 * onDestroy, on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last status; setStatus also persists it, and the broadcasts read this
	 * copy for their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; load, expand and save all share it, as do the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads fileName through a new PlaylistLoader and returns the playlist only if it is no older
	 * than maxAgeMillisecs; zero or less turns the age check off. Otherwise it returns null,
	 * leaving STALE, NOT_FOUND or ERROR_LOADING as the status; a cancelled or failed loader sets
	 * no status here.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		playlistStorage = new Playlist.PlaylistLoader();
		
		if (playlistStorage != null) {
			try {
				// The clock is read before loading, so the age is measured from when reading
				// began.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, fileName);
				
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long age = now - playlistStorage.timestamp; 
					// Example with the default one-day limit of 86,400,000 ms: a timestamp two
					// hours old gives an age of 7,200,000 and is FRESH, while a timestamp in the
					// future gives a negative age and is STALE.
					if (maxAgeMillisecs <=0 ||(age >= 0 && age <= maxAgeMillisecs)) {
						loadedPlaylist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the status that setStatus persisted, so any component with a Context can poll it; the
	 * result is UNKNOWN until a status has been stored. setStatus stores name(), which valueOf
	 * maps back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.ralronex.narodnamuzika.Radio192219.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Replaces the playlist that expand and save act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist, broadcasts PLAYLIST_SAVED with the file name, and returns at once on
	 * success. A null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast carrying the name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStorage != null) {
				try {
					playlistStorage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
                    // let our activities know that the playlist has been saved
                    Intent intent = new Intent();
                    intent.setAction(Radio192219_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Radio192219_PlaylistManager.EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null); 
	}
	
	/**
	 * Updates the field and persists the name with commit(), which writes synchronously, so a
	 * getStatus poll right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.Radio192219.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString("STATUS", status.name());
				prefsEdit.commit();
			}
		}
	}
	
    /**
     * Carries the current status so receivers can tell which step failed; the file name and id are
     * added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(Radio192219_PlaylistManager.BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio192219_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
        	intent.putExtra(Radio192219_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistID != null)
        	intent.putExtra(Radio192219_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(intent);
    }
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Don't interrupt saving; cancel any other storage work and any running expansion.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && 
				(playlistStorage.isPending() || playlistStorage.isRunning()))
			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * IntentService requires a name for its worker thread.
	 */
	public Radio192219_PlaylistManager() {
		super("Radio192219_PlaylistManager");
	}
	

	/**
	 * Runs on the worker thread, one intent at a time in arrival order; the action selects load,
	 * expand or save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String audioFileName = intent.getStringExtra(EXTRA_FILENAME);
            	// Without this extra the limit is one day; passing zero or less accepts a file of
            	// any age.
            	long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAXAGE_MILISECS, 
            			DateUtils.DAY_IN_MILLIS); // one day

            	if (audioFileName == null || "".equals(audioFileName)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(audioFileName, null);
            	} else {
            		Playlist loadedPlaylist = loadPlaylist(audioFileName, maxAge);
            		// Cancellation is checked first, so a load interrupted by CANCEL reports
            		// CANCELLED_LOADING even if a playlist came back.
            		if (cancelled || 
            				(playlistStorage != null && playlistStorage.isCancelled()) || 
            				(playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(audioFileName, null);
                	} else if (loadedPlaylist == null) {
                		Intent intent1 = new Intent();
                        intent1.setAction(Radio192219_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(Radio192219_PlaylistManager.EXTRA_STATUS, status.name());
                        intent1.putExtra(Radio192219_PlaylistManager.EXTRA_FILENAME, audioFileName);
                        sendBroadcast(intent1);
                	} else if (loadedPlaylist != null) {
                		currentPlaylist = loadedPlaylist;
                        // let our activities know that the playlist has been loaded
                        Intent intent1 = new Intent();
                        intent1.setAction(Radio192219_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra(Radio192219_PlaylistManager.EXTRA_FILENAME, audioFileName);
                        sendBroadcast(intent1);
                	}
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on whatever load or setCurrentPlaylist last stored here; if
            	// there is none, it ends as ERROR_EXPANDING with no id.
            	Playlist playlistToExpand = currentPlaylist;
            	String firstID = "";
            	if (playlistToExpand != null) {
            		// Kept for error broadcasts, so they name the playlist that failed to expand.
            		firstID = playlistToExpand.id;
                	
                	// Each id defaults to 0 when the extra is absent and must name a string-array
                	// resource for getStringArray to resolve it.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	
                	String audioFileName = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving needs the flag and a name that is not empty; a null name passes this
                	// test, and savePlaylist then reports ERROR_SAVING.
                	boolean shouldSaveWhenExpanded = (!"".equals(audioFileName) &&
                			intent.getBooleanExtra(EXTRA_SAVE_WHEN_EXPANDED, false));
                	
                	Playlist expandedPlaylist = null;
                	if (cancelled) {       		
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
                        broadcastError(null, playlistToExpand.id);
                		return;
                	} else if (playlistToExpand != null) {
                		Resources res = getResources();
                		if (res != null) {
                			playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, 
                					playlistToExpand.name);
                			if (playlistExpander != null) {
                				String[] files = res.getStringArray(filesResId);
                				String[] titles = res.getStringArray(titlesResId);
                				String[] descriptions = res.getStringArray(descriptionsResId);
                				String[] trackTypes = res.getStringArray(trackTypesResId);
                				
                				// pre-populate expander with some values from currecntly played playlist
                				playlistExpander.basePath = playlistToExpand.basePath;
                				playlistExpander.source = playlistToExpand.source;
                				playlistExpander.genre = playlistToExpand.genre;
                                playlistExpander.format = playlistToExpand.format;

                				// expand returns a builder, and build() yields the new playlist.
                				// It replaces currentPlaylist only after the cancellation check
                				// below.
                				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
                			}
                		} 
                	} 
                	
                	// A cancel that reaches the expander during expand is reported as
                	// CANCELLED_EXPANDING, even if build() returned a playlist.
                	if  (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, firstID);
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		
                		if (expandedPlaylist != null) {
                			currentPlaylist = expandedPlaylist;
                            // let our activities know that the playlist has been expanded
                            Intent intent1 = new Intent();
                            intent1.setAction(Radio192219_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            intent1.putExtra(Radio192219_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(intent1);
                		}
                		
                		// The save runs after the EXPANDED broadcast, so receivers see the
                		// expansion before any save result.
                		if (shouldSaveWhenExpanded) {
                            savePlaylist(expandedPlaylist, audioFileName);
                		}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, firstID);
                	}
            	} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	// savePlaylist sets SAVING again and reports ERROR_SAVING when the playlist or the
            	// file name is null.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
// cancellation is handled in onStartCommand()
            }
        }
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL stops the running loader and
	 * expander at once instead of waiting behind them. The intent still goes to super, so it
	 * reaches onHandleIntent later, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistStorage != null)
	    			playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (playlistExpander != null) 
	    			playlistExpander.cancel();
	        	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD_PLAYLIST = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.action.CANCEL";

    /**
     * Extra keys for request and broadcast intents; STATUS holds a PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_WHEN_EXPANDED = "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Resource ids of the four string arrays read during expansion.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_MAXAGE_MILISECS = "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.ralronex.narodnamuzika.Radio192219.PlaylistManager.broadcast.ERROR";
}
