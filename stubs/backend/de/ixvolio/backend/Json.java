/*
 * Part of the stand-in for the publisher's backend (see BackendStandIn): reads and writes the
 * JSON of its data folder, of the requests the app sends and of its answers. Objects become
 * LinkedHashMap (key order kept), arrays ArrayList, numbers Long or Double, JSON null Java null.
 */
package de.ixvolio.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses JSON text with a single cursor, pos, that value() advances through objects, arrays,
 * strings, literals and numbers, calling itself for nested values; parse() then requires that only
 * whitespace remains. Numbers containing '.', 'e' or 'E' become Double, all others Long. write()
 * walks maps, lists, numbers and booleans recursively and quotes any other value through
 * toString(), escaping quotes, backslashes and every character outside printable ASCII.
 */
final class Json {

	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.space();
		if (json.pos != text.length()) {
			throw json.error("trailing text");
		}
		return value;
	}

	private Object value() {
		space();
		if (pos >= text.length()) {
			throw error("unexpected end");
		}
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			pos++;
			space();
			if (peek('}')) {
				return map;
			}
			do {
				space();
				String key = string();
				space();
				expect(':');
				map.put(key, value());
				space();
			} while (peek(','));
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<Object>();
			pos++;
			space();
			if (peek(']')) {
				return list;
			}
			do {
				list.add(value());
				space();
			} while (peek(','));
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		if (text.startsWith("true", pos)) {
			pos += 4;
			return Boolean.TRUE;
		}
		if (text.startsWith("false", pos)) {
			pos += 5;
			return Boolean.FALSE;
		}
		if (text.startsWith("null", pos)) {
			pos += 4;
			return null;
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		if (number.isEmpty()) {
			throw error("unexpected character");
		}
		if (number.contains(".") || number.contains("e") || number.contains("E")) {
			return Double.valueOf(number);
		}
		return Long.valueOf(number);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("unterminated string");
			}
			char c = text.charAt(pos++);
			if (c == '"') {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = text.charAt(pos++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default: sb.append(e);
			}
		}
	}

	private void space() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private boolean peek(char c) {
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c)) {
			throw error("expected '" + c + "'");
		}
	}

	private IllegalArgumentException error(String what) {
		return new IllegalArgumentException("JSON: " + what + " at " + pos);
	}

	/** Writes a value; characters outside ASCII go out as \\u escapes, so any decoding reads them. */
	static String write(Object value) {
		StringBuilder sb = new StringBuilder();
		write(value, sb);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				writeString(e.getKey(), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (value instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<Object>) value) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			writeString(value.toString(), sb);
		}
	}

	private static void writeString(String s, StringBuilder sb) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
	}
}
