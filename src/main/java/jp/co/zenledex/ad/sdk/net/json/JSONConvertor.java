/*
 * Turns server JSON into AppSetting and AdBannerData objects. Required fields are read with get*,
 * which throws when a field is missing or has the wrong type; optional ones use opt*, which falls
 * back to a default. Any throw is caught in the public method and gives null, so one bad banner
 * discards the whole answer. DatabaseHelper calls it when saving and loading, and EventSDK uses
 * toAppSetting as a check.
 */
package jp.co.zenledex.ad.sdk.net.json;

import java.util.ArrayList;
import java.util.List;

import jp.co.zenledex.ad.sdk.objects.AppSetting;
import jp.co.zenledex.ad.sdk.objects.PairObject;
import jp.co.zenledex.ad.sdk.objects.adbanner.AdBannerData;
import jp.co.zenledex.ad.sdk.objects.adbanner.Banner;
import jp.co.zenledex.ad.sdk.objects.adbanner.BannerImage;
import jp.co.zenledex.ad.sdk.objects.adbanner.BannerLinkInfo;
import jp.co.zenledex.ad.sdk.util.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the answers of the ad server to objects.
 */
public final class JSONConvertor {

	/** Tag logger */
	private static final String TAG = JSONConvertor.class.getSimpleName();

	private JSONConvertor() {
	}

	/**
	 * Convert a link banners answer.
	 *
	 * @param json {"status":"OK","link_banners":[{"position_id","link_banner_interval",
	 *            "banners":[{"width","height","interval","count_num","new_flag",
	 *            "images":[{"on_image_url","off_image_url"}],"link_info":{"next_page_type",
	 *            "url","adv_code","window_type","width","height"}}]}]}
	 * @return one entry per position, or null when the answer is NG or cannot be read
	 */
	public static List<AdBannerData> toAdBanner(JSONObject json) {
		try {
			// A missing "status" throws and gives null through the catch; an "NG" status gives
			// null without a log.
			if (!"OK".equals(json.getString("status"))) {
				return null;
			}
			List<AdBannerData> result = new ArrayList<AdBannerData>();
			JSONArray positions = json.getJSONArray("link_banners");
			// Positions keep the server's order; an empty "link_banners" array gives an empty
			// list, not null.
			for (int p = 0; p < positions.length(); p++) {
				JSONObject position = positions.getJSONObject(p);
				List<Banner> banners = new ArrayList<Banner>();
				JSONArray jBanners = position.getJSONArray("banners");
				for (int b = 0; b < jBanners.length(); b++) {
					// An exception from toBanner propagates here and drops the whole answer.
					banners.add(toBanner(jBanners.getJSONObject(b)));
				}
				result.add(new AdBannerData(position.getInt("position_id"),
						position.getInt("link_banner_interval"), banners));
			}
			return result;
		} catch (JSONException e) {
			Utilities.printStackTrace(TAG, e);
			return null;
		}
	}

	private static Banner toBanner(JSONObject banner) throws JSONException {
		List<BannerImage> images = new ArrayList<BannerImage>();
		JSONArray jImages = banner.getJSONArray("images");
		for (int i = 0; i < jImages.length(); i++) {
			JSONObject image = jImages.getJSONObject(i);
			images.add(new BannerImage(image.getString("on_image_url"), image.getString("off_image_url")));
		}
		JSONObject link = banner.getJSONObject("link_info");
		// Only next_page_type is required; a missing url, adv_code or window_type becomes "", and
		// a missing width or height becomes 0.
		BannerLinkInfo linkInfo = new BannerLinkInfo(link.getString("next_page_type"),
				link.optString("url"), link.optString("adv_code"), link.optString("window_type"),
				link.optInt("width"), link.optInt("height"));
		// A missing or JSON-null count_num becomes Java null; any other value is kept as text, so
		// 5 becomes "5". A missing new_flag counts as false.
		return new Banner(banner.getInt("width"), banner.getInt("height"), banner.getInt("interval"),
				banner.isNull("count_num") ? null : banner.getString("count_num"),
				banner.optBoolean("new_flag"), images, linkInfo);
	}

	/**
	 * Convert the "app_setting" object of an app setting answer.
	 *
	 * @param appCode the app code
	 * @param userCode the user code
	 * @param setting {"banner_json_cache_expires","new_badge_characters":[{"key","url"}],
	 *            "new_badge_background_oval_url","new_badge_background_round_url"}
	 * @return the setting, or null when it cannot be read
	 */
	public static AppSetting toAppSetting(String appCode, String userCode, JSONObject setting) {
		try {
			List<PairObject> characters = new ArrayList<PairObject>();
			// An empty array is accepted; a missing one throws and gives null.
			JSONArray jCharacters = setting.getJSONArray("new_badge_characters");
			for (int i = 0; i < jCharacters.length(); i++) {
				JSONObject character = jCharacters.getJSONObject(i);
				characters.add(new PairObject(character.getString("key"), character.getString("url")));
			}
			// appCode and userCode come from the caller, not from the JSON;
			// banner_json_cache_expires must be an integer.
			return new AppSetting(appCode, userCode, setting.getInt("banner_json_cache_expires"), characters,
					setting.getString("new_badge_background_oval_url"),
					setting.getString("new_badge_background_round_url"));
		} catch (JSONException e) {
			Utilities.printStackTrace(TAG, e);
			return null;
		}
	}
}
