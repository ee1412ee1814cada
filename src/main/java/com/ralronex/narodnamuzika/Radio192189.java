/*
 * Drives a playlist screen for audio items. It builds or loads the playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * start-service intents. Playback state comes back as broadcasts, which AudioServiceReceiver turns
 * into title, elapsed-time, progress and play/pause button updates. PlaylistManagerReceiver
 * installs the playlists that a separate playlist-manager service has loaded or expanded. onStart
 * binds the service and registers the receivers; onStop saves, unbinds and unregisters them.
 * Context-menu actions cover track info dialogs, sharing, cache downloads and setting a track as a
 * ringtone, notification or alarm sound after permission checks.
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
 * The activity is its own click listener for the control buttons and the adapter's track-click and
 * context-menu listener. PlaylistAdapter rows therefore route taps into onTrackSelected and
 * long-presses into onCreateTrackContextMenu, both of which work on this screen's playlist field.
 */
public class Radio192189 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Ids passed to showDialog. The in-progress dialog (3) starts an info request in
     * onPrepareDialog, and the request's callbacks later remove it and show the result dialog (2).
     * onCreateDialog and onPrepareDialog both switch on these two values.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_IN_PROGRESS_DIALOG = 3;

    private static boolean initialized = true;
    /**
     * A single checker shared by every instance of this activity; isParentReachable asks it about
     * the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * An inner, non-static receiver, so it can read and update the activity's views and fields
     * directly. onStart registers it for the service's state, position, now-playing text, track
     * and error broadcasts, and onStop unregisters it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service holds a playlist matching this
            // screen's. Playback of some other list therefore never moves this screen's progress,
            // title or buttons.
            if (isPlayingPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the extra is absent.
                    // The state extra must therefore always carry a valid constant name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    switch (playbackState) {
                        case Stopped:
                            // The seek bar is looked up lazily here because onStop nulls
                            // progressBar. The layout may have no seek bar at all, which is why
                            // the lookup result is checked again before use.
                            if (progressBar == null)
                                progressBar = (SeekBar) findViewById(R.id.seekbar);
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setElapsedText("0:00");
                            updatePlayPauseButtons(false);
                            // The blink timer may be stopped while the elapsed text is in its
                            // invisible phase, so the text is forced visible after stopping. The
                            // Preparing and Playing cases repeat this for the same reason.
                            if (blinker != null) {
                                if (elapsedText != null) {
                                    blinker.stop();
                                    elapsedText.setVisibility(View.VISIBLE);
                                }
                            }
                            // On stop the title is blanked, except when statusText (the last value
                            // given to setTitleText) is the no-track message; in that case the
                            // message stays on screen.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTitleText("");
                            break;
                        case Preparing:
                            // Preparing shows the service's now-playing text at once and resets
                            // the bar and the time to 0:00, so the previous track's position does
                            // not linger while the new one loads.
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (elapsedText != null) {
                                    blinker.stop();
                                    elapsedText.setVisibility(View.VISIBLE);
                                }
                            }
                            if (progressBar != null)
                                progressBar.setProgress(0);
                            setElapsedText("0:00");
                            break;
                        case Playing:
                            // updatePlaybackUi refreshes the time and buttons and, because the
                            // service now reports playing, queues progressUpdater to tick every
                            // second.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (elapsedText != null) {
                                    blinker.stop();
                                    elapsedText.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Paused:
                            // Paused freezes the time and makes it blink through
                            // blinkTimerCallback. Only the Stopped, Preparing or Playing cases
                            // stop the blinking again.
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                                blinker.start();
                            break;
                    }
                    // Every state change redraws all rows so the adapter can restyle the current
                    // track. recyclerView is set in onCreate, before onStart registers this
                    // receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // The seek position extra, defaulting to 0 when missing, moves the bar
                        // when one exists and always updates the elapsed text through
                        // TimeFormatter.
                        int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(progress);
                        setElapsedText(TimeFormatter.format(progress));
                    }
                    else {
                        int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setElapsedText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // A non-empty text is shown unless the service is stopped and the title is not
                    // the no-track message; then the title is blanked. For example, text "Song"
                    // while Stopped with statusText "Song" yields "". Empty or missing text shows
                    // the no-track string.
                    if (text != null && text.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                    text = "";
                            }
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // Service errors reuse the title line as a status display. A broadcast without
                    // a message leaves the current title unchanged.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTitleText(message);
                }
            }
        }    // onReceive
    }    // AudioServiceReceiver

    // Broadcast receiver for PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. The playlist itself arrives through the
         * manager's static current-playlist holder, not in the broadcast, and the receiver copies
         * it into this screen and, where appropriate, into the service.
         */
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced. It is true when the service
                // had no list or still held this screen's old one, and only then is the service
                // re-pointed below, so another screen's playback is left alone.
                boolean updateServicePlaylist = ((audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                        playlist))));
                // A loaded list always starts with repeat off. It inherits the shuffle mode that
                // getShuffleMode reads from the old playlist, which is still in place at this
                // point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null result from the holder leaves the current playlist, adapter and service
                // untouched. No save happens in that case either.
                Playlist newPlaylist = Radio192189_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // assignPlaylistToService runs before the adapter refresh, so the new list
                    // already carries the service's current index and playback state when rows are
                    // bound.
                    assignPlaylistToService(playlist);
                    refreshAdapter();

                    // Writes the freshly loaded list back through the manager's SAVE action.
                    // savePlaylist also sets it as the manager's current playlist.
                    savePlaylist();

                    // assignPlaylistToService returns early when the service's list does not match
                    // the new one. Here the hand-over is forced whenever the service held this
                    // screen's previous list or none, and the player type is set to 3 as
                    // everywhere else in this screen.
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The controls are refreshed against the new list, and a paused service
                    // restarts the blinking time that belongs to the paused state.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, for example because it is older than the
                // maximum age. The list is rebuilt from resources instead, and the result arrives
                // here later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This mirrors PLAYLIST_LOADED but does not save, because expandPlaylist already
                // asks the manager to save after expanding. The refresh spinner stops even when no
                // playlist came back.
                boolean updateServicePlaylist = ((audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(
                        playlist))));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio192189_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    assignPlaylistToService(playlist);
                    refreshAdapter();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other name. Only an expansion failure needs handling here: it stops the spinner
                // that expandPlaylist started.
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }    // onReceive
    }    // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }    // AudioCacheServiceReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }    // SetRingtoneReceiver

    /**
     * The binder carries a reference from which the AudioService is taken. Once connected, the
     * screen syncs its controls and reconciles its playlist with the one the service already
     * holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference may yield null, and every later use of audioService in this class is
            // guarded by a null check.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // An empty service takes this screen's list without auto-playing. A service holding a
            // matching list keeps its own instance; this screen and its adapter adopt that
            // instance so both share one current index and state. A non-matching list is left
            // playing.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist plist = audioService.getPlaylist();
                    if (plist == null || plist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.matches(plist)) {
                        playlist = plist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(plist);
                    }

                    // A pending auto-play starts the first track once the service is available.
                    // The flag is then cleared so the start happens only once per request.
                    if (needsAutoPlay) {
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }
        }    // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };    // playerConnection

    /**
     * Connection for the cache service. On connect it opens the cache file
     * "Radio192189_cache.dat", built from the class prefix.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.openFile("Radio192189" + "_cache.dat");
        }    // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName n) {
            cacheBound = false;
            // A lost cache connection also clears pendingLoader along with the bound flag.
            pendingLoader = null;
        }
    };    // cacheConnection

    /**
     * A background pass that reconciles each item's cache record with the disk and the service. It
     * clears stale downloaded flags, requests queued items when auto-download is on, and sets
     * PLAYING, STREAMING, PAUSED or STOPPED markers to match the service. It returns whether
     * anything changed, so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Radio192189 activity;

        protected final Object doInBackground(Object[] params) {
            boolean updateUI = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // This flag only controls whether a downloaded item's file is checked on disk.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // samePlaylist gates all play-state updates below. When the service plays
                    // another list, items are compared with AudioItem.empty() instead of the
                    // service's current item.
                    boolean samePlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    AudioItem playingOrCurrentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every step, so the cancel(true) in onStop ends the
                    // scan partway through a long list.
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean samePlayingOrCurrentItem = (item
                                    .isSameAs(playingOrCurrentItem));
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null
                                                && fromUri != null
                                                && fromUri.length() > 0) {
                                            fileExists = new File(
                                                    activity.cacheService
                                                            .getPath(fromUri))
                                                    .exists();
                                        }
                                    }
                                    // A record marked downloaded is cleared whenever caching is
                                    // off or the file is gone. With cacheEnabled false, fileExists
                                    // stays false, so every downloaded flag is cleared without the
                                    // disk being touched.
                                    if (!cacheEnabled || !fileExists) {
                                        activity.cacheService.setDownloaded(
                                                fromUri, false);
                                        updateUI = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are requested, except
                                // streams and items that are not downloadable. The two false flags
                                // match those the plain download menu action passes.
                                if (autoCache
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.cacheService
                                                .requestDownload(
                                                        item.uri,
                                                        false,
                                                        false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A row still marked PLAYING or STREAMING is reset to STOPPED
                                    // unless it is the service's current item in the same list.
                                    // Markers left by earlier tracks are cleared this way.
                                    if (!samePlaylist || !samePlayingOrCurrentItem) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The current item then gets the live state: STREAMING or PLAYING
                            // while the service plays, PAUSED while it is paused. A stopped
                            // service leaves the record as it is. Each such update sets updateUI,
                            // so the rows redraw.
                            if (samePlaylist) {
                                if (samePlayingOrCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.STREAMING);
                                            updateUI = true;
                                        }
                                        else {
                                            activity.cacheService.setStatus(
                                                    fromUri,
                                                    CacheItem.CacheState.PLAYING);
                                            updateUI = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PAUSED);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }    // for
                }    // if (activity.audioService != null)
                else {
                    // Without a service only downloaded flags can be checked. Play-state markers
                    // are left as they are, because there is no current item to compare against.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count && !isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled) {
                                        if (activity.cacheService != null
                                                && fromUri != null
                                                && fromUri.length() > 0) {
                                            fileExists = new File(
                                                    activity.cacheService
                                                            .getPath(fromUri))
                                                    .exists();
                                        }
                                    }

                                    if (!cacheEnabled || !fileExists) {
                                        activity.cacheService.setDownloaded(
                                                fromUri, false);
                                        updateUI = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            // The flag is boxed because the raw AsyncTask returns an Object; onPostExecute unboxes
            // it.
            return new Boolean(updateUI);
        }    // doInBackground

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the scan. A task cancelled before this point never redraws,
         * even if it found changes.
         */
        protected final void onPostExecute(Object result) {
            boolean updateUI = ((Boolean) result).booleanValue();
            if (!isCancelled() && updateUI) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }    // onPostExecute
    }    // CacheSyncTask

    /**
     * Holds the running sync task so onStop can cancel it and drop the reference.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public final void onTrackSelected(int index) {
        if (index >= 0) {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }    // onItemClicked

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                              int itemIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            itemIndex, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(
                                1,
                                itemIndex, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(
                            2,
                            itemIndex, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(
                            3,
                            itemIndex, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(
                            4,
                            itemIndex, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }    // onCreateItemContextMenu

    @Override
    protected String getActivityTitleForAnalytics() {
        // These title and type strings feed the base activity's analytics hooks.
        return getString(R.string.Radio192189_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names are read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_SYSTEM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        handleSetSoundRequest(pendingRequestCode, pendingItemIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play first hands this screen's playlist to the service, so pressing play here
                // takes playback over from any other list. It then starts the current index, or 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int which = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", which);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service plays this list, previous goes to the service. Otherwise only
                // the local current index moves and the rows redraw; no playback starts. The next
                // branch follows the same pattern with a manual advance.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. setShuffleMode updates both playlists,
                // stores the choice and shows the toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from off to one track to all tracks and back to off. A missing
                // playlist or mode counts as off, so the first tap then selects one track.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = true;
        int action = item.getItemId();
        if (action != -1) {
            switch (item.getGroupId()) {
                case 1:    // set as ringtone
                    // Sound actions need system write access. Without it, showWriteSettingsDialog
                    // parks the request and sends the user to the settings screen, and
                    // onActivityResult resumes it. The notification and alarm groups follow the
                    // same pattern.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            handleSetSoundRequest(1, action);
                        else
                            showWriteSettingsDialog(1, action);
                        return true;
                    }
                    break;
                case 2:    // set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            handleSetSoundRequest(2, action);
                        else
                            showWriteSettingsDialog(2, action);
                        return true;
                    }
                    break;
                case 3:    // set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            handleSetSoundRequest(3, action);
                        else
                            showWriteSettingsDialog(3, action);
                        return true;
                    }
                    break;
                case 4:    // share
                    // Shares the row's formatted now-playing text, or a listening-to line naming
                    // the station when that text is empty. A missing playlist or item shows a
                    // toast and nothing is sent.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(action);
                            if (item2 != null) {
                                String shareString = getNowPlayingText(item2);
                                if (shareString.length() == 0)
                                    shareString = getString(
                                            R.string.listening_to,
                                            StationInfo.getName(this, themeIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    break;
                case 6:    // track info
                    // Stores the item and opens the progress dialog. onPrepareDialog for that
                    // dialog then starts the info task that matches the item's kind.
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(action);
                        if (item3 != null) {
                            item3.kind.isStream();
                            trackInfoItem = item3;
                            showDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11:    // download and play
                    // Download-and-play (11) and download (12) differ only in the auto-play flag.
                    // Streams and non-downloadable items are skipped. Without a bound cache
                    // service, the request is sent as a DOWNLOAD intent to AudioCacheService
                    // instead.
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(action);
                        if (item4 != null) {
                            if (item4.isDownloadable()) {
                                if (!item4.kind.isStream()) {
                                    if (cacheService != null) {
                                        cacheService.requestDownload(
                                                item4.uri,
                                                false,
                                                true);
                                    }
                                    else {
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, context,
                                                AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                                item4.uri);
                                        intent.putExtra(
                                                "com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 12:    // download
                    if (playlist != null) {
                        AudioItem item5 = playlist.getItem(action);
                        if (item5 != null) {
                            if (item5.isDownloadable()) {
                                if (!item5.kind.isStream()) {
                                    if (cacheService != null) {
                                        cacheService.requestDownload(
                                                item5.uri,
                                                false,
                                                false);
                                    }
                                    else {
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent(
                                                "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                                null, context,
                                                AudioCacheService.class);
                                        intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                                item5.uri);
                                        intent.putExtra(
                                                "com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:    // cancel download
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem item6 = playlist.getItem(action);
                        if (item6 != null) {
                            cacheService.cancelDownload(item6.uri);
                        }
                    }
                    break;
                case 19:    // delete cached file
                    // Deletes the row's cached file, directly through the bound service or through
                    // a DELETE intent when it is not bound.
                    if (playlist != null) {
                        AudioItem item8 = playlist.getItem(action);
                        if (item8 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item8.uri);
                            }
                            else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                        context, AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI",
                                        item8.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 14:    // stream
                    // Stream and play both call playTrack with the row index and report the same
                    // analytics calls.
                    playTrack(action);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:    // play
                    playTrack(action);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:    // pause current track
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. A menu opened on any other row does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(action)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            success = true;
                        }
                    }
                    break;
                case 17:    // stop current track
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(action)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            success = true;
                        }
                    }
                    break;
                case 18:    // reset saved position
                    // For the service's current track, playback is reset and the cached progress
                    // set to 0. For any other row only the cached progress is zeroed, which needs
                    // the cache service. Rows redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrent(action)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(action), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(action), 0);
                            updated = true;
                        }
                        else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    success = false;
                    break;
            }
        }
        else {
            success = false;
        }

        // Anything not handled above goes to the superclass's handler.
        if (!success) {
            success = super.onContextItemSelected(item);
        }
        return success;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192189_activity_title);

        // Inflate the playback controls into their stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio control layout. With View.NO_ID as inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and kept. updatePlayPauseButtons repeats the same lazy lookup
        // in case it runs before this.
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

        // recyclerView is required: onClick, playTrack and both receivers dereference it without
        // checking it first.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A themeIndex assigned before onCreate is kept; otherwise it is resolved from the station
        // info.
        if (themeIndex == -1)
            themeIndex = StationInfo.getIndex(this);

        // Restores the track-info fields, the title and the menu flags that onSaveInstanceState
        // wrote, so a rotation reopens the same dialog content and spinner state.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    STATE_SHOWING_TRACK_INFO,
                    false);
            lastHtmlSeen = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_FOR);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);
            progressPending =
                    savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, false);
            needsRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState
                    .getBoolean(STATE_PLAYLIST_IS_EXPANDABLE, false);
        }

        needsAutoPlay = false;
        if (!Radio192189_PlaylistManager.isLoading(this)) {
            // An expandable list is reloaded from its saved file with a maximum age of 86400000
            // ms, which is 24 hours. When a track-info dialog was showing or pending, an age of 0
            // is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192189_track_types,
                    R.array.Radio192189_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = PLAYLIST_MAX_AGE_MILLISECS;
                if (showingTrackInfo || trackInfoItem != null) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A fixed list is built synchronously from the four track resource arrays, with
                // repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                        this);
                expander.path = "Radio192189/radio_playlist_687175_236164_192189";
                Playlist.PlaylistExpander withTracks = expander
                        .withResources(this, R.array.Radio192189_track_files,
                                R.array.Radio192189_track_titles,
                                R.array.Radio192189_track_descriptions,
                                R.array.Radio192189_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.className = getClass().getName();
                playlist = withTracks.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, the refresh flags are computed here,
            // because there is no saved state to restore them from. A running expansion resumes
            // the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192189_track_types,
                        R.array.Radio192189_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Radio192189_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad setup.
        AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Remembers the display rotation at creation time.
        if (display != null)
            rotation = display.getRotation();

        // -1 means no toolbar swatch yet, so applyColors takes the text color from the toolbar
        // theme.
        applyColors(-1);
    }    // onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert = alert.setTitle(R.string.audio_context_menu_track_info);
                alert = alert.setView(trackInfoView);
                alert = alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }    // onClick
                });
                alert = alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }    // onCancel
                });
                dialog = alert.create();
                break;
            case TRACK_INFO_IN_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running info task and forgets the
                // item. removeDialog discards the managed dialog, so the next request builds a new
                // one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }    // onCreateDialog

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int resId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(resId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending == true) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }    // onCreateOptionsMenu

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }    // onDestroy

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Prefers the service's now-playing text and appends the URI when the current item
                // shows it. For example, "Song" with a shown URI becomes the listening-to string
                // for "Song", then a space, then the URI. Without a track it uses the playlist's
                // current item, and finally the station name.
                String displayString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(
                            getString(R.string.no_track))) {
                        displayString = getString(R.string.listening_to, titleString);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (displayString.length() > 0)
                            displayString += " ";
                        displayString += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        displayString = getNowPlayingText(currentItem);
                    }
                }

                if (displayString.length() == 0)
                    displayString = getString(R.string.listening_to, StationInfo.getName(this, themeIndex));

                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, displayString);
                startActivity(i);
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh: {
                savePlaybackPrefs();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Menu-driven shuffle and repeat changes set the mode without a toast. The shuffle
            // items then report false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    success = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    success = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    success = false;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                success = false;
                break;
        }
        return (success ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPrefs();

        retainingInstance = false;
    }    // onPause

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // The title line is always visible and falls back to a no-title string
                        // when it is empty.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text only for a non-empty value. A null or empty value
                    // hides all three views so no blank heading remains.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // scrollTo is posted so it runs after the dialog's views have been
                            // laid out, restoring the offset saved by onSaveInstanceState.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_IN_PROGRESS_DIALOG) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                // Streams query the stream's status page; other items read tags from a local asset
                // or the remote file.
                if (item.kind.isStream()) {
                    // A stream whose URI equals lastHtmlSeen skips the query. It shows the item's
                    // own title and description through an empty result.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.ResultListener receiver = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult trackResult) {
                                showTrackInfo(item, trackResult);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // Only codes -3 and -1 keep the returned HTML; every failure
                                // closes the progress dialog with a toast before the empty
                                // result shows the item's own info.
                                switch (code) {
                                    // Only these two error codes overwrite lastHtmlSeen; other
                                    // failures leave it unchanged. Every error then closes the
                                    // progress dialog with a toast on the UI thread.
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastHtmlSeen = html;
                                        break;
                                    default:
                                        break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                                            Toast.makeText(Radio192189.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(receiver);
                        trackInfoTask = streamTask;
                        // The stream task gets the URI as its single argument. Both listener
                        // methods reach the UI only through handler.post.
                        streamTask.execute(new String[]{
                                item.uri
                        });
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoListener receiver = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            // The flag set here makes onPrepareDialog fill the result dialog and
                            // onSaveInstanceState record it as showing.
                            showingTrackInfo = true;
                            // The tags give artist, album and year (empty without tags), so
                            // values from an earlier track never show; title and description
                            // are the item's own.
                            trackInfoTitle = item.title;
                            if (trackInfo != null) {
                                trackInfoAlbum = trackInfo.album;
                                trackInfoArtist = trackInfo.artist;
                                trackInfoYear = trackInfo.year;
                            }
                            else {
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            // Clearing the item and the task marks the request finished, so a
                            // later onSaveInstanceState stores no pending request to resume.
                            trackInfoItem = null;
                            trackInfoTask = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }    // onTrackInfo
                    };
                    // Assets open relative to the playlist folder when one is set; for example,
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3". If the file cannot be
                    // opened, the request is cleared and a toast names the track, and no task
                    // starts.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(receiver);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            String path = (folder != null && !"".equals(folder))
                                    ? folder + "/" + fromUri
                                    : fromUri;
                            AssetFileDescriptor data = getAssets().openFd(
                                    path);
                            assetTask.execute(new AssetFileDescriptor[]{
                                    data
                            });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                                        showToast(getString(R.string.error_cannot_get_track_info, item.title));
                                    }    // run
                                });
                            }
                        }
                    }
                    else {
                        // Any other file item is read from its URI by the remote task, which
                        // shares the same listener.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(receiver);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is just
                // closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                        }    // run
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Radio192189_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }    // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }    // onResume

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO_FOR, trackInfoItem);
        outState.putString(STATE_LAST_BAD_HTML, lastHtmlSeen);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState
                .putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }    // onSaveInstanceState

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the default play mode from the podcast preferences on every start.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        if (serviceBound == false && startRequested == false) {
            startRequested = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls right away if the service is already connected; otherwise
        // onServiceConnected does this later.
        updatePlaybackUi();
    }    // onStart

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio192189_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            startRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (elapsedText != null) {
            elapsedText.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }

        // Nulling titleText makes the next updatePlaybackUi rewrite the title, because it sets the
        // title only while titleText is unset. The seek bar is looked up again on the next Stopped
        // broadcast.
        titleText = null;
        progressBar = null;
        stopRefreshAnimation();
    }    // onStop

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout bottomSheet = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomSheet != null)
                bottomSheet.setBackgroundColor(this.backgroundColor);
        }

        applyColors(swatchColor);
    }    // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    }    // onUserLeaveHint

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }    // setContentView

    /**
     * Tints the play, pause and stop icons and colors the title and elapsed text with one text
     * color: the given swatch, or with -1 the toolbar theme's text color. accentColor starts equal
     * to that color and takes the theme's accent when a toolbar theme resolves.
     */
    private void applyColors(int swatchRgb) {
        // Get suitable text color.
        if (swatchRgb == -1) {
            int colorThemeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, colorThemeId));
            }
        }
        else {
            textColor = swatchRgb;
        }
        accentColor = textColor;

        // Choose accent color to match theme.
        int colorThemeId = ThemeUtils.resolveAttr(this,
                R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorThemeId), textColor);
        }

        // Play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        // Pause button.
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        // Title of current track/song.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Elapsed time.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        // Stop button.
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }    // applyColors

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return (typeName);
    }    // getRingtoneTypeName

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar progressBar;    // May not exist, depending on layout
    private TextView titleText;
    private TextView elapsedText;
    /**
     * -1 means no sound request is parked. It is set and cleared together with pendingRequestCode.
     */
    private int pendingItemIndex = -1;

    private CacheListener pendingLoader;

    /**
     * True only when the service exists and holds a playlist matching this screen's. The
     * receivers, the controls and the previous and next buttons check this before acting on the
     * service's state.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null && playlist.matches(
                audioService.getPlaylist()));
    }

    /**
     * Each tick of the blinker flips the elapsed text between visible and invisible; blinkOn holds
     * the state the next tick applies.
     */
    private final Runnable blinkTimerCallback = new Runnable() {
        @Override
        public void run() {
            if (elapsedText != null) {
                if (blinkOn) {
                    elapsedText.setVisibility(View.VISIBLE);
                }
                else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }    // run
    };    // blinkTimerCallback

    private BlinkTimer blinker = new BlinkTimer(blinkTimerCallback);

    /**
     * Reuses one Toast and replaces its text, so quick repeated mode changes update a single
     * message instead of queueing new ones. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {

            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }    // showToast

    /**
     * Registers a base playlist for this screen as the manager's current playlist, then asks the
     * manager service to fill it from the four resource arrays and save it to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        // Start PlaylistManager service to expand the playlist.
        Context context = getApplicationContext();
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.EXPAND", null,
                context, Radio192189_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192189/radio_playlist_687175_236164_192189";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192189_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192189_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192189_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192189_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192189_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192189" + "_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }    // expandPlaylist

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one. It then
     * scrolls to the row that savePlaybackPrefs stored under "listIndex", or 0 when none is
     * stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                int cellLayoutId = R.layout.audio_list_row_radio192189;
                adapter = new PlaylistAdapter(this, this, this, playlist, cellLayoutId);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter plistAdapter = (PlaylistAdapter) adapter;
                if (plistAdapter != null)
                    plistAdapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int restoredIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(restoredIndex);
            }

            // A pending auto-play starts track 0 when the service is stopped, or when it is paused
            // on another list; a service busy with this list is left alone. The flag clears only
            // once the service exists.
            if (needsAutoPlay) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean sameService = playlist
                                .matches(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused() && !sameService))
                            playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }
        }
    }    // refreshAdapter

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start PlaylistManager service to load the playlist from file,
        // passing the maximum age of the file in milliseconds.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.LOAD", null,
                this, Radio192189_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192189" + "_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }    // loadPlaylist

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * onStart replaces this with the default play mode from the preferences.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;

    private View trackInfoView;
    private String statusText;

    /**
     * Track-info dialog state. The info callbacks fill it, onPrepareDialog reads it, and it is
     * saved across recreation. trackInfoItem and trackInfoTask are non-null while a request is in
     * flight.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    private int backgroundColor;
    /**
     * Defaults used until applyColors assigns theme or swatch colors.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private Toast toast = null;

    /**
     * volatile, so a value written by a stream task callback on another thread is seen by
     * isNewHtml on the UI thread.
     */
    volatile String lastHtmlSeen;

    /**
     * bindService sets startRequested and the connection sets serviceBound. Together they keep
     * onStart and playTrack from binding twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean startRequested = false;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Switches for the context menu entries: ringtone, notification and alarm start off and share
     * starts on. Each is also checked again when its menu entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Renaming one loses that value on the
     * next restore of an older saved state.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO_FOR = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Request code for the write-settings screen, kept apart from the sound codes 1 to 3 used for
     * permission requests.
     */
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * -1 until a theme index is resolved in onCreate.
     */
    int themeIndex = -1;
    private boolean blinkOn = false;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;
    /**
     * needsRefresh keeps the refresh menu item, and progressPending remembers a spinner requested
     * before that item existed.
     */
    private boolean needsAutoPlay;
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    private boolean cacheBound;

    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet, the
     * request is stored in progressPending and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }    // startRefreshAnimation

    /**
     * The pending flag is always cleared, so a later menu build does not restart a finished
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }    // stopRefreshAnimation

    /**
     * The playlist travels through the manager's static current-playlist holder, set before the
     * service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192189.PlaylistManager.action.SAVE", null,
                this, Radio192189_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192189" + "_playlist.json");
        Radio192189_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }    // savePlaylist

    // Hands the new playlist to the audio service, keeping the service's current track where possible.
    private void assignPlaylistToService(Playlist newPlaylist) {
        // When the service holds a list other than this screen's current playlist object but
        // matching the new one, the new list takes the service's position. The old index is kept
        // if it still points at the service's track; otherwise the track is searched by item, then
        // by URI. For example, a track at index 4 that moved to 6 sets index 6.
        if (audioService != null && newPlaylist != null) {
            Playlist plist = audioService.getPlaylist();
            if (plist != null) {
                Playlist.prepare();
                if (!plist.isSameObject(playlist)) {
                    // A service list that does not match the new one is left completely untouched:
                    // the method returns before the hand-over.
                    if (!plist.matches(newPlaylist))
                        return;
                    int assignIndex = plist.getCurrentIndex();
                    boolean assignIndexOK = true;
                    if (assignIndex != -1) {
                        AudioItem item1 = plist.getItem(assignIndex);
                        AudioItem item2 = audioService.getCurrentItem();
                        if (!AudioItem.sameTrack(item1, item2))
                            assignIndexOK = false;
                    }
                    else {
                        assignIndexOK = false;
                    }
                    if (!assignIndexOK) {
                        AudioItem item = audioService.getCurrentItem();
                        int index = -1;
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)    // fall back to matching by URI
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        assignIndex = index;
                    }
                    if (newPlaylist.isValidIndex(assignIndex))
                        newPlaylist.setCurrentIndex(assignIndex);
                }
                // Whenever the service has a list, the new list copies the service's playback
                // state, so rows show the live state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }    // assignPlaylistToService

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Parks the request first so onActivityResult can resume it. The positive button opens the
     * write-settings screen for this app's package; declining or cancelling clears the parked
     * request.
     */
    private void showWriteSettingsDialog(final int requestCode,
                                         final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent,
                                REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M). Earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }    // canWriteSettings

    /**
     * Without a TelephonyManager the device counts as having telephony; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }    // hasTelephony()

    /**
     * Acts only while the service plays this list. It sets the title only while titleText is unset
     * and shows the position, or 0:00 for -1. While playing it removes any queued progressUpdater
     * before posting a new one, so only one one-second chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleText == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setElapsedText(TimeFormatter.format(position));
                else
                    setElapsedText("0:00");
                if (audioService.isPlaying() && elapsedText != null) {
                    elapsedText.removeCallbacks(progressUpdater);
                    elapsedText.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setElapsedText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }    // if
    }    // updatePlaybackUi

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * screen's list, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (!playing)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }    // updatePlayPauseButtons

    /**
     * True for a non-null value that differs from lastHtmlSeen; null yields false.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (html != null) {
            result = !html.equals(lastHtmlSeen);
        }
        return result;
    }    // isNewHtml

    /**
     * Marks the request finished and, on the UI thread, swaps the progress dialog for the result
     * dialog. A stream result adds its song title below the item title after a blank line and
     * builds a status block: online state, listeners, peak, maximum and bitrate. The empty result
     * shows only the item's title and description.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_IN_PROGRESS_DIALOG);
                    // The comparison is by identity, so only the exact instance returned by
                    // TrackResult.empty() counts as no result.
                    if (trackResult != null && trackResult != TrackResult
                            .empty()) {
                        String newline = System
                                .getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + newline + newline
                                    + trackResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online and zero reads as offline.
                        String current = (trackResult.status != 0) ?
                                getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = current + newline
                                + getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners,
                                trackResult.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners,
                                trackResult.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners,
                                trackResult.maxListeners) + newline
                                + getString(R.string.metadata_bitrate,
                                trackResult.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }    // run
            });
        }
    }    // showTrackInfo

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row with an item, not a
     * live stream, and telephony for ringtones. The first failure shows a toast with the reason.
     * On success the item, its folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.kind.isStream()) {
                        int messageId = R.string.unable_to_set_live_stream;

                        Toast.makeText(
                                this,
                                getString(messageId,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }    // setRingtone

    /**
     * -1 when nothing is parked; otherwise a sound type from 1 to 3.
     */
    private int pendingRequestCode = -1;

    /**
     * Parks the request, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a
     * direct request follows, using the sound type as request code so onRequestPermissionsResult
     * can finish the job. With permission, it maps 1, 2 and 3 to ringtone, notification and alarm
     * and clears the parked request.
     */
    private void handleSetSoundRequest(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;

        // Setting a sound needs write access to external storage.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg,
                                                int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio192189.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat
                        .requestPermissions(
                                Radio192189.this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, soundType);
            }
        }
        else {
            switch (soundType) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }    // handleSetSoundRequest

    /**
     * Applies the mode to both this screen's playlist and the service's, so whichever one is
     * playing follows it. The mode is stored under PLAYLIST_MODE in the shared audio preferences,
     * and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }    // setShuffleMode

    /**
     * Unlike shuffle, the service gets the mode through its own setter rather than through its
     * playlist. The mode is stored under REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }    // setRepeatMode

    private void savePlaybackPrefs() {
        // Save visible item and current track index.
        if (layoutManager != null) {
            // Stores the first fully visible row under "listIndex" for refreshAdapter to scroll
            // back to, using 0 when no row is fully visible. It also stores the playlist's state
            // name and current index.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }    // savePlaybackPrefs

    private void setElapsedText(String s) {
        // Looked up lazily so calls made before the controls exist, or after a layout change,
        // still find the view.
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null)
            elapsedText.setText(s);
    }    // setElapsedText

    /**
     * Sets the index first so the adapter and service see the new current track. When the adapter
     * has an item at that index and the service exists, it hands over the list with auto-play off
     * and sends a play intent carrying the index. If the service is not bound, the same intent
     * binds it; otherwise the controls refresh now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);
                titleText = null;
                if (!serviceBound) {
                    startRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }    // playTrack

    /**
     * statusText keeps the last text so it can be saved, restored, and compared against the
     * no-track string by the receivers.
     */
    private void setTitleText(String s) {
        statusText = s;

        if (titleText == null)
            titleText = (TextView) findViewById(R.id.track_title);

        if (titleText != null)
            titleText.setText(s);
    }    // setTitleText

    /**
     * Re-posts itself every second while the service plays, on the bar when present, otherwise on
     * the elapsed text. A position of -1 shows 0:00. It stops rescheduling once the service is not
     * playing, and onStop removes any queued run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        String elapsed = TimeFormatter
                                .format(position);
                        setElapsedText(elapsed);
                    }
                    else {
                        progressBar.setProgress(position);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        String elapsed = TimeFormatter
                                .format(position);
                        setElapsedText(elapsed);
                    }
                    else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        elapsedText.postDelayed(this, 1000);
                    }
                }
            }
        }    // run
    };    // progressUpdater

    /**
     * Formats an item as title followed by album, artist and year in parentheses, leaving out
     * empty parts and dropping the parentheses when all three are empty. For example, "Song" with
     * artist "Band" gives "Song (Band)". The URI is appended when the item shows it and used alone
     * when there is no title, and the result is wrapped in the listening-to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String currentlyPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    currentlyPlayingText = title + " (";
                    if (hasAlbum) {
                        currentlyPlayingText += album;
                        if (hasArtist) {
                            currentlyPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            currentlyPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        currentlyPlayingText += artist;
                        if (hasYear) {
                            currentlyPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        currentlyPlayingText += year;
                    }

                    currentlyPlayingText += ")";
                }
                else {
                    currentlyPlayingText = title;
                }
                if (item.showsUri()) {
                    if (currentlyPlayingText.length() > 0)
                        currentlyPlayingText += " ";
                    currentlyPlayingText += item.uri;
                }
            }
            else {
                String locationText = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    locationText = item.uri;
                }
                currentlyPlayingText = locationText;
            }
        }
        return (getString(R.string.listening_to, currentlyPlayingText));
    }    // getNowPlayingText

    /**
     * Prefers this screen's playlist, then the service, and defaults to sequential when neither
     * exists.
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
    }    // getShuffleMode
}
