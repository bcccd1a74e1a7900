package com.telvizo.copynumber.functional;

import java.util.HashMap;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Meant to collect stream elements into a HashMap whose keys and values share the element type.
 */
public class ToHashMapCollector<T> implements Collector< T,HashMap<T,T>,HashMap<T,T>>
{

    @Override
    public Supplier<HashMap<T, T>> supplier() {
        return null;
    }

    @Override
    public BiConsumer<HashMap<T, T>, T> accumulator() {
        return (map,k)->{
            // Only String elements are examined. Others leave the map as it was.
            if((k) instanceof String)
            {
                String key = (String) k;
                // The split result is not stored, so the map is not written here.
                if(key.startsWith("#"))
                key.split("=");
            }


        };
    }

    @Override
    public BinaryOperator<HashMap<T, T>> combiner() {
        return null;
    }

    @Override
    public Function<HashMap<T, T>, HashMap<T, T>> finisher() {
        return null;
    }

    @Override
    public Set<Characteristics> characteristics() {
        return null;
    }

    public static void main(String[] args)
    {

    }
}
