package com.lanvelio.intercom;

/**
 * Two strings; the server lists its controllers as (id, name).
 */
public final class StringPair {
    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
