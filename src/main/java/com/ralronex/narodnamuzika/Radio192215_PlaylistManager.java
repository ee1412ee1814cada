/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the loaded playlist from string-array resources, and SAVE writes it back. The current
 * playlist sits in a static field shared with callers through getLoadedPlaylist/setLoadedPlaylist,
 * so EXPAND and SAVE depend on an earlier LOAD or set. Each step records its status in
 * SharedPreferences, where other components poll it through readStatus, and reports the outcome by
 * broadcast. CANCEL is caught in onStartCommand on the main thread, which sets a flag and cancels
 * the live loader or expander that the worker checks afterwards.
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

public class Radio192215_PlaylistManager extends IntentService{
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it.
	 */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	/**
	 * Set only by a CANCEL intent and never reset, so it applies to the rest of this service
	 * instance's life.
	 */
	private volatile boolean mCancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller in
	 * the process.
	 */
	private static Playlist mPlaylist;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reads its STATUS
	 * extra from here.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	public Radio192215_PlaylistManager() {
		super("Radio192215_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return mPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Radio192215_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio192215_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the loaded playlist only when it is fresh; a stale, missing, failed or cancelled
	 * load gives null, with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist lResult = null;
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader != null) {
			try {
				// Taken before load so that the time the read takes does not count toward the age.
				long lNow = System.currentTimeMillis();
				mPlaylistLoader.load(this, filename);
				if (!mPlaylistLoader.isCancelled() && !mPlaylistLoader.hasFailed()) {
					long lAge = (lNow - mPlaylistLoader.timestamp);
					// A negative age means the saved time lies in the future; treat it as stale too
					if ((maxAge > 0) && ((lAge < 0) || (lAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						lResult = (mPlaylistLoader.getPlaylist(this));
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	
		}
		return lResult;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio192215_PlaylistManager.readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Gives UNKNOWN until some status has been written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus lStatus = PlaylistStatus.UNKNOWN;
		// Must match the preferences name and key used by setStatus.
		SharedPreferences lSP = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192215.PlaylistManager", MODE_PRIVATE);
		if ((lSP != null) && (lSP.contains("STATUS"))) {
			lStatus = PlaylistStatus.valueOf(lSP.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return lStatus;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		mPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is an error, not a no-op; on success a
	 * PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||
			(filename == null) || filename.equals("")) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			if (mPlaylistLoader != null) {
				try {
					mPlaylistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}	
	
	private void setStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences lSP = getSharedPreferences("com.ralronex.narodnamuzika.Radio192215.PlaylistManager", MODE_PRIVATE);
		if (lSP != null) {
			SharedPreferences.Editor lEditor = lSP.edit();
			if (lEditor != null) {
				lEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a component that receives the next broadcast and
				// calls readStatus already sees this value.
				lEditor.commit();
			}
		}
	}

	/**
	 * Callers must call setStatus first, since the STATUS extra is the current mStatus; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", mStatus.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String lAction = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.LOAD".equals(lAction)) {
				// Written before the filename check so that pollers see LOADING for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				String lFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				long lMaxAge = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((lFilename == null) || lFilename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFilename, null);
				} else {
					Playlist lPlaylist = loadPlaylist(lFilename, lMaxAge);
					// Any cancel outranks the result, so a playlist that loaded just before the
					// cancel is dropped and not published.
					if (mCancelled || 
						(mPlaylistLoader != null) && (mPlaylistLoader.isCancelled()) ||
						((mPlaylistExpander != null) && mPlaylistExpander.isCancelled()))  {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(lFilename, null);
					} else {
						// A null result can mean STALE, NOT_FOUND or a load error; receivers tell
						// them apart by the STATUS extra.
						if (lPlaylist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", mStatus.name());
							broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", lFilename);
							sendBroadcast(broadcastIntent);
						} else {
							if (lPlaylist != null) {
								Intent result = new Intent();
								result.setAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers can fetch it with getLoadedPlaylist.
								mPlaylist = lPlaylist;
								result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", lFilename);
								sendBroadcast(result);
							}
						}
					}
				}
			} else if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.EXPAND".equals(lAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist lPlaylist = null;
				Playlist lResult = null;
				boolean lSavePlaylist = false;
				String lPlaylistId = null;
				// Expanding needs a playlist already held in the static field; without one the
				// else branch reports ERROR_EXPANDING with no id.
				if (mPlaylist != null) {
					lPlaylistId = mPlaylist.id;
					// Each extra names a string-array resource; the four arrays are passed in
					// parallel to expand.
					final int lResFileId = 
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
					final int lResTitleId = 
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int lResDescriptionId = 
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int lResTypeId = 
						intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String lFilenameAfter =  
						intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
					// Only an empty filename disables saving: a null filename with the flag set
					// still goes to savePlaylist, which then reports ERROR_SAVING.
					lSavePlaylist = !"".equals(lFilenameAfter) &&
						intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (mCancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, mPlaylist.id);
						return;
					} else if (mPlaylist != null) {
						final Resources lResources = getResources();
						if (lResources != null) {
							mPlaylistExpander = new Playlist.PlaylistExpander(mPlaylist.id, mPlaylist.name);
							if (mPlaylistExpander != null) {
								String[] lFileUrls = lResources.getStringArray(lResFileId);
								String[] lTitles = lResources.getStringArray(lResTitleId);
								String[] lDescriptions = lResources.getStringArray(lResDescriptionId);
								String[] lTypes = lResources.getStringArray(lResTypeId);
								// Copies these fields from the current playlist so the rebuilt
								// playlist keeps them.
								mPlaylistExpander.basePath = mPlaylist.basePath;
								mPlaylistExpander.genre = mPlaylist.genre;
								mPlaylistExpander.format = mPlaylist.format;
								mPlaylistExpander.artist = mPlaylist.artist;
								lPlaylist = 
									mPlaylistExpander.expand(lFileUrls, lTitles, lDescriptions, lTypes)
									.build();
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if ((mPlaylistExpander != null) && mPlaylistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lPlaylistId);
					} else if (lPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						lResult = lPlaylist;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lPlaylistId);
					}
					if (lResult != null) {
						final Intent result = new Intent();
						result.setAction("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the broadcast and
						// before any save.
						mPlaylist = lResult;
						result.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", lResult.id);
						sendBroadcast(result);
					}
					// Saving follows a successful expand only, and savePlaylist then moves the
					// status on from EXPANDED to SAVING.
					if (lSavePlaylist && (lResult != null)) {
						savePlaylist(lResult, lFilenameAfter);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.SAVE".equals(lAction)) {
				setStatus(PlaylistStatus.SAVING);
				String lFilename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is held statically; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(mPlaylist, lFilename);
			} else if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.CANCEL".equals(lAction)) {
				// Handled in onStartCommand()
			}
		}
	}

    @Override
	public void onCreate() {
		super.onCreate();
	}

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a save that is under way is
        // left to finish.
        if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistLoader != null) && (mPlaylistLoader.isRunning() || mPlaylistLoader.isPending())) {
            mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((mPlaylistExpander != null ) &&
            (mPlaylistExpander.isRunning() || (mPlaylistExpander.isPending()))) {
            mPlaylistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String lAction = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192215.PlaylistManager.action.CANCEL".equals(lAction)) {
                mCancelled = true;
                if (mPlaylistLoader != null) {
                    mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpander != null) {
                    mPlaylistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
