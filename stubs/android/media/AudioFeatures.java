package android.media;

import android.content.Context;

/**
 * Stand-in for the vendor ROM's audio extras (android.media.AudioFeatures). The device supports
 * the "delta" stream volume, which here is the stream's own volume index, handed on to the stock
 * AudioManager.
 */
public class AudioFeatures {

    private final AudioManager audioManager;

    public AudioFeatures(Context context, String params, Object extra) {
        audioManager = context.getSystemService(AudioManager.class);
    }

    // Reached through reflection by SystemFeatures.isDeltaStreamVolumeSupported.
    public boolean isSupportDeltaStreamVolume() {
        return true;
    }

    public int getDeltaStreamVolumeMax(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    public int getDeltaStreamVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    public void setDeltaStreamVolume(int streamType, int index, int flags) {
        audioManager.setStreamVolume(streamType, index, flags);
    }
}
