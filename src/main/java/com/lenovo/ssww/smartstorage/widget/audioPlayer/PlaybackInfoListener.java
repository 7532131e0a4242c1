package com.lenovo.ssww.smartstorage.widget.audioPlayer;

/**
 * To communicate the current media player info
 */
public interface PlaybackInfoListener {
    void onStateChanged(int state);

    void onDurationChanged(int duration);

    void onPositionChanged(int position);

    void onPlaybackCompleted();

    /**
     * what and extra are passed on as received; no codes defined here.
     */
    void onError(int what, int extra);

    void preparedCompled();
}
