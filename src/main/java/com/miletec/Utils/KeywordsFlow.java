package com.miletec.Utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miletec.Entitys.LabelEntity;
import com.miletec.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A floating tag cloud. Labels are queued with feedKeyword and shown by go2Show, one TextView per
 * label (text = label name, tag = the LabelEntity, click = the item click listener), at random
 * positions that avoid each other where the space allows, flying in over the set duration.
 */
public class KeywordsFlow extends FrameLayout {

    /** go2Show type: keywords fly out from the centre to their places. */
    private static final int ANIMATION_IN = 1;
    /** Keywords beyond this many are dropped by feedKeyword. */
    private static final int MAX = 20;
    /**
     * Random positions tried per keyword. If all of them collide, the last try is kept, so
     * keywords may overlap in a crowded view.
     */
    private static final int PLACE_TRIES = 30;

    /**
     * The selected keyword TextViews, shared with the caller. A new keyword whose text is in it
     * is shown selected, and the first new view with that text takes the old view's place in the
     * list, so a click on it unselects it.
     */
    public List mCheckList;

    private final List<LabelEntity> mKeywords = new ArrayList<LabelEntity>();
    private final Random mRandom = new Random();
    /**
     * Fly-in time in ms. A change applies from the next go2Show.
     */
    private long mDuration = 800L;
    private OnClickListener mItemClickListener;
    private int mAnimType = ANIMATION_IN;
    /**
     * Set when go2Show ran before the view had a size. onSizeChanged then schedules the placing.
     */
    private boolean mPendingPlace;

    private final Runnable mPlaceRunnable = new Runnable() {
        @Override
        public void run() {
            placeKeywords();
        }
    };

    public KeywordsFlow(Context context) {
        super(context);
    }

    public KeywordsFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeywordsFlow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mItemClickListener = listener;
        // Also updates the views already on screen. go2Show gives new views the listener that is
        // current at that time.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    /**
     * Queues a label for the next go2Show; false when it was dropped.
     */
    public boolean feedKeyword(LabelEntity label) {
        // Null labels and any label past MAX (20) are refused. Duplicates are accepted.
        if (label == null || mKeywords.size() >= MAX) {
            return false;
        }
        mKeywords.add(label);
        return true;
    }

    /**
     * Empties the queue; the keywords on screen stay until the next go2Show.
     */
    public void rubKeywords() {
        mKeywords.clear();
    }

    /**
     * Replaces the keywords on screen by the queued ones. With ANIMATION_IN (1) they fly out from
     * the centre, with any other type they fly in from outside. Placing waits for the first layout
     * when the view has no size yet. False when nothing was queued.
     */
    public boolean go2Show(int animType) {
        // Cancels a placing still posted from an earlier go2Show, so the new views are placed and
        // animated only once.
        removeCallbacks(mPlaceRunnable);
        removeAllViews();
        // The old keywords are removed even when nothing is queued.
        if (mKeywords.isEmpty()) {
            return false;
        }
        int padH = DensityUtil.dip2px(getContext(), 12);
        int padV = DensityUtil.dip2px(getContext(), 6);
        for (LabelEntity label : mKeywords) {
            TextView textView = new TextView(getContext());
            textView.setText(label.getLabelName());
            textView.setTag(label);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine(true);
            // Text size is random from 14 to 18 sp, because nextInt(5) gives 0 to 4.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + mRandom.nextInt(5));
            textView.setPadding(padH, padV, padH, padV);
            // Each view is added before the next one is checked. A second label with the same text
            // therefore finds the first view already in this layout and leaves it in mCheckList.
            if (isChecked(textView)) {
                textView.setBackgroundResource(R.drawable.text_background_sel);
                textView.setTextColor(getResources().getColor(R.color.colorWhite));
            } else {
                textView.setBackgroundResource(R.drawable.text_background);
                textView.setTextColor(getResources().getColor(R.color.colorTextNor));
            }
            textView.setOnClickListener(mItemClickListener);
            addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP));
        }
        mAnimType = animType;
        // With no size, the random ranges would be empty, so placing waits for onSizeChanged.
        if (getWidth() > 0 && getHeight() > 0) {
            placeKeywords();
        } else {
            mPendingPlace = true;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean isChecked(TextView textView) {
        if (mCheckList == null) {
            return false;
        }
        // Matches on the shown text only, not on labelId.
        String text = textView.getText().toString();
        for (int i = 0; i < mCheckList.size(); i++) {
            Object o = mCheckList.get(i);
            if (o instanceof TextView && text.equals(((TextView) o).getText().toString())) {
                // A view still in this layout stays in the list. A removed view from an earlier
                // go2Show is replaced by this new one.
                if (((TextView) o).getParent() != this) {
                    mCheckList.set(i, textView);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a pending go2Show is served. A later resize does not move keywords that are already
        // placed.
        if (mPendingPlace && w > 0 && h > 0) {
            // Placing changes the children's layout params, which must not happen inside layout.
            post(mPlaceRunnable);
        }
    }

    private void placeKeywords() {
        mPendingPlace = false;
        // FrameLayout adds the padding to the margins, so positions range over the inner area
        // only.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        List<Rect> placed = new ArrayList<Rect>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Measured by hand because the new children have not been laid out yet. AT_MOST keeps
            // long labels within the view.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            Rect rect = new Rect();
            for (int tries = 0; tries < PLACE_TRIES; tries++) {
                // Math.max(1, ...) keeps nextInt's bound positive when a label is wider than the
                // space; it then starts at 0. For example, width 300 and w 80 give x in 0 to 220.
                int x = mRandom.nextInt(Math.max(1, width - w + 1));
                int y = mRandom.nextInt(Math.max(1, height - h + 1));
                rect.set(x, y, x + w, y + h);
                if (!overlaps(placed, rect)) {
                    break;
                }
            }
            // Added even when it overlaps, so later keywords avoid it too.
            placed.add(rect);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.leftMargin = rect.left;
            lp.topMargin = rect.top;
            // setLayoutParams requests a layout, so the new margins take effect.
            child.setLayoutParams(lp);
            animateKeyword(child, rect, width, height);
        }
    }

    private static boolean overlaps(List<Rect> placed, Rect rect) {
        for (Rect other : placed) {
            if (Rect.intersects(other, rect)) {
                return true;
            }
        }
        return false;
    }

    private void animateKeyword(View child, Rect rect, int width, int height) {
        // Offset from the keyword's centre to the view's centre. For example, width 400 and a rect
        // centre x of 100 give dx 200.
        float dx = width / 2f - rect.exactCenterX();
        float dy = height / 2f - rect.exactCenterY();
        // Stops an animation from an earlier placing, so two animations never drive the same view.
        child.animate().cancel();
        // ANIMATION_IN starts at the centre at scale 0. Any other type starts mirrored outside at
        // scale 2. Both end at the placed spot at scale 1.
        if (mAnimType == ANIMATION_IN) {
            child.setTranslationX(dx);
            child.setTranslationY(dy);
            child.setScaleX(0f);
            child.setScaleY(0f);
        } else {
            child.setTranslationX(-dx);
            child.setTranslationY(-dy);
            child.setScaleX(2f);
            child.setScaleY(2f);
        }
        child.setAlpha(0f);
        child.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f).alpha(1f)
                .setDuration(mDuration).start();
    }
}
