/*
 * Represents a non-empty GLisp cell with a fixed head and an already built tail. map, filter,
 * flatMap and take recurse down the tail and rebuild cells with the inherited cons, of and
 * concatenate helpers.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

class FixedCons<E> extends GLisp<E> {
    private final E head;
    private final GLisp<E> tail;

    public FixedCons(E head, GLisp<E> tail) {
        // Null is rejected for both fields, so the end of a list must be a GLisp value, never
        // null.
        this.head = Objects.requireNonNull(head);
        this.tail = Objects.requireNonNull(tail);
    }

    @Override
    public E first() {
        return head;
    }

    @Override
    public GLisp<E> rest() {
        return tail;
    }

    @Override
    protected boolean isTailDefined() {
        return true;
    }

    @Override
    public <R> GLisp<R> map(Function<? super E, ? extends R> mapper) {
        return cons(mapper.apply(head), tail.map(mapper));

    }

    @Override
    public GLisp<E> filter(Predicate<? super E> predicate) {
        if (predicate.test(head)) {
            return cons(head, tail.filter(predicate));
        } else {
            // A rejected head creates no cell; the result is simply the filtered tail.
            return tail.filter(predicate);
        }
    }

    @Override
    public <R> GLisp<R> flatMap(Function<? super E, ? extends Iterable<? extends R>> mapper) {
        List<R> mapped = new ArrayList<>();
        // The head's results are first copied into a list so that concatenate can place them
        // before the flattened tail; an empty iterable adds nothing.
        mapper.apply(head).forEach(mapped::add);
        return concatenate(mapped, tail.flatMap(mapper));
    }

    @Override
    protected GLisp<E> takePrimitiveBySize(long n) {
        // n=2 on a three-element list gives cons(first, of(second)). Any n of 1 or less returns
        // the head alone.
        if (n > 1) {
            return cons(head, tail.takePrimitiveBySize(n - 1));
        } else {
            return of(head);
        }
    }

    @Override
    public boolean isEmpty() {
        return false;
    }
}
