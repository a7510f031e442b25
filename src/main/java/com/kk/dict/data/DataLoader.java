/*
 * Reads one row of the words table by id on the shared loader worker and answers through
 * BaseLoader's main-thread callback. readRow turns the row into a map kept in column order, and
 * toWordInfo copies that map's columns into a WordInfo. The two-listener load queues the raw row
 * first and the WordInfo second, so both answers arrive in that order.
 */
package com.kk.dict.data;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.kk.dict.data.dict.model.WordInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

/** Loads a word's row from the dictionary. */
public class DataLoader extends BaseLoader {

    private DataLoader(Context context) {
        super(context);
    }

    public static DataLoader getInstance(Context context) {
        return new DataLoader(context);
    }

    /** Answers dataType with the word of this id as a WordInfo. */
    public void load(int dataType, final int id, long fields, Listener listener) {
        load(dataType, new Callable<Object>() {
            @Override
            public Object call() {
                return toWordInfo(readRow(id));
            }
        }, listener);
    }

    /**
     * Answers rowType with the word's row as a LinkedHashMap of column to value, then wordType
     * with a WordInfo whose html is kept only when that page is in the content dir.
     */
    public void load(int rowType, final WordInfo word, int wordType, long fields,
            Listener listener) {
        load(rowType, new Callable<Object>() {
            @Override
            public Object call() {
                return readRow(word.id);
            }
        }, listener);
        // Reads the same row a second time; the single worker runs this after the first read, so
        // rowType is always answered before wordType.
        load(wordType, new Callable<Object>() {
            @Override
            public Object call() {
                WordInfo info = toWordInfo(readRow(word.id));
                // html names a file relative to the content dir: for example, "a.html" is kept
                // only if <content dir>a.html is a regular file, and otherwise it is cleared to
                // null.
                if (!TextUtils.isEmpty(info.html) && !new File(
                        ContentPaths.getContentDir(context) + info.html).isFile()) {
                    info.html = null;
                }
                return info;
            }
        }, listener);
    }

    private LinkedHashMap<String, Object> readRow(int id) {
        Cursor cursor = DictDatabase.get(context).rawQuery("SELECT * FROM words WHERE id = ?",
                new String[] { String.valueOf(id) });
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Integer columns become Integer values so toWordInfo can cast them, and every
                // other column is read as a String; a missing id makes readRow return null.
                row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                        ? (Object) cursor.getInt(i) : cursor.getString(i));
            }
            return row;
        } finally {
            cursor.close();
        }
    }

    private static WordInfo toWordInfo(LinkedHashMap<String, Object> row) {
        WordInfo info = new WordInfo();
        // The keys are the words table's column names, so a renamed column must be renamed here
        // too, and the Integer casts depend on readRow's integer mapping.
        info.id = (Integer) row.get("id");
        info.zi = (String) row.get("zi");
        info.pinyin = (String) row.get("pinyin");
        info.zipin = (Integer) row.get("zipin");
        info.radical = (String) row.get("bushou");
        info.structure = (Integer) row.get("jiegou");
        info.strokeCount = (Integer) row.get("bihua");
        info.strokeExtraCount = (Integer) row.get("buwai");
        info.wubi = (String) row.get("wubi");
        info.traditional = (String) row.get("fanti");
        info.html = (String) row.get("html");
        return info;
    }
}
