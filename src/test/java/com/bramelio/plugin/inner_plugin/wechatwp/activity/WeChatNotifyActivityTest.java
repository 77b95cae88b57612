package com.bramelio.plugin.inner_plugin.wechatwp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.MerchantRecorder;
import com.bramelio.plugin.conf.BramelioConfig;
import com.bramelio.plugin.manager.cache.MessageCache;

import gateway.PaymentGateway;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WeChatNotifyActivityTest {

    /**
     * %3D stays encoded; the started intent must carry exactly this URI.
     */
    private static final String WEIXIN_LINK = "weixin://wap/pay?prepayid%3Dwx2026prepay&package=1";
    /**
     * An https tn is loaded in a WebView rather than opened directly.
     */
    private static final String H5_PAGE = "https://pay.merchant.example/h5pay?prepay_id=wx2026prepay";

    private final MerchantRecorder merchant = new MerchantRecorder();
    private PaymentGateway gateway;

    @Before
    public void startGateway() throws IOException {
        // Each test gets its own gateway on a free port.
        gateway = new PaymentGateway();
        // gatewayUrl is static, so it is set again for every test.
        BramelioConfig.gatewayUrl = gateway.url();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Starts the activity as a merchant app does. */
    private static ActivityController<WeChatNotifyActivity> pay(String mhtOrderNo, String tn) {
        // tn is the payment link. A null mhtOrderNo makes the gateway reject the query.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeChatNotifyActivity.class)
                .putExtra("appId", "app001")
                .putExtra("mhtOrderNo", mhtOrderNo)
                .putExtra("tn", tn)
                .putExtra("respOutputType", "1");
        return Robolectric.buildActivity(WeChatNotifyActivity.class, intent).setup();
    }

    /** Pays through the weixin:// link, comes back from WeChat, and gives what the merchant got. */
    private String payAndReturn(String mhtOrderNo) throws InterruptedException {
        // The pause-to-resume cycle is the trip to WeChat and back, which starts the trade query.
        pay(mhtOrderNo, WEIXIN_LINK).pause().stop().restart().start().resume();
        return merchant.awaitResult();
    }

    private static WebView webViewOf(WeChatNotifyActivity activity) {
        // The WebView is expected as the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void weixinLinkOpensWeChatAndPaidOrderReportsSuccess() throws Exception {
        gateway.setTradeStatus("order-paid", "A001");
        MessageCache.getInstance().setApiVersion("1.0.3");
        ActivityController<WeChatNotifyActivity> controller = pay("order-paid", WEIXIN_LINK);
        WeChatNotifyActivity activity = controller.get();

        // A weixin link is opened with ACTION_VIEW, not loaded in the WebView.
        Intent weChat = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weChat.getAction());
        assertEquals(Uri.parse(WEIXIN_LINK), weChat.getData());
        // The loading dialog stays shown until WeChat is seen on top.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // WeChat comes to the foreground: the loading closes; Home and Back leave the payment running
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Making WeChat the top task is what closes the loading.
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(List.of(top));
        // The looper keeps running until the activity has noticed WeChat on top.
        MerchantRecorder.idleUntil(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
        // Home is consumed (true) and Back does not finish, so the payment keeps waiting for the
        // return.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Coming back queries order-paid, whose status is A001, so the merchant gets success.
        controller.pause().stop().restart().start().resume();
        assertEquals("success", merchant.awaitResult());
        assertTrue(activity.isFinishing());
        // Ending the payment cleared MessageCache.
        assertNull(MessageCache.getInstance().getApiVersion());
    }

    @Test
    public void otherQueryOutcomesReachMerchant() throws Exception {
        gateway.setTradeStatus("order-cancelled", "A003");
        // Each call is a new payment; status A003 ends as cancel.
        assertEquals("cancel", payAndReturn("order-cancelled"));
        // An order with no status set answers A002 and ends as unknown.
        assertEquals("unknown 查询失败", payAndReturn("order-unpaid"));
        // A null order number makes the gateway answer E001, which is passed on as a fail together
        // with its respMsg.
        assertEquals("fail E001 funcode SK003, appId and mhtOrderNo are required", payAndReturn(null));
        // With the gateway stopped the connection fails, so BaseModel reports PE002 and the
        // activity adds its own message.
        gateway.stop();
        assertEquals("fail PE002 微信交易查询超时", payAndReturn("order-paid"));
    }

    @Test
    public void httpsPageLoadsWithRefererThenLeadsToWeChat() {
        WeChatNotifyActivity activity = pay("order-h5", H5_PAGE).get();
        WebView webView = webViewOf(activity);
        ShadowWebView page = shadowOf(webView);
        // The https page is loaded as given.
        assertEquals(H5_PAGE, page.getLastLoadedUrl());
        // The Referer is the vendor address, not the gatewayUrl that startGateway set.
        assertEquals("https://pay.vendor.example", page.getLastAdditionalHttpHeaders().get("Referer"));

        // True means the WebView does not load the weixin link; the activity opens WeChat instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, WEIXIN_LINK));
        assertEquals(Uri.parse(WEIXIN_LINK), shadowOf(activity).getNextStartedActivity().getData());
        // Opening WeChat reports nothing to the merchant yet.
        assertTrue(merchant.results.isEmpty());
    }

    @Test
    public void pageThatLeadsNowhereFails() {
        WeChatNotifyActivity activity = pay("order-h5", H5_PAGE).get();
        WebView webView = webViewOf(activity);
        // A page that finishes without leading to WeChat must fail.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, H5_PAGE);
        // Idling the looper for 400 ms lets the activity's delayed failure run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        // Reported as PE002 with the link-request message.
        assertEquals(List.of("fail PE002 微信支付链接请求失败"), merchant.results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void redirectOrCloseEndsEarlierPageTimer() throws InterruptedException {
        String redirect = "https://pay.merchant.example/h5pay/next";
        WeChatNotifyActivity redirected = pay("order-h5", H5_PAGE).get();
        WebView webView = webViewOf(redirected);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Each page start begins a 10 s page timer. Redirecting and reaching WeChat must end the
        // earlier ones.
        client.onPageStarted(webView, H5_PAGE, null);
        // An https redirect is overridden as well (true).
        assertTrue(client.shouldOverrideUrlLoading(webView, redirect));
        client.onPageStarted(webView, redirect, null);
        assertTrue(client.shouldOverrideUrlLoading(webView, WEIXIN_LINK));
        client.onPageFinished(webView, redirect);

        ActivityController<WeChatNotifyActivity> closed = pay("order-h5b", H5_PAGE);
        WebView closedView = webViewOf(closed.get());
        shadowOf(closedView).getWebViewClient().onPageStarted(closedView, H5_PAGE, null);
        // Destroying the activity must end its running page timer.
        closed.pause().stop().destroy();

        // past the 10 s page timeout: neither timer may report a failure
        Thread.sleep(10_500);
        // The test waits real time past the 10 s timeout, so it takes over 10 s to run.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), merchant.results);
        // The redirected payment is still waiting for the return from WeChat.
        assertFalse(redirected.isFinishing());
    }

    @Test
    public void weChatNotInstalledFails() {
        // With checkActivities on, starting an activity that nothing handles throws, as on a
        // device without WeChat.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WeChatNotifyActivity activity = pay("order-paid", WEIXIN_LINK).get();
        assertEquals(List.of("fail PE007 微信 未安装"), merchant.results);
        assertTrue(activity.isFinishing());
    }
}
