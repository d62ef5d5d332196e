// Replacement for wenchao's CardStack, written from this app's callers (HotFragment,
// CardsDataAdapter); the library is served by no registry reachable here.
package com.wenchao.cardstack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards, one per adapter position, the card at getCurrIndex() on top and up to three
 * more peeking out below it, each stackMargin pixels lower. Each card is inflated from the
 * setContentResource layout and handed, as contentView, to the adapter's getView, in ascending
 * position order and once per card each time the stack is filled.
 * <p>
 * Dragging the top card reports swipeStart, then swipeContinue on every move, then swipeEnd when
 * the finger lifts; if swipeEnd returns true the card flies out, otherwise it springs back. A tap
 * that no child of the card takes calls topCardTapped. The section of a swipe (also its
 * direction) is the quarter it points to: 0 up-left, 1 up-right, 2 down-left, 3 down-right.
 * <p>
 * The index stays on the leaving card while it flies out (about 250 ms); when it is gone the
 * index moves on and discarded(newIndex, direction) is called. Once the last card is gone the
 * index equals the adapter's count.
 */
public class CardStack extends RelativeLayout {

    public interface CardEventListener {
        /** Returns whether the card is to be discarded; distance is from where the drag began. */
        boolean swipeEnd(int section, float distance);

        boolean swipeStart(int section, float distance);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        void discarded(int newIndex, int direction);

        void topCardTapped();
    }

    private static final int VISIBLE_CARDS = 4;

    /** Cards on screen, the top one first. */
    private final List<View> cards = new ArrayList<>();
    private final int touchSlop;
    private int contentResource;
    private int stackMargin;
    private ArrayAdapter<?> adapter;
    private CardEventListener listener;
    private int currIndex;
    private Animator leaving;
    private boolean dragging;
    private float downX;
    private float downY;

    public CardStack(Context context) {
        this(context, null);
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The layout each card is inflated from. */
    public void setContentResource(int layout) {
        contentResource = layout;
    }

    /** How many pixels each card below the top one sits lower than the card above it. */
    public void setStackMargin(int margin) {
        stackMargin = margin;
        arrange();
    }

    /** Fills the stack from the adapter's first position. */
    public void setAdapter(ArrayAdapter<?> adapter) {
        this.adapter = adapter;
        reset(true);
    }

    public void setListener(CardEventListener listener) {
        this.listener = listener;
    }

    /** The adapter position of the top card; the adapter's count once every card is gone. */
    public int getCurrIndex() {
        return currIndex;
    }

    /** Discards the top card as a swipe would: direction 1 (or 3) to the right, 0 (or 2) to the left. */
    public void doRemove(int direction) {
        finishLeaving();
        if (!cards.isEmpty()) {
            discardTop(direction);
        }
    }

    /** Fills the stack again from the first position (true) or from the current one (false). */
    public void reset(boolean resetIndex) {
        finishLeaving();
        if (resetIndex) {
            currIndex = 0;
        }
        for (View card : cards) {
            removeView(card);
        }
        cards.clear();
        if (adapter != null) {
            int end = Math.min(adapter.getCount(), currIndex + VISIBLE_CARDS);
            for (int position = currIndex; position < end; position++) {
                addCard(position);
            }
        }
        arrange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps go to the card's own buttons; a drag is taken from them.
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = dragging;
        track(ev);
        // A press that never moved past the touch slop is a tap.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !wasDragging && !cards.isEmpty()
                && Math.hypot(ev.getX() - downX, ev.getY() - downY) <= touchSlop && listener != null) {
            listener.topCardTapped();
        }
        return !cards.isEmpty();
    }

    /** Follows the gesture on the top card; returns whether a drag is under way. */
    private boolean track(MotionEvent ev) {
        if (cards.isEmpty()) {
            return false;
        }
        View top = cards.get(0);
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        float distance = (float) Math.hypot(dx, dy);
        int section = (dy > 0 ? 2 : 0) + (dx > 0 ? 1 : 0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                finishLeaving();
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && distance > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null) {
                        listener.swipeStart(section, distance);
                    }
                }
                if (dragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(15 * dx / Math.max(1, getWidth()));
                    if (listener != null) {
                        listener.swipeContinue(section, dx, dy);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    boolean discard;
                    if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        discard = false;
                    } else if (listener != null) {
                        discard = listener.swipeEnd(section, distance);
                    } else {
                        discard = distance > getWidth() / 3f;
                    }
                    if (discard) {
                        discardTop(section);
                    } else {
                        top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
                    }
                    return true;
                }
                break;
        }
        return dragging;
    }

    /** Flies the top card out; when it is gone, moves the index on and tells the listener. */
    private void discardTop(final int direction) {
        final View top = cards.get(0);
        float toX = (direction == 1 || direction == 3 ? 1 : -1) * getWidth() * 1.5f;
        float toY = top.getTranslationY() + (direction >= 2 ? 1 : -1) * getHeight() / 4f;
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(top, View.TRANSLATION_X, toX),
                ObjectAnimator.ofFloat(top, View.TRANSLATION_Y, toY),
                ObjectAnimator.ofFloat(top, View.ROTATION, toX > 0 ? 30 : -30));
        set.setDuration(250);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                leaving = null;
                cards.remove(top);
                removeView(top);
                currIndex++;
                int next = currIndex + cards.size();
                if (adapter != null && cards.size() < VISIBLE_CARDS && next < adapter.getCount()) {
                    addCard(next);
                }
                arrange();
                if (listener != null) {
                    listener.discarded(currIndex, direction);
                }
            }
        });
        leaving = set;
        set.start();
    }

    /** Ends a fly-out still running, so the index is up to date. */
    private void finishLeaving() {
        if (leaving != null) {
            leaving.end();
        }
    }

    /** Inflates the card of position and puts it at the bottom of the stack. */
    private void addCard(int position) {
        FrameLayout card = new FrameLayout(getContext());
        View contentView = contentResource != 0
                ? LayoutInflater.from(getContext()).inflate(contentResource, card, false) : null;
        View filled = adapter.getView(position, contentView, card);
        if (filled.getLayoutParams() == null) {
            filled.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        card.addView(filled);
        cards.add(card);
        addView(card, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Places the cards: each one stackMargin lower and a little narrower than the one above. */
    private void arrange() {
        for (int i = 0; i < cards.size(); i++) {
            View card = cards.get(i);
            ((LayoutParams) card.getLayoutParams()).bottomMargin = stackMargin * (VISIBLE_CARDS - 1);
            card.setTranslationX(0);
            card.setTranslationY(stackMargin * i);
            card.setRotation(0);
            card.setScaleX(1 - 0.04f * i);
            card.requestLayout();
        }
    }
}
