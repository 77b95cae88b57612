/*
 * Process-wide singleton holding per-payment settings: the inner activity theme, an API version
 * and the mini program environment flag. Setters store values before a payment, and clearAll puts
 * every field back to its initial default. Nothing here synchronizes access to the fields.
 */
package com.bramelio.plugin.manager.cache;

/**
 * 支付过程中的参数缓存，商户在发起支付前设置，支付结束时清空
 */
public class MessageCache {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final MessageCache instance = new MessageCache();

    //内部activity样式，0为默认样式
    private int innerActivityTheme = 0;
    private String apiVersion = null;
    //小程序环境：0正式版，1测试版，2体验版
    private int miniProgramEnvFlag = 0;

    private MessageCache() {
    }

    public static MessageCache getInstance() {
        return instance;
    }

    public int getInnerActivityTheme() {
        return innerActivityTheme;
    }

    public void setInnerActivityTheme(int innerActivityTheme) {
        this.innerActivityTheme = innerActivityTheme;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public int getMiniProgramEnvFlag() {
        return miniProgramEnvFlag;
    }

    public void setMiniProgramEnvFlag(int miniProgramEnvFlag) {
        this.miniProgramEnvFlag = miniProgramEnvFlag;
    }

    /**
     * Restores the same defaults as the field initializers: theme 0, no API version, environment
     * flag 0.
     */
    public void clearAll() {
        innerActivityTheme = 0;
        apiVersion = null;
        miniProgramEnvFlag = 0;
    }
}
