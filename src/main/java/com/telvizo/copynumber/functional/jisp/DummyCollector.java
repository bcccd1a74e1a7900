/*
 * Gives a single shared Collector over GLisp containers in which every method throws
 * IllegalStateException. It can fill a Collector-typed slot, but it can never carry out a
 * collection.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
*  Dummy non-functional collector
*     calling these methods will cause exceptions
*
*/
final class DummyCollector<E> implements Collector<E, GLisp<E>, GLisp<E>> {

    /**
     * One instance serves all element types. The cast in getInstance cannot fail at run time
     * because generics are erased and no method reads an element.
     */
    private static final DummyCollector<?> INSTANCE = new DummyCollector<>();

    /**
     * Shared singleton instance.
     */
    @SuppressWarnings("unchecked")
    public static <E> DummyCollector<E> getInstance() {
        return (DummyCollector<E>) INSTANCE;
    }

    @Override
    public Supplier<GLisp<E>> supplier() {
        // Because even fetching the supplier throws, any collect call that uses this collector
        // fails before it processes an element.
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public BiConsumer<GLisp<E>, E> accumulator() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public BinaryOperator<GLisp<E>> combiner() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public Function<GLisp<E>, GLisp<E>> finisher() {
        throw new IllegalStateException("Should never be called");
    }

    @Override
    public Set<Characteristics> characteristics() {
        throw new IllegalStateException("Should never be called");
    }
}
