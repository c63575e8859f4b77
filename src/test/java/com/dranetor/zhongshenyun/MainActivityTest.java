/*
 * Robolectric tests drive MainActivity through its WebView callbacks. They check the effects on
 * views, the WebView shadow, started intents and registered receivers. Each test starts from the
 * activity built in the setup method, which captures the WebView, its shadow and the installed
 * WebViewClient, then drains the main looper. Tests call the callbacks directly instead of loading
 * real pages, so the order of calls in a test stands in for the page lifecycle.
 */
package com.dranetor.zhongshenyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String HOST = "https://vip.fortune-site.example";
    /**
     * This is the exact first URL the activity is expected to load, query string included, and the
     * launch test compares it in full.
     */
    private static final String SITE = HOST + "/bazizhongshenyun/?apkChannel=sw_chaoyou_00001";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void launch() {
        // Lottie parses compositions inline on the calling thread, so the composition is already
        // set when the launch test reads its bounds.
        LottieTask.EXECUTOR = Runnable::run;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        shadowWebView = shadowOf(webView);
        // The client is captured once after setup, and tests invoke its callbacks directly to
        // simulate page events.
        client = shadowWebView.getWebViewClient();
        // Work the activity posted during setup runs before any test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchLoadsTheSiteWithItsBridgeAndAnimation() {
        assertEquals(SITE, shadowWebView.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowWebView.getJavascriptInterface("callAndroid") instanceof MainController);
        LottieAnimationView animation = activity.findViewById(R.id.lav_loading);
        assertEquals(100, animation.getComposition().getBounds().width());
        assertEquals(View.GONE, visibility(R.id.rl_err));
    }

    @Test
    public void loadingOverlayFollowsProgress() {
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, visibility(R.id.rl_loading));
        shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, visibility(R.id.rl_loading));
    }

    @Test
    public void loadErrorShowsErrorPageUntilRefreshLoadsAgain() {
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", SITE);
        // The error page is checked only after the finish callback that follows the error.
        client.onPageFinished(webView, SITE);
        assertEquals(View.VISIBLE, visibility(R.id.rl_err));

        activity.findViewById(R.id.tv_refresh).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
        // A start and finish pair with no error between them is expected to hide the error page
        // again.
        client.onPageStarted(webView, SITE, null);
        client.onPageFinished(webView, SITE);
        assertEquals(View.GONE, visibility(R.id.rl_err));
    }

    @Test
    public void finishedBlankPageClosesTheActivity() {
        client.onPageFinished(webView, SITE);
        assertFalse(activity.isFinishing());
        // Only the blank page finishing closes the activity, while the site URL finishing leaves
        // it open.
        client.onPageFinished(webView, "about:blank");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payLinksGoToOtherAppsAndOtherLinksCarryTheReferer() {
        for (String url : new String[]{"weixin://wap/pay?prepayid=1", "weixin://dl/business", "alipays://platformapi/startapp"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            // Reading the next started activity also consumes it, so each loop pass sees only its
            // own intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        assertTrue(client.shouldOverrideUrlLoading(webView, HOST + "/next"));
        assertEquals(HOST + "/next", shadowWebView.getLastLoadedUrl());
        // Ordinary links are loaded by the activity itself, with a Referer equal to the host and
        // no trailing slash.
        assertEquals(HOST, shadowWebView.getLastAdditionalHttpHeaders().get("Referer"));

        // With activity checking on, no app resolves the pay scheme, so the override is expected
        // to return false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=2"));
    }

    @Test
    public void backWalksHistorySkippingTheChatPageThenLeavesTheKeyToTheActivity() {
        shadowWebView.pushEntryToHistory(SITE);
        shadowWebView.pushEntryToHistory("https://p.qiao.baidu.com/chat");
        shadowWebView.pushEntryToHistory(HOST + "/next");
        // From the last of three entries, one back press is expected to skip the chat entry in the
        // middle and land on the site.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(SITE, webView.getUrl());

        // History is now at its first entry, so a full down and up press falls through to the
        // activity, which finishes.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bridgeBackClosesTheActivity() {
        ((MainController) shadowWebView.getJavascriptInterface("callAndroid")).back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paySuccessBroadcastTellsThePage() {
        activity.sendBroadcast(new Intent("h5_pay_success"));
        // Broadcast delivery is queued on the main looper, so the looper is idled before checking
        // for the payResult call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:payResult(0)", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void destroyReleasesTheWebViewAndTheReceiver() {
        controller.destroy();
        assertTrue(shadowWebView.wasDestroyCalled());
        // An empty list shows the pay-success receiver was unregistered on destroy.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("h5_pay_success")).isEmpty());
    }
}
