/*
 * Watches telephone call-state changes and shows a video in an overlay window for each call. For
 * an incoming call it plays the contact's video, or the default one from settings. For an outgoing
 * call it picks a random downloaded call video and shows it in a strip at the top of the screen.
 * When the call goes idle, the window is removed, music volume is restored and timing data goes to
 * NetworkUtil.ConversationStatistics; an outgoing video with a jump image and URL is followed by a
 * five-second advert window with a countdown. The listener, the window builders and the countdown
 * handler coordinate only through shared fields such as lastPhoneState, isGoPhone, callOrAdver,
 * vringModel, currentView and the timing fields.
 */
package com.miletec.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.miletec.Entitys.AdvertVideoEntity;
import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.SyncImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * 监听手机电话服务<br/>
 * 目的：弹出播放视频窗口
 * </p>
 */
public class PhoneService extends Service implements SensorEventListener
{
	/**
	 * Used only in onCreate to register the call-state listener. lastPhoneState starts at 0, which
	 * equals CALL_STATE_IDLE, so the first OFFHOOK after the service starts counts as a dial.
	 */
	private TelephonyManager telephonyManager;
	// 手机通话状态
	private int lastPhoneState;
	// 接打电话判断
	// 0初始状态 1拨打电话后正在展示
	private int isGoPhone;

	// 接打电话所用的Window的View对象和xywh
	private WindowManager windowManager;
	/**
	 * Rebuilt each time a window is shown; startAdvertisementModel replaces it with its own
	 * parameters.
	 */
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Holds the overlay added last. The advert countdown, the advert close area,
	 * closeCountingAdvert and reductionVariableOfWindowManager all remove whatever this refers to
	 * at that moment.
	 */
	private View currentView;
	/**
	 * Screen pixel size, refreshed in initVariableOfWindowManager and read by initRingingPhoneView
	 * to scale the incoming video.
	 */
	private int screenHeight;
	private int screenWidth;

	// 移动的View相关
	private float xVideoSpan;

	// 相关点击区域
	private RelativeLayout rl_touchDiv;

	/**
	 * When a contact name is found, the name goes here and the formatted number goes to
	 * tv_phoneNumber; otherwise the number is shown here and tv_phoneNumber is blank.
	 */
	private TextView tv_phoneContact;
	private TextView tv_phoneNumber;
	// 来电与去电识别
	private TextView tv_phoneComing;

	// 视频
	private VideoView videoView;
	/**
	 * Full local path of the video to play. reductionVariableOfWindowManager does nothing while
	 * this is null or empty.
	 */
	private String vringPath;
	/**
	 * Video dimensions, used only as an aspect ratio for window and view sizes.
	 */
	private int videoHeight;
	private int videoWidth;
	/**
	 * The id passed to the statistics call, for both the call window and the advert.
	 */
	int videoId;
	// 设置
	private SettingEntity settingEntity;
	// 来电视频信息
	private VideoEntity videoEntity;
	// 响铃音量
	private int vringVolume;
	// 触摸起点坐标
	private int xSpan;
	/**
	 * Touch-down point for the outgoing window's swipe gesture, paired with xSpan.
	 */
	private int ySpan;
	// 传感器模式下是否能黑屏
	private boolean vringDistance;
	// 是否需要播放此视频
	private boolean vringModel;
	// 广告视频相关
	private AdvertVideoEntity advertVideoEntity;
	// 移动的View相关2
	private int surplusSeconds;
	/**
	 * Advert views, assigned in initAdvertisementView; the countdown handler writes the remaining
	 * seconds into mSurplusSecondsTextView.
	 */
	private ImageView mAdImageView;
	private TextView mSurplusSecondsTextView;
	private RelativeLayout relativeLayout2;
	private int vringId;
	/**
	 * The outgoing video last chosen by getCallVideoInfo. startAdvertisementModel still reads it
	 * after the call has ended.
	 */
	private CallVideoEntity callVideoEntity;
	private AudioManager audioManager;
	// 手机音乐播放音量
	private int musicVolume;
	/**
	 * Reset to 0 before each outgoing lookup. getCallVideoInfo sets it to 1 or -1, and it stays 0
	 * when no video could be chosen.
	 */
	private int callOrAdver;// 1拨打广告 -1拨打电话
	Sensor distanceSensor;
	SensorManager sensorManager;
	/**
	 * Non-null only while the proximity listener is registered; reductionVariableOfWindowManager
	 * unregisters it and clears it.
	 */
	SensorEventListener distanceListener;

