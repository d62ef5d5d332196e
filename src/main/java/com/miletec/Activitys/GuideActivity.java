/*
 * Shows a cloud of label tags, lets the user toggle them on and off, and saves the chosen labels
 * to local storage. The label list is fetched over HTTP once in onCreate; a successful response
 * fills mLabelList and calls refreshTags, which scatters eleven random labels into the
 * KeywordsFlow view. Tapping a tag adds or removes its TextView in viewList, a list the
 * KeywordsFlow also holds as its mCheckList. The finish button maps the selected texts back to
 * label entities, merges them by id into any labels already stored, writes the result back and
 * closes the screen.
 */
package com.miletec.Activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.LabelEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.KeywordsFlow;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GuideActivity extends SystemBarTintActivity {
	ImageView mImageViewBack;
	private KeywordsFlow keywordsFlow;
	private LinearLayout mLinearLayoutLoading;
	List<LabelEntity> mLabelList;
	View include;
	private TextView finish;
	private TextView tv_title;
	/**
	 * Read from the intent with a default of 0; 1 gives the finish button the add label and
	 * selected background and lets it finish with nothing chosen, while 0 hides the include view
	 * and requires at least one pick.
	 */
	int type;
	
	/**
	 * Holds the tag views currently selected, not label entities; feedKeywordsFlow hands this same
	 * list object to the KeywordsFlow, so both see every change.
	 */
	public ArrayList<TextView> viewList=new ArrayList<TextView>();

	private TextView world_city_refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		this.type = getIntent().getIntExtra("type", 0);
		initView();
		initialNetworkData();
		initialTop("推荐标签");
	}
	
	public void initialTop(String showText) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(showText);
		RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void initView() {
		mImageViewBack = (ImageView) findViewById(R.id.imageviewback);
		keywordsFlow = (KeywordsFlow) findViewById(R.id.keywordsflow);
		mLinearLayoutLoading = (LinearLayout) findViewById(R.id.ll_loading);
		this.include = findViewById(R.id.include);
		this.finish = (TextView) findViewById(R.id.finish);
		if (this.type == 1) {
			this.finish.setText("添加");
			this.finish.setBackgroundResource(R.drawable.text_background_sel);
		} else {
			this.include.setVisibility(View.GONE);
		}
		this.world_city_refresh = (TextView) findViewById(R.id.world_city_refresh);
		this.world_city_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A refetch is only started when no labels arrived, since initialNetworkData
				// appends to mLabelList without clearing it; otherwise the loaded labels are just
				// reshuffled.
				if (mLabelList.size() == 0) {
					initialNetworkData();
				} else {
					refreshTags();
				}
			}
		});
		// Returning true consumes every touch on the loading overlay, so the views behind it
		// cannot be tapped while it is visible.
		mLinearLayoutLoading.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		this.finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only type 0 insists on a selection; in type 1 an empty selection goes on and
				// stores the existing labels unchanged.
				if (GuideActivity.this.type == 0) {
					if (GuideActivity.this.viewList.size() == 0) {
						SnackbarManager.show(Snackbar
								.with(GuideActivity.this)
								.text("请至少选择一个标签")
								.textColor(Color.parseColor("#ffffffff"))
								.color(Color.parseColor("#fffc913a"))
								.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
						return;
					}
				}
				// Selected views are matched back to entities by comparing label names with the
				// view text, and contains stops the same entity from being added twice when a name
				// appears on several tags.
				List<LabelEntity> checkList = new ArrayList<LabelEntity>();
				for (int i = 0; i < GuideActivity.this.viewList.size(); i++) {
					for (int k = 0; k < mLabelList.size(); k++) {
						if (mLabelList.get(k).getLabelName().equals(GuideActivity.this.viewList.get(i).getText().toString())) {
							Log.d("ZYJ", GuideActivity.this.viewList.get(i).getText().toString()+mLabelList.get(k).getLabelId());
							if (!checkList.contains(mLabelList.get(k))) {
								checkList.add(mLabelList.get(k));
							}
						}
					}
				}
				try {
					List<LabelEntity> labels;
					// When labels are already stored, they are deserialized and each newly chosen
					// label whose id is not among them is appended, so earlier choices are kept;
					// with nothing stored, only the new choices are written.
					if (DensityUtil.ReadLocalData(getApplicationContext(),
							DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS,
							null) != null) {
						labels = (List<LabelEntity>) DensityUtil
								.StringToSceneObject(DensityUtil
										.ReadLocalData(getApplicationContext(),
												DensityUtil.PS_LOCAL_DATA,
												LabelEntity.PS_LABELS, null));
						for (LabelEntity le : checkList) {
							if (!haveLabel(le, labels)) {
								labels.add(le);
							}
						}
						checkList = labels;
					}
					DensityUtil.WriteLocalData(getApplicationContext(),
							DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS,
							DensityUtil.SceneObjectToString(checkList));

					// Result code 0 is set before finishing, though the only caller opens this screen
					// with startActivity and reads no result.
					setResult(0);
					finish();
				} catch (Exception e) {
					// On any failure reading or writing the stored labels, the trace is printed
					// and the screen stays open without saving.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Compares by label id only, so two entities with the same id but different names count as the
	 * same label.
	 */
	public boolean haveLabel(LabelEntity le, List<LabelEntity> labels) {
		for (LabelEntity mLE : labels) {
			if (mLE.getLabelId()==le.getLabelId()) {
				return true;
			}
		}
		return false;
	}

	private void refreshTags() {
		// Sets the item click listener anew on each refresh, then refills the view and shows it.
		this.keywordsFlow.setDuration(800L);
		this.keywordsFlow.setOnItemClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap on an already selected view deselects it and restores the normal look;
				// otherwise it is selected unless a view whose text equals this one's is already
				// in the list.
				if (viewList.contains(v)) {
					viewList.remove(v);
					((TextView) v)
							.setBackgroundResource(R.drawable.text_background);
					((TextView) v).setTextColor(getResources().getColor(R.color.colorTextNor));
				} else {
					boolean isHave = false;
					for (TextView tv : viewList) {
						if (tv.getText().equals(((TextView) v).getText().toString())) {
							isHave = true;
						}
					}
					if (!isHave) {
						viewList.add((TextView) v);
						((TextView) v)
								.setBackgroundResource(R.drawable.text_background_sel);
						((TextView) v).setTextColor(getResources().getColor(R.color.colorWhite));
					}
				}
				// For type 0 the finish button background tracks whether anything is selected,
				// matching the rule enforced when it is clicked.
				if (GuideActivity.this.type == 0) {
					if (GuideActivity.this.viewList.size() > 0) {
						GuideActivity.this.finish
								.setBackgroundResource(R.drawable.text_background_sel);
					} else {
						GuideActivity.this.finish.setBackgroundResource(R.drawable.text_background_no);
					}
				}
			}
		});
		GuideActivity.feedKeywordsFlow(this.keywordsFlow, mLabelList, viewList);
		this.keywordsFlow.go2Show(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume here are paired with page end and pause in onPause for analytics.
		MobclickAgent.onPageStart("GuideActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("GuideActivity");
		MobclickAgent.onPause(this);
	}

	/**
	 * Clears the view, shares checkList with it, then feeds eleven labels drawn at random with
	 * replacement; with three labels loaded, for example, at least eight picks repeat a label.
	 */
	private static void feedKeywordsFlow(KeywordsFlow keywordsFlow,
			List<LabelEntity> arr, List checkList) {
		keywordsFlow.rubKeywords();
		keywordsFlow.mCheckList = checkList;
		// nothing to pick from when no labels were loaded
		if (arr.size() == 0) {
			return;
		}
		Random random = new Random();
		for (int i = 0; i < 11; i++) {
			int ran = random.nextInt(arr.size());
			keywordsFlow.feedKeyword(arr.get(ran));
		}
	}

	private void initialNetworkData() {
		// The list is created only once and filled by appending, which is why the refresh button
		// refetches only when it is still empty.
		if (this.mLabelList == null) {
			this.mLabelList = new ArrayList();
		}
		this.mLinearLayoutLoading.setVisibility(View.VISIBLE);
		AsyncHttpClient client = new AsyncHttpClient();
		client.get(DensityUtil.REQUEST_API_LABELLIST
				+ DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				Log.d("ZYJ", "HttpRequest onSuccess : " + new String(bytes));
				GuideActivity.this.mLinearLayoutLoading.setVisibility(View.GONE);
				try {
					// Expects a root object whose data object carries code, message and a result
					// array of objects with labelId and labelName.
					JSONTokener jsonTokener = new JSONTokener(new String(bytes));
					JSONObject jsonObjectRoot = (JSONObject) jsonTokener
							.nextValue();
					JSONObject jsonObjectData = jsonObjectRoot
							.getJSONObject("data");
					String code = jsonObjectData
							.getString("code");
					String message = jsonObjectData
							.getString("message");
					JSONArray jsonArray = jsonObjectData
							.getJSONArray("result");
					Log.d("ZYJ", "DATA Code : " + code + " Message : " + message);
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject jsonLabel = jsonArray.getJSONObject(j);
						Log.d("ZYJ",
								"LABEL  Id : "
										+ jsonLabel.getInt("labelId")
										+ " Name : "
										+ jsonLabel.getString("labelName"));
						LabelEntity labelEntity = new LabelEntity();
						labelEntity.setLabelId(jsonLabel.getInt("labelId"));
						labelEntity.setLabelName(jsonLabel.getString("labelName"));
						GuideActivity.this.mLabelList.add(labelEntity);
					}
				} catch (Exception e) {
					// A parse error stops reading but keeps the labels added so far, and the tags
					// are still refreshed below.
					e.printStackTrace();
				}
				GuideActivity.this.refreshTags();
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				// Failure only hides the overlay and shows a message; mLabelList stays empty, so
				// the refresh button will retry the request.
				GuideActivity.this.mLinearLayoutLoading.setVisibility(View.GONE);
				SnackbarManager.show(Snackbar
						.with(GuideActivity.this)
						.text("亲，您的网络不给力！")
						.textColor(Color.parseColor("#ffffffff"))
						.color(Color.parseColor("#fffc913a"))
						.duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
			}
		});
	}

	/**
	 * For the back key, returning false here skips the default handling, so the back
	 * button does not close this screen and the user must use the on-screen back or finish button.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
