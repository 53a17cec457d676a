/*
 * Holds at most one pre-prepared item, keyed by a string and versioned by a revision counter.
 * begin stores a new item and returns the revision that markReady must present. take hands the
 * ready item over without releasing it, while clear and begin release any held item through the
 * consumer.
 */
package com.syrovia.clientes;

import java.util.function.Consumer;

public final class NextTrackBuffer<T> {
    private final Consumer<T> release;
    private String key = "";
    private T value;
    private boolean prepared;
    private int revision;
    public NextTrackBuffer(Consumer<T> release) { this.release = release; }
    // Replaces any buffered item; the returned revision identifies this preparation.
    public int begin(String key, T value) {
        // clear releases the previous item and bumps the revision, so any older operation fails
        // markReady and current. For example, if begin returns 1, the next begin returns 2 and
        // markReady(1) is false.
        clear();
        this.key = key;
        this.value = value;
        return revision;
    }
    public boolean markReady(int operation) {
        if (operation != revision || value == null) return false;
        prepared = true;
        return true;
    }
    public boolean contains(String expected) { return value != null && key.equals(expected); }
    public boolean current(int operation) { return value != null && revision == operation; }
    // Hands over the buffered item without releasing it.
    public T take(String expected) {
        // Only a prepared item with the matching key is handed over. The revision still advances,
        // so pending operations on that item become stale.
        if (!prepared || !contains(expected)) return null;
        T result = value;
        value = null;
        key = "";
        prepared = false;
        revision++;
        return result;
    }
    public void clear() {
        T old = value;
        value = null;
        key = "";
        prepared = false;
        revision++;
        if (old != null) release.accept(old);
    }
    public static int nextIndex(int current, int size, int repeat) {
        // Lists shorter than 2, an out-of-range current or a repeat of 2 all give -1. At the end
        // of the list, repeat 1 wraps around, so current 4 of size 5 gives 0, and any other repeat
        // gives -1.
        if (size < 2 || current < 0 || current >= size || repeat == 2) return -1;
        if (current + 1 < size) return current + 1;
        return repeat == 1 ? 0 : -1;
    }
}
