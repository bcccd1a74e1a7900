package com.telvizo.copynumber.functional.jisp;

import com.telvizo.copynumber.cnppet.utils.MathUtils;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A chain of chunks: first holds up to chunk elements of the source, and rest holds the following
 * chunks, ending in Nil.
 */
@SuppressWarnings("unchecked")
public class Wisp<E> extends GLisp<Stream<E>> {

  /**
   * The first chunk of stream data, kept so that first() can stream it again
   */
  private List<E> first;

  /**
   * The "wake" left over by the first chunk Wisp
   */
  private Wisp<E> rest;

  /**
   * contains the size of the chunk
   */
  private final int chunk;

  /**
   * Is this data SAMRecord type
   */
  private boolean isSAM;

  /**
   * Whether the rest has been built from the source
   */

  private boolean isFullyLoaded;

  /**
   * The source's elements after the first chunk, read when the rest is first asked for
   */
  private Iterator<E> source;

  /**
   * Return the chunk size
   * 
   * @return returns int of chunk size
   */
  public int getChunk() {
    return this.chunk;
  }

  /**
   * 
   * This method builds the first chunk of the Stream
   * 
   * @param iterator the source's iterator to take the elements from
   * @param take the number of elements to take, fewer where the source ends
   * @return the first chunk
   */
  private List<E> buildFirst(Iterator<E> iterator, int take) {
    List<E> builder = new ArrayList<>();

    for (int i = 0; i < take && iterator.hasNext(); i++) {
      builder.add(iterator.next());
    }

    return builder;
  }

  /**
   * the main constructor for the Wisp class, this constructor takes in a Stream and establishes a
   * chunk size and number of nested Wisps.
   * 
   * @param stream the incoming data
   * @param take the chunk size
   * @param nested counter indicating how many nests and which primes the data; the chain holds
   *        every chunk whatever it is.
   */
  public Wisp(Stream<E> stream, int take, int nested) {
    this(stream.iterator(), take);
  }

  /**
   * Takes the first chunk from the iterator and keeps the iterator, so the rest is built when it
   * is first asked for. A stream can be iterated once, so one iterator serves the whole chain.
   */
  private Wisp(Iterator<E> iterator, int take) {
    if (iterator.hasNext()) {

      this.first = buildFirst(iterator, take);

      this.source = iterator;
      this.chunk = take;

      // Whether records are SAM is decided from the first element alone.
      this.isSAM = this.first.get(0) instanceof SAMRecord;

      this.isFullyLoaded = false;

    } else {
      // For an empty source, first is an empty chunk, chunk is 0 and isSAM is false. The wisp is
      // empty, and the methods that check isSAM throw on it.
      this.first = new ArrayList<>();
      this.rest = new Nil<>();
      this.chunk = 0;
      this.isSAM = false;
      this.isFullyLoaded = true;

    }


  }

  public Iterator<E> getiterator() {
    return this.first().iterator();
  }

  public Wisp(Stream<E> stream, int chunk) {
    this(stream.iterator(), chunk);
  }

  protected Wisp(Stream<E> stream, Wisp<E> rest) {
    this.first = stream.collect(Collectors.toList());
    this.rest = rest;
    // The chunk size is inherited from rest, so rest must not be null.
    this.chunk = this.rest.getChunk();
    this.isSAM = !this.first.isEmpty() && this.first.get(0) instanceof SAMRecord;

  }


  /**
   * Used by Nil: first and rest stay null and chunk is 0.
   */
  public Wisp() {
    this.first = null;
    this.rest = null;
    this.chunk = 0;
    this.isSAM = false;
    this.isFullyLoaded = true;
  }


  public static <E> Stream<E> toStream(Iterator<E> iterator) {
    return Wisp.of(iterator).stream();
  }


  public static void main(String[] args) {


  }

  @Override
  public Stream<E> first() {
    return this.first == null ? null : this.first.stream();
  }

  /**
   * A wisp with no records in its first chunk, like Nil, is the end of the chain.
   */
  @Override
  public boolean isEmpty() {
    return this.first == null || this.first.isEmpty();
  }

