/*
 * Part of the ad server stand-in (see AdServer): its inventory and the answers of the SDK API,
 * computed from the inventory and from each request.
 */
package adserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inventory: four advertisers and two banner positions. Answers are {"status":"OK",...} or
 * {"status":"NG","error_code":"MultipleErrors","errors":[{"error_code":..,"message":..}]}.
 */
final class Inventory {

	/** Seconds the SDK may keep a banner list */
	private static final int BANNER_JSON_CACHE_EXPIRES = 300;

	/** Scheme, host and port of the server, used in every url it hands out */
	final String base;

	/** How old, in milliseconds, a tracking may be */
	volatile long trackingMaxAge = 24L * 60 * 60 * 1000;

	/** Advertiser code -> app package, or "" for a web campaign */
	private final Map<String, String> packages = new HashMap<>();
	/** Advertiser code -> campaign still running */
	private final Map<String, Boolean> running = new HashMap<>();
	/** Position id -> {"position_id","link_banner_interval","banners"} */
	private final Map<Integer, JSONObject> positions = new LinkedHashMap<>();

	Inventory(String base) {
		this.base = base;
		advertiser("ADV001", "com.example.puzzlepark", true);
		advertiser("ADV002", "com.example.turboracer", true);
		advertiser("ADV003", "com.example.quiztime", false);
		advertiser("ADV004", "", true);
		try {
			// Position 1: the banner strip.
			position(1, 20,
					banner(320, 50, 5, null, false, link("url", "ADV001", "fullscreen", 0, 0), "p1_puzzle_a", "p1_puzzle_b"),
					banner(320, 50, 0, null, false, link("cm", "ADV002", "dialog", 300, 250), "p1_racer"),
					banner(300, 50, 0, null, false, link("browser", "ADV004", "dialog", 300, 400), "p1_web"));
			// Position 2: the icon, one badge kind per banner.
			position(2, 30,
					banner(57, 57, 3, "3", false, link("url", "ADV001", "fullscreen", 0, 0), "p2_puzzle_a", "p2_puzzle_b"),
					banner(60, 60, 0, "07", false, link("url", "ADV002", "fullscreen", 0, 0), "p2_racer"),
					banner(64, 64, 0, "120", false, link("url", "ADV003", "fullscreen", 0, 0), "p2_quiz"),
					banner(72, 72, 0, "0", false, link("browser", "ADV004", "fullscreen", 0, 0), "p2_web"),
					banner(76, 76, 0, "5", true, link("cm", "ADV001", "dialog", 300, 250), "p2_cm"));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void advertiser(String code, String appPackage, boolean isRunning) {
		packages.put(code, appPackage);
		running.put(code, isRunning);
	}

	private void position(int id, int interval, JSONObject... banners) throws JSONException {
		positions.put(id, new JSONObject().put("position_id", id).put("link_banner_interval", interval)
				.put("banners", new JSONArray(banners)));
	}

	/** A banner; its images, on and off, are named after the given names. */
	private JSONObject banner(int width, int height, int interval, String count, boolean isNew, JSONObject link,
			String... images) throws JSONException {
		JSONArray list = new JSONArray();
		for (String name : images) {
			list.put(new JSONObject().put("on_image_url", image(name + "_on", width * 2, height * 2))
					.put("off_image_url", image(name + "_off", width * 2, height * 2)));
		}
		return new JSONObject().put("width", width).put("height", height).put("interval", interval)
				.put("count_num", count == null ? JSONObject.NULL : count).put("new_flag", isNew)
				.put("images", list).put("link_info", link);
	}

	/** A link: "url" opens the advertiser's url scheme, other types the advertiser's page. */
	private JSONObject link(String type, String advCode, String window, int width, int height) throws JSONException {
		return new JSONObject().put("next_page_type", type)
				.put("url", type.equals("url") ? urlScheme(advCode) : base + "/page/" + advCode.toLowerCase() + ".html")
				.put("adv_code", advCode).put("window_type", window).put("width", width).put("height", height);
	}

	private String image(String name, int width, int height) {
		return base + "/img/" + name + ".png?w=" + width + "&h=" + height;
	}

	/** The store link of an app advertiser, the page of a web one. */
	private String urlScheme(String advCode) {
		String appPackage = packages.get(advCode);
		return appPackage.isEmpty() ? base + "/page/" + advCode.toLowerCase() + ".html"
				: "market://details?id=" + appPackage;
	}

	/** @return the CM video url of a known advertiser, or null */
	String videoUrl(String advCode) {
		return packages.containsKey(advCode) ? base + "/video/" + advCode.toLowerCase() + ".mp4" : null;
	}

	JSONObject appSetting(JSONObject request) throws JSONException {
		if (!hasCodes(request)) {
			return errors(new JSONArray().put(error("InvalidParams", "app_code and user_code are required")));
		}
		JSONArray characters = new JSONArray();
		for (int i = 0; i <= 10; i++) {
			String key = i < 10 ? String.valueOf(i) : "new";
			characters.put(new JSONObject().put("key", key).put("url", image("badge_" + key, i < 10 ? 16 : 40, 24)));
		}
		return ok().put("app_setting", new JSONObject().put("banner_json_cache_expires", BANNER_JSON_CACHE_EXPIRES)
				.put("new_badge_characters", characters)
				.put("new_badge_background_oval_url", image("badge_oval", 44, 32))
				.put("new_badge_background_round_url", image("badge_round", 32, 32)));
	}

	/** The banners of the asked positions that exist. */
	JSONObject linkBanners(JSONObject request) throws JSONException {
		JSONArray ids = request.optJSONArray("position_ids");
		if (!hasCodes(request) || ids == null) {
			return errors(new JSONArray().put(error("InvalidParams", "position_ids is required")));
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < ids.length(); i++) {
			JSONObject position = positions.get(ids.optInt(i));
			if (position != null) {
				list.put(position);
			}
		}
		return ok().put("link_banners", list);
	}

	/** The reward (url scheme) of each asked advertiser; unknown or ended ones are errors. */
	JSONObject rewards(JSONObject request) throws JSONException {
		JSONArray codes = request.optJSONArray("adv_codes");
		if (!hasCodes(request) || codes == null) {
			return errors(new JSONArray().put(error("InvalidParams", "adv_codes is required")));
		}
		JSONArray rewards = new JSONArray();
		JSONArray errors = new JSONArray();
		for (int i = 0; i < codes.length(); i++) {
			String code = codes.optString(i);
			JSONObject error = checkAdvertiser(code);
			if (error != null) {
				errors.put(error);
			} else {
				rewards.put(new JSONObject().put("adv_code", code).put("url_scheme", urlScheme(code)));
			}
		}
		return errors.length() > 0 ? errors(errors) : ok().put("rewards", rewards);
	}

	/** The CM video of a running advertiser. */
	JSONObject cm(JSONObject request) throws JSONException {
		String code = request.optString("adv_code");
		JSONObject error = hasCodes(request) ? checkAdvertiser(code) : error("InvalidParams", "codes are required");
		if (error != null) {
			return errors(new JSONArray().put(error));
		}
		return ok().put("cm", new JSONObject().put("adv_code", code).put("video_url", videoUrl(code)));
	}

	/** Trackings need a user, a type, a known position and a recent time. */
	JSONObject checkTrackings(JSONObject request, long now) throws JSONException {
		JSONArray trackings = request.optJSONArray("trackings");
		JSONArray errors = new JSONArray();
		if (!hasCodes(request) || trackings == null || trackings.length() == 0) {
			errors.put(error("InvalidParams", "trackings are required"));
		}
		for (int i = 0; trackings != null && i < trackings.length(); i++) {
			JSONObject t = trackings.getJSONObject(i);
			String type = t.optString("type");
			if (t.optString("user_code").isEmpty() || !(type.equals("tap") || type.equals("impression"))
					|| t.optInt("position_id") <= 0 || t.optLong("time") <= 0) {
				errors.put(error("InvalidParams", "tracking " + i + ": user_code, type, position_id and time are required"));
			} else if (t.getLong("time") <= now - trackingMaxAge) {
				errors.put(error("TooOldData", "tracking " + i + " is too old"));
			} else if (!positions.containsKey(t.getInt("position_id"))) {
				errors.put(error("UnknownPosition", "tracking " + i + ": no position " + t.getInt("position_id")));
			}
		}
		return errors.length() > 0 ? errors(errors) : ok();
	}

	/** Conversions need a known advertiser, a status and a time. */
	JSONObject checkConversions(JSONObject request) throws JSONException {
		JSONArray conversions = request.optJSONArray("conversions");
		JSONArray errors = new JSONArray();
		if (!hasCodes(request) || conversions == null || conversions.length() == 0) {
			errors.put(error("InvalidParams", "conversions are required"));
		}
		for (int i = 0; conversions != null && i < conversions.length(); i++) {
			JSONObject c = conversions.getJSONObject(i);
			if (!packages.containsKey(c.optString("adv_code")) || c.optString("status").isEmpty() || c.optLong("time") <= 0) {
				errors.put(error("InvalidParams", "conversion " + i + ": adv_code, status and time are required"));
			}
		}
		return errors.length() > 0 ? errors(errors) : ok();
	}

	/** A game score needs a game id and a score of digits. */
	JSONObject checkGameScore(JSONObject request) throws JSONException {
		JSONObject score = request.optJSONObject("game_score");
		if (!hasCodes(request) || score == null || score.optLong("game_id") <= 0
				|| !score.optString("score").matches("\\d{1,18}")) {
			return errors(new JSONArray().put(error("InvalidParams", "game_id and a numeric score are required")));
		}
		return ok();
	}

	/** @return null for a running advertiser, else the error */
	private JSONObject checkAdvertiser(String code) throws JSONException {
		if (!packages.containsKey(code)) {
			return error("InvalidParams", "unknown adv_code " + code);
		}
		return running.get(code) ? null : error("CampaignEnded", "campaign of " + code + " has ended");
	}

	private static boolean hasCodes(JSONObject request) {
		return !request.optString("app_code").isEmpty() && !request.optString("user_code").isEmpty();
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "OK");
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("error_code", code).put("message", message);
	}

	private static JSONObject errors(JSONArray errors) throws JSONException {
		return new JSONObject().put("status", "NG").put("error_code", "MultipleErrors").put("errors", errors);
	}
}
