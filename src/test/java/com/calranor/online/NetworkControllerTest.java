/*
 * Tests NetworkController against a local HTTP server that echoes back the method, the X-Game
 * header and the body, and checks the engine callbacks that the test helpers record.
 */
package com.calranor.online;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uaf.engine.Calls;
import uaf.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class NetworkControllerTest {

	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Clears the recorded engine calls so that calls from earlier tests cannot satisfy an
		// await.
		Engine.calls.clear();
		// Port 0 lets the system pick a free port, which is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// trim drops the trailing space when the body is empty, so a GET gives "GET uaf".
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ new String(exchange.getRequestBody().readAllBytes())).trim().getBytes();
			// Only /missing answers 404; every other path gets 200.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void getSendsHeadersAndReportsTheBody() throws Exception {
		NetworkController.getServerData(url + "/news", new String[] {"X-Game"}, new String[] {"uaf"}, "GET");
		// 7 is the byte length of "GET uaf", just as 16 is for "POST uaf score=3".
		assertArrayEquals(new Object[] {"loadComplete", "GET uaf", 7}, Calls.await("loadComplete"));
	}

	@Test
	public void setPostsTheBody() throws Exception {
		NetworkController.setServerData(url + "/save", "score=3", new String[] {"X-Game"}, new String[] {"uaf"}, "POST");
		assertArrayEquals(new Object[] {"loadComplete", "POST uaf score=3", 16}, Calls.await("loadComplete"));
	}

	@Test
	public void notFoundReachesLoadError() throws Exception {
		NetworkController.getServerData(url + "/missing", new String[0], new String[0], "GET");
		assertEquals(404, Calls.await("loadError")[1]);
	}

	@Test
	public void cancelReachesLoadError() throws Exception {
		NetworkController.cancel();
		// A cancel with no request running is still expected to reach loadError.
		Calls.await("loadError");
	}
}
