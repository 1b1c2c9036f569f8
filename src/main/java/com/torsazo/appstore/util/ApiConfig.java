package com.torsazo.appstore.util;

public class ApiConfig {

    /**
     * These fields are static but not final, so they can be reassigned at runtime, and readers see
     * the current value.
     */
    public static class Endpoints {
        public static String apiHost = "appstore.example";
        public static String payHost = "pay.example";
        public static String suggestionUrl = "http://suggestion.appstore.example/suggestion?query=";
        public static String latestAppsUrl = "http://latest.example/api/latest.json?app=appstore&channel=homepage_tic";
    }

}
