/*
 * Keeps string preferences in memory on enum constants and saves them to a private
 * SharedPreferences file. init loads each key once per process, the rest of the code reads and
 * writes Data.raw directly, and saveMain writes the values back. init must run before any save,
 * which uses mPref.
 */
package com.melvadex.webapp;

import android.content.Context;
import android.content.SharedPreferences;

class Pref {
    private static final String FILE = "lvl";
    private static final String ID_LAST_URL = "lasturl";

    private static SharedPreferences mPref;

    static void init(Context context) {
        if (mPref == null) {
            mPref = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
            // Load all raw from sharedPreferences
            for (Data data : Data.values()) {
                // A key that was never stored loads as null.
                data.raw = mPref.getString(data.key, null);
            }
        }
    }

    static void saveMain(boolean update) {
        save(update);
    }

    private static void save(boolean update) {
        SharedPreferences.Editor lvlPrefEditor = mPref.edit();
        for (Data data : Data.values()) {
            // A null raw is skipped, so any value already stored under that key stays in place.
            if (data.raw != null) {
                lvlPrefEditor.putString(data.key, data.raw);
            }
        }
        if (update) {
            // commit writes synchronously before returning, while apply writes in the background.
            lvlPrefEditor.commit();
        } else {
            lvlPrefEditor.apply();
        }
    }


    public enum Data {
        LAST_URL(ID_LAST_URL);

        final String key;
        /**
         * A mutable public value, shared across the whole process.
         */
        public String raw = null;

        Data(String key) {
            this.key = key;
        }
    }
}
