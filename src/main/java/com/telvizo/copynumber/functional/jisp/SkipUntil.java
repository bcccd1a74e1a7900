/*
 * Spliterator adapter that discards source elements until one passes the condition, then passes
 * everything after it straight through. The skipping flag flips once and never resets.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Drops the source's elements up to the first that meets the condition, then yields it and all
 * after it.
 */
public final class SkipUntil<T> extends Spliterators.AbstractSpliterator<T> {
  private final Spliterator<T> source;
  private final Predicate<T> condition;
  private boolean skipping = true;

  private SkipUntil(Spliterator<T> source, Predicate<T> condition) {
    // Reports an unknown size and clears SIZED, SUBSIZED and SORTED, since how many elements
    // survive cannot be known before reading them.
    super(Long.MAX_VALUE, source.characteristics() & ~(Spliterator.SIZED | Spliterator.SUBSIZED | Spliterator.SORTED));
    this.source = source;
    this.condition = condition;
  }

  public static <T> Spliterator<T> over(Spliterator<T> source, Predicate<T> condition) {
    return new SkipUntil<T>(source, condition);
  }

  @Override
  public boolean tryAdvance(Consumer<? super T> action) {
    if (!skipping) {
      return source.tryAdvance(action);
    }
    // The empty loop pulls elements until the consumer finds a match or the source runs out. For
    // example, source 1, 2, 5, 3 with condition > 4 consumes 1 and 2, delivers 5 and returns true;
    // the next call hands 3 straight through.
    while (skipping && source.tryAdvance(e -> {
      if (condition.test(e)) {
        skipping = false;
        action.accept(e);
      }
    })) {
    }
    return !skipping;
  }
}
