/*
 * Lists the videos tagged with one label, loading them page by page from a web API into a
 * RecyclerView. onCreate reads the label id and name from the intent and requests page 1; the
 * scroll listener requests the next page when the user drags up to the bottom and isMore says more
 * may exist. Each response is parsed into VideoEntity objects appended to mVideoList, the list the
 * adapter was built on, and the adapter is then notified. pageIndex is shared between the scroll
 * listener and the request callbacks, which roll it back when a later page fails.
 */
package com.miletec.Activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Adapters.RecyclerViewAdapter;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LabelActivity extends SystemBarTintActivity {
	LinearLayout mLinearLayoutLoading;
	private RecyclerView mRecyclerView;
	private RecyclerViewAdapter mRecyclerViewAdapter;
	/**
	 * Set from each response: true when the reported record count reaches PAGE_SIZE, which allows
	 * the next page to be requested on scroll.
	 */
	private boolean isMore;
	private List<VideoEntity> mVideoList;
	/**
	 * The last page requested, starting at 1; page 1 replaces the list contents, later pages
	 * append.
	 */
	private int pageIndex;
	private static int PAGE_SIZE = 10;
	private String labelParam;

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
		setContentView(R.layout.activity_local_media);
		// The id extra becomes the query parameter and the name extra the title;
		// netWorkForVideoList calls getBytes on the id, so the extra must be present.
		labelParam = getIntent().getStringExtra("id");
		initialTop(getIntent().getStringExtra("name"));
		initialView();
		pageIndex = 1;
		netWorkForVideoList(labelParam, pageIndex);
	}

	public void initialTop(String showText) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(showText);
		RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LabelActivity.this.finish();
			}
		});
	}

	public void initialView() {
		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerviewlocalmedia);
		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.ll_loading);
		// Returning true consumes touches on the loading overlay so the list beneath cannot be
		// scrolled or tapped while it shows.
		mLinearLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		mVideoList = new ArrayList<>();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The adapter keeps mVideoList, so responses only need to fill this list and call
		// notifyDataSetChanged.
		mRecyclerViewAdapter = new RecyclerViewAdapter(this, mVideoList, dm,
				3);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mRecyclerViewAdapter);
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			// Records whether the last scroll moved the content up, so reaching the end by a
			// downward drag does not load more.
			boolean isSlidingToLast = false;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// The list is at its end when visible extent plus offset reaches the full
					// range, e.g. extent 800 plus offset 1200 against range 2000.
					if (recyclerView.computeVerticalScrollExtent()
							+ recyclerView.computeVerticalScrollOffset() >= recyclerView
								.computeVerticalScrollRange()) {
						if (isSlidingToLast) {
							if (isMore) {
								// pageIndex is advanced before the request and is rolled back if
								// the request fails, so the next try asks for that page again.
								LabelActivity.this.pageIndex++;
								LabelActivity.this.netWorkForVideoList(
										LabelActivity.this.labelParam,
										LabelActivity.this.pageIndex);
							} else {
								SnackbarManager.show(Snackbar
										.with(LabelActivity.this)
										.text("已经到底了！")
										.textColor(
												Color.parseColor("#ffffffff"))
										.color(Color.parseColor("#fffc913a"))
										.duration(
												Snackbar.SnackbarDuration.LENGTH_SHORT));
							}
						}
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dy > 0) {
					isSlidingToLast = true;
				} else {
					isSlidingToLast = false;
				}
			}
		});
	}

	public void netWorkForVideoList(String labelParam, final int pageIndex) {
		this.mLinearLayoutLoading.setVisibility(View.VISIBLE);
		// NO_WRAP keeps the encoded label free of line breaks so it can sit inside the URL path.
		String param = Base64.encodeToString(labelParam.getBytes(),
				Base64.NO_WRAP);
		AsyncHttpClient client = new AsyncHttpClient();
		// The path is the encoded label, the page size and the page joined by dashes, e.g. the
		// encoded label then -10-2 for the second page.
		client.get(DensityUtil.REQUEST_API_LABELSVIDEOSLIST + param + "-"
				+ LabelActivity.PAGE_SIZE + "-" + pageIndex
				+ DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				LabelActivity.this.mLinearLayoutLoading.setVisibility(View.GONE);
				Log.d("ZYJ", "HttpRequest onSuccess : " + new String(bytes));
				// Only the first page clears old items, so a reload of page 1 replaces the list
				// rather than duplicating it.
				if (pageIndex == 1) {
					LabelActivity.this.mVideoList.clear();
				}
				try {
					JSONTokener jsonTokener = new JSONTokener(new String(bytes));
					JSONObject jsonObjectData = (JSONObject) jsonTokener
							.nextValue();
					// The values are discarded, but getString throws when either key is missing,
					// which skips parsing and goes to the catch.
					jsonObjectData.getString("code");
					jsonObjectData.getString("message");
					JSONObject jsonObjectResult = jsonObjectData
							.getJSONObject("result");
					JSONArray jsonArrayPageContent = jsonObjectResult
							.getJSONArray("pageContent");
					// Uses rec_count from the first page entry: 10 or more sets isMore, while 7
					// clears it and the next scroll to the bottom shows the end-of-list message.
					LabelActivity.this.isMore = jsonArrayPageContent
							.getJSONObject(0).getInt("rec_count") >= LabelActivity.PAGE_SIZE;
					for (int j = 0; j < jsonArrayPageContent.length(); j++) {
						JSONObject jsonobjectLabel = jsonArrayPageContent
								.getJSONObject(j);
						// Entries with a null or absent videoList add nothing.
						if (!jsonobjectLabel.isNull("videoList")) {
							JSONArray jsonArrayVideos = jsonobjectLabel
									.getJSONArray("videoList");
							for (int k = 0; k < jsonArrayVideos.length(); k++) {
								VideoEntity videoEntity = new VideoEntity();
								videoEntity.setVideoId(jsonArrayVideos
										.getJSONObject(k).getInt("videoId"));
								videoEntity.setVideoTitle(jsonArrayVideos
										.getJSONObject(k).getString("videoTitle"));
								videoEntity.setVideoPathVideo(jsonArrayVideos
										.getJSONObject(k).getString("videoPath"));
								videoEntity
										.setVideoPathImage(jsonArrayVideos
												.getJSONObject(k).getString(
														"picturePath"));
								videoEntity.setVideoGotoUrl(jsonArrayVideos
										.getJSONObject(k).getString("gotoUrl"));
								// Every video from this endpoint is marked with type 0.
								videoEntity.setVideoType("0");
								videoEntity
										.setVideoGotoImage(jsonArrayVideos
												.getJSONObject(k).getString(
														"gotoPicturePath"));
								videoEntity.setVideoWidth(jsonArrayVideos
										.getJSONObject(k).getInt("width"));
								videoEntity.setVideoHeight(jsonArrayVideos
										.getJSONObject(k).getInt("height"));
								videoEntity
										.setVideoOperateTime(jsonArrayVideos
												.getJSONObject(k).getLong(
														"operateTime"));
								// Each video carries its own label list, parsed into fresh
								// entities attached to that video.
								JSONArray jsonArrayListLabel = jsonArrayVideos
										.getJSONObject(k).getJSONArray(
												"listLabel");
								List<LabelEntity> mVideoLabelList = new ArrayList<LabelEntity>();
								for (int p = 0; p < jsonArrayListLabel.length(); p++) {
									LabelEntity le = new LabelEntity();
									le.setLabelName(jsonArrayListLabel
											.getJSONObject(p).getString(
													"labelName"));
									le.setLabelId(jsonArrayListLabel
											.getJSONObject(p).getInt("labelId"));
									mVideoLabelList.add(le);
								}
								videoEntity.setVideoLabelList(mVideoLabelList);
								LabelActivity.this.mVideoList.add(videoEntity);
							}
						}
					}
					LabelActivity.this.mRecyclerViewAdapter
							.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
					// Videos parsed before an error are already in the list, so the adapter is
					// still notified to show them.
					LabelActivity.this.mRecyclerViewAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				LabelActivity.this.mLinearLayoutLoading.setVisibility(View.GONE);
				// Undoes the increment made before the request, e.g. a failed page 3 sets
				// pageIndex back to 2 so the next scroll asks for page 3 again; a failed first
				// page stays at 1.
				if (pageIndex > 1) {
					LabelActivity.this.pageIndex = pageIndex - 1;
				}
				SnackbarManager.show(Snackbar
						.with(LabelActivity.this)
						.text("亲，您的网络不给力！")
						.textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a"))
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			}
		});
	}
}
