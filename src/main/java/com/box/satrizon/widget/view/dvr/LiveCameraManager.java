/*
 * Manages up to eight camera channels, each a HiCamera paired with a SessionCallback that writes
 * its events into shared per-channel arrays. A caller creates cameras through the constructor or
 * setCameras, then calls connectCamera and bindMonitor. When the callback reports session state 4,
 * the channel is marked connected and a StreamRetryTask thread starts. That thread calls
 * startLiveShow every couple of seconds, using the bound or fallback monitor, until IO control
 * 4097 sets liveStarted. Callback threads write connected, liveStarted, monitors and stopped, and
 * retry threads read them. release stops retry threads, then live shows, then disconnects and
 * removes cameras on a background thread.
 */
package com.box.satrizon.widget.view.dvr;

import android.content.Context;

import app.util.AppLogger;

import com.velrevia.callback.ICameraIOSessionCallback;
import com.velrevia.control.HiCamera;
import com.velrevia.control.HiGLMonitor;

import java.util.Arrays;

public class LiveCameraManager {

	// 最大8通道
	public HiCamera[] cameras;
	/**
	 * One callback per channel index, kept so removeCamera can unregister the same instance and
	 * setCameras can reuse it.
	 */
	private SessionCallback[] callbacks;
	private volatile boolean[] connected; // set once the session state reports 4
	private volatile boolean[] liveStarted; // set on IO control 4097, cleared on 4098
	public int[] streamTypes; // 0 没有流要显示
	private volatile boolean stopped;
	/**
	 * The five per-channel public methods ignore any index at or above this count, although every
	 * array has 8 slots.
	 */
	public int cameraCount = 0;
	/**
	 * Monitor set by bindMonitor for each channel; the retry task prefers it over
	 * fallbackMonitors, and stopLiveShow2 clears it.
	 */
	private HiGLMonitor[] monitors;
	/**
	 * One StreamRetryTask thread per channel at most, started from receiveSessionState and
	 * interrupted by release.
	 */
	private Thread[] retryThreads;
	private Context context;
	
	/**
	 * Indexed by channel number and read by the retry task only when no monitor is bound for that
	 * channel.
	 */
	private HiGLMonitor[] fallbackMonitors;

	public LiveCameraManager(Context c) {
		this(c, null, null, null);
	}

	public LiveCameraManager(Context c, String[] uids, String[] users,
			String[] pwds) {
		this.context = c;
		this.cameras = new HiCamera[8];
		this.callbacks = new SessionCallback[8];
		streamTypes = new int[8];
		connected = new boolean[8];
		liveStarted = new boolean[8];
		monitors = new HiGLMonitor[8];
		retryThreads = new Thread[8];
		if (uids != null) {
			Arrays.fill(connected, false);
			Arrays.fill(liveStarted, false);
			Arrays.fill(cameras, null);
			// uids, users and pwds are read at the same index, so users and pwds need at least
			// uids.length entries, and only 8 slots exist.
			cameraCount = uids.length;
			for (int i = 0; i < uids.length; i++) {
				cameras[i] = new HiCamera(context, uids[i], users[i], pwds[i]);
				callbacks[i] = new SessionCallback(i);
				// The listener is registered here, before connectCamera calls connect, so this
				// channel's session events reach its own SessionCallback.
				cameras[i].registerIOSessionListener(callbacks[i]);
			}
		}

	}

