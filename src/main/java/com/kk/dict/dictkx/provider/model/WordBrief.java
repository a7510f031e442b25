package com.kk.dict.dictkx.provider.model;

/** What a header shows of a word. */
public class WordBrief {
    public String zi;
    public String pinyin;
    public int zipin;
    public int type;

    public WordBrief(String zi, String pinyin, int zipin, int type) {
        this.zi = zi;
        this.pinyin = pinyin;
        this.zipin = zipin;
        this.type = type;
    }
}
