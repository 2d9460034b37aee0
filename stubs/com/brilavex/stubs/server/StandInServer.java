/*
 * A stand-in for the app's online services (the discover service with its country look-up, the
 * music store's preview look-up and previews, and the update download), because their hosts
 * can't be had here. It answers on 127.0.0.1 from a catalogue file, JSON of the form
 *   {"update": {"version": "2", "file": "update.apk"},
 *    "tracks": [{"gn_id": "...", "artist": "...", "track": "...", "album": "...", "mood_id": "42967",
 *                "mood_group": "65322", "mood_name": "...", "preview": "preview.mp3", ...}, ...]}
 * where every value is a string, files are relative to the catalogue's folder, a track's fields
 * (but "preview") go out as its discover record, and mood_group is the simple grid's mood holding
 * the track's mood. Example: stubs/server/catalogue.json.
 */
package com.brilavex.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonEncoding;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class StandInServer {
	/** The server's key store, relative to the project folder (the working directory of a run). */
	private static final String KEY_STORE = "stubs/server/server.p12";
	private static final char[] KEY_PASS = "changeit".toCharArray();

	private static HttpsServer https;
	private static HttpServer http;
	// A restart binds the same ports, so host settings read once by the app stay valid.
	private static int httpsPort, httpPort;
	private static File folder;
	private static String country;
	private static List<Map<String, String>> tracks;
	private static Map<String, String> update;

	/**
	 * Starts the server on the given catalogue, answering country look-ups with the given code.
	 * Returns { HTTPS base URL (discover service, country), HTTP base URL (store, previews, update) }.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized String[] start(File catalogue, String countryCode) throws Exception {
		stop();
		JsonParser p = new JsonFactory().createJsonParser(catalogue);
		p.nextToken();
		Map<String, Object> c = (Map<String, Object>) read(p);
		p.close();
		folder = catalogue.getAbsoluteFile().getParentFile();
		country = countryCode;
		tracks = new ArrayList<Map<String, String>>();
		for (Object t : (List<Object>) c.get("tracks"))
			tracks.add((Map<String, String>) t);
		update = (Map<String, String>) c.get("update");

		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		for (HttpServer s : new HttpServer[] { https, http }) {
			s.createContext("/", StandInServer::handle);
			s.start();
		}
		httpsPort = https.getAddress().getPort();
		httpPort = http.getAddress().getPort();
		return new String[] { "https://127.0.0.1:" + httpsPort + "/", "http://127.0.0.1:" + httpPort + "/" };
	}

	/** The TLS context of the server's key store. */
	public static SSLContext tlsContext() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEY_STORE);
		ks.load(in, KEY_PASS);
		in.close();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_PASS);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Sets the JDK's TLS classes up now: once a Robolectric sandbox puts Conscrypt first among
		// the providers, they fail to set up.
		ctx.createSSLEngine();
		return ctx;
	}

	public static synchronized void stop() {
		if (https != null) https.stop(0);
		if (http != null) http.stop(0);
		https = null;
		http = null;
	}

	/** Points the app's host settings (system properties) at the running server. */
	public static void setHostProperties() {
		System.setProperty("habumusic.discover.url", "https://127.0.0.1:" + httpsPort + "/discover/");
		System.setProperty("habumusic.country.url", "https://127.0.0.1:" + httpsPort + "/country/");
		System.setProperty("habumusic.store.url", "http://127.0.0.1:" + httpPort + "/store/");
		System.setProperty("habumusic.update.url", "http://127.0.0.1:" + httpPort + "/updates/" + new File(update.get("file")).getName());
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : (raw == null) ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		if (path.startsWith("/discover/")) {
			send(ex, 200, "application/json", discover(q));
		} else if (path.startsWith("/country/")) {
			send(ex, 200, "text/plain", country.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/store/preview")) {
			Map<String, String> t = null;
			for (Map<String, String> c : tracks)
				if (c.get("preview") != null && (c.get("artist") + " " + c.get("track")).equalsIgnoreCase(q.get("q")))
					t = c;
			if (t == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "text/plain", ("http://127.0.0.1:" + httpPort + "/previews/" + URLEncoder.encode(t.get("gn_id"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/previews/")) {
			Map<String, String> t = null;
			for (Map<String, String> c : tracks)
				if (c.get("preview") != null && path.equals("/previews/" + c.get("gn_id")))
					t = c;
			sendFile(ex, (t == null) ? null : new File(folder, t.get("preview")));
		} else if (update != null && path.equals("/updates/" + new File(update.get("file")).getName())) {
			ex.getResponseHeaders().set("x-amz-meta-version", update.get("version"));
			if (ex.getRequestMethod().equals("HEAD"))
				send(ex, 200, "application/vnd.android.package-archive", null);
			else
				sendFile(ex, new File(folder, update.get("file")));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * Tracks of the asked mood (a track's mood_id or its mood_group), of the mood of the track with
	 * the given gn_id (that track left out), or of the moods of the given artist's tracks; at most
	 * max of them, shuffled when refresh is asked.
	 */
	private static byte[] discover(Map<String, String> q) throws IOException {
		Set<String> moods = new HashSet<String>();
		String seed = q.get("gn_id");
		for (Map<String, String> t : tracks)
			if (t.get("gn_id").equals(seed) || t.get("artist").equalsIgnoreCase(q.get("artist")))
				moods.add(t.get("mood_id"));
		List<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> t : tracks)
			if ((moods.contains(t.get("mood_id")) || (q.containsKey("mood_id") && (q.get("mood_id").equals(t.get("mood_id")) || q.get("mood_id").equals(t.get("mood_group")))))
					&& !t.get("gn_id").equals(seed))
				out.add(t);
		if (q.containsKey("refresh"))
			Collections.shuffle(out);
		int max = q.containsKey("max") ? Integer.parseInt(q.get("max")) : out.size();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		JsonGenerator g = new JsonFactory().createJsonGenerator(b, JsonEncoding.UTF8);
		g.writeStartObject();
		g.writeArrayFieldStart("discover");
		for (Map<String, String> t : out.subList(0, Math.min(max, out.size()))) {
			g.writeStartObject();
			for (Map.Entry<String, String> e : t.entrySet())
				if (!e.getKey().equals("preview"))
					g.writeStringField(e.getKey(), e.getValue());
			g.writeEndObject();
		}
		g.writeEndArray();
		g.writeEndObject();
		g.close();
		return b.toByteArray();
	}

	private static void sendFile(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile())
			send(ex, 404, "text/plain", new byte[0]);
		else
			send(ex, 200, URLConnection.guessContentTypeFromName(f.getName()), Files.readAllBytes(f.toPath()));
	}

	/** A null body answers with headers only (HEAD). */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, (body == null || body.length == 0) ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		if (body != null)
			os.write(body);
		os.close();
	}

	/** Reads the JSON value at the parser's current token into maps, lists and strings. */
	private static Object read(JsonParser p) throws IOException {
		if (p.getCurrentToken() == JsonToken.START_OBJECT) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			while (p.nextToken() != JsonToken.END_OBJECT) {
				String k = p.getCurrentName();
				p.nextToken();
				m.put(k, read(p));
			}
			return m;
		}
		if (p.getCurrentToken() == JsonToken.START_ARRAY) {
			List<Object> l = new ArrayList<Object>();
			while (p.nextToken() != JsonToken.END_ARRAY)
				l.add(read(p));
			return l;
		}
		return p.getText();
	}
}
