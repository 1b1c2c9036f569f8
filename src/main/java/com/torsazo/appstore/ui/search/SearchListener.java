/*
 * Callbacks from a search box; PlaySearchToolbar forwards typing here with suggestionJustTapped
 * false, along with submitted queries and mode changes.
 */
package com.torsazo.appstore.ui.search;

/**
 * Hears what happens in a search box: typing, mode changes and submitted queries.
 */
public interface SearchListener {
    void onQueryChanged(String query, boolean suggestionJustTapped);

    void onModeChanged(int newMode);

    void onSearch(String query);

    void onSuggestionClicked(SearchSuggestion suggestion);
}
