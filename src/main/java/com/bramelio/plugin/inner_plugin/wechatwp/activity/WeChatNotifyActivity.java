package com.bramelio.plugin.inner_plugin.wechatwp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.inner_plugin.wechatwp.model.WechatNotifyModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.BackgroundUtil;
import com.bramelio.plugin.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 微信通知activity
 */
public class WeChatNotifyActivity extends BasePresenter {

    private String appId = null;
    private String mhtOrderNo = null;
    private int resumeCount = 0;
    private boolean stopFlag = false;
    private boolean openWxed = false;
    private boolean isWxForground = false;
    private String tn = null;
    private String respOutputType = null;
    private WebView webView = null;
    private String referer = null;
    private int loadFlag = 0;
    private String currentLoadUrl = null;
    private Map<String, String> extraHeaders = null;
    private Map<String, String> redirectHeaders = null;
    private Timer mTimer;
    private TimerTask mTimerTask;
    
    /**
     * 超时时间
     */
    private final int TIMEOUT = 10 * 1000;
    private Bundle bundle = null;
    private WechatNotifyModel model = null;

    private Thread wxTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.init();
    }

    @Override
    protected void bindModel() {
        // initData reads every value from this bundle, so the launching intent must carry extras.
        bundle = getIntent().getExtras();
        model = new WechatNotifyModel(this, null);
    }

    @Override
    public void initData() {
        stopFlag = false;
        openWxed = false;
        appId = bundle.getString("appId");
        mhtOrderNo = bundle.getString("mhtOrderNo");
        respOutputType = bundle.getString("respOutputType");
        tn = bundle.getString("tn");

        currentLoadUrl = tn;
        referer = "https://pay.vendor.example";
        if (!StringUtils.isBlank(referer) || !"null".equals(referer)) {
            extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", referer);

            // This is a separate copy holding the same Referer, so pages reached through
            // shouldOverrideUrlLoading are requested with it too.
            redirectHeaders = new HashMap<String, String>(extraHeaders);
        }
    }

    /**
     * This polls every 20 ms until WeChat is in the foreground, stopFlag is set, or the thread is
     * interrupted. On detection it posts message 0 so the loading dialog closes on the main
     * thread.
     */
    private void startListenWx() {
        // Above LOLLIPOP, detection goes through getRunningTask. Older versions use
        // getRunningAppProcesses.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    //轮询微信是否已到前台，到前台后关闭loading
                    while (!isWxForground && WeChatNotifyActivity.this != null && !stopFlag) {
                        isWxForground = BackgroundUtil.getRunningTask(WeChatNotifyActivity.this, "com.tencent.mm");
                        if (!isWxForground) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                break;
                            }
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            wxTask.start();
        } else {
            wxTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    //轮询微信是否已到前台，到前台后关闭loading
                    while (!isWxForground && WeChatNotifyActivity.this != null && !stopFlag) {
                        isWxForground = BackgroundUtil.getRunningAppProcesses(WeChatNotifyActivity.this, "com.tencent.mm");
                        if (!isWxForground) {
                            try {
                                Thread.sleep(20);
                            } catch (InterruptedException e) {
                                break;
                            }
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            });
            wxTask.start();
        }
    }

    @Override
    public void bindView() {
        // A window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int theme = MessageCache.getInstance().getInnerActivityTheme();
        // A theme of 0 means none is configured, so a Holo input-method theme is used instead.
        if (theme == 0) {
            theme = android.R.style.Theme_Holo_InputMethod;
        }
        setTheme(theme);

        this.loading.setLoadingMsg("正在加载微信支付...");
        loading.show();

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.GONE);
        setContentView(webView);

        if (!jumpToWX(tn)) {
            //加载url
            loadUrl(webView, tn, extraHeaders);
            webView.setWebViewClient(new WebViewClient() {

                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // This is recorded before jumpToWX so that the onPageFinished check compares
                    // against the latest URL. Returning true keeps the WebView from loading on its
                    // own. The URL is either handed to WeChat or reloaded with the redirect
                    // headers.
                    currentLoadUrl = url;

                    if (!jumpToWX(url)) {
                        loadUrl(view, url, redirectHeaders);
                    }

                    return true;
                }

                //拦截无效页面的代码
                @Override
                public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    LogUtils.i("pageStarted = " + url);

                    final ArrayList<Integer> progress = new ArrayList<>(1);
                    progress.add(0);

                    //跳转时先结束上一页的计时
                    if (mTimer != null) {
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    //超时后检查页面加载进度
                    mTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progress.add(webView.getProgress());
                                }
                            });

                            int loadProgress = progress.get(0);
                            if (loadProgress < 100) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), BRAMELIO_ERROR_CODE.PE002.getErrorMsg());

                                        finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openWxed = false;
                                    }
                                });

                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }

                            //100%正常跳出旧的计时任务
                            if (loadProgress == 100) {
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer.purge();
                                }
                            }
                        }
                    };

                    // The first run comes after TIMEOUT (10 s). It then repeats every 1 ms until
                    // one of the cancel calls stops this timer.
                    mTimer.schedule(mTimerTask, TIMEOUT, 1);
                }

                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    LogUtils.i("pageFinished = " + url);

                    // The page completed, so the pending timeout for it must not report a failure.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer.purge();
                    }

                    //在此时判断当前的webview是否加载出了错误页面。
                    //微信无client或微信缺陷将返回当前页面 作为判断依据
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.i("开始检测是否跳转 url = " + url
                                    + "       /n currentUrl = " + currentLoadUrl
                                    + " /nloadFlag = " + loadFlag
                                    + "/n output = " + respOutputType
                            );

                            if (url.equals(currentLoadUrl)) {
                                LogUtils.i("未跳转到weixin://");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "微信支付链接请求失败");

                                        finishAllPresenter();
                                        MessageCache.getInstance().clearAll();
                                        openWxed = false;
                                    }
                                });
                            }
                        }
                    }, 400);
                }
            });
        }
    }

    private void loadUrl(WebView webView, String url, Map<String, String> headers) {
        if (headers == null) {
            webView.loadUrl(url);
        } else {
            webView.loadUrl(url, headers);
        }
        // The load count is only written to the log here.
        loadFlag++;
    }

    //判断url是否为weixin协议，是则拉起微信
    private boolean jumpToWX(String tn) {
        // This returns true whenever the scheme is weixin, even if launching fails, so callers
        // must not load such a URL in the WebView.
        Uri uri = Uri.parse(tn);

        if (!StringUtils.isBlank(tn)) {
            if ("weixin".equals(uri.getScheme())) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Polling starts before the launch so the loading dialog closes as soon as WeChat
                // reaches the foreground.
                startListenWx();
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    openWxed = false;
                    //没有微信客户端安装
                    if (!WeChatNotifyActivity.this.isFinishing()) {
                        closeLoadingAndDialog();
                        MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), "微信" + " 未安装");

                        finishAllPresenter();
                        MessageCache.getInstance().clearAll();
                        openWxed = false;
                    }
                    return true;
                }

                //状态变化
                openWxed = true;
                return true;
            } else {
                return false;
            }

        }

        return false;
    }

    @Override
    public void releaseViewResource() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void modelCallBack(TaskMessage message) {
        switch (message.funcode) {
            //a. 查询结果
            case QUERY_SK001_RESULT:
                LogUtils.i("message = " + message.toString());
                new QueryResultTaskHandler().handleTaskResult(message);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.i("onResume");
        // After onStop has set stopFlag, a resume is counted only if WeChat was opened. Otherwise
        // a plain background/foreground cycle would shift the odd/even pairing.
        if (stopFlag && !openWxed) {
            return;
        }

        resumeCount++;
        // The first resume after launch makes the count 1 and does not query. Returning from
        // WeChat makes it 2 and triggers the result query. Later cycles follow the same pattern: 3
        // skips and 4 queries.
        if (resumeCount % 2 == 0) {
            LogUtils.i("开始查询");
            webView.stopLoading();
            this.loading.setLoadingMsg("正在查询交易结果...");
            loading.show();
            // The flag is cleared so that the next resume counts only if WeChat is opened again.
            model.toSK003(this.appId, this.mhtOrderNo);
            openWxed = false;
        }
    }

    //屏蔽Home键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The Home key event is consumed here and not passed on.
            case KeyEvent.KEYCODE_HOME:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    //返回键监听
    @Override
    public void onBackPressed() {
        // Back is swallowed, so the user cannot leave while the payment is in progress.
        LogUtils.i("onBackPressed");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.i("微信通知Activity结束");
        // This ends the polling thread and makes later resumes ignored unless WeChat was opened.
        stopFlag = true;
        closeLoadingAndDialog();
    }

    private void closeLoadingAndDialog() {
        if (this.loading != null) {
            this.loading.dismiss();
            LogUtils.i("微信通知进度条结束");
        }
    }

    /**
     * Message 0 closes the loading dialog once WeChat is in the foreground. Message 1 closes it
     * and reports PE007 to the merchant.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                closeLoading();
            }

            if (msg.what == 1) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), BRAMELIO_ERROR_CODE.PE007.getErrorMsg());
            }
        }
    };

    private void closeLoading() {
        if (this.loading != null) {
            if (!isFinishing()) {
                loading.dismiss();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        LogUtils.i("onDestroy");
        // Cancel any pending timeout so it cannot report a failure after the activity is gone.
        if (mTimer != null) {
            mTimer.cancel();
        }
        webView.destroy();
        super.onDestroy();
    }
    
    private class QueryResultTaskHandler extends BramelioTaskHandler {

        @Override
        public void handleNetTimeOutError(TaskMessage message) {
            LogUtils.i("查询超时");
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "微信交易查询超时");

            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleError(TaskMessage message) {
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(message.errorCode, message.respMsg);

            finishAllPresenter();
            MessageCache.getInstance().clearAll();
            openWxed = false;
        }

        @Override
        public void handleSuccess(TaskMessage message) {
            LogUtils.i("handleSuccess");
            String transRespCode = (String) message.mask.get("tradeStatus");
            // A001 is success and A003/A004 are cancel. Any other status, including a missing one,
            // is reported as unknown.
            if ("A001".equals(transRespCode)) {
                closeLoadingAndDialog();
                //交易成功
                MerchantRouteManager.getInstance().callMerchantSuccess();

                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else if ("A003".equals(transRespCode)
                    || "A004".equals(transRespCode)) {
                closeLoadingAndDialog();
                //取消支付
                MerchantRouteManager.getInstance().callMerchantCancel();

                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            } else {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantUnknown("查询失败");

                finishAllPresenter();
                MessageCache.getInstance().clearAll();
                openWxed = false;
            }
        }

    }
}
