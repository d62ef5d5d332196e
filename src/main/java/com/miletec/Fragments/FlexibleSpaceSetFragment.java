/*
 * Builds a settings page inside a collapsing-header layout. It loads a serialized SettingEntity
 * from local storage, shows its four on/off flags and a media volume on switch images and a seek
 * bar, and writes the whole entity back after each change. Clicks also open an about page or a
 * feedback screen, clear the stored user on logout, or start an update check. The check compares
 * the server's version number with the installed version code, then downloads the new APK at once,
 * asks first in a dialog, or says no update exists. Scroll positions are forwarded to a parent
 * NewMyFragment so its header can follow.
 */
package com.miletec.Fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.flyco.animation.BounceEnter.BounceTopEnter;
import com.flyco.animation.SlideExit.SlideBottomExit;
import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.MaterialDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.MyRangeFileAsyncHttpResponseHandler;
import com.miletec.Utils.RippleView;
import com.umeng.analytics.AnalyticsConfig;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;

import org.apache.http.Header;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Acts as the click listener for every switch and row on the page, dispatching by view id in
 * onClick.
 */
public class FlexibleSpaceSetFragment extends FlexibleSpaceWithImageBaseFragment<ObservableScrollView> implements View.OnClickListener {
    private RippleView  mRippleViewFeedBack;
    private ImageView   mImageViewPsModel,mImageViewWiFi,mImageViewDistance,mImageViewPush,mImageViewBack;
    private SeekBar     mSeekbarVolum;
    private RippleView  mRippleViewAbout,mRippleViewUpdate,mRippleViewLogout;
    /**
     * Shows APK download progress in bytes; it is reset to zero when a download succeeds or fails.
     */
    private ProgressBar mProgressBarDownload;
    /**
     * In-memory copy of the stored settings, shared by initialView, onClick and the seek bar
     * listener. Every change is persisted by serializing the whole object again under
     * SettingEntity.PS_SETTING.
     */
    private SettingEntity settingEntity;

    /**
     * Root of the inflated layout. It stays null until onCreateView runs, which setUserVisibleHint
     * relies on to skip refreshing before views exist.
     */
    View      view;
    /**
     * Receives scroll events in updateFlexibleSpace. It is set only by the one-argument
     * constructor, so it is null when the no-argument constructor is used.
     */
    Fragment parentFragment;

    /**
     * No-argument constructor that the framework uses when it recreates the fragment;
     * parentFragment then stays null and scroll events are not forwarded.
     */
    public FlexibleSpaceSetFragment() {

    }

