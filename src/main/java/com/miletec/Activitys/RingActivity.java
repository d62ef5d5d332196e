/*
 * Grid screen for picking the incoming-call screen style: the adapter is built from
 * DensityUtil.RINGIMODELS and marked with the style index saved in the settings. Tapping a
 * different cell stores its position in the SettingEntity, writes the serialized entity back to
 * local data and refreshes the grid; tapping the current one does nothing.
 */
package com.miletec.Activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.miletec.Adapters.RingViewAdapter;
import com.miletec.Entitys.SettingEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;

import java.util.List;

public class RingActivity extends SystemBarTintActivity {
	private GridView gridViewRing;
	private RingViewAdapter ringViewAdapter;
	private List ringImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring);

		// Data is prepared before the views so the adapter already exists when
		// initialLayoutListener attaches it to the grid.
		initialData();

		initialLayoutView();
		initialTop("来电界面选择");

		initialLayoutListener();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void initialData() {
		ringImages = DensityUtil.RINGIMODELS;
		ringViewAdapter = new RingViewAdapter(this, ringImages);

		// newPosition is the adapter's marked cell, started from the saved ring model index.
		ringViewAdapter.newPosition = getSettingInfo().getSettingRingModel();
	}

	public void initialLayoutView() {
		gridViewRing = (GridView) findViewById(R.id.gridViewRing);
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

	public void initialLayoutListener() {
		gridViewRing.setAdapter(ringViewAdapter);
		gridViewRing.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long l) {
				// Clicking the already selected cell skips the write and the refresh.
				if (ringViewAdapter.newPosition != position) {
					ringViewAdapter.newPosition = position;

					// 本地化
					SettingEntity settingTemp = getSettingInfo();
					// The settings are read fresh and re-saved whole, so only the ring model field
					// changes; a failed write is only logged and the grid still shows the new
					// choice.
					settingTemp.setSettingRingModel(position);

					try {
						DensityUtil.WriteLocalData(RingActivity.this,
								DensityUtil.PS_LOCAL_DATA,
								SettingEntity.PS_SETTING,
								DensityUtil.SceneObjectToString(settingTemp));
					} catch (Exception e) {
						e.printStackTrace();
					}
					ringViewAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Loads the settings stored as a string under SettingEntity.PS_SETTING and deserializes them;
	 * an absent entry reads as the empty string default, and any exception is logged and leaves
	 * null as the result.
	 */
	public SettingEntity getSettingInfo() {
		SettingEntity setting = null;
		try {
			String settingStr = DensityUtil.ReadLocalData(RingActivity.this,
					DensityUtil.PS_LOCAL_DATA, SettingEntity.PS_SETTING, "");
			setting = (SettingEntity) DensityUtil.StringToSceneObject(settingStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setting;
	}
}
