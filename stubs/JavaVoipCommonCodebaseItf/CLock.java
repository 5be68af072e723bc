// Stand-in for the VoIP engine's lock (the engine is not part of this project).
package JavaVoipCommonCodebaseItf;

/**
 * The one process-wide lock shared by the engine and the connectivity layer; a thread may take it
 * again while it holds it. A thread that is interrupted while it waits (as a cancelled mail's is)
 * still takes it, and keeps its interrupt.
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
