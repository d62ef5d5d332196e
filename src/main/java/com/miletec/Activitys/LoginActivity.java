/*
 * Logs in by phone number through an SMS verification code from SMSSDK, using one input field and
 * one button for two stages. Typing 11 or more characters enables the button; clicking it calls
 * start, which creates the Handler that turns SMSSDK callbacks into UI steps and requests a code
 * for the number with country code 86. When the code is sent, onComplete(true) switches the same
 * field and button to code entry. A tick on the agreement checkbox then allows the code to be
 * submitted. Once the code is verified, the stored UserEntity gets the phone number saved. Device
 * details are then sent with sendPhoneDeviceInfo, and success opens UserSettingActivity.
 * afterEvent posts to the handler field, so start must have run before any SMSSDK event arrives.
 */
package com.miletec.Activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.dd.processbutton.ProcessButton;
import com.dd.processbutton.iml.ActionProcessButton;
import com.gc.materialdesign.views.CheckBox;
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
import com.umeng.message.UmengRegistrar;

import org.apache.http.Header;

public class LoginActivity extends SystemBarTintActivity {
    Runnable run;
    Handler handler;
    CheckBox mCheckBox;
    ActionProcessButton btnLogin;
    /**
     * Message codes that afterEvent sends to the Handler built in start and that its callback
     * switches on.
     */
    final int CODE_SUCCESS = 0;
    final int CODE_FAILD = 1;
    final int CODE_COMPLETE = 2;
    EditText editText;
    /**
     * Captured on the first button click; it keeps the number after the field is reused for the
     * code, and both resend and submit use it.
     */
    String mTel;
    InputMethodManager imm;
    UserEntity userEntity;
    ImageView iv_icon;
    TextView mTextViewSend;
    TextView mTextViewXieYi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        initialTop("登录");
        initialView();
        SMSSDK.initSDK(this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
        EventHandler eh = new EventHandler() {

            @Override
            public void afterEvent(int event, int result, Object data) {

                // On success the event type tells code sent (CODE_SUCCESS) from code verified
                // (CODE_COMPLETE). On failure data is cast to Throwable and printed, and
                // CODE_FAILD is sent. UI work is left to the Handler.
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
                        handler.sendEmptyMessage(CODE_COMPLETE);
                        Log.d("MYCSMS", data.toString());
                        //提交验证码成功
                    } else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                        handler.sendEmptyMessage(CODE_SUCCESS);
                        //获取验证码成功
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                    Log.d("MYCSMS", data.toString());
                    handler.sendEmptyMessage(CODE_FAILD);
                }
            }

        };
        // Paired with unregisterAllEventHandler in onDestroy.
        SMSSDK.registerEventHandler(eh); //注册短信回调
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }


    public void initialView() {
        mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        btnLogin = (ActionProcessButton) findViewById(R.id.btnSignIn);
        editText = (EditText) findViewById(R.id.editText);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        mTextViewXieYi = (TextView) findViewById(R.id.xieyi);
        // Underlined to look like a link; the click opens WebViewActivity with type 1.
        mTextViewXieYi.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        mTextViewXieYi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });
        mTextViewSend = (TextView) findViewById(R.id.tv_send);
        // Resend stays hidden until a first code has been sent; onComplete(true) shows it.
        mTextViewSend.setVisibility(View.GONE);
        mTextViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until onComplete re-enables it on either outcome, so taps cannot fire
                // overlapping requests. start reuses the stored mTel, so the code goes to the same
                // number.
                mTextViewSend.setEnabled(false);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                start(btnLogin);
            }
        });
        btnLogin.setMode(ActionProcessButton.Mode.ENDLESS);
        // Starts disabled and grey; mTextWatcherNumber enables it once the field reaches 11
        // characters.
        btnLogin.setEnabled(false);
        btnLogin.setBackgroundColor(getResources().getColor(R.color.label_grey));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // Disabling before start blocks further taps until onComplete re-enables the
                // button.
                if (btnLogin.isEnabled()) {
                    btnLogin.setEnabled(false);
                    mTel = editText.getText().toString();
                    start(btnLogin);
                }
            }
        });
        editText.addTextChangedListener(mTextWatcherNumber);


    }

    TextWatcher mTextWatcherNumber = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the length is checked: 10 characters keep the button grey, 11 or more enable
            // it.
            if (s.length() < 11) {
                btnLogin.setEnabled(false);
                btnLogin.setBackgroundColor(getResources().getColor(R.color.label_grey));
            } else {
                btnLogin.setEnabled(true);
                btnLogin.setBackgroundColor(getResources().getColor(R.color.colorTextSel));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Needs userEntity, which only the CODE_COMPLETE branch in start loads before calling here.
     * Any exception while building the URL is printed, and the button is then left at full
     * progress.
     */
    public void sendPhoneDeviceInfo() {
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            // Each field is Base64-encoded with NO_WRAP so no line breaks end up in the URL, and
            // the parts are joined with "-", which Base64 never emits. The screen only moves on
            // after the server answers successfully; on failure the user stays here, told so.
            client.get(DensityUtil.REQUEST_API_STARTUPAPP +
                            Base64.encodeToString(userEntity.getUserId().getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(("" + DensityUtil.GetAppVersionCode(this)).getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(DensityUtil.GetIMEI(this).getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(DensityUtil.GetPhoneModel().getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(DensityUtil.GetDeviceSoftwareVersion(this).getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(DensityUtil.GetPhoneResolution(LoginActivity.this).getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(userEntity.getUserPhone().getBytes(), Base64.NO_WRAP) +
                            "-" + Base64.encodeToString(UmengRegistrar.getRegistrationId(this).getBytes(), Base64.NO_WRAP) +
                            DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            Log.d("MYC", new String(responseBody));
                            Intent intent = new Intent();
                            intent.setClass(LoginActivity.this, UserSettingActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // mTextViewSend is visible by this stage, so onComplete(false) sets
                            // the button label to "完成".
                            onComplete(false);
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every registered SMSSDK handler, so no callbacks reach this closed screen.
        SMSSDK.unregisterAllEventHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng page and session tracking, paired with the calls in onPause.
        MobclickAgent.onPageStart("LoginActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginActivity");
        MobclickAgent.onPause(this);
    }

    public void onComplete(boolean callback) {
        // Complete the button
        btnLogin.setProgress(100);
        // true means the code was sent; the field, icon, button label and listeners all switch to
        // code entry.
        if (callback) {
            mTextViewSend.setEnabled(true);
            SnackbarManager.show(Snackbar.with(this)
                            .text("下发成功，请等待验证码")
                            .textColor(Color.parseColor("#ffffffff"))
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
            );
            btnLogin.setEnabled(true);
            // The number watcher is still attached at this point, so clearing the field makes it
            // see length 0. That disables the button set enabled just above, and it stays off
            // until the new watcher counts 4 characters.
            editText.setText("");
            editText.setHint("验证码");
            iv_icon.setBackground(getResources().getDrawable(R.mipmap.yzm));
            btnLogin.setText("完成");
            btnLogin.setBackgroundColor(getResources().getColor(R.color.label_grey));
            mTextViewSend.setVisibility(View.VISIBLE);
            // Without this removal the 11-character rule would still act on the code field and
            // fight the 4-character rule below.
            editText.removeTextChangedListener(mTextWatcherNumber);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // A 3-character code keeps the button grey and disabled; 4 or more enable it.
                    if (s.length() < 4) {
                        btnLogin.setEnabled(false);
                        btnLogin.setBackgroundColor(getResources().getColor(R.color.label_grey));
                    } else {
                        btnLogin.setEnabled(true);
                        btnLogin.setBackgroundColor(getResources().getColor(R.color.colorTextSel));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Replaces the first-stage listener; from here a click submits the code instead of
            // requesting one.
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    // Unticked, nothing is sent and only a reminder is shown. Ticked, the result
                    // comes back through afterEvent as EVENT_SUBMIT_VERIFICATION_CODE, which
                    // becomes CODE_COMPLETE.
                    if (mCheckBox.isCheck()) {
                        btnLogin.setProgress(50);
                        SMSSDK.submitVerificationCode("86", mTel, editText.getText().toString());
                    } else {
                        SnackbarManager.show(Snackbar.with(LoginActivity.this)
                                        .text("请勾选用户协议")
                                        .textColor(Color.parseColor("#ffffffff"))
                                        .color(Color.parseColor("#fffc913a"))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        );
                    }
                }
            });
        } else {
            // On failure the label follows the stage: a visible resend view means the code stage
            // ("完成"), otherwise the number stage ("下一步").
            btnLogin.setEnabled(true);
            mTextViewSend.setEnabled(true);
            if (mTextViewSend.getVisibility() == View.VISIBLE) {
                btnLogin.setText("完成");
            } else {
                btnLogin.setText("下一步");
            }
            btnLogin.setBackgroundColor(getResources().getColor(R.color.colorTextSel));
            SnackbarManager.show(Snackbar.with(this)
                            .text("失败,请稍后重试")
                            .textColor(Color.parseColor("#ffffffff"))
                            .color(Color.parseColor("#fffc913a"))
                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
            );
        }
    }

    public void start(final ProcessButton button) {
        // Handler(Callback) binds to the calling thread's looper; start is called from click
        // listeners, so messages are handled on the main thread. Each call replaces the handler
        // that afterEvent posts to.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case CODE_SUCCESS:
                        onComplete(true);
                        break;
                    case CODE_FAILD:
                        onComplete(false);
                        break;
                    case CODE_COMPLETE:
                        btnLogin.setProgress(100);
                        try {
                            // Reads the serialized UserEntity, with "" as the default. Any
                            // exception while decoding, updating or saving it is printed, and
                            // sendPhoneDeviceInfo is then skipped.
                            String userStr = DensityUtil.ReadLocalData(
                                    LoginActivity.this,
                                    DensityUtil.PS_LOCAL_DATA,
                                    UserEntity.PS_USERS, "");
                            userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
                            userEntity.setUserPhone(mTel);
                            DensityUtil.WriteLocalData(
                                    LoginActivity.this,
                                    DensityUtil.PS_LOCAL_DATA,
                                    UserEntity.PS_USERS,
                                    DensityUtil.SceneObjectToString(userEntity));
                            sendPhoneDeviceInfo();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
        // Posting defers the request until the current click handling returns; progress 50 shows
        // the button's endless busy state while waiting for SMSSDK.
        handler.post(run = new Runnable() {
            @Override
            public void run() {
                button.setProgress(50);
                // "86" is the country code passed with the stored number; the result arrives
                // through afterEvent as EVENT_GET_VERIFICATION_CODE.
                SMSSDK.getVerificationCode("86", mTel);
            }
        });
    }
}
