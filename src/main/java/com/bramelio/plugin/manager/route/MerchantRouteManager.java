/*
 * Singleton that passes each payment outcome to the one receiver a merchant registered. Every call
 * is a no-op while no receiver is set. Registering again replaces the previous receiver, and
 * setting null stops delivery.
 */
package com.bramelio.plugin.manager.route;

/**
 * 把支付结果交给商户注册的接收者
 */
public class MerchantRouteManager {

    private static final MerchantRouteManager instance = new MerchantRouteManager();

    private PayResultReceiver receiver = null;

    private MerchantRouteManager() {
    }

    public static MerchantRouteManager getInstance() {
        return instance;
    }

    public void setPayResultReceiver(PayResultReceiver receiver) {
        this.receiver = receiver;
    }

    public void callMerchantSuccess() {
        if (receiver != null) {
            receiver.onPaySuccess();
        }
    }

    public void callMerchantCancel() {
        if (receiver != null) {
            receiver.onPayCancel();
        }
    }

    /**
     * The code and message are passed through unchanged; either may be null.
     */
    public void callMerchantFail(String errorCode, String errorMsg) {
        if (receiver != null) {
            receiver.onPayFail(errorCode, errorMsg);
        }
    }

    public void callMerchantUnknown(String msg) {
        if (receiver != null) {
            receiver.onPayUnknown(msg);
        }
    }
}
