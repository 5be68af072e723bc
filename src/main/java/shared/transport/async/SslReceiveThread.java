/*
 * Reads from an SSL socket on its own thread into one 4096-byte buffer and hands each chunk to an
 * SslEventListener until it is cancelled or the stream ends. End of stream is reported as
 * onClosed(false), an SSLException while reading as onClosed(true), and any other IOException ends
 * the thread with onError. cancel clears running and the listener under CLock, and each data
 * delivery checks both under the same lock, so deliveries after a cancel are skipped.
 */
package shared.transport.async;

import JavaVoipCommonCodebaseItf.CLock;

import android.util.Log;

import solredor.MobileVoip.diagnostics.TraceLock;

import shared.MobileVoip.logging.AppLogger;
import shared.MobileVoip.logging.LogCategory;

import java.io.DataInputStream;
import java.io.IOException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public class SslReceiveThread implements Runnable {
	
	SslEventListener listener;
	SSLSocket socket;
	
	DataInputStream inputStream;
	boolean running;
	/**
	 * The same buffer is passed to onData on every read, so its contents change with the next read
	 * and a listener that keeps data must copy it.
	 */
	byte[] buffer;

	SslReceiveThread(SslEventListener listener, SSLSocket socket) {
		this.listener = listener;
		this.socket = socket;
		buffer = new byte[4096];
	}

	@Override
	public void run() {
		running = true;
		try {
			Log.i("CAsyncSslListenThread", "[CAsyncSslListenThread] START to Listen");
			listen();
		} catch (IOException e) {
			CLock.getInstance().myLock();
			TraceLock.enter();
			try {
				TraceLock.trace(this, "[CAsyncSslListenThread::Run()] Exception Caught: %s", Log.getStackTraceString(e));
				AppLogger.log(LogCategory.Connectivity, "[CAsyncSslListenThread::run()] Exception Caught: " + Log.getStackTraceString(e));
				running = false;

				if(listener != null){
					listener.onError(e.getMessage());
				}
			}
			finally{
				TraceLock.leave();
				CLock.getInstance().myUnlock();
			}
		}
	}

	public void cancel() {
		CLock.getInstance().myLock();
		TraceLock.enter();
		try{
			TraceLock.trace(this, "Listen - Cancel");
			// The flag is only checked between reads, so a read that is already blocked keeps
			// waiting until data arrives or the socket is closed by its owner.
			running = false;
			
			// do not send any events anymore
			listener = null;
		}
		finally{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
		}
	}

	private void listen() throws IOException {
		// prepare input stream
		CLock.getInstance().myLock();
		TraceLock.enter();
		try{
			TraceLock.trace(this, "Listen - Started");
			AppLogger.log(LogCategory.Connectivity, "Listen() -> Started");
		}
		finally{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
		}

		inputStream = new DataInputStream(socket.getInputStream());

		while(running)
		{
			int result;
			try {
				// receive data
				result = inputStream.read(buffer, 0, buffer.length);
				
				// -1 means the peer closed the stream; clearing running makes the forwarding check
				// below skip the onData call that would otherwise pass a length of -1, and the
				// loop then ends.
				if(result == -1){
					//  Closed by other Side!
					CLock.getInstance().myLock();
					TraceLock.enter();
					try{
						running = false;
	
						if(listener != null){
							AppLogger.log(LogCategory.Connectivity, "Listen() -> End of DataInputStream reached -> IGNORE Disconnect.");
							Log.e("SSL", "[CAsyncSslListenThread::Listen()] -> End of DataInputStream reached -> IAsyncSslThreadClosed (Close Connection, bExceptionOccured: false");
							listener.onClosed(false);
						}
					}
					finally{
						TraceLock.leave();
						CLock.getInstance().myUnlock();
					}
				}

				// forward received data
				CLock.getInstance().myLock();
				try {
					// check there since this would lead to problems if the object is already deleted
					if(running && listener != null){
						listener.onData(buffer, result);
					}
				}
				finally{
					CLock.getInstance().myUnlock();
				}
			} 
			catch (SSLException e) {
				// The loop ends after an SSL error, which is reported as a close with
				// exceptionOccurred true rather than through onError.
				running = false;
				Log.e("SSL", "[CAsyncSslListenThread::Listen()] (m_cDatagramSocket.receive) SSLException occured: " + e.toString());
				AppLogger.log(LogCategory.Connectivity, "Listen() -> (m_cDatagramSocket.receive) SSLException occured: " + e.toString());
				
				if(listener != null){
					listener.onClosed(true);
				}
			}
		}
		
		CLock.getInstance().myLock();
		TraceLock.enter();
		try{
			TraceLock.trace(this, "Listen - Stopped");
		}
		finally{
			TraceLock.leave();
			CLock.getInstance().myUnlock();
		}
	}
}
