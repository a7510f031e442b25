/*
 * Holds only a callback type for a new font size.
 */
package com.kk.dict.view;

public class WordLineView {

    public interface OnFontSizeChangeListener {
        void onFontSizeChanged(int fontSize);
    }
}
