/*
 * Plays game sounds from a SoundPool owned by a background HandlerThread, so loading and playback
 * run off the caller's thread in the order requested. The static entry points share one instance
 * with a client count. The first initSounds starts the thread and posts a load message, and later
 * calls only add to the count. The cleanup that brings the count back to zero posts a message that
 * stops the looper and releases the pool. Calls made in the wrong order are reported as non-fatal
 * errors, not thrown.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseIntArray;

import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.solitaire.klondike.R;

class SoundManager {

	static class SoundHandler extends Handler {

		/**
		 * At most four streams play at once.
		 */
		private final SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		private final SparseIntArray soundPoolMap = new SparseIntArray(8);
		/**
		 * Only the latest stream ID is kept, so cleanup stops just that stream before releasing
		 * the pool.
		 */
		private int streamID;

		SoundHandler(Looper looper) {
			super(looper);
		}

		private void loadSounds() {
			try {
				Context context = CardGameApplication.getAppContext();
                // Keys are the IDs callers pass to playSound, each mapped to the pool's sample ID;
                // playSound(3) plays the applause resource.
                soundPoolMap.put(0, soundPool.load(context, R.raw.put_card, 1));
				soundPoolMap.put(1, soundPool.load(context, R.raw.shuffle, 1));
				soundPoolMap.put(2, soundPool.load(context, R.raw.undo, 1));
				soundPoolMap.put(3, soundPool.load(context, R.raw.applause, 1));
				soundPoolMap.put(7, soundPool.load(context, R.raw.disappointment, 1));
				soundPoolMap.put(4, soundPool.load(context, R.raw.get_card, 1));
				soundPoolMap.put(5, soundPool.load(context, R.raw.tik, 1));
				soundPoolMap.put(6, soundPool.load(context, R.raw.tak, 1));
				soundPoolMap.put(8, soundPool.load(context, R.raw.spider_deal_full, 1));
				soundPoolMap.put(10, soundPool.load(context, R.raw.spider_deal_part2, 1));
				soundPoolMap.put(9, soundPool.load(context, R.raw.waste, 1));
				soundPoolMap.put(11, soundPool.load(context, R.raw.u_u, 1));
			} catch (Throwable t) {
				NonFatalError.collectReport(t);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // load sounds
				loadSounds();
				break;
			case 1: // play
				try {
					// An ID with no mapping reads as 0 from the SparseIntArray.
					int id = soundPoolMap.get(msg.arg1);
					streamID = soundPool.play(id, 1f, 1f, 0, 0, 1f);
				} catch (Throwable t) {
					NonFatalError.collectReport(t);
				}
				break;
			case 2: // cleanup
				// Quitting the looper drops any messages still queued behind this one.
				getLooper().quit();
				soundPool.stop(streamID);
				soundPool.release();
				break;
			}
		} // handleMessage()

	}

	private SoundHandler soundHandler;
	/**
	 * The count is static while the handler belongs to the instance; with the single static
	 * instance they stay in step.
	 */
	private static int clientsCount = 0;
	private static final SoundManager soundManager = new SoundManager();

	public static void initSounds() {
		soundManager.initSoundsInternal();
	}

	public static void playSound(int soundID) {
		soundManager.playSoundInternal(soundID);
	}

	public static void cleanup() {
		soundManager.cleanupInternal();
	}

	private void initSoundsInternal() {
		try {
			if (clientsCount > 0) {
				clientsCount++;
			} else {
				HandlerThread handlerThread =
					new HandlerThread("Solitaire.SoundHandlerThread");
				handlerThread.start();
				soundHandler = new SoundHandler(handlerThread.getLooper());
				// Loading is the thread's first message, so play messages sent later are handled
				// after the samples are requested.
				soundHandler.sendEmptyMessage(0);
				clientsCount++;
			}
		} catch (Throwable t) {
			NonFatalError.collectReport(t);
		}
	}

	private void playSoundInternal(int soundID) {
		try {
			// Playing before initSounds, or after the last cleanup, is reported instead of thrown.
			if (clientsCount < 1) {
				throw new IllegalStateException("playSound before initSounds");
			}
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = soundID;
			soundHandler.sendMessage(msg);
		} catch (Throwable t) {
			NonFatalError.collectReport(t);
		}
	}

	private void cleanupInternal() {
		try {
			if (clientsCount < 1) {
				throw new IllegalStateException("cleanup before initSounds");
			}
			// Only the last client's cleanup posts the stop; nulling the handler makes a later
			// initSounds build a new thread.
			if (--clientsCount == 0) {
				soundHandler.sendEmptyMessage(2);
				soundHandler = null;
			}
		} catch (Throwable t) {
			NonFatalError.collectReport(t);
		}
	}

}
