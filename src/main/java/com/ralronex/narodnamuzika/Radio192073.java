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

public class Radio192073 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

    /**
     * Station theme index. -1 means it is not yet resolved, and onCreate fills it from
     * StationInfo.getIndex. It is later passed to StationInfo.getName to build the fallback share
     * text when no track text is available.
     */
    int themeStyle = -1;
    /**
     * Request code of the sound-setting chain now in flight, or -1 when nothing is pending. The
     * switches in requestStoragePermission and onRequestPermissionsResult map 1 to ringtone, 2 to
     * notification and 3 to alarm. It is reset to -1 together with pendingTrackIndex once the
     * chain sets the sound, is refused or is cancelled.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position of the track waiting on that permission, or -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Playlist shown in the list. It can be replaced wholesale: by the manager's playlist when a
     * load or expand broadcast arrives, or by the service's own instance in onServiceConnected
     * when the two match. Whether it is the same object as the service's playlist therefore
     * changes over time.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerMode playerSource = PlayerMode.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheHandle;
    /**
     * Bound AudioService, set in playerConnection.onServiceConnected and dropped in onDestroy. It
     * stays null until the first bind completes, so every control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Bound cache service. When it is null, the download and delete actions fall back to sending
     * an intent that starts AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Single Toast reused by showToast, with its text replaced on each call, so consecutive mode
     * messages share one toast object.
     */
    private Toast toast = null;
    /**
     * Color for the control icons and the title and time text, in ARGB: alpha 0xdf over white.
     * applyColors replaces it from the toolbar theme or from the palette swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Accent derived from textColor through the toolbar theme in applyColors; it starts out equal
     * to textColor.
     */
    private int resolvedTextColor = 0xdfffffff;
    /**
     * True while playerConnection is connected. onStop unbinds only when it is set, and clears it
     * afterwards.
     */
    private boolean serviceBound = false;
    /**
     * Set once a bind has been requested, so onStart does not request a second bind while the
     * first is still connecting; onStop clears it together with serviceBound.
     */
    private boolean serviceStarting = false;
    /**
     * Mirrors the cache connection: set on connect, cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * These sound and share flags gate both the context menu entries offered in
     * onCreateTrackContextMenu and their handling in onContextItemSelected, so a disabled action
     * does nothing even if its menu item arrives. The ringtone entry also needs telephony, as
     * hasPhoneService reports it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the options menu keeps the share action; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean shareVisible = true;
    /**
     * True when the track resources need expanding by Radio192073_PlaylistManager, as
     * Playlist.isExpandable decides. It makes onCreate choose load or expand over building the
     * playlist in place. It also gates saving in onStop and reloading in onRestart, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 and then clears the flag;
     * onCreate resets it to false.
     */
    private boolean needsTrackAutoplay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Visibility that the next blink tick applies to the time view: true shows it, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Refresh action from the options menu. It is null before the menu exists or when the menu
     * drops refresh, and showRefreshProgress needs it to expand the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before refreshMenuItem existed. onCreateOptionsMenu replays
     * it, and it is kept in saved state across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog, id 2, should be on screen. Its OK button and cancel both
     * clear it, and it is saved so that a recreated activity reloads the info.
     */
    boolean showingTrackInfo;

    /**
     * Each receiver field is non-null exactly while that receiver is registered, between onStart
     * and onStop, which lets those methods register and unregister each one once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean isFirstRun = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * rows, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track-info dialog. It is reset to 0 for each newly
     * fetched track and reapplied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog rows, set by showTrackInfo or the non-stream info listener
     * before showDialog(2) and kept in saved state. onPrepareDialog hides any row whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while the progress dialog, id 3, is up. It must be set
     * before showDialog(3), because onPrepareDialog reads it to start the fetch. It is saved as a
     * Parcelable so that a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch. Cancelling the progress dialog, or onDestroy, calls cancel(true) on it
     * and drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Message from the last stream-status failure that reported ERROR_NO_STATUS or ERROR_HTTP.
     * When a stream item's uri equals it, hasChangedHtml returns false and the dialog shows an
     * empty result without querying. Being volatile, a write from another thread is visible to
     * reads on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it posts to the main thread; the track-info
     * callbacks use it to close and open dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * The control views are looked up lazily and cached. trackTitleView and seekBar are set back
     * to null in onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;
    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are ignored until the time view has been found. Since blinkOn starts false,
            // the first tick hides the time, the second shows it, and so on.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text for one track: the title, then album, year and artist in parentheses,
     * then the uri when showsUri allows, all wrapped in the listening_to string. Example: title
     * "T", no album, year "1999" and artist "A" give "T (1999, A)". A null item still returns
     * listening_to formatted with an empty title.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            // Without a title, the uri stands alone: no album, year or artist is added, and the
            // uri is not appended a second time.
            if (title == null || title.length() <= 0) {
                title = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
            } else {
                String album = item.album;
                String year = item.year;
                String author = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAuthor = author != null && author.length() > 0;
                // The parentheses appear only when at least one part is non-empty, and the parts
                // present are joined with ", " in the order album, year, artist. Example: album
                // "B" and artist "A" alone give " (B, A)".
                if (hasAlbum || hasYear || hasAuthor) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasAuthor) {
                            title += ", " + author;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasAuthor) {
                            title += ", " + author;
                        }
                    } else if (hasAuthor) {
                        title += author;
                    }
                    title += ")";
                }
                // A space separates the uri from the text before it.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(com.ralronex.narodnamuzika.R.string.listening_to, title);
    }

    /**
     * Records the pending code and index first, since both the rationale dialog and the system
     * prompt answer later. If storage writing is already granted, the sound is set at once and
     * both pending values are cleared. Otherwise a rationale dialog or the system prompt runs, and
     * onRequestPermissionsResult finishes the chain.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale, so the user sees the file_save_permission_request
            // text first. OK then asks the system using the stored code; Cancel or back abandons
            // the chain.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(com.ralronex.narodnamuzika.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Radio192073.this,
                                                        new String[]{
                                                                "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        pendingPermissionCode);
                                        break;
                                    // Cancel shares the default branch, so any button other than
                                    // OK clears the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // Same code-to-type mapping as onRequestPermissionsResult. Any other code sets nothing
            // but still clears the pending values below.
            switch (requestCode) {
                case 1:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Write-settings access has no runtime prompt, so after the explanation dialog, OK opens the
     * system MANAGE_WRITE_SETTINGS screen with request code 50. onActivityResult checks access
     * again through canWriteSettings and, if it is granted, continues with
     * requestStoragePermission using the saved code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionCode = requestCode;
        pendingTrackIndex = index;
        showPermissionDialog(
                getString(com.ralronex.narodnamuzika.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI has to name this application, so the settings
                                // screen opens this application's own toggle.
                                intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge as the age
     * limit in milliseconds. The answer comes back as a broadcast: PLAYLIST_LOADED installs the
     * playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.LOAD",
                null, this, Radio192073_PlaylistManager.class);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192073_playlist.json");
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then does the UI work through handler: it closes the
     * progress dialog, fills the dialog fields and shows the track-info dialog. A result that is
     * null, or the same object as TrackResult.empty(), leaves only the item title and an empty
     * status block.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackResult result) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (result != null && result != TrackResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // The song title reported by the stream, when present, goes under the item
                        // title after a blank line. Example: item "R" and song "S" give "R", two
                        // line separators, then "S".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline depending on a non-zero status,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each filled into its string resource.
                        trackInfoShoutcast = (result.status != 0 ? getString(com.ralronex.narodnamuzika.R.string.metadata_status_online) : getString(com.ralronex.narodnamuzika.R.string.metadata_status_offline))
                                + separator + getString(com.ralronex.narodnamuzika.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + separator + getString(com.ralronex.narodnamuzika.R.string.metadata_peak_listeners, result.peakListeners)
                                + separator + getString(com.ralronex.narodnamuzika.R.string.metadata_max_listeners, result.maxListeners)
                                + separator + getString(com.ralronex.narodnamuzika.R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no tag data, so the artist, album and year rows are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Radio192073.this.hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both this screen's playlist and the service's playlist, which may
     * be separate objects. It then stores the mode's name under PLAYLIST_MODE with a synchronous
     * commit. A null or empty message skips the toast, as in the options menu calls.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        Playlist p = this.playlist;
        if (p != null) {
            p.shuffleMode = mode;
        }

        Playlist pp = null;
        if (this.audioService != null) {
            pp = this.audioService.getPlaylist();
        }

        if (pp != null) {
            pp.shuffleMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat: the service is told through setRepeatMode, the
     * local playlist field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        Playlist p = this.playlist;
        if (p != null) {
            p.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.ralronex.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service is playing this screen's
     * playlist; in every other case the play button shows. While another playlist is playing, this
     * screen therefore shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingThisPlaylist = isPlaying ? isPlayingThisPlaylist() : false;

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * stream query for that value.
     */
    private boolean hasChangedHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service already holds this screen's playlist object, no current track
                // needs relocating; only the playback state is copied below.
                if (!current.isSameObject(this.playlist)) {
                    // A service playlist that does not match the new one belongs to other content,
                    // so the method returns and leaves the service untouched.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The current index carries over only while it still points at the item the
                    // service is playing. Otherwise that item is searched for in the new list,
                    // first as an item and then by uri, and -1 is used when it is missing or
                    // nothing is playing.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(
                            current.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range is not applied, so the new playlist keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all, in which case the new one is
            // simply installed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Needs mounted external storage and a playlist. Live streams are refused, and so is the
     * ringtone type on a device without telephony. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and reports back with the RINGTONE_SET or ERROR broadcast.
     * Every refusal ends in a long toast.
     */
    private void setTrackAs(int position, int ringtoneType) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {

            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    // An invalid position leaves audioItem null, which ends in the
                    // could-not-get-item toast below.
                    audioItem = this.playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (audioItem != null) {
                if (audioItem.kind.isStream()) {
                    Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.ralronex.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.ralronex.narodnamuzika.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(com.ralronex.narodnamuzika.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the title still reaches saved
     * state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(com.ralronex.narodnamuzika.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The cursor is moved first, then the item is read from the adapter; without an item or a
     * bound service nothing plays. The service receives this playlist, autoplay off and a play
     * intent with TRACK_INDEX. trackTitleView is cleared because updateNowPlaying writes the title
     * only when that view is null. When not yet bound, the bind started here leads to
     * onServiceConnected, which calls updateNowPlaying itself.
     */
    private void playTrack(int position) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // recyclerView is set in onCreate and must exist by now.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            service.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(service);

            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(service, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setTrackAs; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.ralronex.narodnamuzika.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.ralronex.narodnamuzika.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.ralronex.narodnamuzika.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with a playlist built from the asset path, automatic source, current
     * shuffle mode, repeat off and this class name. It then sends EXPAND with the ids of the four
     * track resource arrays and the playlist file name, asking the manager to save once expanded.
     * The refresh progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
     * it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio192073_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio192073/radio_playlist_687175_236164_192073";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        // The hand-off goes through the manager's static current-playlist slot, the same slot that
        // PlaylistManagerReceiver reads back with getCurrentPlaylist.
        Radio192073_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                com.ralronex.narodnamuzika.R.array.Radio192073_track_files);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                com.ralronex.narodnamuzika.R.array.Radio192073_track_titles);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ralronex.narodnamuzika.R.array.Radio192073_track_descriptions);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ralronex.narodnamuzika.R.array.Radio192073_track_types);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192073_playlist.json");
        intent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The adapter is created on first use, with this activity as context and as both track
     * listeners, and afterwards only has its playlist swapped. The list then scrolls to the
     * listIndex saved by savePlaybackState, 0 by default.
     */
    private void refreshList() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        com.ralronex.narodnamuzika.R.layout.audio_list_row_radio192073));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            if (this.needsTrackAutoplay && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so autoplay happens when the service is stopped, or
                // when it is paused on another playlist. A service paused on this playlist is left
                // alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                this.needsTrackAutoplay = false;
            }
        }
    }

    /**
     * Takes the mode from this screen's playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when there is none, plus the playlist's
     * playback state name and current index, into this activity's private preferences. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor e = preferences.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playbackState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise decided by Playlist.matches against the
     * service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier releases the access is granted at
     * install, so the check returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * PHONE_TYPE_NONE means there is no telephony radio; a missing TelephonyManager is treated as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet, it records the
     * request in startProgressWhenReady instead.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists, and always clears a deferred request, so a
     * later menu build does not show progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Runs only when the service is playing this playlist. The title is written only after
     * trackTitleView was cleared, by playTrack or onStop. The time shows the service position, or
     * 0:00, and while playing the one-second progressUpdater is scheduled. The buttons then follow
     * isPlaying.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {

                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing the callback first keeps a single pending update, however often
                    // this runs.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Each run shows the service position, with -1 showing 0:00, and reposts itself one second
     * later only while the service is playing. It posts on the seek bar once one has been found,
     * otherwise on the time view; onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
     * Puts this screen's playlist into the manager's static slot and asks the manager to save it
     * to the playlist file; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.action.SAVE",
                null, this, Radio192073_PlaylistManager.class);
        intent.putExtra(
                "com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio192073_playlist.json");
        Radio192073_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added item uses the action as its group id and the track position as its item id, and
     * onContextItemSelected reads them back the same way. No items are added for an invalid
     * position, and the track-info entry needs a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.ralronex.narodnamuzika.R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, com.ralronex.narodnamuzika.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ralronex.narodnamuzika.R.string.Radio192073_activity_title);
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
        // Reads the parent activity class names from the activity_000_classes string array.
        return getResources().getStringArray(com.ralronex.narodnamuzika.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen started by
     * requestWriteSettingsPermission. resultCode is not used; canWriteSettings is asked again
     * instead. On success the chain moves on to the storage permission with the saved code and
     * index; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Pause and stop send the matching service actions. Previous
     * and next go to the service only while it plays this playlist; otherwise they move the local
     * cursor and redraw the list. The shuffle indicator toggles between SEQUENTIAL and SHUFFLE,
     * starting from getPlayMode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == com.ralronex.narodnamuzika.R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent service = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                service.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                service.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(service);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass()));
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass()));
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.prev) {
            // isPlayingThisPlaylist has already proved that audioService is non-null here.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(),
                        null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a tap turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getPlayMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.ralronex.narodnamuzika.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.ralronex.narodnamuzika.R.id.indicator_repeat) {
            // The current mode is read from the playlist, and each tap moves it to the next one:
            // OFF, ONE_TRACK, ALL_TRACKS.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(com.ralronex.narodnamuzika.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(com.ralronex.narodnamuzika.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(com.ralronex.narodnamuzika.R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track position and the group id is the action, as
     * onCreateTrackContextMenu assigns them; an id of -1 goes to the base class. Sound actions 1
     * to 3 need write-settings access, then storage permission. 4 shares, 6 opens track info, 11
     * and 12 download with and without autoplay, 13 cancels a download, 14 and 15 play, 16 and 17
     * pause or stop only the current track of the playing playlist, and 19 deletes the cached
     * file. The method returns true for every handled group, even when the action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean consume = true;

        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {

                case 1:
                    if (this.ringtoneEnabled) {
                        // Without write-settings access the chain detours through the settings
                        // screen and resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String nowText = getNowPlayingText(audioItem);
                                // Falls back to listening_to with the station name when the track
                                // text is empty.
                                String message = nowText.length() == 0
                                        ? getString(com.ralronex.narodnamuzika.R.string.listening_to,
                                        StationInfo.getName(this, themeStyle))
                                        : nowText;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.ralronex.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.kind.isStream();

                            // onPrepareDialog(3) starts the fetch from this field, so the field is
                            // set before showDialog.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        // Only downloadable, non-stream items are queued. The bound cache service
                        // is called directly when present; otherwise an intent carries the uri and
                        // the AUTOPLAY flag to AudioCacheService.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // The pause is sent only if the chosen row is the current track of the
                        // playlist the service is playing; any other row is ignored.
                        boolean shouldUpdateAdapter = (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(index));
                        if (shouldUpdateAdapter) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean shouldUpdateAdapter = (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(index));
                        if (shouldUpdateAdapter) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            startService(new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass()));
                        }
                    }
                    break;

                // Rewinds the track if it is the one playing, then resets its saved progress to 0.
                // Without a cache service the progress is not reset, and only the current track is
                // rewound.
                case 18:
                    boolean shouldUpdateAdapter = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrent(index)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            }
                            shouldUpdateAdapter = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                            shouldUpdateAdapter = true;
                        }

                        if (shouldUpdateAdapter) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.ralronex.narodnamuzika.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.ralronex.narodnamuzika.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    consume = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consume = super.onContextItemSelected(item);
        }
        return consume;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(com.ralronex.narodnamuzika.R.string.Radio192073_activity_title);

        // The controls stub is inflated with the radio_controls layout, and NO_ID keeps the
        // inflated root's own id. If inflation yields nothing, the stub is hidden.
        ViewStub playerControlsStub = (ViewStub) findViewById(com.ralronex.narodnamuzika.R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(com.ralronex.narodnamuzika.R.layout.radio_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(com.ralronex.narodnamuzika.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list is required: later code uses recyclerView without checking it.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeStyle == -1) {
            this.themeStyle = StationInfo.getIndex(this);
        }

        boolean needToUpdateTrackInfo = false;
        // Restores the track-info dialog state, the status title and the refresh flags. The keys
        // must match those written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            // A restored dialog or pending fetch means fresh info is wanted, which makes the
            // reload below pass a maximum age of 0.
            needToUpdateTrackInfo = this.showingTrackInfo
                    || this.pendingTrackInfoItem != null;
            this.trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        this.needsTrackAutoplay = false;

        // When the manager is idle, an expandable playlist is requested with LOAD and its content
        // arrives by broadcast; otherwise the playlist is built here from the four resource arrays
        // and shown at once. When the manager is busy, its pending broadcast delivers the playlist
        // instead.
        if (!Radio192073_PlaylistManager.isLoadingOrExpanding(this)) {

            this.playlistExpandable = Playlist.isExpandable(this,
                    com.ralronex.narodnamuzika.R.array.Radio192073_track_types,
                    com.ralronex.narodnamuzika.R.array.Radio192073_track_files);

            if (this.playlistExpandable) {

                this.needRefreshAction = true;
                // Example: with the info dialog involved, maxAge is 0; otherwise it is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
                refreshPlaylist(this.showingTrackInfo || needToUpdateTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);

            } else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio192073/radio_playlist_687175_236164_192073";
                Playlist.PlaylistExpander loadedBuilder = builder.withResources(this,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_files,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_titles,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_descriptions,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlayMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.className = getClass().getName();
                this.playlist = loadedBuilder.build();
                refreshList();
            }
        } else {

            // After recreation the saved flags are kept; on a fresh start they are recomputed from
            // the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_types,
                        com.ralronex.narodnamuzika.R.array.Radio192073_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Progress is shown again only for an expand, not for a load.
            if (Radio192073_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info alert whose rows onPrepareDialog fills; OK and cancel both clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * running fetch and removes the dialog, so its next use is built afresh. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 2:
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.ralronex.narodnamuzika.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        // When no fetch is running, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * The share item is shown as an action with its icon when shareVisible is set, and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set; keeping it binds
     * refreshMenuItem and replays a deferred progress request. Otherwise refreshMenuItem is
     * nulled, so progress calls only record their request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The service binding itself is released in onStop; here only the fetch is cancelled and the
     * references are dropped.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Refresh saves the list position and playback state before expanding the playlist again. The
     * shuffle items set the mode but return not consumed, so the base class sees them too. The
     * repeat items are consumed only when a playlist exists. Every unconsumed item goes to
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consume = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, com.ralronex.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String nowText = "";

                // The share text is built from the service's now-playing text, unless that text is
                // empty or equals the no_track string, with the current item's uri appended when
                // showsUri allows. Without a service track it comes from the playlist's current
                // item. When both are empty, listening_to with the station name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                        nowText = getString(com.ralronex.narodnamuzika.R.string.listening_to, title);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.showsUri()) {
                        if (nowText.length() > 0) {
                            nowText += " ";
                        }
                        nowText += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowText = getNowPlayingText(this.playlist.getCurrentItem());
                }

                String message = nowText.length() == 0
                        ? getString(com.ralronex.narodnamuzika.R.string.listening_to,
                        StationInfo.getName(this, this.themeStyle))
                        : nowText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass()));
                }
                break;
            default:
                consume = false;
                break;
        }
        return consume || super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every pause, so refreshList's scroll restore and the saved player state reflect the
     * latest position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each info row (artist, album, year, stream status, description) shows its
     * heading, divider and text together when its text is non-empty, and hides all three
     * otherwise; an empty title shows track_has_no_title. For dialog 3, the method starts the
     * fetch for pendingTrackInfoItem, or closes the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null
                            && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView
                                .setText(getString(com.ralronex.narodnamuzika.R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = this.trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView
                        .findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null
                        && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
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

                View albumHeadingView = this.trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView
                        .findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null
                        && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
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

                View yearHeadingView = this.trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView
                        .findViewById(R.id.year_text);
                if (this.trackInfoYear != null
                        && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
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

                View shoutcastHeadingView = this.trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null
                        && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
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

                View descriptionHeadingView = this.trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView
                        .findViewById(R.id.description_text);
                if (this.trackInfoDescription != null
                        && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView
                                .setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView
                                .setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the dialog has laid out
                            // the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView
                                            .scrollTo(
                                                    0,
                                                    trackInfoScrollY);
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
            }
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackInfoItem;
            if (pendingItem != null) {
                // Streams query StreamInfoTask unless the uri matches lastBadHtml, in which case
                // an empty result is shown straight away. Other items have their tags read: local
                // assets through AssetInfoTask on an asset file descriptor, anything else through
                // RemoteInfoTask on the uri.
                if (pendingItem.kind.isStream()) {
                    if (hasChangedHtml(pendingItem.uri)) {
                        this.pendingTrackInfoItem = pendingItem;
                        StreamInfoTask.ResultListener listener = new StreamInfoTask.ResultListener() {
                            @Override
                            public final void onResult(TrackResult result) {
                                showTrackInfo(pendingItem, result);
                            }

                            // Only error codes -1 and -3 keep the message as the last bad HTML;
                            // every failure ends in a toast, and the empty result follows through
                            // onResult.
                            @Override
                            public final void onError(String msg, int error) {
                                switch (error) {
                                    case StreamInfoTask.ERROR_NO_STATUS:
                                    case StreamInfoTask.ERROR_HTTP:
                                        lastBadHtml = msg;
                                        break;
                                    default:
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio192073.this, com.ralronex.narodnamuzika.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, TrackResult.empty());
                    }
                } else {

                    this.pendingTrackInfoItem = pendingItem;
                    // Runs once the tags are read: it closes the progress dialog, fills the rows,
                    // using empty strings when trackInfo is null, and opens the info dialog with
                    // the scroll at the top.
                    TrackInfoListener completionListener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(3);
                            trackInfoTask = null;
                            trackInfoTitle = pendingItem.title;
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = pendingItem.description;
                            pendingTrackInfoItem = null;
                            showingTrackInfo = true;
                            trackInfoScrollY = 0;
                            showDialog(2);
                        }
                    };

                    if (pendingItem.isLocalAsset()) {
                        AssetInfoTask task = new AssetInfoTask(
                                completionListener);
                        this.trackInfoTask = task;
                        try {
                            String fileName = pendingItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The playlist folder prefixes the asset name. Example: folder "f" and
                            // uri "a.mp3" open "f/a.mp3"; a null or empty folder opens the uri as
                            // it is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;

                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        AudioItem item = pendingItem;
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        hasChangedHtml(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(
                                completionListener);
                        this.trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                // With nothing to fetch, for instance after a recreation that restored no pending
                // item, the progress dialog is removed on a later turn of the main loop, after the
                // current showDialog call has returned.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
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
     * For codes 1 to 3 the sound is set only when the first result is granted; a refusal ends
     * silently. Other codes go to the base class. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED triggers a new
     * expand, and SAVED a load with a one-day maximum age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.notifyRestart();
            PlaylistStatus playlistStatus = Radio192073_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending fetch item is written only when present, so the restored value is null
     * otherwise. The scroll offset is captured only while the info dialog is showing; otherwise
     * the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding and receiver registration happen here and are undone in onStop. The bind uses the
     * START action with player type 3 and BIND_AUTO_CREATE, and the guard allows only one pending
     * bind. The three receivers listen for service state, ringtone results and playlist manager
     * broadcasts.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerSource = PodcastPreferences.getDefaultPlayMode(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent(
                    "com.ralronex.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter
                    .addAction("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        // Before the bind completes there may be no service yet, in which case this does nothing;
        // onServiceConnected repeats the call.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the three receivers, stops the blink and
     * progress updates, forgets the cached views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable
                && !Radio192073_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            unbindService(this.playerConnection);
            // The chained assignment clears both flags, so the next onStart binds again.
            this.serviceStarting = this.serviceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Hidden, the time neither updates nor blinks; onServiceConnected starts both again.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    private int toolbarColor;

    /**
     * A primaryColor of -1 means there is no swatch color; then only the text colors are
     * reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the text color comes from the toolbar theme when that resolves, and otherwise the
     * previous value stays; any other value is used directly. The play, pause and stop icons are
     * tinted with it, and the title and time text colored with it.
     */
    private void applyColors(int primaryTextColor) {

        if (primaryTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.textColor = primaryTextColor;
        }

        this.resolvedTextColor = this.textColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.resolvedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps the icon's shape and replaces its color with textColor.
            icon.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(this.textColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are skipped; the Toast is created once with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * On connect, the service is taken from the binder's serviceReference, the now-playing line is
     * refreshed, and the pause blink starts if this playlist is paused. A matching, non-empty
     * service playlist replaces this screen's own object, so both share one instance; an empty or
     * missing one receives this screen's playlist. A non-matching, non-empty service playlist is
     * left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (needsTrackAutoplay) {
                    playTrack(0);
                    needsTrackAutoplay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // On connect, the cache service opens this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;
            audioCacheService.openFile("Radio192073_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    // Reconciles the cache entries of the playlist's tracks with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and stops early once cancelled. For each track with a cache
         * entry: a downloaded file that is missing is marked not downloaded; a queued entry is
         * requested again when auto-download is on; a PLAYING or STREAMING entry that is not the
         * service's current track becomes STOPPED. The current track then gets STREAMING, PLAYING
         * or PAUSED from the service. The method returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean shouldUpdateAdapter = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isStorageAvailable();
                boolean restoreQueuedTracks = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {

                    boolean isSamePlaylist = this.activity.playlist
                            .matches(this.activity.audioService.getPlaylist());

                    AudioItem currentTrackItem = isSamePlaylist
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {

                            String fromUri = item.uri;
                            boolean isCurrentTrackItem = item.isSameAs(currentTrackItem);

                            if (this.activity.audioCacheService.hasItem(fromUri)) {

                                CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {

                                    // When storage is unavailable, keepFiles is false, so every
                                    // downloaded entry is marked not downloaded.
                                    boolean pathExists = keepFiles && this.activity.audioCacheService != null &&
                                            fromUri != null && fromUri.length() > 0 && new File(this.activity.audioCacheService.getPath(fromUri)).exists();
                                    if (!pathExists) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        shouldUpdateAdapter = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (restoreQueuedTracks
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentTrackItem)) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    shouldUpdateAdapter = true;
                                }
                            }

                            if (isSamePlaylist && isCurrentTrackItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        shouldUpdateAdapter = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        shouldUpdateAdapter = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    shouldUpdateAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, and the player states are
                    // left as they are.
                    boolean pathExists;
                    int trackCount = this.activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;
                            if(this.activity.audioCacheService.hasItem(fromUri) &&
                                    this.activity.audioCacheService.getItem(fromUri).downloaded) {
                                pathExists = keepFiles && this.activity.audioCacheService != null &&
                                        fromUri != null && fromUri.length() > 0 && new File(this.activity.audioCacheService.getPath(fromUri)).exists();
                                if (!pathExists) {
                                    this.activity.audioCacheService.setDownloaded(fromUri, false);
                                    shouldUpdateAdapter = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(shouldUpdateAdapter);
        }

        /**
         * Back on the main thread, the list is redrawn only if something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean shouldUpdateAdapter = (Boolean) result;
            if (!isCancelled() && shouldUpdateAdapter && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Activity whose playlist and services are read. doInBackground dereferences it, so it
         * must be set before execute.
         */
        Radio192073 activity;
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
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist with repeat OFF and the current
     * shuffle mode, sync it into the service and redraw the list. LOADED also saves the playlist
     * back and refreshes the now-playing views. NOT_LOADED falls back to expanding from resources.
     * ERROR with status ERROR_EXPANDING hides the refresh progress, and SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            boolean z = false;
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // z is decided before playlist is replaced: it is true when the service has no
                // playlist or holds one matching the old playlist, and then the new playlist is
                // handed to the service explicitly.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist)) {
                        z = true;
                    }
                }

                // A loaded playlist always gets repeat OFF and the shuffle mode from getPlayMode,
                // whatever was saved.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlayMode();
                Playlist p = Radio192073_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (z) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().matches(playlist)) {
                        z = true;
                    }
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlayMode();
                Playlist p = Radio192073_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (z) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();

            } else if (!"com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ralronex.narodnamuzika.Radio192073.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusMessageExtra = intent
                        .getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusMessageExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessageExtra);
                    switch (playlistStatus) {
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
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     * STATE_CHANGED drives the buttons, blink and time according to the state, then redraws the
     * list. POSITION_CHANGED shows the SEEK_POSITION extra, 0 when absent.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     * TRACK_CHANGED needs no handling.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {

                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED"
                        .equals(action)) {

                    String state = intent
                            .getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra(
                            "com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state name, so the sender must
                    // supply a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {

                        // Preparing: the pause button shows at once, the blink stops with the time
                        // visible, and the time resets to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null
                                    && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped: the seek bar is looked up if needed and reset, the play
                            // button returns, and the title is blanked unless it already shows
                            // no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null
                                    && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }

                            if (statusText != null
                                    && !statusText
                                    .equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateNowPlaying();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null
                                    && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: the play button returns, and the time blinks until another state
                        // stops the timer.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Row states depend on playback, so the list is redrawn after every state
                    // change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int seekPosition = intent
                                .getIntExtra(
                                        "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent
                                .getIntExtra(
                                        "com.ralronex.narodnamuzika.extra.SEEK_POSITION",
                                        0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String title = intent
                            .getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. A real text that arrives while the
                    // service is stopped, with a real title already shown, blanks the title
                    // instead.
                    if (title == null || title.length() == 0) {
                        title = getString(com.ralronex.narodnamuzika.R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.ralronex.narodnamuzika.R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
