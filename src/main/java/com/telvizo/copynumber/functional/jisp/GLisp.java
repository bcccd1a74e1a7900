/*
 * Linked list whose tails can be built on demand, so a large or unbounded iterator can be walked
 * one cell at a time. of(Iterator) reads the head eagerly and each later element only when a tail
 * is asked for. LazyCons keeps its supplier until rest() is first called, then caches the tail and
 * drops the supplier. map and filter stay lazy past their first result, while flatMap and
 * takePrimitiveBySize force tails at once. stream() and iterator() expose the list to ordinary
 * Java code.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A lazy list: a head and a tail, ending in Nil, the empty list (first and rest null).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class GLisp<E> implements Iterable<E> {

  public abstract E first();

  public abstract GLisp<E> rest();

  /**
   * Whether the tail is already built; a list read from an iterator builds it on first use.
   */
  protected abstract boolean isTailDefined();

  public abstract <R> GLisp<R> map(Function<? super E, ? extends R> mapper);

  public abstract GLisp<E> filter(Predicate<? super E> predicate);

  public abstract <R> GLisp<R> flatMap(Function<? super E, ? extends Iterable<? extends R>> mapper);

  protected abstract GLisp<E> takePrimitiveBySize(long n);

  // Emptiness is judged by a null head, so elements are expected to be non-null.
  public boolean isEmpty() {
    return first() == null;
  }

  public static <E> GLisp<E> cons(E head, GLisp<E> tail) {
    return new FixedCons<E>(head, tail);
  }

  public static <E> GLisp<E> of(E element) {
    return cons(element, (GLisp<E>) Nil.instance());
  }

  /**
   * Reads the iterator lazily: the next element is taken only when the tail is first asked for.
   */
  public static <E> GLisp<E> of(Iterator<E> iterator) {
    if (!iterator.hasNext()) {
      return (GLisp<E>) Nil.instance();
    }
    E head = iterator.next();
    // All cells share the one iterator; because rest() caches its tail, each cell's supplier runs
    // once and the iterator advances exactly once per cell.
    return new LazyCons<E>(head, () -> of(iterator));
  }

  /**
   * The list's elements followed by the given tail.
   */
  public static <E> GLisp<E> concatenate(List<? extends E> list, GLisp<E> tail) {
    GLisp<E> result = tail;
    // Walks the list from its end so each cons prepends to the previous result; for [a, b] onto t
    // this builds cons(b, t), then cons(a, cons(b, t)).
    for (int i = list.size() - 1; i >= 0; i--) {
      result = cons(list.get(i), result);
    }
    return result;
  }

  public Stream<E> stream() {
    // Sequential, ordered and of unknown size, since an iterator-backed list cannot know its
    // length without forcing every tail.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator(), Spliterator.ORDERED), false);
  }

  @Override
  public Iterator<E> iterator() {
    return new GLispIterator<E>(this);
  }

  /**
   * A cell whose tail is computed once, when first asked for.
   */
  private static final class LazyCons<E> extends GLisp<E> {
    private final E head;
    private Supplier<GLisp<E>> tailSupplier;
    private GLisp<E> tail;

    LazyCons(E head, Supplier<GLisp<E>> tailSupplier) {
      this.head = head;
      this.tailSupplier = tailSupplier;
    }

    @Override
    public E first() {
      return head;
    }

    @Override
    public synchronized GLisp<E> rest() {
      // Synchronized with the check so two threads cannot both run the supplier, which for an
      // iterator-backed list would read two elements for one cell. Clearing tailSupplier
      // afterwards lets what it captured be collected.
      if (tail == null) {
        tail = tailSupplier.get();
        tailSupplier = null;
      }
      return tail;
    }

    @Override
    protected synchronized boolean isTailDefined() {
      return tail != null;
    }

    @Override
    public <R> GLisp<R> map(Function<? super E, ? extends R> mapper) {
      // The mapper runs now on the head, and only later, through the tail supplier, on each
      // following element.
      return new LazyCons<R>(mapper.apply(head), () -> rest().map(mapper));
    }

    @Override
    public GLisp<E> filter(Predicate<? super E> predicate) {
      GLisp<E> list = this;
      // Rejected elements are skipped eagerly, forcing their tails, so a list with no match is
      // walked to its end before filter returns.
      while (!list.isEmpty() && !predicate.test(list.first())) {
        list = list.rest();
      }
      if (list.isEmpty()) {
        return list;
      }
      GLisp<E> kept = list;
      // kept is a final copy of list, which the loop reassigns and so cannot be captured by the
      // lambda.
      return new LazyCons<E>(kept.first(), () -> kept.rest().filter(predicate));
    }

    @Override
    public <R> GLisp<R> flatMap(Function<? super E, ? extends Iterable<? extends R>> mapper) {
      // Forces the tail immediately, reading the next element of an iterator-backed list, and
      // hands the work to FixedCons.
      return new FixedCons<E>(head, rest()).flatMap(mapper);
    }

    @Override
    protected GLisp<E> takePrimitiveBySize(long n) {
      // Copies the first n cells eagerly, forcing n - 1 tails; for n = 3 the result is cons(h1,
      // cons(h2, of(h3))).
      return n > 1 ? cons(head, rest().takePrimitiveBySize(n - 1)) : of(head);
    }
  }
}
