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
 * Receives button clicks for the player controls directly, and row taps plus context-menu creation
 * from the PlaylistAdapter that refreshPlaylistView constructs, passing this activity to it three
 * times.
 */
public class Radio192166 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentCheck = new AndromoActivity.ParentChecker();

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * The group id, not the item id, selects the action in onContextItemSelected. The ringtone,
     * notification and alarm ids (1 to 3) are also used as permission request codes, so
     * onRequestPermissionsResult switches on the same constants; SETTINGS_REQUEST is 50 and so
     * cannot collide with them.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_TRACK = 11;
    private static final int MENU_GROUP_CACHE_TRACK_NEXT = 12;
    private static final int MENU_GROUP_UNQUEUE_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_TRACK = 18;
    private static final int MENU_GROUP_DELETE_CACHED_TRACK = 19;

    /**
     * Request code for the system "Modify system settings" page opened by
     * requestWriteSettingsPermission; onActivityResult matches it to resume a parked ringtone-type
     * request.
     */
    private static final int SETTINGS_REQUEST = 50;

    /**
     * Tint for the control icons and color for the title and time text. applyToolbarTheme
     * overwrites it from the toolbar theme or from a swatch color; the initial value remains only
     * when neither supplies one.
     */
    private int themeColor = -536870913;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item survives. It is set when the
     * playlist must be expanded and is kept across recreation in the saved-state bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager service rather than being built directly from
     * resources; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshPlaylistView and onServiceConnected, which play track 0 when it is set and
     * then clear it; onCreate resets it to false.
     */
    private boolean needsInitialTrack;
    /**
     * Non-null only while the current options menu keeps a refresh item, so showRefreshAction and
     * hideRefreshAction can test it to know whether there is an action view to expand or collapse.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it once the refresh item is found, and it is saved in the bundle
     * so a recreation during expansion still shows the progress view.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareActionEnabled = true;

    /**
     * Each flag hides its entry in onCreateTrackContextMenu and is checked again in
     * onContextItemSelected, so turning one off disables the action even if a stale menu item is
     * selected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * Its adapter is the PlaylistAdapter set in refreshPlaylistView; several handlers call
     * notifyDataSetChanged on it after changing playlist or cache state so the row indicators
     * redraw.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created on first use by showToast and then reused, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state and compared against the no_track string when playback
     * stops.
     */
    private String statusText;

    /**
     * bindRequested stops onStart from binding a second time while a bind is still pending;
     * audioBound becomes true in onServiceConnected. onStop clears both after unbinding, so the
     * next onStart binds again.
     */
    private boolean bindRequested = false, audioBound = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Callers check it for
     * null because clicks and broadcasts can arrive before the connection completes.
     */
    private AudioService audioService;

    /**
     * Refreshed from the stored default play mode on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The playlist shown in the list. onServiceConnected can replace it with the service's own
     * instance and PlaylistManagerReceiver with the manager's result, so code should re-read this
     * field rather than keep an older reference.
     */
    private Playlist playlist;
    private CacheListener cacheWatcher;
    /**
     * Both are -1 when no ringtone-type request is parked. They carry the action group and row
     * position across the write-settings page and the storage permission prompt; the handlers that
     * finish or abandon the request reset them to -1.
     */
    private int pendingTrack = -1, pendingType = -1;

    /**
     * Set true when the activity hands over a retained non-configuration instance and set false
     * again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Rotation of the default display captured in onCreate; stays -1 when no display is available.
     */
    private int displayRotation = -1;

    /**
     * View references looked up lazily by the code that uses them. onStop nulls trackTitleView and
     * seekBar so the next use fetches them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean autoPlayEnabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192166_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 until onCreate asks StationInfo for this station's index; StationInfo.getName later uses
     * it for the fallback share text that names the app.
     */
    int appNameResId = -1;

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, the
     * recycler gets its layout manager before refreshPlaylistView may attach an adapter, and the
     * saved flags are restored before they decide whether the playlist is loaded, expanded or
     * built directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio192166_activity_title);

        // Insert our controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The layout may lack the stub. When present, inflating swaps in the radio controls, and
        // NO_ID lets the inflated root keep the id from its own layout; if inflation yields
        // nothing the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not already cached, and each gets this activity as its
        // click listener so onClick can dispatch on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(Radio192166.this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(Radio192166.this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(Radio192166.this);

        // use a linear layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the recycler's own size, so it can skip
        // measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = StationInfo.getIndex(this);

        boolean restored = false;
        // Restores track-info and toolbar state. restored becomes true when a track-info request
        // was in flight or its dialog was open, which later shortens the playlist age limit to
        // zero.
        if (savedInstanceState != null) {
            // Restore from saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restored = pendingTrackItem != null || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back into the title view right away, before the audio
            // service reconnects and updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset before the playlist is built, since refreshPlaylistView below reads it.
        needsInitialTrack = false;
        // While the manager service is busy, its broadcast will deliver the playlist, so no new
        // load is started; otherwise the playlist is either requested from the manager or built
        // right here.
        if (!Radio192166_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio192166_track_types, R.array.Radio192166_track_files);
            if (playlistExpandable) {
                // Playlist needs to be expanded
                needRefreshAction = true;
                // Worked case: a fresh launch passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, as
                // the maximum age of the saved playlist file, while a recreation with the info
                // dialog open or pending passes 0. The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
                long maxAgeMillis = !showingTrackInfo && !restored ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Builds the playlist synchronously from the four resource arrays. On a new
                // instance both playlist and audioService are still null here, so
                // resolvePlaylistMode yields SEQUENTIAL; repeat starts OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio192166/radio_playlist_687175_236164_192166";
                expander = expander.withResources(this, R.array.Radio192166_track_files,
                        R.array.Radio192166_track_titles, R.array.Radio192166_track_descriptions,
                        R.array.Radio192166_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = resolvePlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A loading/expanding task is active
            if (savedInstanceState == null) {
                // On a fresh start the flags are recomputed; after a recreation the restored
                // values are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio192166_track_types, R.array.Radio192166_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, progress is requested now; showRefreshAction defers
            // it until the menu exists.
            if (Radio192166_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use the music stream for the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad view
        AdManager.setupAdView(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme attribute
        // instead of an explicit color.
        applyToolbarTheme(-1);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, which
     * sends a stream item straight to an empty result in onPrepareDialog instead of a network
     * lookup.
     */
    private boolean differsFromLastBad(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /**
     * True when no telephony service exists or the device reports a phone type other than NONE.
     * Example: a device reporting PHONE_TYPE_NONE gives false, which hides the ringtone entry and
     * makes setTrackAsSound refuse a ringtone.
     */
    private boolean canUseCellular() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 is the sentinel for "use the theme", so an explicit color of -1, which is opaque white as
     * an ARGB int, also takes the theme path. The chosen color tints the play, pause and stop
     * icons with SRC_IN, keeping each icon's shape but replacing its color, and colors the title
     * and time text.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor != -1) {
            this.themeColor = themeColor;
        } else {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }

        // The accent starts as the control color and is replaced by the theme's accent only when
        // the toolbar theme attribute resolves to a resource.
        themeAccentColor = this.themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.themeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.themeColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Called by the base class once toolbar colors are known. A background of -1 leaves the
     * control bar color unchanged, while the text color always goes to applyToolbarTheme, where -1
     * again means theme lookup.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsColor);
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need the bound service and are ignored until onServiceConnected has
     * run. Commands go out as start-service intents to the service's own class, which keeps the
     * service started independently of this activity's binding.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        // Play first gives the service this playlist, then asks it to play the playlist's current
        // index. Example: with row 4 current, TRACK_INDEX is 4; with no playlist it is 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Start the service
                Intent i = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);
                i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Start the service
                Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves itself; otherwise only the local
            // cursor moves and the list redraws, so the next play starts from the new row.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE, and any other value, SHUFFLE included, becomes
            // SEQUENTIAL.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a null
            // mode counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * Managed dialogs are built once per id and cached by the activity; onPrepareDialog refills
     * them on every showDialog, so per-track content belongs there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DialogId_TrackInfo:
                // prepare initial track info contents
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view later.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or back keeps a later recreation from
                                // reopening the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Called if user hits BACK
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Cancelling the progress dialog stops the running info task and forgets the item.
            // removeDialog discards the cached instance, so the next request builds a fresh one.
            case DialogId_AskForTrackInfo:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogId_AskForTrackInfo);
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

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the shared track
     * fields into the views; for the progress dialog it starts the lookup whose callbacks later
     * remove it and show the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DialogId_TrackInfo) {
            // Content is filled only while showingTrackInfo is set; the fields come either from a
            // finished lookup or from the restored bundle.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackTitle != null && trackTitle.length() > 0)
                        textView.setText(trackTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Artist
                View v, vLine;
                // Each optional section hides its heading, divider and text together when the
                // value is null or empty, so no label appears without content. The same pattern
                // repeats below for album, year, server status and description.
                TextView tv;
                v = trackInfoView.findViewById(R.id.artist_heading);
                vLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Album
                v = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Year
                v = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Shoutcast info
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                // Description
                v = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; a scroll view scrolled
                        // before its content is measured would clamp the offset. trackInfoScrollY
                        // is zero for a new lookup and the saved offset after a recreation.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DialogId_AskForTrackInfo) {
            // Three routes: a stream whose URL differs from lastBadHtml is queried with
            // StreamInfoTask; a stream with no URL or a URL equal to lastBadHtml goes straight to
            // an empty result; other items are read from a bundled asset or fetched remotely.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.kind.isStream()) {
                    if (differsFromLastBad(item.uri)) {
                        // pendingTrackItem stays set while the task runs so onSaveInstanceState
                        // can keep the request across a recreation.
                        pendingTrackItem = item;
                        StreamInfoTask.ResultListener retriever = new StreamInfoTask.ResultListener() {
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            // Only errors -3 and -1 keep the response text in lastBadHtml; any
                            // failure closes the progress dialog with a toast.
                            public void onError(String html, int errorId) {
                                switch (errorId) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                }
                                // Dialog and toast work is posted to the handler, so it runs on
                                // the thread that created the activity whichever thread delivers
                                // the error.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DialogId_AskForTrackInfo);
                                            Toast.makeText(Radio192166.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(retriever);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener retriever = new TrackInfoListener() {
                        // The progress dialog is removed before the info dialog is shown. A null
                        // TrackInfo still shows it, with empty artist, album and year.
                        public void onTrackInfo(TrackInfo ti) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogId_AskForTrackInfo);
                            trackTitle = item.title;
                            if (ti != null) {
                                trackArtist = ti.artist;
                                trackAlbum = ti.album;
                                trackYear = ti.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DialogId_TrackInfo);
                        }
                    };

                    // Bundled assets are opened by path relative to the asset root, prefixed with
                    // the playlist folder when one is set. Example: folder "music" and URI
                    // "intro.mp3" open "music/intro.mp3"; a null or empty folder opens
                    // "intro.mp3".
                    if (item.isLocalAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(retriever);
                        trackInfoTask = infoTask;
                        try {
                            String url = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // If opening fails, the task is dropped and an empty result is shown
                            // instead, posted to the handler so it runs after this prepare call
                            // finishes.
                            infoTask.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither streams nor bundled assets are read through
                        // RemoteInfoTask using the item URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(retriever);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on a later pass of the message loop rather than while it is being
                // prepared.
                if (handler != null)
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DialogId_AskForTrackInfo);
                        }
                    });
            }
        }
    }

    /**
     * Clears the in-flight task and pending item at once, then on the handler's thread removes the
     * progress dialog, composes the title and status text and shows the info dialog. Artist, album
     * and year are blanked because a stream result does not supply them.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DialogId_AskForTrackInfo);
                    // A result other than the object returned by TrackResult.empty(), compared by
                    // identity, adds the song and status lines. Example: item "Night Radio" with
                    // song title "Tune" gives "Night Radio", two line separators, then "Tune"; an
                    // empty song title leaves just "Night Radio".
                    if (result != null && result != TrackResult.empty()) {
                        String EOL = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackTitle = item.title + EOL + EOL + result.getSongTitle();
                        else
                            trackTitle = item.title;
                        // Any nonzero status counts as online. The status block then lists current
                        // and unique listeners, peak, maximum and bitrate on separate lines, using
                        // the formatted string resources.
                        String onLine = result.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        trackShoutcast = onLine +
                                EOL + getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                EOL + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                EOL + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) +
                                EOL + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogId_TrackInfo);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Binds the audio service with an explicit START intent unless already bound or requested,
     * then registers the audio, ringtone and playlist receivers. Each receiver is created only
     * while its field is null, matching onStop, which unregisters and nulls them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in audioConnection.onServiceConnected.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (audioServiceReceiver == null) {
            // Register for message from the audio service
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
            // Register to know when ringtone/notification sound has been set
            filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to know when playlists are loaded and expanded
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls when a service reference survives from before onStop; on a first
        // start audioService is still null and the call returns at once.
        updatePlaybackUi();
    }

    /**
     * Mirrors onStart in reverse: it saves the playlist, cancels the cache task, unbinds,
     * unregisters the receivers and stops the timers, so broadcasts and timer ticks stop while the
     * screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so two writes of
        // the same playlist file do not overlap.
        if (playlistExpandable && !Radio192166_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current playlist
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancel the background task
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Stop receiving messages from the audio service
        if (audioBound) {
            unbindService(audioConnection);
            // Flags are reset after unbinding so the next onStart binds again.
            audioBound = false;
            bindRequested = false;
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
        // The progress updater may have been posted on either view, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        // Hidden, the time does not blink either; onServiceConnected starts it again when paused.
        if (blinker != null)
            blinker.stop();
        // Nulling these forces fresh lookups; a null trackTitleView also makes updatePlaybackUi
        // write the now-playing text again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Collapses refresh progress and clears any deferred request.
        hideRefreshAction();
    }

    /**
     * Stores the list scroll position and, when there is a playlist, its playback state name and
     * current index in this activity's private preferences; commit writes synchronously before
     * returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first row fully on screen is saved, and NO_POSITION (-1), returned when no row
            // fits completely, becomes 0. Example: row 3 cut off at the top and row 4 fully shown
            // saves 4, which refreshPlaylistView scrolls back to.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION)
                currentPosition = 0;

            // Save the current position in our preferences
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Only an expandable playlist is refreshed here. The manager's last status decides: EXPANDED
     * starts a new expansion, SAVED loads the saved file with a one-day age limit, and any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio192166_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The scroll position is saved on every pause, so it is current before onStop or before the
     * process is killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Cancels any track-info lookup still running and forgets its item, and drops the service
     * reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Keys written here must match those read in onCreate, including the spelling "LastBad7Html".
     * The pending item is written only when set, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while the info dialog is showing and its
        // scroll view exists; otherwise the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a retained instance is being handed over; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateTrackContextMenu. Example: choosing Share on row 2 arrives as group 4, id 2.
     * NO_POSITION or an unknown group goes to the base class, while a known group returns true
     * even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem itemSelected) {
        boolean handled = false;
        int position = itemSelected.getItemId();
        // The menu item id carries the playlist position, as added in onCreateTrackContextMenu, and the
        // group id carries the action.
        if (position != RecyclerView.NO_POSITION) {
            handled = true;
            int groupId = itemSelected.getGroupId();
            switch (groupId) {
                // Ringtone-type actions need two grants in turn, write-settings first and storage
                // second. Without the first, the request is parked and the settings page is
                // offered; with it, setAudioOrRequestPermission checks storage.
                case MENU_GROUP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioOrRequestPermission(MENU_GROUP_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioOrRequestPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioOrRequestPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Builds a plain-text share of the row's description, falling back to a
                // listening_to text with the app name when the description is empty; a missing
                // playlist or item gives a toast and no share.
                case MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String listening = describeTrack(item);
                                if (listening.length() == 0) {
                                    String appName = StationInfo.getName(this, appNameResId);
                                    listening = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                // The item is parked in pendingTrackItem and the progress dialog shown;
                // onPrepareDialog then starts the lookup for it.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.kind.isStream();
                            pendingTrackItem = item;
                            showDialog(DialogId_AskForTrackInfo);
                        }
                    }
                    break;
                // Only downloadable, non-stream items can be cached. With the cache service bound
                // the request is made directly; otherwise the service is started with the URI and
                // an autoplay flag. The third requestDownload argument mirrors that flag: true
                // here, false for CACHE_TRACK_NEXT.
                case MENU_GROUP_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true);
                            } else {
                                // Start the service
                                Intent i = new Intent(CACHE_DOWNLOAD_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_GROUP_CACHE_TRACK_NEXT:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.kind.isStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, false);
                                // This break leaves the switch, so the intent path below runs only
                                // when the cache service is not bound.
                                break;
                            }
                            // Start the service
                            Intent i = new Intent(CACHE_DOWNLOAD_ACTION,
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                            i.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                    break;
                // Unqueuing needs the bound cache service; without it the selection does nothing.
                case MENU_GROUP_UNQUEUE_TRACK:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Play and resume both go through playTrack, which sends the row's index to the
                // service.
                case MENU_GROUP_PLAY_TRACK: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_RESUME_TRACK: {
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause applies only when the service is playing this playlist and the row is
                // playable; autoplay is switched off before the pause intent is sent.
                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Start the service
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position);
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // Start the service
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Reset rewinds the service when it plays this playlist and the row is playable,
                // then sets the row's cached progress to 0. For another playlist only the cached
                // progress is cleared, and only with the cache service bound. The list redraws
                // whenever either branch changed something.
                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean sameTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isPlayable(position);
                        boolean needRefresh = sameTrack;
                        if (sameTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file directly through the bound service, or by starting the
                // cache service with the delete action and the URI.
                case MENU_GROUP_DELETE_CACHED_TRACK:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                // Start the service
                                Intent i = new Intent(CACHE_DELETE_ACTION,
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", item.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                // Unknown groups return the base result at once, skipping the handled check below.
                default:
                    return super.onContextItemSelected(itemSelected);
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(itemSelected);
        }
        return handled;
    }

    // Callbacks from PlaylistAdapter
    @Override
    public void onTrackSelected(int position) {
        // Negative positions such as NO_POSITION are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id, which onContextItemSelected reads back. An
     * invalid position or a missing playlist adds nothing; the info entry appears only when the
     * row has an item, and the ringtone entry also needs canUseCellular to pass.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem context_item = playlist.getItem(position);
                if (context_item != null) {
                    menu.setHeaderTitle(context_item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && canUseCellular()) {
                    menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Shows share as an always-visible action with a black icon, or removes it, and keeps the
     * refresh item only when needRefreshAction is set, replaying any deferred progress once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    // change share icon to black
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show the refresh action button if we actually need it
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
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
     * Handled ids return true; unhandled ones fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            // Compose message asking others to listen to the current track
            String listening = "";
            // Share text prefers the service's now-playing text plus the item URI when the item
            // shows it, then the playlist's current row, and finally a listening_to text with the
            // app name. Example: now playing "Song A" with a shown URI yields the listening_to
            // text with "Song A", a space, then the URI.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // An empty text or the no_track string counts as stopped and adds no title.
                boolean stopped = title == null || title.length() == 0
                        || title.equals(getString(R.string.no_track));
                if (!stopped) {
                    String whatTitle = title;
                    listening = getString(R.string.listening_to, whatTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUri()) {
                    if (listening.length() > 0) listening += " ";
                    listening += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem current = playlist.getCurrentItem();
                listening = describeTrack(current);
            }
            if (listening.length() == 0) {
                String appName = StationInfo.getName(this, appNameResId);
                listening = getString(R.string.listening_to, appName);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, listening);
            startActivity(sendIntent);
            handled = true;

        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Start the service
                Intent i = new Intent(audioService.getStopAction(),
                        null, Radio192166.this, audioService.getClass());
                startService(i);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Manage playlist
            savePlaybackState();
            // The scroll position was saved just above, so refreshPlaylistView can restore it when
            // the expanded playlist arrives.
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Radio192166.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        // If none matches, call superclass method
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The playlist cursor moves first so the service, handed this playlist, starts from the chosen
     * row. The item is fetched through the adapter; without an item or a service nothing is sent.
     */
    private void playTrack(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(itemPosition)
                : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            // Start the service
            Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
            i.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", itemPosition);
            startService(i);
            // Nulling the title view makes updatePlaybackUi rewrite the now-playing text.
            trackTitleView = null;
            // If the service is not bound, the same play intent is reused to bind it; otherwise
            // the controls are refreshed at once.
            if (!audioBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * True when the service holds a playlist that Playlist.matches accepts as this one; most UI
     * updates driven by the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Delegates to TimeFormatter; the argument is in milliseconds.
     */
    private String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is written
     * only when the cached view is null, the time shows the service position or "0:00" when it
     * reports -1, and while playing the progress updater is rescheduled one second later.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingPlaylist()) return;
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPos = audioService.getPosition();
            if (seekPos != -1) {
                setCurrentTimeText(formatTime(seekPos));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // The pending callback is removed first so repeated calls keep a single
                    // one-second updater instead of stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    /**
     * Exactly one of play and pause is shown: pause while streaming this playlist, play otherwise.
     * Example: passing true while the service plays another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isStreaming) {
        boolean isPlaying = isStreaming && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL; whatever the first
     * available source holds is returned, even null.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode adviseShuffleMode = null;
        if (adviseShuffleMode == null) {
            if (playlist != null)
                adviseShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                adviseShuffleMode = audioService.getShuffleMode();
            else
                adviseShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return adviseShuffleMode;
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from resource arrays. The template playlist
     * goes through the manager's static setter before the intent is sent, since the intent carries
     * only resource ids, the file name and a flag to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio192166_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192166/radio_playlist_687175_236164_192166";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolvePlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192166_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192166_track_files);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192166_track_titles);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192166_track_descriptions);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192166_track_types);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192166_playlist.json");
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards swaps its playlist, then scrolls to
     * the saved listIndex, 0 when none is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio192166));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Recall scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (needsInitialTrack && playlist != null && audioService != null) {
                boolean sameAsAudioServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on another playlist.
                // Example: paused on this same playlist leaves the paused track alone; in every
                // case the flag is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioServicePlaylist)) {
                    playTrack(0);
                }
                needsInitialTrack = false;
            }
        }
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * service's path for it.
     */
    private boolean isCachedFile(String url) {
        if (cacheService != null) {
            if (url != null && url.length() > 0) {
                File file = new File(cacheService.getPath(url));
                return file.exists();
            }
        }
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist reaches the manager through its static setter before the save intent goes out;
     * the manager reports with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.SAVE",
                null, this, Radio192166_PlaylistManager.class);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192166_playlist.json");
        Radio192166_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The manager loads the saved file subject to the given age limit and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent i = new Intent("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.action.LOAD",
                null, this, Radio192166_PlaylistManager.class);
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192166_playlist.json");
        i.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Sets the mode on both the local and the service playlist, which may be separate objects, and
     * stores its name under PLAYLIST_MODE in a named preferences file; a toast appears only for a
     * non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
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
     * Same pattern for repeat: the service is told through setRepeatMode and the name is stored
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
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
     * Back from the settings page: if writing is now allowed and a request is parked, it moves on
     * to the storage step; otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST) {
            // We just came back from the Settings page where the user turned
            // on or off the "Modify system settings" permission.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setAudioOrRequestPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the menu group ids, so each case maps to its RingtoneManager type. A grant
     * applies the sound to the parked row and a denial does nothing further; the parked request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Forget about the last operation
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request and asks the user. OK opens the app's "Modify system settings" page with
     * SETTINGS_REQUEST, while Cancel, any other button or backing out drops the parked request.
     */
    private void requestWriteSettingsPermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the "Modify system settings" page for this application
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                        startActivityForResult(intent, SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

        showPermissionDialog(message, listener, onCancelListener);
    }

    /**
     * Three outcomes: storage already granted applies the sound at once and clears the parked
     * request; a previous denial shows an explanation before asking again; otherwise the system
     * prompt appears directly. The request code is the menu group id, which
     * onRequestPermissionsResult switches on.
     */
    private void setAudioOrRequestPermission(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission to write the track to storage, so ask again?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The permission has already been requested and denied
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes, allow this application to save the track
                                ActivityCompat.requestPermissions(
                                        Radio192166.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        };

                showPermissionDialog(message, listener, onCancelListener);
            } else {
                // First time the permission is being requested
                ActivityCompat.requestPermissions(Radio192166.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case MENU_GROUP_SET_RINGTONE:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Forget about the last operation
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, forcing repeat OFF and keeping the shuffle mode in force, while
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service was following this screen is decided before the playlist field
            // is replaced, since the check compares against the old playlist; a service with no
            // playlist counts as following.
            if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Refresh the display
                boolean sameAsAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode comes from the old playlist or
                // the service.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist loadedPlaylist = Radio192166_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist goes through applyPlaylist to carry over the service's
                    // position, is shown, and is saved again so its repeat and shuffle settings
                    // are stored with it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    // Save the playlist with all its options
                    savePlaylist();

                    if (sameAsAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A track left paused on this playlist makes the time blink again, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsAudioServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();

                Playlist expandedPlaylist = Radio192166_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    if (sameAsAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion has finished, with or without a playlist, so the progress view goes
                // away; the manager was asked to save after expanding, so no save is started here.
                hideRefreshAction();
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192166.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is parsed with valueOf, which throws for
                // a name that is not a PlaylistStatus constant; only ERROR_EXPANDING gets a
                // response.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a new playlist to the service while keeping the service on the track it already has.
     * If the service's playlist is another object that does not match the new one, the service is
     * left alone. Example: service on item X at index 5 of the old list, X at index 7 in the new
     * list; indexOf returns 7, or indexOfUri matches by URI, and 7 becomes current.
     */
    private void applyPlaylist(Playlist theirPlaylist) {
        if (audioService != null && theirPlaylist != null) {
            Playlist ourPlaylist = audioService.getPlaylist();
            if (ourPlaylist != null) {
                Playlist.prepare();
                if (!ourPlaylist.isSameObject(playlist)) {
                    if (!ourPlaylist.matches(theirPlaylist)) {
                        return;
                    }
                    // Find the item the service is playing in the new playlist
                    int newIndex = ourPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.sameTrack(ourPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            newIndex = theirPlaylist.indexOf(oldCurrentItem);
                            if (newIndex == -1)
                                newIndex = theirPlaylist.indexOfUri(oldCurrentItem.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own cursor untouched.
                    if (theirPlaylist.isValidIndex(newIndex)) {
                        theirPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The service's playback state is copied so the row indicators match what it is
                // doing.
                theirPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(theirPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Called by the base class to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These fields hold the state of the two track-info dialogs and are the content
     * onPrepareDialog reads; a finished lookup fills them, or the bundle restores them.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    AudioItem pendingTrackItem;
    /**
     * The lookup in progress, or null; cancelled when the progress dialog is cancelled and on
     * destroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Response text of the last failed stream lookup, written in the error callback; volatile so a
     * write from another thread is seen on the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    final static int DialogId_TrackInfo = 2;
    final static int DialogId_AskForTrackInfo = 3;

    /**
     * Builds the share line for an item. Example: title "Song", artist "Ann", no album, year
     * "1999" gives "Song (Ann, 1999)"; with no artist but album "Live" it gives "Song (Live,
     * 1999)". A shown URI follows after a space; without a title the URI alone, or an empty
     * string, is used before wrapping in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description;
        boolean have_artist, have_album, have_year;
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                have_artist = artist != null && artist.length() > 0;
                have_album = album != null && album.length() > 0;
                have_year = year != null && year.length() > 0;
                if (have_artist || have_album || have_year) {
                    String text = description + " (";
                    if (have_artist) {
                        text += artist;
                        if (have_album) text += ", " + album;
                        if (have_year) text += ", " + year;
                    } else if (have_album) {
                        text += album;
                        if (have_year) text += ", " + year;
                    } else if (have_year) {
                        text += year;
                    }
                    description = text + ")";
                }
                if (item.showsUri()) {
                    if (description.length() > 0) description += " ";
                    description += item.uri;
                }
            } else {
                // No title, so use the URI
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    description = item.uri;
                else
                    description = "";
            }
        } else {
            description = "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Registered in onStart for the ringtone service's completion and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony for ringtones, each failure showing its own toast. Otherwise the ringtone service
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(final int id, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (item != null) {
                    boolean liveStream = item.kind.isStream();
                    if (liveStream) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!canUseCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the refresh item exists its action view is expanded at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not show progress for work
     * that has ended.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Accepts the three RingtoneManager types used by the context menu and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // CacheSyncTask

    private CacheSyncTask cacheTask;

    /**
     * Reconciles cache records with files on disk and with the audio service off the main thread,
     * returning true when any record changed so onPostExecute redraws the list. It reaches the
     * activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio192166 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean alreadyHasAdapter;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For each track, see whether and how it is saved.
                    // If it is no longer saved, adjust its state accordingly.
                    // If it is queued, send a download request for it.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // On another playlist the active item is an empty placeholder and
                    // isSamePlaylist is false, so no row is treated as the one playing.
                    AudioItem activeItem = isSamePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    alreadyHasAdapter = false;
                    // The loop checks isCancelled on each row, so a cancellation from onStop ends
                    // it part way through.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String trackUri = item.uri;
                        boolean isSameItem = item.isSameAs(activeItem);
                        // Per row: a record marked downloaded loses the mark when caching is off
                        // or its file is gone; a queued record is requested again when
                        // auto-download is on and the item is downloadable and not a stream; a
                        // playing or streaming record for anything but the service's current item
                        // becomes STOPPED.
                        if (activity.cacheService.hasItem(trackUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                            if (cacheItem.downloaded) {
                                if (!keepCached || !activity.isCachedFile(trackUri)) {
                                    activity.cacheService.setDownloaded(trackUri, false);
                                    alreadyHasAdapter = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                boolean canQueueItem = item.isDownloadable() && !item.kind.isStream();
                                if (canQueueItem) {
                                    activity.cacheService.requestDownload(item.uri, false, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                if (!isSamePlaylist || !isSameItem) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    alreadyHasAdapter = true;
                                }
                            }
                        }
                        // The service's current item gets a live state: STREAMING or PLAYING while
                        // playing, depending on isStreaming, PAUSED when paused; other states
                        // leave it unchanged.
                        if (isSamePlaylist && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                // See whether we are still streaming the file
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                alreadyHasAdapter = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                alreadyHasAdapter = true;
                            }
                        }
                    }
                } else {
                    // For each track, see whether and how it is saved.
                    // If it is no longer saved, adjust its state accordingly
                    int numTracks = activity.playlist.size();
                    // Without the audio service only the downloaded marks are checked against the
                    // files.
                    alreadyHasAdapter = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String trackUri = item.uri;
                        if (activity.cacheService.hasItem(trackUri)
                                && activity.cacheService.getItem(trackUri).downloaded) {
                            if (!keepCached || !activity.isCachedFile(trackUri)) {
                                activity.cacheService.setDownloaded(trackUri, false);
                                alreadyHasAdapter = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                alreadyHasAdapter = false;
            }
            return new Boolean(alreadyHasAdapter);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw when cancelled, when nothing changed, or when the recycler is gone.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Actions the cache service is started with when it is not bound.
     */
    private final static String CACHE_DOWNLOAD_ACTION =
            "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD";
    private final static String CACHE_DELETE_ACTION =
            "com.ralronex.narodnamuzika.AudioCache.action.DELETE";

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring every broadcast while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);
                switch (currentState) {
                    // Stopped resets the seek bar and time, shows play, stops the blink with the
                    // time left visible, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused blinks the time view to signal the pause.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    // Preparing shows the upcoming title and the pause button and resets the
                    // position, so the previous track's time does not linger.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything through updatePlaybackUi, which also starts the
                    // one-second progress updater.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // The list redraws on every state change so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is formatted by formatTime, which takes milliseconds; the
                // seek bar moves only when it has been looked up.
                if (seekBar != null) {
                    int progressInSecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressInSecs);
                    setCurrentTimeText(formatTime(progressInSecs));
                } else {
                    int progressInSecs = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(progressInSecs));
                }
            } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A real text is blanked when the
                // service is already stopped and the title shows something other than no_track.
                // Example: stopped with "Song A" shown, an arriving "Song A" clears the line.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    boolean isNowStopped = audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped;
                    boolean hasNoTrackMessageFromPlayback = statusText != null
                            && !statusText.equals(getString(R.string.no_track));
                    if (isNowStopped && hasNoTrackMessageFromPlayback) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * On connect, the service and this screen settle on one playlist object: when the service
     * holds a non-empty playlist matching this one, its instance is adopted so cursor and state
     * are shared; otherwise this playlist is given to the service. Autoplay is switched off in
     * both cases.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object itself, so later calls go
            // straight to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            updatePlaybackUi();

            // Restarts the blink for a track left paused on this playlist, since onStop stopped
            // it.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // There are tracks in both this playlist and that of the
                    // service, so we need to compare them to see if they are
                    // the same playlist.
                    boolean samePlaylist = playlist.matches(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        final boolean doPlay = false;
                        audioService.setAutoPlay(doPlay);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist from the service is empty or null, so we
                    // need to set our current playlist object into the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final boolean doPlay = false;
                    audioService.setAutoPlay(doPlay);
                }

                if (needsInitialTrack) {
                    playTrack(0);
                    needsInitialTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect, opens this screen's cache record file; a disconnect clears the bound flag and
     * the watcher.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.openFile("Radio192166_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Rechecks the service position once a second while it is playing and stops rescheduling
     * itself once it is not. With a seek bar it moves the bar as well; otherwise it updates only
     * the time text. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progressInSecs = audioService.getPosition();
                    if (progressInSecs != -1) {
                        seekBar.setProgress(progressInSecs);
                        String progress = formatTime(progressInSecs);
                        setCurrentTimeText(progress);
                    } else {
                        seekBar.setProgress(progressInSecs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progressInMillis = audioService.getPosition();
                    if (progressInMillis != -1) {
                        String progress = formatTime(progressInMillis);
                        setCurrentTimeText(progress);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view's visibility. blinkVisible starts false, so the first tick
     * hides the time and the next shows it; the tick rate is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background color for the control bar, taken from the toolbar swatch.
     */
    private int controlsColor;
    /**
     * Set from themeColor and then from the theme accent in applyToolbarTheme.
     */
    private int themeAccentColor = -536870913;

    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on that thread; the info task
     * callbacks post through it to touch dialogs and toasts.
     */
    private final Handler handler = new Handler();
}
