package com.miletec.Services;

import android.service.notification.NotificationListenerService;

/**
 * <p>
 * 通知使用权的监听服务<br/>
 * 目的：让本应用出现在系统的通知使用权列表中，用户开启后首页不再提示（HomeFragment.isEnabled）
 * </p>
 */
public class NotificationListener extends NotificationListenerService
{
}
