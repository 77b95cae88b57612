/*
 * What a presenter offers its model and lifecycle: result delivery, data loading, view binding and
 * resource release.
 */
package com.bramelio.plugin.presenter.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

public interface Presenter {

    //接收model的任务结果
    void modelCallBack(TaskMessage message);

    //读取启动参数
    void initData();

    //绑定界面并发起支付
    void bindView();

    //销毁时释放界面资源
    void releaseViewResource();
}
