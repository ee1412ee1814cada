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
 * Acts as click listener for the player buttons and as the adapter's track-click and context-menu
 * listener, so PlaylistAdapter reports taps and long presses straight back to this activity.
 */
public class Radio192102 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one ParentChecker is shared by every instance of this screen; only
     * isParentReachable consults it.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color delivered to onToolbarSwatchReady and painted onto the music controls bar;
     * it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle, kept even when the title view is missing. It
     * survives recreation under the StatusText key, and the stop handling compares it with the
     * no_track placeholder to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Live player service, taken from the binder in playerConnection and cleared in onDestroy; it
     * is null until the bind completes, which is why nearly every use is guarded.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers only when this is null, and onStop
     * unregisters it and clears it, so a second onStart can't register the receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, or null. With it null, the download and delete menu actions fall back
     * to starting AudioCacheService with an intent, while cancel and reset then do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Follows the same rule as audioServiceReceiver: registered in onStart only when null,
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Follows the same register-when-null, clear-on-stop pairing, for the playlist manager
     * broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference, so its loop ends at
     * the next isCancelled check and onPostExecute skips the redraw.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the info dialog's layout, set each time DIALOG_TRACK_INFO is created;
     * onPrepareDialog fills its rows and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState captures it while the
     * dialog is up and onPrepareDialog reapplies it; every fresh lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings feed the rows of DIALOG_TRACK_INFO. A null or empty title is replaced by a
     * placeholder, while any other null or empty value hides its whole row. All six are saved in
     * and restored from the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value is what lets the progress dialog start a
     * lookup, and it is saved as a parcelable so that a recreated activity still counts info as
     * showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Lookup now running, if any. Cancelling the progress dialog and onDestroy both cancel it, and
     * the success listeners and the error fallback clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value recorded when a stream lookup fails with an HTTP or no-status error. isNewHtml returns
     * false for a URL equal to it, so that stream's lookup is skipped until another failure
     * replaces it; the value is also saved across recreation. volatile makes a write from another
     * thread visible to readers.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track resources need expanding. It decides between
     * going through Radio192102_PlaylistManager and building the playlist directly, and it gates
     * the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next updateTrackList with a bound service, or the next service connection,
     * starts track 0; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set while the activity hands over a non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds the track rows. onCreate sets it from R.id.recycler, and several handlers call
     * getAdapter on it without a null check, so the layout must contain that id.
     */
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaylistState and updateTrackList to save and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the refresh entry was
     * removed; progress requests made while it is null are parked in refreshProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshProgress call made before the menu existed, so onCreateOptionsMenu
     * can replay it; the flag is also saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate derives it from whether the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show its rows. The result paths set it just before
     * showDialog, and the dialog's OK button and cancel clear it; onCreate also reads it to choose
     * the playlist's maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced whenever the manager broadcasts a loaded or
     * expanded playlist, and after onServiceConnected it may be the very object held by the
     * service.
     */
    private Playlist playlist;
    private CacheListener timeTextView;
    /**
     * Cached seek bar, which may be null. Only the Stopped branch looks it up, and onStop clears
     * it.
     */
    private SeekBar seekBar;
    /**
     * Cached time label from setCurrentTimeText. progressUpdater is posted on it, and the blink
     * timer toggles its visibility.
     */
    private TextView timeCurrentView;
    /**
     * Cached title view. playTrack and onStop null it, and updatePlaybackUi treats null as the cue
     * to refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * onCreate looks the play, pause and stop buttons up once; updatePlayPauseButtons looks play
     * and pause up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset, and onCreate then fills it from StationInfo.getIndex; the share fallbacks
     * pass it to StationInfo.getName.
     */
    int accentColor = -1;
    /**
     * Ringtone request kept across the settings screen and the permission prompt: a REQCODE_SCAN
     * code here and the track index below, both -1 when nothing is pending. They are always set
     * and cleared together.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Each of the three scan codes is used both as a runtime-permission request code and as the
     * switch key that picks the ringtone type, so they must stay distinct.
     */
    private static final int REQCODE_SCAN_FOR_RINGTONE = 1;
    private static final int REQCODE_SCAN_FOR_NOTIFICATION = 2;
    private static final int REQCODE_SCAN_FOR_ALARM = 3;
    /**
     * Request code for coming back from the system write-settings screen; onActivityResult handles
     * it.
     */
    private static final int REQCODE_ANDROID_SETTINGS_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs: the info dialog with the results, and the indeterminate progress
     * dialog shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * onStart refreshes it from PodcastPreferences.getDefaultPlayMode every time the screen
     * starts.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, which swaps its text on each message instead of creating
     * another.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColors resolves the toolbar text color; the play, pause and stop
     * icons and the title and time text are tinted with the primary one.
     */
    private int primaryTextColor = 0xdfffffff;
    private int secondaryTextColor = 0xdfffffff;
    /**
     * playerBinding goes true when bindService is called and playerBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Each switch gates both the matching context-menu entry and its handling in
     * onContextItemSelected, so an entry built earlier is ignored once its switch is off.
     */
    private boolean showRingtoneMenu = false;
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity on the main thread, so runnables posted here run on the main
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Context-menu group ids. onContextItemSelected chooses the action by the group and reads the
     * track index from the item id.
     */
    private static final int SET_AS_RINGTONE_GROUP = 1;
    private static final int SET_AS_NOTIFICATION_GROUP = 2;
    private static final int SET_AS_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int PODCAST_TRACK_INFO_GROUP = 6;
    private static final int AUDIO_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_GROUP = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int AUDIO_STREAM_PLAY_NOW_GROUP = 14;
    private static final int AUDIO_PLAYLIST_PLAY_NOW_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_RESET_GROUP = 18;
    private static final int AUDIO_DELETE_GROUP = 19;

    /**
     * Defines a list of hierarchical activity class names.
     *
     * @return a String array of hierarchical activity class names
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * The overridable method to define a background
     *
     * @return true if to customize the window color, false if not
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * Returns the analytics event name
     *
     * @return analytics event name
     */
    private static String getEventName()
    {
        // Lower-casing Radio gives radio, so the returned name is radio_event.
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The overridable method to return analytics activity title
     *
     * @return analytics activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192102_activity_title);
    }


    /**
     * The overridable method to return the type of activity for analytics purposes
     *
     * @return analytics activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    /**
     * This method determines if this is a detail activity.
     *
     * @return true if it is a detail activity, false otherwise
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * This method determines if the parent activity is reachable.
     *
     * @return true if may attempt to switch to parent activity, false if not
     */
    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }


    /**
     * This method determines if the activity has a toolbar.
     *
     * @return true if it has a toolbar, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates audio_main. onCreate then expects R.id.music_controls and R.id.recycler in it, and
     * uses the latter without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once per id and then reused. removeDialog discards the instance,
     * so the next showDialog calls this again and gets a fresh view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rez = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated without a parent and kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its child views later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                rez = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK stops onPrepareDialog from refilling the
                                // rows and stops saved state from marking the dialog as showing.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissal with back or an outside tap clears the same flag as
                                // the OK button.
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DIALOG_GET_TRACK_INFO:
            {
                // Only the spinner is built here; the lookup itself starts in onPrepareDialog,
                // which runs before each show.
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                rez = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, forgets the pending item and removes the
                        // dialog, so the next request builds a fresh one. With no task running,
                        // the dialog is only dismissed by the cancel itself.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
            {
                // Ids other than these two belong to the superclass.
                rez = super.onCreateDialog(id);
            }
        }

        return rez;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For the info dialog this only copies the trackInfo fields into its rows. For the
        // progress dialog it starts the lookup, so a fetch begins each time that dialog is
        // prepared.
        if (id == DIALOG_TRACK_INFO)
        {
            // Rows are filled only while showingTrackInfo is set and the view exists; otherwise
            // the dialog keeps what it showed last.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView textView;

                // TITLE: VALUE
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // ARTIST: VALUE
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional row shows or hides its heading, separator and value together. For
                // example, an empty trackInfoArtist sets all three artist views to GONE. The same
                // pattern repeats for album, year, status and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // ALBUM: VALUE
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // YEAR: VALUE
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // SHOUTCAST: VALUE
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // DESCRIPTION: VALUE
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new description has not been laid out
                        // yet; ScrollView.scrollTo clamps to the content size, so an immediate
                        // call would stay near the top. The offset is restored only when the
                        // description row is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // A local copy, so the checks and the task below all see the same item.
            AudioItem infoItem = pendingTrackInfoItem;

            if (infoItem != null)
            {
                // Streams are queried over the network unless isNewHtml reports that this URL
                // failed before; in that case the dialog opens at once with an empty result.
                if (infoItem.kind.isStream())
                {
                    StreamResultListener streamResultListener;

                    if (isNewHtml(infoItem.uri))
                    {
                        pendingTrackInfoItem = infoItem;
                        streamResultListener = new StreamResultListener(this, infoItem);

                        // Kept in trackInfoTask so that cancelling the progress dialog or
                        // destroying the activity can cancel the request.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamResultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(infoItem.uri);
                    }
                    else
                    {
                        // An empty TrackResult makes showTrackInfo show only the title and the
                        // description.
                        showTrackInfo(infoItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = infoItem;
                    // Non-stream items are read either from the app's assets or from their remote
                    // URI, and both paths report to the same TrackResultListener.
                    TrackResultListener trackResultListener = new TrackResultListener(this, infoItem);

                    if (infoItem.isLocalAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackResultListener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String path1 = infoItem.uri;
                            // Example of the asset path: folder music and uri a.mp3 give
                            // music/a.mp3, while a null or empty folder, or no playlist at all,
                            // leaves just a.mp3.
                            String path2 = playlist != null ? playlist.folder : null;
                            String path;

                            if ((path2 == null) || ("".equals(path2)))
                            {
                                path = path1;
                            }
                            else
                            {
                                path = path2 + "/" + path1;
                            }

                            // openFd throws IOException when the asset is missing or can't be
                            // opened as a file descriptor, which sends control to the fallback
                            // below.
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetInfoTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // The state is cleared before the fallback so that a later show of the
                            // progress dialog starts clean.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                // Posted rather than run at once because this still runs inside
                                // the progress dialog's preparation; the runnable removes that
                                // dialog and opens the info dialog with only the title and
                                // description.
                                handler.post(new TrackInfoErrorRunnable(this, infoItem));
                            }
                        }
                    }
                    else
                    {
                        // Remote items are fetched from their URI by RemoteInfoTask.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackResultListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(infoItem.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    // With no pending item there is nothing to look up; the runnable closes the
                    // spinner and shows an error toast.
                    handler.post(new MissingTrackRunnable(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final TrackResult trackResult)
    {
        // The lookup state is cleared right away, then the dialog work is posted to the handler,
        // so it runs on the main thread whichever thread delivered the result.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Compared by reference with TrackResult.empty(), so only that exact object,
                    // or null, takes the title-only branch below.
                    if ((trackResult != null) && (trackResult != TrackResult.empty()))
                    {
                        String divider = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song; for item Station and song Tune the result is
                        // Station, two line separators, then Tune.
                        if (trackResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + divider + divider + trackResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The status block starts with online or offline, depending on whether
                        // status is non-zero, and then lists current and unique listeners, peak,
                        // maximum and bitrate, each on its own line.
                        trackInfoShoutcast =
                                (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + divider + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
                                + divider + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                                + divider + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                                + divider + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those rows are blanked and
                    // therefore hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // rows instead of skipping them.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the title, then an optional bracketed list of artist, album and year, then the
        // URI when the item asks for it. An item with no title shows just its URI, and a null item
        // gives an empty value. The result is always wrapped in the listening_to string.
        String   nowPlayingText = "";

        if (item != null)
        {
            nowPlayingText = item.title;

            if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
            {
                String  artist = item.artist;
                String  album = item.album;
                String  year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if ((artist != null) && (artist.length() > 0))
                {
                    hasArtist = true;
                }

                if ((album != null) && (album.length() > 0))
                {
                    hasAlbum = true;
                }

                if ((year != null) && (year.length() > 0))
                {
                    hasYear = true;
                }

                // Worked example: title Song, no artist, album Best and year 1999 give Song (Best,
                // 1999); commas join only the parts that are present.
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        // TITLE (ARTIST, ALBUM, YEAR)
                        nowPlayingText += artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // TITLE (ALBUM)
                        nowPlayingText += album;

                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // TITLE (YEAR)
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Only items with a title reach this; an item without a title already shows its
                // URI through the else branch.
                if (item.showsUri())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String  path = item.uri;

                if ((path != null) && (path.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
                else
                {
                    nowPlayingText = "";
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }


    boolean isNewHtml(String url)
    {
		// Returns false for a null URL and for the value recorded by the last failed stream
		// lookup, so callers skip the network in both cases.
		return (url != null) && (!url.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String path)
    {
        // False when the cache service is unbound or the path is empty; otherwise the cache
        // service maps the path to its file, and that file must exist on disk.
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by which; dismissal
        // without a button goes to the cancel listener, so every way out either acts on or clears
        // the pending request.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private boolean canWriteSettings()
    {
        boolean rez = false;

        // From Android 6.0 the write-settings access is granted only through the system settings
        // screen, so Settings.System.canWrite is asked. Older versions grant it at install, and
        // this returns true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            rez = Settings.System.canWrite(Radio192102.this);
        }
        else
        {
            rez = true;
        }

        return rez;
    }

    /**
     * This method determines whether the device is equipped with a telephone
     *
     * @return true if it is, false otherwise
     */
    private boolean isPhoneAvailable()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)Radio192102.this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE reports a device that
        // can't take calls.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void requestWriteSettingsPermission(int pendingType, int pendingItem)
    {
        // The request is stored before the dialog because the answer arrives later, through
        // onActivityResult, after the user comes back from the settings screen.
        pendingPermissionType = pendingType;
        pendingPermissionItem = pendingItem;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent;

                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                // The result comes back in onActivityResult under this code, where
                                // canWriteSettings is checked again.
                                startActivityForResult(intent, REQCODE_ANDROID_SETTINGS_MANAGE_WRITE_SETTINGS);
                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // Declining forgets the request, so onActivityResult has nothing
                                // to resume.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    private void requestStoragePermission(int permissionType, int trackIndex)
    {
        // Stores the request, then either applies it at once when storage permission is already
        // held, or asks for it. The type doubles as the permission request code so
        // onRequestPermissionsResult knows which sound to set; the track index is read back from
        // the stored field.
        pendingPermissionType = permissionType;
        pendingPermissionItem = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises showing a rationale, the app's own explanation appears
            // first, and the system prompt follows only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Uses the stored type as the request code, which is the
                                        // permissionType passed in above.
                                        ActivityCompat.requestPermissions(Radio192102.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                    }
                                    break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else
        {
            // With the permission already held, the sound is set at once and the pending request
            // cleared, without any prompt.
            switch (permissionType)
            {
                case REQCODE_SCAN_FOR_RINGTONE:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case REQCODE_SCAN_FOR_NOTIFICATION:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case REQCODE_SCAN_FOR_ALARM:
                {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code gives the sound type and pendingPermissionItem gives the track. An
        // empty grantResults array, as when the prompt is interrupted, counts as denied.
        switch (requestCode)
        {
            case REQCODE_SCAN_FOR_RINGTONE:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQCODE_SCAN_FOR_NOTIFICATION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQCODE_SCAN_FOR_ALARM:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared whatever the outcome, so a denied or interrupted request never resumes later.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode,
            final Intent data)
    {
        switch (requestCode)
        {
            // If we got back from Android Settings, it's up to us
            // to determine whether the permission was granted!
            case REQCODE_ANDROID_SETTINGS_MANAGE_WRITE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Continues with the storage-permission step only when a full request is
                    // stored; gaining write access by itself sets no sound.
                    if ((pendingPermissionType != -1) && (pendingPermissionItem != -1))
                    {
                        requestStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                }
                else
                {
                    // Still no write access, so the ringtone request is dropped.
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
            }
            break;

            default:
                break;
        }

        // Called for every request code, so the superclass still sees the results of requests it
        // started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.share:
            {
                // The share text is chosen in this order: the service's now-playing text when it
                // has a track, then the playlist's current item, then the station name.
                String nowPlaying = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String itemTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; the text stays empty, and only the
                    // URI is added when the item shows one.
                    if ((itemTitle != null) && (itemTitle.length() > 0) && (!itemTitle.equals(getString(R.string.no_track))))
                    {
                        nowPlaying = getString(R.string.listening_to, itemTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.showsUri()))
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing found, for instance no service track and no current index, the
                // shared text says that the station itself is playing.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                return true;
            }

            case R.id.stop:
            {
                // The stop request goes through startService with the service's own stop action.
                // With no bound service the item does nothing but still counts as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                return true;
            }

            case R.id.refresh:
            {
                // Saves the list position and current track first, then asks the manager to
                // rebuild the playlist; the spinner runs until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off:
            {
                // Without a playlist, the repeat items fall through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
            }
            break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
            }
            break;

            case R.id.goto_current_track:
            {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      boolean showingInfo = false;

      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Radio192102_activity_title);

      // The player controls come from radio_controls through a ViewStub. The button lookups below
      // run after it is inflated, so they can find views from that layout.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

      if (viewStub != null)
      {
          viewStub.setLayoutResource(R.layout.radio_controls);
          // NO_ID keeps the id that the inflated layout gives its own root instead of replacing
          // it.
          viewStub.setInflatedId(View.NO_ID);
          if (viewStub.inflate() == null)
          {
              viewStub.setVisibility(View.GONE);
          }
      }

      if (playButton == null)
      {
          playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
          playButton.setOnClickListener(this);
      }

      if (pauseButton == null)
      {
          pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
          pauseButton.setOnClickListener(this);
      }

      if (stopButton == null)
      {
          stopButton = (ImageButton) findViewById(R.id.stop);
      }
      if (stopButton != null)
      {
          stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Changes to the rows don't alter the list's own size, so the RecyclerView can skip a full
      // layout pass when items change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (accentColor == -1)
      {
          accentColor = StationInfo.getIndex(this);
      }

      // The keys must match onSaveInstanceState exactly, including the LastBad7Html spelling;
      // renaming one side loses that value.
      if (savedInstanceState != null)
      {
          showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
          showingInfo = showingTrackInfo;
          lastBadHtml = savedInstanceState.getString("LastBad7Html");
          pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

          // A lookup still in progress counts as showing info when the maximum age is chosen
          // below.
          if (pendingTrackInfoItem != null)
          {
              showingInfo = true;
          }

          trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
          trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
          trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
          trackInfoYear = savedInstanceState.getString("TrackInfoYear");
          trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
          trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
          trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

          statusText = savedInstanceState.getString("StatusText");
          if (statusText != null)
          {
              // Repaints the title bar with the restored status text.
              setTrackTitle(statusText);
          }

          refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
          needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
          playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      pendingRefresh = false;
      // While the manager is already loading or expanding, no new request is sent; its broadcast
      // will deliver the playlist to PlaylistManagerReceiver.
      if (!Radio192102_PlaylistManager.isLoadingOrExpanding(this))
      {
          playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192102_track_types, R.array.Radio192102_track_files);

          if (playlistIsExpandable)
          {
              needRefreshAction = true;
              // A saved playlist of any age is used while track info is shown or pending.
              final boolean showingOrShowedInfo = showingTrackInfo || showingInfo;
              // With no info dialog involved, the saved playlist is accepted if it is younger than
              // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
              final long maxAge = showingOrShowedInfo ? 0L : DateUtils.DAY_IN_MILLIS;
              loadPlaylist(maxAge);
          }
          else
          {
              // A playlist that doesn't need expanding is built at once from the resource arrays
              // and shown, without the manager.
              Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
              expander.path = "Radio192102/radio_playlist_687175_236164_192102";
              Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio192102_track_files,
                      R.array.Radio192102_track_titles, R.array.Radio192102_track_descriptions,
                      R.array.Radio192102_track_types);
              tracks.source = Playlist.PlaylistSource.AUTOMATIC;
              tracks.shuffleMode = getShuffleMode();
              tracks.repeatMode = Playlist.RepeatMode.OFF;
              tracks.className = getClass().getName();
              playlist = tracks.build();
              updateTrackList();
          }
      }
      else
      {
          // On a fresh start the expandable flag is computed here; after recreation the restored
          // values are kept.
          if (savedInstanceState == null)
          {
              playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio192102_track_types, R.array.Radio192102_track_files);
              needRefreshAction = playlistIsExpandable;
          }

          if (Radio192102_PlaylistManager.isExpanding(this))
          {
              // Shows the spinner now, or parks the request until the menu exists.
              showRefreshProgress();
          }
      }

      // Lets the hardware volume keys adjust the music volume on this screen.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)Radio192102.this.findViewById(R.id.contentAdLayout);
      AdManager.loadAds(this, adLayout);

      WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();

      if (display != null)
      {
          // Rotation is read only when a default display is available.
          lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarColors to take the text color from the toolbar theme.
      applyToolbarColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned as an always-visible action with its icon, or removed when sharing is
        // off.
        if (showShareAction)
        {
            MenuItem mi = menu.findItem(R.id.share);

            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate reads a missing key as null.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and current track are saved on every pause, so they are stored
        // whenever the user leaves the screen.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is handing over state; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels a running lookup and drops the pending item and the service reference, so
        // neither is kept past destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from the stopped state re-syncs expandable playlists: an EXPANDED status
        // starts a new expansion, SAVED reloads the file if it is under a day old, and any other
        // status leaves things as they are.
        if (playlistIsExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio192102_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
              loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start, so a changed preference applies the next time the screen is
        // shown.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // playerBinding prevents a second bind while the first is still pending; both flags are
        // reset in onStop after unbinding.
        if ((!playerBound) && (!playerBinding))
        {
            playerBinding = true;
            Intent intent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);

            // Player type 3 is the same value this screen writes to audioService.playerType
            // everywhere else.
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);

            // bind to audio playback service
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The three receivers stay registered only between onStart and onStop, so broadcasts sent
        // while the screen is stopped are missed; updatePlaybackUi at the end catches up.
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and errors.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts for this screen's playlist: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with the service straight away, since nothing was
        // received while stopped; it does nothing until a service is bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, since an
        // expansion also saves to the same file.
        if (playlistIsExpandable && (!Radio192102_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // Cancelling here ends the task's loop at its next isCancelled check, and onPostExecute
        // then skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when the connection had arrived; the flags are then reset so that onStart
        // binds again.
        if (playerBound)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }

        // Both views may hold a queued progressUpdater, so it is removed from each.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so the next use finds them again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and forgets any parked request; onRestart starts a new load or
        // expansion if one is needed.
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onTrackSelected(final int trackIndex)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // Entries are added only for a valid index. Each one carries its action as the group id
        // and the track index as the item id; for example, long-pressing row 7 adds the share
        // entry with group SHARE_GROUP and id 7.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(PODCAST_TRACK_INFO_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, whereas the notification and alarm entries
            // don't.
            if ((showRingtoneMenu) && isPhoneAvailable())
            {
                menu.add(SET_AS_RINGTONE_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu)
            {
                menu.add(SET_AS_NOTIFICATION_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu)
            {
                menu.add(SET_AS_ALARM_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu)
            {
                menu.add(SHARE_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuId = item.getItemId();

        // Items without an id are not track entries and go to the superclass.
        if (menuId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case SET_AS_RINGTONE_GROUP:
            {
                // The switch is checked again because the menu may have been built earlier.
                // Without write access the settings step runs first, and onActivityResult then
                // continues into the storage step.
                if (showRingtoneMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQCODE_SCAN_FOR_RINGTONE, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQCODE_SCAN_FOR_RINGTONE, menuId);
                    }
                }
            }
            break;

            case SET_AS_NOTIFICATION_GROUP:
            {
                if (showNotificationMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQCODE_SCAN_FOR_NOTIFICATION, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQCODE_SCAN_FOR_NOTIFICATION, menuId);
                    }
                }
            }
            break;

            case SET_AS_ALARM_GROUP:
            {
                if (showAlarmMenu)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQCODE_SCAN_FOR_ALARM, menuId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQCODE_SCAN_FOR_ALARM, menuId);
                    }
                }
            }
            break;

            case SHARE_GROUP:
            {
                if (showShareMenu)
                {
                    Intent shareIntent = null;

                    // Shares the long-pressed item's text, not the one playing; a missing item or
                    // playlist shows an error toast instead.
                    if (playlist != null)
                    {
                        AudioItem shareItem =
                                playlist.getItem(menuId);

                        if (shareItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(shareItem);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, StationInfo.getName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
            }
            break;

            case PODCAST_TRACK_INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(menuId);
                    if (infoItem != null)
                    {
                        infoItem.kind.isStream();

                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup and posts an error toast when it is null.
                        pendingTrackInfoItem = infoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            break;

            case AUDIO_DOWNLOAD_AND_PLAY_GROUP:
            {
                if (playlist != null)
                {
                    final AudioItem itemToCache = playlist.getItem(menuId);

                    // Only downloadable non-stream items can be cached. With the cache service
                    // bound the request goes straight to it; otherwise an intent starts
                    // AudioCacheService with the URI and AUTOPLAY set to true.
                    if ((itemToCache != null) && itemToCache.isDownloadable() && !itemToCache.kind.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(itemToCache.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            break;

            case AUDIO_DOWNLOAD_GROUP:
            {
                if (playlist != null)
                {
                    final AudioItem itemToCache = playlist.getItem(menuId);

                    // Same as download-and-play, but with AUTOPLAY false, so the file is only
                    // stored.
                    if ((itemToCache != null) && itemToCache.isDownloadable() && !itemToCache.kind.isStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(itemToCache.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", itemToCache.uri);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case AUDIO_CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling needs the bound cache service; without one the entry does nothing.
                if ((playlist != null) && (audioCacheService != null))
                {
                    final AudioItem cancelledItem =
                            playlist.getItem(menuId);

                    if (cancelledItem != null)
                    {
                        audioCacheService.cancelDownload(cancelledItem.uri);
                    }
                }
            }
            break;

            case AUDIO_STREAM_PLAY_NOW_GROUP:
            {
                // Both play entries start the long-pressed track in the same way.
                playTrack(menuId);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case AUDIO_PLAYLIST_PLAY_NOW_GROUP:
            {
                playTrack(menuId);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case AUDIO_PAUSE_GROUP:
            {
                // Pause and stop act only when the service plays this playlist and the
                // long-pressed track is its current one.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case AUDIO_STOP_GROUP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case AUDIO_RESET_GROUP:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean success = false;

                    // For the current track, playback is reset and its saved progress zeroed; for
                    // any other track only the progress is zeroed, which needs the cache service.
                    // The list is redrawn only when something was reset.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(menuId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        }
                        success = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(menuId), 0);
                        success = true;
                    }

                    if (success)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case AUDIO_DELETE_GROUP:
            {
                if (playlist != null)
                {
                    final AudioItem deletedItem =
                            playlist.getItem(menuId);

                    if (deletedItem != null)
                    {
                        // Deletes the cached file directly when the cache service is bound,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(deletedItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", deletedItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group consumes the selection, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service and asks it to play the
                // current index, or index 0 when there is no playlist. Nothing happens until the
                // service is bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               this, audioService.getClass());
                    intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // When the service is playing this playlist, the service moves the track.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // plays.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between the two shuffle modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap then picks ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }


    private void savePlaylistState()
    {
        // Saves the first fully visible row, the playback state and the current track to this
        // activity's private preferences; nothing is saved before layoutManager exists.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1), as when no row is fully visible, is stored as 0 so that the
            // restore scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());

                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    // commit writes synchronously, so the values are stored before this returns.
                    editor.commit();
                }
            }
        }
    }


    private void setCurrentTimeText(String newText)
    {
        // Looks the view up once and caches it; a missing view makes the call do nothing.
        TextView view = timeCurrentView;

        if (view == null)
        {
            view = (TextView)findViewById(R.id.time_current);
            timeCurrentView = view;
        }
        if (view != null)
        {
            view.setText(newText);
        }
    }


    private void showRefreshProgress()
    {
        // Expanding the refresh item's action view shows the progress; with no item yet, the
        // request is parked for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }


    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The parked flag is cleared even when no item exists, so a hidden spinner is never
        // replayed later.
        refreshProgressPending = false;
    }

    private void applyToolbarColors(int swatchTextColor)
    {
        // -1 means the text color comes from the toolbar theme; a 0 theme attribute keeps the
        // previous primary color.
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                primaryTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }

        }
        else
        {
            primaryTextColor = swatchTextColor;
        }

        // The secondary color starts equal to the primary one, and becomes the theme's accent when
        // a toolbar theme is set.
        secondaryTextColor = primaryTextColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryTextColor = ThemeUtils.getAccentColor(themedContext, primaryTextColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so only their shapes take the
        // color; the title and time text use the same primary color.
        final ImageView lpPlayButton = (ImageView)findViewById(R.id.play);

        if (lpPlayButton != null)
        {
            lpPlayButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView lpPauseButton = (ImageView)findViewById(R.id.pause);

        if (lpPauseButton != null)
        {
            lpPauseButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView lpTitleView = (TextView)findViewById(R.id.track_title);

        if (lpTitleView != null)
        {
            lpTitleView.setTextColor(primaryTextColor);
        }

        final TextView lpTimeView = (TextView)findViewById(R.id.time_current);

        if (lpTimeView != null)
        {
            lpTimeView.setTextColor(primaryTextColor);
        }

        final ImageView lpStopButton = (ImageView)findViewById(R.id.stop);

        if (lpStopButton != null)
        {
            lpStopButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // -1 means there is no swatch, so the controls background is left as it is; the text
        // colors are reapplied either way.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }


    private void updatePlaybackUi()
    {
        // Acts only when a bound service is playing this playlist; otherwise the controls keep
        // their current state.
        if ((audioService != null) && isPlayingThisPlaylist())
        {
          if (audioService.hasTrack())
          {
              TextView trackTitle = trackTitleView;

              // The title is re-read from the service only when the cached view was dropped, as
              // playTrack and onStop do.
              if (trackTitle == null)
              {
                  setTrackTitle(audioService.getNowPlayingText());
              }

              int audioPosition = audioService.getPosition();

              // A position of -1 shows 0:00 instead of a formatted time.
              if (audioPosition != -1)
              {
                  setCurrentTimeText(TimeFormatter.format(audioPosition));
              }
              else
              {
                  setCurrentTimeText("0:00");
              }

              if (audioService.isPlaying())
              {
                  if (timeCurrentView != null)
                  {
                      // Removed first so that only one progressUpdater is queued, then posted one
                      // second out to start the once-a-second refresh.
                      timeCurrentView.removeCallbacks(progressUpdater);
                      timeCurrentView.postDelayed(progressUpdater, 1000);
                  }
              }
          }
          else
          {
            setCurrentTimeText("0:00");
          }

          updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause ends up visible: pause only while playing this playlist.
        final boolean isPlayingPlaylist = (isPlaying && isPlayingThisPlaylist());
        boolean playingState =  isPlayingPlaylist;

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
          if (playingState)
          {
              playButton.setVisibility(View.GONE);
          }
          else
          {
              playButton.setVisibility(View.VISIBLE);
          }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playingState)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so the text is kept until it can be
        // shown or saved.
        statusText = title;
        TextView view = trackTitleView;

        if (view == null)
        {
            view = (TextView)findViewById(R.id.track_title);
            trackTitleView = view;
        }
        if (view != null)
        {
            view.setText(title);
        }
    }


    private boolean isPlayingThisPlaylist()
    {
        // matches is used rather than identity, so an equal playlist held by the service also
        // counts.
        if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()))
        {
            return true;
        }

        return false;
    }


    private void setShuffleMode(Playlist.ShuffleMode newMode, final String msg)
    {
        // The mode goes to the activity's playlist, to the service's playlist and to the shared
        // AudioActivity preferences under PLAYLIST_MODE. Menu callers pass a null message and get
        // no toast.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }


    private void setRepeatMode(Playlist.RepeatMode newMode, final String msg)
    {
        // The service gets the mode through its setter and the local playlist through its field;
        // the mode's name is stored under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ralronex.narodnamuzika.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }


    private void showToast(String msg)
    {
        // A null or empty message is ignored; the Toast is created once with empty text and then
        // reused.
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        // Checks in order: external storage mounted, playlist present, index valid, not a live
        // stream, and a phone for ringtones; the first failure shows its own toast. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                final AudioItem ringtone = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (ringtone != null)
                {
                    if (ringtone.kind.isStream())
                    {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only ringtones need a phone.
                        if (isPhoneAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", ringtone);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }


    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
            }
            break;

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
            }
            break;

            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
            }
            break;

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return typeName;
    }


    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved JSON file, accepting it only within maxAge
        // milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // latter starts an expansion.
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.action.LOAD", null, this,
                Radio192102_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192102_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }


    private void savePlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.action.SAVE", null, this,
                Radio192102_PlaylistManager.class);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192102_playlist.json");

        // The playlist is handed to the manager's static slot before the service starts, because
        // the intent carries only the file name.
        Radio192102_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.action.EXPAND", null,
              getApplicationContext(), Radio192102_PlaylistManager.class);

        // Puts a playlist built from the expander's path, modes and class name into the manager's
        // slot, then passes the four resource array ids; SAVE_AFTER_EXPANDING writes the result to
        // the same JSON file that loadPlaylist reads.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio192102/radio_playlist_687175_236164_192102";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.className = getClass().getName();

        Radio192102_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio192102_track_files);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio192102_track_titles);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio192102_track_descriptions);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio192102_track_types);
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio192102_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }


    private void updateTrackList()
    {
        if (recyclerView != null)
        {
            // The adapter is created once, with this activity as click and context-menu listener;
            // later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio192102));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Restores the row saved by savePlaylistState, or row 0 when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on another playlist; a service paused on this playlist is left alone. The flag is
            // cleared only when both the playlist and the service exist.
            if (pendingRefresh && (playlist != null) && (audioService != null))
            {
                boolean refreshingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!refreshingPlaylist)))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }


    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            // Takes the mode from the activity's playlist, then from the service, and falls back
            // to SEQUENTIAL when neither exists.
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The local cursor moves first, so the list shows the new current track even when
            // nothing plays.
            playlist.setCurrentIndex(index);
        }

        AudioItem itemToPlay = null;
        // The item comes from the adapter; playback starts only when it returns one and the
        // service is bound.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            itemToPlay = adapter.getItem(index);
        }

        if (itemToPlay != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svcIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", index);

                startService(svcIntent);

                // Dropped so that updatePlaybackUi re-reads the new title from the service.
                trackTitleView = null;

                // bind to audio playback service
                if (!playerBound)
                {
                    // If the connection isn't up, the play intent doubles as the bind intent and
                    // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                    playerBinding = true;
                    bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }


    /** Hands a freshly loaded or expanded playlist to the audio service, keeping the current track if possible. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                // If the service already holds the activity's playlist object, only the playback
                // state is copied onto the new one. Otherwise, a service playlist that doesn't
                // match the new one is left untouched and the method returns early.
                Playlist.prepare();
                if (!currentPlaylist.isSameObject(playlist))
                {
                    if (!currentPlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // TRY TO REUSE THE POSITION
                    // WHERE THE CURRENT AUDIO ITEM IN THE SERVICE PLAYLIST
                    // WOULD OCCUR IN THE REFRESHED LIST
                    int position = currentPlaylist.getCurrentIndex();

                    // The service's index is trusted only if its entry is the same track the
                    // service reports as current; otherwise the item is searched for in the new
                    // list, first as an object, then by URI. Example: with index -1 and a current
                    // item at b.mp3, indexOf fails, indexOfUri finds it at 5, and 5 becomes
                    // current.
                    if ((position == -1) || (!AudioItem.sameTrack(currentPlaylist.getItem(position), audioService.getCurrentItem())))
                    {
                        // ATTEMPT TO RESTORE THE POSITION BY AUDIO ITEM
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            position = newPlaylist.indexOf(item);
                            if (position == -1)
                            {
                                position = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }

                    // IF ENTRY IS STILL VALID, KEEP CURRENT POSITION
                    if (newPlaylist.isValidIndex(position))
                    {
                        // A position of -1, or one out of range, leaves the new playlist's index
                        // unchanged.
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new list takes over the service's playback state, so the rows show the real
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service ends up with the new playlist unless the mismatch check returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Background pass that brings cache records in line with the files on disk and with what the
     * service is playing. activity must be assigned before execute, since doInBackground reads it
     * without a check. The result reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask
        {
        Radio192102 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Storage availability and the auto-download setting are read once per pass.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                  boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                  // When the service plays another playlist, each item is compared with
                  // AudioItem.empty() instead, and playingPlaylist also keeps the state updates
                  // below from running.
                  AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                  boolean playingNow = false;
                  Playlist playlist = activity.playlist;
                  int nPlaylistSize = playlist.size();

                  // The loop checks isCancelled on every step, so the cancel in onStop ends it
                  // early.
                  for (int j = 0; (j < nPlaylistSize) && (!isCancelled()); j++)
                  {
                      AudioItem item = activity.playlist.getItem(j);

                      if (item != null)
                      {
                          String path = item.uri;

                          playingNow = item.isSameAs(audioItem);

                          if (activity.audioCacheService.hasItem(path))
                          {
                              // CHECK IF THE FILES ARE LAGGING THEIR STATUS
                              CacheItem cacheItem = activity.audioCacheService.getItem(path);
                              boolean removedFromCache = false;

                              // A record marked downloaded is reset when storage is unavailable or
                              // its file is gone.
                              if (cacheItem.downloaded)
                              {
                                  if (storageAvailable)
                                  {
                                      if (!activity.isCachedFilePresent(path))
                                      {
                                          removedFromCache = true;
                                      }
                                  }
                                  else
                                  {
                                      removedFromCache = true;
                                  }

                                  if (removedFromCache)
                                  {
                                      activity.audioCacheService.setDownloaded(path, false);
                                      changed = true;
                                  }
                              }

                              CacheItem.CacheState status = cacheItem.state;

                              // Queued items are requested again when auto-download is on; PLAYING
                              // or STREAMING records are set to STOPPED unless they belong to the
                              // item now playing.
                              if (canDownload && (status == CacheItem.CacheState.QUEUED))
                              {
                                  if (item.isDownloadable() && (!item.kind.isStream()))
                                  {
                                      activity.audioCacheService.requestDownload(item.uri, false, false);
                                  }
                              }
                              else if ((status == CacheItem.CacheState.PLAYING) ||
                                      (status == CacheItem.CacheState.STREAMING))
                              {
                                  if (!playingPlaylist || !playingNow)
                                  {
                                      activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                      changed = true;
                                  }
                              }
                          }

                          // The item now playing gets STREAMING or PLAYING, depending on whether
                          // the service streams, or PAUSED when paused; a stopped service leaves
                          // its record as it is.
                          if (playingPlaylist && playingNow)
                          {
                              if (activity.audioService.isPlaying())
                              {
                                  if (activity.audioService.isStreaming())
                                  {
                                      activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                      changed = true;
                                  }
                                  else
                                  {
                                      activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                      changed = true;
                                  }
                              }
                              else if (activity.audioService.isPaused())
                              {
                                  activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                  changed = true;
                              }
                          }
                      }
                  }
                }
                else
                {
                  // Without a service, only the downloaded flags are checked.
                  int nPlaylistSize = activity.playlist.size();

                  for (int j = 0; (j < nPlaylistSize) && (!isCancelled()); j++)
                  {
                      AudioItem item = activity.playlist.getItem(j);

                      if (item != null)
                      {
                          String path = item.uri;
                          boolean remove = false;

                          if (activity.audioCacheService.hasItem(path))
                          {
                              // CHECK IF THE FILES ARE LAGGING THEIR STATUS
                              CacheItem cacheItem = activity.audioCacheService.getItem(path);

                              if (cacheItem.downloaded)
                              {
                                  if (storageAvailable)
                                  {
                                      if (!activity.isCachedFilePresent(path))
                                      {
                                          remove = true;
                                      }
                                  }
                                  else
                                  {
                                      remove = true;
                                  }

                                  if (remove)
                                  {
                                      activity.audioCacheService.setDownloaded(path, false);
                                      changed = true;
                                  }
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
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object flag)
        {
            Boolean changed = (Boolean)flag;

            // The list is redrawn only after a pass that was not cancelled and changed something.
            if ((!isCancelled()) && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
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


    /** Listen to broadcasts from Audio Service */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this playlist.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (isPlayingThisPlaylist)
            {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // stateName must be the name of a PlaybackState constant; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Preparing already shows pause, stops any blinking and resets the
                            // seek bar and time.
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null)
                            {
                                final TextView blinkTextView = timeCurrentView;

                                if (blinkTextView != null)
                                {
                                    blinkHelper.stop();
                                    // Made visible after stopping the timer, because the blink may
                                    // have left the label invisible.
                                    blinkTextView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                // This is the only branch that looks up a missing seek bar.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null)
                            {
                                final TextView blinkTextView = timeCurrentView;

                                if (blinkTextView != null)
                                {
                                    blinkHelper.stop();
                                    blinkTextView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Any title other than the no_track placeholder is cleared on stop.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                        case Playing:
                        {
                            // Playing refreshes the title, time and progress updates, then forces
                            // the pause button and a steady time label.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkHelper != null)
                            {
                                final TextView blinkTextView = timeCurrentView;

                                if (blinkTextView != null)
                                {
                                    blinkHelper.stop();
                                    blinkTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;

                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null)
                            {
                              // Paused starts the time label blinking; the other states stop it.
                              blinkHelper.start();
                            }
                        }
                        break;

                        default:
                            break;
                    }

                    // The rows are redrawn after every state broadcast so their play states
                    // follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The seek position is shown as time text even when the seek bar isn't
                        // cached.
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        int pos = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                }
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String title = intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // Empty text shows no_track. While the service is stopped, a real title
                    // becomes empty unless the placeholder is showing: with status Song an
                    // incoming title is blanked, but with status no_track it is shown.
                    if ((title == null) || (title.length() == 0))
                    {
                        title = getString(R.string.no_track);
                    }
                    else
                    {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                        {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                title = "";
                            }
                        }
                    }

                    setTrackTitle(title);
                }
                else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action))
                {
                    String error = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (error != null)
                    {
                        // An error message replaces the title text.
                        setTrackTitle(error);
                    }
                }
            }
        }
    }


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


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the old playlist, before the swap: true when the service has no
                // playlist or plays one that matches the current one.
                boolean trackPlaying = (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // The new playlist gets repeat OFF and the shuffle mode read before the swap.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio192102_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Synced with the service first, then shown, then saved back to the file.
                    syncServicePlaylist(playlist);

                    updateTrackList();
                    savePlaylist();

                    if (trackPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist gets its time label blinking again.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                                (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist came back, so one is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean trackPlaying = (audioService != null) &&
                             ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Same hand-over as a load, but without saving, since the expansion was asked to
                // save; the spinner is hidden even when no playlist arrived.
                Playlist newPlaylist = Radio192102_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    updateTrackList();

                    if (trackPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ralronex.narodnamuzika.Radio192102.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // status must name a PlaylistStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING has a visible effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Refreshes the position display and reposts itself one second later while the service is
     * playing; it stops once playback stops or the service is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                SeekBar sb = seekBar;
                if (sb != null)
                {
                    // Posts on the seek bar when it is cached, otherwise on the time label.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        sb.postDelayed(progressUpdater, 1000);
                    }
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

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // audioService is null-checked below in case the binder's reference is empty.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            playerBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service receives this playlist, and a matching one is adopted so the
                // activity, adapter and service share one object; a different playlist is left
                // playing.
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(serviceList))
                {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending refresh starts the first track once the service exists.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Opens this screen's cache file as soon as the cache service connects.
            audioCacheService.openFile("Radio192102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            timeTextView = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. Paused states start it, and
     * other states and onStop stop it.
     */
    private BlinkTimer blinkHelper =
            new BlinkTimer(new Runnable()
            {
                @Override
                public void run()
                {
                    TextView blinkTextView = timeCurrentView;

                    if (blinkTextView != null)
                    {
                        if (blinkVisible)
                        {
                            blinkTextView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            blinkTextView.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // The track-info listeners and runnables the lookup in onPrepareDialog uses (moved in from the
    // pieces Radio192102$15 to $18).
    static final class StreamResultListener implements StreamInfoTask.ResultListener
    {
        /**
         * The activity and the item being looked up, fixed when the listener is built.
         */
        final Radio192102 outer;
        final AudioItem item;

        StreamResultListener(Radio192102 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult trackResult)
        {
            // Results go through showTrackInfo, which posts its work to the main thread.
            outer.showTrackInfo(item, trackResult);
        }

        @Override
        public final void onError(String badHtml, int error)
        {
            // Only HTTP and no-status errors are recorded, so isNewHtml skips that value next
            // time; other errors allow a retry.
            switch (error)
            {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    outer.lastBadHtml = badHtml;
                    break;
                default:
                    break;
            }

            // Any failure closes the progress dialog and tells the user.
            if (outer.handler != null)
            {
                outer.handler.post(new MissingTrackRunnable(outer));
            }
        }
    }

    static final class TrackResultListener implements TrackInfoListener
    {
        final Radio192102 outer;
        final AudioItem item;

        TrackResultListener(Radio192102 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Fills the rows from the returned tags, or blanks artist, album and year when nothing
            // came back, then shows the dialog; unlike showTrackInfo, this runs directly, without
            // posting.
            outer.removeDialog(DIALOG_GET_TRACK_INFO);
            outer.trackInfoTask = null;
            outer.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackInfoItem = null;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Fallback that shows the track-info dialog with only the item's title and description. */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Radio192102 outer;
        final AudioItem item;

        TrackInfoErrorRunnable(Radio192102 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Clears the task and the pending item, so nothing is left waiting, then opens the
            // info dialog.
            outer.removeDialog(DIALOG_GET_TRACK_INFO);
            outer.trackInfoTask = null;
            outer.pendingTrackInfoItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Closes the progress dialog when track info cannot be fetched, and tells the user. */
    static final class MissingTrackRunnable implements Runnable
    {
        final Radio192102 outer;

        MissingTrackRunnable(Radio192102 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Only the spinner is closed and a toast shown; no info dialog follows.
            outer.removeDialog(DIALOG_GET_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
