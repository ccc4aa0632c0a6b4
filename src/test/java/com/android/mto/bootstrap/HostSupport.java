package com.android.mto.bootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The host's part in tests and the example: the main looper, the browser and the WebView's post. */
public final class HostSupport {
	private HostSupport() {
	}

	/** Runs the main looper, where loopj delivers its callbacks, until done or 30 seconds pass. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Fails after 30 seconds rather than hanging the build.
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for a callback");
			}
			// Runs the callbacks posted so far. The sleep gives loopj's worker threads time to
			// answer.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The WebView of the newest dialog, such as the sign-in dialog. */
	public static WebView latestDialogsWebView() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Expects the WebView to be the first child of the content view, where ZME_Dialog's
		// setContentView puts it.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the browser: loads the newest dialog's page and hands the redirect to its WebView's client. */
	public static void followLatestDialogsRedirect() throws IOException {
		WebView webView = latestDialogsWebView();
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		// The redirect is read rather than followed, because the dialog's client must see its
		// Location.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		// Does what a WebView would do when a page redirects.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}

	/** Robolectric's WebView sends nothing; this one sends postUrl's body as a form post. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		@Implementation
		protected void postUrl(String url, byte[] postData) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(postData);
			}
			// Sends the request and waits for the status. The body is not read.
			connection.getResponseCode();
			connection.disconnect();
		}
	}
}
