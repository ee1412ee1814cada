/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * play, pause, stop, previous and next buttons, the title line and the blinking time label all
 * mirror that service's state. The playlist is either built in onCreate from resource arrays or
 * loaded, expanded and saved by Radio192081_PlaylistManager, which reports back through broadcasts
 * to PlaylistManagerReceiver. AudioServiceReceiver follows playback broadcasts, but only while the
 * service plays a playlist that matches this one. Context-menu actions cover ringtone,
 * notification and alarm sounds, sharing, track-info dialogs and download-cache requests; the
 * sound actions carry pendingRequestCode and pendingTrackIndex through the write-settings and
 * storage-permission steps. onStart binds the service and registers the receivers, and onStop
 * unbinds and unregisters them.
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

import com.ralronex.narodnamuzika.Playlist.AdvanceReason;
import com.ralronex.narodnamuzika.Playlist.PlaylistExpander;
import com.ralronex.narodnamuzika.Playlist.PlaylistSource;
import com.ralronex.narodnamuzika.Playlist.RepeatMode;
import com.ralronex.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio192081 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Checks whether the parent activity is reachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    static private boolean sFirstRun = true;

    /**
     * Holds -1 until onCreate resolves it through StationInfo.getIndex. The share paths pass it to
     * StationInfo.getName when they have no track text to use.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * True when the resource arrays say the playlist must be expanded by the playlist manager. It
     * chooses between loading a saved JSON file and building the list directly in onCreate, and
     * gates the reload in onRestart and the save in onStop. It is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, populateList or onServiceConnected starts track 0 once and then clears the flag.
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * The playlist this screen shows. A loaded or expanded playlist from the manager replaces it,
     * and so does the service's own instance when the two match.
     */
    private Playlist playlist;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is wanted before the options menu exists. onCreateOptionsMenu
     * honours it, and it survives recreation through the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only true for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog should be visible. The dialog's OK and cancel handlers
     * clear it, and it is restored after recreation so the dialog is filled again.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. A non-null value saved across recreation means the
     * fetch must be redone, so onCreate treats it as pending track info.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task of whichever kind, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Error page text kept from a failed stream info request. It is volatile so a write from a
     * task callback is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Together with pendingTrackIndex, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting on a permission step. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private AudioCacheService audioCacheService;
    private CacheListener pendingCacheLoader;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private PlayerMode playbackMode = PlayerMode.STREAM;
    private String statusText;
    private Toast toast = null;
    private AudioService audioService;
    /**
     * Set while the cache service connection is established; the disconnect callback resets it.
     */
    private boolean cacheBound;

    private int themeColor = 0xdfffffff;
    private int resolvedThemeColor = themeColor;

    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time before the connection arrives.
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. With their current values, the ringtone, notification
     * and alarm entries are not offered, but sharing is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The visibility that the next blink tick will apply. It flips after each tick: starting from
     * false, the first tick hides the time and the second shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, and used to post dialog and toast work back from task callbacks.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the "listening to" line for one item. The title is followed by the non-empty album,
     * artist and year in parentheses, separated by commas. For example, title "Song", empty album,
     * artist "Band" and year "1999" give "Song (Band, 1999)". The URI is appended when the item
     * shows it, and it stands alone when the title is empty. The result is always wrapped in the
     * listening_to string resource, even when the item is null.
     */
    private String buildNowPlayingText(AudioItem path)
    {
        String result;

        if (path != null) {
            String title = path.title;

            if (title != null && title.length() > 0) {
                String album = path.album;
                String artist = path.artist;
                String year = path.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // The URI is added only after a title, separated by one space. An item with no
                // title falls to the other branch, which uses the bare URI.
                if (path.showsUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += path.uri;
                }
            } else {
                String uri = path.uri;

                if (uri != null && uri.length() > 0) {
                    result = path.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Returns the lowercased activity type plus "_event", so "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * From Android M onward, changing system sounds needs the user-granted write-settings
     * permission, which is checked here. Older releases grant it with the install, so the method
     * returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * One listener serves both buttons, so callers switch on the button id. The cancel listener
     * covers dismissal by back or by touching outside, where neither button fires.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
     )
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
     * Stores the pending action and track before asking, so onActivityResult with request code 50
     * can resume the same action once the user returns from the system screen.
     */
    private void requestWriteSettingsPermission(
            int requestCode,
            int trackIndex
     )
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI opens the write-settings page for this app
                                // directly, rather than the general list.
                                Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                intent.setData(
                                        Uri.parse("package:com.ralronex.narodnamuzika")
                                    );
                                startActivityForResult(
                                        intent,
                                        50
                                    );
                                break;

                            // Declining or any other button clears the pending state, so a later
                            // return through onActivityResult does not replay a stale action.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through.

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            );
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the
     * manager is unavailable, the method assumes telephony is present and returns true.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE
            );

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Reuses one Toast instance, so quick successive messages replace the shown text instead of
     * queuing behind each other. Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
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
     * An argument of -1 means no contrasting colour was supplied, so the text colour is read from
     * the toolbar theme attribute. Any other value is used as given. The chosen colour tints the
     * play, pause and stop icons with SRC_IN, which keeps each icon's shape and replaces its
     * colour. It also colours the title and time texts.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1) {
            int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (id != 0) {
                this.themeColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, id)
                    );
            }
        } else {
            this.themeColor = themeColor;
        }

        resolvedThemeColor = this.themeColor;

        // The accent colour is derived from the themed context, with this.themeColor as its
        // fallback. If the theme attribute is missing (id 0), resolvedThemeColor stays equal to
        // this.themeColor.
        int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (id != 0) {
            resolvedThemeColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, id),
                    this.themeColor
                );
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView img1 = (ImageView) findViewById(R.id.pause);

        if (img1 != null) {
            img1.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(this.themeColor);
        }

        TextView tv1 = (TextView) findViewById(R.id.time_current);

        if (tv1 != null) {
            tv1.setTextColor(this.themeColor);
        }

        ImageView img2 = (ImageView) findViewById(R.id.stop);

        if (img2 != null) {
            img2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in a fixed order, and each failure shows its own long toast: external storage
     * must be mounted, a playlist must exist, the index must be valid, and the item must not be a
     * live stream. The ringtone type also needs telephony; notification and alarm sounds do not.
     * The actual work is handed to SetRingtoneService with the item, the playlist folder and the
     * type, and its outcome comes back as the broadcasts that SetRingtoneReceiver listens for.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }

                if (selectedItem != null) {
                    if (selectedItem.kind.isStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)
                                    ),
                                Toast.LENGTH_LONG
                            ).show();
                    } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM",
                                selectedItem
                            );
                        intent.putExtra(
                                "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );
                        intent.putExtra(
                                "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                            );
                        startService(intent);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                        ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                        ),
                    Toast.LENGTH_LONG
                ).show();
        }
    }

    /**
     * Looks the time view up lazily, because onStop clears some cached views and the controls are
     * inflated from a ViewStub in onCreate.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Each tick applies blinkVisible to the time label and then inverts it. The tick does nothing
     * while the time view has not been looked up yet.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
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
     * Reads the service position, shows it on the seek bar and the time label, and reposts itself
     * every 1000 ms while the service is playing. When playback stops, the chain ends on its own.
     * A position of -1 means the service has none, so the time reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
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
     * BlinkTimer runs the runnable above; stopBlinking must follow to leave the label visible.
     */
    private void startBlinking()
    {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The timer may stop during an invisible phase, so the label is forced visible afterwards.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress()
    {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can save it and the receivers can
     * tell whether the no_track placeholder is showing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String result;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType
                    );
        }

        return result;
    }

    /**
     * Uses Playlist.matches rather than identity, so a reloaded copy of the same playlist still
     * counts as the one being played. The method is false before the service is bound.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * playlist, so playback of another screen's playlist leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the service is bound and playing this playlist. The title is only set
     * when trackTitleView is null, which happens after onStop or playTrack clear it; otherwise
     * broadcasts keep the title current.
     */
    private void updatePlayerUi()
    {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(
                            audioService.getNowPlayingText()
                        );
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single progressUpdater chain alive when this runs
                    // repeatedly, for example on every Playing broadcast.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(
                    audioService.isPlaying()
                );
        }
    }

    /**
     * Saves the first fully visible row, and falls back to 0 when none is fully visible (-1).
     * populateList reads this back as "listIndex". The playback state and current index are
     * written alongside. commit writes synchronously, so the values are stored before the activity
     * goes on.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playbackState.name()
                            );
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex()
                            );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Registers a freshly built playlist as the manager's current one, then asks the manager
     * service to EXPAND it. The intent passes the resource ids for files, titles, descriptions and
     * track types, and asks for the result to be saved to Radio192081_playlist.json. The answer
     * arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and either one stops the spinner
     * started here.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192081.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio192081_PlaylistManager.class
            );
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio192081/radio_playlist_687175_236164_192081";

        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.className = getClass().getName();
        Radio192081_PlaylistManager.setCurrentPlaylist(
                expander.build()
            );

        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio192081_track_files
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio192081_track_titles
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio192081_track_descriptions
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio192081_track_types
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192081_playlist.json"
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist on later calls, so the
     * RecyclerView keeps its adapter instance.
     */
    private void populateList()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_radio192081
                    ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    // Restores the row saved by saveListState, or row 0 when nothing was saved.
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null &&
                    audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist =
                        playlist.matches(oldPlaylist);

                // Reads as isStopped() or (isPaused() and a different playlist). A paused track of
                // this same playlist is therefore left paused, not restarted at track 0.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Hands the given playlist to the service, keeping the service's current
     * track and player state when it plays a matching playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Returns early without handing over the playlist when the service holds different
        // content. When the service holds the same object as this.playlist, its index and state
        // are copied without the search. Otherwise the index is the service playlist's current
        // index, unless that index is -1 or names a different track than the service's current
        // item. In that case the item is searched by identity, then by URI. Example: the service
        // plays the item at index 4, whose URI sits at index 6 of newPlaylist after a reload, so
        // newPlaylist's current index becomes 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index still at -1 after the search leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands this playlist to the service and starts the current index, or 0 with no playlist.
     * Previous and next go to the service only while it plays this playlist. Otherwise they just
     * move the local selection and redraw the list, without starting playback. The shuffle
     * indicator toggles between the two modes, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    intent.putExtra(
                            "com.ralronex.narodnamuzika.extra.TRACK_INDEX",
                            (playlist != null)?playlist.getCurrentIndex():0
                        );
                    intent.putExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                            3
                        );
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // audioService is known to be non-null here, because isPlayingThisPlaylist checks
                // it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                        ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                        );
                } else {
                    setShuffleMode(
                            ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                        );
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                            );
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                            );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                            );
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Falls back in order: the playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Updates the service, the local playlist and the shared preference file under REPEAT_MODE.
     * Menu callers pass a null message, which skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                MODE_PRIVATE
            );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                    );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The manager saves whatever playlist is registered as current, so this activity's playlist is
     * registered just before the SAVE intent goes out.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192081.PlaylistManager.action.SAVE",
                null,
                this,
                Radio192081_PlaylistManager.class
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192081_playlist.json"
            );
        Radio192081_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which can be different
     * objects, and stores it under PLAYLIST_MODE in the same preference file as the repeat mode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist playbackPlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;

        if (playbackPlaylist != null) {
            playbackPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity",
                MODE_PRIVATE
            );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                    );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative indexes, such as a click that resolved to no row, are ignored.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item id carries the track position, and the group id selects the action; an id of
     * -1 goes straight to the superclass. For the three sound actions, the group number also
     * serves as the permission request code, which onRequestPermissionsResult and
     * saveWithStoragePermission map back: 1 to ringtone, 2 to notification, 3 to alarm.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result = true;
        int id = menuItem.getItemId();

        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Set as ringtone.
                    if (ringtoneEnabled) {
                        // With write-settings granted, the flow goes straight to the
                        // storage-permission step. Otherwise the system settings screen is shown
                        // first, and onActivityResult continues from there.
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            saveWithStoragePermission(
                                    1,
                                    id
                                );
                        } else {
                            requestWriteSettingsPermission(
                                    1,
                                    id
                                );
                        }
                    }
                    break;

                case 2:
                    // Set as notification sound.
                    if (notificationSoundEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            saveWithStoragePermission(
                                    2,
                                    id
                                );
                        } else {
                            requestWriteSettingsPermission(
                                    2,
                                    id
                                );
                        }
                    }
                    break;

                case 3:
                    // Set as alarm sound.
                    if (alarmSoundEnabled) {
                        boolean canWriteSettings = canWriteSettings();

                        if (canWriteSettings) {
                            saveWithStoragePermission(
                                    3,
                                    id
                                );
                        } else {
                            requestWriteSettingsPermission(
                                    3,
                                    id
                                );
                        }
                    }
                    break;

                case 4:
                    // Share.
                    if (shareEnabled) {
                        Intent intent = null;

                        // A share needs both a playlist and an item at the position; each missing
                        // piece gets its own toast, and no share sheet opens.
                        if (playlist != null) {
                            AudioItem path = playlist.getItem(id);

                            if (path != null) {
                                String nowPlayingText = buildNowPlayingText(path);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(
                                            R.string.listening_to,
                                            StationInfo.getName(this, appNameResId)
                                        );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        nowPlayingText
                                    );
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                    ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                                ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only stores the item and opens the waiting dialog. onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO starts the actual lookup.
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem path = playlist.getItem(id);

                        if (path != null) {
                            trackInfoItem = path;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 and 12 differ only in the autoplay flag. Both use the bound cache
                // service when it exists and otherwise send a DOWNLOAD intent that starts it.
                // Streams and items that are not downloadable are skipped.
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem path = playlist.getItem(id);

                        if (path != null && path.isDownloadable() && !path.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        path.uri,
                                        false,
                                        true
                                    );
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        path.uri
                                    );
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        true
                                    );
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download without playing.
                    if (playlist != null) {
                        AudioItem path = playlist.getItem(id);

                        if (path != null && path.isDownloadable() && !path.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                        path.uri,
                                        false,
                                        false
                                    );
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        path.uri
                                    );
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        false
                                    );
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem path = playlist.getItem(id);

                        if (path != null) {
                            audioCacheService.cancelDownload(path.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Groups 16 and 17 act only when the service plays this playlist and the position
                // is playable. Both turn autoplay off so the service does not move on by itself
                // after the command.
                case 16:
                    // Pause.
                    AudioService service = audioService;

                    if (service != null && playlist != null) {
                        boolean isCurrentPlaylist =
                                playlist.matches(service.getPlaylist()) &&
                                playlist.isPlayable(id);

                        if (isCurrentPlaylist) {
                            service.playerType = 3;
                            service.setAutoPlay(false);

                            Intent intent = new Intent(
                                    service.getPauseAction(),
                                    null,
                                    this,
                                    service.getClass()
                                );
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    AudioService service1 = audioService;

                    if (service1 != null && playlist != null) {
                        boolean isCurrentPlaylist =
                                playlist.matches(service1.getPlaylist()) &&
                                playlist.isPlayable(id);

                        if (isCurrentPlaylist) {
                            service1.playerType = 3;
                            service1.setAutoPlay(false);

                            Intent intent = new Intent(
                                    service1.getStopAction(),
                                    null,
                                    this,
                                    service1.getClass()
                                );
                            startService(intent);
                        }
                    }
                    break;

                // Stored progress is cleared whenever the cache service is bound. The service's
                // own playback is reset only when it plays this playlist, and the list redraws in
                // either case.
                case 18:
                    // Reset playback progress.
                    AudioService service2 = audioService;

                    if (service2 != null && playlist != null) {
                        boolean needUpdate;
                        boolean isCurrentPlaylist =
                                playlist.matches(service2.getPlaylist()) &&
                                playlist.isPlayable(id);

                        if (isCurrentPlaylist) {
                            service2.playerType = 3;
                            service2.setAutoPlay(false);
                            service2.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(id),
                                        0
                                    );
                            }

                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(id),
                                    0
                                );
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service when there is one; otherwise a DELETE
                // intent starts it.
                case 19:
                    // Delete cached file.
                    if (playlist != null) {
                        AudioItem path = playlist.getItem(id);

                        if (path != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(path.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                    );
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        path.uri
                                    );
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    /**
     * The header shows the track title when the item exists. The ringtone entry also requires
     * telephony, matching the check in startSetRingtoneService. Invalid positions produce an empty
     * menu.
     */
    @Override
    public final void onCreateTrackContextMenu(
            ContextMenu menu,
            final int position
     )
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem path = playlist.getItem(position);

                if (path != null) {
                    menu.setHeaderTitle(path.title);
                    menu.add(
                            6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info
                        );
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(
                            1,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone
                     );
                }

                if (notificationSoundEnabled) {
                    menu.add(
                            2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound
                     );
                }

                if (alarmSoundEnabled) {
                    menu.add(
                            3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound
                     );
                }

                if (shareEnabled) {
                    menu.add(
                            4,
                            position,
                            0,
                            R.string.audio_context_menu_share
                     );
                }
            }
        }
    }

    /**
     * Wires the controls inflated from the ViewStub, then decides how the playlist arrives. When
     * the manager is idle, an expandable playlist is loaded from its saved file, and the rest
     * arrives by broadcast; a plain playlist is built from the resource arrays and shown at once.
     * When the manager is still busy, as after recreation, it is left to finish and only its
     * spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio192081_activity_title);

        ViewStub controls = findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            // The controls are inflated into the stub's place with no replacement id, so later
            // lookups use the ids inside radio_controls.
            View inflatedView = controls.inflate();

            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = StationInfo.getIndex(this);
        }

        boolean trackInfoPending = false;

        // These keys mirror onSaveInstanceState and must stay in step with it, including the
        // spelling "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo"
                 );
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo"
                );

            // Either a fetch interrupted by recreation or a visible info dialog counts as pending
            // track info.
            trackInfoPending = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle"
                );
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum"
                );
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist"
                 );
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear"
                 );
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast"
                 );
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription"
                );
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY",
                    0
                );
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        if (!Radio192081_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio192081_track_types,
                    R.array.Radio192081_track_files
                );

            if (playlistExpandable) {
                needRefreshAction = true;

                // Unless track info is pending, a saved playlist may be up
                // to 24 hours old.

                final long PLAYLIST_MAX_AGE = 24*60*60*1000;
                // The limit is 86,400,000 ms, the same one day as DateUtils.DAY_IN_MILLIS used in
                // onRestart. With track info pending, 0 is passed instead.
                long maxPlaylistAge = (!showingTrackInfo && !trackInfoPending) ?
                        PLAYLIST_MAX_AGE : 0;
                loadPlaylistWithMaxAge(maxPlaylistAge);
            } else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio192081/radio_playlist_687175_236164_192081";
                expander = expander.withResources(
                            this,
                            R.array.Radio192081_track_files,
                            R.array.Radio192081_track_titles,
                            R.array.Radio192081_track_descriptions,
                            R.array.Radio192081_track_types
                        );
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.className = getClass().getName();
                playlist = expander.build();
                populateList();
            }
        } else {
            // After recreation these flags come from the saved state, so they are only recomputed
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio192081_track_types,
                        R.array.Radio192081_track_files
                    );
                needRefreshAction = playlistExpandable;
            }

            if (Radio192081_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
            );

        WindowManager window = (WindowManager) getSystemService(
                WINDOW_SERVICE
            );
        Display display = window.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme-derived colours until onToolbarSwatchReady supplies a contrasting
        // colour.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 means no swatch, which keeps the controls' background. The contrasting colour
     * is applied either way, and -1 there falls back to the theme colour inside applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(
            int color,
            int contrastingColor
     )
    {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(contrastingColor);
    }

    /**
     * Dialog ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The info dialog's inflated view is kept in trackInfoView, because onPrepareDialog fills it
     * each time the dialog is shown. The waiting dialog is indeterminate; cancelling it stops the
     * running task and removes the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(
            int id
     )
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info,
                            null
                         );

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog,
                                        int id
                                 )
                                {
                                    // Clearing the flag keeps a recreated activity from showing
                                    // the dialog again.
                                    showingTrackInfo = false;
                                }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(
                                        DialogInterface dialog
                                 )
                                {
                                    showingTrackInfo = false;
                                }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                     );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(
                                    DialogInterface dialog
                             )
                            {
                                // removeDialog is only reached while a task is running; without a
                                // task, the cancel just closes the dialog.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                    );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Returns true only for a non-null string that differs from the stored error page; a null
     * argument gives false.
     */
    private boolean differsFromLastBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Posts to the handler so that dialog work runs through the main looper whatever thread
     * delivers the result. Metadata is compared by reference with TrackResult.empty(). When real
     * metadata is present, the title gains the song title after two line separators, and the
     * status lines are built. Artist, album and year are blanked, because these results do not
     * carry them.
     */
    private void showTrackInfo(AudioItem item, TrackResult metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (metadata != null && metadata != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than 0 shows the online text. Four more lines follow it:
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = ((metadata.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl +
                                getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                    ) + nl +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners
                                    ) + nl +
                                getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners
                                    ) + nl +
                                getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate
                                    );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * For the info dialog, each section (artist, album, year, status text, description) shows its
     * heading, divider line and text only when its value is non-empty, and hides all three
     * otherwise. For the waiting dialog, this is where the lookup starts. Streams query the
     * stream's info, unless the URI matches the stored error page, in which case only the title
     * and description show. Local assets are read from the asset file, and other items fetch
     * remote tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is null until onCreateDialog() has run.

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // otherwise the restored offset could exceed the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.kind.isStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            public void onResult(TrackResult result) {
                                showTrackInfo(item, result);
                            }

                            public void onError(String html, int code) {
                                // Only codes -3 and -1 keep the bad page in lastBadHtml; any
                                // failure closes the waiting dialog with a toast.
                                switch (code) {
                                    case StreamInfoTask.ERROR_HTTP:
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                }

                                // The toast and dismissal are posted to the handler, because the
                                // error may arrive from a background task.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(
                                                    Radio192081.this,
                                                    R.string.unable_to_get_track_info,
                                                    Toast.LENGTH_LONG
                                                ).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // Non-stream items fill artist, album and year from the tag result, or blank
                    // them when the result is null. The status section stays empty.
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoTitle = item.title;

                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String path = item.uri;
                            // Asset items live under the playlist folder when one is set. For
                            // example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(path);

                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so the waiting dialog is removed on a
                // later main-thread turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when sharing is hidden.
     * The refresh item is kept in refreshMenuItem only for expandable playlists, so
     * startRefreshProgress can expand it. A spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
             menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops the service reference, so callbacks arriving later find
     * audioService null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text, unless it is the no_track placeholder. It
     * appends the URI when the current item shows it. Without a track it uses the playlist's
     * current item, and as a last resort the station name. The shuffle items set handled to false,
     * so the superclass also receives them after the mode is applied. Each repeat item falls
     * through to the superclass only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(
                                R.string.listening_to,
                                title
                            );
                    }

                    AudioItem path = audioService.getCurrentItem();

                    if (path != null && path.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += path.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText =
                                buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            StationInfo.getName(this, appNameResId)
                        );
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                        );
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        null
                    );
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        null
                    );
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.OFF,
                            null
                        );
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null
                        );
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null
                        );
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                    ).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the activity is being torn down for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause, so a return restores the row even without an
     * instance state.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * audio_main provides the recycler, the music_controls stub and the ad layout that onCreate
     * looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the fields onCreate reads back. The scroll offset is read from the live info view, so
     * a reopened dialog lands where the user left it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(
                        "TrackInfoScrollY",
                        trackInfoScrollY
                    );
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(
                "StartProgressWhenActionReady",
                startProgressWhenReady
            );
        outState.putBoolean(
                "NeedRefreshAction",
                needRefreshAction
            );
        outState.putBoolean(
                "PlaylistIsExpandable",
                playlistExpandable
            );
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service only when it is neither bound nor already requested, then registers
     * the three receivers. Each receiver is created only when its field is null, and onStop
     * unregisters and clears each one. updatePlayerUi only has an effect here if the service
     * connection already exists; otherwise onServiceConnected runs it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        Intent intent = null;

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            intent = new Intent(
                    "com.ralronex.narodnamuzika.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );
            intent.putExtra(
                    "com.ralronex.narodnamuzika.extra.PLAYER_TYPE",
                    3
                );
            bindService(
                    intent,
                    audioServiceConnection,
                    BIND_AUTO_CREATE
                );
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED"
                );
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(
                        audioServiceReceiver,
                        filter
                    );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET"
                );
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(
                        setRingtoneReceiver,
                        filter
                    );
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_LOADED"
                );
            filter.addAction("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(
                        playlistManagerReceiver,
                        filter
                    );
            }
        }

        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED triggers a
     * new expansion, and SAVED reloads the file if it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio192081_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Request codes 1 to 3 come from the sound actions and select the ringtone type. A denied or
     * empty result does nothing. The pending state is cleared after every result, including ones
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
     )
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It stops the cache sync
     * task and unbinds the service, resetting both bind flags so the next onStart binds again. The
     * cached title view and seek bar are dropped, so they are looked up again later and
     * updatePlayerUi resets the title.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio192081_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        progressBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Checks through the shared checker whether a parent activity of the "material" kind is
     * reachable.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The class names of the activities that can act as this screen's parent come from a resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio192081_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * permission is now granted and both pending values are set, the flow continues to the storage
     * step. Otherwise the pending state is dropped. The superclass is called for every request
     * code.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data
     )
    {
        switch (requestCode) {
            case 50:
                // Back from the system's write settings screen.
                boolean canWriteSettings = canWriteSettings();

                if (canWriteSettings) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        saveWithStoragePermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending action first, so the permission callbacks can resume it. Without storage
     * permission, a rationale dialog precedes the request when the system asks for one; otherwise
     * the request goes out directly, and onRequestPermissionsResult finishes the job. With
     * permission already granted, the ringtone service starts at once and the pending state is
     * cleared.
     */
    private void saveWithStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
           ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is used rather than the method
                                        // argument, because this runs later from the dialog; it
                                        // still holds the stored value unless something else has
                                        // changed it.
                                        ActivityCompat.requestPermissions(
                                                Radio192081.this,
                                                new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                            );
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Fall through.

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                     );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                        );
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load Radio192081_playlist.json with the given age limit. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the
     * playlist afresh.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192081.PlaylistManager.action.LOAD",
                null,
                this,
                Radio192081_PlaylistManager.class
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192081_playlist.json"
            );
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
            );
        startService(intent);
    }

    /**
     * Before the options menu exists, refreshMenuItem is null, so the request is only recorded and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Applies the manager's results to this screen. A loaded or expanded playlist becomes the
     * shown one, with repeat forced OFF and the shuffle mode taken from the previous playlist. It
     * is then reconciled with the service and shown in the list. A loaded playlist is also saved
     * back and updates the player controls. A failed load triggers an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                final Intent intent
         )
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isModified = true;

                // isModified stays true only when the service is bound and either holds no
                // playlist or holds one matching the current playlist. Only then is the new
                // playlist pushed to the service below.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isModified = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the playlist field is replaced, so the mode carries over from the
                // old playlist.
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Radio192081_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    populateList();
                    savePlaylist();

                    if (isModified) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState()
                                == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isModified = true;

                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isModified = false;
                }

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist
                        = Radio192081_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    populateList();

                    if (isModified) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.Radio192081.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS"
                    );

                if (status != null) {
                    // The status extra is the name of a PlaylistStatus constant, turned back into
                    // the enum with valueOf.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(
                            status
                        );

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the service's playback broadcasts, but ignores them all unless the service plays a
     * playlist matching this one; this also covers the time before binding. State changes set the
     * buttons, title, time and blinking, and every state change redraws the list. Position
     * broadcasts move the seek bar and the time. Text and error broadcasts replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                final Intent intent
         )
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    int playerType = intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // The state extra is the name of an AudioService.PlaybackState constant.
                    // Preparing shows the pause button early and zeroes the progress. Paused
                    // starts the blinking time, and Playing and Stopped end it.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(
                                        audioService.getNowPlayingText()
                                    );
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }

                            setTimeText("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // A stop clears the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null &&
                                    !statusText.equals(
                                        getString(R.string.no_track)
                                     )
                            ) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the broadcast extra.

                    if (progressBar != null) {
                        int pos = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                0
                            );
                        progressBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        int pos = intent.getIntExtra(
                                "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                0
                            );
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the placeholder. While the service is stopped and a real
                    // title is showing, the title is blanked instead, which matches the Stopped
                    // case above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String error =
                        intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                final Intent intent
         )
        {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
                Context context,
                final Intent intent
         )
        {
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Connection to the AudioCacheService.
     */

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder's serviceReference and opens this screen's cache file,
        // Radio192081_cache.dat. The disconnect callback also drops any waiting cache loader.
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.openFile("Radio192081_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCacheLoader = null;
        }
    };

    /**
     * Connection to the AudioService.
     */

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // Once bound, the service refreshes the controls and restarts blinking for a paused track.
        // Then the playlists are reconciled. An empty service receives this playlist without
        // autoplay. A service holding a matching playlist keeps it, and this screen adopts that
        // instance so the list shows the service's current track. Any other playlist in the
        // service is left alone.
        @Override
        public void onServiceConnected(
                ComponentName className,
                IBinder service
         )
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist completePlaylist = audioService.getPlaylist();

                if (completePlaylist == null ||
                        completePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(completePlaylist)) {
                    playlist = completePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(completePlaylist);
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Sets the playlist's current index before reading the item from the adapter. A position with
     * no item starts nothing. The play intent carries the index, and trackTitleView is cleared so
     * updatePlayerUi sets the new title. If the service is not bound yet, the same intent is used
     * to bind it, and onServiceConnected updates the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                intent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBindRequested = true;

                    bindService(
                            intent,
                            audioServiceConnection,
                            BIND_AUTO_CREATE
                        );
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache records in line with the files on
     * disk and with the service's playback. It returns whether any record changed, and
     * onPostExecute redraws the list only in that case. Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio192081 activity;

        @Override
        protected final Boolean doInBackground(Void... args)
        {
            boolean changesSaved = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheFilesToDevice =
                        CacheSettings.isCacheEnabled();
                boolean autoDownload =
                        CacheSettings.isAutoDownloadEnabled();
                AudioService service = activity.audioService;

                if (service != null) {
                    Playlist playbackPlaylist = service.getPlaylist();
                    boolean isPlayingSamePlaylist =
                            activity.playlist.matches(playbackPlaylist);
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no item here is treated as current.
                    AudioItem playbackItem = isPlayingSamePlaylist ?
                        service.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    CacheItem cacheItem;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            return changesSaved;
                        }

                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            boolean isCurrentItem = item.isSameAs(playbackItem);
                            boolean itemDownloaded = false;
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only when caching to the device
                                    // is enabled and the file exists. With caching disabled, every
                                    // downloaded item is marked as not downloaded.
                                    itemDownloaded = cacheFilesToDevice &&
                                            activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(
                                                activity.audioCacheService.getPath(item.uri)
                                            ).exists();

                                    if (!itemDownloaded) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changesSaved = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With auto-download on, queued items are requested without
                                // autoplay. Otherwise a PLAYING or STREAMING status on an item
                                // that is not the one the service plays is reset to STOPPED.
                                if (autoDownload && status ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        activity.audioCacheService.requestDownload(
                                                item.uri,
                                                false,
                                                false
                                            );
                                    }
                                } else if ((status ==
                                            CacheItem.CacheState.PLAYING ||
                                        status ==
                                            CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingSamePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED
                                        );
                                    changesSaved = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. A stopped service leaves the
                            // status as it is.
                            if (isPlayingSamePlaylist && isCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                            );
                                        changesSaved = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                            );
                                        changesSaved = true;
                                    }
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED
                                        );
                                    changesSaved = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file check runs, and playback statuses stay
                    // untouched.
                    AudioItem item;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            return changesSaved;
                        }

                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded) {
                                boolean itemFileExists =
                                        cacheFilesToDevice &&
                                        activity.audioCacheService != null &&
                                        uri != null &&
                                        uri.length() > 0 &&
                                        new File(
                                            activity.audioCacheService.getPath(uri)
                                        ).exists();

                                if (!itemFileExists) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changesSaved = true;
                                }
                            }
                        }
                    }
                }
            }

            return changesSaved;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * A cancelled task or a pass with no changes leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Boolean changesSaved)
        {
            if (!isCancelled() && changesSaved && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
