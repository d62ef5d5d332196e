package com.miletec.Utils;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.miletec.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Base activity that tints the status bar with the app colour, as MainActivity does: from
 * KitKat on the status bar is made translucent and a colorTextSel tint view is put under it.
 */
public class SystemBarTintActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置状态栏颜色
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The tint view only shows through a translucent status bar, and that flag exists from
			// KitKat on.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Created after the flag is set, because the manager reads the window's translucent flags
		// when constructed.
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.colorTextSel);
	}
}
