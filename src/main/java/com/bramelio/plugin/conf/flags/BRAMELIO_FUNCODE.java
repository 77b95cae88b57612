package com.bramelio.plugin.conf.flags;

/**
 * 任务功能码
 */
public enum BRAMELIO_FUNCODE {
    //查询交易(SK001)结果
    QUERY_SK001_RESULT
}
