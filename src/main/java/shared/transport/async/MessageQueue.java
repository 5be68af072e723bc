package shared.transport.async;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Commands for a connection thread, first in first out; take waits for the next one.
 */
public class MessageQueue {
	/**
	 * It has no set bound, so put does not wait for room and throws only when interrupted.
	 */
	private final LinkedBlockingQueue<Command> queue = new LinkedBlockingQueue<Command>();

	public void put(Command command) throws InterruptedException {
		queue.put(command);
	}

	public Command take() throws InterruptedException {
		return queue.take();
	}

	public void clear() {
		queue.clear();
	}
}
