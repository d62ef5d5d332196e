/*
 * Shows the selected ring video on a home tab and offers shortcuts to other screens. It reads a
 * serialized setting and a serialized video list from local storage and picks the video whose id
 * matches the setting's video id. It sizes the video frame to the screen width at the video's
 * aspect ratio, shows the video's cover image, and shows or hides a banner depending on whether
 * this app is an enabled notification listener. Tapping the video steps playback through its
 * states. onResume and setUserVisibleHint reload the video when its stored path has changed and
 * refresh the banner, while onPause and leaving the page pause a playing video by simulating a
 * tap.
 */
package com.miletec.Fragments;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Activitys.ContactsActivity;
import com.miletec.Activitys.LocalCacheActivity;
import com.miletec.Activitys.LocalMediaActivity;
import com.miletec.Activitys.RingActivity;
import com.miletec.Activitys.WebViewActivity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.TextureVideoView;

import java.io.File;
import java.util.List;

public class HomeFragment extends Fragment
{

	/**
	 * Video currently shown; stays null until initialLayoutViewData finds a match, and the reload
	 * checks compare its video path with the stored one.
	 */
	private VideoEntity videoRing;

	/**
	 * relativeLayoutAuto is the banner that opens notification-listener settings;
	 * relativeLayoutPlayinfo is the cover overlay, hidden while the video plays.
	 */
	private RelativeLayout relativeLayoutAuto, relativeLayoutPlayinfo, relativeLayoutRing, relativeLayoutHelp;

	private TextView textViewVideoname;

	private RippleView rippleViewEditvideo, rippleViewContact, rippleViewDownload;

	private ImageView imageViewReplace;

	private FrameLayout frameLayoutVideo;

	private TextureVideoView textureVideoViewHome;
	/**
	 * Raw intent action that openNotificationAccess starts to open the system's
	 * notification-listener settings screen.
	 */
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	/**
	 * Settings.Secure key whose value isEnabled splits on ':' into flattened component names of
	 * enabled listeners.
	 */
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		// Views must be looked up before initialLayoutListener runs, since it sets listeners on
		// these fields.
		initialLayoutView(view);
		initialLayoutListener();

