/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService for playback,
 * mirroring the player's state back into a small control bar through broadcasts. onStart binds the
 * player and registers three receivers, and onStop saves, unbinds and unregisters them again. When
 * the service connects, it either receives this activity's playlist or, if it already holds a
 * matching one, lends its instance to the activity and adapter. Expandable playlists are loaded,
 * expanded and saved by Radio192193_PlaylistManager through intents plus a static hand-off, and
 * PlaylistManagerReceiver swaps in each result. Track details take two steps: dialog 3 starts a
 * background lookup whose result fills the trackInfo fields and then opens dialog 2.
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
 * The activity is its own click listener for the control buttons and its own track-tap and
 * context-menu listener for the PlaylistAdapter. So taps on rows and long-press menus arrive at
 * onTrackSelected, onCreateTrackContextMenu and onContextItemSelected. All playback requests leave
 * as intents started against the bound AudioService's class.
 */
public class Radio192193
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * onCreateDialog inflates this view for dialog 2. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset. It stays null until dialog 2 has been created
     * once.
     */
    private View trackInfoView;
    /**
     * These track-info strings are written by the lookup callbacks and by showTrackInfo, and
     * onPrepareDialog renders them. A null or empty value hides that row's heading, divider line
     * and text. They are saved in onSaveInstanceState and restored in onCreate, so a recreated
     * dialog shows the same details.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * This is the item whose details are being fetched. It is set before showDialog(3) and cleared
     * when the lookup finishes, fails or is cancelled. It is saved as a parcelable, and a restored
     * value makes onCreate treat the track info as needing an update, which forces a fresh
     * playlist load.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * This is the lookup started for dialog 3. onDestroy cancels it, and so does cancelling the
     * wait dialog. Each completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * onError assigns this in the stream task's callback before it posts to the main-thread
     * handler. The field is volatile so that main-thread reads in isHtmlChanged see the write. It
     * is also persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static boolean startupFlag = true;
    /**
     * This checker is static, so every instance of the activity shares it. Only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both receivers are created and registered in onStart and unregistered and set to null in
     * onStop. A null value therefore means the receiver is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * This is set only when onCreateOptionsMenu keeps the refresh action. While it is null,
     * showRefreshSpinner can only record the request in progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    private int toolbarColor;
    
    /**
     * This is true while the track-details dialog is meant to be visible. The dialog's OK button
     * or a cancel clears it. A restored true value makes onCreate load the saved playlist with a
     * zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * These two fields carry the sound type (1, 2 or 3, the context-menu group) and the track
     * position across the settings and permission prompts. A value of -1 means nothing is pending,
     * and onActivityResult checks both fields before it resumes.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * A single Toast is created lazily and reused, so a quick series of shuffle or repeat messages
     * replaces the visible text instead of queueing one toast per message.
     */
    private Toast toast = null;
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * playerBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
     * is called, so a second onStart before the connection arrives does not bind twice. onStop
     * resets both flags.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the sound and share entries in the context menu and the matching branches
     * of onContextItemSelected. The three sound flags start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    
    /**
     * This is the scroll offset of the details view. onSaveInstanceState captures it from the live
     * view, and onPrepareDialog restores it. A new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    
    private boolean blinkOn = false;
    /**
     * The handler is created with the activity on the main thread. The lookup callbacks post to it
     * so that dialogs and fields change only on that thread.
     */
    private final Handler handler = new Handler();


    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * This connection links binding to UI state. On connect it takes the service instance out of
     * the binder, refreshes the control bar and reconciles the service's playlist with this
     * activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // This cast expects the service to answer binding with a ServiceBinder. The steps that
            // follow test audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

            playerBound = true;

            // The control bar is refreshed before the blinker starts, so the time text already
            // shows the current position when it begins to flash.
            updatePlayerUi();

            // onStop stops the blinker. A paused session of this playlist gets its flashing time
            // back here when the activity returns.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (progressBlinker != null)
                        progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service has no tracks yet, it receives this playlist with autoplay off,
                // so binding alone never starts sound.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // - update our playlist instance

                    playlist = servicePlaylist;
                    
                    audioService.playerType = 3;
                    
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null)
                    {
                        // - update the adapter
                        
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A refresh that was waiting for the player starts track 0 once both the playlist
                // and the service exist, and it runs only once because the flag is then cleared.
                if (refreshPending)
                {
                    playTrack(0);
                    
                    refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared here, so the next onStart binds again.
        @Override public final void onServiceDisconnected(ComponentName arg0)
        {
            playerBound = false;
        }
    };


    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * This connection to the cache service records the instance, and when the link drops it clears
     * the progress tracker.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();

            cacheBound = true;

            // - open the file that will be used to store our cache

            cacheService.openFile("Radio192193_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            
            progressTracker = null;
        }
    };


    private CacheSyncTask cacheTask;

    /**
     * This background task reconciles the cache records with the files on disk and with the
     * player's current track, then redraws the list if anything changed. The activity field must
     * be assigned before execute, because doInBackground dereferences it at once. It holds no
     * state of its own besides that reference.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Radio192193 activity;

        @Override protected final void onCancelled() { };

        /**
         * The result is a Boolean that tells onPostExecute whether any cache record was modified.
         * With no playlist or no cache service, it returns false without touching anything.
         */
        @Override protected final Object doInBackground(Object[] nothingHere)
        {
            boolean changesMade = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the player holds another playlist, no track of this one may be marked
                    // as playing, streaming or paused.
                    boolean playerHasOurPlaylist =
                        activity.playlist.matches(activity.audioService.getPlaylist());

                    // With a foreign playlist, AudioItem.empty() is compared instead of the
                    // player's item. The later status updates also require playerHasOurPlaylist.
                    AudioItem trackToCheck = (playerHasOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int trackCount = activity.playlist.size();
                    // The loop tests isCancelled on every pass, so the cancel(true) in onStop ends
                    // a long scan between tracks.
                    for (int index = 0; (index < trackCount) && (! isCancelled()); ++index) 
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            String url = track.uri;
                            boolean isSameTrack = track.isSameAs(trackToCheck);

                            // - check download status of every track in playlist
                            
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem item = activity.cacheService.getItem(url); 
                                
                                // - a downloaded item only counts if its file still exists

                                boolean itemExists = false;
                                // A file is looked for only when caching is enabled. With caching
                                // off, itemExists stays false, so every record marked downloaded
                                // is reset. For example, one downloaded track with the cache
                                // disabled gives setDownloaded(url, false) and changesMade true.
                                if (useCache && (activity.cacheService != null))
                                {
                                    if (url != null && url.length() > 0)
                                    {
                                        File f = new File(activity.cacheService.getPath(url));
                                        itemExists = f.exists();
                                    }
                                }
                                
                                if (item.downloaded && (! itemExists))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    
                                    changesMade = true;
                                }

                                // - update status for the current play state
                                
                                CacheItem.CacheState status = item.state;

                                // Queued tracks are fetched in the background only when
                                // auto-download is on. Live streams and items that are not
                                // downloadable are left queued.
                                if (prefetch && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // - download queued item if prefetch is enabled

                                    boolean isLiveStream = false;

                                    if (track != null)
                                    {
                                        if (track.kind.isStream())
                                            isLiveStream = true;
                                    }

                                    if (track.isDownloadable() && ! isLiveStream)
                                    {
                                        activity.cacheService.requestDownload(track.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                         (status == CacheItem.CacheState.STREAMING))
                                {
                                    // - stop items that are no longer the current track

                                    if (! playerHasOurPlaylist || ! isSameTrack)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);

                                        changesMade = true;
                                    }
                                }
                            }
                            
                            // The current track's record follows the player. Playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, and paused gives
                            // PAUSED. A stopped player changes nothing here. This runs whether or
                            // not the URL already has a cache record.
                            if (playerHasOurPlaylist && isSameTrack)
                            {
                                if (activity.audioService.isPlaying()) // if playing
                                {
                                    if (activity.audioService.isStreaming()) // and streaming
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        
                                        changesMade = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                                        changesMade = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) // if paused
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                                    changesMade = true;
                                }
                            }
                        }

                    } // - loop through tracks
                    
                }
                else // - if audio service does not exist
                {
                    // Without a player, only the downloaded flags are checked: a record marked
                    // downloaded whose file is missing is reset.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; (index < trackCount) && (! isCancelled()); ++index) 
                    {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null)
                        {
                            boolean updateIt = false;

                            // - check status of every track in playlist

                            String url = track.uri;

                            boolean itemExists = false;
                            if (useCache && activity.cacheService.hasItem(url) && 
                                activity.cacheService.getItem(url).downloaded)
                            {
                                if (url != null && url.length() > 0)
                                {
                                    File f = new File(activity.cacheService.getPath(url));

                                    itemExists = f.exists();
                                }
                            }

                            if (activity.cacheService.hasItem(url))
                                if (activity.cacheService.getItem(url).downloaded == true && !itemExists)
                                    updateIt = true;

                            if (updateIt)
                            {
                                activity.cacheService.setDownloaded(url, false);

                                changesMade = true;
                            }
                        }

                    } // - loop through tracks
                }

            } // - if have playlist

            return new Boolean(changesMade);
        }

        /**
         * onPostExecute runs on the UI thread. It redraws the whole list only when the task was
         * not cancelled and at least one record changed.
         */
        @Override protected final void onPostExecute(Object changesMadeObj)
        {
            boolean changesMade = ((Boolean)changesMadeObj).booleanValue();
            if (! isCancelled() && changesMade)
            {
                if (activity.playlistView != null)
                {
                    // - refresh the playlist view if the download
                    //   state has changed.
                    
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheListener progressTracker;
    /**
     * Each tick of this timer flips the elapsed-time text between visible and invisible, so a
     * paused track shows a flashing time. The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = ! blinkOn;
            }
        }
    });
    
    /**
     * This updater polls the service for the position and writes it to the seek bar, if one
     * exists, and to the time text. It reschedules itself one second later only while the service
     * reports playing, so pausing or stopping ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * playlistExpandable is true when the track resources need expanding through the playlist
     * manager, and false for a playlist built directly from resources. refreshNeeded decides
     * whether the refresh action stays in the menu. progressWhenReady remembers a spinner request
     * made before that menu item existed.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean configRetained;

    private boolean refreshNeeded;
    private boolean progressWhenReady;

    private Playlist playlist;


    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ImageButton stopButton;
    
    /**
     * This is the last text given to setTrackTitle. It is saved and restored with the instance,
     * and it is compared with the no_track string when playback stops.
     */
    private String statusText;

    
    /**
     * This index comes from StationInfo on first creation. It selects the station name used in
     * share text when no track text is available.
     */
    int defaultThemeResId = -1;
    private int lastRotation = -1;


    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A background color of -1 means no swatch color, and the control bar keeps its background.
     * The contrast color is always passed on, and a value of -1 there makes applyTheme fall back
     * to the toolbar theme.
     */
    @Override protected void onToolbarSwatchReady(int bgColor, int bestContrasColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(bestContrasColor);
    }

    /**
     * Picks the foreground color for the control bar and tints the play, pause and stop icons and
     * the title and time texts with it. The views are local lookups that shadow the fields of the
     * same name, so this method leaves those fields unset.
     */
    private void applyTheme(int themeColorHint)
    {
        // - find best shade for current theme

        if (themeColorHint == -1)
        {
            // A hint of -1 reads the text color of the toolbar theme. If the attribute does not
            // resolve, themeColor keeps its previous value.
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
            themeColor = themeColorHint;

        // - select accent color from that shade
        
        accentColor = themeColor;

        // The accent starts equal to the theme color and is replaced only when the toolbar theme
        // resolves.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(themeColor);

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(themeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    
    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192193_activity_title);
    }

    /**
     * The parent class names come from a string-array resource, and the "material" type id is what
     * the shared checker tests reachability against.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable()
    {
        // - check if the parent activity is reachable or not
        
        String myTypeId = "material";
        
        return parentChecker.isReachable(this, myTypeId);
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the screen in this order: inflate the radio controls into the stub, wire the buttons,
     * set up the list, restore saved state, and then obtain a playlist. The playlist is either
     * built at once from resources or requested from the playlist manager, which answers later
     * through PlaylistManagerReceiver.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio192193_activity_title);
        
        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null)
        {
            placeholder.setLayoutResource(R.layout.radio_controls);
            
            // With the inflated id set to NO_ID, the inflated controls keep the id given in
            // radio_controls instead of taking the stub's id.
            placeholder.setInflatedId(View.NO_ID);

            View inflated = placeholder.inflate();
            if (inflated == null)
                placeholder.setVisibility(View.GONE);
        }

        // The buttons are looked up only when still null, and each registers this activity as its
        // click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);
        
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        if (defaultThemeResId == -1)
            defaultThemeResId = StationInfo.getIndex(this);

        boolean trackInfoNeedsUpdate = false;
        // Each key read here mirrors a key written in onSaveInstanceState. A restored pending
        // lookup sets trackInfoNeedsUpdate, and a restored status text is pushed back into the
        // title view.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoNeedsUpdate = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        refreshPending = false;

        // When the manager is neither loading nor expanding, the activity chooses its source
        // itself. An expandable playlist is loaded from the saved file if it is at most one day
        // old. When the details dialog was open or pending, the maximum age becomes 0.
        if (! Radio192193_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192193_track_types,
                R.array.Radio192193_track_files);
            
            if (playlistExpandable)
            {
                // - load playlist from the saved file (for dynamically expanded only)

                refreshNeeded = true;
                
                long maxAgeMS = DateUtils.DAY_IN_MILLIS;   //24hr
                if (showingTrackInfo || trackInfoNeedsUpdate)
                    maxAgeMS = 0L;
                
                loadPlaylist(maxAgeMS);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with repeat off and the current shuffle mode, and the list is filled at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio192193/radio_playlist_687175_236164_192193";

                expander = expander.withResources(this, R.array.Radio192193_track_files, R.array.Radio192193_track_titles,
                    R.array.Radio192193_track_descriptions, R.array.Radio192193_track_types);
                
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();

                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.className = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start,
            // since a restored flag is kept. The spinner appears if an expansion is running, and
            // the result arrives as a broadcast.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192193_track_types,
                    R.array.Radio192193_track_files);
                
                refreshNeeded = playlistExpandable;
            }
            
            if (Radio192193_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // The toolbar-theme colors are applied now; onToolbarSwatchReady may replace them later
        // with a swatch-derived color.
        applyTheme(-1);
    }
    
    /**
     * Inflates the options menu. Share is forced into the action bar, and refresh is removed
     * unless refreshNeeded. A spinner request made before the menu existed (progressWhenReady) is
     * honored here, once refreshMenuItem is known.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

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

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressWhenReady)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Items left unprocessed go to the superclass, and this includes
     * both shuffle items, because they do not set processed.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, followed by the item's
                // URI when showsUri allows it. Without a track in the service, it comes from the
                // playlist's current item. If everything is empty, it names the station. The
                // no_track placeholder string is never shared as a title.
                String nowPlayingText = "";
    
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();

                    if ((trackName != null) && (trackName.length() > 0) && ! trackName.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackName);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.showsUri())
                        {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";

                            nowPlayingText += item2.uri;
                        }
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem item2 = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(item2);
                    }
                }
    
                if (nowPlayingText.length() == 0)
                     nowPlayingText = getString(R.string.listening_to, StationInfo.getName(this, defaultThemeResId));
    
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sharingIntent);
                
                processed = true;
                break;
            }
    
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                processed = true;

                break;
            }
            // The visible list position is saved before the expansion starts, so the view can
            // scroll back once the new playlist arrives.
            case R.id.refresh:
            {
                savePlaylistState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
    
                processed = true;
                break;
            }
        }

        if (! processed)
            processed = super.onOptionsItemSelected(item);

        return processed;
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it copies the trackInfo fields into
     * the inflated view. For dialog 3 it starts the lookup for pendingTrackInfoItem, choosing a
     * remote, asset or stream task.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
            case 2: // - track details dialog
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView trackInfo;
                    String trackName;
                    
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfo != null)
                    {
                        // A missing or empty title shows the track_has_no_title text, so the title
                        // row is never blank.
                        trackName = trackInfoTitle;
                        if ((trackName == null) || (trackName.length() == 0))
                            trackName = getString(R.string.track_has_no_title);

                        trackInfo.setText(trackName);
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoArtist);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }
    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoAlbum);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoYear);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoShoutcast);
                            trackInfo.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfo = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (trackInfo != null)
                        {
                            trackInfo.setText(trackInfoDescription);
                            trackInfo.setVisibility(View.VISIBLE);
                            
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the view has been laid out
                                // with the new description. An immediate scrollTo could be clamped
                                // against the old content height.
                                scrollView.post(new Runnable()
                                {
                                    public final void run()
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
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (trackInfo != null)
                            trackInfo.setVisibility(View.GONE);
                    }
                }
    
                break;
            }
            case 3: // - waiting dialog
            {
                if (pendingTrackInfoItem != null)
                {
                    // Live streams and files take different paths. Files get tag metadata through
                    // RemoteInfoTask or AssetInfoTask. Streams get server statistics through
                    // StreamInfoTask.
                    AudioItem trackItem = pendingTrackInfoItem;
                    boolean isLiveStream = false;
                    if (trackItem != null)
                    {
                        if (trackItem.kind.isStream())
                            isLiveStream = true;
                    }
                    
                    if (! isLiveStream)
                    {
                        // - it's a sound track
                        
                        pendingTrackInfoItem = trackItem;

                        // The local listener variable named handler hides the field, so the
                        // main-thread handler is reached through Radio192193.this.handler.
                        TrackInfoListener handler = new TrackInfoListener()
                        {
                            @Override public final void onTrackInfo(final TrackInfo info)
                            {
                                if (Radio192193.this.handler != null)
                                {
                                    Radio192193.this.handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;

                                            removeDialog(3);
                                            // The title and description always come from the
                                            // playlist item. Artist, album and year come from the
                                            // lookup, and they become empty strings when no info
                                            // is returned.
                                            trackInfoTitle = trackItem.title;
                                            if (info != null)
                                            {
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            }
                                            else
                                            {
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };

                        String dataUrl = trackItem.uri;

                        // An item that is not a local asset is read over the network by URI. An
                        // asset is opened from the APK through an AssetFileDescriptor.
                        boolean isRemote = ! trackItem.isLocalAsset();
                        if (isRemote)
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(handler);
                            trackInfoTask = remoteTask;

                            remoteTask.execute(new String[] { dataUrl });
                        }
                        else
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(handler);
                            trackInfoTask = assetTask;

                            try
                            {
                                String assetPath = dataUrl;

                                // An asset path is prefixed with the playlist folder when one is
                                // set. For example, folder "music" and URI "a.mp3" give
                                // "music/a.mp3".
                                String assetDir = (playlist != null ? playlist.folder : null);
                                if ((assetDir != null) && ! "".equals(assetDir))
                                    assetPath = assetDir + "/" + dataUrl;

                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            }
                            catch (IOException ex)
                            {
                                // If the asset cannot be opened, the lookup is abandoned and the
                                // wait dialog is removed through the handler. No track info is
                                // shown.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (this.handler != null)
                                {
                                    this.handler.post(new Runnable()
                                    {
                                        public final void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    else
                    {
                        // When the stream URI equals lastBadHtml, no request is made, and the
                        // dialog opens with TrackResult.empty() in place of server statistics.
                        if (isHtmlChanged(trackItem.uri))
                        {
                            pendingTrackInfoItem = trackItem;

                            StreamInfoTask.ResultListener handler = new StreamInfoTask.ResultListener()
                            {
                                @Override public final void onResult(final TrackResult trackResult)
                                {
                                    showTrackInfo(trackItem, trackResult);
                                }

                                @Override public final void onError(final String html, final int code)
                                {
                                    // Only codes -1 and -3 store the page text as lastBadHtml.
                                    switch (code)
                                    {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                    }

                                    if (Radio192193.this.handler != null)
                                    {
                                        Radio192193.this.handler.post(new Runnable()
                                        {
                                            public final void run()
                                            {
                                                trackInfoTask = null;
                                                pendingTrackInfoItem = null;
                                                
                                                removeDialog(3);
                                                Toast.makeText(Radio192193.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }

                            };

                            StreamInfoTask streamTask = new StreamInfoTask(handler);
                            trackInfoTask = streamTask;
                            
                            streamTask.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            // - html has not changed, show the info without stream metadata

                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                    }
                }
                else
                {
                    // With no item to look up, the wait dialog is removed through the handler
                    // instead of inside its own prepare callback.
                    if (this.handler != null)
                    {
                        this.handler.post(new Runnable()
                        {
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                
                break;
            }
        }

    }

    /**
     * Returns false for a null URI. For a non-null URI it returns true unless the URI is textually
     * equal to lastBadHtml; a null lastBadHtml makes every non-null URI count as changed.
     */
    private boolean isHtmlChanged(String dataUrl)
    {
        return ((dataUrl != null) && ! dataUrl.equals(lastBadHtml));
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels any running lookup and drops the item and the service reference. A callback that
     * still fires only posts work to the handler.
     */
    @Override protected void onDestroy() 
    {
        super.onDestroy();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * The list position, player state and current index are saved on every pause, so they survive
     * even if the process is later killed.
     */
    @Override protected void onPause()
    {
        super.onPause();
        
        savePlaylistState();
        
        configRetained = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * On return to an expandable playlist, the ads are refreshed and the playlist is brought up to
     * date from the manager's status. EXPANDED triggers a new expansion, and SAVED reloads the
     * file if it is at most one day old. Any other status does nothing.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            
            PlaylistStatus status = Radio192193_PlaylistManager.getStatus(this);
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
     * Writes the keys that onCreate reads. The scroll offset is taken from the live details view
     * only while that dialog is showing; otherwise the last offset is not rewritten.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
    
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode, binds the player once per start, and registers the player,
     * ringtone and playlist-manager receivers. A receiver that already exists is not registered
     * again. The final updatePlayerUi shows cached state until the service connects.
     */
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! playerBound && ! bindRequested)
        {
            bindRequested = true;

            // - start and bind to the player

            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                null, this, AudioService.class);
            // The player-type extra is sent with the bind intent, as with every play request made
            // by this screen.
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        
        updatePlayerUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds, unregisters every receiver, and drops the cached
     * title and seek-bar views so they are looked up again.
     */
    @Override protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable)
        {
            if (! Radio192193_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (playerBound)
        {
            unbindService(playerConnection);

            playerBound = false;
            bindRequested = false;
        }
        
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            
            audioReceiver = null;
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
        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }

        // updatePlayerUi rewrites the title only while this field is null, so clearing it makes
        // the next connection refresh the title.
        trackTitleView = null;

        seekBar = null;
        
        hideRefreshSpinner();
    }
    
    @Override protected void onUserLeaveHint()
    {
    }

    /**
     * Creates dialog 2, the track-details view whose dismissal clears showingTrackInfo, and dialog
     * 3, an indeterminate wait dialog. Cancelling dialog 3 aborts the lookup, and removeDialog
     * forces both creation steps to run again at the next showDialog(3).
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // - track details dialog
            {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public final void onClick(DialogInterface dlg, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    { 
                        @Override public final void onCancel(DialogInterface dlg)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
    
                break;
            }
            case 3: // - wait
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                { 
                    @Override public final void onCancel(DialogInterface dlg)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            
                            pendingTrackInfoItem = null;
                            
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Dispatches taps on the control bar. Play and the transport keys talk to the service, and the
     * shuffle and repeat indicators change the modes with a toast.
     */
    @Override public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always gives the service this playlist first and then sends the play
                    // action with the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
        
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    
                    int trackIndex = 0;
                    
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
        
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);

                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
        
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they move the local current index and redraw the rows, and the service
                // is not told.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    
                        startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    
                        startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
        
                    startService(intent);
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other mode turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            
                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Context items carry the track position as their item id and the action as their group id, as
     * added by onCreateTrackContextMenu. An id of -1, or an unknown group, goes to the superclass.
     * Every handled group returns true, even when its flag blocks the action.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;
        
        int itemId = item.getItemId();
        if (itemId != -1)
        {
            switch (item.getGroupId())
            {
                // The sound groups 1 to 3 first need permission to write system settings. Without
                // it, the request goes through the system settings screen, and it resumes in
                // onActivityResult.
                case 1: // - set as ringtone
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(1, itemId);
                        else
                            requestWriteSettings(1, itemId);
                    }
                    break;
                }
                case 2: // - set as notification sound
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(2, itemId);
                        else
                            requestWriteSettings(2, itemId);
                    }
                    break;
                }
                case 3: // - set as alarm sound
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            requestSetSound(3, itemId);
                        else
                            requestWriteSettings(3, itemId);
                    }
                    break;
                }
                case 4:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        
                        if (playlist != null)
                        {
                            AudioItem itemData = playlist.getItem(itemId);
                            if (itemData != null)
                            {
                                String nowPlayingText = buildNowPlayingText(itemData);
                    
                                if (nowPlayingText.length() == 0)
                                     nowPlayingText = getString(R.string.listening_to, 
                                         StationInfo.getName(this, defaultThemeResId));
                    
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem itemData = playlist.getItem(itemId);
                        if (itemData != null)
                        {
                            itemData.kind.isStream();
                            
                            // - open dialog and show details

                            pendingTrackInfoItem = itemData;
                            
                            showDialog(3);
                        }
                    }
    
                    break;
                }
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem itemData = playlist.getItem(itemId);
                        if (itemData != null)
                        {
                            // Groups 11 and 12 both request a download of a file track, with
                            // autoplay true and false respectively. They go through the bound
                            // cache service when there is one, and otherwise through a DOWNLOAD
                            // intent to AudioCacheService.
                            if (itemData.isDownloadable())
                            {
                                boolean isLiveStream = false;
                                if (itemData.kind.isStream())
                                    isLiveStream = true;
                                
                                if (! isLiveStream)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.requestDownload(itemData.uri, false, true);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                            
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemData.uri);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                        
                                        startService(intent);
                                    }
                                    
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem itemData = playlist.getItem(itemId);
                        if (itemData != null)
                        {
                            if (itemData.isDownloadable())
                            {
                                boolean isLiveStream = false;
                                if (itemData.kind.isStream())
                                    isLiveStream = true;
                                
                                if (! isLiveStream)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.requestDownload(itemData.uri, false, false);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                            
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemData.uri);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                        
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    if (playlist != null)
                    {
                        // Cancelling a download needs a bound cache service; without one this does
                        // nothing.
                        if (cacheService != null)
                        {
                            AudioItem itemData = playlist.getItem(itemId);
                            if (itemData != null)
                                cacheService.cancelDownload(itemData.uri);
                        }
                    }
                    break;
                }
                case 14:
                {
                    playTrack (itemId);
    
                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }
                case 15:
                {
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();
                    
                    break;
                }
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Groups 16 and 17 act only when the service holds this playlist and the
                        // chosen track is its current one. They then send pause or stop with
                        // autoplay off.
                        boolean reset = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);

                        if (reset)
                        {
                            audioService.playerType = 3;
                            
                            audioService.setAutoPlay(false);
                            
                            Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                }
                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean reset = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);

                        if (reset)
                        {
                            audioService.playerType = 3;
                            
                            audioService.setAutoPlay(false);
                            
                            Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    
                    break;
                }
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean handled = false;

                        // Group 18 resets the saved progress of the chosen track to 0. For the
                        // current track of the service's playlist, playback is also reset. The
                        // list is redrawn only if something was actually done.
                        boolean reset = playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(itemId);

                        if (reset)
                        {
                            audioService.playerType = 3;
                            
                            audioService.setAutoPlay(false);
                            
                            audioService.resetPlayback();
                            
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            
                            handled = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);

                                handled = true;
                            }
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem itemData = playlist.getItem(itemId);
                        if (itemData != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(itemData.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemData.uri);
                                
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                }
                default:
                {
                    processed = super.onContextItemSelected(item);
                }
            }
        }
        else
            processed = super.onContextItemSelected(item);

        return processed;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is pending, it continues to the storage permission step. Otherwise the pending
     * request is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) // may have now been allowed to write settings
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1))
                    requestSetSound(pendingRequestCode, pendingTrackPosition);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * The request code here equals the sound type, because requestSetSound passes it to
     * requestPermissions. Codes 1, 2 and 3 map to the ringtone, notification and alarm types. The
     * pending fields are cleared on every path, including denial and unknown codes.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1: // allow setting a ringtone
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);

                break;
            }
            case 2: // allow setting a notification sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }
            case 3: // allow setting an alarm sound
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }    

    /**
     * A tap on a row plays that track. Negative positions are ignored.
     */
    @Override public final void onTrackSelected(int trackPosition)
    {
        if (trackPosition >= 0)
        {
            playTrack(trackPosition);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row, using the position as the item id of each entry. The
     * info entry appears only for an existing item. The ringtone entry also needs a device that
     * reports a phone type.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int trackPosition)
    {
        if ((playlist != null) && playlist.isValidIndex(trackPosition))
        {
            AudioItem item = playlist.getItem(trackPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackPosition, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            boolean supported;
            supported = ringtoneAllowed;
            if (supported)
            {
                // - will not enable if device doesn't support phone calls

                supported = hasTelephony();
            }
            else
                supported = false;
            
            if (supported)
            {
                menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
            }

            supported = notificationAllowed;
            if (supported)
            {
                menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            supported = alarmAllowed;
            if (supported)
            {
                menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            supported = shareAllowed;
            if (supported)
            {
                menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Syncs the control bar only while the service plays this playlist. It sets the title if the
     * view is not cached, writes the position, restarts the one-second updater while playing, and
     * switches between the play and pause buttons.
     */
    private void updatePlayerUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                    
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        // Removing pending callbacks before posting keeps at most one updater
                        // queued, however often this runs.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so sound from another screen leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * pendingRequestCode and pendingTrackPosition keep the sound type and track across the
     * permission prompt. They are cleared only on the immediate path, or on denial or cancel.
     */
    private void requestSetSound(int soundType, final int trackPosition)
    {
        // The pending values are stored before any prompt, so whichever callback finishes the flow
        // can find the track.
        pendingRequestCode = soundType;
        pendingTrackPosition = trackPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // - permission not granted - ask for it
            
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // - show message if user denied permission previously

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {                                                                                                                  
                        @Override public final void onClick(DialogInterface di, int buttonPressed)
                        {                                                                                                              
                            switch (buttonPressed) 
                          { 
                                case DialogInterface.BUTTON_NEGATIVE:   // fall through..
                                case DialogInterface.BUTTON_POSITIVE: 
                                default:
                                {
                                    if (buttonPressed == DialogInterface.BUTTON_POSITIVE)
                                    {
                                        // - ask for permission again

                                        ActivityCompat.requestPermissions(Radio192193.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                                    }
                                    else
                                    {
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                    }
                                    
                                    break;
                                }
                          }
                       }                                                                                                               
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override public final void onCancel(DialogInterface dlg)
                        {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    });
            }
            else
            {
                // The sound type is the permission request code, and onRequestPermissionsResult
                // uses it to choose the ringtone type.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            }
        }
        else
        {
            // - already has permission - set the sound
        
            switch (soundType)
            {
                // With storage access already granted, the sound is set at once. Types other than
                // 1, 2 and 3 do nothing, and the pending values are still cleared.
                case 1:
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
    
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks before opening the system screen for modifying settings. Only the positive button opens
     * it, and the result returns with request code 50. Negative or cancel drops the pending
     * request.
     */
    private void requestWriteSettings(int soundType, final int trackPosition)
    {
        pendingRequestCode = soundType;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {                                                                                                                  
                @Override public final void onClick(DialogInterface di, int buttonPressed)
                {                                                                                                              
                    switch (buttonPressed) 
                  { 
                        case DialogInterface.BUTTON_NEGATIVE:   // fall through..
                        case DialogInterface.BUTTON_POSITIVE: 
                        default:
                        {
                            if (buttonPressed == DialogInterface.BUTTON_POSITIVE)
                            {
                                // - open the system screen to allow writing settings

                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                            }
                            else
                            {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                            
                            break;
                        }
                  }
               }                                                                                                               
            }, new DialogInterface.OnCancelListener()
            {
                @Override public final void onCancel(DialogInterface dlg)
                {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            });
    }

    /**
     * Attaches an adapter on first use and otherwise repoints the existing one at the current
     * playlist. It then scrolls to the saved "listIndex" position, which defaults to 0.
     */
    private void refreshPlaylistView()
    {
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192193));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            // - restore scroll position if a saved one exists
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int firstVisibleListItem = settings.getInt("listIndex", 0);
                
                if (layoutManager != null)
                    layoutManager.scrollToPosition(firstVisibleListItem);
            }
            
            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist. The flag is cleared only once both objects exist, so a missing
            // service leaves it for onServiceConnected.
            if (refreshPending)
            {
                if (playlist != null && audioService != null)
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && ! samePlaylist))
                    {
                        playTrack(0);
                    }
                    
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Hands the manager a base playlist through its static setter before starting the EXPAND
     * action, because the intent carries only resource ids and the file name. The manager saves
     * after expanding and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192193_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.path = "Radio192193/radio_playlist_687175_236164_192193";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();

        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.className = this.getClass().getName();

        Radio192193_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192193_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192193_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192193_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192193_track_types);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192193_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        showRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state and current index in this activity's private preferences. commit
     * writes synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisibleListItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleListItem == -1)
                firstVisibleListItem = 0;
            
            // - save visible item
            
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor settingsEditor = settings.edit();
                if (settingsEditor != null)
                {
                    settingsEditor.putInt("listIndex", firstVisibleListItem);
                    
                    if (playlist != null)
                    {
                        AudioService.PlaybackState playerState = playlist.playbackState;

                        // This assumes the playlist's playbackState is never null, since name() is
                        // called on it directly.
                        settingsEditor.putString("playerState", playerState.name());
                        
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter, and the SAVE intent names
     * only the file, so the setter must run before the service reads it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.SAVE", null,
            this, Radio192193_PlaylistManager.class);
        
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192193_playlist.json");

        Radio192193_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }

    /**
     * The manager is asked for the saved file no older than the given age. It replies with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.action.LOAD", null,
            this, Radio192193_PlaylistManager.class);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192193_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        
        startService(intent);
    }

    /**
     * Sets the current index first, then plays only if the adapter holds an item at that position
     * and the service exists. When it plays, the service gets this playlist with autoplay off and
     * a play action for the position. An unbound player is bound again with the same intent.
     */
    private void playTrack(int trackPosition)
    {
        // (re)start playback of specified track

        if (playlist != null)
            playlist.setCurrentIndex(trackPosition);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackPosition);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackPosition);

            startService(intent);
            
            trackTitleView = null;
            
            if (! playerBound)
            {
                bindRequested = true;
                
                // - start and bind to the list based player

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }
    
    /**
     * One listener serves both buttons, so callers tell them apart by comparing with
     * BUTTON_POSITIVE. Dismissing the dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored, and the shared toast's text is replaced rather than a
     * new toast being queued.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The mode goes to both the local and the service playlist objects, which may be the same
     * object. It is also stored as its enum name under "PLAYLIST_MODE" in the shared
     * "AudioActivity" preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * The service gets the repeat mode through its own setter, the local playlist gets its field
     * set, and the name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences preferences = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }
    
    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value. Callers must pass the RingtoneManager constant, not the menu group number.
     */
    private String getSoundTypeName(int soundType)
    {
        String itemName = "";

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                itemName = getString(R.string.ringtone);
                
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                itemName = getString(R.string.notification_sound);
                
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                itemName = getString(R.string.alarm_sound);
                
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        
        return itemName;
    }

    private static String getEventName()
    {
        // Builds the lowercase event name, which gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime check for writing settings, so it counts as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE rules it
        // out.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Checks, in order, mounted external storage, an existing playlist, a valid track and a file
     * track rather than a stream. A ringtone also needs telephony. When every check passes, it
     * starts SetRingtoneService with the item, the playlist folder and the type; any failed check
     * shows a specific toast.
     */
    private void setAsSound(int trackPosition, int soundType)
    {
        String state = android.os.Environment.getExternalStorageState();
        if (state.equals(android.os.Environment.MEDIA_MOUNTED))
        {
            // - media services are available
            
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition))
                    item = playlist.getItem(trackPosition);

                if (item != null)
                {
                    if (item.kind.isStream())
                    {
                        String itemName = getSoundTypeName(soundType);
                        
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, itemName),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // - start service to save and set new track

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                    else
                    {
                        // - a ringtone can not be set on devices without telephony

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // - failed because of unmounted media
            
            String itemName = getSoundTypeName(soundType);

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, itemName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view is missing, so the saved state still
        // keeps the text.
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Receives the ringtone service's success and error broadcasts. Neither action changes the
     * activity.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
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
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * and sync it with the service. NOT_LOADED falls back to expanding, and ERROR hides the
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is computed before the swap, so it compares the service's playlist
                // with the old local playlist.
                boolean updateService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist));
                
                // A loaded playlist always starts with repeat OFF. The shuffle mode is read before
                // the swap, so it carries over from the previous playlist or from the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist playlistEx = Radio192193_PlaylistManager.getCurrentPlaylist();
                if (playlistEx != null)
                {
                    playlist = playlistEx;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;

                    if ((audioService != null) && (newPlaylist != null))
                    {
                        boolean fillWithTracks = true;
                        
                        Playlist oldPlaylist = audioService.getPlaylist();
                        if (oldPlaylist != null)
                        {
                            Playlist.prepare();

                            // When the service holds a different but matching playlist object, its
                            // current track carries over. The old index is kept if it still points
                            // at the service's current item. Otherwise the item is searched for by
                            // identity and then by URI. For example, if the item moved from index
                            // 2 to 5, the new playlist gets index 5.
                            if (! oldPlaylist.isSameObject(playlist))
                            {
                                if (oldPlaylist.matches(newPlaylist))
                                {
                                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
    
                                    if ((currentTrackIndex == -1) ||
                                        ! AudioItem.sameTrack(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            currentTrackIndex = newPlaylist.indexOf(item);
                                            if (currentTrackIndex == -1)
                                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                                        }
                                        else
                                            currentTrackIndex = -1;
                                    }
    
                                    if (newPlaylist.isValidIndex(currentTrackIndex))
                                        newPlaylist.setCurrentIndex(currentTrackIndex);
                                }
                                else
                                {
                                    // - don't change state to that of playlist being saved/loaded...
                                    
                                    fillWithTracks = false;
                                }
                            }
    
                            if (fillWithTracks)
                                newPlaylist.playbackState = audioService.getState();
                        }
                        
                        if (fillWithTracks)
                        {
                            audioService.setPlaylist(newPlaylist);

                            audioService.playerType = 3;
                        }
                    }

                    // The new playlist is shown, and then saved at once so the file reflects what
                    // this activity displays.
                    refreshPlaylistView();

                    // save the playlist we have loaded in this activity
                    
                    savePlaylist();
                    
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expanded case repeats the loaded merge, but skips saving and the UI sync,
                // because the manager was started with SAVE_AFTER_EXPANDING.
                boolean updateService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().matches(playlist));
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist playlistEx = Radio192193_PlaylistManager.getCurrentPlaylist();
                if (playlistEx != null)
                {
                    playlist = playlistEx;
                    
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Playlist newPlaylist = playlist;

                    if ((audioService != null) && (newPlaylist != null))
                    {
                        boolean fillWithTracks = true;
                        
                        Playlist oldPlaylist = audioService.getPlaylist();
                        if (oldPlaylist != null)
                        {
                            Playlist.prepare();

                            if (! oldPlaylist.isSameObject(playlist))
                            {
                                if (oldPlaylist.matches(newPlaylist))
                                {
                                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
    
                                    if ((currentTrackIndex == -1) ||
                                        ! AudioItem.sameTrack(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                                    {
                                        AudioItem item = audioService.getCurrentItem();
                                        if (item != null)
                                        {
                                            currentTrackIndex = newPlaylist.indexOf(item);
                                            if (currentTrackIndex == -1)
                                                currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                                        }
                                        else
                                            currentTrackIndex = -1;
                                    }
    
                                    if (newPlaylist.isValidIndex(currentTrackIndex))
                                        newPlaylist.setCurrentIndex(currentTrackIndex);
                                }
                                else
                                {
                                    // - don't change state to that of playlist being saved/loaded...
                                    
                                    fillWithTracks = false;
                                }
                            }
    
                            if (fillWithTracks)
                                newPlaylist.playbackState = audioService.getState();
                        }
                        
                        if (fillWithTracks)
                        {
                            audioService.setPlaylist(newPlaylist);

                            audioService.playerType = 3;
                        }
                    }

                    refreshPlaylistView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.Radio192193.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // any other value. Only ERROR_EXPANDING leads to an action.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(status);
                    
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            // - if fails to expand, hide progress animation

                            hideRefreshSpinner();

                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the player's broadcasts into the control bar, but only while the service plays this
     * playlist. Broadcasts about another playlist are ignored entirely.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
                {
                    // The STATE extra must hold the name of a PlaybackState constant. valueOf
                    // throws for any other value, including a missing extra.
                    String playbackState =
                        intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(playbackState);
                    
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the time to zero.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                                progressBlinker.start();
                            
                            break;
                        }
                        case Playing:
                        {
                            // Playing calls updatePlayerUi, which restarts the one-second updater,
                            // and then forces the time text visible in case the blinker had hidden
                            // it.
                            updatePlayerUi();
                            
                            updatePlayPauseButtons(true);

                            if (progressBlinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }
                        case Stopped:
                        {
                            // This is the only place the seek bar gets looked up. Stopped clears
                            // the title unless it is the no_track text.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            
                            updatePlayPauseButtons(false);

                            if (progressBlinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    progressBlinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (statusText != null)
                            {
                                if (! statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }

                            break;
                        }
                        default:
                            break;
                    }
                    
                    // Every handled state change redraws the rows, so the playing marker follows
                    // the player.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra counts as 0, which shows "0:00".
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        
                        setTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    
                    // An empty text becomes no_track. A non-empty text arriving while stopped is
                    // blanked unless the title is no_track, so for example "Song" shows "" once
                    // playback has stopped.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
                    {
                        if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
                {
                    String errorMsg = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    
                    if (errorMsg != null)
                        setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in progressWhenReady.
     * onCreateOptionsMenu starts the spinner later, and the flag also survives recreation.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }
    
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        
        progressWhenReady = false;
    }
    
    /**
     * True only with both a service and a playlist whose matches() accepts the service's playlist.
     * Every UI update from the player depends on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlayingThisPlaylist = (audioService != null) && 
            (playlist != null) && playlist.matches(audioService.getPlaylist());
        
        return isPlayingThisPlaylist;
    }

    /**
     * The first source with a value wins: the local playlist, then the service, then SEQUENTIAL.
     * The stored preference is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Builds the share line from title and tags. For example, title "Song", album "A" and artist
     * "B" give "Song (A, B)", followed by the URI when showsUri allows it. Without a title, the
     * URI alone is used. The result is always wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem itemData)
    {
        String nowPlayingMsg = "";

        if (itemData != null)
        {
            String trackName = itemData.title;
            
            if ((trackName != null) && (trackName.length() > 0))
            {
                nowPlayingMsg = trackName;

                String album = itemData.album;
                String artist = itemData.artist;
                String year = itemData.year;

                boolean hasAlbum = (album != null) && (album.length() > 0),
                    hasAritst = (artist != null) && (artist.length() > 0),
                    hasYear = (year != null) && (year.length() > 0);
    
                if (hasAlbum || hasAritst || hasYear)
                {
                    nowPlayingMsg = trackName + " (";
                    
                    if (hasAlbum)
                    {
                        nowPlayingMsg += album;
                        
                        if (hasAritst)
                        {
                            nowPlayingMsg += ", " + artist;
                        }
                        
                        if (hasYear)
                        {
                            nowPlayingMsg += ", " + year;
                        }
                    }
                    else if (hasAritst)
                    {
                        nowPlayingMsg += artist;
                        
                        if (hasYear)
                        {
                            nowPlayingMsg += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingMsg += year;
                    }
                    
                    nowPlayingMsg += ")";
                }
                
                // - append the link when the item has one to share
                
                if (itemData.showsUri())
                {
                    if (nowPlayingMsg.length() > 0)
                        nowPlayingMsg += " ";

                    nowPlayingMsg += itemData.uri;
                }
            }
            else    // if no name specified, return URL as title
            {
                String url = itemData.uri;
                if ((url != null) && (url.length() > 0))
                    nowPlayingMsg = itemData.uri;
            }
        }

        nowPlayingMsg = getString(R.string.listening_to, nowPlayingMsg);
        
        return nowPlayingMsg;
    }

    /**
     * Finishes a stream lookup. The task fields are cleared in the calling thread, and the dialog
     * swap and field updates are posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackResult)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public final void run()
                {
                    removeDialog(3);

                    // The empty check uses reference identity, so it matches only when
                    // TrackResult.empty() returns the same instance that was passed in.
                    if ((trackResult != null) && (trackResult != TrackResult.empty()))
                    {
                        String lineSep = System.getProperty("line.separator");

                        String shoutcastStatus;

                        // A non-empty song title from the server is placed below the item title
                        // after two line separators.
                        if (trackResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + trackResult.getSongTitle();
                        }
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 reads as offline and any other value as online. The
                        // listener and bitrate lines follow, each on its own line.
                        shoutcastStatus = trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        
                        trackInfoShoutcast = shoutcastStatus + lineSep +
                            getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    
                    trackInfoDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    showDialog(2);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

}
