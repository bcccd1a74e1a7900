/*
 * Holds per-site data for a genomic location: a BED entry, a sample count, and eight per-sample
 * arrays. The alternate-allele counts and qualities are IntStreams and the reference-allele counts
 * and qualities are ints, each split between the sample and the reference. It also holds a copy
 * number and a variant type. The constructor sizes every array to the sample count. The static
 * factory functions and makeAneuploidSNP all build two-sample instances and differ only in whether
 * they set the copy number. Getters and setters hand out and store the array references
 * themselves.
 */
package com.telvizo.copynumber.entities;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.IntStream;

public class Variation {
    private BedEntry location;
    private int numSamples = 2;

    /**
     * Slots start null; an IntStream can be traversed only once, so a caller that consumes one
     * leaves that slot unusable for any later reader.
     */
    private IntStream[] altCountInSample ;
    private IntStream[] altCountInRef ;
    private int  [] refCountInSample ;
    private int  [] refCountInRef ;

    private IntStream[] altQualsInSample ;
    private IntStream[] altQualsInRef  ;
    private int  [] refQualsInSample ;
    private int  [] refQualsInRef ;

    /**
     * Defaults to 2.0; mapToDiploidVariants leaves it there, while mapToAneuploidVariants and
     * makeAneuploidSNP overwrite it with the value passed in.
     */
    private double copyNumber = 2.0 ;
    private int variantType = 0 ;

    /**
     * Static and mutable, so setMapToDiploidSNPs replaces it for every caller in the process; the
     * sample count is fixed at 2 whatever entry is mapped.
     */
    public static Function<? extends BedEntry,Variation> mapToDiploidVariants = (BedEntry entry) ->  new Variation(entry,2);

    public static BiFunction<? extends BedEntry,Double,Variation> mapToAneuploidVariants = (BedEntry e,Double c) -> {
        Variation v = new Variation(e ,2);
        v.setCopyNumber (c);
        return v ;
    };


    /**
     * Allocates all eight arrays with length numSamples: the int arrays start at zero and the
     * IntStream arrays hold nulls, so numSamples 3 gives three zeros per int array; a negative
     * count throws NegativeArraySizeException.
     */
    public Variation (BedEntry location, int numSamples) {
        this.location = location;
        this.numSamples = numSamples ;
        altCountInRef = new IntStream[numSamples] ;
        altCountInSample = new IntStream[numSamples] ;
        altQualsInSample = new IntStream[numSamples] ;
        altQualsInRef    = new IntStream[numSamples] ;
        refCountInRef    = new int[numSamples] ;
        refCountInSample = new int[numSamples] ;
        refQualsInRef = new int[numSamples] ;
        refQualsInSample = new int[numSamples] ;
    }

    //<editor-fold desc="Setters and Getters">
    public BedEntry getLocation () {
        return location;
    }

    public void setLocation(BedEntry location) {
        this.location = location;
    }

    public int getNumSamples () {
        return numSamples;
    }

    public void setNumSamples(int numSamples) {
        this.numSamples = numSamples;
    }

    public IntStream[] getAltCountInSample () {
        return altCountInSample;
    }

    public void setAltCountInSample(IntStream[] altCountInSample) {
        this.altCountInSample = altCountInSample;
    }

    public IntStream[] getAltCountInRef () {
        return altCountInRef;
    }

    public void setAltCountInRef(IntStream[] altCountInRef) {
        this.altCountInRef = altCountInRef;
    }

    public int[] getRefCountInSample () {
        return refCountInSample;
    }

    public void setRefCountInSample(int[] refCountInSample) {
        this.refCountInSample = refCountInSample;
    }

    public int[] getRefCountInRef () {
        return refCountInRef;
    }

    public void setRefCountInRef(int[] refCountInRef) {
        this.refCountInRef = refCountInRef;
    }

    public IntStream[] getAltQualsInSample () {
        return altQualsInSample;
    }

    public void setAltQualsInSample(IntStream[] altQualsInSample) {
        this.altQualsInSample = altQualsInSample;
    }

    public IntStream[] getAltQualsInRef () {
        return altQualsInRef;
    }

    public void setAltQualsInRef(IntStream[] altQualsInRef) {
        this.altQualsInRef = altQualsInRef;
    }

    public int[] getRefQualsInSample () {
        return refQualsInSample;
    }

    public void setRefQualsInSample(int[] refQualsInSample) {
        this.refQualsInSample = refQualsInSample;
    }

    public int[] getRefQualsInRef () {
        return refQualsInRef;
    }

    public void setRefQualsInRef(int[] refQualsInRef) {
        this.refQualsInRef = refQualsInRef;
    }

    public double getCopyNumber () {
        return copyNumber;
    }

    public void setCopyNumber(double copyNumber) {
        this.copyNumber = copyNumber;
    }

    public int getVariantType () {
        return variantType;
    }

    public void setVariantType(int variantType) {
        this.variantType = variantType;
    }

    public static Function<? extends BedEntry, Variation> getMapToDiploidSNPs () {
        return mapToDiploidVariants;
    }

    public static void setMapToDiploidSNPs (Function<? extends BedEntry, Variation> mapToDiploidSNPs) {
        Variation.mapToDiploidVariants = mapToDiploidSNPs;
    }

//</editor-fold>

    public Variation makeAneuploidSNP (BedEntry e,double CopyNumber) {
        // Uses no instance state and matches mapToAneuploidVariants: passing 3.0 yields numSamples
        // 2 and copyNumber 3.0.
        Variation v = new Variation(e ,2);
        v.setCopyNumber (CopyNumber);
        return v ;
    }
}
