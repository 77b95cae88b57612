/*
 * Base for models that ask the payment gateway for an order's trade result. toSK003 runs the
 * blocking HTTP POST on a new thread, then posts the resulting TaskMessage to the main looper,
 * where the subclass's taskCallBack receives it. IO and JSON failures are turned into a PE002
 * message instead of reaching the caller as exceptions.
 */
package com.bramelio.plugin.model;

import android.os.Handler;
import android.os.Looper;

import com.bramelio.plugin.conf.BramelioConfig;
import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.conf.flags.BRAMELIO_FUNCODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    /**
     * 网关请求超时时间
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * Presenter that subclasses hand results to in taskCallBack.
     */
    protected Presenter visitor = null;

    public BaseModel(Presenter visitor, BramelioLoading loading) {
        this.visitor = visitor;
    }

    public abstract void taskCallBack(TaskMessage message);

    /**
     * 向支付网关查询订单交易结果，结果在主线程交给 taskCallBack
     */
    public void toSK003(final String appId, final String mhtOrderNo) {
        // Bound to the main looper, so the result reaches taskCallBack on the UI thread no matter
        // which thread called toSK003.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Can block for up to 10 s to connect plus 10 s per read, which is why it runs on
                // its own thread.
                final TaskMessage message = querySK003(appId, mhtOrderNo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        taskCallBack(message);
                    }
                });
            }
        }).start();
    }

    private TaskMessage querySK003(String appId, String mhtOrderNo) {
        TaskMessage message = new TaskMessage();
        // Tagged QUERY_SK001_RESULT so a receiver can tell which task produced the message.
        message.funcode = BRAMELIO_FUNCODE.QUERY_SK001_RESULT;
        HttpURLConnection conn = null;
        try {
            // The form body is built by hand with each value URL-encoded, e.g. appId "a b" and
            // order "1&2" give funcode=SK003&appId=a+b&mhtOrderNo=1%262.
            String form = "funcode=SK003&appId=" + encode(appId) + "&mhtOrderNo=" + encode(mhtOrderNo);
            // gatewayUrl is read on every call, so a changed value applies to the next query.
            conn = (HttpURLConnection) new URL(BramelioConfig.gatewayUrl).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            // setDoOutput must be set before getOutputStream for the request to carry a body.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();

            StringBuilder body = new StringBuilder();
            // getInputStream throws IOException on HTTP error statuses such as 404 or 500, so
            // those also end in the PE002 branch.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, which only removes whitespace between JSON tokens
                // and does not change the parsed result.
                body.append(line);
            }
            reader.close();

            JSONObject json = new JSONObject(body.toString());
            // Every top-level key is copied into mask as parsed, so nested values stay JSONObject
            // or JSONArray.
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                message.mask.put(key, json.get(key));
            }
            // A missing errorCode stays null, which BramelioTaskHandler treats as success; a body
            // such as {"tradeStatus":"A001"} therefore reaches handleSuccess.
            message.errorCode = json.optString("errorCode", null);
            message.respMsg = json.optString("respMsg", null);
        } catch (IOException | JSONException e) {
            // Connect and read timeouts, other IO errors, HTTP error statuses and an unparsable
            // body all map to PE002, which BramelioTaskHandler routes to handleNetTimeOutError.
            message.errorCode = BRAMELIO_ERROR_CODE.PE002.name();
            message.respMsg = BRAMELIO_ERROR_CODE.PE002.getErrorMsg();
        } finally {
            // conn is still null only if building the form, parsing the URL or opening the
            // connection threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return message;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        // Null is sent as an empty value rather than the text "null".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
