/*
 * Static helpers shared across the app. They build external-storage folder paths and server
 * endpoint URLs; the endpoints come from a host:port read from the "phoneshow.server" system
 * property. Objects are saved as Base64 text of Java serialization in SharedPreferences:
 * SceneObjectToString and WriteLocalData write them, ReadLocalData and StringToSceneObject read
 * them back, and CanDownload and IsPhoneShowLogin rely on that pair. Other helpers format phone
 * numbers and relative times, copy raw resources and files to storage, scan folders for small
 * MP4s, and mux a video track with a looped AAC track. The only mutable shared state is the lazily
 * built pair of filter tables used by getFrom.
 */
package com.miletec.Utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
 * 根据手机的分辨率从px(像素) 的单位 转成为 dp
 */

public class DensityUtil
{

	// Local video path
	public static String PS_VIDEOLOCALPATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "phoneshow"
			+ File.separator + "video" + File.separator;
	// Local img path
	public static String PS_IMAGELOCALPATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "phoneshow"
			+ File.separator + "image" + File.separator;

	// Local audio path
	public static String PS_AUDIOLOCALPATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "phoneshow"
			+ File.separator + "audio" + File.separator;
	// Local opus path
	public static String PS_OPUSLOCALPATH = Environment
			.getExternalStorageDirectory().getPath()
			+ File.separator
			+ "phoneshow"
			+ File.separator + "opus" + File.separator;

	/** Url 私有变量 开始 * */
	// 服务器地址
	public static String REQUEST_SERVERADRESS = System.getProperty("phoneshow.server", "203.0.113.10:8095");
	// 后缀
	public static String REQUEST_API_SUFFIX = ".json";

	// 获取分类
	public static String REQUEST_API_GETCATEGORY = "http://"
			+ REQUEST_SERVERADRESS + "/api102/label/getCategory";
	// 获取标签列表
	public static String REQUEST_API_LABELLIST = "http://"
			+ REQUEST_SERVERADRESS + "/api102/label/labelList";
	// 根据标签Id获取视频列表
	public static String REQUEST_API_LABELSVIDEOSLIST = "http://"
			+ REQUEST_SERVERADRESS + "/api102/labelVideo/labelVideoList/";
	// 更新评论
	public static String REQUEST_API_COMMENT = "http://"
			+ REQUEST_SERVERADRESS + "/api102/comment/save/";
	// 获取评论列表
	public static String REQUEST_API_COMMENTLIST = "http://"
			+ REQUEST_SERVERADRESS + "/api102/comment/getList/";
	// 获取热门视频
	public static String REQUEST_API_HOT = "http://"
			+ REQUEST_SERVERADRESS + "/api102/video/videoList";
	// 视频搜索
	public static String REQUEST_API_SEARCH = "http://"
			+ REQUEST_SERVERADRESS + "/api102/labelVideo/searchList/";
	// 版本更新
	public static String REQUEST_API_VERSIONUPDATE = "http://"
			+ REQUEST_SERVERADRESS + "/api102/version/versionByChannel/";
	// 启动App
	public static String REQUEST_API_STARTUPAPP = "http://"
			+ REQUEST_SERVERADRESS + "/api102/userMessage/save/";
	// 更新用户
	public static String REQUEST_API_USERINFO = "http://"
			+ REQUEST_SERVERADRESS + "/api102/userMessage/update/";
	// 获取拨号时候视频
	public static String REQUEST_API_GETCALLVIDEO = "http://"
			+ REQUEST_SERVERADRESS + "/api102/toVideo/list/";
	// 获取广告視頻
	public static String REQUEST_API_GETADVERTVIDEO = "http://"
			+ REQUEST_SERVERADRESS + "/api102/adVideo/list/";
	// 同步标签信息
	public static String REQUEST_API_SYNCLABELSINFO = "http://"
			+ REQUEST_SERVERADRESS + "/api102/userConcern/userConcernUpdate/";
	// 获取分享链接
	public static String REQUEST_API_SHARELINK = "http://"
			+ REQUEST_SERVERADRESS + "/api102/video/share.html?videoId=";
	// 会话统计
	public static String REQUEST_API_CONVERSATIONSTATISTICS = "http://"
			+ REQUEST_SERVERADRESS + "/api102/app/callSave/";
	// 应用内统计
	public static String REQUEST_API_APPSTATISTICS = "http://"
			+ REQUEST_SERVERADRESS + "/api102/app/appSave/";
	// 热门视频统计
	public static String REQUEST_API_HOTSTATISTICS = "http://"
			+ REQUEST_SERVERADRESS + "/api102/video/rbUpdate/";
	// 获取上传Token
	public static String REQUEST_API_GETUPLOADTOKEN = "http://"
			+ REQUEST_SERVERADRESS + "/api102/dynamic/getToken/";
	// 保存动态
	public static String REQUEST_API_SAVEDYNAMIC = "http://"
			+ REQUEST_SERVERADRESS + "/api102/dynamic/saveDynamic/";
	// 获取动态列表
	public static String REQUEST_API_CIRCLE = "http://"
			+ REQUEST_SERVERADRESS + "/api102/dynamic/getDynamicList/";
	// 保存动态(无需上传视频)
	public static String REQUEST_API_SAVEDYNAMICNOUPLOAD = "http://"
			+ REQUEST_SERVERADRESS + "/api102/dynamic/appAt/";
	// 查询播出中视频
	public static String REQUEST_API_GETGOINGCALLINFO = "http://" + REQUEST_SERVERADRESS+ "/api102/toVideo/getVideoList";
	// 手机号码校验
	public static String REQUEST_API_CHECKPHONENUMBER = "http://"+ REQUEST_SERVERADRESS + "/api102/dynamic/checkPhoneNumber/";
	// 获取轮播列表
	public static String REQUEST_API_CAROUSELLIST = "http://" + REQUEST_SERVERADRESS + "/api102/video/carouselList";
	/** Url 私有变量 结束 * */

