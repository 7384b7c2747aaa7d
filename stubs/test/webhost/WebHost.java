/*
 * Stand-in for the three web hosts the app calls, which can't be reached here: the map-set host
 * of FileSetLoader, the gosmore routing service of BicycleRoute and the geocoder of
 * FindCityActivity. One local HTTP server does their work on the small data in genk-network.txt;
 * the JVM's http.proxyHost and http.proxyPort point the app's unchanged URLs at it.
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WebHost {

	private static final String DATA = "stubs/test/webhost/genk-network.txt";
	private static final Map<String, String> COUNTRY_NAMES = Map.of("be", "Belgium", "nl", "Netherlands", "de", "Germany");

	private final HttpServer server;
	private final List<String[]> nodes = new ArrayList<String[]>();
	private final List<String[]> paths = new ArrayList<String[]>();
	private final List<String[]> towns = new ArrayList<String[]>();
	private volatile int mapVersion = 1;
	private volatile boolean chunked, cutOff;

	/** Starts the server on a free port of this machine. */
	public WebHost() throws IOException {
		for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
			String[] f = line.split(" ", 5);
			if (f[0].equals("node"))
				nodes.add(f);
			else if (f[0].equals("path"))
				paths.add(line.split(" "));
			else if (f[0].equals("town"))
				towns.add(f);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's HTTP proxy, and so the app's URLs, at this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** The version that maps/version.txt announces; raise it to offer a map update. */
	public void setMapVersion(int version) {
		mapVersion = version;
	}

	/** Sends the map files chunked, with no length, as some servers do. */
	public void setChunked(boolean chunked) {
		this.chunked = chunked;
	}

	/** Breaks every answer off halfway, as a lost connection does. */
	public void setCutOff(boolean cutOff) {
		this.cutOff = cutOff;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		if (path.equals("/maps/version.txt"))
			body = (mapVersion + "\n").getBytes(StandardCharsets.US_ASCII);
		else if (path.equals("/maps/001.bin"))
			body = waypointFile();
		else if (path.equals("/maps/002.bin"))
			body = pathFile();
		else if (path.equals("/maps/003.bin"))
			body = trackFile();
		else if (path.endsWith("/gosmore.php"))
			body = route(parameters(query));
		else if (path.startsWith("/search/"))
			body = search(path.split("/", 4));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : chunked && path.endsWith(".bin") ? 0 : body.length);
		if (body != null) {
			OutputStream os = exchange.getResponseBody();
			os.write(body, 0, cutOff ? body.length / 2 : body.length);
			// short of the announced length, this throws and the server drops the connection
			os.close();
		}
		exchange.close();
	}

	private static int e6(String degrees) {
		return (int) Math.round(Double.parseDouble(degrees) * 1E6);
	}

	/** int count, then per node: name length byte, name bytes, int id, int latE6, int lonE6. */
	private byte[] waypointFile() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(nodes.size());
		for (String[] n : nodes) {
			byte[] name = n[2].getBytes();
			out.writeByte(name.length);
			out.write(name);
			out.writeInt(Integer.parseInt(n[1]));
			out.writeInt(e6(n[3]));
			out.writeInt(e6(n[4]));
		}
		return bytes.toByteArray();
	}

	/** int count, then per path: int start, int track, int stop, int length; path n uses track n. */
	private byte[] pathFile() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(paths.size());
		for (int track = 0; track < paths.size(); track++) {
			String[] p = paths.get(track);
			out.writeInt(Integer.parseInt(p[1]));
			out.writeInt(track);
			out.writeInt(Integer.parseInt(p[2]));
			out.writeInt(Integer.parseInt(p[3]));
		}
		return bytes.toByteArray();
	}

	/**
	 * int TOC size, one TOC slot per track id with the record's offset in ints past the TOC, then
	 * per track: int id, int point count, and a latE6, lonE6 pair per point.
	 */
	private byte[] trackFile() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(paths.size());
		int offset = 0;
		for (String[] p : paths) {
			out.writeInt(offset);
			offset += 2 + 2 * (p.length - 4);
		}
		for (int track = 0; track < paths.size(); track++) {
			String[] p = paths.get(track);
			out.writeInt(track);
			out.writeInt(p.length - 4);
			for (int i = 4; i < p.length; i++) {
				String[] latLon = p[i].split(",");
				out.writeInt(e6(latLon[0]));
				out.writeInt(e6(latLon[1]));
			}
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		return map;
	}

	/** A GeoJSON LineString from flat/flon to tlat/tlon, with a point at least every 50 m. */
	private static byte[] route(Map<String, String> p) {
		double flat = Double.parseDouble(p.get("flat")), flon = Double.parseDouble(p.get("flon"));
		double tlat = Double.parseDouble(p.get("tlat")), tlon = Double.parseDouble(p.get("tlon"));
		// The route is a straight line that ignores the path network and reads only the four end
		// coordinates, unlike a routing service, which follows the roads and heeds its other
		// parameters; at about 111 km per degree, a 1 km leg gets 20 steps and so 21 points.
		double metres = Math.hypot((tlat - flat) * 111000, (tlon - flon) * 111000 * Math.cos(Math.toRadians(flat)));
		int steps = Math.max(1, (int) Math.ceil(metres / 50));
		StringBuilder json = new StringBuilder("{\"type\":\"LineString\",\"coordinates\":[");
		for (int i = 0; i <= steps; i++) {
			json.append(i > 0 ? "," : "").append(String.format(Locale.US, "[%.6f,%.6f]",
					flon + (tlon - flon) * i / steps, flat + (tlat - flat) * i / steps));
		}
		return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The towns of the country in /search/<country>/<query> whose name contains the query. */
	private byte[] search(String[] parts) {
		String country = parts[2];
		String query = parts.length > 3 ? parts[3].trim().toLowerCase(Locale.ROOT) : "";
		StringBuilder json = new StringBuilder("[");
		for (String[] t : towns) {
			if (t[1].equals(country) && !query.isEmpty() && t[4].toLowerCase(Locale.ROOT).contains(query)) {
				json.append(json.length() > 1 ? "," : "").append("{\"lat\":\"").append(t[2]).append("\",\"lon\":\"")
						.append(t[3]).append("\",\"display_name\":\"").append(t[4]).append(", ").append(COUNTRY_NAMES.get(country)).append("\"}");
			}
		}
		return json.append("]").toString().getBytes(StandardCharsets.UTF_8);
	}
}