		return view;
	}

	public void initialLayoutView(View view)
	{
		relativeLayoutAuto = (RelativeLayout) view.findViewById(R.id.relativeLayoutAuto);
		relativeLayoutPlayinfo = (RelativeLayout) view.findViewById(R.id.relativeLayoutPlayinfo);
		textViewVideoname = (TextView) view.findViewById(R.id.textViewVideoname);
		imageViewReplace = (ImageView) view.findViewById(R.id.imageViewReplace);
		rippleViewEditvideo = (RippleView) view.findViewById(R.id.rippleViewEditvideo);
		rippleViewContact = (RippleView) view.findViewById(R.id.rippleViewContact);
		rippleViewDownload = (RippleView) view.findViewById(R.id.rippleViewDownload);
		relativeLayoutRing = (RelativeLayout) view.findViewById(R.id.relativeLayoutRing);
		relativeLayoutHelp = (RelativeLayout) view.findViewById(R.id.relativeLayoutHelp);
		textureVideoViewHome = (TextureVideoView) view.findViewById(R.id.textureVideoViewHome);
		frameLayoutVideo = (FrameLayout) view.findViewById(R.id.frameLayoutVideo);
		// Called last so every field it touches is already assigned.
		initialLayoutViewData();
	}

	public void initialLayoutViewData()
	{
		videoRing = getRingVideoInfo();
		if (videoRing == null)
		{
			// No stored video matches the setting: nothing to show; onResume still sets the banner.
			return;
		}
		// Read up front but applied only at the end; the early returns below skip the banner
		// update.
		Boolean isEnabled = isEnabled();
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		int screenWidth = mDisplayMetrics.widthPixels;
		ViewGroup.LayoutParams videoLayoutParams = frameLayoutVideo.getLayoutParams();
		// Float division keeps the fraction before the cast truncates: a 1080 px screen and a
		// 640x360 video give 1080/640 = 1.6875, times 360 = 607.5, so the height is 607.
		videoLayoutParams.height = (int) (((float) screenWidth / videoRing.getVideoWidth())
				* videoRing.getVideoHeight());
		videoLayoutParams.width = screenWidth;

		// A missing cover only raises a snackbar; setup continues.
		if (new File(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage()).exists())
		{
			relativeLayoutPlayinfo.setBackground(new BitmapDrawable(BitmapFactory
					.decodeFile(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage())));
		}
		else
		{
			SnackbarManager.show(Snackbar.with(this.getActivity()).text(videoRing.getVideoTitle() + " 封面文件不存在！")
					.textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a"))
					.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
		}

		// If the video file is missing, every id except 3047 shows a snackbar and returns before
		// the title, frame size and banner are applied; id 3047 instead copies a bundled raw file
		// into the video directory and continues only if the copy succeeds.
		if (!new File(DensityUtil.PS_VIDEOLOCALPATH + videoRing.getVideoLocalPathVideo()).exists())
		{
			if (videoRing.getVideoId() != 3047)
			{
				SnackbarManager.show(Snackbar.with(this.getActivity()).text(videoRing.getVideoTitle() + " 文件不存在！")
						.textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a"))
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
				return;
			}
			boolean isCopied = DensityUtil.copyRawFileToSdcard(this.getActivity(), "default564897233.mp4",
					DensityUtil.PS_VIDEOLOCALPATH);
			if (isCopied == false)
			{
				SnackbarManager.show(Snackbar.with(this.getActivity()).text(videoRing.getVideoTitle() + " 文件不存在！")
						.textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a"))
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
				return;
			}
		}

		// Reached only when the video file exists or the copy succeeded.
		textViewVideoname.setText(videoRing.getVideoTitle());
		// The params changed above are applied here, so the early returns leave the frame's size
		// unapplied.
		frameLayoutVideo.setLayoutParams(videoLayoutParams);

		if (isEnabled)
		{
			relativeLayoutAuto.setVisibility(View.GONE);
		}
		else
		{
			relativeLayoutAuto.setVisibility(View.VISIBLE);
		}
	}

	public void initialLayoutListener()
	{
		// Each tap acts on the player state: INIT or RELEASE plays the file at the video directory
		// plus the entity's path, PAUSE resumes, PLAYING pauses and shows the cover, PREPARING
		// stops and shows the cover. Other states do nothing, and so does every tap while
		// videoRing is null.
		textureVideoViewHome.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (videoRing != null)
				{
					// 点击相应逻辑
					if (textureVideoViewHome.getState() == TextureVideoView.MediaState.INIT
							|| textureVideoViewHome.getState() == TextureVideoView.MediaState.RELEASE)
					{
						textureVideoViewHome.play(DensityUtil.PS_VIDEOLOCALPATH + videoRing.getVideoLocalPathVideo());
						relativeLayoutPlayinfo.setVisibility(View.GONE);

					}
					else if (textureVideoViewHome.getState() == TextureVideoView.MediaState.PAUSE)
					{
						textureVideoViewHome.start();
						relativeLayoutPlayinfo.setVisibility(View.GONE);

					}
					else if (textureVideoViewHome.getState() == TextureVideoView.MediaState.PLAYING)
					{
						textureVideoViewHome.pause();
						relativeLayoutPlayinfo.setVisibility(View.VISIBLE);

					}
					else if (textureVideoViewHome.getState() == TextureVideoView.MediaState.PREPARING)
					{
						textureVideoViewHome.stop();
						relativeLayoutPlayinfo.setVisibility(View.VISIBLE);

					}
				}

			}
		});

		relativeLayoutAuto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openNotificationAccess();
			}
		});

		// Casts the host to MainActivity and switches its pager to index 2.
		imageViewReplace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((MainActivity) getActivity()).mviewPager.setCurrentItem(2);
			}
		});
		rippleViewEditvideo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), LocalMediaActivity.class);
				// Uses request code 0; onActivityResult checks only the result code.
				startActivityForResult(intent, 0);
			}
		});
		rippleViewContact.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), ContactsActivity.class);
				// Boolean extra for ContactsActivity to read.
				intent.putExtra("isFromTongXunLu", true);
				startActivity(intent);
			}
		});
		rippleViewDownload.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), LocalCacheActivity.class);
				startActivity(intent);
			}
		});
		// Gives press feedback. DOWN hides the label and dims to 85%, UP restores both and opens
		// RingActivity, and CANCEL only restores. Returning true consumes DOWN, which is what lets
		// this listener receive the later UP.
		relativeLayoutRing.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					getActivity().findViewById(R.id.textViewRing).setVisibility(View.GONE);
					relativeLayoutRing.setAlpha(0.85f);
					break;
				case MotionEvent.ACTION_UP:
					getActivity().findViewById(R.id.textViewRing).setVisibility(View.VISIBLE);
					relativeLayoutRing.setAlpha(1.0f);
					Intent intent = new Intent();
					intent.setClass(getActivity(), RingActivity.class);
					startActivity(intent);
					break;
				case MotionEvent.ACTION_CANCEL:
					getActivity().findViewById(R.id.textViewRing).setVisibility(View.VISIBLE);
					relativeLayoutRing.setAlpha(1.0f);
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Same press pattern as the ring button; UP opens WebViewActivity with type 2.
		relativeLayoutHelp.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					getActivity().findViewById(R.id.textViewHelp).setVisibility(View.GONE);
					relativeLayoutHelp.setAlpha(0.85f);
					break;
				case MotionEvent.ACTION_UP:
					getActivity().findViewById(R.id.textViewHelp).setVisibility(View.VISIBLE);
					relativeLayoutHelp.setAlpha(1.0f);
					Intent intent = new Intent();
					intent.setClass(getActivity(), WebViewActivity.class);
					intent.putExtra("type", 2);
					startActivity(intent);
					break;
				case MotionEvent.ACTION_CANCEL:
					getActivity().findViewById(R.id.textViewHelp).setVisibility(View.VISIBLE);
					relativeLayoutHelp.setAlpha(1.0f);
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	private void openNotificationAccess()
	{
		startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}

	/**
	 * Returns true at the first listed component whose package equals this app's package. For
	 * example, "a.b/.S:c.d/.T" splits into two names, and each is unflattened and compared. A null
	 * or empty value gives false, and entries that fail to unflatten are skipped.
	 */
	private boolean isEnabled()
	{
		String pkgName = getActivity().getPackageName();
		final String flat = Settings.Secure.getString(getActivity().getContentResolver(),
				ENABLED_NOTIFICATION_LISTENERS);
		if (!TextUtils.isEmpty(flat))
		{
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++)
			{
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null)
				{
					if (TextUtils.equals(pkgName, cn.getPackageName()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Linear search over the deserialized list, where the first entry with the setting's video id
	 * wins. Any exception, including a null setting from getSettingInfo, is printed and yields
	 * null.
	 */
	public VideoEntity getRingVideoInfo()
	{
		VideoEntity ringVideo = null;
		SettingEntity settingEntity = getSettingInfo();
		try
		{
			int videoId = settingEntity.getSettingVideoId();
			String videosStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA,
					VideoEntity.PS_VIDEOS, "");
			// Only the List cast is checked here; each element's type is checked as the loop reads
			// it, and a mismatch lands in the catch.
			List<VideoEntity> videoList = (List<VideoEntity>) DensityUtil.StringToSceneObject(videosStr);
			for (VideoEntity video : videoList)
			{
				if (video.getVideoId() == videoId)
				{
					ringVideo = video;
					break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ringVideo;
	}

	/**
	 * Returns null when reading or deserializing fails or when the cast does not fit.
	 */
	public SettingEntity getSettingInfo()
	{
		SettingEntity setting = null;
		try
		{
			String settingStr = DensityUtil.ReadLocalData(getActivity(), DensityUtil.PS_LOCAL_DATA,
					SettingEntity.PS_SETTING, "");
			setting = (SettingEntity) DensityUtil.StringToSceneObject(settingStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return setting;
	}

	/**
	 * Only delegates to the superclass.
	 */
	@Override
	public LayoutInflater getLayoutInflater(Bundle savedInstanceState)
	{
		return super.getLayoutInflater(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1021 is handled, and only when the makeSuccess extra is true: the pager
		// moves to index 3, then a broadcast with this action goes out for any registered
		// receiver.
		if (resultCode == 1021)
		{
			boolean isMakeSuccess = data.getBooleanExtra("makeSuccess", false);
			if (isMakeSuccess == true)
			{
				((MainActivity) getActivity()).mviewPager.setCurrentItem(3);
				Intent intent = new Intent();
				intent.setAction("com.miletec.MakeFragJump");
				getActivity().sendBroadcast(intent);
			}
		}

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs only when a ring video was loaded before and its local video path has changed
		// since, so returning from another screen with the same selection keeps the player state.
		// getRingVideoInfo() may return null (no stored video matches the setting); the shown
		// video then stays.
		if ((videoRing != null) && getRingVideoInfo() != null && !getRingVideoInfo().getVideoLocalPathVideo().equals(videoRing.getVideoLocalPathVideo()))
		{
			// Mirrors initialLayoutViewData without the video-file check, the raw copy, the
			// snackbars or the banner step, and stops the player before the title and frame switch
			// to the new video.
			videoRing = getRingVideoInfo();
			DisplayMetrics mDisplayMetrics = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
			int screenWidth = mDisplayMetrics.widthPixels;
			ViewGroup.LayoutParams videoLayoutParams = frameLayoutVideo.getLayoutParams();
			videoLayoutParams.height = (int) (((float) screenWidth / videoRing.getVideoWidth()) * videoRing
					.getVideoHeight());
			videoLayoutParams.width = screenWidth;
			if (new File(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage()).exists())
			{
				relativeLayoutPlayinfo.setBackground(new BitmapDrawable(BitmapFactory
						.decodeFile(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage())));
			}
			textureVideoViewHome.stop();
			textViewVideoname.setText(videoRing.getVideoTitle());
			frameLayoutVideo.setLayoutParams(videoLayoutParams);
		}
		// Guards the case where the views have not been looked up yet.
		if (relativeLayoutAuto != null)
		{
			if (isEnabled() == false)
			{
				relativeLayoutAuto.setVisibility(View.VISIBLE);
			}
			else
			{
				relativeLayoutAuto.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onPause()
	{
		super.onPause();
		// performClick runs the video's tap listener, which in PLAYING pauses and shows the cover
		// overlay.
		if (textureVideoViewHome != null && textureVideoViewHome.getState() == TextureVideoView.MediaState.PLAYING)
		{
			textureVideoViewHome.performClick();
		}

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// ViewPager may call this before onCreateView; then videoRing and relativeLayoutAuto are
		// still null, so both blocks below are skipped.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser)
		{
			// Same reload as in onResume, run when the page becomes visible.
			if ((videoRing != null) && getRingVideoInfo() != null && !getRingVideoInfo().getVideoLocalPathVideo().equals(videoRing.getVideoLocalPathVideo()))
			{
				videoRing = getRingVideoInfo();
				Boolean isEnabled = isEnabled();
				DisplayMetrics mDisplayMetrics = new DisplayMetrics();
				this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
				int screenWidth = mDisplayMetrics.widthPixels;
				ViewGroup.LayoutParams videoLayoutParams = frameLayoutVideo.getLayoutParams();
				videoLayoutParams.height = (int) (((float) screenWidth / videoRing.getVideoWidth()) * videoRing
						.getVideoHeight());
				videoLayoutParams.width = screenWidth;
				if (new File(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage()).exists())
				{
					relativeLayoutPlayinfo.setBackground(new BitmapDrawable(BitmapFactory
							.decodeFile(DensityUtil.PS_IMAGELOCALPATH + videoRing.getVideoLocalPathImage())));
				}
				textureVideoViewHome.stop();
				textViewVideoname.setText(videoRing.getVideoTitle());
				frameLayoutVideo.setLayoutParams(videoLayoutParams);
			}
			if (relativeLayoutAuto != null)
			{
				if (isEnabled() == false)
				{
					relativeLayoutAuto.setVisibility(View.VISIBLE);
				}
				else
				{
					relativeLayoutAuto.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// Leaving the page pauses a playing video through the tap listener, just as onPause
			// does.
			if (textureVideoViewHome != null && textureVideoViewHome.getState() == TextureVideoView.MediaState.PLAYING)
			{
				textureVideoViewHome.performClick();
			}
		}
	}

}
