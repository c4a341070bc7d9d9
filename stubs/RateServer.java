/*
 * Stand-in for the exchange-rate server that the MIDlet asks, which can't be reached from here.
 * `java stubs/RateServer.java <port>`, from the project's root, serves on 127.0.0.1:<port>; the MIDlet
 * reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. GET /<year>/<month>/<day>/<currency>.bnr
 * answers the rate in RON in force on that date: the newest one in stubs/rates.txt dated on or before
 * it. No such rate: 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RateServer {
	private static final Pattern RATE_PATH = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)/(\\w+)\\.bnr");

	/** Keyed by currency in upper case and date as yyyymmdd, such as "EUR 20240305". */
	private static final TreeMap<String, String> RATES = new TreeMap<>();

	public static void main(String[] args) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/rates.txt"))) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 3 && !line.startsWith("#")) {
				RATES.put(fields[1].toUpperCase() + " " + fields[0].replace("-", ""), fields[2]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", RateServer::answer);
		server.start();
	}

	private static void answer(HttpExchange exchange) throws IOException {
		// Through a proxy the request line carries the whole URL; the URI's path is the same.
		Matcher path = RATE_PATH.matcher(exchange.getRequestURI().getPath());
		String rate = null;
		if (path.matches()) {
			String currency = path.group(4).toUpperCase() + " ";
			String date = String.format("%04d%02d%02d", Integer.parseInt(path.group(1)),
					Integer.parseInt(path.group(2)), Integer.parseInt(path.group(3)));
			Map.Entry<String, String> inForce = RATES.floorEntry(currency + date);
			if (inForce != null && inForce.getKey().startsWith(currency)) {
				rate = inForce.getValue();
			}
		}
		byte[] body = (rate == null ? "Not found" : rate).getBytes("US-ASCII");
		exchange.sendResponseHeaders(rate == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
