/*
 * Wraps each server API call in a static method that prepares its own field and hands it to post.
 * post builds the JSON body and opens an HttpURLConnection to the host plus the path. It writes
 * the body as UTF-8, reads the whole reply only for HTTP 200, and parses it. Every failure
 * collapses to null: no host, another HTTP code, an I/O error, a timeout or a body that is not
 * JSON, so callers cannot tell which happened. Checking "status" is left to callers such as
 * EventSDK and JSONConvertor.
 */
package jp.co.zenledex.ad.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import jp.co.zenledex.ad.sdk.objects.AdStatus;
import jp.co.zenledex.ad.sdk.objects.BannerTracking;
import jp.co.zenledex.ad.sdk.util.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the ad server API. Each call POSTs a JSON body holding "app_code", "user_code" and
 * its own fields to {@link AdServerUrl#getHostUrl()} + its path, and returns the JSON answer
 * ("status" is "OK" or "NG" with "error_code" and maybe "errors"), or null on any failure.
 * Every call blocks: never call it on the main thread.
 */
public final class AdServerIF {

	/** Tag logger */
	private static final String TAG = AdServerIF.class.getSimpleName();

	/** Connect and read time out in milliseconds */
	private static final int TIME_OUT = 10000;

	private AdServerIF() {
	}

	/**
	 * Get the app setting. Answer: {"status":"OK","app_setting":{...}}
	 */
	public static JSONObject getAppSetting(String appCode, String userCode) {
		return post("/api/app_setting", appCode, userCode, null, null);
	}

	/**
	 * Get the link banners of the positions. Answer: {"status":"OK","link_banners":[...]}
	 */
	public static JSONObject getLinkBanners(String appCode, String userCode, List<Integer> positionIds) {
		// The position ids go as a JSON array, e.g. [1, 2].
		return post("/api/link_banners", appCode, userCode, "position_ids", new JSONArray(positionIds));
	}

	/**
	 * Send taps and impressions of link banners.
	 */
	public static JSONObject sendLinkBannerTrackings(String appCode, String userCode,
			List<BannerTracking> trackings) {
		JSONArray list = new JSONArray();
		try {
			for (BannerTracking t : trackings) {
				// If any put throws, the whole call returns null and nothing is sent.
				list.put(new JSONObject().put("user_code", t.getUserCode()).put("type", t.getType())
						.put("position_id", t.getPositionId()).put("time", t.getTime()));
			}
		} catch (Exception e) {
			return null;
		}
		return post("/api/link_banner_trackings", appCode, userCode, "trackings", list);
	}

	/**
	 * Get the rewards of the advertisers. Answer: {"status":"OK","rewards":[{"adv_code":..,
	 * "url_scheme":..}]}
	 */
	public static JSONObject getRewards(String appCode, String userCode, List<String> advCodes) {
		return post("/api/rewards", appCode, userCode, "adv_codes", new JSONArray(advCodes));
	}

	/**
	 * Send conversions.
	 */
	public static JSONObject sendConversions(String appCode, String userCode, List<AdStatus> conversions) {
		JSONArray list = new JSONArray();
		try {
			for (AdStatus s : conversions) {
				list.put(new JSONObject().put("user_code", s.getUserCode()).put("adv_code", s.getAdvCode())
						.put("status", s.getStatus()).put("time", s.getTime()));
			}
		} catch (Exception e) {
			return null;
		}
		return post("/api/conversions", appCode, userCode, "conversions", list);
	}

	/**
	 * Send a game score.
	 */
	public static JSONObject sendGameScores(String appCode, String userCode, long gameId, String score) {
		JSONObject scoreObject = new JSONObject();
		try {
			// The score is sent as a string; the body looks like
			// {"app_code":..,"user_code":..,"game_score":{"game_id":7,"score":"120"}}.
			scoreObject.put("game_id", gameId).put("score", score);
		} catch (Exception e) {
			return null;
		}
		return post("/api/game_scores", appCode, userCode, "game_score", scoreObject);
	}

	/**
	 * Get the CM of an advertiser. Answer: {"status":"OK","cm":{"adv_code":..,"video_url":..}}
	 */
	public static JSONObject getCmInfo(String appCode, String userCode, String advCode) {
		// The advertiser code goes as a plain string field.
		return post("/api/cm", appCode, userCode, "adv_code", advCode);
	}

	/**
	 * POST the request and parse the answer.
	 *
	 * @param path the API path
	 * @param key the name of the call's own field, or null
	 * @param value its value
	 * @return the answer, or null on any failure
	 */
	private static JSONObject post(String path, String appCode, String userCode, String key, Object value) {
		String host = AdServerUrl.getHostUrl();
		// With no host set, the call returns null without touching the network; EventSDK reports
		// this as 1793.
		if (host == null) {
			Utilities.logd(TAG, "post(): no host url");
			return null;
		}
		HttpURLConnection connection = null;
		try {
			JSONObject body = new JSONObject().put("app_code", appCode).put("user_code", userCode);
			if (key != null) {
				// With a null key the body holds only the two codes, as for the app setting call.
				body.put(key, value);
			}
			connection = (HttpURLConnection) new URL(host + path).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			connection.setRequestMethod("POST");
			// Output must be enabled to send a body; the request goes out when the response code
			// is first asked for.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any code other than 200 gives null, including other 2xx codes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utilities.logd(TAG, "post(): " + path + " HTTP " + connection.getResponseCode());
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until the end of the stream (-1), collecting the whole body in memory.
			for (int n; (n = in.read(buffer)) > 0;) {
				data.write(buffer, 0, n);
			}
			in.close();
			Utilities.logd(TAG, "post(): " + path + " " + data.toString("UTF-8"));
			// A body that is not JSON throws here and is turned into null by the catch below.
			return new JSONObject(data.toString("UTF-8"));
		} catch (Exception e) {
			Utilities.printStackTrace(TAG, e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early returns inside the try.
				connection.disconnect();
			}
		}
	}
}
