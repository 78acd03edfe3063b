/*
 * Part of the stand-in clinic backend (see StubServer): the in-memory collections, loaded from
 * seed.json, with the few generic operations the handlers use, plus the stored uploads.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.imageio.ImageIO;

final class Store {

	final String base;
	final JsonObject config;
	private final Map<String, List<JsonObject>> tables = new LinkedHashMap<String, List<JsonObject>>();
	private final Map<String, Long> lastIds = new HashMap<String, Long>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileTypes = new HashMap<String, String>();
	private long lastTick;
	private long fileCount;

	Store(String base) {
		this.base = base;
		JsonObject seed;
		try (InputStreamReader in = new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException | NullPointerException e) {
			throw new IllegalStateException("seed.json not found beside StubServer", e);
		}
		seed = resolve(seed).getAsJsonObject();
		config = seed.getAsJsonObject("config");
		for (Entry<String, JsonElement> e : seed.entrySet()) {
			if (!e.getValue().isJsonArray())
				continue;
			List<JsonObject> rows = table(e.getKey());
			for (JsonElement row : e.getValue().getAsJsonArray())
				rows.add(row.getAsJsonObject());
		}
		for (JsonObject p : table("patients"))
			p.addProperty("updated_at", tick());
		for (JsonObject g : table("groups"))
			g.addProperty("updated_at", tick());
		// The download behind the seeded version: bytes that are no signed package of the app.
		files.put("doctor.apk", "stand-in package of the stub server".getBytes(StandardCharsets.UTF_8));
		fileTypes.put("doctor.apk", "application/vnd.android.package-archive");
	}

	/** Replaces "{base}" with the server's address, "@-N" with now-N seconds and "@d+N" with a date N days on. */
	private JsonElement resolve(JsonElement e) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
				o.add(m.getKey(), resolve(m.getValue()));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(resolve(x));
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			if (s.matches("@[+-]?\\d+"))
				return new JsonPrimitive(now() + Long.parseLong(s.substring(1).replace("+", "")));
			if (s.matches("@d[+-]\\d+"))
				return new JsonPrimitive(date(now() + 86400L * Long.parseLong(s.substring(2).replace("+", ""))));
			if (s.contains("{base}"))
				return new JsonPrimitive(s.replace("{base}", base));
		}
		return e;
	}

	// ---- collections ----

	List<JsonObject> table(String name) {
		List<JsonObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JsonObject>();
			tables.put(name, t);
		}
		return t;
	}

	static String idKey(String table) {
		return "patients".equals(table) ? "uid" : "id";
	}

	JsonObject get(String table, long id) {
		String key = idKey(table);
		for (JsonObject o : table(table))
			if (o.has(key) && o.get(key).getAsLong() == id)
				return o;
		return null;
	}

	/** Rows whose field equals the value (numbers and strings compared as text). */
	List<JsonObject> where(String table, String field, Object value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject o : table(table))
			if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value)))
				out.add(o);
		return out;
	}

	JsonObject insert(String table, JsonObject o) {
		String key = idKey(table);
		long id = lastIds.containsKey(table) ? lastIds.get(table) : 0;
		for (JsonObject x : table(table))
			id = Math.max(id, x.get(key).getAsLong());
		lastIds.put(table, id + 1);
		o.addProperty(key, id + 1);
		table(table).add(o);
		return o;
	}

	boolean remove(String table, long id) {
		return table(table).remove(get(table, id));
	}

	// ---- time ----

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A strictly rising stamp in milliseconds, for updated_at and the since-sync. */
	synchronized long tick() {
		lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
		return lastTick;
	}

	static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	static String time(long seconds, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
	}

	// ---- uploads ----

	/** Stores bytes and returns the name they are served under at /files/NAME. */
	synchronized String saveFile(byte[] data, String type, String filename) {
		String ext = filename != null && filename.lastIndexOf('.') > 0 ? filename.substring(filename.lastIndexOf('.')) : "";
		String name = "f" + (++fileCount) + ext;
		files.put(name, data);
		fileTypes.put(name, type == null ? "application/octet-stream" : type);
		return name;
	}

	String url(String fileName) {
		return base + "/files/" + fileName;
	}

	synchronized byte[] file(String name) {
		return files.get(name);
	}

	synchronized String fileType(String name) {
		return fileTypes.get(name);
	}

	// ---- pictures ----

	/**
	 * A placeholder PNG for seeded picture addresses: one solid square in a colour taken from the
	 * name. With grid set it draws the name's MD5 as a 21x21 black and white grid (the QR picture).
	 */
	static byte[] png(String name, boolean grid) {
		byte[] hash = md5(name);
		int size = grid ? 21 * 8 : 96;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, size, size);
		if (grid) {
			g.setColor(Color.BLACK);
			for (int i = 0; i < 21 * 21; i++)
				if (((hash[i % 16] >> (i / 16 % 8)) & 1) == 1)
					g.fillRect(i % 21 * 8, i / 21 * 8, 8, 8);
		} else {
			g.setColor(new Color(60 + (hash[0] & 0x7f), 60 + (hash[1] & 0x7f), 60 + (hash[2] & 0x7f)));
			g.fillRect(8, 8, size - 16, size - 16);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	static byte[] md5(String s) {
		try {
			return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5Hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : md5(s))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
