package com.raltatia.datacollection.session;

/**
 * Column name suffixes for the values measured at the start and at the end of a session.
 */
public class SessionSuffixes {
    public enum SuffixPosition {
        START("_start"),
        END("_end");

        private final String suffix;

        SuffixPosition(String suffix) {
            this.suffix = suffix;
        }

        public String getSuffix() {
            return suffix;
        }
    }
}
