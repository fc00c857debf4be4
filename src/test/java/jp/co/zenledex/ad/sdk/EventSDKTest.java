package jp.co.zenledex.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import jp.co.zenledex.ad.sdk.db.DatabaseHelper;
import jp.co.zenledex.ad.sdk.objects.AppSetting;

import org.json.JSONObject;
import org.junit.Test;

public class EventSDKTest extends SdkTestBase {

	@Test
	public void initializeStoresTheAppSettingOnlyWhenTheServerAnswers() throws Exception {
		// No server is started yet, so the request fails; only a non-zero code is asserted, not
		// any particular value.
		assertNotEquals(0, initialize());
		assertFalse(EventSDK.getInstance().isInitialize());
		assertNull(new DatabaseHelper(activity).getAppSetting());

		startServer();
		assertEquals(0, initialize());
		assertTrue(EventSDK.getInstance().isInitialize());
		AppSetting setting = new DatabaseHelper(activity).getAppSetting();
		assertEquals("NLD-APP", setting.getAppCode());
		assertEquals("user-1", setting.getUserCode());
		assertTrue(setting.getBannerJsonCacheExpires() > 0);
		assertEquals(11, setting.getListNewBadgeCharacterUrls().size());
		assertTrue(setting.getNewBadgeBackgroundOvalUrl().startsWith(server.baseUrl()));
	}

	@Test
	public void sendGameScoresReachesTheServer() throws Exception {
		startServer();
		initialize();
		// Integer.MIN_VALUE marks that the callback has not run yet; waitFor polls until the
		// callback replaces it.
		final AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
		EventSDK.getInstance().sendGameScores("42", 11L, c -> code.set(c));
		waitFor("score sent", () -> code.get() != Integer.MIN_VALUE);
		assertEquals(0, code.get());
		JSONObject score = server.scores().get(0);
		assertEquals("42", score.getString("score"));
		assertEquals(11L, score.getLong("game_id"));
		// The server copies the request's user_code into a recorded score that lacks one, so this
		// holds either way.
		assertEquals("user-1", score.getString("user_code"));
	}
}
