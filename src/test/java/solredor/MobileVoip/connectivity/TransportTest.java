/*
 * Exercises TCP, UDP and SSL connections and DNS queries through the IConnections calls the engine
 * makes. The peers are sockets and a TLS server on the loopback address, and results are read back
 * from the Connections queue. Peers use ten-second timeouts, so a missing reply fails the test
 * instead of hanging. Where a cancel or a failed write must fall between the control's own steps,
 * the test holds CLock around it and looks into the socket managers' private connections maps by
 * reflection. restartWith turns CallRescueEnabled on for the call-rescue cases.
 */
package solredor.MobileVoip.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CLock;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import shared.transport.SslSocketManager;
import shared.transport.UdpSocketManager;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * TCP, UDP and SSL connections and DNS queries, as the engine drives them, against peers on this
 * machine.
 */
public class TransportTest extends Harness {
	/**
	 * Binding and then closing a server yields a free port with no listener, so a connect to it is
	 * refused.
	 */
	static int refusedPort() throws Exception {
		ServerSocket server = listen();
		server.close();
		return server.getLocalPort();
	}

	/** Reads length bytes and sends them back. */
	static String echo(Socket peer, int length) throws Exception {
		byte[] data = new byte[length];
		InputStream in = peer.getInputStream();
		// One read may return fewer bytes than asked, so the loop adds up what arrives until
		// length bytes are in. The peer's timeout ends a wait that never fills.
		for (int read = 0; read < length; read += in.read(data, read, length - read)) {
		}
		peer.getOutputStream().write(data);
		return new String(data);
	}

	/** The server side of TLS over an accepted socket, with the test certificate for localhost. */
	static SSLSocket tls(Socket raw) throws Exception {
		// The keystore named by javax.net.ssl.trustStore also serves as the server's key material,
		// so a client using the JVM's default trust accepts the certificate.
		raw.setSoTimeout(10000);
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		// TLS is layered over the already-accepted socket, closing it along with the TLS socket.
		// Server mode plus startHandshake blocks until the control's handshake completes or fails.
		SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
		socket.setUseClientMode(false);
		socket.startHandshake();
		return socket;
	}

	@Test
	public void tcpConnectsEchoesAndReportsPeerClose() throws Exception {
		// Each three-byte send must reach the peer, be echoed back, and come in as one data line
		// carrying the text.
		Socket peer = connectTcp(listen(), 11);
		for (String message : new String[] {"one", "two"}) {
			control.IConnectionsSendData(11, message.getBytes(), 3);
			assertEquals(message, echo(peer, 3));
			assertEquals("ConnectionResultTcpSslConnectionData 11 " + message, next(11));
		}
		// A close by the peer is reported as closed, with 0 and an empty text.
		peer.close();
		assertEquals("ConnectionResultTcpSslConnectionClosed 11 0 ", next(11));
	}

	@Test
	public void tcpCancelClosesAndRefusedPortIsAnError() throws Exception {
		Socket peer = connectTcp(listen(), 12);
		// After the cancel, the later send for 12 never reaches the peer, which reads end of
		// stream, and no line follows for 12.
		control.IConnectionsCancelConnection(12);
		control.IConnectionsSendData(12, "late".getBytes(), 4);
		assertEquals(-1, peer.getInputStream().read());
		none(12);

		control.IConnectionsStartTcpConnection(13, LOCAL, refusedPort());
		// A refused connect reports an Error line whose text begins with the ConnectException.
		assertTrue(next(13).startsWith("ConnectionResultTcpSslConnectionError 13 0 0 java.net.ConnectException"));
	}

	@Test
	public void udpDatagramsComeBackUnlessReceiveIsDisabledAndCancelCloses() throws Exception {
		DatagramSocket peer = udpPeer();
		control.IConnectionsStartUdpConnection(21, LOCAL, peer.getLocalPort());
		// UDP has no handshake, so the first echo proves both directions work.
		DatagramPacket packet = udpEcho(peer, 21, "ping");

		// With receive disabled, a datagram from the peer yields no data line. After the cancel, a
		// datagram yields none either.
		control.setUdpReceiveDisabled(true);
		peer.send(packet);
		none(21);
		control.setUdpReceiveDisabled(false);

		control.IConnectionsCancelConnection(21);
		peer.send(packet);
		none(21);
	}

	@Test
	public void udpStaysOpenOnCancelDuringARescuedCall() throws Exception {
		// With call rescue on and a call active, cancelling the UDP connection leaves it open, so
		// a second echo still succeeds.
		restartWith("CallRescueEnabled");
		BaseActivity.c_bCallActive = true;
		DatagramSocket peer = udpPeer();
		control.IConnectionsStartUdpConnection(22, LOCAL, peer.getLocalPort());
		udpEcho(peer, 22, "ping");
		control.IConnectionsCancelConnection(22);
		udpEcho(peer, 22, "still");
	}

