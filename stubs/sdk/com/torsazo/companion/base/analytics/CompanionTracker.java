// Stand-in for the maker's companion library tracker (not served here): it keeps the event sink it
// is given; the store calls nothing else on it.
package com.torsazo.companion.base.analytics;

import com.torsazo.log.EventSink;

public class CompanionTracker {
    private static EventSink sink;

    public static void init(EventSink eventSink) {
        sink = eventSink;
    }
}
