/*
 * Stands in for the ad server of the ad SDK (jp.co.zenledex.ad.sdk) and for the game's ad pages.
 * A small HTTP server on the loopback address (JDK com.sun.net.httpserver):
 *   POST /api/...          the SDK API, answered by Inventory from its inventory and from what
 *                          it was sent; accepted trackings, conversions and scores are recorded
 *   GET  /img/<name>.png   a solid-colour PNG made on the fly, colour from the name, size from
 *                          the optional ?w=&h= query (default 64x64)
 *   GET  /page/<name>.html a plain HTML page (more apps, web icons, house ad, banner links)
 * Only tests and the README's start command start it; the app never does.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The ad server stand-in: HTTP plumbing, image and page files, and the recorded data. */
public final class AdServer {

	private static final Pattern IMAGE = Pattern.compile("/img/([A-Za-z0-9_-]+)\\.png");
	private static final Pattern PAGE = Pattern.compile("/page/([A-Za-z0-9_-]+)\\.html");

	private final HttpServer http;
	private final ExecutorService executor;
	private final Inventory inventory;
	private final List<String> requests = new ArrayList<>();
	private final List<JSONObject> trackings = new ArrayList<>();
	private final List<JSONObject> conversions = new ArrayList<>();
	private final List<JSONObject> scores = new ArrayList<>();

	private AdServer(HttpServer http) {
		this.http = http;
		InetSocketAddress address = http.getAddress();
		this.inventory = new Inventory("http://" + address.getAddress().getHostAddress() + ":" + address.getPort());
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "adserver");
			thread.setDaemon(true);
			return thread;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
	}

	/**
	 * Start the server on the loopback address.
	 *
	 * @param port the port, e.g. the one of the app's ad_server string
	 * @return the running server
	 */
	public static AdServer start(int port) throws IOException {
		AdServer server = new AdServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
		server.http.start();
		return server;
	}

	/** Stop the server and free its port. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/** @return scheme, host and port the server listens on, e.g. http://127.0.0.1:18765 */
	public String baseUrl() {
		return inventory.base;
	}

	/** @return the path of every request received so far, in order */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	/** @return the accepted trackings: user_code, type, position_id, time, app_code */
	public List<JSONObject> trackings() {
		return copy(trackings);
	}

	/** @return the accepted conversions: user_code, adv_code, status, time, app_code */
	public List<JSONObject> conversions() {
		return copy(conversions);
	}

	/** @return the accepted game scores: game_id, score, app_code, user_code */
	public List<JSONObject> scores() {
		return copy(scores);
	}

	/** @param millis how old a tracking's time may be before it is refused as TooOldData */
	public void setTrackingMaxAge(long millis) {
		inventory.trackingMaxAge = millis;
	}

	/** @return the CM video url the server gives for an advertiser, or null */
	public String cmVideoUrl(String advCode) {
		return inventory.videoUrl(advCode);
	}

	private static List<JSONObject> copy(List<JSONObject> list) {
		synchronized (list) {
			return new ArrayList<>(list);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (requests) {
			requests.add(path);
		}
		try {
			Matcher image = IMAGE.matcher(path);
			Matcher page = PAGE.matcher(path);
			if (path.startsWith("/api/") && "POST".equals(exchange.getRequestMethod())) {
				api(exchange, path.substring("/api/".length()));
			} else if (image.matches()) {
				send(exchange, 200, "image/png", png(image.group(1), exchange.getRequestURI().getQuery()));
			} else if (page.matches()) {
				String name = page.group(1);
				send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
						+ name + "</title></head><body><h1>" + name + "</h1><p>Page \"" + name
						+ "\" of the ad server stand-in.</p></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Answer an API call and record what it accepted. */
	private void api(HttpExchange exchange, String call) throws IOException {
		JSONObject request;
		try (InputStream in = exchange.getRequestBody()) {
			request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", "bad json".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject answer;
		try {
			switch (call) {
			case "app_setting":
				answer = inventory.appSetting(request);
				break;
			case "link_banners":
				answer = inventory.linkBanners(request);
				break;
			case "rewards":
				answer = inventory.rewards(request);
				break;
			case "cm":
				answer = inventory.cm(request);
				break;
			case "link_banner_trackings":
				answer = inventory.checkTrackings(request, System.currentTimeMillis());
				record(answer, request, request.optJSONArray("trackings"), trackings);
				break;
			case "conversions":
				answer = inventory.checkConversions(request);
				record(answer, request, request.optJSONArray("conversions"), conversions);
				break;
			case "game_scores":
				answer = inventory.checkGameScore(request);
				record(answer, request, new JSONArray().put(request.optJSONObject("game_score")), scores);
				break;
			default:
				send(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
				return;
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Keep the items of an accepted request, each with the request's app and user code. */
	private static void record(JSONObject answer, JSONObject request, JSONArray items, List<JSONObject> into)
			throws JSONException {
		if (!"OK".equals(answer.getString("status"))) {
			return;
		}
		synchronized (into) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = new JSONObject(items.getJSONObject(i).toString());
				item.put("app_code", request.getString("app_code"));
				if (!item.has("user_code")) {
					item.put("user_code", request.getString("user_code"));
				}
				into.add(item);
			}
		}
	}

	/** A solid-colour PNG: colour from the name, size from the query's w and h. */
	private static byte[] png(String name, String query) throws IOException {
		int width = 64;
		int height = 64;
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[1].matches("\\d{1,4}")) {
					int value = Math.max(1, Math.min(1024, Integer.parseInt(kv[1])));
					if (kv[0].equals("w")) {
						width = value;
					} else if (kv[0].equals("h")) {
						height = value;
					}
				}
			}
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
