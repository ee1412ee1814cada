/*
 * Drives one radio screen: a RecyclerView lists the station's playlist, and taps, buttons and menu
 * items become intents to AudioService, which this activity binds to between onStart and onStop.
 * The playlist is built straight from resource arrays or, when those need expansion, loaded,
 * expanded and saved by Radio192058_PlaylistManager, which hands the result over through its
 * static current playlist and a broadcast caught by PlaylistManagerReceiver. The playlist object
 * is shared with the bound service whenever both hold the same tracks. Track info runs as a chain:
 * context menu, then progress dialog 3 starting a lookup task, then info dialog 2.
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

public class Radio192058 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Lowercases the fixed type word and appends a suffix, so the result is always "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker and whatever it remembers
     * between calls.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the fixed key
        // "material".
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Reuses the toolbar title resource, so analytics and the visible title always agree.
        return getString(R.string.Radio192058_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds -1 until onCreate resolves it once through StationInfo.getIndex; the resolved value is
     * later passed to StationInfo.getName to build the station name used as the last-resort share
     * text.
     */
    int accentColorRes = -1;
    /**
     * Last text written to the title line, kept even when the view is missing so
     * onSaveInstanceState can store it and onCreate can put it back; the receiver compares it with
     * the no_track string before blanking the title.
     */
    private String statusText;

    /**
     * Swatch colour from onToolbarSwatchReady, applied as the background of the playback controls
     * bar.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved only while that dialog shows,
     * re-applied by a post in onPrepareDialog, and reset to 0 whenever fresh info is loaded.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the field values of dialog 2; onPrepareDialog hides the heading,
     * rule and text of any row whose value is null or empty, except the title, which falls back to
     * a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up; non-null tells dialog 3 to start a lookup when
     * prepared, and it is parcelled into saved state so the lookup restarts after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Page text kept from a failed stream lookup; volatile, so a write from any thread is visible
     * to later reads by isNewHtml.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 is shown; cleared by its OK button or by cancelling it, and when true at
     * creation the saved playlist is loaded with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The refresh action of the options menu; null until the menu is created or when the menu
     * drops it because no refresh is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the resource arrays need expansion through the playlist manager service; it decides
     * between async loading and the direct build in onCreate, and gates the work done in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    private boolean pendingPlaylistRefresh;
    /**
     * Records a refresh progress request made before the menu existed, so onCreateOptionsMenu can
     * expand the action once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; saved across recreation so the menu
     * matches the expandable state.
     */
    private boolean needRefreshAction;
    private boolean retainedInstance;

    private Playlist playlist;
    private CacheListener playlistStore;
    /**
     * Ringtone action (1, 2 or 3) waiting on a permission round trip; -1 means nothing pending. It
     * pairs with pendingTrackIndex and both are reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Looked up lazily and set to null in onStop, so position code must tolerate a missing bar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStateTask cacheStateTask;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; null means every
     * play, pause and stop request is skipped.
     */
    private AudioService audioService;
    /**
     * Filled when cacheConnection connects; where it is null, cache actions fall back to intents
     * sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colour kept until applyThemeColors resolves one from the theme or the toolbar
     * swatch.
     */
    private int themeColor = -536870913;
    private int toolbarTint = -536870913;

    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested is set as soon as
     * bindService is called, so onStart and playTrackAt do not bind twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound;
    /**
     * Ringtone, notification and alarm entries start disabled and share enabled;
     * onCreateTrackContextMenu adds only the enabled entries and onContextItemSelected checks the
     * same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;

    /**
     * Phase of the blink runnable: each run shows the time when true, hides it when false, then
     * flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks
     * touch views and dialogs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display as read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An index of -1 means no swatch colour, so the controls keep their background; fontColor is
     * passed on, where -1 again means resolve the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int index, int fontColor) {
        if (index != -1) {
            toolbarColor = index;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fontColor);
    }

    /**
     * Resolves the text colour, either the given value or, for -1, the toolbar theme's text
     * colour, then derives the toolbar tint as that theme's accent with the text colour as
     * fallback, and paints the play, pause and stop icons plus the title and time text. Views that
     * are absent are skipped.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            // An attribute of 0 means the theme defines no toolbar theme, so themeColor keeps its
            // previous value.
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        }
        else {
            this.themeColor = themeColor;
        }

        int myTint = this.themeColor;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            myTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), myTint);
        }
        this.toolbarTint = myTint;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }


    }

    @Override
    protected void setContentView() {
        // Every view looked up in onCreate, such as the recycler and the controls stub, must exist
        // in this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192058_activity_title);

        // The controls start as a ViewStub under the music_controls id; inflating removes the
        // stub, and with NO_ID the inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached and gets this activity as click
        // listener, so onClick dispatches on the view id.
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

        // No null check here: the layout must contain the recycler, or the next call throws a
        // NullPointerException.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel keeps a value already set from being looked
        // up again.
        if (accentColorRes == -1) {
            accentColorRes = StationInfo.getIndex(this);
        }

        // Becomes true when a track lookup was in progress before recreation; the playlist is then
        // loaded with a max age of 0 instead of one day.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // A missing key yields 0, the top of the dialog's scroll view.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-shows the last title text at once, before the service reconnects and updates it.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Always reset at creation; it is never restored from saved state.
        pendingPlaylistRefresh = false;

        // When the manager is idle this instance starts the work itself. Expandable arrays are
        // loaded from the saved JSON through the service, and the answer arrives later as a
        // broadcast; others are built synchronously from the four resource arrays and shown at
        // once.
        if (!Radio192058_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192058_track_types, R.array.Radio192058_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog open asks for a saved copy at most
                // DAY_IN_MILLIS (86,400,000 ms) old; with info showing or a lookup being restored
                // it passes 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoring ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Builds the playlist in place: resource arrays for files, titles, descriptions
                // and types, automatic source, the current shuffle mode, repeat off, and this
                // class name to tag ownership.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192058/radio_playlist_687175_236164_192058";
                expander = expander.withResources(this, R.array.Radio192058_track_files, R.array.Radio192058_track_titles,
                        R.array.Radio192058_track_descriptions, R.array.Radio192058_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = currentPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192058_track_types, R.array.Radio192058_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restores the spinner on the refresh action if an expansion is under way; before the
            // menu exists this only records the request.
            if (Radio192058_PlaylistManager.isExpanding(this)) {
                showRefreshMenuAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 asks applyThemeColors to read the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Hands the manager a skeleton playlist (path, source, shuffle and repeat modes, owner class)
     * through its static setter, then sends the resource array ids, the JSON filename and a
     * save-after flag in the intent; PlaylistManagerReceiver picks up the PLAYLIST_EXPANDED
     * result.
     */
    private void expandRadioPlaylist() {
        // Uses the application context so the request does not hold a reference to this activity.
        Intent retrieve = new Intent("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio192058_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192058/radio_playlist_687175_236164_192058";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = this.getClass().getName();
        Radio192058_PlaylistManager.setCurrentPlaylist(expander.build());

        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192058_track_files);
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192058_track_titles);
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192058_track_descriptions);
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192058_track_types);
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192058_playlist.json");
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(retrieve);

        // Starts the spinner on the refresh action, or records the request if the menu does not
        // exist yet; the expanded or error broadcast stops it.
        showRefreshMenuAction();
    }

    /**
     * Asks the manager to read the saved JSON if it is no older than the given age; the receiver
     * handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED makes it fall back to a full expansion.
     */
    private void loadPlaylistWithMaxAge(long ageMillisecs) {
        Intent retrieve = new Intent("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.LOAD", null, this,  Radio192058_PlaylistManager.class);

        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192058_playlist.json");
        retrieve.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);
        this.startService(retrieve);
    }

    /**
     * The first call creates the adapter, with this activity as click and context menu listener;
     * later calls only swap its playlist. Both then scroll to the listIndex position stored by
     * savePlaybackState, defaulting to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192058));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int first = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(first);
                }

            }
            // When a refresh was pending and the service is known, restarts from track 0 if the
            // service is still preparing, or is paused on a different set of tracks; the flag is
            // then cleared so this happens once.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean tracksMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !tracksMatch)) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * True only for non-null data different from lastHtml. Example: with lastHtml null, any
     * non-null uri is new; a null argument is never new.
     */
    private boolean isNewHtml(String data) {
        if (data != null && (!data.equals(lastHtml))) {
            return true;
        }
        return false;
    }

    /**
     * Stores the text before touching the view, so the status survives even when the title view
     * cannot be found yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row no longer laid out, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            String eventName = analyticsEventName();
            String eventValue = getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the playlist cursor even without a service, but only sends a play request when the
     * adapter has an item at that position and the service is known. The intent carries the track
     * index, and the service is bound with it if no binding exists yet.
     */
    private void playTrackAt(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(pos) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Fixed player type 3 matches the PLAYER_TYPE extra sent with the start and play
            // intents.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent play = new Intent(audioService.getPlayAction(), null, Radio192058.this,  audioService.getClass());
            play.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", pos);
            startService(play);

            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text, because it only sets the title while this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }

        }

    }

    /**
     * The group id encodes the action and the item id carries the row position, which
     * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only on devices with
     * telephony), 2 notification, 3 alarm and 4 share. An invalid position adds neither a header
     * nor entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int pos) {
        // A null item at a valid index gets the generic header and no track info entry, but can
        // still get the sound and share entries.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasPhoneService()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate under the same name; renaming one side alone
     * silently loses that piece of state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a lookup is in progress, so onCreate's null check is what sets the
        // restoring flag.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog
        // shows; otherwise the key is absent and onCreate falls back to 0.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that a configuration change is retaining this instance; onPause clears the flag
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and inflates its body once into trackInfoView, which
     * onPrepareDialog fills each time; dialog 3 is an indeterminate progress dialog whose cancel
     * stops the lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick(DialogInterface dialog, int which) {
                                       // Both closing paths clear the flag, so a later recreation
                                       // does not reopen the dialog.
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling also removes dialog 3, so the next showDialog(3)
                                // creates it fresh and prepares a new lookup; with no task running
                                // the dialog stays cached.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }

                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
     * pendingTrackItem each time it is shown.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info flag is set and the body view exists, so a dialog
            // restored without info keeps what it showed before.
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, rule and text of an optional row are shown or hidden together; the
                // album, year, stream and description rows below follow the same pattern.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView  albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted because the new text has not been laid out yet;
                        // scrolling at once would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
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
        else if (id == 3) {
            // Streams are queried by uri with StreamInfoTask unless the uri equals lastHtml, in
            // which case the dialog opens at once with an empty result. Files are read from an
            // asset descriptor or fetched remotely, and every route ends in dialog 2 or a toast.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    final AudioItem finalItem = item;
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(TrackResult result) {
                                // A successful stream result goes through showTrackInfoDialog,
                                // which hops to the UI thread itself.
                                showTrackInfoDialog(finalItem, result);
                            }

                            // Codes -1 and -3 keep the page text in lastHtml (as Radio192058$15
                            // does); every failure closes dialog 3 with a toast (as
                            // Radio192058$18). The empty result follows through onResult.
                            @Override
                            public void onError(String html, int errorCode) {
                                switch (errorCode) {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastHtml = html;
                                        break;
                                }
                                // The close and toast are posted to the main-thread handler, so
                                // onError may be called from any thread.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio192058.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfoDialog(finalItem, TrackResult.empty());
                    }
                }
                else {
                    final AudioItem finalItem = item;

                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        // The file's tags fill artist, album and year; with none (null) they are
                        // blanked (as Radio192058$16 does).
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // Clears the task and pending item first, so the dialog 3 cancel
                            // listener and onDestroy find nothing left to cancel.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            trackInfoTitle = finalItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = finalItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Example: folder "music" with uri "a.mp3" opens "music/a.mp3" from the
                    // assets; a null or empty folder opens "a.mp3" as is.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(finalItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the task and pending item on the caller's thread, then builds the info on the UI
     * thread. A non-empty stream result appends the song title after a blank line, for example
     * "Station" and "Song" give "Station", EOL, EOL, "Song", and fills the stream row with status,
     * listeners, peak, maximum and bitrate.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The empty result is recognised by identity with TrackResult.empty(), not by
                    // its contents.
                    if (result != null && result != TrackResult.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + EOL + EOL + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = ( result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) )
                                + EOL + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + EOL + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + EOL + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + EOL + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Streams carry no file tags, so the artist, album and year rows are always
                    // blanked here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", followed by
     * " " and the uri when the item shows its uri. With no title it falls back to the uri, and the
     * result is always wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            info = item.title;
            // An untitled item skips the artist, album and year part entirely and uses the bare
            // uri, or an empty string when that is missing too.
            if (info == null || info.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    info = item.uri;
                }
                else {
                    info = "";
                }

            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    info += " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                }

                if (item.showsUri()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += item.uri;
                }
            }

        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Binds to AudioService unless bound or already binding, registers the audio, ringtone and
     * playlist receivers, then refreshes the controls; nothing shows until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made elsewhere takes effect when the screen returns.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START intent only serves the binding; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent play = new Intent("com.ralronex.narodnamuzika.audio.action.START", null, Radio192058.this, AudioService.class);
            play.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop nulls the field
        // after unregistering.
        if (audioServiceReceiver == null) {
            final IntentFilter filter;
            filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter;
            filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter;
            filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are revisited: EXPANDED triggers a new expansion, SAVED reloads
     * the saved copy with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio192058_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandRadioPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll position and playback state on every pause, so the list reopens where it
     * was left.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Saves the playlist through the manager unless it is already saving or expanding, cancels the
     * cache check, unbinds from the player and unregisters each receiver; every step undoes one
     * from onStart, and its null or flag check keeps a second stop from unbinding or unregistering
     * twice.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio192058_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Both binding flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // Dropping the cached title view makes the next updatePlaybackUi rewrite the title; the
        // seek bar is looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and drops any recorded request, since broadcasts are no
        // longer received while stopped.
        hideRefreshMenuAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The lookup is cancelled so its result does not try to show a dialog on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Requesting write permission in system settings.
            // A grant with a pending action moves on to the storage permission step, which sets
            // the pending pair again; a refusal drops the pending action.
            boolean canDo = canWriteSystemSettings();
            if (canDo) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service and plays its current index; pause and
     * stop only send their intents. Previous and next go to the service when it plays this
     * playlist and otherwise just move the list cursor. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                    play.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(play);

                    String eventName = analyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();

                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            }
            else if (id == R.id.prev) {
                // The service only steps when it plays this playlist; otherwise only the local
                // cursor moves and the list is redrawn to show it.
                if (isPlaybackActive()) {
                    Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previous);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap always turns
                // on single-track repeat.
                Playlist.RepeatMode state = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (state) {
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
     * Takes the shuffle mode from the first source that exists: the activity's playlist, then the
     * bound service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, then stores its name
     * under PLAYLIST_MODE in a shared preferences file; commit writes synchronously. A null or
     * empty message, as the menu passes, skips the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same flow as setPlaylistMode for repeat: the service gets the mode through its setter, the
     * playlist field is set, and the name goes under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The share item stays pinned to the toolbar when enabled; the refresh item is kept only when
     * a refresh is needed, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshMenuAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the base class also sees them; the repeat items only
     * count as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.share:
                // Share text comes from the service's now-playing text, plus the uri where the
                // item shows it; otherwise from describeTrack of the current item; and when both
                // yield nothing, from the station name.
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    // An empty title or the no_track placeholder is treated as nothing playing.
                    if (title == null || title.length() == 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    title = describeTrack(item2);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationInfo.getName(this, accentColorRes));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(share);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and state are saved before the expansion replaces the
                // playlist, so the list can scroll back afterwards.
                savePlaybackState();

                expandRadioPlaylist();
                String eventName = analyticsEventName();
                String eventValue = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first completely visible row under listIndex, plus the playback state name and
     * current index when a playlist exists; getPreferences uses a file private to this activity.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is completely visible, for example in an empty list, so 0 is stored
        // instead.
        if (visibleIndex == -1) {
            visibleIndex = 0;
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", visibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Every known group reports
     * handled even when its preconditions fail, so the event never reaches the base class; unknown
     * groups and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first need permission to write system settings, then storage
                // permission, before the sound is set.
                case 1: // Set ringtone
                    if (ringtoneAllowed) {
                        boolean canDo = canWriteSystemSettings();
                        if (canDo) {
                            requestStorageForRingtone(SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationAllowed) {
                        boolean canDo = canWriteSystemSettings();
                        if (canDo) {
                            requestStorageForRingtone(SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmAllowed) {
                        boolean canDo = canWriteSystemSettings();
                        if (canDo) {
                            requestStorageForRingtone(SET_ALARM_SOUND, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        String text;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if (item2 != null) {
                                text = describeTrack(item2);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationInfo.getName(this, accentColorRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            item2.kind.isStream();

                            // Opening dialog 3 with a pending item makes onPrepareDialog start the
                            // lookup.
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Only downloadable items that are not streams are downloaded; a bound cache
                // service is called directly, otherwise an intent starts AudioCacheService. Here
                // the AUTOPLAY flag is true.
                case 11: // Download
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable() && (!item2.kind.isStream())) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, true);
                            }
                            else {
                                Intent downloadCacheItem = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadCacheItem.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                downloadCacheItem.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(downloadCacheItem);
                            }

                            String eventName = analyticsEventName();
                            String eventValue = getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                // Same routing as the download case, with autoplay off.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null && item2.isDownloadable() && (!item2.kind.isStream())) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item2.uri, false, false);
                            }
                            else {
                                Intent downloadCacheItem = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadCacheItem.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                downloadCacheItem.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(downloadCacheItem);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Needs a bound cache service; there is no intent fallback for cancelling.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    String eventName = analyticsEventName();
                    String eventValue = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    eventName = analyticsEventName();
                    eventValue = getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pauses only when the service plays this playlist and the row is playable, so
                    // a tap on a row from another list has no effect.
                    if ((audioService != null && playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this,  audioService.getClass());
                        startService(pause);
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if ((audioService != null && playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isPlayable(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
                        startService(stop);
                    }
                    handled = true;
                    break;
                case 18: // Reset track
                    // When the service plays this playlist the playback is reset and the stored
                    // progress zeroed; otherwise only the stored progress is zeroed, which needs
                    // the cache service. The list is redrawn only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if ((playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(trackIndex))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            reset = true;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19: // Delete cache item
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                            else {
                                Intent deleteCacheItem = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteCacheItem.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item2.uri);
                                startService(deleteCacheItem);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; a back
     * press or an outside tap goes to the cancel handler instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * These values serve three roles: context menu group ids, values of pendingRequestCode, and
     * permission request codes, so onRequestPermissionsResult maps a code straight back to a
     * ringtone type.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION_SOUND = 2;
    private static final int SET_ALARM_SOUND = 3;

    /**
     * Remembers the action and track, then on OK opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult resumes from there. Cancel
     * and dismissal clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }

        );
    }

    /**
     * Already granted: the sound is set at once and the pending pair cleared. Otherwise the
     * permission is requested with the action as request code, after an explanation dialog when
     * the platform asks for a rationale.
     */
    private void requestStorageForRingtone(final int action, final int trackIndex) {
        pendingRequestCode = action;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending code rather than the action
                                        // parameter, which hold the same value unless something
                                        // reset the pair in between.
                                        ActivityCompat.requestPermissions(Radio192058.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
        else {
            switch (action) {
                case SET_RINGTONE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage and a valid index; live streams are refused, and a ringtone
     * is refused on devices without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtone);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are named; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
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
     * Uses the track index stored before the request; an empty result array, as when the request
     * was interrupted, sets nothing. The pending pair is cleared on every path, including codes
     * passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before API 23 (M) this permission is granted at install time, so true is returned without
     * asking the platform.
     */
    private boolean canWriteSystemSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on a
     * device without telephony, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist. State changes set
     * the buttons, blinking, time and title; position changes update bar and time; now-playing
     * changes set the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // An absent or unknown STATE extra makes valueOf throw instead of being ignored.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        // Pausing starts the blinking time display; the other states stop it and
                        // leave the time visible.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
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
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;
                }

                // Redrawn after every state change so rows can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; otherwise, while stopped with a real
                // title showing, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitleText(text);
            }
            else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Loaded and expanded playlists replace the activity's playlist, keep the current shuffle mode
     * and reset repeat to OFF, sync the current index from the service, refresh the list and, when
     * the service's tracks matched, hand the new playlist to the service. A missing saved copy
     * starts a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, because the check compares the
                // service's playlist with the old one; a service without a playlist always
                // follows.
                boolean playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode priorRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorShuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio192058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    updateCurrentPlaylist();

                    refreshPlaylistView();
                    // A freshly loaded playlist is saved back through the manager straight away.
                    savePlaylistToFile();

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandRadioPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistMatched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode priorRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode priorShuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Radio192058_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;

                    updateCurrentPlaylist();

                    refreshPlaylistView();

                    if (playlistMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is collapsed even when no playlist was delivered.
                hideRefreshMenuAction();
            }
            else if ("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING collapses
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copies the service's position onto a new playlist with the same tracks. Example: the service
     * plays item 4 of its old object, so index 4 is set here; if its stored index disagrees with
     * its current item, that item is searched for by identity and then by uri. Then the service
     * receives this playlist.
     */
    private void updateCurrentPlaylist() {
        AudioItem item;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        // Different tracks: the service keeps its own playlist and nothing is
                        // handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the cursor where the new playlist had
                    // it.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist holds the
     * same tracks; the receivers and UI updates depend on it.
     */
    private boolean isPlaybackActive() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Without a menu item the request is only recorded in startProgressWhenReady, and
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshMenuAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any recorded request too, so a later menu creation does not start the spinner.
     */
    private void hideRefreshMenuAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent("com.ralronex.narodnamuzika.Radio192058.PlaylistManager.action.SAVE", null, Radio192058.this, Radio192058_PlaylistManager.class);
        save.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192058_playlist.json");
        Radio192058_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(save);
    }



    /**
     * On connect the service reference comes from the binder's stored reference. If the service
     * holds a non-empty playlist with the same tracks, the activity adopts that object so both
     * share one cursor; if the service holds none or an empty one, it receives the activity's
     * playlist; a non-empty playlist with other tracks is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, then starts the blinking time if the service is paused
            // on this playlist.
            updatePlaybackUi();

            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value and serviceBindRequested
            // stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.serviceReference.get();

            cacheBound = true;

            // The cache data file is opened as soon as the service connects, before any cache call
            // is made.
            cacheService.openFile("Radio192058_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistStore = null;
        }
    };

    /**
     * Each run flips the current time between visible and invisible; it only works once the time
     * view has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reconciles cache records with files and playback state off the UI thread and returns whether
     * anything changed; onPostExecute then redraws the list. The activity field must be set before
     * execute, since it is dereferenced unchecked.
     */
    final class CacheStateTask extends AsyncTask {
        Radio192058 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteUnused = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean sameSet = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another set, the empty item serves as the current
                    // track so no row matches it.
                    AudioItem hostTrack = (sameSet ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop stops the loop between
                    // items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean sameTrack = item.isSameAs(hostTrack);

                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    // A downloaded record is unmarked when its file is missing,
                                    // and also whenever the cache setting is off, since exists is
                                    // then always false.
                                    boolean exists = deleteUnused && (activity.cacheService != null && (cacheKey != null && cacheKey.length() > 0) && new File(activity.cacheService.getPath(cacheKey)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cstate = cacheItem.state;
                                // Queued items are only resumed when automatic downloading is on,
                                // and only for downloadable items that are not streams.
                                if (resumeQueued && cstate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING) && (!sameSet || !sameTrack)) {
                                    // We thought it was playing, but not any more...
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row being played gets STREAMING or PLAYING, or PAUSED when
                            // paused; a stopped service leaves it as it is.
                            if (sameSet && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file check runs; playback states are left
                    // untouched.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.downloaded) {
                                    boolean exists = deleteUnused && (activity.cacheService != null && (cacheKey != null && cacheKey.length() > 0) && new File(activity.cacheService.getPath(cacheKey)).exists());
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast holds.
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Shows the service position once a second; -1 means no position and shows "0:00". It reposts
     * itself only while playing, so the chain ends on its own after a pause or stop; it posts on
     * the seek bar when there is one, otherwise on the time view.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Does nothing unless the service plays this playlist. The title is only rewritten when the
     * cached title view was dropped, the time is set from the service position, the one-second
     * updater is restarted while playing, and the buttons are switched.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                // A pending post of the runnable is removed first, so one tick chain runs at a time.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keeps exactly one of play and pause visible; pause shows only while playing this activity's
     * playlist, so playback of another list still offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean usePlay = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the single cached Toast gets the new text and
     * is shown again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


}