    /**
     * Lint's ValidFragment check is suppressed because this constructor takes an argument. A
     * fragment recreated by the system comes back through the no-argument constructor instead, so
     * this reference is not restored.
     */
    @SuppressLint("ValidFragment")
    public FlexibleSpaceSetFragment(Fragment parentFragment){
        this.parentFragment = parentFragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_flexiblespaceset, container, false);
		final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
		scrollView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_root));
		Bundle args = getArguments();
		// A saved scroll offset is applied only after the first layout pass, when the scroll view
		// has content height to scroll into. The header is updated right away with the same offset
		// so the parent matches before that pass.
		if (args != null && args.containsKey("ARG_SCROLL_Y")) {
			final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
			ScrollUtils.addOnGlobalLayoutListener(scrollView, new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, scrollY);
				}
			});
			updateFlexibleSpace(scrollY, view);
		} else {
			updateFlexibleSpace(0, view);
		}
		scrollView.setScrollViewCallbacks(this);

        // Order matters: initialData must fill settingEntity before initialView reads it, and
        // initialLayoutListener attaches listeners to the views that initialView looks up.
        initialData();
        initialView();
        initialLayoutListener();
		return view;
	}

    /**
     * Looks up the views and syncs them with settingEntity. It is called again on each visibility
     * change and after logout, so the switches and logout row reflect the current stored state; it
     * does not reload settingEntity itself.
     */
    private void initialView(){
        mRippleViewFeedBack       = (RippleView) view.findViewById(R.id.rippleviewfeedback);
        mImageViewPsModel         = (ImageView)view.findViewById(R.id.imageviewpsmodel);
        mImageViewWiFi            = (ImageView)view.findViewById(R.id.imageviewwifi);
        mImageViewDistance        = (ImageView)view.findViewById(R.id.imageviewdistance);
        mImageViewPush            = (ImageView)view.findViewById(R.id.imageviewpush);
        mImageViewBack            = (ImageView)view.findViewById(R.id.imageviewback);
        mSeekbarVolum             = (SeekBar)view.findViewById(R.id.seekbarvolum);
        mRippleViewAbout          = (RippleView) view.findViewById(R.id.rippleviewabout);
        mRippleViewUpdate         = (RippleView) view.findViewById(R.id.rippleviewupdate);
        mRippleViewLogout         = (RippleView) view.findViewById(R.id.rippleviewlogout);
        mProgressBarDownload      = (ProgressBar)view.findViewById(R.id.pb_download);
        // The seek bar range is the device's maximum media volume, so the saved progress is a
        // volume step, not a percentage.
        mSeekbarVolum.setMax(DensityUtil.MaxVolumeOfPhoneMedia(getActivity()));
        // For each flag, a value of 1 shows the "on" image and any other value shows "off".
        if (settingEntity.getSettingPsModel() == 1){
            mImageViewPsModel.setBackgroundResource(R.mipmap.switchon);
        }else{
            mImageViewPsModel.setBackgroundResource(R.mipmap.switchoff);
        }
        if (settingEntity.getSettingWifi() == 1){
            mImageViewWiFi.setBackgroundResource(R.mipmap.switchon);
        }else{
            mImageViewWiFi.setBackgroundResource(R.mipmap.switchoff);
        }
        if (settingEntity.getSettingDisModel() == 1){
            mImageViewDistance.setBackgroundResource(R.mipmap.switchon);
        }else{
            mImageViewDistance.setBackgroundResource(R.mipmap.switchoff);
        }
        if (settingEntity.getSettingPushModel() == 1){
            mImageViewPush.setBackgroundResource(R.mipmap.switchon);
        }else{
            mImageViewPush.setBackgroundResource(R.mipmap.switchoff);
        }
        mSeekbarVolum.setProgress(settingEntity.getSettingVolume());
        try {
            final String userStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            // The logout row appears only when a stored user has a non-empty phone number. If
            // reading or deserializing the user throws, the exception is caught and the row keeps
            // whatever visibility it had.
            if(userEntity.getUserPhone()!=null && !userEntity.getUserPhone().equals("")){
                mRippleViewLogout.setVisibility(View.VISIBLE);
            }else{
                mRippleViewLogout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deserializes the stored settings string. If that throws, settingEntity keeps its previous
     * value, which is null on first creation.
     */
    private void initialData(){
        final String settingStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
        try {
            settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(settingStr);
        } catch (Exception e) {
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
        // Only onStopTrackingTouch persists the volume, so one drag produces one write instead of
        // one write per progress step.
        mSeekbarVolum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("MYCSEEK", "onStopTrackingTouch");
                settingEntity.setSettingVolume(seekBar.getProgress());
                try {
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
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
                // Each switch case flips its flag between 1 and 0, swaps the image to match, then
                // writes the whole settings object back.
                if (settingEntity.getSettingPsModel() == 1){
                    mImageViewPsModel.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingPsModel(0);
                }else{
                    mImageViewPsModel.setBackgroundResource(R.mipmap.switchon);
                    // Turning this mode on also clears the default phone ringtone, but only when
                    // one is set. Turning it off does not bring a ringtone back.
                    if(RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE)!=null){
                        DensityUtil.SetRingtoneNull(getActivity());
                    }
                    settingEntity.setSettingPsModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewwifi:
                if (settingEntity.getSettingWifi() == 1){
                    mImageViewWiFi.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingWifi(0);
                }else{
                    mImageViewWiFi.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingWifi(1);
                }
                try {
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewdistance:
                if (settingEntity.getSettingDisModel() == 1){
                    mImageViewDistance.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingDisModel(0);
                }else{
                    mImageViewDistance.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingDisModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.imageviewpush:
                if (settingEntity.getSettingPushModel() == 1){
                    mImageViewPush.setBackgroundResource(R.mipmap.switchoff);
                    settingEntity.setSettingPushModel(0);
                }else{
                    mImageViewPush.setBackgroundResource(R.mipmap.switchon);
                    settingEntity.setSettingPushModel(1);
                }
                try {
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rippleviewabout:
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                // The "type" extra of 0 tells WebViewActivity which page to show.
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.rippleviewfeedback:
                FeedbackAPI.openFeedbackActivity(getActivity());
                break;
            case R.id.rippleviewupdate:
                getAppVersionUpdate();
                break;
            // Logout rewrites the stored user with an empty phone, name and description and a sex
            // of -1, instead of deleting the record.
            case R.id.rippleviewlogout:
                try {
                    final String userStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
                    UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
                    userEntity.setUserPhone("");
                    userEntity.setUserSex(-1);
                    userEntity.setUserName("");
                    userEntity.setUserDescribe("");
                    DensityUtil.WriteLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, DensityUtil.SceneObjectToString(userEntity));
                    // Re-running initialView hides the logout row, because the stored phone is now
                    // empty. The static NewMyFragment instance is then told to redraw its own user
                    // display.
                    initialView();
                    NewMyFragment.mNewMyFragment.refreshView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Requests the latest version for this app's distribution channel and chooses among a forced
     * download, an optional-update dialog, an "already latest" snackbar, or a server-busy message.
     */
    private void getAppVersionUpdate(){
        AsyncHttpClient client = new AsyncHttpClient();
        // The channel name is Base64-encoded with NO_WRAP, so no line break ends up inside the
        // request URL, and then placed between the API prefix and suffix.
        client.get(DensityUtil.REQUEST_API_VERSIONUPDATE + Base64.encodeToString(AnalyticsConfig.getChannel(getActivity()).getBytes(), Base64.NO_WRAP) + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.d("MYC", new String(bytes));
                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(bytes));
                    // The expected reply is an object whose "data" member holds "code", "message"
                    // and, when a version is available, a "result" object.
                    JSONObject jsonObjectData = ((JSONObject) jsonTokener.nextValue()).getJSONObject("data");
                    String code = jsonObjectData.getString("code");
                    String message = jsonObjectData.getString("message");
                    if(!jsonObjectData.isNull("result")) {
                        JSONObject jsonObjectResult = jsonObjectData.getJSONObject("result");
                        // versionNumber arrives as a string. Text that is not a whole number
                        // throws and falls into the catch, which shows the server-busy message.
                        int versionNumber = Integer.parseInt(jsonObjectResult.getString("versionNumber"));
                        int isForceUpdate = jsonObjectResult.getInt("constraintUpdate");
                        final String fileName = jsonObjectResult.getString("packageName");
                        // An update is offered only when the server number is strictly greater.
                        // For example, an installed code of 12 with a server value of 12 takes the
                        // "already latest" branch, while 13 takes the update branch.
                        if (DensityUtil.GetAppVersionCode(getActivity()) < versionNumber) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "正在检测请稍候", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // A constraintUpdate of 1 downloads without asking. Any other value
                            // shows updateExplain in a dialog and downloads only if the user
                            // confirms.
                            if (isForceUpdate == 1){
                                downLoadUpdateApk(jsonObjectResult.getString("filePath"), fileName);
                            }else{
                                String updateExplain =jsonObjectResult.getString("updateExplain");
                                MaterialDialogDefault(updateExplain, jsonObjectResult.getString("filePath"), fileName);
                            }
                        }else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SnackbarManager.show(
                                            Snackbar.with(getActivity())
                                                    .text("您使用的已经是最新版本了！")
                                                    .textColor(Color.parseColor("#ffffffff"))
                                                    .color(Color.parseColor("#fffc913a"))
                                                    .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                                    );
                                }
                            });
                        }
                    }else {
                        // A null or missing "result" means no version data was returned, so the
                        // user sees the server-busy snackbar.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showServerBusy();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 回复缺字段或格式不对：同"result"为空时一样提示
                    if (getActivity() != null)
                        showServerBusy();
                }
            }

            // Any request failure, whatever the status code, is reported as a network problem.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SnackbarManager.show(
                                Snackbar.with(getActivity())
                                        .text("亲，您的网络不给力！")
                                        .textColor(Color.parseColor("#ffffffff"))
                                        .color(Color.parseColor("#fffc913a"))
                                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                        );
                    }
                });
            }
        });
    }

    /** 提示服务器正忙：检查更新的回复没有"result"或读不懂时 */
    private void showServerBusy() {
        SnackbarManager.show(
                Snackbar.with(getActivity())
                        .text("服务器正忙，请稍后重试。")
                        .textColor(Color.parseColor("#ffffffff"))
                        .color(Color.parseColor("#fffc913a"))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
        );
    }

    /**
     * The two button labels pair in order with the two listeners below: the first only dismisses,
     * and the second starts the download and then dismisses.
     */
    private void MaterialDialogDefault(String showText,final String url,final String filename){
        final MaterialDialog dialog = new MaterialDialog(getActivity());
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
                        downLoadUpdateApk(url, filename);
                        dialog.dismiss();
                    }
                }
        );
    }

    /**
     * Downloads the APK into fileName plus ".tmp" in the external storage root. It renames that
     * file to fileName plus ".apk" on success and opens it with the package installer.
     */
    private void downLoadUpdateApk(String downLoadUri, final String fileName){
        AsyncHttpClient client = new AsyncHttpClient();

        File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator);
        File tmpFile = new File(downloadDir, fileName + ".tmp");
        File fileApk = new File(downloadDir, fileName + ".apk");
        // fileName comes from the server reply, so both target paths are checked to resolve inside
        // the storage root. A name such as "../x" resolves elsewhere, and the method returns
        // without downloading.
        if (!isInsideFolder(downloadDir, tmpFile) || !isInsideFolder(downloadDir, fileApk)) {
            Log.d("MYC", "HttpDownLoad invalid file name");
            return;
        }
        client.get(downLoadUri, new MyRangeFileAsyncHttpResponseHandler(tmpFile) {
            // Bytes written at the last progress bar update, used to throttle updates.
            long lastBytesWritten;
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // The bar is refreshed only after more than 100 KiB since the last refresh, or at
                // completion with a known size. For example, with lastBytesWritten 0, a report of
                // 50,000 is skipped, while 110,000 exceeds 102,400 and updates the bar.
                if ((bytesWritten - lastBytesWritten > 100 * 1024) || (bytesWritten == totalSize && totalSize != 0)){
                    mProgressBarDownload.setMax((int) totalSize);
                    mProgressBarDownload.setProgress((int) bytesWritten);
                    BigDecimal bigDecimal = new BigDecimal(bytesWritten/1024.0/1024.0);
                    bigDecimal = bigDecimal.setScale(2 ,BigDecimal. ROUND_HALF_UP );
                    double dowm = bigDecimal.doubleValue();

                    BigDecimal bigDecimalTotal = new BigDecimal(totalSize/1024.0/1024.0);
                    bigDecimalTotal = bigDecimalTotal.setScale(2 ,BigDecimal. ROUND_HALF_UP );
                    double total = bigDecimalTotal.doubleValue();

                    // Advanced only when the bar was refreshed, so the 100 KiB gap is measured
                    // from the last visible update.
                    lastBytesWritten = bytesWritten;
                }
            }
            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                Log.d("MYC", "HttpDownLoad onSuccess");
                mProgressBarDownload.setProgress(0);
                // The rename target is the same path as fileApk above. The installer intent then
                // points at that path through a file URI with the APK MIME type.
                file.renameTo(new File(Environment.getExternalStorageDirectory().getPath() + File.separator, fileName + ".apk"));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK lets the installer start as its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + File.separator + fileName + ".apk"), "application/vnd.android.package-archive");
                startActivity(intent);

            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                SnackbarManager.show(
                        Snackbar.with(getActivity())
                                .text("下载失败!")
                                .textColor(Color.parseColor("#ffffffff"))
                                .color(Color.parseColor("#fffc913a"))
                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                );
                mProgressBarDownload.setProgress(0);
                Log.d("MYC", "File write onFailure ："+throwable.toString());
            }
        });
    }

    /**
     * Tells whether file resolves inside folder by comparing canonical paths, which removes "..",
     * "." and symbolic links first.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding a trailing separator to the base keeps sibling names from matching. For
            // example, base "/storage/emulated/0" gives the prefix "/storage/emulated/0/", which
            // "/storage/emulated/0x/a.apk" does not start with.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the folder, so the download is
            // skipped.
            return false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the page becomes visible after its views exist, the switches, volume and
        // logout row are re-synced, which picks up changes made elsewhere.
        if (isVisibleToUser && view !=null) {
            initialView();
        }
    }

    /**
     * Scrolls this page's own scrollable to the given offset, then lets the two-argument version
     * update the header from the current root view.
     */
    @Override
    public void updateFlexibleSpace(int scrollY) {
        final Scrollable s = getScrollable();
        s.scrollVerticallyTo(scrollY);
        updateFlexibleSpace(scrollY, getView());
    }

    @Override
    protected void updateFlexibleSpace(int scrollY, View view) {
        final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.scroll);
        // Also pass this event to the parent fragment
        NewMyFragment myFragment = (NewMyFragment) parentFragment;
        // With no parent, as after the no-argument constructor, the scroll offset is dropped and
        // only this page's scroll view moves.
        if (myFragment != null) {
            myFragment.onScrollChanged(scrollY, scrollView);
        }
    }
}
