package com.torsazo.appstore.manager;

import com.torsazo.appstore.util.Preconditions;

import java.util.List;

/**
 * Base for list managers. Includes classes for common types of monitor
 * messages.
 */
public abstract class ListManagerBase {
    /**
     * Position carried by every request and event built on this class.
     */
    public static class RequestBase {
        public final int position;

        public RequestBase(final int position) {
            this.position = position;
        }
    }

    static class ItemEvent<T> extends RequestBase {
        public final T item;

        public ItemEvent(final int position, final T item) {
            super(position);
            // A null item is rejected when the event is built, so consumers can read item without
            // a null check.
            this.item = Preconditions.checkNotNull(item, "item cannot be null");
        }
    }

    public abstract static class PagedResult<T> {
        public int page;
        public List<T> items;

        /**
         * Equality uses only the runtime class and items; page is ignored. Two pages with the
         * same items and different page numbers are equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            // The exact class must match, so instances of two different subclasses are never
            // equal, even with the same items.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PagedResult paged = (PagedResult) o;

            return items == null ? paged.items == null : items.equals(paged.items);
        }

        @Override
        public int hashCode() {
            // Hashes only items so it stays consistent with equals, which also ignores page.
            return items != null ? items.hashCode() : 0;
        }
    }

    /**
     * A status code with a message.
     */
    public static class AppStatusEvent {
        public final int code;
        public final String message;

        public AppStatusEvent(final int code, final String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * The status flags of an action.
     */
    public static class ActionFlags {
        public final int id;
        public final boolean enabled;
        public final boolean selected;

        /**
         * selected defaults to false.
         */
        public ActionFlags(final int id, final boolean enabled) {
            this(id, enabled, false);
        }

        public ActionFlags(final int id, final boolean enabled, final boolean selected) {
            this.id = id;
            this.enabled = enabled;
            this.selected = selected;
        }
    }

}
