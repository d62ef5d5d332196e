/*
 * Runs the app's settings screen. It loads a serialized SettingEntity from local storage, draws
 * four on/off switches and a media-volume slider from it, and writes the whole entity back after
 * every change. onCreate must run initialData, initialView and initialLayoutListener in that
 * order, because each step uses fields the one before it fills. The screen also opens an about
 * page and a feedback page, logs out by blanking the stored user profile, and asks a server for a
 * newer version. If the server reports one, it downloads the package into external storage, either
 * at once or after a dialog, and hands the file to the system installer.
 */
package com.miletec.Activitys;

import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.MyRangeFileAsyncHttpResponseHandler;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * APP的设置页面
 */

public class AppSettingActivity extends SystemBarTintActivity implements View.OnClickListener{

    /**
     * Switch images for four settings. Each background shows switchon when its SettingEntity value
     * is exactly 1 and switchoff for any other value.
     */
    private ImageView mImageViewPsModel,mImageViewWiFi,mImageViewDistance,mImageViewPush;
    /**
     * Slider whose range is the phone's maximum media volume. Its position is stored as the volume
     * setting.
     */
    private SeekBar mSeekbarVolum;
    private RippleView mRippleViewAbout,mRippleViewUpdate,mRippleViewLogout,mRippleViewFeedBack;
    private ImageView mImageViewBack;
    /**
     * Shows an update download's progress in bytes. It is reset to 0 when the download succeeds or
     * fails.
     */
    private ProgressBar mProgressBarDownload;
    /**
     * In-memory copy of the stored settings. Every control changes this object first and then
     * serializes all of it back under SettingEntity.PS_SETTING, so each write stores every field
     * at once.
     */
    private SettingEntity settingEntity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        initialTop("设置");
        // Must come before initialView, which reads settingEntity to draw the switches and the
        // slider.
        initialData();
        initialView();
        // Must come after initialView, because it attaches listeners to the view fields that
        // initialView assigns.
        initialLayoutListener();
    }

    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);
        // The back button is the RippleView wrapper, not the mImageViewBack image, so clicks are
        // taken on the ripple.
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initialData() {
        /**
         * 读取用户配置文件并解析出来
         */
        String settingTable = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
        try {
            // If the string cannot be turned back into a SettingEntity, the exception is only
            // printed and settingEntity keeps its previous value, null on first creation.
            settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(settingTable);
        }  catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initialView() {
        mRippleViewFeedBack = (RippleView) findViewById(R.id.rippleviewfeedback);
        mImageViewPsModel = (ImageView) findViewById(R.id.imageviewpsmodel);
        mImageViewWiFi = (ImageView) findViewById(R.id.imageviewwifi);
        mImageViewDistance = (ImageView) findViewById(R.id.imageviewdistance);
        mImageViewPush = (ImageView) findViewById(R.id.imageviewpush);
        mImageViewBack = (ImageView) findViewById(R.id.imageviewback);
        mSeekbarVolum = (SeekBar) findViewById(R.id.seekbarvolum);
        mRippleViewAbout = (RippleView) findViewById(R.id.rippleviewabout);
        mRippleViewUpdate = (RippleView) findViewById(R.id.rippleviewupdate);
        mRippleViewLogout = (RippleView) findViewById(R.id.rippleviewlogout);
        mProgressBarDownload = (ProgressBar) findViewById(R.id.pb_download);
        // The maximum is set before setProgress, because SeekBar clamps progress to the current
        // maximum. Restoring a stored volume first could cut it down to the default range.
        mSeekbarVolum.setMax(DensityUtil.MaxVolumeOfPhoneMedia(this));
        if (settingEntity.getSettingPsModel() == 1){
            mImageViewPsModel.setBackgroundResource(R.mipmap.switchon);
        } else {
            mImageViewPsModel.setBackgroundResource(R.mipmap.switchoff);
        }

        if (settingEntity.getSettingWifi() == 1){
            mImageViewWiFi.setBackgroundResource(R.mipmap.switchon);
        } else {
            mImageViewWiFi.setBackgroundResource(R.mipmap.switchoff);
        }

        if (settingEntity.getSettingDisModel() == 1){
            mImageViewDistance.setBackgroundResource(R.mipmap.switchon);
        } else {
            mImageViewDistance.setBackgroundResource(R.mipmap.switchoff);
        }

        if (settingEntity.getSettingPushModel() == 1){
            mImageViewPush.setBackgroundResource(R.mipmap.switchon);
        } else {
            mImageViewPush.setBackgroundResource(R.mipmap.switchoff);
        }

        // Restores the saved volume as a slider position within 0 to the media maximum set above.
        mSeekbarVolum.setProgress(settingEntity.getSettingVolume());

        /**
         * 读取用户配置文件并解析出来
         */
        try {
            // The logout row is shown only when a user profile with a non-empty phone number is
            // stored. The logout case below blanks that phone, so the row is hidden the next time
            // this screen opens.
            String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            if (userEntity.getUserPhone() == null || userEntity.getUserPhone().equals("")) {
                mRippleViewLogout.setVisibility(View.GONE);
            } else {
                mRippleViewLogout.setVisibility(View.VISIBLE);
            }
        }  catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initialLayoutListener(){
        mImageViewPsModel.setOnClickListener(this);
        mImageViewWiFi.setOnClickListener(this);
        mImageViewDistance.setOnClickListener(this);
        mImageViewPush.setOnClickListener(this);
        mRippleViewAbout.setOnClickListener(this);
        mRippleViewUpdate.setOnClickListener(this);
        mRippleViewLogout.setOnClickListener(this);
        mRippleViewFeedBack.setOnClickListener(this);

        mSeekbarVolum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Saves only when the user lifts the finger, so a drag produces one write instead of
            // one per intermediate value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("MYCSEEK","onStopTrackingTouch");
                settingEntity.setSettingVolume(seekBar.getProgress());
                try {
                    // The new volume is in settingEntity before serialization, so the stored copy
                    // matches the slider.
                    DensityUtil.WriteLocalData(AppSettingActivity.this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.imageviewpsmodel:
                // Each switch case flips the value between 1 and 0, swaps the image, and persists
                // the whole entity. A value other than 1 is treated as off, so the next click sets
                // it to 1. If the write fails, the image and the in-memory value stay changed but
                // storage does not.
                if (settingEntity.getSettingPsModel() == 1){
                    mImageViewPsModel.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingPsModel(0);
                } else {
                    mImageViewPsModel.setBackgroundResource(R.mipmap.switchon);
                    // When this mode is turned on, SetRingtoneNull is called only if the system
                    // reports a default ringtone URI. Turning the mode off does not touch the
                    // ringtone.
                    if (RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_RINGTONE) != null){
                        DensityUtil.SetRingtoneNull(this);
                    }
                    settingEntity.setSettingPsModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewwifi:
                if (settingEntity.getSettingWifi() == 1){
                    mImageViewWiFi.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingWifi(0);
                } else {
                    mImageViewWiFi.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingWifi(1);
                }
                try {
                    DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewdistance:
                if (settingEntity.getSettingDisModel() == 1){
                    mImageViewDistance.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingDisModel(0);
                } else {
                    mImageViewDistance.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingDisModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewpush:
                if (settingEntity.getSettingPushModel() == 1){
                    mImageViewPush.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingPushModel(0);
                } else {
                    mImageViewPush.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingPushModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rippleviewabout:
                // Opens WebViewActivity with extra "type" set to 0.
                Intent intent =new Intent();
                intent.setClass(AppSettingActivity.this,WebViewActivity.class);
                intent.putExtra("type",0);
                startActivity(intent);
                break;
            case R.id.rippleviewfeedback:
                FeedbackAPI.openFeedbackActivity(AppSettingActivity.this);
                break;
            case R.id.rippleviewupdate:
                // Starts an asynchronous version check. Its result is shown later as a toast,
                // snackbar or dialog.
                getAppVersionUpdate();
                break;
            case R.id.rippleviewlogout:
                try {
                    // Reloads the stored profile rather than using a cached copy. It clears phone,
                    // name and description to empty strings and sets sex to -1, then writes the
                    // profile back and closes the screen. If reading or writing throws, the screen
                    // stays open and the exception is only printed.
                    String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
                    UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
                    userEntity.setUserPhone("");
                    userEntity.setUserSex(-1);
                    userEntity.setUserName("");
                    userEntity.setUserDescribe("");
                    DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, DensityUtil.SceneObjectToString(userEntity));
                    finish();
                }  catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取APP版本，并且提示是否更新
     */
    private void getAppVersionUpdate(){
        // The URL is the REQUEST_API_VERSIONUPDATE prefix, then the analytics channel name
        // Base64-encoded with NO_WRAP so no line break enters the URL, then REQUEST_API_SUFFIX.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = DensityUtil.REQUEST_API_VERSIONUPDATE+Base64.encodeToString(AnalyticsConfig.getChannel(this).getBytes(),Base64.NO_WRAP)+DensityUtil.REQUEST_API_SUFFIX;
        client.get(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Log.d("MYC", new String(responseBody));
                        try {
                            JSONTokener jsonTokener = new JSONTokener(new String(responseBody));
                            // Expects a top-level object whose "data" object holds "code",
                            // "message" and an optional "result". A missing key, non-JSON body or
                            // non-numeric version makes a getter or parseInt throw. The catch
                            // below only prints it, so the user sees nothing.
                            JSONObject jsonObjectData = ((JSONObject) jsonTokener.nextValue()).getJSONObject("data");
                            final String code = jsonObjectData.getString("code");
                            final String message = jsonObjectData.getString("message");
                            // A null or absent result is read as the server being busy and shown
                            // as a snackbar.
                            if (!jsonObjectData.isNull("result")){
                                JSONObject jsonObjectResult = jsonObjectData.getJSONObject("result");
                                // versionNumber arrives as a string and is parsed to an int before
                                // comparing it with the installed version code.
                                final int versionNumber = Integer.parseInt(jsonObjectResult.getString("versionNumber"));
                                int isForceUpdate = jsonObjectResult.getInt("constraintUpdate");//1 强制更新 0 可选更新。
                                final String fileName = jsonObjectResult.getString("packageName");
                                // An update is offered only when the installed code is strictly
                                // lower. For example, installed 12 and server 13 offers it, while
                                // 13 against 13 reports the latest version.
                                if (DensityUtil.GetAppVersionCode(AppSettingActivity.this) < versionNumber){
                                    // UI work from this callback is posted with runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(AppSettingActivity.this,"正在检测请稍候",Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    // When constraintUpdate is 1, the download starts without
                                    // asking. Any other value shows the dialog with updateExplain
                                    // and lets the user choose.
                                    if (isForceUpdate == 1){
                                        downLoadUpdateApk(jsonObjectResult.getString("filePath"),fileName);
                                    } else {
                                        String updateExplain = jsonObjectResult.getString("updateExplain");
                                        final String downLoadUri = jsonObjectResult.getString("filePath");
                                        MaterialDialogDefault(updateExplain,downLoadUri,fileName);
                                    }

                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            SnackbarManager.show(Snackbar.with(AppSettingActivity.this).text("您使用的已经是最新版本了！").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                                        }
                                    });
                                }
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SnackbarManager.show(Snackbar.with(AppSettingActivity.this).text("服务器正忙，请稍后重试。").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                                    }
                                });
                            }
                        }  catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, final Throwable error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SnackbarManager.show(Snackbar.with(AppSettingActivity.this).text("亲，您的网络不给力！").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                            }
                        });
                    }
                }
        );
    }

    /**
     * Shows a two-button update dialog. The first listener answers the first label ("取消") and only
     * dismisses. The second listener answers "更新", starts the download with the given URL and file
     * name, then dismisses.
     */
    private void MaterialDialogDefault(String showText, final String url,final String filename) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.content(showText)
                .btnText("取消","更新")
                .title("更新提示")
                .showAnim(new BounceTopEnter())
                .dismissAnim(new SlideBottomExit())
                .titleTextColor(R.color.colorTextSel)
                .btnTextColor(R.color.colorTextNor)
                .show();
        dialog.setOnBtnClickL(
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        dialog.dismiss();
                    }
                },
                new OnBtnClickL() {
                    @Override
                    public void onBtnClick() {
                        downLoadUpdateApk(url,filename);
                        dialog.dismiss();
                    }
                }
        );
    }


    /**
     * Downloads to the root of external storage. The response goes into fileName + ".tmp" and is
     * renamed to fileName + ".apk" only on success. Both target files are checked with
     * isInsideDirectory first, so a package name containing path parts that lead outside that
     * directory aborts with only a log line.
     */
    private void downLoadUpdateApk(String downLoadUri, final String fileName){
        AsyncHttpClient client = new AsyncHttpClient();
        File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator);
        File tmpFile = new File(downloadDir, fileName+".tmp");
        File fileApk = new File(downloadDir, fileName+".apk");
        if (!isInsideDirectory(downloadDir, tmpFile) || !isInsideDirectory(downloadDir, fileApk)) {
            Log.d("MYC", "Invalid package name: " + fileName);
            return;
        }

        // The temporary file is handed to the handler, and the download arrives in onSuccess as
        // the File parameter.
        client.get(downLoadUri, new MyRangeFileAsyncHttpResponseHandler(tmpFile){
            // Byte count at the last progress-bar update. It starts at 0 and throttles refreshes.
            long lastBytesWritten;

            @Override
            public void onProgress(long currentBytesWritten, long totalBytesWritten) {
                super.onProgress(currentBytesWritten, totalBytesWritten);
                // Refreshes only after more than 102400 bytes (100 KiB) since the last refresh, or
                // at completion with a non-zero total. For example, updates at 150000 bytes, skips
                // at 200000 (a gap of 50000), and updates again above 252400. The && binds tighter
                // than ||, so the zero-total check applies only to the completion case.
                if (currentBytesWritten - lastBytesWritten > 100 * 1024 || currentBytesWritten == totalBytesWritten && totalBytesWritten != 0) {
                    // The progress bar works in bytes, cast to int.
                    mProgressBarDownload.setMax((int) totalBytesWritten);
                    mProgressBarDownload.setProgress((int) currentBytesWritten);
                    // Converts bytes to megabytes rounded half-up to two places. For example,
                    // 1572864 bytes gives 1.5.
                    BigDecimal b1 = new BigDecimal(currentBytesWritten / (1024.0 * 1024.0));
                    final double currentmb = b1.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                    BigDecimal b2 = new BigDecimal(totalBytesWritten / (1024.0 * 1024.0));
                    final double totalmb = b2.setScale(2,BigDecimal.ROUND_HALF_UP).doubleValue();
                    // Moved forward only when a refresh happened, so the gap is measured from the
                    // last displayed value.
                    lastBytesWritten = currentBytesWritten;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                Log.d("MYC", "HttpDownLoad onSuccess");
                mProgressBarDownload.setProgress(0);
                // Renames the downloaded file to the same .apk path that was checked before the
                // download started.
                file.renameTo(new File(Environment.getExternalStorageDirectory().getPath() + File.separator,fileName+".apk"));
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                install.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + File.separator + fileName+".apk"), "application/vnd.android.package-archive");
                startActivity(install);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
                // Shows a download-failed snackbar and clears the bar. The temporary file is left
                // in place.
                SnackbarManager.show(Snackbar.with(AppSettingActivity.this).text("下载失败!").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                mProgressBarDownload.setProgress(0);
                Log.d("MYC", "File write onFailure ：" + e.toString());
            }
        });
    }

    /**
     * Compares canonical paths, so ".." parts and symbolic links are resolved before the prefix
     * test. A separator is appended to the base so that, with base "/storage/x", a file at
     * "/storage/xy/a.apk" does not match "/storage/x/". If canonical resolution throws, the result
     * is false and the caller refuses the file.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name passed to onPageStart must match the one passed to onPageEnd in onPause,
        // so the two calls pair up and the time spent here is counted.
        MobclickAgent.onPageStart("AppSettingActivity"); //统计页面
        MobclickAgent.onResume(this);           //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the page span opened in onResume, using the same name.
        MobclickAgent.onPageEnd("AppSettingActivity");
        MobclickAgent.onPause(this);
    }
}
