/*
 * Progress dialog with a settable message that the back key cannot dismiss, because it is made
 * non-cancelable.
 */
package com.bramelio.plugin.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载进度框
 */
public class BramelioLoading extends ProgressDialog {

    public BramelioLoading(Context context) {
        super(context);
        setCancelable(false);
    }

    public void setLoadingMsg(String msg) {
        setMessage(msg);
    }
}
