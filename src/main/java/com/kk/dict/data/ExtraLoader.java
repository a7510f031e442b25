package com.kk.dict.data;

import android.content.Context;
import android.database.Cursor;

import java.util.concurrent.Callable;

/** Loads what the dictionary holds beside a word's row. */
public class ExtraLoader extends BaseLoader {

    private ExtraLoader(Context context) {
        super(context);
    }

    public static ExtraLoader getInstance(Context context) {
        return new ExtraLoader(context);
    }

    /** Answers dataType with a Boolean: the word's stroke movie is in the database. */
    public void load(int dataType, final int id, Listener listener) {
        load(dataType, new Callable<Object>() {
            @Override
            public Object call() {
                Cursor cursor = DictDatabase.get(context).rawQuery(
                        "SELECT id FROM movies WHERE id = ?", new String[] { String.valueOf(id) });
                try {
                    return cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        }, listener);
    }
}
