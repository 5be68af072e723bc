/*
 * Manages one connected UDP socket whose operations all run on the thread that executes run,
 * driven by commands taken from a queue. The constructor queues an open, so the first command
 * processed creates and connects the socket, starts a receiving thread and reports onConnect;
 * write, cancel and close from other threads only enqueue commands. A failed send closes the
 * socket, waits up to a second and queues a new open, with a flag that makes the next close event
 * be ignored. Listener and close-callback calls are made under the shared CLock, and an
 * IOException escaping the loop reports either a disconnect or a failure depending on whether the
 * socket had connected.
 */
package shared.transport.async;

import JavaVoipCommonCodebaseItf.CLock;

import android.util.Log;

import shared.transport.UdpListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UdpConnection implements Runnable, ChannelHandler, AsyncConnection {
	private UdpListener listener;
	private CloseCallback closeCallback;

	/**
	 * processCommands takes commands one at a time, so socket work never runs on the caller's
	 * thread.
	 */
	private MessageQueue commandQueue;
	/**
	 * Holds write commands after they are sent so write can reuse them instead of allocating; a
	 * command is returned only after a successful send.
	 */
	private ObjectPool commandPool;

	private DatagramSocket socket;
	private UdpReceiveThread receiver;
	private Thread receiverThread;

	private Boolean connected;
	private Boolean running;
	/**
	 * Set by reconnect after it closes the old socket so that onClosed swallows one close event
	 * instead of reporting a disconnect; cleared by that event or by the next successful open.
	 */
	private Boolean reconnecting;
	
	private int connectionId;
	private InetAddress remoteAddress;
	private int remotePort;

    /**
     * Read back from the socket after each open and used in this class only in log messages.
     */
    InetAddress localAddress;
    int localPort;
    
	public UdpConnection(int connectionId, UdpListener listener, CloseCallback closeCallback, String host, int port) {
		this.connectionId = connectionId;
		this.listener = listener;
		this.closeCallback = closeCallback;

		commandQueue = new MessageQueue();
		commandPool = new ObjectPool();

		reconnecting = false;
		try {
			// An unresolved host leaves remoteAddress null, so the open fails before a socket is
			// made.
			remoteAddress = InetAddress.getByName(host);
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		}
		remotePort = port;
		connected = false;

		// Queuing the open here means the socket is created on the thread that later runs
		// processCommands, not on the constructing thread.
		Command command = new Command();
		command.type = Command.CommandType.eOpen;
		try {
			commandQueue.put(command);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			running = true;
			
			// process commands
			processCommands();
		}
		catch(IOException e) {
			running = false;
			Log.e("UDP", "[CAsyncUdpThread::run()] IOException occured: " + e);

			CLock.getInstance().myLock();

			// check if during connect() or new DatagramSocket() IOException occurred
			if (connected){
				if(listener != null){
					listener.onDisconnect(connectionId);
				}
				connected = false;
			}
			else {
				if(listener != null){
					listener.onFailure(connectionId, e.getMessage());
				}
			}
			
			// notify close handler
			if(closeCallback != null){
				closeCallback.closed(connectionId);
			}
			
			CLock.getInstance().myUnlock();
		}
	}

	public void write(byte[] data) {
		Command command = null;
		if(commandPool.size() > 0){
			command = commandPool.acquire();
		}
		if(command == null){
			command = new Command();
		}

		command.type = Command.CommandType.eWrite;
		command.setData(data);

		try {
			commandQueue.put(command);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing the callbacks first stops further reports, and clearing the queue drops pending
	 * writes so they are not sent before the eCancel, which closes without any onDisconnect.
	 */
	public void cancel() {
    	// do not send any events anymore
		listener = null;
		closeCallback = null;

		commandQueue.clear();
		
		Command cancelCommand = new Command();
		cancelCommand.type = Command.CommandType.eCancel;
		try {
			commandQueue.put(cancelCommand);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike cancel, this keeps queued writes ahead of the close and reports onDisconnect and
	 * closed.
	 */
	public void close() {
		Command closeCommand = new Command();
		closeCommand.type = Command.CommandType.eClose;
		try {
			commandQueue.put(closeCommand);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void processCommands() throws IOException {
		Command command;
		
		// A one-byte placeholder lets the packet be built once; each write replaces its data, and
		// the destination comes from the connected socket.
		byte[] tempBytes = new byte[1];
		DatagramPacket sendPacket = new DatagramPacket(tempBytes, tempBytes.length);
		
		while(running) {
			try {
				command = commandQueue.take();
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}

			switch(command.type) {
				case eOpen:
					// The constructor leaves remoteAddress null when the host can't be resolved;
					// throwing here ends the loop and run reports onFailure.
					if (remoteAddress == null) {
						throw new UnknownHostException("remote address not resolved");
					}
					socket = new DatagramSocket();
					socket.connect(remoteAddress, remotePort);

					localAddress = socket.getLocalAddress();
					localPort = socket.getLocalPort();

					Log.i("UDP", "[CAsyncUdpThread::Talk()] new Datagram Socket-> m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort);

	            	receiver = new UdpReceiveThread(this, socket);
					receiverThread = new Thread(receiver);
					// give the listener thread maximum priority
					receiverThread.setPriority(Thread.MAX_PRIORITY);
					receiverThread.start();
	
					// notify that connection is established
					CLock.getInstance().myLock();
					if(listener != null){
						listener.onConnect(connectionId);
					}
	
					// Set under the lock after onConnect, so the exception path in run and eClose
					// see a connection only once it was reported.
					connected = true;
					reconnecting = false;
	
					CLock.getInstance().myUnlock();
					
					break;

				case eWrite:
					// try to send the command data
						try {
							// Writes taken after reconnect closed the socket but before the new
							// eOpen is processed are skipped here and not returned to the pool.
							if (!socket.isClosed()) {
								sendPacket.setData(command.data, 0, command.length);
								socket.send(sendPacket);
								
								// return command to pool to be reused later
								commandPool.release(command);
							}
						}
						catch (IOException ex) {
							Log.e("UDP", "[CAsyncUdpThread::Talk()] Exception occured: " + ex.toString());
							// always try to reconnect
							reconnect();
						}
						catch (Exception ex) {
							Log.e("UDP", "[CAsyncUdpThread::Talk()] Exception occured: " + ex.toString());
							reconnect();
						}
					
					break;
					
				// Unlike eClose, this ends the loop and reports nothing, since cancel has already
				// cleared the callbacks.
				case eCancel:
					running = false;

					if (connected) {
						// Close Receive Socket!
						receiver.cancel();
						socket.close();
						connected = false;
					}
					
					break;
					
				case eClose:
					// Only a connected socket is closed and reported; if no open succeeded,
					// nothing is reported here.
					if (connected) {
						// Close Receive Socket!
						receiver.cancel();
						socket.close();
	
						// notify that connection is closed
						CLock.getInstance().myLock();
						if(listener != null){
							listener.onDisconnect(connectionId);
						}
	
						if(closeCallback != null){
							closeCallback.closed(connectionId);
						}
	
						connected = false;
						CLock.getInstance().myUnlock();
					}
					
					break;
			}
		}
	}

	/**
	 * Runs on the command thread: stops the receiver, closes the socket and interrupts the
	 * receiving thread, then blocks for up to 1000 ms before queuing a fresh eOpen, so commands
	 * queued before that open are taken while no socket is open.
	 */
	private void reconnect() {
		Log.i("UDP", "[CAsyncUdpThread::reConnectSocket()] TRY to reconnect the UDP socket, m_sSourceBindAddress: " + localAddress + ", m_sSourceBindPort: " + localPort);

		receiver.cancel();
		socket.close();
		receiverThread.interrupt();
		
		reconnecting = true;
		try {
			synchronized(this) {
				wait(1000);
			}		
		}
		catch (InterruptedException e) {
			Log.i("UDP", "[CAsyncUdpThread::reConnectSocket()] Wait(100) failed");
		}

		Command command = new Command();
		command.type = Command.CommandType.eOpen;
		try {
			commandQueue.put(command);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onData(byte[] data, int length) {
		CLock.getInstance().myLock();

		// check there since this would lead to problems if the object is already deleted
		if(listener != null){
			listener.onReceive(connectionId, data, length);
		}

		CLock.getInstance().myUnlock();
	}

	@Override
	public void onClosed() {
		// ignore close event during reconnect
		if(reconnecting){
			reconnecting = false;
		}
		else{
			CLock.getInstance().myLock();
			
			// notify that connection is closed
			if(listener != null){
				listener.onDisconnect(connectionId);
			}
			
			cancel();
			
			CLock.getInstance().myUnlock();
		}
	}
}
