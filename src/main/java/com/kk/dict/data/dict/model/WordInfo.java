package com.kk.dict.data.dict.model;

/** One character's row of the dictionary. */
public class WordInfo {
    public int id;
    public String zi;
    /** Readings joined by '#'. */
    public String pinyin;
    public int zipin;
    public String radical;
    /** Structure code, 1 to 9. */
    public int structure;
    public int strokeCount;
    /** Strokes outside the radical. */
    public int strokeExtraCount;
    public String wubi;
    /** Traditional forms joined by '#'; empty when there is none. */
    public String traditional;
    /** The content page's file name in the content dir; empty when the word has none. */
    public String html;
}
