/*
 * Static helpers download media over HTTP into local video and image folders, upload a recorded
 * video in a three-step chain, and send usage statistics. Each download handler matches its
 * finished file to an entry in a list stored through DensityUtil, matching by remote URL. It
 * renames the ".tmp" file to ".mp4" or ".jpg", records the local name, marks the entry downloaded
 * once every required piece is present, and writes the list back. The upload chain runs token
 * request, then file upload, then save on the server. Each step reports through
 * "com.miletec.uploadresult" broadcasts keyed by the receiver's name. The statistics calls ignore
 * their responses. Only downLoadMap is shared static state.
 */
package com.miletec.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.miletec.Entitys.AdvertVideoEntity;
import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NetworkUtil {
	/**
	 * Holds the handlers of video downloads started by downloadFiles, keyed by download URL; it
	 * stays null until initNetworkUtil runs, and no method here removes entries.
	 */
	public static Map<String,MyRangeFileAsyncHttpResponseHandler> downLoadMap;

	/**
	 * Creates the map lazily, so every put must follow a call to this method.
	 */
	public static void initNetworkUtil(){
		if(downLoadMap==null){
			downLoadMap=new HashMap<String, MyRangeFileAsyncHttpResponseHandler>();
		}
	}

	/**
	 * type 1 saves into the video folder and matches the entry's remote video URL; type 2 saves
	 * into the image folder and matches the remote image URL; any other type saves to the image
	 * folder, matches nothing, and so deletes the file on success.
	 */
	public static void downloadFiles(final Context context, final String downloadUrl, final String fileName, final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		File targetDir;
		if (type == 1) {
			targetDir = new File(DensityUtil.PS_VIDEOLOCALPATH);
		} else {
			targetDir = new File(DensityUtil.PS_IMAGELOCALPATH);
		}
		targetDir.mkdirs();
		File targetFile = new File(targetDir, fileName);
		// Only this download method sets a timeout; the call and advert downloads keep the client
		// default.
		client.setTimeout(300);
		MyRangeFileAsyncHttpResponseHandler rangeFileAsyncHttpResponseHandler = new MyRangeFileAsyncHttpResponseHandler(
				targetFile) {
			// Per-download state: the byte count at the last broadcast, starting at 0, and one
			// Intent whose extras are overwritten on each broadcast.
			long lastBytesWritten;
			Intent intent=new Intent();
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Throttles progress broadcasts to video downloads: one fires once more than
				// 102400 bytes arrived since the last one, or at completion with a known size. For
				// example, with last 0, 50000 bytes sends nothing, 110000 sends and sets last to
				// 110000, and 200000 sends nothing.
				if(((bytesWritten-lastBytesWritten)>100*1024||(bytesWritten==totalSize&&totalSize!=0))&&type==1) {
					intent.setAction("com.miletec.download");
					intent.putExtra("downloadUrl", downloadUrl);
					intent.putExtra("bytesWritten", bytesWritten);
					intent.putExtra("totalSize", totalSize);
					context.sendBroadcast(intent);
					lastBytesWritten=bytesWritten;
				}
			}

			@Override
			public void onSuccess(int i, Header[] headers,
					File file) {
				Log.d("MYC", "HttpDownLoad onSuccess");
				// Reading and parsing the stored list runs on completion, so entries added or
				// removed while the file was loading are taken into account.
				String videoListString = DensityUtil.ReadLocalData(context,
						DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS, "");
				int j = 0;
				try {
					List<VideoEntity> videoDownloadList = (List<VideoEntity>) DensityUtil
							.StringToSceneObject(videoListString);
					// Walks the list from the end and stops at the first entry whose remote URL
					// matches. After the loop, j is the index of that entry, or -1 when none matches.
					for (j = videoDownloadList.size() - 1; j >= 0; j--) {
						if (type == 1) {
							if (videoDownloadList.get(j).getVideoPathVideo()
									.equals(downloadUrl)) {
								// The ".tmp" name becomes the final name, e.g. "a1.tmp" turns into
								// "a1.mp4", and the same name is stored on the entry for
								// checkedDownloadIsComplete to inspect.
								file.renameTo(new File(
										DensityUtil.PS_VIDEOLOCALPATH, fileName
												.replace(".tmp", ".mp4")));
								videoDownloadList.get(j)
										.setVideoLocalPathVideo(
												fileName.replace(".tmp", ".mp4"));
								break;
							}
						} else if (type == 2) {
							if (videoDownloadList.get(j).getVideoPathImage()
									.equals(downloadUrl)) {
								file.renameTo(new File(
										DensityUtil.PS_IMAGELOCALPATH, fileName
												.replace(".tmp", ".jpg")));
								videoDownloadList.get(j)
										.setVideoLocalPathImage(
												fileName.replace(".tmp", ".jpg"));
								break;
							}
						}
					}
					if (j < 0) {
						// 没有对应的记录（下载中被删除）：丢弃下载的文件
						file.delete();
					} else if (checkedDownloadIsComplete(videoDownloadList, j, 0)) {
						// The video and its image are fetched separately, so only the second to
						// finish passes this check. It marks the entry, saves its id into the
						// stored settings, and reports statistic 4.
						videoDownloadList.get(j).setVideoDownload(1);
						SettingEntity settingEntity = (SettingEntity) DensityUtil
								.StringToSceneObject(DensityUtil
										.ReadLocalData(context,
												DensityUtil.PS_LOCAL_DATA,
												SettingEntity.PS_SETTING, ""));
						settingEntity.setSettingVideoId(videoDownloadList.get(j).getVideoId());
						DensityUtil.WriteLocalData(context,
								DensityUtil.PS_LOCAL_DATA,
								SettingEntity.PS_SETTING,
								DensityUtil.SceneObjectToString(settingEntity));
						PhoneShowStatistics(context, 4, videoDownloadList.get(j)
								.getVideoId(), null);
					}
					// The list is written back in every branch, so a renamed piece is recorded
					// even when the entry is still incomplete; an exception anywhere above skips
					// this write.
					DensityUtil.WriteLocalData(context,
							DensityUtil.PS_LOCAL_DATA, VideoEntity.PS_VIDEOS,
							DensityUtil.SceneObjectToString(videoDownloadList));

				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onFailure(int i,
					Header[] headers, Throwable throwable,
					File file) {
				// A failed download is only logged; the list is left unchanged and the partial
				// file stays on disk.
				Log.d("MYC", "File write onFailure ：" + throwable.toString());
			}
		};
		client.get(downloadUrl, rangeFileAsyncHttpResponseHandler);
		// Only video downloads are registered, under the same URL that their progress broadcasts
		// carry.
		if(type==1){
			initNetworkUtil();
			downLoadMap.put(downloadUrl,rangeFileAsyncHttpResponseHandler);
		}
	}
	/**
	 * Like downloadFiles, but for the call-video list. Any type other than 1 or 2 matches the
	 * entry's goto image, and the handler is not put in downLoadMap.
	 */
	public static void downloadCallFiles(final Context context, final String downloadUrl, final String fileName, final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		File targetDir;
		if (type == 1) {
			targetDir = new File(DensityUtil.PS_VIDEOLOCALPATH);
		} else {
			targetDir = new File(DensityUtil.PS_IMAGELOCALPATH);
		}
		targetDir.mkdirs();
		File targetFile = new File(targetDir, fileName);
		client.get(downloadUrl, new RangeFileAsyncHttpResponseHandler(
				targetFile) {
			// Keeps the total size from the latest progress callback; if none ran it stays 0, and
			// only an empty file then passes the size check.
			long fileTotalSize;
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				fileTotalSize=totalSize;
			}

			@Override
			public void onSuccess(int i, Header[] headers,
								  File file) {
				Log.d("MYCCALLDOWNLOAD", "HttpDownLoad onSuccess");
				try {
					// A file shorter than the reported total is treated as broken and deleted
					// without touching the stored list.
					if(file.length()==fileTotalSize) {
						String videoListString = DensityUtil.ReadLocalData(context,
								DensityUtil.PS_LOCAL_DATA, CallVideoEntity.PS_CALLVIDEOS, "");

						List<CallVideoEntity> videoDownloadList;
						// An empty stored string yields an empty list, so the loop finds no entry
						// and the file is deleted.
						if(videoListString.equals("")){
							videoDownloadList=new ArrayList<CallVideoEntity>();
						}else{
							videoDownloadList = (List<CallVideoEntity>) DensityUtil.StringToSceneObject(videoListString);
						}
						int j=0;
						for (j = videoDownloadList.size() - 1; j >= 0; j--) {
							if (type == 1) {
								if (videoDownloadList.get(j).getVideoPathVideo()
										.equals(downloadUrl)) {
									file.renameTo(new File(
											DensityUtil.PS_VIDEOLOCALPATH, fileName
											.replace(".tmp", ".mp4")));
									videoDownloadList.get(j)
											.setVideoLocalPathVideo(
													fileName.replace(".tmp", ".mp4"));
									break;
								}
							} else if (type == 2) {
								if (videoDownloadList.get(j).getVideoPathImage()
										.equals(downloadUrl)) {
									file.renameTo(new File(
											DensityUtil.PS_IMAGELOCALPATH, fileName
											.replace(".tmp", ".jpg")));
									videoDownloadList.get(j)
											.setVideoLocalPathImage(
													fileName.replace(".tmp", ".jpg"));
									break;
								}
							} else {
								if (videoDownloadList.get(j).getVideoGotoImage()
										.equals(downloadUrl)) {
									file.renameTo(new File(
											DensityUtil.PS_IMAGELOCALPATH, fileName
											.replace(".tmp", ".jpg")));
									videoDownloadList.get(j)
											.setVideoLocalPathGotoImage(
													fileName.replace(".tmp", ".jpg"));
									break;
								}
							}
						}
						// j ends at -1 both when the list is empty and when no entry matched the
						// URL.
						if (j < 0) {
							// 没有对应的记录（已过期移除）：丢弃下载的文件
							file.delete();
						} else if (checkedDownloadIsComplete(videoDownloadList, j, 1)) {
							// A call-video entry needs only its local video path to count as
							// complete; its images do not block the flag.
							videoDownloadList.get(j).setVideoDownload(1);
						}
						DensityUtil.WriteLocalData(context,
								DensityUtil.PS_LOCAL_DATA, CallVideoEntity.PS_CALLVIDEOS,
								DensityUtil.SceneObjectToString(videoDownloadList));
					}else{
						// Logs the URL with the on-disk and expected sizes before dropping the
						// file.
						Log.d("MYCCALLDOWNLOAD",downloadUrl+ "HttpDownLoad ========"+file.length()+ "^^^^^^"+ fileTotalSize);
						file.delete();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i,
								  Header[] headers, Throwable throwable,
								  File file) {
				Log.d("MYC", "File write onFailure ：" + throwable.toString());
			}
		});
	}
	/**
	 * Same flow as downloadCallFiles for the advert list, but with no size check and no
	 * registration in downLoadMap. Completion needs the video, the image and the goto image.
	 */
	public static void downloadAdvertFiles(final Context context, final String downloadUrl, final String fileName, final int type) {
		AsyncHttpClient client = new AsyncHttpClient();
		File targetDir;
		if (type == 1) {
			targetDir = new File(DensityUtil.PS_VIDEOLOCALPATH);
		} else {
			targetDir = new File(DensityUtil.PS_IMAGELOCALPATH);
		}
		targetDir.mkdirs();
		File targetFile = new File(targetDir, fileName);
		client.get(downloadUrl, new MyRangeFileAsyncHttpResponseHandler(
				targetFile) {
			// Only forwards to the base class, so no progress broadcast is sent for adverts.
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int i, Header[] headers,
								  File file) {
				Log.d("MYC", "HttpDownLoad onSuccess");
				String videoListString = DensityUtil.ReadLocalData(context,
						DensityUtil.PS_LOCAL_DATA, AdvertVideoEntity.PS_ADVERTVIDEOS, "");
				int j = 0;
				try {
					List<AdvertVideoEntity> videoDownloadList;
					if(videoListString.equals("")){
						videoDownloadList=new ArrayList<AdvertVideoEntity>();
					}else{
						videoDownloadList = (List<AdvertVideoEntity>) DensityUtil.StringToSceneObject(videoListString);
					}
					for (j = videoDownloadList.size() - 1; j >= 0; j--) {
						if (type == 1) {
							if (videoDownloadList.get(j).getVideoPathVideo()
									.equals(downloadUrl)) {
								file.renameTo(new File(
										DensityUtil.PS_VIDEOLOCALPATH, fileName
										.replace(".tmp", ".mp4")));
								videoDownloadList.get(j)
										.setVideoLocalPathVideo(
												fileName.replace(".tmp", ".mp4"));
								break;
							}
						} else if (type == 2) {
							if (videoDownloadList.get(j).getVideoPathImage()
									.equals(downloadUrl)) {
								file.renameTo(new File(
										DensityUtil.PS_IMAGELOCALPATH, fileName
										.replace(".tmp", ".jpg")));
								videoDownloadList.get(j)
										.setVideoLocalPathImage(
												fileName.replace(".tmp", ".jpg"));
								break;
							}
						} else {
							if (videoDownloadList.get(j).getVideoGotoImage()
									.equals(downloadUrl)) {
								file.renameTo(new File(
										DensityUtil.PS_IMAGELOCALPATH, fileName
										.replace(".tmp", ".jpg")));
								videoDownloadList.get(j)
										.setVideoLocalPathGotoImage(
												fileName.replace(".tmp", ".jpg"));
								break;
							}
						}
					}
					if (j < 0) {
						// 没有对应的记录：丢弃下载的文件
						file.delete();
					} else if (checkedDownloadIsComplete(videoDownloadList, j, 2)) {
						videoDownloadList.get(j).setVideoDownload(1);
					}
					DensityUtil.WriteLocalData(context,
							DensityUtil.PS_LOCAL_DATA, AdvertVideoEntity.PS_ADVERTVIDEOS,
							DensityUtil.SceneObjectToString(videoDownloadList));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i,
								  Header[] headers, Throwable throwable,
								  File file) {
				Log.d("MYC", "File write onFailure ：" + throwable.toString());
			}
		});
	}

	/**
	 * Tells whether entry j is fully downloaded. entityKind picks the entity class: 0 is
	 * VideoEntity, 1 is CallVideoEntity, 2 is AdvertVideoEntity. Any other value returns false.
	 * The list element at j must be of the class that matches the mode. A path counts as present
	 * when it contains the expected extension.
	 */
	public static boolean checkedDownloadIsComplete(List videoDownloadList, int j,
			int entityKind) {
		boolean isComplete = false;
		// Each local path is set only by the rename step in the download handlers, so a null field
		// means that piece has not arrived yet.
		if( entityKind == 2){
			AdvertVideoEntity videoEntity = (AdvertVideoEntity) videoDownloadList
					.get(j);
			if (videoEntity.getVideoLocalPathGotoImage() != null
					&& videoEntity.getVideoLocalPathGotoImage().indexOf(".jpg") != -1
					&& videoEntity.getVideoLocalPathImage() != null
					&& videoEntity.getVideoLocalPathImage().indexOf(".jpg") != -1
					&& videoEntity.getVideoLocalPathVideo() != null
					&& videoEntity.getVideoLocalPathVideo().indexOf(".mp4") != -1) {
				isComplete = true;
			}
		}else if(entityKind==1){
			CallVideoEntity videoEntity=(CallVideoEntity) videoDownloadList.get(j);
			if (videoEntity.getVideoLocalPathVideo() != null
					&& videoEntity.getVideoLocalPathVideo().indexOf(".mp4") != -1) {
				isComplete = true;
			}
		}else if(entityKind==0){
			VideoEntity videoEntity = (VideoEntity) videoDownloadList.get(j);
			if (videoEntity.getVideoLocalPathImage() != null
					&& videoEntity.getVideoLocalPathImage().indexOf(".jpg") != -1
					&& videoEntity.getVideoLocalPathVideo() != null
					&& videoEntity.getVideoLocalPathVideo().indexOf(".mp4") != -1) {
				isComplete = true;
			}
		}
		return isComplete;
	}

	/**
	 * First step of an upload. It asks the server for an upload token and then starts the file
	 * upload. Every failure is reported as a "com.miletec.uploadresult" broadcast with result
	 * -1, keyed by phoneNameB.
	 */
	public static void GetQiniuyunUploadTokenFromService(
			final Context context, final String phoneNumberA, final String phoneNumberB,
			final String phoneNameB, final String filePath, final String shortMessage) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The request path is Base64(A) + "-" + Base64(B) + "-" + suffix; these phone numbers are
		// sent as plain Base64, without the character swaps used by the save call.
		client.get(DensityUtil.REQUEST_API_GETUPLOADTOKEN
				+ Base64.encodeToString(phoneNumberA.getBytes(),
						Base64.NO_WRAP) + "-"
				+ Base64.encodeToString(phoneNumberB.getBytes(), Base64.NO_WRAP)
				+ "-" + DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i,
							Header[] headers, byte[] bytes) {
						// the response carries the upload token, so only its arrival is logged
						Log.d("MYC", "GetQiniuyunUploadToken onSuccess");
						try {
							JSONTokener jsonTokener = new JSONTokener(
									new String(bytes));
							JSONObject jsonObjectData = ((JSONObject) jsonTokener
									.nextValue()).getJSONObject("data");
							String code = jsonObjectData.getString("code");
							// On N000000 the response's "message" becomes the upload key and
							// "result" the token; E000000 broadcasts -1; any other code sends
							// nothing.
							if (code.equals("N000000")) {
								String uploadKey = jsonObjectData
										.getString("message");
								String uploadToken = jsonObjectData
										.getString("result");
								QiniuyunUploadFiles(context, uploadToken,
										filePath, uploadKey, phoneNumberA,
										phoneNumberB, phoneNameB, shortMessage);
							}else if(code.equals("E000000")){
								Intent intent = new Intent();
								intent.setAction("com.miletec.uploadresult");
								intent.putExtra("key", phoneNameB);
								intent.putExtra("result", -1);
								context.sendBroadcast(intent);
							}
						} catch (Exception e) {
							// A malformed body, such as one missing "data" or "code", lands here
							// and is reported as -1.
							e.printStackTrace();
							Intent intent = new Intent();
							intent.setAction("com.miletec.uploadresult");
							intent.putExtra("key", phoneNameB);
							intent.putExtra("result", -1);
							context.sendBroadcast(intent);
						}
					}
					@Override
					public void onFailure(int i,
							Header[] headers, byte[] bytes,
							Throwable throwable) {
						Intent intent = new Intent();
						intent.setAction("com.miletec.uploadresult");
						intent.putExtra("key", phoneNameB);
						intent.putExtra("result", -1);
						context.sendBroadcast(intent);
					}

				});
	}

	/**
	 * Last step of the upload chain. It saves the upload response with both numbers, the receiver
	 * name and the text, and broadcasts the outcome under phoneNameB.
	 */
	public static void PutQiniuyunUploadInfoToService(final Context context,
			String responseBody, String phoneNumberA, String phoneNumberB,
			final String phoneNameB, final String shortMessage) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Free-text segments swap '/' for '^' and '+' for '_' after Base64, so they contain
		// neither character. For example, bytes FB FF encode to "+/8=" and are sent as "_^8=".
		// Segments are joined by '-', and neither alphabet produces '-'.
		client.get(DensityUtil.REQUEST_API_SAVEDYNAMIC
				+ Base64.encodeToString(responseBody.getBytes(), Base64.NO_WRAP)
						.replaceAll("/", "^").replaceAll("\\+", "_")
				+ "-"
				+ Base64.encodeToString(phoneNumberA.getBytes(), Base64.NO_WRAP)
				+ "-"
				+ Base64.encodeToString(phoneNumberB.getBytes(), Base64.NO_WRAP)
				+ "-"
				+ Base64.encodeToString(phoneNameB.getBytes(), Base64.NO_WRAP)
						.replaceAll("/", "^").replaceAll("\\+", "_")
				+ "-"
				+ Base64.encodeToString(shortMessage.getBytes(), Base64.NO_WRAP)
						.replaceAll("/", "^").replaceAll("\\+", "_")
				+ DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {
					// One Intent is shared by both callbacks and filled just before its single
					// send.
					Intent intent =new Intent();
					@Override
					public void onSuccess(int i, Header[] headers,
							byte[] bytes) {
						Log.d("MYC", "保存@TA信息到服务器" + new String(bytes));
						try {
							JSONTokener jsonTokener = new JSONTokener(
									new String(bytes));
							JSONObject jsonObjectData = ((JSONObject) jsonTokener
									.nextValue()).getJSONObject("data");
							String code = jsonObjectData.getString("code");
							String message = jsonObjectData.getString("message");
							// On N000000, a positive result is forwarded together with the server
							// message and the original text; zero or below is reported as 0; any
							// other code is reported as -1.
							if (code.equals("N000000")) {
								int result = jsonObjectData.getInt("result");
								if (result > 0) {
									intent.setAction("com.miletec.uploadresult");
									intent.putExtra("key",
											phoneNameB);
									intent.putExtra("result", result);
									intent.putExtra("message", message);
									intent.putExtra("shortMessage",
											shortMessage);
								} else {
									intent.setAction("com.miletec.uploadresult");
									intent.putExtra("key",
											phoneNameB);
									intent.putExtra("result", 0);
								}
							} else {
								intent.setAction("com.miletec.uploadresult");
								intent.putExtra("key", phoneNameB);
								intent.putExtra("result", -1);
							}
							context.sendBroadcast(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {
						intent.setAction("com.miletec.uploadresult");
						intent.putExtra("key", phoneNameB);
						intent.putExtra("result", -1);
						context.sendBroadcast(intent);
					}

				});
	}

	/**
	 * Saves a message that refers to an existing video by id instead of an uploaded file, so no
	 * upload step comes first; flag is appended as the last segment.
	 */
	public static void PutAppVideoUploadInfoToService(final Context context,
			int videoId, String phoneNumberA, String phoneNumberB,
			final String phoneNameB, final String shortMessage, int flag) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(DensityUtil.REQUEST_API_SAVEDYNAMICNOUPLOAD
				+ videoId
				+ "-"
				+ Base64.encodeToString(phoneNumberA.getBytes(), Base64.NO_WRAP)
				+ "-"
				+ Base64.encodeToString(phoneNumberB.getBytes(), Base64.NO_WRAP)
				+ "-"
				+ Base64.encodeToString(phoneNameB.getBytes(), Base64.NO_WRAP)
						.replaceAll("/", "^").replaceAll("\\+", "_")
				+ "-"
				+ Base64.encodeToString(shortMessage.getBytes(), Base64.NO_WRAP)
						.replaceAll("/", "^").replaceAll("\\+", "_") + "-"
				+ flag + DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {
					Intent intent = new Intent();

					@Override
					public void onSuccess(int i, Header[] headers,
							byte[] bytes) {
						Log.d("MYC", "保存@TA信息到服务器" + new String(bytes));
						// Any HTTP success is reported as 0 without reading the body, unlike the
						// save after an upload.
						intent.setAction("com.miletec.uploadresult");
						intent.putExtra("key", phoneNameB);
						intent.putExtra("result", 0);
						context.sendBroadcast(intent);
					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {
						intent.setAction("com.miletec.uploadresult");
						intent.putExtra("key", phoneNameB);
						intent.putExtra("result", -1);
						context.sendBroadcast(intent);
					}

				});
	}

	/**
	 * Second step of the upload chain: the file goes up under uploadKey plus ".mp4" using the
	 * server-issued token.
	 */
	public static void QiniuyunUploadFiles(final Context context,
			String uploadToken, String filePath, String uploadKey,
			final String phoneNumberA, final String phoneNumberB,
			final String phoneNameB, final String shortMessage) {
		UploadManager uploadManager = new UploadManager();
		File data = new File(filePath);
		uploadManager.put(data, uploadKey + ".mp4", uploadToken,
				new UpCompletionHandler() {
					Intent intent =new Intent();
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						Log.i("qiniu", key + ": " + response + "=============="
								+ info);
						// Only status 200 continues the chain, passing the upload response JSON as
						// text to be saved; other statuses are reported as -1 under phoneNameB.
						if (info.statusCode == 200) {
							PutQiniuyunUploadInfoToService(context, response.toString(),
									phoneNumberA, phoneNumberB, phoneNameB,
									shortMessage);
						} else {
							intent.setAction("com.miletec.uploadresult");
							intent.putExtra("key", phoneNameB);
							intent.putExtra("result", -1);
							context.sendBroadcast(intent);
						}
					}
				}, new UploadOptions(null, null, false,
						new UpProgressHandler() {
							// Progress broadcasts use a separate action and carry the key given to
							// the progress handler, not phoneNameB, so listeners must match the
							// two streams by different keys.
							Intent intent =new Intent();
							@Override
							public void progress(String key, double percent) {
								Log.i("qiniu", key + ": " + percent);
								intent.setAction("com.miletec.upload");
								intent.putExtra("key", key);
								intent.putExtra("percent", percent);
								context.sendBroadcast(intent);
							}
						}, null));
	}

	/**
	 * 用户活动数据统计-数据上传
	 */
	public static void PhoneShowStatistics(Context context, int statisType,
			int videoId, String startTime) {
		// If no user is stored or it fails to parse, userId stays empty and the statistic is still
		// sent with an empty first segment.
		String userId = "";
		try {
			String userStr = DensityUtil.ReadLocalData(context,
					DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			UserEntity userEntity = (UserEntity) DensityUtil
					.StringToSceneObject(userStr);
			userId = userEntity.getUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String param = "";
		// 4：视频下载成功
		switch (statisType) {
		case 1:
			param = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
					+ "-1-1-"
					+ videoId
					+ "-"
					+ Base64.encodeToString(startTime.getBytes(),
							Base64.NO_WRAP) + "-"
					+ Base64.encodeToString(DensityUtil.getTimeStamp().getBytes(),
							Base64.NO_WRAP);
			break;
		case 2:
			param = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
					+ "-2-1-"
					+ videoId
					+ "-"
					+ Base64.encodeToString(DensityUtil.getTimeStamp().getBytes(),
							Base64.NO_WRAP);
			break;
		case 3:
			param = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
					+ "-3-1-"
					+ videoId
					+ "--";
			break;
		case 4:
			param = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
					+ "-4-1-"
					+ videoId
					+ "--";
			break;
		case 5:
			param = Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
					+ "-5-1-"
					+ videoId
					+ "--";
			break;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		// The request is sent without waiting for or checking any result; both handlers are empty.
		client.get(DensityUtil.REQUEST_API_APPSTATISTICS + param
				+ DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers,
							byte[] bytes) {

					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {

					}

				});
	}

	/**
	 * startTime and endTime must be non-null, since their bytes are Base64-encoded into the path;
	 * converType and isJumpTo are sent as plain numbers.
	 */
	public static void ConversationStatistics(Context context, int videoId,
			String startTime, String endTime, int converType, int isJumpTo) {// 统计会话信息
		String userId = "";
		try {
			String userStr = DensityUtil.ReadLocalData(context,
					DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			UserEntity userEntity = (UserEntity) DensityUtil
					.StringToSceneObject(userStr);
			userId = userEntity.getUserId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(DensityUtil.REQUEST_API_CONVERSATIONSTATISTICS
				+ Base64.encodeToString(userId.getBytes(), Base64.NO_WRAP)
				+ "-" + videoId + "-"
				+ Base64.encodeToString(startTime.getBytes(), Base64.NO_WRAP)
				+ "-" + Base64.encodeToString(endTime.getBytes(), Base64.NO_WRAP)
				+ "-" + converType + "-" + isJumpTo
				+ DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers,
							byte[] bytes) {

					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {

					}

				});
	}

	/**
	 * 热点布局数据统计
	 */
	public static void HotStatistics(String value) {
		// value is appended to the path as given, without encoding, so callers must pass it
		// already in a URL-safe form.
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(DensityUtil.REQUEST_API_HOTSTATISTICS + value
				+ DensityUtil.REQUEST_API_SUFFIX,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int i, Header[] headers,
							byte[] bytes) {

					}

					@Override
					public void onFailure(int i, Header[] headers,
							byte[] bytes, Throwable throwable) {

					}

				});
	}

}
