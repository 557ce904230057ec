/*
 * Polls every 250 ms against two deadlines counted from construction or from the last
 * resetTimeouts. After the soft deadline it sets the listener's timeout flag, and after the hard
 * one it calls setHardTimeout. softInterrupt stops it before either fires.
 */
package ch.dorlavo.speedtest.library.utils;

/**
 * 
 * Thread to watch a timeout.
 *
 */
public class TimeoutThread extends Thread {
	
	private static final long SLEEPTIME = 250;
		
	private final static SpeedtestLogger LOGGER = SpeedtestLoggerFactory.getLogger(TimeoutThread.class.getName());
	
	private final long timeoutSoft;
	
	private final long timeoutHard;
	
	private long endTimeSoft;
	
	private long endTimeHard;
	
	private final TimeoutListener listener;
	
	private boolean running;
	
	public TimeoutThread(long timeoutSoft, long timeoutHard, TimeoutListener listener) {
		this.setName("TimeoutThread");
		this.timeoutSoft = timeoutSoft;
		this.timeoutHard = timeoutHard;
		this.listener = listener;
		running = true;
		listener.resetTimeout();
		resetTimeouts();
	}
	
	public synchronized void resetTimeouts() {
		// Both deadlines start from now, so the hard one is not added to the soft one. With 1000
		// and 3000 ms, the hard callback comes about two seconds after the soft flag.
		endTimeSoft = timeoutSoft + System.currentTimeMillis();
		endTimeHard= timeoutHard + System.currentTimeMillis();
	}
	
	public synchronized void softInterrupt() {
		running = false;
	}
	
	public synchronized boolean isRunning() {
		return running;
	}
	
	@Override
	public void run() {
		LOGGER.debug("Start TimeoutThread");
		
		try {
			while (isRunning() && endTimeSoft > System.currentTimeMillis()) {
				sleep(SLEEPTIME);
			}
			
			// Rechecked so that a softInterrupt during the last sleep suppresses the callback.
			if (isRunning()) {
				listener.setTimeout();
			}
			
			while (isRunning() && endTimeHard > System.currentTimeMillis()) {
				sleep(SLEEPTIME);
			}
			
			if (isRunning()) {
				listener.setHardTimeout();
			}
			
		} catch (InterruptedException e) {
			LOGGER.debug("TimeoutThread Interrupted", e);
			
			// restore interrupt flag.
			Thread.currentThread().interrupt();
		}
	}
}
