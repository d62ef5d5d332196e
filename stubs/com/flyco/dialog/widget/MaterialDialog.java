// Replacement for the Flyco dialog library's MaterialDialog, written from this app's callers; the
// library is served by no registry reachable here.
package com.flyco.dialog.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.listener.OnBtnClickL;
import com.flyco.dialog.widget.base.BaseDialog;

/**
 * A card-like dialog with a title (shown once title() is called), a message and two text buttons
 * at the bottom right: the left one first, the right one second, in btnText and setOnBtnClickL
 * order.
 */
public class MaterialDialog extends BaseDialog<MaterialDialog> {

    private final LinearLayout root;
    private final TextView titleView;
    private final TextView contentView;
    private final TextView[] buttons = new TextView[2];

    public MaterialDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();

        root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(20), dp(12), dp(8));
        GradientDrawable card = new GradientDrawable();
        card.setColor(Color.WHITE);
        card.setCornerRadius(dp(4));
        root.setBackground(card);

        titleView = new TextView(c);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(0xDE000000);
        titleView.setPadding(0, 0, dp(12), dp(12));
        titleView.setVisibility(View.GONE);
        root.addView(titleView);

        contentView = new TextView(c);
        contentView.setTextSize(15);
        contentView.setTextColor(0x8A000000);
        contentView.setPadding(0, 0, dp(12), dp(16));
        root.addView(contentView);

        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.END);
        String[] texts = {"取消", "确定"};
        for (int i = 0; i < buttons.length; i++) {
            TextView button = new TextView(c);
            button.setText(texts[i]);
            button.setTextSize(15);
            button.setTextColor(0xFF009688);
            button.setPadding(dp(12), dp(10), dp(12), dp(10));
            button.setClickable(true);
            row.addView(button);
            buttons[i] = button;
        }
        root.addView(row);

        setContentView(root);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (int) (c.getResources().getDisplayMetrics().widthPixels * 0.85f);
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public MaterialDialog title(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public MaterialDialog content(String content) {
        contentView.setText(content);
        return this;
    }

    /** Texts of the buttons, left first. */
    public MaterialDialog btnText(String... texts) {
        for (int i = 0; i < texts.length && i < buttons.length; i++) {
            buttons[i].setText(texts[i]);
        }
        return this;
    }

    /** A colour resource id or an ARGB colour. */
    public MaterialDialog titleTextColor(int color) {
        titleView.setTextColor(toColor(color));
        return this;
    }

    /** Colours (resource ids or ARGB) of the buttons, left first; a single one is used for all. */
    public MaterialDialog btnTextColor(int... colors) {
        for (int i = 0; i < buttons.length && colors.length > 0; i++) {
            buttons[i].setTextColor(toColor(colors[Math.min(i, colors.length - 1)]));
        }
        return this;
    }

    /** Listeners of the buttons, left first. */
    public void setOnBtnClickL(OnBtnClickL... listeners) {
        for (int i = 0; i < buttons.length; i++) {
            final OnBtnClickL listener = i < listeners.length ? listeners[i] : null;
            buttons[i].setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBtnClick();
                }
            });
        }
    }

    @Override
    protected View animatedView() {
        return root;
    }

    /** The callers pass colour resource ids; a value that names no resource is taken as ARGB. */
    private int toColor(int value) {
        try {
            return getContext().getResources().getColor(value, getContext().getTheme());
        } catch (Resources.NotFoundException e) {
            return value;
        }
    }

    private int dp(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