	/**
	 * Timestamps from DensityUtil.getTimeStamp: start is taken just before the window is added,
	 * end when it is removed.
	 */
	String startTime;
	String endTime;
	/**
	 * 1 for an incoming call window, 0 for an outgoing one.
	 */
	int converType;
	/**
	 * Reset to 0 for each outgoing call and set to 1 when the advert image area is tapped. Only
	 * the advert countdown reports it.
	 */
	int isJumpTo;

	/**
	 * Posts an empty message so each tick runs in handleMessage. The same instance is passed to
	 * removeCallbacks to cancel a pending tick.
	 */
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			mHandler.sendMessage(mHandler.obtainMessage());
		}
	};

	// 广告窗口倒计时，归零后统计并关闭窗口
	private Handler mHandler = new Handler() {
		// The no-argument Handler binds to the looper of the thread that constructs the service,
		// which is the main thread, so the countdown updates views on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Example: with surplusSeconds 5, ticks one second apart show 4, 3, 2, 1, 0, and the
			// fifth tick reports and closes. After a tap has set it to 0, the next tick reaches -1
			// and closes at once.
			surplusSeconds--;
			mSurplusSecondsTextView.setText(surplusSeconds + "");
			if (surplusSeconds <= 0) {
				// Reports the advert outcome with the outgoing call's start and end times and
				// isJumpTo. This is the only place isJumpTo 1 can be sent.
				NetworkUtil.ConversationStatistics(getApplicationContext(), videoId, startTime, endTime, converType, isJumpTo);
				mHandler.removeCallbacks(mRunnable);
				windowManager.removeView(currentView);
			} else {
				// Reschedules itself. The chain stops only at zero or through removeCallbacks.
				mHandler.postDelayed(mRunnable, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// The listener stays registered for the life of the service.
		telephonyManager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		telephonyManager.listen(new TelephoneListener(),
				PhoneStateListener.LISTEN_CALL_STATE);


		//动态注册广播接收器，用于接收时间变化的广播
		IntentFilter filter = new IntentFilter();
		// ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered at
		// run time. The receiver forwards each tick as a custom broadcast.
		filter.addAction(Intent.ACTION_TIME_TICK);
		registerReceiver(receiver, filter);
	}

	/** Closes the advert window while its countdown still runs; a new call's window takes its place. */
	private void closeCountingAdvert() {
		// surplusSeconds is 0 until an advert starts. The catch covers removeView on a view that
		// is no longer attached, for example one closed through its close area while the count was
		// still above zero.
		if (surplusSeconds > 0 && currentView != null) {
			mHandler.removeCallbacks(mRunnable);
			try {
				windowManager.removeView(currentView);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding always throws, so the service has to be started.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-sends each minute tick under a custom action name.
			PhoneService.this
					.sendBroadcast(new Intent(
							"com.doubleguard.doubleguardapplication.MYBROADCAST"));
		}
	};

	/**
	 * The service's own sensor callbacks do nothing. Proximity events are handled by the anonymous
	 * listener registered in initCallingPhoneView.
	 */
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}

	// 电话状态监听
	// state=1 来电响铃
	// state=2 摘机（拨打或接听）
	// state=0 空闲
	class TelephoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
				// Hang-up first closes any call window, which also reports its statistics.
				case TelephonyManager.CALL_STATE_IDLE:
					// 挂断电话、无状态
					reductionVariableOfWindowManager();
					// 拨打电话结束后展示广告
					if (isGoPhone == 1) {
						// Cleared so that a later idle state not preceded by a dial shows no
						// advert.
						isGoPhone = 0;
						if (callOrAdver == 1) {
							// 广告只跟在设置它的这次去电之后
							callOrAdver = 0;
							// Must be set before startAdvertisementModel, because
							// initAdvertisementView displays this value and the countdown starts
							// from it.
							surplusSeconds = 5;
							startAdvertisementModel();
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// IDLE to OFFHOOK means the user dialled; RINGING to OFFHOOK means an incoming
					// call was answered.
					if (lastPhoneState == TelephonyManager.CALL_STATE_IDLE) {
						// 从空闲直接摘机：拨打电话
						// 关闭仍在展示的广告窗口
						closeCountingAdvert();
						// The callback gives no number for outgoing calls, so it is read from the
						// "phoneNumber" preferences under key "number", falling back to "".
						// MODE_MULTI_PROCESS makes a value written by another process visible
						// here.
						SharedPreferences sharedPreferences = getApplicationContext()
								.getSharedPreferences("phoneNumber",
										Context.MODE_MULTI_PROCESS);
						incomingNumber = sharedPreferences.getString(
								"number", "");
						// Set before the window is built, so the idle branch runs even when no
						// window was shown; the advert still depends on callOrAdver.
						isGoPhone = 1;
						// 弹出去电视频
						initVariableOfWindowManager(state, incomingNumber);
					} else if (lastPhoneState == TelephonyManager.CALL_STATE_RINGING) {
						// 来电被接听，恢复并关闭来电窗口
						reductionVariableOfWindowManager();
					}
					break;
				// A ring during a call (call waiting) or a repeated RINGING event does not open
				// another window.
				case TelephonyManager.CALL_STATE_RINGING:
					// 手机响铃
					if (lastPhoneState != TelephonyManager.CALL_STATE_OFFHOOK
							&& lastPhoneState != TelephonyManager.CALL_STATE_RINGING) {
						// 通话中或已在响铃时不再弹出来电显示窗口
						// 关闭仍在展示的广告窗口
						closeCountingAdvert();
						initVariableOfWindowManager(state, incomingNumber);
					}
					break;
			}
			// Always recorded after the switch, because the next event's branch depends on it.
			lastPhoneState = state;
		}
	}

	// 获取设置信息
	public SettingEntity getSettingInfo() {
		// Returns null when reading or deserialising fails. The caller's first use of the result
		// then throws, and its catch skips the window.
		SettingEntity settingEntity = null;
		try {
			String temp = DensityUtil.ReadLocalData(getApplicationContext(),
					DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
			settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(temp);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return settingEntity;
	}

	// 获取来电号码对应的视频信息
	public VideoEntity getRingVideoInfo(String incomingNumber) {
		// Needs the settingEntity field already loaded for the default video id;
		// initVariableOfWindowManager loads it first. Any exception is printed and the entity
		// built so far is returned.
		VideoEntity videoEntity = new VideoEntity();
		try {
			ContactEntity matchContact = null;// 设置联系人为空联系人
			String temp = DensityUtil.ReadLocalData(getApplicationContext(),
					DensityUtil.PS_LOCAL_DATA, ContactEntity.PS_CONTACTS, "");
			// Empty contact data means no contact can match, so the default video id is used.
			if (!temp.equals("")) {
				List<ContactEntity> contacts = (List<ContactEntity>) DensityUtil
						.StringToSceneObject(temp);
				for (ContactEntity contact : contacts) {
					// 默认情况下没有符合条件的联系人则置空
					if (contact.getContactPhone()
							.replaceAll(" ", "")
							.replaceAll("\\+86", "")
							.equals(incomingNumber.replaceAll(" ", "").replaceAll(
									"\\+86", ""))) {
						// Example: a stored "+86 123 4567 8901" and an incoming "12345678901" both
						// reduce to "12345678901" after spaces and "+86" are stripped, so they
						// match. The first match wins.
						matchContact = contact;
						break;
					}
				}
			}
			if (matchContact == null) {
				// No matching contact, so the default video id from settings is used.
				videoEntity.setVideoId(settingEntity.getSettingVideoId());
			} else {
				videoEntity.setVideoId(matchContact.getContactVideoId());
			}
			temp = DensityUtil.ReadLocalData(getApplicationContext(),
					DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
			List<VideoEntity> videos = (List<VideoEntity>) DensityUtil
					.StringToSceneObject(temp);
			// The first stored video with that id replaces the placeholder. If none matches, only
			// the id is set and the path and size fields keep their defaults.
			for (VideoEntity video : videos) {
				// 得到指定的视频
				if (video.getVideoId() == videoEntity.getVideoId()) {
					videoEntity = video;
					break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return videoEntity;
	}

	// 获取即将展示的去电视频
	public void getCallVideoInfo() {
		// Reads the stored call-video list, picks one entry into the callVideoEntity field and
		// sets callOrAdver from it, then writes the list back as read. With no stored data it
		// changes nothing.
		try {

			String callVideoString = DensityUtil.ReadLocalData(
					getApplicationContext(), DensityUtil.PS_LOCAL_DATA,
					CallVideoEntity.PS_CALLVIDEOS, "");
			if (!callVideoString.equals("")) {
				List<CallVideoEntity> callVideoEntityList = (List<CallVideoEntity>) DensityUtil
						.StringToSceneObject(callVideoString);

				// 剩余可用视频信息列表
				List<Integer> videoRecord = new ArrayList<>();

				// 将要加载的读出的视频对像
				CallVideoEntity callVideoEntity = null;
				// Stays -1 when no downloaded entry has id 446. get(-1) then throws, the catch
				// runs, and callOrAdver stays 0, so the caller shows no window.
				int defaultPosition = -1;
				// 遍历广告视频(过滤没下载的和约定的默认id)
				for (int i = 0; i < callVideoEntityList.size(); i++) {
					// Only entries whose download flag is 1 can be picked.
					if (callVideoEntityList.get(i).getVideoDownload() == 1) {
						// 存储下来
						if (callVideoEntityList.get(i).getVideoId() == 446) {
							defaultPosition = i;
						} else {
							videoRecord.add(i);
						}

					}
				}
				if (videoRecord.isEmpty()) {
					callVideoEntity = callVideoEntityList.get(defaultPosition);
				} else {
					// Example: entries at indices 0 and 2 are downloaded, and index 3 is
					// downloaded with id 446. videoRecord is then [0, 2], one of those two is
					// chosen with equal odds, and index 3 is not used.
					Random random = new Random();
					callVideoEntity = callVideoEntityList.get(videoRecord.get(random
							.nextInt(videoRecord.size())));
				}
				this.callVideoEntity = callVideoEntity;

				// 判断跳转图片与goUrl是否存在
				if (callVideoEntity.getVideoGotoImage().length() != 0
						&& callVideoEntity.getVideoGotoUrl().length() != 0) {
					// An advert follows the call only when both the jump image and the jump URL
					// are non-empty.
					callOrAdver = 1;
				} else {
					callOrAdver = -1;
				}

				// 读出来后存储下来
				DensityUtil.WriteLocalData(
						getApplicationContext(),
						DensityUtil.PS_LOCAL_DATA,
						CallVideoEntity.PS_CALLVIDEOS,
						DensityUtil.SceneObjectToString(callVideoEntityList));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 初始化播放所需变量
	public void initVariableOfWindowManager(int state, String incomingNumber) {
		// Any exception, including a null settingEntity or a failed addView, is logged and leaves
		// no window.
		try {
			// 获取系统设置
			settingEntity = getSettingInfo();
			// Mode 0 turns the feature off. Any other mode shows the window, but vringModel is
			// true only for mode 1, and reductionVariableOfWindowManager acts only while
			// vringModel is true.
			if (settingEntity.getSettingPsModel() != 0) {
				// 背景音乐音量
				vringVolume = settingEntity.getSettingVolume();
				// 传感器模式下是否能黑屏
				vringDistance = settingEntity.getSettingDisModel() == 1;
				// 是否需要播放此视频
				vringModel = settingEntity.getSettingPsModel() == 1;
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// 查看联系人特设
					videoEntity = getRingVideoInfo(incomingNumber);
					vringPath = DensityUtil.PS_VIDEOLOCALPATH
							+ videoEntity.getVideoLocalPathVideo();
					videoHeight = videoEntity.getVideoHeight();
					videoWidth = videoEntity.getVideoWidth();
					videoId = videoEntity.getVideoId();
					// Marks the statistics as an incoming call.
					converType = 1;

				} else {
					// All three are reset before the lookup so that values from an earlier call
					// cannot leak into this one.
					isJumpTo = 0;
					converType = 0;
					callOrAdver = 0;
					getCallVideoInfo();
					// Both branches load the same fields; callOrAdver only decides whether the
					// idle handler later opens the advert.
					if (callOrAdver == 1) {
						vringPath = DensityUtil.PS_VIDEOLOCALPATH
								+ callVideoEntity.getVideoLocalPathVideo();
						videoHeight = callVideoEntity.getVideoHeight();
						videoWidth = callVideoEntity.getVideoWidth();
						videoId = callVideoEntity.getVideoId();
					} else if (callOrAdver == -1) {
						vringPath = DensityUtil.PS_VIDEOLOCALPATH
								+ callVideoEntity.getVideoLocalPathVideo();
						videoHeight = callVideoEntity.getVideoHeight();
						videoWidth = callVideoEntity.getVideoWidth();
						videoId = callVideoEntity.getVideoId();

					} else {
						// 没有已下载的去电视频：本次不弹出窗口
						vringModel = false;
						// Returning here skips the window, and vringModel false makes the hang-up
						// cleanup do nothing.
						return;
					}
				}

				// 首先获取音乐播放音量大小并记录
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Recorded before any volume change so the cleanup can restore it.
				musicVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 初始化WindowManager和其xywh
				windowManager = (WindowManager) getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
				// The two ints are the window type (-1) and flags (4), both replaced below; this
				// constructor leaves width and height at MATCH_PARENT, which the ringing window
				// keeps while the outgoing one is resized below.
				layoutParams = new WindowManager.LayoutParams(-1, 4);

				// 0 means no open or close animation.
				layoutParams.windowAnimations = 0;
				// Overridden a few lines below by RGBA_8888.
				layoutParams.format = PixelFormat.TRANSLUCENT;
				// 按照api版本控制 安卓4.4之前版本和之上分别提供的类型
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// TYPE_TOAST from API 19 on, TYPE_SYSTEM_ALERT before that.
					layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
				} else {
					layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
				}
				layoutParams.format = PixelFormat.RGBA_8888;

				// Not focusable, so key input stays with the dialer. NOT_TOUCH_MODAL lets touches
				// outside the window reach the windows behind it.
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
				// 判断当前的屏幕分辨率尺寸大小 全屏幕按照比例动态适应不同分辨率
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) getApplicationContext()
						.getSystemService(Context.WINDOW_SERVICE);
				// Pixel size of the default display, used for the outgoing window's height and the
				// incoming video's width.
				wm.getDefaultDisplay().getMetrics(dm);
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
				// 设置播放的音量
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					// 来电响铃时调整媒体音量
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							vringVolume, 0);
				} else {
					// 通话期间通话音量调到最大
					audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
							audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
					// 通话期间调整媒体音量
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							vringVolume, 0);
					// Example: a 640x360 video on a 1080x1920 screen gives 360/640*1080 = 607.
					// That is about 0.32 of the height, so it is kept, and 21dp is added. A
					// 480x480 video would give 1080, over half of 1920, so it is capped at 960.
					layoutParams.height = (int) (((videoHeight * 1.0) / videoWidth) * screenWidth);
					// 超大屏幕设置控制最大高度不能超过屏幕高度一半
					if (layoutParams.height * 1.0 / screenHeight > 0.5) {
						layoutParams.height = (int) (0.5 * screenHeight);
					}
					// 添加间隔代码
					layoutParams.height += DensityUtil.dip2px(
							getApplicationContext(), 21);
					// Only the outgoing window is resized; the ringing window keeps the
					// full-screen size from the constructor.
					layoutParams.width = screenWidth;
					layoutParams.gravity = Gravity.TOP;
				}
				startTime = DensityUtil.getTimeStamp();
				// The view must exist before addView. initViewOfWindowManager also starts playback
				// and any proximity listener.
				initViewOfWindowManager(state, incomingNumber);
				windowManager.addView(currentView, layoutParams);
			}
		} catch (Exception ex) {
			Log.d("MYCPHONE", "+++++++++++++++initVariableOfWindowManager");
			ex.printStackTrace();
		}
	}

	// 恢复播放所需变量
	public void reductionVariableOfWindowManager() {
		// Requires a path and vringModel. vringModel is cleared at the end, so later triggers (a
		// swipe, then the idle state) do not repeat the cleanup or the report.
		if (vringPath != null && !vringPath.equals("") && vringModel) {
			try {
				// 关闭扬声器
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
				}

				if (audioManager == null) {
					audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				}
				// 恢复音乐播放音量
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume,
						0);
				// Closes the timing window opened by startTime.
				endTime = DensityUtil.getTimeStamp();
				// 带广告的去电视频由广告窗口负责统计
				if (converType != 0 || callOrAdver != 1) {
					// Sent here for incoming calls and for outgoing calls without an advert,
					// always with isJumpTo 0.
					NetworkUtil.ConversationStatistics(getApplicationContext(), videoId, startTime, endTime, converType, 0);
				}
				// 窗口关闭时注销距离传感器监听
				if (distanceListener != null) {
					// Stops proximity events once the window is gone.
					sensorManager.unregisterListener(distanceListener);
					distanceListener = null;
				}
				// If this throws, the catch skips the line that clears vringModel.
				windowManager.removeView(currentView);
				// 窗口已关闭：之后的挂断/接听/手势不再重复恢复和统计
				vringModel = false;
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	// 获取设置项转向不同的View视图
	public void initViewOfWindowManager(int state, String incomingNumber) {
		// Ring mode 3 gives incoming calls the outgoing-style view, including the proximity and
		// any-direction swipe handling.
		currentView = null;
		if (state == TelephonyManager.CALL_STATE_RINGING) {
			// 来电响铃 设置为3时使用去电视图
			if (settingEntity.getSettingRingModel() == 3) {
				currentView = initCallingPhoneView(incomingNumber);
			} else {
				currentView = initRingingPhoneView(incomingNumber);
			}
		} else {
			// 去电 返回去电视图
			currentView = initCallingPhoneView(incomingNumber);
		}
	}

	// 来电屏幕视图
	public View initRingingPhoneView(String incomingNumber) {
		// Inflated with no parent because the view becomes the root of its own window.
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewPhoneRinging = inflater.inflate(R.layout.view_ringingphone,
				null);// 调用View_ringingphone布局
		videoView = (VideoView) viewPhoneRinging.findViewById(R.id.videoView);
		rl_touchDiv = (RelativeLayout) viewPhoneRinging.findViewById(R.id.touchDiv);
		tv_phoneContact = (TextView) viewPhoneRinging
				.findViewById(R.id.tv_phonecontact);
		tv_phoneNumber = (TextView) viewPhoneRinging
				.findViewById(R.id.tv_phonenumber);
		tv_phoneComing = (TextView) viewPhoneRinging
				.findViewById(R.id.tv_phonecoming);
		// 根据设置切换不同的关闭方式
		switch (settingEntity.getSettingRingModel()) {
			// 右滑关闭
			case 0:
				// 设置开关
				RelativeLayout relativeLayoutTemp = (RelativeLayout) viewPhoneRinging
						.findViewById(R.id.relativeLayoutRingmodel1);
				ImageView imageViewTemp = (ImageView) viewPhoneRinging
						.findViewById(R.id.imageViewRingmodel1);
				ImageView imageViewGoTemp = (ImageView) viewPhoneRinging
						.findViewById(R.id.imageViewRingmodelgo1);
				imageViewTemp.setBackgroundResource(R.drawable.ringphone_1);
				AnimationDrawable draw = (AnimationDrawable) imageViewTemp
						.getBackground();
				draw.start();
				final ViewGroup.LayoutParams layoutParamsGo = imageViewGoTemp
						.getLayoutParams();
				// The drag distance needed to close the window. At a density of 3 that is 720px.
				final int offsetX = DensityUtil
						.dip2px(getApplicationContext(), 240);
				// 拖动结束后恢复原位置
				imageViewGoTemp.setOnTouchListener(new View.OnTouchListener() {
					// 变量
					float downX;
					// Right edge at touch-down, the origin for measuring how far the handle has
					// moved.
					int initRight;

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								downX = motionEvent.getX();
								initRight = view.getRight();
							}
							break;
							case MotionEvent.ACTION_MOVE: {
								float offX = motionEvent.getX() - downX;
								// 不响应左滑
								if (view.getRight() - initRight + offX < 0) {
									// Leftward moves are ignored, so the handle never goes left of
									// where the drag began.
									offX = 0;
								}

								// 右滑特定距离关闭窗口
								if (view.getRight() - initRight + offX >= offsetX) {
									// Closes once the handle's total rightward shift, plus this
									// step, reaches offsetX.
									reductionVariableOfWindowManager();
								}
								// Moves the handle by the step without a new layout pass.
								view.layout(view.getLeft() + (int) offX, view.getTop(),
										view.getRight() + (int) offX, view.getBottom());
							}
							break;
							case MotionEvent.ACTION_UP: {
								// Setting the unchanged layout params forces a relayout, which
								// puts the handle back where the layout places it.
								view.setLayoutParams(layoutParamsGo);
							}
							break;
						}
						// Consuming every event keeps the gesture with this view.
						return true;
					}
				});
				relativeLayoutTemp.setVisibility(View.VISIBLE);
				break;
			case 1:
				RelativeLayout relativeLayoutClick = (RelativeLayout) viewPhoneRinging
						.findViewById(R.id.relativeLayoutRingmodel2);
				// 点击即关闭（不需要动效）
				relativeLayoutClick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// In this mode any tap on the area closes the window.
						reductionVariableOfWindowManager();
					}
				});
				relativeLayoutClick.setVisibility(View.VISIBLE);
				break;
			case 2:
				RelativeLayout relativeLayoutUp = (RelativeLayout) viewPhoneRinging
						.findViewById(R.id.relativeLayoutRingmodel3);
				relativeLayoutUp.setBackgroundResource(R.drawable.ringphone_3);
				AnimationDrawable drawUp = (AnimationDrawable) relativeLayoutUp
						.getBackground();
				drawUp.start();
				// 上滑即关闭
				rl_touchDiv.setOnTouchListener(new View.OnTouchListener() {
					// 变量

					int downY;

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						switch (motionEvent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								downY = (int) motionEvent.getY();
							}
							break;
							case MotionEvent.ACTION_MOVE: {
								int moveY = (int) motionEvent.getY();
								// 上滑
								if (moveY - downY < -200) {
									// An upward move of more than 200px from the touch-down point
									// closes the window.
									reductionVariableOfWindowManager();
								}
							}
							break;
							case MotionEvent.ACTION_UP: {

							}
							break;
						}
						return true;
					}
				});
				relativeLayoutUp.setVisibility(View.VISIBLE);
				break;
		}

		// 电话界面显示信息
		String contactName = DensityUtil.getContactNameFromPhoneNum(getApplication(),
				incomingNumber);
		String phoneNum = DensityUtil.formatOfTelephoneNumber(incomingNumber);
		tv_phoneNumber.setText(contactName == null || contactName.equals("") ? ""
				: phoneNum);
		tv_phoneContact.setText(contactName == null || contactName.equals("") ? phoneNum
				: contactName);
		// 按屏幕高度等比缩放视频并水平居中
		final ViewGroup.LayoutParams layoutParamsV = videoView.getLayoutParams();
		// Scales the video to screen height and centres it. Example: 720x1280 video on 1080x1920
		// gives width 1080 and offset 0. A 1080x1080 video gives width 1920 and offset -420, so it
		// overhangs both sides equally.
		layoutParamsV.width = (int) (((videoWidth * 1.0) / videoHeight) * screenHeight);
		xVideoSpan = (screenWidth - layoutParamsV.width) / 2;
		videoView.setLayoutParams(layoutParamsV);
		videoView.setX(xVideoSpan);
		// vringPath is a local file path, parsed as a URI.
		videoView.setVideoURI(Uri.parse(vringPath));
		videoView.start();
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Restarting on completion makes the video loop for as long as the window is up.
				videoView.start();
			}
		});
		return viewPhoneRinging;
	}

	// 去电屏幕视图
	public View initCallingPhoneView(String incomingNumber) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewPhoneCalling = inflater.inflate(R.layout.view_callingphone,
				null);// 调用View_callingphone布局
		videoView = (VideoView) viewPhoneCalling.findViewById(R.id.videoView);
		rl_touchDiv = (RelativeLayout) viewPhoneCalling.findViewById(R.id.touchDiv);
		tv_phoneContact = (TextView) viewPhoneCalling
				.findViewById(R.id.tv_phonecontact);
		tv_phoneNumber = (TextView) viewPhoneCalling
				.findViewById(R.id.tv_phonenumber);
		tv_phoneComing = (TextView) viewPhoneCalling
				.findViewById(R.id.tv_phonecoming);
		// 设置是否传感器黑屏模式
		if (vringDistance) {
			// Only when the distance setting is 1. The window closes when something comes near the
			// sensor.
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			// 距离传感器
			distanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// 采样频率
			sensorManager.registerListener(distanceListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent sensorEvent) {
					if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
						// 物体靠近时关闭窗口
						if (sensorEvent.values[0] <= 3) {
							// Unregisters itself before the cleanup. The cleanup then unregisters
							// distanceListener again, since that field still refers to this
							// listener.
							sensorManager.unregisterListener(this, distanceSensor);
							reductionVariableOfWindowManager();
						}
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int i) {

				}
			}, distanceSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}

		String contactName = DensityUtil.getContactNameFromPhoneNum(getApplication(),
				incomingNumber);
		String phoneNum = DensityUtil.formatOfTelephoneNumber(incomingNumber);
		tv_phoneNumber.setText(contactName == null || contactName.equals("") ? ""
				: phoneNum);
		tv_phoneContact.setText(contactName == null || contactName.equals("") ? phoneNum
				: contactName);
		try {
			// Playback errors are logged, and the window and its gestures are still set up.
			videoView.setVideoURI(Uri.parse(vringPath));
			videoView.start();
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					videoView.start();
				}
			});
		}
		catch (Exception e){
			e.printStackTrace();
			Log.d("myc", "————————去电视频播放错误");
		}

		// 视频触控 触碰后返回
		// 设置屏幕的手势触控（任意方向滑动超过200px即恢复）
		rl_touchDiv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						xSpan = (int) motionEvent.getX();
						ySpan = (int) motionEvent.getY();
					}
					break;
					case MotionEvent.ACTION_MOVE: {
						int moveX = (int) motionEvent.getX();
						int moveY = (int) motionEvent.getY();
						// A move of more than 200px on either axis from the touch-down point
						// closes the window.
						if (Math.abs(moveY - ySpan) > 200
								|| Math.abs(moveX - xSpan) > 200) {
							reductionVariableOfWindowManager();
						}
					}
					break;
					case MotionEvent.ACTION_UP:
						break;
				}
				// Every event is consumed, so taps on this area do not reach the views beneath it.
				return true;
			}
		});
		return viewPhoneCalling;
	}


	/**
	 * 功能：广告控制启动页面
	 */

	public void startAdvertisementModel() {
		// Runs from the idle handler after an outgoing call. Unlike the call window, the type is
		// always TYPE_SYSTEM_ALERT and the height is not capped at half the screen.
		windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;//使用系统类型弹出层  
		layoutParams.format = PixelFormat.RGBA_8888;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		// 判断当前的屏幕分辨率尺寸大小 全屏幕按照比例动态适应不同分辨率  
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		// Reuses the outgoing video's size. Example: 640x360 on a 1080-wide screen gives 607 plus
		// 21dp.
		layoutParams.height = (int) (((videoHeight * 1.0) / videoWidth) * widthPixels);
		// 添加间隔代码
		layoutParams.height += DensityUtil.dip2px(getApplicationContext(), 21);
		layoutParams.width = widthPixels;
		layoutParams.gravity = Gravity.TOP;
		// The advert content comes from the callVideoEntity picked for the call that just ended.
		currentView = initAdvertisementView(callVideoEntity);
		windowManager.addView(currentView, layoutParams);
	}

	/**
	 * 功能：广告显示
	 */
	public View initAdvertisementView(final CallVideoEntity video) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewPhoneCalling = inflater.inflate(R.layout.view_advertisement, null);

		rl_touchDiv = (RelativeLayout) viewPhoneCalling.findViewById(R.id.touchDiv);

		mAdImageView = (ImageView) viewPhoneCalling.findViewById(R.id.adImageView);

		mSurplusSecondsTextView = (TextView) viewPhoneCalling.findViewById(R.id.surplusSecondsTextView);
		relativeLayout2 = (RelativeLayout) viewPhoneCalling.findViewById(R.id.relativeLayout2);
		// Shows the starting count before the first tick.
		mSurplusSecondsTextView.setText(surplusSeconds + "");
		SyncImageLoader syncImageLoader = new SyncImageLoader();
		String imagePath = DensityUtil.PS_IMAGELOCALPATH
				+ video.getVideoLocalPathGotoImage();

		// The image is applied at once when a drawable is returned, and through the callback when
		// one arrives later.
		Drawable cachedImage = syncImageLoader.loadDrawable(imagePath, new SyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (mAdImageView != null) {
					mAdImageView.setBackgroundDrawable(imageDrawable);
				}
			}
		});

		if (cachedImage != null) {
			mAdImageView.setBackgroundDrawable(cachedImage);
		}

		relativeLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closing here stops the countdown with no statistics call, and surplusSeconds
				// stays above zero.
				mHandler.removeCallbacks(mRunnable);
				windowManager.removeView(currentView);
			}
		});
		rl_touchDiv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Setting the count to 0 makes the next tick, within a second, report with
				// isJumpTo 1 and remove the window.
				isJumpTo=1;
				surplusSeconds = 0;
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoGotoUrl()));
					// Tries the platform browser activity first. If that start throws, the catch
					// sends the URL to any ACTION_VIEW handler.
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					// NEW_TASK is needed to start an activity from a service context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					Log.d("ZYJ", "com.android.browser ERROR");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoGotoUrl()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			}
		});
		// The first tick is scheduled while the view is still being built, so the countdown runs
		// from before addView.
		mHandler.postDelayed(mRunnable, 1000);
		return viewPhoneCalling;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Service.onStartCommand ignores the flags argument; its return value (START_STICKY on
		// current API levels) is what makes the system recreate this service after killing it,
		// and the call-state listener is then registered again in onCreate.
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, then sends the custom broadcast one last time.
		unregisterReceiver(receiver);
		PhoneService.this
				.sendBroadcast(new Intent(
						"com.doubleguard.doubleguardapplication.MYBROADCAST"));
	}

}
