/*
 * Part of the stand-in clinic backend (see StubServer): splits a multipart/form-data body into
 * its named parts, files and text fields alike. A name sent again (several files under one field)
 * is kept as "name#n"; each part keeps its own name.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class Multipart {

	/** One part: its field name, file name (null for a text field), type and bytes. */
	static final class Part {
		String name;
		String filename;
		String type = "application/octet-stream";
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private Multipart() {
	}

	static void parse(StubServer.Req r, String contentType) {
		int at = contentType.toLowerCase(Locale.ROOT).indexOf("boundary=");
		if (at < 0)
			return;
		String boundary = contentType.substring(at + 9).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
			boundary = boundary.substring(1, boundary.length() - 1);
		byte[] body = r.body;
		byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, mark, 0);
		while (pos >= 0) {
			int start = pos + mark.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, mark, start);
			if (headEnd < 0 || next < 0)
				break;
			Part part = new Part();
			for (String h : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = h.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					part.name = attr(h, "name");
					part.filename = attr(h, "filename");
				} else if (lower.startsWith("content-type:")) {
					part.type = h.substring(13).trim();
				}
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
			if (part.name != null)
				r.parts.put(r.parts.containsKey(part.name) ? part.name + "#" + r.parts.size() : part.name, part);
			pos = next;
		}
	}

	private static String attr(String header, String key) {
		int at = header.indexOf("; " + key + "=");
		if (at < 0)
			at = header.indexOf(";" + key + "=");
		if (at < 0)
			return null;
		int v = header.indexOf('=', at) + 1;
		if (v < header.length() && header.charAt(v) == '"') {
			int close = header.indexOf('"', v + 1);
			return header.substring(v + 1, close < 0 ? header.length() : close);
		}
		int close = header.indexOf(';', v);
		return header.substring(v, close < 0 ? header.length() : close).trim();
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (data[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
