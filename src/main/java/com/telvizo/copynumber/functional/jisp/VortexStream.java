/*
 * Fans one single-use Java stream out to several operations by collecting it into a list once and
 * giving each registered operation its own fresh stream over that list. Operations are registered
 * with loop, keyed and kept in registration order. getResults runs all of them on its first call
 * and caches the Results, so operations added afterwards are never run.
 */
package com.telvizo.copynumber.functional.jisp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One stream forked to named operations: every operation sees every element of the source, in
 * order, and the source is read once, when the results are first asked for.
 */
public class VortexStream<T> {

  private final Stream<T> source;
  /**
   * A repeated key replaces the earlier operation.
   */
  private final Map<Object, Function<Stream<T>, ?>> operations = new LinkedHashMap<>();
  private Results results;

  public VortexStream(Stream<T> source) {
    this.source = source;
  }

  public <F extends Function<Stream<T>, ?>> VortexStream<T> loop(Object key, F operation) {
    operations.put(key, operation);
    return this;
  }

  /**
   * Synchronized so concurrent first calls collect the source only once; a Java stream cannot be
   * consumed twice.
   */
  public synchronized Results getResults() {
    if (results == null) {
      List<T> elements = source.collect(Collectors.toList());
      results = new Results();
      // If an operation returns a lazy Stream, that Stream is what is stored, and it can be
      // consumed only once across all get calls.
      operations.forEach((key, operation) -> results.values.put(key, operation.apply(elements.stream())));
    }
    return results;
  }

  /**
   * Each operation's result under its key.
   */
  public class Results {
    private final Map<Object, Object> values = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <R> R get(Object key) {
      return (R) values.get(key);
    }
  }
}
