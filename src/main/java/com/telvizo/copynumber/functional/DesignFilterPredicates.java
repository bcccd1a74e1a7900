/*
 * Holds changeable static thresholds for mappability, DUST score, entropy and the two GC bounds,
 * and hands out predicates that test DesignFileBed entries against them. Each lambda reads the
 * static field when it is tested, not when it is built, so a setter call also changes the result
 * of predicates made earlier. The filter helpers apply one predicate, or fold a list of predicates
 * into one, to a list or a stream.
 */
package com.telvizo.copynumber.functional;

import com.telvizo.copynumber.entities.DesignFileBed;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DesignFilterPredicates {
	private static double minMappability = 0.8;
	private static double maxDUSTscore = 3;
	private static double minEntropyscore = 75;
	private static double minGC = 0.3;
	private static double maxGC = 0.65;
	
	public static Predicate<DesignFileBed> isPassMappability() {
		// Bounds are inclusive: under the default, an entry with mappability exactly 0.8 passes.
		return p-> (p.getMappability() >= minMappability) ? true : false;
	}
	
	public static Predicate<DesignFileBed> isPassDUSTscore() {
		return p-> (p.getDustScore() <= maxDUSTscore) ? true : false;
	}
	
	public static Predicate<DesignFileBed> isPassEntropy() {
		return p-> (p.getEntropyScore() >= minEntropyscore) ? true : false;
	}
	
	public static Predicate<DesignFileBed> isPassminGC() {
		return p-> (p.getGC() >= minGC) ? true : false;
	}
	
	/**
	 * The GC window needs this predicate and isPassminGC joined with and; for example, GC 0.7
	 * passes isPassminGC but fails here against the default 0.65.
	 */
	public static Predicate<DesignFileBed> isPassmaxGC() {
		return p-> (p.getGC() <= maxGC) ? true : false;
	}
	
	public static List<DesignFileBed> filterBedEntries(List<DesignFileBed> bedEntries, Predicate<DesignFileBed> predicate){
		return bedEntries.stream().filter(predicate).collect(Collectors.toList());
	}
	public static Stream<DesignFileBed> filterStreamOfBedEntries(Stream<DesignFileBed> bedEntries, Predicate<DesignFileBed> predicate){
		return bedEntries.filter(predicate);
	}

	/**
	 * Joins the predicates with or, so an entry is kept when any one of them passes; an empty list
	 * throws IndexOutOfBoundsException at get(0).
	 */
	public static List<DesignFileBed> listFilterBedEntries(List<DesignFileBed> bedEntries , List<Predicate<DesignFileBed>> p){
		// let's make a predicate from the list of predicates
		Predicate<DesignFileBed> composedPredicate = p.get(0);
		for (int index = 1; index < p.size(); index++){
			composedPredicate =	composedPredicate.or(p.get(index));			
		}
		return bedEntries.stream().filter(composedPredicate).collect(Collectors.toList());		
	}
	
	/**
	 * Unlike listFilterBedEntries, this joins the predicates with and, so an entry must pass every
	 * one; the stream is filtered lazily.
	 */
	public static Stream<DesignFileBed> StreamFilterBedEntries(Stream<DesignFileBed> bedEntries , List<Predicate<DesignFileBed>> p){
		return bedEntries.filter(createComposedPredicateAND(p));	
	}
	
	private static  Predicate<DesignFileBed> createComposedPredicateOR(List<Predicate<DesignFileBed>> p){
		Predicate<DesignFileBed> composedPredicate = p.get(0);
		for (int index = 1; index < p.size(); index++){
			composedPredicate = composedPredicate.or(p.get(index));			
		}
		return composedPredicate;	
	}
	
	/**
	 * Folds left to right with and, stopping at the first failing predicate; the list needs at
	 * least one element.
	 */
	private static  Predicate<DesignFileBed> createComposedPredicateAND(List<Predicate<DesignFileBed>> p){
		Predicate<DesignFileBed> composedPredicate = p.get(0);
		for (int index = 1; index < p.size(); index++){
			composedPredicate = composedPredicate.and(p.get(index));			
		}
		return composedPredicate;	
	}

	public static double getMinMappability() {
		return minMappability;
	}

	public static void setMinMappability(double minMappability) {
		DesignFilterPredicates.minMappability = minMappability;
	}

	public static double getMaxDUSTscore() {
		return maxDUSTscore;
	}

	public static void setMaxDUSTscore(double maxDUSTscore) {
		DesignFilterPredicates.maxDUSTscore = maxDUSTscore;
	}

	public static double getMinEntropyscore() {
		return minEntropyscore;
	}

	public static void setMinEntropyscore(double minEntropyscore) {
		DesignFilterPredicates.minEntropyscore = minEntropyscore;
	}

	public static double getMinGC() {
		return minGC;
	}

	public static void setMinGC(double minGC) {
		DesignFilterPredicates.minGC = minGC;
	}

	public static double getMaxGC() {
		return maxGC;
	}

	public static void setMaxGC(double maxGC) {
		DesignFilterPredicates.maxGC = maxGC;
	}

}
