/*
 * Lists the video files found on the device, newest first, in a scrolling list under a
 * flexible-height header whose background slides with the scroll. onCreateView inflates the
 * layout, builds the header, restores a passed scroll offset and starts a LoadTask; onResume and
 * setUserVisibleHint start further tasks. Each task rebuilds mMediaList off the UI thread, reads
 * each file's width and height with MediaMetadataRetriever, writes a first-frame JPEG thumbnail to
 * a cache directory, and hands the entries to onPostExecute, which refills mVideoList and creates
 * or refreshes the adapter. Scroll positions are forwarded to the parent fragment from
 * updateFlexibleSpace.
 */
package com.miletec.Fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.miletec.Adapters.HeaderRecyclerViewLocalMediaAdapter;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Overrides the base class's setScrollY and updateFlexibleSpace hooks and registers itself as the
 * list's scroll callback.
 */
public class LocalMediaFragment extends FlexibleSpaceWithImageBaseFragment<ObservableRecyclerView> {

    /**
     * Root inflated in onCreateView; initialView looks widgets up in it, so it must be set before
     * initialView runs.
     */
    View view;
    //加载图标
    LinearLayout mLinearLayoutLoading;
    /**
     * Replaced by a new list on every initialData call.
     */
    List<File> mMediaList;
    ObservableRecyclerView mRecyclerView;
    /**
     * Created once and handed to the adapter, so later loads clear and refill this same instance
     * instead of replacing it; otherwise the adapter would keep showing the old list.
     */
    List<VideoEntity> mVideoList;
    //HeadView
    View headerView;
    ImageView iv_novalue;
    HeaderRecyclerViewLocalMediaAdapter mRecyclerViewLocalMediaAdapter;
    /**
     * Null when the no-argument constructor was used; updateFlexibleSpace then forwards nothing.
     */
    Fragment parentFragment;

    /**
     * Android recreates fragments through this constructor, so a recreated instance has no
     * parentFragment.
     */
    public LocalMediaFragment() {
    }

    @SuppressLint("ValidFragment")
    public LocalMediaFragment(Fragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        View layout = inflater.inflate(layoutResourceId, container, false);
        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_local_media);

        initialView();

