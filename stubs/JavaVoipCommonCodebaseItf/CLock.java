// Stand-in for the VoIP engine's lock (the engine is not part of this project).
package JavaVoipCommonCodebaseItf;

/**
 * The one process-wide lock shared by the engine and the connectivity layer; a thread may take it
 * again while it holds it. It waits on a monitor, so a thread that is stopped while it waits (the
 * JVM's Thread.stop, which a cancelled mail uses) leaves nothing behind.
 */
public class CLock {
	private static final CLock instance = new CLock();

	private Thread owner;
	private int holds;

	public static CLock getInstance() {
		return instance;
	}

	public synchronized void myLock() {
		Thread current = Thread.currentThread();
		boolean interrupted = false;
		while (owner != null && owner != current) {
			try {
				wait();
			}
			catch (InterruptedException e) {
				interrupted = true;
			}
		}
		owner = current;
		holds++;
		if (interrupted) {
			current.interrupt();
		}
	}

	public synchronized void myUnlock() {
		if (owner != Thread.currentThread()) {
			throw new IllegalMonitorStateException();
		}
		if (--holds == 0) {
			owner = null;
			notifyAll();
		}
	}
}
