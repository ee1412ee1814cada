/*
 * Runs a radio playlist screen. It builds the track list either directly from string-array
 * resources or through the Radio192090_PlaylistManager service, which loads a JSON file, expands
 * the list from resources and saves it. The list is shown in a RecyclerView, and playback is
 * driven by sending intents to a bound AudioService. Control goes out as startService intents and
 * comes back through three broadcast receivers, registered in onStart and unregistered in onStop,
 * which update the title, time, seek bar, play/pause buttons and refresh indicator. The activity,
 * its receivers, the callbacks and CacheSyncTask all share the playlist, audioService and
 * audioCacheService fields, and most actions first check that this playlist matches the one the
 * service holds. The order of calls matters: onCreate picks the playlist source, onStart binds the
 * service and registers the receivers, onServiceConnected reconciles the two playlists, and onStop
 * saves, unbinds and unregisters.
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
 * Acts as its own click listener for the control buttons and as both listeners the PlaylistAdapter
 * calls back. Track taps reach onTrackSelected, long-press menus are built in
 * onCreateTrackContextMenu, and the chosen entries are handled in onContextItemSelected.
 */
public class Radio192090 extends AndromoActivity
  implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackContextMenuListener {
    private static boolean firstLaunch = true;

    /**
     * Shared by every instance. isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentResolver =
      new AndromoActivity.ParentChecker();

    // permission request codes
    private static final int PERMISSION_TYPE_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm codes are passed as the requestCode of
     * ActivityCompat.requestPermissions and come back as the switch key in
     * onRequestPermissionsResult, so they must stay distinct. pendingPermissionType holds one of
     * them, or -1 when nothing is pending.
     */
    private static final int PERMISSION_TYPE_NOTIFICATION = 2;
    private static final int PERMISSION_TYPE_ALARM = 3;

    // player type passed to the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    // dialogs
    private static final int ACTIVITY_DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog. onPrepareDialog
     * runs on every showDialog, which is where the progress dialog starts its lookup, and
     * removeDialog discards a dialog so the next request builds a new one.
     */
    private static final int ACTIVITY_DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult matches on it to continue with the storage permission step.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int RINGTONE_GROUP_ID = 1;
    /**
     * Each context-menu entry uses one of these as its group id and the track index as its item
     * id, so onContextItemSelected takes the action from the group and the track from the id.
     * onCreateTrackContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups; the other groups are still handled if an entry carries them.
     */
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_AUDIO_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int CACHE_QUEUE_AUDIO_GROUP_ID = 11;
    private static final int CACHE_QUEUE_NO_AUDIO_GROUP_ID = 12;
    private static final int CACHE_REMOVE_AUDIO_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int RESUME_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int CACHE_DELETE_AUDIO_GROUP_ID = 19;

    // preferences
    private static final String ACTIVITY_PREFERENCES = "com.ralronex.narodnamuzika.AudioActivity";
    /**
     * ACTIVITY_PREFERENCES names the shared file into which setShuffleMode and setRepeatMode write
     * the mode names. The list position, playback state and track index keys go instead to the
     * activity's own getPreferences file, written in savePlaybackState.
     */
    private static final String ACTIVITY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String ACTIVITY_REPEAT_MODE = "REPEAT_MODE";
    private static final String TOP_POSITION = "listIndex";
    private static final String ACTIVITY_PLAYLIST_STATE = "playerState";
    private static final String ACTIVITY_TRACK_INDEX = "currentTrack";

    // saved instance state keys
    private static final String TRACK_INFO_SHOWING = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, the status text and the refresh state survive recreation of the activity.
     */
    private static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String ACTIVITY_STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_REFRESHING = "StartProgressWhenActionReady";
    private static final String PLAYLIST_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The cache service opens this file as soon as cacheConnection connects, loading the cache
     * records the context menu and CacheSyncTask work with.
     */
    private static final String DEFAULT_CACHE_FILENAME = "Radio192090_cache.dat";

    // automatic background color/theme selection
    int accentStyle = -1;

    // music controls background
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a late
     * text update should blank the title.
     */
    private String statusText;

    // streaming audio
    private AudioService audioService;
    /**
     * Non-null exactly while registered. onStart creates and registers it only when the field is
     * null, and onStop unregisters and clears it, so repeated starts do not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // caching
    private boolean cacheBound;
    /**
     * Set only from cacheConnection. While it is null, the cache download and delete actions fall
     * back to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a cache pass does not keep running once the screen is
     * hidden.
     */
    private Radio192090.CacheSyncTask cacheSyncTask;

    // ringtone
    private SetRingtoneReceiver setRingtoneReceiver;

    // playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // pending permission request
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which track a ringtone-type request is for
     * while permission dialogs and the settings screen are showing. -1 in either field means no
     * request, and both are reset once the flow finishes or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Lower-cases the type word and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    // listening to
    private String buildNowPlayingText (AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts only, then appends the URI
        // when the item asks for it. With title "Song", no album, artist "Band" and year "1999"
        // the text is "Song (Band, 1999)". An item without a title falls back to its URI, and a
        // null item to "", before the result is placed into the listening_to string.
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumAdded =
                  (album != null && album.length() > 0);
                boolean artistAdded =
                  (artist != null && artist.length() > 0);
                boolean yearAdded =
                  (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // present, so a bare title stays bare.
                if (albumAdded || artistAdded || yearAdded) {
                    title += " (";
                    if (albumAdded) {
                        title += album;
                        if (artistAdded) {
                            title += ", " + artist;
                        }
                        if (yearAdded) {
                            title += ", " + year;
                        }
                    } else if (artistAdded) {
                        title += artist;
                        if (yearAdded) {
                            title += ", " + year;
                        }
                    } else if (yearAdded) {
                        title += year;
                    }
                    title += ")";
                }
                // showsUri decides whether the stream address is appended; it is separated from
                // any title text by one space.
                if (item.showsUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        return getString(R.string.listening_to, title);
    }

    private void requestStoragePermission (int permissionType, int trackIndex) {
        // The pending fields are stored before any dialog or request, because the rationale
        // dialog's listener and onRequestPermissionsResult run later and need to know which sound
        // type and track to act on.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains why storage access is
            // needed before the real request is made. Declining or cancelling that dialog drops
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  // Uses the stored pendingPermissionType as the request code. It
                                  // equals the permissionType argument, because the fields were
                                  // set on entry.
                                  ActivityCompat.requestPermissions(Radio192090.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                                  break;

                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingPermissionType = -1;
                                  pendingTrackIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                      }
                  });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionType);
            }
        } else {
            // The permission is already held, so the sound is set right away. An unknown type
            // falls to the default and does nothing, and the pending fields are cleared in both
            // cases.
            switch (permissionType) {
                case PERMISSION_TYPE_RINGTONE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_TYPE_NOTIFICATION:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_TYPE_ALARM:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes how old the
     * file may be. The answer comes back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver; PLAYLIST_NOT_LOADED triggers expandPlaylist to rebuild
     * the list from resources.
     */
    private void loadPlaylist (long maxAgeMillis) {
         // load saved playlist
        Intent msgIntent = new Intent("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.LOAD",
          null, this, Radio192090_PlaylistManager.class);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio192090_playlist.json");
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMillis);
        startService(msgIntent);
    }

    // track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info description. It is saved in onSaveInstanceState, reapplied
     * after the dialog lays out, and reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the dialog content. They are filled by showTrackInfo,
     * TrackInfoCallback or ShowLoadErrorRunnable, rendered by onPrepareDialog and saved across
     * recreation; a null or empty string hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It stays non-null from the menu choice until the lookup
     * finishes or fails, and a saved non-null value tells onCreate that a progress dialog was
     * open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the error message from the last failed stream lookup, and isNewHtml compares URLs
     * against it. volatile makes a write from another thread visible to the next check.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    private void showTrackInfo (final AudioItem item,
                                final TrackResult trackResult)
    {
        // Clearing the task and the pending item first marks the lookup as finished before the UI
        // work is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // The dialog and view work is posted to the handler, so it runs on the thread that created
        // the activity whatever thread delivers the result.
        final Handler h = handler;
        if (h != null) h.post(new Runnable() {
            @Override
            public void run() {
                // hide "getting track info" progress dialog
                removeDialog(ACTIVITY_DIALOG_PROGRESS);
                // A result counts as real only if it is non-null and not the very object
                // TrackResult.empty() returns, since the check compares references.
                // onPrepareDialog passes that object when it skips a lookup.
                if (trackResult != null && trackResult != TrackResult.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // With item title "Radio One" and song title "Live Set" the dialog title
                    // becomes "Radio One", an empty line, then "Live Set". An empty song title
                    // leaves just the item title.
                    if (trackResult.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newLine + newLine
                          + trackResult.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String statusText;
                    // A non-zero status is shown as online and zero as offline. The lines after it
                    // add current and unique listeners, peak listeners, maximum listeners and
                    // bitrate, one per line.
                    if (trackResult.status != 0) {
                        statusText = getString(R.string.metadata_status_online);
                    } else {
                        statusText = getString(R.string.metadata_status_offline);
                    }
                    trackInfoShoutcast = statusText + newLine
                      + getString(R.string.metadata_current_listeners,
                        trackResult.currentListeners, trackResult.uniqueListeners) + newLine
                      + getString(R.string.metadata_peak_listeners,
                        trackResult.peakListeners) + newLine
                      + getString(R.string.metadata_max_listeners,
                        trackResult.maxListeners) + newLine
                      + getString(R.string.metadata_bitrate,
                        trackResult.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Stream results carry no artist, album or year, so those sections are emptied and
                // onPrepareDialog hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(ACTIVITY_DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    private void setShuffleMode (Playlist.ShuffleMode shuffleMode,
                                 String message)
    {
        // The mode is written to both the activity's playlist and the service's, which may be
        // different objects, so either list follows the new setting. The mode name is then
        // persisted, and the message is toasted if there is one.
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        AudioService audioService = this.audioService;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs =
          getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ACTIVITY_PLAYLIST_MODE,
                  shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
        // The service is told through setRepeatMode, while the activity's playlist has its field
        // set directly. The mode name is stored under ACTIVITY_REPEAT_MODE in the shared
        // preferences file.
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs =
          getSharedPreferences(ACTIVITY_PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(ACTIVITY_REPEAT_MODE,
                  repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog (
      String msg,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by its which argument. A back
        // press or a tap outside the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(msg)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create()
          .show();
    }

    // play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons (boolean showPause) {
        // A pause button only makes sense when this screen's playlist is the one loaded in the
        // service, so otherwise the play button is shown whatever the caller asked. When both
        // views exist, exactly one of them ends up visible.
        showPause = showPause && isCurrentPlaylistPlaying();
        // The button views are looked up once and cached in fields for later calls.
        ImageButton playButton = this.playButton;
        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
            this.playButton = playButton;
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
            this.pauseButton = pauseButton;
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // options
    private PlayerMode streamType = PlayerMode.STREAM;

    // toast (avoid spamming the screen)
    private Toast toast = null;

    // recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // colors and themes
    private int textColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    private boolean needRefreshAction;

    // playlist
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean retainingConfig;

    // service
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private CacheListener cacheLoader;
    private SeekBar seekBar;
    /**
     * Reuses one Toast and only changes its text, so rapid messages replace each other instead of
     * queuing. Null or empty messages are ignored.
     */
    private void showToast (String message) {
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
     * Flips on each timer tick. The runnable shows the time when this flag is true and hides it
     * when false, which makes the time blink while playback is paused.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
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
     * Started on a Paused broadcast, and when a paused session is found on connect or after a
     * playlist reload.
     */
    private void startTimeBlinking () {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Forces the time visible again, so stopping in the middle of a blink does not leave it
     * hidden. The timer is stopped only once the time view has been looked up.
     */
    private void stopTimeBlinking () {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the progress to 0 and the text to "0:00"; used when the service reports Stopped.
     */
    private void resetSeekBar () {
        if (seekBar == null) {
            seekBar = (SeekBar)(findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // UI
    private TextView trackTitleView;
    private ImageButton stopButton;
    /**
     * A color of -1 means the text color is taken from the toolbar_theme style. Any other value is
     * used as it is, which is how onToolbarSwatchReady applies its swatch color.
     */
    private void applyToolbarColors (int color) {
        // apply accent color
        if (color == -1) {
            // apply color from resources
            int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                textColor = ThemeUtils.getTextColor(
                  ThemeUtils.getThemedContext(this, styleResId));
            }
        } else {
            // apply custom color
            textColor = color;
        }
        // The highlight starts as the text color and is replaced by the themed accent color when
        // the toolbar style resolves.
        highlightColor = textColor;
        int styleResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(
              ThemeUtils.getThemedContext(this, styleResId), textColor);
        }
        // The tint and text color go to the play, pause, stop, title and time views; each one is
        // skipped if it is absent from the inflated layout.
        ImageView iconView = (ImageView)(findViewById(R.id.play));
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView)(findViewById(R.id.pause));
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)(findViewById(R.id.track_title));
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)(findViewById(R.id.time_current));
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        iconView = (ImageView)(findViewById(R.id.stop));
        if (iconView != null) {
            iconView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With the ringtone, notification and alarm flags false, onCreateTrackContextMenu adds none of
     * those entries and onContextItemSelected ignores them. Sharing stays enabled in both the
     * context menu and the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareActionVisible = true;

    private void setTrackAsSound (int contextTrackIndex, int ringtoneType) {
        // The checks run in order: storage mounted, a playlist present, a valid index with an
        // item, not a live stream, and a phone radio when the type is ringtone. Each failure shows
        // a long toast and stops there.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist audioPlaylist = playlist;
            if (audioPlaylist != null) {
                AudioItem item;
                if (audioPlaylist.isValidIndex(contextTrackIndex)) {
                    item = audioPlaylist.getItem(contextTrackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream is refused as a sound; the message names the sound type
                    // through getSoundTypeName.
                    if (item.kind.isStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                          getSoundTypeName(ringtoneType)),
                          Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony()
                          && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService does the actual work. It gets the item, the
                            // playlist folder and the RingtoneManager type, and its RINGTONE_SET
                            // and ERROR broadcasts are what SetRingtoneReceiver is registered for.
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            msgIntent.putExtra(
                              "com.ralronex.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                            msgIntent.putExtra(
                              "com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage can neither be read nor written
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
        }
    }

    private TextView timeCurrentView;
    /**
     * The time view is found once and cached. Unlike the title and seek bar caches, onStop does
     * not clear it.
     */
    private void setCurrentTimeText (String timeStr) {
        TextView timeCurrentView = this.timeCurrentView;
        if (timeCurrentView == null) {
            timeCurrentView =
              (TextView)(findViewById(R.id.time_current));
            this.timeCurrentView = timeCurrentView;
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    /**
     * A Handler built without a looper argument attaches to the looper of the creating thread,
     * here the main thread, so posted runnables can touch views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
      extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();
            if (!"com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ralronex.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and its serviceReference yields the
            // AudioService instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed and blinking restarted right away, before the playlist
            // reconciliation below, using whatever playlist the service already holds.
            refreshPlaybackUi();

            // show state
            if (audioService != null && isCurrentPlaylistPlaying()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlinking();
            }

            // copy after binding completes
            if (playlist != null && audioService != null) {
                // If the service already has a non-empty playlist that matches this one, the
                // activity adopts the service's instance, so its current index and state are kept,
                // and the adapter is pointed at it. A non-empty list that does not match leaves
                // both sides untouched.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        // replace playlist
                        playlist = svcPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);

                        // notify playlist adapter
                        PlaylistAdapter adapter
                          = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // A service without a non-empty playlist receives this activity's list, with
                    // autoplay off so nothing starts until the user asks.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }

                // play immediately after loading new content
                if (playOnLoad) {
                    // Starts track 0 once and clears playOnLoad, so later reconnects do not
                    // restart playback.
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; onStop checks it before unbinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Uses the same binder convention as the audio connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            // Once bound, the cache file named by DEFAULT_CACHE_FILENAME is opened so the cache
            // records are available.
            cacheBound = true;

            // refresh cache data when we connect to the service
            audioCacheService.openFile(DEFAULT_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // An unexpected disconnect clears both the bound flag and cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // playback timer
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Reads the service position once per tick. It shows it on the seek bar when there is
            // one, otherwise only as text, and a position of -1 shows "0:00".
            if (audioService != null) {
                int duration;
                if (seekBar != null) {
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable re-posts itself every 1000 ms only while playing, so the chain
                    // ends by itself on pause or stop. refreshPlaybackUi removes a pending copy
                    // from the time view before posting, and onStop removes it from both views.
                    if (audioService.isPlaying()) {
                        //update progress in seekbar
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    duration = audioService.getPosition();
                    if (duration != -1) {
                        setCurrentTimeText(TimeFormatter.format(duration));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        //update progress on dial
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless this screen's
     * playlist matches the service's, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver
      extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                // state changed - adjust UI buttons
                if ("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ralronex.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                    // throws for null or for any other string.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            refreshPlaybackUi();
                            // Playing and Preparing both show the pause button and stop blinking.
                            // Preparing also resets progress to 0:00 and shows the service's
                            // now-playing text while it buffers.
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;

                        case Preparing:
                            // playback pre-buffering
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();
                            // On Stopped the title is blanked unless it already shows the no_track
                            // text, which is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            // Paused shows the play button and blinks the time until playback
                            // resumes.
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                            break;

                        default:
                            break;
                    }
                    // The rows are redrawn for every state change, so each row's play/pause marker
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // update play/pause UI
                        adapter.notifyDataSetChanged();
                    }
                }
                // position changed - adjust time
                else if ("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The service sends the new position in SEEK_POSITION; a missing extra
                        // reads as 0.
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        // update UI
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.ralronex.narodnamuzika.extra.SEEK_POSITION", 0);
                        // update UI
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                // now playing text changed
                else if ("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // show now playing text
                    String newTitle =
                      intent.getStringExtra("com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. A non-empty update arriving after
                    // a stop is blanked so the Stopped handling is not undone, unless the title
                    // already reads no_track.
                    if (newTitle == null || newTitle.length() == 0) {
                        newTitle = getString(R.string.no_track);
                    } else {
                        // ignore post-stop center text update
                        if (audioService != null
                          && audioService.getState() == AudioService.PlaybackState.Stopped
                          && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                    setTrackTitle(newTitle);
                }
                // error - tried to skip an invalid track
                else if (!"com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                  && "com.ralronex.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // output error message
                    String errorText = intent.getStringExtra("com.ralronex.narodnamuzika.extra.ERROR_MESSAGE");
                    // Shows the error text from a failed attempt to skip to an invalid track. A
                    // missing message leaves the title as it is.
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
      extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // copy the service's playback position into a newly loaded playlist
    private void syncServicePlaylist (Playlist newPlaylist) {
        // Called after the caller has already set this.playlist to newPlaylist, so isSameObject
        // compares the service's list with the new one. A different list that does not match makes
        // the method return without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isSameObject(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // switch currently playing track
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    // If the service's own index still points at the item it is playing, that
                    // index is carried over. Otherwise the item is looked up in the new list,
                    // first by identity and then by URI; -1 leaves the new list's current index
                    // unchanged.
                    if (trackIndex == -1
                      || !AudioItem.sameTrack(audioPlaylist.getItem(trackIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // set current track
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied whenever the service had a playlist. The service
                // receives the new list here unless the early return above was taken.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver
      extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced. It is true only when
                // the service exists and either holds no playlist or holds one matching the old
                // list, so a service playing another playlist is left alone.
                boolean updateService = true;
                if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // copy existing shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the replacement so the old list's mode carries over,
                // while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plManager_playlist = Radio192090_PlaylistManager.getCurrentPlaylist();

                // A null list from the manager changes nothing. Otherwise the new list is synced
                // into the service, shown, saved back to file and, when allowed, handed to the
                // service again.
                if (plManager_playlist != null) {
                    playlist = plManager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // save new playlist data
                    savePlaylist();

                    // update audio service
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // update play/pause button
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                      && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlinking();
                    }
                }
            } else if ("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // switch to expanded playlist
                boolean updateService = true;
                // Handled like a load, but without an explicit save, because expandPlaylist asks
                // the manager to save after expanding. The refresh indicator stops even when no
                // list came back.
                if (audioService == null
                  || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                // copy existing shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plManager_playlist = Radio192090_PlaylistManager.getCurrentPlaylist();

                if (plManager_playlist != null) {
                    playlist = plManager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update audio service with new data
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // stop the refresh indicator after the playlist is expanded
                stopRefreshProgress();
            } else if (!"com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here. Their STATUS extra must name a PlaylistStatus
                // constant, and only ERROR_EXPANDING has an effect, stopping the refresh
                // indicator.
                String status = intent.getStringExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus statusObj = PlaylistStatus.valueOf(status);
                    switch (statusObj) {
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

    private boolean playOnLoad;

    @Override
    public void onClick (View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this playlist to the service first, so the index sent in TRACK_INDEX
            // refers to this list.
            if (id == R.id.play) {
                // play button clicked, start playing
                AudioService audioService = this.audioService; // local variable
                if (audioService != null) {
                    // send play service message with the selected track index
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent msgIntent = new Intent(audioService.getPlayAction(),
                      null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    msgIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    msgIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(msgIntent);

                    // log track play action
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // pause button clicked, pause playback
                AudioService audioService = this.audioService; // local variable
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                // stop button clicked
                AudioService audioService = this.audioService; // local variable
                if (audioService != null) {
                    // send service message
                    Intent msgIntent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                // skip to previous track
                AudioService audioService = this.audioService; // local variable
                // isCurrentPlaylistPlaying being true implies audioService is non-null, so the
                // local variable is safe to use here. Otherwise "previous" only moves this list's
                // cursor and redraws the rows, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(),
                      null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    Playlist playlist_edit = playlist;
                    if (playlist_edit != null) {
                        playlist_edit.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // update play/pause UI
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // no playlist
                        Toast.makeText(this,
                          R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // skip to next track
                AudioService audioService = this.audioService; // local variable
                // Same split as "previous": the service skips when it holds this list; otherwise
                // the local cursor advances with the MANUAL reason.
                if (isCurrentPlaylistPlaying()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(),
                      null, this, audioService.getClass());
                    startService(msgIntent);
                } else {
                    Playlist playlist_edit = playlist;
                    if (playlist_edit != null) {
                        // signal a manual track change
                        playlist_edit.advance(Playlist.AdvanceReason.MANUAL);

                        // refresh UI
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // update play/pause UI
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // no playlist
                        Toast.makeText(this,
                          R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button flips
                // between the two modes.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist or a null mode counts as OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                  ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected (MenuItem item) {
        boolean handled;
        // The item id carries the track index set in onCreateTrackContextMenu. -1 means the entry
        // is not one of these and goes to the superclass.
        int contextTrackIndex = item.getItemId();
        if (contextTrackIndex != -1) {
            switch (item.getGroupId()) {
                // start playing this item
                case PLAY_GROUP_ID:
                case RESUME_GROUP_ID:
                    playTrackAt(contextTrackIndex);

                    // log track play action
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause currently playing track
                case PAUSE_GROUP_ID:
                    AudioService audioService = this.audioService; // local variable
                    // Pause and stop act only when this list is the service's and the chosen row
                    // is its current track. Otherwise the entry does nothing but is still reported
                    // as handled.
                    if (audioService != null && playlist != null
                      && playlist.matches(audioService.getPlaylist())
                      && playlist.isCurrent(contextTrackIndex)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService.getPauseAction(),
                          null, this, audioService.getClass());
                        startService(msgIntent);
                    }
                    break;

                // stop currently playing track
                case STOP_GROUP_ID:
                    AudioService audioService2 = this.audioService; // local variable
                    if (audioService2 != null && playlist != null
                      && playlist.matches(audioService2.getPlaylist())
                      && playlist.isCurrent(contextTrackIndex)) {
                        audioService2.playerType = PLAYER_TYPE_RADIO;
                        audioService2.setAutoPlay(false);
                        Intent msgIntent = new Intent(audioService2.getStopAction(),
                          null, this, audioService2.getClass());
                        startService(msgIntent);
                    }
                    break;

                case RESET_GROUP_ID:
                    AudioService audioService3 = this.audioService; // local variable
                    if (audioService3 != null && playlist != null) {
                        boolean updateUI;
                        // For the current track the service resets playback and the cached
                        // progress goes to 0. For any other track only the cached progress is
                        // reset, which needs the cache service. The rows are redrawn only if
                        // something changed.
                        if (playlist.matches(audioService3.getPlaylist())
                          && playlist.isCurrent(contextTrackIndex)) {
                            audioService3.playerType = PLAYER_TYPE_RADIO;
                            audioService3.setAutoPlay(false);
                            audioService3.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                  playlist.getUri(contextTrackIndex), 0);
                            }
                            updateUI = true;
                        } else if (audioCacheService != null) {
                            // reset progress on other track
                            audioCacheService.setProgress(
                              playlist.getUri(contextTrackIndex), 0);
                            updateUI = true;
                        } else {
                            updateUI = false;
                        }
                        if (updateUI) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                // update play/pause UI
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // use current track as ringtone
                case RINGTONE_GROUP_ID:
                    // Setting a sound takes two permissions in turn. Write settings comes first
                    // and is asked through the system screen when missing; storage comes second.
                    // onActivityResult carries the pending request from the first step to the
                    // second.
                    if (ringtoneMenuEnabled) {
                        // request system settings permission
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_RINGTONE, contextTrackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_RINGTONE, contextTrackIndex);
                        }
                    }
                    break;

                // use current track as notification ringtone
                case NOTIFICATION_GROUP_ID:
                    if (notificationMenuEnabled) {
                        // request system settings permission
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_NOTIFICATION, contextTrackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_NOTIFICATION, contextTrackIndex);
                        }
                    }
                    break;

                // use current track as alarm sound
                case ALARM_GROUP_ID:
                    if (alarmMenuEnabled) {
                        // request system settings permission
                        if (canWriteSettings()) {
                            requestStoragePermission(PERMISSION_TYPE_ALARM, contextTrackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_TYPE_ALARM, contextTrackIndex);
                        }
                    }
                    break;

                // share selected track
                case SHARE_AUDIO_GROUP_ID:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;
                        Playlist sharePlaylist = playlist;
                        if (sharePlaylist != null) {
                            AudioItem trackItem = sharePlaylist.getItem(contextTrackIndex);
                            if (trackItem != null) {
                                // Falls back to the listening_to string filled with the station
                                // name when the built text is empty.
                                String msg = buildNowPlayingText(trackItem);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                      StationInfo.getName(this, accentStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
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

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // view track metadata
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(contextTrackIndex);
                        if (trackItem != null) {
                            trackItem.kind.isStream();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            pendingTrackInfoItem = trackItem;
                            showDialog(ACTIVITY_DIALOG_PROGRESS);
                        }
                    }
                    break;

                case CACHE_QUEUE_AUDIO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(contextTrackIndex);
                        // Only downloadable, non-stream items are queued. This entry passes true
                        // as the last requestDownload argument and as the AUTOPLAY extra, and the
                        // no-audio entry below passes false. Without a connected cache service the
                        // request goes out as a DOWNLOAD intent instead.
                        if (trackItem != null
                          && trackItem.isDownloadable()
                          && !trackItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                  trackItem.uri, false, true);
                            } else {
                                // queue up a message to the audio cache service
                                Intent msgIntent = new Intent(
                                  "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                  AudioCacheService.class);
                                msgIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                msgIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", true);
                                startService(msgIntent);
                            }

                            // log track play action
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case CACHE_QUEUE_NO_AUDIO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(contextTrackIndex);
                        if (trackItem != null
                          && trackItem.isDownloadable()
                          && !trackItem.kind.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(
                                  trackItem.uri, false, false);
                            } else {
                                // queue up a message to the audio cache service
                                Intent msgIntent = new Intent(
                                  "com.ralronex.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                  AudioCacheService.class);
                                msgIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                msgIntent.putExtra("com.ralronex.narodnamuzika.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                case CACHE_REMOVE_AUDIO_GROUP_ID:
                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(contextTrackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case CACHE_DELETE_AUDIO_GROUP_ID:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(contextTrackIndex);
                        if (trackItem != null) {
                            // Deleting uses the connected service when there is one, otherwise a
                            // DELETE intent carrying the track URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                // queue up a message to the audio cache service
                                Intent msgIntent = new Intent(
                                  "com.ralronex.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(),
                                  AudioCacheService.class);
                                msgIntent.putExtra("com.ralronex.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result at once and skip setting
                    // handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void refreshPlaylistView () {
        if (recyclerView != null) {
            // The adapter is created once, with this activity passed for its listener parameters.
            // Later lists are swapped in with setPlaylist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                  this, this, this, playlist, R.layout.audio_list_row_radio192090));
            } else {
                PlaylistAdapter adapter =
                  (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the top row saved by savePlaybackState, or 0 when nothing was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int positionX = prefs.getInt(TOP_POSITION, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(positionX);
                }
            }
            // playOnLoad starts track 0 once, when the service is stopped or is paused on a
            // different list, and is then cleared.
            if (playOnLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                  || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                playOnLoad = false;
            }
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the title on the toolbar
        setToolbarTitle(R.string.Radio192090_activity_title);

        // configure a bottom bar for audio playlist
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        // The bottom controls come from the radio_controls layout. NO_ID keeps the inflated root's
        // own id, and a failed inflate hides the stub.
        if (musicStub != null) {
            // inflate bottom control panel
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // set play button listener
        if (playButton == null) {
            // Only play, pause and stop get click listeners here.
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // set pause button listener
        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // set stop button listener
        if (stopButton == null) {
            stopButton = (ImageButton)(findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // create the layout manager
        recyclerView = (RecyclerView)(findViewById(R.id.recycler));
        // setHasFixedSize lets the RecyclerView skip a full relayout when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // record background color/theme
        if (accentStyle == -1) {
            // The station index picks the accent style, which share texts use later to get the
            // station name.
            accentStyle = StationInfo.getIndex(this);
        }

        boolean showingDialog = false;

        // restore presentation data
        if (savedInstanceState != null) {
            // activity information
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML);
            pendingTrackInfoItem
              = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM);
            // A saved pending item means the progress dialog was showing, which makes the saved
            // list load below with a zero age limit.
            if (pendingTrackInfoItem != null) {
                showingDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // status text
            statusText = savedInstanceState.getString(ACTIVITY_STATUS_TEXT);
            if (statusText != null) {
                // Restoring the status text puts the last title back before the service
                // reconnects.
                setTrackTitle(statusText);
            }

            // activity settings
            startProgressWhenReady =
              savedInstanceState.getBoolean(PLAYLIST_REFRESHING);
            needRefreshAction =
              savedInstanceState.getBoolean(PLAYLIST_NEED_REFRESH_ACTION);
            playlistExpandable =
              savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        playOnLoad = false;
        // only start loading when the playlist manager is idle
        if (!Radio192090_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio192090_track_types,
              R.array.Radio192090_track_files);
            // Expandable lists come from the manager and can be refreshed, so the refresh action
            // is enabled before the saved file is requested.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list's maximum age: one day, or 0 while a dialog is being restored, so
                // the saved list is always used.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || showingDialog) {
                    // always reload the saved playlist
                    maxAgeMillis = 0L;
                }
                // load playlist from file
                loadPlaylist(maxAgeMillis);
            } else {
                // build playlist from resources
                Playlist.PlaylistExpander builder =
                  new Playlist.PlaylistExpander(this);
                // Non-expandable lists are built here from the four string arrays and shown at
                // once, with repeat OFF and the current shuffle mode.
                builder.path =
                  "Radio192090/radio_playlist_687175_236164_192090";
                Playlist.PlaylistExpander loadedBuilder = builder.withResources(this,
                  R.array.Radio192090_track_files,
                  R.array.Radio192090_track_titles,
                  R.array.Radio192090_track_descriptions,
                  R.array.Radio192090_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.className = getClass().getName();
                playlist =
                  loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // check if we are refreshing right now
            if (savedInstanceState == null) {
                // A busy manager will answer through PlaylistManagerReceiver, so only flags are
                // set here. On a fresh launch the expandability and the refresh action are
                // recomputed; after recreation the restored values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio192090_track_types,
                  R.array.Radio192090_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh indicator, deferred until the menu exists
            // if needed.
            if (Radio192090_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // advertising
        LinearLayout adLayout =
          (LinearLayout)(findViewById(R.id.contentAdLayout));
        AdManager.setupAds(this, adLayout);

        // try to get the current screen orientation
        Display currentDisplay =
          ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (currentDisplay != null) {
            // The rotation is recorded only when the default display is available.
            lastRotation = currentDisplay.getRotation();
        }

        // update action bar
        applyToolbarColors(-1);
    }

    /**
     * The manager saves the list it holds, so the current list is handed over with
     * setCurrentPlaylist before the SAVE intent is sent. The order of those two steps matters.
     */
    private void savePlaylist () {
        // save playlist in case of unexpected destruction
        Intent msgIntent =
          new Intent("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.SAVE", null,
            this, Radio192090_PlaylistManager.class);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio192090_playlist.json");
        Radio192090_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msgIntent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The track info view is inflated once per created dialog and kept in trackInfoView, where
        // onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. OK and cancel
        // clear showingTrackInfo so a closed dialog is not restored.
        switch (id) {
            // track metadata
            case ACTIVITY_DIALOG_TRACK_INFO:

                // inflate page details
                trackInfoView =
                  LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                // build an alert dialog to display it in
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
                break;

            case ACTIVITY_DIALOG_PROGRESS:
                // Cancelling the progress dialog stops a running lookup, clears the pending item
                // and removes the dialog. With no task running, the cancel only closes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                // set dialog properties
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel if requested
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(ACTIVITY_DIALOG_PROGRESS);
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

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        boolean hasChromecast = false;
        // inflate menu page items
        MenuInflater inflater = getMenuInflater();
        // When sharing is enabled, the share item is forced to show as an action with its icon;
        // otherwise it is removed from the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // configure share options
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // adjust refresh action
        if (needRefreshAction) {
            // The refresh item is kept only when a refresh is possible, and any progress requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, hasChromecast);
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled, and the service reference is dropped so the
        // destroyed activity does not hold it.
        super.onDestroy();
        // clean up threads
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // avoid leak
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // share button clicked - share current track
            case R.id.share:
                handled = true;

                String stubMsg = "";
                AudioService audioService = this.audioService; // local variable
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the item URI when the item shows it. For example, the text "Song"
                // with a shown URI gives the listening_to string filled with "Song", then a space
                // and the URI. Without a service track the text is built from this list's current
                // item.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                      && trackTitle.length() > 0
                      && !trackTitle.equals(getString(R.string.no_track))) {
                        stubMsg = getString(R.string.listening_to, trackTitle);
                    }

                    // attach current URL
                    AudioItem mediaItem = audioService.getCurrentItem();
                    if (mediaItem != null) {
                        if (mediaItem.showsUri()) {
                            if (stubMsg.length() > 0) {
                                stubMsg += " ";
                            }
                            stubMsg += mediaItem.uri;
                        }
                    }
                } else {
                    Playlist playlist_link = playlist;
                    if (playlist_link != null && playlist_link.getCurrentIndex() != -1) {
                        AudioItem mediaItem = playlist_link.getCurrentItem();
                        stubMsg = buildNowPlayingText(mediaItem);
                    }
                }
                // An empty message falls back to the station name placed in the listening_to
                // string.
                if (stubMsg.length() == 0) {
                    stubMsg = getString(R.string.listening_to,
                      StationInfo.getName(this, accentStyle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, stubMsg);
                startActivity(shareIntent);
                break;

            // stop playing audio
            case R.id.stop:
                handled = true;
                audioService = this.audioService;
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            // refresh data from source
            case R.id.refresh:
                handled = true;
                // The list position is saved before expanding, so the refreshed list can scroll
                // back to it in refreshPlaylistView.
                savePlaybackState();
                expandPlaylist();

                // log track expand action
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat options count as handled only when a playlist exists.
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                // This entry shows the no_current_track message unconditionally.
                Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and playback state whenever the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    private void savePlaybackState () {
        // save vertical list offset
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; that
            // case is stored as 0.
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences prefs =
              getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(TOP_POSITION, topIndex);

                    // playlist states
                    if (playlist != null) {
                        // The playback state name and current index are stored beside the
                        // position. The playlist's playbackState must be non-null at this point.
                        editor.putString(
                          ACTIVITY_PLAYLIST_STATE, playlist.playbackState.name());
                        editor.putInt(ACTIVITY_TRACK_INDEX, playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section (artist, album, year, stream status and description) shows its heading,
            // divider and text only when its text is non-empty, and hides all three otherwise. The
            // title falls back to track_has_no_title.
            case ACTIVITY_DIALOG_TRACK_INFO:
                // display metadata
                if (showingTrackInfo && trackInfoView != null) {
                    // apply metadata
                    TextView tv;
                    tv = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)(trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)(trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTitleView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)(trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // scroll to last position
                            final ScrollView scrollView = (ScrollView)
                              trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs once the new text has been
                                // measured and laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTitleView != null) {
                            descriptionTitleView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case ACTIVITY_DIALOG_PROGRESS:
                AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Streams are queried only when the URL differs from the one that last failed.
                    // For that URL, the dialog opens straight away with the empty result.
                    if (item.kind.isStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;

                            // execute asynchronous task
                            StreamInfoCallback callback =
                              new StreamInfoCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            // assume metadata was not updated
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // Non-stream items read their tags either from a bundled asset or from the
                        // remote file, and both paths report to TrackInfoCallback.
                        pendingTrackInfoItem = item;

                        // execute asynchronous task
                        TrackInfoCallback callback =
                          new TrackInfoCallback(this, item);
                        if (item.isLocalAsset()) {
                            AssetInfoTask assetInfoTask =
                              new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                // A playlist folder is prefixed to the URI, so folder "music" and
                                // URI "a.mp3" open "music/a.mp3".
                                if (folder != null
                                  && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // AssetManager.openFd throws when the asset is missing or stored
                                // compressed. That lands in the catch, which shows the dialog with
                                // only the title and description.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                // display an error message
                                Handler h = handler;
                                if (h != null) h.post(
                                  new ShowLoadErrorRunnable(this, item));
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask =
                              new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // error - track information not found
                    Handler h = handler;
                    // With no pending item, the progress dialog is removed and a toast reports
                    // that no track info could be fetched.
                    if (h != null) h.post(
                      new ShowNoItemRunnable(this));
                }
                break;
        } // end switch
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_TYPE_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // refusal. On a grant, the stored track index is used.
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                      RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_TYPE_NOTIFICATION:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                      RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_TYPE_ALARM:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex,
                      RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                  permissions, grantResults);
                break;
        }

        // reset pending permission
        pendingPermissionType = -1;
        // The pending fields are cleared after any result, including request codes handled by the
        // superclass.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built lists are refreshed on restart. An EXPANDED manager state expands
        // again, a SAVED state reloads the file with a one-day age limit, and other states leave
        // the list as it is.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus plMgrStatus = Radio192090_PlaylistManager.getStatus(
              this);
            if (plMgrStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (plMgrStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // retainingConfig marks that a configuration change is in progress; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        AudioItem trackInfoItem = pendingTrackInfoItem;
        // The pending item is saved only while a lookup is in progress; onCreate treats its
        // presence as an open progress dialog.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            // save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(PLAYLIST_REFRESHING, startProgressWhenReady);
        savedInstanceState.putBoolean(PLAYLIST_NEED_REFRESH_ACTION,
          needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
          playlistExpandable);
        savedInstanceState.putString(ACTIVITY_STATUS_TEXT,
          statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again each time the screen starts.
        streamType = PodcastPreferences.getDefaultPlayMode(this);
        // bind audio service to this activity
        if (!serviceBound && !serviceStarting) {
            // serviceStarting prevents a second bind while the first connection is still pending;
            // onStop clears both flags after unbinding.
            serviceStarting = true;
            Intent msgIntent = new Intent("com.ralronex.narodnamuzika.audio.action.START",
              null, this, AudioService.class);
            msgIntent.putExtra("com.ralronex.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            // BIND_AUTO_CREATE creates the service if it is not running. The bind intent carries
            // the START action and the radio player type.
            bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE); // autocreate
        }
        // start listening for audio state change broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter =
              new IntentFilter("com.ralronex.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.ralronex.narodnamuzika.broadcast.ERROR");
            // Each receiver listens for the app's own action strings with the default category,
            // and each is created only when its field is null.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
              new IntentFilter("com.ralronex.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ralronex.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
              new IntentFilter("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ralronex.narodnamuzika.Radio192090.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // refresh UI
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save playlist data
        if (playlistExpandable && !Radio192090_PlaylistManager
          .isSavingOrExpanding(this)) {
            // A manager-built list is saved on stop unless the manager is already saving or
            // expanding it.
            savePlaylist();
        }

        // cleanup cache sync tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind audio service
        if (serviceBound) {
            // Unbinding only when bound avoids the IllegalArgumentException that unbindService
            // throws for a connection that is not registered.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // unregister broadcast receivers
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

        // hidden, the time neither updates nor blinks; onServiceConnected starts both again
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached title and seek bar views are dropped so the next use looks them up again.
        // refreshPlaybackUi rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        // Stopping the refresh progress also clears any deferred start request.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // apply background color to contents
        if (backgroundColor != -1) {
            // -1 means there is no swatch color; any other value becomes the controls background.
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControlsLayout =
              (LinearLayout)(findViewById(R.id.music_controls));
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        // apply custom foreground color
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio192090_activity_title);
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
        // The class names of parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether a parent screen can be
        // navigated to.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void startRefreshProgress () {
        // activate indeterminate progress bar
        if (refreshMenuItem != null) {
            // The menu may not exist yet when a refresh starts in onCreate. In that case the
            // request is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress () {
        // remove the progress indicator from the menu
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // player state
    private void refreshPlaybackUi () {
        AudioService audioService = this.audioService;
        // Works only while the service holds this list. The title is taken from the service only
        // when the title view cache is empty, as it is after onStop or playTrackAt.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setCurrentTimeText(TimeFormatter.format(duration));
                } else {
                    setCurrentTimeText("0:00");
                }
                // A pending updater is removed before posting, so only one progress chain runs
                // from the time view.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // no current audio track
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service's isPlaying, further limited by the playlist check in
            // updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String getSoundTypeName (int ringtoneType) {
        String ringtoneName;
        // Maps the three RingtoneManager types to display names. Any other value throws, so
        // callers pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                  "Invalid type: " + ringtoneType);
        }
        return ringtoneName;
    }

    /**
     * Despite its name, this is true whenever the service holds a matching playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying () {
        // check if currently playing audio comes from this playlist
        return audioService != null && playlist != null
          && playlist.matches(audioService.getPlaylist());
    }

    // true if this stream URL did not produce the last bad HTML response
    private boolean isNewHtml (String url) {
        // A null URL never counts as new, so for a stream item without a URI onPrepareDialog skips
        // the lookup and shows the empty result.
        return url != null && !url.equals(lastBadHtml);
    }

    private Playlist.ShuffleMode getShuffleMode () {
        // Priority order: this list's mode, then the service's mode, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void expandPlaylist () {
        Intent msgIntent = new Intent(
          "com.ralronex.narodnamuzika.Radio192090.PlaylistManager.action.EXPAND", null,
          getApplicationContext(),
          Radio192090_PlaylistManager.class);
        // The manager gets a list carrying only the path, source, modes and class name. The item
        // data comes from the resource ids in the intent, and SAVE_AFTER_EXPANDING makes the
        // manager save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR.
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.path =
          "Radio192090/radio_playlist_687175_236164_192090";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio192090_PlaylistManager.setCurrentPlaylist(
          builder.build());
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio192090_track_files);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio192090_track_titles);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio192090_track_descriptions);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio192090_track_types);
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.FILENAME",
          "Radio192090_playlist.json");
        msgIntent.putExtra("com.ralronex.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);
        startRefreshProgress();
    }

    private void setTrackTitle (String statusStr) {
        // statusText is recorded before the view lookup, so it is saved even when the view is
        // missing.
        statusText = statusStr;
        TextView trackTitleView = this.trackTitleView;
        if (trackTitleView == null) {
            trackTitleView =
              (TextView)(findViewById(R.id.track_title));
            this.trackTitleView = trackTitleView;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusStr);
        }
    }

    private void playTrackAt (int position) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            // The current index moves even if playback cannot start, so the list cursor follows
            // the selection.
            playlist.setCurrentIndex(position);
        }
        // The item comes from the adapter, so with no adapter yet nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(position);
        } else {
            item = null;
        }
        AudioService audioService = this.audioService; // local variable
        if (item != null && audioService != null) {
            // pass playlist and state to the audio service
            audioService.setPlaylist(this.playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);

            // start playing selected track in background service
            Intent msgIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
            msgIntent.putExtra("com.ralronex.narodnamuzika.extra.TRACK_INDEX", position);
            startService(msgIntent);
            // Clearing the title cache makes the next refreshPlaybackUi show the new track's
            // title.
            trackTitleView = null;

            // bind audio service to this activity
            if (!serviceBound) {
                // If the activity is not bound yet, the play intent itself is used to bind, and
                // the UI refreshes once onServiceConnected runs.
                serviceStarting = true;
                bindService(msgIntent, audioConnection,
                  Context.BIND_AUTO_CREATE); // autocreate
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean canWriteSettings () {
        // Before API 23, writing system settings needs no runtime grant, so it counts as allowed.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
          || Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission (int action, int trackIndex)
    {
        // The pending request is stored so onActivityResult can continue once the user returns
        // from the settings screen.
        pendingPermissionType = action;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick (DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          // The settings screen is opened for this app's package, and its result
                          // comes back under REQUEST_MANAGE_WRITE_SETTINGS.
                          intent.setData(Uri.parse("package:com.ralronex.narodnamuzika"));
                          startActivityForResult(intent,
                            REQUEST_MANAGE_WRITE_SETTINGS);
                          break;

                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingPermissionType = -1;
                          pendingTrackIndex = -1;
                          break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
              }
          });
    }

    private boolean hasTelephony () {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)
          getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, makes the result false.
        if (telephonyManager == null
          || telephonyManager.getPhoneType()
          != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // On return from the settings screen, the storage step runs next if the grant was
                // given and a request is pending; otherwise the request is dropped. Other request
                // codes only reach the superclass.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            // log track play action
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        Playlist playlist = this.playlist;
        // An invalid index leaves the menu empty. Each entry uses the track index as its item id,
        // which is how onContextItemSelected finds the track.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, trackIndex, 0,
                  R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_GROUP_ID, trackIndex, 0,
                  R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_GROUP_ID, trackIndex, 0,
                  R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_GROUP_ID, trackIndex, 0,
                  R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(SHARE_AUDIO_GROUP_ID, trackIndex, 0,
                  R.string.audio_context_menu_share);
            }
        }
    }

    // true if the cached copy of the given track exists on disk
    private boolean isCachedFileOnDisk (String uri) {
        // A null or empty URI, or no cache service, counts as not on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
          && new File(audioCacheService.getPath(uri)).exists();
    }

    // brings the cache states of the playlist items in line with the player
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's fields directly. The Boolean
            // result says whether any cache record changed, and onPostExecute redraws the rows
            // only in that case.
            boolean updated;
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per run, so the whole pass uses the same values.
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    // When another list is playing, the current item is AudioItem.empty(), and
                    // each item here is compared against that.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    updated = false;
                    // Checking isCancelled lets the cancel in onStop end the pass between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A record marked as downloaded is cleared when caching is off or
                                // its file is gone.
                                if (cacheItem.downloaded && !(storageReady && isCachedFileOnDisk(uri))) {
                                    audioCacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // requested. Otherwise a playing or streaming record that is not
                                // the service's current item is reset to STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isStream()) {
                                        audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                  && (!isCurrentPlaylist || !isCurrentItem)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the record unchanged, and a playing or paused current item sets
                            // updated on every pass.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only stale downloaded flags are corrected.
                    int count = playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasItem(uri) && audioCacheService.getItem(uri).downloaded
                              && !(storageReady && isCachedFileOnDisk(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                updated = false;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or a pass that changed nothing leaves the rows alone.
            if (!isCancelled() && updated && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The track-info listeners and runnables the lookup above uses (moved in from the pieces
    // Radio192090$15 to $18).
    static final class StreamInfoCallback implements StreamInfoTask.ResultListener {
        /**
         * Holds the activity directly and turns a stream lookup's result or error into dialog
         * updates.
         */
        final Radio192090 radio;
        final AudioItem item;

        StreamInfoCallback(Radio192090 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult result) {
            // showTrackInfo posts the UI work to the activity's handler.
            radio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String errMsg, int errCode) {
            // HTTP and no-status errors record the message in lastBadHtml for the next isNewHtml
            // check; other codes leave it unchanged.
            switch (errCode) {
                case StreamInfoTask.ERROR_HTTP:
                case StreamInfoTask.ERROR_NO_STATUS:
                    radio.lastBadHtml = errMsg;
                    break;
            }
            // Any failure closes the waiting dialog and tells the user.
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.handler.post(new ShowNoItemRunnable(radio));
        }
    }

    /**
     * Fills the info dialog from a file's tag data; a null TrackInfo yields an empty artist, album
     * and year.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Radio192090 radio;
        final AudioItem item;

        TrackInfoCallback(Radio192090 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // The progress dialog is removed first, then the fields are set and the info dialog is
            // shown. The stream section is cleared, since file tags have none.
            radio.removeDialog(ACTIVITY_DIALOG_PROGRESS);
            radio.trackInfoTask = null;
            radio.trackInfoTitle = item.title;
            if (ti != null) {
                radio.trackInfoArtist = ti.artist;
                radio.trackInfoAlbum = ti.album;
                radio.trackInfoYear = ti.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.pendingTrackInfoItem = null;
            radio.showDialog(ACTIVITY_DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset cannot be opened. It shows the info dialog with only the item's title
     * and description.
     */
    static final class ShowLoadErrorRunnable implements Runnable {
        final Radio192090 radio;
        final AudioItem item;

        ShowLoadErrorRunnable(Radio192090 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(ACTIVITY_DIALOG_PROGRESS);
            radio.trackInfoTask = null;
            radio.pendingTrackInfoItem = null;
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(ACTIVITY_DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and tells the user that no track info could be fetched.
     */
    static final class ShowNoItemRunnable implements Runnable {
        final Radio192090 radio;

        ShowNoItemRunnable(Radio192090 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(ACTIVITY_DIALOG_PROGRESS);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
