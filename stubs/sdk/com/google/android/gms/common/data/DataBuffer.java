/*
 * Stand-in for Google Play services' data buffers: a list of entries read by index until closed.
 */
package com.google.android.gms.common.data;

import java.util.ArrayList;
import java.util.List;

public class DataBuffer<T> {
    private List<T> mEntries;

    protected DataBuffer(List<T> entries) {
        mEntries = new ArrayList<T>(entries);
    }

    public int getCount() {
        return mEntries.size();
    }

    public T get(int position) {
        return mEntries.get(position);
    }

    /** Releases the entries; the buffer is empty afterwards. */
    public void close() {
        mEntries = new ArrayList<T>();
    }
}
