/*
 * Stand-in for the clinic backend that the doctor app talks to, written for this project, for the
 * tests and the start. It serves the app's API (/dapi/v3/..., /doctors/sign_in and the shop's
 * /product/getCommentListByProductId) from in-memory collections seeded from seed.json, stores
 * uploads and serves them back from its own address, and answers web pages with placeholder HTML.
 *
 * It reads HTTP itself on a plain ServerSocket rather than com.sun.net.httpserver, because the app
 * sends query values un-encoded (raw UTF-8 bytes and spaces), which that server refuses.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

	private final ServerSocket socket;
	private final ExecutorService pool;
	private final Store store;
	private final Api api;

	private StubServer(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		store = new Store(getBaseUrl());
		api = new Api(store);
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}
		});
		pool.execute(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		});
	}

	/** Starts a server on 127.0.0.1; port 0 takes a free port. */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("stub server cannot listen on port " + port, e);
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
		pool.shutdownNow();
	}

	/** Stand-in only: the patient binds the doctor in the patient app, before the app's "bind_doctor" event. */
	public void bindPatient(long uid, long doctorId) {
		synchronized (store) {
			store.get("patients", uid).addProperty("doctor_id", doctorId);
			store.get("patients", uid).addProperty("updated_at", store.tick());
		}
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = start(port);
		System.out.println("stub server listening at " + server.getBaseUrl() + "  (sign in: 13800000000 / 123456)");
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!socket.isClosed()) {
			try {
				final Socket s = socket.accept();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						serve(s);
					}
				});
			} catch (IOException | java.util.concurrent.RejectedExecutionException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			Req r = read(in);
			if (r == null)
				return;
			Reply reply;
			try {
				reply = route(r);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = Reply.json(500, Api.envelope(500, "server error: " + e, null));
			}
			StringBuilder h = new StringBuilder();
			h.append("HTTP/1.1 ").append(reply.status).append(reply.status < 300 ? " OK" : " Error").append("\r\n");
			h.append("Content-Type: ").append(reply.type).append("\r\n");
			h.append("Content-Length: ").append(reply.body.length).append("\r\n");
			h.append("Connection: close\r\n\r\n");
			out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
			if (!"HEAD".equals(r.method))
				out.write(reply.body);
			out.flush();
		} catch (IOException ignored) {
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private Reply route(Req r) {
		String p = r.path;
		if (p.startsWith("/files/")) {
			byte[] data = store.file(p.substring(7));
			return data == null ? Reply.text(404, "text/plain", "no such file")
					: new Reply(200, store.fileType(p.substring(7)), data);
		}
		if (p.startsWith("/img/"))
			return new Reply(200, "image/png", Store.png(p.substring(5), false));
		if (p.equals("/dapi/v3") || p.startsWith("/dapi/v3/")) {
			r.path = p.length() > 9 ? p.substring(9) : "";
			return api.handle(r);
		}
		if (p.equals("/doctors/sign_in") || p.equals("/product/getCommentListByProductId")) {
			r.path = p.substring(1);
			return api.handle(r);
		}
		return api.page(r);
	}

	// ---- HTTP reading ----

	private static Req read(InputStream in) throws IOException {
		String line = line(in);
		if (line == null || line.isEmpty())
			return null;
		int a = line.indexOf(' ');
		int b = line.lastIndexOf(' ');
		if (a < 0)
			return null;
		Req r = new Req();
		r.method = line.substring(0, a).toUpperCase(Locale.ROOT);
		String target = b > a ? line.substring(a + 1, b) : line.substring(a + 1);
		if (target.startsWith("http://") || target.startsWith("https://")) {
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		String h;
		while ((h = line(in)) != null && !h.isEmpty()) {
			int c = h.indexOf(':');
			if (c > 0)
				r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
		}
		int q = target.indexOf('?');
		r.path = normalise(decode(q < 0 ? target : target.substring(0, q), false));
		if (q >= 0)
			for (String kv : target.substring(q + 1).split("&")) {
				if (kv.isEmpty())
					continue;
				int e = kv.indexOf('=');
				r.query.put(decode(e < 0 ? kv : kv.substring(0, e), true), e < 0 ? "" : decode(kv.substring(e + 1), true));
			}
		if ("chunked".equalsIgnoreCase(r.headers.get("transfer-encoding"))) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			while (true) {
				String size = line(in);
				int n = size == null ? 0 : Integer.parseInt(size.split(";")[0].trim(), 16);
				if (n == 0)
					break;
				buf.write(in.readNBytes(n));
				line(in);
			}
			while ((h = line(in)) != null && !h.isEmpty()) {
			}
			r.body = buf.toByteArray();
		} else {
			String len = r.headers.get("content-length");
			r.body = len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
		}
		String type = r.headers.get("content-type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/"))
			Multipart.parse(r, type);
		return r;
	}

	/** One header line, read as UTF-8 (the app writes raw UTF-8 into the request target). */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n')
				break;
			buf.write(c);
		}
		if (c == -1 && buf.size() == 0)
			return null;
		String s = buf.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** Collapses repeated slashes and drops a trailing one. */
	static String normalise(String path) {
		String p = path.replaceAll("/{2,}", "/");
		if (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.startsWith("/") ? p : "/" + p;
	}

	/** Lenient percent-decoding: valid %XX escapes are decoded, anything else is kept as sent. */
	static String decode(String s, boolean plusIsSpace) {
		if (s.indexOf('%') < 0 && !(plusIsSpace && s.indexOf('+') >= 0))
			return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
				out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
				i += 2;
			} else if (plusIsSpace && b[i] == '+') {
				out.write(' ');
			} else {
				out.write(b[i]);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}

	/** One request as the handlers see it. */
	static final class Req {
		String method;
		String path;
		final Map<String, String> headers = new HashMap<String, String>();
		final Map<String, String> query = new LinkedHashMap<String, String>();
		byte[] body = new byte[0];
		final Map<String, Multipart.Part> parts = new LinkedHashMap<String, Multipart.Part>();
	}

	/** A response: status, content type and bytes. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, String json) {
			return new Reply(status, "application/json;charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		static Reply text(int status, String type, String text) {
			return new Reply(status, type + ";charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
