package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.BillingServer;

/** The plug-in as a game holds it: created with the game's activity, called from the game. */
@RunWith(RobolectricTestRunner.class)
public class IAPVelritixTest {

	private Activity activity;
	private IAPVelritix iap;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		iap = new IAPVelritix(activity);
	}

	private void configure(String key) {
		Hashtable<String, String> cpInfo = new Hashtable<String, String>();
		if (key != null) {
			cpInfo.put("VelritixKey", key);
		}
		iap.configDeveloperInfo(cpInfo);
		// Runs work posted to the main looper, so a toast from configDeveloperInfo is counted
		// before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pay(String productId) {
		Hashtable<String, String> info = new Hashtable<String, String>();
		info.put("productId", productId);
		iap.payForProduct(info);
	}

	/** What the game has received so far, as "method code rest" lines. */
	private static List<String> results() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPWrapper")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Runs the main thread until the game has received count results, ten seconds at most. */
	private static List<String> awaitResults(int count) throws InterruptedException {
		// Each pass idles the main looper, then sleeps 50 ms for background work. 200 passes cap
		// the wait at about ten seconds.
		for (int i = 0; i < 200 && results().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return results();
	}

	@Test
	public void configDeveloperInfoWarnsOnlyWithoutKey() {
		configure(null);
		assertEquals(1, ShadowToast.shownToastCount());
		// A keyed call adds no toast, so the count stays at the keyless call's one.
		configure("key-1");
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void loadProductsWithoutPaymentAppFailsWithEmptyList() throws InterruptedException {
		iap.loadProducts(new ArrayList<String>(Arrays.asList("com.game.10k_coins", "com.game.20k_coins")));
		assertEquals(Arrays.asList("onRequestProduct 1 []"), awaitResults(1));
	}

	@Test
	public void payForProductWithoutNetworkFailsAtOnce() {
		configure("key-1");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, payForProduct reports code 1 before it returns, without any
		// looper idling.
		shadowOf(cm).setActiveNetworkInfo(null);
		pay("com.game.10k_coins");
		assertEquals(1, results().size());
		assertTrue(results().get(0).startsWith("onPayResult 1 "));
	}

	@Test
	public void secondPaymentFailsAtOnceWhileFirstGoesOnToItsOwnEnd() throws InterruptedException {
		// an empty key: the first payment ends in the code's own check, with no request sent
		configure("");
		pay("com.game.10k_coins");
		pay("com.game.20k_coins");
		// Nothing was idled, so this lone result is the second payment's, refused while the first
		// is still pending.
		assertEquals(1, results().size());
		assertTrue(results().get(0).startsWith("onPayResult 1 "));
		List<String> all = awaitResults(2);
		assertEquals(2, all.size());
		// The first payment's own failure arrives only later, once posted work runs.
		assertTrue(all.get(1).startsWith("onPayResult 1 "));
	}

	@Test
	public void paymentReachesBillingWithKeyAndEndsUnpaid() throws Exception {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		HttpServer billing = BillingServer.start(Integer.getInteger("http.proxyPort"), new PrintStream(printed, true));
		try {
			configure("key-77");
			pay("com.game.10k_coins");
			List<String> first = awaitResults(1);
			assertEquals(1, first.size());
			assertTrue(first.get(0).startsWith("onPayResult 1 "));
			String requests = printed.toString();
			assertTrue(requests, requests.contains("key-77"));

			pay("com.game.20k_coins");
			// Once the first payment has ended, a new one is no longer refused at once.
			assertEquals(1, results().size());
			assertTrue(awaitResults(2).get(1).startsWith("onPayResult 1 "));
			// Two printed lines, one per payment: each payment sent exactly one request.
			assertEquals(2, printed.toString().split("\n").length);
		} finally {
			billing.stop(0);
		}
	}
}
