package shared.transport.async;

import JavaVoipCommonCodebaseItf.CLock;

import android.util.Log;

import solredor.MobileVoip.diagnostics.TraceLock;

import shared.transport.ConnectionListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One TLS connection driven by a command queue on its own thread; open, write, cancel and close
 * run in queue order.
 */
public class SslConnection implements Runnable, SslEventListener, AsyncConnection {
	private ConnectionListener listener;
	private ReleaseCallback releaseHandler;

	private MessageQueue commandQueue;
	private ObjectPool commandPool;

	private SSLSocket socket;
	private SslReceiveThread receiver;
	private Thread receiverThread;

	private Boolean connected;
	private Boolean running;

	private int connectionId;
	private String host;
	private int port;

	public SslConnection(int connectionId, ConnectionListener listener, ReleaseCallback releaseHandler, String host, int port, String serverAlias) {
		this.connectionId = connectionId;
		this.listener = listener;
		this.releaseHandler = releaseHandler;

		commandQueue = new MessageQueue();

		this.host = host;
		this.port = port;

		connected = false;

		commandPool = new ObjectPool();
	}

	@Override
	public void run() {
		// Must be set before processCommands, which exits as soon as it reads false.
		running = true;

		try {
			// open connection
			Command openCommand = new Command();
			openCommand.type = Command.CommandType.eOpen;
			commandQueue.put(openCommand);

			// process commands
			Log.i("CAsyncSslThread", "[CAsyncSslThread] START to Talk");
			processCommands();
		}
		catch(Exception e) {
			CLock.getInstance().myLock();
			TraceLock.enter();
			try{
				TraceLock.trace(this, "[CAsyncSslThread::Run()] m_bConnected: %b, Caught: %s", connected, e.toString());
				// check whether the connection was already established
				if (connected){
					if(listener != null){
						listener.onDisconnect(connectionId, true);
					}
					// The loop has ended and takes no cancel command any more, so the receiver
					// and the socket are closed here.
					receiver.cancel();
					try {
						socket.close();
					}
					catch (Throwable t) {}
					connected = false;
				} 
				else {
					if(listener != null){
						listener.onFailure(connectionId, e.getMessage(), true);
					}
				}
				
				// notify release handler
				if(releaseHandler != null){
					releaseHandler.release(connectionId);
				}
			}
			finally{
				TraceLock.leave();
				CLock.getInstance().myUnlock();
			}

			// Clears the callbacks so nothing else is reported for this connection.
			cancel();
		}
	}

	/**
	 * Reuses a pooled command when available; the data is sent later on the connection thread.
	 */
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
	 * Pending writes are dropped, and the cancel command is handled after anything already taken
	 * from the queue.
	 */
	public void cancel() {
		TraceLock.enter();
		try{
			// do not send any events anymore
			listener = null;
			releaseHandler = null;

			// make sure no writes will be processed
			commandQueue.clear();

			// cancel connection
			Command cancelCommand = new Command();
			cancelCommand.type = Command.CommandType.eCancel;

			try {
				commandQueue.put(cancelCommand);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finally{
			TraceLock.leave();
		}
	}

	/**
	 * Unlike cancel, this keeps queued writes ahead of the close and reports onDisconnect and
	 * release.
	 */
	public void close() {
		TraceLock.enter();
		try{
			// close connection
			Command closeCommand = new Command();
			closeCommand.type = Command.CommandType.eClose;

			try {
				commandQueue.put(closeCommand);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finally{
			TraceLock.leave();
		}
	}

	private void processCommands() throws IOException, KeyManagementException, NoSuchAlgorithmException {
		Command command;
		DataOutputStream sender = null;

		while(running) {
			try {
				command = commandQueue.take();
			}
			catch (InterruptedException e1) {
				e1.printStackTrace();
				break;
			}

			switch(command.type) {
				case eOpen:
					
					// Use the platform's default trust managers to validate certificate chains
					SSLContext sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, null, new SecureRandom());
				  
				  
					SSLSocketFactory sslsocketfactory = sslContext.getSocketFactory();
					socket = (SSLSocket) sslsocketfactory.createSocket(host, port);
					socket.setTcpNoDelay(true);
					
				  
					// START THE SSL HandShake
					//Creates the SSL Handshake. Will be done automatically anyway but this method reports possible problems!
					socket.startHandshake();
					// TLS alone does not check the host name, so the certificate is checked
					// against host; a mismatch fails the open.
					if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
						try {
							socket.close();
						}
						catch (Throwable t) {}
						throw new SSLPeerUnverifiedException("Server certificate does not match host " + host);
					}
					sender = new DataOutputStream(socket.getOutputStream());
					
					// The receiver starts only after a verified handshake, so no unverified data
					// is delivered.
					receiver = new SslReceiveThread(this, socket);
					receiverThread = new Thread(receiver);
					receiverThread.setPriority(Thread.MAX_PRIORITY);
					receiverThread.start();

					CLock.getInstance().myLock();
					
					TraceLock.enter();
					try{
						// notify that connection is established
						if(listener != null){
							listener.onConnect(connectionId);
						}
						// Set inside the lock so that run() and the close paths see a consistent
						// state.
						connected = true;
					}
					finally{
						TraceLock.leave();
						CLock.getInstance().myUnlock();
					}
					
					break;
					
				case eWrite:
					// try to send the command data
					if(sender != null) {
						sender.write(command.data, 0, command.length);

						// return command to pool to be reused later
						commandPool.release(command);
					}
					break;
					
				case eCancel:
					running = false;

					if (connected) {
						// prevent receiver from processing events
						receiver.cancel();

						try {
							socket.shutdownInput();
						}
						catch (Throwable t) {}

						try {
							socket.shutdownOutput();
						}
						catch (Throwable t) {}

						try {
							socket.close();
						}
						catch (Throwable t) {}

						CLock.getInstance().myLock();
						try {
							connected = false;
						}
						finally {
							CLock.getInstance().myUnlock();
						}
					}
					
					break;
					
				case eClose:
					running = false;

					// prevent receiver from processing events
					if (connected) {
						receiver.cancel();
						socket.close();

						CLock.getInstance().myLock();
						TraceLock.enter();
						try{
							// notify that connection is closed
							if(listener != null){
								listener.onDisconnect(connectionId, false);
							}
							if(releaseHandler != null){
								releaseHandler.release(connectionId);
							}
							connected = false;
						}
						finally{
							TraceLock.leave();
							CLock.getInstance().myUnlock();
						}
					}
					
					break;
			}
		}
	}

	/**
	 * Called on the receiver thread; data is valid only during the call.
	 */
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
	public void onClosed(boolean exceptionOccurred) {
		CLock.getInstance().myLock();
		TraceLock.enter();
		try{
			// notify that connection is closed
			if(listener != null){
				listener.onDisconnect(connectionId, exceptionOccurred);
			}

			// Cancel rather than close, because the peer or an error already ended the stream.
			cancel();
		}
		finally{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
		}
	}

	@Override
	public void onError(String error) {
		CLock.getInstance().myLock();
		TraceLock.enter();
		try{
			// notify that connection is terminated
			if(listener != null){
				listener.onFailure(connectionId, error, true);
			}
			
			cancel();
		}
		finally{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
		}
	}
}
