// Stand-in for the billing service, which can't be had here: a small HTTP server on 127.0.0.1
// that prints each request that it gets and answers every one unpaid (402, no body). It knows
// nothing of the service's protocol. The code reaches it as its HTTP proxy (http.proxyHost and
// http.proxyPort), so the service's host name is never looked up.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class BillingServer {

	public static HttpServer start(int port, PrintStream out) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			out.println("billing: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(402, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
