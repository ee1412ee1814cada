/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * saved playlist file. EXPAND builds a full playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. Each step records a PlaylistStatus in the
 * volatile field and in private SharedPreferences, so the static query helpers can report progress
 * to other components, and ends with a result broadcast or an ERROR broadcast. CANCEL is acted on
 * in onStartCommand, on the main thread, by flagging the service and cancelling the active loader
 * or expander.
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

public class Radio192025_PlaylistManager extends IntentService {

	/**
	 * Process-wide playlist, shared by every instance. It is set by a successful LOAD or EXPAND
	 * and by setCurrentPlaylist, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist _currentPlaylist;

	/**
	 * These fields are volatile because onDestroy and onStartCommand run on the main thread while
	 * onHandleIntent changes them on the worker thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;

	private volatile boolean _cancelled;

	public Radio192025_PlaylistManager() {
		super("Radio192025_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return _currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the file is
	 * fresh; otherwise it returns null and any cause it detects is left in the status. With the
	 * default max age of 86,400,000 ms, a file stamped two days earlier gives a diff of
	 * 172,800,000, which is STALE. A future stamp gives a negative diff, also STALE. A max age of
	 * 0 or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {

			try {
				long nowMillis = System.currentTimeMillis();
				_loader.load(this, filename);

				// A load that fails without throwing sets no status here, so LOADING stays
				// recorded and is what the NOT_LOADED broadcast carries.
				if (!_loader.isCancelled() && !_loader.hasFailed()) {
					long diffMillis = nowMillis - _loader.timestamp;
					if (maxAgeMillis > 0 && (diffMillis < 0 || diffMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = _loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status last written by setStatus, from any context. It returns UNKNOWN when
	 * nothing has been stored yet; Enum.valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.ralronex.narodnamuzika.Radio192025.PlaylistManager", Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist p_value) {
		_currentPlaylist = p_value;
	}

	private void savePlaylist(Playlist p_playlist, String filename) {

		// Rejects a missing playlist or filename before any file is touched, reporting
		// ERROR_SAVING through an ERROR broadcast.
		if (p_playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// _loader now holds the saving loader, and that is the loader onDestroy and CANCEL will
		// see.
		_loader = new Playlist.PlaylistLoader(p_playlist);
		if (_loader == null) {
			return;
		}

		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcastIntent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus callers see the new value once this returns.
	 * Callers set the status before broadcasting, so receivers that query it get the final state.
	 */
	private void setStatus(PlaylistStatus status) {

		_status = status;

		SharedPreferences sp = getSharedPreferences("com.ralronex.narodnamuzika.Radio192025.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {

		Intent intent = new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever _status holds, so setStatus must be called with the error state before
		// this method.
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", _status.name());

		if (filename != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper p_context) {
		return (getStatus(p_context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status = getStatus(p_context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper p_context) {
		PlaylistStatus status = getStatus(p_context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// While SAVING, the loader is left untouched. Otherwise a pending or running loader and
		// expander are marked cancelled as the service goes away.
		if (_status != PlaylistStatus.SAVING) {
			Playlist.PlaylistLoader loader = _loader;
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		Playlist.PlaylistExpander expander = _expander;
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		String action = intent.getAction();

		if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the sender gives no max age.
			long maxAgeMillis = intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// CANCEL sets _cancelled from the main thread, possibly while the load was still
			// running here, so it is checked only after loadPlaylist returns.
			if (_cancelled || _loader != null && _loader.isCancelled() || _expander != null && _expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						_currentPlaylist = playlist;

						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(broadcastIntent);
					}
				} else {
					// Covers STALE, NOT_FOUND, ERROR_LOADING and a load that failed quietly;
					// receivers tell these apart by the STATUS extra.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", _status.name());

					broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(broadcastIntent);
				}
			}

		} else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.EXPAND".equals(action)) {

			Playlist playlist = null;
			setStatus(PlaylistStatus.EXPANDING);

			Playlist p = _currentPlaylist;
			// The id is captured up front so later error broadcasts can name the playlist that was
			// being expanded.
			String id = p != null ? p.id : null;

			if (p != null) {

				int filesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so its flag is read; savePlaylist then reports
				// ERROR_SAVING for it.
				boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);

				if (_cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {

					Resources r = getResources();
					if (r != null) {

						_expander = new Playlist.PlaylistExpander(p.id, p.name);
						playlist = null;
						if (_expander != null) {
							// Each resource id defaults to 0 when the intent does not carry it.
							String[] filenames = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							_expander.basePath = p.basePath;
							_expander.format = p.format;
							_expander.genre = p.genre;
							_expander.artist = p.artist;
							playlist = _expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (_expander != null && _expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before PLAYLIST_EXPANDED is sent, so
						// receivers that call getCurrentPlaylist get the expanded one.
						_currentPlaylist = playlist;

						broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						sendBroadcast(broadcastIntent);
					}

					// Saving starts only after the EXPANDED broadcast. It moves the status on to
					// SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever playlist is current; when there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(_currentPlaylist, intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
		} else if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();

			// Handled here because queued intents run one by one: a CANCEL waiting in the queue
			// could not reach a LOAD or EXPAND that is already running.
			if ("com.ralronex.narodnamuzika.Radio192025.PlaylistManager.action.CANCEL".equals(action)) {
				_cancelled = true;
				if (_loader != null)
					_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (_expander != null)
					_expander.cancel();

				stopSelf();
			}
		}

		// CANCEL is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
