/*
 * Time-limited flag: lockLock marks it taken, and checkLock reports it free once released or after
 * more than 900 ms, releasing it at that point.
 */
package cz.ralsato.conftool.iptools;

public class TcpLock {
	private final static long LOCK_TIMEOUT = 900;
	
	private long timeLocked;
	private boolean locked = false;
	
	public void releaseLock() {
		synchronized(this) {
			locked = false;
		}
	}
	
	public void lockLock() {
		synchronized(this) {
			locked = true;
			timeLocked = System.currentTimeMillis();
		}
	}
	
	public boolean checkLock() {
		if (!locked) {
			return true;
		}
		
		if ((System.currentTimeMillis() - timeLocked) > LOCK_TIMEOUT) {
			releaseLock();
			return true;
		}
		
		return false;
	}

}
