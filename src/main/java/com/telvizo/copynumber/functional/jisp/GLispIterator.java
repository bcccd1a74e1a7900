package com.telvizo.copynumber.functional.jisp;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Expose iterator functionality
 * this lets you use the good-old for each loop
 */
public class GLispIterator<E> implements Iterator<E> {

    /**
     * Holds the elements not yet returned, and it advances with each next().
     */
    private GLisp<E> underlying;

    public GLispIterator(GLisp<E> underlying) {
        this.underlying = underlying;
    }

    @Override
    public boolean hasNext() {
        return !underlying.isEmpty();
    }

    @Override
    public E next() {
        E first = underlying.first();
        // Only this reference moves. The list passed in is not modified.
        underlying = underlying.rest();
        return first;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove");
    }

    @Override
    public void forEachRemaining(Consumer<? super E> action) {
        underlying.forEach(action);
        // Every element has been delivered, so the iterator ends here.
        underlying = (GLisp<E>) Nil.instance();
    }
}
