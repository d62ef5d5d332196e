/*
 * Shows the comments for one video and lets the user post a new one, reading the video id from the
 * launching intent. Pages of comments are fetched from a REST endpoint into a shared list that
 * backs the list adapter. The next page is requested each time the list comes to rest at its last
 * row. A posted comment is inserted at the top once the server reports success. The user record is
 * read from local storage, and its id is Base64-encoded into every request URL.
 */
package com.miletec.Activitys;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Adapters.CommentAdapter;
import com.miletec.Entitys.CommentEntity;
import com.miletec.Entitys.UserEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommentActivity extends SystemBarTintActivity{

	private EditText mEditTextComment;
	private ListView mListViewComment;
	private Button mButtonComment;
	
	private List<CommentEntity> commentEntityList;
	private CommentAdapter commentAdapter;
	
	/**
	 * Defaults to -1 when the intent carries no "VideoId" extra.
	 */
	private int videoId;
	private int pageSize=10;//每页数据量
	/**
	 * Always holds the number of the next page to request, because each fetch is followed at once
	 * by an increment.
	 */
	private int pageIndex=1;//页码
	
	private UserEntity userEntity;
	
	/**
	 * True when the last page returned at least a full page of comments (recCount >= pageSize).
	 */
	private boolean isMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_comment);
		initialTop("评论");
		
		videoId=this.getIntent().getIntExtra("VideoId", -1);
		
		// initialData starts the first fetch before the adapter exists; the adapter is created in
		// initialLayoutListener, and the success callback that calls notifyDataSetChanged relies
		// on it being set by then.
		initialData();
		initialView();
		initialLayoutListener();
	}
	
	/**
     * 初始化标题
     */
	public void initialTop(String showText){
        TextView tv_title = (TextView) this.findViewById(R.id.tv_title);
        tv_title.setText(showText);
       
        // Tapping the back ripple just closes the activity.
        RippleView iv_back = (RippleView)this.findViewById(R.id.rippleviewback);
        iv_back.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				CommentActivity.this.finish();
 			}
 		});
    }
	
	private void initialData(){
		commentEntityList=new ArrayList<CommentEntity>();
		pageIndex=1;
		getMoreComment();
		// The request URL was already built with page 1, so raising it to 2 only prepares the next
		// scroll-triggered fetch.
		pageIndex++;
	}

	/**
	 * Appends one page to commentEntityList. The URL is prefix + Base64(userId) + "-" + videoId +
	 * "-" + pageSize + "-" + pageIndex + suffix, so video 7, page 1 gives "...-7-10-1...". Any
	 * exception is printed and the list is left as it was.
	 */
	public void getMoreComment(){
		try {
			String userStr=DensityUtil.ReadLocalData(CommentActivity.this, DensityUtil.PS_LOCAL_DATA, UserEntity.PS_USERS, "");
			// Also caches the user for the post button, which reloads it only when this field is
			// null.
			userEntity=(UserEntity)DensityUtil.StringToSceneObject(userStr);
			
			AsyncHttpClient client=new AsyncHttpClient();
			client.get(DensityUtil.REQUEST_API_COMMENTLIST+Base64.encodeToString(userEntity.getUserId().getBytes(),Base64.NO_WRAP)+"-"+videoId+"-"+pageSize+"-"+pageIndex+DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					try {
						JSONTokener jsonTokener=new JSONTokener(new String(responseBody));
						JSONObject jsonObjectMain=(JSONObject)jsonTokener.nextValue();
						JSONObject jsonObjectData=jsonObjectMain.getJSONObject("data");
						jsonObjectData.getString("code");
						jsonObjectData.getString("message");
						JSONObject jsonObjectResult=jsonObjectData.getJSONObject("result");
						
						// With pageSize 10, recCount 10 sets isMore, while recCount 4 clears it.
						isMore=jsonObjectResult.getInt("recCount")>=pageSize;
						// A null pageContent adds nothing, but the adapter is still notified.
						if(!jsonObjectResult.isNull("pageContent")){
							JSONArray jsonArrayComments=jsonObjectResult.getJSONArray("pageContent");
							for(int k=0;k<jsonArrayComments.length();k++){
								CommentEntity commentEntity=new CommentEntity();
								commentEntity.setCommentContent(jsonArrayComments.getJSONObject(k).getString("content"));
								commentEntity.setCommentName(jsonArrayComments.getJSONObject(k).getString("nickname"));
								// The epoch value from the server is turned into a string before
								// it is formatted for display.
								commentEntity.setCommentTime(DensityUtil.getStandardDate(jsonArrayComments.getJSONObject(k).getLong("commentTime")+""));
								
								commentEntityList.add(commentEntity);
							}
						}		
						commentAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initialView(){
		mEditTextComment=(EditText)findViewById(R.id.edittextcomment);
		mButtonComment=(Button)findViewById(R.id.buttoncomment);
		mListViewComment=(ListView)findViewById(R.id.listviewcomment);
	}
	
	private void initialLayoutListener(){
		mButtonComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empty input only shows a hint snackbar; no request is sent.
				if(mEditTextComment.getText().toString().length()==0){
					SnackbarManager.show(Snackbar.with(CommentActivity.this).text("多少写几句呗").textColor(Color.parseColor("#ffffffff")).color(Color.parseColor("#fffc913a")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
				}else{
					try {
						if(userEntity==null){
							String userStr=DensityUtil.ReadLocalData(CommentActivity.this, DensityUtil.PS_LOCAL_DATA,UserEntity.PS_USERS, "");
							userEntity=(UserEntity)DensityUtil.StringToSceneObject(userStr);
						}
						
						// The text is captured before the field is cleared, because the success
						// callback needs it to build the local entry.
						final String commentEdit=mEditTextComment.getText().toString();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						mEditTextComment.getText().clear();
						
						AsyncHttpClient client=new AsyncHttpClient();
						// The comment text is Base64-encoded with '/' swapped for '^' and '+' for
						// '_', so "ab+/" is sent as "ab_^". The text is placed in the URL path
						// next to the user and video ids.
						client.get(DensityUtil.REQUEST_API_COMMENT+Base64.encodeToString(userEntity.getUserId().getBytes(),Base64.NO_WRAP)+"-"+videoId+"-"+
				                 Base64.encodeToString(commentEdit.getBytes(),Base64.NO_WRAP).replaceAll("/", "^").replaceAll("\\+", "_")+DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {
					
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									JSONTokener jsonTokener=new JSONTokener(new String(responseBody));
									JSONObject jsonObjectMain=(JSONObject)jsonTokener.nextValue();
									JSONObject jsonObjectData=jsonObjectMain.getJSONObject("data");
									// Only the code "N000000" counts as success; any other code
									// leaves the list unchanged.
									if(jsonObjectData.getString("code").equals("N000000")){
										CommentEntity commentEntity=new CommentEntity();
										if(userEntity.getUserName()!=null && !userEntity.getUserName().equals("")){
											commentEntity.setCommentName(userEntity.getUserName());
										}else{
											// Falls back to the guest label when the stored user
											// has no name.
											commentEntity.setCommentName("游客");
										}
										commentEntity.setCommentContent(commentEdit);
										commentEntity.setCommentTime(DensityUtil.getStandardDate(DensityUtil.getTimeStamp()));
										
										// Inserted at index 0 so the new comment appears first.
										// The time is local, not taken from the server.
										commentEntityList.add(0, commentEntity);
										CommentActivity.this.runOnUiThread(new Runnable() {
											public void run() {
												commentAdapter.notifyDataSetChanged();
											}
										});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		commentAdapter=new CommentAdapter(CommentActivity.this, commentEntityList);
		mListViewComment.setAdapter(commentAdapter);
		mListViewComment.setOnScrollListener(new AbsListView.OnScrollListener() {
   			
   			@Override
   			public void onScrollStateChanged(AbsListView view, int scrollState) {
   				switch (scrollState) {
   				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:// 当滑到底部的时候
   					// This fires only when the list stops scrolling with its final row visible.
   					// With 10 rows, a last visible position of 9 loads the next page.
   					if (mListViewComment.getLastVisiblePosition() == mListViewComment.getCount() - 1) {
   						getMoreComment();
   						pageIndex++;
   					}
   					break;
   				}
   			}
   			
   			@Override
   			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
   				
   			}
       	});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Records the page start and resume with the analytics agent. These calls are paired with
		// the ones in onPause.
		MobclickAgent.onPageStart("SearchActivity");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SearchActivity");
		MobclickAgent.onPause(this);
	}
}
