package com.telvizo.copynumber.entities;

import htsjdk.samtools.SAMRecord;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class ReadPredicates {
	
	/**
	 * @return true only if no validation error and mapped
	 */
    public static Predicate<SAMRecord> isFine = new Predicate<SAMRecord>() {
    	@Override
		public boolean test(SAMRecord samRecord) {
			// isValid() returns null, not an empty list, when there is no error.
			return samRecord.isValid() == null & 
			(!samRecord.getReadUnmappedFlag()) ;
			}	
    	};
	
    /**
     * location holds reference index, start and end. True when the read's aligned span touches
     * that closed range on the same reference.
     */
    public static  BiPredicate<SAMRecord, int[]>  overlapsLocation = new BiPredicate<SAMRecord, int[]>() {
		@Override
		public boolean test(SAMRecord samRecord, int[] location) {
			int readStart = samRecord.getAlignmentStart();
			int readEnd = samRecord.getAlignmentEnd();
			return (samRecord.getReferenceIndex() == location[0]) &&
			readStart <= location[2] && readEnd >= location[1];
			
			}

	};
 
}
