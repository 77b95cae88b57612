package com.bramelio.plugin.inner_plugin.miniprogram.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bramelio.plugin.MerchantRecorder;
import com.bramelio.plugin.conf.BramelioConfig;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import gateway.PaymentGateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MiniProgramPayActivityTest {

    /** WeChat's public signing certificate: the SDK takes WeChat as installed only when signed with it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
    /**
     * The test without miniOriginalId shows that the field is required: its absence ends in PE005.
     */
    private static final String VOUCHER =
            "{\"wxAppId\":\"wx8888\",\"prepayId\":\"wx2026prepay\",\"sign\":\"abc123\",\"miniOriginalId\":\"gh_0123456789ab\"}";
    /**
     * The query after this prefix is compared as a set, so the test does not depend on parameter
     * order.
     */
    private static final String PATH = "pages/ipaynowpay/ipaynowpay-hike/hike?";

    /** The WeChat app's stand-in: receives the mini-program launch the SDK sends it. */
    public static class WeChatProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance. installWeChat clears it
         * before each test.
         */
        static final List<String[]> launches = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only launch queries are recorded. By the asserts below, selectionArgs holds the app
            // id, original id, path and env flag in that order.
            if ("/launchWXMiniprogram".equals(uri.getPath())) {
                launches.add(selectionArgs);
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Created for each test instance, so it replaces the receiver registered by the previous test.
     */
    private final MerchantRecorder merchant = new MerchantRecorder();

    @Before
    public void installWeChat() {
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Signature takes the certificate as hex text.
        weChat.signatures = new Signature[] {new Signature(WECHAT_CERT)};
        // Installed before pay because the activity checks for WeChat during setup; without it the
        // result is PE007.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // The launch goes to this authority, so WeChatProvider records it without a real WeChat.
        Robolectric.setupContentProvider(WeChatProvider.class, "com.tencent.mm.sdk.comm.provider");
        // The static list outlives each test, so it is emptied here.
        WeChatProvider.launches.clear();
    }

    /** Starts the activity as a merchant app does. */
    private static ActivityController<MiniProgramPayActivity> pay(String payVoucher) {
        // Extras are named as the activity reads them. payVoucher may be null to test the missing
        // case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiniProgramPayActivity.class)
                .putExtra("appId", "app001")
                .putExtra("mhtOrderNo", "order001")
                .putExtra("payVoucher", payVoucher);
        // setup runs create, start, postCreate and resume, so initData and bindView have run when
        // this returns.
        return Robolectric.buildActivity(MiniProgramPayActivity.class, intent).setup();
    }

    /** WeChat's reply to the launch, as the merchant's wxapi activity hands it on. */
    private static Intent weChatReply(String extMsg) {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        // extMsg carries the mini program's JSON result; null ends as an unknown result.
        resp.extMsg = extMsg;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "launchMiniProgram";
        int sdkVersion = 1;
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", sdkVersion);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        // The checksum is built from the same content, sdkVersion and package values put in the
        // bundle, so change them together.
        extras.putByteArray("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"));
        // The command type marks the bundle as a mini-program launch reply.
        extras.putInt("_wxapi_command_type", ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM);
        return new Intent().putExtras(extras);
    }

    @Test
    public void launchesMiniProgramAndWeChatSuccessReachesMerchant() {
        // Set before pay so they reach the launch: version=1.0.3 in the path and "2" as the env
        // flag.
        MessageCache.getInstance().setApiVersion("1.0.3");
        MessageCache.getInstance().setMiniProgramEnvFlag(2);
        ActivityController<MiniProgramPayActivity> controller = pay(VOUCHER);

        // setup alone has sent exactly one launch.
        assertEquals(1, WeChatProvider.launches.size());
        String[] launch = WeChatProvider.launches.get(0);
        assertEquals("wx8888", launch[0]);
        assertEquals("gh_0123456789ab", launch[1]);
        // The message argument prints the actual path on failure.
        assertTrue(launch[2], launch[2].startsWith(PATH));
        assertEquals(Set.of("prepayId=wx2026prepay", "sign=abc123", "appId=app001", "version=1.0.3"),
                Set.of(launch[2].substring(PATH.length()).split("&")));
        // The env flag is passed as text.
        assertEquals("2", launch[3]);

        // The reply comes in through onNewIntent, as when the merchant's wxapi activity forwards
        // it.
        controller.newIntent(weChatReply("{\"payResult\":\"success\"}"));
        assertEquals(List.of("success"), merchant.results);
        assertTrue(controller.get().isFinishing());
        // Ending a payment clears MessageCache, so both values are back at their defaults.
        assertNull(MessageCache.getInstance().getApiVersion());
        assertEquals(0, MessageCache.getInstance().getMiniProgramEnvFlag());
    }

    @Test
    public void weChatFailureAndOtherResultsReachMerchant() {
        // Three separate payments; the recorder keeps their results in order. A fail reply gives
        // PE015 with the reply's errorMsg.
        pay(VOUCHER).newIntent(weChatReply("{\"payResult\":\"fail\",\"errorMsg\":\"余额不足\"}"));
        pay(VOUCHER).newIntent(weChatReply("{\"payResult\":\"cancel\"}"));
        // A missing extMsg gives an unknown result rather than a fail.
        pay(VOUCHER).newIntent(weChatReply(null));
        assertEquals(List.of("fail PE015 余额不足", "cancel", "unknown 小程序支付结果未知"), merchant.results);
    }

    @Test
    public void returnWithoutReplyAsksGatewayForTradeResult() throws Exception {
        PaymentGateway gateway = new PaymentGateway();
        try {
            // gatewayUrl is static, so this change stays in place for later tests in the same JVM.
            BramelioConfig.gatewayUrl = gateway.url();
            // With status A001, the query ends as success.
            gateway.setTradeStatus("order001", "A001");
            ActivityController<MiniProgramPayActivity> controller = pay(VOUCHER);
            // Leaving and returning with no WeChat reply makes the activity ask the gateway for
            // the trade result.
            controller.pause().stop().restart().start().resume();
            // The query answers on a background thread, so awaitResult idles the main looper until
            // it is posted.
            assertEquals("success", merchant.awaitResult());
            assertTrue(controller.get().isFinishing());
        } finally {
            // Stopped in finally so a failed assert does not leave the server running.
            gateway.stop();
        }
    }

    @Test
    public void badVoucherOrMissingWeChatFinishesWithoutLaunch() {
        // A voucher without miniOriginalId fails as PE005, the same as a null voucher.
        ActivityController<MiniProgramPayActivity> badVoucher =
                pay("{\"wxAppId\":\"wx8888\",\"prepayId\":\"wx2026prepay\",\"sign\":\"abc123\"}");
        ActivityController<MiniProgramPayActivity> noVoucher = pay(null);
        // WeChat is removed after the first two payments, so only the third sees it missing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        ActivityController<MiniProgramPayActivity> noWeChat = pay(VOUCHER);

        String pe005 = "fail PE005 " + BRAMELIO_ERROR_CODE.PE005.getErrorMsg();
        // The expected PE007 text is written out here, not taken from getErrorMsg.
        assertEquals(List.of(pe005, pe005, "fail PE007 微信 未安装"), merchant.results);
        // None of the three payments reaches WeChat.
        assertTrue(WeChatProvider.launches.isEmpty());
        assertTrue(badVoucher.get().isFinishing());
        assertTrue(noVoucher.get().isFinishing());
        assertTrue(noWeChat.get().isFinishing());
    }
}
