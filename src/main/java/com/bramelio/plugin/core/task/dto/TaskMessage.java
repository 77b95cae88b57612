/*
 * Carries one task result from a model to its presenter: which task it was, an error code and
 * message, and every field the gateway returned.
 */
package com.bramelio.plugin.core.task.dto;

import com.bramelio.plugin.conf.flags.BRAMELIO_FUNCODE;

import java.util.HashMap;

/**
 * 任务结果消息
 */
public class TaskMessage {

    public BRAMELIO_FUNCODE funcode = null;
    public String errorCode = null;
    public String respMsg = null;
    //网关返回的字段
    public HashMap<String, Object> mask = new HashMap<String, Object>();

    @Override
    public String toString() {
        return "TaskMessage{funcode=" + funcode + ", errorCode=" + errorCode
                + ", respMsg=" + respMsg + ", mask=" + mask + "}";
    }
}
