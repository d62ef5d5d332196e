/*
 * Lists the audio entries of DensityUtil.AUDIOMAP as an expandable list in which each group row
 * shows a name and a select icon, and its single child row holds a play icon and a progress bar.
 * Expanding a group collapses the others and binds its child row, which copies the raw audio to
 * local storage and starts the shared MediaPlayer on it. A Handler then polls the play position
 * into the seek bar every 100 ms. Tapping select copies the file, hands its AUDIOMAP value back to
 * the caller under "soundurl" and closes the screen.
 */
package com.miletec.Activitys;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundActivity extends SystemBarTintActivity {
	private ExpandableListView mExpandableListViewSound;
	/**
	 * Group titles come from the AUDIOMAP key set, in whatever order that set yields. A group
	 * position indexes this list, and its key is looked up again in AUDIOMAP to find the file.
	 */
	private List<String> audioNameList;
	private SoundExListViewAdapter mSoundExListViewAdapter;
	Map<Integer, ChildViewHolder> mChildViewMap = new HashMap<Integer, ChildViewHolder>();
	/**
	 * Only one player is held at a time. The old one is released before a new create replaces
	 * this reference, and the last one is released when the screen is destroyed.
	 */
	private MediaPlayer mediaPlayer;// 播放音乐

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sound);
		initialTop("选择音乐");
		initialView();
		initialData();
		initialLayoutListener();
	}

	@SuppressWarnings("deprecation")
	private void initialLayoutListener() {
		// A group tap stops any playing track and returns false, so the list still performs its
		// default expand or collapse.
		mExpandableListViewSound.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					return false;
				} else {
					return false;
				}
			}
		});
		mExpandableListViewSound.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Collapses every other group, so only the newly expanded group, and so one play
				// row, stays open.
				for (int i = 0; i < mSoundExListViewAdapter.getGroupCount(); i++) {
					if (groupPosition != i) {
						mExpandableListViewSound.collapseGroup(i);
					}
				}
			}
		});
	}

	public void initialTop(String showText) {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(showText);
		RippleView iv_back = (RippleView) findViewById(R.id.rippleviewback);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundActivity.this.finish();
			}
		});
	}

	private void initialView() {
		mExpandableListViewSound = (ExpandableListView) findViewById(R.id.expandableListViewSound);
	}

	private void initialData() {
		audioNameList = new ArrayList<String>(DensityUtil.AUDIOMAP.keySet());
		// audioNameList must be filled before the adapter is set, since getGroupCount reads it
		// directly.
		mSoundExListViewAdapter = new SoundExListViewAdapter(this);
		mExpandableListViewSound.setAdapter(mSoundExListViewAdapter);
	}

	class SoundExListViewAdapter implements ExpandableListAdapter {
		private LayoutInflater mInflater;
		public Context myContext;// 上下文

		public SoundExListViewAdapter(Context context) {
			myContext = context;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Observers are not kept, so the list is never told of data changes; the names are fixed
		 * once initialData has run.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public int getGroupCount() {
			return audioNameList.size();
		}

		/**
		 * Each group has exactly one child: the play row.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		/**
		 * Every id is 0 and hasStableIds is false, so the list cannot tell rows apart by id.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			GroupViewHolder mGroupViewHolder = null;
			// A fresh row is inflated together with its holder. A recycled row carries its holder
			// in its tag, which is set at the end of this method.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_sound, null);
				mGroupViewHolder = new GroupViewHolder(convertView);
			} else {
				mGroupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			mGroupViewHolder.mTextViewSoundName.setText(audioNameList.get(groupPosition));
			// The listener is replaced on every bind, so it always uses this bind's groupPosition.
			// If the copy fails, the tap does nothing and the screen stays open.
			mGroupViewHolder.mImageViewSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 选择
					if (DensityUtil.copyRawFileToSdcard(SoundActivity.this, DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)),
							DensityUtil.PS_AUDIOLOCALPATH)) {
						// The caller receives the AUDIOMAP value, the name that is appended to
						// PS_AUDIOLOCALPATH to locate the copy, with result code 11.
						Intent intent = new Intent();
						intent.putExtra("soundurl", DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)));
						((SoundActivity) myContext).setResult(11, intent);
						((SoundActivity) myContext).finish();
					}
				}
			});
			convertView.setTag(mGroupViewHolder);
			return convertView;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder mChildViewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_sound_play, null);
				mChildViewHolder = new ChildViewHolder(convertView);
			} else {
				mChildViewHolder = (ChildViewHolder) convertView.getTag();
			}
			// A new Handler and Runnable are made on each bind. The listeners below capture them,
			// so each removeCallbacks cancels only the polling started from this bind.
			final Handler handler = new Handler();
			final ChildViewHolder holder = mChildViewHolder;
			// Polls every 100 ms and stops re-posting itself once the player is no longer playing,
			// for example after a stop or after completion.
			final Runnable updateThread = new Runnable() {
				public void run() {
					// 获得歌曲现在播放位置并设置成播放进度条的值
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						holder.mSeekBarSound.setProgress(mediaPlayer.getCurrentPosition());
						// 每次延迟100毫秒再启动线程
						handler.postDelayed(this, 100);
					}
				}
			};
			// Resets the row to its idle look before the auto-play below. The max stays at 100
			// until a player exists, then becomes its duration in milliseconds.
			mChildViewHolder.mImageViewPlay.setImageResource(R.mipmap.szanting);
			mChildViewHolder.mSeekBarSound.setMax(100);
			mChildViewHolder.mSeekBarSound.setProgress(0);
			mChildViewHolder.mImageViewPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stopped player cannot start again without being prepared. The next tap
					// therefore takes the else branch, which releases it and creates a fresh one.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						// 如果已经开始了，则停止
						mediaPlayer.stop();
						holder.mImageViewPlay.setImageResource(R.mipmap.szanting);
						handler.removeCallbacks(updateThread);
					} else {
						// 如果没有开始则开始播放音频
						if (DensityUtil.copyRawFileToSdcard(SoundActivity.this, DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)),
								DensityUtil.PS_AUDIOLOCALPATH)) {
							if (mediaPlayer != null) {
								mediaPlayer.release();
							}
							mediaPlayer = MediaPlayer.create(SoundActivity.this, Uri.fromFile(new File(DensityUtil.PS_AUDIOLOCALPATH
									+ DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)))));
							// MediaPlayer.create returns null if the file cannot be opened; then
							// nothing plays.
							if (mediaPlayer == null) {
								return;
							}
							// Progress is in milliseconds: with a max of 30000, a position of
							// 15000 written by the poller draws the bar half full.
							holder.mSeekBarSound.setMax(mediaPlayer.getDuration());
							holder.mSeekBarSound.setProgress(0);
							// At the natural end the row resets and polling is cancelled. The
							// finished player is kept until the next create or onDestroy releases
							// it.
							mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									holder.mSeekBarSound.setProgress(0);
									holder.mImageViewPlay.setImageResource(R.mipmap.szanting);
									handler.removeCallbacks(updateThread);
								}
							});
							mediaPlayer.start();
							holder.mImageViewPlay.setImageResource(R.mipmap.sbofang);
							handler.post(updateThread);
						}
					}
				}
			});
			// The tag is set on both the fresh and the recycled path, so a later rebind always
			// finds its holder.
			convertView.setTag(mChildViewHolder);
			// Binding the child view, that is, expanding a group, starts playback at once without
			// a tap. A rebind of the open row while its track plays keeps that player going; a
			// create that fails (null) leaves the row idle.
			if (DensityUtil.copyRawFileToSdcard(SoundActivity.this, DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)),
					DensityUtil.PS_AUDIOLOCALPATH)) {
				if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = MediaPlayer.create(SoundActivity.this, Uri.fromFile(new File(DensityUtil.PS_AUDIOLOCALPATH
							+ DensityUtil.AUDIOMAP.get(audioNameList.get(groupPosition)))));
				}
				if (mediaPlayer == null) {
					return convertView;
				}
				mChildViewHolder.mSeekBarSound.setMax(mediaPlayer.getDuration());
				mChildViewHolder.mSeekBarSound.setProgress(0);
				// The listener is reattached here so that completion resets the row view from this
				// bind.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						holder.mSeekBarSound.setProgress(0);
						holder.mImageViewPlay.setImageResource(R.mipmap.szanting);
						handler.removeCallbacks(updateThread);
					}
				});
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
				mChildViewHolder.mImageViewPlay.setImageResource(R.mipmap.sbofang);
				handler.post(updateThread);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {

		}

		@Override
		public void onGroupCollapsed(int groupPosition) {

		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			return 0;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}
	}

	public static class GroupViewHolder {// Group显示包装类
		public TextView mTextViewSoundName;
		public ImageView mImageViewSelect;

		public View rootView;

		public GroupViewHolder(View _rootView) {
			rootView = _rootView;
			mTextViewSoundName = (TextView) _rootView.findViewById(R.id.textViewSoundName);
			mImageViewSelect = (ImageView) _rootView.findViewById(R.id.imageViewSelect);
		}
	}

	public static class ChildViewHolder { // Child显示包装类
		public ImageView mImageViewPlay;
		public SeekBar mSeekBarSound;

		public View rootView;

		public ChildViewHolder(View _rootView) {
			rootView = _rootView;
			mImageViewPlay = (ImageView) _rootView.findViewById(R.id.imageViewPlay);
			mSeekBarSound = (SeekBar) _rootView.findViewById(R.id.seekBarSound);
			// The seek bar is disabled, so it only displays progress; the user cannot seek with
			// it.
			mSeekBarSound.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Playback only stops when leaving the screen; the player is released in onDestroy.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling the field after release makes every later null check skip the released player.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
