/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping play/pause buttons, seek bar and time label in step through the service's broadcasts and
 * a one-second polling runnable. The playlist is either built at once from resource arrays or
 * obtained from the playlist manager service, whose LOADED, NOT_LOADED and EXPANDED broadcasts
 * install it here and in the service. onStart binds the service and registers three receivers, and
 * onStop undoes both, so UI updates flow only between those calls. A per-track context menu offers
 * track info, sharing, sound settings behind permission prompts, and cache actions.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback; the adapter is created in refreshTrackList with this activity passed for
 * all three roles.
 */
public class Radio192039 extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Set and cleared only by cacheConnection's callbacks; audioCacheService stays null until that
     * connection reports in, so the cache actions below test it for null and most of them fall
     * back to starting AudioCacheService with an intent.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Holds -1 until onCreate fills it from StationInfo.getIndex; despite its name it is only ever
     * passed to StationInfo.getName to get the fallback share text.
     */
    int defaultColor = -1;

    // Permission request codes
    private static final int PERMISSION_RINGTONE_RESULT = 1;
    /**
     * Codes 1 to 3 double as the pending action: saveTrackWithPermission and
     * onRequestPermissionsResult map each one to a RingtoneManager type.
     */
    private static final int PERMISSION_NOTIFICATION_SOUND_RESULT = 2;
    private static final int PERMISSION_ALARM_SOUND_RESULT = 3;
    /**
     * Kept apart from codes 1 to 3 because it returns through onActivityResult from the system
     * write-settings screen, not through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 means nothing pending; while a permission prompt is open these two remember which sound
     * type and which track to set, and each way the flow ends (grant, denial, cancel, back) puts
     * both back to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    private int toolbarColor;
    /**
     * Overwritten by applyThemeColors, which onCreate calls; the initial value only remains when
     * no explicit color is passed and the toolbar_theme attribute resolves to 0.
     */
    private int toolbarThemeColor = -536870913;
    /**
     * Starts as a copy of toolbarThemeColor in applyThemeColors and becomes the theme's accent
     * color whenever the toolbar_theme attribute resolves.
     */
    private int resolvedThemeColor = -536870913;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * Dropped to null when the cache service disconnects.
     */
    private CacheListener playbackHelper;
    private static boolean sFirstLaunch = true;
    /**
     * Created in the constructor; started when the service reports Paused and stopped on every
     * other state, with the time label forced visible again after each stop.
     */
    private BlinkTimer blinkTimer;

    private View trackInfoView;

    private String statusText;

    /**
     * Shared by all instances; isParentReachable asks it whether a parent screen can be reached.
     */
    private static ParentChecker sHelper = new ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable finds that the resource arrays need expanding; decides
     * between the manager's saved-file path and building the playlist in place, and whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;
    /**
     * A request to show refresh progress made before the menu item existed; onCreateOptionsMenu
     * honours it, and it is kept in instance state so a recreated activity still shows progress
     * for an expansion that is still running.
     */
    private boolean refreshSpinning;

    /**
     * These views are looked up lazily; onStop nulls trackTitleView and seekBar so they are found
     * again in the next layout pass.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * When true, the first track is played as soon as both the service and the playlist are ready;
     * onServiceConnected and refreshTrackList each check it and clear it after use, and onCreate
     * starts it at false.
     */
    private boolean pendingPlaybackSync;

    /**
     * Only shareEnabled starts true, so the track menu offers info and share but no ringtone,
     * notification or alarm entries, and the matching cases in onContextItemSelected test the same
     * flags.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * serviceBinding stops onStart from binding twice while a bind is in flight; serviceBound is
     * set only in onServiceConnected, and onStop unbinds only when it is true.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Taken from the binder on connect and kept after a disconnect; only onDestroy sets it back to
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * showingTrackInfo is true while the track-info dialog is open; pendingTrackInfoItem is the
     * item whose info is being fetched behind the progress dialog and is reset by every path that
     * ends a fetch.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;

    // saved instance state
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, read live in onSaveInstanceState and
     * reapplied in onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it;
     * every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    private boolean blinkOn;
    /**
     * Written by the stream-info listener's onError and read by isNewHtml; volatile because it is
     * written from a task callback and read on the UI thread. An item whose uri equals it skips
     * the network fetch.
     */
    volatile String lastBad7Html;
    private CacheCheckTask cacheCheckTask;

    /**
     * One Toast reused by showToast, so repeated mode taps update a single toast through setText
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Builds share text of the form "title (album, artist, year) uri" from whichever parts are
     * non-empty, then wraps it in R.string.listening_to. Example: title "Song", empty album,
     * artist "Band", year "1999" gives "Song (Band, 1999)"; with all three extras empty it is just
     * "Song". A null item leaves the label empty before wrapping.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                label = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one extra exists, and a comma goes
                // before every part except the first one present.
                if (haveAlbum || haveArtist || haveYear)
                {
                    label += " (";
                    if (haveAlbum)
                    {
                        label += album;
                        if (haveArtist)
                            label += ", " + artist;
                        if (haveYear)
                            label += ", " + year;
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            label += artist;
                            if (haveYear)
                                label += ", " + year;
                        }
                        else
                        {
                            if (haveYear)
                                label += year;
                        }
                    }
                    label += ")";
                }
                // The uri is appended after a space only when the item says it shows its uri, and
                // only on this titled path.
                if (item.showsUri())
                {
                    if (label.length() > 0)
                        label += " ";
                    label += item.uri;
                }
            }
            else
            {
                // Without a title the uri stands alone, whether or not showsUri is set.
                if (item.uri != null && item.uri.length() > 0)
                    label = item.uri;
            }
        }
        label = getString(R.string.listening_to, label);
        return label;
    }

    /**
     * Reacts to the audio service's broadcasts registered in onStart. Every broadcast is dropped
     * unless this activity's playlist matches the service's, so playback of another playlist never
     * drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistPlaying())
                return;
            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a missing or unknown state name, so each STATE_CHANGED
                // broadcast has to carry a valid STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: title from the service, pause button shown, blinking stopped with
                    // the time visible, and progress reset to 0 and "0:00" for the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // The true passed here is checked again in updatePlayPauseButtons against
                        // isPlaylistPlaying.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing: pulls position and buttons from the service and stops the blink;
                    // updatePlaybackUi also restarts the one-second progress poll.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the blink timer toggles the time label so the paused position
                    // flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped: the seek bar is looked up again because onStop may have nulled it,
                    // then progress, time and buttons are reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Keeps the no_track text but blanks any other title, so a stopped player
                        // shows either nothing or no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so per-row play indicators
                // follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION value, 0 when missing, feeds both the seek bar progress and
                // the formatted time label; without a seek bar only the label changes.
                if (seekBar != null)
                {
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
                // A missing or empty text becomes no_track; a non-empty text is shown unless the
                // stopped case below blanks it.
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped)
                        {
                            // A stopped player clears the title unless it already shows "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // The title is replaced by the error text only when the broadcast carries one;
                // otherwise the title is left as it was.
                String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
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
     * Registered for the RINGTONE_SET and ERROR actions in onStart and unregistered in onStop.
     */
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

    // Connection to the audio service that plays the playlist
    private ServiceConnection playlistConnection = new ServiceConnection()
    {
        // Runs after each bind from onStart or playTrackAt. It refreshes the controls, restarts
        // the pause blink when this playlist is paused in the service, then reconciles playlists:
        // an empty service receives ours, a matching one replaces ours so activity, adapter and
        // service share one instance, and a different non-empty playlist is left untouched.
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    // playerType 3 is the value this activity writes wherever it hands a playlist
                    // to the service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds a non-matching playlist nothing is replaced,
                    // so playback started from another playlist keeps running.
                    if (playlist.matches(servicePlaylist))
                    {
                        // Use the service's instance here and in the adapter
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Only reached when both playlist and service exist, so a pending first-track play
                // runs here if the playlist arrived before the connection.
                if (pendingPlaybackSync)
                {
                    playTrackAt(0);
                    pendingPlaybackSync = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder)
        {
            // The service instance is read from the binder's serviceReference, then the cache data
            // file is opened on it straight away.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192039_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Both the bound flag and playbackHelper are dropped when the cache service goes away.
            cacheBound = false;
            playbackHelper = null;
        }
    };

    /**
     * Last step of every stream-info path: it clears the task and pending item, then posts to the
     * handler so the dialog swap runs on the main thread even when called from a task callback.
     */
    private void showTrackInfo(AudioItem audio, TrackResult result)
    {
        final AudioItem pendingItem = audio;
        final TrackResult audioInfo = result;
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Replace the progress dialog with the track info dialog
                    removeDialog(PROGRESS_DIALOG);

                    // The fields are filled before showDialog because onPrepareDialog reads them
                    // to fill the view.
                    applyTrackInfo(Radio192039.this, pendingItem, audioInfo);

                    // Initialize previous position
                    Radio192039.this.trackInfoScrollY = 0;

                    // Must be true before showDialog, since onPrepareDialog fills the info view
                    // only while showingTrackInfo is set.
                    Radio192039.this.showingTrackInfo = true;
                    Radio192039.this.showDialog(TRACKINFO_DIALOG);

                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a stream result. Title: the item title, plus two line
     * separators and the song title when the result has one, e.g. "Radio X" and "Hit" give "Radio
     * X", blank line, "Hit". Status block: online/offline, then listener counts, peak, max and
     * bitrate, one per line. The result is compared by reference with what TrackResult.empty()
     * returns; that or null gives an empty block.
     */
    static void applyTrackInfo(Radio192039 mp, AudioItem pendingItem, TrackResult audioInfo)
    {
        final String newline = System.getProperty("line.separator");

        if (audioInfo != null && audioInfo != TrackResult.empty())
        {
            if (audioInfo.getSongTitle().length() > 0)
                mp.trackInfoTitle = pendingItem.title + newline + newline + audioInfo.getSongTitle();
            else
                mp.trackInfoTitle = pendingItem.title;
            // A nonzero status counts as online.
            String status = ((audioInfo.status != 0) ? mp.getString(R.string.metadata_status_online) : mp.getString(R.string.metadata_status_offline));
            mp.trackInfoShoutcast = status + newline
                    + mp.getString(R.string.metadata_current_listeners, audioInfo.currentListeners, audioInfo.uniqueListeners) + newline
                    + mp.getString(R.string.metadata_peak_listeners, audioInfo.peakListeners) + newline
                    + mp.getString(R.string.metadata_max_listeners, audioInfo.maxListeners) + newline
                    + mp.getString(R.string.metadata_bitrate, audioInfo.bitrate);
        }
        else
        {
            mp.trackInfoTitle = pendingItem.title;
            mp.trackInfoShoutcast = "";
        }

        // Streams carry no tags, so artist, album and year are always cleared and their rows are
        // hidden by onPrepareDialog.
        mp.trackInfoArtist = "";
        mp.trackInfoAlbum = "";
        mp.trackInfoYear = "";

        // The description comes from the playlist item whether or not a stream result was found.
        mp.trackInfoDescription = pendingItem.description;
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row (0 when none,
     * as with an empty list), the playlist's state name and current index in activity-private
     * preferences; refreshTrackList reads listIndex back to scroll. Nothing is saved while
     * layoutManager is null.
     */
    private void savePreferencesState()
    {
        if (layoutManager != null)
        {
            // Save the index of the first fully-visible item
            int firstVisibleViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleViewIndex == RecyclerView.NO_POSITION)
                firstVisibleViewIndex = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleViewIndex);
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

    // Hands a freshly loaded playlist to the service, keeping the service's current track
    static void syncServicePlaylist(Radio192039 radio192039, Playlist servicePlaylist)
    {
        // Does nothing without a bound service or a new playlist.
        if (radio192039.audioService != null && servicePlaylist != null)
        {
            Playlist managerPlaylist = radio192039.audioService.getPlaylist();
            if (managerPlaylist != null)
            {
                Playlist.prepare();

                // When the service still holds our current playlist object, its index is taken as
                // already right and only the state is copied.
                if (!managerPlaylist.isSameObject(radio192039.playlist))
                {
                    // Nothing to do if the new playlist is a different one
                    if (!managerPlaylist.matches(servicePlaylist)) return;

                    // Example: the service's playlist has index 4 on track A, but the service is
                    // on track B; B is then looked up in the new list by item, then by uri, and if
                    // found at 2 the new list's index becomes 2. If neither lookup finds it, -1
                    // fails isValidIndex and the index is left as it was.
                    int index = managerPlaylist.getCurrentIndex();

                    // If the service has no current track, or the current track
                    // has changed, then get an index based on the service current track
                    if ((index == -1) || !AudioItem.sameTrack(managerPlaylist.getItem(index), radio192039.audioService.getCurrentItem()))
                    {
                        AudioItem item = radio192039.audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = servicePlaylist.indexOf(item);
                            if (index == -1)
                                index = servicePlaylist.indexOfUri(item.uri);
                        }
                        else
                            index = -1;
                    }

                    if (servicePlaylist.isValidIndex(index))
                        servicePlaylist.setCurrentIndex(index);
                }
                // The new playlist inherits the service's playback state so the row indicators
                // stay right after a reload.
                servicePlaylist.playbackState = radio192039.audioService.getState();
            }

            // Reached unless the early return fired, so a matching or empty service playlist is
            // replaced by the freshly loaded one.
            radio192039.audioService.setPlaylist(servicePlaylist);
            radio192039.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service exists, the uri is non-empty and the path the cache service
     * maps it to exists on disk.
     */
    private static boolean isCachedFile(Radio192039 frag, String uri)
    {
        return (frag.audioCacheService != null
                && uri != null && uri.length() > 0
                && new File(frag.audioCacheService.getPath(uri)).exists());
    }

    // Brings the cache states of the playlist's tracks in line with the player
    final class CacheCheckTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Has to be set before execute(), since doInBackground dereferences it at once.
         */
        Radio192039 activity;

        /**
         * Walks the playlist off the UI thread and returns true when any cache entry changed, so
         * onPostExecute redraws the list. With the audio service it resets stale downloaded flags,
         * queues auto-downloads, and moves PLAYING or STREAMING off every item except the current
         * one of a matching playlist. Without the service only the downloaded flags are checked.
         * Both loops stop early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(String... param)
        {
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // deleteUnused holds CacheSettings.isCacheEnabled(); when it is false every
                // downloaded flag is reset regardless of whether the file exists.
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the playlists differ, AudioItem.empty() is compared instead, and the
                    // current-item branch further down is gated on playlistMatches as well.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int c = activity.playlist.size();
                    for (int i = 0; i < c; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Downloaded flag without a cached file is reset
                                if (cacheItem.downloaded && (!deleteUnused || !isCachedFile(activity, uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A QUEUED entry with auto download on skips the stale-status
                                // check; only downloadable non-stream items are requested, with
                                // the same arguments as the Download only action.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.kind.isStream())
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                }
                                else
                                {
                                    // Only the current track of the playing playlist may stay playing or streaming
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistMatches || !isCurrent)
                                        {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }

                            // The live state is reapplied on every pass, so needUpdate becomes
                            // true whenever a matching playlist has a playing or paused current
                            // item, even if its status was already right.
                            if (playlistMatches && isCurrent)
                            {
                                boolean playing = activity.audioService.isPlaying();
                                if (playing)
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                }
                                else
                                {
                                    boolean paused = activity.audioService.isPaused();
                                    if (paused)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    int c = activity.playlist.size();
                    for (int i = 0; i < c; ++i)
                    {
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Downloaded flag without a cached file is reset
                                if (cacheItem.downloaded && (!deleteUnused || !isCachedFile(activity, uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled() {}

        /**
         * onStop cancels the running task; only a task that ran to completion and changed
         * something triggers the redraw.
         */
        @Override
        protected void onPostExecute(Boolean needUpdate)
        {
            if (!isCancelled())
            {
                if (needUpdate.booleanValue())
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks up the time label on first use and does nothing when the layout has no such view.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is recorded even when no view exists, so it is still saved in instance state and
     * compared by the Stopped handling.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * A true request is downgraded when the service is not playing this playlist, so the pause
     * button shows only for this screen's own playback; exactly one of play and pause is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
            playing = isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists and the index gives an
     * item, the item is not a live stream, and a ringtone is not requested on a device without a
     * phone. Each refusal shows a long toast; otherwise SetRingtoneService gets the item, playlist
     * folder and type. An invalid index leaves item null and shows could_not_get_selected_item.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType)
    {
        AudioItem item = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null)
                {
                    if (item.kind.isStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Don't set the ringtone on a device without a phone
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the pending action, then asks whether to open the system write-settings screen for
     * this package; the answer returns in onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION,
     * which resumes through saveTrackWithPermission. The negative button, back and cancel clear
     * the pending pair.
     */
    private void requestSettingsPermission(final int requestCode, final int index)
    {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;

        // Ask for the permission to write system settings (for the ringtone)
        String message = getString(R.string.write_settings_permission_request);
        Radio192039.this.showConfirmDialog(
                message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));

                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /** Sets the track as ringtone or sound once the storage permission is granted
     */
    private void saveTrackWithPermission(final int requestCode, final int index)
    {
        // Stored first so both the rationale dialog and onRequestPermissionsResult can find the
        // action and track.
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Android returns true here after the user has denied once without choosing not to be
            // asked again, so an explanation is shown before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed before requesting it
                String message = getString(R.string.file_save_permission_request);
                Radio192039.this.showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request uses pendingPermissionCode, which still
                                        // equals requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio192039.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // pendingPermissionCode and pendingTrackIndex are handled in onRequestPermissionsResult
            }
        }
        else
        {
            // Already granted: act at once and clear the pending state; e.g. code 2 with index 5
            // sets track 5 as the notification sound.
            switch (requestCode)
            {
                case PERMISSION_RINGTONE_RESULT:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION_SOUND_RESULT:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM_SOUND_RESULT:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling by
     * back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge as the
     * MAX_AGE_MILLISECS limit; the result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAge)
    {
        Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.LOAD", null, Radio192039.this, Radio192039_PlaylistManager.class);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192039_playlist.json");
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startServiceIntent);
    }

    /**
     * Builds a playlist with path, modes and class name, hands it to the manager through its
     * static setter, then asks the manager to fill it from the four resource arrays and save it to
     * the same JSON file. Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192039_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192039/radio_playlist_687175_236164_192039";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode in use is carried into the rebuilt list, while repeat always starts
        // OFF.
        expander.shuffleMode = getPlaylistDefaultMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Playlist playlist = expander.build();

        // The playlist reaches the manager through this static setter, not through the intent
        // extras.
        Radio192039_PlaylistManager.setCurrentPlaylist(playlist);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192039_track_files);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192039_track_titles);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192039_track_descriptions);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192039_track_types);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192039_playlist.json");
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startServiceIntent);

        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write the
     * JSON file; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist()
    {
        Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.action.SAVE", null, this, Radio192039_PlaylistManager.class);
        startServiceIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192039_playlist.json");
        Radio192039_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startServiceIntent);
    }

    /**
     * Finishes the asynchronous load or expansion started by onCreate, onRestart or the refresh
     * action, installing the new playlist here, in the adapter and, where appropriate, in the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it tests the old one: the service
                // is updated when it has no playlist or holds ours, and left alone when it plays
                // something else.
                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Read before the replacement, so the shuffle mode in use carries over into the
                // loaded list; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist loaded = Radio192039_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order: sync the service's current track into the new list, show it, then
                    // save it back through the manager.
                    Radio192039.syncServicePlaylist(Radio192039.this, playlist);
                    refreshTrackList();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        // Same pause-blink restart as in onServiceConnected, since the loaded list
                        // may match a paused service.
                        if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so build it from the resources
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install as for PLAYLIST_LOADED, but nothing is saved here since the expand
                // request already asked the manager to save after expanding.
                boolean updateService = (audioService != null)
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.ShuffleMode shuffleMode = getPlaylistDefaultMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist loaded = Radio192039_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio192039.syncServicePlaylist(Radio192039.this, playlist);
                    refreshTrackList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing
            }
            else if ("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // the UI.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and swaps its playlist later, restores the saved scroll
     * row, then performs a pending first-track play. That play happens only if the service is
     * stopped, or paused on a non-matching playlist, so a session already running on this playlist
     * is not restarted.
     */
    private void refreshTrackList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192039));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // listIndex comes from savePreferencesState; 0 when nothing was saved yet.
                int selected = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(selected);
            }

            if (pendingPlaybackSync && playlist != null && audioService != null)
            {
                // Play the first track
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsMatch = playlist.matches(servicePlaylist);
                boolean doPlay =
                        audioService.getState() == AudioService.PlaybackState.Stopped
                                ||
                                (audioService.isPaused() && !playlistsMatch);
                if (doPlay)
                    playTrackAt(0);
                pendingPlaybackSync = false;
            }
        }
    }

    /**
     * Supplies the shuffle mode carried into rebuilt or reloaded playlists and read by the shuffle
     * toggle; with no playlist and no service it gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistDefaultMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The playlist's mode, else the service's, else SEQUENTIAL.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Pulls the current state from the service after binding, loading or starting: time label from
     * getPosition (-1 shows "0:00"), the one-second progressUpdater while playing, and the
     * play/pause buttons. Does nothing unless the service is playing this playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistPlaying())
        {
            boolean stopped = !audioService.hasTrack();
            if (!stopped)
            {
                // The title is refreshed only when the view is not cached yet; playTrackAt nulls
                // the cached view so the next update picks up the new now-playing text.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    if (timeCurrentView != null)
                    {
                        // Removing before posting keeps repeated calls from stacking several
                        // one-second updaters.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    // Starts playing the track at the given index through the service
    private void playTrackAt(int index)
    {
        // The index is set on the playlist first; if the adapter has no item at it, or there is no
        // service, nothing is sent.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // The TRACK_INDEX extra tells the service which track of the playlist to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio192039.this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind, and onServiceConnected
            // then refreshes the controls.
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
     * Checks if the playlist matches the one in the service, therefore, if the currently-playing track is really in this playlist
     */
    private boolean isPlaylistPlaying()
    {
        return !(audioService == null || playlist == null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Created with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate from the default display's rotation.
     */
    private int rotation = -1;

    public Radio192039()
    {
        super();
        // Blinks the current time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkOn)
                        timeCurrentView.setVisibility(View.VISIBLE);
                    else
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    // Flipped after applying, so the first tick after construction, with blinkOn
                    // false, hides the label.
                    blinkOn = !blinkOn;
                }
            }
        });
    }

    /**
     * Self-rescheduling one-second poll: reads the position, updates the seek bar and label, and
     * reposts itself on whichever of the two views exists until isPlaying turns false. onStop
     * removes it from both views.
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
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to the seek bar as well; SeekBar clamps it to
                        // its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isToolbarEnabled()
    { return true; }

    @Override
    protected boolean getHandleCustomWindowColor()
    { return false; }

    /**
     * The static helper checks reachability of a parent screen with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return sHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected String getActivityTitleForAnalytics()
    { return getString(R.string.Radio192039_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics()
    { return "Radio"; }

    /**
     * Gives "radio_event": "Radio".toLowerCase() is "radio", then "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and
     * recyclerView and layoutManager exist before any path reaches refreshTrackList. Saved state
     * restores the dialog and refresh fields before deciding how to obtain the playlist; then a
     * running manager job is left alone, the saved playlist is requested, or a playlist is built
     * directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192039_activity_title);

        final Bundle bundle = savedInstanceState;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID leaves the inflated root with the id from the layout file; the stub is hidden
            // if inflation yields nothing.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not fetched yet; a later call keeps the first value.
        if (defaultColor == -1)
            defaultColor = StationInfo.getIndex(Radio192039.this);

        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo"); // can be null
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        {
            pendingPlaybackSync = false;
            // A manager job still running, as after recreation, will broadcast its own result, so
            // nothing new is started; only on a fresh launch are the expandable and refresh flags
            // recomputed.
            if (Radio192039_PlaylistManager.isLoadingOrExpanding(this))
            {
                if (bundle == null)
                {
                    playlistExpandable = Playlist.isExpandable(this, R.array.Radio192039_track_types, R.array.Radio192039_track_files);
                    needRefresh = playlistExpandable;
                }
                // Restore the progress indicator state for the refresh menu item
                if (Radio192039_PlaylistManager.isExpanding(this))
                    showRefreshProgress();
            }
            else
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192039_track_types, R.array.Radio192039_track_files);
                if (playlistExpandable)
                {
                    needRefresh = true;
                    // maxAge is 0 while a track-info dialog or fetch is being restored, and
                    // 86,400,000 ms otherwise.
                    long maxAge = (showingTrackInfo || pendingTrackInfoItem != null) ? 0 : 1000 * 60 * 60 * 24; // 1 day
                    loadPlaylistFile(maxAge);
                }
                else
                {
                    // Not expandable: the playlist is built synchronously from the resource arrays
                    // and shown at once, with no manager round trip and no refresh item.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.path = "Radio192039/radio_playlist_687175_236164_192039";
                    expander = expander.withResources(this, R.array.Radio192039_track_files,
                            R.array.Radio192039_track_titles,
                            R.array.Radio192039_track_descriptions,
                            R.array.Radio192039_track_types);
                    expander.source = Playlist.PlaylistSource.AUTOMATIC;
                    expander.shuffleMode = getPlaylistDefaultMode();
                    expander.repeatMode = Playlist.RepeatMode.OFF;
                    expander.className = this.getClass().getName();
                    playlist = expander.build();

                    refreshTrackList();
                }
            }
        }

        // Volume keys on this screen change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Set the theme colors
        applyThemeColors(-1);
    }

    /**
     * Ids for the managed showDialog mechanism; the activity recreates and re-prepares these
     * dialogs itself after being recreated, which is why the pending item and dialog fields are
     * saved in instance state.
     */
    protected static final int PROGRESS_DIALOG = 3;
    protected static final int TRACKINFO_DIALOG = 2;

    /**
     * TRACKINFO_DIALOG inflates a new view each time and keeps it in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo.
     * PROGRESS_DIALOG is an indeterminate spinner whose cancel aborts the running info task.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        final android.content.DialogInterface.OnClickListener dismissClickListener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Radio192039.this.showingTrackInfo = false;
            }
        };

        android.content.DialogInterface.OnCancelListener cancelClickListener = new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Radio192039.this.showingTrackInfo = false;
            }
        };


        switch (id)
        {
            case TRACKINFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, dismissClickListener)
                        .setOnCancelListener(cancelClickListener)
                        .create();
                break;
            case PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(Radio192039.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling acts only when a task is running; removeDialog discards the
                        // managed dialog so the next showDialog builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For TRACKINFO_DIALOG, copies the trackInfo fields into the view. For PROGRESS_DIALOG this is
     * where the fetch starts, so each showDialog(PROGRESS_DIALOG), including the re-show after
     * recreation, launches a task for pendingTrackInfoItem. Both cases leave other ids to the base
     * class only.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACKINFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    // trackInfoArtist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The same pattern repeats for album, year, stream status and description: a
                    // null or empty value hides heading, divider line and text together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // trackInfoAlbum
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // trackInfoYear
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // trackInfoShoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // trackInfoDescription
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the saved offset is applied after the new text has
                                // been laid out, when the ScrollView has its content height.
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
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG)
        {
            // With no pending item, as after recreation without a fetch, the spinner is removed on
            // the next message.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null)
            {
                boolean isLive = pendingItem.kind.isStream();
                // Live streams fetch status from the network only when their uri differs from the
                // last stored failure; otherwise the dialog opens at once with an empty result.
                if (isLive)
                {
                    if (isNewHtml(pendingItem.uri))
                    {
                        pendingTrackInfoItem = pendingItem;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            // The listener holds the activity and item in its own fields, set
                            // through init() right where it is created.
                            Radio192039 activity;
                            AudioItem pendingItem;

                            StreamInfoTask.ResultListener init(Radio192039 parent, AudioItem item)
                            {
                                activity = parent;
                                pendingItem = item;
                                return this;
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -1 and -3 store the failure text.
                                if (errorCode == StreamInfoTask.ERROR_NO_STATUS || errorCode == StreamInfoTask.ERROR_HTTP)
                                    activity.lastBad7Html = html;
                                activity.trackInfoTask = null;
                                activity.pendingTrackInfoItem = null;
                                activity.removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onResult(TrackResult result)
                            {
                                // A null result is turned into the empty result so applyTrackInfo
                                // takes its no-result branch.
                                final TrackResult internalResult = (result == null) ? TrackResult.empty() : result;
                                activity.showTrackInfo(pendingItem, internalResult);
                            }
                        }.init(this, pendingItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                    }
                    else
                        showTrackInfo(pendingItem, TrackResult.empty());
                }
                else
                {
                    // Non-live items read tags from the packaged asset or from the remote uri;
                    // both tasks report through the same listener.
                    pendingTrackInfoItem = pendingItem;

                    final TrackInfoListener asyncListener = new TrackInfoListener()
                    {
                        Radio192039 activity;
                        AudioItem pendingItem;

                        TrackInfoListener init(Radio192039 parent, AudioItem item)
                        {
                            activity = parent;
                            pendingItem = item;
                            return this;
                        }

                        // The file's tags, or none (null), with the item's title and description.
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo)
                        {
                            activity.trackInfoTask = null;
                            activity.pendingTrackInfoItem = null;
                            activity.removeDialog(PROGRESS_DIALOG);
                            activity.trackInfoTitle = pendingItem.title;
                            activity.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            activity.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            activity.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = pendingItem.description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(TRACKINFO_DIALOG);
                        }
                    }.init(this, pendingItem);

                    // Local assets are opened under the playlist folder: folder "music" and file
                    // "a.mp3" give "music/a.mp3"; a null or empty folder uses the file name alone.
                    if (pendingItem.isLocalAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(asyncListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String file = pendingItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + file;
                            else
                                path = file;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[] { fileDescriptor });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                final AudioItem internalItem = pendingItem;
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(PROGRESS_DIALOG);
                                        asyncListener.onTrackInfo(null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(asyncListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {pendingItem.uri});
                    }
                }
            }
            else
            {
                // Posted, so the removal runs after showDialog has finished showing the spinner.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(PROGRESS_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced to always show with its icon when shareOptionVisible is set; refresh stays
     * only while needRefresh, and refreshMenuItem is kept so showRefreshProgress can expand it. A
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        {
            if (shareOptionVisible)
            {
                MenuItem shareMenuItem = menu.findItem(R.id.share);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareMenuItem != null)
                    {
                        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else
            {
                menu.removeItem(R.id.share);
            }

            if (needRefresh)
            {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshSpinning)
                    showRefreshProgress();
            }
            else
            {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Shows the progress on the refresh item, or remembers to do so once the menu exists
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * The deferred flag is cleared even without a menu item, so onStop and the expansion results
     * also drop a progress request that was never shown.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, which may be a
     * different list, stores it as PLAYLIST_MODE in the shared AudioActivity preferences, and
     * toasts only when text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, final String toast)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Repeat goes to the service itself rather than to its playlist, then to ours, and is stored
     * as REPEAT_MODE in the same preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences settings = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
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
     * stopping marks an item as handled here; anything else, including both shuffle items, also
     * goes to the base class. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean stopping = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                stopping = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                stopping = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopping = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopping = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopping = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopping = true;
                break;
            case R.id.refresh:
                // Rebuild the playlist from the resources
                savePreferencesState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.share:
                // Share the track known to the service, else the playlist's current track
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        // The no_track text is never shared as a title.
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, trackTitle);

                        AudioItem service_item = audioService.getCurrentItem();
                        if (service_item != null && service_item.showsUri())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += service_item.uri;
                        }
                    }
                    else
                    {
                        if (playlist != null && playlist.getCurrentIndex() != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildTrackLabel(currentItem);
                        }
                    }
                    // With no service track and no current index, the text names the station from
                    // StationInfo.
                    if (text.length() == 0)
                        text = getString(R.string.listening_to, StationInfo.getName(this, defaultColor));
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    stopping = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio192039.this, audioService.getClass());
                    startService(intent);
                }
                stopping = true;
                break;
            default:
                break;
        }

        boolean handled = stopping;
        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * Play pushes our playlist to the service and starts its current index (0 without a playlist);
     * pause and stop only signal the service. Prev and next go through the service when it plays
     * our playlist, otherwise they just move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlaylistPlaying())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Sequential order turns shuffle on; shuffle turns it off.
                    if (getPlaylistDefaultMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Each tap moves on from the playlist's current mode.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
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
        }
    }

    /**
     * Returning from the write-settings screen: the grant is checked with canWriteSettings rather
     * than resultCode; if allowed and an action is pending it resumes through
     * saveTrackWithPermission, which may still ask for storage; otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    saveTrackWithPermission(pendingPermissionCode, pendingTrackIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Acts on the saved pendingTrackIndex only when the storage permission was granted; an empty
     * grantResults, as when the request is interrupted, counts as denied. The pending state is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_RINGTONE_RESULT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_SOUND_RESULT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_SOUND_RESULT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist repeats the manager's last
     * completed step: EXPANDED expands again, SAVED reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio192039_PlaylistManager.getStatus(Radio192039.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(1000 * 60 * 60 * 24); // 1 day
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds with the START intent and registers the three receivers, each only when not already
     * registered; onStop unregisters and nulls them, which keeps these checks true on the next
     * start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding stays true from here until onStop unbinds, which keeps a restart from
        // issuing a second bind.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // If the service is not bound yet this does nothing; onServiceConnected calls it again
        // once it is.
        updatePlaybackUi();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters receivers, stops progress polling
     * and blinking, and drops the cached title and seek views so they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192039_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (serviceBound)
        {
            unbindService(playlistConnection);
            serviceBound = false;
            serviceBinding = false;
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

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        if (blinkTimer != null)
            blinkTimer.stop();
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor)
    {
        // A swatch of -1 leaves the controls background unchanged; any other value paints the
        // music_controls layout with it.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(themeColor);
    }

    // Tints the player controls; -1 takes the color from the toolbar theme
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            // A non-zero result means the toolbar theme resolved, and the text color is taken from
            // a context themed with it.
            int isDark = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (isDark != 0)
            {
                this.toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, isDark));
            }
        }
        else
            this.toolbarThemeColor = themeColor;

        // Defaults to the text color and becomes the theme's accent color when the toolbar theme
        // resolves.
        this.resolvedThemeColor = this.toolbarThemeColor;
        int isDark = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (isDark != 0)
        {
            this.resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, isDark), this.toolbarThemeColor);
        }

        // Play, pause and stop icons are tinted and the title and time texts colored with the same
        // toolbar text color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        {
            TextView textView = (TextView) this.findViewById(R.id.track_title);
            if (textView != null)
                textView.setTextColor(this.toolbarThemeColor);
        }
        {
            TextView textView = (TextView) this.findViewById(R.id.time_current);
            if (textView != null)
                textView.setTextColor(this.toolbarThemeColor);
        }
        {
            imageView = (ImageView) this.findViewById(R.id.stop);
            if (imageView != null)
            {
                imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Menu item ids carry the track index and group ids pick the action, matching the groups
        // added in onCreateTrackContextMenu.
        boolean handled = false;
        // An item id of -1 carries no track, so it goes straight to the base class.
        final int index = menuItem.getItemId();
        if (index != -1)
        {
            int groupId = menuItem.getGroupId();
            // Groups 1 to 3 set a sound only when their flag is on; 4 shares; 6 starts the info
            // fetch; 11 to 13 and 19 are cache operations; 14 and 15 play; 16 and 17 pause or stop
            // only when the service plays this playlist and the index is playable; 18 resets
            // progress. Unknown groups go to the base class.
            switch (groupId)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Example on M without the settings grant: requestSettingsPermission, the
                        // settings screen, onActivityResult, saveTrackWithPermission, possibly the
                        // storage prompt and onRequestPermissionsResult, then
                        // setAsRingtoneOrSound.
                        if (canWriteSettings())
                            saveTrackWithPermission(PERMISSION_RINGTONE_RESULT, index);
                        else
                            requestSettingsPermission(PERMISSION_RINGTONE_RESULT, index);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            saveTrackWithPermission(PERMISSION_NOTIFICATION_SOUND_RESULT, index);
                        else
                            requestSettingsPermission(PERMISSION_NOTIFICATION_SOUND_RESULT, index);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            saveTrackWithPermission(PERMISSION_ALARM_SOUND_RESULT, index);
                        else
                            requestSettingsPermission(PERMISSION_ALARM_SOUND_RESULT, index);
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                String text = buildTrackLabel(item);
                                // Falls back to the station name only when the built label is
                                // empty.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, StationInfo.getName(Radio192039.this, defaultColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case 6: // Get Track Info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            item.kind.isStream();
                            // The item has to be set before showDialog, since onPrepareDialog
                            // starts the fetch from it.
                            pendingTrackInfoItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case 11: // Play and download
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.kind.isStream())
                        {
                            // With the cache service bound the request goes direct; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true starts the service for this one
                            // request.
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(item.uri, false, true);
                            else
                            {
                                Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                this.startService(startServiceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: // Download only
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.kind.isStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.requestDownload(item.uri, false, false);
                            else
                            {
                                Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                this.startService(startServiceIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                {
                    if (playlist != null)
                    {
                        if (audioCacheService != null)
                        {
                            AudioItem item = playlist.getItem(index);
                            if (item != null)
                            {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: // Reset track
                {
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null)
                    {
                        // When our playlist is live in the service, playback is reset and cached
                        // progress zeroed, and the list redraws even without the cache service;
                        // otherwise only the cached progress is zeroed, and only when the cache
                        // service exists.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            needUpdate = true;
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete cached file
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent for this uri when it is not bound.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else
                            {
                                Intent startServiceIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                startServiceIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                this.startService(startServiceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        }
        else
            handled = super.onContextItemSelected(menuItem);
        return handled;
    }

    @Override
    public void onTrackSelected(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids here must match the cases in onContextItemSelected, and every item's id is the row
     * position. The ringtone entry also needs telephony, matching the refusal in
     * setAsRingtoneOrSound.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Get Track Info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves what onCreate restores. The scroll offset is read from the open dialog's ScrollView
     * only while the dialog is showing; when it is not written, onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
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

        // Refresh manager states
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set here and cleared again in the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause, so refreshTrackList can scroll back to it
        // after recreation or reload.
        savePreferencesState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The info task is cancelled so its callback cannot reach this destroyed activity; the
        // pending item and service reference are dropped as well.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * False for null or for a value equal to the last stored failure text; with lastBad7Html still
     * null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBad7Html);
    }

}
