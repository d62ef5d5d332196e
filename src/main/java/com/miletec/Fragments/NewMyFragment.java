/*
 * Shows a profile-style screen: a collapsing header with an image, an overlay and user info, above
 * a row of three tabs that drive a three-page ViewPager. onCreateView inflates the layout, binds
 * the views, wires the listeners, builds the pager adapter and registers a broadcast receiver.
 * onResume reloads the stored user and switches between the user entry and the login entry. Each
 * child page reports its scroll through onScrollChanged, which clamps the offset, moves the header
 * and tab bar, and pushes the same offset to the other pages and to the adapter, so new pages open
 * at the same position.
 */
package com.miletec.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.miletec.Activitys.LoginActivity;
import com.miletec.Activitys.UserSettingActivity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.umeng.analytics.MobclickAgent;

public class NewMyFragment extends Fragment implements View.OnClickListener {
    RippleView rv_dongtai, rv_zuopin, rv_shezhi;
    public ViewPager mPager;
    View view;
    JumpBroadcastReceiver jumpBroadcastReceiver;
    IntentFilter intentFilter;

    private NavigationAdapter mPagerAdapter;
    protected static final float MAX_TEXT_SCALE_DELTA = 0.3F;

    /**
     * Both heights are read from dimension resources in onCreateView; their difference is the
     * largest scroll offset the header reacts to (for example 240 - 48 = 192 px).
     */
    private int mFlexibleSpaceHeight;
    private int mTabHeight;

    private LinearLayout mSlidingTabLayout;
    RelativeLayout rl_user;
    private RippleView mRippleViewUser;
    private RippleView mRippleViewLogin;
    private RippleView mRippleViewTXL;
    private RippleView mRippleViewHD;
    private RippleView mRippleViewSZ;
    private RippleView mRippleViewJC;
    private RippleView mRippleViewBDSP;
    private RippleView mRippleViewLXHC;
    private RippleView mRippleViewGZ;

    private TextView mTextViewUserName;
    private TextView mTextViewDescribe;
    private ImageView mImageViewHead;

    ImageView imageviewtouxiang;
    /**
     * Set at the end of each onCreateView to the instance whose view was made most recently;
     * nothing here clears it.
     */
    public static NewMyFragment mNewMyFragment;

    private UserEntity userEntity;

    View imageView;

    /**
     * Filled in by NavigationAdapter.createItem for positions 0 and 1, and read by
     * setUserVisibleHint to stop or refresh their content.
     */
    FlexibleSpaceCircleFragment mFlexibleSpaceCircleFragment;
    LocalMediaFragment mLocalMediaFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds the returned view itself.
        view = inflateAndSetupView(inflater, container, savedInstanceState,
                R.layout.fragment_newmy);
        // The field view must be assigned before this call, and initialView must run before
        // initialListener, because the listeners are attached to the widgets it finds.
        initialView();
        initialListener();

        mPagerAdapter = new NavigationAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // With three pages, an offscreen limit of 2 keeps every page alive, so propagateScroll can
        // reach all of them.
        mPager.setOffscreenPageLimit(2);

