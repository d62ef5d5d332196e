/*
 * Screen for dubbing a chosen video with a sound: it shows the video's source and size, sizes a
 * preview box to the video's aspect ratio, and toggles playback on tap. Tapping the change label
 * opens SoundActivity; when that returns result code 11, LoadTask merges the picked audio with the
 * current video off the main thread. The merged file becomes the new video_Path and is appended to
 * opusList. Submitting copies the latest merged file to the works folder and deletes every
 * intermediate one, while leaving by either back control deletes them without saving.
 */
package com.miletec.Activitys;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.miletec.Utils.TextureVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MakeActivity extends SystemBarTintActivity implements
		View.OnClickListener {
	/**
	 * Path of the video being shown; it starts as the intent extra and is replaced by each
	 * successful merge, so later merges build on the previous result.
	 */
	String video_Path;
	String video_Img;
	String atName;
	String atNumber;

	DisplayMetrics mDisplayMetrics;
	private RippleView mRippleviewright;
	private TextView mTextViewFrom;
	private TextView mTextViewSize;

	private TextureVideoView mTextureview;
	private ImageView mImv_video_play;
	private ProgressBar mProgress_progressbar;

	private RelativeLayout mVideo_relativelayout;
	private TextView mTextViewChange;
	private EditText mEditText;

	LinearLayout mAtLoading;
	TextView mLoadingText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make);
		video_Path = getIntent().getStringExtra("video_Path");
		video_Img = getIntent().getStringExtra("video_Img");

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		initialTop("视频剪辑");
		initialView();
		initialData();
		initialLayoutListener();
	}

	/**
	 * Paths of merged files produced in this screen, in order; the last one is what submit saves,
	 * and all of them are deleted on save or on leaving.
	 */
	private List<String> opusList;// 作品地址

	private void initialData() {
		opusList = new ArrayList<String>();

		mTextViewFrom.setText("来源：" + DensityUtil.getFrom(video_Path));

		long size = DensityUtil.getFileSizes(new File(video_Path));
		mTextViewSize.setText(DensityUtil.formetFileSize(size) + " MB");

		int screenWidth = mDisplayMetrics.widthPixels;
		ViewGroup.LayoutParams videoLayoutParams = mVideo_relativelayout
				.getLayoutParams();

		// Reads the video's pixel width and height from its metadata so the preview box can match
		// its shape.
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		mmr.setDataSource(video_Path);
		String videoWidth = mmr
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
		String videoHeight = mmr
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
		try {
			mmr.release();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The box is three quarters of the screen width tall and as wide as that height scaled by
		// the video's width-to-height ratio; for example a 1080 px screen and a 1920x1080 video
		// give a height of 810 and a width of 810 / 1080 * 1920 = 1440.
		videoLayoutParams.width = (int) ((float) screenWidth / 4.0 * 3.0
				/ Float.parseFloat(videoHeight) * Float
					.parseFloat(videoWidth));
		// Integer division runs first, so 1082 / 4 * 3 gives 270 * 3 = 810 and the remainder of a
		// width not divisible by 4 is lost.
		videoLayoutParams.height = screenWidth / 4 * 3;
		mVideo_relativelayout.setLayoutParams(videoLayoutParams);
		// The thumbnail file at video_Img is used as the box's background.
		mVideo_relativelayout.setBackgroundDrawable(new BitmapDrawable(
				video_Img));

	}

	private void initialLayoutListener() {
		mTextViewChange.setOnClickListener(this);
		mVideo_relativelayout.setOnClickListener(this);
		mRippleviewright.setOnClickListener(this);
		// Returning true consumes every touch on the loading overlay, so while it is shown taps
		// cannot reach the controls beneath it.
		mAtLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
	}

	/**
	 * 上部菜单
	 *
	 */
	public void initialTop(String showText) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(showText);

		RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back discards the screen's work: each merged file is deleted before finishing,
				// and an exception on one file is only logged so the rest are still tried.
				if(!opusList.isEmpty()){
					for(int i=0;i<opusList.size();i++){
						try{
							File file = new File(opusList.get(i));
							file.delete();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				finish();
			}
		});
	}

	private void initialView() {
		mRippleviewright = (RippleView) findViewById(R.id.rippleviewright);
		mTextViewFrom = (TextView) findViewById(R.id.textViewFrom);
		mTextViewSize = (TextView) findViewById(R.id.textViewSize);

		mImv_preview = (ImageView) findViewById(R.id.imv_preview);
		mTextureview = (TextureVideoView) findViewById(R.id.textureview);
		mImv_video_play = (ImageView) findViewById(R.id.imv_video_play);

		mProgress_progressbar = (ProgressBar) findViewById(R.id.progress_progressbar);

		mVideo_relativelayout = (RelativeLayout) findViewById(R.id.video_relativelayout);

		mTextViewChange = (TextView) findViewById(R.id.textViewChange);
		mEditText = (EditText) findViewById(R.id.editText2);

		mAtLoading = (LinearLayout) findViewById(R.id.ll_atloading);
		mLoadingText = (TextView) findViewById(R.id.tv_atloadingtext);
	}

	private ImageView mImv_preview;

	/**
	 * Steps the player by its state: a fresh or released player loads video_Path and plays, a
	 * paused one resumes, a playing one pauses and a preparing one is stopped; the play icon is
	 * hidden only when playback starts or resumes, and any other state changes nothing.
	 */
	public void play() {
		if (mTextureview.getState() == TextureVideoView.MediaState.INIT
				|| mTextureview.getState() == TextureVideoView.MediaState.RELEASE) {
			mTextureview.play(video_Path);
			mImv_video_play.setVisibility(View.GONE);
		} else if (mTextureview.getState() == TextureVideoView.MediaState.PAUSE) {
			mTextureview.start();
			mImv_video_play.setVisibility(View.GONE);
		} else if (mTextureview.getState() == TextureVideoView.MediaState.PLAYING) {
			mTextureview.pause();
			mImv_video_play.setVisibility(View.VISIBLE);
		} else if (mTextureview.getState() == TextureVideoView.MediaState.PREPARING) {
			mTextureview.stop();
			mImv_video_play.setVisibility(View.VISIBLE);
		}
	}

	private void submit() {
		// An empty list means no merge has succeeded yet, so there is nothing new to save.
		if (!opusList.isEmpty()) {
			// 作品保存
			if(DensityUtil.copyFile(opusList.get(opusList.size() - 1),
					DensityUtil.PS_OPUSLOCALPATH + DensityUtil.getTimeStamp()
							+ ".mp4")<0){
				// A negative return from copyFile marks a failed copy; the intermediate files are
				// kept and the screen stays open.
				SnackbarManager
						.show(Snackbar
										.with(MakeActivity.this)
										.text("文件保存失败")
										.textColor(Color.parseColor("#ffffffff"))
										.color(Color.parseColor("#fffc913a"))
										.duration(
												Snackbar.SnackbarDuration.LENGTH_SHORT));
			}else{
				// Only after the copy succeeded are the intermediate files deleted, including the
				// one just copied, since the saved copy lives under PS_OPUSLOCALPATH.
				for (int i = 0; i < opusList.size(); i++) {
					try {
						File file = new File(opusList.get(i));
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The caller receives result code 1021 with makeSuccess set to true.
				Intent intent = new Intent();
				intent.putExtra("makeSuccess", true);
				setResult(1021, intent);
				finish();
			}
		} else {
			SnackbarManager
					.show(Snackbar
									.with(MakeActivity.this)
									.text("当前视频未修改无需保存")
									.textColor(Color.parseColor("#ffffffff"))
									.color(Color.parseColor("#fffc913a"))
									.duration(
											Snackbar.SnackbarDuration.LENGTH_SHORT));
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rippleviewright:
				submit();
				break;
			case R.id.video_relativelayout:
				play();
				break;
			case R.id.textViewChange:
				// Playback is halted before opening the sound picker so the video does not keep
				// running underneath it.
				if (mTextureview.getState() == TextureVideoView.MediaState.PLAYING) {
					mTextureview.pause();
					mImv_video_play.setVisibility(View.VISIBLE);
				} else if (mTextureview.getState() == TextureVideoView.MediaState.PREPARING) {
					mTextureview.stop();
					mImv_video_play.setVisibility(View.VISIBLE);
				}

				Intent intent = new Intent();
				intent.setClass(MakeActivity.this, SoundActivity.class);
				// The picker's answer arrives in onActivityResult.
				startActivityForResult(intent, 0);

				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 11 from the sound picker starts a merge; the overlay is shown first so
		// input stays blocked until onPostExecute hides it.
		if (resultCode == 11) {
			mAtLoading.setVisibility(View.VISIBLE);
			mLoadingText.setText("正在合成……");

			new LoadTask().execute(data);

		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Clicking the box runs play(), which pauses a playing video and shows the play icon
		// again.
		if (mTextureview.getState() == TextureVideoView.MediaState.PLAYING) {
			mVideo_relativelayout.performClick();
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key leaves as the on-screen back does, deleting the intermediate files.
		findViewById(R.id.rippleviewback).performClick();
	}

	/**
	 * Raw AsyncTask whose single parameter is the Intent returned by the sound picker and whose
	 * result is the merged file's path or null.
	 */
	class LoadTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			// The picker's soundurl extra is a name relative to PS_AUDIOLOCALPATH; the current
			// video_Path is the video input, so a second merge starts from the first merged file.
			String tmpPath = DensityUtil.VideoCountAudioSynthesis(
					MakeActivity.this, video_Path,
					DensityUtil.PS_AUDIOLOCALPATH
							+ ((Intent) params[0]).getStringExtra("soundurl"));
			return tmpPath;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			mAtLoading.setVisibility(View.GONE);
			// On success the merged file replaces the shown video and is queued in opusList for
			// saving or deletion.
			if (result != null) {
				video_Path = result.toString();
				opusList.add(video_Path);
				SnackbarManager
						.show(Snackbar
										.with(MakeActivity.this)
										.text("合成成功！")
										.textColor(Color.parseColor("#ffffffff"))
										.color(Color.parseColor("#fffc913a"))
										.duration(
												Snackbar.SnackbarDuration.LENGTH_SHORT));
			} else {
				SnackbarManager
						.show(Snackbar
										.with(MakeActivity.this)
										.text("合成失败！")
										.textColor(Color.parseColor("#ffffffff"))
										.color(Color.parseColor("#fffc913a"))
										.duration(
												Snackbar.SnackbarDuration.LENGTH_SHORT));
			}
		}
	}

}
