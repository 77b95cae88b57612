/*
 * Turns a JSON pay voucher into a map of four named strings, joins a string map into a key=value
 * form body, and passes finished task messages on to the presenter.
 */
package com.bramelio.plugin.inner_plugin.miniprogram.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniProgramPayModel extends BaseModel {

    public MiniProgramPayModel(Presenter visitor, BramelioLoading loading) {
        super(visitor, loading);
    }

    /**
     * Returns null instead of throwing when the data is not valid JSON or lacks any of the four
     * keys, because getString throws JSONException for a missing key.
     */
    public HashMap<String, String> parsePayVoucher(String data) {
        HashMap<String, String> result = null;
        JSONObject jso = null;

        try {
            jso = new JSONObject(data);
            result = new HashMap<String, String>(jso.length());

            result.put("wxAppId", jso.getString("wxAppId"));
            result.put("prepayId", jso.getString("prepayId"));
            result.put("sign", jso.getString("sign"));
            result.put("miniOriginalId", jso.getString("miniOriginalId"));
        } catch (JSONException e) {
            result = null;
        }

        return result;
    }

    public String buildReqForm(HashMap<String, String> reqParams) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : reqParams.entrySet()) {
            stringBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }
        // Drops the trailing "&": {a=1, b=2} builds "a=1&b=2&" and returns "a=1&b=2", in HashMap
        // iteration order. An empty map gives length 0, so substring(0, -1) throws.
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }

    /**
     * @see com.bramelio.plugin.model.BaseModel#taskCallBack(com.bramelio.plugin.core.task.dto.TaskMessage)
     */
    @Override
    public void taskCallBack(TaskMessage message) {
        // With no presenter attached, the message is dropped.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
