/*
 * Lists the labels stored on the device, lets the user delete one (but not the last) or open one
 * in LabelActivity, and has an add button that starts GuideActivity. loadView reads the stored,
 * serialized label list into lableList and binds a fresh adapter over it. A delete removes the
 * label in memory, writes the list back to storage and calls loadView again. loadView also runs on
 * every onResume, so the screen is rebuilt from storage each time it comes back to the front.
 */
package com.miletec.Activitys;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.miletec.Entitys.LabelEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.RippleView;
import com.miletec.Utils.SystemBarTintActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LabelManageActivity extends SystemBarTintActivity {
    ListView mListViewLabel;
    RippleView mRippleViewAdd;
    /**
     * loadView replaces this list rather than adding to it; the adapter reads the field directly,
     * so it must hold the current labels before the adapter is set.
     */
    List<LabelEntity> lableList= new ArrayList<LabelEntity>();
    private LayoutInflater mInflater;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_manage);
        initialView();
        loadView();
        // Runs after loadView; it only sets the header title and makes the back button close the
        // activity.
        initialTop("标签管理");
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
    public void initialView(){
        mListViewLabel=(ListView)findViewById(R.id.lv_labellist);
        // The header's right-hand ripple view is reused as the add button; it is made visible
        // here, and its click handler is set in loadView.
        mRippleViewAdd=(RippleView)findViewById(R.id.rippleviewright);
        mRippleViewAdd.setVisibility(View.VISIBLE);
    }
    public void loadView(){
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            // If reading or deserializing throws, the error is printed and the assignment is
            // skipped, so lableList keeps its earlier contents (empty on the first call).
            lableList=(ArrayList<LabelEntity>) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(this, DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, null));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // A new adapter is built on each call, so calling loadView again is how the list
        // refreshes.
        mListViewLabel.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return lableList.size();
            }

            @Override
            public Object getItem(int i) {
                return lableList.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int i, View view, ViewGroup viewGroup) {
                // The holder keeps both child views in the row's tag, so a recycled row skips
                // findViewById; the holder made here is replaced when a recycled view is passed
                // in.
                LabelHolder lh = new LabelHolder();
                if (view == null) {
                    view = mInflater.inflate(R.layout.item_labelview, null);
                    lh.tv_labelname=(TextView)view.findViewById(R.id.tv_label);
                    lh.rippleview_del=(RippleView)view.findViewById(R.id.rippleview_del);
                    view.setTag(lh);
                } else {
                    lh = (LabelHolder) view.getTag();
                }
                lh.tv_labelname.setText(lableList.get(i).getLabelName());
                // Both listeners are set again on every bind, so a recycled row never keeps the
                // handler for the position it showed before; i is captured by each handler.
                lh.rippleview_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At least one label must remain: with a single label, delete only shows a
                        // snackbar, so this path never leaves lableList empty.
                        if(lableList.size()==1){
                            SnackbarManager.show(
                                    Snackbar.with(LabelManageActivity.this) // context
                                            .text("少侠住手!再删就没标签了！") // text to display
                                            .textColor(Color.parseColor("#ffffffff")) // change the text color
                                            .color(Color.parseColor("#fffc913a"))
                                            .duration(Snackbar.SnackbarDuration.LENGTH_SHORT)
                            );
                        }else {
                            // For example, with three labels, deleting row 1 leaves the old rows 0
                            // and 2; the two-item list is saved and loadView renumbers them as 0
                            // and 1.
                            lableList.remove(i);

                            try {
                                // loadView then reads the list back from storage, so the screen
                                // shows what was actually saved, whether or not this write
                                // succeeded.
                                DensityUtil.WriteLocalData(getApplicationContext(), DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, DensityUtil.SceneObjectToString(lableList));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            loadView();
                        }

                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The label id goes out as a string extra, made by joining it to "", with
                        // the name as a second extra.
                        Intent in=new Intent();
                        in.setClass(LabelManageActivity.this, LabelActivity.class);
                        in.putExtra("id",""+lableList.get(i).getLabelId());
                        in.putExtra("name",lableList.get(i).getLabelName());
                        startActivity(in);
                    }
                });
                return view;
            }
        });
        mRippleViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent();
                in.setClass(LabelManageActivity.this, GuideActivity.class);
                in.putExtra("type", 1);
                startActivity(in);
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LabelManageActivity"); //统计页面
        MobclickAgent.onResume(this);
        // On first launch loadView runs twice, once from onCreate and once here.
        loadView();
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LabelManageActivity");
        MobclickAgent.onPause(this);

    }
    static class LabelHolder {

        public TextView tv_labelname;

        public ImageView iv_del;

        RippleView rippleview_del;
    }
}