	public void release() {
		// Set first so every StreamRetryTask leaves its loop at its next stopped check.
		stopped = true;
		int i;
		// 等待所有线程完成
		// Re-interrupt a live thread until it ends; after 100 waits give up on all
		int loops = 0;
		// i advances only when slot i is empty or its thread has ended; loops counts sleeps across
		// all slots, so the wait ends after 101 sleeps of 10 ms, roughly one second in total.
		for (i = 0; i < retryThreads.length;) {
			if (retryThreads[i] != null) {
				retryThreads[i].interrupt();
				if (retryThreads[i].isAlive()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (++loops > 100)
						break;
					continue;
				}
			}
			i++;
		}

		// Stop all live shows
		for (i = 0; i < 8; i++) {
			// stopLiveShow2 returns early for unconfigured or unconnected channels, so looping
			// over all 8 slots only affects live ones.
			stopLiveShow2(i);
		}

		// release returns at once; disconnect and removal happen on this thread after a 100 ms
		// sleep.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				for (int i = 0; i < 8; i++) {
					disconnectCamera(i);
				}
				// disconnectCamera has already set connected to false, so removeCamera only
				// unregisters the listener and empties the slot.
				for (int i = 0; i < 8; i++) {
					removeCamera(i);
				}
			}

		}).start();		
	}

	public void setFallbackMonitors(HiGLMonitor[] _monitors){
		this.fallbackMonitors = _monitors;
	}	
	
	/**
	 * Removes every existing camera first, then builds one per uid; callbacks are reused by index
	 * because each holds only its channel number.
	 */
	public void setCameras(String[] uids, String[] users, String[] pwds) {
		if (uids != null) {
			for (int i = 0; i < 8; i++) {
				removeCamera(i);
			}
			Arrays.fill(cameras, null);
			cameraCount = uids.length;
			for (int i = 0; i < uids.length; i++) {
				if (cameras[i] == null) {
					cameras[i] = new HiCamera(context, uids[i], users[i],
							pwds[i]);
					if (callbacks[i] == null)
						callbacks[i] = new SessionCallback(i);
					cameras[i].registerIOSessionListener(callbacks[i]);
					// The new camera has no session yet, so both flags start false until the
					// callbacks set them.
					connected[i] = false;
					liveStarted[i] = false;
				}
			}
		}
	}

	/**
	 * Disconnects only a connected camera, then unregisters its listener and empties the slot;
	 * later calls for this channel return at the null check.
	 */
	public void removeCamera(int channel) {
		if (channel < 0 || channel >= cameraCount)
			return;
		if (cameras[channel] == null)
			return;

		if (connected[channel])
			cameras[channel].disconnect(1);
		connected[channel] = false;
		if (callbacks[channel] != null)
			cameras[channel].unregisterIOSessionListener(callbacks[channel]);
		cameras[channel] = null;
	}

	/**
	 * connected is not set here; it becomes true only when receiveSessionState reports state 4
	 * after connect.
	 */
	public void connectCamera(int channel, int streamtype) {
		if (channel < 0 || channel >= cameraCount)
			return;
		if (cameras[channel] == null)
			return;
		if (!connected[channel]) {
			cameras[channel].connect(); // trigger onSession
		}
		streamTypes[channel] = streamtype;
		stopped = false; // 确保循环线程运行
	}

	// startPlay
	public boolean bindMonitor(int channel, HiGLMonitor m) {
		if (channel < 0 || channel >= cameraCount)
			return false;
		if (cameras[channel] == null)
			return false;
		monitors[channel] = m;
		if (!connected[channel])
			return false;
		if (liveStarted[channel]) {
			cameras[channel].setLiveShowMonitor(m); // give a new monitor
		}
		return true;

	}

	public void disconnectCamera(int channel) {
		if (channel < 0 || channel >= cameraCount)
			return;
		if (cameras[channel] == null)
			return;
		if (connected[channel]) {
			cameras[channel].disconnect(1);
		}
		connected[channel] = false;
		// 0 is the value the field comment uses for no stream to show.
		streamTypes[channel] = 0;
	}

	/**
	 * Returns before clearing the monitor if the channel is unconnected, so such a channel keeps
	 * its bound monitor. liveStarted is cleared at once rather than waiting for IO control 4098.
	 */
	public void stopLiveShow2(int channel) {
		if (channel < 0 || channel >= cameraCount)
			return;
		if (cameras[channel] == null)
			return;
		if (!connected[channel])
			return;
		monitors[channel] = null;
		if (liveStarted[channel]) {
			cameras[channel].stopLiveShow();
		}
		liveStarted[channel] = false;
	}

	// Ensure stream is always refreshed
	// 确保每一路数据流都是正常开启的
	class StreamRetryTask implements Runnable {
		private int channel = 0;
		private long intervaltime;

		public StreamRetryTask(int _channel) {
			channel = _channel;
			// Attempts are staggered by channel: channel 0 waits 2000 ms, channel 3 waits 2300 ms
			// and channel 7 waits 2700 ms.
			intervaltime = 2000 + channel * 100;
		}

		@Override
		public void run() {
			// An interrupt during sleep is caught below and the loop goes on to the stopped check,
			// so release ends the thread through stopped.
			while (!Thread.interrupted() && !stopped && cameraCount > 0) {
				try {
					Thread.sleep(intervaltime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopped)
					break;
				// Each of these exits ends the thread for good; a new one starts only on the next
				// session state 4.
				if (cameras[channel] == null)
					break;
				if (!connected[channel])
					break;
				if (liveStarted[channel])
					break;
				// The bound monitor takes priority over the fallback; with neither, the task waits
				// another interval.
				HiGLMonitor m = null;
				if (monitors[channel] != null)
					m = monitors[channel];
				else if (fallbackMonitors != null)
					if (fallbackMonitors[channel] != null)
						m =  fallbackMonitors[channel];
				
				if (m == null)
					continue;

				// Repeated every interval until IO control 4097 sets liveStarted and the check
				// above ends the loop.
				cameras[channel].startLiveShow(1, m);
			}
		}

	};

	/**
	 * Holds only a channel index; events for a slot whose camera was removed leave the flags
	 * unchanged.
	 */
	class SessionCallback implements ICameraIOSessionCallback {

		private int channel = 0;

		public SessionCallback(int _channel) {
			channel = _channel;
		}

		@Override
		public void receiveIOCtrlData(HiCamera hicam, int resultId,
				byte[] datas, int len) {

			switch (resultId) {

			case 4098: // live show stopped
				if (cameras[channel] != null) {
					liveStarted[channel] = false;
				}
				break;
			case 4097: // live show started
				if (cameras[channel] != null) {
					liveStarted[channel] = true;
					AppLogger.logInfo("RenderPKG_hicam",
							"Live " + channel + " OK!");
				}

				break;
			default:
				break;
			}

		}

		@Override
		public void receiveSessionState(HiCamera hicam, int resultId) {

			switch (resultId) {
			case 4: // session ready: mark connected and start the retry thread
				if (cameras[channel] != null)
				{
					connected[channel] = true;
					AppLogger.logInfo("RenderPKG_hicam",
							"Init " + channel + " OK!");
				}
				// A thread is created only if none exists or the last one ended, so repeated state
				// 4 reports don't stack threads on one channel.
				if (retryThreads[channel] == null
						|| !retryThreads[channel].isAlive()) {
					retryThreads[channel] = new Thread(new StreamRetryTask(
							channel));
					retryThreads[channel].start();
				}

				break;
			default:
				break;
			}
		}

	}

}
