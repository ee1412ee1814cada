/*
 * Drives a radio playlist screen. It shows one playlist in a RecyclerView and turns button taps
 * and context-menu choices into start-service intents for a bound AudioService, then mirrors the
 * service's broadcasts back into the play, pause, title and time controls. The playlist is either
 * built here from resource arrays or loaded and expanded by Radio192059_PlaylistManager, whose
 * broadcasts replace the local playlist and hand it to the service. Binding and the three
 * receivers exist only between onStart and onStop. Track info is fetched by background tasks
 * behind a progress dialog and kept in fields that survive recreation through the saved-instance
 * bundle.
 */
package com.ralronex.narodnamuzika;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.AssetManager;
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

import com.ralronex.narodnamuzika.AudioService.PlaybackState;
import com.ralronex.narodnamuzika.CacheItem.CacheState;
import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row tap and row context-menu callbacks of PlaylistAdapter. updateAdapter passes
 * this activity to the adapter three times, so taps reach onTrackSelected and long presses reach
 * onCreateTrackContextMenu.
 */
public class Radio192059 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    
    /**
     * Content view of the track info dialog. It is set when onCreateDialog builds
     * DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by onSaveInstanceState to capture the
     * description's scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Contents of the track info dialog. showTrackInfo or the TrackInfoListener write them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so the dialog can be refilled. trackInfoScrollY is the description scroll offset,
     * reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, non-null while the progress dialog has work pending. It is
     * saved as a Parcelable. When it comes back non-null, onCreate passes a max age of 0 instead
     * of 24 hours to loadPlaylist.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, or null. Each result listener returns early when this is null. Clearing
     * it, as the progress dialog's cancel listener and onDestroy do, therefore makes a late result
     * be dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose info lookup failed. isNewHtml compares against it, so a stream
     * that has just failed opens the dialog with an empty result instead of being queried again.
     * It is saved in the bundle.
     */
    volatile String lastBadHtml;
    
    /**
     * IDs of the managed dialogs opened through showDialog. onCreateDialog builds each one once,
     * and onPrepareDialog fills it every time it is shown.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Context menu group ID of the track info entry. onContextItemSelected switches on the group
     * ID, so this value must stay distinct from every ACTION_ group ID below.
     */
    public static final int GET_TRACK_INFO = 6;
    
    /**
     * Keys in the activity's private preferences (getPreferences), written by
     * savePlaybackPosition. LIST_INDEX_PREFERENCE is also read back by updateAdapter to restore
     * the list scroll.
     */
    protected static final String PLAYER_STATE_PREFERENCE = "playerState";
    protected static final String CURRENT_TRACK_PREFERENCE = "currentTrack";
    
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each value is read back under the
     * key it was written with, so renaming a key on one side only loses that piece of state after
     * recreation.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_STATE = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    
    /**
     * Bundle keys for the refresh spinner and playlist flags: a spinner start still waiting for
     * the menu, whether the refresh item is kept, and whether the playlist comes from the playlist
     * manager.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Bundle key for statusText. onCreate puts the restored text straight back into the title
     * view.
     */
    private static final String STATUS_TEXT_STATE = "StatusText";
    
    /**
     * Shared by every instance of this screen. isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    
    private static boolean enabled = true;

    // Background color of the playback controls and the color of their icons and text.
    private int toolbarColor;
    /**
     * Icon and text color of the controls. It starts at a fixed value and is replaced by
     * applyThemeColor when the toolbar theme resolves or a title color is supplied.
     */
    private int iconColor = -536870913;
    /**
     * Display rotation read in onCreate. It stays -1 until then.
     */
    private int lastRotation = -1;
    
    /**
     * Last text given to setTrackTitle. It is saved in the bundle. AudioServiceReceiver compares
     * it with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * When true, the next updateAdapter or service connection starts track 0 and clears the flag.
     * onCreate sets it to false.
     */
    private boolean autoPlay;
    
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * Playlist shown in the list. onServiceConnected can swap it for the service's matching copy,
     * and PlaylistManagerReceiver can swap it for the manager's result. After either swap the
     * service and this field may refer to the same object.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    
    /**
     * Set from the binder's service reference when a connection completes. audioService is null
     * before the first connection and after onDestroy, so callers check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    private boolean retainingInstance;
    /**
     * Cache status task. onStop cancels it and clears the field.
     */
    private CacheStatusTask task;
    
    /**
     * Non-null exactly while registered. onStart creates and registers each one when it is null,
     * and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Derived from the theme in applyThemeColor, falling back to iconColor.
     */
    private int accentColor = -536870913;
    
    /**
     * serviceStarting marks a bind request in flight. Without it, onStart could issue a second
     * bindService before onServiceConnected sets serviceBound. onStop clears both flags after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean serviceStarting = false;
    
    /**
     * Context menu group IDs. Each entry's item ID is the row position, so one group per action is
     * enough to decode both. Values 1 to 3 double as permission request codes and line up with
     * PERMISSIONS_REQUEST_STORAGE_FOR_* below.
     */
    private static final int ACTION_SET_AS_RINGTONE = 1;
    private static final int ACTION_SET_AS_NOTIFICATION = 2;
    private static final int ACTION_SET_AS_ALARM = 3;
    
    private static final int ACTION_SHARE = 4;
    
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY_NEXT = 14;
    private static final int ACTION_PLAY_LAST = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_PROGRESS = 18;
    private static final int ACTION_DELETE_LOCAL_COPY = 19;
    
    /**
     * Request codes for the storage permission. requestStoragePermission passes the
     * ACTION_SET_AS_* value as the code, which works because the numbers match: ringtone 1,
     * notification 2, alarm 3.
     */
    private static final int PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_STORAGE_FOR_ALARM = 3;
    /**
     * Action and row position waiting for a permission. -1 in either field means nothing is
     * pending. They are set before each request and reset once it is granted, denied or cancelled.
     */
    private int pendingType = -1;
    private int pendingItem = -1;
    
    /**
     * Request code for the system write-settings screen. onActivityResult checks it before
     * resuming the pending action.
     */
    private static final int WRITE_SETTINGS_FOR_STORAGE_REQUEST = 50;
    
    /**
     * Station index from StationInfo, looked up once in onCreate (-1 means not yet looked up). It
     * names the station in share text when there is no track text.
     */
    private int listeningDefault = -1;

    /**
     * Feature switches for the context menu and the share action. With canSetRingtone,
     * canSetNotification and canSetAlarm false, onCreateTrackContextMenu adds none of the set-as
     * entries and onContextItemSelected ignores those groups.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True when the playlist comes from the playlist manager (loaded from JSON or expanded) rather
     * than built from resources. It gates onStop's save and onRestart's reload.
     */
    private boolean playlistExpandable;
    
    /**
     * refreshWhenReady keeps the refresh item in the options menu. startProgressWhenReady records
     * a spinner start requested before refreshItem existed, so onCreateOptionsMenu can start it
     * later. refreshItem is null until the menu is built, and stays null if the item was removed.
     */
    private boolean refreshWhenReady;
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    
    /**
     * Visibility that the next blink tick applies. It flips after every tick.
     */
    private boolean blinkVisible = false;
    
    // Blinks the elapsed time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time view and then flips blinkVisible, so successive
            // ticks alternate. With no time view, the flag stays unchanged.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, which
     * is the main thread. The info listeners post through it so dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog should be visible. Its OK and cancel handlers clear it. It
     * is saved in the bundle, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes AudioService hands back a ServiceBinder. The binder's
            // serviceReference supplies the service instance.
            ServiceBinder binder = (ServiceBinder)service;
            final AudioService audioService = (AudioService)binder.serviceReference.get();
            Radio192059.this.audioService = audioService;
            serviceBound = true;
            
            // Refreshes the controls from the service. If the service is paused on this playlist,
            // the elapsed time starts blinking.
            updatePlaybackUi();
            if (Radio192059.this.audioService != null && isPlaybackActive()) {
                if (Radio192059.this.audioService.getState()
                        .equals(AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            // Reconciles the two playlists. An empty service takes the local playlist. A service
            // already holding a matching playlist keeps its own object, and this activity and the
            // adapter switch to it so both sides share one instance. Any other service playlist is
            // left alone, and isPlaybackActive stays false for this screen.
            if (playlist != null && Radio192059.this.audioService != null) {
                Playlist servicePlaylist = Radio192059.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio192059.this.audioService.setPlaylist(playlist);
                    Radio192059.this.audioService.playerType = 3;
                    Radio192059.this.audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    Radio192059.this.audioService.playerType = 3;
                    Radio192059.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                
                // A pending autoplay starts track 0 once the service exists, then is cleared so it
                // runs only once.
                if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. audioService keeps its last reference.
            Radio192059.this.serviceBound = false;
        }
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService cacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheService = cacheService;
            cacheBound = true;
            // Opens this screen's cache data file as soon as the cache service is bound.
            String fileName = "Radio192059_cache.dat";
            audioCacheService.openFile(fileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the cache service unbound. audioCacheService keeps its last reference.
            cacheBound = false;
            cacheListener = null;
        }
    };
    
    /**
     * Builds share text for one item: the title, then a parenthesised list of whichever of artist,
     * album and year are non-empty, joined by ", ", then the uri when the item shows it. Without a
     * title the uri alone is used, and with neither, or with a null item, the inner text is empty.
     * For example, title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * The result is wrapped by the listening_to format string.
     */
    private String getListeningText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder builder = new StringBuilder(title);
                    builder.append(" (");
                    
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (hasYear) {
                        builder.append(year);
                    }
                    
                    builder.append(')');
                    title = builder.toString();
                }
                
                // Items that show their uri get it appended after a space.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri == null || uri.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            }
        } else {
            title = "";
        }
        
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist. It answers by broadcast:
     * PLAYLIST_LOADED leaves the playlist in getCurrentPlaylist, and PLAYLIST_NOT_LOADED makes the
     * receiver expand it afresh. The age limit is in milliseconds; callers pass 86,400,000 (24
     * hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent actionIntent = new Intent("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.LOAD", null,
                this, Radio192059_PlaylistManager.class);
        
        String playlistFilename = "Radio192059_playlist.json";
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(actionIntent);
    }
    
    /**
     * Performs a set-as action once WRITE_EXTERNAL_STORAGE is granted. If it is already granted,
     * setAsSound runs at once and the pending values are cleared. Otherwise the permission is
     * requested with type as the request code, after a rationale dialog when the platform asks for
     * one. The answer comes back in onRequestPermissionsResult, which reads pendingItem.
     */
    private void requestStoragePermission(int type, int item) {
        pendingType = type;
        pendingItem = item;
        
        if (ContextCompat.checkSelfPermission(this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new 
                        DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, 
                            int which) {
                        // The positive button requests the permission, using the stored
                        // pendingType as the request code. The negative button, or any other
                        // button, drops the pending action.
                        switch (which) {
                        default:
                            pendingType = -1;
                            pendingItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio192059.this, 
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                    pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingItem = -1;
                        }
                    }
                };
                // Dismissing the dialog without pressing a button also drops the pending action.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                        type);
            }
        } else {
            // Only the three set-as types do anything. Any other type just clears the pending
            // values.
            switch (type) {
            case ACTION_SET_AS_RINGTONE:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_SET_AS_NOTIFICATION:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_SET_AS_ALARM:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
            }
                
            pendingType = -1;
            pendingItem = -1;
        }
    }
    
    /**
     * Opens the track info dialog for a stream. It clears the task and the item first, so late
     * callbacks are ignored. On the handler it then closes the progress dialog and fills the
     * fields. A null or empty result shows only the item title. Otherwise the current song is
     * appended to the title after two line breaks, and the stream status text lists online state,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are blanked, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    Radio192059.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    // == compares references, so only the exact instance returned by
                    // TrackResult.empty() counts as empty here.
                    if (result == null || result == TrackResult.empty()) {
                        Radio192059.this.trackInfoTitle = item.title;
                        Radio192059.this.trackInfoShoutcast = "";
                    } else {
                        // Lines are joined with the platform line separator, so the dialog shows
                        // one statistic per line.
                        String LB = System.getProperty("line.separator");
                        
                        if (result.getSongTitle().length() > 0) {
                            Radio192059.this.trackInfoTitle 
                                    = item.title + LB + LB + result.getSongTitle();
                        } else {
                            Radio192059.this.trackInfoTitle = item.title;
                        }
                        
                        StringBuilder builder = new StringBuilder(
                                result.status != 0 ? 
                                        getString(R.string.metadata_status_online) : 
                                        getString(R.string.metadata_status_offline));
                        builder.append(LB);
                        builder.append(getString(R.string.metadata_current_listeners, 
                                result.currentListeners,
                                result.uniqueListeners));
                        builder.append(LB);
                        builder.append(getString(R.string.metadata_peak_listeners, 
                                result.peakListeners));
                        builder.append(LB);
                        builder.append(getString(R.string.metadata_max_listeners, 
                                result.maxListeners));
                        builder.append(LB);
                        builder.append(getString(R.string.metadata_bitrate, 
                                result.bitrate));
                        Radio192059.this.trackInfoShoutcast = builder.toString();
                    }
                    
                    Radio192059.this.trackInfoArtist = "";
                    Radio192059.this.trackInfoAlbum = "";
                    Radio192059.this.trackInfoYear = "";
                    Radio192059.this.trackInfoDescription = item.description;
                    Radio192059.this.trackInfoScrollY = 0;
                    Radio192059.this.showingTrackInfo = true;
                    Radio192059.this.showDialog(DIALOG_TRACK_INFO);
                    
                    String html = item.uri;
                    Radio192059.this.isNewHtml(html);
                }
            });
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which can be
     * different objects, and commits the mode's name under PLAYLIST_MODE. currentShuffleMode falls
     * back to that stored name when neither playlist is available. A null or empty message shows
     * no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Stored in the preferences file named after AudioActivity. currentShuffleMode reads the
        // same file and key.
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Same pattern as setShuffleMode, for repeat. The service is updated through setRepeatMode,
     * the local playlist directly, and the name is committed under REPEAT_MODE in the same
     * preferences file.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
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
    
    /**
     * Shared two-button dialog. Both buttons go to the same listener, which tells them apart by
     * its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Required from API 23 before a sound can be set. It records the pending action, explains why,
     * and on OK opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings and continues with requestStoragePermission.
     * Cancel or dismiss drops the pending action.
     */
    @TargetApi(23)
    private void requestWriteSettingsPermission(int type, int item) {
        pendingType = type;
        pendingItem = item;
        
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new 
                DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                default:
                    pendingType = -1;
                    pendingItem = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                    startActivityForResult(intent, WRITE_SETTINGS_FOR_STORAGE_REQUEST);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingItem = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItem = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }
    
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            eventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for one row. Each entry uses its action as the group ID and
        // the row position as the item ID, so onContextItemSelected can recover both. A missing
        // playlist or an invalid position gives an empty menu. A null item gets the generic header
        // and no info entry, but still the enabled set-as and share entries.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Set the context menu 
                    menu.setHeaderTitle(item.title);
                    
                    menu.add(GET_TRACK_INFO, position, 0, 
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // The ringtone entry also needs phone service, because setAsSound refuses
                // ringtones on devices without it.
                if (canSetRingtone && hasPhoneService()) {
                    menu.add(ACTION_SET_AS_RINGTONE, position, 0, 
                            R.string.audio_context_menu_ringtone);
                }
                
                if (canSetNotification) {
                    menu.add(ACTION_SET_AS_NOTIFICATION, position, 0, 
                            R.string.audio_context_menu_notification_sound);
                }
                
                if (canSetAlarm) {
                    menu.add(ACTION_SET_AS_ALARM, position, 0, 
                            R.string.audio_context_menu_alarm_sound);
                }
                
                if (canShare) {
                    menu.add(ACTION_SHARE, position, 0, 
                            R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192059_activity_title);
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
        // Asks the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        // Only the write-settings round trip is handled here. If the permission is now granted and
        // an action is still pending, the flow continues into the storage check with the saved
        // action and row. Otherwise the pending action is dropped. The super call runs in every
        // case.
        if (requestCode == WRITE_SETTINGS_FOR_STORAGE_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItem != -1) {
                    requestStoragePermission(pendingType, pendingItem);
                }
            } else {
                pendingType = -1;
                pendingItem = -1;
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
        // Dispatches the control panel and indicator buttons. Commands go to the service as
        // start-service intents aimed at the service's own class, not as direct method calls. A
        // null view or an unknown ID does nothing.
        if (v != null) {
            int id = v.getId();
            // Play first hands the local playlist to the service, so the track index in the intent
            // refers to this list. With no playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    Intent actionIntent = new Intent(audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    actionIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    actionIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(actionIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(actionIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, skipping is left to the service. Otherwise
                // only the local current index moves, and the list is redrawn to show the new
                // selection. With no playlist an error toast appears.
                if (isPlaybackActive()) {
                    Intent actionIntent = new Intent(audioService.getPreviousAction(), 
                            null, this, audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as for previous, advancing locally with AdvanceReason.MANUAL.
                if (isPlaybackActive()) {
                    Intent actionIntent = new Intent(audioService.getNextAction(), 
                            null, this, audioService.getClass());
                    startService(actionIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL becomes SHUFFLE. Any other mode becomes SEQUENTIAL.
                ShuffleMode mode = currentShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF, so the first tap turns on single-track
                // repeat.
                RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes a context menu choice: the group ID selects the action and the item ID is the
        // row position. Item ID -1 and unknown groups go to the superclass. Each known group
        // reports the choice as handled even when its conditions fail and nothing happens.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            default:
                handled = super.onContextItemSelected(item);
                break;
            case ACTION_SET_AS_RINGTONE:
                if (canSetRingtone) {
                    // On API 23 and later, set-as actions go through write-settings first when it
                    // isn't granted yet, then through storage permission. Both steps carry the
                    // action and row in pendingType and pendingItem.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(ACTION_SET_AS_RINGTONE, index);
                    } else {
                        requestStoragePermission(ACTION_SET_AS_RINGTONE, index);
                    }
                }
                handled = true;
                break;
            case ACTION_SET_AS_NOTIFICATION:
                if (canSetNotification) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(ACTION_SET_AS_NOTIFICATION, index);
                    } else {
                        requestStoragePermission(ACTION_SET_AS_NOTIFICATION, index);
                    }
                }
                handled = true;
                break;
            case ACTION_SET_AS_ALARM:
                if (canSetAlarm) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(ACTION_SET_AS_ALARM, index);
                    } else {
                        requestStoragePermission(ACTION_SET_AS_ALARM, index);
                    }
                }
                handled = true;
                break;
            case ACTION_SHARE:
                // Shares the row's listening text as plain text through a send intent. An empty
                // text falls back to the station name. An unknown row or a missing playlist shows
                // an error toast, and nothing is sent.
                if (canShare) {
                    String listeningText = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        } else {
                            listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, 
                                        StationInfo.getName(this, listeningDefault));
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 
                                Toast.LENGTH_LONG).show();
                    }
                    if (listeningText != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;
            case GET_TRACK_INFO:
                // Stores the item and shows the progress dialog. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO then starts the lookup from trackInfoItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.kind.isStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                handled = true;
                break;
            case ACTION_DOWNLOAD_AND_PLAY:
                // Only downloadable, non-stream items are downloaded. With the cache service
                // bound, the request goes straight to it. Its last argument is true here and false
                // in ACTION_DOWNLOAD, matching the AUTOPLAY extra on the intent path. Without the
                // binding, the cache service is started with the uri and that extra.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, false, true);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            actionIntent.putExtra(
                                    "com.ralronex.narodnamuzika.extra.FROM_URI", 
                                    audioItem.uri);
                            actionIntent.putExtra(
                                    "com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(actionIntent);
                        }
                        
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                handled = true;
                break;
            case ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.kind.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri, 
                                    false, false);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            actionIntent.putExtra(
                                    "com.ralronex.narodnamuzika.extra.FROM_URI", 
                                    audioItem.uri);
                            actionIntent.putExtra(
                                    "com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service. There is no intent fallback as for
                // downloads.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_DELETE_LOCAL_COPY:
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service isn't bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent actionIntent = new Intent(
                                    "com.ralronex.narodnamuzika.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            actionIntent.putExtra(
                                    "com.ralronex.narodnamuzika.extra.FROM_URI", 
                                    audioItem.uri);
                            startService(actionIntent);
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Any other row is ignored.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist)) {
                        if (playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(
                                    audioService.getPauseAction(), null, this, 
                                    audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_STOP:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist)) {
                        if (playlist.isCurrent(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent actionIntent = new Intent(
                                    audioService.getStopAction(), null, this, 
                                    audioService.getClass());
                            startService(actionIntent);
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_RESET_PROGRESS:
                // Resetting the current track also resets the service's playback. Any other row
                // only has its saved cache progress set to 0, which needs the cache service. The
                // list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        refresh = true;
                    }
                    
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case ACTION_PLAY_NEXT:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case ACTION_PLAY_LAST:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the restored state, then starts or defers playlist
        // loading. Service binding and receiver registration happen later, in onStart.
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Radio192059_activity_title);
        
        // The controls layout replaces the stub at runtime. NO_ID makes the inflated view keep the
        // ID from its own layout. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        /** Connect the playback buttons in the playback controls panel
         * to the onClick method in this activity.
         */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // The adapter is attached later by updateAdapter, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Looked up only once, since the field starts at -1.
        if (listeningDefault == -1) {
            listeningDefault = StationInfo.getIndex(this);
        }

        // Restores the info dialog contents, the pending lookup item, the title text and the
        // refresh flags saved by onSaveInstanceState. The managed dialogs are recreated by the
        // platform, which runs onCreateDialog and onPrepareDialog again with these values.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_STATE, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshWhenReady = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        autoPlay = false;
        
        // Starts loading only when the manager isn't already loading or expanding. Otherwise only
        // the flags and the spinner are set up, and the running job is left alone.
        if (!Radio192059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Radio192059_track_types, R.array.Radio192059_track_files);

            if (playlistExpandable) {
                refreshWhenReady = true;
                // A saved playlist up to 24 hours old is accepted (24 × 3600 × 1000 = 86,400,000
                // ms). When a track info dialog was open or pending, 0 is passed instead.
                long maxAgeMillis = showingTrackInfo || trackInfoItem != null ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built here from the resource arrays, with the
                // stored shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                String path = "Radio192059/radio_playlist_687175_236164_192059";
                expander.path = path;
                expander = expander.withResources(this, R.array.Radio192059_track_files,
                        R.array.Radio192059_track_titles, R.array.Radio192059_track_descriptions,
                        R.array.Radio192059_track_types);
                PlaylistSource source = PlaylistSource.AUTOMATIC;
                expander.source = source;
                ShuffleMode shuffleMode = currentShuffleMode();
                expander.shuffleMode = shuffleMode;
                RepeatMode repeatMode = RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                String simpleName = getClass().getName();
                expander.className = simpleName;
                playlist = expander.build();
                
                updateAdapter();
            }
        } else {
            // On a fresh start the refresh flags come from the resources. After recreation the
            // saved values are kept. An expansion in progress shows the spinner, which waits for
            // the menu if needed.
            if (savedInstanceState == null) {
                refreshWhenReady = Playlist.isExpandable(this, R.array.Radio192059_track_types,
                        R.array.Radio192059_track_files);
                playlistExpandable = refreshWhenReady;
            }
            if (Radio192059_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        
        // Hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display advertising.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attachBanner(this, adLayout);
        
        // Save the screen rotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        
        // -1 makes applyThemeColor take the icon color from the toolbar theme.
        // onToolbarSwatchReady can recolor later with the title text color.
        applyThemeColor(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Cancelling the progress dialog cancels a running info
        // task and clears it, so the listener's null check drops any late result. The info
        // dialog's view is kept in trackInfoView for onPrepareDialog. Leaving that dialog by OK or
        // cancel clears showingTrackInfo, so onPrepareDialog and the saved state treat it as
        // closed.
        Dialog dialog = null;
        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (Radio192059.this.trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned as an always-visible action when sharing is enabled, and
        // removed otherwise.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Configure the Refresh item.
        if (refreshWhenReady) {
            // Keeping refreshItem lets startRefreshProgress expand it. A spinner start requested
            // before the menu existed is replayed here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    protected void onDestroy() {
        // Cancels any info lookup and drops the item and the service reference. Unbinding happens
        // in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
     }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cases that set handled return true here. The others pass to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
        default:
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent actionIntent = new Intent(audioService.getStopAction(), null, 
                        this, audioService.getClass());
                startService(actionIntent);
            }
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the current item's uri when it shows it. Without a service track it uses the
            // local current item (-1 means none). With no text at all, it falls back to the
            // station name.
            String listeningText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && 
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.showsUri()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }
                    listeningText = listeningText + item2.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
            }
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to, 
                        StationInfo.getName(this, listeningDefault));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(sendIntent);
            handled = true;
            break;
        case R.id.refresh:
            // Saves the list position and playback state first, then expands the playlist again
            // from its source with the spinner shown.
            savePlaybackPosition();
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saves the list position and playback state each time the activity leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Fills a managed dialog each time it is shown, including after recreation. In the info
        // dialog, each section (artist, album, year, stream status, description) shows its
        // heading, divider and text only when the text is non-empty, and hides all three
        // otherwise. For the progress dialog it starts the lookup that fits the item's kind.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A dialog restored after being closed, or shown before its view exists, is left
            // unfilled.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = 
                    (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            
            View artistHeadingView = 
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = 
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = 
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            
            View albumHeadingView = 
                trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = 
                trackInfoView.findViewById(R.id.album_line);
            TextView albumView = 
                (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            
            View yearHeadingView = 
                trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = 
                trackInfoView.findViewById(R.id.year_line);
            TextView yearView = 
                (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = 
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            
            View descriptionHeadingView = 
                trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = 
                trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = 
                (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    
                    // The saved offset is applied in a posted runnable, so it runs after the
                    // current layout work for the freshly set text.
                    final ScrollView scrollView = 
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio192059.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Reads trackInfoItem at this point, so a progress dialog restored after recreation
            // resumes with the item saved in the bundle. With no item, the progress dialog is
            // simply removed.
            AudioItem item = trackInfoItem;
            if (item != null) {
                final AudioItem trackInfoItem = item;
                // Streams are queried for their status with StreamInfoTask. If the uri is null or
                // is the one that last failed, the dialog opens straight away with an empty
                // result.
                if (item.kind.isStream()) {
                    String urlString = item.uri;
                    if (isNewHtml(urlString)) {
                        this.trackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult result) {
                                // A cleared task means the lookup was cancelled, so the result is
                                // dropped.
                                if (Radio192059.this.trackInfoTask == null) {
                                    return;
                                }
                                Radio192059.this.trackInfoTask = null;
                                // A null result marks the uri as bad, so the next request for it
                                // skips the query and shows an empty result.
                                if (result == null) {
                                    Radio192059.this.lastBadHtml = trackInfoItem.uri;
                                }
                                if (result == null) {
                                    result = TrackResult.empty();
                                }
                                Radio192059.this.showTrackInfo(trackInfoItem, result);
                            }

                            /**
                             * Codes -3 and -1 keep the failing page in lastBadHtml (as
                             * Radio192059$15 does); every failure closes the waiting dialog with a
                             * toast (as Radio192059$18). The empty result follows.
                             */
                            @Override
                            public final void onError(String html, int errorCode) {
                                switch (errorCode) {
                                case StreamInfoTask.ERROR_HTTP:
                                case StreamInfoTask.ERROR_NO_STATUS:
                                    Radio192059.this.lastBadHtml = html;
                                    break;
                                default:
                                    break;
                                }
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio192059.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio192059.this, R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask task = 
                                new StreamInfoTask(listener);
                        Radio192059.this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Files are read for their tags: local assets through AssetInfoTask on an
                    // opened file descriptor, anything else through RemoteInfoTask with the uri.
                    this.trackInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        // The file's tags fill artist, album and year; with none (null) they are
                        // left empty (as Radio192059$16 does).
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // As with streams, a cleared task means the lookup was cancelled and
                            // this result is dropped.
                            if (Radio192059.this.trackInfoTask == null) {
                                return;
                            }
                            Radio192059.this.trackInfoTask = null;
                            Radio192059.this.trackInfoItem = null;
                            Radio192059.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Radio192059.this.trackInfoTitle = trackInfoItem.title;
                            Radio192059.this.trackInfoArtist = info != null ? info.artist : "";
                            Radio192059.this.trackInfoAlbum = info != null ? info.album : "";
                            Radio192059.this.trackInfoYear = info != null ? info.year : "";
                            Radio192059.this.trackInfoShoutcast = "";
                            Radio192059.this.trackInfoDescription = trackInfoItem.description;
                            Radio192059.this.trackInfoScrollY = 0;
                            Radio192059.this.showingTrackInfo = true;
                            Radio192059.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isLocalAsset()) {
                        AssetInfoTask task = 
                                new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder. Folder "tracks" and
                            // uri "a.mp3" open "tracks/a.mp3". A null or empty folder leaves the
                            // uri unchanged.
                            String assetUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                StringBuilder builder = new StringBuilder(folder);
                                builder.append('/');
                                builder.append(assetUri);
                                assetUri = builder.toString();
                            }
                            AssetManager assetManager = getAssets();
                            AssetFileDescriptor afd  = assetManager.openFd(assetUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset can't be opened, the lookup ends, and the dialog opens
                            // from the item alone: its title and description, with every other
                            // section blank.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                final AudioItem item2 = item;
                                Runnable runnable2 = new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio192059.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        TrackResult result = TrackResult.empty();
                                        Radio192059.this.showTrackInfo(item2, result);
                                    }
                                };
                                handler.post(runnable2);
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask task = 
                                new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        // The request code is the ACTION_SET_AS_* value passed by requestStoragePermission, so
        // each grant maps to the matching ringtone type and uses the saved pendingItem. A denial
        // or an empty result does nothing. The pending values are cleared afterwards for every
        // code, including those passed to the superclass.
        switch (requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        case PERMISSIONS_REQUEST_STORAGE_FOR_RINGTONE:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSIONS_REQUEST_STORAGE_FOR_NOTIFICATION:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSIONS_REQUEST_STORAGE_FOR_ALARM:
            if (grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        pendingType = -1;
        pendingItem = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // When the screen returns from the stopped state, a manager-backed playlist is refreshed
        // according to the manager's status. EXPANDED triggers a new expansion, and SAVED triggers
        // a reload that accepts a file up to 24 hours old. Any other status leaves the playlist as
        // it is.
        if (playlistExpandable) {
            AdManager.resume();
            
            PlaylistStatus status = Radio192059_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance. onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves everything onCreate restores. The pending item is written only when set.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        
        // The scroll offset is captured only while the info dialog is visible. Otherwise nothing
        // is written under that key, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshWhenReady);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT_STATE, statusText);
    }
    
    @Override
    protected void onStart() {
        // Binds to the audio service and registers the three receivers. onStop undoes each step,
        // so service and manager broadcasts only reach this screen while it is started.
        super.onStart();

        // Set the player mode.
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Bind to the background audio service.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START", 
                    null, this, AudioService.class);
            // The START intent carries player type 3, the same value the rest of this screen
            // assigns to the service.
            serviceIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback then fills
            // audioService.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register broadcast receivers.
        if (audioServiceReceiver == null) {
            String actionString;
            IntentFilter filter;
            actionString = "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED";
            filter = new IntentFilter(actionString);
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
            String actionString = "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET";
            IntentFilter filter = new IntentFilter(actionString);
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
         }
        
        // Register the playlist manager broadcast receiver.
        if (playlistManagerReceiver == null) {
            String actionString = 
                    "com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter playlistManagerFilter = 
                    new IntentFilter(actionString);
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
         }
        
        // Has an effect only when audioService is already set. Otherwise the connection callback
        // refreshes the controls.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        // Saves a manager-backed playlist unless the manager is already saving or expanding, then
        // releases everything onStart acquired.
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio192059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        
        // Unbind from the playback service.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
         }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        // Unregister the playlist manager broadcast receiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
         }
        
        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        
        // Cached views are dropped so they are looked up again. A null trackTitleView also lets
        // updatePlaybackUi set the title afresh after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int titleTextColor) {
        // A muted color of -1 means none was found, so the background keeps its color. The
        // controls are recolored with the title text color in either case.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            
            // Change the playback controls background color.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Recolor the playback controls to match the title text color.
        applyThemeColor(titleTextColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * A null TelephonyManager counts as having phone service. Only a reported phone type of NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = 
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = (telephonyManager == null || 
                telephonyManager.getPhoneType() != 
                    TelephonyManager.PHONE_TYPE_NONE);
        return hasPhoneService;
    }
    
    @SuppressWarnings("deprecation")
    private void showToast(String message) {
        // One Toast is reused with its text replaced, so rapid toggles update a single toast
        // instead of creating a new one per message. A null or empty message shows nothing.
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
     * -1 means take the icon color from the text color of the toolbar theme; any other value is
     * used as given. The accent color comes from the theme, with the icon color passed along and
     * used directly when the theme doesn't resolve. Play, pause and stop are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its color. The title and time texts get the same
     * color.
     */
    private void applyThemeColor(int titleTextColor) {
        int resId = R.attr.toolbar_theme;
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, resId);
            if (themeResId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            iconColor = titleTextColor;
        }
        accentColor = iconColor;
        int themeResId = ThemeUtils.resolveAttr(this, resId);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
        }
        resId = R.id.play;
        ImageView playButton = (ImageView) findViewById(resId);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        resId = R.id.pause;
        ImageView pauseButton = (ImageView) findViewById(resId);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        resId = R.id.track_title;
        TextView trackTitle = (TextView) findViewById(resId);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        resId = R.id.time_current;
        TextView timeCurrent = (TextView) findViewById(resId);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        resId = R.id.stop;
        ImageView stopButton = (ImageView) findViewById(resId);
        if (stopButton != null) {
            stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The mode comes from the playlist, then the service, then the saved preference.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
                // A stored name that isn't a ShuffleMode constant makes valueOf throw
                // IllegalArgumentException.
                mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }
    
    /**
     * Hands a track to SetRingtoneService for the given RingtoneManager type. Each failed check
     * ends in a toast instead: external storage must be mounted, a playlist and a valid item must
     * exist, streams are refused, and ringtones need phone service. The service receives the item,
     * the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {        
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.isValidIndex(index) ? 
                        playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.kind.isStream()) {
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, 
                                        typeName(type)), 
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean okToSetRingtone = true;
                        if (!hasPhoneService() && type == 
                                RingtoneManager.TYPE_RINGTONE) {
                            okToSetRingtone = false;
                            Toast.makeText(this, 
                                    R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        }
                        if (okToSetRingtone) {
                            Intent intent = new Intent(
                                    this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", 
                                    audioItem);
                            intent.putExtra(
                                    "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", 
                                    playlist.folder);
                            intent.putExtra(
                                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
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
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, 
                            typeName(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    private void setTimeText(final CharSequence timeText) {
        // The view is looked up lazily and cached. onStop leaves it cached, and the text is
        // dropped only when the view isn't found.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    /**
     * Makes index the current track. If the adapter has an item there and the service is
     * connected, it hands the playlist to the service and sends a play intent for that index.
     * Clearing trackTitleView makes updatePlaybackUi take the title from the service again. If the
     * binding has dropped, it binds once more with the play intent, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem currentTrack = adapter != null ? adapter.getItem(index) : null;
        if (currentTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            
            Intent actionIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            actionIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
            startService(actionIntent);
            
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(actionIntent, audioServiceConnection, 
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view isn't found, so it is still saved in
        // the bundle and compared by the service receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so setAsSound's callers must pass one of these types.
     */
    private String typeName(int type) {
        String typeName;
            switch(type) {
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
            }
        return typeName;
    }

    /**
     * Returns "radio_event".
     */
    private static String eventName() {
        StringBuilder builder = new StringBuilder("Radio".toLowerCase());
        return builder.append("_event").toString();
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from its source. A playlist built without
     * the resource arrays, carrying path, source, modes and class name, becomes the manager's
     * current playlist. The intent names the resource arrays and the file to save to afterwards.
     * The spinner started here ends on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent actionIntent = new Intent("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.EXPAND", 
                null, getApplicationContext(), Radio192059_PlaylistManager.class);
        
        PlaylistExpander expander = new PlaylistExpander(this);
        String path = "Radio192059/radio_playlist_687175_236164_192059";
        expander.path = path;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        expander.source = source;
        ShuffleMode shuffleMode = currentShuffleMode();
        expander.shuffleMode = shuffleMode;
        RepeatMode repeatMode = RepeatMode.OFF;
        expander.repeatMode = repeatMode;
        String simpleName = getClass().getName();
        expander.className = simpleName;
        Playlist playlist = expander.build();
        Radio192059_PlaylistManager.setCurrentPlaylist(playlist);
        
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio192059_track_files);
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio192059_track_titles);
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio192059_track_descriptions);
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio192059_track_types);
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192059_playlist.json");
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(actionIntent);
        startRefreshProgress();
    }
    
    /**
     * Attaches a PlaylistAdapter on first use, or gives the existing adapter the new playlist,
     * then scrolls to the row saved by savePlaybackPosition (0 if none was saved). A pending
     * autoplay starts track 0 if the service is stopped, or paused on a different playlist. Once
     * the service exists, the flag is cleared either way.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_radio192059);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_PREFERENCE, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Start playback of the first track when requested.
            if (autoPlay && playlist != null && audioService != null) {
                boolean isPlaybackPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !isPlaybackPlaylist) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index. NO_POSITION (-1), as in an empty list, is stored as 0. Nothing is saved before the
     * layout manager exists.
     */
    private void savePlaybackPosition() {
        // Save the list position and the playback state.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor ed = preferences.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX_PREFERENCE, listIndex);
                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_PREFERENCE, playlist.playbackState.name());
                        ed.putInt(CURRENT_TRACK_PREFERENCE, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    
    /**
     * True when the service holds a playlist matching this screen's. Most service-driven UI
     * updates depend on it, so a service busy with another playlist leaves these controls alone.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && 
                playlist.matches(audioService.getPlaylist());
    }
    
    // Carries the current track and playback state over to a newly loaded playlist
    // and hands it to the audio service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Index recovery runs only when the service holds a different object than the
                // local playlist. If that object doesn't match the new list, the method returns
                // early, and the service keeps its playlist untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by uri. For example, a current item found at position 5
                    // makes 5 the new current index. -1 or an out-of-range result leaves the new
                    // list's index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), 
                            audioService.getCurrentItem())) {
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
                // The new playlist takes the service's state whenever the service had a playlist,
                // whether or not an index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors service broadcasts into the controls. A broadcast is ignored unless the
            // service holds this screen's playlist.
            String action = intent.getAction();
            
            if (isPlaybackActive()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state extra is an enum name. A missing or unknown name makes valueOf
                    // throw.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                    default:
                        break;
                    // Playing shows pause, stops blinking and leaves the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing takes the new now-playing text, shows pause, and resets the
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }

                    // Rows are redrawn after any state change so they reflect the current track's
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position, in the units TimeFormatter expects, goes to the seek bar when
                    // one is cached, and to the time text in both branches.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        String text = TimeFormatter.format(seekPos);
                        setTimeText(text);
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track label. While the service is stopped, any
                    // other text becomes blank, unless the title currently shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() ==
                            PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                    // Ignored.
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title. A missing message leaves the title as
                    // it is.
                    String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignored.
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Ignored.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Takes the manager's results. After a load or an expansion, the manager's current
            // playlist replaces the local one with the current shuffle mode and repeat off, is
            // synced with the service, and is shown. PLAYLIST_NOT_LOADED starts a fresh expansion
            // instead.
            boolean startPlayer = false;
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. The service adopts the
                // new list if it had none, or if it was playing the old one.
                startPlayer = audioService != null && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().matches(playlist));
                ShuffleMode shuffleMode = currentShuffleMode();
                RepeatMode repeatMode = RepeatMode.OFF;
                Playlist currentPlaylist = Radio192059_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // A loaded playlist is written back to the file. After an expansion this step
                    // is absent, because expandPlaylist asked the manager to save.
                    savePlaylistFile();
                    
                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Resumes the blink if the service is paused on the new playlist.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState()
                                .equals(AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlayer = audioService != null && (audioService.getPlaylist() == null 
                        || audioService.getPlaylist().matches(playlist));
                ShuffleMode shuffleMode = currentShuffleMode();
                RepeatMode repeatMode = RepeatMode.OFF;
                Playlist currentPlaylist = Radio192059_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    
                    if (startPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the spinner whether or not a playlist arrived.
                stopRefreshProgress();
            } else if ("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = 
                        intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING is acted on. A status name that isn't a PlaylistStatus
                    // constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    default:
                        // Do nothing.
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
    
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.System.canWrite exists from API 23 on.
            return Settings.System.canWrite(this);
        }
        // If this version of Android does not require the WRITE_SETTINGS
        // permission then return true.
        return true;
    }
    
    private void savePlaylistFile() {
        // The intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist before the service starts, so that call has to come first.
        Intent actionIntent = new Intent("com.ralronex.narodnamuzika.Radio192059.PlaylistManager.action.SAVE", 
                null, this, Radio192059_PlaylistManager.class);
        
        String playlistFilename = "Radio192059_playlist.json";
        actionIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio192059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionIntent);
    }
    
    private boolean isNewHtml(String html) {
        // False for a null uri or for the uri stored in lastBadHtml. While lastBadHtml is null,
        // any non-null uri counts as new.
        return html != null && !html.equals(lastBadHtml);
    }
    
    /**
     * Shows pause while playing and play otherwise. The requested state counts only if the service
     * holds this playlist, so a service playing something else leaves play visible.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        if (isPlaying && isPlaybackActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Expands the refresh item's action view to show progress. Before the item exists, the request
     * is stored for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Collapses the progress view and forgets any deferred start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Pulls the current state from the service when it holds this playlist. The title is set only
     * when trackTitleView is null, so callers clear that field to force a refresh. A position of
     * -1 shows 0:00. While playing, progressUpdater is scheduled one second later, and any queued
     * copy is removed first so only one update loop runs on the time view.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Updates the seek bar and time from the service, then reposts itself after 1000 ms while the
     * service keeps playing, so the loop ends once playback stops. It posts on the seek bar when
     * one is cached, and on the time view otherwise. onStop removes pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Background pass that reconciles the cache service's records with the playlist and playback
     * state, then redraws the list on the UI thread if any record changed. It reaches the
     * activity's playlist and services through its activity field.
     */
    final class CacheStatusTask  extends AsyncTask {
        
        Radio192059 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service, no pass runs and false is returned, so
            // nothing is redrawn.
            return activity.playlist != null && activity.audioCacheService != null ? 
                    new Boolean(updateStatus()) : new Boolean(false);
        }
        
        @Override
        protected final void onCancelled() {
            // Do nothing.
            return;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = ((Boolean)result).booleanValue();
            if (isCancelled()) {
                return;
            }
            
            // The list is redrawn only when updateStatus reported a change.
            if (refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        /**
         * Walks the playlist until it ends or the task is cancelled, and returns true if any cache
         * record changed. For each cached item, a downloaded mark is cleared when caching is off
         * or the file is gone. A QUEUED item is re-requested when auto-download is on, and a
         * PLAYING or STREAMING record that isn't the service's current track is set to STOPPED.
         * The current track is then marked STREAMING, PLAYING or PAUSED from the service. Without
         * a service, only the downloaded check runs.
         */
        private boolean updateStatus() {
            boolean itemUpdated = false;

            boolean keepCachedFiles = CacheSettings.isCacheEnabled();
            boolean resumeQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
            
            if (activity.audioService != null) {
                boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = 
                        isPlaying ? activity.audioService.getCurrentItem() : 
                            AudioItem.empty();
                int count = activity.playlist.size();
                for (int index = 0; (index < count) && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        boolean sameTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // The file counts as present only with caching enabled, a
                                // non-empty uri and an existing file at the cache path. For
                                // example, with caching disabled, every downloaded mark seen in
                                // this pass is cleared.
                                boolean downloadExists = keepCachedFiles && 
                                        activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && 
                                        new File(activity.audioCacheService.getPath(uri)).exists();
                                if (!downloadExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    itemUpdated = true;
                                }
                            }
                            CacheState cacheState = cacheItem.state;
                            if (resumeQueuedDownloads && cacheState == CacheState.QUEUED) {
                                // Re-requests skip streams and items that aren't downloadable.
                                if (item.isDownloadable() && 
                                        !item.kind.isStream()) {
                                    activity.audioCacheService.requestDownload(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || 
                                    cacheState == CacheState.STREAMING) && 
                                    (!isPlaying || !sameTrack)) {
                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                itemUpdated = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (isPlaying && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    itemUpdated = true;
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    itemUpdated = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                itemUpdated = true;
                            }
                        }
                    }
                }
            } else {
                int count = activity.playlist.size();
                for (int index = 0; (index < count) && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // Same file check as above, for the case where the audio service
                                // isn't connected.
                                boolean downloadExists = keepCachedFiles && 
                                        activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 && 
                                        new File(activity.audioCacheService.getPath(uri)).exists();
                                if (!downloadExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    itemUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            
            return itemUpdated;
        }
    }
}
