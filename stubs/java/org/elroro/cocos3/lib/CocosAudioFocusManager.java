// Stand-in for org.elroro.cocos3.lib.CocosAudioFocusManager of the Cocos Creator 3 engine (its
// com.cocos.lib renamed; not to be had here): takes the audio focus for the game's music and notes
// when it is lost. The engine's audio, which it would pause and resume, is not there.
package org.elroro.cocos3.lib;

import android.content.Context;
import android.media.AudioManager;

public class CocosAudioFocusManager {
    private static boolean sLoss;

    private static final AudioManager.OnAudioFocusChangeListener LISTENER = focusChange ->
            sLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

    public static void registerAudioFocusListener(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int result = audioManager.requestAudioFocus(LISTENER, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            sLoss = result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    public static void unregisterAudioFocusListener(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(LISTENER);
        }
        sLoss = false;
    }

    public static boolean isAudioFocusLoss() {
        return sLoss;
    }
}
