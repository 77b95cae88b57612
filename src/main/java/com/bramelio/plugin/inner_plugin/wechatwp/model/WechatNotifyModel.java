/*
 * Model that hands each gateway result straight to the presenter it was built with and does no
 * handling of its own.
 */
package com.bramelio.plugin.inner_plugin.wechatwp.model;

import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.model.BaseModel;
import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

public class WechatNotifyModel extends BaseModel {

    public WechatNotifyModel(Presenter visitor, BramelioLoading loading) {
        super(visitor, loading);
    }

    /**
     * @see com.bramelio.plugin.model.BaseModel#taskCallBack(com.bramelio.plugin.core.task.dto.TaskMessage)
     */
    @Override
    public void taskCallBack(TaskMessage message) {
        // With no presenter the result is dropped, and nothing else is notified.
        if (visitor != null) {
            visitor.modelCallBack(message);
        }
    }
}
