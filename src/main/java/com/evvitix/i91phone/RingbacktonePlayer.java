package com.evvitix.i91phone;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

/**
 * Loops an asset ringback tone on its own HandlerThread, which SipService quits when it is
 * destroyed.
 */
public class RingbacktonePlayer {

	private static final String TAG = ".RingbacktonePlayer";

	Context context;

	HandlerThread ringerThread;
	private RingWorkerHandler ringerWorker;

	public RingbacktonePlayer(Context aContext) {
		context = aContext;

		ringerThread = new HandlerThread("RingerThread");
		ringerThread.start();

		ringerWorker = new RingWorkerHandler(ringerThread.getLooper());
	}

	public void ring() {
		synchronized(this){

			Log.v(TAG, "ring");

			// TODO set ringback tone volume
			final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			ringerWorker.startRinging(audioManager);

		}
	}

	public boolean isRinging() {
		return ringerWorker.isStopped() == false;
	}

	public void stopRing() {
		synchronized(this){

			Log.v(TAG, "stopRing");

			stopRinger();
		}
	}

	private void stopRinger() {
		ringerWorker.askStop();
	}

	// Plays the ringback tone in a loop driven by messages
	// processed on the ringer thread
	private class RingWorkerHandler extends Handler {

		public static final int PROGRESS_RING = 0;

		private Boolean askedStopped = false;
		private MediaPlayer ringbacktonePlayer = null;

		public RingWorkerHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Clears the stop flag, then creates the player if needed and starts the polling loop.
		 * Calling it while already ringing adds a second loop of messages.
		 */
		public void startRinging(AudioManager audioManager) {

			askedStopped = false;

			if (ringbacktonePlayer == null) {
				ringbacktonePlayer = new MediaPlayer();

				try {

					AssetFileDescriptor afd = context.getAssets().openFd("sounds/phone-calling-1.mp3");

					ringbacktonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					// The player replays the tone itself, so it never completes while it rings: a
					// completed player takes no prepare, and each completion would start a second
					// loop of messages.
					ringbacktonePlayer.setLooping(true);
					ringbacktonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// playback finished: trigger the ring loop again
							Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
							msg.arg1 = PROGRESS_RING;
							ringerWorker.sendMessage(msg);
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			Message msg = ringerWorker.obtainMessage(PROGRESS_RING);
			msg.arg1 = PROGRESS_RING;

			// this should be called only on event (not thread) thread
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

			ringerWorker.sendMessage(msg);
		}

		public synchronized void askStop() {
			askedStopped = true;
		}

		public synchronized boolean isStopped() {
			// Counts as stopped once a stop is requested, before the worker has released the
			// player.
			return askedStopped || ringbacktonePlayer == null;
		}

		@Override
		public void handleMessage(Message msg) {

			// a loop whose player another loop has released ends here
			if (msg.arg1 == PROGRESS_RING && ringbacktonePlayer != null) {

				// check if asked to stop ringing
				synchronized (this) {

					if (askedStopped == true) {
						Log.v(TAG, "ringbacktonePlayer.release");

						// User asked to stop -> clean
						if (ringbacktonePlayer.isPlaying())
							ringbacktonePlayer.stop();

						ringbacktonePlayer.release();
						ringbacktonePlayer = null;

						// abort loop
						return;
					}
				}

				if (!ringbacktonePlayer.isPlaying()) {
					try {
						Log.v(TAG, "ringbacktonePlayer.start");

						ringbacktonePlayer.prepare();
						ringbacktonePlayer.start();

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				Message msgBis = ringerWorker.obtainMessage(PROGRESS_RING);
				msg.arg1 = PROGRESS_RING;

				// wait 100ms before next Message
				ringerWorker.sendMessageDelayed(msgBis, 100);
			}
		}
	}
}
