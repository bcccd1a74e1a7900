/*
 * Computes percentiles of float data by linear interpolation between neighbouring sorted values,
 * clamping to the smallest or largest value at the ends. The array and list variants copy and sort
 * the input first, while calculatePercentileSorted expects ascending input and does not sort it.
 * Percentiles outside (0, 100] are rejected, and the calculation methods take the percentile as an
 * argument instead of reading the stored field.
 */
package com.telvizo.math;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

// computes a percentile by interpolating at position p * (n + 1) / 100 of the sorted values.
public class Percentile implements Serializable {
	private static final long serialVersionUID = -8091216485095130416L;
	private double percentile = 0;

	public Percentile() {
		this(50);
	}

	public Percentile(double quartile) {
		setPercentile(quartile);
	}

	public float calculatePercentile(float[] waveNum, double quartile) {
		if (quartile > 100.0 || quartile <= 0.0)
			throw new IllegalArgumentException("invalid quantile value: " + quartile);
		if (waveNum == null){
			throw new IllegalArgumentException("input value array is null");
		}
		int len = waveNum.length;
		if (len == 0){
			// An empty array gives NaN rather than an exception.
			return Float.NaN;
		}
		if (len == 1){
			return waveNum[0];
		}
		double n  = len;
		double p  = quartile;
		// Example: four values with p = 25 give rr = 1.25, k = 1 and r = 0.25, so the result is
		// the first sorted value plus a quarter of the gap to the second; p = 50 on 1, 2, 3, 4
		// gives rr = 2.5 and a result of 2.5.
		double rr  = p * (n + 1) / 100;
		double intpart;
		intpart = Math.floor(rr);
		int k   = (int) intpart;
		double r  = rr - intpart;
		float[] tt = new float[waveNum.length];
		// Sorting a copy leaves the caller's array in its original order.
		System.arraycopy(waveNum, 0, tt, 0, tt.length);
		Arrays.sort(tt);
		// Small or large p clamps: with four values, p = 10 gives rr = 0.5 and the minimum, and p
		// = 90 gives rr = 4.5 and the maximum; this keeps k - 1 and k inside the array.
		if (rr < 1){
			return tt[0];
		}
		else if (rr >= n){
			return tt[len - 1];
		}
		double tmp = tt[k - 1];
		return (float) (tmp + r * (tt[k] - tmp));
	}

	public float calculatePercentile(List<Float> waveNum, double quartile) {
		if (quartile > 100.0 || quartile <= 0.0)
			throw new IllegalArgumentException("invalid quantile value: " + quartile);
		if (waveNum == null) {
			throw new IllegalArgumentException("input value array is null");
		}
		int len = waveNum.size();
		if (len == 0) {
			return Float.NaN;
		}
		if (len == 1) {
			return waveNum.get(0);
		}
		double n  = len;
		double p  = quartile;
		double rr  = p * (n + 1) / 100;
		double intpart;
		intpart = Math.floor(rr);
		int k   = (int) intpart;
		double r  = rr - intpart;
		// Same calculation as the array version, applied after converting the list to a float
		// array.
		float[] list = Utils.arrayListToFloatArray(waveNum);
		Arrays.sort(list);
		if (rr < 1) {
			return list[0];
		}
		else {
			if (rr >= n) {
				return list[len-1];
			}
			double tmp = list[k - 1];
			return (float) (tmp + r * (list[k] - tmp));
		}
	}

	public float calculatePercentileSorted(float[] waveNum, double quartile) {
		if (quartile > 100.0 || quartile <= 0.0)
			throw new IllegalArgumentException("invalid quantile value: " + quartile);
		if (waveNum == null)
			throw new IllegalArgumentException("input value array is null");
		int len = waveNum.length;
		if (len == 0)
			return Float.NaN;
		if (len == 1)
			return waveNum[0];

		double n  = len;
		double p  = quartile;
		double rr  = p * (n + 1) / 100;
		double intpart;
		intpart = Math.floor(rr);
		int k   = (int) intpart;
		double r  = rr - intpart;
		// Unlike the other variants, this copy is not sorted, so the result is a percentile only
		// when the input is already ascending.
		float[] tt = new float[waveNum.length];
		System.arraycopy(waveNum, 0, tt, 0, tt.length);
		if (rr < 1) {
			return tt[0];
		}
		else if (rr >= n) {
			return tt[len - 1];
		}
		double tmp = tt[k - 1];
		return (float) (tmp + r * (tt[k] - tmp));
	}

	public double getQuantile() {
		return percentile;
	}

	public void setPercentile(double p) {
		// Accepts values in (0, 100]; 0 itself is rejected.
		if (p <= 0.0 || p > 100.0) {
			throw new IllegalArgumentException("Illegal quantile value: " + p);
		}
		percentile  = p;
	}
}
