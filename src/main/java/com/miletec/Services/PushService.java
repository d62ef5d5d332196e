/*
 * Handles push messages delivered through the Umeng SDK and keeps a locally stored list of call
 * videos in step with the server. A notification-type message shows a system notification only
 * when push is enabled in the stored settings and the message title equals the stored user's phone
 * number. A custom-type message with a non-empty payload fetches the current video list over HTTP.
 * The response handler then merges that list into the stored one, deleting the files of dropped
 * videos and starting downloads for new ones when on Wi-Fi. Each start command checks whether the
 * device has just moved onto Wi-Fi and, if so, resumes downloads still marked unfinished.
 */
package com.miletec.Services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.miletec.Entitys.CallVideoEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.NetworkUtil;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushService extends UmengBaseIntentService {
    private static final String TAG = PushService.class.getName();
    /**
     * Holds "Y" or "F". It is reloaded from local storage on every downloadOrNotFromWifi call, so
     * the stored copy, not this field, carries the state from one start to the next.
     */
    private String lastWifiState;
    /**
     * Only incremented after a notification is actually posted, so messages that are filtered out
     * don't use up an id.
     */
    private static int count = 0;

    @Override
    protected void onMessage(Context context, Intent intent) {
        super.onMessage(context, intent);
        try {
            String message = intent.getStringExtra("body");
            // The body extra carries the raw message JSON. If it is missing or malformed, the
            // exception is caught at the end of the method and the message is dropped.
            UMessage msg = new UMessage(new JSONObject(message));
            // A click is recorded for every message that parses, before its display type is
            // checked.
            UTrack.getInstance(context).trackMsgClick(msg);

            Log.d(TAG, "message=" + message);    //消息体
            Log.d(TAG, "custom=" + msg.custom);  //自定义消息的内容
            Log.d(TAG, "title=" + msg.title);    //通知标题
            Log.d(TAG, "text=" + msg.text);      //通知内容
            Log.d(TAG, "id=" + count);

            //消息通知方式
            if (msg.display_type.equals("notification")) {
                String setStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
                // The stored settings string is turned back into a SettingEntity; a push model of
                // 0 means no notification is shown.
                SettingEntity settingEntity = (SettingEntity) DensityUtil.StringToSceneObject(setStr);

                //判断是否有通知权限
                if (settingEntity.getSettingPushModel() != 0) {
                    String userStr = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
                    // An empty string means no user has been stored, so nothing is shown.
                    if (userStr.length() != 0) {
                        UserEntity userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);

                        // The message title is used as the recipient's phone number, so a
                        // notification appears only for a push addressed to this user; a null or
                        // empty stored phone never matches.
                        if (userEntity.getUserPhone() != null && userEntity.getUserPhone().length() != 0 && userEntity.getUserPhone().equals(msg.title)) {
                            Bitmap btm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("蜂秀")
                                    .setContentText(msg.text);
                            mBuilder.setTicker(msg.text);
                            mBuilder.setLargeIcon(btm);
                            // Auto-cancel removes the notification once the user taps it.
                            mBuilder.setAutoCancel(true);
                            Intent resultIntent = new Intent(context, MainActivity.class);
                            // MainActivity is opened with extra request_Code set to 2 when the
                            // notification is tapped.
                            resultIntent.putExtra("request_Code", 2);
                            // count is both the request code and the notification id, so each
                            // notification gets its own PendingIntent and doesn't replace an
                            // earlier one while the app's process lives (the service itself is
                            // created anew for each message).
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, count, resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(resultPendingIntent);
                            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotificationManager.notify(count, mBuilder.build());

                            //防止提示重叠
                            count++;
                        }
                    }
                }
            } else if (msg.display_type.equals("custom")) {
                Log.d("myc", "----- " + msg.custom);
                if (msg.custom.length() != 0) {
                    // The payload is only checked for being non-empty; the video list itself comes
                    // from the server, not from the message.
                    getGoingCallInfo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start re-checks the network, so a restart of this sticky service can trigger
        // pending downloads.
        downloadOrNotFromWifi();
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //基于Wifi下载来电视频
    public void downloadOrNotFromWifi() {
        // Acts only on the move onto Wi-Fi. A stored "F" plus Wi-Fi now sets "Y" and resumes
        // downloads; a later start still on Wi-Fi sees "Y" and does nothing; any start off Wi-Fi
        // resets the flag to "F", so the next Wi-Fi start triggers again.
        lastWifiState = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, "Fuck_You", "F");
        if (DensityUtil.IsWifi(getApplicationContext())) {
            if (lastWifiState.equals("F")) {
                lastWifiState = "Y";
                checkDownLoadComplete();
            }
        } else {
            lastWifiState = "F";
        }
        // Written back in every branch so the next start compares against this call's result.
        DensityUtil.WriteLocalData(this, DensityUtil.PS_LOCAL_DATA, "Fuck_You", lastWifiState);
    }

    //获取最新视频信息
    public void getGoingCallInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The result arrives asynchronously in asyncHttpResponseHandler. Failures are ignored
        // there, so the stored list stays as it was.
        client.get(DensityUtil.REQUEST_API_GETGOINGCALLINFO + DensityUtil.REQUEST_API_SUFFIX, asyncHttpResponseHandler);
    }

    //检查下载是否完成
    public void checkDownLoadComplete() {
        try {
            String callVideoListString = DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, CallVideoEntity.PS_CALLVIDEOS, "");
            // An empty string means no list has been stored yet, so there is nothing to resume.
            if (!callVideoListString.equals("")) {
                List<CallVideoEntity> callVideoDownloadList = (List<CallVideoEntity>) DensityUtil.StringToSceneObject(callVideoListString);

                for (CallVideoEntity callVideoEntity : callVideoDownloadList) {
                    // Entries whose download flag is 1 are skipped. For the rest, the video and
                    // the goto image are checked separately: a local name still ending in .tmp
                    // means that file is requested again, and the image only if it has a URL.
                    if (callVideoEntity.getVideoDownload() != 1) {
                        if (callVideoEntity.getVideoLocalPathVideo().contains(".tmp"))
                            NetworkUtil.downloadCallFiles(this, callVideoEntity.getVideoPathVideo(), callVideoEntity.getVideoLocalPathVideo(), 1);
                        if (callVideoEntity.getVideoGotoImage().length() != 0 && callVideoEntity.getVideoLocalPathGotoImage().contains(".tmp")) {
                            NetworkUtil.downloadCallFiles(this, callVideoEntity.getVideoGotoImage(), callVideoEntity.getVideoLocalPathGotoImage(), 3);
                        }
                    }
                    Log.d("myc", callVideoEntity.getVideoTitle() + callVideoEntity.getVideoLocalPathVideo());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One handler instance is shared by every request this service makes.
     */
    public AsyncHttpResponseHandler asyncHttpResponseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("myc", new String(responseBody));
            try {
                JSONObject jsonObject = (JSONObject) new JSONTokener(new String(responseBody)).nextValue();
                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                String code = jsonObjectData.getString("code");

                // A code of E000000, or a null result, leaves the stored list untouched.
                if (!code.equals("E000000") && !jsonObjectData.isNull("result")) {
                    JSONArray jsonArrayVideos = jsonObjectData.getJSONArray("result");
                    List<CallVideoEntity> callVideoEntityList;
                    // The stored list is read first so the merge keeps the local paths and
                    // download flags of videos already known.
                    String callVideoString = DensityUtil.ReadLocalData(PushService.this, DensityUtil.PS_LOCAL_DATA, CallVideoEntity.PS_CALLVIDEOS, "");

                    if (!callVideoString.equals("")) {
                        callVideoEntityList = (List<CallVideoEntity>) DensityUtil.StringToSceneObject(callVideoString);
                    } else {
                        callVideoEntityList = new ArrayList<>();
                    }

                    List<CallVideoEntity> callVideoTempList = new ArrayList<>();
                    for (int k = 0; k < jsonArrayVideos.length(); k++) {
                        CallVideoEntity callVideo = new CallVideoEntity();
                        callVideo.setVideoId(jsonArrayVideos.getJSONObject(k).getInt("videoId"));
                        callVideo.setVideoTitle(jsonArrayVideos.getJSONObject(k).getString("videoTitle"));
                        callVideo.setVideoPathVideo(jsonArrayVideos.getJSONObject(k).getString("videoPath"));
                        callVideo.setVideoPathImage(jsonArrayVideos.getJSONObject(k).getString("picturePath"));
                        callVideo.setVideoGotoUrl(jsonArrayVideos.getJSONObject(k).getString("gotoUrl"));
                        // Every video from this response is given type "1".
                        callVideo.setVideoType("1");
                        callVideo.setVideoGotoImage(jsonArrayVideos.getJSONObject(k).getString("gotoPicturePath"));
                        callVideo.setVideoWidth(jsonArrayVideos.getJSONObject(k).getInt("width"));
                        callVideo.setVideoHeight(jsonArrayVideos.getJSONObject(k).getInt("height"));
                        callVideo.setVideoOperateTime(jsonArrayVideos.getJSONObject(k).getLong("operateTime"));
                        // -1 is not 1, so checkDownLoadComplete will treat this entry as not yet
                        // downloaded.
                        callVideo.setVideoDownload(-1);

                        // Placeholder local names ending in .tmp are what checkDownLoadComplete
                        // looks for when deciding a file still needs downloading.
                        callVideo.setVideoLocalPathVideo(System.nanoTime() + ".tmp");
                        callVideo.setVideoLocalPathGotoImage(System.nanoTime() + ".tmp");
                        callVideoTempList.add(callVideo);
                    }

                    //移除过期视频
                    for (int p = 0; p < callVideoEntityList.size(); p++) {
                        CallVideoEntity callVideoEntity = callVideoEntityList.get(p);
                        // An entry survives if the new list has its id, or if its id is 446.
                        // Otherwise its local files are deleted and it is removed from the list.
                        boolean isdelete = true;

                        for (CallVideoEntity callVideotemp : callVideoTempList) {
                            if (callVideoEntity.getVideoId() == callVideotemp.getVideoId() || callVideoEntity.getVideoId() == 446) {
                                isdelete = false;
                                break;
                            }
                        }

                        if (isdelete) {
                            // Local names are resolved against the video and image folders from
                            // DensityUtil.
                            File fileVideo = new File(DensityUtil.PS_VIDEOLOCALPATH + callVideoEntityList.get(p).getVideoLocalPathVideo());
                            if (fileVideo.exists()) {
                                fileVideo.delete();
                            }
                            File fileImage = new File(DensityUtil.PS_IMAGELOCALPATH + callVideoEntityList.get(p).getVideoLocalPathGotoImage());
                            if (fileImage.exists()) {
                                fileImage.delete();
                            }
                            callVideoEntityList.remove(p);
                            // Stepping back keeps the index on the element that moved into this
                            // slot. With [A, B, C], removing B at p=1 gives p=0, and the loop's
                            // p++ then reaches C at 1 instead of skipping it.
                            p--;
                        }
                    }

                    //添加新视频
                    for (CallVideoEntity callVideotemp : callVideoTempList) {
                        // A video is new when its id isn't already in the kept list. For a known
                        // id, the stored entry is kept as is and the freshly built copy is
                        // discarded.
                        boolean isNew = true;

                        for (CallVideoEntity entity : callVideoEntityList) {
                            if (entity.getVideoId() == callVideotemp.getVideoId()) {
                                isNew = false;
                                break;
                            }
                        }

                        if (isNew) {
                            callVideoEntityList.add(callVideotemp);

                            // Off Wi-Fi, new entries are still stored with their .tmp names, and
                            // the next move onto Wi-Fi resumes them through downloadOrNotFromWifi
                            // and checkDownLoadComplete.
                            if (DensityUtil.IsWifi(PushService.this)) {
                                if (callVideotemp.getVideoGotoImage().length() != 0) {
                                    NetworkUtil.downloadCallFiles(PushService.this, callVideotemp.getVideoGotoImage(), callVideotemp.getVideoLocalPathGotoImage(), 3);
                                }
                                NetworkUtil.downloadCallFiles(PushService.this, callVideotemp.getVideoPathVideo(), callVideotemp.getVideoLocalPathVideo(), 1);
                            }
                        }
                    }

                    //写入本地数据
                    DensityUtil.WriteLocalData(PushService.this, DensityUtil.PS_LOCAL_DATA, CallVideoEntity.PS_CALLVIDEOS, DensityUtil.SceneObjectToString(callVideoEntityList));
                }
            } catch (Exception e) {
                // Writing the list is the last step, so a missing JSON field or a parse error
                // anywhere leaves the stored list unchanged.
                e.printStackTrace();
            }
        }

        // Failures are dropped silently; the next custom push requests the list again.
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };
}
