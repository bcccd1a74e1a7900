package com.telvizo.copynumber.functional.jisp;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The VanKarmanVortexStream functions as a proxy for a set of streams which need to be operated on
 * in parallel with respect to each other but serially within themselves, for the purposes of this
 * application we wish to do this vertically, that is we need to apply these streams pairwise, i.e.
 * stream[i][j] should be operated on in parallel.
 * @param <T> signifies the type this stream manages.
 */
public class VanKarmanVortexStream<T> {

  private ConcurrentHashMap<Object, VortexStream<T>> streams;
  private ConcurrentHashMap<Object, VortexStream.Results> results;
  /**
   * Counts every add, even one that replaces a stream under an existing key.
   */
  private int numStreams = 0;
  private boolean computed = false;

  public VanKarmanVortexStream() {
    streams = new ConcurrentHashMap<Object, VortexStream<T>>();
    results = new ConcurrentHashMap<Object, VortexStream.Results>();
  }

  public void AddStream(Object k,Stream<T> s) {
    streams.put(k, new VortexStream<T>(s));
    numStreams++;
  }

  public void AddStreams(List<Stream<T>> s) {
    s.forEach(e -> {
      // The current count becomes the Integer key, so a stream added earlier by AddStream under
      // that Integer is replaced.
      streams.put(numStreams, new VortexStream<T>(e));
      numStreams++;
    });
  }

  public VortexStream getStream(Object index) {
    return streams.get(index);
  }
  
  /**
   * The int is boxed to Integer, which matches the keys that AddStreams creates.
   */
  public VortexStream getStream(int index) {
    return streams.get(index);
  }
  
  public Stream<Object> keySet(){
    return streams.keySet().stream();
  }

  public void AddLoopForStream(Object index, Object loopName,
      Function<Stream<T>, ?> loopOperation) {
    if (!streams.containsKey(index)) {
      throw new IllegalArgumentException(
          "The stream for stream key " + index.toString() + "does not exist");
    }
    VortexStream<T> tmp = streams.get(index);
    // loop returns the VortexStream to keep, and it replaces the entry under the same key.
    tmp = tmp.loop(loopName, loopOperation);
    streams.put(index, tmp);

  }

  public void AddLoopForAll(Object loopType, Function<Stream<T>, ?> loopOperation) {
    streams.keySet().forEach(e -> {
      VortexStream<T> tmp = streams.get(e);
      tmp = tmp.loop(loopType, loopOperation);
      streams.put(e, tmp);
    });
  }

  public VortexStream.Results getResultsForStream(Object key) {

    if (!streams.containsKey(key)) {
      throw new IllegalArgumentException(
          "The stream for stream key " + key.toString() + "does not exist");
    }
    VortexStream tmp = streams.get(key);
    return tmp.getResults();

  }

  public ConcurrentHashMap<Object, VortexStream.Results> computeResults() {

    // Streams are evaluated in parallel with each other, and the ConcurrentHashMap accepts
    // concurrent puts. Each call recomputes and returns the live map, not a copy.
    Consumer<Object> fs = key -> results.put(key, streams.get(key).getResults());

    (streams.keySet().stream().parallel()).forEach(fs);

    computed = true;
    return results;
  }

  public ConcurrentHashMap<Object, VortexStream.Results> getResults() {
    // Results are computed only once. Streams added after the first call are not reflected in
    // later results.
    if (!computed) {
      computeResults();
    }
    return results;
    
  }



  public static void main(String[] args) {
  }
  
 
  



}
