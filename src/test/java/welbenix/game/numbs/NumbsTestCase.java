/*
 * Base for the Robolectric tests. Before each test it empties BillingStore, clears the session
 * user and starts GameServer on port 8765; after the test it lets the app's queued server calls
 * finish and then stops the server. The static helpers step the main looper, hold back or release
 * AsyncTask work, open started activities, post to the server directly, and create and store
 * accounts. Server calls run on background threads while their answers come back through the main
 * looper, so tests use these helpers to move both sides forward.
 */
package welbenix.game.numbs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.facebook.Session;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

/**
 * Runs each test with the game-server stand-in on this machine (R.string.cms_url), no Facebook user
 * and nothing owned in the store.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NumbsTestCase {

	/**
	 * Started fresh for each test in startServer and stopped in stopServer; answerWithAPage stops
	 * it early to take its port.
	 */
	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		// Empties what the store reports as owned, so an item bought in one test is not owned in
		// the next.
		BillingStore.clear();
		Session.setUser(null, null, null);
		// answerWithAPage binds the same port 8765, so the two must change together.
		server = GameServer.start(8765);
	}

	@After
	public void stopServer() throws InterruptedException {
		// Ends the test's server calls and those their answers start, so that none answers into a later test
		for (int i = 0; i < 5; i++) {
			// A task queued on the serial executor runs only after every AsyncTask queued before
			// it, so its countdown shows the queue has drained up to that point.
			CountDownLatch drained = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
			// Waits at most 15 s; a stuck task does not hang the test, and the loop just moves on.
			drained.await(15, TimeUnit.SECONDS);
			// Idling delivers the finished tasks' results on the main thread, which may queue new
			// server calls; the five rounds drain chains up to five calls deep.
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop();
	}

	/** Runs the main looper until the condition holds; server calls run on background threads. */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is 15 s from now; past it the test fails with "timed out".
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// Each pass runs whatever is due on the main looper, then sleeps 20 ms so background
			// calls can progress.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Holds the app's server calls, which AsyncTask runs one at a time, until the latch counts down. */
	public static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		// Occupies the serial executor, so every AsyncTask queued later waits behind it; if the
		// latch is never counted down, the executor frees itself after 15 s.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return hold;
	}

	/** Opens the screen with its server calls held back, pauses and resumes it, then lets the calls run. */
	public static <T extends Activity> T pausedWhileLoading(Class<T> screen, Intent intent) {
		CountDownLatch hold = holdTasks();
		// Setup, pause and resume all happen while the calls are held, so no answer can arrive
		// before the screen has been resumed.
		T activity = Robolectric.buildActivity(screen, intent).setup().pause().resume().get();
		// Releasing here lets the calls run; their answers reach the screen when the caller next
		// idles the main looper.
		hold.countDown();
		return activity;
	}

	/** Stops the game server and answers every post on its port with a page that is not JSON, as a failing proxy does. */
	public HttpServer answerWithAPage() throws IOException {
		// The port must be free before it can be bound again. The caller owns the returned server
		// and has to stop it.
		server.stop();
		HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html><body>502 Bad Gateway</body></html>".getBytes();
			// Status 502 with a fixed-length HTML body, so the app receives text that new
			// JSONObject cannot parse.
			exchange.sendResponseHeaders(502, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		return page;
	}

	/** Opens the activity that the given one started last, as Android would. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent, so each started activity can be opened only
		// once. The test fails if nothing started or another class did.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			fail("expected " + cls.getSimpleName() + " to start, got " + intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Posts to the game-server stand-in as the app does and returns its JSON answer. */
	public static JSONObject post(String path, String... keysAndValues) throws JSONException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException on the
		// last key.
		for (int i = 0; i < keysAndValues.length; i += 2)
			params.add(new BasicNameValuePair(keysAndValues[i], keysAndValues[i + 1]));
		// Goes through NumbsUtil.sendPostRequest to cms_url plus the path; an answer that is not
		// JSON throws JSONException.
		return new JSONObject(NumbsUtil.sendPostRequest(context().getString(R.string.cms_url) + path, params));
	}

	/** Signs a Numbs account up on the server and returns its user id. */
	public static String signUp(String username) throws JSONException {
		// The username is reused as the name and the email prefix. A reply without data.user_id
		// throws JSONException.
		return post("/users/mobile_register", "username", username, "name", username, "email", username + "@example.com",
				"password", "secret1", "confirmPassword", "secret1", "profile_picture", "", "type", "numbs",
				"device_os", "android", "device_token", "", "device_model", "", "os_version", "")
				.getJSONObject("data").getString("user_id");
	}

	/** Stores the user on this device, as a login does. */
	public static void signIn(String id, String username) {
		// Saves into the USER_NUMBS preferences with type numbs.
		NumbsUtil.saveUserInfo(id, username, "numbs", context().getSharedPreferences("USER_NUMBS", Context.MODE_PRIVATE));
	}

	/** The message of the dialog shown last, or null. */
	public static String latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no dialog has been created yet.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
