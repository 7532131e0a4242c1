/*
 * Requests and abandons transient music-stream audio focus through the system AudioManager, and
 * forwards focus changes to the registered AudioListener: any gain calls start and any loss calls
 * pause. The manager and focus listener are created lazily on the first request and then reused,
 * so release abandons the same registration that request made.
 */
package com.lenovo.ssww.smartstorage.widget.audioPlayer;

import android.content.Context;
import android.media.AudioManager;

import com.lenovo.ssww.smartstorage.MyApplication;

public class AudioFocusManager{
    private static final String TAG = "AudioFocusManager";

    private AudioManager mAudioManager;
    private AudioListener audioListener;
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

    /**
     * Does nothing until requestTheAudioFocus has run, because both fields are only set there.
     */
    public void releaseTheAudioFocus(){
        if (mAudioManager != null && mAudioFocusChangeListener != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }
    }

    /**
     * 播放时请求音频焦点，返回请求的执行结果如下：
     * public static final int AUDIOFOCUS_REQUEST_FAILED = 0;//请求没有被响应
     * public static final int AUDIOFOCUS_REQUEST_GRANTED = 1;//请求被响应
     */
    public int requestTheAudioFocus() {

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        }

        // Built once so that abandonAudioFocus gets the exact listener instance that was
        // registered.
        if (mAudioFocusChangeListener == null) {
            mAudioFocusChangeListener = focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        // The field is read when the callback fires, so a listener set after the
                        // request still receives events; with none set, changes are dropped.
                        if (audioListener != null) {
                            audioListener.start();
                        }
                        break;
                    // Even a loss that allows ducking pauses playback instead of lowering the
                    // volume.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (audioListener != null) {
                            audioListener.pause();
                        }
                        break;
                }
            };
        }
        // Request audio focus for playback
        return mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void setAudioListener(AudioListener playerListener) {
        this.audioListener = playerListener;
    }

    public interface AudioListener {
        void pause();

        void start();
    }
}
