/*
 * Runs one radio playlist screen. It builds or loads a Playlist, lists it in a RecyclerView, and
 * drives playback by sending intents to a bound AudioService. It updates the title, time, seek bar
 * and play/pause buttons from the broadcasts that service sends back. Loading, expanding and
 * saving go through Radio192145_PlaylistManager, whose results return as broadcasts; the screen
 * then adopts the manager's current playlist and shares that same object with the service when the
 * service holds none or a matching one. onStart binds and registers receivers and onStop undoes
 * both, while track info, sound setting and cache actions branch off each row's context menu.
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own transport buttons and to the adapter's row taps and row context-menu
 * requests, so all three routes end in the same playback and menu methods below.
 */
public class Radio192145 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    /**
     * Last swatch color from onToolbarSwatchReady, painted onto the controls container; a swatch
     * of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved in
     * instance state and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    /**
     * Stays -1 until onCreate asks StationInfo for the index; both share actions fall back to that
     * station's name when no track text can be built.
     */
    int defaultStationId = -1;
    /**
     * Filled from the binder's service reference on connect and cleared only in onDestroy. onStop
     * unbinds but leaves it set, so every use checks it for null and, where it matters, re-checks
     * the playlist match instead of relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. While it is null, the download, queue and delete menu actions
     * start AudioCacheService with an intent instead of calling it directly, and cancel and
     * reset-progress do nothing to the cache.
     */
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only while null, and onStop
     * unregisters and nulls them, so none is ever registered twice within one start and stop.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Looked up lazily in onCreate and updateControlButtons; a layout lacking one of these leaves
     * that field null and every use checks for it.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Cached title view. Setting it to null makes the next updatePlaybackUi fetch the now-playing
     * text again, because that method only refreshes the title while this reference is null.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * May stay null when the layout has no seek bar; progressUpdater and the position broadcast
     * then update only the time text. onStop nulls it and the Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu keeps the refresh item; until then
     * startRefreshAnimation records the request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshMenuItem;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track whose details are being fetched for the progress dialog. It is set before
     * showDialog(3), cleared once results, a failure or a cancel arrive, and saved as a parcelable
     * so onCreate can tell a lookup was running.
     */
    AudioItem pendingTrackInfo;
    /**
     * This screen's playlist. After the service connects with a matching playlist this field
     * points at the service's own object, so index and mode changes made here are seen by the
     * service without copying.
     */
    private Playlist playlist;
    /**
     * Sound type code and row waiting on a permission; -1 in both means nothing is pending, and
     * onActivityResult only resumes the request when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRowIndex = -1;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag;
     * onCreate resets it to false on every creation.
     */
    private boolean playFirstOnConnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;

    /**
     * Running info lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Error message stored by the stream lookup's error callback for its HTTP and no-status
     * errors; isNewHtml refuses a url equal to it. volatile makes a write from a callback thread
     * visible to the next check on another thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable finds the track resources need expanding. It selects
     * manager-based loading in onCreate, gates saving in onStop and enables the reload logic in
     * onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * One Toast reused by showToast, so repeated mode taps replace the visible text instead of
     * queuing a new toast for each tap.
     */
    private Toast toast = null;
    /**
     * applyThemeColors, first run from onCreate, replaces these. primaryColor keeps this value
     * only when no text color is passed and the toolbar theme attribute does not resolve, and
     * secondaryColor then copies it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set whenever bindService is
     * called and cleared only in onStop. onStart binds only while both are false, so a pending
     * bind is never started twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheListener playlistLoader;
    /**
     * Cancelled and dropped in onStop so a cache sync never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Capability switches for the row context menu and the share action. With these values the
     * context menu gets only the track info and share entries, since the three sound-setting flags
     * are false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * State of the track info dialog. These fields are filled by the lookup callbacks, read by
     * onPrepareDialog and round-tripped through instance state so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
     * starts it then. Saved in instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is true for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the activity's thread; lookup callbacks use
     * it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Connection to AudioService. On connect it refreshes the controls and then reconciles
     * playlists so that this screen and the service share one Playlist object whenever that cannot
     * disturb another playlist's playback.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName curClass, IBinder service)
        {
            // The binder holds the service through a reference whose get() may return null; later
            // steps check audioService for null before use.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            
            // Runs before the reconciliation below, so it compares the service's playlist with the
            // one this screen held on entry.
            updatePlaybackUi();
            
            // A paused session shows a blinking time, so reconnecting to a paused service restarts
            // the blinker that onStop stopped.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Three cases. The service holds a non-empty playlist matching this one, so this
            // screen adopts the service's object; it holds none or an empty one, so it takes this
            // screen's playlist; or it holds a different non-empty playlist, which is left alone.
            // Example: the service is on track 4 of a matching 12-track list, so the field
            // switches to that object and its current index 4 is what the list now uses.
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();

                if (activePlaylist != null && activePlaylist.size() != 0)
                {
                    if (playlist.matches(activePlaylist))
                    {
                        // share playlist object with AudioService
                        playlist = activePlaylist;
                        // playerType is set to 3 at every point where this screen hands a playlist
                        // to the service or adopts its playlist.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter must receive the service's object too, or its rows would
                        // keep reading the replaced playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else
                {
                    // share playlist object with AudioService
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                
                // Track 0 is only started once a playlist exists and the service is connected;
                // clearing the flag keeps a reconnect from starting it again.
                if (playFirstOnConnect)
                {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName curClass)
        {
            // Only the flag is cleared; audioService keeps its old reference, which is why later
            // code re-checks the playlist match before acting.
            serviceBound = false;
        }
    };
    
    /**
     * Connection to the cache service. On connect it opens this screen's own cache file, and on
     * disconnect it drops the playlist loader together with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192145_cache.dat");
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    
    /**
     * Blinks the time text while paused. Every caller that stops it sets the text VISIBLE again,
     * since a stop can land on the invisible half of a cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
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

                blinkVisible = !blinkVisible;
            }
        }
    });
        
    /**
     * Refreshes the playing position once a second. Each run posts itself again only while the
     * service reports playing, so the loop ends by itself on pause or stop, and updatePlaybackUi
     * restarts it.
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
                    int position = audioService.getPosition();
                    
                    // The service reports -1 when it has no position; the text then reads 0:00
                    // instead of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A negative progress is clamped by the seek bar to its minimum, so the
                        // bar shows empty.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // The post target is the seek bar here and the time view in the branch
                        // below; onStop removes the callback from both, so either loop stops
                        // there.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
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
     * Builds the "listening to" text for sharing. Example: title "Song", artist "Band", year
     * "1975" gives "Song (Band, 1975)", and a remote stream then gets " " plus its uri appended.
     * With no title the uri alone is used, without the parenthetical. With neither, the string is
     * formatted with an empty argument.
     */
    private String buildTrackTitle(AudioItem trackInfo)
    {
        String trackTitle = "";
        
        if (trackInfo != null)
        {
            trackTitle = trackInfo.title;
            
            // With no title the uri alone is used, or an empty string when the uri is null or
            // empty, so the final format call never receives null.
            if (trackTitle == null || trackTitle.length() <= 0)
            {
                trackTitle = trackInfo.uri;
                
                if (trackTitle != null && trackTitle.length() > 0)
                {
                    trackTitle = trackInfo.uri;
                }
                else
                {
                    trackTitle = "";
                }
            }
            else
            {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                
                // The parenthesis holds whichever of artist, album and year are present, comma
                // separated. Example: album "Live" and year "1980" with no artist gives "Song
                // (Live, 1980)"; only a year gives "Song (1980)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    trackTitle += " (";
                    
                    if (haveArtist)
                    {
                        trackTitle += artist;
                        
                        if (haveAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        
                        if (haveYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        trackTitle += album;
                        
                        if (haveYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        trackTitle += year;
                    }
                    
                    trackTitle += ")";
                }

                // For items that show their uri, it goes after the title and parenthesis with one
                // space between, so a titled stream reads title, details, then uri.
                if (trackInfo.showsUri())
                {
                    // it was remotely streaming
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    trackTitle += trackInfo.uri;
                }
            }
        }
        
        // listening_to is a format string and the built text is its only argument, so even an
        // empty text yields the template's own words.
        return getString(R.string.listening_to, trackTitle);
    }
    
    /**
     * Applies the service's broadcasts to this screen, but only while the service's playlist
     * matches this screen's, so playback of some other playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {                
            String action = intent.getAction();
            
            if (isPlayingThisPlaylist())
            {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the extra is missing or not a PlaybackState name, so the
                    // service must always send a valid state with this action.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    
                    switch (state)
                    {
                    // Preparing already shows the pause button and resets time and progress to
                    // zero before any sound plays, and ends any pause blink.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);
                        
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        
                        break;
                    // Playing runs updatePlaybackUi, which also restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updateControlButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        
                        break;
                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused:
                        updateControlButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so a Stopped broadcast after a restart looks
                        // it up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)Radio192145.this.findViewById(R.id.seekbar);
                        }
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updateControlButtons(false);
                        
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the track title if there is one
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    default:
                        break;
                    }
                    
                    // Every state change redraws the rows so their marks follow the service's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates set the bar and text directly from the extra, which reads
                    // as 0 when it is missing.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty or missing text shows no_track. Non-empty text that arrives while the
                    // service is stopped blanks the title instead, unless the title already shows
                    // no_track.
                    String trackTitleText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    
                    if ((trackTitleText == null || trackTitleText.length() == 0))
                    {
                        trackTitleText = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            PlaybackState playbackState = audioService.getState();
                            
                            if (playbackState == PlaybackState.Stopped)
                            {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                {
                                    trackTitleText = "";
                                }
                            }
                        }
                    }
                    
                    setTrackTitle(trackTitleText);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {                
            String action = intent.getAction();
            
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Receives the results of this screen's manager actions: a loaded or expanded playlist
     * replaces this screen's, a failed load falls back to expanding from resources, and expansion
     * outcomes end the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so it compares the service's playlist with
                // the old one. It can only become true when audioService is non-null, which guards
                // the hand-over below.
                boolean sharedPlaylist = false;
                
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    
                    sharedPlaylist = (audioPlaylist == null || audioPlaylist.matches(playlist));
                }
                
                // A freshly loaded playlist always starts with repeat off, while the shuffle mode
                // is carried over from the playlist being replaced, else from the service, else
                // sequential.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio192145_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // Moves the service's current position onto the new playlist before the list
                    // is redrawn, so the right row is marked.
                    transferPlaybackPosition(playlist);
                    
                    refreshList();
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylistFile();
                    
                    if (sharedPlaylist)
                    {
                        // share playlist object with AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the playlist is rebuilt from resources instead.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sharedPlaylist = false;
                
                if (audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    sharedPlaylist = (audioPlaylist == null || audioPlaylist.matches(playlist));
                }
                
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loadedPlaylist = Radio192145_PlaylistManager.getCurrentPlaylist();
                
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    transferPlaybackPosition(playlist);
                    
                    refreshList();
                    
                    if (sharedPlaylist)
                    {
                        // share playlist object with AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                
                stopRefreshAnimation();
            }    
            else if ("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // app asked to save playlist and playlist was saved
            }    
            else if ("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING is acted on, ending the refresh animation; valueOf throws
                // on a name that is not a PlaylistStatus.
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                    {
                        stopRefreshAnimation();
                        break;
                    }
                        
                    default:
                        break;
                    }
                }
            }    
        }
    }
    
    // hands the service's playing position over to the newly loaded playlist
    private void transferPlaybackPosition(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing changes, not even the service's playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            
            if (audioPlaylist != null)
            {
                Playlist.prepare();
                
                // When the service already holds this screen's object, the index is left as it is
                // and only the playback state is copied.
                if (!audioPlaylist.isSameObject(playlist))
                {
                    // A service playing some other playlist is left untouched, including the
                    // playlist it holds.
                    if (!audioPlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by uri. Example: the service index is 3 but row 3
                    // no longer equals the current item, and the new playlist holds that item at
                    // row 6, so row 6 becomes current.
                    int position = audioPlaylist.getCurrentIndex();
                    
                    if (position == -1
                            || !AudioItem.sameTrack(audioPlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem info = audioService.getCurrentItem();
                        
                        if (info != null)
                        {
                            position = newPlaylist.indexOf(info);
                            
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(info.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    
                    // -1 or any out-of-range result leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(position))
                    {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                
                // Copied so the new playlist reports the same playback state the service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            
            // Also reached when the service held no playlist at all, which hands the new playlist
            // over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    

    /**
     * Builds the controls and the list, restores saved dialog and title state, then gets the
     * playlist one of three ways: loading through the manager, building it directly from
     * resources, or waiting for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio192145_activity_title);
        
        // dynamically replace empty controls view with one appropriate for track browser
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The layout carries a ViewStub where the radio controls are swapped in.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the root id that radio_controls defines rather than replacing it.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                // make the container invisible if everything failed
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each button is looked up only if not already known; a layout without one of them leaves
        // that field null and its listener unset.
        if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null)
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip a full
        // relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Looked up once per instance.
        if (defaultStationId == -1)
        {
            defaultStationId = StationInfo.getIndex(this);
        }

        // A saved pending lookup marks that the info dialog was in use, which picks a zero maximum
        // age below.
        boolean savedScreenOn = false;
        
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html",
            // or the value silently reads as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null) savedScreenOn = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                // The title is restored straight away so the controls are not blank until the
                // service connects.
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        playFirstOnConnect = false;

        // Building is only started when the manager isn't already loading or expanding for this
        // screen.
        if (!Radio192145_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192145_track_types, R.array.Radio192145_track_files);

            if (playlistExpandable)
            {
                // try to read playlist from file first
                needRefreshAction = true;
                // The maximum age is 0 when the info dialog was showing or a lookup was pending,
                // and otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; the answer returns
                // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist((showingTrackInfo || savedScreenOn) ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // A playlist needing no expansion is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192145/radio_playlist_687175_236164_192145";
                expander = expander.withResources(this, R.array.Radio192145_track_files,
                               R.array.Radio192145_track_titles,
                               R.array.Radio192145_track_descriptions,
                               R.array.Radio192145_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy, so the playlist arrives later by broadcast.
            if (savedInstanceState == null)
            {
                // we just got started in order to load existing playlist so if there were
                // any expansion resources, we need to turn on refresh action immediately,
                // in case we're still waiting for intents from playlist service
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192145_track_types, R.array.Radio192145_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the refresh animation, deferred until the menu exists.
            if (Radio192145_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Colors are applied once here; onToolbarSwatchReady applies them again when a swatch is
        // ready.
        applyThemeColors(-1);
    }
    
    /**
     * Routes the transport buttons and the shuffle and repeat indicators. Play, pause and stop go
     * to the service as intents; previous and next either go to the service or, when another
     * playlist is playing, only move this list's current row.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this playlist to the service, taking playback over from
                    // any other playlist. TRACK_INDEX is this playlist's current row, or 0 without
                    // a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service isn't playing this playlist, previous only moves the current
                // row here and redraws; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else
                {                    
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }
                else
                {                    
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode, or none,
                // becomes SEQUENTIAL.
                if (currentPlaylistMode() == ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
                // counts as OFF, so the first tap turns on ONE_TRACK.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                    
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                    
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                    
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Example: long-pressing row
     * 7 adds track info as group 6 and share as group 4, both with item id 7. An invalid position
     * adds nothing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);

            if (track != null)
            {
                menu.setHeaderTitle(track.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone entry also needs the device to report a phone radio.
            if (canSetRingtone)
            {
                if (hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (canSetNotificationSound)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Decodes the action from the item's group id and the row from its item id, as set in
     * onCreateTrackContextMenu. Handled groups return true even when their checks skip the action;
     * unknown groups and a row of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int rowIndex = menuItem.getItemId();
        
        if (rowIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
            // Setting a sound needs two permissions in turn: write settings first through the
            // system screen, then storage, and setTrackAsType runs only after both.
            case 1: // ringtone
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStorageForType(1, rowIndex);
                    }
                    else
                    {
                        requestSettingsPermission(1, rowIndex);
                    }
                }
                
                break;
                
            case 2: // notification_sound
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageForType(2, rowIndex);
                    }
                    else
                    {
                        requestSettingsPermission(2, rowIndex);
                    }
                }
                
                break;
                
            case 3: // alarm_sound
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStorageForType(3, rowIndex);
                    }
                    else
                    {
                        requestSettingsPermission(3, rowIndex);
                    }
                }
                
                break;
                
            case 4: // share
                if (canShare)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(rowIndex);

                        if (track != null)
                        {
                            // An empty result falls back to naming the station.
                            String shareMessage = buildTrackTitle(track);

                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to,
                                                         StationInfo.getName(this, defaultStationId));
                            }
                            
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                
                break;
                
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(rowIndex);
                    
                    if (track != null)
                    {
                        track.kind.isStream();
                        
                        // The track is stored before showDialog(3) because onPrepareDialog reads
                        // it to start the lookup.
                        pendingTrackInfo = track;
                        showDialog(3);
                    }
                }
                
                break;
            }
            
            // Only downloadable, non-stream tracks are downloaded. A bound cache service is called
            // directly with true as its last argument; otherwise the request goes by intent with
            // AUTOPLAY set to true.
            case 11: // download
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(rowIndex);
                    
                    if (trackInfo != null)
                    {
                        boolean canCache = trackInfo.isDownloadable();
                        
                        if (canCache)
                        {
                            if (!trackInfo.kind.isStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(trackInfo.uri, false, true);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackInfo.uri);
                                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
            
            // Same as download, but the direct call passes false last and the intent sets AUTOPLAY
            // to false.
            case 12: // queue
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(rowIndex);
                    
                    if (trackInfo != null)
                    {
                        boolean canCache = trackInfo.isDownloadable();
                        
                        if (canCache)
                        {
                            if (!trackInfo.kind.isStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.requestDownload(trackInfo.uri, false, false);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackInfo.uri);
                                    serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                
            // Only possible while the cache service is bound; there is no intent fallback.
            case 13: // cancel download
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem track = playlist.getItem(rowIndex);

                        if (track != null)
                        {
                            String sourceUri = track.uri;

                            cacheService.cancelDownload(sourceUri);
                        }
                    }
                }
                
                break;
            
            case 14: // play
            {
                playTrackAt(rowIndex);
                
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrackAt(rowIndex);
                
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause, stop and reset act only on the row that is current in a playlist the service
            // is playing, so they cannot touch another playlist's playback.
            case 16: // pause
                if (audioService != null && playlist != null)
                {
                    boolean isSharedPlayingSong = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(rowIndex);
                    
                    if (isSharedPlayingSong)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }                    
                }
                
                break;
            
            case 17: // stop
                if (audioService != null && playlist != null)
                {
                    boolean isSharedPlayingSong = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(rowIndex);
                    
                    if (isSharedPlayingSong)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                
                break;
            
            // Resets the service's playback when the row is the playing one; with a bound cache
            // service it also sets the row's stored progress to 0, and the list is redrawn
            // whenever either happened.
            case 18: // reset progress
                if (audioService != null && playlist != null)
                {
                    boolean isSharedPlayingSong = playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(rowIndex);
                    boolean refresh = false;
                    
                    if (isSharedPlayingSong)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        }
                        
                        refresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        refresh = true;
                    }
                    
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
                
            // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
            case 19: // delete cached file
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(rowIndex);
                    
                    if (trackInfo != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(trackInfo.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackInfo.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                
                break;
                
            default:
                return super.onContextItemSelected(menuItem);
            }
            
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Maps a RingtoneManager type to its display label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeLabel(int soundType)
    {
        String typeLabel = "";
        
        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        
        return typeLabel;
    }
    
    /**
     * Final step of setting a sound. It checks for mounted storage, a valid row, a non-stream
     * track and, for ringtones, a phone radio, then hands the item, the playlist folder and the
     * type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setTrackAsType(int rowIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = (playlist.isValidIndex(rowIndex))
                    ? playlist.getItem(rowIndex) : null;
                
                if (audioItem != null)
                {
                    // A live stream cannot be used, so the toast names the sound type that was
                    // asked for.
                    if (audioItem.kind.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the time view up lazily and does nothing if the layout has none.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Selects a row and asks the service to play it. The current index is set first, so the
     * playlist handed over already points at that row.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The track is read through the adapter; with no adapter yet, or no service, only the
        // current index changes.
        AudioItem track = (adapter != null) ? adapter.getItem(position) : null;

        if (track != null && audioService != null)
        {
            // share playlist object with AudioService
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackUi fetch the new
            // now-playing text.
            trackTitleView = null;
            
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls once connected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * statusText is stored first, so instance state keeps the title even when no title view is
     * found.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Codes 1, 2 and 3 (ringtone, notification, alarm) double as the permission request code, and
     * onRequestPermissionsResult matches them. The pending row is kept in pendingRowIndex until
     * the result arrives.
     */
    private void requestStorageForType(int soundType, int rowIndex)
    {
        pendingRequestCode = soundType;
        pendingRowIndex = rowIndex;
        
        // Without the permission, a rationale dialog comes first when the platform suggests one;
        // otherwise the system request starts straight away.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    // OK asks the system using the stored code, so
                                    // onRequestPermissionsResult finds the same sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio192145.this,
                                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                       break;
                                    
                                    // Cancel or any other button drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRowIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestCode = -1;
                                pendingRowIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        soundType);
            }
        }
        else
        {
            // Already granted, so the sound is set now. pendingRowIndex was just set to rowIndex,
            // and this switch translates the codes into RingtoneManager types.
            switch (soundType)
            {
                case 1:
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                
                case 2:
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                
                case 3:
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_ALARM);
                    break;
                
                default:
                    break;
            }
            
            pendingRequestCode = -1;
            pendingRowIndex = -1;
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * For expandable playlists, resumes where the manager left off: an EXPANDED status expands
     * again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Radio192145_PlaylistManager.readStatus(this);
            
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
    
    /**
     * Binds the service unless a bind is done or pending, and registers the three receivers; each
     * filter lists exactly the actions its receiver handles.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        sourceType = PodcastPreferences.getDefaultPlayMode(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null,
                    Radio192145.this, AudioService.class);
            bindIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            
            bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (stateReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null)
            {
                registerReceiver(stateReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a restart audioService still holds the reference from the earlier binding, since
        // onStop does not clear it, so the controls can refresh before the new connection arrives.
        updatePlaybackUi();
    }
    
    /**
     * Saves the playlist when expandable and the manager is idle, cancels the cache sync, unbinds,
     * unregisters all three receivers and halts the time updates, undoing what onStart set up.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            if (!Radio192145_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }
        
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            // Clearing serviceBinding lets the next onStart bind again.
            serviceBinding = false;
        }
        
        if (stateReceiver != null)
        {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null)
        {
            blinker.stop();
        }

        // View references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the controls' background; text and icon colors are applied either way,
     * with textRgb passed through to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;

            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);

            if (controlsContainer != null)
            {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textRgb);
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the first fully visible row and the playback position each time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        saveListPosition();
        retainingInstance = false;
    }
    
    /**
     * Asks the manager to read this screen's saved playlist file, passing the maximum age in
     * milliseconds; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.action.LOAD", null,
                        this, Radio192145_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192145_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    /**
     * Rebuilds the playlist from resources through the manager. An expander with path, modes and
     * class name but no withResources call becomes the manager's current playlist, and the four
     * resource array ids travel in the intent. The refresh animation runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192145_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192145/radio_playlist_687175_236164_192145";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192145_PlaylistManager.setCurrentPlaylist(
                expander.build());
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192145_track_files);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192145_track_titles);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192145_track_descriptions);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192145_track_types);
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192145_playlist.json");
        // The manager is told to save the result, so the EXPANDED handler doesn't save again.
        expandIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }
    
    /**
     * This screen's playlist is set as the manager's current playlist before the SAVE intent is
     * sent, and the file name is the same one used for loading.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192145.PlaylistManager.action.SAVE", null, this,
                Radio192145_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192145_playlist.json");
        Radio192145_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Creates the adapter the first time, with this activity as both row listeners, and afterwards
     * only swaps in the current playlist. It then scrolls to the row saved by saveListPosition,
     * defaulting to 0.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio192145));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            
            // Track 0 is started only if the service is stopped, or paused on a playlist other
            // than this one; a paused session of this playlist is left paused.
            if (playFirstOnConnect && playlist != null && audioService != null)
            {
                boolean initialServiceTrack = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped()
                        || (audioService.isPaused() && !initialServiceTrack))
                {
                    playTrackAt(0);
                }
                
                playFirstOnConnect = false;
            }
        }
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index, in this activity's private preferences; commit writes synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Picks the shuffle mode from this playlist, then from the service, then SEQUENTIAL.
     */
    private ShuffleMode currentPlaylistMode()
    {
        ShuffleMode orderMode = null;

        if (orderMode == null)
        {
            if (playlist != null)
            {
                orderMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                orderMode = audioService.getShuffleMode();
            }
            else
            {
                orderMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return orderMode;
    }
    
    /**
     * Uses Playlist.matches rather than object identity, so a separate but matching copy counts as
     * this playlist; this gates the playback receiver and most button actions.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check if we have write settings permission
            canWrite = Settings.System.canWrite(this);
        }
        
        return canWrite;
    }
    
    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony service also
     * counts as having a phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telephony != null)
        {
            hasPhoneService = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        
        return hasPhoneService;
    }
    
    /**
     * Expands the refresh item's action view as a progress indicator or, before the menu exists,
     * records the request in startProgressWhenReady.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the indicator and clears any deferred request, so a later menu creation does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Refreshes title, time and buttons only while the service plays this playlist. The title is
     * set only when the cached view is null, and the time reads 0:00 when there is no track or no
     * position.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();

                if (position != -1)
                {
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing before posting keeps a single loop; otherwise two calls would
                        // leave two runnables each reposting itself, and the time would update
                        // twice a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            
            updateControlButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Shows a stream lookup's result in the info dialog. The work is posted to the handler, so it
     * runs on the activity's thread whatever thread the callback used; the task and pending track
     * are cleared at once so later cancels and saves ignore them.
     */
    private void showTrackInfo(final AudioItem ownerTrackInfo, final TrackResult result)
    {
        trackInfoTask = null;
        pendingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    
                    if (result != null && result != TrackResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // The song title goes below the station title after a blank line. Example:
                        // "Station" and "Tune" give "Station", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = ownerTrackInfo.title + lineSeparator + lineSeparator
                                + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = ownerTrackInfo.title;
                        }

                        // Builds stream status lines. A non-zero status means online.
                        trackInfoShoutcast = ((result.status != 0) ? getString(R.string.metadata_status_online)
                                         : getString(R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = ownerTrackInfo.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ownerTrackInfo.description;
                    trackInfoScrollY = 0;
                    // Marks the dialog as open so instance state keeps it; its OK and cancel
                    // handlers clear the flag again.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(ownerTrackInfo.uri);
                }
            });
        }
    }
    
    /**
     * Allows a lookup for any non-null url that differs from lastBadHtml; a null url is never
     * looked up.
     */
    private boolean isNewHtml(String url)
    {
        boolean okToRead = false;

        if (url != null && !url.equals(lastBadHtml))
        {
            okToRead = true;
        }
        
        return okToRead;
    }
    
    /**
     * Explains the need for the write-settings permission, then on OK opens the system's
     * write-settings screen for this package. The result comes back in onActivityResult under
     * request code 50, which continues with the storage step.
     */
    private void requestSettingsPermission(int soundType, int rowIndex)
    {
        pendingRequestCode = soundType;
        pendingRowIndex = rowIndex;
        String message = getString(R.string.write_settings_permission_request);
        
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRowIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRowIndex = -1;
                    }
                }
        );
    }
    
    /**
     * Both buttons share one listener that tells them apart by the button constant; dismissing
     * with back calls the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }
    
    /**
     * Shows pause only when playing is true and the service plays this playlist, and play
     * otherwise. Example: the service playing another screen's playlist leaves play visible here.
     * The stop button is never changed.
     */
    private void updateControlButtons(boolean playing)
    {
        boolean showPlay = (!(playing && isPlayingThisPlaylist()));
        
        if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (showPlay)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        
        if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (showPlay)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    // -1 takes the text color from the toolbar theme
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (styleResId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Secondary starts equal to primary and becomes the theme's accent color when the theme
        // attribute resolves.
        secondaryColor = primaryColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (styleResId != 0)
        {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            // SRC_IN keeps each icon's shape and replaces its color with the primary color.
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * and stores its name under PLAYLIST_MODE. A null or empty message skips the toast, as the
     * options menu uses it.
     */
    private void setPlaylistMode(ShuffleMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
        }
        
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist() : null;
        
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    /**
     * Repeat goes through the service's setter rather than a playlist field, then onto this
     * playlist, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Creates the toast once with empty text and then only swaps its text before showing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * Code 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step runs for the same type and row; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRowIndex != -1)
                {
                    requestStorageForType(pendingRequestCode, pendingRowIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRowIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the sound types from requestStorageForType; a grant sets the pending row as
     * that sound and a denial does nothing. The pending request is cleared after any code, handled
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        boolean handled = false;

        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_RINGTONE);
                }

                handled = true;
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                handled = true;
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsType(pendingRowIndex, RingtoneManager.TYPE_ALARM);
                }

                handled = true;
                break;
            }
        }

        if (!handled)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRowIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Notes that the instance is being kept across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The pending track is stored only when present, so a
     * null read in onCreate means no lookup was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the open dialog; otherwise no value is written and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Keeps the share item as an always-shown action with its icon, and keeps the refresh item
     * only when needRefreshAction holds, starting a deferred refresh animation now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean consumed = false;

        switch (item.getItemId())
        {
            // Saving the list position first lets refreshList scroll back to it when the expanded
            // playlist arrives.
            case R.id.refresh:
                consumed = true;
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                consumed = true;

                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }

                break;
            }

            // Share prefers the service's current track, whatever playlist it belongs to, then
            // this playlist's current item, then the station name. Example: now-playing text
            // "Tune" on an item that shows its uri gives the listening_to text for "Tune", a
            // space, then the uri.
            case R.id.share:
                consumed = true;

                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackInfo = audioService.getCurrentItem();

                    if (trackInfo != null && trackInfo.showsUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }

                        shareText += trackInfo.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem trackInfo = playlist.getCurrentItem();
                    shareText = buildTrackTitle(trackInfo);
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            StationInfo.getName(this, defaultStationId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            // Only shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                consumed= true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
        }

        if (!consumed)
        {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192145_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    
    /**
     * Returns "radio_event": "Radio" lowercased plus the suffix.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Creates the two managed dialogs: 2 shows track details in a freshly inflated trackInfoView,
     * and 3 is the indeterminate progress dialog shown during a lookup. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        switch (id)
        {
            case 2: // show metadata
                LayoutInflater inflater = LayoutInflater.from(Radio192145.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing with OK or cancel clears showingTrackInfo, so the dialog is
                            // no longer treated as open when state is saved.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
                
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio192145.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                // recreates it and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Runs before each showing. For 2 it fills the detail sections from the trackInfo fields; for
     * 3 it starts the lookup for pendingTrackInfo, whose callbacks later close 3 and open 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        TextView textView;
        
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // metadata
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, rule and text are shown together only when its text is
                // non-empty, and hidden together otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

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

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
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

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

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

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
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

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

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

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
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

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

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

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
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

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // podcast description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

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

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // the saved offset.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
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

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem ownerTrackInfo = pendingTrackInfo;

            if (ownerTrackInfo != null)
            {
                if (ownerTrackInfo.kind.isStream())
                {
                    String trackUrl = ownerTrackInfo.uri;

                    // A url equal to lastBadHtml skips the network and shows the dialog with an
                    // empty result.
                    if (isNewHtml(trackUrl))
                    {
                        pendingTrackInfo = ownerTrackInfo;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackResult result)
                            {
                                showTrackInfo(ownerTrackInfo, result);
                            }

                            @Override
                            public void onError(String errorMessage, int errorType)
                            {
                                // Error types -1 and -3 keep the error message in lastBadHtml.
                                // Any failure closes dialog 3 with a toast.
                                switch (errorType)
                                {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = errorMessage;
                                        break;
                                    default:
                                        break;
                                }

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio192145.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Stored so the cancel listener and onDestroy can stop it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        //noinspection unchecked
                        streamInfoTask.execute(new String[]{ trackUrl });
                    }
                    else
                    {
                        showTrackInfo(ownerTrackInfo, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfo = ownerTrackInfo;
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            trackInfoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(3);
                            // For files, artist, album and year come from the lookup, or are blank
                            // when it returns null.
                            trackInfoTitle = ownerTrackInfo.title;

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
                            trackInfoDescription = ownerTrackInfo.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets may sit in the playlist's folder. Example: folder "music" and uri
                    // "a.mp3" open "music/a.mp3"; an empty or null folder opens the uri as given.
                    if (ownerTrackInfo.isLocalAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String assetFile = ownerTrackInfo.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);

                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetFile = audioFolder + "/" + assetFile;
                            }

                            //noinspection unchecked
                            assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFile) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still opens the info dialog, with the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = ownerTrackInfo.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ownerTrackInfo.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else // not an asset
                    {
                        // Files that are not assets are read from their uri by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        //noinspection unchecked
                        remoteInfoTask.execute(new String[]{ ownerTrackInfo.uri });
                    }
                }
            }
            else
            {
                // With no pending track, the progress dialog is replaced by the info dialog under
                // the podcast_no_track title, with every other section empty.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            String trackTitle = getString(R.string.podcast_no_track);
                            trackInfoTitle = trackTitle;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Cancels any running lookup and drops the pending track and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfo = null;
        audioService = null;
    }
        
    // Async task to sync the cache state with the playlist
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Screen whose playlist and services the task reads; every access goes through this
         * reference.
         */
        Radio192145 owner;
        
        /**
         * Walks the playlist against the cache entries on a background thread and returns whether
         * any entry changed, so onPostExecute can redraw. isCancelled is checked before each
         * track, so the cancel in onStop stops it between tracks.
         */
        @Override
        protected final Object doInBackground(Object[] arg)
        {
            boolean changed = false;
            
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Missing-file checks run only when caching is enabled; QUEUED entries are
                // requested again only when auto-download is on.
                boolean clearGhosts = CacheSettings.isCacheEnabled();
                boolean restartQueued = CacheSettings.isAutoDownloadEnabled();
                
                if (owner.audioService != null)
                {
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, playingThis is false and no row is
                    // treated as the current one.
                    AudioItem servicePlaylistCurrentTrack = playingThis
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        
                        if (track != null)
                        {
                            String sourceUri = track.uri;
                            boolean isServicePlaylistCurrentTrack =
                                    track.isSameAs(servicePlaylistCurrentTrack);
                            
                            if (owner.cacheService.hasItem(sourceUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);
                                
                                // An entry marked downloaded whose file isn't found is marked not
                                // downloaded.
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    
                                    if (clearGhosts && owner.cacheService != null
                                            && sourceUri != null && sourceUri.length() > 0)
                                    {
                                        String path = owner.cacheService.getPath(sourceUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                }
                                
                                CacheState cacheState = cacheItem.state;
                                
                                // Queued, downloadable, non-stream tracks are requested again with
                                // the same arguments the queue action uses.
                                if (restartQueued && cacheState == CacheState.QUEUED)
                                {
                                    if (track.isDownloadable())
                                    {
                                        if (!track.kind.isStream())
                                        {
                                            owner.cacheService.requestDownload(track.uri, false, false);
                                        }
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING
                                    || cacheState == CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!(playingThis && isServicePlaylistCurrentTrack))
                                    {
                                        // it was playing but we're not playing anything anymore
                                        owner.cacheService.setStatus(sourceUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing while stopped.
                            // Example: a current row playing from the network becomes STREAMING.
                            if (playingThis && isServicePlaylistCurrentTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(sourceUri, CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(sourceUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(sourceUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flags are checked; playing marks are
                    // left unchanged.
                    int count = owner.playlist.size();
                    
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = owner.playlist.getItem(i);
                        
                        if (track != null)
                        {
                            String sourceUri = track.uri;
                            
                            if (owner.cacheService.hasItem(sourceUri))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(sourceUri);
                                
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = false;
                                    
                                    if (clearGhosts && owner.cacheService != null
                                            && sourceUri != null && sourceUri.length() > 0)
                                    {
                                        String path = owner.cacheService.getPath(sourceUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    
                                    if (!fileExists)
                                    {
                                        owner.cacheService.setDownloaded(sourceUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(changed);
        }
        
        /**
         * Redraws the list only when something changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            
            if (!isCancelled() && changed)
            {
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
        @Override
        protected final void onCancelled()
        {
        }
    }
}
