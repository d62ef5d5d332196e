package com.miletec.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>
 * 接收 com.doubleguard.doubleguardapplication.MYBROADCAST 广播<br/>
 * 目的：启动（或重新启动）来电视频服务 PhoneService
 * </p>
 */
public class PhoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, PhoneService.class));
	}
}
