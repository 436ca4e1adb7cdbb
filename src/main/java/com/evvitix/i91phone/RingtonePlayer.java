/*
 * Plays the user's default ringtone and a repeating vibration, following the device's ringer mode,
 * ring volume and vibrate setting. Sound runs on a dedicated HandlerThread whose handler polls
 * every 100 ms: it replays the ringtone when it finishes and drops it once a stop has been asked.
 * Vibration runs on its own thread until interrupted. ring, stopRing and updateRingerMode each
 * hold the player's monitor, so they never interleave over the vibratorThread field or the
 * worker's ringtone. updateRingerMode re-reads the audio settings mid-ring and starts or stops
 * each part to match.
 */
package com.evvitix.i91phone;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

public class RingtonePlayer {

    private static final String TAG = ".RingtonePlayer";
    Context context;
    Vibrator vibrator;
    HandlerThread ringerThread;
    private static final int VIBRATE_LENGTH = 1000;
    private static final int PAUSE_LENGTH = 1000;
    private RingtonePlayer.RingWorkerHandler ringerWorker;
    Uri customRingtoneUri;
    /**
     * Non-null from the moment a vibration loop is started until stopVibrator clears it; ring and
     * updateRingerMode test it so they never start a second loop.
     */
    VibratorThread vibratorThread;

    public RingtonePlayer(Context aContext) {

        context = aContext;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The worker handler is built on this thread's looper, so ringtone play and stop calls run
        // off the caller's thread.
        ringerThread = new HandlerThread("RingerThread");
        ringerThread.start();
        ringerWorker = new RingtonePlayer.RingWorkerHandler(ringerThread.getLooper());
    }

    public void ring() {

        synchronized (this) {

            Log.v(TAG, "ring");
            AudioManager audioManager =
                    (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // The default ringtone is looked up on every call, so a change in the user's settings
            // applies from the next ring.
            Uri ringUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
            Ringtone r = RingtoneManager.getRingtone(context, ringUri);
            // This runs before the ringer-mode checks. It stops any ringtone the worker still
            // holds and clears a pending stop request, even when the mode below leads to no sound.
            ringerWorker.setRingtone(r);

            int ringerMode = audioManager.getRingerMode();
            if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
                    int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                    // Vibration starts when the ringer vibrate setting is on or the phone is in
                    // vibrate mode.
                    if (vibratorThread == null && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                        vibratorThread = new VibratorThread();
                        vibratorThread.start();
                    }
                // Sound is skipped in vibrate mode or at zero ring volume. For example, normal
                // mode with volume 0 and the vibrate setting on gives vibration only.
                if ((ringerMode != AudioManager.RINGER_MODE_VIBRATE) && (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0)) {
                    if (r != null) {
                        ringerWorker.startRinging(audioManager);
                    }
                }
            }
        }
    }

    public boolean isRinging()
    {
        // True while the worker holds a ringtone that has not been asked to stop, or while a
        // vibrator thread exists.
        return !ringerWorker.isStopped() || vibratorThread != null;
    }

    public void stopRing() {

        synchronized (this) {

            Log.v(TAG, "stopRing");
            stopVibrator();
            stopRinger();
        }
    }

    private void stopRinger() {

        // This only flags the stop. The worker's next poll, within about 100 ms, stops the
        // ringtone and releases it.
        ringerWorker.askStop();
    }

    private void stopVibrator() {

        if (vibratorThread != null) {
            // The interrupt wakes the thread from its sleep, which ends its loop and cancels
            // vibration in its finally block.
            vibratorThread.interrupt();
            try {
                // Waits at most 250 ms, then clears the field either way so a later ring can start
                // a fresh thread.
                vibratorThread.join(250);
            } catch (InterruptedException e) {}
            vibratorThread = null;
        }
    }

    public void updateRingerMode() {

        AudioManager audioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        synchronized (this) {

            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                // The monitor is reentrant, so calling the synchronized stopRing from inside this
                // block does not block.
                stopRing();
            } else {
                int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
                if (vibratorThread == null && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON || ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                    vibratorThread = new VibratorThread();
                    vibratorThread.start();
                } else if (vibrateSetting != AudioManager.VIBRATE_SETTING_ON && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
                    stopVibrator();
                }

                if ((ringerMode == AudioManager.RINGER_MODE_VIBRATE) || (audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0)) {
                    stopRinger();
                } else {
                    // A stopped ring has dropped its ringtone, so ring() sets a new one and clears
                    // the stop request before the sound starts again.
                    ring();
                }
            }
        }
    }

    private class VibratorThread extends Thread {

        public void run() {

            try {
                while (true) {
                    // vibrate returns without waiting, so sleeping for both lengths gives 1000 ms
                    // of vibration then 1000 ms of stillness per cycle.
                    vibrator.vibrate(VIBRATE_LENGTH);
                    Thread.sleep(PAUSE_LENGTH+VIBRATE_LENGTH);
                }
            } catch (InterruptedException ex) {

            } finally {
                vibrator.cancel();
            }
        }
    };

    private class RingWorkerHandler extends Handler {

        /**
         * Set by askStop and cleared by setRingtone, both under the handler's monitor.
         */
        private Boolean askedStopped = false;
        private Ringtone ringtone = null;
        public static final int PROGRESS_RING      = 0;

        public RingWorkerHandler(Looper looper) {
            super(looper);
        }

        /**
         * Posts the first poll only when a ringtone is held; from then on each poll schedules the
         * next one.
         */
        public void startRinging(AudioManager audioManager) {
            if (ringtone != null) {
                Message m1 = ringerWorker.obtainMessage(RingWorkerHandler.PROGRESS_RING);
                m1.arg1 = PROGRESS_RING;
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                ringerWorker.sendMessage(m1);
            }
        }

        synchronized public void setRingtone(Ringtone r) {
            if (ringtone != null) {
                ringtone.stop();
            }
            ringtone = r;
            askedStopped = false;
        }

        synchronized public void askStop() {
            askedStopped = true;
        }

        synchronized public boolean isStopped() {
            return askedStopped || ringtone == null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (ringtone != null) {
                switch (msg.arg1) {

                    case PROGRESS_RING:
                        synchronized (this) {
                            // On a stop request the ringtone is stopped and released, and no
                            // further poll is scheduled, which ends the loop.
                            if (askedStopped) {
                                ringtone.stop();
                                ringtone = null;
                                break;
                            }
                        }
                        // Playback restarts whenever the ringtone has finished, so a short tone
                        // repeats with a gap of up to 100 ms.
                        if (!ringtone.isPlaying()) {
                            ringtone.play();
                        }
                        Message msgBis = ringerWorker.obtainMessage(PROGRESS_RING);
                        msg.arg1 = PROGRESS_RING;
                        ringerWorker.sendMessageDelayed(msgBis, 100);
                        break;
                }
            }
        }
    }
}
