/*
 * Error codes, each paired with a message; BaseModel reports PE002 with its message when a gateway
 * query fails.
 */
package com.bramelio.plugin.conf.flags;

/**
 * 插件错误码
 */
public enum BRAMELIO_ERROR_CODE {
    PE002("网络请求或页面加载超时"),
    PE005("支付凭证解析失败"),
    PE007("微信未安装"),
    PE011("支付凭证缺少wxAppId"),
    PE015("小程序支付失败");

    private final String errorMsg;

    BRAMELIO_ERROR_CODE(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
