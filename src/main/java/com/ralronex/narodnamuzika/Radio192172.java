/*
 * Shows one station's playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService that onStart binds and onStop unbinds. The playlist comes
 * straight from resource arrays, or, when those arrays are expandable, from
 * Radio192172_PlaylistManager, which loads, expands and saves it as Radio192172_playlist.json and
 * reports back through broadcasts caught by PlaylistManagerReceiver. Playback state flows back
 * through AudioServiceReceiver, which updates the title, time, seek bar, buttons and rows only
 * while the service holds a playlist matching this one. Context-menu actions carry the action in
 * the menu group id and the track index in the item id. Track details load asynchronously behind
 * progress dialog 3 and show in dialog 2, and their text is kept in instance state so both survive
 * recreation.
 */
package com.ralronex.narodnamuzika;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that serves as its own click, track-selection and track-context-menu listener, so the
 * PlaylistAdapter built in updateRecyclerView routes every row event back here.
 */
public class Radio192172
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
	/**
	 * Index of this station as given by StationInfo.getIndex; -1 means not yet resolved. onCreate
	 * fills it once, and the share paths use it to name the station when no track text is
	 * available.
	 */
	int                     sharedThemeId = -1;
    /**
     * Title color from the toolbar swatch; onToolbarSwatchReady stores it and paints the music
     * controls background with it.
     */
    private int             toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and the Stopped and now-playing handlers compare it with the no_track string
     * to decide whether to blank the title.
     */
    private String          statusText;
    /**
     * Player service taken from the binder in playerConnection; null until it connects and again
     * after onDestroy, so each command path checks it first.
     */
    private AudioService    audioService;
    /**
     * Cache service set by cacheConnection. When it is null, the download and delete actions fall
     * back to sending intents to AudioCacheService through startService.
     */
    private AudioCacheService
                            audioCacheService;
    /**
     * Receiver for player broadcasts. onStart registers it only when this field is null and onStop
     * unregisters and clears it, so it is never registered twice.
     */
    private AudioServiceReceiver
                            audioServiceReceiver;
    /**
     * Receiver for the set-ringtone outcome broadcasts, registered and released on the same
     * onStart/onStop pattern as the player receiver.
     */
    private SetRingtoneReceiver
                            setRingtoneReceiver;
    /**
     * Receiver for the playlist manager's load, expand, save and error broadcasts, registered in
     * onStart and released in onStop.
     */
    private PlaylistManagerReceiver
                            playlistManagerReceiver;
    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it.
     * playTrackAt binds again when this is false.
     */
    private boolean         serviceBound;
    /**
     * Set when a bind has been requested but the connection has not arrived yet; together with
     * serviceBound it keeps onStart from binding twice. onStop resets it.
     */
    private boolean         serviceStarting = false;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position.
     */
    private View            trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog. It is saved and restored across
     * recreation and reset to 0 each time fresh info is shown.
     */
    int                     trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of dialog 2. fillTrackInfo or the TrackInfoListener
     * fills them, and they are saved in instance state so a recreated dialog shows the same
     * content without reloading.
     */
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;
    /**
     * Track whose info is currently loading behind dialog 3. Loader callbacks accept their result
     * only while it still equals this value, and cancel, failure or success clear it. It is
     * parcelled into instance state so a reload restarts after recreation.
     */
    AudioItem               pendingTrackInfoItem;
    /**
     * Running info loader (stream, asset or remote task); the progress dialog's cancel listener
     * and onDestroy cancel it through this reference.
     */
    TrackInfoTask           trackInfoLoader;
    /**
     * Text kept from the last stream-info failure with code ERROR_HTTP or ERROR_NO_STATUS;
     * isNewBadHtml compares a stream URL against it before fetching. It is volatile so a write
     * from a loader callback is visible to the UI thread.
     */
    volatile String         lastBadHtml;
    /**
     * Whether the resource arrays describe a playlist that must be expanded through the playlist
     * manager. It decides whether onRestart re-syncs and whether onStop saves.
     */
    private boolean         playlistExpandable;
    /**
     * When true, the first track is played as soon as either the service connects or the list is
     * rebuilt with a bound service; both places clear it afterward. onCreate sets it to false.
     */
    private boolean         startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean         configChangePending;
    protected RecyclerView  recyclerView;
    protected LinearLayoutManager
                            layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu; null when the menu has no refresh item or
     * has not been built yet.
     */
    private MenuItem        refreshMenuItem;
    /**
     * Records a refresh animation requested before refreshMenuItem existed. onCreateOptionsMenu
     * starts the animation when this is set, and the flag is saved in instance state.
     */
    private boolean         refreshProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved across recreation.
     */
    private boolean         needRefreshAction;
    /**
     * True while dialog 2 is, or should be, on screen. onPrepareDialog fills the dialog only when
     * it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean                 showingTrackInfo;
    /**
     * The list's playlist. It may be replaced by the service's instance in onServiceConnected or
     * by the manager's instance in PlaylistManagerReceiver, so other code must not keep an old
     * reference.
     */
    private Playlist        playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener   cacheStatusListener;
    /**
     * Optional progress bar. It is looked up lazily in the Stopped handler and dropped in onStop;
     * when it is null, progress updates go only to the time text.
     */
    private SeekBar         seekBar;
    /**
     * Elapsed-time text, looked up lazily in setTimeText. The blink timer toggles its visibility
     * while playback is paused.
     */
    private TextView        timeCurrentView;
    /**
     * Cached title view; null means setTrackTitle must look it up again. updatePlayerUi refreshes
     * the title only while this is null, so clearing it forces a title refresh.
     */
    private TextView        trackTitleView;
    private ImageButton     playButton;
    private ImageButton     pauseButton;
    private ImageButton     stopButton;
    /**
     * Pending ringtone-style request (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * step; -1 means none. It is cleared when the request finishes or is refused.
     */
    private int             pendingPermissionRequest = -1;
    /**
     * Playlist index paired with pendingPermissionRequest; -1 means none. onActivityResult resumes
     * only when both values are set.
     */
    private int             pendingTrackIndex = -1;
	private static boolean	ready = true;
	private boolean         cacheServiceBound = false;
	/**
	 * Default play mode read from PodcastPreferences on every onStart.
	 */
	private PlayerMode      playerType = PlayerMode.STREAM;
	/**
	 * Single reused toast so quick repeated mode changes replace the text instead of queueing
	 * several toasts.
	 */
	private Toast           toast = null;
	/**
	 * Tint for the control icons and texts; applyToolbarColors replaces this starting value from
	 * the toolbar theme or swatch.
	 */
	private int             themeColor = -536870913;
	private int             themeAccentColor = themeColor;
	/**
	 * Context-menu feature flags. Ringtone, notification and alarm items are off here while share
	 * is on, and shareActionEnabled controls the toolbar share action.
	 */
	private boolean			ringtoneMenuEnabled        = false;
	private boolean			notificationMenuEnabled    = false;
	private boolean			alarmMenuEnabled           = false;
	private boolean			shareMenuEnabled           = true;
	private boolean			shareActionEnabled         = true;
    /**
     * Visibility the next blink tick will apply to the time text; each tick flips it.
     */
    private boolean         blinkVisible = false;
    /**
     * Handler created with the activity, so posted work runs on its thread; it moves loader
     * results back to the UI before dialogs are touched.
     */
    private final Handler   uiHandler = new Handler();
	/**
	 * Shared checker used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.ParentChecker
                            parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int             lastRotation = -1;
	
	/**
	 * Connection to the player service. On connect it shares one playlist object between activity
	 * and service and starts any pending playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		// Runs once the bind made in onStart or playTrackAt completes. It first refreshes the
		// controls, then reconciles playlists, and only then plays a pending track, so the track
		// index refers to the playlist the service finally holds.
		@Override
		public final void onServiceConnected( ComponentName name, IBinder service )
		{
			ServiceBinder  playerBinder;
			// get service
			playerBinder = (ServiceBinder)service;
			// The binder exposes the service through a reference whose get() may yield null; the
			// null checks below cover that case.
			audioService = (AudioService)playerBinder.serviceReference.get();
			// bound to service
			serviceBound = true;
			// update UI
			updatePlayerUi();
		    // Resuming onto a paused session starts the time blinking, the same cue the Paused
		    // broadcast gives.
		    if ( audioService != null && isPlaylistPlaying() ) {
		    	if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
			        if ( blinkHelper != null ) {
			        	blinkHelper.start();
			        }
		    	}
		    }

			// When the service already holds a non-empty playlist, this activity adopts that exact
			// object if it matches, so the index, shuffle and state changes made by either side
			// are seen by both. Otherwise the activity's playlist is loaded into the service.
			if ( playlist != null && audioService != null ) {
		        Playlist servicePlaylist = audioService.getPlaylist();

		        if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
		        	if ( playlist.matches( servicePlaylist ) ) {
		            	playlist = servicePlaylist;	// use the service's playlist
		                // The same player type value 3 is set on the service everywhere this
		                // activity hands it a playlist, and it is sent as the PLAYER_TYPE extra.
		                audioService.playerType = 3;
		    			audioService.setAutoPlay( false );
	                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	                    if ( adapter != null ) {
	                    	adapter.setPlaylist( servicePlaylist );
	                    }
		            }
		        }
		        else {
		        	// load current playlist into service
		    		audioService.setPlaylist( playlist );
	                audioService.playerType = 3;
	    			audioService.setAutoPlay( false );
		        }

		        // Consumes the pending start only after the playlists are reconciled, then clears
		        // the flag so later reconnects do not replay track 0.
		        if ( startPlaybackPending ) {
			        playTrackAt( 0 );
			        startPlaybackPending = false;
			    }
	        }
		}
		
		@Override
		public final void onServiceDisconnected( ComponentName name ) 
		{
		    	// Only the flag changes; audioService keeps its last reference until onDestroy
		    	// clears it.
		    	serviceBound = false;
		}

    };
    
    /**
     * Connection to the cache service. Once it is bound, the cache data file for this station is
     * opened so the cache lookups work on it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected( ComponentName name, IBinder service )
        {
            // get service
            audioCacheService = (AudioCacheService)( (ServiceBinder)service ).serviceReference.get();
            // bound to service
            cacheServiceBound = true;
            // Every cache query for this screen depends on this file being open first.
            audioCacheService.openFile( "Radio192172_cache.dat" );
        }

        // Called when the connection with the service
        // disconnects unexpectedly
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            // Dropping the listener along with the flag leaves no callback tied to the lost
            // service.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };
    
    /**
     * Blinks the elapsed time while playback is paused. Each BlinkTimer tick shows or hides the
     * time view; the Paused state and paused reconnects start it, and other states or onStop stop
     * it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer( new Runnable() {
        
        @Override
        public final void run()
        {
            if ( timeCurrentView != null ) {
                if ( blinkVisible ) {
                    timeCurrentView.setVisibility( View.VISIBLE );
                }
                else {
                    timeCurrentView.setVisibility( View.INVISIBLE );
                }
                // The flip happens only when the view exists, so a missing view never puts the
                // blink phase out of step.
                blinkVisible = ! blinkVisible;
            }
        }
        
    } );
    
    /**
     * Polls the service position once a second while it is playing and mirrors it into the seek
     * bar and time text. It reschedules itself on whichever view exists, and the chain ends by
     * itself once the service stops playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        
        @Override
        public final void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position, so the time shows 0:00;
                    // for example, position 65 is formatted by TimeFormatter instead.
                    if ( position != -1 ) {
                        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format( position ) );
                    }
                    else {
                        seekBar.setProgress( position );
                        setTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        // The next tick is scheduled only while audio plays, so pausing or
                        // stopping ends the polling without an explicit cancel.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if ( position != -1 ) {
                        setTimeText( TimeFormatter.format( position ) );
                    }
                    else {
                        setTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };
    
    /**
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop are
     * sent as intents to the service; previous and next go to the service only when it holds this
     * playlist, and otherwise only move the local selection.
     */
    @Override
    public void onClick( View clickedView )
    {
        int id = -1;
        Intent intent = null;

        if ( clickedView != null ) {
            id = clickedView.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // (the current index, or 0 without a playlist) refers to this list.
                    audioService.setPlaylist( playlist );
                	audioService.playerType = 3;
                	intent = new Intent( audioService.getPlayAction(), null, Radio192172.this, audioService.getClass() );
                	intent.putExtra( "com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3 );
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                	intent = new Intent( audioService.getPauseAction(), null, Radio192172.this, audioService.getClass() );
                	// Pause is sent even when the service holds a different playlist.
                	startService( intent );
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    intent = new Intent( audioService.getStopAction(), null, Radio192172.this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.prev ) {
                // With the service on this playlist it moves the track itself. Otherwise only the
                // highlighted row changes, and nothing starts playing.
                if ( isPlaylistPlaying() ) {
                    intent = new Intent( audioService.getPreviousAction(), null, Radio192172.this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( Radio192172.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlaylistPlaying() ) {
                    intent = new Intent( audioService.getNextAction(), null, Radio192172.this, audioService.getClass() );
                    startService( intent );
                }
                else {
                    if ( playlist != null ) {
                        // MANUAL marks this as a user step through the list.
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText( Radio192172.this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other value,
                // including null, becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat ) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or unset mode counts as OFF. Each step saves the mode and shows a toast
                // naming it.
                Playlist.RepeatMode repeatMode = ( playlist != null && playlist.repeatMode != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeatMode ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }
	
	/**
	 * Row tap from PlaylistAdapter; negative indexes are ignored.
	 */
	@Override
    public final void onTrackSelected( int index )
    {
        if ( index >= 0 ) {
            playTrackAt( index );
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and its item id carries the row index, which
     * onContextItemSelected decodes. Invalid indexes get no menu at all.
     */
    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int index )
    {
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem track = playlist.getItem( index );
            if ( track != null ) {
                menu.setHeaderTitle( track.title );
                // The track info entry appears only when the row resolves to an item; otherwise
                // just a generic header is set.
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // Setting a ringtone makes sense only on a device that can take calls, so that entry
            // also requires telephony.
            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if ( notificationMenuEnabled ) {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( alarmMenuEnabled ) {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( shareMenuEnabled ) {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Title reported to analytics, the same string used for the toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio192172_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names of parent screens, read from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The base class uses this to decide whether up-navigation has a parent to return to.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is still remembered, the save continues; if not,
     * the request is forgotten.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode ) {
            case 50: // write settings permission screen
                if ( canWriteSettings() ) {
                    if  ( ( pendingPermissionRequest != -1 ) && ( pendingTrackIndex != -1 ) ) {
                        startSaveWithPermission( pendingPermissionRequest, pendingTrackIndex );
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    /**
     * Decodes the context-menu choice: the item id is the track index and the group id selects the
     * action. An id of -1 or an unknown group goes to the base class, and every handled group
     * reports true even when its guards skip the work.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = false;
        Intent intent = null;
        int    index = item.getItemId();
        if ( index != -1 ) {
            handled = true;
            int groupId = item.getGroupId();
            switch ( groupId ) {
                // Cases 1 to 3 first need permission to write system settings; without it the user
                // is sent to the settings screen, and the request resumes from onActivityResult.
                case 1: // ringtone
                    if ( ringtoneMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            startSaveWithPermission( 1, index );
                        }
                        else {
                            requestWriteSettingsPermission( 1, index );
                        }
                    }
                    break;
                case 2: // notification sound
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            startSaveWithPermission( 2, index );
                        }
                        else {
                            requestWriteSettingsPermission( 2, index );
                        }
                    }
                    break;
                case 3: // alarm sound
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            startSaveWithPermission( 3, index );
                        }
                        else {
                            requestWriteSettingsPermission( 3, index );
                        }
                    }
                    break;
                // Shares text describing the chosen track, or the station name when that text
                // comes out empty. The share intent starts only when a track was found; otherwise
                // a toast explains why.
                case 4: // share
                    if ( shareMenuEnabled ) {
                        String shareDetails = "";
                        if ( playlist != null ) {
                            AudioItem track = playlist.getItem( index );
                            if ( track != null ) {
                                shareDetails = getNowPlayingText( track );
                                if ( shareDetails.length() == 0 ) {
                                    shareDetails = getString( R.string.listening_to, StationInfo.getName( this, sharedThemeId ) );
                                }
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, shareDetails );
                            }
                            else {
                                Toast.makeText( Radio192172.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if ( intent != null ) {
                            startActivity( intent );
                        }
                    }
                    break;
                // Track info loads behind progress dialog 3. onPrepareDialog for id 3 reads
                // pendingTrackInfoItem and starts the loader, so the item must be stored before
                // showDialog.
                case 6: // track info
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null ) {
                            // get track info behind the progress dialog
                            pendingTrackInfoItem = track;
                            showDialog( 3 );
                        }
                    }
                    break;
                // Only downloadable, non-stream tracks can be cached. A bound cache service takes
                // the request directly with autoplay true; otherwise a DOWNLOAD intent with
                // AUTOPLAY true goes to AudioCacheService.
                case 11: // cache and play
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null && track.isDownloadable() && !track.kind.isStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.requestDownload( track.uri, false, true );
                            }
                            else {
                                intent = new Intent( "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.ralronex.narodnamuzika.extra.FROM_URI", track.uri );
                                intent.putExtra( "com.ralronex.narodnamuzika.extra.AUTOPLAY", true );
                                startService( intent );
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same path as cache-and-play but with autoplay false, so the file is only stored.
                case 12: // download
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null && track.isDownloadable() && !track.kind.isStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.requestDownload( track.uri, false, false );
                            }
                            else {
                                intent = new Intent( "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.ralronex.narodnamuzika.extra.FROM_URI", track.uri );
                                intent.putExtra( "com.ralronex.narodnamuzika.extra.AUTOPLAY", false );
                                startService( intent );
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this action does nothing.
                case 13: // cancel download
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null ) {
                            audioCacheService.cancelDownload( track.uri );
                        }
                    }
                    break;
                case 14: // play
                    playTrackAt( index );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 14 and 15 both play the track at the index.
                case 15: // play
                    playTrackAt( index );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so a row cannot pause some other playlist's audio.
                case 16: // pause
                    if ( ( audioService != null ) && ( playlist != null ) && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrent( index ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getPauseAction(), null, Radio192172.this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                case 17: // stop
                    if ( ( audioService != null ) && ( playlist != null ) && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrent( index ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        intent = new Intent( audioService.getStopAction(),  null, Radio192172.this, audioService.getClass() );
                        startService( intent );
                    }
                    break;
                // For the service's current track, playback is reset and any cached progress is
                // zeroed. For other rows, only the cached progress is zeroed, and only when the
                // cache service is bound. The rows are redrawn only when one of these changed
                // something.
                case 18: // reset progress
                    if ( ( audioService != null ) && ( playlist != null ) ) {
                        boolean isCurrentTrack = playlist.matches( audioService.getPlaylist() ) && playlist.isCurrent( index );
                        boolean needRefresh = false;
                        if  ( isCurrentTrack ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            audioService.resetPlayback();
                            needRefresh = true;
                            if ( audioCacheService != null ) {
                                audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            }
                        }
                        else if ( audioCacheService != null ) {
                            audioCacheService.setProgress( playlist.getUri( index ), 0 );
                            needRefresh = true;
                        }
                        if ( needRefresh ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly when the cache service is bound, or through a
                // DELETE intent otherwise.
                case 19: // delete cached file
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem( index );
                        if ( track != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile( track.uri );
                            }
                            else {
                                intent = new Intent( "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.ralronex.narodnamuzika.extra.FROM_URI", track.uri );
                                startService( intent );
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected( item );
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected( item );
        }
        return handled;
    }
    
    /**
     * Builds the screen. The controls stub is inflated before the buttons are looked up, the list
     * is set up, saved state is restored, and then the playlist is either built from resources or
     * requested from the playlist manager.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setToolbarTitle( R.string.Radio192172_activity_title );
        // music controls
        ViewStub controlsStub = ( ViewStub )findViewById( R.id.music_controls );
        if ( controlsStub != null ) {
            int stubLayout = R.layout.radio_controls;
            controlsStub.setLayoutResource( stubLayout );
            // NO_ID lets the inflated controls keep the ids from radio_controls instead of taking
            // a stub-assigned one.
            controlsStub.setInflatedId( View.NO_ID );
            if ( controlsStub.inflate() == null ) {
                controlsStub.setVisibility( View.GONE );
            }
        }
        // play
        if ( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        // pause
        if ( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        // stop
        if ( stopButton == null ) {
            stopButton = ( ImageButton )findViewById( R.id.stop );
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }
        // row views
        recyclerView = ( RecyclerView )findViewById( R.id.recycler );
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        if ( sharedThemeId == -1 ) {
            sharedThemeId = StationInfo.getIndex( this );
        }
        boolean gettingTrackInfo = false;
        // A pending info item means a load was interrupted by recreation; otherwise an info dialog
        // that was showing also counts. Either case later forces a fresh playlist load with max
        // age 0.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackInfoItem != null ) {
                gettingTrackInfo = true;
            }
            else {
                gettingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                setTrackTitle( statusText );
            }
            refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        startPlaybackPending = false;
        // When the manager is neither loading nor expanding, this screen starts the work.
        // Expandable playlists are requested from the manager's saved copy; plain ones are built
        // at once from the four resource arrays, and the list is shown immediately.
        if ( ! Radio192172_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // no state saved yet in playlist manager, try using raw resources
            playlistExpandable = Playlist.isExpandable( Radio192172.this, R.array.Radio192172_track_types, R.array.Radio192172_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // A saved copy older than one day, 86,400,000 ms, is not accepted; a max age of 0
                // is used instead while track info is involved.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 1 day
                if ( showingTrackInfo || gettingTrackInfo ) {
                    maxAgeMillis = 0;
                }
                loadPlaylist( maxAgeMillis );
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Radio192172/radio_playlist_687175_236164_192172";
                Playlist.PlaylistExpander tracks = expander.withResources( this, R.array.Radio192172_track_files, R.array.Radio192172_track_titles, R.array.Radio192172_track_descriptions, R.array.Radio192172_track_types );
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                updateRecyclerView();
            }
        }
        else {
            // The manager is already busy, so the result arrives later as a broadcast. On a fresh
            // start the expandable flag is recomputed here, because no saved state supplied it.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable( Radio192172.this, R.array.Radio192172_track_types, R.array.Radio192172_track_files );
                needRefreshAction = playlistExpandable;
            }
            // While expansion is running, the refresh spinner shows; startRefreshAnimation defers
            // it until the menu item exists.
            if ( Radio192172_PlaylistManager.isExpanding( this ) ) {
                // latest playlist has not arrived yet
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadAds( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
        WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to use the toolbar theme's text color until a swatch arrives.
        applyToolbarColors( -1 );
    }
    
    /**
     * Creates dialog 2, the track info dialog, and dialog 3, the loading progress dialog. The
     * framework caches them by id, and onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch ( id ) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from( this ); 
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its child views later.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                
                dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.audio_context_menu_track_info )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {

                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                            // user pressed OK button
                            showingTrackInfo = false;
                        }
                        
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {

                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                            
                        }
                        
                    } )
                    .create();
                break;
            case 3:
                // create track info loading progress dialog
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                // Cancelling while loading stops the loader and removes the dialog so the cached
                // instance is discarded. If no loader is recorded, nothing is done.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel( DialogInterface arg0 )
                    {
                        if ( trackInfoLoader != null ) {
                            trackInfoLoader.cancel( true );
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                    
                } );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }
    
    /**
     * Inflates the options menu. The share action is pinned to the toolbar when enabled and
     * removed otherwise; the refresh item is kept only when needRefreshAction is set, and a
     * deferred spinner starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
    	MenuInflater inflater;
    	MenuItem shareMenuItem;
    	boolean result;
    	inflater = getMenuInflater();
    	inflater.inflate( R.menu.radio_list_options_menu, menu );
    	// create Share menu
    	if ( shareActionEnabled ) {
    		shareMenuItem = menu.findItem( R.id.share );
    		if ( shareMenuItem != null ) {
    			shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    			if ( shareMenuItem != null ) {
    				shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
    				shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
    			}
    		}
    	}
    	else {
    		menu.removeItem( R.id.share );
    	}
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshProgressPending ) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
    	// The menu is passed on to a base-class overload that also takes the inflater and a flag.
    	result = super.onCreateOptionsMenu( inflater, menu, false );
    	return result;
    }
    
    /**
     * Cancels any info loader and drops the service and pending item references after the base
     * class finishes.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( trackInfoLoader != null ) {
            trackInfoLoader.cancel( true );
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }
    
    /**
     * Handles the toolbar actions. Share prefers the service's now-playing text and URI, then the
     * current playlist item, then the station name. Shuffle items return false, so the base class
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = false;
        Intent intent;
        switch ( item.getItemId() ) {
        	case R.id.share:
    	        String shareDetails = "";
                if ( audioService != null && audioService.hasTrack() ) {
                    String status = audioService.getNowPlayingText();
                    // Text equal to no_track counts as empty. For example, status "Song" becomes
                    // the listening_to text for "Song", and a shown URI is appended after one
                    // space.
                    if ( status != null && status.length() > 0 && ! status.equals( getString( R.string.no_track ) ) ) {
                        shareDetails = getString( R.string.listening_to, status );
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ( item2 != null && item2.showsUri() ) {
                        if ( shareDetails.length() > 0 ) {
                            shareDetails += " ";
                        }
                        shareDetails += item2.uri;
                    }
                }
                else
                if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareDetails = getNowPlayingText( item1 );
                }
                if ( shareDetails.length() == 0 ) {
                    shareDetails = getString( R.string.listening_to, StationInfo.getName( this, sharedThemeId ) );
                }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareDetails );
                startActivity( intent );
        		result = true;
        		break;
            case R.id.stop:
                if ( audioService != null ) {
                	intent = new Intent( audioService.getStopAction(), null, Radio192172.this, audioService.getClass() );
                	startService( intent );
                }
                result = true;
                break;
            // Saves the scroll position and current track first, because expansion replaces the
            // playlist and rebuilds the list.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    result = true;
                }
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText( Radio192172.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                result = true;
                break;
        	default:
                break;
        }
        return result || super.onOptionsItemSelected( item );
    }

    /**
     * Persists the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();
        savePlaybackState();
        configChangePending = false;
    }
    
    /**
     * For dialog 2, copies the trackInfo fields into the view; each empty field hides its heading,
     * divider and text. For dialog 3, starts the loader that matches the pending item's kind.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView textView;
                ScrollView scrollView;
                View header;
                View line;
                textView = (TextView)trackInfoView.findViewById( R.id.title_text );
                if ( textView != null ) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    if ( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ) {
                        textView.setText( trackInfoTitle );
                    }
                    else {
                        textView.setText( getString( R.string.track_has_no_title ) );
                    }
                }
                header = trackInfoView.findViewById( R.id.artist_heading );
                line = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
                    if ( header != null ) {
                        header.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( header != null ) {
                        header.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                header = trackInfoView.findViewById( R.id.album_heading );
                line = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
                    if ( header != null ) {
                        header.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( header != null ) {
                        header.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                header = trackInfoView.findViewById( R.id.year_heading );
                line = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
                    if ( header != null ) {
                        header.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( header != null ) {
                        header.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                header = trackInfoView.findViewById( R.id.shoutcast_heading );
                line = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
                    if ( header != null ) {
                        header.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( header != null ) {
                        header.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
                header = trackInfoView.findViewById( R.id.description_heading );
                line = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                    if ( header != null ) {
                        header.setVisibility( View.VISIBLE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.VISIBLE );
                    }
                    if ( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        // The scroll is posted because the description's height is known only
                        // after layout; scrolling earlier would clamp to 0.
                        scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            scrollView.post( new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                                
                            } );
                        }
                    }
                }
                else {
                    if ( header != null ) {
                        header.setVisibility( View.GONE );
                    }
                    if ( line != null ) {
                        line.setVisibility( View.GONE );
                    }
                    if ( textView != null ) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        }
        else
        if ( id == 3 ) {
            // get track info
            AudioItem pendingAudioItem = pendingTrackInfoItem;
            if ( pendingAudioItem != null ) {
                // For streams, the URL is compared with lastBadHtml first. When they are equal no
                // fetch starts and the dialog shows only the item's own title and description.
                if ( pendingAudioItem.kind.isStream() ) {
                    if ( isNewBadHtml( pendingAudioItem.uri ) ) {
                        pendingTrackInfoItem = pendingAudioItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {

                            @Override
                            public final void onResult( final TrackResult result )
                            {
                                // A result counts only if the same item is still pending; after a
                                // cancel or a newer request it is dropped.
                                if ( ( pendingAudioItem != null ) && ( pendingTrackInfoItem != null ) && pendingAudioItem.equals( pendingTrackInfoItem ) ) {
                                    showTrackInfo( pendingAudioItem, result );
                                }
                            }

                            /**
                             * Only codes -3 and -1 keep the failure text in lastBadHtml (as
                             * Radio192172$15 does); every failure closes dialog 3 with a toast (as
                             * Radio192172$18).
                             */
                            @Override
                            public final void onError( final String html, final int errorCode )
                            {
                                switch ( errorCode ) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                removeDialog( 3 );
                                Toast.makeText( Radio192172.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
                            }
                            
                        };
                        StreamInfoTask loader = new StreamInfoTask( listener );
                        trackInfoLoader = loader;
                        loader.execute( new String[] { pendingAudioItem.uri } );
                    }
                    else {
                        showTrackInfo( pendingAudioItem, TrackResult.empty() );
                    }
                }
                else {
                    // Non-stream tracks read their tags: bundled assets through a file descriptor,
                    // other URIs through RemoteInfoTask. Both report to the same listener.
                    pendingTrackInfoItem = pendingAudioItem;
                    TrackInfoListener listener = new TrackInfoListener() {

                        /**
                         * The file's tags fill artist, album and year, blank when it has none (as
                         * Radio192172$16 does).
                         */
                        @Override
                        public final void onTrackInfo( final TrackInfo info )
                        {
                            if ( ( pendingAudioItem != null ) && ( pendingTrackInfoItem != null ) && pendingAudioItem.equals( pendingTrackInfoItem ) ) {
                                // Clearing the loader and pending item before showing means a
                                // second callback for this item is ignored.
                                trackInfoLoader = null;
                                pendingTrackInfoItem = null;
                                removeDialog( 3 );
                                trackInfoTitle = pendingAudioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = pendingAudioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog( 2 );
                            }
                        }
                        
                    };
                    if ( pendingAudioItem.isLocalAsset() ) {
                        // asynchronously fetch track info
                        AssetInfoTask loader = new AssetInfoTask( listener );
                        trackInfoLoader = loader;
                        // fetch track info async
                        try {
                            String path = pendingAudioItem.uri;
                            String folder = ( playlist != null ? playlist.folder : null );
                            // The playlist folder is prefixed when present; for example, folder
                            // "music" and uri "a.mp3" open the asset "music/a.mp3".
                            if ( ( folder != null ) && ( ! "".equals( folder ) ) ) {
                                path = folder + "/" + path;
                            }
                            loader.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if ( uiHandler != null ) {
                                // A failed open closes the progress dialog on the next loop pass,
                                // after showDialog has finished preparing it.
                                uiHandler.post( new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog( 3 );
                                    }
                                    
                                } );
                            }
                        }
                    }
                    else {
                        RemoteInfoTask loader = new RemoteInfoTask( listener );
                        trackInfoLoader = loader;
                        // fetch track info async
                        loader.execute( new String[] { pendingAudioItem.uri } );
                    }
                }
            }
            else
            if ( uiHandler != null ) {
                uiHandler.post( new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog( 3 );
                    }
                    
                } );
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }
    
    /**
     * Codes 1 to 3 are the storage permission requests from startSaveWithPermission; a grant
     * applies the matching sound type to the remembered track. The pending request is cleared
     * afterward for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode ) {
            case 1:
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if ( ( grantResults.length > 0 ) && ( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) ) {
                    setTrackAsRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * After returning from the background, an expandable playlist re-syncs with the manager: an
     * expanded result is expanded again, and a saved one is reloaded if it is at most a day old.
     */
    @Override
    protected void onRestart()
    {
    	super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Radio192172_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                // playlist info is available
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 1 day
                loadPlaylist( maxAgeMillis );
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState( Bundle savedState )
    {
        super.onRestoreInstanceState( savedState );
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    }
    
    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate restores, under the same keys. The dialog's scroll position is read live
     * from its view only while it is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState( Bundle savedState )
    {
    	super.onSaveInstanceState( savedState );
        if ( pendingTrackInfoItem != null ) {
            savedState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }
        savedState.putString( "LastBad7Html", lastBadHtml );
        savedState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && ( trackInfoView != null ) ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedState.putString( "TrackInfoTitle", trackInfoTitle );
        savedState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedState.putString( "TrackInfoArtist", trackInfoArtist );
        savedState.putString( "TrackInfoYear", trackInfoYear );
        savedState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedState.putString( "TrackInfoDescription", trackInfoDescription );
        savedState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
        savedState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedState.putString( "StatusText", statusText );
    }
    
    /**
     * Reads the default play mode, binds the player service unless a bind is bound or pending,
     * registers the three receivers once each, and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
    	super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode( this );
        
    	if ( ! serviceBound && ! serviceStarting ) {
    	    serviceStarting = true;
    		// start service if not already started
    		Intent intent = new Intent( "com.ralronex.narodnamuzika.audio.action.START", null, Radio192172.this, AudioService.class );
    		intent.putExtra( "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3 );
    		// BIND_AUTO_CREATE creates the service if needed. The START action and PLAYER_TYPE
    		// extra travel with the bind intent, and serviceStarting blocks a second bind until
    		// the connection arrives.
    		bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
    	}
        if ( audioServiceReceiver == null  ) {
            IntentFilter filter = new IntentFilter( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null  ) {
                registerReceiver( audioServiceReceiver, filter );
            }
        }
        if ( setRingtoneReceiver == null  ) {
            IntentFilter filter = new IntentFilter( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null  ) {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }
        if ( playlistManagerReceiver == null  ) {
            IntentFilter filter = new IntentFilter( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null  ) {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }
	    // Does nothing visible until the service connects, because updatePlayerUi needs
	    // audioService.
	    updatePlayerUi();
    }
    
    /**
     * Undoes onStart. The playlist is saved unless the manager is already saving or expanding,
     * background work and callbacks stop, the service is unbound and the receivers are
     * unregistered.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
        if ( playlistExpandable ) {
            if ( ! Radio192172_PlaylistManager.isSavingOrExpanding( this ) ) {
                savePlaylist();
            }
        }
        if ( cacheUpdateTask != null ) {
            cacheUpdateTask.cancel( true );
            cacheUpdateTask = null;
        }
        if ( serviceBound ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceStarting = false;
        }
        if ( audioServiceReceiver != null ) {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if ( timeCurrentView != null ) {
            timeCurrentView.removeCallbacks( progressUpdater );
        }
        if ( seekBar != null ) {
            seekBar.removeCallbacks( progressUpdater );
        }
        if ( blinkHelper != null ) {
            blinkHelper.stop();
        }
        // Forgetting these views makes the next updatePlayerUi look them up and rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    
    /**
     * Receives the toolbar swatch colors; -1 means that color is unavailable. The title color
     * backs the controls bar and the back color becomes the icon and text tint.
     */
    @Override
    protected void onToolbarSwatchReady( int titleColor, int backColor )
    {
        if ( titleColor != -1 ) {
        	toolbarColor = titleColor;
            LinearLayout controls = ( LinearLayout )findViewById( R.id.music_controls );
            if ( controls != null ) {
                controls.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarColors( backColor );
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }
    
    /**
     * The base class calls this to set the shared audio layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }
    
    /**
     * Tints the play, pause and stop icons and the title and time texts. A backColor of -1 takes
     * the text color of the toolbar theme, left unchanged if that theme is unresolved; any other
     * value is used as given.
     */
    private void applyToolbarColors( int backColor )
    {
        int colorValue;
        if ( backColor == -1 ) {
            colorValue = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            if ( colorValue != 0 ) {
                themeColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, colorValue ) );
            }
        }
        else {
            themeColor = backColor;
        }
        themeAccentColor = themeColor;
        colorValue = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( colorValue != 0 ) {
            themeAccentColor = ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, colorValue ), themeColor );
        }
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        ImageView imageView = ( ImageView )findViewById( R.id.play );
        if ( imageView != null ) {
            imageView.setColorFilter( themeColor, mode );
        }
        imageView = ( ImageView )findViewById( R.id.pause );
        if ( imageView != null ) {
            imageView.setColorFilter( themeColor, mode );
        }
        TextView textView = ( TextView )findViewById( R.id.track_title );
        if ( textView != null ) {
            textView.setTextColor( themeColor );
        }
        textView = ( TextView )findViewById( R.id.time_current );
        if ( textView != null ) {
            textView.setTextColor( themeColor );
        }
        imageView = ( ImageView )findViewById( R.id.stop );
        if ( imageView != null ) {
            imageView.setColorFilter( themeColor, mode );
        }
    }
    
    /**
     * From Android 6.0 (M) on, system settings need Settings.System.canWrite; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            canWrite = Settings.System.canWrite( this );
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * to Radio192172_playlist.json. A base playlist with path, modes and class name is handed over
     * first. The result arrives as a PLAYLIST_EXPANDED broadcast, so the spinner starts now.
     */
    private void expandPlaylist()
    {
        // expand playlist from resources and save it
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192172_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Radio192172/radio_playlist_687175_236164_192172";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192172_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192172_track_files );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192172_track_titles );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192172_track_descriptions );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192172_track_types );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192172_playlist.json" );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }
    
    /**
     * Fills the info fields for a stream. For example, item "Radio X" with song "Song A" gives the
     * title "Radio X", a blank line, then "Song A", plus a status block of listeners and bitrate.
     * A null result, or one identical to TrackResult.empty(), leaves just the item title.
     */
    private void fillTrackInfo( AudioItem item, TrackResult result )
    {
        if ( result != null && result != TrackResult.empty() ) {
            String lineSeparator = System.getProperty( "line.separator" );
            if ( result.getSongTitle().length() > 0 ) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append( result.status != 0 ? getString( R.string.metadata_status_online ) : getString( R.string.metadata_status_offline ) )
                .append( lineSeparator )
                .append( getString( R.string.metadata_current_listeners, Integer.valueOf( result.currentListeners ), Integer.valueOf( result.uniqueListeners ) ) )
                .append( lineSeparator )
                .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( result.peakListeners ) ) )
                .append( lineSeparator )
                .append( getString( R.string.metadata_max_listeners, Integer.valueOf( result.maxListeners ) ) )
                .append( lineSeparator )
                .append( getString( R.string.metadata_bitrate, Integer.valueOf( result.bitrate ) ) )
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * Builds the analytics event name "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int type )
    {
        String name;
        switch ( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString( R.string.ringtone );
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString( R.string.notification_sound );
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString( R.string.alarm_sound );
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return name;
    }
    
    /**
     * Prefers the playlist's mode, then the service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            }
            else
            if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Builds the share text for a track. For example, title "T", artist "A" and year "1999" give
     * "T (A, 1999)", with the URI appended when the item shows it; the result is wrapped in
     * listening_to. With no title, the URI or an empty string is wrapped instead.
     */
    private String getNowPlayingText( AudioItem item )
    {
        String status = "";
        if ( item  != null ) {
            status = item.title;
            if ( status != null && status.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isAlbum = album != null && album.length() > 0;
                boolean isyear = year != null && year.length() > 0;
                if ( isArtist || isAlbum || isyear ) {
                    status += " (";
                    if ( isArtist ) {
                        status += artist;
                        if ( isAlbum ) {
                            status += ", " + album;
                        }
                        if ( isyear ) {
                            status += ", " + year;
                        }
                    }
                    else
                    if ( isAlbum ) {
                        status += album;
                        if ( isyear ) {
                            status += ", " + year;
                        }
                    }
                    else
                    if ( isyear ) {
                        status += year;
                    }
                    status += ")";
                }
                if ( item.showsUri() ) {
                    if ( status.length() > 0 ) {
                        status += " ";
                    }
                    status += item.uri;
                }
            }
            else {
                status = item.uri;
                if ( status == null || status.length() <= 0 ) {
                    status = "";
                }
                else {
                    status = item.uri;
                }
            }
        }
        status = getString( R.string.listening_to, status );
        return status;
    }
    
    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * True for any non-null URL that differs from the stored failure text; null URLs are never
     * fetched.
     */
    private boolean isNewBadHtml( String url )
    {
        return url != null && ! url.equals( lastBadHtml );
    }
    
    /**
     * True when the service holds a playlist matching this one, whether or not audio is actually
     * playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
    }
    
    /**
     * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist( final long maxAgeMillis )
    {
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.LOAD", null, this, Radio192172_PlaylistManager.class );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192172_playlist.json" );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }
    
    /**
     * Selects the index, then gives the whole playlist to the service and sends a play intent for
     * that index. The adapter must resolve the index to a track and the service must exist;
     * otherwise only the selection moves.
     */
    private void playTrackAt( int index )
    {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = ( adapter != null ) ? adapter.getItem( index ) : null;
        if ( track != null && audioService != null ) {
            // load current playlist into service
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, Radio192172.this, audioService.getClass() );
            intent.putExtra( "com.ralronex.narodnamuzika.extra.TRACK_INDEX", index );
            startService( intent );
            // Clearing the cached view makes updatePlayerUi re-read the new track's title.
            trackTitleView = null;
            if ( ! serviceBound ) {
            	serviceStarting = true;
            	// If the service is not bound yet, it is bound with the same intent, and
            	// onServiceConnected refreshes the controls.
            	bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                updatePlayerUi();
            }
        }
    }
    
    /**
     * Remembers the request, then explains why settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50; any other button or a cancel
     * forgets the request.
     */
    private void requestWriteSettingsPermission( int request, int index )
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick( DialogInterface dialog, int which )
            {
                switch ( which ) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.ralronex.narodnamuzika" ) );
                        startActivityForResult( intent, 50 );
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener()
        {

            @Override
            public final void onCancel( DialogInterface dialog )
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        } );
    }
    
    /**
     * Stores the first fully visible row (0 when none is) plus the playlist's state name and
     * current index in this activity's private preferences. commit writes them synchronously.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null ) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION ) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if ( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null ) {
                    editor.putInt( "listIndex", index );
                    if ( playlist != null ) {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping what is playing. If the service
     * holds another matching playlist object, the playing item is found in the new list (by item,
     * then by URI) and selected, and the playback state is copied. A non-matching service playlist
     * is left untouched.
     */
    private void setServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( ! servicePlaylist.isSameObject( playlist ) ) {
                    if ( ! servicePlaylist.matches( newPlaylist ) ) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when it still points at the
                    // service's current item; otherwise the index is searched for in the new list.
                    if ( index == -1 || ! AudioItem.sameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex( index ) ) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }
    
    /**
     * Looks the time view up on first use, so text set before the controls exist is dropped.
     */
    private void setTimeText( String text )
    {
        if ( timeCurrentView == null ) {
            timeCurrentView = (TextView)findViewById( R.id.time_current );
        }
        if ( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }
    
    /**
     * Records the text in statusText even when the view is missing, so it survives into saved
     * state.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }
    
    /**
     * Applies a track as a ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be mounted, the index valid and the track not a stream, and a ringtone
     * also needs telephony; each failed check shows its own toast.
     */
    private void setTrackAsRingtone( int index, int type )
    {
        // check that the SDCard is mounted
        boolean mounted = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
        if ( mounted ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( index ) ? playlist.getItem( index ) : null;
                if ( item != null ) {
                    if ( item.kind.isStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    }
                    else
                    if ( ! hasTelephony() && ( type == RingtoneManager.TYPE_RINGTONE ) ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }
    
    /**
     * Sets the mode on both the activity's and the service's playlist, then stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences. A toast shows only for non-empty
     * text, so menu changes stay silent.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText )
    {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getSharedPreferences( "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if ( ( toastText != null ) && ( toastText.length() > 0 ) ) {
            showToast( toastText );
        }
    }
    
    /**
     * Sets the repeat mode on the service and the playlist, and stores its name under REPEAT_MODE.
     * Menu callers pass null to skip the toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText )
    {
        if ( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences( "com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if ( ( toastText != null ) && ( toastText.length() > 0 ) ) {
            showToast( toastText );
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * goes to the cancel listener.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }
    
    /**
     * Reuses one Toast, so a new message replaces the visible one.
     */
    private void showToast( String text )
    {
        if ( ( text != null ) && ( text.length() > 0 ) ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }
    
    /**
     * Clears the loader and pending item at once, so late callbacks are rejected. The dialog
     * switch is posted to the UI thread: close the progress dialog, fill the fields, reset the
     * scroll, then show dialog 2.
     */
    private void showTrackInfo( final AudioItem item, final TrackResult result )
    {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if ( uiHandler != null ) {
            uiHandler.post( new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog( 3 );
                    fillTrackInfo( item, result );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewBadHtml( item.uri );
                }

            } );
        }
    }
    
    /**
     * Remembers the request, then makes sure external storage can be written. A rationale dialog
     * or a direct request uses the request code (1, 2 or 3), which onRequestPermissionsResult maps
     * back to a sound type. With permission already held, the sound is set at once and the request
     * is forgotten.
     */
    private void startSaveWithPermission( int request, int index )
    {
        pendingPermissionRequest = request;
        pendingTrackIndex = index;
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
                showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {

                    @Override
                    public final void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio192172.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest );
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {

                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                } );
            }
            else {
                ActivityCompat.requestPermissions( this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request );
            }
        }
        else {
            switch ( request ) {
                case 1:
                    setTrackAsRingtone( index, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setTrackAsRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setTrackAsRingtone( index, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Expands the refresh action view into a spinner. If the menu item does not exist yet,
     * onCreateOptionsMenu is left to start it.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }
    
    /**
     * Clears the pending flag even without a menu item, so a finished refresh never starts a
     * spinner later.
     */
    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        refreshProgressPending = false;
    }
    
    /**
     * Shows exactly one of play or pause. Pause appears only when the caller says the player is
     * active and the service holds this playlist.
     */
    private void updatePlayPauseButtons( boolean isPlayer )
    {
        boolean isPlaying = isPlayer && isPlaylistPlaying();
        if ( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility( View.GONE );
            }
            else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }
    
    /**
     * Brings the controls in line with the service, but only while the service holds this
     * playlist. The title is set only when the view is not cached, the time is set from the
     * position, and the progress poll restarts while audio plays.
     */
    private void updatePlayerUi()
    {
        if ( audioService != null && isPlaylistPlaying() ) {
            if ( audioService.hasTrack() ) {
                if ( trackTitleView == null ) {
                	setTrackTitle( audioService.getNowPlayingText() );
                }
                int position = audioService.getPosition();
                if ( position != -1 ) {
                    setTimeText( TimeFormatter.format( position ) );
                }
                else {
                    setTimeText( "0:00" );
                }
                boolean  isPlaying = audioService.isPlaying();
                if ( isPlaying && ( timeCurrentView != null ) ) {
                    // Removing first keeps repeated calls from stacking several once-a-second
                    // updaters.
                    timeCurrentView.removeCallbacks( progressUpdater );
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
                }
            }
            else {
                setTimeText( "0:00" );
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }
    
    /**
     * Creates the adapter on first use, with this activity as every listener, or swaps in the
     * current playlist. It then restores the saved scroll row and plays track 0 if a start was
     * pending.
     */
    private void updateRecyclerView()
    {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio192172 ) );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.setPlaylist( playlist );
                }
            }
            // restore list position
            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if ( preferences != null ) {
                int index = preferences.getInt( "listIndex", 0 );
                if ( layoutManager != null ) {
                    layoutManager.scrollToPosition( index );
                }
            }
            if ( startPlaybackPending && playlist != null && audioService != null ) {
                boolean current = playlist.matches( audioService.getPlaylist() );
                // The pending start plays only when the service is stopped, or is paused on a
                // different playlist, so it does not cut into this playlist's paused session.
                if ( audioService.isStopped() || audioService.isPaused() && ! current ) {
                    playTrackAt( 0 );
                }
                startPlaybackPending = false;
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager through its static slot, then asks the manager to
     * write it to Radio192172_playlist.json.
     */
    private void savePlaylist()
    {
        // save playlist
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.action.SAVE", null, this, Radio192172_PlaylistManager.class );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192172_playlist.json" );
        Radio192172_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }
    
    /**
     * Reconciles cache records with the playlist off the UI thread and reports whether any row
     * needs redrawing. The activity field must be set before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio192172 activity;
        
        @Override
        protected final Object doInBackground( Object[]  params )
        {
            boolean needsUpdate;
            // With no playlist or no cache service there is nothing to check, and the expression
            // always yields false.
            if ( activity.playlist == null || activity.audioCacheService == null ) {
                needsUpdate = activity.playlist != null && activity.audioCacheService != null;
            }
            else {
                // When caching is disabled, every downloaded record is marked not downloaded. When
                // it is enabled, only records whose file no longer exists are marked.
                boolean autoclean = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    boolean current = activity.playlist.matches( activity.audioService.getPlaylist() );
                    // When the service plays another playlist, an empty item stands in, so no row
                    // matches as active.
                    AudioItem currentItem = current ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for ( int i = 0; i < size && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String path = item.uri;
                            boolean isActive = item.isSameAs( currentItem );
                            if ( activity.audioCacheService.hasItem( path ) ) {
                                CacheItem  cacheItem = activity.audioCacheService.getItem( path );
                                if ( cacheItem.downloaded ) {
                                    boolean available = autoclean;
                                    if ( available ) {
                                        available = activity.audioCacheService != null && path != null
                                            && path.length() > 0 && ( new File( activity.audioCacheService.getPath( path ) ) ).exists();
                                    }
                                    if ( !available ) {
                                        activity.audioCacheService.setDownloaded( path, false );
                                        needsUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested only when auto-download is on, and
                                // only for downloadable non-stream tracks.
                                if ( autodownload && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.kind.isStream() ) {
                                        activity.audioCacheService.requestDownload( item.uri, false, false );
                                    }
                                }
                                else if ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) {
                                    // stop items that are no longer the current track
                                    if ( !current || !isActive ) {
                                        activity.audioCacheService.setStatus( path, CacheItem.CacheState.STOPPED );
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The active row's record follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused.
                            if ( current && isActive ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus( path, CacheItem.CacheState.STREAMING );
                                        needsUpdate = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus( path, CacheItem.CacheState.PLAYING );
                                        needsUpdate = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus( path, CacheItem.CacheState.PAUSED );
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = activity.playlist.size();
                    needsUpdate = false;
                    for ( int i = 0; i < size && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String name = item.uri;
                            if ( activity.audioCacheService.hasItem( name ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getItem( name );
                                if ( cacheItem.downloaded ) {
                                    boolean exists = autoclean;
                                    if ( exists ) {
                                        exists = activity.audioCacheService != null && name != null && name.length() > 0
                                            && ( new File( activity.audioCacheService.getPath( name ) ) ).exists();
                                    }
                                    if ( !exists ) {
                                        activity.audioCacheService.setDownloaded( name, false );
                                        needsUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean( needsUpdate );
        }
        
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean needsUpdate = (Boolean)result;
            if ( !isCancelled() && needsUpdate.booleanValue() && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
    
    /**
     * Mirrors player broadcasts into the controls. Every broadcast is ignored unless the service
     * holds this playlist, so another screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
            String action = intent.getAction();
            boolean inPlaylist = isPlaylistPlaying();
            if ( inPlaylist ) {
            	if ( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals( action ) ) {
            		// update UI to reflect new state - may not have been requested by this activity
            		String stateName = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.STATE" );
            		intent.getIntExtra( "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0 );
        			// The STATE extra must hold the name of a PlaybackState constant, since
        			// valueOf throws for anything else.
        			switch ( AudioService.PlaybackState.valueOf( stateName ) ) {
        				// Preparing shows the new title and the pause button, stops blinking and
        				// resets progress to 0:00.
        				case Preparing:
        					if ( audioService != null ) {
        						setTrackTitle( audioService.getNowPlayingText() );
        					}
        					updatePlayPauseButtons( true );
        			        if ( blinkHelper != null && timeCurrentView != null ) {
        			            blinkHelper.stop();
        			            timeCurrentView.setVisibility( View.VISIBLE );
        			        }
        					if ( seekBar != null ) {
        					    seekBar.setProgress( 0 );
        					}
        					setTimeText( "0:00" );
    						break;
    					// Stopped resets progress, shows play, stops blinking and blanks the title
    					// unless it already reads no_track.
    					case Stopped:
    						if ( seekBar == null ) {
    						    seekBar = (SeekBar)findViewById( R.id.seekbar );
    						}
    						if ( seekBar != null ) {
    						    seekBar.setProgress( 0 );
    						}
        					setTimeText( "0:00" );
    						updatePlayPauseButtons( false );
                            if ( blinkHelper != null && timeCurrentView != null ) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility( View.VISIBLE );
                            }
    						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
    						    setTrackTitle( "" );
    						}
    						break;
    					// Playing re-syncs title and time and restarts the progress poll through
    					// updatePlayerUi.
    					case Playing:
    						updatePlayerUi();
    						updatePlayPauseButtons( true );
                            if ( blinkHelper != null && timeCurrentView != null ) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility( View.VISIBLE );
                            }
   							break;
    					// Paused shows play and starts the time blinking.
    					case Paused:
    						updatePlayPauseButtons( false );
    						if ( blinkHelper != null ) {
    						    blinkHelper.start();
    						}
    						break;
    					default:
    						break;
    				}
    		        // Redraws every row after any state change so the highlighted row follows the
    		        // service.
    		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		        if ( adapter != null ) {
    		            adapter.notifyDataSetChanged();
    		        }
            	}
            	else
        		if ( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals( action ) ) {
    					// update progress
            	    if ( seekBar != null ) {
            	        // Positions default to 0 when the extra is missing and are formatted with
            	        // TimeFormatter.
            	        int position = intent.getIntExtra( "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0 );
            	        seekBar.setProgress( position );
                        setTimeText( TimeFormatter.format( position ) );
            	    }
            	    else {
            	        int position = intent.getIntExtra( "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0 );
                        setTimeText( TimeFormatter.format( position ) );
            	    }
            	}
            	else if ( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
            		String status = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT" );
            		// Empty text becomes no_track. While the service is stopped, new text blanks
            		// the title unless it already reads no_track.
            		if ( status == null || status.length() == 0 ) {
            		    status = getString( R.string.no_track );
            		}
        			else if ( audioService != null ) {
        			    AudioService.PlaybackState playbackState = audioService.getState();
        			    if ( playbackState == AudioService.PlaybackState.Stopped ) {
        			        if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
        			            status = "";
        			        }
        			    }
        			}
        			setTrackTitle( status );
            	}
            	else if ( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals( action ) ) {
            	}
            	else if ( "com.ralronex.narodnamuzika.broadcast.ERROR".equals( action ) ) {
            		// Errors replace the title line with their message; a broadcast without a
            		// message changes nothing.
            		String error = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE" );
                    if ( error != null ) {
                    	setTrackTitle( error );
                    }
            	}
            }
	    }
    	
    }    
    
    /**
     * Ignores every broadcast it receives; onStart does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

	    @Override
	    public void onReceive( Context context, Intent intent )
	    {
	    }
    	
    }
    
    /**
     * Applies the playlist manager's results. Loaded or expanded playlists replace the current one
     * with repeat off and the current shuffle mode kept; a missing saved playlist triggers
     * expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                Playlist servicePlaylist;
                // copy playlist from PlaylistManager
                boolean inPlaylist = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) ) );
                Radio192172 activity = Radio192172.this;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
                servicePlaylist = Radio192172_PlaylistManager.getCurrentPlaylist();
                if ( servicePlaylist != null ) {
                    // not empty
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist( playlist );
                    updateRecyclerView();
                    // A freshly loaded playlist is saved again, which refreshes the stored copy.
                    savePlaylist();
                    if ( inPlaylist ) {
                        // load current playlist into service
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // Restores the paused cue when the list arrives while the service is paused on
                    // it.
                    if ( audioService != null && isPlaylistPlaying() ) {
                        if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkHelper != null ) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else
            if ( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // expand playlist and save to disk
                expandPlaylist();
            }
            else
            if ( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                Playlist servicePlaylist;
                // copy playlist from PlaylistManager
                boolean inPlaylist = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ) ) );
                Radio192172  activity = Radio192172.this;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = activity.getShuffleMode();
                servicePlaylist = Radio192172_PlaylistManager.getCurrentPlaylist();
                if ( servicePlaylist != null ) {
                    // not empty
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist( playlist );
                    updateRecyclerView();
                    if ( inPlaylist ) {
                        // load current playlist into service
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager had a playlist to give.
                stopRefreshAnimation();
            }
            else
            if ( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else
            if ( "com.ralronex.narodnamuzika.Radio192172.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String statusName = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        
    }
    
    /**
     * Receives the set-ringtone service's success and error broadcasts; it recognizes both actions
     * and takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
    	
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			}
			else
			if ( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
    	
    }
    
}
