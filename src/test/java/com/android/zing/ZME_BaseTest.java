/*
 * Robolectric tests of ZME_Base's sign-in. They cover the dialog flow against OAuthStub, the reuse
 * and refusal of a stored session, token lifetime, authorizeCallback's results, each way
 * ZME_Dialog can end, and config checks. Outcome captures the listener call; tests either await it
 * or read its fields at once when the call is synchronous.
 */
package com.android.zing;

import static com.android.mto.bootstrap.HostSupport.followLatestDialogsRedirect;
import static com.android.mto.bootstrap.HostSupport.idleUntil;
import static com.android.mto.bootstrap.HostSupport.latestDialogsWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.mto.bootstrap.MainActivity;
import com.android.zing.dialog.ZME_DialogError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.OAuthStub;

@RunWith(RobolectricTestRunner.class)
public class ZME_BaseTest {
	private Activity activity;
	private OAuthStub oauth;

	/** Records the one outcome that a login reports, from whichever thread reports it. */
	static class Outcome implements ZME_DialogListener {
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * volatile because the listener may be called on a thread other than the test's.
		 */
		volatile String kind;
		volatile Bundle values;
		volatile Throwable error;

		private void end(String outcome, Bundle bundle, Throwable e) {
			kind = outcome;
			values = bundle;
			error = e;
			// Counted down last, so a thread returning from await sees all three fields set.
			done.countDown();
		}

		@Override public void onComplete(Bundle bundle) { end("complete", bundle, null); }
		@Override public void onError(ZME_DialogError e) { end("error", null, e); }
		@Override public void onZmeError(ZME_Error e) { end("zmeError", null, e); }
		@Override public void onCancel() { end("cancel", null, null); }

		String await() throws InterruptedException {
			// Fails the test when no outcome arrives within 10 seconds.
			assertTrue("no outcome", done.await(10, TimeUnit.SECONDS));
			return kind;
		}
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		oauth = new OAuthStub();
	}

	@After
	public void tearDown() {
		oauth.stop();
	}

	private ZME_Base newClient() {
		ZME_Base zme = new ZME_Base(new ZME_Config("game", "key-1", "secret-1", ZME_Environment.DEVELOPMENT));
		// Set after constructing each client, since DIALOG_BASE_URL is static and shared by all
		// clients.
		ZME_Base.DIALOG_BASE_URL = oauth.baseUrl();
		return zme;
	}

