/*
 * Runs a radio-style playlist screen. It builds a Playlist from resource arrays, or has
 * Radio192179_PlaylistManager load, expand and save it. It shows the playlist in a RecyclerView
 * through PlaylistAdapter and controls playback by binding to AudioService and sending it intent
 * actions. The service reports back through broadcasts to AudioServiceReceiver, and the manager
 * reports back through PlaylistManagerReceiver; both receivers are registered in onStart and
 * removed in onStop, along with the service binding. The per-track context menu leads to ringtone
 * setting behind write-settings and storage permission prompts, to sharing, to cache downloads,
 * and to a track info dialog filled by background tasks. The state needed to rebuild that dialog
 * and the refresh spinner is carried through the instance state bundle.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the transport buttons and its own PlaylistAdapter
 * listener for row taps and row context menus. refreshAdapter passes this instance three times to
 * the adapter constructor, once as the context and once for each listener interface.
 */
public class Radio192179 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * This checker is static, so every instance of the screen shares it. isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker sParentResolver = new AndromoActivity.ParentChecker();

    //
    //  Lifecycle Overrides
    //

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192179_activity_title);

        // The stub's layout is switched to radio_controls before inflate. Setting the inflated id
        // to View.NO_ID makes the inflated root keep the id from its own layout instead of taking
        // a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button lookups must come after the stub is inflated, because views inside a ViewStub
        // do not exist before that. Any button that is missing is skipped instead of being wired.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check, so the layout must contain
        // R.id.recycler. A fixed size tells RecyclerView that adapter changes do not resize the
        // view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // A value of -1 means the label has not been resolved yet. It is looked up once per
        // instance and later feeds StationInfo.getName whenever share text has nothing better to
        // show.
        if (fallbackLabelRes == -1) {
            fallbackLabelRes = StationInfo.getIndex(this);
        }

        // This becomes true only when a track info fetch was still pending at save time. Together
        // with showingTrackInfo, it decides how old a saved playlist may be when it is reloaded
        // below.
        boolean previouslyGettingTrackInfo = false;

        // These keys mirror onSaveInstanceState one for one, and each is read only when present so
        // the field defaults survive otherwise. Any key renamed on one side must also be renamed
        // on the other, including the unusual "LastBad7Html".
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ShowingTrackInfo")) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            }
            if (savedInstanceState.containsKey("LastBad7Html")) {
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
            }
            if (savedInstanceState.containsKey("GettingTrackInfo")) {
                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                previouslyGettingTrackInfo = pendingTrackItem != null;
            }
            if (savedInstanceState.containsKey("TrackInfoTitle")) {
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            }
            if (savedInstanceState.containsKey("TrackInfoAlbum")) {
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            }
            if (savedInstanceState.containsKey("TrackInfoArtist")) {
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            }
            if (savedInstanceState.containsKey("TrackInfoYear")) {
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            }
            if (savedInstanceState.containsKey("TrackInfoShoutcast")) {
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            }
            if (savedInstanceState.containsKey("TrackInfoDescription")) {
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            }
            // The scroll offset is stored only while the info dialog is up, so the default of 0
            // applies in every other case.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is pushed straight into the title view, so the title
            // reappears before the service reconnects.
            if (savedInstanceState.containsKey("StatusText")) {
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
            if (savedInstanceState.containsKey("StartProgressWhenActionReady")) {
                startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            }
            if (savedInstanceState.containsKey("NeedRefreshAction")) {
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            }
            if (savedInstanceState.containsKey("PlaylistIsExpandable")) {
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        }

        refreshPending = false;

        // When the manager is idle, the playlist is either reloaded through the manager service
        // (for expandable resources) or built right here from the resource arrays. When the
        // manager is busy, only the flags are restored, and the result arrives later through
        // PlaylistManagerReceiver.
        if (!Radio192179_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192179_track_types, R.array.Radio192179_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes 0 as the maximum age while the track info dialog or its fetch is being
                // restored. Otherwise it passes DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                loadPlaylistService(showingTrackInfo || previouslyGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This path string is the same one expandPlaylist uses, so both builders describe
                // the same playlist.
                expander.path = "Radio192179/radio_playlist_687175_236164_192179";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio192179_track_files,
                        R.array.Radio192179_track_titles,
                        R.array.Radio192179_track_descriptions,
                        R.array.Radio192179_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.className = getClass().getName();

                // The playlist is built synchronously here, so refreshAdapter can show it at once,
                // with no manager broadcast involved.
                this.playlist = resourceExpander.build();

                refreshAdapter();
            }
        }
        else {
            // On a fresh start there is no bundle to supply these flags, so they are worked out
            // from the resources. After recreation, the bundle values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192179_track_types, R.array.Radio192179_track_files);
                needRefreshAction = playlistExpandable;
            }
            // In onCreate refreshMenuItem is normally still null, so this call only sets
            // startProgressWhenReady. onCreateOptionsMenu then starts the spinner once the menu
            // item exists.
            if (Radio192179_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Sets the hardware volume keys to adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes configureControlsTint take the text color from the toolbar theme.
        // onToolbarSwatchReady applies the colors again later with a concrete color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBindRequested stops a second bindService call between the request and
        // onServiceConnected. The bind intent carries the same player type value, 3, that the code
        // later stores in audioService.playerType.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start/stop pair registers and unregisters exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter audioIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Filters the ringtone service's two result broadcasts, RINGTONE_SET and ERROR.
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        // PLAYLIST_LOADED, NOT_LOADED and EXPANDED replace or rebuild the playlist, ERROR can stop
        // the spinner, and SAVED is accepted but causes no action.
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // This returns early until the service is bound. onServiceConnected calls it again once
        // audioService is set.
        updatePlaybackUi();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position while the layout manager still holds it. refreshAdapter
        // scrolls back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists go back to the manager. A saved status reloads the file (with
        // a one-day maximum age), an expanded status expands again, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Radio192179_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Radio192179_PlaylistManager.isSavingOrExpanding(this)) {
            // The save is skipped while the manager is already saving or expanding, so no two
            // manager jobs for the same file overlap.
            savePlaylist();
        }

        // Any cache sync still running is cancelled here, so it cannot post adapter updates after
        // the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) {
            // The runnable may be queued on either view, because progressRunnable posts itself to
            // whichever of the two exists. It is removed from both.
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Dropping these views makes setTrackTitle, and the Stopped branch of the receiver, look
        // them up again with findViewById on the next use.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred spinner is not started when the menu
        // is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the fetch behind the progress dialog. pendingTrackItem is cleared as well, so no
        // later dialog preparation reuses it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        // An rgb of -1 means no swatch color, and the current toolbarTint and logo bar background
        // are then kept. The text tint is applied in both cases.
        if (rgb != -1) {
            toolbarTint = rgb;

            LinearLayout logoBar = (LinearLayout) findViewById(R.id.music_controls);
            if (logoBar != null) {
                logoBar.setBackgroundColor(toolbarTint);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This is the return from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the saved type and
        // position continue into the storage check; if not, the pending request is dropped.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    ensureStorageAndSetRingtone(pendingPermissionType, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because trackInfoScrollY is updated
        // only when state is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
     * Returns the playlist's shuffle mode, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Starting from null always falls through to the lookup chain, so the activity's own
        // playlist wins whenever it exists.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * When the service connects, this refreshes the controls, restarts the blink if playback is
     * paused, and then settles which Playlist instance both sides use.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // audioService is set before updatePlaybackUi runs, because that method returns at
            // once while the reference is null.
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's playlist
                // with autoplay switched off. If the service holds some other non-matching
                // playlist, it keeps it, and isPlaylistActive stays false for this screen.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Transfer current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service is established
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // The cache file is opened as soon as the binder arrives, so later cache calls use
            // this screen's cache file.
            cacheServiceBound = true;

            audioCacheService.openFile("Radio192179_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection with the service disconnects unexpectedly
            cacheServiceBound = false;
            // Losing the cache service also drops the media cache listener reference.
            resetMediaCache();
        }
    };

    /**
     * Compares the cache records with the playlist, and with the service when it is bound, then
     * reports whether any row icon must be redrawn. The activity field must be assigned before
     * execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio192179 activity;

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean refreshAdapter = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect
                // only on the next run.
                final boolean keepCache = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Synchronize cache with playlist and service.

                    boolean isActive = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, a placeholder item is used, so
                    // the service's track is not compared with rows of this list.
                    AudioItem audioItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();

                    // Checking isCancelled on each pass lets onStop end a long playlist scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The downloaded flag is cleared unless caching is on, the uri is
                                // non-empty and the cached file exists on disk. For example, with
                                // caching enabled but the file deleted, the flag goes false and
                                // the list is refreshed.
                                if (cacheItem.downloaded &&
                                        !(keepCache && activity.audioCacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshAdapter = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries start a download without
                                // autoplay, but only for downloadable items that are not streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.kind.isStream()) {
                                            activity.audioCacheService.requestDownload(item.uri,
                                                    false, false);

                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isActive || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshAdapter = true;
                                    }
                                }
                            }
                            // The current track's status is then set from the live service state,
                            // streaming or playing or paused. This happens even when the cache had
                            // no entry for the uri.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refreshAdapter = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refreshAdapter = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Synchronize cache with playlist.

                    final int count = activity.playlist.size();

                    // With no service bound, only the downloaded flags are checked against the
                    // disk.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded &&
                                        !(keepCache && activity.audioCacheService != null &&
                                                uri != null && uri.length() > 0 &&
                                                new File(activity.audioCacheService.getPath(uri)).exists())) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshAdapter);
        }

        @Override
        protected final void onPostExecute(Boolean refreshAdapter) {
            // A cancelled task changes nothing on screen. Otherwise a full notifyDataSetChanged
            // redraws the state icons.
            if (!isCancelled()) {
                if (refreshAdapter && activity.playlistView != null) {
                    // Update item state icons
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most handlers test it
     * for null before sending intents.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * This is true from the moment bindService is called, which keeps onStart and playTrack from
     * binding twice.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored while the service plays
     * a playlist that does not match this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlaybackState constant. A missing
                // extra makes valueOf throw NullPointerException, and an unknown name makes it
                // throw IllegalArgumentException.
                final String playbackStateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                final int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                // Refresh playback UI
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    // Preparing shows the pause button, stops any blinking, and resets the bar and
                    // clock to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The pause button is hidden, and the time text then blinks through blinkTimer
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // the reset.
                        seekBar = (seekBar != null) ? seekBar :
                                (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop, except when it already shows the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Update item state icons
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws all rows, so the per-row play and pause icons follow
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the formatted position. The seek bar moves only when it has
                // been found.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text arriving while the
                // service is stopped is blanked, unless the title already reads no_track; for
                // example, "Song A" during Stopped with the title "Song B" sets the title to "".
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. A TRACK_CHANGED broadcast leaves the screen as
                // it is, and a missing message leaves the title unchanged.
                String errorText = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, alongside the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces this.playlist and is
     * handed to the service, a missing saved file triggers expandPlaylist, and an expanding error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive must be computed before this.playlist is replaced, because it compares
                // the service's playlist with the old one. A service with no playlist also counts
                // as active.
                boolean isActive = (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                // A loaded playlist always gets repeat OFF. Its shuffle mode comes from
                // getShuffleMode, which still reads the old playlist because the assignment has
                // not happened yet.
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist playlist = Radio192179_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio192179.this.playlist = playlist;
                    Radio192179.this.playlist.repeatMode = currentRepeatMode;
                    Radio192179.this.playlist.shuffleMode = currentShuffleMode;
                    // transferPlaylistState carries the service's current track and state onto the
                    // new list before the adapter shows it.
                    transferPlaylistState(Radio192179.this.playlist);
                    refreshAdapter();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    // Transfer playlist to the service
                    if (isActive) {
                        // The new playlist is handed over only when the old one was the one the
                        // service was playing, or when the service had none.
                        audioService.setPlaylist(Radio192179.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking clock if the service was paused on this playlist when
                    // the load finished.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the default playlist
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here (expandPlaylist
                // already asks the manager to save after expanding). The spinner is stopped even
                // when no playlist was delivered.
                boolean isActive = (audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));

                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist playlist = Radio192179_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio192179.this.playlist = playlist;
                    Radio192179.this.playlist.repeatMode = currentRepeatMode;
                    Radio192179.this.playlist.shuffleMode = currentShuffleMode;
                    transferPlaylistState(Radio192179.this.playlist);
                    refreshAdapter();

                    // Transfer playlist to the service
                    if (isActive) {
                        audioService.setPlaylist(Radio192179.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192179.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast with a STATUS extra reaches this point. The extra must
                // name a PlaylistStatus constant, and only ERROR_EXPANDING has an effect.
                final String statusStr = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    private CacheListener mediaCache;

    /**
     * Called when the cache service disconnects.
     */
    private void resetMediaCache() {
        mediaCache = null;
    }

    /**
     * The dialog's content view is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * These track info strings are shown by dialog 2 and saved in the instance state, so the
     * dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched for dialog 3. It is set before showDialog(3) and
     * saved as a Parcelable, so a restart can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds text from a failed stream info request, and isNewBadHtml compares stream uris against
     * it. It is volatile so that writes made on one thread are seen by others.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should show data. It is set when data arrives and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu starts the spinner when this is true.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    private Playlist playlist;

    private CacheSyncTask cacheSyncTask;

    /**
     * Request code for the system write-settings screen. Its result is handled in
     * onActivityResult.
     */
    private static final int REQUEST_OVERLAY_PERMISSION = 50;

    /**
     * These three values serve as runtime permission request codes and as the operation selector
     * in ensureStorageAndSetRingtone. onRequestPermissionsResult maps them to the matching
     * RingtoneManager type.
     */
    private static final int REQUEST_WRITE_RING_SETTINGS = 1;
    private static final int REQUEST_WRITE_NOTI_SETTINGS = 2;
    private static final int REQUEST_WRITE_ALRM_SETTINGS = 3;

    int fallbackLabelRes = -1;
    /**
     * Remembers the ringtone operation and row across permission dialogs. -1 means nothing is
     * pending, and every way out resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Needs write permission for external storage before starting the ringtone service. If the
     * permission is missing, it asks, after a rationale dialog when the system wants one, and the
     * work continues in onRequestPermissionsResult. If the permission is present, it sets the
     * sound at once.
     */
    private void ensureStorageAndSetRingtone(final int permissionType, final int index) {

        // Writing to external storage is required by SetRingtoneService
        pendingPermissionType = permissionType;
        // Both values are saved before any dialog or request, because the rationale listener and
        // the permission callback read the fields, not these parameters.
        pendingPermissionIndex = index;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio192179.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionType);
            }
        }
        else {
            // Write to external storage permission has already been granted
            switch (permissionType) {
                // Maps the request code to the RingtoneManager type. An unknown code sets nothing
                // but still clears the pending fields below.
                case REQUEST_WRITE_RING_SETTINGS:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTI_SETTINGS:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALRM_SETTINGS:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes other than the three ringtone codes go to the base class. The pending
        // fields are cleared after every result, whether granted or denied.
        switch (requestCode) {
            case REQUEST_WRITE_RING_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTI_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALRM_SETTINGS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Shows an explanation first. OK opens the system write-settings screen for this package, and
     * onActivityResult picks the operation up again under REQUEST_OVERLAY_PERMISSION.
     */
    private void requestWriteSettingsPermission(int permissionType, int position) {

        pendingPermissionType = permissionType;
        pendingPermissionIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Returns null when there is no playlist or the index is out of range, so callers can show an
     * error toast instead of failing.
     */
    AudioItem getPlaylistItem(int index) {
        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
        }

        return audioItem;
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indices are ignored, so a tap that resolves to no row does nothing.
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start audio service action: play
                    audioService.setPlaylist(playlist);
                    // The play button always hands the activity's playlist to the service first.
                    // The track index is the playlist's current index, or 0 when there is no
                    // playlist.
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local playlist cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Mirrors the previous button. The local cursor advances with reason MANUAL when
                // the service is not playing this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so the button flips between
                // SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null mode
                // starts the cycle from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }

    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is saved in
     * the bundle and compared with no_track to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarTint;

    /**
     * These are menu group ids. Each context menu item uses the row position as its item id, so
     * onContextItemSelected gets the action from the group and the row from the id.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION_SOUND = 2;
    private static final int MENU_ID_ALARM_SOUND = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_PLAY_TRACK = 14;
    private static final int MENU_ID_PLAY_TRACK_ONLINE = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_CLEAR_PROGRESS = 18;
    private static final int MENU_ID_DELETE_DOWNLOAD = 19;

    // Settings
    private boolean ringtoneMenuEnabled = false;
    /**
     * With these flags set to false, the notification and alarm entries are not added to the menu,
     * and their handlers do nothing if such an item arrives.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // Nothing is added for an invalid position. The track info entry and the title header need
        // the row's item, and a null item falls back to a generic header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as decided by hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(MENU_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_ID_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_ID_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        // The item id holds the row position. Ids of -1 go straight to the base class, so menus
        // built elsewhere with that id are not taken as track actions.
        final int position = item.getItemId();

        if (position != -1) {
            handled = true;

            switch (item.getGroupId()) {
                // Set as ringtone
                case MENU_ID_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // When settings may already be written, it goes straight to the storage
                        // check. Otherwise the write-settings explanation comes first, and the
                        // same type and position are carried through.
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(REQUEST_WRITE_RING_SETTINGS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_RING_SETTINGS, position);
                        }
                    }
                    break;
                // Set as notification sound
                case MENU_ID_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(REQUEST_WRITE_NOTI_SETTINGS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_NOTI_SETTINGS, position);
                        }
                    }
                    break;
                // Set as alarm sound
                case MENU_ID_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(REQUEST_WRITE_ALRM_SETTINGS, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_ALRM_SETTINGS, position);
                        }
                    }
                    break;
                // Share audio
                case MENU_ID_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // The share text is built from the row's own metadata. The station
                                // name is used when that text is empty.
                                String listeningTo = buildNowPlayingText(audioItem);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            StationInfo.getName(Radio192179.this,
                                                    fallbackLabelRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info
                case MENU_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog reads pendingTrackItem to start the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case MENU_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Streams and items that cannot be downloaded are skipped. The bound
                            // cache service is called directly when available; otherwise a
                            // DOWNLOAD intent starts it, with the autoplay flag set to true.
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                // Request download with autoplay
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true);
                                }
                                else {
                                    final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Same route as the entry above, with autoplay false.
                            if (audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                                // Request download with no autoplay
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, false);
                                }
                                else {
                                    final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case MENU_ID_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Delete cached file on disk
                            if (audioCacheService != null) {
                                // Deletes through the bound service when there is one, otherwise
                                // by starting it with a DELETE intent for the item's uri.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_ID_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service. With no bound service the request is
                    // dropped.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Cancel download operation
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_ID_PLAY_TRACK:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ID_PLAY_TRACK_ONLINE:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ID_PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing. Any other row is ignored.
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Start audio service action: pause
                        final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ID_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Start audio service action: stop
                        final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_ID_CLEAR_PROGRESS:
                    if (audioService != null && playlist != null) {
                        // For the current service track, playback is reset and its saved progress
                        // is set to zero. For any other row only the saved progress is zeroed, and
                        // only when the cache service is bound.
                        boolean isPlaylistItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position);
                        boolean refreshList = false;
                        if (isPlaylistItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            // Clear saved playback position
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Group ids not listed above, such as menu items built by the base class, go
                    // to the base class.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192179_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array shared with other screens.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, passing this screen and the key "material".
        return sParentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present
        final MenuInflater inflater = getMenuInflater();
        // The share and refresh items come from this menu resource. Each is then kept, changed or
        // removed by the flags below.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item is cached for the spinner methods. If a spinner was asked for before the
            // menu existed, it starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            // Clearing the field makes startRefreshAnimation only record startProgressWhenReady
            // instead of touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle presses on the action bar items
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share current audio info
                String nowPlayingText = "";
                // The service's now-playing text is preferred, but the no_track text is skipped.
                // The item's uri is appended when showsUri allows it; for example, a title "X"
                // with uri "u" gives the listening_to string formatted with "X", then a space,
                // then "u".
                if (audioService != null && audioService.hasTrack()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        nowPlayingText = nowPlayingText.length() > 0 ?
                                nowPlayingText + " " + audioItem.uri :
                                audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described through
                    // buildNowPlayingText.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing could be described, the station name resolved from fallbackLabelRes
                // is used.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationInfo.getName(this, fallbackLabelRes));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                // Start audio service and stop playback
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh playlist
                saveListPosition();
                // The scroll position is saved first, so refreshAdapter can return to it after the
                // expanded playlist arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so the base class's onOptionsItemSelected
                // also receives them.
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are marked handled only when a playlist exists. Otherwise they
                // go to the base class unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Syncs the title, clock, progress loop and play/pause buttons with the service. It does
     * nothing until the service is bound and playing this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive())
            return;

        if (!audioService.hasTrack()) {
            setCurrentTimeText("0:00");
        }
        else {
            // The title is set here only when the view is not cached. playTrack nulls the cache so
            // that a new track's text is shown.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            final int currentPosition = audioService.getPosition();
            // A position of -1 means there is none, and the clock shows 0:00.
            if (currentPosition != -1) {
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing the runnable before posting it keeps a single one-second progress
                    // loop running however often this is called.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Records the text even when the view cannot be found, so the next lookup or a saved state
     * still has it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Both views are looked up lazily and cached. seekBar is nulled in onStop and found again when
     * needed.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    private void updatePlayPauseButtons(final boolean play) {
        // Pause shows only while playing this screen's playlist. Both buttons use GONE, so the
        // visible one takes the single slot.
        final boolean displayPause = play && isPlaylistActive();

        playButton = (playButton != null) ? playButton :
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE); // Note: Space is removed from flow
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        pauseButton = (pauseButton != null) ? pauseButton :
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);   // Note: Space is removed from flow
            }
        }
    }

    /**
     * Moves the playlist cursor even when nothing can be played. Playback starts only when the
     * adapter has an item at that index and the service reference exists; it then hands the
     * playlist to the service and starts it with the index.
     */
    private void playTrack(final int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioService != null) {
                // Start audio service action: play
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;
                // If the service is known but not bound, the play intent is reused for binding.
                // onServiceConnected then refreshes the UI; when already bound, the refresh
                // happens right away.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * External storage must be mounted. Live streams are refused for every sound type, and the
     * ringtone type is also refused on devices without telephony; each refusal shows a toast
     * naming the type. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = getPlaylistItem(index);
                if (audioItem != null) {
                    boolean isStream = audioItem.kind.isStream();
                    boolean doSet = true;

                    if (isStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        doSet = false;
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        doSet = false;
                    }

                    if (doSet) {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types handled here are valid. Any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void loadPlaylistService(long maxLoadAgeMillis) {
        // Load the saved playlist asynchronously
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.LOAD", null,
                this, Radio192179_PlaylistManager.class);
        // The load is asynchronous. It ends with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast to PlaylistManagerReceiver.
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAgeMillis);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track Info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 keeps its inflated view in trackInfoView. OK and cancel both clear
                // showingTrackInfo, so it is not restored after recreation.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Track Info Progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                // Dialog 3 is an indeterminate wait. Cancelling it stops the fetch task and
                // removes the dialog, so the next showDialog(3) builds a new one and starts a new
                // fetch.
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Each section below follows the same rule: its heading, line and text are VISIBLE when
        // the field is non-empty and GONE when it is not. Only the title always shows, falling
        // back to track_has_no_title.
        if (id == 2) {
            // Track Info
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Track Info: Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Track Info: Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    // Track Info: Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    // Track Info: Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    // Track Info: Shoutcast data
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    // Track Info: Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling any earlier would be clamped to an empty view.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {
            // Track Info Progress
            // NOTE: Assumes that pendingTrackItem has been set with the track item
            final AudioItem audioItem = pendingTrackItem;
            // Preparing dialog 3 starts the fetch. Streams query StreamInfoTask unless their uri
            // equals lastBadHtml, assets are read through AssetInfoTask, and other files use
            // RemoteInfoTask. Every route ends in showTrackInfo, in dialog 2, or in an error
            // toast.
            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        final StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep the unusable page in lastBadHtml;
                                // other codes are ignored.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                                // Dismiss the waiting dialog and show a toast to inform the user.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192179.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(audioItem.uri);
                    }
                    else {
                        // A stream whose uri matches lastBadHtml skips the network request. Its
                        // dialog shows only the item's own title and description.
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // One listener serves both asset and remote tasks. Success clears the pending
                    // state and opens dialog 2 with the item's title and description plus any tag
                    // fields.
                    final TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Dismiss the waiting dialog.
                            removeDialog(3);
                            // Populate the fields. A null trackInfo leaves artist, album and year
                            // empty.
                            trackInfoTitle = audioItem.title;
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        public void onTrackInfoError() {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Can't get selected track info
                                        String message =
                                                getString(R.string.can_not_get_track_info) +
                                                        " " + audioItem.title;
                                        Toast toast = Toast.makeText(Radio192179.this, message,
                                                Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Asset names are resolved relative to the playlist folder when it is
                    // non-empty. For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    boolean isAsset = audioItem.isLocalAsset();

                    if (isAsset) {
                        // Get track info from asset file
                        final AssetInfoTask infoTask = new AssetInfoTask(listener);
                        trackInfoTask = infoTask;
                        try {
                            String fileName = audioItem.uri;
                            String audioFolder = (playlist != null ? playlist.folder : null);
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fileName = audioFolder + "/" + fileName;
                            }
                            final AssetFileDescriptor assetFile = getAssets().openFd(fileName);
                            infoTask.execute(assetFile);
                        } catch (IOException e) {
                            // A file that cannot be opened clears the task and pending item, then
                            // posts a toast naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Can't get selected track info
                                        String message =
                                                getString(R.string.can_not_get_track_info) +
                                                        " " + audioItem.title;
                                        Toast toast = Toast.makeText(Radio192179.this, message,
                                                Toast.LENGTH_LONG);
                                        if (toast != null) {
                                            toast.show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Get track info from online file
                        final RemoteInfoTask infoTask = new RemoteInfoTask(listener);
                        trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    }
                }
            }
            else {
                // With no pending item there is nothing to fetch, and only a generic error toast
                // is posted.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Can't get selected track info
                            String message =
                                    getString(R.string.can_not_get_track_info);
                            Toast toast = Toast.makeText(Radio192179.this, message,
                                    Toast.LENGTH_LONG);
                            if (toast != null) {
                                toast.show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler, which removes dialog
     * 3, fills the fields from the item and any stream result, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {

        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Check for shoutcast data
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        // With a stream result, the song title goes below the station title after
                        // one blank line; for example, "Radio A" and "Song B" become "Radio A", a
                        // blank line, then "Song B". The stats block lists online status, then
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        String lineSeparator =
                                System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title +
                                    lineSeparator +
                                    lineSeparator +
                                    trackResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        String status =
                                trackResult.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                                status + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                trackResult.currentListeners, trackResult.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * "x", the uri "y" gives true and "x" gives false; a null uri always gives false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Builds the "listening to" text from the item's title, details and link
    private String buildNowPlayingText(AudioItem audioItem) {
        // For an item with title "T", artist "A", no album and year "1990", this builds "T (A,
        // 1990)", and then appends a space and the uri if showsUri allows. With no title it uses
        // the uri, or "" when that is empty too. The result is always wrapped in the listening_to
        // string.
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Most of the UI gates on this check: the service must be bound and its playlist must match
     * this screen's playlist.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each tick flips the clock between VISIBLE and INVISIBLE. INVISIBLE keeps the layout space,
     * so the row does not jump. The timer starts on pause and stops on play, on stop, on prepare
     * and in onStop.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    /**
     * blinkOn flips only when the clock view exists, so missing views do not change the phase.
     */
    private boolean blinkOn = false;

    private static String getEventName() {
        // Lower-casing "Radio" makes this return "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * The handler is created with the activity, on the thread that constructs it. Task callbacks
     * use it to post dialog and toast work there.
     */
    private final Handler handler = new Handler();

    /**
     * Before API level 23 there is no write-settings permission, so this always returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only a reported phone type of NONE makes
        // this false.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    // Activity title / list refresh

    private void startRefreshAnimation() {

        // With the menu item present, expanding its action view shows the spinner. Without it, the
        // request is recorded for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The same file name is used for load, save and expand, so all three refer to one stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio192179_playlist.json";

    // Playlist

    private void expandPlaylist() {
        // Places a playlist built only from the path and modes in the manager's static slot, then
        // asks the manager service to expand from the four resource arrays and save afterwards.
        // The result arrives as PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192179_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192179/radio_playlist_687175_236164_192179";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192179_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192179_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192179_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192179_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192179_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void savePlaylist() {

        final Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192179.PlaylistManager.action.SAVE", null,
                this, Radio192179_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name, so the playlist reaches the manager through its
        // static setter. The setter must run before startService.
        Radio192179_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates both the activity's playlist and the service's, which may be the same instance, and
     * saves the choice as PLAYLIST_MODE. Menu callers pass a null message, which skips the toast.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode order, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the preference is stored before the method
                // returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service is updated through its setter, and the local playlist by field. The mode is
     * stored as REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                Activity.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Carries the current track and player state of the service playlist over to the new playlist
    private void transferPlaylistState(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is handed over directly. If it has one that is neither the same object nor a
        // match, it returns early and the service keeps its playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign this.playlist to the new list before calling, so this test asks
                // whether the service already holds that exact instance. If it does, no index
                // needs copying.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item being played.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. For example, with the service index at 2 but its current track at
                    // row 5 of the new list, the index becomes 5.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index could not be matched.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshAdapter() {
        if (playlistView != null) {
            // The adapter is created once, with the radio row layout. Later calls only swap its
            // playlist, so the view's adapter instance never changes.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio192179));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scroll list to the saved position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row saved by saveListPosition, or row 0 when none is stored.
                final int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean isActive = playlist.matches(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isActive) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void saveListPosition() {
        // Save the list position and playback state
        if (layoutManager != null) {
            // Saves the first fully visible row. When no row is fully visible, -1 becomes 0; for
            // example, with row 3 cut off and row 4 whole, 4 is stored.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playback state name and the current index are stored along with the
                        // scroll row whenever a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null messages show nothing. The shared Toast is created lazily with empty text and
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private int displayRotation = -1;

    /**
     * Runs every second while the service is playing. It updates the clock, and the seek bar when
     * it exists, then re-posts itself on whichever view exists, and ends on its own once playback
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // A position of -1 still reaches the seek bar but shows 0:00 as text.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This branch posts to currentTimeView, which has been looked up by the
                        // earlier setCurrentTimeText call when the layout provides it.
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Caches the clock view on first use and silently does nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String timeText) {
        currentTimeView = (currentTimeView != null) ? currentTimeView :
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * These starting colors stay in effect only when no explicit color arrives and the toolbar
     * theme attribute does not resolve.
     */
    private int textColor = -536870913;
    private int toolbarTintColor = -536870913;

    /**
     * SRC_IN keeps each icon's shape and replaces its pixels with the text color. The title and
     * clock text use the same color, so the controls match the toolbar text.
     */
    private void applyThemeColors(int textColor) {
        configureControlsTint(textColor);

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitlelView = (TextView) findViewById(R.id.track_title);
        if (trackTitlelView != null) {
            trackTitlelView.setTextColor(this.textColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void configureControlsTint(int textColor) {
        // -1 means the color is taken from the toolbar theme. Opaque white, 0xFFFFFFFF, is also -1
        // as an int, so it takes the theme path too.
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                this.textColor = ThemeUtils.getTextColor(context);
            }
        } else {
            this.textColor = textColor;
        }
        toolbarTintColor = this.textColor;
        // The tint starts as the text color and is then replaced by the theme's accent, with
        // textColor passed as the second argument, whenever the toolbar theme attribute resolves.
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            this.toolbarTintColor = ThemeUtils.getAccentColor(context, this.textColor);
        }
    }

}
