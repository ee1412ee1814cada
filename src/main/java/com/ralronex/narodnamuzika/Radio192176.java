/*
 * Runs a radio playlist screen: it builds or loads a list of tracks from resource arrays, shows it
 * in a RecyclerView, and drives playback by sending intents to a bound AudioService. Broadcasts
 * from that service update the title, time, seek bar and play/pause buttons. When the playlist can
 * be expanded, a separate playlist manager service loads, expands and saves it, and reports back
 * through broadcasts handled by PlaylistManagerReceiver; otherwise it is built at once from
 * resources. The screen and the service each hold a playlist, and isPlayingPlaylist compares them;
 * most service-driven UI updates only run when the two match. onStart binds the service and
 * registers the receivers, and onStop undoes both, so receiver callbacks only arrive while the
 * activity is started.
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
 * Acts as its own click listener for the player buttons. It is also passed to PlaylistAdapter in
 * refreshPlaylistView as both the track click listener and the context-menu listener.
 */
public class Radio192176 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Request codes for the three sound targets. The same value travels through
     * pendingRingtoneType and serves as the runtime permission request code.
     * requestSoundPermission and onRequestPermissionsResult map each code back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SAVE_FILE_ANDROID_M = 1;
    private static final int REQUEST_SAVE_FILE_ANDROID_M_NOTIFICATION = 2;
    private static final int REQUEST_SAVE_FILE_ANDROID_M_ALARM = 3;
    // Identification for the Manage Write Settings permission.
    private static final int REQUEST_SYSTEM_PERMISSION = 50;
    /**
     * Ids of the two managed dialogs built in onCreateDialog. Preparing DIALOG_GETTING_TRACK_INFO
     * starts a lookup, and the lookup's result then opens DIALOG_TRACK_INFO.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from StationInfo.getIndex, and both share
     * actions use it to name the station when no track text is available.
     */
    int fallbackTitleId = -1;
    /**
     * Both fields hold -1 when no sound request is pending. They are set together before a
     * permission dialog is shown, and reset together once the request is carried out, refused or
     * cancelled. onActivityResult resumes a request only when neither is -1.
     */
    private int pendingRingtoneType = -1;   // Ringtone, notification or alarm
    private int pendingTrackIndex = -1;     // Index of track that user picked
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the control panel
     * background.
     */
    private int toolbarColor;
    /**
     * Starting text color until applyThemeColors replaces it with a color from the toolbar theme
     * or the swatch. secondaryTextColor starts from the same value and may become the theme's
     * accent color.
     */
    private int textColor = -536870913;
    private int secondaryTextColor = -536870913;

    /**
     * The playlist this screen shows. It is replaced by the manager's loaded or expanded playlist.
     * In onServiceConnected it is replaced by the service's own instance when the two match.
     */
    private Playlist playlist;
    private CacheListener cacheListener;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Button presses and menu
     * actions can arrive before the bind completes, which is why its uses test for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null, the cache actions fall back to starting
     * AudioCacheService with an intent that carries the track uri.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a walk over the playlist does not outlive the visible
     * screen.
     */
    private CacheStateTask cacheStateTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The track info fields survive recreation: onSaveInstanceState writes them and onCreate reads
     * them back. This lets the info dialog be refilled with the same text and scroll position
     * after a rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is non-null while a lookup is pending. It is saved
     * as a Parcelable so onCreate can tell that a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup failed with ERROR_NO_STATUS or ERROR_HTTP.
     * isNewHtml returns false for that uri, so the next request for the same stream shows empty
     * info instead of querying again.
     */
    volatile String lastBadHtml;

    /**
     * Looked up lazily by the setters. playTrack and onStop set trackTitleView to null, and onStop
     * also clears seekBar, so both views are looked up again on the next update.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;

    /**
     * When true, track 0 is played as soon as both the playlist and the service are ready.
     * refreshPlaylistView and onServiceConnected each check it and reset it after acting; onCreate
     * clears it on every creation.
     */
    private boolean pendingPlaylistStart;
    /**
     * serviceBindRequested stops onStart and playTrack from binding a second time while a bind is
     * still pending. serviceBound turns true only in onServiceConnected. onStop resets both flags,
     * but only after an actual bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag gates one context menu entry and its handler. Ringtone, notification and alarm
     * start disabled, and share starts enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Kept so the refresh animation can be started or stopped after the menu is built. It is null
     * whenever the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The last text passed to setTrackTitle. It is saved with instance state, and it is compared
     * with the no_track string to decide whether the title is blanked when playback stops.
     */
    private String statusText;
    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The visibility the next blink tick applies to the time text.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the menu and is shown as an
     * action.
     */
    private boolean shareActionEnabled = true;

    /**
     * True when the playlist can be expanded, so the options menu keeps its refresh item. It is
     * saved with instance state.
     */
    private boolean refreshNeeded;
    /**
     * Marks a refresh animation that was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean progressActive;
    private int displayRotation = -1;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onStop saves the playlist and whether onRestart fetches it again.
     */
    private boolean playlistExpandable;
    /**
     * Set true when a configuration change retains the instance, and set back to false on every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Toggles the current-time text between visible and invisible on each tick, so a paused track
     * shows a blinking time. The Paused broadcast and onServiceConnected start it. The other
     * playback states stop it and force the view visible again, so the time is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if ( currentTimeView != null )
            {
                // blinkVisible holds the state to apply now and is then flipped, so successive
                // ticks alternate visible, invisible, visible.
                if ( blinkVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Polls the service once a second while it plays. Each run writes the position to the seek bar
     * and the time text, and reposts itself only while isPlaying is still true. The loop therefore
     * ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null )
            {
                if ( seekBar != null )
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // text shows 0:00.
                    if ( position != -1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        // The runnable is posted on whichever view exists. onStop removes it from
                        // both views, so no tick runs while the screen is hidden.
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if ( position != -1 )
                    {
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        setCurrentTime( "0:00" );
                    }

                    if ( audioService.isPlaying() )
                    {
                        currentTimeView.postDelayed( progressUpdater, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Applies the service's broadcasts to the controls. It ignores all of them while the service
     * holds a different playlist, as decided by isPlayingPlaylist, so another screen's playback
     * never changes this title or these buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( isPlayingPlaylist() )
            {
                if ( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateName = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.STATE" );
                    intent.getIntExtra( "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0 );
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing one. The STATE extra must therefore
                    // always carry a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                    switch ( state )
                    {
                    // Stopped resets the bar and time to zero, shows the play button, and ends the
                    // blink with the time left visible. It blanks the title unless the title reads
                    // no_track.
                    case Stopped:
                    {
                        if ( seekBar == null )
                        {
                            // The seek bar is looked up again here because onStop sets the field
                            // to null.
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null && currentTimeView != null )
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if ( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            // Clear the track title unless it is the
                            // "No track" text.
                            setTrackTitle( "" );
                        }
                        break;
                    }

                    // updatePlaybackUi refreshes the title and time and restarts the one-second
                    // progress loop.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        if ( blinkTimer != null && currentTimeView != null )
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    }

                    // Paused starts the blink, so the frozen time flashes until a Playing,
                    // Preparing or Stopped broadcast stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    // While the next track loads, its text is shown at once and the pause button
                    // appears before any audio starts. The time restarts from 0:00.
                    case Preparing:
                    {
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        if ( blinkTimer != null && currentTimeView != null )
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        break;
                    }

                    default:
                    {
                        break;
                    }
                    }

                    // The whole list is rebound after every state change so that rows reflect the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        // The position extra defaults to 0, so a broadcast without it moves the
                        // display to 0:00.
                        int position = intent.getIntExtra( "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        int position = intent.getIntExtra( "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0 );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                }
                else if ( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String title = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT" );
                    // Missing or empty text becomes no_track. A real title is blanked while the
                    // service is stopped, unless the screen already shows no_track, which matches
                    // the Stopped case above. For example, when stopped with statusText "Song A",
                    // new text "Song B" leaves the title empty.
                    if ( title == null || title.length() == 0 )
                    {
                        title = getString( R.string.no_track );
                    }
                    else if ( audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        // Do not show the current track name if playback is stopped.
                        // But if the title determined from playlist was "No track",
                        // then that is what is displayed.
                        title = "";
                    }

                    setTrackTitle( title );
                }
                else if ( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.ralronex.narodnamuzika.broadcast.ERROR".equals( action ) )
                {
                    String msg = intent.getStringExtra( "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE" );
                    // Errors are shown in the title line. A broadcast without a message leaves the
                    // title unchanged.
                    if ( msg != null )
                    {
                        setTrackTitle( msg );
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Takes results from the playlist manager service. A loaded or expanded playlist replaces the
     * current one, a failed load triggers an expand, and an expand error only stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed against the old playlist, before it is replaced. It is true when the
                // service holds no playlist or holds one matching this screen's, so the incoming
                // playlist should also be handed to the service.
                boolean playerPlayingPlaylist =
                    audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches( playlist ) );
                // Repeat is reset to OFF on every load. The shuffle mode is carried over through
                // getPlaylistMode, which still reads the playlist held before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the playlist over through a static getter, not through the
                // intent. A null result leaves the screen and the service unchanged.
                Playlist p = Radio192176_PlaylistManager.getPlaylist();
                if ( p != null )
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylistToPlayer can carry the service's current track into the new
                    // playlist. That happens before the view is refreshed and the playlist is
                    // saved, so both see the carried index.
                    applyPlaylistToPlayer( Radio192176.this, playlist );
                    refreshPlaylistView();
                    // The loaded playlist goes back to the manager to be written to
                    // Radio192176_playlist.json, now with the repeat and shuffle modes applied
                    // above.
                    savePlaylist();
                    if ( playerPlayingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service resumes the time blink, matching what the Paused broadcast
                    // does.
                    if ( audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinkTimer != null )
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // When loading fails, the playlist is expanded from the resource arrays instead.
                // That request asks the manager to save after expanding.
                startPlaylistExpand();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same hand-over as for a loaded playlist, but there is no save here, because the
                // expand request already set SAVE_AFTER_EXPANDING.
                boolean playerPlayingPlaylist =
                    audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches( playlist ) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio192176_PlaylistManager.getPlaylist();
                if ( p != null )
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToPlayer( Radio192176.this, playlist );
                    refreshPlaylistView();
                    if ( playerPlayingPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when no playlist came back, so the spinner never
                // outlives the request.
                stopRefreshAnimation();
            }
            else if ( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Only ERROR_EXPANDING gets a response. valueOf throws if the STATUS extra names
                // no PlaylistStatus, and a missing extra is ignored.
                String statusName = intent.getStringExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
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
     * Routes the control buttons. Play, pause and stop become intents to the service. Prev and
     * next go through the service while it plays this playlist, and otherwise only move the local
     * cursor. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick( View v )
    {
        if ( v != null )
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                // The playlist is handed to the service first, so the TRACK_INDEX extra refers to
                // it; a null playlist sends index 0. Nothing happens before the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service plays another playlist or none, prev only moves the local
                // current index and redraws the list; it starts no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Uses the same local fallback as prev, advancing with MANUAL as the reason.
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // Anything other than SEQUENTIAL, including a null mode, switches to SEQUENTIAL.
                // Only SEQUENTIAL switches to SHUFFLE.
                if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing playlist
                // or mode counts as OFF, so the first tap then gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch ( repeatMode )
                {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode,
                            getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode,
                            getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode( repeatMode,
                            getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Each entry stores its action in the group id and the track position in the item id, and
     * onContextItemSelected reads both back. For example, long-pressing row 4 adds items with id 4
     * in group 6 for info and group 4 for share.
     */
    @Override
    public void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        // An invalid position produces no entries and no header at all.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0,
                    R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Ringtones need a phone radio, so this entry also requires hasTelephony. The
            // notification and alarm entries do not.
            if ( ringtoneMenuEnabled && hasTelephony() )
            {
                menu.add( 1, position, 0,
                    R.string.audio_context_menu_ringtone );
            }

            if ( notificationMenuEnabled )
            {
                menu.add( 2, position, 0,
                    R.string.audio_context_menu_notification_sound );
            }

            if ( alarmMenuEnabled )
            {
                menu.add( 3, position, 0,
                    R.string.audio_context_menu_alarm_sound );
            }

            if ( shareMenuEnabled )
            {
                menu.add( 4, position, 0,
                    R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built and reads the track position back
     * from the item id. Items with id -1, and groups not handled below, go to the base class.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // -1 is never used as a track position here, so such items are left to the base class.
        if ( item.getItemId() == -1 )
        {
            return super.onContextItemSelected( item );
        }

        switch ( item.getGroupId() )
        {
        case 1:
        {
            // Setting a sound first needs write-settings access if canWriteSettings reports it
            // missing, and then the storage permission. Both paths record the request so it can
            // resume after the user answers.
            if ( ringtoneMenuEnabled )
            {
                int position = item.getItemId();
                if ( canWriteSettings() )
                {
                    requestSoundPermission( REQUEST_SAVE_FILE_ANDROID_M, position );
                }
                else
                {
                    requestWriteSettingsPermission( REQUEST_SAVE_FILE_ANDROID_M, position );
                }
            }

            return true;
        }

        case 2:
        {
            if (notificationMenuEnabled)
            {
                int position = item.getItemId();
                if (canWriteSettings())
                {
                    requestSoundPermission(REQUEST_SAVE_FILE_ANDROID_M_NOTIFICATION,
                            position);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SAVE_FILE_ANDROID_M_NOTIFICATION,
                            position);
                }
            }

            return true;
        }

        case 3:
        {
            if ( alarmMenuEnabled )
            {
                int position = item.getItemId();
                if ( canWriteSettings() )
                {
                    requestSoundPermission( REQUEST_SAVE_FILE_ANDROID_M_ALARM, position );
                }
                else
                {
                    requestWriteSettingsPermission( REQUEST_SAVE_FILE_ANDROID_M_ALARM, position );
                }
            }

            return true;
        }

        case 4:
        {
            if ( shareMenuEnabled )
            {
                Intent intent = null;

                // Each failure, whether no playlist or no item at the position, shows its own
                // toast and shares nothing.
                if ( playlist != null )
                {
                    int position = item.getItemId();
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null )
                    {
                        String nowPlayingText = buildNowPlayingText( audioItem );
                        if ( nowPlayingText.length() == 0 )
                        {
                            String trackName = StationInfo.getName( this, fallbackTitleId );
                            nowPlayingText =
                                getString( R.string.listening_to, trackName );
                        }

                        // The text is sent as text/plain through ACTION_SEND, so any app that
                        // accepts plain text can receive it.
                        intent = new Intent( Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }

                if ( intent != null )
                {
                    startActivity( intent );
                }
            }

            return true;
        }

        // Storing the item and then showing the progress dialog starts the lookup, because
        // onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads trackInfoItem.
        case 6:
        {
            if ( playlist != null )
            {
                int position = item.getItemId();
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    audioItem.kind.isStream();
                    trackInfoItem = audioItem;
                    showDialog( DIALOG_GETTING_TRACK_INFO );
                }
            }

            return true;
        }

        // Requests a cache download with autoplay. Streams and items that are not downloadable are
        // skipped. Without a bound cache service, the same request goes by intent with the
        // FROM_URI and AUTOPLAY extras; the true third argument of requestDownload matches the
        // AUTOPLAY extra of that path.
        case 11:
        {
            int position = item.getItemId();
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    if ( audioItem.isDownloadable() && !audioItem.kind.isStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.requestDownload(
                                    audioItem.uri, false, true );
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class );
                            cacheIntent.putExtra(
                                "com.ralronex.narodnamuzika.extra.FROM_URI",
                                audioItem.uri );
                            cacheIntent.putExtra(
                                "com.ralronex.narodnamuzika.extra.AUTOPLAY", true );
                            startService( cacheIntent );
                        }

                        // Only this group, the play groups and the play, refresh and track-select
                        // handlers make these calls.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }

            return true;
        }

        // Same as the group above but with autoplay off, in both the direct call and the intent.
        case 12:
        {
            int position = item.getItemId();
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    if ( audioItem.isDownloadable() && !audioItem.kind.isStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.requestDownload(
                                    audioItem.uri, false, false );
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class );
                            cacheIntent.putExtra(
                                "com.ralronex.narodnamuzika.extra.FROM_URI",
                                audioItem.uri );
                            cacheIntent.putExtra(
                                "com.ralronex.narodnamuzika.extra.AUTOPLAY", false );
                            startService( cacheIntent );
                        }
                    }
                }
            }

            return true;
        }

        // Cancelling needs a bound cache service; unlike download and delete, there is no intent
        // fallback.
        case 13:
        {
            int position = item.getItemId();
            if ( playlist != null && audioCacheService != null )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    audioCacheService.cancelDownload( audioItem.uri );
                }
            }

            return true;
        }

        // Both groups simply play the track at the stored position.
        case 14:
        case 15:
        {
            int position = item.getItemId();
            playTrack( position );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // Pause acts only when the service is playing this playlist and the position is its
        // current track. Autoplay is switched off before the pause intent is sent.
        case 16:
        {
            int position = item.getItemId();
            if ( audioService != null && playlist != null )
            {
                if ( playlist.matches( audioService.getPlaylist() ) )
                {
                    if ( playlist.isCurrent( position ) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );
                        startService( intent );
                    }
                }
            }

            return true;
        }

        // Stop follows the same rule as pause: this playlist must be the service's, and the row
        // must be its current track.
        case 17:
        {
            int position = item.getItemId();
            if ( audioService != null && playlist != null )
            {
                if ( playlist.matches( audioService.getPlaylist() ) )
                {
                    if ( playlist.isCurrent( position ) )
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        Intent intent = new Intent( audioService.getStopAction(), null,
                            this, audioService.getClass() );
                        startService( intent );
                    }
                }
            }

            return true;
        }

        // Resets the track's saved progress to 0. When it is the service's current track of this
        // playlist, playback is also reset. Otherwise only the cache record changes, which needs
        // the cache service. The list is redrawn only when one of these changed something.
        case 18:
        {
            int position = item.getItemId();
            if ( audioService != null && playlist != null )
            {
                boolean playlistTypeChanged = false;
                if ( playlist.matches( audioService.getPlaylist() ) &&
                        playlist.isCurrent( position ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    audioService.resetPlayback();
                    if ( audioCacheService != null )
                    {
                        audioCacheService.setProgress( playlist.getUri( position ), 0 );
                    }
                    playlistTypeChanged = true;
                }
                else if ( audioCacheService != null )
                {
                    audioCacheService.setProgress( playlist.getUri( position ), 0 );
                    playlistTypeChanged = true;
                }

                if ( playlistTypeChanged )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            return true;
        }

        // Deletes the cached copy of the track directly, or through the DELETE action intent when
        // no cache service is bound.
        case 19:
        {
            int position = item.getItemId();
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.getItem( position );
                if ( audioItem != null )
                {
                    if ( audioCacheService != null )
                    {
                        audioCacheService.deleteCachedFile( audioItem.uri );
                    }
                    else
                    {
                        Intent cacheIntent = new Intent(
                            "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class );
                        cacheIntent.putExtra(
                            "com.ralronex.narodnamuzika.extra.FROM_URI",
                            audioItem.uri );
                        startService( cacheIntent );
                    }
                }
            }

            return true;
        }
        }

        return super.onContextItemSelected( item );
    }

    /**
     * Negative indexes such as -1 are ignored, so a click that does not resolve to a row starts
     * nothing.
     */
    @Override
    public void onTrackSelected( int trackIndex )
    {
        if ( trackIndex >= 0 )
        {
            playTrack( trackIndex );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter rather than the playlist.
     * With no adapter, no item or no bound service the cursor still moves but nothing plays.
     * Otherwise it sends the play intent and then either binds, when no binding exists, or
     * refreshes the UI at once.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( trackIndex );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                                ? adapter.getItem( trackIndex )
                                : null;
        if ( audioItem != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent intent = new Intent( audioService.getPlayAction(), null, this,
                                        audioService.getClass() );
            intent.putExtra( "com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex );
            startService( intent );
            // Clearing the cached title view makes updatePlaybackUi write the new now-playing
            // text, because it only sets the title when trackTitleView is null.
            trackTitleView = null;
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                // Binding with the same play intent; onServiceConnected refreshes the UI once the
                // bind completes.
                bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle(R.string.Radio192176_activity_title);
        // The radio controls layout is inflated into the music_controls stub. With NO_ID, the
        // inflated root keeps the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId( View.NO_ID );
            View v = stub.inflate();
            if ( v == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each button is looked up once, and a missing button simply gets no listener.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler view, because later handlers call
        // recyclerView.getAdapter directly.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize( true );
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // The field already holds a value when it was set before onCreate; only -1 triggers the
        // lookup.
        if ( fallbackTitleId == -1 )
        {
            fallbackTitleId = StationInfo.getIndex( this );
        }

        // True when a track info lookup was pending at save time. It forces a fresh playlist load
        // below instead of reusing a saved one.
        boolean needTrackInfo = false;
        if ( savedInstanceState != null )
        {
            // Reads back the keys written by onSaveInstanceState; the key strings must match
            // exactly.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            needTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                // The last title is shown at once, before the service connects and sends its own
                // text.
                setTrackTitle( statusText );
            }

            progressActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        pendingPlaylistStart = false;
        // When the manager is already loading, no second request is sent here.
        if ( !Radio192176_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable =
                    Playlist.isExpandable( this, R.array.Radio192176_track_types,
                            R.array.Radio192176_track_files );
            if ( playlistExpandable )
            {
                refreshNeeded = true;
                // Reuse a saved playlist that is less than a day old, unless
                // track info is being restored.
                startPlaylistLoad( showingTrackInfo || needTrackInfo ? 0L
                    : DateUtils.DAY_IN_MILLIS );
            }
            else
            {
                // A playlist that cannot be expanded is built at once from the four resource
                // arrays and shown, with no trip through the manager and no refresh item.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander( this );
                playlistExpander.path =
                        "Radio192176/radio_playlist_687175_236164_192176";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(
                        this, R.array.Radio192176_track_files,
                        R.array.Radio192176_track_titles,
                        R.array.Radio192176_track_descriptions,
                        R.array.Radio192176_track_types );
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.className = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // With no saved state, expandability is worked out from the resources. After a
            // recreation it comes from the bundle instead.
            if ( savedInstanceState == null )
            {
                // Starting from scratch while the playlist manager is busy.
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio192176_track_types,
                        R.array.Radio192176_track_files );
                refreshNeeded = playlistExpandable;
            }

            // startRefreshAnimation only records progressActive until the options menu exists, so
            // the spinner appears once the menu is built.
            if ( Radio192176_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadContentAd( this, (LinearLayout) findViewById(
                R.id.contentAdLayout ) );

        WindowManager windowManager =
            (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = windowManager.getDefaultDisplay();
        if ( display != null )
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme. onToolbarSwatchReady may call this again
        // later with a swatch color.
        applyThemeColors( -1 );
    }

    /**
     * Writes every key that onCreate reads. The scroll position is read from the live scroll view
     * only while the info dialog is showing; otherwise no scroll value is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressActive );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change restart. onPause sets it back to false.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode( this );

        // BIND_AUTO_CREATE creates the service for the binding if needed. The START action and the
        // PLAYER_TYPE extra travel in the bind intent.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent( "com.ralronex.narodnamuzika.audio.action.START", null,
                                        this, AudioService.class );
            intent.putExtra( "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3 );
            bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
        }

        // Start listening to broadcasts from the audio service.
        if ( audioServiceReceiver == null )
        {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters it and nulls the field, so a start never registers twice.
            IntentFilter filter = new IntentFilter( "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.ralronex.narodnamuzika.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                registerReceiver( audioServiceReceiver, filter );
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.ralronex.narodnamuzika.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                registerReceiver( setRingtoneReceiver, filter );
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Brings the title, time and play/pause buttons in line with the service. It does nothing
     * unless the service is bound and playing this playlist. The title is written only when
     * trackTitleView is null, which is the case before the first lookup and after playTrack or
     * onStop cleared it.
     */
    private void updatePlaybackUi()
    {
        if ( audioService != null && isPlayingPlaylist() )
        {
            if ( audioService.hasTrack() )
            {
                if ( trackTitleView == null )
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                int position = audioService.getPosition();
                if ( position != -1 )
                {
                    setCurrentTime( TimeFormatter.format( position ) );
                }
                else
                {
                    setCurrentTime( "0:00" );
                }

                if ( audioService.isPlaying() && currentTimeView != null )
                {
                    // Removing the callback before posting keeps at most one progress loop queued
                    // on this view.
                    currentTimeView.removeCallbacks( progressUpdater );
                    currentTimeView.postDelayed( progressUpdater, 1000 );
                }
            }
            else
            {
                // Stopped state
                setCurrentTime( "0:00" );
            }

            // Uses the service's isPlaying rather than its state, so Preparing counts only when
            // the service reports it as playing.
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist. For example, playing=true
     * while the service holds another playlist still shows play.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        // Play is hidden and pause is shown only while this playlist is playing.
        boolean showPause = playing && isPlayingPlaylist();
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private void setTrackTitle( String trackTitle )
    {
        // statusText is stored even when the view is missing, so the text is still saved and
        // restored.
        statusText = trackTitle;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText( trackTitle );
        }
    }

    private void setCurrentTime( String displayTime )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( displayTime );
        }
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache task, unbinds, unregisters the three receivers, and stops the time updates and the
     * blink.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is already saving avoids queuing a second write of
        // the same file.
        if ( playlistExpandable && !Radio192176_PlaylistManager.isSaving( this ) )
        {
            savePlaylist();
        }

        if ( cacheStateTask != null )
        {
            cacheStateTask.cancel( true );
            cacheStateTask = null;
        }

        if ( serviceBound )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }

        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null )
        {
            unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null )
        {
            unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if ( currentTimeView != null )
        {
            currentTimeView.removeCallbacks( progressUpdater );
        }
        if ( seekBar != null )
        {
            seekBar.removeCallbacks( progressUpdater );
        }
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
        }

        // Dropping the cached views makes the next updatePlaybackUi rewrite the title and look the
        // seek bar up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears progressActive, so a later menu rebuild does not restart the spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll row and the current track in preferences each time the screen leaves
        // the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For an expandable playlist, this refreshes the ad and fetches the playlist again based
        // on the manager's last status. EXPANDED expands again and SAVED reloads a copy up to a
        // day old; other statuses send nothing.
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Radio192176_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                startPlaylistExpand();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                startPlaylistLoad( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The lookup is cancelled so its callbacks no longer reach a destroyed screen.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio192176_activity_title );
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A primary color of -1 leaves the control panel background as it is. The secondary color is
     * always passed on to applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if ( primaryColor != -1 )
        {
            toolbarColor = primaryColor;
            LinearLayout controlPanel =
                (LinearLayout) findViewById( R.id.music_controls );
            if ( controlPanel != null )
            {
                controlPanel.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( secondaryColor );
    }

    /**
     * Picks the text color, then tints the play, pause and stop icons and colors the title and
     * time text with it. The color is the given one, or the toolbar theme's text color when -1 is
     * given and a theme resolves; otherwise the current value stays.
     */
    private void applyThemeColors( int secondaryColor )
    {
        // -1 means the color is taken from the toolbar theme.
        if ( secondaryColor == -1 )
        {
            int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            // A theme id of 0 means the toolbar_theme attribute did not resolve, so the previous
            // text color is kept.
            if ( themeId != 0 )
            {
                // Use a color that contrasts with the toolbar.
                this.textColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeId ) );
            }
        }
        else
        {
            this.textColor = secondaryColor;
        }

        // secondaryTextColor starts as the text color and becomes the theme's accent color
        // whenever a toolbar theme resolves.
        this.secondaryTextColor = this.textColor;
        int themeId = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if ( themeId != 0 )
        {
            this.secondaryTextColor =
                ThemeUtils.getAccentColor( ThemeUtils.getThemedContext( this, themeId ), this.textColor );
        }

        ImageView view = (ImageView) findViewById( R.id.play );
        if ( view != null )
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById( R.id.pause );
        if ( view != null )
        {
            view.setColorFilter( this.textColor, PorterDuff.Mode.SRC_IN );
        }

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null )
        {
            textView.setTextColor( this.textColor );
        }

        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null )
        {
            textView.setTextColor( this.textColor );
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode,
                                         Intent data )
    {
        // Look for a request code that was used for showing a system
        // permissions dialog.
        if ( requestCode == REQUEST_SYSTEM_PERMISSION )
        {
            // The decision to continue comes from checking canWriteSettings again, not from
            // resultCode.
            if ( canWriteSettings() )
            {
                // User accepted system permissions.  Process pending request.
                if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
                {
                    requestSoundPermission( pendingRingtoneType, pendingTrackIndex );
                }
            }
            else
            {
                // User did not accept system permissions.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Removes the share item when sharing is off and the refresh item when no refresh is needed. A
     * refresh asked for before the menu existed (progressActive) starts animating now that the
     * item is known.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        if ( shareActionEnabled )
        {
            // The share item is forced into the toolbar as an action with the share icon.
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null )
            {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null )
                {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressActive )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean consumed = false;
        switch ( item.getItemId() )
        {
        case R.id.share:
        {
            // Prefers the service's now-playing text, adding the item's uri when showsUri is true.
            // It falls back to the playlist's current item, and then to the station name. For
            // example, title "News" with a shown uri gives listening_to("News") followed by a
            // space and the uri.
            String nowPlayingText = "";
            if ( audioService != null && audioService.hasTrack() )
            {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as if it were a title.
                if ( title != null && title.length() > 0 &&
                        !title.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = getString( R.string.listening_to, title );
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if ( audioItem != null && audioItem.showsUri() )
                {
                    if ( nowPlayingText.length() > 0 )
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText( audioItem );
            }

            if ( nowPlayingText.length() == 0 )
            {
                String trackName = StationInfo.getName( this, fallbackTitleId );
                nowPlayingText = getString( R.string.listening_to, trackName );
            }

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
            startActivity( intent );

            consumed = true;
            break;
        }

        case R.id.stop:
        {
            if ( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null,
                                     this, audioService.getClass() );
                startService( intent );
            }

            consumed = true;
            break;
        }

        // Saves the scroll state first, then expands the playlist again with the spinner running.
        case R.id.refresh:
        {
            savePlaylistState();
            startPlaylistExpand();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
        }

        case R.id.shuffle_mode_on:
        {
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
        }
        // The repeat items act only when a playlist exists, and report the item as handled only in
        // that case.
        case R.id.repeat_mode_off:
        {
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                consumed = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                consumed = true;
            }
            break;
        }
        case R.id.goto_current_track:
        {
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            consumed = true;
            break;
        }
        }

        return consumed || super.onOptionsItemSelected( item );
    }

    /**
     * Builds each managed dialog once; later showDialog calls reuse it, and onPrepareDialog
     * refills it on every show. The info view is kept in trackInfoView so that onPrepareDialog and
     * onSaveInstanceState can reach its text fields and scroll view.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        switch ( id )
        {
        case DIALOG_TRACK_INFO:
        {
            trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this )
                .setTitle( R.string.audio_context_menu_track_info )
                .setView( trackInfoView )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which )
                    {
                        // OK and cancel both clear showingTrackInfo, so neither onPrepareDialog
                        // nor the saved state treats the dialog as open any more.
                        showingTrackInfo = false;
                    }
                } )
                .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialogInterface )
                    {
                        showingTrackInfo = false;
                    }
                } )
                .create();
            break;
        }

        case DIALOG_GETTING_TRACK_INFO:
        {
            ProgressDialog progressDialog = new ProgressDialog( this );
            dialog = progressDialog;
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            // Cancelling the progress dialog stops a running lookup and drops the pending item.
            // removeDialog discards the dialog, so the next showDialog builds a fresh one.
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialogInterface )
                {
                    if ( trackInfoTask != null )
                    {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }
            } );
            break;
        }

        default:
        {
            dialog = super.onCreateDialog( id );
            break;
        }
        }

        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the stored track info fields into the view and hides each
     * heading, line and text trio whose value is null or empty. For DIALOG_GETTING_TRACK_INFO,
     * starts the lookup for trackInfoItem, choosing a stream, local asset or remote task.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == DIALOG_TRACK_INFO )
        {
            if ( showingTrackInfo && trackInfoView != null )
            {
                TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( titleText != null )
                {
                    // An empty title falls back to the track_has_no_title text instead of being
                    // hidden like the other fields.
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        titleText.setText( trackInfoTitle );
                    }
                    else
                    {
                        titleText.setText( getString( R.string.track_has_no_title ) );
                    }
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Artist, album, year, trackInfoShoutcast and description each follow the same
                // rule: a non-empty value shows its trio, and anything else hides all three views.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }
                    if ( artistText != null )
                    {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                // Album uses the same visible or hidden trio rule as the artist above.
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }
                    if ( albumText != null )
                    {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                // Year uses the same trio rule.
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }
                    if ( yearText != null )
                    {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                // The trackInfoShoutcast block holds the multi-line stream stats built by
                // setTrackInfoText, and is empty for files.
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if ( shoutcastText != null )
                    {
                        shoutcastText.setVisibility( View.GONE );
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // The scroll position is restored only when there is a description, since
                        // only this branch posts the scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            // Restore the saved scroll position once laid out.
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( descriptionHeading != null )
                    {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if ( descriptionLine != null )
                    {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if ( descriptionText != null )
                    {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DIALOG_GETTING_TRACK_INFO )
        {
            // The pending item is copied into a final local, so the callbacks keep it after the
            // fields are cleared.
            final AudioItem item = trackInfoItem;
            if ( item != null )
            {
                // Streams get live stats through StreamInfoTask, unless this uri failed last time;
                // in that case empty info is shown at once.
                if ( item.kind.isStream() )
                {
                    if ( isNewHtml( item.uri ) )
                    {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult( TrackResult result )
                            {
                                // showTrackInfo clears the pending state and posts the dialog swap
                                // to the main thread.
                                showTrackInfo( item, result );
                            }

                            @Override
                            public void onError( String html, int status )
                            {
                                // Only no-status and HTTP errors mark the uri, so a later request
                                // for the same stream goes straight to empty info. Other errors
                                // leave a retry possible.
                                switch ( status )
                                {
                                case StreamInfoTask.ERROR_NO_STATUS:
                                case StreamInfoTask.ERROR_HTTP:
                                    lastBadHtml = html;
                                    break;

                                default:
                                    break;
                                }

                                // The progress dialog closes and a toast tells of the failure.
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        Toast.makeText( Radio192176.this, R.string.unable_to_get_track_info,
                                            Toast.LENGTH_LONG ).show();
                                    }
                                } );
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[]{ item.uri } );
                    }
                    else
                    {
                        showTrackInfo( item, TrackResult.empty() );
                    }
                }
                else
                {
                    // Local assets and remote files share one listener. It fills artist, album and
                    // year from the TrackInfo, or blanks them when it is null, and then swaps the
                    // progress dialog for the info dialog.
                    trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo( TrackInfo trackInfo )
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Dismiss and remove the progress dialog
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                            // Set new track info
                            trackInfoTitle = item.title;
                            if ( trackInfo != null )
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
                            // Files have no stream stats, so the trackInfoShoutcast trio is
                            // hidden.
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // Show the info
                            showingTrackInfo = true;
                            showDialog( DIALOG_TRACK_INFO );
                        }
                    };
                    if ( item.isLocalAsset() )
                    {
                        AssetInfoTask task = new AssetInfoTask( listener );
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The asset path joins the playlist folder and the item uri. For
                            // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = folder != null && !"".equals( folder )
                                ? folder + "/" + uri
                                : uri;
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then shows the info dialog with only the item's own title and
                            // description.
                            task.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                        }
                        catch ( IOException e )
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if ( handler != null )
                            {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo( item, null );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[]{ item.uri } );
                    }
                }
            }
            else if ( handler != null )
            {
                // With no pending item, the progress dialog is removed through the handler instead
                // of staying on screen with nothing to wait for.
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                } );
            }
        }
    }

    /**
     * Asks the playlist manager to read Radio192176_playlist.json. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad( long maxAgeMillisecs )
    {
        // Reuse the saved playlist unless it is older than the given age.
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.LOAD", null,
                                    this, Radio192176_PlaylistManager.class );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192176_playlist.json" );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs );
        startService( intent );
    }

    /**
     * Clears the pending lookup state at once. Then, on the main thread, it swaps the progress
     * dialog for the info dialog, with text from setTrackInfoText and the scroll reset to the top.
     */
    private void showTrackInfo( final AudioItem item, final TrackResult trackResult )
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                    setTrackInfoText( Radio192176.this, item, trackResult );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACK_INFO );
                    isNewHtml( item.uri );
                }
            } );
        }
    }

    /**
     * Static, and writes straight into the activity's fields. With stream stats, the title gets
     * the current song after a blank line, and trackInfoShoutcast lists status, listeners, peak,
     * max and bitrate, one per line. With null, or the object returned by TrackResult.empty()
     * (compared by reference), only the item title is used. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    static void setTrackInfoText( Radio192176 activity, AudioItem item,
                                  TrackResult trackResult )
    {
        if ( trackResult != null && trackResult != TrackResult.empty() )
        {
            String lineFeed = System.getProperty( "line.separator" );
            if ( trackResult.getSongTitle().length() > 0 )
            {
                // For example, item title "Radio X" and song "Song" give "Radio X", two line
                // separators, then "Song".
                activity.trackInfoTitle = item.title +
                                      lineFeed +
                                      lineFeed +
                                      trackResult.getSongTitle();
            }
            else
            {
                activity.trackInfoTitle = item.title;
            }

            // A status of 0 is reported as offline; any other value is reported as online.
            activity.trackInfoShoutcast =
                ( trackResult.status != 0
                    ? activity.getString( R.string.metadata_status_online )
                    : activity.getString( R.string.metadata_status_offline ) ) +
                        lineFeed +
                activity.getString( R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.uniqueListeners ) + lineFeed +
                activity.getString( R.string.metadata_peak_listeners,
                            trackResult.peakListeners ) + lineFeed +
                activity.getString( R.string.metadata_max_listeners,
                            trackResult.maxListeners ) + lineFeed +
                activity.getString( R.string.metadata_bitrate, trackResult.bitrate );
        }
        else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Puts a playlist shell in the manager's static slot and asks the manager to expand it and
     * save the result to the json file. Unlike the fixed path in onCreate, this expander is not
     * given the resource arrays; they travel as intent extras. The reply comes as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192176_PlaylistManager.class );
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.path =
            "Radio192176/radio_playlist_687175_236164_192176";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.className = getClass().getName();
        // The playlist is placed before the service is started, so it is already there when the
        // manager handles the intent.
        Radio192176_PlaylistManager.setPlaylist( playlistExpander.build() );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio192176_track_files );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio192176_track_titles );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio192176_track_descriptions );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio192176_track_types );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192176_playlist.json" );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true );

        // The spinner starts now, or once the menu exists, and PlaylistManagerReceiver stops it on
        // the expanded or error broadcast.
        startService( intent );
        startRefreshAnimation();
    }

    /**
     * Uses the same static slot, so whatever playlist is current at this moment is what gets
     * written.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.ralronex.narodnamuzika.Radio192176.PlaylistManager.action.SAVE",
                                    null, this, Radio192176_PlaylistManager.class );
        intent.putExtra( "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio192176_playlist.json" );
        Radio192176_PlaylistManager.setPlaylist( playlist );
        startService( intent );
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist. It then scrolls to
     * the row saved by savePlaylistState, or to row 0 if none was saved.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                    R.layout.audio_list_row_radio192176 ) );
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }

            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null )
            {
                int listIndex = preferences.getInt( "listIndex", 0 );
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            // Starts track 0 only when the service is stopped, or paused on a different playlist.
            // && binds tighter than ||, so only the paused test carries the playlist check. For
            // example, a service paused on this same playlist stays paused, but the flag is still
            // cleared.
            if ( pendingPlaylistStart && playlist != null && audioService != null )
            {
                boolean playingPlaylist = playlist.matches( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !playingPlaylist )
                {
                    playTrack( 0 );
                }
                pendingPlaylistStart = false;
            }
        }
    }

    /**
     * The shuffle mode comes from the playlist when there is one, else from the service, else
     * SEQUENTIAL. The playlist's own field may itself be null.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if ( shuffleMode == null )
        {
            if ( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes to this activity's private preferences: the first fully visible row (0 when the
     * layout reports -1), and, when a playlist exists, its playback state name and current index.
     * commit writes synchronously.
     */
    private void savePlaylistState()
    {
        if ( layoutManager != null )
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 )
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
            if ( preferences != null )
            {
                SharedPreferences.Editor editor = preferences.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstVisible );
                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressActive so that onCreateOptionsMenu starts the spinner later. progressActive is
     * cleared once the spinner runs, so it only marks a deferred start.
     */
    private void startRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressActive = false;
        }
        else
        {
            progressActive = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
        {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }

        progressActive = false;
    }

    /**
     * True for any non-null uri other than the last one whose stream lookup failed; null is never
     * new.
     */
    private boolean isNewHtml( String uri )
    {
        return uri != null && !uri.equals( lastBadHtml );
    }

    /**
      * Class for interacting with the main interface of the service.
      */
     private ServiceConnection playerConnection = new ServiceConnection()
     {
         @Override
         public void onServiceConnected( ComponentName className, IBinder binder )
         {
             // The binder exposes the service through serviceReference. audioService can still be
             // null after get(), which is why the later steps test it.
             audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
             serviceBound = true;
             updatePlaybackUi();
             if ( audioService != null && isPlayingPlaylist() &&
                     audioService.getState() == AudioService.PlaybackState.Paused )
             {
                 if ( blinkTimer != null )
                 {
                     blinkTimer.start();
                 }
             }

             // Reconciles the two playlists. When the service already holds a matching non-empty
             // playlist, this screen adopts that instance, so both share one cursor and shuffle
             // field. When the service holds none or an empty one, it is given this playlist. A
             // non-matching service playlist is left alone.
             if (playlist != null && audioService != null) {
                 Playlist servicePlaylist = audioService.getPlaylist();
                 if (servicePlaylist != null && servicePlaylist.size() != 0) {
                     // The service already has a playlist.
                     if (playlist.matches(servicePlaylist)) {
                         playlist = servicePlaylist;
                         audioService.playerType = 3;
                         audioService.setAutoPlay(false);
                         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                         if (adapter != null) {
                             adapter.setPlaylist(servicePlaylist);
                         }
                     }
                 } else {
                     audioService.setPlaylist(playlist);
                     audioService.playerType = 3;
                     audioService.setAutoPlay(false);
                 }

                 // A start asked for before the bind happens now that the service is available.
                 if (pendingPlaylistStart) {
                     playTrack(0);
                     pendingPlaylistStart = false;
                 }
             }
         }

         @Override
         public void onServiceDisconnected( ComponentName className )
         {
             serviceBound = false;
         }
     };

    /**
     * On connect it keeps the cache service and opens Radio192176_cache.dat, so the cache actions
     * can call it directly rather than sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className,
                                        IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile( "Radio192176_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Applies the mode to both the screen's and the service's playlist objects, which may be the
     * same object after onServiceConnected. It stores the mode as PLAYLIST_MODE in the shared
     * AudioActivity preferences file. A toast appears only when a message is given; the menu items
     * pass null.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences mainPreferences = getSharedPreferences(
            "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE );
        if ( mainPreferences != null )
        {
            SharedPreferences.Editor editor = mainPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }


    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode instead of having its
     * playlist edited. The mode is stored as REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences mainPreferences = getSharedPreferences(
            "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE );
        if ( mainPreferences != null )
        {
            SharedPreferences.Editor editor = mainPreferences.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace its text rather than
     * stacking new toasts.
     */
    private void showToast( String toastMessage )
    {
        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            // Toast is null if no call was ever made to show one.
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( toastMessage );
                toast.show();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty uri, and an existing file at the cache
     * path the service maps that uri to.
     */
    static boolean isCachedFile( Radio192176 activity, String fromUri )
    {
        return activity.audioCacheService != null &&
            fromUri != null && fromUri.length() > 0 &&
            new File( activity.audioCacheService.getPath( fromUri ) ).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. If the
     * service holds the screen's old playlist object, only the playback state is copied. If it
     * holds another object matching the new playlist, the current track is carried over; if it
     * does not match, nothing is handed over. With no service playlist, the new one is set
     * directly.
     */
    static void applyPlaylistToPlayer( Radio192176 activity, Playlist newPlaylist )
    {
        if ( activity.audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();
                if ( !servicePlaylist.isSameObject( activity.playlist ) )
                {
                    if ( !servicePlaylist.matches( newPlaylist ) )
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the item the
                    // service reports playing; otherwise the item is searched for, first by
                    // equality and then by uri. For example, index 3 pointing at a different track
                    // leads to a search. -1 from both searches leaves the new playlist's index
                    // unchanged.
                    if ( index == -1 ||
                            !AudioItem.sameTrack( servicePlaylist.getItem( index ),
                                activity.audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // The new playlist takes the service's current playback state, so the list shows
                // the right play or pause status.
                newPlaylist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist( newPlaylist );
            activity.audioService.playerType = 3;
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * matches it. matches receives null when the service holds no playlist.
     */
    private boolean isPlayingPlaylist()
    {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() :
                                       null;
        return audioService != null && playlist != null &&
            playlist.matches( servicePlaylist );
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the check reports true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                   ? Settings.System.canWrite( this )
                   : true;
    }

    /**
     * Records the pending request, then explains it in a dialog. OK opens the system
     * write-settings screen for this app's package with REQUEST_SYSTEM_PERMISSION, and
     * onActivityResult resumes from there. Cancel, back, or any other button clears the pending
     * request.
     */
    private void requestWriteSettingsPermission( int requestCode,
                                                 int soundIndex )
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = soundIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Show permissions screen for this app.
                        Intent permissionsIntent = new Intent(
                            android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        permissionsIntent.setData( Uri.parse(
                            "package:com.ralronex.narodnamuzika" ) );
                        startActivityForResult( permissionsIntent, REQUEST_SYSTEM_PERMISSION );
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The second step. With WRITE_EXTERNAL_STORAGE already granted, it sets the sound at once and
     * clears the pending state. Otherwise it asks for the permission, after a rationale dialog
     * when the system suggests one, using the sound's request code; onRequestPermissionsResult
     * finishes the request.
     */
    private void requestSoundPermission( int requestCode, int soundIndex )
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = soundIndex;
        int selfPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( selfPermission != PackageManager.PERMISSION_GRANTED )
        {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            if ( shouldShowRationale )
            {
                // Explain why the permission is needed before asking for it.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from pendingRingtoneType when OK is
                                // tapped, which is the value recorded at the top of this method.
                                ActivityCompat.requestPermissions( Radio192176.this,
                                    new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType );
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions( this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode );
            }
        }
        else
        {
            // pendingTrackIndex was set to soundIndex at the top of this method, so it names the
            // chosen track.
            switch ( requestCode )
            {
            case REQUEST_SAVE_FILE_ANDROID_M:
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            }

            case REQUEST_SAVE_FILE_ANDROID_M_NOTIFICATION:
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            }

            case REQUEST_SAVE_FILE_ANDROID_M_ALARM:
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                break;
            }

            default:
                break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener
                                           clickListener,
                                       DialogInterface.OnCancelListener
                                           cancelListener
    )
    {
            AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, clickListener )
                .setNegativeButton( android.R.string.cancel, clickListener )
                .setOnCancelListener( cancelListener );
            builder.create().show();
    }

    /**
     * Each sound request code maps to its RingtoneManager type and runs setTrackAsSound only if
     * the first result is granted; an empty result array counts as refused. The pending state is
     * cleared afterwards in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[],
                                            int[] grantResults )
    {
        switch ( requestCode )
        {
        case REQUEST_SAVE_FILE_ANDROID_M:
        {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
            }
            break;
        }

        case REQUEST_SAVE_FILE_ANDROID_M_NOTIFICATION:
        {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
        }

        case REQUEST_SAVE_FILE_ANDROID_M_ALARM:
        {
            // If request is cancelled, the result arrays are empty.
            if ( grantResults.length > 0
                 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
            }
            break;
        }

        default:
        {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults);
            break;
        }
        }  // end switch

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, an item that is
     * not a live stream, and telephony when setting a ringtone; each failure shows a toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     * Notification and alarm sounds do not need telephony.
     */
    private void setTrackAsSound( int position, int soundType )
    {
        // Check if external storage is available at all
        if ( Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex( position )
                    ? playlist.getItem( position )
                    : null;
                if ( item != null )
                {
                    if ( item.kind.isStream() )
                    {
                        String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName( soundType ) );
                        Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        Intent intent = new Intent( this,
                            SetRingtoneService.class );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                            item );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.folder );
                        intent.putExtra( "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                            soundType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                getSoundTypeName( soundType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * The result is always wrapped in listening_to. A missing title falls back to the uri, and
     * then no extras and no second uri are added. With a title, artist, album and year are
     * appended, plus the uri when showsUri is true.
     */
    private String buildNowPlayingText( AudioItem item )
    {
        String title;
        if ( item != null )
        {
            title = item.title;
            if ( title == null || title.length() == 0 )
            {
                if ( item.uri != null && item.uri.length() > 0 )
                {
                    title = item.uri;
                }
                else
                {
                    title = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null &&
                                          artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null &&
                    year.length() > 0;
                // Extras are joined in brackets. For example, title "T" with album "A" and year
                // "B" gives "T (A, B)".
                if ( hasArtist || hasAlbum || hasYear )
                {
                    title += " (";
                    // For example, artist "R" with year "1999" and no album gives "T (R, 1999)".
                    if ( hasArtist )
                    {
                        title += artist;
                        if ( hasAlbum )
                        {
                            title += ", " + album;
                        }
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        title += album;
                        if ( hasYear )
                        {
                            title += ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        title += year;
                    }

                    title += ")";
                }

                if ( item.showsUri() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
        }
        else
        {
            title = "";
        }

        return getString( R.string.listening_to, title );
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * that this screen passes.
     */
    private String getSoundTypeName( int soundType )
    {
        String soundTypeName;
        switch ( soundType )
        {
        case RingtoneManager.TYPE_RINGTONE:
        {
            soundTypeName = getString( R.string.ringtone );
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION:
        {
            soundTypeName = getString( R.string.notification_sound );
            break;
        }

        case RingtoneManager.TYPE_ALARM:
        {
            soundTypeName = getString( R.string.alarm_sound );
            break;
        }

        default:
        {
            throw new IllegalArgumentException( "Invalid type: " + soundType );
        }
        }

        return soundTypeName;
    }

    /**
     * Walks the playlist in the background and brings the cache records in line with the player.
     * It clears the downloaded flag on entries not backed by a file in an enabled cache, and
     * queues downloads for QUEUED entries when auto-download is on. Entries still marked playing
     * or streaming are set to STOPPED unless they are the playing track, which is marked
     * STREAMING, PLAYING or PAUSED. It returns whether anything changed, so onPostExecute can
     * redraw.
     */
    final class CacheStateTask extends AsyncTask
    {
        Radio192176 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            AudioService service = activity.audioService;
            AudioCacheService cache = activity.audioCacheService;
            Playlist playlist = activity.playlist;
            boolean metadataStale;
            if ( playlist != null && cache != null )
            {
                // pruneCache mirrors CacheSettings.isCacheEnabled and downloadQueued mirrors
                // isAutoDownloadEnabled; both are read once per run.
                boolean pruneCache = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if ( service != null )
                {
                    boolean playingPlaylist = playlist.matches( service.getPlaylist() );
                    // When the service holds another playlist, an empty item stands in, so no row
                    // of this playlist counts as the playing track.
                    AudioItem currentItem = playingPlaylist
                                              ? service.getCurrentItem()
                                              : AudioItem.empty();
                    int trackCount = playlist.size();
                    metadataStale = false;
                    // isCancelled is checked on every pass, so a cancel from onStop ends the walk
                    // early.
                    for ( int i = 0; i < trackCount && !isCancelled(); ++i )
                    {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            boolean playingTrack = audioItem.isSameAs( currentItem );
                            if ( cache.hasItem( fromUri ) )
                            {
                                CacheItem cacheItem = cache.getItem( fromUri );
                                // The downloaded flag is cleared on cached entries, except for files
                                // already on disk while the cache is enabled.
                                if ( cacheItem.downloaded &&
                                        !( pruneCache && isCachedFile( activity, fromUri ) ) )
                                {
                                    cache.setDownloaded( fromUri, false );
                                    metadataStale = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ( downloadQueued && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if ( audioItem.isDownloadable() &&
                                         !audioItem.kind.isStream() )
                                    {
                                        cache.requestDownload(
                                            audioItem.uri,
                                            false, false );
                                    }
                                }
                                else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                                              cacheState == CacheItem.CacheState.STREAMING ) &&
                                          ( !playingPlaylist || !playingTrack ) )
                                {
                                    cache.setStatus( fromUri,
                                        CacheItem.CacheState.STOPPED );
                                    metadataStale = true;
                                }
                            }

                            // The playing track's status is set on every run, so a run that finds
                            // this playlist's track playing or paused always reports a change.
                            if ( playingPlaylist && playingTrack )
                            {
                                if ( service.isPlaying() )
                                {
                                    if ( service.isStreaming() )
                                    {
                                        cache.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.STREAMING );
                                        metadataStale = true;
                                    }
                                    else
                                    {
                                        cache.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.PLAYING );
                                        metadataStale = true;
                                    }
                                }
                                else if ( service.isPaused() )
                                {
                                    cache.setStatus(
                                        fromUri,
                                        CacheItem.CacheState.PAUSED );
                                    metadataStale = true;
                                }
                            }
                        }
                    }  // end for
                }
                else
                {
                    // Without a service only the downloaded flags are checked; play states are
                    // left untouched.
                    int trackCount = playlist.size();
                    metadataStale = false;
                    for ( int i = 0; i < trackCount && !isCancelled(); ++i )
                    {
                        AudioItem audioItem = playlist.getItem( i );
                        if ( audioItem != null )
                        {
                            String fromUri = audioItem.uri;
                            if ( cache.hasItem( fromUri ) &&
                                    cache.getItem( fromUri ).downloaded &&
                                    !( pruneCache && isCachedFile( activity, fromUri ) ) )
                            {
                                cache.setDownloaded( fromUri, false );
                                metadataStale = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if ( playlist != null )
                {
                    AudioCacheService cache2 = cache;
                }
                metadataStale = false;
            }

            return new Boolean( metadataStale );
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean) result;
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
     * without a phone radio, such as a Wi-Fi-only tablet.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
