/*
 * Base Activity for plugin screens that keeps every live instance in a static list so one call can
 * finish all of them. Subclasses call init, which binds the model, reads launch data, then binds
 * the view unless initData already finished the activity.
 */
package com.bramelio.plugin.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.bramelio.plugin.presenter.impl.Presenter;
import com.bramelio.plugin.view.BramelioLoading;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePresenter extends Activity implements Presenter {

    //所有未销毁的presenter
    private static final List<BasePresenter> presenters = new ArrayList<BasePresenter>();

    protected BramelioLoading loading = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so the list holds only presenters not yet
        // destroyed.
        presenters.add(this);
        loading = new BramelioLoading(this);
    }

    protected abstract void bindModel();

    protected void init() {
        bindModel();
        initData();
        //initData 已结束支付时不再绑定界面
        if (!isFinishing()) {
            bindView();
        }
    }

    public void finishAllPresenter() {
        // Iterates over a copy so that onDestroy removing entries cannot disturb the loop.
        for (BasePresenter presenter : new ArrayList<BasePresenter>(presenters)) {
            presenter.finish();
        }
    }

    @Override
    protected void onDestroy() {
        releaseViewResource();
        presenters.remove(this);
        super.onDestroy();
    }
}
