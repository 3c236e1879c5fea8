/*
 * Stands in for the publisher's backend (SERVER_URL, "/api.php/...") that the app talks to:
 * config, categories, magazines, pages, plain text, covers, PDFs and files, login, registration,
 * forgotten password, e-mail, statistics, push registration and search (shared/BACKEND.md).
 * A small HTTP server on com.sun.net.httpserver, bound to 127.0.0.1. Every answer is computed from
 * the data folder (catalogue.json, pdf/, files/, web/) and from what earlier calls stored in the
 * state folder (users.json, mails.json, statistics.json, push_tokens.json, versions.json).
 * Downloads go out as text/html, the only type DownloaderService.downloadMissingFile takes.
 */
package de.ixvolio.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

public class BackendStandIn {

	/** State files, each one JSON list (versions.json: one JSON object). */
	public static final String USERS = "users.json";
	public static final String MAILS = "mails.json";
	public static final String STATISTICS = "statistics.json";
	public static final String PUSH_TOKENS = "push_tokens.json";
	public static final String VERSIONS = "versions.json";

	private static final String JSON = "application/json; charset=utf-8";
	private static final String DOWNLOAD = "text/html";
	private static final int MAX_SNIPPETS = 20;
	/** held so the level stays: the sample PDFs use the standard fonts, which PDFBox warns about on every load */
	private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");

	private final Path dataDir;
	private final Path stateDir;
	private final Map<String, Object> catalogue;
	private final HttpServer server;
	private final ExecutorService executor;

	private final List<Object> users;
	private final List<Object> mails;
	private final List<Object> statistics;
	private final List<Object> pushTokens;
	private final Map<String, Object> versions;

	/** per magazine id: the PDF's page texts (its size is the page count) and its cover PNG */
	private final Map<Long, List<String>> texts = new ConcurrentHashMap<Long, List<String>>();
	private final Map<Long, byte[]> covers = new ConcurrentHashMap<Long, byte[]>();

