/*
 * The four payment outcomes a merchant is told about: success, cancel, failure with code and
 * message, or unknown.
 */
package com.bramelio.plugin.manager.route;

/**
 * 商户实现并注册到 MerchantRouteManager，接收支付结果
 */
public interface PayResultReceiver {

    void onPaySuccess();

    void onPayCancel();

    void onPayFail(String errorCode, String errorMsg);

    void onPayUnknown(String msg);
}
