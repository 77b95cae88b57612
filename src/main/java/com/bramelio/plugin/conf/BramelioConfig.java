package com.bramelio.plugin.conf;

/**
 * 插件配置
 */
public class BramelioConfig {

    //支付网关地址，商户可指向其他环境
    public static String gatewayUrl = "https://pay.vendor.example";
}
