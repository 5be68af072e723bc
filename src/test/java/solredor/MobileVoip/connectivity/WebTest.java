/*
 * Runs a JDK HttpServer on a free loopback port and drives the control's GET, POST, domain-fronted
 * POST and cancel against it, reading the result lines through next and none. The handler's answer
 * depends on the path. The held and release latches let the cancel test act while a request is
 * still inside the handler.
 */
package solredor.MobileVoip.connectivity;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GET, POST, domain-fronted POST and cancel against an HTTP server on this machine.
 */
public class WebTest extends Harness {
	HttpServer server;
	String base;
	final CountDownLatch held = new CountDownLatch(1);
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(LOCAL, 0), 5);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				// The default answer is the path without its leading slash; getPath drops the
				// query, so /beta?x=1 answers beta.
				String answer = path.substring(1);
				int status = 200;
				if (path.equals("/missing")) {
					status = 404;
				}
				else if (path.equals("/post")) {
					// The answer holds the exact body bytes and the Host header, so a test can see
					// what arrived and for which host.
					answer = "got " + read(exchange.getRequestBody()) + " for " + exchange.getRequestHeaders().getFirst("Host");
				}
				else if (path.equals("/held")) {
					// held tells the test the request is inside the handler, which then waits for
					// release. An interrupt only lets it answer early.
					held.countDown();
					try {
						release.await();
					}
					catch (InterruptedException e) {
					}
				}
				// The length is a char count, which equals the byte count for the ASCII answers
				// used here.
				exchange.sendResponseHeaders(status, answer.length());
				exchange.getResponseBody().write(answer.getBytes());
				exchange.close();
			}
		});
		server.start();
		base = "http://" + LOCAL + ":" + server.getAddress().getPort();
	}

	@After
	public void stopServing() {
		// release is counted down before stop so that a handler still waiting in held can finish.
		release.countDown();
		server.stop(0);
	}

	static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString();
	}

	@Test
	public void getAnswersWithStatusBodyAndBaseUrl() throws Exception {
		control.IConnectionsStartWebRequest(61, base + "/alpha");
		control.IConnectionsStartWebRequest(62, base + "/beta?x=1");
		// Each result line carries the status, the body and the base URL: scheme, host and port,
		// without path or query.
		assertEquals("ConnectionResultWebResponseData 61 200 alpha " + base, next(61));
		assertEquals("ConnectionResultWebResponseData 62 200 beta " + base, next(62));

		control.IConnectionsStartWebRequest(63, base + "/missing");
		assertEquals("ConnectionResultWebResponseData 63 404 missing " + base, next(63));
		String refused = "http://" + LOCAL + ":" + TransportTest.refusedPort();
		control.IConnectionsStartWebRequest(64, refused + "/alpha");
		// A refused connection reports status -1 and an empty body, but still the base URL.
		assertEquals("ConnectionResultWebResponseData 64 -1  " + refused, next(64));
	}

	@Test
	public void postSendsExactlyTheBytes() throws Exception {
		control.IConnectionsStartWebRequestPost(65, base + "/post", "a=1&b=2".getBytes());
		assertEquals("ConnectionResultWebResponseData 65 200 got a=1&b=2 for " + base.substring(7) + " " + base, next(65));
	}

	@Test
	public void domainFrontedPostGoesToTheFirstFrontThatAnswers() throws Exception {
		String front = "http://front.test:" + server.getAddress().getPort();
		String hostUrl = "http://voip.example:" + server.getAddress().getPort() + "/post";
		// unknown.test is tried first and skipped, and front.test is expected to reach the local
		// server. With true, the Host header is the host URL's name without a port; with false, it
		// is the front's host and port. The reported base is the front in both cases.
		control.IConnectionsStartWebRequestDomainFrontPost(66, true, Arrays.asList("unknown.test", "front.test"), hostUrl, "x".getBytes());
		assertEquals("ConnectionResultWebResponseData 66 200 got x for voip.example " + front, next(66));

		control.IConnectionsStartWebRequestDomainFrontPost(67, false, Arrays.asList("front.test"), hostUrl, "y".getBytes());
		assertEquals("ConnectionResultWebResponseData 67 200 got y for " + front.substring(7) + " " + front, next(67));
	}

	@Test
	public void cancelledRequestReportsNothing() throws Exception {
		control.IConnectionsStartWebRequest(68, base + "/held");
		// Waiting on held puts the cancel on a request in flight. Releasing the handler afterwards
		// lets it answer, and none checks that the answer is not reported.
		held.await();
		control.IConnectionsCancelWebRequest(68);
		release.countDown();
		none(68);
	}
}
