/*
 * Wraps one MediaPlayer, which loadMedia creates on first use and resets for later paths.
 * loadMedia prepares asynchronously; the prepared callback reports the duration, position 0 and
 * state 4, after which play may start playback. While playing, a runnable on a main-looper handler
 * reports the position every second and stops rescheduling itself once playback stops. Completion,
 * errors, pause, reset and release all remove it. release frees the player, so the next loadMedia
 * builds a new one.
 */
package com.lenovo.ssww.smartstorage.widget.audioPlayer;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one audio URL with android.media.MediaPlayer and reports to a PlaybackInfoListener:
 * states 4 (prepared), 3 (completed) and -1 (error), the duration once prepared and the position
 * every second while playing.
 */
public class MediaPlayerHelper implements PlayerAdapterListener {

    public static final int STATE_COMPLETED = 3;
    public static final int STATE_PREPARED = 4;
    public static final int STATE_ERROR = -1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /**
     * The main-looper handler makes position callbacks arrive on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mMediaPlayer;
    private PlaybackInfoListener mListener;

    private final Runnable mPositionUpdate = new Runnable() {
        @Override
        public void run() {
            // Once playback has stopped the runnable stops posting itself, so the loop ends even
            // if nothing removes it.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                if (mListener != null) {
                    mListener.onPositionChanged(mMediaPlayer.getCurrentPosition());
                }
                mHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    public void setPlaybackInfoListener(PlaybackInfoListener listener) {
        mListener = listener;
    }

    /**
     * Starts preparing mediaPath asynchronously; play once state 4 is reported.
     */
    @Override
    public void loadMedia(String mediaPath) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // The listeners are attached only when the player is created, and are kept across
            // later resets.
            mMediaPlayer.setOnPreparedListener(mp -> medisaPreparedCompled());
            mMediaPlayer.setOnCompletionListener(mp -> {
                mHandler.removeCallbacks(mPositionUpdate);
                if (mListener != null) {
                    mListener.onStateChanged(STATE_COMPLETED);
                }
            });
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                reportError(what, extra);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
        } else {
            // Reset returns a reused player to the idle state, where setDataSource is allowed
            // again.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setDataSource(mediaPath);
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Synchronous failures of setDataSource or prepareAsync are reported like player
            // errors, with MEDIA_ERROR_UNKNOWN and extra 0.
            reportError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void reportError(int what, int extra) {
        mHandler.removeCallbacks(mPositionUpdate);
        if (mListener != null) {
            mListener.onError(what, extra);
            // onError always comes before state -1 is reported.
            mListener.onStateChanged(STATE_ERROR);
        }
    }

    /**
     * Reports the duration and the prepared state.
     */
    @Override
    public void medisaPreparedCompled() {
        if (mListener != null && mMediaPlayer != null) {
            mListener.onDurationChanged(mMediaPlayer.getDuration());
            mListener.onPositionChanged(0);
            mListener.onStateChanged(STATE_PREPARED);
        }
    }

    @Override
    public void release() {
        mHandler.removeCallbacks(mPositionUpdate);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void play() {
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            // Removing before posting guarantees that only one position loop runs at a time.
            mHandler.removeCallbacks(mPositionUpdate);
            mHandler.post(mPositionUpdate);
        }
    }

    @Override
    public void reset() {
        mHandler.removeCallbacks(mPositionUpdate);
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mHandler.removeCallbacks(mPositionUpdate);
        }
    }

    @Override
    public void seekTo(int position) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(position);
            if (mListener != null) {
                // The requested position is reported at once, not when the seek finishes.
                mListener.onPositionChanged(position);
            }
        }
    }
}
