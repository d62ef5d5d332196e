/*
 * Lists the video files from external storage as a vertical list, each with a saved thumbnail and
 * its width and height. onCreate binds the views and the title bar, then starts LoadTask. Its
 * doInBackground fills mMediaList through DensityUtil.getVideoFile, writes a JPEG frame per file
 * into the img_cache folder and collects VideoEntity items. onPostExecute then hands those items
 * to the adapter on the UI thread, hides the loading layout and shows the empty-state image when
 * none were kept. A result of 1021 with makeSuccess true from a screen started from here is passed
 * on, and this screen closes.
 */
package com.miletec.Activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.Adapters.RecyclerViewLocalMediaAdapter;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaActivity extends SystemBarTintActivity {
    RecyclerView mRecyclerView;
    RecyclerViewLocalMediaAdapter mRecyclerViewLocalMediaAdapter;
    /**
     * Holds only the files whose metadata was read and parsed; it is built in the background and
     * read by the adapter afterwards.
     */
    List<VideoEntity> mVideoList;
    LinearLayout mLinearLayoutLoading;
    /**
     * Raw scan result, written and read only inside LoadTask.doInBackground.
     */
    List<File> mMediaList;
    ImageView iv_novalue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_media);
        initialView();
        initialTop("本地视频");
        // The scan and thumbnail writing run off the main thread; mVideoList must not be read
        // before onPostExecute runs.
        new LoadTask().execute();
    }

    /**
     * Writes the retriever's default frame as a JPEG named picName into the img_cache folder. An
     * existing non-empty file is kept as is, so a thumbnail is only produced once per name.
     */
    public void saveBitmap(String picName, MediaMetadataRetriever mmr) {
        Log.e("ZYJ", "保存图片");
        // picName is the file's absolute path with every "/" removed plus ".jpg", so
        // "/sdcard/a.mp4" gives "sdcarda.mp4.jpg". The folder is not created here, and if it is
        // absent FileOutputStream throws FileNotFoundException, which is printed.
        File f = new File(Environment.getExternalStorageDirectory() + "/cache/img_cache", picName);
        // length() is 0 both for a missing file and an empty one, so either case falls through to
        // writing the frame.
        if (f.length() > 0) {
        } else {
            try {
                FileOutputStream out = new FileOutputStream(f);
                // Quality 100 is the maximum JPEG quality. The stream is closed also when there
                // is no frame or compress throws; the empty file left then is written again by
                // the next scan.
                try {
                    mmr.getFrameAtTime().compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                Log.i("ZYJ", "已经保存");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void initialData() {
        mMediaList = new ArrayList<>();
        DensityUtil.getVideoFile(mMediaList, Environment.getExternalStorageDirectory());
        Log.d("ZYJ", "" + mMediaList.size());

    }

    void initialView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerviewlocalmedia);
        mLinearLayoutLoading = (LinearLayout) findViewById(R.id.ll_loading);
        iv_novalue = (ImageView) findViewById(R.id.iv_novalue);
    }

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1021 is checked on resultCode only; requestCode is ignored, so any started screen
        // returning 1021 with makeSuccess true closes this one with the same data.
        if (resultCode == 1021) {
            boolean makeSuccess = data.getBooleanExtra("makeSuccess", false);
            if (makeSuccess) {
                LocalMediaActivity.this.setResult(1021, data);
                LocalMediaActivity.this.finish();
            }
        }
    }

    class LoadTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            initialData();
            mVideoList = new ArrayList<>();
            // Any exception from setDataSource, thumbnail writing or metadata parsing is swallowed
            // and that file is left out of mVideoList. parseInt on a missing width or height is
            // one such case.
            for (int ix = 0; ix < mMediaList.size(); ix++) {
                VideoEntity video = new VideoEntity();
                video.setVideoTitle(mMediaList.get(ix).getName());
                video.setVideoPathVideo(mMediaList.get(ix).getAbsolutePath());
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                String path = mMediaList.get(ix).getAbsolutePath();
                try {
                    mmr.setDataSource(path);
                    // The thumbnail is written before the metadata is parsed, so a file later
                    // dropped can still leave a JPEG behind.
                    saveBitmap(mMediaList.get(ix).getAbsolutePath().replaceAll("/", "") + ".jpg", mmr);
                    // Built the same way as the name passed to saveBitmap, so the entity points at
                    // the file just written or kept.
                    video.setVideoPathImage(Environment.getExternalStorageDirectory() + "/cache/img_cache/" + mMediaList.get(ix).getAbsolutePath().replaceAll("/", "") + ".jpg");
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    video.setVideoWidth(Integer.parseInt(width));
                    video.setVideoHeight(Integer.parseInt(height));
                    mVideoList.add(video);
                } catch (Exception e) {
                } finally {
                    try {
                        // Runs whether or not the entry was kept, so each retriever opened in the
                        // loop is released.
                        mmr.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The screen's metrics are passed to the adapter along with the list.
            DisplayMetrics dm = new DisplayMetrics();
            LocalMediaActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            mRecyclerViewLocalMediaAdapter = new RecyclerViewLocalMediaAdapter(LocalMediaActivity.this, mVideoList, dm);
            LinearLayoutManager layoutManager = new LinearLayoutManager(LocalMediaActivity.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(mRecyclerViewLocalMediaAdapter);
            mLinearLayoutLoading.setVisibility(View.GONE);
            // The loading layout is hidden first, so with no videos only the empty-state image
            // remains.
            if(mVideoList.size() == 0){
                iv_novalue.setVisibility(View.VISIBLE);
            }
        }
    }
}
