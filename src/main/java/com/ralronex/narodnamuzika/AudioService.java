/*
 * Runs one MediaPlayer for the playlist that a bound station sets, and turns start, pause, stop,
 * next and previous commands into player calls. A new track goes through startItem, which replaces
 * the player and prepares it asynchronously; onPrepared then starts it, and onCompletion asks the
 * playlist for the next track or stops. Every state change goes through setState, which mirrors it
 * into the playlist and broadcasts it to this app's package only. Failures in setup or from the
 * player release it, fall back to Stopped and broadcast the message.
 */
package com.ralronex.narodnamuzika;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time through MediaPlayer, for whichever station handed
 * it over. Stations bind it (ServiceBinder), start it with the action strings below, and follow
 * it through its broadcasts: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.ralronex.narodnamuzika.audio.action.START";
    public static final String ACTION_PAUSE = "com.ralronex.narodnamuzika.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.ralronex.narodnamuzika.audio.action.STOP";
    public static final String ACTION_NEXT = "com.ralronex.narodnamuzika.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.ralronex.narodnamuzika.audio.action.PREVIOUS";

    public static final String BROADCAST_STATE_CHANGED = "com.ralronex.narodnamuzika.broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.ralronex.narodnamuzika.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ralronex.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.ralronex.narodnamuzika.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_ERROR = "com.ralronex.narodnamuzika.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.ralronex.narodnamuzika.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.ralronex.narodnamuzika.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.ralronex.narodnamuzika.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.ralronex.narodnamuzika.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.ralronex.narodnamuzika.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.ralronex.narodnamuzika.extra.ERROR_MESSAGE";
    /** With ACTION_START: the track's copy in the audio cache, played in place of its uri. */
    public static final String EXTRA_CACHED_PATH = "com.ralronex.narodnamuzika.extra.CACHED_PATH";

    /** Which kind of screen drives playback (stations set 3); sent back with each state change. */
    public int playerType;

    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * setState also copies this into the playlist, so whoever holds the list can read it.
     */
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            // A missing extra keeps the previous player type; a missing index becomes -1, meaning
            // the list's current track.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_CACHED_PATH));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track starts only when the list reports it moved on; otherwise nothing
            // changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startItem(playlist.getCurrentItem(), null);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startItem(playlist.getCurrentItem(), null);
            }
        }
        // The system does not recreate the service after killing it; a station must start it
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player so that it does not outlive the service.
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto play on, the list's current track starts at once. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(playlist.getCurrentIndex(), null);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing a live stream rather than a file. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.kind.isStream();
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track's title (its uri when untitled), or the "no track" text. */
    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds into the playing or paused track, or -1 when none is. */
    public int getPosition() {
        // Asked only in Playing or Paused, where the player holds a loaded track; otherwise -1.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** Back to the start of the loaded track. */
    public void resetPlayback() {
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(0);
        }
        // Sent even when no player is loaded, so listeners show 0 either way.
        sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    /**
     * Plays the list's track at index (-1: its current one). A paused track resumes, the playing
     * one goes on; any other starts from its beginning, from cachedPath when that is given.
     */
    private void play(int index, String cachedPath) {
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // E.g. index 3 picks track 3 and makes it current, while -1 keeps the current index; a
        // null item ends the call with no error broadcast.
        int i = index >= 0 ? index : playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(i);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(i);
        // isSameAs(null) is false, so on the first play, with no currentItem, both tests fail and
        // startItem runs; the same track while Preparing is left alone.
        if (item.isSameAs(currentItem) && isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!(item.isSameAs(currentItem) && (isPlaying() || isPreparing()))) {
            startItem(item, cachedPath);
        }
    }

    private void startItem(AudioItem item, String cachedPath) {
        // The old player is released first so that only one exists; currentItem is set before
        // setup so that onError can name the track.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocalAsset()) {
                // Asset uris are relative to the playlist folder: folder radio1 and uri a.mp3 open
                // radio1/a.mp3, while an empty folder opens a.mp3 as is.
                String name = playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own hold on the descriptor, so closing it once
                // setDataSource has returned does not stop playback.
                afd.close();
            } else {
                player.setDataSource(cachedPath != null ? cachedPath : item.uri);
            }
            // Preparation runs in the background; onPrepared starts playback later, and failures
            // found then arrive through onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A setup failure releases the player and broadcasts ERROR, and returning here skips
            // the track-changed broadcasts.
            error(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
        // Must come before the now-playing text: getNowPlayingText answers no track while the
        // state is Stopped, as it is on the first start.
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void pause() {
        // Pausing is ignored while preparing or stopped; the position sent lets stations show
        // where playback halted.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition()));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Unlike error, which also ends in Stopped, this stops the service too.
        stopSelf();
    }

    private void error(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Carries the playerType set by the last ACTION_START along with the new state's name.
        sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Intent broadcast(String action) {
        // setPackage limits delivery to receivers in this app.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the list decides what follows (repeat and shuffle); nothing more stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the list does not move on, stop ends the service as well as playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startItem(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.error_playing_track, currentItem != null ? currentItem.toString() : ""));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance to the next track.
        return true;
    }
}