	public static String PS_LOCAL_DATA = "PS_LOCAL_DATA";
	/**
	 * Key strings alongside PS_LOCAL_DATA. In this class only PS_LOCAL_DATA is passed, as the
	 * SharedPreferences table name in CanDownload and IsPhoneShowLogin.
	 */
	public static String PS_HISTORICAL_SEARCH = "PS_HISTORICAL_SEARCH";
	public static String PS_HISTORICAL_COMEIN = "PS_HISTORICAL_COMEIN";


	/** Video AllowedContentTypes private property start **/
	public static String[] ALLOWEDCONTENTTYPES_VIDEO = new String[] {
			"video/mp4", "video/mpeg" };
	/** Image AllowedContentTypes private property start **/
	public static String[] ALLOWEDCONTENTTYPES_IMAGE = new String[] {
			"image/jpeg", "image/png" };

	/**
	 * Maps a display title to an audio file name. The double-brace initializer creates an
	 * anonymous HashMap subclass, so iterating it does not follow the order of the put calls.
	 */
	public static Map<String,String>AUDIOMAP=new HashMap<String,String>()
	{{

		put("（浪漫满屋）情侣铃声(Sha La La)", "ps1.acc");
		put("Era-The Mass", "ps2.acc");
		put("啦啦啦德玛西亚", "ps4.acc");
		put("Big Big World（大大世界）", "ps5.acc");
		put("Let It Go ", "ps6.acc");
		put("See You Again（速度与激情7主题曲）", "ps9.acc");
		put("夏洛特烦恼铃声", "ps12.acc");
		put("无敌（美人鱼）宣传曲", "ps15.acc");
		put("你是不是喜欢我呀", "ps19.acc");
		put("朦月(日语好听）", "ps24.acc");
	}};



	/**
	 * Raw list of mipmap resource ids, stored as boxed Integers. Callers must cast the elements
	 * back to int.
	 */
	public static List RINGIMODELS=new ArrayList(){{

		add(R.mipmap.ringmodel1);
		add(R.mipmap.ringmodel2);
		add(R.mipmap.ringmodel3);
		add(R.mipmap.ringmodel4);
	}};

	// 本地存储视频过滤规则
	static List<String> mFilterList;
	/**
	 * Pairs each path fragment in mFilterList with a source label. Both stay null until getMapData
	 * first runs, and getFrom reads this map only after calling getMapData.
	 */
	static Map<String, String> mFilterMap;
	/**
	 * Builds both filter tables on the first call and returns the same list on later calls. Order
	 * in the list matters: getFrom takes the first fragment contained in a path, so longer
	 * fragments such as "dcim/camera/miaopai" must come before their prefix "dcim/camera".
	 */
	public static List<String> getMapData() {

		if (mFilterList != null) {
			return mFilterList;
		}
		mFilterList=new ArrayList<String>();
		mFilterMap=new HashMap<String,String>();
				mFilterMap.put("com.meitu.meipaimv/cache/media_save","美拍");
				mFilterMap.put("dubbing/source","配音秀");
				mFilterMap.put("yymobile/shenqu/camera","手机YY");
				mFilterMap.put("qupai_video","趣拍");
				mFilterMap.put("dcim/xiaoying","小影");
				mFilterMap.put("dcim/meishe","美摄");
				mFilterMap.put("dcim/camera/miaopai","秒拍视频");
				mFilterMap.put("kaipai/video","开拍");
				mFilterMap.put("dcim/camera","微视");
				mFilterMap.put("17rd/17rd videos","快秀视频");
				mFilterMap.put("remix/save","REMIX");
				mFilterMap.put("meigua/camera","美瓜");
				mFilterMap.put("movies","彩视");
				mFilterMap.put("dcim/vlook","微录客");
				mFilterMap.put("lepai","乐拍");
				mFilterMap.put("yoyosang_media/medai/video","优拍");
				mFilterMap.put("duopai/cache/download/video","多拍");
				mFilterMap.put("doupai/drafts","逗拍");
				mFilterMap.put("myvideo/video","我拍");
				mFilterMap.put("mcomics/videos","魔音秀");
				mFilterMap.put("aipai/download/video","爱拍原创");
				mFilterMap.put("bingo/videos","BINGO");
				mFilterMap.put("cuctv/weibo/video","视友");
				mFilterMap.put("dcim/lollicam","棒糖相机");
				mFilterMap.put("dcim/shortvideo/video","柠檬拍拍");
				mFilterMap.put("eyepetizer/download/video","开眼视频");
				mFilterMap.put("line_snapmove","LINE微片");
				mFilterMap.put("dcim/camera/xiaokaxiu","小咖秀");
				mFilterMap.put("tencent/micromsg","微信");
				mFilterMap.put("tencent/mobileqq/shortvideo","QQ");
				mFilterMap.put("gifshow","快手");

				// The list exists alongside the map because a HashMap has no usable order, while
				// getFrom needs a fixed matching priority.
				mFilterList.add("com.meitu.meipaimv/cache/media_save");
				mFilterList.add("dubbing/source");
				mFilterList.add("yymobile/shenqu/camera");
				mFilterList.add("qupai_video");
				mFilterList.add("dcim/xiaoying");
				mFilterList.add("dcim/meishe");
				mFilterList.add("dcim/camera/miaopai");
				mFilterList.add("kaipai/video");
				mFilterList.add("dcim/camera/xiaokaxiu");
				mFilterList.add("dcim/camera");
				mFilterList.add("17rd/17rd videos");
				mFilterList.add("remix/save");
				mFilterList.add("meigua/camera");
				mFilterList.add("movies");
				mFilterList.add("dcim/vlook");
				mFilterList.add("lepai");
				mFilterList.add("yoyosang_media/medai/video");
				mFilterList.add("duopai/cache/download/video");
				mFilterList.add("doupai/drafts");
				mFilterList.add("myvideo/video");
				mFilterList.add("mcomics/videos");
				mFilterList.add("aipai/download/video");
				mFilterList.add("bingo/videos");
				mFilterList.add("cuctv/weibo/video");
				mFilterList.add("dcim/lollicam");
				mFilterList.add("dcim/shortvideo/video");
				mFilterList.add("eyepetizer/download/video");
				mFilterList.add("line_snapmove");
				mFilterList.add("tencent/micromsg");
				mFilterList.add("tencent/mobileqq/shortvideo");
				mFilterList.add("gifshow");

		return mFilterList;

	}

