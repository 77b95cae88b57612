/*
 * Two foreground checks for a package through ActivityManager. getRunningTask looks at the top
 * activity of the single most recent task. getRunningAppProcesses finds the first process whose
 * name equals the package name and reports whether its importance is IMPORTANCE_FOREGROUND.
 */
package com.bramelio.plugin.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 判断应用是否在前台
 */
public class BackgroundUtil {

    //packageName 的 activity 是否在任务栈顶
    public static boolean getRunningTask(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // A null or empty task list or a missing top activity gives false.
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    //packageName 的进程是否在前台运行
    public static boolean getRunningAppProcesses(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only an exact name matches, so a process named like "pkg:remote" is skipped, and
                // the first match decides the result.
                if (packageName.equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
