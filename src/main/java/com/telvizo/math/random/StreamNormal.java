/*
 * Accumulates mean and spread in one pass with constant memory; callers feed values through stream
 * and may read mean or standardDeviation at any time.
 */
package com.telvizo.math.random;

/**
 * Running mean and sample standard deviation (n - 1) of the values streamed so far, kept as
 * running sums (Welford's update), not as a list.
 */
public class StreamNormal {
	private long n = 0;
	private double mean = 0, sumSquaredDeviations = 0;

	public void stream(final double d) {
		n++;
		final double delta = d - mean;
		mean += delta / n;
		// Uses the old delta with the new mean; feeding 2 then 4 gives mean 3 and a sum of 2.
		sumSquaredDeviations += delta * (d - mean);
	}

	public double mean() {
		return n == 0 ? Double.NaN : mean;
	}

	public double standardDeviation() {
		// With one value this is 0 / 0, which is NaN.
		return Math.sqrt(sumSquaredDeviations / (n - 1));
	}
}
