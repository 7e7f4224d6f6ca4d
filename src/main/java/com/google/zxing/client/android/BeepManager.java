package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Plays the scanner's result sounds, a short high beep for success and a low double beep for a
 * failure, each with a vibration.
 */
public class BeepManager {
    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void playSuccessAndVibrate() {
        play(ToneGenerator.TONE_PROP_BEEP);
        vibrate(new long[]{0, VIBRATE_MS});
    }

    public void playFailAndVibrate() {
        play(ToneGenerator.TONE_PROP_NACK);
        vibrate(new long[]{0, VIBRATE_MS, 100, VIBRATE_MS});
    }

    private void play(int tone) {
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            generator.startTone(tone, BEEP_MS);
            activity.getWindow().getDecorView().postDelayed(generator::release, BEEP_MS * 2);
        } catch (RuntimeException e) {
            // No audio output is available; the vibration still tells the result.
        }
    }

    private void vibrate(long[] pattern) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, -1);
        }
    }
}
