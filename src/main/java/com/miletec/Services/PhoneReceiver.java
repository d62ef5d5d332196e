package com.miletec.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * <p>
 * 接收 com.doubleguard.doubleguardapplication.MYBROADCAST 广播<br/>
 * 目的：启动（或重新启动）来电视频服务 PhoneService<br/>
 * 接收去电广播 NEW_OUTGOING_CALL：把拨出的号码存入 "phoneNumber" 的 "number"，PhoneService 在 OFFHOOK 时读取
 * </p>
 */
public class PhoneReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// MODE_MULTI_PROCESS makes PhoneService reread the file even in another process.
			// commit() writes before onReceive returns.
			context.getSharedPreferences("phoneNumber", Context.MODE_MULTI_PROCESS).edit()
					.putString("number", intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)).commit();
			return;
		}
		// Every other broadcast starts PhoneService. If it is already running, it only gets
		// onStartCommand again.
		context.startService(new Intent(context, PhoneService.class));
	}
}
