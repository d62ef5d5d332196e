/*
 * Shows the personal page: a header with the stored user's name, description and a man or woman
 * picture, or a login row when no user is stored, above menu rows that each open another activity.
 * onCreateView inflates the layout, binds the widgets and sets this fragment as click listener for
 * all nine rows. onResume reads the stored user again and refreshes the header, so changes made in
 * the login or settings screens appear on return. Page start and end are reported to MobclickAgent
 * in onResume and onPause.
 */
package com.miletec.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miletec.Activitys.AppSettingActivity;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LabelManageActivity;
import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.LoginActivity;
import com.miletec.Activitys.UserSettingActivity;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.umeng.analytics.MobclickAgent;

public class MyFragment extends Fragment implements View.OnClickListener {

    //列表
    private RippleView mRippleViewLXHC, mRippleViewTXL, mRippleViewGZ, mRippleViewSZ, mRippleViewLogin, mRippleViewUser, mRippleViewJC, mRippleViewBDSP, mRippleViewHD;
    //头像，用户名,用户简介
    private ImageView mImageViewHead;
    private TextView mTextViewUserName, mTextViewDescribe;

    /**
     * Reloaded on every refresh; if reading or converting throws, the value from the previous
     * refresh stays.
     */
    private UserEntity userEntity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_my);
        initialView(view);
        initialLayoutListener();
        return view;
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        View layout = inflater.inflate(layoutResourceId, container, false);
        return layout;
    }

    private void initialData() {
        try {
            // Reads the string stored under UserEntity.PS_USERS, with "" as the default when
            // nothing is stored.
            String userStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            // The cast throws if a different kind of object is stored; the catch below only prints
            // it.
            userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新视图
     */
    private void refreshView() {
        initialData();
        // Counts as signed out when there is no user or the phone is null or empty; name,
        // description and picture are then left as they were and only the row visibility changes.
        if (userEntity == null || userEntity.getUserPhone() == null || userEntity.getUserPhone().equals("")) {
            mRippleViewUser.setVisibility(View.GONE);
            mRippleViewLogin.setVisibility(View.VISIBLE);
        } else {
            mTextViewUserName.setText(userEntity.getUserName());
            mTextViewDescribe.setText(userEntity.getUserDescribe());
            // Sex 1 gives the man picture; any other value, including 0, gives the woman picture.
            if (userEntity.getUserSex() == 1) {
                mImageViewHead.setImageResource(R.mipmap.man);
            } else {
                mImageViewHead.setImageResource(R.mipmap.woman);
            }
            mRippleViewUser.setVisibility(View.VISIBLE);
            mRippleViewLogin.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    private void initialView(View view) {
        // Each lookup must find its view in fragment_my, since initialLayoutListener calls a
        // method on every one of these fields.
        mRippleViewLXHC = (RippleView) view.findViewById(R.id.rippleviewlixianhuancun);
        mRippleViewTXL = (RippleView) view.findViewById(R.id.rippleviewtongxunlu);
        mRippleViewGZ = (RippleView) view.findViewById(R.id.rippleviewwodeguanzhu);
        mRippleViewSZ = (RippleView) view.findViewById(R.id.rippleviewwodeshezhi);
        mRippleViewLogin = (RippleView) view.findViewById(R.id.rv_login);
        mRippleViewUser = (RippleView) view.findViewById(R.id.rv_user);
        mImageViewHead = (ImageView) view.findViewById(R.id.imageviewtouxiang);
        mTextViewUserName = (TextView) view.findViewById(R.id.textviewusername);
        mTextViewDescribe = (TextView) view.findViewById(R.id.textviewdescribe);
        mRippleViewJC = (RippleView) view.findViewById(R.id.rippleviewjiaocheng);
        mRippleViewBDSP = (RippleView) view.findViewById(R.id.rippleviewbendishiping);
        mRippleViewHD = (RippleView) view.findViewById(R.id.rippleviewwodehuodong);
    }

    private void initialLayoutListener() {
        mRippleViewLXHC.setOnClickListener(this);
        mRippleViewTXL.setOnClickListener(this);
        mRippleViewGZ.setOnClickListener(this);
        mRippleViewSZ.setOnClickListener(this);
        mRippleViewLogin.setOnClickListener(this);
        mRippleViewUser.setOnClickListener(this);
        mRippleViewJC.setOnClickListener(this);
        mRippleViewBDSP.setOnClickListener(this);
        mRippleViewHD.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // A fresh Intent per click; an id with no case starts nothing.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.rv_login:
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.rv_user:
                intent.setClass(getActivity(), UserSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.rippleviewwodeguanzhu:
                intent.setClass(getActivity(), LabelManageActivity.class);
                startActivity(intent);
                break;
            case R.id.rippleviewtongxunlu:
                // Contacts open only when DensityUtil.IsPhoneShowLogin returns true; otherwise the
                // login screen opens, here with FLAG_ACTIVITY_NEW_TASK, unlike the login row.
                if (DensityUtil.IsPhoneShowLogin(getContext())) {
                    intent.setClass(getActivity(), ContactsActivity.class);
                    // Passes a boolean extra under the key isFromTongXunLu.
                    intent.putExtra("isFromTongXunLu", true);
                    startActivity(intent);
                } else {
                    intent.setClass(getActivity(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            case R.id.rippleviewlixianhuancun:
                intent.setClass(getActivity(), LocalCacheActivity.class);
                startActivity(intent);
                break;
            case R.id.rippleviewbendishiping:
                intent.setClass(getActivity(), LocalMediaActivity.class);
                startActivity(intent);
                break;
            case R.id.rippleviewjiaocheng:
                intent.setClass(getActivity(), WebViewActivity.class);
                // Tutorial and activities rows share WebViewActivity and differ only in the type
                // extra, 2 here and 3 below.
                intent.putExtra("type", 2);
                startActivity(intent);
                break;
            case R.id.rippleviewwodehuodong:
                intent.setClass(getActivity(), WebViewActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                break;
            case R.id.rippleviewwodeshezhi:
                intent.setClass(getActivity(), AppSettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name.
        MobclickAgent.onPageStart("MyFragment");
        // Refreshing here rather than in onCreateView picks up user data saved while another
        // activity was in front.
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }

    @Override
    public void onDestroy() {
        // No cleanup beyond the superclass.
        super.onDestroy();
    }
}
