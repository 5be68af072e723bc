package shared.transport.async;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Receives datagrams on its own thread and forwards each to the handler until cancelled, or until
 * the socket is closed or fails.
 */
public class UdpReceiveThread implements Runnable {
	private volatile ChannelHandler handler;
	private final DatagramSocket socket;
	private volatile boolean running;
	/**
	 * 65535 bytes holds any datagram, so none is cut short.
	 */
	private final byte[] buffer = new byte[65535];

	UdpReceiveThread(ChannelHandler handler, DatagramSocket socket) {
		this.handler = handler;
		this.socket = socket;
		running = true;
	}

	@Override
	public void run() {
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		try {
			while (running) {
				// receive shrinks the packet length to the datagram it got, so the length is reset
				// before each call.
				packet.setLength(buffer.length);
				socket.receive(packet);

				ChannelHandler current = handler;
				// Checked again after the blocking receive, because cancel may have come while it
				// waited.
				if (running && current != null) {
					current.onData(buffer, packet.getLength());
				}
			}
		}
		catch (IOException e) {
			Log.i("UDP", "[UdpReceiveThread::run()] receive ended: " + e);

			ChannelHandler current = handler;
			if (current != null) {
				current.onClosed();
			}
		}
	}

	/**
	 * After this no further events reach the handler.
	 */
	public void cancel() {
		running = false;
		handler = null;
	}
}
