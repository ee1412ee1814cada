/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play/pause/stop and previous/next
 * controls, a track-info dialog and a per-track context menu. Playback lives in AudioService,
 * reached through playerConnection; when the service holds a matching playlist the activity adopts
 * the service's copy, and AudioServiceReceiver updates title, time and buttons only while
 * isPlayingThisPlaylist() holds. The playlist is either built at once from resource arrays or,
 * when expandable, loaded or expanded by the Radio192143_PlaylistManager service, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist for the view and the service. onStart binds
 * and registers the receivers and onStop saves, unbinds and unregisters them, so the UI follows
 * the service only between those calls. Ringtone, notification and alarm requests pass
 * write-settings and storage permission checks before SetRingtoneService is started.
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
 * Serves as the click listener for the transport buttons and, because refreshPlaylistView passes
 * it to PlaylistAdapter in all three listener roles, also receives track taps and builds each
 * row's context menu.
 */
public class Radio192143
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Holds the swatch primary color from onToolbarSwatchReady, which also paints it behind the
     * music controls; it stays 0 until a swatch color other than DEFAULT arrives.
     */
    private int toolbarColor;
    /**
     * Stays DEFAULT until onCreate replaces it with StationInfo.getIndex(this); it is then passed
     * to StationInfo.getName to build the fallback share text when a track yields no description.
     */
    int accentColor = DEFAULT;

    // Group ids of the track context menu items.
    private static final int RINGTONE_ORDER = 1;
    private static final int NOTIFICATION_ORDER = 2;
    private static final int ALARM_ORDER = 3;
    private static final int SHARE_ORDER = 4;
    private static final int TRACK_INFO_ORDER = 6;
    /**
     * These groups are dispatched by onContextItemSelected like the ones above: the group id picks
     * the action and the item id carries the track's list position.
     */
    private static final int DOWNLOAD_ORDER = 11;
    private static final int PLAY_WHEN_READY_ORDER = 12;
    private static final int CANCEL_ORDER = 13;
    private static final int PLAY_LOCAL_ORDER = 14;
    private static final int PLAY_STREAMING_ORDER = 15;
    private static final int PAUSE_ORDER = 16;
    private static final int STOP_ORDER = 17;
    private static final int LISTEN_AGAIN_ORDER = 18;
    private static final int DELETE_STORAGE_ORDER = 19;

    // Marker for "no value".
    private static final int DEFAULT = -1;

    // Player type handed to the audio service.
    private static final int PLAYER_TYPE = 3;

    // Dialog ids.
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Id of the indeterminate progress dialog; showing it makes onPrepareDialog start the metadata
     * fetch for pendingTrackInfoItem, and a finished fetch removes it so the next request builds
     * it anew.
     */
    private static final int CONFIRM_TRACK_INFO = 3;

    // The file that backs the audio cache.
    private static final String CACHE_FILENAME = "Radio192143_cache.dat";

    // The permission requests that we'll be making.
    private static final int REQUEST_RINGTONE = 1;
    /**
     * Each code doubles as the pending ringtone type: setRingtoneWithPermission maps 1, 2 and 3 to
     * RingtoneManager's ringtone, notification and alarm types, and onRequestPermissionsResult
     * maps the same codes back once the storage permission is answered.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone request only for this code, which cannot be confused with the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Receivers for messages from AudioService, SetRingtoneService and PlaylistManager.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of these receivers is created and registered in onStart only while its field is null,
     * and unregistered and nulled in onStop, so every start registers one fresh instance of each.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio192143.PlaylistManagerReceiver playlistManagerReceiver;

    // Task that syncs the cache states with the playlist.
    private Radio192143.CacheSyncTask cacheSyncTask;

    // Values used for displaying the track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog posts a scrollTo with it, and each new fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog fills the dialog from these strings: a null or empty artist, album, year,
     * status or description hides that section's heading, rule and text, and an empty title shows
     * the no-title string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Remember a ringtone request while a permission dialog or the settings screen is up: the type
     * is one of the REQUEST codes, the index a playlist position. Both return to DEFAULT once the
     * request is done, declined or cancelled, and onActivityResult resumes only when neither is
     * DEFAULT.
     */
    private int pendingRingtoneType = DEFAULT;
    private int pendingTrackIndex = DEFAULT;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode each time the activity
     * becomes visible.
     */
    private PlayerMode playbackMode = PlayerMode.STREAM;
    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * with the no_track string when the service stops, so a stopped track's title is cleared while
     * the no-track text is kept.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * toast on screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * These starting values are overwritten by applyToolbarColor, which onCreate calls with
     * DEFAULT and onToolbarSwatchReady calls with the swatch's secondary color.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called from onStart or playTrackAt, so onStart does not issue a
     * second bind while the first is still connecting; onStop clears it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * All three start false; each gates both whether onCreateTrackContextMenu adds its entry and
     * whether onContextItemSelected acts on it, and the ringtone entry also needs hasTelephony().
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the per-track Share entry; showShareAction decides whether
     * onCreateOptionsMenu keeps the toolbar Share item or removes it.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean cacheServiceBound = false;

    // Handler used to post work to the UI thread.
    private final Handler handler = new Handler();

    // The async task for getting track info.
    TrackInfoTask trackInfoTask;

    // The most recently checked stream address.
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched: set before showDialog(CONFIRM_TRACK_INFO), read in
     * onPrepareDialog, cleared when a result arrives or the fetch is cancelled.
     * onSaveInstanceState parcels it so a recreated activity knows a fetch was under way and
     * forces a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;

    // Flag that is "true" if we are showing the track info dialog.
    boolean showingTrackInfo;

    // References to the audio service and cache service, if bound.
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // A playlist instance that we will send to the audio service once it is bound.
    private Playlist playlist;

    // Flag that tells us if the playlist is expandable.
    private boolean playlistExpandable;

    // Flag that tells us to start playing the first track once the playlist is ready.
    private boolean pendingPlaylistRefresh;

    // Flag that tells us if the instance is being retained across a configuration change.
    private boolean retainingInstance;

    // Flag that tells us we should start the refresh progress as soon as the
    // options menu has been created.
    private boolean progressWhenReady;

    // Flag that tells us we should display a "refresh" button in the toolbar. This is set if we
    // determine during onCreate() that the playlist is expandable.
    private boolean needRefreshAction;

    // The list of tracks.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // The refresh item in the toolbar.
    private MenuItem refreshMenuItem;

    // Widgets in the main content area.
    private TextView trackTitleText;
    /**
     * Widget references are looked up lazily with findViewById on first use; onStop and
     * playTrackAt null some of them so the next access looks them up again and, for the title, so
     * syncPlaybackUi writes it anew.
     */
    private TextView currentTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    // Status flag that toggles with each blink of the current time.
    private boolean blinkOn = false;

    // The last rotation we've seen
    private int lastRotation = -1;

    // Connection to the audio service.
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Once bound, this callback brings the controls and the two playlists into line; it runs
        // after each bind issued from onStart or playTrackAt.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the audio service from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceReference; the steps below check
            // audioService for null before each use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Sync Play and Pause buttons and track status to current
            // audio service state.
            syncPlaybackUi();

            // If we're paused, start blinking the time.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service on this playlist starts the blink right away; syncPlaybackUi
                // above acts only while the service plays this playlist, so another screen's
                // playback leaves these controls untouched.
                startBlinking();
            }

            // Exchange playlists with the audio service.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches ours replaces our instance, so index
                // and playback state follow the service; one that does not match is left playing
                // as it is. A null or empty service playlist is replaced with ours.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.matches(audioServicePlaylist)) {
                        // Use the service's copy of our playlist.
                        playlist = audioServicePlaylist;

                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // Empty playlist. Update the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Starts the first track once the service is usable; the flag is consumed here or
                // in refreshPlaylistView, whichever finds the service first.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it, so most methods test audioService for null rather than serviceBound.
            serviceBound = false;
        }
    };

    // Connection to the local cache service so that we can query its status.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is stored and told to open its data file CACHE_FILENAME; on
        // disconnect the flag and cacheLoader are cleared.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.openFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    private CacheListener cacheLoader;

    // Blinker object to blink the current time when paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows the time if blinkOn is set and hides it otherwise, then flips the flag,
        // so the text alternates while the timer runs; stopBlinking stops the timer and forces the
        // text visible.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    // Handler for updating the progress bar and current time text.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position to the seek bar and time text, then reposts itself one
        // second later only while the service is playing, so pausing or stopping ends the loop.
        // Callers remove pending copies before posting to keep a single loop.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means there is none; the seek bar still receives -1 but the
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // With no seek bar, as after onStop dropped it, only the time text is updated
                    // and the loop is reposted on that view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title with a bracketed list of the non-empty album,
     * artist and year joined by commas, then the URI if the item shows it, all wrapped in the
     * listening_to string. Title "Song", album "Hits", no artist and year "1999" give "Song (Hits,
     * 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The bracket is added only if at least one of the three fields is present, so a
                // bare title stays bare; a comma precedes a field only when an earlier one was
                // written.
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";

                    if (haveAlbum) {
                        title = title + album;

                        if (haveArtist)
                            title = title + ", " + artist;
                        if (haveYear)
                            title = title + ", " + year;
                    } else {
                        if (haveArtist) {
                            title = title + artist;

                            if (haveYear)
                                title = title + ", " + year;
                        } else {
                            if (haveYear)
                                title = title + year;
                        }
                    }

                    title = title + ")";
                }

                // The URI follows after a space; the title cannot be empty in this branch, since
                // the branch needs a non-empty title.
                if (item.showsUri()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                description = title;
            } else {
                // Without a title the description falls back to the URI, or stays empty when there
                // is none; a null item also leaves it empty.
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    description = item.uri;
            }
        }

        // The description always goes through the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request first so the permission callbacks can finish it, then sets the sound at
     * once when storage write permission is already granted; otherwise it asks for the permission,
     * showing a rationale dialog first when the system says one is due, with the request code
     * equal to type.
     */
    private void setRingtoneWithPermission(int type, int index) {
        // Remember our pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Do we have write permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Yes, we have permission. Accept the change right now.
            switch (type) {
                // type must be REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM; any other
                // value sets nothing but still clears the pending request below.
                case REQUEST_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request indicators.
            pendingRingtoneType = DEFAULT;
            pendingTrackIndex = DEFAULT;
        } else {
            // No, we don't have write permission. Get it.

            // Explain to the user why we need permission.
            String title = getString(R.string.file_save_permission_request);

            // Do we need to show a rationale for writing files?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes, show it and ask after the user has seen it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // The rationale dialog asks the system only after OK; Cancel, back or a tap
                    // outside clears the pending request so nothing is replayed later.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell which sound to set; the
                                // track comes from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Radio192143.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            default:
                                pendingRingtoneType = DEFAULT;
                                pendingTrackIndex = DEFAULT;
                                break;
                        }
                    }
                };

                // Cancel operation if the user dismisses the dialog for any reason.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = DEFAULT;
                        pendingTrackIndex = DEFAULT;
                    }
                };

                showPermissionDialog(title, listener, cancelListener);
            } else {
                // No, just ask for permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maxAge;
     * callers pass 0 or 24*60*60*1000 = 86,400,000. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the list
     * instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.LOAD", null, this,
            Radio192143_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192143_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a stream info fetch: it clears the task and pending item at once, so a state save no
     * longer records the fetch, then on the UI thread removes the progress dialog, fills the
     * dialog fields and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Null out the pending fields to signal that we are finished.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The dialog work is posted through handler, a Handler built with the activity on the main
        // thread, so it runs on the UI thread whichever thread the listener was called on.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the "getting info..." dialog.
                    removeDialog(CONFIRM_TRACK_INFO);

                    // Set the dialog's fields.
                    if (result == null || result == TrackResult.empty()) {
                        // No result. Blank out the stats.
                        trackInfoTitle = item.title;
                        // With a null result or the shared empty result only the item's title is
                        // shown; the empty status string hides the status section in
                        // onPrepareDialog.
                        trackInfoShoutcast = "";
                    } else {
                        // Compose the title string. The song title follows the static title
                        // if there is one.
                        String newline = System.getProperty("line.separator");

                        // The song title goes two line breaks below the item title: item "Station"
                        // and song "Tune" give "Station", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Compose the status string
                        String online = result.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        // Any non-zero status counts as online; the five lines then give online
                        // state, current and unique listeners, peak, maximum and bitrate, each
                        // from its string resource.
                        trackInfoShoutcast = new StringBuilder().append(online).append(newline)
                            .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                            .append(newline).append(getString(R.string.metadata_peak_listeners, result
                                .peakListeners)).append(newline)
                            .append(getString(R.string.metadata_max_listeners, result
                                .maxListeners)).append(newline)
                            .append(getString(R.string.metadata_bitrate, result
                                .bitrate)).toString();
                    }

                    // Artist, album and year are blanked so the dialog does not keep a previous
                    // file track's tags.
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, which may be the same
     * object, and stores the enum name under PLAYLIST_MODE in shared preferences with a
     * synchronous commit; a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
            audioServicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service gets the mode through setRepeatMode,
     * our playlist through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Checks that the cache service's file for key exists on disk; returns false when the cache
     * service is not bound or the key is null or empty.
     */
    private boolean isCachedFile(String key) {
        boolean isCached = false;

        if (audioCacheService != null && key != null && key.length() > 0) {
            File file = new File(audioCacheService.getPath(key));
            isCached = file.exists();
        }

        return isCached;
    }

    /**
     * True for any non-null address that differs from lastBadHtml, which holds the stream text
     * kept from a failed metadata query; while lastBadHtml is null every non-null address counts
     * as new, and a null address never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button id, while back or a tap
     * outside goes to cancelListener.
     */
    private void showPermissionDialog(String title,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);

        // Finally create the dialog box and show it.
        builder.create().show();
    }

    /**
     * Keeps exactly one of Play and Pause visible. The flag is forced false when the service plays
     * another playlist, so Play shows here even while audio runs elsewhere.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Set the states of the play and pause buttons.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the request, then offers to open the system screen that lets this app modify system
     * settings; its return arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which calls
     * setRingtoneWithPermission again.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Remember our pending request.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Explain to the user why we need permission.
        String title = getString(R.string.write_settings_permission_request);

        // Now ask for it. It's up to the user to decide whether to do it or not.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // User agreed to set permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        Radio192143.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        // User didn't agree to set permission.
                        pendingRingtoneType = DEFAULT;
                        pendingTrackIndex = DEFAULT;
                        break;
                }
            }
        };

        // Cancel operation if the user dismisses the dialog for any reason.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = DEFAULT;
                pendingTrackIndex = DEFAULT;
            }
        };

        showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single toast, creating it on first use.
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

    /**
     * Chooses primaryColor from the swatch or, when given DEFAULT, from the toolbar theme's text
     * color, then derives secondaryColor from the theme's accent with primaryColor as fallback,
     * and tints the play, pause and stop icons and the title and time text with primaryColor.
     */
    private void applyToolbarColor(int swatchSecondaryColor) {
        // If we came in without having a toolbar color specified,
        // use the color from the toolbar theme.
        if (swatchSecondaryColor == DEFAULT) {
            // If the theme attribute resolves to 0, primaryColor keeps whatever value it held
            // before.
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = swatchSecondaryColor;
        }

        // The secondary color defaults to the primary color, but it can be
        // overridden by the toolbar theme.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(primaryColor);

        TextView textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(primaryColor);

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks external storage, the playlist, the index and the item kind, then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService; each failed check shows
     * a long toast instead.
     */
    private void setAsRingtone(int i, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        // getRingtoneTypeName throws for unknown types, so ringtoneType must be one of the three
        // RingtoneManager types here.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            // No external storage available. Show an error and exit.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType))
                , Toast.LENGTH_LONG).show();
        } else {
            // The ringtone is set by a background service.
            if (playlist != null) {
                AudioItem item = playlist != null && playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (item != null) {
                    if (!item.kind.isStream()) {
                        // Notification and alarm sounds skip the telephony check. Only
                        // TYPE_RINGTONE needs hasTelephony() to return true.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent;
                            intent = new Intent(Radio192143.this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            // A ringtone can't be set on a device without telephony.
                            Toast.makeText(Radio192143.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // We can't set a live stream as a ringtone. Show an error.
                        Toast.makeText(Radio192143.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName
                            (ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio192143.this, R.string.error_could_not_get_selected_item, Toast
                        .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio192143.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks up the time view on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * Moves our playlist's current index, then, if the adapter has an item at position and the
     * service is known, pushes the playlist to the service and sends its play action with
     * TRACK_INDEX. With no service only the index changes.
     */
    private void playTrackAt(int position) {
        // Set the current item to be the one at position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the title view makes syncPlaybackUi set the title again from the service's
            // now-playing text.
            trackTitleText = null;

            // If not yet bound, the same play intent is used to bind, and onServiceConnected syncs
            // the UI when the binding completes.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Returns "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the manager a playlist built from the asset path and current shuffle mode through its
     * static setPlaylist, then asks it to expand from the track resource arrays and save the
     * result to the same JSON file. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio192143_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192143/radio_playlist_687175_236164_192143";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Read from the current playlist before the expanded one exists, so the user's shuffle
        // choice carries over.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192143_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio192143_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio192143_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio192143_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio192143_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192143_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later swaps in the current playlist, then scrolls
     * to the position savePlaylistState stored under listIndex, 0 when none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192143));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved list position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: the first track starts if the service is stopped, or
                // if it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Prefers our playlist's shuffle mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when no row is fully visible
     * (-1), plus the playlist's playback state name and current index; nothing is saved before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and our playlist exist and the service's playlist matches ours;
     * most playback UI updates depend on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) this permission does not exist, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request for
     * onCreateOptionsMenu when the menu has not been built yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The menu isn't ready yet; do it once it is.
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also cancels a request recorded before the menu existed.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist: it sets the title if the view was dropped,
     * shows the position or 0:00, restarts the one-second updater while playing, and sets Play and
     * Pause.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeText != null) {
                    // Removing first keeps a single updater loop when this runs repeatedly.
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static setPlaylist, not the intent, and is
     * handed over before the SAVE request is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.action.SAVE", null, this,
            Radio192143_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192143_playlist.json");
        Radio192143_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Carries the current track and state of the service's playlist over to the new playlist,
    // then hands the new playlist to the service.
    private void applyPlaylistFromService(Playlist newPlaylist) {
        // Carries the service's current track and state into newPlaylist and hands it to the
        // service; nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The index step is skipped when the service already holds our current instance;
                // when the service's list does not match the new one the method returns without
                // handing anything to the service.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Finds the playing track in the new list: the service playlist's current
                    // index is used when it points at the service's current item; otherwise the
                    // current item is looked up by identity, then by URI. An index of -1 leaves
                    // the new list's own current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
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

                // The state is copied whenever the service has a playlist, even when the index
                // step was skipped.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Stops only when the time view exists, and leaves the text visible whatever phase the blink
     * was in.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Seek bar to 0 and time to 0:00, looking the seek bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions are ignored; others start playing that track.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds entries only for a valid position, using the position as each item id so
     * onContextItemSelected can read it back, and the group id to select the action. Track info is
     * offered only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_ORDER, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_ORDER, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(NOTIFICATION_ORDER, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(ALARM_ORDER, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_ORDER, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192143_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: with permission granted and a complete
     * pending request, the request restarts through setRingtoneWithPermission, which may still ask
     * for storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != DEFAULT && pendingTrackIndex != DEFAULT) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = DEFAULT;
                pendingTrackIndex = DEFAULT;
            }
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
            switch (v.getId()) {
                // Play pushes our playlist to the service and starts its current track, index 0
                // when there is no playlist; with no service nothing happens.
                case R.id.play:
                    if (audioService != null) {
                        // Push the playlist to the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;

                        // Start playing the current track.
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                // Pause and stop send the service's own actions whichever playlist it is playing.
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    break;

                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    break;

                case R.id.prev:
                    // If the service plays this playlist, let it go to the previous track.
                    // Otherwise just move the playlist back.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio192143.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                    }

                    break;

                case R.id.next:
                    // If the service plays this playlist, let it go to the next track.
                    // Otherwise just advance the playlist.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Radio192143.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:
                    // Toggle the shuffle mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    // Cycle the repeat mode.
                    switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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

                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built and reads the track position from the
     * item id; an id of -1 or an unknown group falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the track whose menu was displayed, if any.
        int track = item.getItemId();
        boolean ret = track != -1;

        if (ret) {
            switch (item.getGroupId()) {
                // The write-settings check comes first: without it the user is sent to the
                // settings screen, whose result continues the request; with it the storage
                // permission is checked next.
                case RINGTONE_ORDER:
                    if (ringtoneAllowed) {
                        // Set the track as ringtone, after a permission check.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_RINGTONE, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, track);
                        }
                    }

                    break;

                case NOTIFICATION_ORDER:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_NOTIFICATION, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, track);
                        }
                    }

                    break;

                case ALARM_ORDER:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_ALARM, track);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM, track);
                        }
                    }

                    break;

                case SHARE_ORDER:
                    // Share the selected track.
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(track);
                            if (item1 != null) {
                                // describeItem output is shared as plain text; the station-name
                                // fallback applies only when that text is empty.
                                String shareString = describeItem(item1);
                                if (shareString.length() == 0)
                                    shareString = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(Radio192143.this, R.string.error_could_not_get_selected_item, Toast
                                    .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio192143.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case TRACK_INFO_ORDER:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            item1.kind.isStream();
                            // The fetch itself starts in onPrepareDialog, which reads this field
                            // when the progress dialog is shown.
                            pendingTrackInfoItem = item1;
                            showDialog(CONFIRM_TRACK_INFO);
                        }
                    }

                    break;

                case PLAY_LOCAL_ORDER:
                    playTrackAt(track);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PLAY_STREAMING_ORDER:
                    playTrackAt(track);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case PAUSE_ORDER:
                    // Pause this track if it is playing.
                    if (audioService != null && playlist != null) {
                        // Only the service's current playback is paused; the menu position merely
                        // has to be playable in the shared playlist.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(track)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                case STOP_ORDER:
                    // Stop this track if it is playing.
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(track)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    break;

                case DOWNLOAD_ORDER:
                    // Queue this item for download and play it when ready.
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(track);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                // Passes true as the last argument and as the AUTOPLAY extra,
                                // where PLAY_WHEN_READY passes false; without a bound cache
                                // service the request goes out as a DOWNLOAD intent carrying the
                                // URI.
                                audioCacheService.requestDownload(clickedItem.uri, false, true);
                            } else {
                                // Start a service to queue the download.
                                Intent importIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                importIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                                importIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(importIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                case PLAY_WHEN_READY_ORDER:
                    // Queue this item for download.
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(track);
                        if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(clickedItem.uri, false, false);
                            } else {
                                // Start a service to queue the download.
                                Intent importIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                importIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                                importIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(importIntent);
                            }
                        }
                    }

                    break;

                case CANCEL_ORDER:
                    // Cancel the download for this item.
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem clickedItem = playlist.getItem(track);
                            if (clickedItem != null)
                                audioCacheService.cancelDownload(clickedItem.uri);
                        }
                    }

                    break;

                // When the service plays this playlist the playback is reset and the track's
                // cached progress set to 0; otherwise only the cached progress is reset. The list
                // is redrawn whenever either happened.
                case LISTEN_AGAIN_ORDER:
                    boolean wantUpdate = false;

                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(track)) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(track), 0);
                            }
                            wantUpdate = true;
                        } else if (audioCacheService != null) {
                            // Not the same playlist. Reset the position in the cache.
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                            wantUpdate = true;
                        }

                        if (wantUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case DELETE_STORAGE_ORDER:
                    // Deletes through the bound cache service, or sends a DELETE intent carrying
                    // the URI when it is not bound.
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(track);
                        if (clickedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(clickedItem.uri);
                            } else {
                                // Start a service to delete the cached file.
                                Intent importIntent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                importIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                                startService(importIntent);
                            }
                        }
                    }

                    break;

                default:
                    ret = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Didn't have a track. Call super.
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Builds the screen in a fixed order: controls and list first, then restored state, then the
     * playlist source, because the load age depends on the restored track-info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar title.
        setToolbarTitle(R.string.Radio192143_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            // If inflation returns null the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                // We couldn't get the layout onscreen. Skip it.
                stub.setVisibility(View.GONE);
            }
        }

        // Set the main Play button's click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set the main Pause button's click listener.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set the stop button's click listener.
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView to draw and manage our items.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip relayout of
        // itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == DEFAULT)
            accentColor = StationInfo.getIndex(this);

        boolean pendingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is spelled "LastBad7Html", the same as in onSaveInstanceState; both must
            // stay equal for the value to survive recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Track if we were requesting track info.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch counts as pending when an item was saved mid-fetch, or else when the dialog
            // was showing.
            pendingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            // Restore the dialog fields.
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

            // Restore the toolbar's state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Start the expansion process, if needed. Also manage the refresh button in the toolbar.
        pendingPlaylistRefresh = false;

        // When the manager is idle, an expandable list is loaded from its saved file and arrives
        // by broadcast, while a plain list is built from resources at once. When the manager is
        // busy its broadcast will deliver the list, so only the refresh flags are set here.
        if (!Radio192143_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192143_track_types, R.array
                .Radio192143_track_files);

            if (playlistExpandable) {
                // We will need a refresh for the expansion action.
                needRefreshAction = true;

                // Load the saved playlist; force a reload if track info was shown or pending.
                long maxAge = !showingTrackInfo && !pendingTrackInfo ? 24 * 60 * 60 * 1000 : 0;
                // Normally a saved list up to 24*60*60*1000 = 86,400,000 ms old is accepted; after
                // track info was shown or pending, 0 is passed.
                startPlaylistLoad(maxAge);
            } else {
                // Build a playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio192143/radio_playlist_687175_236164_192143";
                expander = expander.withResources(this,
                    R.array.Radio192143_track_files,
                    R.array.Radio192143_track_titles,
                    R.array.Radio192143_track_descriptions,
                    R.array.Radio192143_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();

                // Refresh the playlist view.
                refreshPlaylistView();
            }
        } else {
            // If we weren't asked to restore, set the default for the expandable
            // flag. Otherwise the flag was already picked up from the savedInstanceState bundle.
            if (savedInstanceState == null) {
                // Both flags get the same value from the resource arrays.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio192143_track_types,
                    R.array.Radio192143_track_files);
            }

            // Show the refresh progress while the playlist is being expanded.
            if (Radio192143_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the ad banner.
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial rotation so we can tell when it changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Hardware volume keys now adjust the music stream while this screen is in front; the
        // rotation read here is kept in lastRotation, which stays -1 without a display.
        if (display != null)
            lastRotation = display.getRotation();

        // Set the display's colors.
        applyToolbarColor(DEFAULT);
    }

    // Create dialogs to be used by this activity.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id and reused on later showDialog calls until
        // removeDialog discards them.
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill its views and onSaveInstanceState can read its
                // scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog either way clears the flag, so a later state save
                            // no longer records it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;

            case CONFIRM_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancel the task if we cancel the dialog.
                    @Override
                    public final void onCancel(DialogInterface unused) {
                        // Cancelling drops the task and the pending item, and removes the dialog
                        // so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(CONFIRM_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Set up the menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // Set up the share action.
        if (showShareAction) {
            // With sharing on, the Share item is forced into the toolbar with its icon; otherwise
            // it is removed.
            MenuItem shareActionItem = menu.findItem(R.id.share);

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep a reference to the refresh item, or remove it if it isn't needed.
        if (needRefreshAction) {
            // Without the refresh action the item is removed and refreshMenuItem nulled, so
            // showRefreshAction only records its request.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel the track info task if it is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Set "true" if the selection was handled here.
        boolean ret = false;
        Intent intent;

        switch (item.getItemId()) {
            // Prefers the service's now-playing text unless it is the no_track string, then adds
            // the current item's URI if it shows one; without a current service track it describes
            // our playlist's current item, and with no text at all it shares the station name.
            case R.id.share:
                // Share the current track.
                String shareString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareString = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (shareString.length() > 0)
                            shareString += " ";
                        shareString += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    shareString = describeItem(item1);
                }

                if (shareString.length() == 0)
                    shareString = getString(R.string.listening_to, StationInfo.getName(this, accentColor));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(intent);
                ret = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                ret = true;

                break;

            // Stores the list position before expanding, so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                ret = true;
                break;

            // Shuffle items apply silently and leave ret false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }

                break;

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio192143.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;

            default:
                break;
        }

        // If the selection wasn't handled here, let the super class handle it.
        return ret ? true : super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position and playlist state.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog: for the info dialog it fills the views from the trackInfo fields,
     * and for the progress dialog it starts the fetch, so showing that dialog is what triggers the
     * metadata request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Populate the fields.
                TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (header != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        header.setText(trackInfoTitle);
                    else
                        header.setText(getString(R.string.track_has_no_title));
                }

                // The same pattern repeats for artist, album, year, status and description:
                // heading, rule and text are all visible when the value is non-empty and all gone
                // otherwise.
                View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                View textHr = trackInfoView.findViewById(R.id.artist_line);
                TextView textContents = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textHr != null)
                        textHr.setVisibility(View.VISIBLE);
                    if (textContents != null) {
                        textContents.setText(trackInfoArtist);
                        textContents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textHr != null)
                        textHr.setVisibility(View.GONE);
                    if (textContents != null)
                        textContents.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.album_heading);
                textHr = trackInfoView.findViewById(R.id.album_line);
                textContents = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textHr != null)
                        textHr.setVisibility(View.VISIBLE);
                    if (textContents != null) {
                        textContents.setText(trackInfoAlbum);
                        textContents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textHr != null)
                        textHr.setVisibility(View.GONE);
                    if (textContents != null)
                        textContents.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.year_heading);
                textHr = trackInfoView.findViewById(R.id.year_line);
                textContents = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textHr != null)
                        textHr.setVisibility(View.VISIBLE);
                    if (textContents != null) {
                        textContents.setText(trackInfoYear);
                        textContents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textHr != null)
                        textHr.setVisibility(View.GONE);
                    if (textContents != null)
                        textContents.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                textHr = trackInfoView.findViewById(R.id.shoutcast_line);
                textContents = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textHr != null)
                        textHr.setVisibility(View.VISIBLE);
                    if (textContents != null) {
                        textContents.setText(trackInfoShoutcast);
                        textContents.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textHr != null)
                        textHr.setVisibility(View.GONE);
                    if (textContents != null)
                        textContents.setVisibility(View.GONE);
                }

                textHeading = trackInfoView.findViewById(R.id.description_heading);
                textHr = trackInfoView.findViewById(R.id.description_line);
                textContents = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (textHeading != null)
                        textHeading.setVisibility(View.VISIBLE);
                    if (textHr != null)
                        textHr.setVisibility(View.VISIBLE);
                    if (textContents != null) {
                        textContents.setText(trackInfoDescription);
                        textContents.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the pending layout pass has sized
                        // the content.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (textHeading != null)
                        textHeading.setVisibility(View.GONE);
                    if (textHr != null)
                        textHr.setVisibility(View.GONE);
                    if (textContents != null)
                        textContents.setVisibility(View.GONE);
                }
            }
        } else if (id == CONFIRM_TRACK_INFO) {
            // A null item posts an invalid-item toast instead; a stream goes to StreamInfoTask, a
            // local asset to AssetInfoTask and any other item to RemoteInfoTask.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.kind.isStream()) {
                    // Only query the stream if its address differs from the last one checked.
                    if (isNewHtml(item.uri)) {
                        // This is a live stream. Get the current metadata from Shoutcast.
                        pendingTrackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // showTrackInfo clears the pending fields and moves the dialog
                                // work onto the UI thread.
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int errorCode) {
                                // Only codes -3 and -1 keep the text in lastBadHtml. Every failure
                                // closes the progress dialog with a toast; the empty result that
                                // follows shows the item's own info.
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;

                                    default:
                                        break;
                                }

                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(CONFIRM_TRACK_INFO);
                                            Toast.makeText(Radio192143.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                        trackInfoTask = streamInfoTask;

                        // The listener clears the pending fields and shows the result.
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        // An address already recorded in lastBadHtml is not queried again; the
                        // item's own title and description are shown at once.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Read the metadata from the file's tags, from the assets or from the network.
                    pendingTrackInfoItem = item;

                    // Shared by the asset and remote fetches: it clears the pending state, removes
                    // the progress dialog and shows the track info dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(CONFIRM_TRACK_INFO);

                            // An empty tag title falls back to the playlist's title for the item.
                            // Without tags the fields are empty, so no earlier track's values show.
                            trackInfoTitle = info != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);

                        trackInfoTask = infoTask;

                        try {
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "music" and URI "a.mp3" open "music/a.mp3"; otherwise the URI
                            // is used as given.
                            String assetUri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder))
                                assetUri = folder + "/" + assetUri;

                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Radio192143.this, getString(R.string.track_not_found, item.title, item
                                            .uri), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask infoTask = new RemoteInfoTask(listener);

                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Radio192143.this, R.string.invalid_audio_item_selected, Toast.LENGTH_LONG)
                                .show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code equals the pending type, and only the first grant result is checked; the
     * pending request is cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check for requests made by this activity.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                // If permission was granted, do what we wanted to do.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request indicators.
        pendingRingtoneType = DEFAULT;
        pendingTrackIndex = DEFAULT;
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status runs the expansion again, SAVED
     * reloads the file with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If our playlist can be expanded, expand or reload it depending on its status.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio192143_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle onSaveBundle) {
        super.onRestoreInstanceState(onSaveBundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is carried across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores under the keys onCreate reads back. The scroll offset is read from the live view only
     * while the info dialog shows; otherwise no offset is written and onCreate defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle onSaveBundle) {
        super.onSaveInstanceState(onSaveBundle);

        // Remember the item whose track info was being fetched.
        if (pendingTrackInfoItem != null) {
            onSaveBundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        onSaveBundle.putString("LastBad7Html", lastBadHtml);
        onSaveBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the dialog's scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                onSaveBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        onSaveBundle.putString("TrackInfoTitle", trackInfoTitle);
        onSaveBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        onSaveBundle.putString("TrackInfoArtist", trackInfoArtist);
        onSaveBundle.putString("TrackInfoYear", trackInfoYear);
        onSaveBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        onSaveBundle.putString("TrackInfoDescription", trackInfoDescription);

        // Save the toolbar state.
        onSaveBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        onSaveBundle.putBoolean("NeedRefreshAction", needRefreshAction);
        onSaveBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        onSaveBundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service with the START action and PLAYER_TYPE unless a bind is in place
     * or pending, registers the three receivers, then syncs the controls; that sync has effect
     * only if audioService is still set from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the AudioService.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, Radio192143.this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for playback changes and other important
        // events from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio192143.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // Start listening for ringtone-setting events from the
        // local service.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio192143.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Start listening for updates from the playlist manager service.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio192143.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        // Keep the Play, Pause, and time text fields in sync with
        // the state of the service's audio playback.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache sync, unbinds, unregisters the receivers, stops the updater and blinker,
     * drops cached widget references and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Radio192143_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stop the cache sync task if it is running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Stop listening for AudioService messages.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for SetRingtoneService messages.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for PlaylistManagerService messages.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (blinker != null) {
            blinker.stop();
        }
        // Drop references to widgets.
        trackTitleText = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary color other than DEFAULT is stored and painted behind the music controls; the
     * secondary color then goes to applyToolbarColor, where DEFAULT selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchSecondaryColor) {
        if (swatchPrimaryColor != DEFAULT) {
            toolbarColor = swatchPrimaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(swatchSecondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies this screen's layout through the base class's no-argument setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // BroadcastReceiver subclass used to receive messages from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Action names registered for this receiver in onStart.
         */
        public static final String BROADCAST_RINGTONE_SET = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET";
        public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.SetRingtoneService.ERROR";

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio192143.SetRingtoneReceiver.BROADCAST_RINGTONE_SET.equals(action)) {
                Radio192143.SetRingtoneReceiver.BROADCAST_ERROR.equals(action);
            }
        }
    }

    // BroadcastReceiver subclass used to receive broadcasts from the PlaylistManagerService.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        /**
         * Turns playlist manager broadcasts into a new current playlist: a loaded or expanded list
         * replaces ours and is reconciled with the service, a failed load starts an expansion, and
         * an ERROR_EXPANDING status hides the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // setNow is evaluated before playlist is replaced, so it compares the service's list
            // with the old one; a service with no list also takes the new one.
            if ("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or has our playlist.
                boolean setNow = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read from the old playlist before replacement, so the shuffle choice survives a
                // reload while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192143_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back to file; the expanded branch below skips this
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylistToFile();

                    if (setNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    // Set the Play, Pause, and time text fields in keeping with
                    // the state of the service's audio playback.
                    syncPlaybackUi();
                    // If we're paused, start blinking the time.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The call to load the list failed. Try expanding it.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setNow = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio192143_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromService(playlist);
                    refreshPlaylistView();

                    if (setNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

                hideRefreshAction();
            } else if (!"com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.ralronex.narodnamuzika.Radio192143.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; only ERROR reaches this status check.
                String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (stringExtra != null) {
                    // The status extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);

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

    // BroadcastReceiver subclass used to receive broadcasts from the AudioCacheService.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // BroadcastReceiver subclass used to receive broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        /**
         * Every broadcast is ignored unless the service plays this playlist, so another screen's
         * playback cannot change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                        // Preparing shows Pause in advance, takes the new now-playing text, and
                        // resets the time to 0:00 without blinking.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Reset the seekbar and the elapsed time.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is cleared unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        // Playing restarts the one-second updater through syncPlaybackUi and stops
                        // any blink.
                        case Playing:
                            syncPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused starts the blink so the frozen time flashes.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Update the adapter in case we have newly-selected items.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        // Set the progress bar and the position text view.
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        // Set the position text view.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Non-empty text becomes an empty title while the
                    // service is stopped and the current title is not no_track, so a stopped track
                    // stays blank.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitle(text);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // The error message, when present, replaces the title.
                    String stringExtra = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    // Task that brings the cache states in line with the playlist and the audio service.
    final class CacheSyncTask
        extends AsyncTask {
        /**
         * Walks every playlist item in the background and returns whether any cache state changed;
         * onPostExecute then redraws the list unless the task was cancelled, which onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean wantNotify;

            if (playlist != null && audioCacheService != null) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean cacheOnOpen = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service plays another playlist, samePlaylist is false and no item
                    // is treated as current.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    wantNotify = false;

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audioCacheService.getItem(key);

                                // Mark items whose file is gone as not downloaded.
                                if (cacheItem.downloaded && !(deleteUnused && isCachedFile(key))) {
                                    // A downloaded flag survives only when
                                    // CacheSettings.isCacheEnabled() is true and the file still
                                    // exists; otherwise the flag is cleared.
                                    audioCacheService.setDownloaded(key, false);
                                    wantNotify = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-stream item is
                                // requested again; PLAYING or STREAMING items that are no longer
                                // the service's current one become STOPPED.
                                if (cacheOnOpen && status == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    // Not current any more; it is stopped.
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    wantNotify = true;
                                }
                            }

                            // Reflect the player's state on the current item.
                            if (samePlaylist && isCurrentItem) {
                                // The current item is marked STREAMING or PLAYING while the
                                // service plays, or PAUSED while paused; a stopped service leaves
                                // its state as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        wantNotify = true;
                                    } else {
                                        audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        wantNotify = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    wantNotify = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service. Just check which items should
                    // not be marked as "downloaded."
                    int n = playlist.size();
                    wantNotify = false;

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audioCacheService.hasItem(key) && audioCacheService.getItem(key).downloaded
                                && !(deleteUnused && isCachedFile(key))) {
                                audioCacheService.setDownloaded(key, false);
                                wantNotify = true;
                            }
                        }
                    }
                }
            } else {
                wantNotify = false;
            }

            return new Boolean(wantNotify);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean wantNotify = (Boolean) o;

            // Nothing is redrawn after cancellation or when no state changed.
            if (!isCancelled() && wantNotify && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
