/*
 * Stand-in for the exchange-rate server that the MIDlet asks, which can't be reached from here.
 * `java stubs/RateServer.java <port>`, from the project's root, serves on 127.0.0.1:<port>; the MIDlet
 * reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. GET /<year>/<month>/<day>/<currency>.bnr
 * answers the rate in RON that stubs/rates.txt lists under that path; any other path: 404.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

public class RateServer {
	public static void main(String[] args) throws IOException {
		Properties rates = new Properties();
		try (FileReader file = new FileReader("stubs/rates.txt")) {
			rates.load(file);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line carries the whole URL; the URI's path is the same.
			String rate = rates.getProperty(exchange.getRequestURI().getPath());
			byte[] body = (rate == null ? "Not found" : rate).getBytes("US-ASCII");
			exchange.sendResponseHeaders(rate == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
