/*
 * Robolectric tests of MTO_BootStrapManager's start-up calls against a local BackendStub whose
 * answers come from the settings Properties. Each test fills settings before constructing the
 * stub, then waits with idleUntil, which idles the main looper where the HTTP callbacks arrive.
 * The boot listener only counts onBoot calls, so a test can check that boot happened once or not
 * at all.
 */
package com.android.mto.bootstrap;

import static com.android.mto.bootstrap.HostSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.mto.bootstrap.listener.M6_BootListener;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class BootFlowTest {
	private final Properties settings = new Properties();
	private final AtomicInteger boots = new AtomicInteger();
	private final M6_BootListener boot = new M6_BootListener() {
		@Override
		public void onBoot() {
			boots.incrementAndGet();
		}
	};
	private MainActivity activity;
	private MTO_BootStrapManager manager;
	private BackendStub backend;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		manager = new MTO_BootStrapManager(activity, MTO_BootStrapManager.PRODUCTION_ENVIRONMENT);
	}

	@After
	public void tearDown() {
		// Null when a test never started a backend or already stopped it, as the checkIP test
		// does.
		if (backend != null) {
			backend.stop();
		}
	}

	@Test
	public void checkIPGetsTheServersAnswerAndTwoAfterTwoFailures() throws Exception {
		// With empty settings the answer is expected to be 127.0.0.1.
		backend = new BackendStub(settings);
		AtomicReference<String> ip = new AtomicReference<>();
		manager.checkIP(ip::set);
		idleUntil(() -> ip.get() != null);
		assertEquals("127.0.0.1", ip.get());

		// With the backend gone the requests fail, and the manager is then expected to report "2".
		backend.stop();
		backend = null;
		// Cleared so idleUntil waits for the second answer rather than seeing the first.
		ip.set(null);
		manager.checkIP(ip::set);
		idleUntil(() -> ip.get() != null);
		assertEquals("2", ip.get());
	}

	@Test
	public void noticeIsShownAndItsCloseButtonRunsTheBanCheckToBoot() throws Exception {
		// Keyed by "notify." plus the package name; the title asserted below comes from the
		// manager, not from settings.
		settings.setProperty("notify." + activity.getPackageName(), "Bảo trì lúc 22:00");
		backend = new BackendStub(settings);
		manager.showNotify(boot);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thông Báo", shadowOf(notice).getTitle().toString());
		assertEquals("Bảo trì lúc 22:00", shadowOf(notice).getMessage().toString());
		assertEquals(0, boots.get());

		// Closing the notice goes on to the ban check, which with no ban entry ends in one onBoot.
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> boots.get() == 1);
	}

	@Test
	public void withoutNoticeOrBanItBootsAtOnce() throws Exception {
		backend = new BackendStub(settings);
		manager.showNotify(boot);
		idleUntil(() -> boots.get() == 1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void bannedDialogStaysOpenAndOpensTheDownloadUrl() throws Exception {
		String pkg = activity.getPackageName();
		// The ban entry holds the download url, and its ".notify" key holds the dialog text.
		settings.setProperty("banned." + pkg, "http://bootstrap-host.example/download");
		settings.setProperty("banned." + pkg + ".notify", "Hãy tải bản mới");
		backend = new BackendStub(settings);
		manager.showNotify(boot);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog banned = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hãy tải bản mới", shadowOf(banned).getMessage().toString());

		banned.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button opens the browser but leaves the dialog up, so a banned game never boots.
		assertTrue(banned.isShowing());
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://bootstrap-host.example/download", browser.getDataString());
		assertEquals(0, boots.get());
	}

	@Test
	public void replyThatIsNotJsonBoots() throws Exception {
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		garbage.createContext("/", exchange -> {
			byte[] body = "<html>error</html>".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		garbage.start();
		try {
			manager.showNotify(boot);
			idleUntil(() -> boots.get() == 1);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			garbage.stop(0);
		}
	}

	@Test
	public void getActiveGivesTheNewestManager() {
		MTO_BootStrapManager newest = new MTO_BootStrapManager(activity, MTO_BootStrapManager.DEVELOPMENT_ENVIRONMENT);
		// Constructing a manager makes it the active one, even in development and with another
		// built in setUp.
		assertSame(newest, MTO_BootStrapManager.getActive());
	}
}
