/*
 * Runs the host side once against BackendStub and OAuthStub, in this order: boot-up, tracking,
 * install data, local files, then the ZME_Base sign-in, printing each result. Each step waits with
 * idleUntil, a looper idle or a latch, because callbacks, broadcasts and the login reach the game
 * only when the main looper runs. Both servers are stopped in the finally block, even when a step
 * times out.
 */
package com.android.mto.bootstrap;

import static com.android.mto.bootstrap.HostSupport.followLatestDialogsRedirect;
import static com.android.mto.bootstrap.HostSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.android.m6.guestlogin.model.M6_Installation;
import com.android.m6.guestlogin.model.M6_Receiver;
import com.android.mto.bootstrap.listener.M6_BootListener;
import com.android.mto.bootstrap.utils.FileUtils;
import com.android.zing.ZME_Base;
import com.android.zing.ZME_Config;
import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Environment;
import com.android.zing.ZME_Error;
import com.android.zing.dialog.ZME_DialogError;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.BackendStub;
import stub.OAuthStub;

/**
 * The README's start: Robolectric hosts the app, and this plays the game that embeds the SDK,
 * printing what each call gives back. It asserts nothing. Run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSupport.PostingWebView.class)
public class GameExample {

	@Test
	public void run() throws Exception {
		// The backend's answers are read from stubs/backend.properties.
		BackendStub backend = new BackendStub(BackendStub.settings("stubs/backend.properties"));
		OAuthStub oauth = new OAuthStub();
		try {
			MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The host installs the app now.
			shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).firstInstallTime = System.currentTimeMillis();
			shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
			System.out.println("MainActivity shows activity_main: " + (game.findViewById(R.id.activity_main) != null));

			MTO_BootStrapManager sdk = new MTO_BootStrapManager(game, MTO_BootStrapManager.PRODUCTION_ENVIRONMENT);
			System.out.println("getActive() is the new manager: " + (MTO_BootStrapManager.getActive() == sdk));

			AtomicReference<String> ip = new AtomicReference<>();
			sdk.checkIP(ip::set);
			idleUntil(() -> ip.get() != null);
			System.out.println("checkIP -> " + ip.get());

			AtomicBoolean booted = new AtomicBoolean();
			sdk.showNotify(new M6_BootListener() {
				@Override
				public void onBoot() {
					booted.set(true);
					System.out.println("onBoot()");
				}
			});
			// Waits for either outcome, since with a notice or ban entry no boot happens until a
			// dialog is answered.
			idleUntil(() -> booted.get() || ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			if (notice != null) {
				System.out.println("dialog \"" + shadowOf(notice).getTitle() + "\": " + shadowOf(notice).getMessage()
						+ " [" + notice.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] pressed");
				// Pressing a notice's button leads on to boot. A banned dialog would stay open,
				// and the wait below would then fail after 30 seconds.
				notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			idleUntil(booted::get);

			sdk.UATracking("player-1", MTO_BootStrapManager.TYPE_GUEST);
			sdk.UATracking("player-1", MTO_BootStrapManager.TYPE_FACEBOOK, "af-123");
			// Each UATracking call posts both a tracking submit and a log, so two calls make four
			// recorded requests.
			idleUntil(() -> backend.recorded().size() == 4);
			// Prints the first install time, in milliseconds, that M6_Installation keeps.
			System.out.println("M6_Installation.id -> " + M6_Installation.id(game));

			game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=store&utm_campaign=launch"));
			// The receiver runs only when the main looper is idled.
			shadowOf(game.getMainLooper()).idle();
			// The referrer comes back URL-encoded, as the receiver stored it.
			System.out.println("getReferrer -> " + M6_Receiver.getReferrer(game));

			// writeFile and storeSes keep separate values, so readFile still gives "guest-42"
			// after the session is stored.
			FileUtils.writeFile(game, "guest-42");
			FileUtils.storeSes(game, "session-7", "ses");
			System.out.println("FileUtils: checkExist " + FileUtils.checkExist(game) + ", readFile " + FileUtils.readFile(game)
					+ ", getSes " + FileUtils.getSes(game, "ses") + ", getLastestSupport " + FileUtils.getLastestSupport(game, "ses"));

			ZME_Base zme = new ZME_Base(new ZME_Config("mygame", "app-key", "app-secret", ZME_Environment.PRODUCTION));
			// DIALOG_BASE_URL is static, so this points the sign-in dialog of every ZME_Base at
			// the OAuth stub.
			ZME_Base.DIALOG_BASE_URL = oauth.baseUrl();
			CountDownLatch loggedIn = new CountDownLatch(1);
			zme.authorize(game, "lobby", new ZME_DialogListener() {
				@Override public void onComplete(Bundle values) { report("onComplete " + values); }
				@Override public void onError(ZME_DialogError e) { report("onError " + e); }
				@Override public void onZmeError(ZME_Error e) { report("onZmeError " + e); }
				@Override public void onCancel() { report("onCancel"); }

				private void report(String what) {
					System.out.println("login -> " + what);
					loggedIn.countDown();
				}
			});
			// Reads the stub page's Location header and hands it to the dialog's WebViewClient,
			// which reports the login to the listener.
			followLatestDialogsRedirect();
			// The wait's result is ignored; if no outcome comes within 10 seconds, the session
			// line is printed anyway.
			loggedIn.await(10, TimeUnit.SECONDS);
			System.out.println("isSessionValid " + zme.isSessionValid() + ", token " + zme.getAccessToken());
		} finally {
			oauth.stop();
			backend.stop();
		}
	}
}
