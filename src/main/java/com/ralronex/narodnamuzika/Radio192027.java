/*
 * Shows one radio playlist, drives its playback through a bound audio service, and offers
 * per-track actions: track info, sharing, caching, and setting a track as ringtone, notification
 * or alarm sound. onStart binds the audio service and registers receivers for audio-service,
 * ringtone-service and playlist-manager broadcasts, and onStop unbinds and unregisters them. The
 * playlist is built directly from resource arrays, or, when it is expandable, loaded and expanded
 * by a playlist-manager service. That service returns the result through a static slot and a
 * broadcast. Playback commands go to the service as intents, and the time text, blinking and
 * play/pause buttons are refreshed from the service connection and its broadcasts. Track info is
 * fetched by background tasks between two managed dialogs.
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

public class Radio192027 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    // This class is charged with determining the parent activity
    private static ParentChecker parentHelper = new ParentChecker();

    private static boolean firstRun = true;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every use
     * checks it for null because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so a non-null value means the receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The audio cache service
    private boolean cacheServiceBound;
    /**
     * Filled only by cacheConnection; isCached returns false while it is null, and the cache
     * context actions fall back to starting the cache service by intent.
     */
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects, so a stale pending load never outlives its
     * service.
     */
    private CacheListener pendingCacheLoad;
    /**
     * Cancelled and dropped in onStop so a background scan cannot touch the list after the
     * activity is hidden.
     */
    private CacheUpdateTask cacheTask;

    // This view shows detailed information about the current track
    private View trackInfoView;

    // These fields contain the latest info used to create the trackInfoView
	/* package */ int trackInfoScrollY;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read in
     * onPrepareDialog to start the fetch, cleared when a result arrives or the dialog is
     * cancelled, and saved under GettingTrackInfo across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the file-info listener null it once a result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key LastBad7Html; isHtmlChanged compares a stream uri against
     * it to decide whether a new metadata request is worth making.
     */
    volatile String lastBadHtml; // We keep track of the last bad html content we received, to avoid repeating the same error
    /**
     * True when the resource arrays describe a playlist the manager must expand. It picks between
     * loading through the manager and building the list in place, and it also gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayPending is consumed by onServiceConnected and refreshPlaylistView, which start track
     * 0 and clear it; retainingInstance is set when a non-config instance is retained and cleared
     * in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept from onCreateOptionsMenu only when the refresh action stays in the menu; null means the
     * menu is not built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it is true whenever
     * the playlist is expandable.
     */
    private boolean needRefreshAction;

    // The playlist shown by this activity
    private Playlist playlist;

    /**
     * Request code and playlist index carried across the permission dialogs, the system settings
     * screen and the permission result. The codes are 1 for ringtone, 2 for notification and 3 for
     * alarm, and -1 in both means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from the podcast preferences on every onStart.
     */
    private PlayerMode preferredMode = PlayerMode.STREAM;

    // This is the last toast we showed. Only one toast is going to display at a time.
    private Toast toast = null;

    // Colors for the toolbar, the buttons, and the track title (-536870913 means not set yet)
    private int primaryColor = -536870913;
    /**
     * Also used as the background of the music controls layout once a swatch arrives.
     */
    private int toolbarColor; // This is the swatch running the toolbar
    /**
     * Starts as the same sentinel as primaryColor; applyToolbarTheme first copies primaryColor
     * here, then replaces it with the toolbar theme's accent when that theme attribute resolves.
     */
    private int accentColor = -536870913;

    /**
     * Read and then inverted on each blink tick, so successive ticks alternate between showing and
     * hiding the current time.
     */
    private boolean blinkVisible;

    /**
     * Saved and restored across recreation, and compared with the no_track string when playback
     * stops to decide whether to clear the title.
     */
    private String statusText; // The status bar text

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceStartRequested
     * blocks a second bindService call while a bind is already in flight, and onStop resets it so
     * the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Fixed feature switches: they decide which entries onCreateTrackContextMenu adds and which
     * handlers in onContextItemSelected act, and shareShownAsAction pins the share item to the
     * toolbar.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareShownAsAction = true;
    /**
     * True while the track info dialog should show its stored fields; the OK button and cancel
     * clear it, and it is saved so the dialog content survives recreation.
     */
    boolean showingTrackInfo;

    // Command IDs: these IDs must be distinct within the audio list Activity
    private final static int RINGTONE_COMMAND_ID = 1;
    private final static int NOTIFICATION_COMMAND_ID = 2;
    private final static int ALARM_COMMAND_ID = 3;
    private final static int SHARE_COMMAND_ID = 4;

    /**
     * Context menu group ids; each menu item's own id carries the playlist position, and
     * onContextItemSelected switches on the group.
     */
    private final static int TRACK_INFO_COMMAND_ID = 6;
    /**
     * Ids for the managed dialogs: 2 shows collected info, 3 is the progress dialog whose
     * preparation starts the fetch.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Further group ids handled in onContextItemSelected for caching and for playing, pausing,
     * stopping, resetting or deleting a track's cached file.
     */
    private final static int CACHE_DOWNLOAD_COMMAND_ID = 11;
    private final static int CACHE_PLAY_COMMAND_ID = 12;
    private final static int CACHE_CANCEL_COMMAND_ID = 13;
    private final static int CONTEXT_MENU_PLAY = 14;
    private final static int CONTEXT_MENU_STREAM = 15;
    private final static int CONTEXT_MENU_PAUSE = 16;
    private final static int CONTEXT_MENU_STOP = 17;
    private final static int CONTEXT_MENU_RESET = 18;
    private final static int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    // The play, pause and stop buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up by resetProgress and nulled in onStop; progressUpdater and position broadcasts
     * update only the time text when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // The currently loaded status label index
	/* package */ int statusLabelIndex = -1;

    /**
     * Carries work from background-task callbacks back to the main thread, where dialogs and views
     * must be touched.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation read once at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connection it refreshes the player UI and resumes blinking if our playlist is paused in
     * the service. It then reconciles the activity's and the service's playlists, so both refer to
     * the same object or the service gets ours.
     */
    private final ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through a reference that can be empty, which is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            // If this playlist is paused in the service, make the current time blink
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                startBlinking();

            if ((playlist != null) && (audioService != null))
            {
                Playlist activePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when it describes the same
                // playlist; a different non-empty one is left alone and ours stays local.
                if ((activePlaylist != null) && (activePlaylist.size() != 0))
                {
                    // Take over the service's copy of this playlist so the current track stays in sync
                    if (playlist.matches(activePlaylist))
                    {
                        // Taking the service's object means current index and playback state are
                        // shared, so isPlaylistPlaying, the list icons and the buttons follow the
                        // service without copying.
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                else
                {
                    // A missing or empty service playlist is replaced by ours, so a later play
                    // command has tracks to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If this cast is to be played on startup, then start it
                if (autoPlayPending)
                {
                    // Starts the first track once the service is available, then clears the flag
                    // so a reconnection does not restart playback.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // Opens the cache bookkeeping file named after this activity as soon as the cache
            // service is reached.
            cacheService.openFile("Radio192027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheLoad = null;
        }
    };

    // Makes the current time view blink while the player is paused
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick applies the current blinkVisible value and then flips it; stopBlinking
            // forces VISIBLE afterwards so the time is never left hidden.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * This runnable is only used for progress bar updates
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs once per call and reschedules itself one second later only while the service
            // reports playing, so pausing or stopping ends the loop without removing callbacks.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // A position of -1 means none is known; the text then falls back to 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);

                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    // The loop is posted on the seek bar when it exists, otherwise on
                    // currentTimeView; onStop removes the callbacks from both.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. A title with metadata becomes, for title Song, artist A
     * and year 1999 with no album, "Song (A, 1999)". Without a title the item's uri is used, and a
     * null item gives an empty string; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem playingItem)
    {
        String title = "";

        if (playingItem != null)
        {
            title = playingItem.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = playingItem.artist;
                String album = playingItem.album;
                String year = playingItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with comma and space in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                if (playingItem.showsUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += playingItem.uri;
                }
            }
            else
            {
                String uri = playingItem.uri;

                if ((uri != null) && (uri.length() > 0))
                    title = playingItem.uri;
                else
                    title = "";
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Stores type and index before anything else because the rationale dialog and the permission
     * result both come back later and read them from fields.
     */
    private void requestStoragePermission(int type, int itemIndex)
    {
        pendingPermissionCode = type;
        pendingItemIndex = itemIndex;

        // With storage permission missing, the user gets an explanation first when the platform
        // says one is due, otherwise the system prompt directly; the request code is the sound
        // type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // OK asks the system for the permission using the stored code,
                                    // which onRequestPermissionsResult maps back to a sound type.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask the user for permission
                                        ActivityCompat.requestPermissions(Radio192027.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionCode);
                                        break;

                                    // Any other button, and Cancel, drop the pending request so a
                                    // later result cannot act on a stale index.
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            /* Permission was already granted */
            switch (type)
            {
                // Permission already granted: act at once with the stored index, mapping 1, 2 and
                // 3 to ringtone, notification and alarm, the same codes onContextItemSelected
                // passes in.
                case 1:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset the pending permission type and index
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum file
     * age in milliseconds, e.g. DateUtils.DAY_IN_MILLIS, which is 86,400,000. The manager answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    final private void startPlaylistLoad(long maxAge)
    {
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.LOAD", null, this, Radio192027_PlaylistManager.class);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192027_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Called after information about an item has been fetched and is ready to be shown to the user.
     *
     * @param audioItem the audio item whose information is being shown
     * @param result the stream metadata for the item, or an empty result
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackResult result)
    {
        // The task and pending item are cleared on the caller's thread, before the UI work is
        // posted, so a cancel arriving in between finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            // Posted because the stream metadata listener may call from a background thread, while
            // dialogs must be changed on the main thread.
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null result or the shared empty result, compared by reference, shows just
                    // the item title and no stream section.
                    if ((result != null) && (result != TrackResult.empty()))
                    {
                        String br = System.getProperty("line.separator");

                        // With a song title the heading stacks both with a blank line between,
                        // e.g. station title, two line breaks, then the current song.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + br + br + result.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Builds the stream section line by line: online or offline from a
                        // non-zero status, then current and unique listeners, peak, maximum and
                        // bitrate through formatted resource strings.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + br + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + br
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + br
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // instead of showing values left from another track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;

                    // This is the flag that indicates that the dialog is in showing mode
                    showingTrackInfo = true;

                    // Now request the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons, and callers switch on the which argument to tell OK from
     * Cancel; dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        Dialog customDialog = builder.create();
        customDialog.show();
    }

    /**
     * The caller's flag is narrowed by isPlaylistPlaying, so pause is shown only when the service
     * is playing this playlist. Otherwise play is shown; the buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlaylistPlaying());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty uri and an existing file at the path
     * the service maps that uri to.
     */
    private boolean isCached(String uri)
    {
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Returns false for a null uri and for the uri that last failed, so a stream whose metadata
     * could not be read is not queried again.
     */
    private boolean isHtmlChanged(String htmlUrl)
    {
        return ((htmlUrl != null) && !htmlUrl.equals(lastBadHtml));
    }

    /**
     * Stores code and index, then on OK sends the user to the system screen that grants
     * write-settings access, with request code 50. onActivityResult then checks canWriteSettings
     * and continues to the storage permission with the stored values.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex)
    {
        pendingPermissionCode = type;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The screen is opened for this app's own package name.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Makes the given playlist the service's playlist, carrying over the service's current track and state.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Installs newPlaylist in the service. When the service holds a different object
        // describing the same list, the service's current track and playback state carry over; it
        // returns early and changes nothing when the service's list is unrelated.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null)
            {
                Playlist.prepare();

                // The current index is carried over only when the service's object is not our
                // current playlist object.
                if (!activePlaylist.isSameObject(playlist))
                {
                    if (!activePlaylist.matches(newPlaylist))
                        return;

                    // The service list's index is trusted only when it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first by item and then by uri, e.g. a reloaded list whose objects differ but
                    // whose third entry has the same uri yields index 2.
                    int index = activePlaylist.getCurrentIndex();

                    if ((index == -1) || !AudioItem.sameTrack(activePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index of -1 or one past the end leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Playback state is copied whenever the service has a playlist, even when the
                // service's object is our own playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one toast object, so a new message replaces the text of the one on screen instead of
     * queueing behind it; null or empty messages are ignored.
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
     * Sets primaryColor from the swatch, or from the toolbar theme's text color when given -1, and
     * tints the play, pause and stop buttons and the title and time texts. If the theme attribute
     * does not resolve, -1 leaves primaryColor at its previous value.
     */
    private void applyToolbarTheme(int swatchColor)
	{
		// -1 means 'use the toolbar theme's color'
		if (swatchColor == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
		}
		else
			primaryColor = swatchColor;

		// The accent color may differ from the primary color. If the toolbar theme sets one, load it.
		accentColor = primaryColor;
		// The accent falls back to primaryColor and is replaced only when the toolbar theme
		// attribute resolves to a style.
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			// Change color filter for the play button
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			// Change color filter for the pause button
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			// Change text color for the track title
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			// Change the text color for the current time view
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			// Change color filter for the stop button
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the audio item at the given position as ringtone, notification or alarm sound.
	 *
	 * @param position
	 *            the position of the AudioItem in the {@code playlist}
	 * @param _type
	 *            the type of sound. Must be {@code RingtoneManager.TYPE_RINGTONE},
	 *            {@code RingtoneManager.TYPE_NOTIFICATION}, or {@code RingtoneManager.TYPE_ALARM}.
	 */
	private void setItemAsSound(int position, int _type)
	{
		// Make sure there is external storage
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Every failure path shows a long toast naming the reason; the sound is set only for a
			// valid index on a mounted external storage.
			if (playlist != null)
			{
				// An out-of-range position yields null and falls through to the could-not-get-item
				// toast.
				AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

				if (item != null)
				{
                    // Live streams cannot become a sound, and a ringtone is refused when
                    // hasTelephony reports no phone radio; notification and alarm sounds are still
                    // allowed there.
                    if (item.kind.isStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(_type)), Toast.LENGTH_LONG).show();
                    else if (!hasTelephony() && (_type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        // The sound is set by a service
                        Intent ringerIntent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the sound type
                        // and does the work, reporting back through the RINGTONE_SET or ERROR
                        // broadcast.
                        ringerIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        ringerIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringerIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", _type);
                        startService(ringerIntent);
                    }
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(_type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the time view up on first use and silently does nothing when the layout has none.
	 */
	private void setTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

    /**
     * Sets the position as current, then hands the playlist to the service and sends a play intent
     * with the track index. If the service is not bound yet it binds, so onServiceConnected
     * refreshes the UI; if bound, the UI refreshes at once. Nothing is sent when the adapter has
     * no item at that position or the service is null.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            // updatePlayerUi only sets the title while this view reference is null, so clearing it
            // here makes the refresh pick up the new track's title.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlayerUi();
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it can be saved and
     * restored later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns a description of a sound type.
     *
     * @param soundType the type of sound; must be one of RingtoneManager.TYPE_ALARM,
     *            RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_RINGTONE
     * @return a description of that type, e.g. "Alarm", "Notification", or "Ringtone"
     */
    private String soundTypeName(final int soundType)
    {
        String name;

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
                // Any other value throws, so callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * @return the generic event name for analytics purposes
     */
    private static String getAnalyticsEventName()
    {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a descriptor playlist in the manager's static slot, then starts the EXPAND service
     * with the resource ids of the track files, titles, descriptions and types. The manager is
     * told to save to the JSON file afterwards and answers with PLAYLIST_EXPANDED, and refresh
     * progress is shown until then.
     */
    private void expandPlaylist()
    {
        Intent loadIntent = new Intent("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio192027_PlaylistManager.class);

        // Describe the playlist that the playlist manager should expand
        Playlist.PlaylistExpander expandedPlaylist = new Playlist.PlaylistExpander(this);
        expandedPlaylist.path = "Radio192027/radio_playlist_687175_236164_192027";
        expandedPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        // The descriptor keeps the current shuffle mode but always starts with repeat off.
        expandedPlaylist.shuffleMode = getPlaylistMode();
        expandedPlaylist.repeatMode = Playlist.RepeatMode.OFF;

        expandedPlaylist.className = getClass().getName();
        // The slot is filled before startService so the manager finds the descriptor when the
        // intent is handled.
        Radio192027_PlaylistManager.setLoadedPlaylist(expandedPlaylist.build());

        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192027_track_files);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192027_track_titles);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192027_track_descriptions);
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192027_track_types);

        // Save the file after expanding
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192027_playlist.json");
        loadIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        showRefreshAction();
    }

    /** Updates the playlistView with the current playlist information. */
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use, with this activity as click and context-menu listener,
        // and afterwards only swaps the playlist into it. It then restores the saved scroll row
        // and starts track 0 when autoplay is pending.
        if (playlistView != null)
        {
            if (playlistView.getAdapter() == null)
            {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192027));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restores the row saved under listIndex by savePlaybackState, defaulting to 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int pos = prefs.getInt("listIndex", 0);

                if (layoutManager != null)
                    layoutManager.scrollToPosition(pos);
            }

            // If this cast is to be played on startup, then start it
            if (autoPlayPending && (playlist != null) && (audioService != null))
            {
                // Track 0 starts when the service is preparing, or is paused on another playlist;
                // the flag is cleared either way.
                boolean currentPlaylistIsActive = playlist.matches(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !currentPlaylistIsActive))
                    playTrack(0);

                autoPlayPending = false;
            }
        }
    }

    /**
     * @return the shuffle mode used for this activity's playlist
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Returns the playlist's mode, else the service's mode, else SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode shuffleMode = null;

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
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index. commit writes synchronously before onPause returns.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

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

    /**
     * True when the service's playlist matches ours, not when audio is audible; a paused or
     * stopped service still counts.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the permission is granted at install, so the check only applies from
        // Marshmallow on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Stops the blink timer and forces the time view visible, so a hidden phase never sticks.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony()
    {
        // A missing telephony service counts as having telephony; only an explicit PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Shows the refresh progress on the menu item, or remembers to do so once the menu is ready. */
    private void showRefreshAction()
    {
        // Expanding the action view shows the progress; without a menu item the request is
        // remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /** Hides the refresh progress on the menu item. */
    private void hideRefreshAction()
    {
        // Also clears the remembered request, so a menu built later will not show progress again.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up if needed, zeroes it and sets the time to 0:00.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Updates the track title, the current time and the play/pause buttons from the audio service.
     */
	/* package */ void updatePlayerUi()
    {
        // Does nothing unless the service is bound and holds this playlist. The title is written
        // only while trackTitleView is null, i.e. after playTrack or onStop cleared it, and the
        // time shows 0:00 when there is no track or position.
        if ((audioService != null) && isPlaylistPlaying())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();

                if (pos != -1)
                    setTimeText(TimeFormatter.format(pos));
                else
                    setTimeText("0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // Removing before posting keeps exactly one updater loop running, however
                    // often this is called.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Make sure the play/pause button is correct
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and starts the SAVE service, which
     * writes it to the activity's JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.action.SAVE", null, this, Radio192027_PlaylistManager.class);
        saveIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192027_playlist.json");
        Radio192027_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Sets the mode on our playlist and on the service's, stores its name under PLAYLIST_MODE in
     * the shared AudioActivity preferences, and toasts only a non-empty suggestion.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastSuggestion)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist svcplaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (svcplaylist != null)
            svcplaylist.shuffleMode = mode;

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

        if ((toastSuggestion != null) && (toastSuggestion.length() > 0))
            showToast(toastSuggestion);
    }

    /**
     * Like setShuffleMode, but the service receives the mode through setRepeatMode, and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastSuggestion)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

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

        if ((toastSuggestion != null) && (toastSuggestion.length() > 0))
            showToast(toastSuggestion);
    }

    /**
     * Negative positions are ignored, so a click with no resolved row starts nothing.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the command as group id and the row position as item id, which
     * onContextItemSelected reads back. A null item gets the generic header and no track-info
     * entry, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_COMMAND_ID, position, 0, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(RINGTONE_COMMAND_ID, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                contextMenu.add(NOTIFICATION_COMMAND_ID, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                contextMenu.add(ALARM_COMMAND_ID, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                contextMenu.add(SHARE_COMMAND_ID, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192027_activity_title);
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
        // The possible parent activities come from a string array resource, which parentHelper
        // checks in isParentReachable.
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Code 50 is the return from the write-settings screen: once access is granted the stored
     * request goes on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        if (reqCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionCode != -1) && (pendingItemIndex != -1))
                    requestStoragePermission(pendingPermissionCode, pendingItemIndex);
            }
            else
            {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(reqCode, resCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send intents to the service's own actions. Previous and next use the
     * service only while it holds our playlist and otherwise move the local current index. The
     * shuffle and repeat indicators cycle modes with a confirming toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or 0 without a playlist, and
                    // tells the service the player type.
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If this playlist is running in the service, have the service change the track.
                // Otherwise handle it locally.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Without the service on this playlist, only the current index moves and the
                    // list is redrawn; no audio starts.
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                // If this playlist is running in the service, have the service advance the track. Otherwise handle it locally.
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                switch ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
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
            }
        }
    }

    /**
     * The item id is the playlist position chosen when the menu was built, and the group id picks
     * the command. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean retval = true;

        int index = item.getItemId();

        if (index != -1)
        {
            switch (item.getGroupId())
            {
                // Each sound type first needs write-settings access and then storage permission;
                // either step may finish later through a dialog or a result callback.
                case RINGTONE_COMMAND_ID: // Ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;

                case NOTIFICATION_COMMAND_ID: // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;

                case ALARM_COMMAND_ID: // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestStoragePermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;

                case SHARE_COMMAND_ID: // Share
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            // The shared text comes from buildNowPlayingText; an empty result
                            // falls back to the station name from StationInfo.
                            AudioItem playingItem = playlist.getItem(index);

                            if (playingItem != null)
                            {
                                String title = buildNowPlayingText(playingItem);

                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, StationInfo.getName(this, statusLabelIndex));

                                shareIntent = new Intent(Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");

                                // Add data to the intent, the receiving app will decide what to do with it.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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

                case CONTEXT_MENU_PLAY:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_STREAM:
                    playTrack(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so other rows do nothing.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_STOP:
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case CONTEXT_MENU_RESET:
                    if ((audioService != null) && (playlist != null))
                    {
                        // Reset rewinds the service when the row is the playing track and zeroes
                        // the cached progress for the row's uri. Without a cache service only the
                        // first case changes anything, and the list redraws only when something
                        // changed.
                        boolean updated = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);

                            updated = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }

                        if (updated)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case TRACK_INFO_COMMAND_ID:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            trackItem.kind.isStream();

                            // Show the track info dialog and update it appropriately
                            pendingTrackInfoItem = trackItem;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for pendingTrackInfoItem, so the item must be set first.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CACHE_DOWNLOAD_COMMAND_ID:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        // Only downloadable, non-stream items are cached; with the service
                        // connected the request goes directly to it, otherwise an intent starts it
                        // with the uri and an autoplay flag.
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.kind.isStream())
                        {
                            if (cacheService != null)
                                cacheService.requestDownload(trackItem.uri, false, true);
                            else // If the service isn't running, start it with a download intent
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_PLAY_COMMAND_ID:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        // The same as the download command, but the extra sent is AUTOPLAY false
                        // and the direct call's last argument is false.
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.kind.isStream())
                        {
                            if (cacheService != null)
                                cacheService.requestDownload(trackItem.uri, false, false);
                            else // If the service isn't running, start it with a download intent
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CACHE_CANCEL_COMMAND_ID:
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            // Deletion goes directly to a connected service, otherwise through a
                            // DELETE intent that starts it.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(trackItem.uri);
                            else
                            {
                                Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Returns directly, so unknown groups skip the retval path.
                    return super.onContextItemSelected(item);
            }
        }
        else
            retval = super.onContextItemSelected(item);

        return retval;
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores the saved track-info and
     * refresh state. It then either asks the playlist manager for the playlist or builds it in
     * place from resource arrays, shows the ad, records the rotation and applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192027_activity_title);

        // Inflate this activity layout's music controls
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlStub != null)
        {
            // The stub is swapped for the radio controls layout; NO_ID lets the inflated root keep
            // the id from its own layout, and a failed inflate hides the stub.
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(ViewStub.NO_ID);

            if (musicControlStub.inflate() == null)
                musicControlStub.setVisibility(View.GONE);
        }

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

        // The list is assumed to be in the layout; setHasFixedSize tells RecyclerView the
        // adapter's changes do not resize it.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The station label index is read only once and then reused for the share fallback text.
        if (statusLabelIndex == -1)
            statusLabelIndex = StationInfo.getIndex(this);

        // Records whether a track-info dialog was open or being fetched before recreation, which
        // changes the load age below.
        boolean trackInfoWasSet = false;

        // If we're recreating this activity, restore the saved instance variables
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoWasSet = (pendingTrackInfoItem != null) || showingTrackInfo;

            // Restore the track info variables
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

            // Restore the refresh progress state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Restore whether the refresh action is shown
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore the expandable playlist status
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation, so only code paths after this point can request autoplay.
        autoPlayPending = false;

        // While the manager is still working, no new load starts. A fresh creation computes
        // expandability, and a running expansion shows refresh progress.
        if (Radio192027_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio192027_track_types, R.array.Radio192027_track_files);

            if (Radio192027_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192027_track_types, R.array.Radio192027_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist, refreshing it if it is older than 24 hours
                long maxAgeMillis = !showingTrackInfo && !trackInfoWasSet ? DateUtils.DAY_IN_MILLIS : 0L;
                // A normal start accepts a saved playlist up to one day old; with a track-info
                // dialog open or being restored the age passed is 0.
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the current shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander unexpandedPlaylist = new Playlist.PlaylistExpander(this);
                unexpandedPlaylist.path = "Radio192027/radio_playlist_687175_236164_192027";
                Playlist.PlaylistExpander withTracks = unexpandedPlaylist.withResources(this, R.array.Radio192027_track_files, R.array.Radio192027_track_titles, R.array.Radio192027_track_descriptions, R.array.Radio192027_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.className = getClass().getName();
                playlist = withTracks.build();

                refreshPlaylistView();
            }
        }

        // The volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the ad
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display of the window service.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarTheme for the toolbar theme's text color until a real swatch
        // arrives.
        applyToolbarTheme(-1);
    }

	/**
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch. Dialog 2 inflates
	 * the info layout into trackInfoView, and its content is filled each time in onPrepareDialog.
	 */
	@Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
            case DIALOG_GETTING_TRACK_INFO: // Request track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new Dialog.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled, and the dialog is removed instead of
                        // dismissed so it is rebuilt and prepared fresh next time.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO: // Dialog to display information about the track
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // OK and cancel both clear the flag, so a recreated activity does not
                            // reopen the dialog.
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
                    });

                dialog = alertDialog.create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Keeps share as a toolbar action when enabled, or removes it. The refresh item is kept only
     * when needRefreshAction is set, and any progress requested before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareShownAsAction)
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

            // Show the refresh progress if it was requested before the menu was ready
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            // Remove the refresh action if the playlist can't be expanded
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info fetch and drops the pending item and service reference, after the
     * superclass's teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Stop any async tasks
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share builds text from the service's current track, else from the playlist's current item,
     * else from the station name. Stop, refresh and the mode items act here; shuffle items leave
     * the flag false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isDefaultEventProcessed = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.share:
                String message = "";

                // Share the service's current track if there is one, otherwise the playlist's current track
                if ((audioService != null) && audioService.hasTrack())
                {
                    // The service's now-playing text is used unless it is empty or equals
                    // no_track; a shown uri is appended after a space.
                    String trackTitle = audioService.getNowPlayingText();

                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);

                    // Add the uri of the current item if it should be shown
                    AudioItem item2 = audioService.getCurrentItem();

                    if ((item2 != null) && item2.showsUri())
                    {
                        if (message.length() > 0)
                            message += " ";

                        message += item2.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a service track, the playlist's current item is used when an index
                    // is set.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // If there is no text to add, then show default now playing text
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, StationInfo.getName(this, statusLabelIndex));
                }

                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");

                /*
                 * Add data to the intent, the receiving app will decide what to do with it.
                 */
                i.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(i);

                isDefaultEventProcessed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                isDefaultEventProcessed = true;
                break;

            case R.id.refresh:
                // Saving the scroll row first lets refreshPlaylistView restore it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isDefaultEventProcessed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat items count as handled only when a playlist exists; otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isDefaultEventProcessed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isDefaultEventProcessed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isDefaultEventProcessed = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isDefaultEventProcessed = true;
                break;

            default:
                break;
        }

        return (isDefaultEventProcessed || super.onOptionsItemSelected(item));
    }

    /**
     * Saves scroll row and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs every time a managed dialog is shown. For dialog 2 it fills title, artist, album, year,
     * stream and description sections, hiding any empty one. For dialog 3 it starts the fetch
     * matching the item kind: stream metadata, asset file tags or remote file tags.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                        tv.setText(getString(R.string.track_has_no_title));
                    else
                        tv.setText(trackInfoTitle);
                }

                // Show Artist
                View descriptionDivider = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, an underline and a text view, shown or hidden
                // together depending on whether its stored string is empty.
                View descriptionUnderline = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                // Show Album
                descriptionDivider = trackInfoView.findViewById(R.id.album_heading);
                descriptionUnderline = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                // Show Year
                descriptionDivider = trackInfoView.findViewById(R.id.year_heading);
                descriptionUnderline = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                // Show shoutcast information
                descriptionDivider = trackInfoView.findViewById(R.id.shoutcast_heading);
                descriptionUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                // Show Full Description
                descriptionDivider = trackInfoView.findViewById(R.id.description_heading);
                descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.GONE);

                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
                else
                {
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if (descriptionUnderline != null)
                        descriptionUnderline.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the dialog lays out the new
                            // text; before that a scrollTo would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // A missing pending item, e.g. after recreation without one saved, just removes the
            // progress dialog.
            if (pendingTrackInfoItem != null)
            {
                final AudioItem item = pendingTrackInfoItem;

                if (item.kind.isStream())
                {
                    // A stream that already failed skips the request and shows only its title.
                    if (isHtmlChanged(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        final StreamInfoTask.ResultListener listener2 = new StreamInfoTask.ResultListener()
                        {
                            @Override
                            public void onResult(TrackResult result)
                            {
                                // Remember a stream whose metadata could not be read
                                if ((result == null) || (result == TrackResult.empty()))
                                    lastBadHtml = item.uri;

                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                // Only codes -3 and -1 keep the returned HTML; the failure is
                                // told in a long toast once dialog 3 is removed.
                                switch (code)
                                {
                                    // Only HTTP and missing-status errors record the returned
                                    // HTML; other error codes still remove the dialog and show the
                                    // toast.
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                }

                                // The error callback may come from a background thread, so the
                                // dialog change and toast are posted to the main thread.
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192027.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener2);
                        trackInfoTask = streamTask;
                        // Kept in trackInfoTask so cancelling dialog 3 or destroying the activity
                        // stops it.
                        streamTask.execute(new String[]{ item.uri });
                    }
                    else // Otherwise we just set the track info to blank strings
                    {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    final TrackInfoListener listener2 = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // Dialog 3 is removed before dialog 2 is shown with the file's tags;
                            // without tags the artist, album and year are blanked so values from
                            // an earlier track are not shown.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = item.title;
                            trackInfoArtist = (info != null ? info.artist : "");
                            trackInfoAlbum = (info != null ? info.album : "");
                            trackInfoYear = (info != null ? info.year : "");
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Bundled assets are read through a file descriptor from the asset manager;
                    // other files go through a task that takes their uri.
                    if (item.isLocalAsset())
                    {
                        // Get the file metadata from an asset file descriptor
                        AssetInfoTask assetTask = new AssetInfoTask(listener2);
                        trackInfoTask = assetTask;

                        try
                        {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // The playlist folder prefixes the uri when set, e.g. folder music and
                            // uri a.mp3 open music/a.mp3; a null or empty folder uses the uri
                            // alone.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                            // openFd can throw IOException, e.g. for a missing or compressed
                            // asset; the catch then falls back to a title-only dialog.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e1)
                        {
                            e1.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        // A null result makes showTrackInfo show just the title
                                        // and description.
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener2);
                        trackInfoTask = remoteTask;

                        remoteTask.execute(new String[]{ item.uri });
                    }
                }
            }
            else
            {
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1, 2 and 3 match the sound types stored by requestStoragePermission. Permission
        // granted sets the sound; otherwise nothing happens; unknown codes go to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending permission type and index
        pendingPermissionCode = -1;
        // The pending request is cleared for every code, granted or not, so a later result cannot
        // reuse the index.
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background, an expandable playlist resumes ads and checks the
        // manager. An expanded status expands again, and a saved one reloads, accepting files up
        // to one day old.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio192027_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS); // Refresh the saved playlist if it is older than 24 hours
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
        // Recorded so the activity can tell a configuration change apart from leaving; onPause
        // clears it again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the pending info item, last failed uri, dialog flag and scroll, the track-info
     * strings, refresh and expandable flags and status text. onCreate reads these under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing, so a closed
        // dialog saves nothing under this key.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save action flags
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save playlist-expandable state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save current status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The preferred play mode is refreshed on every start.
        preferredMode = PodcastPreferences.getDefaultPlayMode(this);

        // Start the audio service
        if (!serviceBound && !serviceStartRequested)
        {
            // Flagging the request before binding stops a second onStart from binding again before
            // the connection arrives.
            serviceStartRequested = true;

            // The START action and player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize the audio receiver if it hasn't been already
        if (audioReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores them unless the service holds this
            // playlist.
            IntentFilter ifilter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            ifilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            ifilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                registerReceiver(audioReceiver, ifilter);
        }

        // Initialize the ringtone receiver if it hasn't been already
        if (ringtoneReceiver == null)
        {
            // Success and error broadcasts from the ringtone service.
            IntentFilter ifilter2 = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ifilter2.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            ifilter2.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ifilter2);
        }

        // Initialize the playlist receiver if it hasn't been already
        if (playlistReceiver == null)
        {
            // Actions are scoped to this activity's playlist manager, so other activities' loads
            // are not received here.
            IntentFilter ifilter2 = new IntentFilter("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ifilter2.addAction("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ifilter2.addAction("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ifilter2.addAction("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ifilter2.addAction("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.ERROR");
            ifilter2.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, ifilter2);
        }

        // Called at once so a service that is already bound shows the current state without
        // waiting for a broadcast.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio192027_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);

            cacheTask = null;
        }

        // Unbinding also resets serviceStartRequested, so the next onStart binds again.
        if (serviceBound)
        {
            // Detach our existing connection.
            unbindService(audioConnection);

            serviceBound = false;
            serviceStartRequested = false;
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
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }

        // Progress callbacks are removed from both views that may host the updater loop.
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next updatePlayerUi fetch the title again and resetProgress
        // look up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        // Hide the refresh progress if it is visible
        hideRefreshAction();
    }

    /**
     * A real background color also paints the music controls layout; the text color always goes to
     * applyToolbarTheme, where -1 means the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int backcolor, int textcolor)
    {
        if (backcolor != -1)
        {
            toolbarColor = backcolor;

            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlLayout != null)
                musicControlLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textcolor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Handles the manager's results. A loaded or expanded playlist replaces ours and is synced to
     * the service. A failed load starts an expansion, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The service gets our new list directly only when it is bound and holds no playlist
            // or one that matches ours.
            boolean updateService = true;
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;

                // A loaded playlist always starts with repeat off and takes the shuffle mode
                // getPlaylistMode reports before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192027_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    // syncServicePlaylist runs before the view refresh so the list already shows
                    // the service's current track.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is saved straight away, with the modes just applied, under
                    // the same JSON file.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // Blinking resumes when the service is paused on this playlist.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                        startBlinking();
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: the manager is asked to build one from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                    updateService = false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio192027_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Refresh progress is hidden whether or not the manager handed over a playlist.
                hideRefreshAction();
            }
            else if (!"com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192027.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING is acted
                // on.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }

    /** Receives the audio service's broadcasts while this activity's playlist is the one being played. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only process this broadcast if this playlist is the one being played
            if (isPlaylistPlaying())
            {
                // A state change updates the title, buttons, time and blinking for the new state,
                // then redraws every row so the list icons follow it.
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the name of a PlaybackState constant.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setTimeText("0:00");
                            break;

                        case Stopped:
                            // Reset the seek bar and the time
                            resetProgress();

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stopped player clears the title unless it already shows no_track.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;

                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // Blink the current time while paused
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Refresh all the list items so they show the proper icons
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    // Redrawn for every state change, including ones not matched above.
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The broadcast carries the position, defaulting to 0; it updates the seek bar
                    // when present and always the time text.
                    if (seekBar != null)
                    {
                        int progress = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);

                        setTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track. While the service is stopped, text arriving
                    // after a real title blanks it, matching what the Stopped case did to the
                    // title.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        nowPlayingText = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to update for a track change
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the track title; a missing message leaves it
                    // unchanged.
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (error != null)
                        setTrackTitle(error);
                }
            }
        }
    }

    // This AsyncTask brings the cache status of the playlist items in line with the cached files and the player state.
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view the task reads and updates.
         */
        Radio192027 radio;

		/**
		 * Walks the playlist once and returns true when any cache entry changed. Downloaded
		 * entries without a file are marked not downloaded, queued entries start downloading when
		 * auto download is on, and the playing item's status is set from the service.
		 */
		@Override
		protected final Object doInBackground(Object[] __args)
		{
			// This value will wind up being true if the cache status changes
			boolean cacheChanged = false;

			// If there is no playlist or cache, there's nothing to update
            if ((radio.playlist != null) && (radio.cacheService != null))
			{
				// Both settings are read once per run; with caching disabled no file counts as
				// present, so every downloaded entry is marked not downloaded.
				boolean keepCachedFilesOnDiskAfterPlayback = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null)
                {
                    // The current item is the audio service's current item if this playlist is playing
                    boolean isPlaylistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
                    // Without our playlist in the service, the empty item stands in as current, so
                    // no row matches it.
                    AudioItem currentItem = (isPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = radio.playlist.size();

                    for (int index = 0; index < itemCount; index++)
                    {
                        // Return if the task was cancelled
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            // Computed once per row and used both to stop stale playing entries
                            // and to mark the current one.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = (keepCachedFilesOnDiskAfterPlayback && radio.isCached(uri));

                                    // If the file doesn't exist, then mark it undownloaded
                                    if (!fileExists)
                                    {
                                        radio.cacheService.setDownloaded(uri, false);

                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // If autodownload is enabled and the item is queued, start the download here
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // Auto download applies only to downloadable, non-stream
                                    // items.
                                    if (item.isDownloadable() && !item.kind.isStream())
                                        radio.cacheService.requestDownload(item.uri, false, false);
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!isPlaylistPlaying || !isCurrentItem))
                                {
                                    // An entry still marked playing or streaming is stopped when
                                    // it is not the service's current item, or the service holds
                                    // another playlist.
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                    cacheChanged = true;
                                }
                            }

                            // Update the status of the item that is currently being played
                            if (isPlaylistPlaying && isCurrentItem)
                            {
                                // The current item is marked streaming or playing while the
                                // service plays, paused when it is paused, and left alone when
                                // stopped.
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        cacheChanged = true;
                                    }
                                    else
                                    {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        cacheChanged = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the downloaded flags are checked; play states are
                    // not touched.
                    int itemCount = radio.playlist.size();

                    for (int index = 0; index < itemCount; index++)
                    {
                        // Return if the task was cancelled
                        if (isCancelled())
                            break;

                        AudioItem item = radio.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (radio.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = (keepCachedFilesOnDiskAfterPlayback && radio.isCached(uri));

                                    // If the file doesn't exist, then mark it undownloaded
                                    if (!fileExists)
                                    {
                                        radio.cacheService.setDownloaded(uri, false);

                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
			}

			// The flag is boxed so the untyped AsyncTask can carry it to onPostExecute.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{
        }

		@Override
		protected final void onPostExecute(Object data)
		{
			boolean cacheChanged = ((Boolean) data).booleanValue();

			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && cacheChanged)
			{
                if (radio.playlistView != null)
				{
                    RecyclerView.Adapter playlistAdapter = radio.playlistView.getAdapter();

                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
