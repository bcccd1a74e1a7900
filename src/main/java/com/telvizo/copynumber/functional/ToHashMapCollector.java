/*
 * Provides a stream Collector whose HashMap container is also the returned result, because the
 * finisher is the identity. Partial maps from a parallel stream are merged with putAll, so on a
 * duplicate key the later partial map's value wins.
 */
package com.telvizo.copynumber.functional;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collects the "#key=value" string elements into a HashMap: the text before the first '=' is the
 * key and the rest the value. Other elements are skipped.
 */
@SuppressWarnings("unchecked")
public class ToHashMapCollector<T> implements Collector< T,HashMap<T,T>,HashMap<T,T>>
{

    @Override
    public Supplier<HashMap<T, T>> supplier() {
        return HashMap::new;
    }

    @Override
    public BiConsumer<HashMap<T, T>, T> accumulator() {
        return (map,k)->{
            // Elements that are not Strings are skipped without error.
            if((k) instanceof String)
            {
                String key = (String) k;
                int split = key.indexOf('=');
                // Splitting at the first '=' keeps any later '=' in the value: "#a=b=c" maps key
                // "#a" to "b=c". The key keeps its leading '#', and within one map a repeated key
                // is overwritten by the later element.
                if(key.startsWith("#") && split >= 0)
                map.put((T) key.substring(0, split), (T) key.substring(split + 1));
            }


        };
    }

    @Override
    public BinaryOperator<HashMap<T, T>> combiner() {
        return (a, b) -> { a.putAll(b); return a; };
    }

    @Override
    public Function<HashMap<T, T>, HashMap<T, T>> finisher() {
        return Function.identity();
    }

    @Override
    public Set<Characteristics> characteristics() {
        // IDENTITY_FINISH lets a stream use the container as the result without calling the
        // finisher. Without CONCURRENT, each parallel branch fills its own map before the combiner
        // merges them.
        return Collections.unmodifiableSet(EnumSet.of(Characteristics.IDENTITY_FINISH));
    }

    public static void main(String[] args)
    {

    }
}