	/**
	 * Returns the label of the first fragment in priority order that occurs as a case-sensitive
	 * substring of the path. For example, ".../dcim/camera/miaopai/a.mp4" matches
	 * "dcim/camera/miaopai" before "dcim/camera" is tried. Paths that match nothing get "其他".
	 */
	public static String getFrom(String string) {
		List<String> filterList = getMapData();
		for (int i = 0; i < filterList.size(); i++) {
			if (string.contains(filterList.get(i))) {
				return mFilterMap.get(filterList.get(i));
			}
		}
		return "其他";
	}

	/**
	 * Java-serializes the object and Base64-encodes the bytes with DEFAULT flags, which inserts
	 * line breaks. The object graph must be Serializable or writeObject throws.
	 * StringToSceneObject reverses this step.
	 */
	public static String SceneObjectToString(Object SceneObject)
			throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream = new ObjectOutputStream(
				byteArrayOutputStream);
		objectOutputStream.writeObject(SceneObject);
		String SceneListString = new String(Base64.encode(
				byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
		objectOutputStream.close();
		return SceneListString;
	}

	/**
	 * Compares times as seconds since midnight, with both bounds inclusive. Example: "08:00:00"
	 * gives 28800 and "22:30:00" gives 81000, so a current time of 12:00:00 (43200) returns true.
	 * Each argument must have exactly hour, minute and second parts; otherwise the split or
	 * parseInt throws.
	 */
	public static boolean IsInTimeInterval(String startTime, String endTime) {
		Calendar c = Calendar.getInstance();
		int timeCurrent = 0;
		int hourCurrent = c.get(Calendar.HOUR_OF_DAY);
		int minuteCurrent = c.get(Calendar.MINUTE);
		int secondCurrent = c.get(Calendar.SECOND);
		timeCurrent = hourCurrent * 3600 + minuteCurrent * 60 + secondCurrent;

		String[] startString = startTime.split(":");
		int timeStart = 0;
		int hourStart = Integer.parseInt(startString[0]);
		int minuteStart = Integer.parseInt(startString[1]);
		int secondStart = Integer.parseInt(startString[2]);
		timeStart = hourStart * 3600 + minuteStart * 60 + secondStart;

		String[] endString = endTime.split(":");
		int timeEnd = 0;
		int hourEnd = Integer.parseInt(endString[0]);
		int minuteEnd = Integer.parseInt(endString[1]);
		int secondEnd = Integer.parseInt(endString[2]);
		timeEnd = hourEnd * 3600 + minuteEnd * 60 + secondEnd;

		if (timeCurrent >= timeStart && timeCurrent <= timeEnd) {
			return true;
		}
		return false;
	}

	/**
	 * Both bounds are exclusive and use "yyyy-MM-dd HH:mm:ss" in the default time zone. A string
	 * that cannot be parsed is logged and the result is false.
	 */
	public static boolean IsInDateInterval(String startTime, String endTime) {
		boolean inInterval = false;
		try {
			Date dateStart = null;
			Date dateEnd = null;
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			dateStart = dateFormat.parse(startTime);
			dateEnd = dateFormat.parse(endTime);
			Date dateCurrent = new Date(System.currentTimeMillis());
			if (dateCurrent.after(dateStart) && dateCurrent.before(dateEnd)) {
				inInterval = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return inInterval;

	}

	/**
	 * 创建uuid
	 * 
	 * @return
	 */
	public static String CreateUUID() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	/**
	 * 获取应用版本名字
	 */
	public static String GetAppVersionName(Context context) {
		// Reads versionName from GetPackageInfo, the same lookup GetAppVersionCode uses for
		// versionCode.
		PackageInfo pi = GetPackageInfo(context);
		return pi.versionName;
	}

	public static int GetAppVersionCode(Context context) {
		PackageInfo pi = GetPackageInfo(context);
		return pi.versionCode;
	}

	/** 获取全局变量配置 */
	public static PackageInfo GetPackageInfo(Context context) {
		PackageInfo pi = null;
		try {
			PackageManager pm = context.getPackageManager();
			pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pi;
	}

	public static TelephonyManager GetTelephonyManager(Context context) {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * getDeviceId needs the READ_PHONE_STATE permission.
	 */
	public static String GetIMEI(Context context) {
		return GetTelephonyManager(context).getDeviceId();
	}

	public static String GetPhoneBrand() {
		return android.os.Build.BRAND;
	}

	public static String GetPhoneModel() {
		return android.os.Build.MODEL;
	}

	public static String GetDeviceSoftwareVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Returns the size as "width*height", for example "1080*1920". The values follow the current
	 * orientation.
	 */
	public static String GetPhoneResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return "" + dm.widthPixels + "*" + dm.heightPixels;
	}

	/**
	 * Reverses SceneObjectToString: it decodes the Base64 text, then reads one serialized object.
	 * Input that is not such a stream throws, and callers decide the fallback in their catch
	 * blocks.
	 */
	public static Object StringToSceneObject(String SceneString)
			throws StreamCorruptedException, IOException,
			ClassNotFoundException {

		byte[] mobileBytes = Base64.decode(SceneString.getBytes(),
				Base64.DEFAULT);
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				mobileBytes);
		ObjectInputStream objectInputStream = new ObjectInputStream(
				byteArrayInputStream);
		Object SceneObject = objectInputStream.readObject();
		objectInputStream.close();

		return SceneObject;
	}

	/** 名字:WriteLocalData 功能:本地存储 */
	public static Boolean WriteLocalData(Context context, String tableName,
			String fieldName, String fieldValue) {
		Boolean iResult = false;
		SharedPreferences preferences = context.getSharedPreferences(
				tableName, context.MODE_PRIVATE | context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(fieldName, fieldValue);
		iResult = editor.commit();
		return iResult;
	}

	/** 名字:ReadLocalData 功能:读取本地 */
	public static String ReadLocalData(Context context, String tableName,
			String fieldName, String defaultValue) {
		// Returns defaultValue when the key has never been written.
		String iResult = defaultValue;
		SharedPreferences preferences = context.getSharedPreferences(
				tableName, Context.MODE_PRIVATE | context.MODE_MULTI_PROCESS);
		iResult = preferences.getString(fieldName, defaultValue);
		return iResult;
	}

	// 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. Example: at
		// density 1.5, 15dp gives 22.5 + 0.5 = 23.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 根据手机的分辨率从px(像素) 的单位 转成为 dp
	public static int px2dip(Context context, float pxValue) {
		// Same rounding in the other direction. Example: at density 3.0, 100px gives 33.33 + 0.5 =
		// 33.83, which truncates to 33.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	public static int MaxVolumeOfPhoneMedia(Context context) {
		AudioManager audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Returns the highest volume index of the music stream, not its current level.
		return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/*
	 * 将空白音频 empty.wav 设为系统默认来电铃声
	 */

	public static void SetRingtoneNull(Context context) {
		// Must run first so the empty.wav file exists on storage before it is registered.
		// copyRawToSdcard writes PS_VIDEOLOCALPATH + "/empty.wav", and the doubled separator
		// resolves to the same file read below.
		copyRawToSdcard(context);
		try {
			File sdfile = new File(PS_VIDEOLOCALPATH + "empty.wav");
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			// Flags the entry as a ringtone only, so it is not offered as a notification, alarm or
			// music track.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile
					.getAbsolutePath());
			// insert returns the URI of the new media row, which then becomes the default
			// incoming-call ringtone. Changing that default needs the WRITE_SETTINGS permission,
			// and any failure is only printed.
			Uri newUri = context.getContentResolver().insert(uri, values);
			RingtoneManager.setActualDefaultRingtoneUri(context,
					RingtoneManager.TYPE_RINGTONE, newUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the raw resource named "empty" by name at run time. The copy is skipped whenever the
	 * target file already exists, whatever its size, and the folder is created before the stream
	 * is opened.
	 */
	public static void copyRawToSdcard(Context context) {
		int id = context.getResources().getIdentifier("empty", "raw",
				context.getPackageName());
		String path = PS_VIDEOLOCALPATH + "/empty.wav";
		File emptyFile = new File(path);
		if (!emptyFile.exists()) {
			createFileDir(PS_VIDEOLOCALPATH);
			try {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(path)));
				BufferedInputStream in = new BufferedInputStream(
						context.getResources().openRawResource(id));
				byte[] buff = new byte[in.available()];
				int len = 0;
				// Copies one buffer at a time until read reports no more bytes, then closes both
				// streams. An exception before the close calls leaves the streams to be reclaimed
				// later.
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
					out.flush();
				}
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same copy pattern as copyRawToSdcard, for a raw video resource placed in the video folder.
	 */
	public static void copyRawVideoToSdcard(Context context) {
		int id = context.getResources().getIdentifier("default564897234",
				"raw", context.getPackageName());
		String path = PS_VIDEOLOCALPATH + "/default564897234.mp4";
		File targetFile = new File(path);
		if (!targetFile.exists()) {
			createFileDir(PS_VIDEOLOCALPATH);
			try {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(path)));
				BufferedInputStream in = new BufferedInputStream(
						context.getResources().openRawResource(id));
				byte[] buff = new byte[in.available()];
				int len = 0;
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
					out.flush();
				}
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same copy pattern, for a raw image resource placed in the image folder.
	 */
	public static void copyRawImageToSdcard(Context context) {
		int id = context.getResources().getIdentifier("default564897243",
				"raw", context.getPackageName());
		String path = PS_IMAGELOCALPATH + "/default564897243.jpg";
		File targetFile = new File(path);
		if (!targetFile.exists()) {
			createFileDir(PS_IMAGELOCALPATH);
			try {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(path)));
				BufferedInputStream in = new BufferedInputStream(
						context.getResources().openRawResource(id));
				byte[] buff = new byte[in.available()];
				int len = 0;
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
					out.flush();
				}
				out.close();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * mkdirs also creates any missing parent folders. Its boolean result is ignored, so a failure
	 * shows up later when a stream is opened.
	 */
	public static void createFileDir(String filePath) {
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Returns the display name of the first matching contact, or "" when nothing matches. Numbers
	 * shorter than 11 characters are passed to LIKE unchanged, so they match only an identical
	 * stored number (barring % or _ in the input). An 11-character number such as "13800138000"
	 * becomes "%1%3%8%0%0%1%3%8%0%0%0".
	 */
	public static String getContactNameFromPhoneNum(Context context, String num) {
		String contactName = "";
		String phoneNum = num;
		char[] numChar = phoneNum.toCharArray();
		String sqlNum = phoneNum;
		// Numbers longer than 11 characters are first tried as an exact match. If no name is
		// found, phoneNum is cut to its last 11 characters (dropping a +86 prefix) for the LIKE
		// pattern below.
		if (phoneNum.length() > 11) {
			ContentResolver cr = context.getContentResolver();
			Cursor pCur = cr.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
					new String[] { phoneNum }, null);
			if (pCur.moveToFirst()) {
				contactName = pCur
						.getString(pCur
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			}
			pCur.close();
			if (contactName.equals("")) {
				phoneNum = phoneNum.substring(phoneNum.length() - 11);
				System.out.println(phoneNum);
			}
		}
		// Covers raw 11-digit input, numbers trimmed to 11 above, and long numbers whose exact
		// lookup already found a name. That last case is not trimmed, so it gets a pattern built
		// from every character.
		if (phoneNum.length() >= 11) {
			sqlNum = "";
			numChar = phoneNum.toCharArray();
			for (int i = 0; i < numChar.length; i++) {
				// Builds a LIKE pattern with "%" before each digit. For
				// example, "138" becomes "%1%3%8", which matches any stored number holding those
				// digits in that order with anything between them. This matters because contacts
				// may store numbers with spaces or dashes.
				sqlNum += "%" + numChar[i];
			}
		}

		// This query always runs. If it finds a row, its name replaces any name from the exact
		// lookup; if not, the earlier name or "" is kept.
		ContentResolver cr = context.getContentResolver();
		Cursor pCur = cr.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
				new String[] { sqlNum }, null);
		if (pCur.moveToFirst()) {
			contactName = pCur
					.getString(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		pCur.close();
		return contactName;
	}

	/**
	 * 功能:手机号码校验
	 */
	public static boolean isMobile(String mobiles) {
		/*
		 * 11位数字，第一位为1，第二位为3、4、5、7或8
		 */
		String regex = "^[1][3,4,5,8,7][0-9]{9}$";
		// matches() requires the whole string to fit the pattern. "13812345678" passes, while
		// "+8613812345678" or a number containing spaces fails.
		return Pattern.compile(regex).matcher(mobiles).matches();
	}

	/**
	 * @Description 得到固定电话的区号
	 * @Param
	 * @Return 类型 区号or空
	 */
	public static String getZipFromHomephone(String strNumber) {
		// Group 1 captures the area code: "010", "02" plus one digit, or "0", a digit from 3 to 9
		// and two more digits. Six to eight subscriber digits must follow. Example: "075512345678"
		// yields "0755". Input with dashes or spaces does not match, and null is returned.
		String regex = "^(010|02\\d|0[3-9]\\d{2})\\d{6,8}$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(strNumber);
		String retVal = null;
		if (matcher.find()) {
			retVal = matcher.group(1);
		}
		return retVal;
	}

	/**
	 * 功能:格式化手机号，添加空格
	 */
	public static String formatOfTelephoneNumber(String phoneNumber) {
		// The second insert index counts the space already added. Example: "13812345678" becomes
		// "138 12345678" and then "138 1234 5678".
		if (isMobile(phoneNumber)) {
			StringBuffer numberPhoneBuffer = new StringBuffer(phoneNumber);
			numberPhoneBuffer.insert(3, ' ');
			numberPhoneBuffer.insert(8, ' ');
			phoneNumber = numberPhoneBuffer.toString();
		} else {
			// Landlines get one space after the area code, so "01012345678" becomes "010
			// 12345678". Anything matching neither pattern is returned unchanged.
			String areaCode = getZipFromHomephone(phoneNumber);
			if (areaCode != null) {
				StringBuffer numberPhoneBuffer = new StringBuffer(phoneNumber);
				numberPhoneBuffer.insert(areaCode.length(), ' ');
				phoneNumber = numberPhoneBuffer.toString();
			}
		}
		return phoneNumber;
	}
	/**
	 * Map转换成String
	 * @param map
	 * @return String
	 */
	public static String transMapToString(Map map){
        // Writes key'value pairs joined by "^" in the map's iteration order, with a null value
        // written as empty. Example: {a=1, b=null} becomes "a'1^b'". Keys or values containing '
        // or ^ cannot be split back apart by transStringToMap.
        java.util.Map.Entry entry;
        StringBuffer sb = new StringBuffer();
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            entry = (java.util.Map.Entry)iterator.next();
            sb.append(entry.getKey().toString()).append( "'" ).append(null==entry.getValue()?"":
                entry.getValue().toString()).append (iterator.hasNext() ? "^" : "");
        }
        return sb.toString();
    }
	/**
	 * String转换成Map
	 * @param mapString
	 * @return Map
	 */
	public static Map transStringToMap(String mapString){
        // The loop's update clause runs after its body, so each "^" segment is tokenized into
        // items and then put into the map. StringTokenizer skips empty tokens, so "a'1^b'" gives
        // {a=1, b=null}, and an empty input gives an empty map. Any text after a second ' in a
        // segment is dropped.
        Map map = new HashMap();
        StringTokenizer items;
        for(StringTokenizer entrys = new StringTokenizer(mapString, "^");
            entrys.hasMoreTokens();
            map.put(items.nextToken(), items.hasMoreTokens() ? items.nextToken() : null))
            items = new StringTokenizer(entrys.nextToken(), "'");
        return map;
    }
	
	/**
	 * 全角转半角
	 * @param input String.
	 * @return 半角字符串
	 */
	public static String ToDBC(String input) {
	        char[] c = input.toCharArray();
	        for (int i = 0; i < c.length; i++) {
	          // 12288 is the ideographic space U+3000, which maps to an ASCII space.
	          if (c[i] == 12288) {
	            c[i] = ' ';
	            continue;
	          }
	         
	          // Full-width forms U+FF01 to U+FF5E lie exactly 65248 above ASCII "!" to "~".
	          // Example: 'Ａ' (65313) becomes 'A' (65). All other characters pass through
	          // unchanged.
	          if (c[i] > 65280 && c[i] < 65375)
	             c[i] = (char) (c[i] - 65248);
	          }
	        return new String(c);
	 }

	public static String getTimeStamp() {
		// Milliseconds since the epoch as a decimal string. VideoCountAudioSynthesis also uses it
		// as the output file name.
		return Long.toString(System.currentTimeMillis());
	}

	public static String GetDateToString(long time) {
		Date d = new Date(time);
		// Formats in the default time zone, with the same pattern IsInDateInterval parses.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sf.format(d);
	}

	/**
	 *需要在时间戳基础上加“前”字
	 * @param timeStr 毫秒时间戳
	 * @return
	 */
	public static String getStandardDate(String timeStr) {

		StringBuffer sb = new StringBuffer();

		long t = Long.parseLong(timeStr);
		// Elapsed milliseconds since the given timestamp. A future timestamp gives a negative
		// value, and every unit below is then at most zero, so the result is "刚刚".
		long time = System.currentTimeMillis() - t;//毫秒时间戳
		// time / 1000 is integer division, so seconds are truncated. The other units divide by a
		// float last and are rounded up. Example for 90000 ms: seconds 90, minute 2, hour 1, day
		// 1.
		long seconds = (long) Math.ceil(time / 1000);//秒前
		long minute = (long) Math.ceil(time / 60 / 1000.0f);// 分钟前
		long hour = (long) Math.ceil(time / 60 / 60 / 1000.0f);// 小时
		long day = (long) Math.ceil(time / 24 / 60 / 60 / 1000.0f);// 天

		// Each test "x - 1 > 0" means x >= 2. Tracing 90000 ms: day and hour are 1, minute is 2,
		// so the result is "2分钟前". For 30000 ms, minute is 1 and seconds is 30, giving "30秒前".
		// Under 2000 ms gives "刚刚".
		if (day - 1 > 0) {
			sb.append(day + "天");
		} else if (hour - 1 > 0) {
			// When day is exactly 1, the rounded-up hour count can reach 24, which is shown as
			// "1天" rather than "24小时".
			if (hour >= 24) {
				sb.append("1天");
			} else {
				sb.append(hour + "小时");
			}
		} else if (minute - 1 > 0) {
			if (minute == 60) {
				sb.append("1小时");
			} else {
				sb.append(minute + "分钟");
			}
		} else if (seconds - 1 > 0) {
			if (seconds == 60) {
				sb.append("1分钟");
			} else {
				sb.append(seconds + "秒");
			}
		} else {
			sb.append("刚刚");
		}
		// Every result except "刚刚" gets the "前" suffix.
		if(!sb.toString().equals("刚刚")){
			sb.append("前");
		}
		return sb.toString();
	}

	public static boolean IsWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is null when the device is offline, and the method then returns
		// false. Reading it needs the ACCESS_NETWORK_STATE permission.
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the saved SettingEntity. When its wifi setting is 1, downloading is allowed on any
	 * network; any other value requires Wi-Fi. Any exception while reading or decoding the
	 * settings returns false.
	 */
	public static boolean CanDownload(Context mContext) {
		boolean canDownload = true;
		try {
			String setString = DensityUtil.ReadLocalData(mContext,
					DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
			SettingEntity settingEntity = (SettingEntity) DensityUtil
					.StringToSceneObject(setString);
			if (settingEntity.getSettingWifi() != 1) {
				if (!DensityUtil.IsWifi(mContext)) {
					canDownload = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			canDownload = false;
		}
		return canDownload;

	}

	/**
	 * True only when the saved UserEntity has a non-empty phone number. Any read or decode failure
	 * leaves the result false.
	 */
	public static boolean IsPhoneShowLogin(Context context) {
		boolean IsLogin = false;
		try {
			String userStr = DensityUtil.ReadLocalData(context,
					DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			UserEntity userEntity = (UserEntity) DensityUtil
					.StringToSceneObject(userStr);
			if (userEntity.getUserPhone() != null
					&& !userEntity.getUserPhone().equals("")) {
				IsLogin = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IsLogin;
	}

	/** 设置图库不显示视频或图片 */
	public static void SetFileOfMediaHide(File file) {
		// A ".nomedia" file inside a folder makes the media scanner skip that folder. An existing
		// marker is left untouched, and file must be a directory for the marker to land inside it.
		File nomedia = new File(file, ".nomedia");
		if (!nomedia.exists()) {
			try {
				nomedia.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 得到20M内的视频文件（递归循环）
	 */
	public static void getVideoFile(final List<File> list, File file) {// 传入的是文件夹
		// listFiles is used only for the filter's side effects; the returned array is discarded
		// and results go into list. The extension test starts at the first dot, so "a.b.mp4" is
		// skipped. Only entries with no dot in their name are checked as directories and recursed
		// into. Kept files are under 20 MB after rounding to two decimals and their path does not
		// contain "phoneshow".
		file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				int i = name .indexOf('.');
				if (i != -1) {
					if (name.substring(i).equalsIgnoreCase(".mp4")) {// 判断是否为MP4结尾
						if (formetFileSize(getFileSizes(file)) < 20) {// 过滤小于20M视频
							if(!file.getAbsolutePath().contains("phoneshow")){// 过滤自己的文件
								Log.d("PSLOG",file.getAbsolutePath());
								list.add(file);
								return true;
							}
						}
					}
				} else if (file.isDirectory()) {
					getVideoFile(list, file);
				}
				return false;

			}
		});

	}
	/*
	 * 得到自己文件夹20M内的视频文件（递归循环）
	 */
	public static void getVideoFile(final List<File> list) {// 传入的是文件夹
		File file = new File(DensityUtil.PS_OPUSLOCALPATH);
		// Scans the app's own opus folder, so there is no "phoneshow" exclusion here. If the
		// folder does not exist, listFiles returns null, which is discarded.
		file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String name = file.getName();
				int i = name .indexOf('.');
				if (i != -1) {
					if (name.substring(i).equalsIgnoreCase(".mp4")) {// 判断是否为MP4结尾
						if (formetFileSize(getFileSizes(file)) < 20) {// 过滤20M视频
							Log.d("PSLOG",file.getAbsolutePath());
							list.add(file);
							return true;
						}
					}
				} else if (file.isDirectory()) {
					// 以同一过滤器扫描子文件夹
					file.listFiles(this);
				}
				return false;

			}
		});

	}
	/**
	 * 取得文件大小
	 *
	 * @param f
	 * @return
	 */
	public static long getFileSizes(File f) {
		// A missing file gives 0. For an existing local file, available() on a freshly opened
		// stream reports the bytes left to read, which is taken as the size.
		long size = 0;
		if (f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				size = fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} else {
			System.out.println("文件不存在");
		}
		return size;
	}

	/**
	 * 转换文件大小(MB)
	 *
	 * @param fileS
	 * @return
	 */

	public static Double formetFileSize(long fileS) {// 转换文件大小
		// Converts bytes to megabytes rounded to two decimals by formatting and then parsing.
		// Example: 1572864 bytes gives "1.50", parsed as 1.5.
		DecimalFormat df = new DecimalFormat("#.00");
		Double fileSize = Double.parseDouble(df.format((double) fileS / (1024 * 1024)));
		return fileSize;
	}

	/**
	 * 拷贝raw资源文件到SD卡
	 *
	 * @param context
	 * @param filePath
	 *            sd卡路径
	 * @param fileName
	 * @return 是否成功
	 */
	public static boolean copyRawFileToSdcard(Context context, String fileName, String filePath) {
		// The resource name is the part of fileName before its first dot, so "ps1.acc" looks up
		// raw "ps1". filePath must end with a separator because it is concatenated directly with
		// fileName.
		boolean success=true;
		String[] fileNames = fileName.split("\\.");
		int id = context.getResources().getIdentifier(fileNames[0], "raw",
				context.getPackageName());
		String path = filePath + fileName;
		File targetFile = new File(path);
		// An existing non-empty file counts as already copied. A zero-length file is deleted and
		// copied again.
		if (targetFile.exists() && targetFile.length()!=0) {
			return success;
		}else{
			targetFile.delete();
			createFileDir(filePath);
			try {
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(new File(path)));
				BufferedInputStream in = new BufferedInputStream(
						context.getResources().openRawResource(id));
				byte[] buff = new byte[in.available()];
				int len = 0;
				while ((len = in.read(buff)) > 0) {
					out.write(buff, 0, len);
					out.flush();
				}
				out.close();
				in.close();
			} catch (Exception e) {
				// A missing resource id is 0, which makes openRawResource throw. That exception,
				// like any other copy failure, returns false.
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

	/**
	 * 视频和音频合成去掉视频配音，音频循环铺满视频时长
	 * @return 合成后的视频路径，失败为null
	 */
	public static String VideoCountAudioSynthesis(Context context, String videoPath,String audioPath) {
		// Returns the path of a new MP4 holding the video track of videoPath and audioPath's AAC
		// repeated to the video's length, or null on any failure.
		String outputPath=null;
		try {
			DataSource videoFile = new FileDataSourceImpl(videoPath);
			AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioPath));
			MediaPlayer aacPlayer = MediaPlayer.create(context, Uri.fromFile(new File(audioPath)));
			// Durations come from MediaPlayer in milliseconds and are truncated to whole seconds.
			int aacTime= aacPlayer.getDuration()/1000;
			aacPlayer.release();
			MediaPlayer mp4Player = MediaPlayer.create(context, Uri.fromFile(new File(videoPath)));
			int mp4Time=mp4Player.getDuration()/1000;
			mp4Player.release();
			// Example: a 25 s video and a 10 s clip give repeatCount 2 and overplus 5, so the clip
			// plays fully twice and then for five more seconds.
			int repeatCount=mp4Time/aacTime;
			int overplus=mp4Time%aacTime;
			List<Track> videoTracks = MovieCreator.build(videoFile).getTracks();
			Track h264Track = null;
			for (Track t : videoTracks) {
				// Only a track whose handler contains "vid" is kept, and the last such track wins.
				// The video file's own audio tracks are therefore dropped.
				if (t.getHandler().contains("vid")) {// 取视频轨道
					h264Track = t;
				}
			}
			List<Track> audioTracks = new LinkedList<Track>();
			for(int i=0;i<repeatCount;i++){
				audioTracks.add(aacTrack);
			}
			// Assumes AAC samples are spread evenly over the clip. Example: 430 samples over 10 s
			// is 43 per second, times 5 leftover seconds, gives 215 samples.
			int endSamples = (int) ((1.0* aacTrack.getSamples().size()/aacTime) * overplus);
			audioTracks.add(new CroppedTrack(aacTrack,0, endSamples));// 可根据需要进行裁剪
			Movie movie = new Movie();
			movie.addTrack(h264Track);
			// AppendTrack plays the listed audio tracks one after another, forming the single
			// audio track of the new movie.
			movie.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			Container mp4file = new DefaultMp4Builder().build(movie);
			// Writes "<timestamp>.mp4" into the video's own folder. The folder part already ends
			// with a separator, so the path holds a doubled separator, which resolves to the same
			// folder.
			outputPath=videoPath.substring(0,(videoPath.lastIndexOf (File.separator))+1)+File.separator+
					getTimeStamp()+".mp4";
			FileOutputStream fileOutputStream = new FileOutputStream(new File(outputPath));
			FileChannel fc = fileOutputStream.getChannel();
			mp4file.writeContainer(fc);
			fileOutputStream.close();
		}catch (Exception e){
			e.printStackTrace();
			outputPath = null;
		}
		return outputPath;
	}
	/**
	 * 复制单个文件
	 * @param oldPath String 原文件路径 如：c:/fqf.txt
	 * @param newPath String 复制后路径 如：f:/fqf.txt
	 * @return int 0成功，-1出错
	 */
	public static int copyFile(String oldPath, String newPath) {
		// Creates the parent folder of newPath first and overwrites any file already at newPath.
		// If the source does not exist, nothing is copied and 0 is still returned; only an
		// exception gives -1.
		int result=0;
		try {
			File newDir=new File(newPath.substring(0,newPath.lastIndexOf (File.separator)+1));
			if (!newDir.exists()){
				newDir.mkdirs();
			}
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				InputStream inStream = new FileInputStream(oldPath); //读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[inStream.available()];
				int length;
				while ( (length = inStream.read(buffer)) > 0) {
					fs.write(buffer, 0, length);
					fs.flush();
				}
				fs.close();
				inStream.close();
			}
		}
		catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
			result=-1;
		}
		return result;
	}

	/**
	 * 复制整个文件夹内容
	 * @param oldPath String 原文件路径 如：c:/fqf
	 * @param newPath String 复制后路径 如：f:/fqf/ff
	 * @return int 0成功，-1出错
	 */
	public static int copyFolder(String oldPath, String newPath) {
		// Copies plain files directly and recurses into each subfolder with matching source and
		// target paths. If oldPath is not a directory, list() returns null, the loop throws, and
		// the catch returns -1.
		int result=0;
		try {
			(new File(newPath)).mkdirs(); //如果文件夹不存在 则建立新文件夹
			File oldDir = new File(oldPath);
			String[] fileNames=oldDir.list();
			File child=null;
			for (int j = 0; j < fileNames.length; j++) {
				if(oldPath.endsWith(File.separator)){
					child=new File(oldPath+fileNames[j]);
				}
				else{
					child=new File(oldPath+File.separator+fileNames[j]);
				}
				if(child.isFile()){
					FileInputStream input = new FileInputStream(child);
					FileOutputStream output = new FileOutputStream(newPath + "/" +
							child.getName());
					byte[] buffer = new byte[input.available()];
					int len = 0;
					while ( (len = input.read(buffer)) > 0) {
						output.write(buffer, 0, len);
						output.flush();
					}
					output.close();
					input.close();
				}
				if(child.isDirectory()){//如果是子文件夹
					copyFolder(oldPath+"/"+fileNames[j],newPath+"/"+fileNames[j]);
				}
			}
		}
		catch (Exception e) {
			System.out.println("复制整个文件夹内容操作出错");
			e.printStackTrace();
			result=-1;
		}
		return result;
	}

}
