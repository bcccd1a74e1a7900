/*
 * The empty end of a Wisp chain: mapping, flat-mapping, filtering and taking all give an empty Nil
 * back. The no-argument Wisp constructor leaves first null, so isEmpty is true.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

@SuppressWarnings({"unchecked", "rawtypes"})
class Nil<E> extends Wisp<E> {

  // One shared instance that holds no elements, so the unchecked cast in instance() fits any E.
  private final static Nil Nothing = new Nil();

  public static <E> Nil<E> instance() {
    return Nothing;
  }

  // The empty list maps, filters and takes to itself.
  @Override
  public <R> GLisp<R> map(Function<? super Stream<E>, ? extends R> fn) {
    return Nothing;
  }

  @Override
  public GLisp<Stream<E>> filter(Predicate<? super Stream<E>> predicate) {
    return this;
  }

  @Override
  public <R> GLisp<R> flatMap(Function<? super Stream<E>, ? extends Iterable<? extends R>> fn) {
    return Nothing;
  }

  @Override
  protected GLisp<Stream<E>> takePrimitiveBySize(long n) {
    return this;
  }

}