  @Override
  public synchronized Wisp<E> rest() {

    // The rest is built from the source when it is first asked for, and kept. Nil, whose rest is
    // null, is its own rest.
    if (!this.isFullyLoaded && this.source != null) {
      this.rest = new Wisp<E>(this.source, this.chunk);
      this.source = null;
      this.isFullyLoaded = true;
    }
    return this.rest == null ? this : this.rest;
  }

  @Override
  protected synchronized boolean isTailDefined() {
    return this.isFullyLoaded || this.source == null;
  }


  public Wisp<E> mapWake(Function<? super Stream<E>, ? extends Stream<E>> fn) {
    // The mapped chain is built from the back. Each node takes its chunk size from its mapped rest
    // through consWake. The chain's end maps to itself.
    if (this.isEmpty()) {
      return this;
    }
    return consWake(fn.apply(this.first()), this.rest().mapWake(fn));
  }

  public static <R> Wisp<R> consWake(Stream<R> h, final Wisp<R> t) {
    return new Wisp<R>(h, t);
  }


  @Override
  public GLisp<Stream<E>> filter(Predicate<? super Stream<E>> predicate) {

    // The predicate sees whole chunk streams, not single elements, and keeps or drops each chunk
    // as a unit. The empty link at the chain's end is no chunk.
    if (this.isEmpty()) {
      return this;
    } else if (predicate.test(this.first())) {
      return cons(this.first(), this.rest().filter(predicate));
    } else {
      return this.rest().filter(predicate);
    }

  }

  @Override
  public <R> GLisp<R> flatMap(
      Function<? super Stream<E>, ? extends Iterable<? extends R>> fn) {


    List<R> mapped = new ArrayList<>();

    // The first chunk's results are collected eagerly into a list before being joined with the
    // rest's results.
    fn.apply(this.first()).forEach(mapped::add);

    return concatenate(mapped, this.rest().flatMap(fn));
  }

  @Override
  protected GLisp<Stream<E>> takePrimitiveBySize(long n) {

    // n counts chunks: n = 3 keeps the first three, and any n of 1 or less keeps just the first.
    if (n > 1) {
      return cons(this.first(), this.rest().takePrimitiveBySize(n - 1));
    } else {
      return GLisp.of(this.first());
    }
  }

  protected Wisp<E> takeWakePrimitiveBySize(long n) {

    if (n > 1) {
      return consWake(this.first(), this.rest().takeWakePrimitiveBySize(n - 1));
    } else {
      // The last kept chunk starts a fresh chain with nested 0 over its own stream.
      return new Wisp<E>(this.first(), this.chunk, 0);
    }
  }

  @Override
  public <R> GLisp<R> map(Function<? super Stream<E>, ? extends R> fn) {
    // the empty link at the chain's end maps to the empty list
    if (this.isEmpty()) {
      return (GLisp<R>) (GLisp) Nil.instance();
    }
    return cons(fn.apply(this.first()), rest().map(fn));

  }

  /**
   * drops the entries before the given alignment position.
   * 
   * @param i the alignment position
   * @return the wisp starting at that position
   * 
   */

  public Wisp<E> rest(int i) {

    // Empty wisps have isSAM false, so they are rejected here too.
    if (!this.isSAM) {
      throw new IllegalArgumentException("expecting something that derives from SAMRecord");
    }

    return this.dropTillPosition(i);


  }

  /**
   * returns the Wisp that starts with the entry at the given position
   * 
   * @param pos the genomic position in Virtual Coordinates
   * @return returns the wisp that starts with the correct virtual position.
   */

  protected Wisp<E> dropTillPosition(long pos) {

    // getAlignmentStart is 1-based. With pos = 100, records starting before 99 are dropped.
    Predicate<E> condition =
        (E u) -> ((SAMRecord) u).getAlignmentStart() < (pos - 1);

    // A pos of 0 or less returns this unchanged.
    if (pos > 0) {
      return this.dropWhileGenomicCondition(condition);
    } else {
      return this;

    }
  }

