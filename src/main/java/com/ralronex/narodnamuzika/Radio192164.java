/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls and keeps that view
 * in step with a bound AudioService. Playlist loading, expanding and saving go to
 * Radio192164_PlaylistManager as startService intents, and the results come back as broadcasts
 * that PlaylistManagerReceiver adopts, hands to the service and pushes into the list. onStart
 * binds the service and registers three receivers; onStop saves, unbinds and unregisters them, so
 * broadcasts reach the screen only between those two calls. AudioServiceReceiver copies service
 * state into the buttons, time text and pause blinking, but only while isPlayingThisPlaylist
 * holds. Context menu groups lead to ringtone setting behind a two-step permission flow, sharing,
 * a track info dialog and cache requests.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu callbacks; refreshList passes this activity to PlaylistAdapter in all three roles.
 */
public class Radio192164 extends AndromoActivity
                    implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
                               PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Passed in every load, save and expand intent, so the manager reads and writes the same JSON
     * file for this screen.
     */
    private static final String FILENAME = "Radio192164_playlist.json";
    /**
     * Private preferences file that holds the shuffle and repeat mode names under PLAYLIST_MODE
     * and REPEAT_MODE. It is separate from getPreferences, which holds the list scroll index and
     * player state.
     */
    private static final String PREF_NAME = "com.ralronex.narodnamuzika.AudioActivity";
    /**
     * Assigned as the expander path in both the expand route and the build-from-resources route in
     * onCreate, so both produce playlists keyed the same way.
     */
    private static final String STORAGE_KEY = "Radio192164/radio_playlist_687175_236164_192164";
    /**
     * Runtime permission that setRingtoneWithPermission checks and requests before any sound is
     * set from a track.
     */
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * Intent extra keys shared with the audio service. TRACK_INDEX_EXTRA carries the index at
     * which to start, and PLAYER_TYPE_EXTRA carries the player type 3 used in every request this
     * activity sends.
     */
    private static final String TRACK_INDEX_EXTRA = "com.ralronex.narodnamuzika.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.ralronex.narodnamuzika.extra.PLAYER_TYPE";
    private static final String STATE_EXTRA = "com.ralronex.narodnamuzika.extra.STATE";
    private static final String SEEK_POSITION_EXTRA = "com.ralronex.narodnamuzika.extra.SEEK_POSITION";
    private static final String ERROR_MESSAGE_EXTRA = "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT";

    /**
     * Actions that the AudioServiceReceiver filter subscribes to in onStart; each one is handled
     * in its own branch of AudioServiceReceiver.onReceive.
     */
    private static final String STATE_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.ralronex.narodnamuzika.broadcast.ERROR";

    /**
     * Outcome actions of the ringtone service, registered for SetRingtoneReceiver in onStart.
     */
    private static final String RINGTONE_SET_ACTION = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = "com.ralronex.narodnamuzika.SetRingtoneService.ERROR";

    /**
     * Outcomes of the playlist manager's load, expand and save work, routed to
     * PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_SAVED_ACTION = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_ACTION = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.ralronex.narodnamuzika.Radio192164.PlaylistManager.broadcast.ERROR";

    /**
     * Extra under which the JSON file name travels to the manager for every action.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME";

    /**
     * Dialog ids for the managed-dialog calls. TRACK_INFO_PROGRESS is the spinner whose
     * preparation in onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO displays the
     * collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int TRACK_INFO_PROGRESS = 3;
    /**
     * Request code of the system write-settings screen, recognised in onActivityResult when the
     * user comes back from it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the maximum age whenever the saved
     * playlist is loaded normally.
     */
    private static final long MILLIS_PER_DAY = 86400000L;

    private static boolean sFirstLaunch = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means the station index has not been resolved yet; onCreate fills it from
     * StationInfo.getIndex, and both share paths use it to fall back to the station name.
     */
    int fallbackSourceId = -1;

    /**
     * Ringtone request parked while a permission dialog or settings screen is open. The code is 1,
     * 2 or 3 and the track position is an index into the list; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated toggles replace the shown text rather
     * than queueing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB value: white with alpha 0xdf (223 of 255). It stays the default until applyThemeColors
     * resolves a theme or swatch color.
     */
    private int textColor = 0xdfffffff;
    private int themeTextColor = 0xdfffffff;
    /**
     * onStart binds only when both flags are false, so a bind already in flight is not repeated;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context-menu entries and the handling of the chosen entry;
     * ringtone, notification and alarm start off, share starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share action to the toolbar, false removes it
     * from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blinker tick; the tick shows the time view when it is true and hides it when
     * it is false.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * Created with the activity, so posts run on the thread that built it; task callbacks use it
     * to run dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether late text may be cleared.
     */
    private String statusText;
    private int lastRotation = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Radio192164.AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Radio192164.CacheStatusTask cacheTask;
    private boolean cacheServiceBound;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is about to show until OK or cancel. It is saved, and
     * when restored it makes onCreate load the saved playlist with age limit 0.
     */
    boolean trackInfoVisible;
    /**
     * Texts shown by onPrepareDialog; an empty or null value hides that section's heading, line
     * and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while a fetch is pending and is saved as a
     * Parcelable, so a recreated activity knows to restore the dialog.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask; // used by onCreateDialog / onPrepareDialog
    /**
     * Set when a stream metadata fetch fails with one of two error codes; isNewBadHtml compares an
     * item's uri against it so that a page that already failed is not fetched again.
     */
    volatile String lastBadHtml; // the last metadata page that failed

    /**
     * Whether the track resource arrays need expanding by the manager; decides between loading
     * JSON and building directly, and whether onStop and onRestart involve the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. When set, onServiceConnected or refreshList, whichever runs while both
     * the playlist and the service exist, starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation sets
     * startProgressWhenReady when there is no item yet, and the menu callback starts the animation
     * once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the menu; set when the playlist is expandable.
     */
    private boolean refreshActionNeeded;

    /**
     * The list shown on screen. onServiceConnected may replace it with the service's own instance,
     * so that index and state changes made by the service appear here directly.
     */
    private Playlist playlist;
    private CacheListener pendingLoader;

    /**
     * View references are found lazily on first use; onStop nulls seekBar and trackTitleView so
     * that they are looked up again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Handles binding to the audio service and reconciles the on-screen playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder; the code below tolerates a null service
            // reference through its null checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it acts only when the service is already
            // on a matching playlist.
            updatePlayerControls();

            // if we were blinking and we're still paused, keep blinking
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            // Three outcomes: an empty service list receives ours; a matching list replaces ours,
            // so both sides share one object; a different list is left alone, and the screen keeps
            // its own list while isPlayingThisPlaylist stays false.
            if (playlist != null && audioService != null)
            {
                final Playlist serviceList = audioService.getPlaylist();

                // If service's playlist is empty, it's probably because this is a fresh start
                // so make sure the audio service knows about our playlist.
                // Otherwise, use service's playlist.
                if (serviceList == null || serviceList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the same value every play, pause and start request from
                    // this activity sets.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList))
                {
                    // it's the same playlist as the one loaded into the UI, so use the service's
                    // version from now on instead of yours

                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // The UI may already be set up (if it isn't null) so make sure we tell it about
                    // the change.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(serviceList);
                }

                // The service may connect after the playlist has arrived, so a pending autoplay is
                // honoured here as well as in refreshList.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    // connect/disconnect to the cache service (for indicator states, not actual downloads/removals)
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // Service reference used for indicator states only; downloads and removals also go
            // through startService intents when it is unbound.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // we'll own it from this point on
            cacheServiceBound = true;

            // Opens the cache index file specific to this screen.
            audioCacheService.openFile("Radio192164_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // pendingLoader is dropped together with the connection.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the current-time view between visible and invisible on each tick to signal a paused
     * state. It is started on Paused and stopped on every other state and in onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view may not have been looked up yet; nothing is toggled until
            // setCurrentTimeText has found it.
            if (currentTimeView == null) return;

            if (blinkVisible == true) currentTimeView.setVisibility(View.VISIBLE);
            else currentTimeView.setVisibility(View.INVISIBLE);

            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Updates the time once per second while the service is playing by re-posting itself every
     * 1000 ms; the chain ends at the first run that finds playback not active.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            int pos;

            if (audioService != null)
            {
                if (seekBar != null)
                {
                    pos = audioService.getPosition();
                    // -1 from getPosition means no position is known, so the time text shows 0:00
                    // rather than a formatted value.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posts on the seek bar when it exists, otherwise on the time view below.
                    if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
                }
                else
                {
                    pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", keeping only non-empty parts, and wraps
     * it in listening_to. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". With no title the item's uri is used instead, and a null item still yields
     * listening_to around an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    // The parenthetical is added only when at least one of artist, album or year
                    // is non-empty, and commas separate only the parts present.
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum) title += (", " + album);
                        if (hasYear) title += (", " + year);
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear) title += (", " +  year);
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // The uri is appended after a space only on the titled branch; the untitled branch
                // already uses the uri as the whole text.
                if (item.showsUri())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to load the saved JSON, passing maxAgeMillis under the MAX_AGE extra.
     * onCreate uses one day normally and 0 while the info dialog is being restored; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.LOAD", null, this,
                Radio192164_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the pending-fetch fields first, so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a fetch in flight. The dialog work is then posted to the
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(TRACK_INFO_PROGRESS);

                final String rn = System.getProperty("line.separator");

                // if the result came back empty, just fall back on local data
                if (result == null || result == TrackResult.empty())
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // try to use more detailed title if available
                    String resultTitle = result.getSongTitle();
                    if (resultTitle.length() > 0)
                    {
                        // Example: item title "Radio" and song "Artist - Tune" give "Radio", two
                        // platform line separators, then "Artist - Tune".
                        trackInfoTitle = item.title + rn + rn + resultTitle;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    String statusResource;
                    // Any non-zero status counts as online.
                    if (result.status != 0)
                    {
                        statusResource = getString(R.string.metadata_status_online);
                    }
                    else
                    {
                        statusResource = getString(R.string.metadata_status_offline);
                    }

                    // Builds a multi-line status block: online or offline, then current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    trackInfoShoutcast = statusResource +
                               rn +
                               getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + rn +
                               getString(R.string.metadata_peak_listeners, result.peakListeners) + rn +
                               getString(R.string.metadata_max_listeners, result.maxListeners) + rn +
                               getString(R.string.metadata_bitrate, result.bitrate);
                }

                // non-networked data sources
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Must be set before showDialog, because onPrepareDialog fills the view only while
                // this flag is true.
                trackInfoVisible = true;

                // and finally, show the dialog
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Sets shuffle on both the screen's playlist and the service's (possibly the same object) and
     * stores the mode name in PREF_NAME. A null or empty toast text shows nothing, which is how
     * the menu paths stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Repeat goes to the service through its setter rather than straight onto its playlist, then
     * onto the screen's playlist, and is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. If the service holds a different
     * object that matches, its current track is carried over. If it holds a non-matching list, the
     * method returns without replacing it, so unrelated playback continues.
     */
    private void adjustPlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            if (!servicePlaylist.isSameObject(playlist))
            {
                // A non-matching service list ends the method here, so setPlaylist below is not
                // reached.
                if (!servicePlaylist.matches(newPlaylist)) return;

                // carry the service's current track over to the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is kept unless it is -1 or points at an item other than the
                // one the service is playing. In that case the playing item is found in the new
                // list, first by equality and then by uri.
                if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                    {
                        index = -1;
                    }
                }
                // Only a playable index is applied; -1 or an unplayable slot leaves the new list's
                // own index unchanged.
                if (newPlaylist.isPlayable(index)) newPlaylist.setCurrentIndex(index);
            }
            // Copies the service's playback state, so the rows of the new list show the state of
            // the running playback.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only while playing and while the service is on this playlist; the play
        // button is always its opposite.
        boolean showPauseButton = (playing && isPlayingThisPlaylist()) ? true : false;

        // toggle the buttons' visibility between play and pause
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the page is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null and uri "x" the result is true; a null uri gives false and is treated like a page that
     * already failed.
     */
    private boolean isNewBadHtml(String html)
    {
        // if the pages don't match, it's a new one
        boolean notEqual = (html != null) && !html.equals(lastBadHtml);
        return notEqual;
    }

    private void showToast(String text)
    {
        // Null or empty text is ignored, so callers may pass null to stay silent.
        if (text == null || text.length() <= 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Parks the request and explains why the system write-settings screen is needed. OK opens that
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes the parked
     * request. Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds. Without storage
     * permission the request stays parked and the system result comes back through
     * onRequestPermissionsResult. With the permission it runs at once and clears the parked
     * request.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // when permission has been permanently denied, shouldShowRequestPermissionRationale()
            // will return false. So if it returns true, display rationale, otherwise request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The parked code is reused as the permission request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio192164.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Codes outside 1 to 3 fall through without setting anything but still clear the
            // parked request.
            switch (requestCode)
            {
                case 1:
                    setAudioAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * -1 means no custom toolbar text color, in which case the color comes from the toolbar_theme
     * attribute. If that attribute does not resolve, the previous textColor, initially 0xdfffffff,
     * is kept.
     */
    private void applyThemeColors(int toolbarTextColor)
    {
        // fall back on theme text color if we failed to get a custom text color
        if (toolbarTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            textColor = toolbarTextColor;
        }

        themeTextColor = textColor;

        int mainTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        // The accent variant is derived from the same toolbar theme, with textColor as its
        // default.
        if (mainTheme != 0) themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, mainTheme), textColor);

        ImageView playIcon = ((ImageView) findViewById(R.id.play));
        // SRC_IN keeps only the icon's shape and fills it with textColor, so the icons match the
        // time and title text.
        if (playIcon != null) playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = ((ImageView) findViewById(R.id.pause));
        if (pauseIcon != null) pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = ((TextView) findViewById(R.id.track_title));
        if (trackTitle != null) trackTitle.setTextColor(textColor);

        TextView timeView = ((TextView) findViewById(R.id.time_current));
        if (timeView != null) timeView.setTextColor(textColor);

        ImageView stopIcon = ((ImageView) findViewById(R.id.stop));
        if (stopIcon != null) stopIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    // handler for received Intents from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if (STATE_CHANGED_ACTION.equals(action))
            {
                String stateName = intent.getStringExtra(STATE_EXTRA);
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // Enum.valueOf throws on a missing or unknown state name, so the service must
                // always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // A new track is starting: the title comes from the service, pause is shown,
                    // blinking stops and the time resets to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The seek bar may have been nulled by onStop, so it is looked up again before
                    // being reset to 0.
                    case Stopped:
                    {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title already at no_track or null is kept; anything else is cleared to
                        // an empty string.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) break;
                        setTrackTitle("");
                        break;
                    }
                    // updatePlayerControls restarts the per-second position updates for the
                    // playing track.
                    case Playing:
                    {
                        updatePlayerControls();

                        updatePlayPauseButtons(true);

                        // stop blinking
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused: play is shown and the time starts blinking until another state
                    // arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast, whichever state it carries.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if (POSITION_CHANGED_ACTION.equals(action))
            {
                if (seekBar != null)
                {
                    // The broadcast position fills both the seek bar and the time text; when the
                    // seek bar is absent, only the text changes.
                    int seekPos = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra(SEEK_POSITION_EXTRA, 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
            {
                String title = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped blanks the title unless it currently shows no_track; for example, a
                // stopped service with title "Song" and new text "Next" shows "".
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    // only show this change if it's not a lingering bit of text that was intended
                    // for a previous track
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                    }
                }

                setTrackTitle(title);
            }
            else if (TRACK_CHANGED_ACTION.equals(action))
            {
                // nothing to do for a track change
            }
            else if (ERROR_ACTION.equals(action))
            {
                // Errors replace the track title; an error with no message is ignored.
                String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    // handler for received Intents from the audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // handler for received Intents related to setting ringtones, etc.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (RINGTONE_SET_ACTION.equals(action))
            {
            }
            else if (SET_RINGTONE_ERROR_ACTION.equals(action))
            {
            }
        }
    }

    // handler for received Intents for playlist loading
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action))
            {
                // the service counts as being on the same playlist unless it has a different one
                boolean serviceAlreadyOnSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist))
                {
                    serviceAlreadyOnSamePlaylist = false;
                }

                // A new playlist always starts with repeat off but keeps the current shuffle mode,
                // read before the playlist is swapped.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // a new playlist was loaded from JSON, so pull in a copy
                Playlist loaded = Radio192164_PlaylistManager.getCurrentPlaylist();
                if (loaded == null) return;

                playlist = loaded;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Order matters: the service gets the list with its track carried over, then the
                // screen redraws, then savePlaylist makes this object the manager's current list
                // and writes it out.
                adjustPlaylist(playlist);

                refreshList();

                savePlaylist();

                // Re-sends the list only when the service was on the same playlist before; the
                // flag is false whenever audioService is null.
                if (serviceAlreadyOnSamePlaylist)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updatePlayerControls();

                // if we were blinking and we're still paused, keep blinking
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null) blinker.start();
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                // If JSON file is missing, fall back on loading from the array,
                // and then save that for later.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                // the service counts as being on the same playlist unless it has a different one
                boolean serviceAlreadyOnSamePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist))
                {
                    serviceAlreadyOnSamePlaylist = false;
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // a playlist was expanded, so pull in a copy
                Playlist expanded = Radio192164_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adjustPlaylist(playlist);

                    refreshList();

                    if (serviceAlreadyOnSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh animation stops even when no expanded list is available.
                stopRefreshAnimation();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action))
            {
                // nothing to do here
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action))
            {
                String statusString = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString == null) return;

                // Enum.valueOf throws if the manager sends an unknown status name; only
                // ERROR_EXPANDING acts, by stopping the refresh animation.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status)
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

    /**
     * Background pass that reconciles cache entries with the playlist and the service: it clears
     * stale downloaded flags, queues automatic downloads and moves play indicators onto the
     * current track. Its activity field must be set before execution.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Radio192164 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;

            if (activity.playlist == null || activity.audioCacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }
            else
            {
                final boolean keeping = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service is on another playlist, the empty item makes sameTrack
                    // false for every row, so every PLAYING or STREAMING mark gets reset.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem localItem = activity.playlist.getItem(i);
                        if (localItem != null)
                        {
                            String uri = localItem.uri;
                            boolean sameTrack = localItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem checkItem = activity.audioCacheService.getItem(uri);
                                if (checkItem.downloaded == true)
                                {
                                    // the entry only stays downloaded while kept files are still on disk
                                    boolean cacheOk = keeping &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getPath(uri)).exists();

                                    if (!cacheOk)
                                    {
                                       activity.audioCacheService.setDownloaded(uri, false);
                                       modified = true;
                                    }
                                }

                                CacheItem.CacheState itemState = checkItem.state;
                                // A QUEUED entry is downloaded automatically only when
                                // auto-download is on and the item is a downloadable non-stream.
                                if (autoDownload &&
                                    itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (localItem.isDownloadable() && !localItem.kind.isStream())
                                    {
                                        activity.audioCacheService.requestDownload(localItem.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                          itemState == CacheItem.CacheState.STREAMING) &&
                                         (!samePlaylist || !sameTrack))
                                {
                                    // only the current track of the current playlist may keep this state
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; otherwise its state is left unchanged.
                            if (samePlaylist && sameTrack)
                            {
                                // indicate the new state, in case it already wasn't
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem localItem = activity.playlist.getItem(i);
                        if (localItem != null)
                        {
                            String uri = localItem.uri;
                            // only check downloaded status
                            if (activity.audioCacheService.hasItem(uri) &&
                                activity.audioCacheService.getItem(uri).downloaded)
                            {
                                boolean cacheOk = keeping &&
                                        activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(activity.audioCacheService.getPath(uri)).exists();

                                if (!cacheOk)
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            Boolean modifiedBoolean = new Boolean(modified);

            // The result tells onPostExecute whether any cache entry changed.
            return modifiedBoolean;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean modified = (Boolean) result;

            if (isCancelled()) return;

            // if anything was changed, tell the list view to update itself now
            if (modified == true)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only when our playlist and the service's are the same list, by matches, not by
     * reference.
     */
    private boolean isPlayingThisPlaylist()
    {
        // return true when the service is active on the relevant playlist
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) playingThisPlaylist = true;
        }

        return playingThisPlaylist;
    }

    private boolean canWriteSettings()
    {
        // Write-settings permission exists only from API 23 (M); earlier versions count as
        // allowed.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone service.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation()
    {
        // if there's a menu item already, it must have been inflated, so apply the animation now;
        // otherwise, flag the need to start it when a menu item gets inflated
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist. The title is rewritten only when
     * trackTitleView is null, as after onStop or playTrack. Any earlier position chain is removed
     * before a new one is posted, so only one chain runs.
     */
    private void updatePlayerControls()
    {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasTrack())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1)
            {
                setCurrentTimeText(TimeFormatter.format(pos));
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Removing first keeps repeated calls from stacking several once-per-second
                // updaters.
                currentTimeView.removeCallbacks(positionUpdater);
                currentTimeView.postDelayed(positionUpdater, 1000);
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The static current playlist must be set before the service starts, because the manager saves
     * whatever object it holds.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.SAVE", null, this,
                Radio192164_PlaylistManager.class);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);

        // make sure service uses same playlist
        Radio192164_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds an empty playlist carrying the path and modes, makes it the manager's current list,
     * and passes the four resource array ids so the manager fills in the tracks. The outcome
     * arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192164.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio192164_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = STORAGE_KEY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192164_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192164_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192164_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192164_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192164_track_types);

        intent.putExtra(PLAYLIST_FILENAME_EXTRA, FILENAME);

        // make sure we save copy that was just expanded
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist. It then scrolls to
     * the listIndex stored by saveListState, and may start a pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                        playlist, R.layout.audio_list_row_radio192164));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // pull in saved state index
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int firstPosition = pref.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstPosition);
        }

        // if an autoplay was waiting for the list, start playing now
        if (autoPlayPending && playlist != null && audioService != null)
        {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            // Track 0 starts only when the service is preparing, or is paused on another playlist;
            // the pending flag is cleared in either case.
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !isSamePlaylist))
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Precedence: the screen playlist's mode, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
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

    private void saveListState()
    {
        if (layoutManager == null) return;

        // -1, when no row is fully visible, is stored as 0, so the restored scroll position is
        // never negative.
        int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstPosition == -1) firstPosition = 0;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstPosition);
                if (playlist != null)
                {
                    // The playback state name and current index are stored beside the scroll index
                    // in the activity's own preferences.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared helper for "material".
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores track-info state, then obtains a
     * playlist. When the manager is idle it loads JSON (expandable) or builds from resources; when
     * it is busy it waits for its broadcast. Finally it shows the content ad and applies theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192164_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, so the play,
            // pause and stop lookups below find them.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }

        // hook up play, pause and stop buttons
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view is assumed present; its size stays fixed while the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackSourceId == -1) fallbackSourceId = StationInfo.getIndex(this);

        boolean restoringTrackInfoDialog = false;
        if (savedInstanceState != null)
        {
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The dialog is restored when a fetch was in flight or the info dialog was open.
            restoringTrackInfoDialog = (trackInfoItem != null) ? true : trackInfoVisible;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // if the playlist manager isn't already loading or expanding, load the playlist now
        if (Radio192164_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192164_track_types, R.array.Radio192164_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;

                // load the saved copy regardless of its age while track info is being shown
                long expireMillis;
                // Example: a fresh start loads JSON up to one day old; with the info dialog open
                // or being restored, 0 is passed.
                if (trackInfoVisible == false && restoringTrackInfoDialog == false)
                {
                    expireMillis = MILLIS_PER_DAY;
                }
                else
                {
                    expireMillis = 0L;
                }
                loadPlaylist(expireMillis);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays with
                // no manager round trip, and is shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = STORAGE_KEY;

                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this,
                                  R.array.Radio192164_track_files, R.array.Radio192164_track_titles,
                                  R.array.Radio192164_track_descriptions, R.array.Radio192164_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else
        {
            // we're in the middle of loading or expanding anyway, but still need to know
            // whether the playlist is expandable
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192164_track_types, R.array.Radio192164_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            if (Radio192164_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, adLayout);

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 asks applyThemeColors to use the toolbar theme's text color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id until removeDialog; onPrepareDialog runs on every
     * showDialog. Removing TRACK_INFO_PROGRESS after each fetch makes the next request build a
     * fresh spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button)
                    {
                        // OK and cancel both clear the flag, so a dismissed dialog is not restored
                        // after recreation.
                        trackInfoVisible = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        trackInfoVisible = false;
                    }
                }).create();
                break;
            case TRACK_INFO_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the spinner stops the fetch and clears the pending item, so
                        // onSaveInstanceState stops saving it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible)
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

        // The refresh item exists only for expandable playlists; a start deferred before the menu
        // existed is applied now.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A fetch still running is cancelled so that its callback does not show dialogs for a
        // destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(final int tintColor, final int textColor)
    {
        // if no tint found, the regular default toolbar color shows through
        if (tintColor != -1)
        {
            // -1 means no tint, so the controls keep their default background.
            toolbarColor = tintColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(toolbarColor);
        }

        // update text color for time and track title
        applyThemeColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen, a granted permission resumes the parked
        // request, which then goes through the storage permission step; a refusal discards it.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 set a sound only when the first result is granted; other codes go to the
        // superclass. The parked request is cleared afterwards in every case, denial included.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so refreshList can restore it on the next
        // creation.
        saveListState();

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

        // Only expandable playlists are refreshed: an EXPANDED status re-expands, and a SAVED
        // status reloads JSON up to one day old.
        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus playlistStatus = Radio192164_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // reload the saved copy
                // if it's too old, it will be automatically refreshed
                loadPlaylist(MILLIS_PER_DAY);
            }
        }
    }

    /**
     * Keys must match the reads in onCreate; the scroll offset is taken from the dialog view only
     * while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoVisible);

        if (trackInfoVisible == true && trackInfoView != null)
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change retain; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads the play mode, binds to the audio service (creating it if needed) and registers three
     * receivers. Each receiver is created only when null, so repeated starts do not register
     * twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // load desired behavior for stream, download or auto-mode playback
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // bind to the audio service, starting it if needed
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // The start intent names player type 3, the same value set on the service object
            // elsewhere.
            intent.putExtra(PLAYER_TYPE_EXTRA, 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }

        // and a ringtone status manager
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, filter);
        }

        // and a playlist manager status manager
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects this returns at once; onServiceConnected repeats the update.
        updatePlayerControls();
    }

    /**
     * Saves the playlist, cancels the cache task, unbinds, unregisters every receiver registered
     * in onStart, and halts the position and blink updates.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save playlist unless we're already saving or expanding
        if (playlistExpandable && Radio192164_PlaylistManager.isSavingOrExpanding(this) == false) savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound == true)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // and clean up a ringtone status manager
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // and clean up a playlist status manager
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeView != null) currentTimeView.removeCallbacks(positionUpdater);
        if (seekBar != null) seekBar.removeCallbacks(positionUpdater);
        if (blinker != null) blinker.stop();

        // Nulled so the next updatePlayerControls rewrites the title and setCurrentTimeText finds
        // the views again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override public void onClick(View widget)
    {
        if (null == widget) return;

        switch (widget.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // send playlist to service and start at its current index
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(TRACK_INDEX_EXTRA, startTrackIndex);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is on this playlist it moves the track; otherwise only the
                // screen playlist's cursor moves and the rows redraw.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // null mode counts as OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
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
            default:
                break;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        String type = "Radio".toLowerCase();
        return type + "_event";
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as a row without a position, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and item
     * ids carry the row position; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, final int position)
    {
        // only enable context menu if there's something to act upon
        if (playlist != null && playlist.isPlayable(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, because setting a ringtone without a phone
            // service is refused later.
            if (ringtoneAllowed && hasPhoneService())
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
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Fills each section only when its text is non-empty and hides the heading, line and text
        // otherwise; the spinner id instead starts the fetch.
        if (id == DIALOG_TRACK_INFO)
        {
            // fill the dialog fields from the collected metadata
            if (trackInfoVisible == true && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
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
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // this must be done after the dialog is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS)
        {
            // start the task that fetches track info for the selected item
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                boolean isLive = item.kind.isStream();
                if (isLive)
                {
                    if (isNewBadHtml(item.uri))
                    {
                        trackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(final TrackResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode)
                            {
                                // Only codes -1 and -3 keep the page as the last bad html; any
                                // failure closes the progress dialog with a message.
                                switch (errorCode)
                                {
                                    // Other error codes leave lastBadHtml unchanged, so the same
                                    // page may be tried again.
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = html;
                                        break;
                                }
                                if (handler != null) handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS);
                                        Toast.makeText(Radio192164.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // don't retry a page that already failed
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo)
                        {
                            // Closes the progress dialog before opening the info dialog with the
                            // file's tags; without tags artist, album and year stay blank.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // This callback removes the spinner and shows the dialog directly, so
                            // it must run on the UI thread.
                            removeDialog(TRACK_INFO_PROGRESS);
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoVisible = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // read metadata from the apk's assets, or fetch it from the network
                    if (item.isLocalAsset() == true)
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String assetFilename = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                            {
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with
                                // no folder the uri is used as given.
                                assetFilename = folder + "/" + assetFilename;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows local data only.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without an item there is nothing to fetch, so the spinner is removed rather than
                // left showing.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // no item to get info for, so don't stay stuck with a progress dialog
                        removeDialog(TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Moves the playlist cursor even when no service is bound. The item comes from the adapter, so
     * a missing adapter sends nothing. If the service is not yet bound, the play intent is also
     * used to bind.
     */
    private void playTrack(int position)
    {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // send playlist and tell it to start a specific index
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(intent);

            // Clearing the cached view makes updatePlayerControls write the new track's title.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String name = "";
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a playable item, not a live stream,
     * and telephony for ringtones. Each failure shows a toast, and only when all checks pass does
     * SetRingtoneService receive the item, folder and type.
     */
    private void setAudioAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isPlayable(position)) item = playlist.getItem(position);
                else item = null;
                if (item != null)
                {
                    if (item.kind.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // handler for selection and closing of the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // get the current track title from audio service,
                // if it has a track and reports it
                String trackTitle = "";
                // Share text comes from the service's now-playing text when it has a track,
                // otherwise from the playlist's current item. Empty text falls back to
                // listening_to with the station name.
                if (audioService != null && audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        // Example: now-playing text "Song" becomes listening_to around "Song";
                        // text equal to no_track gives "" so that the fallbacks apply.
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    else
                    {
                        trackTitle = "";
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri())
                    {
                        if (trackTitle.length() > 0) trackTitle += " "; // prepare to add uri
                        trackTitle += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(currentItem);
                }

                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, StationInfo.getName(this, fallbackSourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(shareIntent);

                return true;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case R.id.refresh:
            {
                // Saves the scroll position before expanding, so refreshList returns to it when
                // the new list arrives.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // The shuffle items change the mode silently and then also pass through to the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items are consumed only when a playlist exists; otherwise they pass
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // handler for context menu selections
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The item id is the row position set in onCreateTrackContextMenu; -1 means no row and
        // goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1: // ringtone
                    if (ringtoneAllowed)
                    {
                        // Write-settings permission is handled first; the storage permission step
                        // follows in setRingtoneWithPermission.
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, fallbackSourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                        if (intent != null) startActivity(intent);
                    }
                    break;
                }
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            trackItem.kind.isStream();
                            trackInfoItem = trackItem;
                            // The spinner's onPrepareDialog picks up trackInfoItem and starts the
                            // fetch.
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                // When the cache service is bound it is called directly; otherwise
                                // an intent with the uri and AUTOPLAY extra starts it, true here
                                // and false in group 12.
                                audioCacheService.requestDownload(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // download without playing
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the row that is the current track of the
                    // service's matching playlist.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // reset saved position
                    if (audioService != null && playlist != null)
                    {
                        boolean reset;

                        // A row loaded in the player also resets the service's playback; in both
                        // cases the stored cache progress returns to 0. Without a cache service, a
                        // row that is not loaded cannot be reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            // the track is loaded in the player, so reset the service as well
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            reset = true;
                        }
                        else
                        {
                            reset = false;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // remove from cache
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletion goes directly to a bound cache service, or by DELETE intent
                            // when it is unbound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly instead of reporting
                    // the item as handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

}
