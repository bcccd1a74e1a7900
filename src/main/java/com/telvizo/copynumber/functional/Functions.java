package com.telvizo.copynumber.functional;

import static java.lang.Math.abs;

import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.StreamVCF;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;
import com.telvizo.copynumber.functional.jisp.VortexStream;
import com.telvizo.copynumber.oneseq.OneSeqBed;
import com.telvizo.math.Utils;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class Functions {
	private static final String DEL = "Del";
	private static final String AMP = "Amp";
	
	
	/**
	 * Consumes the stream. Empty input gives 0.0, and an even count averages the two middle
	 * values. For example, -3, 1, 2, -4 becomes 1, 2, 3, 4 and yields 2.5.
	 */
	public static ToDoubleFunction<DoubleStream> AbsoluteMedian = a -> {
		double[] doubles = a.map(d -> abs(d)).sorted().toArray();
		if (doubles == null || doubles.length == 0) return 0.0;
		int len = doubles.length;
		if (len % 2 == 0) return (doubles[len/2] + doubles[len/2 - 1])/2; 
		else return doubles[len/2];
	};
	
	/**
	 * Same as AbsoluteMedian without taking absolute values, so 5, 1, 3 gives 3.
	 */
	public static ToDoubleFunction<DoubleStream> Median = a -> {
		double[] doubles = a.map(d -> d).sorted().toArray();
		if (doubles == null || doubles.length == 0) return 0.0;
		int len = doubles.length;
		if (len % 2 == 0) return (doubles[len/2] + doubles[len/2 - 1])/2; 
		else return doubles[len/2];
	};
	
	public static Function<DoubleStream, DoubleStream> TakeAbsAndSort =  a -> a.map(d -> abs(d)).sorted();
	
	/**
	 * The empty check returns 0.0 because average() over no elements has no value, and getAsDouble
	 * would throw.
	 */
	public static ToDoubleFunction<DoubleStream> Mean = a -> {
		double[] doubles = a.map(d -> d).sorted().toArray();
		if (doubles == null || doubles.length == 0) return 0.0;
		return Arrays.stream(doubles).average().getAsDouble();
	};
	
	/**
	 * The first argument is an array, not a stream; x is subtracted from every element.
	 */
	public static BiFunction<double[], Double, DoubleStream> centralize = (values, x) -> Arrays.stream(values).map(d -> d - x);
	
	public static BiFunction<DoubleStream, Double, DoubleStream> centralizeStream = (ds, x) -> ds.map(d -> d - x);
	
	// a single value (or none) gives a score of 0
	public static BiFunction<double[], Double, Double> ADMScore = (x, MAD) -> x.length > 1 ? Math.sqrt(2) * abs(Arrays.stream(x).map(d -> d/(1.35*MAD)).sum()) / Math.sqrt(x.length) : 0.0;

	public static Function<DoubleStream, Double> dlRS = a -> Utils.dlrs(a.toArray());
	
	/**
	 * Throws NumberFormatException on anything that is not a plain integer.
	 */
	public static ToIntFunction<String> StringtoIntMapper = s -> Integer.parseInt(s);
	
	/**
	 * The log ratio is stored twice: once as the double log ratio and once, narrowed to float, as
	 * the mean.
	 */
	public static Function<OneSeqBed, StreamBed> streambedMapper = s -> {
		StreamBed bed = new StreamBed(s.getChrString(), s.getChr(), s.getStart(), s.getStop());
		double logRatio = s.getLogRatio();
		bed.setLogRatio(logRatio);
		bed.setMean((float)logRatio);
		return bed;
	};
	
	/**
	 * Orders by chromosome as mapped by Utils.ChrAsInt, then by position, both ascending.
	 */
	public static Comparator<? super StreamVCF> vcfComaprator = (y,z) -> {
		Integer chrY = Utils.ChrAsInt(y.getChr());
		Integer chrz = Utils.ChrAsInt(z.getChr());
		int chrCompare = chrY.compareTo(chrz);
		if (chrCompare == 0) {
			return Integer.valueOf(y.getPosition()).compareTo(z.getPosition());
		} else {
			return chrCompare;
		}
	};
	
	/**
	 * Orders by chromosome as mapped by Utils.ChrAsInt, then by start.
	 */
	public static Comparator<KnownSNP> snpComparator = (y, z) -> {
		int chrCompare = Integer.compare(Utils.ChrAsInt(y.getChr()), Utils.ChrAsInt(z.getChr()));
		return chrCompare != 0 ? chrCompare : Integer.compare(y.getStart(), z.getStart());
	};
	
	public static Comparator<? super OneSeqBed> oneSeqComparator = (y,x) -> {
		int chrCompare = Integer.valueOf(y.getChr()).compareTo(x.getChr());
		if (chrCompare == 0) {
			int startCompare = Integer.valueOf(y.getStart()).compareTo(x.getStart());
			if (startCompare == 0)
				return Integer.valueOf(y.getStop()).compareTo(x.getStop());
			return startCompare;
		} else 
			return chrCompare;
	};
	
	/**
	 * Compares tab-separated lines by columns 0, 1 and 2 (chromosome, start, end). Each line needs
	 * at least three columns with integer positions, and both lines are re-split on every
	 * comparison.
	 */
	public static Comparator<String> featureLineComparator = (y, x) -> {
		String[] a = y.split("\t");
		String[] b = x.split("\t");
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a[0])).compareTo(Integer.valueOf(Utils.ChrAsInt(b[0])));
		if (chrcmp == 0) {
			int cmpstart = Integer.valueOf(Integer.parseInt(a[1])).compareTo(Integer.parseInt(b[1]));
			if (cmpstart == 0) {
				return Integer.valueOf(Integer.parseInt(a[2])).compareTo(Integer.parseInt(b[2]));
			} else
				return cmpstart;
		} else 
			return chrcmp;
	};
	
	/**
	 * Same ordering as featureLineComparator, but on columns 2, 3 and 4.
	 */
	public static Comparator<String> lrLineComparator = (y, x) -> {
		String[] a = y.split("\t");
		String[] b = x.split("\t");
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a[2])).compareTo(Integer.valueOf(Utils.ChrAsInt(b[2])));
		if (chrcmp == 0) {
			int cmpstart = Integer.valueOf(Integer.parseInt(a[3])).compareTo(Integer.parseInt(b[3]));
			if (cmpstart == 0) {
				return Integer.valueOf(Integer.parseInt(a[4])).compareTo(Integer.parseInt(b[4]));
			} else
				return cmpstart;
		} else 
			return chrcmp;
	};
	
	public static Comparator<? super StreamBed> bedComparator = (a, b) -> {
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a.chr)).compareTo(Integer.valueOf(Utils.ChrAsInt(b.chr)));
		if (chrcmp == 0) {
			int cmpstart = Integer.valueOf(a.getStart()).compareTo(b.getStart());
			if (cmpstart == 0) {
				return Integer.valueOf(a.getStop()).compareTo(b.getStop());
			} else
				return cmpstart;
		} else 
			return chrcmp;
	};
	
	/**
	 * Ignores start: two beds on one chromosome with the same stop compare as equal.
	 */
	public static Comparator<? super StreamBed> bedEndComparator = (a, b) -> {
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a.chr)).compareTo(Integer.valueOf(Utils.ChrAsInt(b.chr)));
		if (chrcmp == 0) {
			int cmpstop = Integer.valueOf(a.getStop()).compareTo(b.getStop());
			if (cmpstop == 0) {
				return 0;
			} else
				return cmpstop;
		} else 
			return chrcmp;
	};
	
	/**
	 * Within a chromosome, the larger size sorts first, then the higher log ratio.
	 */
	public static Comparator<? super StreamBed> bedSizeComparator = (a, b) -> {
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a.chr)).compareTo(Integer.valueOf(Utils.ChrAsInt(b.chr)));
		if (chrcmp == 0) {
			int cmplen = -1 * Integer.valueOf(a.getSize()).compareTo(b.getSize());
			if (cmplen == 0) {
				int cmplog = -1 * Double.valueOf(a.getLogRatio()).compareTo(b.getLogRatio());
				if (cmplog == 0)
					return 0;
				else
					return cmplog;
			} else
				return cmplen;
		} else 
			return chrcmp;
	};
	
	/**
	 * Within a chromosome, the higher log ratio sorts first, then the larger size.
	 */
	public static Comparator<? super StreamBed> bedRatioComparator = (a, b) -> {
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a.chr)).compareTo(Integer.valueOf(Utils.ChrAsInt(b.chr)));
		if (chrcmp == 0) {
			int cmplog = -1 * Double.valueOf(a.getLogRatio()).compareTo(b.getLogRatio());
			if (cmplog == 0) {	
					int cmplen = -1 * Integer.valueOf(a.getSize()).compareTo(b.getSize());
					if (cmplen == 0)
						return 0;
					else
						return cmplen;
				
			} else
				return cmplog;
		} else 
			return chrcmp;
	};
	
	/**
	 * Within a chromosome, the higher score sorts first, then the larger size.
	 */
	public static Comparator<? super StreamBed> bedScoreComparator = (a, b) -> {
		int chrcmp = Integer.valueOf(Utils.ChrAsInt(a.chr)).compareTo(Integer.valueOf(Utils.ChrAsInt(b.chr)));
		if (chrcmp == 0) {
			int cmpscore = -1 * Double.valueOf(a.getScore()).compareTo(b.getScore());
			if (cmpscore == 0) {	
					int cmplen = -1 * Integer.valueOf(a.getSize()).compareTo(b.getSize());
					if (cmplen == 0)
						return 0;
					else
						return cmplen;
				
			} else
				return cmpscore;
		} else 
			return chrcmp;
	};
	
	/**
	 * A null stream passes an empty array to Utils.dlrs. So does a stream that fails while
	 * unboxing, such as one with a null element or one already consumed.
	 */
	public static Function<Stream<Double>, Double> dlRSDouble = a -> {
		double[] d = new double[] {};
		if (a != null) {
			try {
				d = a.mapToDouble(x -> x).toArray();
			} catch (Exception e) {
				// do nothing, we didn't get any doubles to extract.
			}
		}
		return Utils.dlrs(d);
	};
	
	/**
	 * Unlike dlRSDouble, the fallback here is the single value 1.0, returned when the stream is
	 * null or extraction fails.
	 */
	public static Function<Stream<Double>, double[]> arrayProvider = a -> {
		double[] d = new double[] {1.0};
		if (a != null) {
			try {
				d = a.mapToDouble(x -> x).toArray();
			} catch (Exception e) {
				// do nothing, we didn't get any doubles to extract.
			}
		}
		return d;
	};
	
	public static Function<Stream<StreamBed>, Stream<StreamBed>> streamBedProvider = a -> a;
	
	/**
	 * Everything that is not a deletion counts as an amplification, filtered entries included.
	 */
	public static Function<Stream<StreamBed>, Stream<StreamBed>> getAmp = a -> {
		Predicate<StreamBed> isAmp = p -> !p.isDel();
		return a.filter(isAmp);
	};
	
	public static Function<Stream<StreamBed>, Stream<StreamBed>> getDel = a -> {
		return a.filter(v -> v.isDel());
	};
	
	/**
	 * Keeps only entries whose isFiltered flag is false.
	 */
	public static Function<Stream<StreamBed>, Stream<StreamBed>> Filter = a -> {
		return a.filter(v -> !v.isFiltered);
	};
	
	
	// when two aberrations overlap totally, this keeps the one with the higher calculated log ratio; close neighbours get merged.
	public static Function<Stream<StreamBed>, Stream<StreamBed>> aberrationFilter = a -> { 
		Stream.Builder<StreamBed> bed = Stream.builder();
		StreamBed current = null;
		Iterator<StreamBed> iter = a.iterator();
		StreamBed next = null;
		
		// Skips forward to the first unfiltered entry. If every entry is filtered, current ends as
		// the last entry read and is not added.
		while (iter.hasNext()) {
			current = iter.next();
			if (!current.isFiltered) break;
		}
		
		boolean doneAppending = false;
		while (iter.hasNext()) {
			next = iter.next();
			if (current == null) break;
			// A switch between amplification and deletion closes the current run, but only when
			// next is unfiltered.
			if ((current.isDel() != next.isDel())) {
				if (!next.isFiltered){
					bed.add(current);
					doneAppending = false;
					current = next;
				}
			}
			
			int currentEnd = current.getEndIndex();
			int currentStart = current.getStartIndex();
			if (!next.isFiltered) {
				int nextStart = next.getStartIndex();
				int nextEnd = next.getEndIndex();
				// When start and end indices are equal, the higher calculated log ratio wins and a
				// tie keeps current.
				if (nextStart == currentStart && nextEnd == currentEnd) {  // if total overlap, take higher logratio
					if (next.getCalculatedLogRatio() > current.getCalculatedLogRatio()) current = next;
					continue;
				}
				else if (nextStart >= currentEnd && abs(currentEnd - nextStart) < 3 && !next.isFiltered) {
					StreamBed merged = current.mergeWith(next, 3);
					if (abs(merged.getMean()) > abs(current.getMean())) {
						current = merged;
						doneAppending = false;
					}
					else {bed.add(current); doneAppending = true;}
				} else { bed.add(current); current = next; }
				
			} // a filtered next is skipped and current kept
			if (doneAppending) {current = next; doneAppending = false;}
		}
		// the last one hasn't been considered yet
		if (doneAppending == false && current != null && !current.isFiltered) { bed.add(current); }
		return bed.build();
		
	};
	
	/**
	 * Amplifications and deletions are merged in separate passes, so the two kinds never combine.
	 * Each partition is read back under the same key given to loop.
	 */
	public static Function<Stream<StreamBed>, Stream<StreamBed>> filterAberration = a -> { 
		Stream.Builder<StreamBed> filtered = Stream.builder(); // for final partition
		StreamBed current = null;
		StreamBed next = null;
		
		VortexStream<StreamBed> vorstream = new VortexStream<StreamBed>(a); // First partition
		vorstream.<Function<Stream<StreamBed>, Stream<StreamBed>> > loop(AMP, getAmp); 
		vorstream.<Function<Stream<StreamBed>, Stream<StreamBed>> > loop(DEL, getDel); 
		VortexStream<StreamBed>.Results results = vorstream.getResults();
		Stream<StreamBed> amps = results.get(AMP);
		Stream<StreamBed> dels = results.get(DEL);
		
		Iterator<StreamBed> iter = amps.iterator(); // pick the next unfiltered amp
		while (iter.hasNext()) {
			current = iter.next();
			if (!current.isFiltered) break;
		}
		
		boolean doneAppending = false;  
		while (iter.hasNext()) {
			next = iter.next();
			if (current == null) break;					// current = null it means there wasn't any ampdel to start with
			if ((current.isDel() != next.isDel())) {
				doneAppending = true;
				filtered.add(current);
				current = next;
				if (iter.hasNext()) continue;
			}
			
			int currentEnd = current.getEndIndex();
			int currentStart = current.getStartIndex();
			if (!next.isFiltered) { 									// if we find the next one is filtered, we want to keep current and 
				int nextStart = next.getStartIndex();						// throw away all other "next" until we have an unfiltered one or reach end of list
				int nextEnd = next.getEndIndex();
				if (nextStart == currentStart && nextEnd == currentEnd) {					// next overlaps current totally, we keep the higher h as current
					if (next.getCalculatedLogRatio() > current.getCalculatedLogRatio()) current = next;
				}
				else if (nextStart >= currentEnd && abs(currentEnd - nextStart) < 3) {   		// next starts at most 3 after current ends: merge them
					// Unlike aberrationFilter, the merge is taken without comparing means; a refused merge keeps both.
					StreamBed merged = current.mergeWith(next, 3); doneAppending = false;
					if (merged == current) { filtered.add(current); current = next; } else current = merged;
				} else { filtered.add(current); current = next; } // in this scenario, the current is definitely disjoint from the next interval and should be retained as a aberration 
				
			}
		}
		// the last one hasn't been considered yet
		if (!doneAppending && current != null && !current.isFiltered) { filtered.add(current); }
		
		// do the check with deletions
    //----------------------------------------------------------------------------------------------
		
		iter = dels.iterator();
		// Reset so the last amplification cannot carry into the deletion pass when there are no
		// deletions.
		current = null;		
		while (iter.hasNext()) {
			current = iter.next();
			if (!current.isFiltered) break;
		}
		
		doneAppending = false;
		while (iter.hasNext()) {
			next = iter.next();
			if (current == null) break;					// current = null it means there wasn't any ampdel to start with
			if ((current.isDel() != next.isDel())) {
				doneAppending = true;
				filtered.add(current);
				current = next;
				if (iter.hasNext()) continue;
			}
			
			int currentEnd = current.getEndIndex();
			int currentStart = current.getStartIndex();
			if (!next.isFiltered) { 									// if we find the next one is filtered, we want to keep current and 
				int nextStart = next.getStartIndex();						// throw away all other "next" until we have an unfiltered one or reach end of list
				int nextEnd = next.getEndIndex();
				if (nextStart == currentStart && nextEnd == currentEnd) {					// next overlaps current totally, we keep the higher h as current
					if (next.getCalculatedLogRatio() > current.getCalculatedLogRatio()) current = next;
				}
				else if (nextStart >= currentEnd && abs(currentEnd - nextStart) < 3) {   		// next starts at most 3 after current ends: merge them
					StreamBed merged = current.mergeWith(next, 3); doneAppending = false;
					if (merged == current) { filtered.add(current); current = next; } else current = merged;
				} else { filtered.add(current); current = next; } // in this scenario, the current is definitely disjoint from the next interval and should be retained as a aberration 
				
			}
		}
		// the last one hasn't been considered yet
		if (!doneAppending && current != null && !current.isFiltered) { filtered.add(current); }
		
		// All amplifications are added before all deletions, so the output is re-sorted by
		// chromosome, start and stop.
		return filtered.build().sorted(bedComparator); 
		
	};
	
	public static Function<Stream<Double>, Stream<Double>> doubleStreamProvider = s -> s;
	
	public static Function<Stream<StreamBed>, DoubleStream> logRatioSupplier = s -> {
		DoubleStream.Builder builder = DoubleStream.builder();
		// forEachOrdered keeps the ratios in the stream's encounter order, even for a parallel
		// stream.
		s.forEachOrdered(t -> builder.add(t.getCalculatedLogRatio()));
		return builder.build();
	};
	
	// supply a predicate and a stream - you will get two streams back : Stream1 == all objects satisfying the predicate
	// Stream2:	all objects of the input stream
	
	public static BiFunction<Predicate<SAMRecord>, Stream<SAMRecord>, Stream<Stream<SAMRecord>>> splitter = (p, r) -> {
		Stream.Builder<Stream<SAMRecord>> streams = Stream.builder();
		VanKarmanVortexStream<SAMRecord> vorstream = new VanKarmanVortexStream<SAMRecord>();
		
		// The source stream is registered once. In the returned stream, the records satisfying the
		// predicate come first and the unfiltered records second.
		vorstream.AddStream("filter", r);
		vorstream.AddLoopForStream("filter", "satisfies", s -> s.filter(p));
		vorstream.AddLoopForStream("filter", "identity", s -> s);
		VortexStream<SAMRecord>.Results results = vorstream.getResultsForStream("filter");
		streams.add(results.get("satisfies"));
		streams.add(results.get("identity"));
		return streams.build();
	};
	
	/**
	 * The index array.length - i runs from length-1 down to 0, so length 3 gives 2, 1, 0. An empty
	 * array gives an empty stream.
	 */
	public static <T> Stream<T> streamInReverse(T[] array){
		return IntStream.range(1, array.length+1).mapToObj(i -> array[(array.length-i)]);
	}
	
	public static IntStream streamInReverse(int[] array){
		return IntStream.range(1, array.length+1).map(i -> array[(array.length-i)]);
	}
	
	public static void main(String[] args) {
	}
}
