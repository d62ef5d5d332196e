/*
 * Shows the device's phone contacts sorted by the pinyin of their names, and lets the user either
 * view one contact's cached items or send a video to a chosen contact. onCreate first checks the
 * login state. It then starts ContactDataLoader on a background thread. That thread reads the
 * stored contact, setting and video data, queries the phone book into mContactsName and numberMap,
 * sorts the names into contactNames, and messages the handler. The handler then runs getData on
 * the main thread, which builds pinyinNames in the same order and attaches the adapter. While the
 * list scrolls, a letter overlay shows the current first letter and is hidden again 300 ms after
 * scrolling stops.
 */
package com.miletec.Activitys;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miletec.Entitys.ContactEntity;
import com.miletec.Entitys.SettingEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.MainActivity;
import com.miletec.R;
import com.miletec.Utils.AsyncImageLoader;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.FileCache;
import com.miletec.Utils.MemoryCache;
import com.miletec.Utils.NetworkUtil;
import com.miletec.Utils.PingYinUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own list's scrolling to drive the letter overlay, and to clicks on the confirm
 * and cancel buttons of the send panel.
 */
public class ContactsActivity extends SystemBarTintActivity implements
        AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Rebuilt by each getPhoneContacts call as the unique display names in query order; it is
     * static, so every instance of this screen shares it.
     */
    public static ArrayList<String> mContactsName = new ArrayList<String>();
    /**
     * The index constants below depend on this column order: 0 is the display name and 1 is the
     * number.
     */
    private static final String[] PHONES_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
    /**
     * 通讯录联系人的名字
     */
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

    private static final int PHONES_NUMBER_INDEX = 1;

    private MyListAdapter adapter;

    private TextView txtOverlay;

    private ListView mListviewYKT;

    /**
     * Gets one false entry per contact, appended in getData.
     */
    List<Boolean> stateList = new ArrayList<Boolean>();

    /**
     * When this map holds a row's contact name, the row label shows the mapped text instead of a
     * video title.
     */
    private Map<String, String> contactsVringMaps;
    /**
     * These three values are filled on the loader thread from local data and read by getView to
     * pick each row's label.
     */
    private SettingEntity settingEntity;
    private List<VideoEntity> videoEntityList;
    private List<ContactEntity> contactEntityList;

    private DisapearThread disapearThread;
    /**
     * Last state passed to onScrollStateChanged; DisapearThread reads it when it runs to decide
     * whether to hide the overlay.
     */
    private int scrollState;
    /**
     * DisapearThread keeps the overlay visible while this equals 2.
     */
    private int touchState;
    private WindowManager windowManager;
    private String contactName;
    AsyncImageLoader asyncImageLoader;

    /**
     * Same length and order as contactNames, so index i in one list matches index i in the other.
     */
    private ArrayList<String> pinyinNames;
    private String[] py = new String[]{"A", "B", "C", "D", "E", "F", "G",
            "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
            "U", "V", "W", "X", "Y", "Z"};

    // 此画面看通讯录和选择联系人打电话时使用
    boolean isFromTongXunLu;

    private String videoPath;
    private int videoId;
    /**
     * Comes from the launching intent and defaults to -1. It picks the row-click action and the
     * upload path in atTaAction.
     */
    private int formFlag;
    /**
     * With formFlag 0 this is handed on to AtActivity; otherwise it goes to asyncImageLoader for
     * the panel preview.
     */
    String atImg;
    /**
     * Set when a row is tapped; tv_yes looks up the number for this name in numberMap.
     */
    String atName;
    /**
     * The stored user's phone with spaces removed; it stays null if the stored user cannot be
     * deserialized.
     */
    String userNumber;
    /**
     * Defaults are 400 by 300. The panel preview uses half of each, so the defaults give a 200 by
     * 150 preview.
     */
    int img_W;
    int img_H;

    /**
     * Send panel shown over the list; initialView makes it consume all touches so rows beneath it
     * cannot be tapped while it is open.
     */
    LinearLayout mll_at;
    TextView mtv_name;
    TextView mtv_ok;
    TextView mtv_no;
    EditText met_message;
    ImageView miv_video;

    /**
     * Made visible by getData when no contacts were found.
     */
    ImageView iv_novalue;

    /**
     * Created on the main thread, so getData() runs there once the background loader posts its
     * message, after contactNames is filled and sorted; not once the screen is destroyed.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (!isDestroyed()) {
                getData();
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // here.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        // When not logged in, the screen opens LoginActivity and finishes; no loader is started,
        // so getData never runs.
        if (!DensityUtil.IsPhoneShowLogin(ContactsActivity.this)) {
            Intent intent = new Intent();
            intent.setClass(ContactsActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            initialView();
            // The loader runs alongside the rest of onCreate. Its results reach the UI only
            // through the handler message.
            new ContactDataLoader().start();
            initialTop("联系人");
            isFromTongXunLu = getIntent().getBooleanExtra("isFromTongXunLu",
                    false);
            formFlag = getIntent().getIntExtra("form_Flag", -1);
            videoPath = getIntent().getStringExtra("video_Path");
            videoId = getIntent().getIntExtra("video_Id", -1);
            atImg = getIntent().getStringExtra("video_Img");
            img_W = getIntent().getIntExtra("img_W", 400);
            img_H = getIntent().getIntExtra("img_H", 300);
            // Images for the preview are cached in memory and under cache/img_cache on external
            // storage; that folder and PS_IMAGELOCALPATH are both passed to SetFileOfMediaHide.
            MemoryCache mcache = new MemoryCache();
            File sdCard = Environment.getExternalStorageDirectory();
            File cacheDir = new File(sdCard, "cache");
            FileCache fcache = new FileCache(ContactsActivity.this, cacheDir,
                    "img_cache");
            DensityUtil.SetFileOfMediaHide(new File(
                    DensityUtil.PS_IMAGELOCALPATH));
            DensityUtil.SetFileOfMediaHide(new File(cacheDir, "img_cache"));
            asyncImageLoader = new AsyncImageLoader(ContactsActivity.this, mcache, fcache);
            String str = DensityUtil.ReadLocalData(ContactsActivity.this,
                    DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            // If deserialization fails, the stack trace is printed and userNumber stays null,
            // which atTaAction then passes on.
            try {
                UserEntity userEntity = (UserEntity) DensityUtil
                        .StringToSceneObject(str);
                userNumber = userEntity.getUserPhone().replaceAll(" ", "");
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    void initialView() {
        mll_at = (LinearLayout) findViewById(R.id.ll_at);
        mtv_name = (TextView) findViewById(R.id.tv_name);
        mtv_ok = (TextView) findViewById(R.id.tv_yes);
        mtv_no = (TextView) findViewById(R.id.tv_no);
        met_message = (EditText) findViewById(R.id.et_message);
        miv_video = (ImageView) findViewById(R.id.iv_atvedio);
        mtv_ok.setOnClickListener(this);
        mtv_no.setOnClickListener(this);

        iv_novalue = (ImageView) findViewById(R.id.iv_novalue);
        // Returning true consumes every touch on the panel.
        mll_at.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void initialTop(String showText) {
        // 标题设置
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);

        // 返回
        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        // The back control simply finishes this screen.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run on the main thread after loading: it adds the letter overlay window and builds
     * pinyinNames in contactNames order, so both arrays share indices.
     */
    public void getData() {
        // The overlay is inflated with no parent because it goes into its own window, not into the
        // layout.
        txtOverlay = (TextView) LayoutInflater.from(this).inflate(
                R.layout.list_popup_char_hint, null);
        txtOverlay.setVisibility(View.INVISIBLE);
        // The not-focusable and not-touchable flags keep the overlay window from taking input, so
        // touches pass through to the list.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        // onDestroy removes this window only if txtOverlay was set, which means only if getData
        // ran.
        windowManager.addView(txtOverlay, lp);
        disapearThread = new DisapearThread();
        pinyinNames = new ArrayList<String>();
        // Converts each sorted name once with PingYinUtil.getPingYin; getView and onScroll later
        // read the first character of these strings.
        for (int i = 0; i < contactNames.length; i++) {
            String nameAfterPinyin = PingYinUtil.getPingYin(contactNames[i]);
            pinyinNames.add(nameAfterPinyin);
            stateList.add(false);
        }

        mListviewYKT = (ListView) findViewById(R.id.lv_contacts_yikaitong);
        // The scroll listener is attached right after the adapter, so onScroll only runs once
        // pinyinNames and txtOverlay exist.
        mListviewYKT.setAdapter(new MyListAdapter(ContactsActivity.this));
        mListviewYKT.setOnScrollListener(this);

        if (pinyinNames.size() == 0) {
            iv_novalue.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With formFlag 0 it requests an upload token using videoPath. With 1 or 2 it sends the upload
     * info using videoId and the flag itself. Any other value, such as the default -1, does
     * nothing.
     */
    public void atTaAction(String phoneNumberB, String phoneNameB,
                           String shortMeaasge) {
        switch (formFlag) {
            case 0:
                // 七牛云上传
                NetworkUtil.GetQiniuyunUploadTokenFromService(
                        ContactsActivity.this, userNumber, phoneNumberB,
                        phoneNameB, videoPath, shortMeaasge);
                break;
            case 1:
            case 2:
                // app上传
                NetworkUtil.PutAppVideoUploadInfoToService(
                        ContactsActivity.this, videoId, userNumber,
                        phoneNumberB, phoneNameB, shortMeaasge, formFlag);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Sends to the contact chosen in the panel with the typed message, finishes, then
            // calls setCurrentItem(3, 0) on MainActivity.mMainActivity.
            case R.id.tv_yes:
                atTaAction(numberMap.get(atName), atName, met_message.getText()
                        .toString());
                finish();
                MainActivity.mMainActivity
                        .setCurrentItem(3, 0);
                break;
            case R.id.tv_no:
                // Cancel only hides the panel; atName keeps the last chosen contact.
                mll_at.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * listview的适配器
     */
    private class MyListAdapter extends BaseAdapter {

        /**
         * Builds rows from pinyinNames for the count and from contactNames for the displayed
         * names, relying on both lists sharing indices.
         */
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pinyinNames.size();
        }

        @Override
        public Object getItem(int position) {
            return pinyinNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row and holder are inflated on every call, and the holder is stored as the
            // tag.
            convertView = mInflater.inflate(R.layout.item_contactview, null);
            ViewHolder holder = new ViewHolder();
            holder.orderTextView = (TextView) convertView
                    .findViewById(R.id.order);
            holder.nameTextView = (TextView) convertView
                    .findViewById(R.id.content);
            holder.iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
            holder.iv_set = (ImageView) convertView.findViewById(R.id.iv_set);
            holder.mRelativeLayoutContact = (RelativeLayout) convertView
                    .findViewById(R.id.rl_contact);
            // Outside the phone-book mode, only the name stays visible in each row.
            if (!isFromTongXunLu) {
                holder.iv_set.setVisibility(View.INVISIBLE);
                holder.iv_call.setVisibility(View.INVISIBLE);
                holder.nameTextView.setVisibility(View.INVISIBLE);
            }
            holder.mRelativeLayoutContact
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            if (!isFromTongXunLu) {
                                // The click already arrives on the main thread, so runOnUiThread
                                // runs this body right away.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With formFlag 0 the contact, video path and image go to
                                        // AtActivity, and this screen closes.
                                        if (formFlag == 0) {
                                            Intent intent = new Intent();
                                            intent.setClass(
                                                    ContactsActivity.this,
                                                    AtActivity.class);
                                            intent.putExtra("video_Path",
                                                    videoPath);
                                            intent.putExtra("video_Img", atImg);
                                            atName = contactNames[position];
                                            intent.putExtra("atName", atName);
                                            intent.putExtra("atNumber",
                                                    numberMap.get(atName));
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            // With any other flag the send panel opens for this
                                            // contact. The preview is resized to half the intent's
                                            // image size before its background is set.
                                            mll_at.setVisibility(View.VISIBLE);
                                            atName = contactNames[position];
                                            mtv_name.setText(atName);
                                            ViewGroup.LayoutParams lp = miv_video
                                                    .getLayoutParams();
                                            lp.height = img_H / 2;
                                            lp.width = img_W / 2;
                                            miv_video.setLayoutParams(lp);
                                            if (formFlag == 0) {
                                                miv_video
                                                        .setBackgroundDrawable(new BitmapDrawable(
                                                                atImg));
                                            } else {
                                                Bitmap bmp = asyncImageLoader
                                                        .loadBitmap(miv_video,
                                                                atImg);
                                                // A null result from loadBitmap falls back to a
                                                // placeholder background.
                                                if (bmp == null) {
                                                    miv_video
                                                            .setBackgroundResource(R.mipmap.shipinbeijing);
                                                } else {
                                                    miv_video
                                                            .setBackgroundDrawable(new BitmapDrawable(
                                                                    bmp));
                                                }
                                            }
                                        }
                                    }
                                });
                            } else {
                                // In phone-book mode a tap opens LocalCacheActivity for this
                                // contact's number and closes this screen.
                                Intent intent = new Intent();
                                intent.setClass(ContactsActivity.this,
                                        LocalCacheActivity.class);
                                intent.putExtra("contactPhone",
                                        numberMap.get(contactNames[position]));
                                startActivity(intent);
                                finish();
                            }
                        }
                    });
            holder.orderTextView.setText(contactNames[position]);
            if (contactsVringMaps != null && contactsVringMaps.size() != 0
                    && contactsVringMaps.keySet().contains(contactNames[position])) {
                holder.nameTextView
                        .setText(contactsVringMaps.get(contactNames[position]));
            } else {
                // Label precedence: the default text, then the title of the video matching the
                // global setting id, then the title of the contact's own video. Later matches
                // overwrite earlier ones, so if the setting points to video 5 and the contact has
                // video 7, video 7's title is shown.
                String contactSettingName = "默认来电";
                for (VideoEntity videoEntity : videoEntityList) {
                    if (videoEntity.getVideoId() == settingEntity
                            .getSettingVideoId()) {
                        contactSettingName = videoEntity.getVideoTitle();
                    }
                }
                for (ContactEntity contactEntity : contactEntityList) {
                    if (contactEntity.getContactPhone().equals(
                            numberMap.get(contactNames[position]))) {
                        for (VideoEntity videoEntity : videoEntityList) {
                            if (videoEntity.getVideoId() == contactEntity
                                    .getContactVideoId()) {
                                contactSettingName = videoEntity
                                        .getVideoTitle();
                            }
                        }
                    }
                }
                holder.nameTextView.setText(contactSettingName);

                // The call button is wired only on rows that take this branch. It dials only if
                // CALL_PHONE is already granted; otherwise the tap does nothing.
                holder.iv_call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri
                                .parse("tel:"
                                        + numberMap.get(contactNames[position])));
                        if (ActivityCompat.checkSelfPermission(
                                ContactsActivity.this,
                                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intent);
                        }
                    }
                });
            }
            // The first row has no previous row, so its previous first letter stays a blank character.
            int prePosition = position - 1;
            char prevFirstChar = ' ';
            if (prePosition >= 0) {
                prevFirstChar = pinyinNames.get(prePosition).charAt(0);
            }
            char currentFirstChar = pinyinNames.get(position).charAt(0);
            Character.toUpperCase(prevFirstChar);
            Character.toUpperCase(currentFirstChar);

            convertView.setTag(holder);
            return convertView;
        }

    }

    public final class ViewHolder {
        public TextView orderTextView;
        public TextView nameTextView;
        public ImageView iv_call;
        public ImageView iv_set;
        public RelativeLayout mRelativeLayoutContact;
    }

    /**
     * Shows the uppercased first pinyin letter of the top visible row. Any exception, such as
     * charAt(0) on an empty pinyin string, is swallowed and the overlay keeps its old letter.
     */
    @Override
    public void onScroll(AbsListView view, final int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        try {
            txtOverlay.setText(String
                    .valueOf(
                            pinyinNames.get(firstVisibleItem).charAt(0))
                    .toUpperCase());
        } catch (Exception e) {
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        // Removing any pending hide before posting leaves at most one hide queued, due 300 ms
        // after the latest stop.
        if (this.scrollState == SCROLL_STATE_IDLE) {
            handler.removeCallbacks(disapearThread);
            handler.postDelayed(disapearThread, 300);
        } else {
            txtOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the handler's main thread. It checks the scroll state again when it runs, so
     * scrolling that resumed within the 300 ms keeps the overlay visible.
     */
    private class DisapearThread implements Runnable {
        @Override
        public void run() {
            if (scrollState == SCROLL_STATE_IDLE && touchState != 2) {
                txtOverlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 通过首字母获取索引
     */
    public static int binSearch(ArrayList<String> nameList, String key) {

        // A linear scan, not a binary search. It returns the first index whose first character
        // equals key ignoring case, or -1. For example, ["anna", "bob", "ben"] with key "B" gives
        // 1.
        for (int i = 0; i < nameList.size(); i++) {
            if (key.equalsIgnoreCase(nameList.get(i).charAt(0) + "")) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and resume are paired with the page end and pause in onPause for analytics.
        MobclickAgent.onPageStart("ContactsActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("ContactsActivity");
        MobclickAgent.onPause(this);
    }

    /**
     * txtOverlay is null when getData never ran, for example after the login redirect, so there is
     * no window to remove.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (txtOverlay != null) {
            txtOverlay.setVisibility(View.INVISIBLE);
            windowManager.removeView(txtOverlay);
        }
    }

    /**
     * Runs on the loader thread. Rows with an empty number are skipped. For a repeated display
     * name only the first row's number is kept, so a contact with two numbers maps to whichever
     * row the query returns first.
     */
    private void getPhoneContacts() {
        mContactsName = new ArrayList<String>();
        ContentResolver resolver = this.getContentResolver();
        // 获取手机联系人
        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PHONES_PROJECTION, null, null, null);
        if (phoneCursor != null) {

            while (phoneCursor.moveToNext()) {

                // 得到手机号码
                String phoneNumber = phoneCursor
                        .getString(PHONES_NUMBER_INDEX);
                // 当手机号码为空的或者为空字段 跳过当前循环
                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }
                // 得到联系人名称
                String contactName = phoneCursor
                        .getString(PHONES_DISPLAY_NAME_INDEX);
                if (mContactsName.contains(contactName)) {
                } else {
                    mContactsName.add(contactName);
                    numberMap.put(contactName, phoneNumber);
                }
            }
            // The cursor is closed only after the loop finishes.
            phoneCursor.close();
        }
    }

    /**
     * Display name to first non-empty number. The loader thread writes it; row clicks, the call
     * button and tv_yes read it.
     */
    Map<String, String> numberMap = new HashMap<String, String>();
    /**
     * Starts empty, so its length is zero until the loader replaces it with the sorted array.
     */
    private String[] contactNames = new String[]{};

    /**
     * Deserializes the stored contacts and videos, using empty lists when nothing is stored, plus
     * the settings. It then loads the phone book and sorts the names before messaging the handler.
     */
    class ContactDataLoader extends Thread {
        public void run() {
            super.run();
            try {
                String contactStr = DensityUtil.ReadLocalData(
                        ContactsActivity.this, DensityUtil.PS_LOCAL_DATA,
                        ContactEntity.PS_CONTACTS, "");
                if (!contactStr.equals("")) {
                    contactEntityList = (List<ContactEntity>) DensityUtil
                            .StringToSceneObject(contactStr);
                } else {
                    contactEntityList = new ArrayList<>();
                }
                String settingStr = DensityUtil.ReadLocalData(
                        ContactsActivity.this, DensityUtil.PS_LOCAL_DATA,
                        SettingEntity.PS_SETTING, "");
                // Settings are deserialized with no check for an empty string; any failure lands
                // in the catch below.
                settingEntity = (SettingEntity) DensityUtil
                        .StringToSceneObject(settingStr);
                String videoStr = DensityUtil.ReadLocalData(
                        ContactsActivity.this, DensityUtil.PS_LOCAL_DATA,
                        VideoEntity.PS_VIDEOS, "");
                if (!videoStr.equals("")) {
                    videoEntityList = (List<VideoEntity>) DensityUtil
                            .StringToSceneObject(videoStr);
                } else {
                    videoEntityList = new ArrayList<>();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure both lists are empty, so the label loops in getView run zero
                // times and rows show the default label.
                contactEntityList = new ArrayList<>();
                videoEntityList = new ArrayList<>();
            }

            getPhoneContacts();
            // The toArray size matches the list, so the array holds exactly the collected names.
            contactNames = mContactsName.toArray(new String[mContactsName.size()]);
            Arrays.sort(contactNames, new PinyinComparator());

            // Posted only after contactNames is sorted; getData() and the adapter index pinyinNames
            // and contactNames by the same position and rely on that order.
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Lowercases both names, converts them with PingYinUtil.getPingYin and compares the results
     * with String.compareTo, so the order is by UTF-16 code units. Pinyin is recomputed on every
     * comparison. Arrays.sort is stable for objects, so names with equal pinyin keep their query
     * order.
     */
    public class PinyinComparator implements Comparator<Object> {
        @SuppressWarnings("restriction")
        @Override
        public int compare(Object obj1, Object obj2) {
            String pingYin1, pingYin2;
            String s1 = (String) obj1;
            String s2 = (String) obj2;
            pingYin1 = PingYinUtil.getPingYin(s1.toLowerCase());
            pingYin2 = PingYinUtil.getPingYin(s2.toLowerCase());
            return pingYin1.compareTo(pingYin2);

        }
    }
}
