/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. A LOAD reads a file into the static loaded playlist, EXPAND
 * rebuilds that playlist from four string-array resources and can save it afterwards, and SAVE
 * writes it to a file. Each step records a PlaylistStatus both in the status field and in private
 * shared preferences, so the static queries can read it with only a context. Results go out as
 * broadcasts carrying the filename, playlist id or status. A CANCEL intent is acted on in
 * onStartCommand, which marks the running loader or expander cancelled so the worker reports a
 * cancelled status.
 */
package com.ralronex.narodnamuzika;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker
 * thread, keeps its status in shared preferences and reports results by
 * broadcasts.
 */

 public class Radio192105_PlaylistManager extends IntentService 
 {

     /**
      * Set only by a CANCEL intent in onStartCommand and read on the worker thread, hence
      * volatile; nothing in this class clears it, so later LOAD or EXPAND work in the same service
      * instance reports cancelled.
      */
     private volatile boolean         cancelRequested;
     /**
      * Loader of the load or save in progress, kept so onStartCommand and onDestroy can mark it
      * cancelled from another thread; replaced on every load and save.
      */
     private volatile Playlist.PlaylistLoader  playlistFile;
     /**
      * Expander of the latest EXPAND, kept so a CANCEL or onDestroy can call cancel() on it and so
      * the LOAD branch can check whether it was cancelled.
      */
     private volatile Playlist.PlaylistExpander   expander;

     /**
      * Static, so the playlist outlives this service instance and other classes in the package
      * reach it through getLoadedPlaylist; in this class only a successful load or expand replaces
      * it.
      */
     static private Playlist          loadedPlaylist;
     /**
      * In-memory copy of the last status written by setStatus, used for the STATUS extra of
      * broadcasts; the stored preference may still hold a status from an earlier instance until
      * the first setStatus.
      */
     private volatile PlaylistStatus      status;

     public Radio192105_PlaylistManager() 
     {
         // IntentService uses this string to name its worker thread.
         super("Radio192105_PlaylistManager");
         status = PlaylistStatus.UNKNOWN;
     }

     static Playlist getLoadedPlaylist()
     {
       return loadedPlaylist;
     }

     /**
      * Returns the playlist or null and leaves the reason in the status: FRESH on success, STALE
      * when too old, NOT_FOUND or ERROR_LOADING on an exception, and unchanged when the loader
      * ends cancelled or failed without throwing. The do-while(false) lets those cases break to
      * the end.
      */
     private Playlist loadPlaylist( String filename, long maxAged )
     {
       Playlist pl = null;

       playlistFile = new Playlist.PlaylistLoader();
       if( playlistFile != null )
       {
         boolean ok = false;
         do
         {
           try
           {
             long tm = System.currentTimeMillis ();
             playlistFile.load( this, filename );

             if( playlistFile.isCancelled() || playlistFile.hasFailed() )
               break;

             // Age of the file in milliseconds; a timestamp in the future gives a negative age,
             // which is treated like an expired one.
             long deltaTm = tm - playlistFile.timestamp;

             // A maxAged of zero or less turns off the age check. With the one-day default of
             // 86,400,000 ms, a file saved 25 hours ago gives 90,000,000, so it counts as STALE
             // and no playlist is returned.
             if( maxAged > 0 && ( deltaTm < 0 || deltaTm > maxAged ) )
               setStatus( PlaylistStatus.STALE );
             else
             {
               pl = playlistFile.getPlaylist( this );
               ok = true;
             }
           }
           catch( FileNotFoundException fnx )
           {
             // FileNotFoundException is a subclass of IOException, so this handler has to come
             // before the general one.
             setStatus( PlaylistStatus.NOT_FOUND );
           }
           catch( IOException aex )
           {
             aex.printStackTrace ();
             setStatus( PlaylistStatus.ERROR_LOADING );
           }
         } while( false );
         // FRESH is written only after the try has finished without a break or exception, so a
         // failed load never reports it.
         if( ok )
           setStatus( PlaylistStatus.FRESH );
       }

       return pl;
     }

     static void setLoadedPlaylist( Playlist pl )
     {
       loadedPlaylist = pl;
     }

     /**
      * Reads the status last stored by any instance, giving UNKNOWN when none is stored; valueOf
      * throws IllegalArgumentException if the stored text is not a constant name.
      */
     static PlaylistStatus readStatus( ContextWrapper context )
     {
       PlaylistStatus status = PlaylistStatus.UNKNOWN;
       SharedPreferences prefs = context.getSharedPreferences (
             "com.ralronex.narodnamuzika.Radio192105.PlaylistManager",
             MODE_PRIVATE
           );
       if( prefs != null && prefs.contains ( "STATUS" ) )
       {
         String sstatus = prefs.getString (
             "STATUS",
             PlaylistStatus.UNKNOWN.name ()
           );
         status = PlaylistStatus.valueOf( sstatus );
       }
       return status;
     }

     //
     // queries on the stored status
     //
     static boolean isExpanding( ContextWrapper context )
     {
       PlaylistStatus s = readStatus (context);
       return (s == PlaylistStatus.EXPANDING);
     }

     static boolean isLoadingOrExpanding( ContextWrapper context )
     {
       PlaylistStatus s = readStatus (context);
       return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
     }

     static boolean isSavingOrExpanding( ContextWrapper context )
     {
       PlaylistStatus s = readStatus (context);
       return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
     }

     //
     // IntentService overrides
     //

     @Override
     public void onCreate ()
     {
       super.onCreate ();
     }

     /**
      * A loader is left alone while status is SAVING so a save in progress is not marked
      * cancelled; a pending or running load and a pending or running expansion are cancelled.
      */
     @Override
     public void onDestroy ()
     {
       // stop all these action processors
       if( status != PlaylistStatus.SAVING && playlistFile != null &&
          ( playlistFile.isPending() || playlistFile.isRunning() ) )
         playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

       if( expander != null &&
           ( expander.isPending() || expander.isRunning() )
         )
         expander.cancel();

       super.onDestroy ();
     }

     /**
      * Updates the field and commits the name synchronously, so the static queries see the new
      * status as soon as this returns.
      */
     private void setStatus( PlaylistStatus newst )
     {
       status = newst;
       SharedPreferences prefs = this.getSharedPreferences (
           "com.ralronex.narodnamuzika.Radio192105.PlaylistManager",
           MODE_PRIVATE
         );
       SharedPreferences.Editor edt;
       if( prefs != null && (edt = prefs.edit ()) != null )
       {
         edt.putString ( "STATUS", newst.name () );
         edt.commit ();
       }
     }

     /**
      * Sends the ERROR broadcast with the current status as its reason; the filename and playlist
      * id extras are added only when non-null, so receivers must allow for either being absent.
      */
     private void broadcastError( String filename, String playlistID )
     {
       Intent intent = new Intent ();
       intent.setAction ("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.ERROR");
       intent.addCategory (Intent.CATEGORY_DEFAULT);
       intent.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name ());
       if( filename != null )
         intent.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
       if( playlistID != null )
         intent.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", playlistID);
       sendBroadcast (intent);
     }

     /**
      * Null or empty input skips straight to ERROR_SAVING. On success it sets SAVED, broadcasts
      * PLAYLIST_SAVED and returns before the shared error path at the end; an IOException also
      * falls through to ERROR_SAVING with an ERROR broadcast.
      */
     private void savePlaylist (Playlist pl, String filename)
     {
       do
       {
         if( pl == null || filename == null || "".equals (filename) )
           break;

         setStatus ( PlaylistStatus.SAVING );
         playlistFile = new Playlist.PlaylistLoader( pl );
         if( playlistFile == null )
           return;

         try
         {
           playlistFile.save( this, filename );

           setStatus ( PlaylistStatus.SAVED );

           Intent intent = new Intent ();
           intent.setAction ( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_SAVED" );
           intent.addCategory (Intent.CATEGORY_DEFAULT);
           intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
           sendBroadcast (intent);
           return;
         }
         catch( IOException e )
         {
           e.printStackTrace ();
         }
       } while( false );

       setStatus( PlaylistStatus.ERROR_SAVING );
       broadcastError (filename, null);
     }

     /**
      * Called on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and
      * SAVE never overlap within one instance.
      */
     @Override
     protected void onHandleIntent( Intent intent )
     {
       if( intent != null )
       {
         final String action = intent.getAction();

         // LOAD playlist
         if( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.LOAD".equals( action ) )
         {
           setStatus ( PlaylistStatus.LOADING );

           String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
           // The default maximum age is 86400 seconds times 1000, one day in milliseconds.
           long maxAged = intent.getLongExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                               86400l * 1000 );

           if( filename != null && "".equals(filename) == false )
           {
             Playlist pl = loadPlaylist (filename, maxAged);

             // The cancel checks come after loading because a CANCEL can arrive on the main thread
             // while load() is running.
             if( ! cancelRequested &&
                 ( playlistFile == null || ! playlistFile.isCancelled () ) &&
                 ( expander == null || ! expander.isCancelled () ) )
             {
               if( pl != null )
               {
                 if( pl != null )
                 {
                   // PLAYLIST_LOADED intent
                   Intent resultIntent = new Intent();
                   resultIntent.setAction( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                   resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
 
                   setLoadedPlaylist (pl);
                   resultIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename );
                   sendBroadcast( resultIntent );
                 }
               }
               else
               {
                 // PLAYLIST_NOT_LOADED intent
                 Intent intent2 = new Intent ();
                 // STATUS tells the receiver why nothing was loaded, such as STALE or NOT_FOUND;
                 // it stays LOADING when the loader ended failed or cancelled without an
                 // exception.
                 intent2.setAction ("com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                 intent2.addCategory (Intent.CATEGORY_DEFAULT);
                 intent2.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS", status.name ());
                 intent2.putExtra ("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", filename);
                 sendBroadcast (intent2);
               }
             }
             else
             {
               // Reached when a cancel was requested during this load, even if a playlist was
               // read; that playlist is then not stored.
               setStatus( PlaylistStatus.CANCELLED_LOADING );
               broadcastError (filename, null);
             }
           }
           else
           {
             // Reached for a null or empty filename.
             setStatus (PlaylistStatus.ERROR_LOADING );
             broadcastError (filename, null);
           }
         }
         
         // EXPAND playlist
         else if( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.EXPAND".equals( action ) )
         {
           setStatus( PlaylistStatus.EXPANDING );

           // Expansion works on the playlist left by an earlier LOAD or EXPAND; with none, it ends
           // with ERROR_EXPANDING and an error broadcast without ids.
           Playlist pl = getLoadedPlaylist ();
           if( pl != null )
           {
             // The id is kept because pl is set to null on failure, and the error broadcasts below
             // still need it.
             String          mypid = pl.id;
             // Each resource ID defaults to 0 when its extra is missing; Resources.getStringArray
             // throws Resources.NotFoundException for an ID it cannot find.
             int             fileResID = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 0 );
             int             titleResID = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 0 );
             int             descriptionResID = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
             int             trackTypeResID = intent.getIntExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
             String          saveFilename = intent.getStringExtra ( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
             // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty; a
             // missing filename passes this first test, and savePlaylist then ends with
             // ERROR_SAVING.
             boolean         doSave = !"".equals ( saveFilename );
             if( doSave )
               doSave = intent.getBooleanExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

             Resources       res;

             do
             {
               // A cancel requested before expansion starts returns at once with
               // CANCELLED_EXPANDING.
               if( cancelRequested )
               {
                 setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
                 broadcastError (null, pl.id);
                 return;
               }

               if( pl == null )
               {
                 pl = null;
                 break;
               }
               
               if( (res = this.getResources ()) == null )
               {
                 pl = null;
                 break;
               }

              expander = new Playlist.PlaylistExpander( pl.id, pl.name );
              if( expander == null )
              {
                pl = null;
                break;
              }
              // The four arrays are passed to expand in this order: files, titles, descriptions,
              // track types.
              String[] lfiles = res.getStringArray( fileResID );
              String[] ltitles = res.getStringArray( titleResID );
              String[] ldescriptions = res.getStringArray( descriptionResID );
              String[] ltrackTypes = res.getStringArray( trackTypeResID );

              // Copies the source playlist's shared attributes so the rebuilt playlist keeps them.
              expander.basePath = pl.basePath;
              expander.source = pl.source;
              expander.artist = pl.artist;
              expander.format = pl.format;

               // build() yields a new playlist that replaces pl; the stored playlist is replaced
               // only after the checks below.
               pl = expander.expand( lfiles, ltitles, ldescriptions, ltrackTypes ).build ();

             } while( false );

             // Cancellation is tested before the null check, so a cancelled expansion reports
             // CANCELLED_EXPANDING even when build() returned a playlist.
             if( expander != null && expander.isCancelled() )
             {
               setStatus ( PlaylistStatus.CANCELLED_EXPANDING );
               broadcastError (null, mypid);
             }
             else if( pl == null )
             {
               setStatus( PlaylistStatus.ERROR_EXPANDING );
               broadcastError (null, mypid);
             }
             else
             {
               setStatus (PlaylistStatus.EXPANDED);
               if( pl != null )
               {
                 // PLAYLIST_EXPANDED intent
                 Intent resultIntent = new Intent();
                 resultIntent.setAction( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                 resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
                 setLoadedPlaylist (pl);
                 resultIntent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.PLAYLIST_ID", pl.id );
                 sendBroadcast( resultIntent );
               }

               // The save runs after the EXPANDED broadcast, so the status goes on to SAVING and
               // then SAVED or ERROR_SAVING.
               if( doSave )
               {
                 savePlaylist( pl, saveFilename );
               }
             }
           }
           else
           {
             setStatus (PlaylistStatus.ERROR_EXPANDING);
             broadcastError (null, null);
           }
         }
         
         // SAVE playlist
         else if( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.SAVE".equals( action ) )
         {
           // Writes the currently loaded playlist; savePlaylist sets SAVING again and handles a
           // null playlist or filename as ERROR_SAVING.
           setStatus ( PlaylistStatus.SAVING );

           Playlist pl = getLoadedPlaylist();
           String filename = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME" );
           do
           {
             savePlaylist( pl, filename );

           } while( false );
         }
         
         // CANCEL
         else if( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.CANCEL".equals( action ) )
         {
           // handled in onStartCommand
         }

       }
     }

    /**
     * Runs on the main thread before super.onStartCommand queues the intent for the worker, which
     * is why a CANCEL can reach a load or expansion already running; the CANCEL intent itself is
     * still queued and does nothing there.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
      if( intent != null )
      {
        final String action = intent.getAction();

        // CANCEL
        if( "com.ralronex.narodnamuzika.Radio192105.PlaylistManager.action.CANCEL".equals( action ) )
        {
          cancelRequested = true;

          // stop all these action processors
          if( playlistFile != null )
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          if( expander != null )
            expander.cancel();

          stopSelf();   // request stopping
        }
      }

      return super.onStartCommand (intent, flags, startId);
    }
 }
