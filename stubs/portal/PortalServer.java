/*
 * Serves a localhost HTTP endpoint whose requests all pass through one synchronized handler, which
 * dispatches on the path suffix and the mode query value, so two requests never read and rewrite
 * the data files at once. All state lives in files under the data folder and is reread on each
 * request, with nothing cached in memory, so editing waiting.txt or signers.properties between
 * calls takes effect on the next call. Replies are plain key=value text or raw bytes, and a
 * RuntimeException in any branch becomes a 500 reply carrying the exception text.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the portal ("karazortal") that the signer calls, on localhost, for this machine's
 * runs and tests. Real state in a data folder:
 * - files/ID: the documents; karazortal/kas/DownloadFile?fileId=ID serves one (404 if none) and
 *   karazortal/kas/UploadFile stores the posted multipart file part under a new ID, answering
 *   fileId=ID (no file part: result=error);
 * - signers.properties: login=token of each signer;
 * - waiting.txt: one request a line, signerLogin=...;reference=...;dataObjectId=...;aiId=...;
 *   processId=...;fileId=...;demandeur=... . karazortal/signingservice?mode=search answers the
 *   lines of that signer (403 for a wrong signerToken); mode=trigger takes the request off the
 *   list and appends it to done.txt with signedFileId=..., answering result=ok (unknown: error).
 * Start: java stubs/portal/PortalServer.java PORT DATA_DIR
 */
public class PortalServer {

	private final File dataDir;
	private final HttpServer server;

	public PortalServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		new File(dataDir, "files").mkdirs();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PortalServer portal = new PortalServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("portal stand-in on http://localhost:" + portal.getPort() + " data " + args[1]);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		TreeMap<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		System.out.println("portal " + exchange.getRequestMethod() + " " + path + " " + query.keySet());
		try {
			if (path.endsWith("/kas/DownloadFile")) {
				File file = new File(new File(dataDir, "files"), new File("" + query.get("fileId")).getName());
				if (!file.isFile()) {
					answer(exchange, 404, "no file");
				} else {
					exchange.getResponseHeaders().set("Content-Type", "application/pdf");
					answer(exchange, 200, Files.readAllBytes(file.toPath()));
				}
			} else if (path.endsWith("/kas/UploadFile")) {
				byte[] content = filePart(exchange);
				if (content == null) {
					answer(exchange, 200, "result=error;error=no file");
				} else {
					String id = newFileId();
					Files.write(new File(new File(dataDir, "files"), id).toPath(), content);
					answer(exchange, 200, "fileId=" + id);
				}
			} else if (path.endsWith("/signingservice") && "search".equals(query.get("mode"))) {
				search(exchange, query);
			} else if (path.endsWith("/signingservice") && "trigger".equals(query.get("mode"))) {
				trigger(exchange, query);
			} else {
				answer(exchange, 404, "unknown");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			answer(exchange, 500, "" + e);
		}
	}

	private void search(HttpExchange exchange, TreeMap<String, String> query) throws IOException {
		Properties signers = new Properties();
		File signersFile = new File(dataDir, "signers.properties");
		if (signersFile.isFile()) {
			signers.load(Files.newBufferedReader(signersFile.toPath(), StandardCharsets.UTF_8));
		}
		String login = query.get("signerLogin");
		String token = signers.getProperty("" + login);
		if (token == null || !token.equals(query.get("signerToken"))) {
			answer(exchange, 403, "forbidden");
			return;
		}
		StringBuilder body = new StringBuilder();
		for (String line : readLines("waiting.txt")) {
			if (login.equals(asMap(line).get("signerLogin"))) {
				body.append(line).append('\n');
			}
		}
		answer(exchange, 200, body.toString());
	}

	private void trigger(HttpExchange exchange, TreeMap<String, String> query) throws IOException {
		List<String> waiting = readLines("waiting.txt");
		for (String line : waiting) {
			TreeMap<String, String> request = asMap(line);
			boolean same = true;
			for (String k : new String[] { "reference", "dataObjectId", "processId", "aiId" }) {
				same &= ("" + request.get(k)).equals(query.get(k));
			}
			if (same && query.get("fileId") != null) {
				waiting.remove(line);
				Files.write(new File(dataDir, "waiting.txt").toPath(), waiting, StandardCharsets.UTF_8);
				List<String> done = readLines("done.txt");
				done.add(line + ";signedFileId=" + query.get("fileId"));
				Files.write(new File(dataDir, "done.txt").toPath(), done, StandardCharsets.UTF_8);
				answer(exchange, 200, "result=ok");
				return;
			}
		}
		answer(exchange, 200, "result=error");
	}

	private List<String> readLines(String name) throws IOException {
		File file = new File(dataDir, name);
		List<String> lines = new ArrayList<>();
		if (file.isFile()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty()) {
					lines.add(line.trim());
				}
			}
		}
		return lines;
	}

	private String newFileId() {
		long max = 1000;
		for (String name : new File(dataDir, "files").list()) {
			if (name.matches("\\d+")) {
				max = Math.max(max, Long.parseLong(name));
			}
		}
		return "" + (max + 1);
	}

	/** The content of the first multipart part that carries a filename, or null. */
	private static byte[] filePart(HttpExchange exchange) throws IOException {
		String type = "" + exchange.getRequestHeaders().getFirst("Content-Type");
		int b = type.indexOf("boundary=");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (b < 0) {
			return null;
		}
		String boundary = "--" + type.substring(b + 9).replace("\"", "").trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("filename=")) {
				continue;
			}
			String content = part.substring(headerEnd + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
			return content.getBytes(StandardCharsets.ISO_8859_1);
		}
		return null;
	}

	private static TreeMap<String, String> asMap(String line) {
		TreeMap<String, String> map = new TreeMap<>();
		for (String kv : line.split(";")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				map.put(kv.substring(0, eq), kv.substring(eq + 1));
			}
		}
		return map;
	}

	private static TreeMap<String, String> parseQuery(String rawQuery) {
		TreeMap<String, String> map = new TreeMap<>();
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					map.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