	@Test
	public void udpUnknownHostFailsAndACancelDuringTheOpenStillCloses() throws Exception {
		control.IConnectionsStartUdpConnection(23, "unknown.test", 9);
		// An unresolvable host leaves no entry for 23 in UdpSocketManager's connections within
		// five seconds.
		waitFor(() -> connection(UdpSocketManager.getInstance(), 23) == null);

		DatagramSocket peer = udpPeer();
		DatagramSocket socket;
		CLock.getInstance().myLock();
		try {
			// the connection thread opens the socket, then waits for the lock to report it: the
			// cancel comes between two of its commands
			control.IConnectionsStartUdpConnection(24, LOCAL, peer.getLocalPort());
			Object connection = connection(UdpSocketManager.getInstance(), 24);
			// Waiting until the socket field is set means the socket is open when abort runs while
			// CLock is held. After the unlock, the socket must still end up closed.
			waitFor(() -> ReflectionHelpers.getField(connection, "socket") != null);
			socket = ReflectionHelpers.getField(connection, "socket");
			UdpSocketManager.getInstance().abort(24);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		waitFor(socket::isClosed);
	}

	/** The connection that a socket manager keeps for the reference, or null. */
	static Object connection(Object manager, int reference) {
		// getField gives the manager's live map, whose get returns null for a reference that is
		// absent or already removed.
		Map<Integer, Object> connections = ReflectionHelpers.getField(manager, "connections");
		return connections.get(reference);
	}

	/** Waits up to five seconds for the condition. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 250 checks 20 ms apart make the five seconds. The condition is checked once more after
		// the loop, so a late success passes and a timeout fails the assertion.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static DatagramSocket udpPeer() throws Exception {
		// Port 0 picks a free port on the loopback address; the timeout turns a lost datagram into
		// a failure.
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(LOCAL));
		peer.setSoTimeout(10000);
		return peer;
	}

	/** The control sends text, the peer gets it and sends it back to the control. */
	private DatagramPacket udpEcho(DatagramSocket peer, int reference, String text) throws Exception {
		control.IConnectionsSendData(reference, text.getBytes(), text.length());
		// The received packet keeps the control's address, so sending it back returns the text to
		// the control. It is returned so a test can resend it later.
		DatagramPacket packet = new DatagramPacket(new byte[100], 100);
		peer.receive(packet);
		assertEquals(text, new String(packet.getData(), 0, packet.getLength()));
		peer.send(packet);
		assertEquals("ConnectionResultUdpConnectionData " + reference + " " + text, next(reference));
		return packet;
	}

	@Test
	public void sslConnectsEchoesAndClosesFromEitherSide() throws Exception {
		ServerSocket server = listen();
		// The host name localhost matches the test certificate. The same server accepts this
		// connection and the second one.
		control.IConnectionsStartSslConnection(31, "localhost", server.getLocalPort(), "voip");
		SSLSocket peer = tls(server.accept());
		assertEquals("ConnectionResultTcpSslConnectionConnected 31", next(31));
		control.IConnectionsSendData(31, "hello".getBytes(), 5);
		assertEquals("hello", echo(peer, 5));
		assertEquals("ConnectionResultTcpSslConnectionData 31 hello", next(31));
		// A peer close reports closed. A cancel from the control ends the peer's stream and
		// reports nothing.
		peer.close();
		assertEquals("ConnectionResultTcpSslConnectionClosed 31 0 ", next(31));

		control.IConnectionsStartSslConnection(32, "localhost", server.getLocalPort(), "voip");
		peer = tls(server.accept());
		assertEquals("ConnectionResultTcpSslConnectionConnected 32", next(32));
		control.IConnectionsCancelConnection(32);
		assertEquals(-1, peer.getInputStream().read());
		none(32);
	}

	@Test
	public void sslCertificateForAnotherNameFails() throws Exception {
		ServerSocket server = listen();
		// Connecting by IP address: the server side of the handshake completes, but the control
		// rejects the name and reports closed with the mismatch text.
		control.IConnectionsStartSslConnection(33, LOCAL, server.getLocalPort(), "voip");
		tls(server.accept());
		assertEquals("ConnectionResultTcpSslConnectionClosed 33 0 Server certificate does not match host " + LOCAL, next(33));
	}

	@Test
	public void sslWriteThatFailsClosesTheSocket() throws Exception {
		ServerSocket server = listen();
		control.IConnectionsStartSslConnection(35, "localhost", server.getLocalPort(), "voip");
		Socket raw = server.accept();
		tls(raw);
		assertEquals("ConnectionResultTcpSslConnectionConnected 35", next(35));
		// The control's socket is taken before the reset so its closing can be checked afterwards.
		Socket socket = ReflectionHelpers.getField(connection(SslSocketManager.getInstance(), 35), "socket");
		CLock.getInstance().myLock();
		try {
			// the peer resets the connection, and the next write fails while the receiver waits
			// for the lock to report it
			raw.setSoLinger(true, 0);
			// With linger set to zero, this close resets the connection. The first sleep lets the
			// reset arrive before the write; the second lets the write fail while CLock is still
			// held.
			raw.close();
			Thread.sleep(300);
			control.IConnectionsSendData(35, "lost".getBytes(), 4);
			Thread.sleep(300);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		// The failed write ends in a closed line, possibly with a text after 0, and the control's
		// socket must be closed.
		assertTrue(next(35).startsWith("ConnectionResultTcpSslConnectionClosed 35 0"));
		waitFor(socket::isClosed);
	}

	@Test
	public void sslExceptionalCloseIsKeptBackUntilTheNetworkIsLost() throws Exception {
		// With call rescue on and a call active, the broken stream reports nothing at first. The
		// close is held back until a network-loss broadcast arrives with no active network, and is
		// then reported with 0 and an empty text.
		restartWith("CallRescueEnabled");
		BaseActivity.c_bCallActive = true;
		ServerSocket server = listen();
		control.IConnectionsStartSslConnection(34, "localhost", server.getLocalPort(), "voip");
		Socket raw = server.accept();
		tls(raw);
		assertEquals("ConnectionResultTcpSslConnectionConnected 34", next(34));
		// a record that is not TLS breaks the stream
		raw.getOutputStream().write(new byte[] {23, 3, 3, 0, 4, 1, 2, 3, 4});
		none(34);

		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
		assertEquals("ConnectionResultTcpSslConnectionClosed 34 0 ", next(34));
	}

	@Test
	public void fallbackHostAbortsTheLastConnectionAndTakesLaterOnes() throws Exception {
		ServerSocket server = listen();
		Socket peer = connectTcp(server, 41);
		// Turning the fallback host on aborts the most recent connection, TCP 41 here and SSL 44
		// below, without a report. The peer reads end of stream.
		control.setUseFallbackHost(true);
		assertEquals(-1, peer.getInputStream().read());
		none(41);

		// Fallback is switched off so that SSL 44 reaches the server itself.
		control.setUseFallbackHost(false);
		control.IConnectionsStartSslConnection(44, "localhost", server.getLocalPort(), "voip");
		peer = tls(server.accept());
		assertEquals("ConnectionResultTcpSslConnectionConnected 44", next(44));
		control.setUseFallbackHost(true);
		assertEquals(-1, peer.getInputStream().read());
		none(44);

		// the fallback hosts resolve to this machine, where port 1 is closed
		control.IConnectionsStartTcpConnection(42, LOCAL, server.getLocalPort());
		assertTrue(next(42).startsWith("ConnectionResultTcpSslConnectionError 42 0 0 java.net.ConnectException"));
		// With fallback on, the TCP start ends in an Error line and the SSL start ends in a Closed
		// line with the refusal text.
		control.IConnectionsStartSslConnection(43, "localhost", server.getLocalPort(), "voip");
		assertEquals("ConnectionResultTcpSslConnectionClosed 43 0 Connection refused", next(43));
	}

	@Test
	public void dnsResolvesReportsUnknownNamesAndDropsCancelledQueries() throws Exception {
		// voip.test is expected to resolve to the loopback address, and unknown.test to give an
		// Error line starting with UnknownHostException.
		control.IConnectionsDnsQuery(51, "voip.test");
		assertEquals("DnsQueryResultOk 51 voip.test 127.0.0.1", next(51));
		control.IConnectionsDnsQuery(52, "unknown.test");
		assertTrue(next(52).startsWith("DnsQueryResultError 52 unknown.test java.net.UnknownHostException"));

		// Query and cancel both happen under CLock, so the cancel is in place before the lock is
		// released; nothing may follow for 53.
		CLock.getInstance().myLock();
		try {
			control.IConnectionsDnsQuery(53, "voip.test");
			control.IConnectionsCancelDnsQuery(53);
		}
		finally {
			CLock.getInstance().myUnlock();
		}
		none(53);
	}

	@Test
	public void dnsServersOfTheActiveNetwork() throws Exception {
		// Without DNS servers on the active network's link properties, the answer has no text. Two
		// servers come back in order, separated by a comma.
		assertEquals("", control.IConnectionsDnsSystemGetDnsServerIpAddresses());
		LinkProperties properties = new LinkProperties();
		properties.setDnsServers(Arrays.asList(InetAddress.getByName("10.0.0.53"), InetAddress.getByName("10.0.1.53")));
		shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
		assertEquals("10.0.0.53,10.0.1.53", control.IConnectionsDnsSystemGetDnsServerIpAddresses());
	}
}
