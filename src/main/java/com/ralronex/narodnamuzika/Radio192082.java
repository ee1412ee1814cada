/*
 * Shows one station's playlist in a list, drives a bound audio playback service through command
 * intents, and mirrors that service's state in the play, pause and stop buttons, a time label and
 * a seek bar. The playlist is built at once from resource arrays, or, when it is expandable,
 * requested from a playlist manager service whose broadcasts later install it, push it into the
 * audio service through syncPlaylist and redraw the adapter. Playback updates come back as
 * broadcasts that apply only while the service holds a playlist matching this one. Long-pressing a
 * track offers setting it as a sound (after permission checks), sharing it, or a track-info dialog
 * filled by background lookup tasks. Service binding and the receivers are set up in onStart and
 * released in onStop, while onCreate only builds views and requests the playlist.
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
 * Acts as the click listener for the control buttons and as the adapter's listener for track taps
 * and for building each track's context menu.
 */
public class Radio192082 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * This receiver and the two below are null while unregistered. onStart creates and registers
     * one only when it is null, and onStop unregisters it and clears it again, so repeated start
     * and stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most UI paths return
     * early or send nothing while it is null.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Null until cacheServiceConnection connects. The download and delete context actions fall
     * back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheListener cacheListener;
    /**
     * Holds the last text passed to setTrackTitle, even when the view could not be found. It is
     * saved across recreation, and the Stopped state and now-playing broadcasts compare it with
     * the no-track string to decide whether to blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * This value and the one below are replaced by applyColors, with a theme colour or the colour
     * passed in.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * -1 means not looked up yet. onCreate fills it once from StationInfo.getIndex, and share text
     * passes it to StationInfo.getName to get the station name.
     */
    int defaultColor = -1;
    /**
     * True while the info dialog (id 2) is meant to be open. It is saved in the instance state,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * This field and the five below hold the info dialog's sections. onPrepareDialog hides every
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved in onSaveInstanceState while the dialog
     * shows and restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The lookup running for dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed, and cleared as soon as any result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. onPrepareDialog reads it to start a lookup, and it is
     * parcelled into the saved state so an interrupted lookup can run again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The sound type (1 to 3) and the track index waiting for a permission answer. -1 in both
     * means nothing is pending; every refusal, cancel or finished result resets both.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private Playlist playlist;
    /**
     * Overwritten in onStart from the stored default play mode.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private boolean retaining;
    /**
     * When true, whichever of refreshList or onServiceConnected first has both a playlist and a
     * service starts track 0 and then clears it. onCreate always resets it to false.
     */
    private boolean pendingAutoPlay;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * serviceBinding marks a bindService call in flight, so onStart does not bind twice.
     * serviceBound is set when the connection arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the matching context-menu entries and their handlers, so a group
     * id with its flag false does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled controls sharing from the context menu. showShareAction controls the toolbar
     * share item.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    /**
     * Marked volatile so a write from StreamInfoTask's error callback is seen by the thread
     * running onPrepareDialog. A stream whose URI equals this value skips the network lookup and
     * gets empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * Set only when needRefresh keeps the refresh item in the menu. While it is null,
     * showRefreshAction can only record startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Set when refresh progress was requested before the menu existed. onCreateOptionsMenu then
     * starts it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it only for expandable playlists.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean enabled = true;
    /**
     * One instance is shared by every instance of this activity and is used by isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    // True when the value differs from the last bad HTML response.
    private boolean isNewHtml(String html) {
        // Null counts as not new, so a stream with no URI goes straight to the dialog with empty
        // metadata.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Copies a stream status result into the dialog fields. With metadata, the title becomes the
     * item title, two line separators and the song title; for example "Radio X" and "Song A" give
     * "Radio X", a blank line, then "Song A". The status section then lists online state, current
     * and unique listeners, peak, maximum and bitrate, one per line. Empty or null metadata leaves
     * the bare title and no status section. Artist, album and year are always blanked, and the
     * description comes from the item.
     */
    private static void updateTrackInfo(Radio192082 activity, AudioItem item, TrackResult metadata) {
        String SEP = System.getProperty("line.separator");
        // The empty check compares by reference with the object TrackResult.empty() returns.
        if (metadata != null && metadata != TrackResult.empty()) {
            if (metadata.getSongTitle().length() > 0)
                activity.trackInfoTitle = item.title + SEP + SEP + metadata.getSongTitle();
            else
                activity.trackInfoTitle = item.title;
            
            // Any status other than 0 reads as online.
            activity.trackInfoShoutcast = (metadata.status != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + SEP +
                activity.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + SEP +
                activity.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + SEP +
                activity.getString(R.string.metadata_max_listeners, metadata.maxListeners) + SEP +
                activity.getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
                /* No metadata found. */
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        
        activity.trackInfoDescription = item.description;
    }

    /**
     * Passes a live stream's status to the dialog. Only the details for codes -1 and -3 are kept
     * in lastBadHtml; any failure closes the waiting dialog with a toast.
     */
    static final class StreamInfoTaskListener implements StreamInfoTask.ResultListener {
        final Radio192082 radio;
        final AudioItem audioItem;

        StreamInfoTaskListener(Radio192082 radio, AudioItem item) {
            this.radio = radio;
            audioItem = item;
        }

        /**
         * Hands off to showTrackInfo, which swaps the progress dialog for the info dialog through
         * the handler.
         */
        @Override
        public final void onResult(TrackResult trackResult) {
            radio.showTrackInfo(audioItem, trackResult);
        }

        /**
         * Whatever the error type, the progress dialog is closed and a toast tells the user that
         * no info could be fetched.
         */
        @Override
        public final void onError(String errorDetails, int trackType) {
            switch (trackType) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    radio.lastBadHtml = errorDetails;
                    break;

                case StreamInfoTask.ERROR_NO_PAGE:
                    break;
            }
            // Posted through the activity's handler, so the dialog removal and the toast run on
            // the thread that created the handler.
            if (radio.handler != null)
                radio.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        radio.removeDialog(3);
                        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    /**
     * Shows a file's tags in the info dialog. A null trackInfo still opens it, with artist, album
     * and year left empty.
     */
    static final class TrackInfoTaskListener implements TrackInfoListener {
        final Radio192082 radio;
        final AudioItem audioItem;

        TrackInfoTaskListener(Radio192082 radio, AudioItem item) {
            this.radio = radio;
            audioItem = item;
        }

        /**
         * The task state is cleared before the dialog opens, so a save that happens afterwards no
         * longer records a lookup as pending.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.trackInfoTask = null;
            radio.pendingItem = null;
            // The progress dialog is removed before the info dialog is shown. showDialog(2) then
            // runs onPrepareDialog, which reads the fields set here.
            radio.removeDialog(3);
            radio.trackInfoTitle = audioItem.title;
            if (trackInfo != null) {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = audioItem.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * A background pass that reconciles cache records with the playlist and the playback state. It
     * clears downloaded flags whose file is gone or when caching is off, re-requests queued
     * downloads when auto-download is on, and rewrites the playing, streaming or paused state of
     * the service's current item. It returns whether anything changed, so onPostExecute redraws
     * the list only when needed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio192082 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            // With no playlist or no bound cache service there is nothing to reconcile, so it
            // reports no change.
            if (radio.playlist == null || radio.audioCacheService == null)
                return new Boolean(cacheChanged);
            // With caching disabled, retainDownloaded is false and every downloaded flag met below
            // is cleared.
            boolean retainDownloaded = CacheSettings.isCacheEnabled();
            boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
            if (radio.audioService != null) {
                // The service's current item counts only when the service holds this same
                // playlist. Otherwise each item is compared with AudioItem.empty().
                boolean playlistsEqual = radio.playlist.matches(radio.audioService.getPlaylist());
                AudioItem playingItem = playlistsEqual ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int count = radio.playlist.size();
                // The loop also ends early once the task is cancelled, as onStop does.
                for (int i = 0; i < count && ! isCancelled(); ++i) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                    boolean matchingUri = item.isSameAs(playingItem);
                    if (radio.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        // A downloaded flag survives only when caching is on and a file exists at
                        // the cache path for that URI.
                        if (cacheItem.downloaded && ! (retainDownloaded && isCachedFileExisting(radio, uri))) {
                            radio.audioCacheService.setDownloaded(uri, false);
                            cacheChanged = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries are requested again only for downloadable items that are
                        // not streams. The last false matches the no-auto-play download action in
                        // the context menu.
                        if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && ! item.kind.isStream())
                                radio.audioCacheService.requestDownload(item.uri, false, false);
                        }
                            // A playing or streaming entry that isn't the service's current track is stale.
                        else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                 && (! playlistsEqual || ! matchingUri)) {
                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }
                    // This runs whether or not the item has a cache record. The current track ends
                    // as STREAMING or PLAYING while the service plays, or PAUSED while it is
                    // paused; a stopped service changes nothing here.
                    if (playlistsEqual && matchingUri) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                cacheChanged = true;
                            }
                            else {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                cacheChanged = true;
                            }
                        }
                        else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
            }
            else {
                // Without a bound audio service, only the downloaded flags are checked and no play
                // state is touched.
                int count = radio.playlist.size();
                for (int i = 0; i < count && ! isCancelled(); ++i) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null)
                        continue;
                    String uri = item.uri;
                        // Check if any downloaded items have been deleted, and update their status.
                    if (radio.audioCacheService.hasItem(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded && ! (retainDownloaded && isCachedFileExisting(radio, uri))) {
                            radio.audioCacheService.setDownloaded(uri, false);
                            cacheChanged = true;
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The whole list is redrawn because the task does not record which rows changed. Nothing
         * happens after a cancel, when nothing changed, or when the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (isCancelled() || ! cacheChanged.booleanValue() || radio.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns false for a null or empty URI or when the cache service is missing, so in those
     * cases the caller clears the downloaded flag.
     */
    private static boolean isCachedFileExisting(Radio192082 radio, String uri) {
        return radio.audioCacheService != null && uri != null && uri.length() > 0
            && new File(radio.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Applies the audio service's broadcasts to this screen's controls and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            
            // Every broadcast is dropped unless the service holds a playlist matching this one. A
            // different playlist playing in the background therefore leaves this screen as it is.
            if (! isCurrentPlaylistPlaying())
                return;
            
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // While preparing, the pause button shows at once and the progress is reset to
                    // 0:00 before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinkTimer(Radio192082.this);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // The title is kept when it already shows the no-track text, or when no title
                    // was ever set; any other title is blanked.
                    case Stopped:
                        resetProgress(Radio192082.this);
                        updatePlayPauseButtons(false);
                        stopBlinkTimer(Radio192082.this);
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer(Radio192082.this);
                        break;

                    // While paused, the play button returns and the time label starts blinking
                    // until a later state stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer(Radio192082.this);
                        break;

                    default:
                        break;
                }
                // Every row is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position arrives in milliseconds. It goes unchanged into the seek bar's
                // progress and is formatted for the time label; a missing extra reads as 0.
                if (seekBar != null) {
                    int seekPositionMilliSecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPositionMilliSecs);
                    setTimeText(TimeFormatter.format(seekPositionMilliSecs));
                }
                else {
                    int seekPositionMilliSecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPositionMilliSecs));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // A missing or empty text becomes the no-track string. A real text is blanked
                // while the service is stopped and the title already shows something other than
                // no-track, which keeps a stopped screen empty.
                String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && ! statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(intentAction)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts. Both branches leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                    /* Not currently used. */
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(intentAction)) {
                    /* Not currently used. */
            }
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED install the manager's current
     * playlist with repeat off and the current shuffle mode, hand it to the audio service and
     * redraw the list. LOADED also saves it back and refreshes the playback display, while
     * EXPANDED ends the refresh progress. NOT_LOADED falls back to a fresh expansion, and an
     * expansion error also ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Worked out before playlist is replaced. It is true when the service has no
                // playlist or holds one matching the old list, so the new list goes to the service
                // only in those cases.
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still sees the old playlist here, so the shuffle choice carries
                // over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio192082_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist carries the service's current track and playback state over to
                    // the new object before the list is redrawn.
                    syncPlaylist(Radio192082.this, playlist);
                    refreshList();
                    // The manager saves its own current playlist, and savePlaylist installs this
                    // one there first.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service has this playlist paused, the time label goes back to
                    // blinking.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinkTimer(Radio192082.this);
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be loaded, so a new one is expanded from the resource
                // arrays. That also starts the refresh progress.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio192082_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio192082.this, playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress ends whether or not the manager had a playlist to hand over.
                hideRefreshAction();
            }
            else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            }
            else if ("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING has an effect,
                // and it ends the refresh progress.
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and the list, restores the dialog and refresh state, and gets a playlist
     * in one of three ways. If the manager is already loading or expanding, the activity waits for
     * its broadcast. An expandable playlist is loaded from the saved file through the manager. Any
     * other playlist is built at once from the resource arrays. Binding to the audio service waits
     * for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192082_activity_title);

        // With the inflated id set to NO_ID, the inflated controls keep the id from their own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }
        // Buttons are looked up only when still null; updatePlayPauseButtons uses the same lazy
        // pattern.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler view, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance, while it is still -1.
        if (defaultColor == -1)
        	defaultColor = StationInfo.getIndex(this);

        boolean showTrackInfo = false;
        
        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was cut off by recreation. It also makes the
            // playlist load below use a max age of 0 instead of one day.
            if (pendingItem != null)
                showTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes straight back on screen, before any service broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingAutoPlay = false;
        // If the manager is already busy for this activity, its broadcast will deliver the
        // playlist, so no second request is sent.
        if (! Radio192082_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192082_track_types, R.array.Radio192082_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist file up to one day old is accepted normally. While the info
                // dialog is open or a lookup is pending, the max age passed is 0.
                loadPlaylist(showingTrackInfo || showTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192082/radio_playlist_687175_236164_192082";
                Playlist.PlaylistExpander tracks = expander
                    .withResources(this, R.array.Radio192082_track_files, R.array.Radio192082_track_titles, R.array.Radio192082_track_descriptions, R.array.Radio192082_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                // Neither playlist nor audioService is set yet at this point, so getShuffleMode
                // returns SEQUENTIAL.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.className = getClass().getName();
                playlist = tracks.build();
                // Also attaches the list adapter. pendingAutoPlay is false, so nothing starts
                // playing from here.
                refreshList();
            }
        }
        else {
            // On a fresh start while a manager job runs, the flags are worked out again. After
            // recreation, the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192082_track_types, R.array.Radio192082_track_files);
                needRefresh = playlistExpandable;
            }
            
            // Only an expansion shows refresh progress; a plain load does not.
            if (Radio192082_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Passing WHITE makes applyColors take the text colour from the toolbar theme.
        applyColors(android.graphics.Color.WHITE);
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String toastMessage) {
        if (toastMessage == null || toastMessage.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null)
            return;
        toast.setText(toastMessage);
        toast.show();
    }

    /**
     * Creates the adapter on the first call and later only swaps in the current playlist. It then
     * scrolls to the row saved by savePosition and handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        int itemResource = R.layout.audio_list_row_radio192082;
        
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, itemResource));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Written as listIndex by savePosition; 0 when nothing has been saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play starts track 0 only when the service is stopped, or is paused on a different
        // playlist. A service playing or paused on this playlist keeps its track, and the flag is
        // cleared either way.
        if (pendingAutoPlay && playlist != null && audioService != null) {
            boolean isPlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && ! isPlaying))
                playTrack(0);
            pendingAutoPlay = false;
        }
    }

    /**
     * Sets the current index first, then acts only if the adapter has a row at that index and the
     * service is bound. The service receives this playlist and a play intent with the index;
     * starting it as a started service keeps playback going after unbinding. If not yet bound it
     * also binds, otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next updatePlaybackUi looks the view up again and writes the
            // service's now-playing text into it.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Replaces the manager's current playlist with one built from path, modes and class name only,
     * then sends the EXPAND action with the four resource array ids. SAVE_AFTER_EXPANDING,
     * together with the same file name loadPlaylist uses, has the manager write the result there.
     * The outcome comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192082_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192082/radio_playlist_687175_236164_192082";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        
        // Installed before the request is sent, so the manager's current playlist is already this
        // one when the intent arrives.
        Radio192082_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192082_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192082_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192082_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192082_track_types);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192082_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // Starts the refresh progress now, or as soon as the options menu exists.
        showRefreshAction();
    }

    /**
     * Asks the manager to read the station's JSON file, passing maxAgeMillis as the maximum age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.LOAD", null, this, Radio192082_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192082_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves its current playlist, so this activity's list is installed there before
     * the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.action.SAVE", null, this, Radio192082_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192082_playlist.json");
        Radio192082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives newPlaylist to the audio service without losing its place. When the service's list is
     * a different object from this activity's playlist and matches newPlaylist, the service's
     * current track is found in newPlaylist and made current there. For example, a track at index
     * 3 in the old list that now sits at 5 becomes index 5. If that other object does not match,
     * the method returns and nothing changes.
     */
    private void syncPlaylist(Radio192082 activity, Playlist newPlaylist) {
        if (activity.audioService == null || newPlaylist == null)
            return;

        Playlist serviceListener = activity.audioService.getPlaylist();
        
        if (serviceListener != null) {
	        Playlist.prepare();
	        
	        if (! serviceListener.isSameObject(activity.playlist)) {
                if (! serviceListener.matches(newPlaylist))
                    return;
                int currentTrackIndex = serviceListener.getCurrentIndex();
                // The stored index is trusted only when it points at the item the service is
                // playing. An index of -1 or a mismatch triggers a search.
                if (currentTrackIndex == -1 || ! AudioItem.sameTrack(serviceListener.getItem(currentTrackIndex), activity.audioService.getCurrentItem())) {
                    AudioItem currentItem = activity.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrackIndex = newPlaylist.indexOf(currentItem);
                        // When the item itself is not found, a URI match is tried. With no match
                        // the index stays -1, isValidIndex rejects it, and newPlaylist keeps its
                        // own current index.
                        if (currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentTrackIndex = -1;
                }
                
                if (newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
	        }
	        
	        // The service's playback state is copied whenever the service holds any playlist, even
	        // when that playlist is the same object.
	        newPlaylist.playbackState = activity.audioService.getState();
        }
        
        // Also reached when the service has no playlist at all, in which case newPlaylist is
        // simply installed.
        activity.audioService.setPlaylist(newPlaylist);
        activity.audioService.playerType = 3;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and an action is pending, it
     * continues; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            }
            else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * On return to an expandable playlist, ads are refreshed and the manager's last status is
     * followed up: EXPANDED starts a new expansion, SAVED reloads a file up to a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Radio192082_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share shows as an always-visible icon or is removed. The refresh item is kept only while
     * needRefresh is set; if progress was asked for before the menu existed, it starts now that
     * the item is there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Applies the mode to this playlist and to the service's playlist, then stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences with a synchronous commit. A toast
     * follows only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist svcList = audioService != null ? audioService.getPlaylist() : (Playlist) null;
        if (svcList != null)
            svcList.shuffleMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service receives the mode through its own setter, and this playlist's field is set
     * directly. The name is then stored under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Lower-cases the type word, which gives radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indices from the adapter are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Play gives this playlist to the service and requests its current index, or 0 without a
     * playlist. Pause and stop go to the service only when it is bound. Previous and next go to
     * the service only while it holds this playlist; otherwise they move this playlist's cursor
     * and redraw, or show an error toast when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;

            // Shuffle toggles between two states and announces the new one with a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
                
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or a
            // null mode counts as OFF, so the first tap selects ONE_TRACK.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                break;
        }
    }

    /**
     * push marks an item as handled here. The shuffle items, and the repeat items when there is no
     * playlist, still fall through to the base class.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean push = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";
                // The text comes from the service's now-playing text, with the item's URI added
                // when the item shows it. Without a service track, the playlist's current item is
                // used. If both give nothing, the station name is used. For example, now-playing
                // "Song" with a shown URI gives the listening-to text for "Song", then a space and
                // the URI.
                if (audioService != null && audioService.hasTrack()) {
                    String now = audioService.getNowPlayingText();
                    if (now != null && now.length() > 0 && ! now.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, now);
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.showsUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += serviceItem.uri;
                    }
                }
                else if (playlist != null) {
                    int itemIndex = playlist.getCurrentIndex();
                    if (itemIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item2);
                    }
                }
                
                if (message.length() == 0)
                    message = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                push = true;
                break;
                
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                push = true;
                break;
            
            case R.id.refresh:
                // The scroll position is saved before the expansion, so the list returns to the
                // same row once it reloads.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                push = true;
                break;
            
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    push = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    push = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    push = true;
                }
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                push = true;
                break;
        }

        return push || super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing when there is no blink timer. The label's visibility is left to each tick.
     */
    private static void startBlinkTimer(Radio192082 activity) {
        if (activity.blinkTimer != null)
            activity.blinkTimer.start();
    }

    /**
     * Stopping also makes the time label visible again, because a blink may have left it hidden.
     * Nothing happens until the label has been looked up.
     */
    private static void stopBlinkTimer(Radio192082 activity) {
        if (activity.blinkTimer != null && activity.timeCurrentView != null) {
            activity.blinkTimer.stop();
            activity.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Looks up the seek bar if needed, which onStop clears, then shows position 0 and 0:00.
     */
    private static void resetProgress(Radio192082 activity) {
        if (activity.seekBar == null)
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setTimeText("0:00");
    }

    /**
     * Takes the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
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
     * Binds to the audio service once per visible period, using the START action with player type
     * 3. BIND_AUTO_CREATE creates the service if needed. It then registers the three receivers and
     * refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // This returns at once unless a service reference from an earlier binding is still held.
        // onServiceConnected calls it again once the binding arrives.
        updatePlaybackUi();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back. While the info dialog shows,
     * the scroll offset is read live from its scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a lookup is in progress, so onCreate reads null
        // otherwise.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Set in onCreate from the display's rotation.
     */
    private int lastRotation = -1;

    /* Called when the activity is going to start interacting with the user. */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change teardown. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the first fully visible row as listIndex, which refreshList scrolls back to, along
     * with the playlist's state name and current index. All are written in one synchronous commit.
     */
    private void savePosition() {
        if (layoutManager == null)
            return;
        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1)
            firstIndex = 0; // First item is partially visible.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /* Called when the system is about to start resuming a previous activity. */
    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshList can scroll back to it after
        // the activity returns.
        super.onPause();
        savePosition();
        retaining = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, then the cache pass is cancelled, the service unbound, the receivers unregistered
     * and the timers stopped. Unbinding does not stop playback that was started with startService.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && ! Radio192082_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (blinkTimer != null)
            blinkTimer.stop();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(positionUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(positionUpdater);

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is ended, and a pending start request is dropped.
        hideRefreshAction();
    }
    
    /**
     * Handles binding to the audio service. A service with no playlist, or an empty one, is given
     * this playlist. A service already holding a matching playlist replaces this one, so the list
     * and the service share one object and its current index. A playlist that does not match is
     * left alone. A pending auto-play then starts track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only holds a reference to the service, so the checks below still allow
            // for a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            
            updatePlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinkTimer(Radio192082.this);

            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.matches(existingPlaylist)) {
                        Playlist newPlaylist = existingPlaylist;
                        
                        // The adapter is pointed at the service's object as well, so its rows read
                        // the same current index and state.
                        Radio192082.this.playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(existingPlaylist);
                    }
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, opens this station's cache data file in the cache service. On disconnect, the
     * bound flag and the listener are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile("Radio192082_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192082_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id carries the track index and the group id chooses the action, as
     * onCreateTrackContextMenu sets them. An id of -1 and unknown groups go to the base class.
     * Groups 1 to 3 set sounds, 4 shares, 6 opens track info, 11 to 13 download with or without
     * auto-play or cancel, 14 and 15 play, 16 and 17 pause or stop the current track, 18 rewinds
     * and 19 deletes a cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;

        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without write-settings access, the user is first sent to the system screen.
                    // onActivityResult then resumes the action.
                    if (canWriteSettings())
                        setSoundWithPermission(1, trackIndex);
                    else
                        requestWriteSettingsPermission(1, trackIndex);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, trackIndex);
                    else
                        requestWriteSettingsPermission(2, trackIndex);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, trackIndex);
                    else
                        requestWriteSettingsPermission(3, trackIndex);
                }
                break;
        
            // Shares the same text format as the toolbar share, built from this item, with the
            // station name if the text is empty.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
                
            // Stores the item and opens the progress dialog. onPrepareDialog then starts the
            // lookup for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
                
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable items that are not streams qualify. With the cache service
                    // bound the request goes straight to it; otherwise an intent with AUTOPLAY
                    // true starts the service.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.kind.isStream()) {
                        if (audioCacheService != null)
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
                
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.kind.isStream()) {
                        if (audioCacheService != null)
                            audioCacheService.requestDownload(audioItem.uri, false, false);
                        else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
                
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 16:
                // Acts only on the row that is current in the service's matching playlist; other
                // rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
                
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
                
            // For the track playing in the service, playback is reset and its stored cache
            // progress set to 0. For other tracks only the progress is reset, and only when the
            // cache service is bound. The list is redrawn only if something changed.
            case 18:
                if (audioService == null || playlist == null)
                    break;
                boolean listChanged = false;
                    /* True if the selected track is playing. */
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    audioService.resetPlayback();

                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    listChanged = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                    listChanged = true;
                }
                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
                
            // Deletes the cached copy directly when the cache service is bound, or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        
        return processed;
    }

    /**
     * Invalid indices get no menu. The info entry appears only for a non-null item. The ringtone
     * entry also needs a phone radio. Each entry's item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || ! playlist.isValidIndex(trackIndex))
            return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }

        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Requires mounted external storage. It refuses live streams, and refuses ringtones on devices
     * without telephony. Otherwise it hands the item, the playlist folder and the type to
     * SetRingtoneService, whose answer is broadcast to SetRingtoneReceiver.
     */
    private void setSound(int trackIndex, int type) {
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                else
                    item = null;
                if (item != null) {
                    if (item.kind.isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (! hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent intent = new Intent(Radio192082.this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android 6.0 (API 23) this always reports true; from then on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            return Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means the device
     * has no phone radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    // The type is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void setSoundWithPermission(int type, int trackIndex) {
        // The sound type is also used as the permission request code, so
        // onRequestPermissionsResult maps codes 1, 2 and 3 back to ringtone, notification and
        // alarm using the stored pendingPosition.
        pendingType = type;
        pendingPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, the explanation dialog is shown first, and only OK sends
            // the request. Cancel, any other button and dismissal drop the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio192082.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;

                                default:
                                    pendingType = -1;
                                    pendingPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            switch (type) {
                case 1: setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);        break;
                case 2: setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);    break;
                case 3: setSound(trackIndex, RingtoneManager.TYPE_ALARM);           break;
                default: break;
            }
            
            // Once permission is already held, the sound is set at once and nothing stays pending.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, and
     * onActivityResult continues from there. Cancel or dismissal drops the pending action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingType = type;
        pendingPosition = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;

                        default:
                            pendingType = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(Radio192082.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The pending fields are cleared after every result, granted or refused, including codes
     * passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
                
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
                
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup. Closing dialog 2 either way clears showingTrackInfo. Cancelling dialog 3 cancels the
     * task and removes the dialog, so the next showDialog(3) creates it again.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        final Radio192082 activity = this;
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
                
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            activity.removeDialog(3);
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
     * For dialog 2, fills each section and hides its heading, divider and text when the string is
     * null or empty; a missing title shows a placeholder string. For dialog 3, starts the lookup
     * for pendingItem: a status query for streams, tag reading from an asset for local files, and
     * a remote tag read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog was opened by one of the lookup paths.
            if (! showingTrackInfo || trackInfoView == null)
                return;

            TextView text;
            View heading, line;
                        
            text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    text.setText(trackInfoTitle);
                else
                    text.setText(getString(R.string.track_has_no_title));
            }
            
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
        
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
    
                    // The scroll is posted, so it runs after the current pass, once the text set
                    // above is in place, and returns to trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                }
            }
            else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (text != null)
                    text.setVisibility(View.GONE);
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    // A URI equal to lastBadHtml, or a null one, skips the network and shows the
                    // dialog with empty metadata.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTaskListener listener = new StreamInfoTaskListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, TrackResult.empty());
                }
                else {
                    this.pendingItem = item;
                    TrackInfoTaskListener listener = new TrackInfoTaskListener(this, item);
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the playlist has a non-empty
                            // folder, and the bare uri otherwise. For example, folder "audio" and
                            // uri "a.mp3" give "audio/a.mp3".
                            String path = audioFolder != null && ! "".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    /**
     * Clears the task state at once, then through the handler removes dialog 3 and opens dialog 2.
     * Its fields are filled by updateTrackInfo, and the scroll starts at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio192082.this.removeDialog(3);
                    updateTrackInfo(Radio192082.this, item, metadata);
                    Radio192082.this.trackInfoScrollY = 0;
                    Radio192082.this.showingTrackInfo = true;
                    Radio192082.this.showDialog(2);
                    Radio192082.this.isNewHtml(item.uri);
                }
            });
    }

    /**
     * statusText is updated even when the view cannot be found, so a later save still keeps the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The time label is looked up once and cached. onStop does not clear it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Cancels any running lookup so its result never reaches the destroyed screen, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    // Color.WHITE (-1) selects the colour from the toolbar theme.
    private void applyColors(int color) {
        // With any colour other than WHITE, that colour is used for text directly. With WHITE, the
        // text colour is taken from the toolbar theme, if one resolves.
        if (color == android.graphics.Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        }
        else
            textColor = color;
        
        // The tint starts as the text colour and is replaced by the theme's accent colour when the
        // toolbar theme resolves.
        tintColor = textColor;
        int toolbarPopupThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarPopupThemeId != 0)
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarPopupThemeId),
                textColor);

        // The play, pause and stop icons are tinted, and the title and time labels coloured, all
        // with the same text colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, and onCreateOptionsMenu acts on it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
        
    }
    
    /**
     * Collapses the action view when there is one, and always drops a request that has not been
     * carried out.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Any swatch colour other than WHITE becomes the control bar's background. rgb then goes to
     * applyColors, where WHITE again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedDarkSwatchRgb, int rgb) {
        if (mutedDarkSwatchRgb != android.graphics.Color.WHITE) {
            toolbarColor = mutedDarkSwatchRgb;
            final LinearLayout audioContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (audioContainer != null)
                audioContainer.setBackgroundColor(toolbarColor);
        }
        applyColors(rgb);
    }

    /**
     * True when the service is bound and holds a playlist matching this one, whatever its playback
     * state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return  audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying(); 

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Works only while the service holds this playlist. Shows the position, schedules
     * positionUpdater one second ahead while playing, and sets the buttons; with no track, the
     * time shows 0:00.
     */
    private void updatePlaybackUi() {
        if (audioService == null || ! isCurrentPlaylistPlaying())
            return;

        if (audioService.hasTrack()) {
            // The title is written only when the view is not cached yet, as after playTrack or
            // onStop. Otherwise the broadcasts keep it up to date.
            if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                
            int seekPositionMilliSecs = audioService.getPosition();
            
            // A position of -1 means none is known and shows as 0:00.
            if (seekPositionMilliSecs != -1)
                setTimeText(TimeFormatter.format(seekPositionMilliSecs));
            else
                setTimeText("0:00");

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing the callback first leaves only one update pending, so repeated
                    // calls do not make the clock tick faster.
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
        else
            setTimeText("0:00");
        
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each tick flips the time label between visible and invisible. It is started on pause and
     * stopped by the other playback states and by onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible ^= true;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Created along with the activity. The lookup listeners and showTrackInfo post dialog changes
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every second while the service plays, on the seek bar when there is one,
     * otherwise on the time label. It therefore stops by itself when playback stops, and onStop
     * removes any pending run from both views.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int positionMilliSecs = audioService.getPosition();
                if (positionMilliSecs != -1) {
                    seekBar.setProgress(positionMilliSecs);
                    setTimeText(TimeFormatter.format(positionMilliSecs));
                }
                else {
                    seekBar.setProgress(positionMilliSecs);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(positionUpdater, 1000L);
            }
            else {
                int positionMilliSecs = audioService.getPosition();
                if (positionMilliSecs != -1)
                    setTimeText(TimeFormatter.format(positionMilliSecs));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps "title (album, artist, year)" in the listening-to string, leaving out missing parts
     * and dropping the parentheses when all three are missing. The URI is added when the item
     * shows it. For example, title "Song", artist "A" and year "1999" without an album give "Song
     * (A, 1999)". Without a title, only the URI is used, and with neither the wrapped text is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String artistAlbum = "";
        if (item == null || item.title == null || item.title.length() <= 0) {
            if (item != null && item.uri != null && item.uri.length() > 0)
                artistAlbum = item.uri;
        }
        else {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            artistAlbum = title;
            
            if (haveAlbum || haveArtist || haveYear)
                artistAlbum += " (";

            if (haveAlbum) {
                artistAlbum += album;
                if (haveArtist)
                    artistAlbum += "," + " " + artist;
                if (haveYear)
                    artistAlbum += "," + " " + year;
            }
            else if (haveArtist) {
                artistAlbum += artist;
                if (haveYear)
                    artistAlbum += "," + " " + year;
            }
            else if (haveYear)
                artistAlbum += year;

            if (haveAlbum || haveArtist || haveYear)
                artistAlbum += ")";

            if (item.showsUri())
                artistAlbum += (! "".equals(artistAlbum) ? " " : "") + item.uri;
        }

        return getString(R.string.listening_to, artistAlbum);
    }
}
