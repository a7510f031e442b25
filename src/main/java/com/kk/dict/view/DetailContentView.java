package com.kk.dict.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kk.dict.dictkx.R;
import com.kk.dict.dictkx.provider.DownloadSettings;

/**
 * A word's content page: an html file shown in a WebView at the font size setting, or an empty
 * note when the word has none. Over it, a first-use hint that stays until it is tapped.
 */
public class DetailContentView extends FrameLayout {

    public interface OnContentCheckListener {
        /** Asked before the view acts on a finished page load. */
        boolean shouldHandleContent(DetailContentView view);

        void onCloseFirstHint();
    }

    /** Text zoom in percent for font size settings 0 to 3. */
    private static final int[] TEXT_ZOOM = { 85, 100, 120, 140 };

    private final WebView webView;
    private final TextView emptyView;
    private final TextView hintView;
    private OnContentCheckListener listener;
    private boolean loaded;

    public DetailContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                if (listener == null || listener.shouldHandleContent(DetailContentView.this)) {
                    requestLayout();
                }
            }
        });
        addView(webView);
        emptyView = new TextView(context);
        emptyView.setText(R.string.content_empty);
        emptyView.setVisibility(View.GONE);
        addView(emptyView);
        hintView = new TextView(context);
        hintView.setText(R.string.content_first_hint);
        hintView.setBackgroundResource(R.color.gray_f6f6f6);
        hintView.setVisibility(View.GONE);
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hintView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCloseFirstHint();
                }
            }
        });
        addView(hintView);
    }

    public void setOnWebViewLoadFinishedListener(OnContentCheckListener listener) {
        this.listener = listener;
    }

    /** 1 shows the empty note, 2 the page. */
    public void setShow(int show) {
        emptyView.setVisibility(show == 1 ? View.VISIBLE : View.GONE);
        webView.setVisibility(show == 2 ? View.VISIBLE : View.GONE);
    }

    public void setFirstHintShown(boolean shown) {
        hintView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /** Loads the page file at the font size setting. */
    public void setWebContent(String path) {
        loaded = false;
        webView.getSettings().setTextZoom(
                TEXT_ZOOM[DownloadSettings.getFontSizeSetting(getContext())]);
        webView.loadUrl("file://" + path);
    }

    public void setWebContentOfFontSizeChange(String path) {
        setWebContent(path);
    }

    public boolean isLoaded() {
        return loaded;
    }
}