	@Test
	public void loginThroughTheDialogStoresAValidSession() throws Exception {
		ZME_Base zme = newClient();
		Outcome outcome = new Outcome();
		zme.authorize(activity, "level-3", outcome);
		Dialog dialog = ShadowDialog.getLatestDialog();
		followLatestDialogsRedirect();
		// The redirect dismisses the sign-in dialog before the listener is told.
		assertFalse(dialog.isShowing());

		assertEquals("complete", outcome.await());
		assertEquals("level-3", outcome.values.getString("state"));
		assertTrue(zme.isSessionValid());
		assertNotNull(zme.getAuthorizationCode());
		// The token is also written to the shared preferences, which later clients read.
		assertEquals(zme.getAccessToken(), activity.getSharedPreferences(ZME_Base.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getString(ZME_Base.LOCAL_ACCESSTOKEN_NAME, null));
	}

	@Test
	public void storedSessionCompletesAtOnceUntilLogout() throws Exception {
		Outcome first = new Outcome();
		newClient().authorize(activity, "", first);
		followLatestDialogsRedirect();
		assertEquals("complete", first.await());

		ZME_Base later = newClient();
		Outcome again = new Outcome();
		// Cleared so that a null latest dialog below proves no dialog was shown.
		ShadowDialog.reset();
		later.authorize(activity, "level-4", again);
		// Read without awaiting: with a stored session, authorize completes at once on this thread
		// and carries the new state.
		assertEquals("complete", again.kind);
		assertEquals("level-4", again.values.getString("state"));
		assertNull(ShadowDialog.getLatestDialog());

		later.logout(activity);
		assertFalse(later.isSessionValid());
		// A fresh client finds nothing stored either, so logout cleared the preferences as well as
		// the instance.
		assertFalse(newClient().isSessionValid());
	}

	@Test
	public void storedCodeThatTheServerRefusesLogsOutAndShowsTheDialog() throws Exception {
		activity.getSharedPreferences(ZME_Base.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
				.putString(ZME_Base.LOCAL_AUTHORIZEDCODE_NAME, "never-issued").commit();
		ZME_Base zme = newClient();
		Outcome outcome = new Outcome();
		zme.authorize(activity, "lobby", outcome);
		// The dialog appears only after the stored code is refused, so the main looper is idled
		// until it shows. By then the code is cleared and no outcome has been reported.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertNull(zme.getAuthorizationCode());
		assertNull(outcome.kind);

		followLatestDialogsRedirect();
		assertEquals("complete", outcome.await());
		assertEquals("lobby", outcome.values.getString("state"));
		assertTrue(zme.isSessionValid());
	}

	@Test
	public void tokenWithoutALifetimeStaysValid() {
		ZME_Base zme = newClient();
		zme.setAccessToken(activity, "token-1");
		// An expiry of 0 means no lifetime, so the token counts as valid.
		zme.setAccessExpiresIn(activity, 0L);
		assertTrue(zme.isSessionValid());
	}

	@Test
	public void authorizeCallbackReportsCancelAndErrors() throws Exception {
		ZME_Base zme = newClient();
		Outcome cancelled = new Outcome();
		zme.authorize(activity, "", cancelled);
		// RESULT_CANCELED for FORCE_DIALOG_AUTH reports onCancel.
		zme.authorizeCallback(ZME_Base.FORCE_DIALOG_AUTH, Activity.RESULT_CANCELED, null);
		assertEquals("cancel", cancelled.await());

		Outcome failed = new Outcome();
		zme.authorize(activity, "", failed);
		Intent data = new Intent().putExtra("error_code", "5").putExtra("error_type", "denied")
				.putExtra("error_message", "user denied");
		// With RESULT_OK and error extras, the string "5" becomes error code 5 in a ZME_Error.
		zme.authorizeCallback(ZME_Base.FORCE_DIALOG_AUTH, Activity.RESULT_OK, data);
		assertEquals("zmeError", failed.await());
		assertEquals(5, ((ZME_Error) failed.error).getErrorCode());
	}

	@Test
	public void dialogReportsServerErrorCancelAndFailedLoad() throws Exception {
		ZME_Base zme = newClient();
		Outcome refused = new Outcome();
		zme.authorize(activity, "", refused);
		WebView webView = latestDialogsWebView();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				ZME_Base.REDIRECT_URI + "?error_code=-2&error_type=denied&error_message=access%20denied");
		assertEquals("zmeError", refused.await());
		assertEquals(-2, ((ZME_Error) refused.error).getErrorCode());

		Outcome cancelled = new Outcome();
		zme.authorize(activity, "", cancelled);
		webView = latestDialogsWebView();
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, ZME_Base.CANCEL_URI);
		// Dialog.cancel delivers its cancel listener through a message, so the looper is idled
		// before awaiting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancel", cancelled.await());

		Outcome failed = new Outcome();
		zme.authorize(activity, "", failed);
		webView = latestDialogsWebView();
		// A load failure ends in onError with a ZME_DialogError.
		shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", "http://x/");
		assertEquals("error", failed.await());
	}

	@Test(expected = IllegalArgumentException.class)
	public void emptyAppNameIsRefused() {
		// An empty app name in ZME_Config is refused with IllegalArgumentException.
		new ZME_Base(new ZME_Config("", "key-1", "secret-1", ZME_Environment.PRODUCTION));
	}
}
