/*
 * JUnit tests for StreamBed copy-number calls and for the stream functions and predicates that
 * merge, filter, sort and summarise them. A helper builds each call from coordinates, a
 * point-index range and a log ratio. Each test then compares the exact coordinates, ratios, copy
 * numbers or objects that come out. The expected values fix the merge rules: same-sign calls a
 * couple of bases apart join, flagged calls are dropped, and of two calls with identical
 * coordinates only one survives.
 */
package com.telvizo.copynumber.entities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.Predicates;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class SegmentCallTest {

	private static StreamBed call(String chr, int start, int stop, int fromIndex, int toIndex, double logRatio) {
		StreamBed bed = new StreamBed(chr, 0, start, stop);
		bed.setLogRatio(logRatio);
		// The point indices feed getNumPoints of a merged call.
		bed.setStartAndEndIndices(fromIndex, toIndex);
		return bed;
	}

	private static List<String> coordinates(Stream<StreamBed> beds) {
		return beds.map(b -> b.chr + ":" + b.getStart() + "-" + b.getStop()).collect(Collectors.toList());
	}

	@Test
	void mergesAmplificationsAndDeletionsApartThenSorts() {
		StreamBed a1 = call("chr1", 100, 200, 0, 10, 0.5), d1 = call("chr1", 150, 250, 5, 15, -0.8);
		StreamBed a2 = call("chr1", 202, 300, 12, 20, 0.7), a3 = call("chr2", 100, 200, 30, 40, 0.4);
		// a1 and a2 are amplifications two bases apart and merge across the deletion d1, which is
		// kept as its own call; output is sorted by chromosome, then start.
		List<StreamBed> out = Functions.filterAberration.apply(Stream.of(a1, d1, a2, a3)).collect(Collectors.toList());
		assertEquals(Arrays.asList("chr1:100-300", "chr1:150-250", "chr2:100-200"), coordinates(out.stream()));
		// The merged ratio is the plain mean of 0.5 and 0.7; weighting by the 10 and 8 points
		// would give about 0.589.
		assertEquals(0.6, out.get(0).getLogRatio(), 1e-12);
		// Points run from a1's first index 0 to a2's last index 20.
		assertEquals(20, out.get(0).getNumPoints());
		assertTrue(out.get(1).isDel());

		StreamBed b1 = call("chr1", 100, 200, 0, 10, 0.5), b2 = call("chr1", 202, 300, 11, 20, 0.9);
		StreamBed b3 = call("chr1", 400, 500, 40, 50, -1);
		// aberrationFilter merges b1 and b2 the same way and keeps the deletion b3 apart.
		List<StreamBed> filtered = Functions.aberrationFilter.apply(Stream.of(b1, b2, b3)).collect(Collectors.toList());
		assertEquals(Arrays.asList("chr1:100-300", "chr1:400-500"), coordinates(filtered.stream()));
		// getMean is again the plain mean, (0.5 + 0.9) / 2.
		assertEquals(0.7, filtered.get(0).getMean(), 1e-6);
		// Both calls must return b1 itself: the first partner has a negative ratio, and the second
		// starts 4 bases past b1's stop, more than the 3 passed.
		assertSame(b1, b1.mergeWith(call("chr1", 210, 300, 11, 20, -1), 3));
		assertSame(b1, b1.mergeWith(call("chr1", 204, 300, 11, 20, 1), 3));
	}

	@Test
	void filtersKeepOneWinnerPerTotalOverlapBothCallsOfARefusedMergeAndNoFlaggedCall() {
		StreamBed flagged = call("chr3", 300, 400, 10, 15, 0.5), dLow = call("chr1", 20000, 30000, 30, 40, -0.9);
		flagged.isFiltered = true;
		StreamBed dHigh = call("chr1", 20000, 30000, 30, 40, -0.5);
		// The input mixes a mergeable amplification pair on chr1, two deletions with identical
		// coordinates, a chr2 pair 1000 bases apart, and a flagged chr3 call between two others.
		List<StreamBed> out = Functions.filterAberration.apply(Stream.of(call("chr1", 1000, 5000, 0, 10, 0.6), call("chr1", 5002, 9000, 11, 20, 0.8),
				dLow, dHigh, call("chr1", 50000, 60000, 50, 60, -1), call("chr2", 1000, 2000, 0, 10, 0.5), call("chr2", 3000, 4000, 11, 20, 0.5),
				call("chr3", 100, 200, 0, 5, 0.5), flagged, call("chr3", 500, 600, 20, 25, 0.5))).collect(Collectors.toList());
		// chr2 stays two calls, and on chr3 the flagged call vanishes without its neighbours being
		// joined across it.
		assertEquals(Arrays.asList("chr1:1000-9000", "chr1:20000-30000", "chr1:50000-60000", "chr2:1000-2000", "chr2:3000-4000",
				"chr3:100-200", "chr3:500-600"), coordinates(out.stream()));
		assertEquals(0.7, out.get(0).getLogRatio(), 1e-12);
		// Of the two identical deletions, the one with ratio -0.5 is kept, as the same object.
		assertSame(dHigh, out.get(1));

		StreamBed flaggedAmp = call("chr1", 600, 700, 60, 70, 0.5);
		flaggedAmp.isFiltered = true;
		List<StreamBed> kept = Functions.aberrationFilter.apply(Stream.of(call("chr1", 100, 200, 0, 10, 0.5), call("chr1", 300, 400, 20, 30, -1),
				call("chr1", 450, 550, 40, 50, -1), flaggedAmp, call("chr1", 800, 900, 80, 90, 0.5))).collect(Collectors.toList());
		// The flagged amplification is dropped, and the two deletions 50 bases apart stay
		// separate.
		assertEquals(Arrays.asList("chr1:100-200", "chr1:300-400", "chr1:450-550", "chr1:800-900"), coordinates(kept.stream()));
	}

	@Test
	void parsesPrintsAndReclassifiesCallLines() throws Exception {
		// Tab-separated call line: chromosome, start, stop, log ratio, two more numbers, the call
		// type and a trailing note.
		StreamBed del = new StreamBed("chr3\t1000\t2000\t-1.2\t15\t2\tDEL\tReviewed");
		assertTrue(del.isDel());
		assertEquals(-1, del.getType());
		// A DEL line reads as copy number 1.0 even though the line says 2. toString prints it that
		// way, with 1000 (stop minus start here) placed before the note.
		assertEquals(1.0, del.getCN());
		assertEquals("chr3\t1000\t2000\t-1.2\t15\t1.0\tDEL\t1000\tReviewed\n", del.toString());
		StreamBed amp = new StreamBed("chrX\t5\t9\t0.5\t2\t2\tAMP");
		// An AMP line likewise reads as copy number 3.
		assertEquals(3.0, amp.getCN());
		assertTrue(amp.isAmp());
		// Copy number from the log ratio alone: -2 gives 0, -0.5 gives 1, 0.5 gives 3 and 1.2
		// gives 4. Asking twice checks that the answer does not change.
		for (double[] logRatioAndCN : new double[][] {{-2, 0}, {1.2, 4}, {-0.5, 1}, {0.5, 3}}) {
			StreamBed segment = call("chr1", 0, 10, 0, 1, logRatioAndCN[0]);
			assertEquals(logRatioAndCN[1], segment.getCN());
			assertEquals(logRatioAndCN[1], segment.getCN());
		}
		assertTrue(new StreamBed("chr3\t5\t9\t0.1\t2\t2\tLOH").isLOH());
		// Column numbers are passed explicitly, so the line may start with an extra field; chr4
		// and 0.3 sit in fields 1 and 4, counted from 0.
		StreamBed columns = new StreamBed("x\tchr4\t10\t20\t0.3\t3\tAMP", 1, 2, 3, 4, 5, 6);
		assertEquals(4, columns.getChrIndex());
		assertEquals(0.3, columns.getLogRatio());

		// In this nine-field form the expected ratios show field 6 being read for the
		// amplification and field 7 for the deletion.
		StreamBed agwAmp = new StreamBed("1\tchr1\tp36\t1000\t5000\t10\t0.6\t0\t1e-5", true);
		assertTrue(agwAmp.isAmp());
		assertEquals(0.6, agwAmp.getLogRatio());
		StreamBed agwDel = new StreamBed("2\tchr1\tp35\t9000\t9500\t4\t0\t-0.9\t1e-5", true);
		assertTrue(agwDel.isDel());
		assertEquals(-0.9, agwDel.getLogRatio());
		// A line whose two ratio fields are NaN must throw, and so must a line of this shape when
		// the flag is false.
		assertThrows(Exception.class, () -> new StreamBed("3\tchr1\tp\t1\t2\t3\tNaN\tNaN", true));
		assertThrows(Exception.class, () -> new StreamBed("3\tchr1\tp\t1\t2\t3\t1\t0", false));
	}

	@Test
	void countsGiveRatiosOnlyAboveTwentyReferenceReads() {
		StreamBed bed = new StreamBed("chr1", 1, 0, 10);
		bed.setRefCounts(32);
		// Sample counts start at 1, so 32 reference reads give log2(1/32) = -5.
		assertEquals(-5.0, StreamBed.getLog2Ratio(bed));
		assertEquals(1, bed.getSampleCounts());
		bed.setSampleCounts(64);
		// 64 sample reads over 32 reference reads give 1.
		assertEquals(1.0, bed.getLog2RatioMethod());
		bed.setRefCounts(20);
		// At exactly 20 reference reads the ratio is NaN, and nonNaNEntry rejects the entry.
		assertTrue(Double.isNaN(bed.getLog2RatioEntry().getCalculatedLogRatio()));
		assertFalse(Predicates.nonNaNEntry.test(bed));
	}

	@Test
	void comparatorsAndStatistics() {
		StreamBed big = call("chr2", 0, 1000, 0, 0, 0.2), small = call("chr2", 500, 600, 0, 0, 0.9), first = call("chr1", 900, 950, 0, 0, 0.1);
		big.setSize(1000);
		small.setSize(100);
		// bedComparator orders by chromosome, then start.
		assertEquals(Arrays.asList(first, big, small), Stream.of(small, big, first).sorted(Functions.bedComparator).collect(Collectors.toList()));
		assertEquals(Arrays.asList(first, big, small), Stream.of(small, big, first).sorted(Functions.bedSizeComparator).collect(Collectors.toList()));
		// bedRatioComparator puts small (0.9) ahead of big (0.2) on chr2, after first on chr1.
		assertEquals(Arrays.asList(first, small, big), Stream.of(big, small, first).sorted(Functions.bedRatioComparator).collect(Collectors.toList()));
		// Chromosome numbers compare as numbers, so chr2 precedes chr10.
		assertEquals(Arrays.asList("chr2\t1\t5", "chr10\t1\t2"), Stream.of("chr10\t1\t2", "chr2\t1\t5").sorted(Functions.featureLineComparator).collect(Collectors.toList()));
		// getAmp keeps the two positive ratios and drops -1.
		assertEquals(2, Functions.getAmp.apply(Stream.of(big, small, call("chr1", 0, 1, 0, 0, -1))).count());
		big.isFiltered = true;
		// Filter drops calls flagged isFiltered.
		assertEquals(Arrays.asList(small), Functions.Filter.apply(Stream.of(big, small)).collect(Collectors.toList()));
		assertArrayEquals(new double[] {0.2, 0.9}, Functions.logRatioSupplier.apply(Stream.of(big, small)).toArray());

		// The absolute values 3, 1, 2, 4 have median 2.5.
		assertEquals(2.5, Functions.AbsoluteMedian.applyAsDouble(DoubleStream.of(-3, 1, 2, -4)));
		assertEquals(3, Functions.Median.applyAsDouble(DoubleStream.of(5, 1, 3)));
		// An empty stream has mean 0 rather than NaN.
		assertEquals(0.0, Functions.Mean.applyAsDouble(DoubleStream.empty()));
		assertEquals(2.0, Functions.Mean.applyAsDouble(DoubleStream.of(1, 3)));
		assertEquals(Math.sqrt(2) * 2 / 1.35 / Math.sqrt(2), Functions.ADMScore.apply(new double[] {1, 1}, 1.0), 1e-12);
		// A single value scores 0.
		assertEquals(0.0, Functions.ADMScore.apply(new double[] {5}, 1.0));
		// Differences 1, -1, 1 have sample variance 4/3, giving sqrt(4/3) / sqrt(2).
		assertEquals(Math.sqrt(4.0 / 3) / Math.sqrt(2), Functions.dlRS.apply(DoubleStream.of(0, 1, 0, 1)), 1e-12);
		// A null input gives 0 here, and the one-element array {1.0} from arrayProvider.
		assertEquals(0.0, Functions.dlRSDouble.apply(null));
		assertArrayEquals(new double[] {1.0}, Functions.arrayProvider.apply(null));
		// streamInReverse has boxed and int overloads, and both reverse the order.
		assertEquals(Arrays.asList(3, 2, 1), Functions.streamInReverse(new Integer[] {1, 2, 3}).collect(Collectors.toList()));
		assertArrayEquals(new int[] {2, 1}, Functions.streamInReverse(new int[] {1, 2}).toArray());
	}

	@Test
	void streamAndBedPredicates() {
		// An empty stream passes, and a one-element stream fails.
		assertTrue(Predicates.isEmpty.test(Stream.empty()));
		assertFalse(Predicates.isEmpty.test(Stream.of((Object) "x")));
		List<StreamBed> beds = Arrays.asList(new StreamBed("chrX", 23, 1, 5), new StreamBed("chr7", 7, 5, 5), new StreamBed("chr8", 8, 1, 5));
		// chrX, chromosome 23, is not an autosome.
		assertEquals(2, beds.stream().filter(Predicates.autosome).count());
		// chr7, whose start equals its stop, fails stopgreaterthanstart.
		assertEquals(2, beds.stream().filter(Predicates.stopgreaterthanstart).count());
		// skipHeader drops lines starting with # as well as empty lines.
		assertEquals(Arrays.asList("chr1\t5"), Stream.of("#h", "", "chr1\t5").filter(Predicates.skipHeader).collect(Collectors.toList()));
	}
}
