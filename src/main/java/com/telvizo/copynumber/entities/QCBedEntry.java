/*
 * Collects quality-control counts for one target interval, or whole-BAM totals when built as an
 * overall entry, from a flow of aligned reads. Each read goes to updateMetrics, which picks a
 * branch from isOverallMetrics. The overall branch counts total, multi-mapped and high-quality
 * reads and bases as longs. The interval branch counts reads and bases on the target, reads near
 * it within 100 and 200 bp, and per-base depth. The static processQC and processQCparallel
 * functions apply one read to every entry of a stream and hand back a new stream of the same
 * entries, so reads can be folded through the entries one after another.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.copynumber.cnppet.utils.MathUtils;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.util.CoordMath;
import htsjdk.samtools.util.Interval;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.BiFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class QCBedEntry extends BedEntry {
	
		/**
		 * Per-target counters keyed by name; getters unbox these without a null check, so every
		 * key must be seeded by initializeReadCounts.
		 */
		private  HashMap<String, Integer> intvReadCounts = null;
		private  HashMap<String, Long> overallReadCounts = null;
		private boolean isOverallMetrics = false;
		private Interval intv = null;
		/**
		 * One slot per target base, with slot 0 at the interval start; htsjdk intervals are
		 * closed, so start 100 and end 199 give 100 slots.
		 */
		private int[] depths = null;

		public QCBedEntry(String chr, int start, int end, BedFile parent) {
			super(chr, MathUtils.ChrAsInt(chr), start, end);
			intv = new Interval(chr, start, end);
			initializeReadCounts();
			depths = new  int[intv.length()];
			isOverallMetrics = false;
		}
		
		/**
		 * intv and depths stay null here, and only the overall branch of updateMetrics does not
		 * touch them.
		 */
		public QCBedEntry(boolean isOverallMetric) {
			isOverallMetrics = isOverallMetric;
			initializeReadCounts();
		}
		
		private void initializeReadCounts(){
			// Whole-BAM totals are longs, so billions of bases do not overflow.
			overallReadCounts = new HashMap<String, Long>();
			overallReadCounts.put("TotalNumReads", 0L);
			overallReadCounts.put("NumMultiMap", 0L);
			overallReadCounts.put("NumHQReads", 0L);
			overallReadCounts.put("NumHQBases", 0L);
			
			intvReadCounts = new HashMap<String, Integer>();
			intvReadCounts.put("NumReadsOverlap", 0);
			intvReadCounts.put("NumBasesOnTarget", 0);
			intvReadCounts.put("NumReadsOverlapPad100", 0);
			intvReadCounts.put("NumReadsOverlapPad200", 0);
			
		}
		
		public void updateMetrics(SAMRecord rec) {
			
			int tmpCount;
			
			//handle overall metrics
			if  (isOverallMetrics) {
				
				//if its multi-mapped ignore it; an unmapped read has mapping quality 0 but is not multi-mapped
				if (rec.getAttribute("XA") != null || (rec.getMappingQuality() == 0 && !rec.getReadUnmappedFlag()))  {
						// Returning before the total is bumped means TotalNumReads excludes
						// multi-mapped reads.
						overallReadCounts.replace("NumMultiMap", overallReadCounts.get("NumMultiMap") + 1);	
					return;
				}
				
				//total number of reads in the whole BAM - not necessarily just the ones that map to the target region
				overallReadCounts.replace("TotalNumReads", overallReadCounts.get("TotalNumReads") + 1);	
				
				// Unmapped or vendor-failed reads still count in TotalNumReads but not as high
				// quality.
				if (rec.getReadUnmappedFlag() ||  rec.getReadFailsVendorQualityCheckFlag()  ) {
					return;
				}
				
				
				overallReadCounts.put("NumHQReads", overallReadCounts.get("NumHQReads") + 1);

				// Adds the whole read length, clipped bases included, not just the aligned part.
				overallReadCounts.replace("NumHQBases", overallReadCounts.get("NumHQBases") + rec.getReadLength());		
			} else {
				
				Interval recInterval;
				try {
					// If building the read's interval throws, the read is printed and skipped
					// without touching any counter.
					recInterval = new Interval(rec.getReferenceName(), rec.getAlignmentStart(), rec.getAlignmentEnd());
				} catch (Exception e){
					System.out.println(rec.toString());
					return;
				}
				
				//if its multi-mapped ignore it
				if (rec.getAttribute("XA") != null || rec.getMappingQuality() == 0 )  {
					overallReadCounts.replace("NumMultiMap", overallReadCounts.get("NumMultiMap") + 1);	
					return;
				}
				
				// A read on 150-249 against a target on 100-199 overlaps by 50 bases, which is
				// what NumBasesOnTarget gains.
				int overlapBases = recInterval.getIntersectionLength(this.intv);
				if ((overlapBases > 0) &&   (!rec.getReadUnmappedFlag()) &&   (! rec.getReadFailsVendorQualityCheckFlag())) {
					
					//how many reads overlap the target
					tmpCount = intvReadCounts.get("NumReadsOverlap") + 1;
					intvReadCounts.replace("NumReadsOverlap", tmpCount);
					
				
					//how many bases of this span are on target
					tmpCount = intvReadCounts.get("NumBasesOnTarget") + overlapBases;
					intvReadCounts.replace("NumBasesOnTarget", tmpCount);
					
					//iterate over the read and update the depth of just the bases that are on the interval
					List<AlignmentBlock> alignments = rec.getAlignmentBlocks();	
					for (AlignmentBlock align: alignments) {	
						// The end is start plus length minus one, and the loop includes it: a
						// block at 150 of length 50 covers 150 to 199. Blocks leave out deletions,
						// so depth can gain fewer bases than NumBasesOnTarget.
						int alignmentEnd = CoordMath.getEnd(align.getReferenceStart(), align.getLength());
			        	   for (int alignPos = align.getReferenceStart(); alignPos <= alignmentEnd; alignPos++) {
			        		   // Offsets are relative to the target start, so position 150 on a
			        		   // target starting at 100 goes to slot 50.
			        		   if (alignPos >= intv.getStart() && alignPos <= intv.getEnd() )
			        			   this.addBase(alignPos-intv.getStart());
			        	   	}
					}
				}
				
				//ok - now just the generation of the metrics for +- 100bp and 200bp
				if (recInterval.getIntersectionLength(intv.pad(100, 100)) > 0  ) {
					//how many reads overlap the target
					tmpCount = intvReadCounts.get("NumReadsOverlapPad100") + 1;
					intvReadCounts.replace("NumReadsOverlapPad100", tmpCount);	
				}
					
				// These padded counts, like the +-100 one, are taken for every read past the
				// mapping check, without the unmapped or vendor-QC tests of the on-target block.
				if (recInterval.getIntersectionLength(intv.pad(200, 200)) > 0  ) {
						tmpCount = intvReadCounts.get("NumReadsOverlapPad200") + 1;
						intvReadCounts.replace("NumReadsOverlapPad200", tmpCount);		
				}
			}
		}
		
		/**
		 * True when the read overlaps the target padded by 200 bp on each side, so the pool holds
		 * every read that the +-200 bp count needs.
		 */
		public boolean IntersectsRecord(SAMRecord rec) {
			
			Interval recInterval = new Interval(rec.getReferenceName(), rec.getAlignmentStart(), rec.getAlignmentEnd());

			//how many reads overlap the target
			if (recInterval.getIntersectionLength(intv) > 0) 
				return true;
			
				
			if (recInterval.getIntersectionLength(intv.pad(200, 200)) > 0) 
						return true;
			return false;
				
		}
		
				
		
		public void updateMetrics(Stream<SAMRecord> recordList) {
			
			// Consumes the stream, updating this entry once per read in encounter order.
			recordList.forEachOrdered((r) -> 
			{
				this.updateMetrics(r);
			}
				);
		}
			
		public 	HashMap<String, Integer> getData(){
				// Returns the live counter map, so changes by the caller alter this entry's
				// counts.
				return intvReadCounts;
		}
		
		public int getNumReadsOnTarget() {
			return intvReadCounts.get("NumReadsOverlap");
		}
		

		public int getNumBasesOnTarget() {
			return intvReadCounts.get("NumBasesOnTarget");
		}
		
		public int getNumReadsPlusMinus100() {
			return intvReadCounts.get("NumReadsOverlapPad100");
		}
		
		public long getTotalNumReads() {
			return overallReadCounts.get("TotalNumReads");
		}

		public long getNumHQReads() {
			return overallReadCounts.get("NumHQReads");
		}
		
		
		public long getTotalNumMultiReads() {
			return overallReadCounts.get("NumMultiMap");
		}
		
		public long getHQbases() {
			return overallReadCounts.get("NumHQBases");
		}
		
		public boolean isOverallMetrics() {
			return isOverallMetrics;
		}
		
		public Interval getInterval() {
			return intv;
		} 
		
		public void addBase(int basePos) {
			// Offsets outside the target are dropped silently.
			if (basePos < 0 || basePos >= depths.length) return;
			depths[basePos] = depths[basePos] + 1;
		}
	
		
		public IntStream getDepthStream() {
            // Streams over the live array, so later reads are seen if the stream is run
            // afterwards.
            return IntStream.of(depths);
    }
		
		public int[] getDepths() {
            return depths;
    }
		
		
		/**
		 * Iterating consumes the input stream; the result holds the same objects in the same
		 * order, each updated once with the record, and must be used in place of the input.
		 */
		public static BiFunction<Stream<QCBedEntry>, SAMRecord, Stream<QCBedEntry>> processQC = (entries, record) -> {
			final Stream.Builder<QCBedEntry> entryBuilder = Stream.builder();

			{
				Iterator<QCBedEntry> iter = entries.iterator();
				QCBedEntry qEntry = null;
				while (iter.hasNext()) {
					qEntry = iter.next();
					qEntry.updateMetrics(record);
					entryBuilder.add(qEntry);
				}
			}
			return entryBuilder.build();
		};
		
		public static BiFunction<Stream<QCBedEntry>, SAMRecord, Stream<QCBedEntry>> processQCparallel = (entries, record) -> {
			final Stream.Builder<QCBedEntry> entryBuilder = Stream.builder();

			{
				Spliterator <QCBedEntry> iter = entries.spliterator();
				
				
				// Walks the spliterator with tryAdvance alone, one entry at a time on the calling
				// thread, giving the same result as processQC.
				while (iter.tryAdvance((qEntry) -> {
					qEntry.updateMetrics(record);
					entryBuilder.add(qEntry);
				})) {}
			}
			
			return entryBuilder.build();
		};



}
