/*
 * Binds a header row followed by one card per video in a RecyclerView, where adapter position p
 * shows list index p-1. Each bind scales the video area to the screen width, sets a cover image or
 * a default background, and labels sender and recipient from contacts and the stored user. It also
 * wires the tap, download and share buttons. Playback is coordinated through lastPlayVideo,
 * mLastPosition and mVideoMap. setClick moves a holder between play, pause and stop after stopping
 * the previously played holder, and playVideo and stopVideo drive it by list index. DownLoadTask
 * records a video in local storage in the background, then starts the file downloads in
 * onPostExecute.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.AsyncImageLoader;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.MemoryCache;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.TextureVideoView;
import com.miletec.Utils.TextureVideoView.MediaState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeaderRecyclerCircleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    private View mHeaderView;
    Context mContext;
    List<VideoEntity> mVideoList;
    DisplayMetrics mDisplayMetrics;
    /**
     * Maps a list index to the holder last bound for it; entries are only ever added, so a
     * recycled holder can stay listed under earlier indexes too.
     */
    Map<Integer, VideoViewHolder> mVideoMap;
    AsyncImageLoader asyncImageLoader;
    // 最后播放的视频容器
    public VideoViewHolder lastPlayVideo = null;
    /**
     * List index of the video last started from INIT or RELEASE in setClick, -1 until then;
     * onPlaying reads it to pick the id used for statistics.
     */
    public int mLastPosition = -1;
    Map<String, ProgressBar> mProgressBarMap;
    Map<String, VideoEntity> mDownLoadMap = new HashMap<String, VideoEntity>();

	public class VideoViewHolder extends RecyclerView.ViewHolder {
		/**
		 * List index of the video this holder shows, rewritten on every bind.
		 */
		public int position;
		TextureVideoView textureVideoView;
		ImageView imvPreview;
		ImageView imvPlay;
		ProgressBar pbWaiting;
		ProgressBar pbProgressBar;
		TextView textViewBiaoti;
        TextView textViewShijian;
        TextView textViewFrom;
        TextView textViewTo;
		RelativeLayout mRelativeLayoutVideo;
		RippleView rippleViewAT;
		RippleView rippleviewshezhi;
		ImageView iv_at;
		ProgressBar pb_download;

		public VideoViewHolder(View itemView) {
			super(itemView);
		}
	}

	public HeaderRecyclerCircleAdapter(Context context, List<VideoEntity> mVideoList,
			DisplayMetrics mDisplayMetrics, View headerView) {
		super();
		mInflater = LayoutInflater.from(context);
		// Without a header an empty view takes row 0, so adapter position p still binds video p-1.
		mHeaderView = headerView == null ? new View(context) : headerView;
		this.mContext = context;
		this.mVideoList = mVideoList;
		this.mDisplayMetrics = mDisplayMetrics;
		this.mVideoMap = new HashMap<Integer, HeaderRecyclerCircleAdapter.VideoViewHolder>();
		this.mProgressBarMap = new HashMap<String, ProgressBar>();

		// The image loader uses a memory cache plus a file cache in cache/img_cache on external
		// storage; both image folders are passed to SetFileOfMediaHide before the loader is built.
		MemoryCache mcache = new MemoryCache();
		File sdCard = Environment.getExternalStorageDirectory();
		final File cacheDir = new File(sdCard, "cache");
		FileCache fcache = new FileCache(mContext, cacheDir, "img_cache");
		DensityUtil.SetFileOfMediaHide(new File(DensityUtil.PS_IMAGELOCALPATH));
		DensityUtil.SetFileOfMediaHide(new File(cacheDir, "img_cache"));
		asyncImageLoader = new AsyncImageLoader(mContext, mcache, fcache);
	}

    @Override
    public int getItemCount() {
        // The header counts as one extra row, so 3 videos give 4 rows.
        return (mHeaderView == null) ? mVideoList.size() : mVideoList.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the header row; the constructor gives an empty one when none is
        // passed.
        return (position == 0) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 第一项返回头部 header
        if (viewType == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(mHeaderView);
        }
        // Inflating with the parent and false gives the row the parent's layout params without
        // attaching it, since RecyclerView attaches rows itself.
        View convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recyclerviewcircle, parent, false);

		// Child views are looked up once per holder here, so each bind only sets values on them.
		VideoViewHolder viewHolder = new VideoViewHolder(convertView);
		viewHolder.mRelativeLayoutVideo = (RelativeLayout) convertView.findViewById(R.id.video_relativelayout);
		viewHolder.textureVideoView = (TextureVideoView) convertView.findViewById(R.id.textureview);
		viewHolder.imvPreview = (ImageView) convertView.findViewById(R.id.imv_preview);
		viewHolder.imvPlay = (ImageView) convertView.findViewById(R.id.imv_video_play);
		viewHolder.pbWaiting = (ProgressBar) convertView.findViewById(R.id.pb_waiting);
		viewHolder.pbProgressBar = (ProgressBar) convertView.findViewById(R.id.progress_progressbar);
		viewHolder.textViewBiaoti = (TextView) convertView.findViewById(R.id.textviewtitle);
        viewHolder.textViewShijian = (TextView) convertView.findViewById(R.id.textviewtimer);
        viewHolder.textViewFrom = (TextView) convertView.findViewById(R.id.from);
        viewHolder.textViewTo = (TextView) convertView.findViewById(R.id.to);
        viewHolder.rippleViewAT = (RippleView) convertView.findViewById(R.id.rippleviewat);
		viewHolder.iv_at = (ImageView) convertView.findViewById(R.id.iv_at);
		viewHolder.rippleviewshezhi = (RippleView) convertView.findViewById(R.id.rippleviewshezhi);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof VideoViewHolder) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            // Row 0 is the header, so adapter position 3 binds list index 2.
            viewHolder.position = position-1;
			mVideoMap.put(position-1, viewHolder);
            // A null result from loadBitmap leads to the default background below, so the card
            // never keeps the previous video's cover.
            Bitmap bmp = asyncImageLoader.loadBitmap(viewHolder.mRelativeLayoutVideo,
					mVideoList.get(position-1).getVideoPathImage());
            if (null == bmp) {
				// 没有加载到图片，先用默认背景代替
				viewHolder.mRelativeLayoutVideo.setBackgroundResource(R.mipmap.shipinbeijing);
			}else {
				viewHolder.mRelativeLayoutVideo.setBackgroundDrawable(new BitmapDrawable(bmp));
			}

			int screenW = mDisplayMetrics.widthPixels;

			// 按屏幕宽度等比缩放视频区域
			final ViewGroup.LayoutParams videoLayoutParams = viewHolder.mRelativeLayoutVideo.getLayoutParams();
			// With a 1080-pixel screen and a 720x1280 video, scale_x is 1.5 and the height becomes
			// 1920; a video width of 0 makes the scale infinite.
			float scale_x = (float)screenW/(float)mVideoList.get(position-1).getVideoWidth();
			videoLayoutParams.height = (int)((float)mVideoList.get(position-1).getVideoHeight()*scale_x);
			// The width is always the full screen width, whatever the video's own width is.
			videoLayoutParams.width = screenW;
			viewHolder.mRelativeLayoutVideo.setLayoutParams(videoLayoutParams);

            // The stored user is read again on every bind. When it is missing or unreadable, the row
            // is shown as one the user received.
            String localUserData = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			UserEntity user = null;
            try {
                user = (UserEntity) DensityUtil.StringToSceneObject(localUserData);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

			// An empty name means no contact matched, so the raw number is shown instead.
			String contactName = DensityUtil.getContactNameFromPhoneNum(mContext, mVideoList.get(position-1).getNumberTo());
            if (contactName.equals("")) {
                contactName = mVideoList.get(position-1).getNumberTo();
            }

            // When the stored user's phone is the sender, the row reads from the user's name (or 我
            // when empty) to the recipient's contact; otherwise from the sender's contact to the
            // user.
            if (user != null && user.getUserPhone().equals(mVideoList.get(position-1).getNumberFrom())) {
				viewHolder.textViewFrom.setText((user.getUserName() == null || user.getUserName().length() == 0)?"我":user.getUserName());
                viewHolder.textViewTo.setText(contactName);
            }else {
				String contactFromName = DensityUtil.getContactNameFromPhoneNum(mContext, mVideoList.get(position-1).getNumberFrom());
				if (contactFromName.equals("")) {
					contactFromName = mVideoList.get(position-1).getNumberFrom();
				}
				viewHolder.textViewFrom.setText(contactFromName);
				viewHolder.textViewTo.setText((user == null || user.getUserName() == null || user.getUserName().length() == 0)?"我":user.getUserName());
            }

			viewHolder.textViewBiaoti.setText(mVideoList.get(position-1).getVideoTitle());
            // The operate time is turned into a string by concatenation before getStandardDate
            // formats it.
            String time = mVideoList.get(position-1).getVideoOperateTime()+"";
            viewHolder.textViewShijian.setText(DensityUtil.getStandardDate(time));

			// Listeners are set again on every bind and capture this bind's position, so a
			// recycled holder always acts on the video it now shows.
			viewHolder.textureVideoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setClick(viewHolder, position-1);
				}
			});

			// 设置视频按钮监听器
			viewHolder.rippleviewshezhi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When CanDownload refuses, only the snackbar is shown and nothing is
					// recorded.
					if (DensityUtil.CanDownload(mContext)) {
						new DownLoadTask().execute(position-1);
					}else {
						Snackbar snackbar = Snackbar.with(mContext)
								.text("穷，还是别用流量了。")
								.textColor(Color.parseColor("#ffffffff"))
								.color(Color.parseColor("#fffc913a"))
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
						SnackbarManager.show(snackbar);
					}
				}
			});

			// @按钮
			viewHolder.rippleViewAT.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The share screen gets the video id, the cover path and the scaled width and
					// height computed above, with form_Flag set to 1.
					Intent contactsAddIntent = new Intent();
					contactsAddIntent.setClass(mContext, ContactsActivity.class);
					contactsAddIntent.putExtra("video_Id", mVideoList.get(position-1).getVideoId());
					contactsAddIntent.putExtra("form_Flag", 1);
					contactsAddIntent.putExtra("video_Img", mVideoList.get(position-1).getVideoPathImage());
					contactsAddIntent.putExtra("img_W", videoLayoutParams.width);
					contactsAddIntent.putExtra("img_H", videoLayoutParams.height);
					mContext.startActivity(contactsAddIntent);
				}
			});
			// 视频状态的监听
			viewHolder.textureVideoView.setOnStateChangeListener(new TextureVideoView.OnStateChangeListener() {
				int isPlay = 0;
				int currentVideoId = -1;
				String startTime = null;
				@Override
				public void onTextureViewAvaliable() {

				}

				@Override
				public void onPlaying() {
					// Only the first onPlaying of a session records the id and start time; later
					// calls after buffering or resuming just hide the overlays.
					if (isPlay == 0) {
						isPlay = 1;
						// The id comes from mLastPosition, which setClick sets just before it
						// starts playback.
						currentVideoId = mVideoList.get(mLastPosition).getVideoId();
						startTime = DensityUtil.getTimeStamp();
					}
					viewHolder.pbWaiting.setVisibility(View.GONE);
					viewHolder.imvPlay.setVisibility(View.GONE);
				}

				@Override
				public void onBuffering() {
					viewHolder.pbWaiting.setVisibility(View.VISIBLE);
					viewHolder.imvPlay.setVisibility(View.GONE);
				}


				@Override
				public void onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// A session that has started is reported once, with type 1 and its start time,
					// when the surface is destroyed; the flags are reset so the next play starts a
					// new session.
					if (isPlay == 1 && currentVideoId != -1 && startTime != null) {
						isPlay = 0;
						NetworkUtil.PhoneShowStatistics(mContext, 1, currentVideoId, startTime);
						currentVideoId = -1;
					}
					viewHolder.textureVideoView.stop();
					viewHolder.pbWaiting.setVisibility(View.GONE);
					viewHolder.imvPlay.setVisibility(View.VISIBLE);
					// A max of 1 with progress 0 shows an empty bar, which stop, destroy and
					// finish all return to.
					viewHolder.pbProgressBar.setMax(1);
					viewHolder.pbProgressBar.setProgress(0);
					viewHolder.imvPreview.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSeek(int max, int progress) {
					viewHolder.imvPreview.setVisibility(View.GONE);
					viewHolder.pbProgressBar.setMax(max);
					viewHolder.pbProgressBar.setProgress(progress);
				}

				@Override
				public void onStop() {
					viewHolder.pbProgressBar.setMax(1);
					viewHolder.pbProgressBar.setProgress(0);
					viewHolder.pbWaiting.setVisibility(View.GONE);
					viewHolder.imvPlay.setVisibility(View.VISIBLE);
					viewHolder.imvPreview.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPause() {
					viewHolder.pbWaiting.setVisibility(View.GONE);
					viewHolder.imvPlay.setVisibility(View.VISIBLE);
				}

				@Override
				public void onPrepare() {

				}

				@Override
				public void playFinish() {
					viewHolder.pbProgressBar.setMax(1);
					viewHolder.pbProgressBar.setProgress(0);
					viewHolder.imvPlay.setVisibility(View.VISIBLE);
					viewHolder.imvPreview.setVisibility(View.VISIBLE);
				}
			});
        }
    }

    /**
     * Toggles a holder by its player state: INIT or RELEASE starts the video at the given list
     * index, PAUSE resumes, PLAYING pauses and PREPARING stops. Any other state only updates
     * lastPlayVideo.
     */
    public void setClick(VideoViewHolder viewHolder, int position) {
		// The first tap only remembers the holder; a tap on a different holder later stops the
		// remembered one and shows its play icon before replacing it.
		if (lastPlayVideo == null) {
			lastPlayVideo = viewHolder;
		}else {
			// 最后播放的不是这一个
			if (!viewHolder.equals(lastPlayVideo)) {
				lastPlayVideo.textureVideoView.stop();
				lastPlayVideo.pbWaiting.setVisibility(View.GONE);
				lastPlayVideo.imvPlay.setVisibility(View.VISIBLE);
				lastPlayVideo = viewHolder;
			}
		}
		TextureVideoView videoView = viewHolder.textureVideoView;
		if (videoView.getState() == MediaState.INIT || videoView.getState() == MediaState.RELEASE) {
			// mLastPosition is set before play so that onPlaying reads this video's id.
			mLastPosition = position;
			videoView.play(mVideoList.get(position).getVideoPathVideo());
			viewHolder.pbWaiting.setVisibility(View.VISIBLE);
			viewHolder.imvPlay.setVisibility(View.GONE);
		} else if (videoView.getState() == MediaState.PAUSE) {
			videoView.start();
			viewHolder.pbWaiting.setVisibility(View.GONE);
			viewHolder.imvPlay.setVisibility(View.GONE);
		} else if (videoView.getState() == MediaState.PLAYING) {
			videoView.pause();
			viewHolder.pbWaiting.setVisibility(View.GONE);
			viewHolder.imvPlay.setVisibility(View.VISIBLE);
		} else if (videoView.getState() == MediaState.PREPARING) {
			videoView.stop();
			viewHolder.pbWaiting.setVisibility(View.GONE);
			viewHolder.imvPlay.setVisibility(View.VISIBLE);
		}
	}

	public void playVideo(int position) {
		// Nothing happens until at least one row has been bound.
		if (mVideoMap != null && mVideoMap.size() > 0) {
		    //先判断下是否已经播放
			if (mVideoMap.get(position).textureVideoView.getState() != MediaState.PLAYING) {
				setClick(mVideoMap.get(position), position);
			}
		}
	}

	public void stopVideo(int position) {
        try{
		    // Only a PLAYING holder is toggled, which setClick turns into a pause; any exception
		    // here, such as from an index with no bound holder, is ignored.
		    if (mVideoMap.get(position).textureVideoView.getState() == MediaState.PLAYING) {
			    setClick(mVideoMap.get(position), position);
		    }
        }catch (Exception ex){

        }
	}

	/**
	 * Registers a video as downloaded in local storage. Results: -2 means it is already downloaded
	 * and already the selected video; -1 means it is already downloaded and now becomes the
	 * selected video; -3 means reading or saving the stored data failed; an index of 0 or more
	 * means a new entry was saved and the files should be fetched.
	 */
	class DownLoadTask extends AsyncTask<Object, VideoEntity, Object> {
		/**
		 * Kept so onPostExecute can put the video's title in the success message.
		 */
		VideoEntity videoEntity;

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] is the list index, boxed to an Integer by execute.
			int position = (Integer)params[0];
			videoEntity = mVideoList.get(position);
			String videos = DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
			try {
                List<VideoEntity> videoEntityList;
                // An empty stored string means no video is recorded yet, so a new list is started.
                if (!videos.equals("")) {
                    videoEntityList = (List<VideoEntity>) DensityUtil.StringToSceneObject(videos);
                    boolean isHaveDownLoad = false;
                    // Recorded videos are matched by id only.
                    for (VideoEntity videoEntityLoad : videoEntityList) {
                        if (videoEntityLoad.getVideoId() == videoEntity.getVideoId()) {
                            isHaveDownLoad = true;
                            break;
                        }
                    }

                    if (isHaveDownLoad) {
                        // Any exception while reading or casting the setting record is caught
                        // below and gives -3.
                        SettingEntity settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, ""));
                        if (settingEntity.getSettingVideoId() == videoEntity.getVideoId()) {
                            return -2;
                        }else {
                            settingEntity.setSettingVideoId(videoEntity.getVideoId());
                            DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, DensityUtil.SceneObjectToString(settingEntity));
                            return -1;
                        }
                    }
                } else {
                    videoEntityList = new ArrayList<VideoEntity>();
                }

                // These setters change the same object held in mVideoList, which is where
                // onPostExecute later reads the local paths. The entry gets flag 1, download state
                // -1 and two timestamp-based .tmp names before the whole list is written back.
                videoEntity.setFlag(1);
				videoEntity.setVideoDownload(-1);
				String videoPathImage = DensityUtil.getTimeStamp()+".tmp";
                videoEntity.setVideoLocalPathImage(videoPathImage);
                String videoPathVideo = DensityUtil.getTimeStamp()+".tmp";
				videoEntity.setVideoLocalPathVideo(videoPathVideo);
                videoEntityList.add(videoEntity);
                DensityUtil.WriteLocalData(mContext, DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, DensityUtil.SceneObjectToString(videoEntityList));
			} catch (Exception e) {
				e.printStackTrace();
				// Nothing was recorded, so nothing is fetched.
				return -3;
			}
			return position;
		}

		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			// The result is always an Integer: a list index, -1, -2 or -3.
			int position = (Integer) object;
			if (position >= 0) {
                // Statistics type 3 is sent with no start time, then the video is fetched with
                // type 1 and the cover with type 2 into the recorded local paths; -2 and -3 show
                // nothing.
                NetworkUtil.PhoneShowStatistics(mContext, 3, mVideoList.get(position).getVideoId(), null);
				NetworkUtil.downloadFiles(mContext,
						mVideoList.get(position).getVideoPathVideo(),
						mVideoList.get(position).getVideoLocalPathVideo(), 1);
				NetworkUtil.downloadFiles(mContext,
						mVideoList.get(position).getVideoPathImage(),
						mVideoList.get(position).getVideoLocalPathImage(), 2);
			}else if (position == -1){
                Snackbar snackbar = Snackbar.with(mContext)
                        .text(videoEntity.getVideoTitle() + " 设置成功")
                        .textColor(Color.parseColor("#ffffffff"))
                        .color(Color.parseColor("#fffc913a"))
                        .duration(Snackbar.SnackbarDuration.LENGTH_SHORT);
                SnackbarManager.show(snackbar);
            }
		}
	}

    /**
     * Holds the header view as is; onBindViewHolder only binds VideoViewHolder, so the header is
     * never rebound.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

}
