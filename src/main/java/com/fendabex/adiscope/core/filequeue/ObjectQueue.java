/*
 * Each method forwards to Tape's queue over the FileQueue's file, so order, persistence and errors
 * are Tape's.
 */
package com.fendabex.adiscope.core.filequeue;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

/**
 * A first-in first-out queue of objects stored in a {@link FileQueue} (Tape's ObjectQueue).
 */
public final class ObjectQueue<T> implements Iterable<T>, Closeable {
    private final com.squareup.tape2.ObjectQueue<T> queue;

    private ObjectQueue(com.squareup.tape2.ObjectQueue<T> queue) {
        this.queue = queue;
    }

    /**
     * Reads FileQueue's package-private file field, so both classes must stay in this package.
     */
    public static <T> ObjectQueue<T> create(FileQueue file, com.squareup.tape2.ObjectQueue.Converter<T> converter) {
        return new ObjectQueue<>(com.squareup.tape2.ObjectQueue.create(file.file, converter));
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public void add(T entry) throws IOException {
        queue.add(entry);
    }

    /**
     * Removes only the head, the entry added earliest.
     */
    public void remove() throws IOException {
        queue.remove();
    }

    /**
     * Drops the n oldest entries, which are the first ones the iterator returns.
     */
    public void remove(int n) throws IOException {
        queue.remove(n);
    }

    @Override
    public void close() throws IOException {
        queue.close();
    }

    @Override
    public Iterator<T> iterator() {
        return queue.iterator();
    }
}