	/** Binds 127.0.0.1:port (0 = a free port) and starts answering. */
	@SuppressWarnings("unchecked")
	public BackendStandIn(int port, Path dataDir, Path stateDir) throws IOException {
		PDFBOX_LOG.setLevel(Level.SEVERE);
		this.dataDir = dataDir;
		this.stateDir = stateDir;
		Files.createDirectories(stateDir);
		catalogue = (Map<String, Object>) Json.parse(read(dataDir.resolve("catalogue.json")));
		users = loadList(USERS);
		mails = loadList(MAILS);
		statistics = loadList(STATISTICS);
		pushTokens = loadList(PUSH_TOKENS);
		Path v = stateDir.resolve(VERSIONS);
		versions = Files.exists(v) ? (Map<String, Object>) Json.parse(read(v)) : new LinkedHashMap<String, Object>();

		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** "http://127.0.0.1:PORT", the value for the system property backend.url */
	public String url() {
		return "http://127.0.0.1:" + getPort();
	}

	public Path getStateDir() {
		return stateDir;
	}

	/** A state file by name (USERS, MAILS, STATISTICS, PUSH_TOKENS, VERSIONS). */
	public Path stateFile(String name) {
		return stateDir.resolve(name);
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Publishes a new version of a category or magazine ("category" / "magazine"): its
	 * version_number goes up by one and its updated_at becomes now, as the app sees on its next
	 * check for updates.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void bumpVersion(String kind, long id) throws IOException {
		Map<String, Object> item = find(kind.equals("category") ? "categories" : "magazines", id);
		if (item == null) {
			throw new IllegalArgumentException("no " + kind + " " + id);
		}
		Map<String, Object> ofKind = (Map<String, Object>) versions.computeIfAbsent(kind, k -> new LinkedHashMap<String, Object>());
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("version_number", num(versioned(kind, item).get("version_number")) + 1);
		entry.put("updated_at", now());
		ofKind.put(String.valueOf(id), entry);
		save(VERSIONS, versions);
	}

	/**
	 * Publishes an edit of a category or magazine that keeps its version_number: only its
	 * updated_at becomes now.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void touch(String kind, long id) throws IOException {
		Map<String, Object> item = find(kind.equals("category") ? "categories" : "magazines", id);
		if (item == null) {
			throw new IllegalArgumentException("no " + kind + " " + id);
		}
		Map<String, Object> entry = versioned(kind, item);
		entry.put("updated_at", now());
		((Map<String, Object>) versions.computeIfAbsent(kind, k -> new LinkedHashMap<String, Object>())).put(String.valueOf(id), entry);
		save(VERSIONS, versions);
	}

	/**
	 * Publishes a changed config value (for example "has_categories" false), as the app reads it
	 * on its next config call.
	 */
	public synchronized void setConfig(String key, Object value) {
		map(catalogue.get("config")).put(key, value);
	}

	/** Runs the stand-in alone: [port (8080)] [state dir (target/backend-state)] [data dir (stubs/backend/data)] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path state = Paths.get(args.length > 1 ? args[1] : "target/backend-state");
		Path data = Paths.get(args.length > 2 ? args[2] : "stubs/backend/data");
		BackendStandIn backend = new BackendStandIn(port, data, state);
		System.out.println("backend stand-in at " + backend.url() + " (data " + data + ", state " + state + ")");
		Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			backend.stop();
		}
	}

	// ---------------------------------------------------------------- routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			if (path.startsWith("/web/")) {
				sendFile(ex, dataDir.resolve("web"), path.substring(5), "text/html; charset=utf-8");
				return;
			}
			if (!path.equals("/api.php/magazine/push") && !authorized(ex)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
				sendJson(ex, 401, message("unauthorized"));
				return;
			}
			if (path.startsWith("/files/")) {
				sendFile(ex, dataDir.resolve("files"), path.substring(7), DOWNLOAD);
				return;
			}
			if (path.startsWith("/api.php/register/") || path.startsWith("/api.php/forgotpassword/")) {
				if (!path.substring(path.lastIndexOf('/') + 1).equals(String.valueOf(catalogue.get("application_id")))) {
					sendJson(ex, 404, message("unknown application"));
				} else if (path.startsWith("/api.php/register/")) {
					sendJson(ex, 200, register(formData(ex)));
				} else {
					sendJson(ex, 200, forgotPassword(formData(ex)));
				}
				return;
			}
			switch (path) {
			case "/api.php/config":
			case "/api.php/category":
			case "/api.php/magazine":
				if (!String.valueOf(catalogue.get("application_id")).equals(query.get("application_id"))) {
					sendJson(ex, 404, message("unknown application"));
				} else if (path.endsWith("config")) {
					sendJson(ex, 200, config());
				} else if (path.endsWith("category")) {
					sendJson(ex, 200, categories());
				} else {
					sendJson(ex, 200, magazines(base(ex)));
				}
				return;
			case "/api.php/magazine/get":
			case "/api.php/magazine/plaintext":
			case "/api.php/magazine/content/get":
			case "/api.php/magazine/cover/get":
			case "/api.php/magazine/search": {
				Map<String, Object> mag = find("magazines", parseId(query.get("magazine_id")));
				if (mag == null) {
					sendJson(ex, 404, message("unknown magazine"));
				} else if (path.endsWith("/get") && path.contains("content")) {
					send(ex, 200, DOWNLOAD, Files.readAllBytes(pdf(mag)));
				} else if (path.endsWith("/get") && path.contains("cover")) {
					send(ex, 200, DOWNLOAD, cover(mag));
				} else if (path.endsWith("/get")) {
					sendJson(ex, 200, pages(mag, base(ex)));
				} else if (path.endsWith("plaintext")) {
					sendJson(ex, 200, plainText(mag));
				} else {
					sendJson(ex, 200, search(mag, query.get("word")));
				}
				return;
			}
			case "/api.php/category/cover/get": {
				Map<String, Object> first = null;
				for (Object o : list("magazines")) {
					Map<String, Object> mag = map(o);
					if (num(mag.get("category")) == parseId(query.get("category_id"))
							&& (first == null || num(mag.get("position")) < num(first.get("position")))) {
						first = mag;
					}
				}
				if (first == null) {
					sendJson(ex, 404, message("unknown category"));
				} else {
					send(ex, 200, DOWNLOAD, cover(first));
				}
				return;
			}
			case "/api.php/magazine/login":
				sendJson(ex, 200, login(query.get("username"), query.get("password")));
				return;
			case "/api.php/magazine/mail":
				sendJson(ex, 200, mail(formData(ex)));
				return;
			case "/api.php/magazine/statistic":
				sendJson(ex, 200, statistic(form(ex)));
				return;
			case "/api.php/magazine/push":
				push(ex, form(ex));
				return;
			default:
				sendJson(ex, 404, message("no such call"));
			}
		} catch (RuntimeException e) {
			// no detail in the text: the app reads any "0" in some answers as success
			sendJson(ex, 400, message("bad request"));
		} catch (IOException e) {
			sendJson(ex, 500, message("server error"));
		} finally {
			ex.close();
		}
	}

	private boolean authorized(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		Map<String, Object> auth = map(catalogue.get("auth"));
		String expected = auth.get("user") + ":" + auth.get("password");
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		try {
			return expected.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	// ---------------------------------------------------------------- catalogue answers

	private Map<String, Object> config() {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : map(catalogue.get("config")).entrySet()) {
			// "None" is the string "null", as the app compares it
			out.put(e.getKey(), e.getValue() == null ? "null" : e.getValue());
		}
		return out;
	}

	private Map<String, Object> categories() {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Object o : sorted(list("categories"))) {
			Map<String, Object> cat = map(o);
			out.put(String.valueOf(num(cat.get("id"))), category(cat));
		}
		return out;
	}

	private Map<String, Object> category(Map<String, Object> cat) {
		Map<String, Object> v = versioned("category", cat);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", String.valueOf(num(cat.get("id"))));
		out.put("position", String.valueOf(num(cat.get("position"))));
		out.put("name", cat.get("name"));
		out.put("updated_at", v.get("updated_at"));
		out.put("Permissions", cat.get("permissions"));
		out.put("version_number", v.get("version_number"));
		return out;
	}

	private Map<String, Object> magazines(String base) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Object o : list("magazines")) {
			Map<String, Object> mag = map(o);
			Map<String, Object> v = versioned("magazine", mag);
			long id = num(mag.get("id"));
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			m.put("name", mag.get("name"));
			m.put("position", String.valueOf(num(mag.get("position"))));
			m.put("email_enabled", mag.get("email_enabled"));
			m.put("is_deletable", mag.get("is_deletable"));
			m.put("updated_at", v.get("updated_at"));
			m.put("Permissions", mag.get("permissions"));
			m.put("version_number", v.get("version_number"));
			m.put("plain_text", base + "/api.php/magazine/plaintext?magazine_id=" + id);
			m.put("Category", category(find("categories", num(mag.get("category")))));
			out.put(String.valueOf(id), m);
		}
		return out;
	}

	/** {"Pages":{"0":page,...}}: one page per page of the PDF, elements from the catalogue */
	private Map<String, Object> pages(Map<String, Object> mag, String base) throws IOException {
		long magId = num(mag.get("id"));
		Map<String, Object> spec = mag.get("pages") == null ? new LinkedHashMap<String, Object>() : map(mag.get("pages"));
		Map<String, Object> pages = new LinkedHashMap<String, Object>();
		int count = texts(mag).size();
		for (int position = 1; position <= count; position++) {
			Map<String, Object> s = spec.get(String.valueOf(position)) == null ? new LinkedHashMap<String, Object>()
					: map(spec.get(String.valueOf(position)));
			long pageId = pageId(magId, position);
			Map<String, Object> page = new LinkedHashMap<String, Object>();
			page.put("id", String.valueOf(pageId));
			page.put("position", String.valueOf(position));
			page.put("join_next", "0");
			page.put("join_prev", "0");
			page.put("email_enabled", s.containsKey("email_enabled") ? s.get("email_enabled") : mag.get("email_enabled"));
			Map<String, Object> permissions = new LinkedHashMap<String, Object>();
			if (s.get("permissions") != null) {
				for (Object p : (List<?>) s.get("permissions")) {
					Map<String, Object> name = new LinkedHashMap<String, Object>();
					name.put("name", p);
					permissions.put(String.valueOf(permissions.size()), name);
				}
			}
			page.put("Permissions", permissions);
			Map<String, Object> buttons = s.get("buttons") == null ? new LinkedHashMap<String, Object>() : map(s.get("buttons"));
			for (String kind : new String[] { "InternalLinkButton", "ExternalLinkButton", "GalleryButton", "VideoButton" }) {
				Map<String, Object> button = new LinkedHashMap<String, Object>();
				button.put("file", buttons.get(kind));
				page.put(kind, button);
			}
			Map<String, Object> elements = new LinkedHashMap<String, Object>();
			if (s.get("elements") != null) {
				for (Object o : (List<?>) s.get("elements")) {
					Map<String, Object> e = map(o);
					Map<String, Object> el = new LinkedHashMap<String, Object>();
					for (String key : new String[] { "id", "name", "x", "y", "width", "height", "type" }) {
						el.put(key, String.valueOf(e.get(key)));
					}
					el.put("page_id", String.valueOf(pageId));
					if (e.containsKey("linked_page")) {
						el.put("linked_page_id", String.valueOf(pageId(magId, num(e.get("linked_page")))));
					}
					if (e.containsKey("url")) {
						String url = (String) e.get("url");
						el.put("url", url.startsWith("/") ? base + url : url);
					}
					if (e.containsKey("file")) {
						el.put("file", e.get("file"));
					}
					if (e.containsKey("images")) {
						Map<String, Object> images = new LinkedHashMap<String, Object>();
						for (Object i : (List<?>) e.get("images")) {
							Map<String, Object> image = new LinkedHashMap<String, Object>();
							image.put("id", String.valueOf(num(map(i).get("id"))));
							image.put("file", map(i).get("file"));
							image.put("position", images.size() + 1);
							images.put(String.valueOf(images.size()), image);
						}
						el.put("Images", images);
					}
					elements.put(String.valueOf(el.get("id")), el);
				}
			}
			page.put("Elements", elements);
			pages.put(String.valueOf(position - 1), page);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("Pages", pages);
		return out;
	}

	private static long pageId(long magazineId, long position) {
		return magazineId * 100 + position;
	}

	/** {"1":"text of page 1",...} from the PDF */
	private Map<String, Object> plainText(Map<String, Object> mag) throws IOException {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<String> pages = texts(mag);
		for (int i = 0; i < pages.size(); i++) {
			out.put(String.valueOf(i + 1), pages.get(i));
		}
		return out;
	}

	/** {"Pages":{"<page number>":{"0":snippet,...}}}, pages numbered from 1 as in the plain text */
	private Map<String, Object> search(Map<String, Object> mag, String word) throws IOException {
		Map<String, Object> hits = new LinkedHashMap<String, Object>();
		String needle = word == null ? "" : word.trim().toLowerCase(Locale.GERMAN);
		List<String> pages = texts(mag);
		for (int i = 0; needle.length() > 0 && i < pages.size(); i++) {
			String text = pages.get(i).replaceAll("\\s+", " ");
			String lower = text.toLowerCase(Locale.GERMAN);
			Map<String, Object> snippets = new LinkedHashMap<String, Object>();
			int at = lower.indexOf(needle);
			while (at >= 0 && snippets.size() < MAX_SNIPPETS) {
				// about 30 characters on each side, cut at a space
				int from = at > 30 ? text.indexOf(' ', at - 30) + 1 : 0;
				int to = text.lastIndexOf(' ', at + needle.length() + 30);
				to = to < at + needle.length() ? text.length() : to;
				snippets.put(String.valueOf(snippets.size()),
						(from > 0 ? "..." : "") + text.substring(from, to).trim() + (to < text.length() ? "..." : ""));
				at = lower.indexOf(needle, at + needle.length());
			}
			if (!snippets.isEmpty()) {
				hits.put(String.valueOf(i + 1), snippets);
			}
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("Pages", hits);
		return out;
	}

	private Path pdf(Map<String, Object> mag) {
		return dataDir.resolve("pdf").resolve((String) mag.get("pdf"));
	}

	private List<String> texts(Map<String, Object> mag) throws IOException {
		long id = num(mag.get("id"));
		List<String> pages = texts.get(id);
		if (pages == null) {
			pages = new ArrayList<String>();
			try (PDDocument doc = Loader.loadPDF(pdf(mag).toFile())) {
				PDFTextStripper stripper = new PDFTextStripper();
				for (int p = 1; p <= doc.getNumberOfPages(); p++) {
					stripper.setStartPage(p);
					stripper.setEndPage(p);
					pages.add(stripper.getText(doc).trim());
				}
			}
			texts.put(id, pages);
		}
		return pages;
	}

	/** the PDF's first page as PNG */
	private byte[] cover(Map<String, Object> mag) throws IOException {
		long id = num(mag.get("id"));
		byte[] png = covers.get(id);
		if (png == null) {
			try (PDDocument doc = Loader.loadPDF(pdf(mag).toFile())) {
				BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(0, 24);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(image, "png", out);
				png = out.toByteArray();
			}
			covers.put(id, png);
		}
		return png;
	}

	// ---------------------------------------------------------------- users

	private synchronized Map<String, Object> login(String username, String password) {
		Map<String, Object> user = user(username);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		Map<String, Object> permissions = new LinkedHashMap<String, Object>();
		if (user == null || password == null || !password.equals(user.get("password"))) {
			out.put("status", 1);
			out.put("message", "wrong user or password");
		} else {
			out.put("status", 0);
			out.put("message", "logged in");
			for (Object p : (List<?>) user.get("permissions")) {
				permissions.put(String.valueOf(permissions.size()), p);
			}
		}
		out.put("permissions", permissions);
		return out;
	}

	private synchronized Map<String, Object> register(Map<String, Object> data) throws IOException {
		String email = (String) data.get("emailAddress");
		String password = (String) data.get("password");
		if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
			return error(2, "e-mail address and password needed");
		}
		if (user(email) != null) {
			return error(3, "user already registered");
		}
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("email", email);
		user.put("password", password);
		user.put("firstName", data.get("firstName"));
		user.put("lastName", data.get("lastName"));
		user.put("permissions", new ArrayList<Object>());
		user.put("registered_at", now());
		users.add(user);
		save(USERS, users);
		return ok();
	}

	private synchronized Map<String, Object> forgotPassword(Map<String, Object> data) throws IOException {
		String email = (String) data.get("email");
		if (user(email) == null) {
			return error(4, "user not found");
		}
		Map<String, Object> mail = new LinkedHashMap<String, Object>();
		mail.put("type", "password");
		mail.put("received_at", now());
		List<Object> to = new ArrayList<Object>();
		to.add(user(email).get("email"));
		mail.put("emails", to);
		mails.add(mail);
		save(MAILS, mails);
		return ok();
	}

	/** a known user (catalogue or registered) by e-mail address */
	private Map<String, Object> user(String email) {
		List<Object> all = new ArrayList<Object>(list("users"));
		all.addAll(users);
		for (Object o : all) {
			if (email != null && email.equalsIgnoreCase((String) map(o).get("email"))) {
				return map(o);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- mail, statistics, push

	private synchronized Map<String, Object> mail(Map<String, Object> data) throws IOException {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		List<?> emails = data.get("emails") instanceof List ? (List<?>) data.get("emails") : new ArrayList<Object>();
		if (emails.isEmpty()) {
			out.put("status", 1);
			out.put("message", "no address");
			out.put("received_at", now());
			return out;
		}
		List<Object> attachments = new ArrayList<Object>();
		Map<String, Object> magazines = data.get("magazines") instanceof Map ? map(data.get("magazines")) : new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : magazines.entrySet()) {
			Map<String, Object> mag = find("magazines", parseId(e.getKey()));
			List<Object> pages = new ArrayList<Object>();
			if (mag != null) {
				int count = texts(mag).size();
				for (Object p : (List<?>) e.getValue()) {
					long page = parseId(String.valueOf(p));
					if (page == -1) {
						pages.clear();
						break;
					}
					if (page < 1 || page > count) {
						mag = null;
						break;
					}
					pages.add(page);
				}
			}
			if (mag == null) {
				out.put("status", 2);
				out.put("message", "unknown magazine or page");
				out.put("received_at", now());
				return out;
			}
			Map<String, Object> attachment = new LinkedHashMap<String, Object>();
			attachment.put("magazine_id", num(mag.get("id")));
			attachment.put("name", mag.get("name"));
			attachment.put("pdf", mag.get("pdf"));
			attachment.put("pages", pages.isEmpty() ? "all" : pages);
			attachments.add(attachment);
		}
		Map<String, Object> mail = new LinkedHashMap<String, Object>();
		mail.put("type", "magazine");
		mail.put("received_at", now());
		mail.putAll(data);
		mail.put("attachments", attachments);
		mails.add(mail);
		save(MAILS, mails);
		out.put("status", 0);
		return out;
	}

	private synchronized Map<String, Object> statistic(Map<String, String> form) throws IOException {
		Object logs = Json.parse(form.getOrDefault("dane", "[]"));
		Map<String, Object> entry = new LinkedHashMap<String, Object>();
		entry.put("received_at", now());
		entry.put("platform", form.get("platform"));
		entry.put("logs", logs);
		statistics.add(entry);
		save(STATISTICS, statistics);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("status", 0);
		out.put("stored", logs instanceof List ? ((List<?>) logs).size() : 1);
		return out;
	}

	private void push(HttpExchange ex, Map<String, String> form) throws IOException {
		Map<String, Object> data = map(Json.parse(form.getOrDefault("dane", "{}")));
		Object token = data.get("token");
		if (token == null || token.toString().isEmpty()) {
			sendJson(ex, 400, message("no token"));
			return;
		}
		synchronized (this) {
			pushTokens.removeIf(o -> token.equals(map(o).get("token")));
			Map<String, Object> entry = new LinkedHashMap<String, Object>(data);
			entry.put("received_at", now());
			pushTokens.add(entry);
			save(PUSH_TOKENS, pushTokens);
		}
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("status", 0);
		sendJson(ex, 200, out);
	}

	// ---------------------------------------------------------------- helpers

	private static Map<String, Object> ok() {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("code", 0);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("message", "ok");
		out.put("data", data);
		return out;
	}

	/** an error answer; its text must hold no digit 0, since the app reads any "0" as success */
	private static Map<String, Object> error(int code, String text) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("code", code);
		data.put("message", text);
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("message", "error");
		out.put("data", data);
		return out;
	}

	private static Map<String, Object> message(String text) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("message", text);
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	private List<Object> list(String key) {
		return (List<Object>) catalogue.get(key);
	}

	private static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o).trim());
	}

	private static long parseId(String s) {
		try {
			return s == null ? 0 : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Map<String, Object> find(String key, long id) {
		for (Object o : list(key)) {
			if (num(map(o).get("id")) == id) {
				return map(o);
			}
		}
		return null;
	}

	private static List<Object> sorted(List<Object> items) {
		List<Object> copy = new ArrayList<Object>(items);
		copy.sort((a, b) -> Long.compare(num(map(a).get("position")), num(map(b).get("position"))));
		return copy;
	}

	/** version_number and updated_at of an item, as raised by bumpVersion */
	private synchronized Map<String, Object> versioned(String kind, Map<String, Object> item) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("version_number", num(item.get("version_number")));
		out.put("updated_at", item.get("updated_at"));
		Object ofKind = versions.get(kind);
		if (ofKind != null && map(ofKind).get(String.valueOf(num(item.get("id")))) != null) {
			out.putAll(map(map(ofKind).get(String.valueOf(num(item.get("id"))))));
		}
		return out;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** "http://host:port" as the app addressed this server */
	private String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host == null ? url() : "http://" + host;
	}

	@SuppressWarnings("unchecked")
	private List<Object> loadList(String name) throws IOException {
		Path file = stateDir.resolve(name);
		return Files.exists(file) ? (List<Object>) Json.parse(read(file)) : new ArrayList<Object>();
	}

	private void save(String name, Object value) throws IOException {
		Path tmp = stateDir.resolve(name + ".tmp");
		Files.write(tmp, Json.write(value).getBytes(StandardCharsets.UTF_8));
		Files.move(tmp, stateDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
	}

	private static String read(Path file) throws IOException {
		return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
	}

	/** the form's "data" field as JSON object */
	private static Map<String, Object> formData(HttpExchange ex) throws IOException {
		return map(Json.parse(form(ex).getOrDefault("data", "{}")));
	}

	/** an application/x-www-form-urlencoded body, in its charset (ISO-8859-1 when none is named) */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Charset charset = StandardCharsets.ISO_8859_1;
		if (type != null && type.toLowerCase(Locale.ROOT).contains("charset=")) {
			charset = Charset.forName(type.substring(type.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).replaceAll("[\";].*", "").trim());
		}
		return parseQuery(new String(body, StandardCharsets.ISO_8859_1), charset);
	}

	private static Map<String, String> parseQuery(String raw, Charset charset) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (raw == null || raw.isEmpty()) {
			return out;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return out;
	}

	private static void sendFile(HttpExchange ex, Path dir, String name, String type) throws IOException {
		Path file = dir.resolve(name).normalize();
		if (!file.startsWith(dir.normalize()) || !Files.isRegularFile(file)) {
			sendJson(ex, 404, message("no such file"));
			return;
		}
		send(ex, 200, type, Files.readAllBytes(file));
	}

	private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	/** uncompressed, with Content-Length, whatever Accept-Encoding asks */
	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
