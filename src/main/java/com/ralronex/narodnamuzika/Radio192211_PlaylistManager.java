/*
 * Runs playlist work on the intent service's worker thread, one intent at a time. LOAD reads a
 * saved playlist and checks its age, EXPAND builds a full playlist from four string-array
 * resources plus the current playlist's metadata, and SAVE writes the current playlist to a file.
 * Results go out as broadcasts carrying the file name, playlist id or status, and a loaded or
 * expanded playlist is kept in a static field that other code reads through the static accessors.
 * Every status change is also committed to private shared preferences, so the static status
 * queries work from any context. A CANCEL intent is acted on in onStartCommand as soon as it
 * arrives, by setting a flag and cancelling the loader or expander in use.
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

public class Radio192211_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and replaced only after a successful load or expansion, or through
	 * setCurrentPlaylist; EXPAND reads it as its source and SAVE writes it out.
	 */
	private static Playlist currentPlaylist=null;

	/**
	 * Holds the loader last created, whether for loading or saving, so onDestroy and a CANCEL can
	 * reach the one in use; volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a CANCEL and never reset by this class; it is checked after loading and before
	 * expanding.
	 */
	private volatile boolean			cancelled	=false;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
	 * its name, while other components read the persisted copy through getStatus.
	 */
	private volatile PlaylistStatus	status	=PlaylistStatus.UNKNOWN;

	public Radio192211_PlaylistManager() {
		super("Radio192211_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	static void setCurrentPlaylist(Playlist p) {currentPlaylist=p;}

	/**
	 * Returns the playlist only when the loader neither cancelled nor failed and the saved
	 * timestamp is within the maximum age; otherwise it returns null and leaves STALE, NOT_FOUND
	 * or ERROR_LOADING, or leaves the caller's LOADING unchanged after a cancel or failure.
	 * Example: with a one-day maximum of 86,400,000 ms, a file saved 25 hours ago gives an elapsed
	 * time of 90,000,000 ms, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(final String filename,final long max_age_millisecs) {
		Playlist playlist=null;
		playlistLoader=new Playlist.PlaylistLoader();
		if(playlistLoader!=null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				final long now=System.currentTimeMillis();
				playlistLoader.load(this,filename);
	            if(!playlistLoader.isCancelled()&&!playlistLoader.hasFailed()){
	            	// A timestamp later than now gives a negative elapsed value, which the check
	            	// below treats as stale.
	            	final long elapsed=now-playlistLoader.timestamp;
	            	// A non-positive maximum age accepts a saved playlist of any age
	            	if(max_age_millisecs>0&&(elapsed<0||elapsed>max_age_millisecs)) setStatus(PlaylistStatus.STALE);
	            	else {
	            		playlist=playlistLoader.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	}
	            }
			}catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch(IOException ie){
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads what setStatus last committed, so it reflects the service's last step even from
	 * another component or when no instance is running; it gives UNKNOWN when nothing was ever
	 * written.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs=contextWrapper.getSharedPreferences(
    			"com.ralronex.narodnamuzika.Radio192211.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if(prefs!=null&&prefs.contains("STATUS"))
    		status=PlaylistStatus.valueOf(
    			prefs.getString(
    				"STATUS",
    				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the file name. A null playlist,
	 * a null or empty file name, or an IOException ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist,final String filename) {
		if(playlist!=null&&filename!=null&&!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader=new Playlist.PlaylistLoader(playlist);
			if(playlistLoader==null) return;
			else try{
				playlistLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent=new Intent();
				intent.setAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
				sendBroadcast(intent);
				// Returning here skips the error status and broadcast below.
				return;
			}catch(IOException ie){
				ie.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status=newStatus;
		final SharedPreferences prefs=getSharedPreferences(
				"com.ralronex.narodnamuzika.Radio192211.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs!=null) {
			final SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null){
				editor.putString(
					"STATUS",
					newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the in-memory status name, so callers set the error status before calling this; the
	 * file name and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename,final String playlist_id){
		final Intent intent=new Intent();
		intent.setAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",status.name());
		if(filename!=null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
		if(playlist_id!=null)
			intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",playlist_id);
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	/**
	 * Like the other status queries, this reads the persisted status rather than the instance
	 * field.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status=getStatus(contextWrapper);
		return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status=getStatus(contextWrapper);
		return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate(){
		super.onCreate();
	}
	
	@Override
	public void onDestroy(){
		// While saving, the loader is left alone so the write can finish; otherwise a pending or
		// running loader or expander is cancelled as the service goes away.
		if(status!=PlaylistStatus.SAVING&&playlistLoader!=null&&(playlistLoader.isPending()||playlistLoader.isRunning()))
			playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander!=null&&(playlistExpander.isPending()||playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets a starting status, does its work, then sets a final status and
		// broadcasts the outcome.
		if(intent!=null) {
			String filename;
			final String action=intent.getAction();
	        if("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
	        	filename=intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	        	// With no extra, the maximum age is one day.
	        	final long max_age=intent.getLongExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
	        	Playlist playlist=null;
				if(filename!=null&&!"".equals(filename)) {
		        	playlist=loadPlaylist(filename,max_age);
		        	// Cancellation takes priority: a CANCEL that arrives after the playlist was
		        	// read still ends in CANCELLED_LOADING and the playlist is dropped.
		        	if(cancelled
		        		||(playlistLoader!=null&&playlistLoader.isCancelled())
		        		||(playlistExpander!=null&&playlistExpander.isCancelled())) {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename,null);
		        	} else if(playlist!=null){
			    		if(playlist!=null) {
			    			final Intent broadcastIntent=new Intent();
			    			broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The static field is set before broadcasting, so receivers calling
			    			// getCurrentPlaylist see the new playlist; the status stays FRESH from
			    			// loadPlaylist.
			    			currentPlaylist=playlist;
			    			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
			    			sendBroadcast(broadcastIntent);
			    		}
		        	} else {
		        		// The status sent here is the one loadPlaylist left, such as STALE or
		        		// NOT_FOUND, so receivers can tell why nothing was loaded.
		        		final Intent broadcastIntent=new Intent();
		        		broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS",status.name());
		        		broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",filename);
		        		sendBroadcast(broadcastIntent);
		        	}
				} else {
					// A missing or empty file name is reported as a loading error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename,null);
				}
	        } else if("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist source=getCurrentPlaylist();
	        	if(source!=null) {
	        		final String playlist_id=source.id;
	        		// Each resource id defaults to 0 when its extra is missing.
	        		final int files_res=intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",0);
	        		final int titles_res=intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",0);
	        		final int descriptions_res=intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
	        		final int track_types_res=intent.getIntExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
	        		filename=intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME");
	        		boolean saveAfterExpanding=false;
	        		// A null file name passes this check; savePlaylist then rejects it and reports
	        		// ERROR_SAVING.
	        		if(!"".equals(filename)&&intent.getBooleanExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false)) saveAfterExpanding=true;
	        		Playlist playlist=null;
	        		// A CANCEL received before expansion stops here, before any resources are
	        		// read.
	        		if(cancelled){
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null,source.id);
	        			return;
	        		} else if(source!=null) {
						final Resources resources=getResources();
						if(resources!=null) {
			        		playlistExpander=
			        			new Playlist.PlaylistExpander(
			        				source.id,
			        				source.name);
			        		if(playlistExpander!=null) {
			        			final String[]
			        				files=resources.getStringArray(files_res),
			        				titles=resources.getStringArray(titles_res),
			        				descriptions=resources.getStringArray(descriptions_res),
			        				track_types=resources.getStringArray(track_types_res);
			        			// The expander is given the source's id, name and these four
			        			// fields, so the expanded playlist keeps them.
			        			playlistExpander.basePath=source.basePath;
			        			playlistExpander.format=source.format;
			        			playlistExpander.genre=source.genre;
			        			playlistExpander.artist=source.artist;
			        			playlist=playlistExpander.expand(files,titles,descriptions,track_types).build();
			        		}
						}
	        		}
	        		// Checked after expansion, so an expander cancelled mid-run reports
	        		// CANCELLED_EXPANDING even if it returned a playlist.
	        		if(playlistExpander!=null&&playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null,playlist_id);
	        		} else if(playlist!=null){
	        			setStatus(PlaylistStatus.EXPANDED);
			    		if(playlist!=null) {
			    			final Intent broadcastIntent=new Intent();
			    			broadcastIntent.setAction("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist=playlist;
			    			broadcastIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
			    			sendBroadcast(broadcastIntent);
			    		}
			    		// Saving starts only after the EXPANDED broadcast, so the status moves
			    		// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    		if(saveAfterExpanding) {
			    			savePlaylist(playlist,filename);
			    		}
	        		} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null,playlist_id);
	        		}
	        	} else {
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither a file name nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null,null);
	        	}
	        } else if("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.SAVE".equals(action)) {
	        	// A null current playlist makes savePlaylist report ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(
	        		getCurrentPlaylist(),
	        		intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME"));
	        } else if("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Cancelling is handled in onStartCommand()
	    	}
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, ahead of the worker queue, so a CANCEL
		// can reach the loader or expander of the intent being handled; the CANCEL then still
		// reaches onHandleIntent, which does nothing for it.
		if(intent!=null){
			if("com.ralronex.narodnamuzika.Radio192211.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled=true;
				if(playlistLoader!=null)
					playlistLoader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander!=null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
