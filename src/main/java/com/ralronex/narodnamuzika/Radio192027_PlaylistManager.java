/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND rebuilds the currently held playlist with track data
 * from string-array resources and can save it afterwards. SAVE writes the held playlist to a file.
 * Each result is kept in the static loadedPlaylist for activities and announced by broadcasts
 * carrying the filename, playlist id or status. Every status change goes through setStatus, which
 * also stores it in shared preferences, and CANCEL is handled on the main thread in onStartCommand
 * by marking the loader and expander the worker thread is using.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio192027_PlaylistManager extends IntentService {

    // Instance variables that do not need to persist between invocations of service actions:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so it holds whichever of the two ran last.
     */
    private volatile Playlist.PlaylistLoader fileLoader;			// Loads and saves playlist files.
    private volatile Playlist.PlaylistExpander expander;		// Builds track-level metadata from resource arrays.
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    // The one Playlist that is loaded and that any activity can get a reference to:
    private static Playlist loadedPlaylist;
    /**
     * Static, so it is shared across service instances and readable without binding; null until a
     * LOAD or EXPAND succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * A playlist installed here is what a later SAVE writes and what a later EXPAND starts from.
     */
    static void setLoadedPlaylist( final Playlist playlist ) {
        loadedPlaylist = playlist;
    }

    /****************************************************************************************************************
     * Create this service, passing to the superclass constructor a name for the worker thread:
     ***************************************************************************************************************/
    public Radio192027_PlaylistManager() { super( "Radio192027_PlaylistManager" ); }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Cancel loading, unless saving.
        if( status != PlaylistStatus.SAVING ) {
            // The loader is not touched while status is SAVING, because savePlaylist reuses the
            // same fileLoader field for the save.
            if( fileLoader != null && ( fileLoader.isPending() || fileLoader.isRunning() ) ) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expansion.
        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread for each startService call, before IntentService queues the intent,
     * so CANCEL acts while a LOAD or EXPAND is still running instead of waiting behind it.
     */
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {

        if( intent != null
                && "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            // The flag is set even if no loader or expander exists yet, so the result checks in
            // onHandleIntent still see the cancellation.
            cancelled = true;
            if( fileLoader != null )
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( expander != null )
                expander.cancel();
            stopSelf();
        }
        // CANCEL is passed on like any other intent; its branch in onHandleIntent does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    /****************************************************************************************************************
     * Recall the last status from shared preferences. This can be used without binding or starting the service,
     * just using a context.
     ***************************************************************************************************************/
    static PlaylistStatus getStatus( final ContextWrapper contextWrapper ) {
        // Reads the same preferences file and key that setStatus writes, so it reflects the last
        // committed status even after the service has stopped; UNKNOWN when nothing has been
        // stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192027.PlaylistManager", Context.MODE_PRIVATE );
        if( sharedPreferences != null && sharedPreferences.contains( "STATUS" ) )
            status = PlaylistStatus.valueOf( sharedPreferences.getString( "STATUS",
                PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }

    /**
     * Based only on the stored status, so if the service stops before writing a final status, a
     * stored LOADING or EXPANDING keeps this returning true.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper ) {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same stored-status rule as isLoadingOrExpanding.
     */
    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper ) {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( final ContextWrapper contextWrapper ) {
        PlaylistStatus status = getStatus( contextWrapper );
        return status == PlaylistStatus.EXPANDING;
    }

    /****************************************************************************************************************
     * Handle each action in the service's worker thread.
     ***************************************************************************************************************/
    @Override
    protected void onHandleIntent( final Intent intent ) {
        // A null intent is ignored and leaves the stored status as it was.
        if( intent != null ) {
            final String action = intent.getAction();

            // LOAD
            // ----
            if( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.LOAD".equals( action ) ) {
                // Stored before the extras are read, so status queries report LOADING for the
                // whole action.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
                // Default maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms; zero or less turns the
                // age check off in loadPlaylist.
                final long   maxAge   = intent.getLongExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L );
                // A missing or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself, and hands
                    // back a playlist only in the FRESH case.
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Notify listeners if we finished loading, and weren't cancelled.
                    if( cancelled || ( fileLoader != null && fileLoader.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) )
                    {
                        // Cancellation wins over a result: a playlist read before CANCEL arrived
                        // is dropped and loadedPlaylist is left unchanged.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null ) {
                        if( playlist != null ) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Set before sendBroadcast so receivers calling getLoadedPlaylist see
                            // the new playlist; the stored status stays FRESH.
                            loadedPlaylist = playlist;	// Provide a reference to the new Playlist.
                            loadedIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( loadedIntent );
                        }
                    }
                    else {
                        // Carries the status so receivers can tell the cases apart; for example, a
                        // file saved 30 hours ago with the default maxAge arrives here as STALE.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        loadedIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
                        loadedIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( loadedIntent );
                    }
                }
                else {
                    // The filename may be null here, in which case broadcastError leaves out the
                    // FILENAME extra.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }

            // EXPAND
            // ------
            else if( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // Stays null unless expansion builds a playlist; a null value leads to
                // ERROR_EXPANDING below.
                Playlist playlist = null;

                // Get the parameters for the album from Intent Extras:
                Playlist loaded = loadedPlaylist;
                // Expansion starts from the playlist already held, from a LOAD, an earlier EXPAND
                // or setLoadedPlaylist; with none it reports ERROR_EXPANDING with no id.
                if( loaded != null ) {
                    String loadedId = loaded.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId        = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId       = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId   = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    // Names the file the expanded playlist is saved to when saveAfter is true.
                    String deflatedFilename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
                    // Needs SAVE_AFTER_EXPANDING set and a filename other than ""; a null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = ( !"".equals( deflatedFilename )
                            && intent.getBooleanExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) );

                    // A CANCEL received before this point ends the action without reading any
                    // resources.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, loadedId );
                        return;
                    }
                    else if( loaded != null ) {
                        Resources resources = getResources();

                        if( resources != null ) {
                            // Stored in the field so onDestroy and CANCEL can reach it while
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    loaded.id, loaded.name );

                            if( expander != null ) {
                                String[] names, titles, descriptions, trackTypes;
                                // The four arrays are read whole and handed to expand unchanged.
                                names = resources.getStringArray( filesResId );
                                titles = resources.getStringArray( titlesResId );
                                descriptions = resources.getStringArray( descriptionsResId );
                                trackTypes = resources.getStringArray( trackTypesResId );

                                // Artist and genre come from the held playlist; its id and name
                                // went to the constructor.
                                expander.artist = loaded.artist;
                                expander.genre = loaded.genre;

                                playlist = expander.expand( names, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // Notify listeners if we finished expanding and weren't cancelled.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, loadedId );
                    }
                    else if( playlist != null ) {
                        // EXPANDED is stored before the broadcast; an optional save then moves the
                        // status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );
                        if( playlist != null ) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // As with LOAD, the reference is replaced before receivers are told.
                            loadedPlaylist = playlist;		// Provide a reference to the new Playlist.
                            expandedIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            sendBroadcast( expandedIntent );
                        }
                        // The save runs on the same worker thread after the broadcast, so
                        // listeners hear of the expansion before the file is written.
                        if( saveAfter ) {
                            savePlaylist( playlist, deflatedFilename );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, loadedId );
                    }
                }
                else {
                    // No playlist was held, so there is no id to report.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }

            // SAVE
            // ----
            else if( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.SAVE".equals( action ) ) {
                // Writes whatever loadedPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
                savePlaylist( loadedPlaylist, filename );
            }

            // CANCEL
            // ------
            else if( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.CANCEL".equals( action ) ) {
                // Loading, saving and expanding cancellation handled in the onStartCommand method.
            }
        }
    }

    /****************************************************************************************************************
     * Load the playlist and return it synchronously. Return null if it is stale, missing or could not be read.
     ***************************************************************************************************************/
    private Playlist loadPlaylist( final String filename, final long maxAge ) {
        Playlist playlist = null;

        // Stored in the field so CANCEL and onDestroy can mark it while load runs.
        fileLoader = new Playlist.PlaylistLoader();
        if( fileLoader != null ) {
            try {

                // Taken before load, so time spent reading the file is not counted in the age.
                final long now = System.currentTimeMillis();
                fileLoader.load( this, filename );
                // A cancelled or failed load returns null without setting a status here, so the
                // stored status stays LOADING.
                if( !fileLoader.isCancelled() && !fileLoader.hasFailed() ) {
                    // Example: a timestamp 2 hours old gives age 7,200,000 ms, which is within the
                    // default 86,400,000, so the result is FRESH.
                    final long age = now - fileLoader.timestamp;
                    // A negative age, meaning a timestamp later than now, also counts as stale.
                    if( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        playlist = fileLoader.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            // No saved playlist under the given filename.
            catch( FileNotFoundException fnf ) {
                // Caught before IOException, its superclass, so a missing file is reported apart
                // from other read errors.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            // On other file I/O errors, report that there was a problem.
            catch( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /****************************************************************************************************************
     * Save the playlist to the given file and broadcast the result.
     ***************************************************************************************************************/
    private void savePlaylist( final Playlist playlist, final String filename ) {
        // A null playlist or a null or empty filename falls through to the error path below.
        if( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            // Replacing fileLoader here, while status is SAVING, means onDestroy will not mark
            // this save cancelled.
            fileLoader = new Playlist.PlaylistLoader( playlist );

            if( fileLoader != null ) {
                try {
                    // If save throws, control continues past the catch to ERROR_SAVING.
                    fileLoader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );

                    Intent intent = new Intent();
                    intent.setAction( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    intent.addCategory( Intent.CATEGORY_DEFAULT );
                    intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
                    sendBroadcast( intent );

                    // Skips the shared error path below.
                    return;
                }
                catch( IOException ioe ) {
                    ioe.printStackTrace();
                }
            }
        }

        // If anything happened, set the status to error and broadcast the error:
        setStatus( PlaylistStatus.ERROR_SAVING );
        // Reports the filename, or leaves it out when null.
        broadcastError( filename, null );
    }

    /**
     * The field is updated first, then the value is stored with commit, which writes synchronously
     * on the calling thread, so getStatus elsewhere sees the value once this returns.
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ralronex.narodnamuzika.Radio192027.PlaylistManager", Context.MODE_PRIVATE );
        if( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status so receivers know which step failed; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        Intent intent = new Intent();
        intent.setAction( "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null )
            intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
        if( playlistId != null )
            intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        sendBroadcast( intent );
    }

}
