/*
 * Builds a horizontal header in code: a back button, a padded title and a line with the word and
 * its readings, all centred vertically. Taps on the back button go to whichever listener is set,
 * and are ignored while none is set.
 */
package com.kk.dict.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.model.WordBrief;

/** A screen's header: back button, title and the word in brief. */
public class HeaderView extends LinearLayout {

    public interface OnBackClickListener {
        void onBackClick();
    }

    private final TextView titleView;
    private final TextView briefView;
    private OnBackClickListener backListener;

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        Button backButton = new Button(context);
        backButton.setText(R.string.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backListener != null) {
                    backListener.onBackClick();
                }
            }
        });
        addView(backButton);
        titleView = new TextView(context);
        // Sixteen pixels on each side keep the title apart from the button and the brief.
        titleView.setPadding(16, 0, 16, 0);
        addView(titleView);
        briefView = new TextView(context);
        addView(briefView);
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    /** Shows the word and its readings, "长 cháng zhǎng". */
    public void setWordInfo(WordBrief brief) {
        // Several readings arrive joined by '#', and each '#' becomes a space. An empty or null
        // pinyin leaves just the character, with no trailing space.
        briefView.setText(TextUtils.isEmpty(brief.pinyin) ? brief.zi
                : brief.zi + " " + brief.pinyin.replace('#', ' '));
    }

    public void setOnBackClickListener(OnBackClickListener listener) {
        backListener = listener;
    }
}
