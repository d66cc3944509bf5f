/*
 * Tests that PayTask.pay takes one of two routes. If a package answers with a launcher activity,
 * pay starts that activity with the order as backtick-joined extras. Otherwise it opens
 * WebViewActivity, which posts the order as a form to KMPayConfig.URL. The page tests then drive
 * the WebViewClient, the back key, the cancel dialog and the JS bridge. They check that each
 * outcome sends exactly one result broadcast to this package and finishes the activity.
 */
package com.elledor.kmpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow stands in for every WebView in these tests, so the page's posted request can be read
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayTaskTest.ShadowPostingWebView.class)
public class PayTaskTest {

	/** Records WebView.postUrl, which Robolectric's WebView leaves out. */
	@Implements(WebView.class)
	public static class ShadowPostingWebView extends ShadowWebView {
		/**
		 * These hold the arguments of the last postUrl call and stay null if the page never
		 * posted.
		 */
		String mPostedUrl;
		byte[] mPostedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			mPostedUrl = url;
			mPostedData = postData;
		}
	}

	/**
	 * JUnit builds a new test instance per method, so every test gets its own merchant activity
	 * and starts with no started intents.
	 */
	private Activity mMerchant = Robolectric.buildActivity(Activity.class).setup().get();

	private void pay() {
		// The expected strings list the parameters sorted by key, with src=shop included. Neither
		// the empty nor the null argument shows up in them.
		new PayTask(mMerchant).pay("书 1", "UTF-8", "http://n/", "42", "p1", "kmpay://r",
				"s@e", "sig", "subj", "20260101", "9.99", "", null, "shop");
	}

	private WebViewActivity openPage() {
		pay();
		// No payment package is installed here, so the started intent must target WebViewActivity.
		// The resolveActivity check proves the manifest declares that activity.
		Intent started = shadowOf(mMerchant).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertNotNull(mMerchant.getPackageManager().resolveActivity(started, 0));
		// setup() runs create, start and resume, so the page has already posted its form by the
		// time the activity is returned.
		return Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
	}

	private static WebView webView(Activity activity) {
		// This relies on the WebView being the first child of the content view.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static List<Intent> broadcasts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	/**
	 * The broadcast must be the only one sent and must be limited to this application's package.
	 */
	private static void assertBroadcast(String result) {
		assertEquals(1, broadcasts().size());
		assertEquals(KMPayConfig.ACTION_PAY_RESULT, broadcasts().get(0).getAction());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), broadcasts().get(0).getPackage());
		assertEquals(result, broadcasts().get(0).getStringExtra(KMPayConfig.RESULT_CODE));
	}

	@Test
	public void paysThroughTheAppWhenInstalled() {
		// The package, its activity and a MAIN/LAUNCHER filter are all registered so that PayTask
		// finds a launchable payment app.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.kmpay518";
		ComponentName launcher = new ComponentName("com.kmpay518", "com.kmpay518.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mMerchant.getPackageManager()).installPackage(app);
		shadowOf(mMerchant.getPackageManager()).addActivityIfNotPresent(launcher);
		shadowOf(mMerchant.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		pay();

		Intent started = shadowOf(mMerchant).getNextStartedActivity();
		assertEquals(launcher, started.getComponent());
		assertEquals("body=书 1`inputCharset=UTF-8`notifyUrl=http://n/`outTradeNo=42`partner=p1"
				+ "`returnUrl=kmpay://r`sellerEmail=s@e`sign=sig`src=shop`subject=subj"
				+ "`timestamp=20260101`totalAmount=9.99", started.getStringExtra("outer_params"));
		assertEquals(mMerchant.getPackageName(), started.getStringExtra("outer_pkg"));
		// Only these two flags may be set; any extra flag fails the equality.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
				started.getFlags());
	}

	@Test
	public void paysThroughThePageWithoutTheApp() {
		WebView page = webView(openPage());

		ShadowPostingWebView shadow = Shadow.extract(page);
		assertEquals(KMPayConfig.URL, shadow.mPostedUrl);
		// The page route form-encodes each value in UTF-8. For example, 书 becomes %E4%B9%A6, the
		// space becomes +, and ':' '/' '@' become %3A %2F %40.
		assertEquals("body=%E4%B9%A6+1&inputCharset=UTF-8&notifyUrl=http%3A%2F%2Fn%2F&outTradeNo=42"
				+ "&partner=p1&returnUrl=kmpay%3A%2F%2Fr&sellerEmail=s%40e&sign=sig&src=shop"
				+ "&subject=subj&timestamp=20260101&totalAmount=9.99", new String(shadow.mPostedData));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, page.getSettings().getCacheMode());
		assertTrue(shadow.getJavascriptInterface("AndroidWebView") instanceof JsInterface);
	}

	@Test
	public void pageLinksLoadInPlaceAndTheReturnUrlReportsSuccess() {
		WebViewActivity activity = openPage();
		WebView page = webView(activity);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// An http(s) link is loaded in the same WebView and reported as handled. A tel: link
		// returns false and is left to the WebView. Neither one broadcasts.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://pay-service.example/next.htm"));
		assertEquals("https://pay-service.example/next.htm", shadowOf(page).getLastLoadedUrl());
		assertFalse(client.shouldOverrideUrlLoading(page, "tel:123"));
		assertTrue(broadcasts().isEmpty());

		// A URL that starts with RETURN_URL counts as success even with a query appended. It
		// broadcasts once and finishes.
		assertTrue(client.shouldOverrideUrlLoading(page, KMPayConfig.RETURN_URL + "?done"));
		assertBroadcast(KMPayConfig.RESULT_SUCCEED);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterThePaySucceededReportsSuccess() {
		WebViewActivity activity = openPage();
		WebView page = webView(activity);
		// Reaching PAY_SUCCEED only marks the payment as done. The single broadcast is checked
		// after the back key.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, KMPayConfig.PAY_SUCCEED);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertBroadcast(KMPayConfig.RESULT_SUCCEED);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backBeforeThePayAsksWhetherToCancel() {
		WebViewActivity activity = openPage();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// A full down/up back press must show the cancel prompt instead of finishing.
		activity.dispatchKeyEvent(back);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否取消支付", shadowOf(dialog).getMessage());
		// Idling the main looper runs the posted click handling. The negative button only
		// dismisses the dialog and sends nothing.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertTrue(broadcasts().isEmpty());

		// A second back press builds a fresh dialog, and its positive button reports cancellation.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertBroadcast(KMPayConfig.RESULT_CANCELED);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageShowsInfoAndClosesThroughTheJsInterface() {
		WebViewActivity activity = openPage();
		JsInterface js = (JsInterface) shadowOf(webView(activity)).getJavascriptInterface("AndroidWebView");

		// A call from page JavaScript shows its text as a toast and then finishes the activity.
		js.showInfoFromJs("paid");

		assertEquals("paid", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sendInfoToJsQuotesTheMessage() {
		WebViewActivity activity = openPage();

		activity.sendInfoToJs("say \"hi\"");

		// Embedded quotes are backslash-escaped and the message is wrapped in double quotes inside
		// a javascript: URL.
		assertEquals("javascript:showInfoFromJava(\"say \\\"hi\\\"\")",
				shadowOf(webView(activity)).getLastLoadedUrl());
	}
}
