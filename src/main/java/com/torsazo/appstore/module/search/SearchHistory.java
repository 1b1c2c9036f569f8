/*
 * Keeps the history as one string in the private "search" preferences, with the words joined by
 * newlines. add reads the list through getAll, moves the word to the front and writes the whole
 * string back, and getAll splits that string again. Every instance reads and writes the same
 * preference file, and no limit on the number of words is applied.
 */
package com.torsazo.appstore.module.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The words searched on this device, newest first, kept in the app's preferences.
 */
public class SearchHistory {

    /**
     * Preference key under which the joined words are stored.
     */
    private static final String KEY = "search_history";
    private static final String SEPARATOR = "\n";

    private final SharedPreferences preferences;

    private SearchHistory(Context context) {
        preferences = context.getSharedPreferences("search", Context.MODE_PRIVATE);
    }

    public static SearchHistory getInstance(Context context) {
        return new SearchHistory(context.getApplicationContext());
    }

    /**
     * A word searched again moves to the front instead of being listed twice.
     */
    public void add(String word) {
        // Null, empty and blank-only words are ignored; the second check catches input such as "
        // ".
        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(word.trim())) {
            return;
        }
        word = word.trim();
        List<String> words = getAll();
        // Drops any earlier copy of the word: with history "b\na", adding "a" saves "a\nb".
        words.remove(word);
        words.add(0, word);
        // apply updates the in-memory preferences at once and writes to disk later, so a getAll
        // right after this already sees the new list.
        preferences.edit().putString(KEY, TextUtils.join(SEPARATOR, words)).apply();
    }

    public List<String> getAll() {
        String saved = preferences.getString(KEY, "");
        // With nothing saved yet, this returns an empty list rather than a list holding one empty
        // word.
        if (TextUtils.isEmpty(saved)) {
            return new ArrayList<String>();
        }
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list, and add needs to
        // remove and insert.
        return new ArrayList<String>(Arrays.asList(saved.split(SEPARATOR)));
    }
}
