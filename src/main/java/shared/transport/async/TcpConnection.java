package shared.transport.async;

import JavaVoipCommonCodebaseItf.CLock;

import shared.transport.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One TCP connection: opened, written and closed in queue order on its own thread, and read on a
 * second one. It ends once, with onDisconnect or onFailure, and reports nothing after cancel.
 */
public class TcpConnection implements AsyncConnection {
	private ConnectionListener listener;
	private final MessageQueue commandQueue = new MessageQueue();

	private final int connectionId;
	private final String host;
	private final int port;

	private Socket socket;
	/**
	 * ended is set once, under this object's lock; after that listener() returns null and end does
	 * nothing.
	 */
	private boolean ended = false;

	public TcpConnection(int connectionId, ConnectionListener listener, String host, int port) {
		this.connectionId = connectionId;
		this.listener = listener;
		this.host = host;
		this.port = port;
	}

	@Override
	public void run() {
		try {
			// The connect blocks this thread, and a failure to connect is reported as onFailure
			// through end.
			socket = new Socket(host, port);
			// Small writes go out at once instead of waiting to be combined.
			socket.setTcpNoDelay(true);
			OutputStream sender = socket.getOutputStream();

			// Every call to the listener is made while CLock is held.
			CLock.getInstance().myLock();
			try {
				if (listener() != null) {
					listener().onConnect(connectionId);
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}

			Thread receiverThread = new Thread(new Runnable() {
				@Override
				public void run() {
					receive();
				}
			});
			receiverThread.setPriority(Thread.MAX_PRIORITY);
			receiverThread.start();

			while (true) {
				Command command = commandQueue.take();
				if (command.type != Command.CommandType.eWrite) {
					// close, or cancel: nothing is reported once the listener is gone
					end(false, null);
					return;
				}
				// A failed write lands in the IOException catch and ends the connection as failed.
				sender.write(command.data, 0, command.length);
			}
		}
		catch (IOException e) {
			end(true, e.toString());
		}
		catch (InterruptedException e) {
			// An interrupt while waiting for a command also ends the connection as failed.
			end(true, e.toString());
		}
	}

	private void receive() {
		// Each read takes at most 4096 bytes, so one write by the peer may arrive split over
		// several onReceive calls.
		byte[] buffer = new byte[4096];
		try {
			InputStream input = socket.getInputStream();
			int result;
			while ((result = input.read(buffer, 0, buffer.length)) != -1) {
				CLock.getInstance().myLock();
				try {
					// the buffer is reused by the next read, so listeners must copy it
					if (listener() != null) {
						listener().onReceive(connectionId, buffer, result);
					}
				}
				finally {
					CLock.getInstance().myUnlock();
				}
			}
			// closed by the other side
			end(false, null);
		}
		catch (IOException e) {
			// Also reached when end closes the socket under a blocked read; end then returns at
			// once.
			end(true, e.toString());
		}
	}

	public void write(byte[] data) {
		// Each write gets a new command holding a copy, so the caller may reuse its array.
		Command command = new Command();
		command.type = Command.CommandType.eWrite;
		command.setData(data);
		put(command);
	}

	/**
	 * Queued writes are sent first; then the socket is closed and onDisconnect reported.
	 */
	public void close() {
		put(Command.CommandType.eClose);
	}

	/**
	 * Closes the socket without reporting anything more.
	 */
	public void cancel() {
		synchronized (this) {
			// Cleared under the lock, so end and listener() see null and report nothing.
			listener = null;
		}
		put(Command.CommandType.eCancel);
	}

	private synchronized ConnectionListener listener() {
		return ended ? null : listener;
	}

	private void end(boolean failed, String error) {
		ConnectionListener current;
		synchronized (this) {
			if (ended) {
				return;
			}
			current = listener;
			ended = true;
		}

		try {
			if (socket != null) {
				// Closing the socket also ends the receive thread's blocked read.
				socket.close();
			}
		}
		catch (IOException e) {}

		// wakes the command thread, which then stops
		put(Command.CommandType.eCancel);

		if (current != null) {
			CLock.getInstance().myLock();
			try {
				if (failed) {
					// Every failure is reported with disconnect set to true.
					current.onFailure(connectionId, error, true);
				}
				else {
					current.onDisconnect(connectionId, false);
				}
			}
			finally {
				CLock.getInstance().myUnlock();
			}
		}
	}

	private void put(Command.CommandType type) {
		Command command = new Command();
		command.type = type;
		put(command);
	}

	private void put(Command command) {
		try {
			commandQueue.put(command);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
