/*
 * Holds account constants. Here the Sex enum gives each value a display label and maps a label
 * back to an ordinal index.
 */
package com.torsazo.appstore.account.util;

/**
 * Account constant, such as account info no.
 */
public class AccountConstant {

    public enum Sex {
        MALE("男"),
        FEMALE("女");
        private String label;

        private Sex(String label) {
            this.label = label;
        }

        /**
         * Get the index of the item associate with the specific label
         *
         * @param label a Sex label
         * @return index of the item
         */
        public static int indexOf(String label) {
            for (Sex sex : Sex.values()) {
                // The comparison is exact, so a label with extra spaces does not match. A null
                // label never matches either, because equals(null) is false.
                if (sex.getName().equals(label)) {
                    return sex.ordinal();
                }
            }
            // Any label that does not match falls back to MALE's index 0. A caller cannot tell
            // that fallback apart from a real male label.
            return MALE.ordinal();
        }

        public String getName() {
            return label;
        }
    }

}
