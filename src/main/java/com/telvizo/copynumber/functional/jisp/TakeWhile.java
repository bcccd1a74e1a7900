/*
 * Spliterator adapter that passes source elements through until the first one fails the condition,
 * and stops there for good.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Yields the source's elements while the condition holds and ends at the first that fails.
 */
public final class TakeWhile<T> extends Spliterators.AbstractSpliterator<T> {
  private final Spliterator<T> source;
  private final Predicate<T> condition;
  private boolean taking = true;

  private TakeWhile(Spliterator<T> source, Predicate<T> condition) {
    super(Long.MAX_VALUE, source.characteristics() & ~(Spliterator.SIZED | Spliterator.SUBSIZED | Spliterator.SORTED));
    this.source = source;
    this.condition = condition;
  }

  public static <T> Spliterator<T> over(Spliterator<T> source, Predicate<T> condition) {
    return new TakeWhile<T>(source, condition);
  }

  @Override
  public boolean tryAdvance(Consumer<? super T> action) {
    // The failing element is read from the source but not delivered. For example, source 1, 2, 9,
    // 3 with condition < 5 delivers 1 and 2; the third call consumes 9 and returns false, and
    // later calls return false without reading.
    return taking && source.tryAdvance(e -> {
      if (condition.test(e)) {
        action.accept(e);
      } else {
        taking = false;
      }
    }) && taking;
  }
}
