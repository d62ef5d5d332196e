/*
 * Feeds a list of comment entities to a list widget, one row per entry, showing each entry's
 * content, time and name. getView inflates the row layout only when no recycled view is offered.
 * It keeps the row's three text views in a CommentHolder stored as the view's tag, so later binds
 * take them from the tag and only set text.
 */
package com.miletec.Adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miletec.Entitys.CommentEntity;
import com.miletec.R;

import java.util.List;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener{
	
	public Context myContext;
	private List<CommentEntity> commentList;
	private LayoutInflater mInflater;
	
	public CommentAdapter(Context context,List<CommentEntity> commentList) {
		super();
		this.myContext = context;
		this.commentList=commentList;
		// The inflater is fetched once here and reused by every getView call.
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return commentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list index itself, so a row's id changes if entries are inserted or
		// reordered.
		return position;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CommentHolder mCommentHolder = null;
		// A null convertView means no recycled row is available; otherwise its tag already holds
		// the holder built when it was inflated.
		if (convertView == null) {
			convertView=mInflater.inflate(R.layout.layout_commentitem, null);
			mCommentHolder=new CommentHolder();
			mCommentHolder.tv_commentContent=(TextView) convertView.findViewById(R.id.textviewcontent);
			mCommentHolder.tv_commentName=(TextView) convertView.findViewById(R.id.textviewname);
			mCommentHolder.tv_commentTime=(TextView) convertView.findViewById(R.id.textviewtime);
			convertView.setTag(mCommentHolder);
		}else{
			mCommentHolder=(CommentHolder) convertView.getTag();
		}
		mCommentHolder.tv_commentContent.setText(commentList.get(position).getCommentContent());
		mCommentHolder.tv_commentTime.setText(commentList.get(position).getCommentTime());
		mCommentHolder.tv_commentName.setText(commentList.get(position).getCommentName());
		return convertView;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	static class CommentHolder{
		public TextView tv_commentName;
		public TextView tv_commentContent;
		public TextView tv_commentTime;
	}

}
