package com.telvizo.copynumber.functional;

import com.telvizo.copynumber.entities.StreamBed;

import htsjdk.samtools.SAMRecord;

import java.util.function.BiPredicate;
import java.util.function.DoublePredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class Predicates {



    /**
     * Tests whether the sam record is valid as well as not unmapped
     */
    public static Predicate<SAMRecord> isFine = new Predicate<SAMRecord>() {
        @Override
        public boolean test(SAMRecord samRecord) {
            // The record passes only when validation reports no errors and the read is mapped.
            // With the non-short-circuit & both sides are always evaluated.
            // isValid() returns null, not an empty list, when there is no error.
            return  (samRecord.isValid() == null & ! samRecord.getReadUnmappedFlag());
        }
    };

    public static Predicate<Stream<Object>> isEmpty = new Predicate<Stream<Object>>() {
        @Override
        public boolean test(Stream<Object> objectStream) {
            return !objectStream.iterator().hasNext();
        }
    };

    /**
     * Only chrX and chrY, in any letter case, are rejected. Names without the chr prefix and all
     * other contigs pass.
     */
    public static Predicate<? super StreamBed> autosome = bed -> {

        if(
                bed.chr.equalsIgnoreCase("chrx")
                        || bed.chr.equalsIgnoreCase("chry"))
        {
            return false;
        }
        else return true;

    };

    /**
     * The comparison is strict, so an interval whose stop equals its start is rejected.
     */
    public static Predicate<? super StreamBed> stopgreaterthanstart =
            bed -> bed.getStop()>bed.getStart()
                    ? true
                    : false ;


    public static BiPredicate<SAMRecord,String> isChr  = new BiPredicate<SAMRecord,String>() {

        @Override
        public boolean test(SAMRecord samRecord, String s) {
            // Contig names are matched ignoring case, so "chr1" and "CHR1" both match.
            return samRecord.getReferenceName().equalsIgnoreCase(s);
        }
    };



    /**
     * Predicate returns opposite of is NAN
     *
     */
    public static DoublePredicate notNANChecker = new DoublePredicate() {
        @Override
        public boolean test(double value) {
            return !Double.isNaN(value);
        }
    };


    /**
     * Predicate that filters out the entries with the ratio NaN
     */
    public static Predicate<StreamBed> nonNaNEntry =
            bed -> !Double.isNaN(StreamBed.getLog2Ratio(bed));



    /**
     * BiPredicate
     * Applies predicate to determine if sam record overlaps the location
     * given as {reference index, start, stop}
     */

    public static BiPredicate<SAMRecord, int[]> overlapsLocation = new BiPredicate<SAMRecord , int[]>(){

        @Override
        public boolean test(SAMRecord samRecord,int[] loci)
        {
            int start = samRecord.getAlignmentStart();
            int stop = samRecord.getAlignmentEnd();
            // Both ends are inclusive and loci needs at least three entries. Example: a read
            // aligned at 100-150 overlaps {ref, 150, 200} because 100 <= 200 and 150 >= 150.
            return ((samRecord.getReferenceIndex()==loci[0]) &&
                    (start<=loci[2] && stop >= loci[1]));

        }

    };


    /**
     * Predicate to remove the comment and blank lines
     */
    public static Predicate<String> skipHeader = (String b)
            -> !b.startsWith("#") && !b.isEmpty();





    public static void main(String[] args)
    {
    }

}
