/*
 * Routes a task result to one of three abstract handlers by its error code, so subclasses only
 * implement the timeout, error and success outcomes.
 */
package com.bramelio.plugin.core.task.handle;

import com.bramelio.plugin.conf.flags.BRAMELIO_ERROR_CODE;
import com.bramelio.plugin.core.task.dto.TaskMessage;
import com.bramelio.plugin.core.task.handle.impl.TaskHandler;
import com.bramelio.plugin.utils.StringUtils;

/**
 * 按错误码分发任务结果：超时、失败、成功
 */
public abstract class BramelioTaskHandler implements TaskHandler {

    @Override
    public void handleTaskResult(TaskMessage message) {
        // PE002 is tested first because it is also a non-blank code and would otherwise fall into
        // handleError; a null, empty or whitespace-only code counts as success.
        if (BRAMELIO_ERROR_CODE.PE002.name().equals(message.errorCode)) {
            handleNetTimeOutError(message);
        } else if (!StringUtils.isBlank(message.errorCode)) {
            handleError(message);
        } else {
            handleSuccess(message);
        }
    }

    public abstract void handleNetTimeOutError(TaskMessage message);

    public abstract void handleError(TaskMessage message);

    public abstract void handleSuccess(TaskMessage message);
}
