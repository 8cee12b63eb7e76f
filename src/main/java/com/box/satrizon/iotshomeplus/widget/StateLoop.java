/*
 * Runs a state-driven loop on its own worker thread. Each pass looks up the handler for the
 * current state, calls it when at least intervalMillis has passed since its last call, then pauses
 * for a time derived from speedLevel. Handlers must be registered before a start, because the loop
 * ends at once when the map is empty. The loop also ends on stop or after maxRuns handler calls,
 * and its finally block clears the worker so the loop can be started again.
 */
package com.box.satrizon.iotshomeplus.widget;

import java.util.HashMap;

public class StateLoop implements  Runnable{
	public class StateException extends RuntimeException{
		public StateException(String message) {
			super(message);
		}
	}
	
	public interface LifecycleListener {
		public void onStarted(StateLoop hreader);
		public void onFinished(StateLoop hreader);
	}
	
	public interface StateHandler {
		public void onState(StateLoop Runner, Object usrData);
	}
	

	private String threadName = "";;
	private volatile Thread worker;
	private int priority = Thread.NORM_PRIORITY;
	private volatile boolean stopped = true;
	private int runCount = 0;
	private int speedLevel = 4;
	private int maxRuns = -1;
	private Object userData;
	private long intervalMillis = 0;
	private long sleepMillis = 0;
	private long lastRunTime = 0;
	private Object state = 0;
	HashMap<Object, StateHandler> handlers = new HashMap<Object, StateHandler>();
	
	public StateLoop() {
		stopped = true;
	}
	
	private LifecycleListener lifecycleListener = 
			new LifecycleListener() {				
				@Override
				public void onStarted(StateLoop hreader) {}				
				@Override
				public void onFinished(StateLoop hreader) {}
			};
			
			
	/**
	 * Maps speedLevel to a pause and caps it at intervalMillis. Example: at the default level 4
	 * with an interval of 1000, passes are 65 ms apart; with an interval of 20 the pause becomes
	 * 20. An unknown level keeps the previous pause.
	 */
	private void updateSleepTime() {
		switch (speedLevel) {
			case 1 : this.sleepMillis = (long)0; break;
			case 2 : this.sleepMillis = (long)12; break;
			case 3 : this.sleepMillis = (long)33 ; break;
			case 4 : this.sleepMillis = (long)65 ; break;
			case 5 : this.sleepMillis = (long)100 ; break;
			case 6 : this.sleepMillis = (long)intervalMillis ; break;
			default : break;
		}
		
		if (sleepMillis > intervalMillis) sleepMillis = intervalMillis;
	}
	
	private boolean shouldContinue() {
		// A negative maxRuns means no limit; runOnce sets it to 1, and starting does not reset it,
		// so later starts keep the last limit set.
		if (maxRuns >= 0 && runCount >= maxRuns) return false;
		if (handlers == null || handlers.size() == 0) return false;
		return !stopped;
	}
	
	public void setMaxRuns(int count) {maxRuns = count;}
	
	public void clearHandlers() {
		handlers.clear();
		state = 0;
	}
	
	public void setIntervalMillis(long intervalMills) {
		this.intervalMillis = intervalMills;
		updateSleepTime();
	}
	
	public void putHandler(Object state, StateHandler handler) {
		handlers.put(state, handler);
	}
	
	public void setInitialHandler(StateHandler handler) {
		clearHandlers();
		// A boxed Integer 0 equals the initial value of state, so the first pass finds this
		// handler.
		Integer initialState = 0;
		this.putHandler(initialState, handler);
		state = initialState;;
	}
	
	public Thread getThread() {
		return worker;
	}
	
	/**
	 * With restart, stops the current worker and waits in 1 ms steps until its run has cleared
	 * worker; without restart, returns false while a worker is running or still registered.
	 */
	public boolean startThread(boolean restart) {
                boolean ret = false;		
		if (restart) {
			stop();
			// wait until the previous worker has finished
			while(!stopped || worker != null) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		} else if (!stopped || worker != null)  {
			return ret;
		}
		
		updateSleepTime();
		runCount = 0;
	        // Zero makes the first pass call its handler at once, since the current time minus
	        // zero meets any interval.
	        lastRunTime = 0; 
		stopped = false;
		if (worker == null) {
			worker = new Thread(this);
			worker.setPriority(priority);
			if (threadName.length() > 0) {
				worker.setName(threadName);
			}
		}
		worker.start();
                ret = true;
		return ret;
	}
	
	public boolean startAsync() {
		return startThread(false);
	}
	
	public boolean startWithInterval(StateHandler handler, long intervalMillis) {
		setInitialHandler(handler);
		setIntervalMillis(intervalMillis);
		return startAsync();
	}
	
	public boolean runOnce(StateHandler handler) {
		setInitialHandler(handler);
		setMaxRuns(1);
		return startAsync();
	}

	/**
	 * Interrupting cuts short the worker's sleep so it sees the flag sooner; a handler call
	 * already in progress is allowed to finish.
	 */
	public void stop() {
		stopped = true;
		Thread w = worker;
                if ((w == null) || (w.isAlive() == false)) return;
		w.interrupt();
	}
	
	
	@Override
	public void run() {		
		lifecycleListener.onStarted(this);	
		try {
		while(!stopped && shouldContinue()) {
			if (null == state) {
				throw new StateException("state cannot be null");
			}
			StateHandler handler = handlers.get(state);
			if (null == handler) {
				throw new StateException("illeagal state :" + state);
			}
			if (System.currentTimeMillis() - lastRunTime >= intervalMillis) {
				lastRunTime = System.currentTimeMillis();
				runCount++;
				handler.onState(this, userData);
			}
			try {
				if (sleepMillis > 0) Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		} finally {
		// Runs even when a StateException or a handler's exception ends the loop, which the
		// restart wait in startThread relies on.
		worker = null;
		stopped = true;
		lifecycleListener.onFinished(this);
		}
	}
}
