/*
 * Drives call audio: it turns the speakerphone on and reads its state, plays a ringback or a
 * no-balance tone on the voice-call stream, and stops the tone while setting a given audio mode.
 * The single instance, created on the first getInstance, holds the context and at most one
 * ToneGenerator. AudioManager is looked up through that context on every call.
 */
package io.dial.call.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 提示音与免提
 */
public class VoiceManager {
    private Context mContext;

    private ToneGenerator mToneGenerator;

    /**
     * Each call replaces the context of the single instance, as DialHandlerListener does.
     */
    public static VoiceManager getInstance(Context context) {
        // Later calls replace the context for every holder of the instance.
        VoiceManagerHolder.mInstance.mContext = context;
        return VoiceManagerHolder.mInstance;
    }

    private static final class VoiceManagerHolder {
        static final VoiceManager mInstance = new VoiceManager();
    }

    private VoiceManager() {

    }

    private AudioManager getAudioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 打开免提
     */
    public void setSpeaker() {
        getAudioManager().setSpeakerphoneOn(true);
    }

    public boolean getSpeaker() {
        return getAudioManager().isSpeakerphoneOn();
    }

    /**
     * 播放回拨音，一次
     */
    public void startDirectVoice() {
        playTone(ToneGenerator.TONE_SUP_RINGTONE, 3000);
    }

    /**
     * 余额不足提示音
     */
    public void startVoiceNoBalance() {
        playTone(ToneGenerator.TONE_PROP_NACK, 1000);
    }

    /**
     * 停止提示音，并恢复音频模式
     */
    public void stopVoice(int mode) {
        // With no tone playing, only the audio mode is set.
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            mToneGenerator.release();
            mToneGenerator = null;
        }
        getAudioManager().setMode(mode);
    }

    private void playTone(int tone, int durationMs) {
        // Starting a new tone releases the previous generator first, which cuts off any tone still
        // sounding.
        if (mToneGenerator != null) {
            mToneGenerator.release();
        }
        mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        mToneGenerator.startTone(tone, durationMs);
    }
}
