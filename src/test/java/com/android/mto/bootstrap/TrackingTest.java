/*
 * Robolectric tests of the tracking data the SDK keeps and sends: UATracking's posts to
 * BackendStub, the install time from M6_Installation, the referrer M6_Receiver stores and the
 * values FileUtils saves. setUp clears M6_Installation's cached time before each test, so that the
 * time set by setInstallTime is what gets read first.
 */
package com.android.mto.bootstrap;

import static com.android.mto.bootstrap.HostSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.android.m6.guestlogin.model.M6_Installation;
import com.android.m6.guestlogin.model.M6_Receiver;
import com.android.mto.bootstrap.utils.FileUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.BackendStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.PostingWebView.class)
public class TrackingTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		startNewProcess();
	}

	/** M6_Installation keeps the time for the process; this forgets it as a new process would. */
	private static void startNewProcess() throws Exception {
		// The private static field sInstallTime is nulled by reflection, so renaming it breaks
		// every test here.
		Field cached = M6_Installation.class.getDeclaredField("sInstallTime");
		cached.setAccessible(true);
		cached.set(null, null);
	}

	private void setInstallTime(long millis) {
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Changes the package info that the package manager reports for the app.
		info.firstInstallTime = millis;
	}

	@Test
	public void bothTrackingFormsSendTheLogAndPostTheInstallTime() throws Exception {
		setInstallTime(1400000000000L);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MTO_BootStrapManager manager = new MTO_BootStrapManager(activity, MTO_BootStrapManager.PRODUCTION_ENVIRONMENT);
		BackendStub backend = new BackendStub(new Properties());
		try {
			manager.UATracking("u1", MTO_BootStrapManager.TYPE_GUEST);
			manager.UATracking("u2", MTO_BootStrapManager.TYPE_FACEBOOK, "af-9");
			// Two UATracking calls make four posts: one Tracking.submitTracking and one
			// Log.sendLog per user.
			idleUntil(() -> backend.recorded().size() == 4);
		} finally {
			backend.stop();
		}
		List<Map<String, String>> recorded = backend.recorded();
		Map<String, String> tracking = find(recorded, "Tracking.submitTracking", "u1");
		// The tracking post carries the firstInstallTime set above, as a decimal string.
		assertEquals("1400000000000", tracking.get("firstInstallTime"));
		assertEquals(app.getPackageName(), tracking.get("package"));
		// appFlyerID is absent from the tracking post even when the call got one; only the log
		// carries it, as checked below.
		assertFalse(find(recorded, "Tracking.submitTracking", "u2").containsKey("appFlyerID"));

		Map<String, String> log = find(recorded, "Log.sendLog", "u1");
		// TYPE_GUEST goes out as "GU", and TYPE_FACEBOOK as "FB".
		assertEquals("GU", log.get("type"));
		assertEquals("android", log.get("os"));
		assertEquals(app.getPackageName(), log.get("package"));
		assertFalse(log.containsKey("appFlyerID"));
		Map<String, String> flyerLog = find(recorded, "Log.sendLog", "u2");
		assertEquals("FB", flyerLog.get("type"));
		assertEquals("af-9", flyerLog.get("appFlyerID"));
	}

	/**
	 * Returns the first recorded post whose "do" and "userID" both match, and fails the test with
	 * the whole list when none does.
	 */
	private static Map<String, String> find(List<Map<String, String>> recorded, String action, String userID) {
		for (Map<String, String> fields : recorded) {
			if (action.equals(fields.get("do")) && userID.equals(fields.get("userID"))) {
				return fields;
			}
		}
		throw new AssertionError("not recorded: " + action + " for " + userID + " in " + recorded);
	}

	@Test
	public void installTimeIsWrittenOnceAndReadBack() throws Exception {
		setInstallTime(1400000000000L);
		assertEquals("1400000000000", M6_Installation.id(app));

		startNewProcess();
		setInstallTime(1500000000000L);
		// The cache is cleared and the package now reports a later time, yet the first value comes
		// back, so it was kept beyond the process.
		assertEquals("1400000000000", M6_Installation.id(app));
	}

	@Test
	public void referrerBroadcastIsStoredAndReturnedEncoded() {
		assertNull(M6_Receiver.getReferrer(app));
		Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
		app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=first"));
		app.sendBroadcast(new Intent(referrer).putExtra("referrer", "utm_source=store&utm_medium=cpc"));
		shadowOf(app.getMainLooper()).idle();
		// Only the last referrer is kept, and it is returned URL-encoded, '=' as %3D and '&' as
		// %26.
		assertEquals("utm_source%3Dstore%26utm_medium%3Dcpc", M6_Receiver.getReferrer(app));

		app.sendBroadcast(referrer);
		shadowOf(app.getMainLooper()).idle();
		// A broadcast without the extra replaces the stored referrer with an empty string, not
		// null.
		assertEquals("", M6_Receiver.getReferrer(app));
	}

	@Test
	public void fileUtilsStoresAndReadsBack() {
		assertFalse(FileUtils.checkExist(app));
		assertNull(FileUtils.readFile(app));
		assertNull(FileUtils.getSes(app, "session"));

		assertTrue(FileUtils.writeFile(app, "guest-1"));
		assertTrue(FileUtils.checkExist(app));
		assertEquals("guest-1", FileUtils.readFile(app));

		assertTrue(FileUtils.storeSes(app, "token-1", "session"));
		assertEquals("token-1", FileUtils.getSes(app, "session"));
		// Storing a session leaves the value that writeFile saved unchanged.
		assertEquals("guest-1", FileUtils.readFile(app));

		assertNull(FileUtils.getLastestSupport(app, "last"));
		// getLastestSupport reads the key from the "socialLogin" shared preferences, which this
		// test writes directly.
		app.getSharedPreferences("socialLogin", 0).edit().putString("last", "FB").commit();
		assertEquals("FB", FileUtils.getLastestSupport(app, "last"));
	}
}
