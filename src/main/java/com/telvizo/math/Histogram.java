/*
 * Counts float values in equal-width bins spanning [min, max); values below min add to underflows
 * and values at or above max add to overflows, with no bin for either. Counts are added one at a
 * time or with an integer weight, read back by value or by bin index, and printed as bin lower
 * edge and count to standard output, a writer or a file.
 */
package com.telvizo.math;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Histogram {
	private int numBins = 0;

	private float max = 0;

	private float min = 0;

	private long[] bins = null;

	private int underflows = 0;

	private int overflows = 0;

	private float binsize = 0;

	private static Logger logger = Logger.getLogger(Histogram.class.getName());

	public Histogram(int _numBins, float _min, float _max, boolean verbose) {
		numBins = _numBins;
		max = _max;
		min = _min;
		// Width is the range over the bin count; for example 10 bins over 0 to 5 gives 0.5.
		binsize = (_max - _min) / _numBins;
		if (verbose)
			logger.debug("histogram created with  bins:" + numBins + " min: "
					+ _min + " max: " + _max + " binsize: " + binsize);
		bins = new long[numBins];
		reset();
	}

	public Histogram(double binSize, double min, double max, float[] values,
			boolean verbose) {
		// The bin count is truncated and the width recomputed so the bins fill the range exactly;
		// binSize 0.3 over 0 to 1 gives 3 bins of about 0.333.
		int n = (int) ((max - min) / binSize);
		numBins = n;
		this.max = (float) max;
		this.min = (float) min;
		this.binsize = (float) (max - min) / n;
		if (verbose)
			logger.debug("histogram created with  bins:" + numBins + " min: "
					+ min + " max: " + max + " binsize: " + binsize);
		this.bins = new long[n];
		reset();
		for (int x = 0; x < values.length; x++)
			binValue(values[x]);
	}

	public final long getHistogramValue(float x) {
		if (x < min)
			return underflows;
		if (x >= max)
			return overflows;
		// Same index rule as binValue; with min 0 and width 0.5, x = 1.2 reads bin 2.
		int index = (int) ((x - min) / binsize);
		if (index >= 0 && index < numBins)
			return bins[index];
		logger.warn("Histogram: Bin Miscalculation!!!!");
		return 0L;
	}

	public final long getValueOfBin(int bin) {
		return bins[bin];
	}

	public final int get_underflows() {
		return underflows;
	}

	public final int get_overflows() {
		return overflows;
	}

	public final int numBins() {
		return numBins;
	}

	/**
	 * Zeroes only the bins, leaving underflows and overflows as they are.
	 */
	private final void reset() {
		for (int i = 0; i < numBins; i++) {
			bins[i] = 0;
		}
	}

	public final void binValue(int x) {
		binValue((float) x);
	}

	public final void binValue(int x, int y) {
		binValue((float) x, y);
	}

	public final void binValue(double x) {
		binValue((float) x);
	}

	public final void binValue(double x, int y) {
		binValue((float) x, y);
	}

	public final void binValue(float x, int y) {
		binValue(x, (long) y);
	}

	public void binValue(float x) {
		if (x < min)
			underflows++;
		else if (x >= max)
			overflows++;
		else {
			// The range check covers an index that float rounding pushes to numBins for a value
			// just below max; such a value is logged and not counted.
			int index = (int) ((x - min) / binsize);
			if (index >= 0 && index < numBins)
				bins[index]++;
			else
				logger.debug("Histogram: Bin Miscalculation!!!!");
		}
	}

	/**
	 * The weight y is added only to an in-range bin; an underflow or overflow still counts once.
	 */
	public void binValue(float x, long y) {
		if (x < min)
			underflows++;
		else if (x >= max)
			overflows++;
		else {
			int index = (int) ((x - min) / binsize);
			if (index >= 0 && index < numBins)
				bins[index] += y;
			else
				logger.debug("Histogram: Bin Miscalculation!!!!");
		}
	}

	public final void print_bins() {
		for (int i = 0; i < numBins; i++) {
			// Each line shows the bin's lower edge, min plus i widths.
			float bottom = (i * binsize) + min;
			System.out.println(bottom + "\t" + bins[i]);
		}
		System.out.println(" ");
		System.out.println("underflows: " + underflows);
		System.out.println("overflows:  " + overflows);
	}

	public void print_bins(BufferedWriter writer) {
		// An IOException is printed and not rethrown, and the writer is left open for the caller.
		try {
			for (int i = 0; i < numBins; i++) {
				float bottom = (i * binsize) + min;
				writer.write(bottom + "\t" + bins[i] + "\n");
			}

			writer.write("\n");

			writer.write("underflows: " + underflows + "\n");
			writer.write("overflows:  " + overflows + "\n");
		} catch (IOException e) {
			System.out.println("Error writing out Histogram Data.");
			System.out
					.println("Message thrown by Java environment (may be null):"
							+ e.getMessage());
		}
	}

	public void print_bins(String filename) {
		try {
			// FileWriter replaces any existing file, and both streams are closed after a
			// successful write.
			FileWriter fstream = new FileWriter(filename);
			BufferedWriter out = new BufferedWriter(fstream);
			print_bins(out);
			out.close();
			fstream.close();
		} catch (IOException e) {
			System.out.println("Could not create FileWriter.");
			System.out
					.println("Message thrown by Java environment (may be null):"
							+ e.getMessage());
		}
	}
}
