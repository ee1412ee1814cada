/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, sending it play, pause, stop, next and previous intents. Service broadcasts flow
 * back through AudioServiceReceiver to update the title, time, seek bar and play/pause buttons.
 * The playlist is built straight from resource arrays in onCreate, or, when Playlist.isExpandable
 * reports true, loaded or expanded by Radio192092_PlaylistManager, which hands results back as
 * broadcasts plus its static current playlist. A long press on a row opens a context menu for
 * track info (fetched by a background task and shown in managed dialogs), for setting a track as a
 * system sound behind write-settings and storage permission steps, and for sharing. onStart binds
 * the service and registers the receivers, and onStop saves the playlist, unbinds, unregisters and
 * stops the timers, so the two must stay paired.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the radio control buttons and as PlaylistAdapter's listener for
 * row taps and row long-press menus, so the adapter calls back into this activity for both.
 */
public class Radio192092
extends AndromoActivity 
implements 
View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackContextMenuListener
{
	/*
	 * Static fields.
	 */
	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	 
	/*
	 * Static configuration fields.
	 */
	int themeIndex = -1;
    /**
     * True when the playlist comes from the PlaylistManager service rather than being built in
     * onCreate. It survives recreation through the "PlaylistIsExpandable" key, and onRestart and
     * onStop act on it.
     */
    private boolean playlistExpandable;
    
	/*
	 * Pending request for storage or settings write permission.
	 * Cleared when the request is either granted or canceled by the user.
	 */
	private int pendingPermissionType = -1; // 1 = ringtone, 2 = notification, 3 = alarm
	/**
	 * Together with pendingPermissionType this records a system-sound request that is waiting on a
	 * permission answer; -1 in both means nothing is pending. onActivityResult resumes the request
	 * only when neither is -1.
	 */
	private int pendingTrackIndex = -1; // index in playlist when request issued
	
	/** 
	 * Requests access to external storage by 1) asking the user 
	 * if they would like to allow access (on some platforms) and then
	 * 2) launching the system dialog. A response to the second step
	 * is received in onRequestPermissionsResult().
	 * 
	 * @param permissionType 1 = ringtone, 2 = notification, 3 = alarm
	 * @param trackIndex index (in the list) of the track that should 
	 * be selected as the new sound when the request is approved
	 */
	private void requestStorageAccess(int permissionType, int trackIndex)
	{
        // Stored before any prompt because the answer comes back later in
        // onRequestPermissionsResult or onActivityResult, which read the track from these fields
        // rather than from their own arguments.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        
        // Only the external storage write permission is checked here; write-settings access is
        // handled earlier by the caller. If it is already granted the sound is set at once and no
        // dialog appears.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
            != PackageManager.PERMISSION_GRANTED) 
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // The rationale dialog uses one listener for both OK and Cancel, so the switch
                // below tells them apart by the button code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                   new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
						            // The request code is the pending sound type (1, 2 or 3),
						            // which is how onRequestPermissionsResult knows whether to set
						            // a ringtone, notification or alarm sound.
						            ActivityCompat.requestPermissions(Radio192092.this,
						                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                        pendingPermissionType);						
									break;
								// Falls through to the negative case, so any button other than OK
								// drops the pending request.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
						            pendingPermissionType = -1; // no longer pending
						            pendingTrackIndex = -1;
									break;							
							}
						}
                    }, 
					new DialogInterface.OnCancelListener() {
                    	// Dismissing the rationale with the back key or an outside touch fires no
                    	// button, so the pending request is cleared here too.
                    	@Override
                    	public void onCancel(DialogInterface dialog)
                    	{
                    		pendingPermissionType = -1; // no longer pending
                    		pendingTrackIndex = -1;
                    	}
               		});
            } 
            else 
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType); 
            }
        }
        else 
        {
            // Permission has already been granted
        	switch (permissionType)
        	{
				// Maps the internal sound code to the RingtoneManager type: for example 2 becomes
				// TYPE_NOTIFICATION. An unknown code sets nothing but still clears the pending
				// fields below.
				case 1:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
        	}
        	
            // Permission was already granted, so the request is complete and nothing waits on a
            // later callback.
            pendingPermissionType = -1; // no longer pending
            pendingTrackIndex = -1;
        }	
	}
	
    /**
     * Asks Radio192092_PlaylistManager to load the saved playlist file and passes maxAgeMillis on
     * as the MAX_AGE_MILLISECS extra. The result arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast in PlaylistManagerReceiver; the second one makes it expand the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            "com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.LOAD",
            null,
            this,
            Radio192092_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192092_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // Started rather than bound, so the load continues while the activity goes through
        // recreation.
        startService(loadIntent);
    }
	
	/*
	 * Values shown in the track info dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before showDialog(AUDIO_GET_TRACK_INFO)
	 * because onPrepareDialog reads it to choose and start the fetch; it is cleared on success,
	 * error or cancel, and saved as "GettingTrackInfo" so a fetch survives rotation.
	 */
	AudioItem pendingTrackInfoItem;
	
	/*
	 * Returns false if the specified html is the same as the last html
	 * specified, or true if it is different.
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		// A null argument gives false; any other string gives true unless it equals lastErrorHtml.
		// onPrepareDialog passes a stream's uri, so a stream whose uri equals the stored error
		// text skips the network query and shows an empty result.
		return html != null && !html.equals(lastErrorHtml);
	}
	
	/*
	 * HTML of the last page that had an error.
	 */
	volatile String lastErrorHtml;
	
	/**
	 * Builds the dialog text for a stream from the item and a TrackResult, then swaps the progress
	 * dialog for the info dialog. The work is posted through uiHandler so that it runs on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
		// The task has finished and delivered its result, so both references are dropped before
		// the dialog swap is posted.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable(){
				public void run()
				{
					// removeDialog discards the managed progress dialog, so the next
					// showDialog(AUDIO_GET_TRACK_INFO) creates a fresh one and runs
					// onPrepareDialog again, which starts a new fetch.
					removeDialog(AUDIO_GET_TRACK_INFO);
					String lineSeparator = System.getProperty("line.separator");
					// A null result, or the same object as TrackResult.empty(), shows just the
					// item title and leaves the status block empty, which onPrepareDialog then
					// hides.
					if (result == null || result == TrackResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (result.getSongTitle().length() > 0)
						{	
							// Example: item title "Station" and song title "Song" give "Station",
							// a blank line, then "Song", using the platform line separator.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Five lines: online or offline (any nonzero status counts as online),
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each filled into its string resource.
						trackInfoShoutcast = 
							( result.status != 0 ? getString(R.string.metadata_status_online) 
							: getString(R.string.metadata_status_offline)
							) + lineSeparator + 
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + 
							getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + 
							getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + 
							getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Stream results carry no artist, album or year, so these are blanked to stop
					// values from an earlier file track showing; onPrepareDialog hides empty
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog opens at the top; onPrepareDialog scrolls to this value.
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the view and
					// onSaveInstanceState records the scroll position.
					showingTrackInfo = true;
					showDialog(AUDIO_SHOW_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds and shows a two-button confirmation. Both buttons call the same click listener, which
	 * must branch on the button code; the cancel listener handles a dismissal with no button
	 * pressed.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
	    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
	    b.setMessage(text)
	    .setPositiveButton(android.R.string.ok, clickListener)
	    .setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
	    .show();
	}
	
	/*
	 * Asynchronous task that downloads, parses, and returns
	 * track metadata.
	 */
	TrackInfoTask trackInfoTask;
	
	/*
	 * UI Elements
	 */
	private SeekBar seekBar; // null if seekBar element does not exist in layout
	/**
	 * Looked up lazily by setCurrentTimeText. The blinker and progressUpdater both touch it, and
	 * onStop removes progressUpdater callbacks from it.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/*
	 * Scroll position of the track info dialog.
	 */
	int trackInfoScrollY;
	
	/*
	 * Playlist raw and display values.
	 */
	private Playlist playlist;
	private PlayerMode playerMode = PlayerMode.STREAM;
	
	/*
	 * State management
	 */
	private CacheListener serviceCallback;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Reused by showToast so fast repeated shuffle or repeat taps change the text of one toast
	 * instead of queuing several.
	 */
	private Toast toast = null;
	
	/**
	 * Managed dialog id for the finished track info view, filled in onPrepareDialog from the
	 * trackInfo fields.
	 */
	private static final int AUDIO_SHOW_TRACK_INFO = 2;
	/**
	 * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the
	 * track info fetch.
	 */
	private static final int AUDIO_GET_TRACK_INFO = 3;
	
	private int toolbarColor;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls; it tints the control icons and text.
	 */
	private int themeColor = -0x20000001;
	/**
	 * Set by applyThemeColors to the accent that ThemeUtils derives from themeColor.
	 */
	private int resolvedThemeColor = -0x20000001;
	// Set to true after AudioService's callback is executed.
	private boolean serviceBound = false;
	// Set to true after bindService is called.
	private boolean serviceBindRequested = false;
	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;
    /**
     * With their starting values ringtoneAllowed, notificationAllowed and alarmAllowed are false
     * and shareAllowed is true, so the long-press menu offers track info and share, and the
     * context handlers ignore the three sound groups.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	
	// Progress and track status
	private String statusText;
	/**
	 * Flipped on each blinker tick so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is built, so it posts to the
	 * main thread's looper; background callbacks use it to touch views.
	 */
	private final Handler uiHandler = new Handler();
	
	/*
	 * Dialog
	 */
	View trackInfoView;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager playlistLayoutManager;

	/// Menu items and progress
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made while the refresh menu item did not exist
	 * yet; onCreateOptionsMenu honours it and it is saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshSpinning;
    /**
     * The refresh menu item is kept only when this is true; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean needRefreshAction; // Needed in onCreateOptionsMenu()
	/**
	 * True while the track info dialog is meant to be visible; cleared by its OK button or by
	 * cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, refreshPlaylistAdapter or the service connection starts track 0 and clears it.
	 * onCreate resets it to false.
	 */
	private boolean needsTrackSync;
	
	/*
	 * Receivers
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Drives the paused indicator: each tick of this runnable shows or hides the current time
	 * view. Receivers start it when playback pauses and stop it on other states.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(
		new Runnable() {
			public void run() 
			{
				if (currentTimeView != null)
				{
					if (blinkVisible)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					// Flipped after it is applied, so the next tick shows the opposite state.
					blinkVisible = !blinkVisible;
				}
			}			
		}
	);
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	
	// Playback management
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	int displayRotation = -1;
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return getString(R.string.Radio192092_activity_title);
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

	@Override
	public String[] getParentClassNamesArray() 
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}

	@Override
	protected boolean isParentReachable() 
	{
		// Delegates to the shared ParentChecker with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}
	
	/**
	 * Request code 50 is the code requestWriteSettingsAccess passes when it opens the
	 * write-settings screen. The outcome is read from canWriteSettings(), not from resultCode, and
	 * a grant moves on to the storage permission step for the remembered track.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Result of the write settings request.
		if (requestCode == 50)
		{
            if (canWriteSettings())
            {
            	// Continue with the operation that originally triggered the
            	// request if it is still pending.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                	requestStorageAccess(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
            	// Permission was not granted.
                pendingPermissionType = -1; // no longer pending
                pendingTrackIndex = -1;
            }
		}
	    // Called for every request code, so the base class still receives results it started
	    // itself.
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the playback control buttons by view id. Play, pause and stop reach the service only
	 * when it is bound; previous and next fall back to moving the local playlist when the service
	 * is not playing this playlist.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view == null)
		{
			return;
		}
		
		switch (view.getId())
		{
		case R.id.play:
			if (audioService != null)
			{
				// Hands this activity's playlist to the service and marks the player type as 3,
				// the same value sent in the PLAYER_TYPE extra below.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(
					audioService.getPlayAction(), null, 
					this,
					audioService.getClass());
				// Plays from the playlist's current index; for example a playlist positioned at 4
				// sends TRACK_INDEX 4, and no playlist sends 0.
				playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, 
						this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null, 
					this,
					audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.prev:
			// When the service plays this playlist the service moves to the previous track;
			// otherwise only the local cursor moves and the rows are redrawn so the highlight
			// follows.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(
					audioService.getPreviousAction(), null, 
					this,
					audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				// Reached only when there is no playlist at all.
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			break;	
		case R.id.next:
			// Same split as previous: the service advances when it owns this playlist, otherwise
			// the local playlist advances with reason MANUAL.
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(
					audioService.getNextAction(), null, 
					this,
					audioService.getClass());
				this.startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.indicator_shuffle:
			// Toggles between the two shuffle modes. The current mode comes from getPlaylistMode,
			// which prefers the stored preference over the playlist's field.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
		case R.id.indicator_repeat:
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a playlist
			// the mode counts as OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;   
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));		
					break;
				default:
					break;
			}
			break;
		}
	}
	
	/**
	 *  User long-clicked on a list item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Builds the long-press menu for a row. Each entry uses its group id as the action code
		// and its item id as the track position; onContextItemSelected reads both back. An invalid
		// position or missing playlist shows no entries.
		if (playlist == null || 
			!playlist.isValidIndex(position))
		{
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Example: a long press on row 5 adds an item in group 6 (track info) with id 5.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony; hasTelephony treats a missing telephony
		// service as present.
		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
    	if (notificationAllowed)
    	{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    	}
		if (alarmAllowed)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * User clicked on a list item.
	 */
	@Override
	public void onTrackSelected(int position)
	{
		// Negative positions, such as RecyclerView's -1 for a row being removed, are ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id carries the track index set in onCreateTrackContextMenu; an id of -1 is not
		// one of these entries and goes to the base class.
		int trackIndex = menuItem.getItemId();
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		
		switch (menuItem.getGroupId())
		{
			case 1:
				// For groups 1 to 3, the write-settings permission is settled first. If it is
				// missing, requestWriteSettingsAccess opens the system screen and onActivityResult
				// later continues with the storage step.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAccess(1, trackIndex);
					}
					else
					{
						requestWriteSettingsAccess(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAccess(2, trackIndex);
					}
					else
					{
						requestWriteSettingsAccess(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestStorageAccess(3, trackIndex);
					}
					else
					{
						requestWriteSettingsAccess(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							// Shares the row's now-playing text, falling back to the station name
							// when the built text is empty.
							String tempText = buildNowPlayingText(item);
							String shareText = tempText.length() == 0
								? getString(R.string.listening_to, StationInfo.getName(this, themeIndex))
								: tempText;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						item.kind.isStream();
						// Stored before showDialog because preparing the AUDIO_GET_TRACK_INFO
						// dialog reads this field to start the fetch.
						pendingTrackInfoItem = item;
						showDialog(AUDIO_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					// Downloads are requested only for downloadable items that are not streams.
					// The bound cache service is called directly; otherwise an intent reaches
					// AudioCacheService with AUTOPLAY true. Group 12 differs only in that last
					// flag, both on the intent and as the final requestDownload argument.
					if (item != null && item.isDownloadable() && !item.kind.isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(item.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						buildAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && !item.kind.isStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.requestDownload(item.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this group does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen track.
				playTrack(trackIndex);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pauses only when the service plays this playlist and the chosen row is its
				// current track; autoplay is turned off first.
				if (audioService != null && playlist != null && 
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && 
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets progress. For the service's current track playback is reset too; for
				// other tracks only the cached progress is zeroed, and only when the cache service
				// is bound. Rows are redrawn only when something changed.
				if (audioService != null && playlist != null)
				{
					boolean dataChanged;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						dataChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						dataChanged = true;
					}
					else
					{
						dataChanged = false;
					}
					if (dataChanged)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Deletes the cached file directly through the bound cache service, or
						// through a DELETE intent when it is not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(item.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
								"com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the base class; every handled group returns true below,
				// even when its checks did nothing.
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Order matters: controls are inflated and wired before the playlist view exists, saved state
	 * is restored before choosing how to get the playlist, and theme colors are applied last, once
	 * the views are present.
	 */
	@Override
	public void onCreate(Bundle leftoverBundle)
	{
		super.onCreate(leftoverBundle); 
		
		// Set title
		setToolbarTitle(R.string.Radio192092_activity_title);
		
		// Setup radio controls.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id it has in the radio_controls layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsStub.inflate();
			if (inflatedView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons missing from the layout stay null and get no listener; later code looks them up
		// again lazily.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		// Set up playlist view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);

		// -1 means not yet resolved; themeIndex picks the station name used in share text.
		if (themeIndex == -1)
		{
			themeIndex = StationInfo.getIndex(this);
		}
    	
		// Restore saved state.
		boolean trackInfoPending;
		if (leftoverBundle != null)
		{
			showingTrackInfo = leftoverBundle.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState; renaming one side
			// silently loses the value.
			lastErrorHtml = leftoverBundle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) leftoverBundle.getParcelable("GettingTrackInfo");
			// True if a fetch was in flight or the info dialog was open; loadPlaylist then asks
			// with a maximum age of 0 instead of a day.
			trackInfoPending = pendingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = leftoverBundle.getString("TrackInfoTitle");
			trackInfoAlbum = leftoverBundle.getString("TrackInfoAlbum");
			trackInfoArtist = leftoverBundle.getString("TrackInfoArtist");
			trackInfoYear = leftoverBundle.getString("TrackInfoYear");
			trackInfoShoutcast = leftoverBundle.getString("TrackInfoShoutcast");
			trackInfoDescription = leftoverBundle.getString("TrackInfoDescription");
			trackInfoScrollY = leftoverBundle.getInt("TrackInfoScrollY", 0);
			statusText = leftoverBundle.getString("StatusText");
			if (statusText != null)
			{
				// Restoring the title also reassigns statusText through setTrackTitle.
				setTrackTitle(statusText);
			}
			refreshSpinning = leftoverBundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = leftoverBundle.getBoolean("NeedRefreshAction");
			playlistExpandable = leftoverBundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		needsTrackSync = false;
		
		// If the manager is already loading, for example after a rotation, no second load is
		// started; the result will arrive as a broadcast.
		if (Radio192092_PlaylistManager.isLoading(this))
		{
			// If this is the first instance of the activity, check to see
			// if the playlist is expandable.
			if (leftoverBundle == null)
			{
				// Only a fresh start computes this; a recreated activity keeps the value restored
				// from its bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Radio192092_track_types, 
						R.array.Radio192092_track_files);
			}
			
			// If the playlist is currently being expanded, show the refresh progress.
			if (Radio192092_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Radio192092_track_types, 
				R.array.Radio192092_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: a normal start passes DateUtils.DAY_IN_MILLIS, while a rotation with
				// the info dialog open passes 0L.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 
					DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Build the playlist from the resource-defined tracks.
				Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
				// Same path that expandPlaylist gives its expander.
				e.path = "Radio192092/radio_playlist_687175_236164_192092";
				Playlist.PlaylistExpander withResources = e.withResources(
						this, 
						R.array.Radio192092_track_files, 
						R.array.Radio192092_track_titles, 
						R.array.Radio192092_track_descriptions, 
						R.array.Radio192092_track_types);
				// Each build starts with repeat OFF and the stored shuffle mode.
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaylistMode();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.className = getClass().getName();
				playlist = withResources.build();
				refreshPlaylistAdapter();
			}
		}
		
		// Set the activity volume control stream to music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up advertising above the list.
		AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Records the screen rotation into displayRotation when the display is available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation  = display.getRotation();
		}
		
		// -1 selects the theme-derived color path in applyThemeColors.
		applyThemeColors(-1);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; the info dialog's
	 * view is inflated here and filled in onPrepareDialog each time it is shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
    	Dialog dialog;
        switch (id) 
        {
        	case AUDIO_SHOW_TRACK_INFO:
    		    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		    
    		    android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
    		    b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// OK or cancel clears the flag, so onSaveInstanceState stops saving
							// the scroll and a recreated activity does not reopen the dialog.
							showingTrackInfo = false;
						}
						
					});
    		    b.setOnCancelListener(
					new DialogInterface.OnCancelListener() { 
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							showingTrackInfo = false;
						}
    		    	
					});
    		    dialog = b.create();

    	    	break;
        	case AUDIO_GET_TRACK_INFO:
	            ProgressDialog progressDialog = new ProgressDialog(this);
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog stops the fetch and removes the dialog, but only
	            // when a task is recorded; otherwise the dialog just closes.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { 
	            	public void onCancel(DialogInterface dialog) 
	            	{
	            		if (trackInfoTask != null)
	            		{
	            			trackInfoTask.cancel(true);
	            			trackInfoTask = null;
	            			pendingTrackInfoItem = null;
	            			removeDialog(AUDIO_GET_TRACK_INFO);
	            		}
	            	} 
	            });
	            dialog = progressDialog;
	            break;
            default:
            	dialog = super.onCreateDialog(id);
            	break;
        }
       	return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
	        {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        }
	        if (item != null)
	        {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    item.setIcon(R.drawable.ic_share_black_24dp);
	        }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
        	// Kept so startRefreshProgress and stopRefreshProgress can expand and collapse it; a
        	// request made before the menu existed is applied now.
        	refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				this.startRefreshProgress();
			}
        }
        else
        {
        	// Cleared so the progress methods do not touch an item that was removed.
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
	
	@Override
    protected void onDestroy()
    {
		// Cleanup asynchronous track info downloading and parsing task.
    	super.onDestroy();
		// Interrupts a running fetch so its listener does not fire into a finished activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask =  null;
		}
		pendingTrackInfoItem = null;
	    audioService = null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		// True means the item was handled; otherwise the base class gets it.
		boolean finish = false;
		
		switch (menuItem.getItemId()) 
		{
			case R.id.share:
				
                // Share what's playing, or the current playlist item if nothing is playing.
                String tempText = "";

                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the uri when the item showsUri. Example: title "X" and uri u give the
                // listening_to text for "X", a space, then u.
                if (audioService != null  && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        tempText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.showsUri())
                    {
                        if (tempText.length() > 0)
                        {
                            tempText += " ";
                        }
                        tempText += item.uri;
                    }
                }
                else if (playlist != null &&
                         playlist.getCurrentIndex() != -1)
                {
                    // When nothing is playing, the activity playlist's current item supplies the
                    // text.
                    tempText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = tempText.length() == 0
                    ? getString(R.string.listening_to, StationInfo.getName(this, themeIndex))
                    : tempText;

                // Start the share activity.
    			Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
				
                finish = true;
    			break;

			case R.id.stop:
				
				if (audioService != null)
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(), null, 
						this,
						audioService.getClass());
					startService(stopIntent);
				}
				
				finish = true;
				break;
		
				
			// Saves list position and playback state before the playlist is rebuilt.
			case R.id.refresh:
				
				// Request playlist update and show refresh progress.
				savePlaybackState();
				expandPlaylist();
				buildAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				finish = true;
				break;
				
			case R.id.shuffle_mode_on:
				
				// A null message means no toast is shown.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
				
			case R.id.shuffle_mode_off:
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);		
				
				break;
				
			case R.id.repeat_mode_off:
				
				// The repeat options need a playlist; without one they fall through to the base
				// class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					
					finish = true;
				}
				
				break;
				
			case R.id.repeat_mode_single:
				
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);	
					
					finish = true;
				}
				
				break;
				
			case R.id.repeat_mode_all:
				
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);	
					
					finish = true;
				}
				
				break;
				
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				finish = true;
				break;
		}
		
		if (finish)
		{
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(menuItem);
		}
	}
	
	@Override
    protected void onPause()
    {
    	// Saves list position and playback state on every pause, and clears retainingInstance.
    	super.onPause();
		savePlaybackState();
		retainingInstance = false;
    }    
	
	/**
	 * Runs on each showDialog call. For the info dialog it fills the view from the trackInfo
	 * fields; for the progress dialog it starts the fetch, which is why pendingTrackInfoItem is
	 * set before showDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == AUDIO_SHOW_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or null title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);	
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (heading, divider and text) is visible only when its text
				// is non-empty; otherwise all three are GONE so no blank gap remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}

				// This section is filled only by stream results in showTrackInfo; file results set
				// it to "".
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog lays out its content;
						// an immediate scrollTo would have no content height to scroll into.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
							    public void run() 
							    {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == AUDIO_GET_TRACK_INFO)
		{
			// Copied into a final local so the listeners keep the item even after the field is
			// cleared.
			final AudioItem backupItem = pendingTrackInfoItem;
			if (backupItem != null)
			{	
				// Three fetch paths: a stream goes to StreamInfoTask with its uri, a local asset
				// to AssetInfoTask with an opened file descriptor, and anything else to
				// RemoteInfoTask with its uri.
				if (backupItem.kind.isStream())
				{
					if (isDifferentFromLastHtml(backupItem.uri))
					{
		        		pendingTrackInfoItem = backupItem;
			            StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
			        		@Override
			        		public void onResult(final TrackResult result)
			        		{	
			        			// The result is moved onto the main thread before showTrackInfo,
			        			// which posts its view work again through uiHandler.
			        			runOnUiThread(
			        				new Runnable() {
			        					@Override
			        					public void run()
			        					{
			        						showTrackInfo(backupItem, result);
			        					}
			        				}
			        			);
			        		}
			        		
			        		@Override
			        		public void onError(String message, int errorCode)
			        		{
			        			// Only error codes -1 and -3 keep the message, as HTML for later
			        			// display. Any other code leaves it as it was.
			        			switch (errorCode)
			        			{
			        				// Only these two codes store the message; it is later compared
			        				// with stream uris in isDifferentFromLastHtml.
			        				case StreamInfoTask.ERROR_NO_STATUS:
			        				case StreamInfoTask.ERROR_HTTP:
			        					lastErrorHtml = message;
			        					break;
			        			}
			        			if (uiHandler != null)
			        			{
				        			uiHandler.post(new Runnable(){
										public void run()
										{
											removeDialog(AUDIO_GET_TRACK_INFO);
											Toast.makeText(Radio192092.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
											pendingTrackInfoItem = null;
											trackInfoTask = null;
										}
				        			});
			        			}
			        		}
			            };
			    		
		        		// Recorded so the progress dialog's cancel and onDestroy can cancel it.
		        		StreamInfoTask temp = new StreamInfoTask(listener);
		        		trackInfoTask = temp;
						temp.execute(new String[]{backupItem.uri});
					}
					else
					{
						// Shows the title-only dialog without querying the stream.
						showTrackInfo(backupItem, TrackResult.empty());
					}
				}
				else
				{
	        		pendingTrackInfoItem = backupItem;
		            // File results fill artist, album and year from trackInfo, or blank them when
		            // it is null; the description comes from the item and the stream status stays
		            // empty.
		            TrackInfoListener listener = new TrackInfoListener() {
		        		@Override
		        		public void onTrackInfo(TrackInfo trackInfo)
		        		{
		        			removeDialog(AUDIO_GET_TRACK_INFO);
		        			trackInfoTask = null;
		        			trackInfoTitle = backupItem.title;
		        			if (trackInfo != null)
		        			{
		        				trackInfoArtist = trackInfo.artist;
		        				trackInfoAlbum = trackInfo.album;
		        				trackInfoYear = trackInfo.year;
		        			}
		        			else
		        			{
		        				trackInfoArtist = "";
		        				trackInfoAlbum = "";
		        				trackInfoYear = "";
		        			}
		        			trackInfoShoutcast = "";
		        			trackInfoDescription = backupItem.description;
		        			trackInfoScrollY = 0;
		        			showingTrackInfo = true;
		        			pendingTrackInfoItem = null;
		        			showDialog(AUDIO_SHOW_TRACK_INFO);
		        		}
		            };
		    		
		        	if (backupItem.isLocalAsset())
		        	{
	    				AssetInfoTask temp = new AssetInfoTask(listener);
	    				trackInfoTask = temp;
						try 
						{
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens the uri as given.
							String filePath = backupItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								filePath = folder + "/" + filePath;
							}
    				    	// openFd throws IOException when the asset is missing, which the catch
    				    	// below handles.
    				    	temp.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
						}
						catch (IOException exception) 
						{
							// On a missing asset the fetch state is cleared, then the dialog
							// removal and a toast naming the uri are posted to the main thread.
							exception.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(
									new Runnable() {
										@Override
										public void run()
										{
											removeDialog(AUDIO_GET_TRACK_INFO);
											Toast.makeText(
				        						Radio192092.this, 
				        						getString(R.string.error_file_was_not_found, backupItem.uri), 
				        						Toast.LENGTH_LONG).show();
										}
									}
								);
							}
						}
		        	}
		    		else
		    		{
	    				RemoteInfoTask temp = new RemoteInfoTask(listener);
	    				trackInfoTask = temp;
	    				temp.execute(new String[]{backupItem.uri});
		    		}
				}
			}
			else
			{
				// No item to fetch, so the progress dialog is removed and an error toast shown.
				if (uiHandler != null)
				{
					uiHandler.post(
						new Runnable() {
							@Override
							public void run()
							{
								removeDialog(AUDIO_GET_TRACK_INFO);
								Toast.makeText(
									Radio192092.this, 
									R.string.error_no_item_selected, 
									Toast.LENGTH_LONG).show();
							}
						}
					);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
  	// Callback with the user's response to the storage permission request.
  	public void onRequestPermissionsResult(
  		int requestCode, String permissions[], int[] grantResults) 
  	{
		// Request codes 1 to 3 are the sound types that requestStorageAccess passed as request
		// codes. Only the first result is checked, and an empty array, which the system sends when
		// the request is interrupted, counts as denied.
		switch (requestCode) 
		{
	        case 1:
	        {
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission granted
	            	setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            } 
	            break;
	        }
	        case 2:
	        {
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission granted
	            	setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            } 
	            break;
	        }
	        case 3:
	        {
	            if (grantResults.length > 0
	                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
	            {
	                // Permission granted
	            	setAsSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            } 
	            break;
	        }
	        default:
	        {
	        	// Codes other than 1 to 3 go to the base class.
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
		}
	    // Whether request was granted or was denied, 
		// there is no longer a pending storage request.
	    pendingPermissionType = -1;
	    // Cleared for every code, granted or denied, so a later onActivityResult cannot replay the
	    // request.
	    pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists an EXPANDED status expands again and a SAVED status reloads
		// with a one-day maximum age; other statuses start nothing.
		if (playlistExpandable)
		{
	        AdManager.resume();
			PlaylistStatus status = Radio192092_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Set a flag that indicates that the activity is being recreated.
		retainingInstance = true;
	    return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Every key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			// Written only when a fetch is pending; getParcelable in onCreate then returns null.
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View myScrollView = trackInfoView.findViewById(R.id.scrollview);
				if (myScrollView != null)
				{
					// The scroll is read from the live view only while the dialog shows; otherwise
					// the key is absent and onCreate defaults it to 0.
					trackInfoScrollY = myScrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		// Paired with onStop: it binds the service, registers the three receivers and refreshes
		// the UI.
		super.onStart();
		
		// Get updated preferences.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to AudioService if not already bound.
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before bindService so a second onStart before onServiceConnected does not bind
			// twice.
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates AudioService if it is not running; the intent carries
			// player type 3.
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receivers.
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered once; onStop unregisters it and nulls the field so the
			// next onStart registers it again.
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED"); // watch for title changes
			// Update seek bar progress
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
			// Receive error message from service to be displayed.
			intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Refresh state of UI elements.
		updatePlaybackUi();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves the expandable playlist unless the manager is already saving it.
		if (playlistExpandable && !Radio192092_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service.
		if (serviceBound)
		{
			// Unbinds only when bound and resets both flags so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		// Unregister time-update and status-update receivers.
		if (audioServiceReceiver != null)
		{
	        unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister receiver for ringtone-set requests.
		if (ringtoneReceiver != null)
		{
	        unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
		}

		// Unregister receiver for playlist manager broadcasts.
		if (playlistReceiver != null)
		{
	        unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}
		

		// Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
		if (titleBlinker != null)
		{
			// Stops the blink and both possible chains of progressUpdater, which reposts itself on
			// the seek bar or the time view.
			titleBlinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}

		// Remove field references to UI elements.
		trackTitleView = null;
		// Dropped here; afterwards only the Stopped branch of AudioServiceReceiver looks the seek
		// bar up again.
		seekBar = null;
		
		// Collapses any refresh spinner and clears refreshSpinning.
		stopRefreshProgress();
	}

	/**
	 * @param swatchColor Primary swatch color.
	 * @param darkBackgroundColor a dark background color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int darkBackgroundColor)
	{
		// -1 means no swatch, so the controls background keeps its color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout frameLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (frameLayout != null)
			{	
				frameLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// darkBackgroundColor becomes the tint; -1 makes applyThemeColors read the toolbar theme
		// instead.
		applyThemeColors(darkBackgroundColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override 
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
	    public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	/**
	 * Mirrors service broadcasts into the controls and the list. Every broadcast is ignored while
	 * the service's playlist does not match this activity's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			
			if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
			{	
				String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// for null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the title and the pause button, stops blinking, and resets
					// the seek bar and time to zero.
					case Preparing:
						{
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;
					case Stopped:
						{
							// Looked up again here because onStop dropped the cached seek bar.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							
							// Blanks the title on stop unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(
								getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						{
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (titleBlinker != null && currentTimeView != null)
							{
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Paused:
						{
							// The blinking time acts as the paused indicator.
							updatePlayPauseButtons(false);
							if (titleBlinker != null)
							{
								titleBlinker.start();
							}
						}
						break;
					default:
						break;
				}

				// Refresh UI
				RecyclerView.Adapter adapter = playlistView.getAdapter();
    			// Every state change redraws the rows so their playback marks follow the service.
    			if (adapter != null)
    			{
    				adapter.notifyDataSetChanged();
    			}
			}	
			else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
			{	
				if (seekBar != null)
				{
					// SEEK_POSITION defaults to 0 and is shown through TimeFormatter; without a
					// seek bar only the time text changes.
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
				
				// An empty text shows no_track. A non-empty text is blanked only when the service
				// is stopped and the title already shows something other than no_track; in any
				// other case it is displayed.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService == null ||
					audioService.getState() != AudioService.PlaybackState.Stopped)
				{
					// keep as now playing text
				}
				else if (statusText == null || statusText.equals(
					getString(R.string.no_track)))
				{
					// keep as now playing text
				}
				else
				{
					// blank out title
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
			{	
			}
			else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
			{	
				String msg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
				// A service error message takes the title's place.
				if (msg != null)
				{
					setTrackTitle(msg);	
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action))
			{	
			}
		}
	}

	/**
	 * Handles the PlaylistManager's outcomes: a loaded or expanded playlist replaces this
	 * activity's one, a missing saved playlist triggers expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		public PlaylistManagerReceiver()
		{	
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so the match is against the old
				// playlist: the service is repointed if it had no playlist or was playing this
				// activity's one.
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio192092_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist starts with repeat OFF and the stored shuffle mode.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// The adapter is refreshed before the playlist is saved and before the service
					// is repointed below.
					refreshPlaylistAdapter();

					// Save the updated playlist metadata to file.
					savePlaylist();
					
					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update playback indicators.
					updatePlaybackUi();
		
                    // If the service is paused on this playlist, the blinking paused indicator
                    // resumes.
                    if (audioService != null && isPlayingThisPlaylist() 
                    	&& audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
	                }
				}
			}
			else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist was loaded, so it is expanded from resources.
				expandPlaylist();
			}
			else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio192092_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner stops whether or not an expanded playlist came back.
				stopRefreshProgress();
			}
			else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.ralronex.narodnamuzika.Radio192092.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Aligns the current track of the new playlist with the service's current
	 * track and hands the playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the field playlist to newPlaylist before calling. If the service holds a
		// different playlist object that does not match newPlaylist, nothing is handed over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.prepare();
    			if (!serviceList.isSameObject(playlist))
    			{
    				if (!serviceList.matches(newPlaylist))
    				{
    					return;
    				}
    				
    				// The service's current index is kept if its item is the same track the
    				// service is on. Otherwise the service's current item is searched in
    				// newPlaylist, first by item and then by uri. Example: the service is on a
    				// track at index 2 that sits at index 5 in newPlaylist, so newPlaylist moves
    				// to 5.
    				int newTrackIndex = serviceList.getCurrentIndex();
    				if (newTrackIndex == -1 || !AudioItem.sameTrack(serviceList.getItem(newTrackIndex), audioService.getCurrentItem()))
    				{
    					AudioItem newCurrentItem = audioService.getCurrentItem();
    					if (newCurrentItem != null)
    					{
    						newTrackIndex = newPlaylist.indexOf(newCurrentItem);
    						if (newTrackIndex == -1)
    						{
    							newTrackIndex = newPlaylist.indexOfUri(newCurrentItem.uri);
    						}
    					}
    					else
    					{
    						newTrackIndex = -1;
    					}
	    			}
    				// A result of -1 or any other invalid index leaves newPlaylist's own current
    				// index as it is.
    				if (newPlaylist.isValidIndex(newTrackIndex))
    				{
	    				newPlaylist.setCurrentIndex(newTrackIndex); 
    				}
    			}

				// Copies the service's state so the rows can show it.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A", no album and year "1999" give
	 * "Song (A, 1999)"; showsUri appends a space and the uri. An empty title uses the uri, or ""
	 * when that is empty too. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;
		if (item != null)
		{
			text = item.title;
			if (text != null && text.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = text + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					text = details + ")";
				}
				if (item.showsUri())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
				else
				{
					text = "";
				}
			}
		}
		else
		{
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for it.
	 */
	private boolean isCachedFileAvailable(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 
			&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, then stores it as
	 * "PLAYLIST_MODE", which getPlaylistMode reads first. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		
		Playlist serviceList = audioService != null ? 
			audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Applies the mode through the service, on this playlist and in the "REPEAT_MODE" preference,
	 * then shows the message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;	
		}
		
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Reuses one toast and changes its text, so only the latest message shows.
	 */
	private void showToast(String message)
	{
		if (message != null && 
			message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Remembers the request, then asks the user to open the system write-settings screen with
	 * request code 50; onActivityResult continues from there. Declining or dismissing clears the
	 * pending fields.
	 */
	private void requestWriteSettingsAccess(int soundType, int index) 
	{
        pendingPermissionType = soundType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
           new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{	
						case DialogInterface.BUTTON_POSITIVE:
							Intent permission_intent = new Intent(
								android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// Opens the settings page for the package named in this uri.
							permission_intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));      
                            startActivityForResult(permission_intent, 50);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1; // no longer pending
                            pendingTrackIndex = -1;
							break;							
					}
				}
            },
            new DialogInterface.OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialog)
            	{
            		pendingPermissionType = -1; // no longer pending
            		pendingTrackIndex = -1;
            	}
       		});
	}
	
    /**
     * Looks up the time view on first use; a layout without it ignores the text.
     */
    private void setCurrentTimeText(String value)
    {
		if (currentTimeView == null)
		{
		    currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
		    currentTimeView.setText(value);
		}
    }
	
	/**
	 * With -1 the color is read from the toolbar theme's text color; if that attribute does not
	 * resolve, themeColor keeps its earlier value. Any other value is used directly. Icons and
	 * texts are then tinted with themeColor, while resolvedThemeColor takes the accent.
	 */
	private void applyThemeColors(int swatchColor)
	{
		if (swatchColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
				themeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
		{
			// use the specified swatch color
			themeColor = swatchColor;
		}
		
		resolvedThemeColor = themeColor;
		
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
			resolvedThemeColor = ThemeUtils.getAccentColor(themedContext, themeColor);
		}
		
		// Set play and pause icon colors.
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(themeColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(themeColor);
		}

		// Set stop icon color.
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that storage is mounted, the playlist exists, the index is valid, the item
	 * is not a stream, and telephony is present when a ringtone is requested; each failure shows
	 * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSystemSound(int index, int soundType)
    {
		// Hands the item to SetRingtoneService, which reports back via broadcast.
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist != null && playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				
				if (item != null)
				{
					if (item.kind.isStream())
					{
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && 
						soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else 
					{
						Intent ringtoneServiceSetIntent = new Intent(this, SetRingtoneService.class);
						ringtoneServiceSetIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneServiceSetIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneServiceSetIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService(ringtoneServiceSetIntent);
					}
				}
				else
				{			
		            Toast.makeText(
		                this,
		                R.string.error_could_not_get_selected_item,
		                Toast.LENGTH_LONG).show();
				}
			}
			else
			{
	            Toast.makeText(
	                this,
	                R.string.error_no_playlist,
	                Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * statusText mirrors the displayed title; it is saved in instance state and compared with
	 * no_track by the receivers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
		    trackTitleView = (TextView)findViewById(R.id.track_title);	
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Moves the playlist to the index, reads the item back through the adapter, then hands the
	 * playlist to the service and sends a play intent for that index. Nothing is sent if either
	 * the item or the service is missing.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem playingItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null)
		{
			playingItem = adapter.getItem(index);
		}
		
		if (playingItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			String action = audioService.getPlayAction();
			Intent playIntent = new Intent(action, null, this, audioService.getClass());
			playIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Before binding, clear cached track title view.
			trackTitleView = null;
			
			// trackTitleView was just cleared, and updatePlaybackUi writes the now-playing text
			// only when that field is null, so the new title shows. When unbound, the play intent
			// itself is used for binding.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	////
	//// HELPER METHODS
	////

    private String getSoundTypeName(int soundType)
	{
		// Callers pass RingtoneManager types; any other value throws IllegalArgumentException.
		String result = "";
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}
	
	/**
	 * Returns "radio_event".
	 */
	private static String buildAnalyticsEventName()
    {
    	String mode = "Radio";
    	return mode.toLowerCase() + "_event";
    }

	/**
	 * Hands the manager a fresh playlist and the resource array ids for files, titles,
	 * descriptions and track types, asks it to save after expanding, and shows the spinner. The
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent expanderIntent = new Intent(
			"com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio192092_PlaylistManager.class);
		
		// The playlist manager expands the playlist set here.
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.path = "Radio192092/radio_playlist_687175_236164_192092";
		e.source = Playlist.PlaylistSource.AUTOMATIC;
		e.shuffleMode = getPlaylistMode();
		e.repeatMode = Playlist.RepeatMode.OFF;
		e.className = getClass().getName();
		// Set before the intent is sent, so the manager already has this playlist when the expand
		// action arrives.
		Radio192092_PlaylistManager.setCurrentPlaylist(e.build());

		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Radio192092_track_files);
		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Radio192092_track_titles);
		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
			R.array.Radio192092_track_descriptions);
		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
			R.array.Radio192092_track_types);

		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192092_playlist.json");

		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);

		startRefreshProgress();
	}
	
	/**
	 * Creates the adapter the first time and swaps the playlist afterwards, restores the saved
	 * scroll position, and starts track 0 when needsTrackSync asks for it.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView != null)
		{
			if (playlistView.getAdapter() == null)
			{
				playlistView.setAdapter(
					new PlaylistAdapter(
						this, 
						this, 
						this,
						playlist,
						R.layout.audio_list_row_radio192092));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			/**
			 * Restore list position.
			 */
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// "listIndex" is written by savePlaybackState; 0 is used when nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				if (playlistLayoutManager != null)
				{
					playlistLayoutManager.scrollToPosition(index);
				}
			}
			
			if (needsTrackSync && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				
				// Start playing from the top if the service is stopped, or
				// paused on a different playlist.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					// Example: the service is paused on another station's playlist, so this one
					// starts from its first track; a service paused on this same playlist is left
					// alone.
					playTrack(0);
				}
				needsTrackSync = false;
			}
		}
	}

	/**
	 * The stored preference wins; otherwise the mode comes from this playlist, then from the
	 * service, then SEQUENTIAL. The stored text must be a ShuffleMode name, as setShuffleMode
	 * writes it.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
		String savedMode = prefs.getString("PLAYLIST_MODE", null);
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	/**
	 * Saves the list position and playback state; called during onPause().
	 */
	private void savePlaybackState()
	{
		if (playlistLayoutManager != null)
		{
			// Returns -1 when no row is fully visible, which is stored as 0.
			int index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						// The playlist's playbackState must be non-null here, since its name is
						// stored.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
			        editor.commit();
				}
			}
		}
	}
	
    /**
     * When the refresh item exists its action view is expanded now; otherwise the request is
     * remembered until onCreateOptionsMenu finds the item.
     */
    private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Remember the request until the refresh item exists.
			refreshSpinning = true;
		}
	}
	
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Collapsing needs the item, but the pending flag is cleared either way so a later
			// menu creation does not start the spinner.
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void updatePlaybackUi()
	{
		// Nothing changes unless the service is bound and its playlist matches this one.
		if (audioService == null || 
			!isPlayingThisPlaylist())
		{
			return;
		}
		
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText()); 
			}
			
			int position = audioService.getPosition();
			// A position of -1 shows "0:00".
			if (position != -1)
			{
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying() && currentTimeView != null)
			{
    			// Removing first keeps only one update chain; the runnable then reposts itself
    			// every 1000 ms while playing.
    			currentTimeView.removeCallbacks(progressUpdater);
    			currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}
    
    /**
     * Sets the manager's current playlist and starts a SAVE to the playlist file; the manager
     * replies with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
		// Auto-save the playlist in the background.
		Intent expanderIntent = new Intent(
			"com.ralronex.narodnamuzika.Radio192092.PlaylistManager.action.SAVE",
			null,
			this,
			Radio192092_PlaylistManager.class);			
		expanderIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
			"Radio192092_playlist.json");

		Radio192092_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expanderIntent);
    }
	
	////
	//// VALIDATION
	////
	
	private boolean isPlayingThisPlaylist()
	{
		// True whenever the service is bound and its playlist matches this one, whether or not it
		// is playing.
		return 	audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()); 
	}

	/**
	 * Below API 23 no runtime grant exists for writing system settings, so it reports true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
	    	return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * A missing telephony service counts as present; otherwise only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int devicetype = tm.getPhoneType();
            if (devicetype != TelephonyManager.PHONE_TYPE_NONE)
            {  
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }
    
	private void updatePlayPauseButtons(boolean isPlaying)
    {
		// The pause button shows only while playing this playlist; otherwise play shows. Both are
		// looked up lazily.
		if (isPlaying && isPlayingThisPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}
			
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}
			
			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null)
			{	
				pauseButton.setVisibility(View.GONE);
			}
		}
    }
	
	/** Callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			// The binder must be a ServiceBinder; its reference can yield null, which the checks
			// below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist handover; it returns early when the service's playlist does
			// not match yet.
			updatePlaybackUi();

			if (audioService != null)
			{	
		        if (isPlayingThisPlaylist())
		        {
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (titleBlinker != null)
						{
							titleBlinker.start();
						}
					}
				}
			}
	
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// An empty service receives this playlist. A matching one is adopted instead, so
				// the activity, adapter and service share one object and one state. A different
				// playlist is left alone.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(serviceList))
				{
	    			playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
	    			if (adapter != null)
	    			{
	    				adapter.setPlaylist(serviceList);
	    			}
				}

				// Autoplay from the first track happens once, then the flag is cleared.
				if (needsTrackSync) // true if autoplay needed
				{
					playTrack(0);
					needsTrackSync = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Opens this station's cache file as soon as the cache service connects.
			audioCacheService.openFile("Radio192092_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) 
		{
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};
	
	/**
	 * Updates the seek bar and time from the service position, and reposts itself after 1000 ms
	 * while playing: on the seek bar when present, otherwise on the time view. The chain ends when
	 * playback stops, and onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int newTime = audioService.getPosition();
					if (newTime != -1)
					{
						seekBar.setProgress(newTime);
						setCurrentTimeText(TimeFormatter.format(newTime));
					}
					else
					{
						// A position of -1 is passed to the seek bar as is, while the text shows
						// "0:00".
						seekBar.setProgress(newTime);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
    					seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int newTime = audioService.getPosition();
					if (newTime != -1)
					{
						setCurrentTimeText(TimeFormatter.format(newTime));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
    					currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Synchronizes the cache state of the playlist items with the
	 * current playback state.
	 */
	final class CacheSyncTask 
	extends 
		AsyncTask
	<
		Object, 
		Object, 
		Object
	> 
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a check.
		 */
		Radio192092 activity;
		
	    @Override
	    protected final void onCancelled() 
	    {
	    }
	    
	    /**
	     * Walks the playlist and reconciles each cache entry with the files and the playback
	     * state, returning a Boolean that says whether any entry changed. The loop stops early
	     * when the task is cancelled.
	     */
	    @Override
	    protected final Object doInBackground(Object[] args) 
	    {
	    	boolean dataChanged;
	    	if (activity.playlist == null || 
        	    activity.audioCacheService == null)
        	{
        		if (activity.playlist != null)
        		{
        	        AudioCacheService audioCacheService = activity.audioCacheService;
        		}
        		dataChanged = false;
        	}
	    	else
	    	{
	    		// removeFile comes from the cache-enabled setting and restart from the
	    		// auto-download setting.
	    		boolean removeFile = CacheSettings.isCacheEnabled();
	    		boolean restart = CacheSettings.isAutoDownloadEnabled();
		    	if (activity.audioService != null)
		    	{
		    		boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
		    		AudioItem playingItem = samePlaylist ? 
						activity.audioService.getCurrentItem() : AudioItem.empty();
		    		
		    		int count = activity.playlist.size();
		    		dataChanged = false;
		            
		            for (int i = 0; i < count && !isCancelled(); i++)
		            {    
						AudioItem cacheItem = activity.playlist.getItem(i);
						if (cacheItem == null)
						{
							continue;
						}

		                String cacheUri = cacheItem.uri;
		                boolean isCurrent = cacheItem.isSameAs(playingItem);
		                
						if (activity.audioCacheService.hasItem(cacheUri))
						{
							CacheItem cacheMetadata = activity.audioCacheService.getItem(cacheUri);
							// Clears the downloaded flag unless caching is enabled and the file
							// exists. Example: with caching disabled, every entry marked
							// downloaded is reset.
							if (cacheMetadata.downloaded && !(removeFile && activity.isCachedFileAvailable(cacheUri)))
							{
		            			activity.audioCacheService.setDownloaded(cacheUri, false);
		            			dataChanged = true;
							}
							
							CacheItem.CacheState state = cacheMetadata.state;
							// With auto-download on, queued entries that are downloadable and not
							// streams are requested again.
							if (restart && state == CacheItem.CacheState.QUEUED)
			        		{
				        		if (cacheItem.isDownloadable() && !cacheItem.kind.isStream())
			        			{
			        	    		activity.audioCacheService.requestDownload(cacheItem.uri, false, false);
			        			}
			        		}
							else if ((state == CacheItem.CacheState.PLAYING ||
		        			    state == CacheItem.CacheState.STREAMING) &&
								(!samePlaylist || !isCurrent))
			        		{
				    			// A PLAYING or STREAMING mark on a track the service is not on is
				    			// reset to STOPPED.
				    			activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STOPPED);
				    			dataChanged = true;
			        		}
						}
						
		        		// The service's current track gets STREAMING, PLAYING or PAUSED from the
		        		// live state.
		        		if (samePlaylist && isCurrent)
		        		{
		        			if (activity.audioService.isPlaying())
		        			{
		        				if (activity.audioService.isStreaming())
		        				{
		        					activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.STREAMING);
		        					dataChanged = true;
		        				}
		        				else
		        				{
		        					activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PLAYING);
		        					dataChanged = true;
		        				}
		        			}
		        			else if (activity.audioService.isPaused())
							{
		        				activity.audioCacheService.setStatus(cacheUri, CacheItem.CacheState.PAUSED);
		        				dataChanged = true;
							}
		        		}
		            }
		    	}
		    	else
		    	{
		    		// Without a bound service only the downloaded flags are reconciled.
		    		int count = activity.playlist.size();
		    		dataChanged = false;
		            
		            for (int i = 0; i < count && !isCancelled(); i++)
		            {    
						AudioItem cacheItem = activity.playlist.getItem(i);
						if (cacheItem == null)
						{
							continue;
						}
						
		                String cacheUri = cacheItem.uri;
						if (activity.audioCacheService.hasItem(cacheUri) 
							&& activity.audioCacheService.getItem(cacheUri).downloaded 
							&& !(removeFile && activity.isCachedFileAvailable(cacheUri)))
						{
	            			activity.audioCacheService.setDownloaded(cacheUri, false);
	            			dataChanged = true;
						}
		            }
		    	}
	    	}
	    		        	
	    	return new Boolean(dataChanged);
	    }
	    
	    @Override
	    protected final void onPostExecute(Object result) 
	    {
	    	boolean dataChanged = ((Boolean)result).booleanValue();
	    	// A cancelled task or an unchanged cache skips the redraw.
	    	if (!isCancelled() && dataChanged && activity.playlistView != null)
	    	{
		    	RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
		    	if (adapter != null)
		    	{
			    	adapter.notifyDataSetChanged();
		    	}
	    	}
	    }
	}
}
