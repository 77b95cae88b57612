package com.bramelio.plugin.inner_plugin.miniprogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.BramelioTaskHandler;
import com.bramelio.plugin.inner_plugin.miniprogram.model.MiniProgramPayModel;
import com.bramelio.plugin.log.LogUtils;
import com.bramelio.plugin.manager.cache.MessageCache;
import com.bramelio.plugin.manager.route.MerchantRouteManager;
import com.bramelio.plugin.presenter.BasePresenter;
import com.bramelio.plugin.utils.StringUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launches a WeChat mini program with the pay voucher from the intent extras and reports the
 * outcome to the merchant. The outcome comes from onResp, or from a result query if no response
 * arrives soon after returning from WeChat.
 */
public class MiniProgramPayActivity extends BasePresenter implements IWXAPIEventHandler {

    private IWXAPI weApi = null;
    private MiniProgramPayModel model = null;
    private Bundle bundle = null;
    private String appId = null,
            mhtOrderNo = null;
    private HashMap<String, String> reqParams = null;
    private String ipnAppId = null;
    private Boolean runInnerPluginFlag = false;
    private Boolean wechatCalledFlag = false;
    private int resumeCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getIntent().getExtras();
        // Created without an app id; registerApp runs later in bindView with the wxAppId from the
        // voucher.
        weApi = WXAPIFactory.createWXAPI(this, null);
        ipnAppId = bundle.getString("appId");
        // Handles any WeChat response carried by the launching intent before init starts a new
        // launch.
        weApi.handleIntent(getIntent(), this);
        init();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() pointing at the latest intent so later reads see the redelivered
        // extras.
        setIntent(intent);
        weApi.handleIntent(intent, this);
    }

    @Override
    public void modelCallBack(TaskMessage message) {
        switch (message.funcode) {
            case QUERY_SK001_RESULT:
                LogUtils.i("message = " + message.toString());
                new QueryResultTaskHandler().handleTaskResult(message);
                break;
            default:
                break;
        }
    }

    //定义处理查询类的任务处理器
    private class QueryResultTaskHandler extends BramelioTaskHandler {

        //定义网络超时响应处理
        @Override
        public void handleNetTimeOutError(TaskMessage message) {
            LogUtils.i("查询超时");
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE002.name(), "微信交易查询超时");
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
        }

        //定义交易查询失败响应
        @Override
        public void handleError(TaskMessage message) {
            closeLoadingAndDialog();
            MerchantRouteManager.getInstance().callMerchantFail(message.errorCode, message.respMsg);
            finishAllPresenter();
            MessageCache.getInstance().clearAll();
        }

        //定义交易查询成功响应
        @Override
        public void handleSuccess(TaskMessage message) {
            LogUtils.i("handleSuccess");
            // A001 means success and A003 or A004 means cancel. Any other status, including null,
            // is reported as unknown. Every branch closes the loading view, finishes the
            // presenters and clears the cache.
            String transRespCode = (String) message.mask.get("tradeStatus");
            if ("A001".equals(transRespCode)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantSuccess();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
            } else if ("A003".equals(transRespCode) || "A004".equals(transRespCode)) {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantCancel();
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
            } else {
                closeLoadingAndDialog();
                MerchantRouteManager.getInstance().callMerchantUnknown("查询失败");
                finishAllPresenter();
                MessageCache.getInstance().clearAll();
            }
        }
    }

    //关闭进度条和dialog
    private void closeLoadingAndDialog() {
        if (loading != null) {
            loading.dismiss();
            LogUtils.i("微信通知进度条结束");
        }
    }

    @Override
    protected void bindModel() {
        model = new MiniProgramPayModel(this, loading);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume after creation makes the count 1, so the fallback query can only start
        // on the 2nd, 4th, ... resume. runInnerPluginFlag keeps it from running before sendReq.
        resumeCount++;
        // 从微信返回后若未收到回调，延时查询交易结果
        if (runInnerPluginFlag && resumeCount % 2 == 0) {
            final Date curDate = new Date(System.currentTimeMillis());
            // Spins for 300 ms. If onResp sets wechatCalledFlag first, the loop exits without
            // querying. Once 300 ms pass, the query runs even if a response arrives later.
            Thread checkCalled = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean flag = true;
                    while (flag) {
                        Date endDate = new Date(System.currentTimeMillis());
                        if ((endDate.getTime() - curDate.getTime()) >= 300) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setLoadingMsg("正在查询交易结果...");
                                    loading.show();
                                }
                            });
                            // The result comes back through the model's taskCallBack into
                            // modelCallBack.
                            model.toSK003(appId, mhtOrderNo);
                            break;
                        }
                        if (wechatCalledFlag) {
                            flag = false;
                        }
                    }
                }
            });
            checkCalled.start();
        }
    }

    @Override
    public void initData() {
        appId = bundle.getString("appId");
        mhtOrderNo = bundle.getString("mhtOrderNo");

        // A missing or unparseable voucher is reported as PE005. parsePayVoucher returns null when
        // any of its four keys is absent.
        if (bundle.getString("payVoucher") != null) {
            reqParams = model.parsePayVoucher(bundle.getString("payVoucher"));
            if (reqParams == null) {
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE005.name(), BRAMELIO_ERROR_CODE.PE005.getErrorMsg());
                MessageCache.getInstance().clearAll();
                finishAllPresenter();
                return;
            }
            if (reqParams.containsKey("wxAppId") == false) {
                MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE011.name(), BRAMELIO_ERROR_CODE.PE011.getErrorMsg());
                MessageCache.getInstance().clearAll();
                finishAllPresenter();
                return;
            }
        } else {
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE005.name(), BRAMELIO_ERROR_CODE.PE005.getErrorMsg());
            MessageCache.getInstance().clearAll();
            finishAllPresenter();
        }
    }

    @Override
    public void bindView() {
        // 检测微信是否安装
        if (!weApi.isWXAppInstalled()) {
            MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE007.name(), "微信 未安装");
            MessageCache.getInstance().clearAll();
            finishAllPresenter();
            return;
        }

        // 设置无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置样式
        int theme = MessageCache.getInstance().getInnerActivityTheme();
        if (theme == 0) {
            theme = android.R.style.Theme_Holo_InputMethod;
        }
        this.setTheme(theme);


        // Must be registered before sendReq.
        weApi.registerApp(reqParams.get("wxAppId"));
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // These two voucher fields configure the launch and are removed so they stay out of the
        // page query. appId is overwritten with the merchant appId from the extras.
        req.userName = reqParams.get("miniOriginalId"); // 填小程序原始id
        reqParams.remove("wxAppId");
        reqParams.remove("miniOriginalId");
        reqParams.put("appId", ipnAppId);
        if (!StringUtils.isBlank(MessageCache.getInstance().getApiVersion())) {
            reqParams.put("version", MessageCache.getInstance().getApiVersion());
        }
        // Flag 2 selects preview, 1 selects test, and any other value selects release.
        if (MessageCache.getInstance().getMiniProgramEnvFlag() == 2) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;// 拉起小程序的类型
        } else if (MessageCache.getInstance().getMiniProgramEnvFlag() == 1) {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_TEST;// 拉起小程序的类型
        } else {
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 拉起小程序的类型
        }
        String reqForm = model.buildReqForm(reqParams);
        // Values are appended as they are, with no URL encoding.
        req.path = "pages/ipaynowpay/ipaynowpay-hike/hike?" + reqForm; // 拉起小程序页面的 具体路径 或者 带参数的形式
        loading.dismiss();
        weApi.sendReq(req);
        // Set only after the request is sent, so that the next resume may start the fallback
        // query.
        runInnerPluginFlag = true;
    }

    @Override
    public void releaseViewResource() {

    }

    @Override
    public void onReq(BaseReq arg0) {

    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtils.d(resp);
        // Only mini program launch responses set wechatCalledFlag, which stops a pending fallback
        // query.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            wechatCalledFlag = true;
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            // A null extMsg becomes "", which fails to parse and is reported as unknown. A missing
            // payResult, or a missing errorMsg on "fail", is also reported as unknown.
            String extraData = launchMiniProResp.extMsg == null ? "" : launchMiniProResp.extMsg;
            try {
                JSONObject jsonObj = new JSONObject(extraData);
                String payResultStatus = jsonObj.getString("payResult");
                if (StringUtils.isEquals(payResultStatus, "fail")) {
                    //支付失败
                    String errorMsg = jsonObj.getString("errorMsg");
                    MerchantRouteManager.getInstance().callMerchantFail(BRAMELIO_ERROR_CODE.PE015.name(), errorMsg);
                } else if (StringUtils.isEquals(payResultStatus, "success")) {
                    //支付成功
                    MerchantRouteManager.getInstance().callMerchantSuccess();
                } else {
                    //支付取消
                    MerchantRouteManager.getInstance().callMerchantCancel();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                //小程序返回的结果无法解析，支付结果未知
                MerchantRouteManager.getInstance().callMerchantUnknown("小程序支付结果未知");
            }
        }
        // Runs for every response type, not only launch responses.
        MessageCache.getInstance().clearAll();
        finishAllPresenter();
    }
}