        // These reads come after the listeners are registered, which still works because the
        // global-layout callbacks that call translateTab run only on a later layout pass.
        mFlexibleSpaceHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        mTabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);

        // The first tab is highlighted directly instead of through the page-change listener.
        setIcon(0);
        mPager.setCurrentItem(0);

        // Registered on the activity once per instance (the view may be made again); this must stay
        // paired with the unregister call in onDestroy.
        if (jumpBroadcastReceiver == null) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.miletec.MakeFragJump");
            jumpBroadcastReceiver = new JumpBroadcastReceiver();
            getActivity().registerReceiver(jumpBroadcastReceiver, intentFilter);
        }
        mNewMyFragment = this;

        return view;
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState,
                                     int layoutResourceId) {

        final View layout = inflater.inflate(layoutResourceId, container, false);

        return layout;
    }

    /**
     * mImageViewHead and imageviewtouxiang are bound to the same widget id, so in refreshView the
     * image change and the visibility change act on one view.
     */
    public void initialView() {
        rv_shezhi = (RippleView) view.findViewById(R.id.rv_shezhi);
        rv_zuopin = (RippleView) view.findViewById(R.id.rv_zuopin);
        rv_dongtai = (RippleView) view.findViewById(R.id.rv_dongtai);
        mPager = (ViewPager) view.findViewById(R.id.mypager);
        mSlidingTabLayout = (LinearLayout) view.findViewById(R.id.sliding_tab);
        rl_user = (RelativeLayout) view.findViewById(R.id.rl_user);
        mRippleViewLogin = (RippleView) view.findViewById(R.id.rv_login);
        mRippleViewUser = (RippleView) view.findViewById(R.id.rv_user);
        mImageViewHead = (ImageView) view.findViewById(R.id.imageviewtouxiang);
        mTextViewUserName = (TextView) view.findViewById(R.id.textviewusername);
        mTextViewDescribe = (TextView) view.findViewById(R.id.textviewdescribe);
        imageviewtouxiang = (ImageView) view.findViewById(R.id.imageviewtouxiang);
        imageView = view.findViewById(R.id.image);
    }

    public void initialListener() {
        rv_shezhi.setOnClickListener(this);
        rv_zuopin.setOnClickListener(this);
        rv_dongtai.setOnClickListener(this);
        mRippleViewLogin.setOnClickListener(this);
        mRippleViewUser.setOnClickListener(this);
        imageView.setOnClickListener(this);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab highlight in step with both swipes and setCurrentItem calls,
                // including those made by onClick, refreshView and the broadcast receiver.
                setIcon(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // translateTab reads the overlay's measured height, so the first placement at offset 0
        // waits until layout has measured the tab bar and the user row.
        ScrollUtils.addOnGlobalLayoutListener(mSlidingTabLayout, new Runnable() {
            @Override
            public void run() {
                translateTab(0, false);
            }
        });

        ScrollUtils.addOnGlobalLayoutListener(rl_user, new Runnable() {
            @Override
            public void run() {
                translateTab(0, false);
            }
        });
    }

    /**
     * Each call first sets all three icons to their plain images and, when attached, all three
     * labels to the plain color, then marks only the given position. A position outside 0 to 2
     * leaves every tab plain.
     */
    public void setIcon(int position) {
        ImageView icon_dongtai = (ImageView) view.findViewById(R.id.icon_dongtai);
        ImageView icon_zuopin = (ImageView) view.findViewById(R.id.icon_zuopin);
        ImageView icon_shezhi = (ImageView) view.findViewById(R.id.icon_shezhi);

        TextView tv_dongtai = (TextView) view.findViewById(R.id.tv_dongtai);
        TextView tv_zuopin = (TextView) view.findViewById(R.id.tv_zuopin);
        TextView tv_shezhi = (TextView) view.findViewById(R.id.tv_shezhi);

        icon_dongtai.setImageResource(R.mipmap.my_icon_dynmic);
        icon_zuopin.setImageResource(R.mipmap.my_icon_works);
        icon_shezhi.setImageResource(R.mipmap.my_icon_seyup);
        // The color lookups use getResources, which needs the fragment to be attached; when it is
        // not, only the icons are reset.
        if (isAdded()) {
            tv_dongtai.setTextColor(getResources().getColor(R.color.colorItemOther));
            tv_zuopin.setTextColor(getResources().getColor(R.color.colorItemOther));
            tv_shezhi.setTextColor(getResources().getColor(R.color.colorItemOther));
            switch (position) {
                case 0:
                    icon_dongtai.setImageResource(R.mipmap.my_icon_dynmic_y);
                    tv_dongtai.setTextColor(getResources().getColor(R.color.colorTextSel));
                    break;
                case 1:
                    icon_zuopin.setImageResource(R.mipmap.my_icon_works_y);
                    tv_zuopin.setTextColor(getResources().getColor(R.color.colorTextSel));
                    break;
                case 2:
                    icon_shezhi.setImageResource(R.mipmap.my_icon_setupy);
                    tv_shezhi.setTextColor(getResources().getColor(R.color.colorTextSel));
                    break;
            }
        }
    }

    /**
     * Reads the serialized user from local data. On any exception userEntity is null, shown as
     * logged out.
     */
    private void initialData() {
        String userStr = "";
        try {
            userStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
        } catch (Exception e) {
            e.printStackTrace();
            userEntity = null;
        }
    }

    /**
     * A user counts as logged in only when one is stored and its phone is non-null and non-empty. Otherwise
     * the login entry is shown and the pager jumps to page 2.
     */
    public void refreshView() {
        initialData();
        if (userEntity != null && userEntity.getUserPhone() != null && !userEntity.getUserPhone().equals("")) {
            mTextViewUserName.setText(userEntity.getUserName());
            mTextViewDescribe.setText(userEntity.getUserDescribe());
            // A sex value of 1 shows the male head image; any other value, including 0, shows the
            // female one.
            if (userEntity.getUserSex() == 1) {
                mImageViewHead.setImageResource(R.mipmap.man);
            } else {
                mImageViewHead.setImageResource(R.mipmap.woman);
            }
            mRippleViewUser.setVisibility(View.VISIBLE);
            imageviewtouxiang.setVisibility(View.VISIBLE);
            mRippleViewLogin.setVisibility(View.GONE);
        } else {
            mRippleViewUser.setVisibility(View.GONE);
            imageviewtouxiang.setVisibility(View.GONE);
            mRippleViewLogin.setVisibility(View.VISIBLE);
            // Page 2 is the FlexibleSpaceSetFragment page.
            mPager.setCurrentItem(2);
        }
    }

    /**
     * Called by the child pages as they scroll. Example with a 240 px header and a 48 px tab:
     * scrollY 300 becomes 192, so the header stops moving once the tab bar reaches the top.
     */
    public void onScrollChanged(int scrollY, Scrollable scrollSource) {
        // getItemAt returns the adapter's cached fragment for that position, or null if it has not
        // been created or was destroyed.
        FlexibleSpaceWithImageBaseFragment fragment = (FlexibleSpaceWithImageBaseFragment) mPagerAdapter.getItemAt(mPager.getCurrentItem());
        if (fragment == null) {
            return;
        }
        View view = fragment.getView();
        if (view == null) {
            return;
        }

        Scrollable s = (Scrollable) view.findViewById(R.id.scroll);
        if (s == null || s != scrollSource) {
            // This method sometimes called by a tab that is not current
            return;
        }

        // Sync scrollY between the tabs
        int adjustedScrollY = Math.min(scrollY, mFlexibleSpaceHeight - mTabHeight);
        translateTab(adjustedScrollY, false);
        propagateScroll(adjustedScrollY);
    }

    /**
     * Resolves the theme's actionBarSize attribute in pixels, or -1 when it is not defined; the
     * TypedArray is recycled before returning, as the platform requires.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[]{R.attr.actionBarSize};
        int indexOfAttrTextSize = 0;
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        a.recycle();
        return actionBarSize;
    }

    /**
     * Example with a 240 px header, 48 px tab and 56 px action bar: flexibleRange is 184, so
     * scrollY 92 gives overlay alpha 0.5. The tab offset is clamped to the range 0 to 192; scrollY
     * 0 puts the tab at 192, just under the header image, and scrollY 192 puts it at 0, pinned to
     * the top.
     */
    private void translateTab(int scrollY, boolean animated) {
        // These re-read the same dimensions held in the fields, and the image and overlay are
        // looked up again on each call, so this method needs only view to be set.
        int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        View mImageView = view.findViewById(R.id.image);
        View mOverlayView = view.findViewById(R.id.overlay);
        float flexibleRange = flexibleSpaceImageHeight - getActionBarSize();

        // Translate overlay and image
        float translationY = ScrollUtils.getFloat(-scrollY, tabHeight - mOverlayView.getHeight(), 0);
        ViewHelper.setTranslationY(mOverlayView, translationY);
        // -scrollY / 2 is integer division, so the image moves at half the scroll speed in whole
        // pixels (scrollY 7 moves it 3 px), clamped to the same range as the overlay.
        ViewHelper.setTranslationY(mImageView, ScrollUtils.getFloat(-scrollY / 2, tabHeight - mOverlayView.getHeight(), 0));

        // Change alpha of overlay
        ViewHelper.setAlpha(mOverlayView, ScrollUtils.getFloat((float) scrollY / flexibleRange, 0, 1));

        // Translate tab
        ViewPropertyAnimator.animate(mSlidingTabLayout).cancel();
        ViewPropertyAnimator.animate(rl_user).cancel();
        int maxTabTranslationY;
        maxTabTranslationY = mFlexibleSpaceHeight - mTabHeight;
        float tabTranslationYScroll = mFlexibleSpaceHeight - mTabHeight - scrollY;
        float tabY = Math.min(maxTabTranslationY, tabTranslationYScroll);
        tabY = ScrollUtils.getFloat(tabY, 0, maxTabTranslationY);
        if (animated) {
            // Animation will start from the current layout position
            ViewPropertyAnimator.animate(mSlidingTabLayout).translationY(tabY).setDuration(200).start();
            ViewPropertyAnimator.animate(rl_user).translationY(tabY).setDuration(200).start();
        } else {
            ViewHelper.setTranslationY(mSlidingTabLayout, tabY);
            ViewHelper.setTranslationY(rl_user, tabY);
        }
    }

    /**
     * The current page is skipped because it produced the scroll; every other live page gets the
     * same offset, so switching tabs shows a consistent header.
     */
    private void propagateScroll(int scrollY) {
        // Set scrollY for the fragments that are not created yet
        mPagerAdapter.setScrollY(scrollY);

        // Set scrollY for the active fragments
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            // Skip current item
            if (i == mPager.getCurrentItem()) {
                continue;
            }

            // Skip destroyed or not created item
            FlexibleSpaceWithImageBaseFragment f = (FlexibleSpaceWithImageBaseFragment) mPagerAdapter.getItemAt(i);
            if (f == null) {
                continue;
            }

            View view = f.getView();
            if (view == null) {
                continue;
            }
            // Each live page gets the clamped offset and the header height, then refreshes its own
            // header spacing for that offset.
            f.setScrollY(scrollY, mFlexibleSpaceHeight);
            f.updateFlexibleSpace(scrollY);
        }
    }

    /**
     * CacheFragmentStatePagerAdapter keeps the fragments it creates, which is what lets getItemAt
     * return them; createItem runs only when a page has to be built. The page count comes from the
     * TITLES array, which has three entries.
     */
    private class NavigationAdapter extends CacheFragmentStatePagerAdapter {
        private final String[] TITLES = {"Applepie", "Butter Cookie", "Cupcake"};
        private int mScrollY;

        public NavigationAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setScrollY(int scrollY) {
            mScrollY = scrollY;
        }

        @Override
        protected Fragment createItem(int position) {
            FlexibleSpaceWithImageBaseFragment f;
            switch (position) {
                case 0:
                    // The references to pages 0 and 1 are stored so setUserVisibleHint can reach
                    // their video adapters.
                    mFlexibleSpaceCircleFragment = new FlexibleSpaceCircleFragment(NewMyFragment.this);
                    f = mFlexibleSpaceCircleFragment;
                    break;
                case 1:
                    mLocalMediaFragment = new LocalMediaFragment(NewMyFragment.this);
                    f = mLocalMediaFragment;
                    break;
                case 2:
                    f = new FlexibleSpaceSetFragment(NewMyFragment.this);
                    break;
                default:
                    f = null;
                    break;
            }
            // A page created late starts at the offset last stored by propagateScroll, not at 0.
            f.setArguments(mScrollY);
            return f;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }

    @Override
    public void onClick(View view) {
        // The three tab rows only change the pager's page; the page-change listener then updates
        // the tab highlight. Any other id, such as the header image, falls through to the default
        // branch.
        switch (view.getId()) {
            case R.id.rv_login:
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.rv_user:
                Intent intent1 = new Intent();
                intent1.setClass(getActivity(), UserSettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.rv_dongtai:
                mPager.setCurrentItem(0);
                break;
            case R.id.rv_zuopin:
                mPager.setCurrentItem(1);
                break;
            case R.id.rv_shezhi:
                mPager.setCurrentItem(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page-start and page-end calls in onResume and onPause use the same page name, so
        // each visible period is counted once.
        MobclickAgent.onPageStart("MyFragment");
        // The user is reloaded on every resume, so returning from LoginActivity or
        // UserSettingActivity shows the stored state.
        refreshView();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MyFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is created and registered at most once per instance in onCreateView, so
        // this single unregister call matches it.
        getActivity().unregisterReceiver(jumpBroadcastReceiver);
    }

    /**
     * A parent pager can call this before this fragment's view or pages exist, so each child page
     * is checked for null first. When hidden, playback at each adapter's last position is stopped;
     * when shown, the circle page is refreshed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {

            if (mFlexibleSpaceCircleFragment != null) {
                mFlexibleSpaceCircleFragment.mRecyclerViewAdapter.stopVideo(mFlexibleSpaceCircleFragment.mRecyclerViewAdapter.mLastPosition);
            }

            if (mLocalMediaFragment != null && mLocalMediaFragment.mRecyclerViewLocalMediaAdapter != null) {
                mLocalMediaFragment.mRecyclerViewLocalMediaAdapter.stopVideo(mLocalMediaFragment.mRecyclerViewLocalMediaAdapter.mLastPosition);
            }
        } else {
            if (mFlexibleSpaceCircleFragment != null) {
                mFlexibleSpaceCircleFragment.publicRefreshFunc();
            }
        }
    }

    /**
     * The "com.miletec.MakeFragJump" broadcast switches the pager to page 1. The check avoids
     * re-selecting it when it is already current.
     */
    class JumpBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Selecting page 1 also runs the page-change listener, which highlights its tab.
            if (mPager.getCurrentItem() != 1) {
                mPager.setCurrentItem(1);
            }
        }
    }
}