        mRecyclerView = (ObservableRecyclerView) view.findViewById(R.id.scroll);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(false);
        // Inflated without a parent, so its layout params are set by hand to full width and the
        // flexible image height; it is given to the adapter in onPostExecute.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.recycler_header, null);
        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        headerView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight));

        mRecyclerView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_root));
        Bundle args = getArguments();
        if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
            // Runs after layout, when the list can be positioned. With an image height of 300 and
            // scrollY 450, offset is 150 and item 0 is shifted up by 150 pixels.
            ScrollUtils.addOnGlobalLayoutListener(mRecyclerView, new Runnable() {
                @Override
                public void run() {
                    int offset = scrollY % flexibleSpaceImageHeight;
                    RecyclerView.LayoutManager lm = mRecyclerView.getLayoutManager();
                    if (null != lm && lm instanceof LinearLayoutManager) {
                        ((LinearLayoutManager) lm).scrollToPositionWithOffset(0, -offset);
                    }
                }
            });
            updateFlexibleSpace(scrollY, view);
        } else {
            updateFlexibleSpace(0, view);
        }

        mRecyclerView.setScrollViewCallbacks(this);

        // First load; onResume and setUserVisibleHint start more, so several tasks can run at
        // once.
        new LoadTask().execute();

        return view;
    }

    /*
    * 保存本地文件缩略图
    * **/
    public void saveBitmap(String picName, MediaMetadataRetriever mmr) {
        Log.e("ZYJ", "保存图片");
        File f = new File(Environment.getExternalStorageDirectory() + "/cache/img_cache", picName);
        if (!f.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(f);
                mmr.getFrameAtTime().compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
                Log.i("ZYJ", "已经保存");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将本地文件倒序排列
     */
    void initialData() {
        // Collected, sorted oldest first, then copied into mMediaList in reverse order, so the
        // newest file comes first.
        List<File> mShowMediaList = new ArrayList<File>();
        mMediaList = new ArrayList<File>();
        DensityUtil.getVideoFile(mShowMediaList);
        // Ascending by modification time; Collections.sort is stable, so files with equal times
        // keep the order the scan gave.
        Collections.sort(mShowMediaList, (x, y) -> Long.compare(x.lastModified(), y.lastModified()));
        for (int i = 0; i < mShowMediaList.size(); i++) {
            // Reverses the sorted list: for [a(1), b(5), c(9)], i=0 takes index 2 (c), i=1 takes
            // b, i=2 takes a.
            mMediaList.add(mShowMediaList.get(mShowMediaList.size() - 1 - i));
        }
        Log.d("ZYJ", "" + mMediaList.size());
    }

    void initialView() {
        mRecyclerView = (ObservableRecyclerView) view.findViewById(R.id.scroll);
        mLinearLayoutLoading = (LinearLayout) view.findViewById(R.id.ll_loading);
        iv_novalue = (ImageView) view.findViewById(R.id.iv_novalue);
    }

    /**
     * Turns a pixel scroll into an item position and offset, taking every row to be as high as the
     * first visible child. Up to threshold it stays on item 0 with offset scrollY; with scrollY
     * 500, threshold 200 and a 300-pixel child it goes to position 1, offset 200. Does nothing
     * without a view, a list or a visible child.
     */
    @Override
    public void setScrollY(int scrollY, int threshold) {
        View view = getView();
        if (view == null) {
            return;
        }
        ObservableRecyclerView recyclerView = (ObservableRecyclerView) view.findViewById(R.id.scroll);
        if (recyclerView == null) {
            return;
        }

        View firstVisibleChild = recyclerView.getChildAt(0);
        if (firstVisibleChild != null) {
            int offset = scrollY;
            int position = 0;
            if (threshold < scrollY) {
                int baseHeight = firstVisibleChild.getHeight();
                position = scrollY / baseHeight;
                offset = scrollY % baseHeight;
            }
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            if (null != lm && lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, -offset);
            }
        }
    }

    @Override
    protected void updateFlexibleSpace(int scrollY, View view) {
        int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        View recyclerViewBackground = view.findViewById(R.id.list_background);
        // Background sits at image height minus scrollY but not above 0: height 300 and scrollY
        // 100 give 200; scrollY 400 gives 0.
        ViewHelper.setTranslationY(recyclerViewBackground, Math.max(0, -scrollY + flexibleSpaceImageHeight));
        // A cast error occurs here if parentFragment is set to anything other than a NewMyFragment.
        NewMyFragment myFragment = (NewMyFragment) parentFragment;
        if (myFragment != null) {
            myFragment.onScrollChanged(scrollY, (ObservableRecyclerView) view.findViewById(R.id.scroll));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so new files appear; cached thumbnails are not rewritten.
        new LoadTask().execute();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding stops the video at the adapter's mLastPosition; every other call, including
        // becoming visible or being hidden before the adapter exists, starts a load.
        if (isVisibleToUser == false&&mRecyclerViewLocalMediaAdapter!=null) {
            mRecyclerViewLocalMediaAdapter.stopVideo(mRecyclerViewLocalMediaAdapter.mLastPosition);
        } else {
            new LoadTask().execute();
        }
    }

    /**
     * 获取数据
     */
    class LoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Rebuilds mMediaList on the background thread, so a task running at the same time
            // sees the list replaced under it. The videos are gathered in a list of this task's
            // own; onPostExecute puts them into the list the adapter shows, on the UI thread.
            initialData();
            if (mVideoList == null) {
                mVideoList = new ArrayList<VideoEntity>();
            }
            List<VideoEntity> videos = new ArrayList<VideoEntity>();
            for (int i = 0; i < mMediaList.size(); i++) {
                VideoEntity video = new VideoEntity();
                video.setVideoTitle(mMediaList.get(i).getName());
                video.setVideoPathVideo(mMediaList.get(i).getAbsolutePath());
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                String path = mMediaList.get(i).getAbsolutePath();
                try {
                    mmr.setDataSource(path);
                    // The thumbnail name is the absolute path with every slash removed plus
                    // ".jpg", e.g. "/sdcard/a/v.mp4" becomes "sdcardav.mp4.jpg"; the next line
                    // builds the same name so the image path matches what was written.
                    saveBitmap(mMediaList.get(i).getAbsolutePath().replaceAll("/", "") + ".jpg", mmr);
                    video.setVideoPathImage(Environment.getExternalStorageDirectory() + "/cache/img_cache/" + mMediaList.get(i).getAbsolutePath().replaceAll("/", "") + ".jpg");
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    // parseInt throws on missing or non-numeric metadata; the catch then skips the
                    // add, so only files whose source, thumbnail and both sizes were read end up
                    // in videos.
                    video.setVideoWidth(Integer.parseInt(width));
                    video.setVideoHeight(Integer.parseInt(height));
                    videos.add(video);
                } catch (Exception e) {
                } finally {
                    try {
                        // Releases the retriever whether or not reading failed; errors from
                        // release are ignored.
                        mmr.release();
                    } catch (Exception e) {
                    }
                }
            }
            return videos;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Started before the view exists, or the fragment left its activity meanwhile: nothing
            // to show it in.
            if (getActivity() == null || getView() == null) {
                return;
            }
            mVideoList.clear();
            mVideoList.addAll((List<VideoEntity>) o);
            // Display metrics reach the adapter only when it is created; later refreshes keep the
            // first metrics.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            if (mRecyclerViewLocalMediaAdapter == null) {
                mRecyclerViewLocalMediaAdapter = new HeaderRecyclerViewLocalMediaAdapter(getActivity(), mVideoList, dm, headerView);
                mRecyclerView.setAdapter(mRecyclerViewLocalMediaAdapter);
            } else {
                mRecyclerViewLocalMediaAdapter.notifyDataSetChanged();
            }
            // The loading indicator is hidden after the first result; the empty image shows when
            // no file made it into the list.
            mLinearLayoutLoading.setVisibility(View.GONE);
            if (mVideoList.size() == 0) {
                iv_novalue.setVisibility(View.VISIBLE);
            } else {
                iv_novalue.setVisibility(View.GONE);
            }
        }
    }
}
