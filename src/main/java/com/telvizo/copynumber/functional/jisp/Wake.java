/*
 * Filters or measures a stream of SAMRecords against BED-style targets and windows. Elements are
 * cast to SAMRecord, so any other type throws ClassCastException. Both in and WindowAverage
 * operate on the one stored stream, so a Wake can serve only one of these calls.
 */
package com.telvizo.copynumber.functional.jisp;

import com.telvizo.copynumber.entities.BedEntry;

import htsjdk.samtools.SAMRecord;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A stream of aligned records (SAMRecords) read by target or by window.
 */
public class Wake<E> {

  private final Stream<E> records;

  public Wake(Stream<E> records) {
    this.records = records;
  }

  /**
   * The records on the target's chromosome whose alignment overlaps target start to stop.
   */
  public Stream<E> in(BedEntry target) {
    return records.filter(e -> {
      SAMRecord r = (SAMRecord) e;
      // Both ends count, so a record ending exactly at the target start still overlaps; chromosome
      // names match ignoring case.
      return r.getReferenceName().equalsIgnoreCase(target.getChr())
          && r.getAlignmentStart() <= target.getStop() && r.getAlignmentEnd() >= target.getStart();
    });
  }

  /**
   * One value per window, in order: the bases of the records' aligned spans inside the window
   * (start to stop, stop excluded), divided by the window's length.
   */
  public DoubleStream WindowAverage(Stream<BedEntry> windows) {
    List<BedEntry> list = windows.collect(Collectors.toList());
    double[] bases = new double[list.size()];
    // windows by start, each with the largest stop up to it, so a record's search ends early
    Integer[] order = new Integer[list.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    Arrays.sort(order, Comparator.comparingInt(i -> list.get(i).getStart()));
    // maxStop[j] is the largest stop among the first j + 1 windows in start order; stops 100, 300,
    // 200 give 100, 300, 300.
    int[] maxStop = new int[order.length];
    for (int j = 0; j < order.length; j++) {
      maxStop[j] = Math.max(j > 0 ? maxStop[j - 1] : Integer.MIN_VALUE, list.get(order[j]).getStop());
    }
    records.forEachOrdered(e -> {
      SAMRecord r = (SAMRecord) e;
      // Turns the 1-based inclusive alignment into a half-open [from, to); bases 101 to 150 become
      // [100, 150).
      int from = r.getAlignmentStart() - 1, to = r.getAlignmentEnd();
      int lo = 0, hi = order.length;
      // Binary search leaves lo as the number of windows starting before to, so only windows
      // before that index can overlap the record.
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (list.get(order[mid]).getStart() < to) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
      // Scans backward and stops once no earlier window reaches past from. With windows [0,100),
      // [100,200), [200,300) and a record [150,250), lo is 3, windows 2 and 1 each gain 50 bases,
      // and window 0 is never checked.
      for (int j = lo - 1; j >= 0 && maxStop[j] > from; j--) {
        BedEntry w = list.get(order[j]);
        int overlap = Math.min(to, w.getStop()) - Math.max(from, w.getStart());
        // The index ignores chromosomes, so the name test is applied per window here.
        if (overlap > 0 && r.getReferenceName().equalsIgnoreCase(w.getChr())) {
          bases[order[j]] += overlap;
        }
      }
    });
    // Results come back in the input order of the windows, not start order; 50 bases in a 100-base
    // window give 0.5.
    return IntStream.range(0, bases.length)
        .mapToDouble(i -> bases[i] / (list.get(i).getStop() - list.get(i).getStart()));
  }
}