  /**
   * Drops leading chunks whose reference chromosome is lower than the given one.
   * 
   * @param chr the chromosome number
   * @return the remaining wisp
   */
  public Wisp<E> dropWhileLessThanChr(int chr) {

    // the chain's end
    if (this.isEmpty()) {
      return this;
    }
    if (!this.isSAM) {
      throw new IllegalArgumentException("expecting something that derives from SAMRecord");
    }


    Predicate<SAMRecord> condition =
        (SAMRecord u) -> {

          return MathUtils.ChrAsInt(u.getReferenceName()) < chr;
        };


    // Every record is tested, so a chunk that changes chromosome is split at the change.
    return this.dropWhileGenomicCondition((E u) -> condition.test((SAMRecord) u));


  }

  /**
   * causes the chain to terminate if the value is found not to have the correct prefix
   * 
   * @param chr the chromosome number
   * @return the remaining wisp
   */

  public Wisp<E> takeWhileLessChr(int chr) {

    if (this.isEmpty()) {
      return this;
    }
    if (!this.isSAM) {
      throw new IllegalArgumentException("expecting something that derives from SAMRecord");
    }

    Predicate<SAMRecord> condition =
        (SAMRecord u) -> {

          return MathUtils.ChrAsInt(u.getReferenceName()) == chr;
        };

    // Every record is tested: a whole matching chunk is kept and the rest followed; a chunk that
    // changes chromosome is cut at the change, and the chain ends there.
    Predicate<E> onChr = (E u) -> condition.test((SAMRecord) u);
    if (this.first().allMatch(onChr)) {
      return consWake(this.first(), this.rest().takeWhileLessChr(chr));
    } else if (onChr.test(this.first.get(0))) {
      return consWake(this.first().takeWhile(onChr), new Nil<>());
    } else {
      return new Nil<>();
    }

  }


  /**
   * Drops the leading entries that satisfy the predicate: chunks whose entries all do are skipped,
   * and in the first chunk that holds another entry only the leading matching ones are dropped.
   * 
   * @param condition the condition to test the entries with
   * @return the resulting wisp
   */
  private Wisp<E> dropWhileGenomicCondition(Predicate<E> condition) {

    // the chain's end
    if (this.isEmpty()) {
      return this;
    }
    if (!this.isSAM) {
      throw new IllegalArgumentException("expecting something that derives from SAMRecord");
    }

    // chunks whose entries all match the predicate are skipped
    Wisp<E> wisp = this;
    while (!wisp.isEmpty() && wisp.first().allMatch(condition)) {
      wisp = wisp.rest();
    }

    // if any of the first chunk's entries match the predicate drop the leading matching ones

    if (!wisp.isEmpty() && wisp.first().anyMatch(condition)) {
      Stream<E> newFirst = wisp.first().dropWhile(condition);
      return new Wisp<E>(newFirst, wisp.rest());
    } else {
      return wisp;
    }

  }

  /**
   * Unlike the drop variant, a fully matching first chunk keeps this whole wisp, including its
   * rest.
   */
  private Wisp<E> takeWhileGenomicCondition(Predicate<E> condition) {

    if (!this.isSAM) {
      throw new IllegalArgumentException("expecting something that derives from SAMRecord");
    }


    Function<Iterator<E>, List<E>> f = it -> {
      List<E> l = new ArrayList<>();
      boolean match = false;

      while (it.hasNext() && !match) {
        E curr = it.next();
        if (condition.test(curr)) {
          l.add(curr);
        } else {
          match = true;
        }
      }

      return l;
    };


    // if every entry of the first chunk matches the predicate return this wisp.
    // else if any of them match the predicate keep the leading matching ones

    if (this.first().allMatch(condition)) {
      return this;
    } else if (this.first().anyMatch(condition)) {
      Stream<E> newFirst = f.apply(this.first().iterator()).stream();
      return new Wisp<E>(newFirst, this.rest());
    } else {
      return this;
    }

  }



}
