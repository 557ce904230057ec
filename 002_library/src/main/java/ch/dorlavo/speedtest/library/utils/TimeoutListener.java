/*
 * Holds a soft-timeout flag behind synchronized accessors, set and cleared by a watcher thread;
 * subclasses decide what a hard timeout does.
 */
package ch.dorlavo.speedtest.library.utils;

/**
 * 
 * A listener for timeout supervision.
 *
 */
public abstract class TimeoutListener {

	private boolean timeout;
	
	public synchronized boolean isTimeout() {
		return timeout;
	}
	
	public synchronized void setTimeout() {
		this.timeout = true;
	}
	
	public synchronized void resetTimeout() {
		this.timeout = false;
	}
	
	abstract public void setHardTimeout();
}
