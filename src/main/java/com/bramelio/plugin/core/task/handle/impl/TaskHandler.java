/*
 * Single-method contract for receiving a finished task's result message.
 */
package com.bramelio.plugin.core.task.handle.impl;

import com.bramelio.plugin.core.task.dto.TaskMessage;

/**
 * 任务处理器
 */
public interface TaskHandler {

    void handleTaskResult(TaskMessage message);
}
