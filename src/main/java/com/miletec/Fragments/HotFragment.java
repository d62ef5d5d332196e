/*
 * Fetches a list of hot videos over HTTP, parses the JSON into VideoEntity objects and shows them
 * as a swipeable CardStack backed by CardsDataAdapter. A card can be discarded by a long enough
 * swipe or by btn_xihuan / btn_buxihuan. Either way, the like or unlike count on the matching
 * entity goes up, and the like path also merges the video's labels into a serialized list kept in
 * local data. swipeContinue sets isAdd while the card is dragged and swipeEnd reads it, so the
 * direction at release decides the outcome. Pause, visibility and destroy callbacks deal with a
 * playing video and with the adapter's receiver.
 */
package com.miletec.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.miletec.Adapters.CardsDataAdapter;
import com.miletec.Entitys.LabelEntity;
import com.miletec.Entitys.VideoEntity;
import com.miletec.R;
import com.miletec.Utils.DensityUtil;
import com.miletec.Utils.TextureVideoView;
import com.umeng.analytics.MobclickAgent;
import com.wenchao.cardstack.CardStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HotFragment extends Fragment implements CardStack.CardEventListener, View.OnClickListener{

    CardStack mCardStack;
    CardsDataAdapter mCardAdapter;
    Button btn_xihuan;
    Button btn_buxihuan;
    View view;
    LinearLayout mLinearLayout;
    /**
     * Written by swipeContinue on every drag step and read by swipeEnd; true means the swipe
     * counts as a like.
     */
    boolean isAdd = false;

    /**
     * Replaced by a new empty list on each fetch and passed to the adapter, so getCurrIndex()
     * indexes both the cards and this list.
     */
    List<VideoEntity> mVideoList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initialView must bind mLinearLayout before netWorkForVideoList makes
        // it visible.
        view = inflateAndSetupView(inflater, container, savedInstanceState, R.layout.fragment_hot);
        initialView(view);
        netWorkForVideoList();
        return view;
    }

    public void initialView(View view) {
        mCardStack = (CardStack) view.findViewById(R.id.container);
        // The stack stays hidden until a fetch returns at least one video.
        mCardStack.setVisibility(View.GONE);
        btn_xihuan = (Button) view.findViewById(R.id.btn_xihuan);
        btn_buxihuan = (Button) view.findViewById(R.id.btn_buxihuan);
        btn_xihuan.setOnClickListener(this);
        btn_buxihuan.setOnClickListener(this);
        mCardStack.setContentResource(R.layout.card_content);
        mCardStack.setStackMargin(20);
        mLinearLayout = (LinearLayout) view.findViewById(R.id.ll_hotloading);
    }

    private View inflateAndSetupView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        final View layout = inflater.inflate(layoutResourceId, container, false);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("HotFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("HotFragment");
        // mCardAdapter is null until the first fetch succeeds and again after onDestroyView. The
        // index check keeps the lookup below getCount() once every card is gone.
        if(mCardAdapter != null && mCardStack.getCurrIndex() < mCardAdapter.getCount()) {
            CardsDataAdapter.VideoViewHolder vvh = mCardAdapter.mHolderList.get(mCardStack.getCurrIndex());
            if (vvh.videoView.getState() == TextureVideoView.MediaState.PLAYING) {
                mCardAdapter.setClick(mCardStack.getCurrIndex());
            }
        }
    }

    /**
     * When the top card's video is playing, calls setClick on the next index. For example, with
     * currIndex 2 and 5 cards it calls setClick(3); on the last card (4 < 5, but 5 < 5 fails)
     * nothing happens. Both swipeEnd and onClick call it before the card leaves.
     */
    public void doState() {
        if (mCardAdapter.getCount() > mCardStack.getCurrIndex()) {
            CardsDataAdapter.VideoViewHolder vvh = mCardAdapter.mHolderList.get(mCardStack.getCurrIndex());
            if (mCardStack.getCurrIndex()+1 < mCardAdapter.getCount()) {
                if (vvh.videoView.getState() == TextureVideoView.MediaState.PLAYING) {
                    mCardAdapter.setClick(mCardStack.getCurrIndex() + 1);
                }
            }
        }
    }

    @Override
    public boolean swipeEnd(int section, float distance) {
        boolean isDiscard = false;
        // Both buttons go back to their normal drawables whatever the outcome, which undoes the
        // highlight set in swipeContinue.
        btn_xihuan.setBackgroundResource(R.drawable.btn_xihuan);
        btn_buxihuan.setBackgroundResource(R.drawable.btn_buxihuan);
        // A drag no longer than the converted 100 leaves isDiscard false, so the card stays and no
        // count changes.
        if(distance > DensityUtil.dip2px(getContext(),100)){
            isDiscard = true;
            if (isAdd) {
                addLabel(mVideoList.get(mCardStack.getCurrIndex()));
                // The count is bumped on the entity at the current index before CardStack advances
                // past it.
                mVideoList.get(mCardStack.getCurrIndex()).setLike(mVideoList.get(mCardStack.getCurrIndex()).getLike() +1);
            } else {
                mVideoList.get(mCardStack.getCurrIndex()).setUnlike(mVideoList.get(mCardStack.getCurrIndex()).getUnlike() +1);
            }
            doState();
        }
        return isDiscard;
    }

    @Override
    public boolean swipeStart(int section, float distance) {
        return false;
    }

    @Override
    public boolean swipeContinue(int section, float distanceX, float distanceY) {
        // Sections 0 and 2 count as unlike, and any other section as like. Only the last section
        // seen before release decides isAdd, and the matching button is highlighted.
        if (section == 0 || section == 2) {
            isAdd =false;
            btn_buxihuan.setBackgroundResource(R.mipmap.shanchut);
            btn_xihuan.setBackgroundResource(R.drawable.btn_xihuan);
        } else {
            isAdd = true;
            btn_xihuan.setBackgroundResource(R.mipmap.guanzhut);
            btn_buxihuan.setBackgroundResource(R.drawable.btn_buxihuan);
        }
        return false;
    }

    @Override
    public void discarded(int index, int direction) {
        Log.d("ZYJ","mIndex"+index+"StackSize"+mCardAdapter.getCount());
        // When the reported index reaches getCount(), reset(true) brings the stack back to its
        // start so the cards can be gone through again.
        if(index==mCardAdapter.getCount()){
            mCardStack.reset(true);
        }
    }

    @Override
    public void topCardTapped() {
        // The same setClick call that the pause and visibility paths use on a playing card.
        mCardAdapter.setClick(mCardStack.getCurrIndex());

    }

    public void addLabel(VideoEntity ve) {
        // When no labels entry is stored yet, the method does nothing and nothing is written.
        if (DensityUtil.ReadLocalData(getContext(), DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, null) != null) {
            List<LabelEntity> lableList = null;
            try {
                // The stored string is read again and deserialized; any IOException or
                // ClassNotFoundException lands in the catches, and the stored labels stay
                // unchanged.
                lableList = (ArrayList<LabelEntity>) DensityUtil.StringToSceneObject(DensityUtil.ReadLocalData(getContext(), DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, null));
                // Adds each label whose id is not already present. If ve holds two labels with id
                // 7, the first is added and the second is then found by isContains and skipped.
                for (int i = 0; i < ve.getVideoLabelList().size(); i++) {
                    if (!isContains(lableList, ve.getVideoLabelList().get(i))) {
                        lableList.add(ve.getVideoLabelList().get(i));
                    }
                }
                try {
                    // The whole merged list is serialized and overwrites the stored entry.
                    DensityUtil.WriteLocalData(getContext(), DensityUtil.PS_LOCAL_DATA, LabelEntity.PS_LABELS, DensityUtil.SceneObjectToString(lableList));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A linear scan comparing getLabelId() with ==, stopping at the first match; an empty list
     * gives false.
     */
    public boolean isContains(List<LabelEntity> lableList, LabelEntity le) {
        boolean found = false;
        for (int i = 0; i < lableList.size(); i++) {
            if (lableList.get(i).getLabelId() == le.getLabelId()) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void onClick(View view) {
        // The buttons do nothing until a fetch has built the adapter.
        if (mCardAdapter != null) {
            doState();
            switch (view.getId()) {
                case R.id.btn_xihuan:
                    // The bound check stops a click after the last card from indexing past
                    // mVideoList.
                    if (mCardStack.getCurrIndex() < mVideoList.size()) {
                        addLabel(mVideoList.get(mCardStack.getCurrIndex()));
                        // The argument to doRemove is 1 for this button and 0 for the other; the
                        // label merge runs before the card is removed.
                        mCardStack.doRemove(1);
                        mVideoList.get(mCardStack.getCurrIndex()).setLike(mVideoList.get(mCardStack.getCurrIndex()).getLike() + 1);
                    }
                    break;
                case R.id.btn_buxihuan:
                    if (mCardStack.getCurrIndex() < mVideoList.size()) {
                        mCardStack.doRemove(0);
                        mVideoList.get(mCardStack.getCurrIndex()).setUnlike(mVideoList.get(mCardStack.getCurrIndex()).getUnlike() + 1);
                    }
                    break;
            }
        }
    }

    public void initialCardView(List<VideoEntity> videoList) {
        // The display metrics of the current window are handed to the adapter along with the list.
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mCardAdapter = new CardsDataAdapter(getActivity(), videoList, dm);
        mCardStack.setAdapter(mCardAdapter);
        // The listener is registered only once cards exist, so swipe callbacks never run against a
        // null adapter.
        mCardStack.setListener(this);
    }

    public void netWorkForVideoList(){
        mLinearLayout.setVisibility(View.VISIBLE);
        mVideoList = new ArrayList<>();
        // AsyncHttpResponseHandler delivers its callbacks on the thread that created it, here the
        // main thread, which is why they touch views directly.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(DensityUtil.REQUEST_API_HOT + DensityUtil.REQUEST_API_SUFFIX, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                mLinearLayout.setVisibility(View.GONE);
                // The body is decoded with the platform default charset, both here and below.
                Log.d("ZYJ", "HttpRequest onSuccess : " + new String(bytes));
                try {
                    JSONObject jsonObjectRoot = (JSONObject) new JSONTokener(new String(bytes)).nextValue();
                    // Here code, message and result sit under a "data" object, unlike the label
                    // videos endpoint in ItemFragment. code and message are read but never checked.
                    JSONObject jsonObjectData = jsonObjectRoot.getJSONObject("data");
                    String code = jsonObjectData.getString("code");
                    String message = jsonObjectData.getString("message");
                    // Every result element must carry every key read below, since getInt and
                    // getString throw on a missing key. A throw jumps to the catch with the list
                    // partly filled and the stack still hidden.
                    JSONArray jsonArrayResult = jsonObjectData.getJSONArray("result");
                    for (int k = 0; k < jsonArrayResult.length(); k++) {
                        VideoEntity videoEntity = new VideoEntity();
                        videoEntity.setVideoId(jsonArrayResult.getJSONObject(k).getInt("videoId"));
                        videoEntity.setVideoTitle(jsonArrayResult.getJSONObject(k).getString("videoTitle"));
                        videoEntity.setVideoPathVideo(jsonArrayResult.getJSONObject(k).getString("videoPath"));
                        videoEntity.setVideoPathImage(jsonArrayResult.getJSONObject(k).getString("picturePath"));
                        videoEntity.setVideoGotoUrl(jsonArrayResult.getJSONObject(k).getString("gotoUrl"));
                        // Every hot video gets type "0"; the reply carries no type.
                        videoEntity.setVideoType("0");
                        videoEntity.setVideoGotoImage(jsonArrayResult.getJSONObject(k).getString("gotoPicturePath"));
                        videoEntity.setVideoWidth(jsonArrayResult.getJSONObject(k).getInt("width"));
                        videoEntity.setVideoHeight(jsonArrayResult.getJSONObject(k).getInt("height"));
                        videoEntity.setVideoOperateTime(jsonArrayResult.getJSONObject(k).getLong("operateTime"));
                        JSONArray jsonArrayListLabel = jsonArrayResult.getJSONObject(k).getJSONArray("listLabel");
                        List<LabelEntity> videoLabelList = new ArrayList<LabelEntity>();
                        for (int j = 0; j < jsonArrayListLabel.length(); j++) {
                            LabelEntity le = new LabelEntity();
                            le.setLabelName(jsonArrayListLabel.getJSONObject(j).getString("labelName"));
                            le.setLabelId(jsonArrayListLabel.getJSONObject(j).getInt("labelId"));
                            videoLabelList.add(le);
                        }
                        videoEntity.setVideoLabelList(videoLabelList);
                        mVideoList.add(videoEntity);
                    }
                    // An empty result leaves the stack hidden and initialCardView uncalled.
                    if (mVideoList.size() > 0) {
                        mCardStack.setVisibility(View.VISIBLE);
                        initialCardView(mVideoList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // On failure only the loading view is hidden. The stack stays hidden and no retry
                // is made.
                mLinearLayout.setVisibility(View.GONE);
                Log.d("ZYJ", "HttpRequest onFailure");
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter registered its download receiver on the activity; a new view makes a new
        // adapter, so this one's receiver goes with the view.
        if (mCardAdapter != null) {
            getActivity().unregisterReceiver(mCardAdapter.receiveBroadCast);
            // Clearing the field makes the pause, visibility and click guards skip until a new
            // fetch builds another adapter.
            mCardAdapter = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can also run before onCreateView, when mCardAdapter is still null and the guard
        // skips the rest.
        if (!isVisibleToUser && mCardAdapter != null && mCardStack.getCurrIndex() < mCardAdapter.getCount()) {
            CardsDataAdapter.VideoViewHolder vvh = mCardAdapter.mHolderList.get(mCardStack.getCurrIndex());
            if (vvh.videoView.getState() == TextureVideoView.MediaState.PLAYING) {
                mCardAdapter.setClick(mCardStack.getCurrIndex());
            }
        }
    }
}
