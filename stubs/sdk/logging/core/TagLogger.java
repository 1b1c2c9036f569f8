// Stand-in for the maker's tagged logger (not served here): tag(name).log(message) writes the
// message to android.util.Log under that tag.
package logging.core;

import android.util.Log;

public class TagLogger {
    private final String tag;

    private TagLogger(String tag) {
        this.tag = tag;
    }

    public static TagLogger tag(String tag) {
        return new TagLogger(tag);
    }

    public void log(String message) {
        Log.d(tag, message);
    }
}
