/*
 * Supplies the search-history list with one row per HistoryEntity, showing its text and formatted
 * time, plus a final row of fixed text. For example, three entries give four rows, and index 3 is
 * the fixed row.
 */
package com.miletec.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miletec.Entitys.HistoryEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;

import java.util.List;

/**
 * 搜索历史界面的ListView的适配器
 */
public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    public Context myContext;

    private List<HistoryEntity> mHistoryList;
    private LayoutInflater mInflater;

    public HistoryAdapter(Context context, List<HistoryEntity> historyList){
        this.myContext = context;
        this.mHistoryList = historyList;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The extra 1 is the trailing row built in getView, so an empty history still shows that
        // row.
        return mHistoryList.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call; convertView is not reused and the holder is not
        // kept between calls.
        View view = mInflater.inflate(R.layout.item_searchhistory, null);

        final HistoryHolder historyHolder;
        historyHolder = new HistoryHolder();
        historyHolder.tv_history = (TextView) view.findViewById(R.id.tv_history);


        historyHolder.tv_time = (TextView) view.findViewById(R.id.tv_time);

        // For the last index the inflated row is discarded, and a centered single-line TextView
        // spanning the list width is returned instead.
        if (i == getCount() - 1) {

            TextView tvClear = new TextView(myContext);
            view = tvClear;
            tvClear.setText("删除记录");
            tvClear.setPadding(30, 20, 30, 20);
            tvClear.setSingleLine(true);

            tvClear.setTextColor(myContext.getResources().getColor(R.color.colorTextNor));
            // The row fills the list's width.
            tvClear.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            tvClear.setGravity(Gravity.CENTER);
        }else {
            // Any exception while reading the entry or formatting its time is ignored, leaving
            // that row's views as inflated.
            try {

                historyHolder.tv_history.setText(mHistoryList.get(i).getText());

                // The operate time is converted to a string and passed to
                // DensityUtil.getStandardDate for display.
                historyHolder.tv_time.setText(DensityUtil.getStandardDate(mHistoryList.get(i).getVideoOperateTime()+""));

            }catch (Exception ex){

            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){

        }
    }
    static class HistoryHolder {
        public TextView tv_time;
        public TextView tv_history;
    }
}
