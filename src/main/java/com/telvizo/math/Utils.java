/*
 * Static statistics helpers. Some forward to MathUtils and ErrorFunction unchanged; the rest
 * compute here over boxed Float arrays or primitive arrays. calcStd and dlrs share the private
 * two-pass std, and dlrs applies it to consecutive differences.
 */
package com.telvizo.math;

import com.telvizo.copynumber.cnppet.utils.MathUtils;

import java.util.List;

/**
 * Static helpers shared by the statistics and entity classes.
 */
public class Utils {

	private Utils() {
	}

	public static int ChrAsInt(String s) {
		return MathUtils.ChrAsInt(s);
	}

	public static double log2(double a) {
		return MathUtils.log2(a);
	}

	public static float[] arrayListToFloatArray(List values) {
		return MathUtils.arrayListToFloatArray(values);
	}

	/**
	 * Complementary error function.
	 */
	public static double erfcc(double x) {
		return ErrorFunction.errorFunctionComplement(x);
	}

	/**
	 * Median; an even count averages the two middle values.
	 */
	public static float calcMedian(Float[] values) {
		float[] v = new float[values.length];
		for (int i = 0; i < v.length; i++) {
			// Unboxing throws NullPointerException on a null element.
			v[i] = values[i];
		}
		return MathUtils.calcMedianfloatArray(v);
	}

	/**
	 * Sample standard deviation (n - 1); 0 for fewer than two values.
	 */
	public static float calcStd(Float[] values) {
		double[] v = new double[values.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = values[i];
		}
		return (float) std(v);
	}

	private static double std(double[] v) {
		if (v.length < 2) {
			return 0;
		}
		double sum = 0;
		for (double d : v) {
			sum += d;
		}
		// Two passes: the mean first, then the squared deviations from it.
		double mean = sum / v.length, ss = 0;
		for (double d : v) {
			ss += (d - mean) * (d - mean);
		}
		return Math.sqrt(ss / (v.length - 1));
	}

	/**
	 * x rounded to the given number of significant digits; 0, NaN and infinities are returned as
	 * they are.
	 */
	public static double signif(double x, int digits) {
		if (x == 0 || Double.isNaN(x) || Double.isInfinite(x)) {
			return x;
		}
		// BigDecimal holds the double's exact binary value and MathContext rounds half up, so
		// signif(123.456, 2) gives 120.0. A digits of 0 means unlimited precision and returns x.
		return new java.math.BigDecimal(x).round(new java.math.MathContext(digits)).doubleValue();
	}

	public static float[] scalarMultiply(float[] a, float f) {
		float[] out = new float[a.length];
		for (int i = 0; i < a.length; i++) {
			// Fills a new array; the input is left unchanged.
			out[i] = a[i] * f;
		}
		return out;
	}

	/**
	 * Derivative log-ratio spread: the sample standard deviation of consecutive differences,
	 * divided by sqrt(2); 0 for fewer than three values.
	 */
	public static double dlrs(double[] v) {
		if (v.length < 3) {
			return 0;
		}
		// For 0, 1, 0, 1 the differences are 1, -1, 1 with sample variance 4/3, so the result is
		// sqrt(4/3) / sqrt(2). Fewer than three values give fewer than two differences, too few
		// for std.
		double[] diffs = new double[v.length - 1];
		for (int i = 0; i < diffs.length; i++) {
			diffs[i] = v[i + 1] - v[i];
		}
		return std(diffs) / Math.sqrt(2);
	}
}
