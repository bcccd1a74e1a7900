package com.telvizo.math;

/**
 * 
 * <p>
 * Description: Class of Gaussian functions for statistical analysis
 * </p>
 */

public class Gaussian {

	/**
	 * Gaussian PDF with mean 0 and standard deviation 1
	 */
	public static double normpdf(double x) {
		return Math.exp(-x * x / 2) / Math.sqrt(2.0 * Math.PI);
	}

	public static float normpdf(float x) {
		return (float) (Math.exp(-1.0 * x * x / 2) / Math.sqrt(2.0 * Math.PI));
	}

	/**
	 * Gaussian PDF with mean mu and standard deviation sigma
	 */
	public static double normpdf(float x, float mu, float sigma) {
		// Dividing by sigma again keeps the scaled density's area at 1.
		return normpdf((x - mu) / sigma) / sigma;
	}

	/**
	 * Gaussian CDF with mean 0 and standard deviation 1
	 */
	public static double cdf(double z) {
		// Beyond ±8 the result is exactly 0 or 1.
		if (z < -8.0)
			return 0.0;
		if (z > 8.0)
			return 1.0;
		double sum = 0.0, term = z;
		// Sums z + z³/3 + z⁵/15 + … and stops once a term no longer changes the sum. For z = 0 the
		// loop ends at once, giving 0.5.
		for (int i = 3; sum + term != sum; i += 2) {
			sum = sum + term;
			term = term * z * z / i;
		}
		return 0.5 + sum * normpdf(z);
	}

	/**
	 * Gaussian CDF with mean mu and standard deviation sigma
	 */
	public static double cdf(double z, double mu, double sigma) {
		return cdf((z - mu) / sigma);
	}

	/**
	 * Inverse Gaussian CDF with mean 0 and standard deviation 1
	 */
	public static double cdfInverse(double y) {
		// Bisection on [-8, 8] to within 1e-8 takes about 31 halvings. A y at or outside 0 or 1
		// converges to an end of the interval.
		return cdfInverse(y, 1E-08, -8, 8);
	}

	/**
	 * Inverse Gaussian CDF with given error tolerance
	 */
	private static double cdfInverse(double y, double delta, double lo,
			double hi) {
		double mid = lo + (hi - lo) / 2;
		if (hi - lo < delta)
			return mid;
		// cdf is increasing, so the half whose range still brackets y is kept.
		if (cdf(mid) > y)
			return cdfInverse(y, delta, lo, mid);
		return cdfInverse(y, delta, mid, hi);
	}
}
