package com.kk.dict.activity;

import android.app.Activity;

/** The words of one reading (extras "py" and "pinyin"). */
public class PinyinResultActivity extends Activity {
}
