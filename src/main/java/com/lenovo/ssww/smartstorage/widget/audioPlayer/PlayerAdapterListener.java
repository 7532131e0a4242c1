package com.lenovo.ssww.smartstorage.widget.audioPlayer;

/**
 * An interface for a dependent component that performs media play related work,
 * typically a {@link android.media.MediaPlayer}.
 */
public interface PlayerAdapterListener {
    /**
     * mediaPath is taken as given; this interface imposes no format on it.
     */
    void loadMedia(String mediaPath);

    void release();

    boolean isPlaying();

    void play();

    void reset();

    void pause();

    void seekTo(int position);

    void medisaPreparedCompled();
}
