/*
 * Runs a video search screen made of a text box, a flow of recommended label chips fetched from
 * the server, a stored search history list, and a paged result list backed by a
 * RecyclerViewAdapter. Each way of starting a search (the button, a history row or a label chip)
 * clears mVideoList, sets searchString and resets pageIndex to 1. It then swaps the bottom panel
 * for the result list and calls getSearchResult, which records the term in history, builds the
 * request path and appends the parsed videos. Scrolling to the bottom while moving down asks for
 * the next page when the last response reported more. mHisList, mVideoList and the paging fields
 * are shared by all of these callbacks.
 */
package com.miletec.Activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Adapters.HistoryAdapter;
import com.miletec.Adapters.RecyclerViewAdapter;
import com.miletec.Entitys.HistoryEntity;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.miletec.Utils.WrapContentLinearLayoutManager;
import com.miletec.Utils.XCFlowLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity is its own click listener for the search button and the clear-history icon, and
 * onClick tells them apart by view id.
 */
public class SearchActivity extends SystemBarTintActivity implements OnClickListener {
    private EditText mEditTextSearch;
    private Button mButtonSearch;
    private ImageView mImageViewSearch;
    private List<LabelEntity> mLabelList;
    private List<VideoEntity> mVideoList;
    private List<HistoryEntity> mHisList;
    private XCFlowLayout mXCFlowLayoutSearch;
    private RecyclerView mRecyclerViewSearchResult;
    private RecyclerViewAdapter mRecyclerViewAdapter;
    private ListView mListViewSearch;
    private RelativeLayout mRelativeLayoutHistory;
    private LinearLayout mLinearLayoutBottom;
    private LinearLayout ll_loadingsearch;
    /**
     * Term of the current search; it is set from the text box just before each first-page request
     * and reused unchanged by load-more requests.
     */
    private String searchString;
    private UserEntity userEntity;
    /**
     * Number of results asked for per page; it is also the threshold that recCount is compared
     * with to set isMore.
     */
    private int pageSize = 10;
    /**
     * 1-based page number sent in the request path; it is reset to 1 for each new search, raised
     * by load-more and lowered again when a request fails.
     */
    private int pageIndex = 1;
    /**
     * True when the last response's recCount reached pageSize; it starts false, so reaching the
     * bottom before any response only shows the no-more snackbar.
     */
    private boolean isMore;
    /**
     * Share callbacks are accepted and ignored, since all three methods have empty bodies.
     */
    public UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onResult(SHARE_MEDIA platform) {
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // initialView must run first because showHistory, reached through initialData, uses the
        // history views, and initialData must create mVideoList before initialLayoutListener hands
        // that same list to the adapter.
        initialView();
        initialData();
        initialTop("搜索");
        initialLayoutListener();
    }

    @SuppressLint("NewApi")
    public void initialTop(String showText) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(showText);

        RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The back control works in two steps: with text present it only clears the box,
                // which also fires the TextWatcher that hides the results; only an empty box
                // closes the activity.
                if (mEditTextSearch.getText().toString().equals("")) {
                    finish();
                } else {
                    mEditTextSearch.setText("");
                    // An mLastPosition of -1 is treated as no video playing, so stopVideo is
                    // called only for a real position; the same check guards every stopVideo call
                    // here.
                    if (mRecyclerViewAdapter != null && mRecyclerViewAdapter.mLastPosition != -1)
                        mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
                }
            }
        });

    }

    private void initialData() {
        mVideoList = new ArrayList<VideoEntity>();
        mLabelList = new ArrayList<LabelEntity>();
        // The label request runs asynchronously and fills mLabelList later, so the chips appear
        // after onCreate has returned.
        getRecommendLabel();
        showHistory();
    }

    /**
     * Reloads the history from storage into mHisList, shows the history block only when it has
     * entries, and rebuilds the list adapter; it is called again after every save or clear so the
     * list matches what was just written.
     */
    private void showHistory() {
        if (mHisList == null) {
            mHisList = new ArrayList<HistoryEntity>();
        }
        // ReadLocalData gets null as its default, and only a non-null result is deserialized;
        // otherwise mHisList keeps its current value, which is a new empty list when it was just
        // set to null.
        if (null != DensityUtil.ReadLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, HistoryEntity.PS_HISTORY, null)) {
            try {
                // The stored string is read a second time here and cast to a list; a failed
                // deserialization is only logged and leaves the previous list in place.
                mHisList = (List<HistoryEntity>) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, HistoryEntity.PS_HISTORY, null));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (mHisList.size() > 0) {
            mRelativeLayoutHistory.setVisibility(View.VISIBLE);
        } else mRelativeLayoutHistory.setVisibility(View.GONE);
        // A new adapter is built on each call because mHisList may now refer to a different list
        // object than the old adapter holds.
        mListViewSearch.setAdapter(new HistoryAdapter(SearchActivity.this, mHisList));
        mListViewSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // the position after the last history entry clears the history
                if (position == mHisList.size()) {
                    DensityUtil.WriteLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, HistoryEntity.PS_HISTORY, null);
                    // Setting mHisList to null lets showHistory begin from a new empty list before
                    // it reads storage again.
                    mHisList = null;
                    showHistory();
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditTextSearch.getWindowToken(), 0);
                    // Selecting a row searches for its text: the keyboard is hidden, results are
                    // cleared and paging restarts at 1, the same steps as the search button.
                    mEditTextSearch.setText(mHisList.get(position).getText());
                    searchString = mEditTextSearch.getText().toString();
                    mVideoList.clear();
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    pageIndex = 1;
                    mRecyclerViewSearchResult.setVisibility(View.VISIBLE);
                    mLinearLayoutBottom.setVisibility(View.GONE);
                    getSearchResult();
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void initialView() {
        mEditTextSearch = (EditText) findViewById(R.id.edittextsearch);
        mButtonSearch = (Button) findViewById(R.id.buttonsearch);
        mXCFlowLayoutSearch = (XCFlowLayout) findViewById(R.id.xcflowLayoutsearch);
        mImageViewSearch = (ImageView) findViewById(R.id.imageviewsearch);
        mListViewSearch = (ListView) findViewById(R.id.listviewsearch);
        mRecyclerViewSearchResult = (RecyclerView) findViewById(R.id.recyclerviewsearch);
        mLinearLayoutBottom = (LinearLayout) findViewById(R.id.linearLayoutbottomsearch);
        mListViewSearch = (ListView) findViewById(R.id.listviewsearch);
        mRelativeLayoutHistory = (RelativeLayout) findViewById(R.id.rl_search);
        ll_loadingsearch = (LinearLayout) findViewById(R.id.ll_loadingsearch);
    }

    private void initialLayoutListener() {
        mButtonSearch.setOnClickListener(this);
        mImageViewSearch.setOnClickListener(this);
        // Consuming every touch on the loading overlay blocks taps on the views beneath it while a
        // request is running.
        ll_loadingsearch.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mEditTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a change to an empty box acts: the results are hidden, the bottom panel
                // returns and any playing video is stopped; typing text does not start a search by
                // itself.
                if (mEditTextSearch.getText().toString().length() == 0) {
                    mRecyclerViewSearchResult.setVisibility(View.GONE);
                    mLinearLayoutBottom.setVisibility(View.VISIBLE);
                    if (mRecyclerViewAdapter != null && mRecyclerViewAdapter.mLastPosition != -1)
                        mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mEditTextSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The Done key only toggles the keyboard away and does not search; returning false
                // leaves the event to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }

                return false;
            }
        });
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The adapter holds the same mVideoList object that searches clear and append to, so
        // notifyDataSetChanged is enough to refresh it.
        mRecyclerViewAdapter = new RecyclerViewAdapter(this, mVideoList, dm, 2);
        // A vertical, non-reversed linear layout is used.
        mRecyclerViewSearchResult.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerViewSearchResult.setAdapter(mRecyclerViewAdapter);
        mRecyclerViewSearchResult.setOnScrollListener(new RecyclerView.OnScrollListener() {
            //用来标记是否正在向最后一个滑动
            boolean isSlidingToLast = false;

            // Load-more fires only when scrolling settles with extent plus offset reaching range
            // and the last scroll was downward; for example, extent 800 plus offset 1200 against
            // range 2000 counts as the bottom.
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部，并且是向下滚动
                    if ((recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange()) && isSlidingToLast) {
                        //加载更多功能的代码
                        if (isMore) {
                            SnackbarManager.show(
                                    Snackbar.with(SearchActivity.this)
                                            .text("加载更多")
                                            .textColor(Color.parseColor("#ffffffff"))
                                            .color(Color.parseColor("#fffc913a"))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                            // pageIndex is raised before the request, because getSearchResult
                            // reads it to build the path (a failed request lowers it again).
                            // mVideoList is not cleared here, so the next page is appended to the
                            // current one.
                            pageIndex++;
                            getSearchResult();
                        } else {
                            SnackbarManager.show(
                                    Snackbar.with(SearchActivity.this)
                                            .text("没有更多了")
                                            .textColor(Color.parseColor("#ffffffff"))
                                            .color(Color.parseColor("#fffc913a"))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                        }
                    }
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // 大于0表示，正在向下滚动
                    isSlidingToLast = true;
                } else {
                    // 小于等于0表示停止或向上滚动
                    isSlidingToLast = false;
                }
            }

        });
        mRecyclerViewAdapter.lastPlayVideo = null;
    }

    /**
     * Fetches the recommended labels, appends each labelId and labelName pair to mLabelList and
     * then builds one chip per label; a failed request only logs and adds no chips.
     */
    private void getRecommendLabel() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(DensityUtil.REQUEST_API_LABELLIST + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d("MYC", "HttpRequest onSuccess : " + new String(responseBody));
                try {
                    JSONTokener jsonTokener = new JSONTokener(new String(responseBody));
                    // The label response nests code, message and result inside a data object,
                    // unlike the search response, which has them at the top level.
                    JSONObject jsonObjectData = ((JSONObject) jsonTokener.nextValue()).getJSONObject("data");
                    String code = jsonObjectData.getString("code");
                    String message = jsonObjectData.getString("message");
                    JSONArray jsonArray = jsonObjectData.getJSONArray("result");
                    Log.d("MYC", "DATA Code : " + code + " Message : " + message);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonLabel = jsonArray.getJSONObject(j);
                        Log.d("MYC", "LABEL  Id : " + jsonLabel.getInt("labelId") + " Name : " + jsonLabel.getString("labelName"));
                        LabelEntity labelEntity = new LabelEntity();
                        labelEntity.setLabelId(jsonLabel.getInt("labelId"));
                        labelEntity.setLabelName(jsonLabel.getString("labelName"));
                        mLabelList.add(labelEntity);
                    }
                    // Chips are built only after the whole array parses, so an exception on any
                    // element skips chip building for every label, including those already added.
                    initLabelLayoutChildViews(mLabelList);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("MYC", "HttpRequest onFailure");
            }
        });

    }

    /**
     * Shows the loading overlay, records searchString in history, then requests page pageIndex for
     * searchString and appends the results to mVideoList; callers set searchString and pageIndex
     * first, and a new search clears mVideoList before calling.
     */
    private void getSearchResult() {
        ll_loadingsearch.setVisibility(View.VISIBLE);
        try {
            // saveHistory runs before showHistory so that the reloaded list already has this term
            // at the top.
            saveHistory();
            showHistory();
            // The stored user is deserialized on every request; if reading or casting fails, or
            // the user is missing when getUserId is called, the exception reaches the outer catch,
            // which hides the overlay.
            String userStr = DensityUtil.ReadLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
            userEntity = (UserEntity) DensityUtil.StringToSceneObject(userStr);
            AsyncHttpClient client = new AsyncHttpClient();
            // The path is the user id in Base64, a hyphen, the search term in Base64 with '/'
            // turned into '^' and '+' into '_', then pageSize and pageIndex joined by hyphens,
            // then the suffix; NO_WRAP keeps line breaks out. For example, "ab?" encodes to YWI/
            // and is sent as YWI^, and page 2 ends with -10-2 before the suffix.
            client.get(DensityUtil.REQUEST_API_SEARCH + Base64.encodeToString(userEntity.getUserId().getBytes(), Base64.NO_WRAP) + "-" + Base64.encodeToString(searchString.getBytes(), Base64.NO_WRAP).replaceAll("/", "^").replaceAll("\\+", "_") + "-" + pageSize + "-" + pageIndex + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The overlay is hidden before parsing, so it goes away even when the body
                    // fails to parse.
                    ll_loadingsearch.setVisibility(View.GONE);
                    Log.d("MYC", "HttpRequest onSuccess : " + new String(responseBody));
                    try {
                        JSONTokener jsonTokener = new JSONTokener(new String(responseBody));
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        String code = jsonObject.getString("code");
                        String message = jsonObject.getString("message");
                        JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                        // isMore compares this page's recCount with pageSize: 10 against 10 allows
                        // another load-more, while 7 against 10 does not.
                        isMore = jsonObjectResult.getInt("recCount") >= pageSize;
                        // A null pageContent adds nothing and skips both the list refresh and the
                        // not-found snackbar.
                        if (!jsonObjectResult.isNull("pageContent")) {
                            JSONArray jsonArray = jsonObjectResult.getJSONArray("pageContent");
                            for (int k = 0; k < jsonArray.length(); k++) {
                                JSONObject jsonObjectVideo = jsonArray.getJSONObject(k);
                                VideoEntity videoEntity = new VideoEntity();
                                videoEntity.setVideoId(jsonObjectVideo.getInt("videoId"));
                                videoEntity.setVideoTitle(jsonObjectVideo.getString("videoTitle"));
                                videoEntity.setVideoPathVideo(jsonObjectVideo.getString("videoPath"));
                                videoEntity.setVideoPathImage(jsonObjectVideo.getString("picturePath"));
                                videoEntity.setVideoGotoUrl(jsonObjectVideo.getString("gotoUrl"));
                                // Each search result gets video type "0"; the other fields are
                                // copied from the JSON keys of the same item.
                                videoEntity.setVideoType("0");
                                videoEntity.setVideoGotoImage(jsonObjectVideo.getString("gotoPicturePath"));
                                videoEntity.setVideoWidth(jsonObjectVideo.getInt("width"));
                                videoEntity.setVideoHeight(jsonObjectVideo.getInt("height"));
                                videoEntity.setVideoOperateTime(jsonObjectVideo.getLong("operateTime"));
                                // Each video's own labels are parsed into a new list, so two
                                // videos never share one label list.
                                JSONArray jsonArrayListLabel = jsonObjectVideo.getJSONArray("listLabel");
                                List<LabelEntity> mVideoLabelList = new ArrayList<LabelEntity>();
                                for (int j = 0; j < jsonArrayListLabel.length(); j++) {
                                    LabelEntity le = new LabelEntity();
                                    le.setLabelName(jsonArrayListLabel.getJSONObject(j).getString("labelName"));
                                    le.setLabelId(jsonArrayListLabel.getJSONObject(j).getInt("labelId"));
                                    mVideoLabelList.add(le);
                                }
                                videoEntity.setVideoLabelList(mVideoLabelList);
                                mVideoList.add(videoEntity);
                            }
                            // A single notify after the loop refreshes the whole appended page.
                            mRecyclerViewAdapter.notifyDataSetChanged();
                            int pageNo = jsonObjectResult.getInt("pageNo");
                            // A pageNo of -1 shows a snackbar saying nothing matched and
                            // suggesting the items below; the videos from pageContent are still
                            // shown.
                            if (pageNo == -1) {
                                SnackbarManager.show(
                                        Snackbar.with(SearchActivity.this)
                                                .text("没找到你要的内容，看看下面这些吧")
                                                .textColor(Color.parseColor("#ffffffff"))
                                                .color(Color.parseColor("#fffc913a"))
                                                .duration(Snackbar.SnackbarDuration.LENGTH_SHORT));

                            }

                        }
                    } catch (Exception e) {
                        // A parse error keeps any videos appended before it, and isMore may still
                        // hold the value from the previous response.
                        e.printStackTrace();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // pageIndex is lowered only when it is above 1, so a failed first page keeps
                    // it at 1.
                    ll_loadingsearch.setVisibility(View.GONE);
                    // The failed page is asked for again by the next load-more.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    Log.d("MYC", "HttpRequest onFailure");
                }
            });

        } catch (Exception e) {
            // Hiding the overlay here matters because no network callback will run to hide it.
            e.printStackTrace();
            ll_loadingsearch.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one clickable chip per label into the flow layout, casting each element of the raw
     * list to LabelEntity; each chip is 31dp tall with 3dp margins on every side and 10dp start
     * and end padding, converted to pixels by dip2px.
     */
    private void initLabelLayoutChildViews(List list) {
        int textLayoutParamsHeight = DensityUtil.dip2px(this, 31);
        int textLayoutParamsMargins = DensityUtil.dip2px(this, 3);
        int textPadding = DensityUtil.dip2px(this, 10);
        for (int i = 0; i < list.size(); i++) {
            TextView textView = new TextView(this);
            textView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, textLayoutParamsHeight));
            textView.setBackground(getResources().getDrawable(R.mipmap.biaoqianj));
            textView.setPaddingRelative(textPadding, 0, textPadding, 0);
            textView.setGravity(Gravity.CENTER);
            // The tag stores the label's index in the list, but the click handler uses the chip's
            // text rather than the tag.
            textView.setTag(Integer.valueOf(i));
            textView.setText(((LabelEntity) list.get(i)).getLabelName());
            textView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    mVideoList.clear();
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    // A chip click runs a fresh first-page search for the chip's text, the same
                    // steps as the search button.
                    mEditTextSearch.setText(((TextView) view).getText());
                    searchString = mEditTextSearch.getText().toString();
                    pageIndex = 1;
                    mRecyclerViewSearchResult.setVisibility(View.VISIBLE);
                    mLinearLayoutBottom.setVisibility(View.GONE);
                    getSearchResult();

                }
            });
            // The size is first set on plain LayoutParams and then copied into
            // LinearLayout.LayoutParams, because setMargins needs margin-capable params.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(textView.getLayoutParams().width, textView.getLayoutParams().height);
            lp.setMargins(textLayoutParamsMargins, textLayoutParamsMargins, textLayoutParamsMargins, textLayoutParamsMargins);
            textView.setLayoutParams(lp);
            mXCFlowLayoutSearch.addView(textView);
        }
    }

    /**
     * Puts searchString at the front of mHisList with the current time and writes the serialized
     * list back under the history key. mHisList must be non-null, which showHistory in initialData
     * ensures. A serialization IOException is only logged, leaving the in-memory list changed but
     * the stored one not written.
     */
    private void saveHistory() {
        try {
            // Entries with the same text as searchString are removed as the scan reaches them,
            // before the new entry is inserted at index 0.
            for (int i = 0; i < mHisList.size(); i++) {
                if (mHisList.get(i).getText().equals(searchString)) {
                    mHisList.remove(i);
                }
            }
            HistoryEntity he = new HistoryEntity();
            he.setText(searchString);
            he.setVideoOperateTime(System.currentTimeMillis());
            mHisList.add(0, he);
            DensityUtil.WriteLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, HistoryEntity.PS_HISTORY, DensityUtil.SceneObjectToString(mHisList));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonsearch:
                // The search button does nothing while the box is empty; otherwise it starts a
                // fresh first-page search for the box's text.
                if (mEditTextSearch.getText().toString() != null && !(mEditTextSearch.getText().toString().length() == 0)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    mVideoList.clear();
                    mRecyclerViewAdapter.notifyDataSetChanged();
                    searchString = mEditTextSearch.getText().toString();
                    pageIndex = 1;
                    mRecyclerViewSearchResult.setVisibility(View.VISIBLE);
                    mLinearLayoutBottom.setVisibility(View.GONE);
                    getSearchResult();

                }
                break;
            case R.id.imageviewsearch:
                // The clear-history icon writes null under the history key and rebuilds the list,
                // the same steps as the clear row in the history list.
                DensityUtil.WriteLocalData(SearchActivity.this, DensityUtil.PS_LOCAL_DATA, HistoryEntity.PS_HISTORY, null);
                mHisList = null;
                showHistory();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics page start reported here is paired with the page end reported in onPause
        // under the same name.
        MobclickAgent.onPageStart("SearchActivity");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops the video at mLastPosition so playback does not continue behind
        // another activity.
        if (mRecyclerViewAdapter != null && mRecyclerViewAdapter.mLastPosition != -1)
            mRecyclerViewAdapter.stopVideo(mRecyclerViewAdapter.mLastPosition);
        MobclickAgent.onPageEnd("SearchActivity");
        MobclickAgent.onPause(this);
    }
}
