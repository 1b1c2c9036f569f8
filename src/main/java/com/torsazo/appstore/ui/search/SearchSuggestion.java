package com.torsazo.appstore.ui.search;

/**
 * A suggested query offered under the search box.
 */
public class SearchSuggestion {
}
