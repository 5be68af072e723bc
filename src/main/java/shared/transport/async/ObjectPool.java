package shared.transport.async;

import java.util.ArrayDeque;

/**
 * Spent commands kept for reuse.
 */
public class ObjectPool {
	private final ArrayDeque<Command> pool = new ArrayDeque<Command>();

	public synchronized int size() {
		return pool.size();
	}

	/**
	 * Returns null when the pool is empty.
	 */
	public synchronized Command acquire() {
		return pool.poll();
	}

	public synchronized void release(Command command) {
		// push and poll both use the head, so the command released last is acquired first.
		pool.push(command);
	}
}
