package com.obdeto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the servers the app talks to and that can't be had here: the catalog of sites
 * (/book_club_universal.xml), each site's school reading server (/lms/book_club/*.pdo, book zips,
 * covers, group videos) and its analytics service (/server/api/actions.do). It listens on 127.0.0.1,
 * reads its users, levels, groups and books from stubs/data/school.txt and keeps what the app uploads
 * (scores, reading times, reflection answers) in memory.
 */
public class SchoolServer {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final File mDataDir;
	private final HttpServer mServer;
	private final Map<String, String> mSites = new LinkedHashMap<>();
	private final Map<String, String[]> mUsers = new LinkedHashMap<>();
	private final Map<String, String[]> mLevels = new LinkedHashMap<>();
	private final Map<String, String[]> mGroups = new LinkedHashMap<>();
	private final Map<String, String[]> mBooks = new LinkedHashMap<>();
	private final Map<String, Integer> mScores = new HashMap<>();
	private final Map<String, Integer> mTimes = new HashMap<>();
	private final Map<String, int[]> mReflections = new HashMap<>();
	private long mClockOffset = 0;
	private boolean mRanges = true;

	public SchoolServer(File dataDir) throws IOException {
		mDataDir = dataDir;
		for (String line : Files.readAllLines(new File(dataDir, "school.txt").toPath())) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|");
			switch (f[0]) {
				case "site": mSites.put(f[1], f[2]); break;
				case "user": mUsers.put(f[2], f); break;
				case "level": mLevels.put(f[1], f); break;
				case "group": mGroups.put(f[1], f); break;
				case "book": mBooks.put(f[1], f); break;
			}
		}
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
	}

	public static SchoolServer start() throws IOException {
		SchoolServer server = new SchoolServer(new File("stubs/data"));
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The catalog's root URL, for the app's catalog setting. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	/** Gives a level another expiry date (yyyy-MM-dd HH:mm:ss). */
	public void setExpiry(String levelId, String expiry) {
		mLevels.get(levelId)[5] = expiry;
	}

	/** Moves the server's clock, which it sends as system_date, by the given days. */
	public void setClockOffsetDays(long days) {
		mClockOffset = TimeUnit.DAYS.toMillis(days);
	}

	/** Whether downloads honour the Range header; a server that doesn't sends the whole file with 200. */
	public void setRanges(boolean ranges) {
		mRanges = ranges;
	}

	public Integer score(String userId, String bookId) {
		return mScores.get(userId + "/" + bookId);
	}

	public int readingTime(String userId, String bookId) {
		return mTimes.getOrDefault(userId + "/" + bookId, 0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = form(ex);
			String user = form.get("user_id");
			if (path.equals("/book_club_universal.xml")) {
				StringBuilder xml = new StringBuilder("<sites>");
				for (Map.Entry<String, String> s : mSites.entrySet()) {
					String site = url() + "/" + s.getKey();
					xml.append(String.format("<site code=\"%s\" name=\"%s\" url=\"%s\" analytics_url=\"%s/analytics\"/>",
							s.getKey(), s.getValue(), site, site));
				}
				send(ex, 200, "text/xml", xml.append("</sites>").toString());
			} else if (path.contains("/analytics/") != path.endsWith("/server/api/actions.do")) {
				send(ex, 404, "text/plain", "not on this host");
			} else if (path.endsWith("/activate.pdo")) {
				String[] u = mUsers.get(form.get("username"));
				send(ex, 200, "text/xml", u != null && u[3].equals(form.get("password"))
						? "<activationResult><status>success</status><id>" + u[1] + "</id></activationResult>"
						: "<activationResult><status>failed</status></activationResult>");
			} else if (path.endsWith("/getLevelList.pdo")) {
				StringBuilder xml = new StringBuilder("<levelListResult system_date=\"" + format(now()) + "\">");
				for (String[] l : mLevels.values()) {
					xml.append(String.format("<level id=\"%s\" code=\"%s\" name=\"%s\" colour=\"%s\" expiry=\"%s\"/>", l[1], l[2], l[3], l[4], l[5]));
				}
				send(ex, 200, "text/xml", xml.append("</levelListResult>").toString());
			} else if (path.endsWith("/getBookList.pdo")) {
				send(ex, 200, "text/xml", bookList(user, form.get("level_id")));
			} else if (path.endsWith("/uploadBookScore.pdo")) {
				mScores.put(user + "/" + form.get("book_id"), Integer.parseInt(form.get("score")));
				send(ex, 200, "text/xml", "<uploadBookScoreResult><status>success</status></uploadBookScoreResult>");
			} else if (path.endsWith("/uploadBookTime.pdo")) {
				mTimes.merge(user + "/" + form.get("book_id"), Integer.parseInt(form.get("time")), Integer::sum);
				send(ex, 200, "text/xml", "<uploadBookTimeResult><status>success</status></uploadBookTimeResult>");
			} else if (path.endsWith("/uploadBookReflection.pdo")) {
				send(ex, 200, "application/json", reflect(form.get("json_data")));
			} else if (path.endsWith("/server/api/actions.do")) {
				send(ex, 200, "application/json", statistics(form.get("json")));
			} else if (path.matches(".*/books/\\w+\\.zip")) {
				content(ex, zip(mBooks.get(name(path))));
			} else if (path.matches(".*/covers/\\w+\\.jpg")) {
				content(ex, Files.readAllBytes(new File(folder(mBooks.get(name(path))), "cover.jpg").toPath()));
			} else if (path.matches(".*/videos/[\\w.]+")) {
				content(ex, Files.readAllBytes(new File(mDataDir, "videos/" + new File(path).getName()).toPath()));
			} else {
				send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private String bookList(String user, String levelId) {
		StringBuilder xml = new StringBuilder("<bookListResult>");
		for (String[] g : mGroups.values()) {
			if (!g[2].equals(levelId)) continue;
			xml.append(String.format("<group id=\"%s\" locked=\"%s\" video=\"%s\">", g[1], g[3], g[4]));
			for (String[] b : mBooks.values()) {
				if (!b[2].equals(g[1])) continue;
				Integer score = score(user, b[1]);
				xml.append(String.format("<book id=\"%s\" sequence=\"%s\"><content version=\"%s\">/books/%s.zip</content>"
								+ "<cover version=\"%s\">/covers/%s.jpg</cover>%s</book>", b[1], b[3], b[5], b[1], b[5], b[1],
						score == null ? "" : "<score>" + score + "</score>"));
			}
			xml.append("</group>");
		}
		return xml.append("</bookListResult>").toString();
	}

	// json_data: [[md5 of the question, chosen answer index], ...]; answers [[md5, most chosen index, its percentage], ...]
	private String reflect(String json) {
		List<String> result = new ArrayList<>();
		Matcher m = Pattern.compile("\\[\\s*\"(\\w+)\"\\s*,\\s*\"?(\\d+)\"?\\s*\\]").matcher(json);
		while (m.find()) {
			int[] counts = mReflections.computeIfAbsent(m.group(1), k -> new int[10]);
			counts[Integer.parseInt(m.group(2))]++;
			int best = 0, total = Arrays.stream(counts).sum();
			for (int i = 1; i < counts.length; i++) if (counts[i] > counts[best]) best = i;
			result.add(String.format("[\"%s\",\"%d\",\"%d\"]", m.group(1), best, Math.round(100f * counts[best] / total)));
		}
		return "[" + String.join(",", result) + "]";
	}

	// json: [{"code":"app.statistic","parameters":{"userId":...}}]
	private String statistics(String json) throws IOException {
		Matcher m = Pattern.compile("\"userId\"\\s*:\\s*\"(\\w+)\"").matcher(json);
		String user = m.find() ? m.group(1) : "";
		int released = 0, completed = 0, time = 0, points = 0, words = 0;
		for (String[] b : mBooks.values()) {
			if (!Boolean.parseBoolean(mGroups.get(b[2])[3])) released++;
			Integer score = score(user, b[1]);
			time += readingTime(user, b[1]);
			if (score != null && score > 0) {
				completed++;
				points += score;
				String xml = new String(Files.readAllBytes(new File(folder(b), "book.xml").toPath()), StandardCharsets.UTF_8);
				words += xml.split("<word[ >]", -1).length - 1;
			}
		}
		Map<String, Integer> values = new LinkedHashMap<>();
		values.put("lesson_released", released);
		values.put("lesson_completed", completed);
		values.put("lesson_time", time);
		values.put("lesson_score", completed == 0 ? 0 : points / completed);
		values.put("lesson_word_read", words);
		values.put("point_balance", points);
		List<String> result = new ArrayList<>();
		values.forEach((code, value) -> result.add(String.format("{\"code\":\"%s\",\"value\":\"%d\"}", code, value)));
		return "[" + String.join(",", result) + "]";
	}

	private File folder(String[] book) {
		return new File(mDataDir, "books/" + book[4]);
	}

	// the book's folder zipped under a folder of its own name, as the app expects book.xml's folder as the prefix
	private byte[] zip(String[] book) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = folder(book).listFiles();
			Arrays.sort(files);
			for (File f : files) {
				zip.putNextEntry(new ZipEntry(book[4] + "/" + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// HEAD answers the length; GET answers from the Range's first byte on, or whole when ranges are off
	private void content(HttpExchange ex, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		String range = mRanges ? ex.getRequestHeaders().getFirst("Range") : null;
		int from = range == null ? 0 : Math.min(data.length, Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")));
		ex.getResponseHeaders().remove("Content-Length");
		ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from == 0 ? -1 : data.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data, from, data.length - from);
		}
	}

	private void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String name(String path) {
		String name = new File(path).getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	private Date now() {
		return new Date(System.currentTimeMillis() + mClockOffset);
	}

	private static String format(Date date) {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}
}
