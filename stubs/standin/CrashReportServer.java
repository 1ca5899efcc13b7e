// Stand-in for the crash-report server, which can't be had here: an HTTP server on 127.0.0.1
// that takes POST /crash, keeps each body as a file in a folder, prints the names of its parts
// and answers 200. The settings file stubs/hosts points the report host's name at it.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrashReportServer {

	private static final Pattern PART_NAME = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"");

	public static HttpServer start(int port, File folder, PrintStream out) throws IOException {
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/crash", exchange -> {
			if (!exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			File file = File.createTempFile("crash", ".body", folder);
			Files.write(file.toPath(), body);
			List<String> parts = new ArrayList<String>();
			Matcher m = PART_NAME.matcher(new String(body, StandardCharsets.ISO_8859_1));
			while (m.find()) {
				parts.add(m.group(1));
			}
			out.println("crash report: " + file.getName() + " parts " + parts);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
