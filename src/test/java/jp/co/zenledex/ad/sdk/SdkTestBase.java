package jp.co.zenledex.ad.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galridex.naughtylittledevil.R;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import adserver.AdServer;
import jp.co.zenledex.ad.sdk.net.AdServerUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Shared set-up: an activity, the SDK pointed at the ad server address of the app's resources. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

	protected Activity activity;
	protected AdServer server;
	private int port;

	@Before
	public void pointSdkAtServerAddress() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		String address = activity.getString(R.string.ad_server);
		port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
		AdServerUrl.setHostUrl("http://" + address);
	}

	@After
	public void stopServer() {
		// server stays null for tests that never call startServer.
		if (server != null) {
			server.stop();
		}
	}

	protected void startServer() throws Exception {
		server = AdServer.start(port);
	}

	/** Initialize the SDK and return the code it reports. */
	protected int initialize() {
		final AtomicInteger code = new AtomicInteger(Integer.MIN_VALUE);
		EventSDK.getInstance().initialize(activity, "NLD-APP", "user-1", c -> code.set(c), false);
		waitFor("initialize", () -> code.get() != Integer.MIN_VALUE);
		return code.get();
	}

	/** Run the main looper until the condition holds; fail after 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks posted to the main looper, so callbacks delivered there can run
			// before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is checked after each idle, before the deadline, so a result that
			// arrives at the last moment still counts; fail throws and ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Read a private field (state the classes give no other access to). */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object owner, Class<?> type, String name) {
		try {
			// getDeclaredField searches only the given type, not its superclasses, which is why
			// the declaring class is passed separately from the owner.
			Field f = type.getDeclaredField(name);
			// Needed for private fields; without it get and set throw IllegalAccessException,
			// which is rethrown as an AssertionError.
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void setField(Object owner, Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search: the view itself is tested first, then each child in index order; the
		// first match is returned, or null if none is found.
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
