/*
 * Edits the locally stored user profile: nickname, signature and sex. The profile is read from
 * local data before the views are set up, because initialView fills the fields and the sex layout
 * from it. Sex is picked through icons whose margins animate to 0 when a sex is selected and back
 * to 85 dp when it is deselected. Leaving through the back icon or the back key requires a
 * nickname and a sex. The profile is then written locally, sent to the server with an HTTP GET,
 * and the screen finishes; if a value is missing, a Snackbar asks for it instead.
 */
package com.miletec.Activitys;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;

public class UserSettingActivity extends SystemBarTintActivity implements View.OnClickListener {
	private ImageView mImageViewMan, mImageViewWoman, mImageViewManTop;
	private EditText mEditTextNickName, mEditTextAutograph;
	private RippleView mRippleViewBack;
	private UserEntity userEntity;
	/**
	 * isSex tells whether a sex is currently chosen; it starts from the stored profile and taps
	 * toggle it. isNickName and isAutograph start true when the stored profile has a value; the
	 * nickname watcher also rewrites isNickName.
	 */
	private boolean isSex, isNickName, isAutograph;
	/**
	 * selectSex and clearSex share this Handler. Each clears its queue and replaces it, so only
	 * one margin animation runs at a time.
	 */
	Handler mHandler;
	FrameLayout.LayoutParams womenlp, menlp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		initialTop("设置");
		// initialData must run before initialView, which reads userEntity.
		initialData();
		initialView();
		initialLayoutListener();
	}

	public void initialTop(String showText) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(showText);
		RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSettingActivity.this.finish();
			}
		});
	}

	private void initialData() {
		try {
			// The profile is kept as a serialized string. A read or parse failure is only logged
			// and leaves userEntity null.
			String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initialView() {
		mImageViewMan = (ImageView) findViewById(R.id.imageviewman);
		mImageViewWoman = (ImageView) findViewById(R.id.imageviewwoman);
		mEditTextNickName = (EditText) findViewById(R.id.edittextnickname);
		mEditTextAutograph = (EditText) findViewById(R.id.edittextautograph);
		mRippleViewBack = (RippleView) findViewById(R.id.rippleviewback);
		mImageViewManTop = (ImageView) findViewById(R.id.imageviewmantop);
		// A sex of -1 means none is stored. A value of 0 hides the top man icon; any other value
		// leaves the layout as inflated.
		if (userEntity.getUserSex() != -1) {// 存在
			isSex = true;
			if (userEntity.getUserSex() == 0) {// 女
				mImageViewManTop.setVisibility(View.GONE);
			}
		} else {// 不存在
			isSex = false;
			// With no sex chosen, the icons start spread apart by 85 dp margins. The top man icon
			// shares the man icon's params, so the two always move together.
			womenlp = (FrameLayout.LayoutParams) mImageViewWoman.getLayoutParams();
			menlp = (FrameLayout.LayoutParams) mImageViewMan.getLayoutParams();
			womenlp.leftMargin = DensityUtil.dip2px(this, 85);
			menlp.rightMargin = DensityUtil.dip2px(this, 85);
			mImageViewWoman.setLayoutParams(womenlp);
			mImageViewMan.setLayoutParams(menlp);
			mImageViewManTop.setLayoutParams(menlp);
		}
		if (userEntity.getUserName() != null && !userEntity.getUserName().equals("")) {
			isNickName = true;
			mEditTextNickName.setText(userEntity.getUserName());
		}
		if (userEntity.getUserDescribe() != null && !userEntity.getUserDescribe().equals("")) {
			isAutograph = true;
			mEditTextAutograph.setText(userEntity.getUserDescribe());
		}
	}

	/**
	 * 
	 * 特效动画
	 */
	public void selectSex(boolean isMen) {
		// For men, the top man icon is shown instead of the man icon; otherwise the plain man icon
		// is shown.
		if (isMen) {
			mImageViewManTop.setVisibility(View.VISIBLE);
			mImageViewMan.setVisibility(View.GONE);
		} else {
			mImageViewManTop.setVisibility(View.GONE);
			mImageViewMan.setVisibility(View.VISIBLE);
		}
		// Animation step: each margin shrinks by 10px every 5ms until it reaches 0. For example,
		// 255px takes 26 steps, the last one clamped from 5 to 0. Only the men margin controls
		// re-posting, so the women margin is assumed to reach 0 at the same time. A still-running
		// clearSex step is cancelled first, so the two never undo each other.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				// Margins are read back from the views at every step, so an animation resumes from
				// wherever a cancelled one stopped.
				womenlp = (FrameLayout.LayoutParams) mImageViewWoman.getLayoutParams();
				menlp = (FrameLayout.LayoutParams) mImageViewMan.getLayoutParams();
				int womenLeftMargin = womenlp.leftMargin;
				int menRightMargin = menlp.rightMargin;
				if (womenLeftMargin > 0) {
					womenLeftMargin -= 10;
					if (womenLeftMargin < 0) {
						womenLeftMargin = 0;
					}
					womenlp.leftMargin = womenLeftMargin;
					mImageViewWoman.setLayoutParams(womenlp);
				}
				if (menRightMargin > 0) {
					menRightMargin -= 10;
					if (menRightMargin < 0) {
						menRightMargin = 0;
					}
					menlp.rightMargin = menRightMargin;
					mImageViewMan.setLayoutParams(menlp);
					mImageViewManTop.setLayoutParams(menlp);
					mHandler.postDelayed(this, 5);
				}
			}
		});
	}

	/**
	 * max is the spread margin in px, always 85 dp through dip2px here. At density 2 that is 170
	 * px, reached from 0 in 17 steps of 10 px.
	 */
	public void clearSex(final int max) {
		// Reverse of selectSex: the margins grow by 10px up to max. A still-running opposite
		// animation is cancelled first, so only one adjusts the margins.
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
		mHandler = new Handler();
		mHandler.post(new Runnable() {
			public void run() {
				womenlp = (FrameLayout.LayoutParams) mImageViewWoman.getLayoutParams();
				menlp = (FrameLayout.LayoutParams) mImageViewMan.getLayoutParams();
				int womenLeftMargin = womenlp.leftMargin;
				int menRightMargin = menlp.rightMargin;
				if (womenLeftMargin < max) {
					womenLeftMargin += 10;
					if (womenLeftMargin > max) {
						womenLeftMargin = max;
					}
					womenlp.leftMargin = womenLeftMargin;
					mImageViewWoman.setLayoutParams(womenlp);
				}
				if (menRightMargin < max) {
					menRightMargin += 10;
					if (menRightMargin > max) {
						menRightMargin = max;
					}
					menlp.rightMargin = menRightMargin;
					mImageViewMan.setLayoutParams(menlp);
					mImageViewManTop.setLayoutParams(menlp);
					mHandler.postDelayed(this, 5);
				}
			}
		});
	}

	private void initialLayoutListener() {
		mImageViewMan.setOnClickListener(this);
		mImageViewManTop.setOnClickListener(this);
		mImageViewWoman.setOnClickListener(this);
		mRippleViewBack.setOnClickListener(this);
		mEditTextNickName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// isNickName is false exactly when the nickname has 8 characters, and true at any
				// other length, including empty.
				if (mEditTextNickName.getText().toString().length() == 8) {
					isNickName = false;
				} else {
					isNickName = true;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rippleviewback:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextNickName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextAutograph.getWindowToken(), 0);
			// The nickname is checked first, then isSex. The profile is saved only when both
			// checks pass.
			if (mEditTextNickName.length() == 0) {
				SnackbarManager.show(Snackbar.with(this).text("请输入昵称").textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			} else if (!isSex) {
				SnackbarManager.show(Snackbar.with(this).text("请选择性别").textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			} else {
				try {
					userEntity.setUserName(mEditTextNickName.getText().toString());
					userEntity.setUserDescribe(mEditTextAutograph.getText().toString().length() == 0 ? "" : mEditTextAutograph.getText().toString());
					// The local save comes before the upload, so the stored profile is updated
					// whatever the request returns. finish() does not wait for the asynchronous
					// response.
					DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, DensityUtil.SceneObjectToString(userEntity));
					sendUserInfo();
					UserSettingActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.imageviewman:
		case R.id.imageviewmantop:
			// The tapped value is recorded before the toggle (1 for either man icon, 0 for the
			// woman icon), so a tap that deselects still leaves it in userEntity. Whether saving
			// is allowed depends on isSex, not on this value.
			userEntity.setUserSex(1);
			if (isSex) {
				// A tap while a sex is chosen spreads the icons back out, whichever icon was
				// tapped.
				clearSex(DensityUtil.dip2px(this, 85));
				isSex = false;
			} else {
				selectSex(true);
				isSex = true;
			}
			break;
		case R.id.imageviewwoman:
			userEntity.setUserSex(0);
			if (isSex) {
				clearSex(DensityUtil.dip2px(this, 85));
				isSex = false;
			} else {
				selectSex(false);
				isSex = true;
			}
			break;
		}
	}

	/**
	 * 上传用户信息到服务器
	 */
	private void sendUserInfo() {
		// The path carries four fields joined by '-': Base64 of the user id, Base64 of the name,
		// the numeric sex, and Base64 of the signature. '-' is not in the Base64 alphabet, so it
		// can separate them. In the name and signature, '/' becomes '^' and '+' becomes '_'; for
		// example "???" encodes to "Pz8/" and is sent as "Pz8^". '=' padding is kept, and the
		// bytes use the platform's default charset.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(DensityUtil.REQUEST_API_USERINFO
				+ Base64.encodeToString(userEntity.getUserId().getBytes(), Base64.NO_WRAP)
				+ "-"
				+ Base64.encodeToString(userEntity.getUserName().getBytes(), Base64.NO_WRAP).replaceAll("/", "\\^").replaceAll("\\+", "_")
				+ "-"
				+ userEntity.getUserSex()
				+ "-"
				+ Base64.encodeToString(userEntity.getUserDescribe().getBytes(), Base64.NO_WRAP).replaceAll("/", "\\^").replaceAll("\\+", "_")
				+ DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The response body is only logged and failures are ignored; nothing is shown,
				// since the screen has already finished.
				Log.d("MYCUSER", new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs the same check, save and finish sequence as the back icon in onClick,
		// instead of passing to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextNickName.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(mEditTextAutograph.getWindowToken(), 0);
			if (mEditTextNickName.length() == 0) {
				SnackbarManager.show(Snackbar.with(this).text("请输入昵称").textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			} else if (!isSex) {
				SnackbarManager.show(Snackbar.with(this).text("请选择性别").textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			} else {
				try {
					userEntity.setUserName(mEditTextNickName.getText().toString());
					userEntity.setUserDescribe(mEditTextAutograph.getText().toString().length() == 0 ? "" : mEditTextAutograph.getText().toString());
					DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, DensityUtil.SceneObjectToString(userEntity));
					sendUserInfo();
					UserSettingActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and end, and session resume and pause, are paired across onResume and onPause
		// for the analytics library.
		MobclickAgent.onPageStart("UserSettingActivity"); // 统计页面
		MobclickAgent.onResume(UserSettingActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("UserSettingActivity"); // 统计页面
		MobclickAgent.onPause(UserSettingActivity.this);
	}
}
