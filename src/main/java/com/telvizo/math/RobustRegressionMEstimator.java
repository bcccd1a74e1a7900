/*
 * Removes a polynomial trend from y against x and returns the residuals. The first fit is
 * unweighted; for the two robust methods it is then refitted with weights taken from the previous
 * residuals. Each round estimates the residual scale from the MAD, turns each scaled residual into
 * a weight and solves the weighted normal equations. Rounds stop when every coefficient moved less
 * than relTol of its size, when the scale is zero, or after MAX_ROUNDS.
 */
package com.telvizo.math;

import java.util.Arrays;

/**
 * Fits y as a polynomial in x by iteratively reweighted least squares and returns the residuals
 * y - fit. Regression.MESTIMATOR_BISQUARE weighs residuals with Tukey's bisquare,
 * Regression.MESTIMATOR_HUBER with Huber's; any other method keeps unit weights, which is the
 * ordinary least-squares fit.
 */
public class RobustRegressionMEstimator {
	private static final int MAX_ROUNDS = 50;

	public float[] DoRegressionMestimator(float[] y, float[] x, float tuning, int method, float relTol, int degree) {
		int n = y.length;
		// Column j holds x to the power j, so degree 1 gives rows [1, x]: an intercept plus a
		// slope.
		double[][] design = new double[n][degree + 1];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j <= degree; j++) {
				design[i][j] = Math.pow(x[i], j);
			}
		}
		double[] weights = new double[n];
		Arrays.fill(weights, 1.0);
		// For a method other than the two robust ones the loop never runs, and these unweighted
		// coefficients are final.
		double[] coefficients = weightedLeastSquares(design, y, weights);
		boolean robust = method == Regression.MESTIMATOR_BISQUARE || method == Regression.MESTIMATOR_HUBER;
		// A tuning of zero or less picks the usual defaults, 4.685 for bisquare and 1.345 for
		// Huber.
		double k = tuning > 0 ? tuning : (method == Regression.MESTIMATOR_BISQUARE ? 4.685 : 1.345);
		for (int round = 0; robust && round < MAX_ROUNDS; round++) {
			double[] residuals = residuals(design, y, coefficients);
			// MAD divided by 0.6745 estimates the standard deviation for normal residuals; a zero
			// scale would divide by zero below, so the last fit is kept.
			double scale = mad(residuals) / 0.6745;
			if (scale == 0) {
				break;
			}
			for (int i = 0; i < n; i++) {
				// Bisquare with u = 0.5 gives (1 - 0.25)² = 0.5625, and 0 from u = 1 on; Huber
				// keeps 1 up to u = 1 and gives 0.5 at u = 2.
				double u = Math.abs(residuals[i]) / (k * scale);
				if (method == Regression.MESTIMATOR_BISQUARE) {
					weights[i] = u < 1 ? (1 - u * u) * (1 - u * u) : 0;
				} else {
					weights[i] = u <= 1 ? 1 : 1 / u;
				}
			}
			double[] next = weightedLeastSquares(design, y, weights);
			boolean converged = true;
			for (int j = 0; j < next.length; j++) {
				// Every coefficient must pass; one that is exactly 0 passes only if it stays 0.
				if (Math.abs(next[j] - coefficients[j]) > relTol * Math.abs(coefficients[j])) {
					converged = false;
				}
			}
			// Taken before the convergence break so the residuals below come from the newest fit.
			coefficients = next;
			if (converged) {
				break;
			}
		}
		double[] residuals = residuals(design, y, coefficients);
		float[] out = new float[n];
		for (int i = 0; i < n; i++) {
			out[i] = (float) residuals[i];
		}
		return out;
	}

	private static double[] residuals(double[][] design, float[] y, double[] coefficients) {
		double[] r = new double[y.length];
		for (int i = 0; i < y.length; i++) {
			double fit = 0;
			for (int j = 0; j < coefficients.length; j++) {
				fit += design[i][j] * coefficients[j];
			}
			r[i] = y[i] - fit;
		}
		return r;
	}

	// median absolute deviation from the median
	private static double mad(double[] r) {
		double median = median(r);
		double[] deviations = new double[r.length];
		for (int i = 0; i < r.length; i++) {
			deviations[i] = Math.abs(r[i] - median);
		}
		return median(deviations);
	}

	private static double median(double[] v) {
		// Sorts a copy so the caller's residuals keep their order, which matches the rows of y.
		double[] sorted = v.clone();
		Arrays.sort(sorted);
		int mid = sorted.length / 2;
		return sorted.length % 2 == 0 ? (sorted[mid - 1] + sorted[mid]) / 2 : sorted[mid];
	}

	// solves (X'WX) b = X'Wy by Gaussian elimination with partial pivoting
	private static double[] weightedLeastSquares(double[][] design, float[] y, double[] weights) {
		// Takes the column count from the first row, so y must hold at least one value.
		int p = design[0].length;
		// Augmented matrix [X'WX | X'Wy], p rows by p + 1 columns.
		double[][] a = new double[p][p + 1];
		for (int i = 0; i < y.length; i++) {
			for (int r = 0; r < p; r++) {
				for (int c = 0; c < p; c++) {
					a[r][c] += weights[i] * design[i][r] * design[i][c];
				}
				a[r][p] += weights[i] * design[i][r] * y[i];
			}
		}
		// Gauss-Jordan: each pivot column is cleared in every other row, leaving a diagonal
		// system.
		for (int col = 0; col < p; col++) {
			int pivot = col;
			for (int r = col + 1; r < p; r++) {
				if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
					pivot = r;
				}
			}
			double[] tmp = a[col];
			a[col] = a[pivot];
			a[pivot] = tmp;
			for (int r = 0; r < p; r++) {
				if (r != col && a[col][col] != 0) {
					double factor = a[r][col] / a[col][col];
					for (int c = col; c <= p; c++) {
						a[r][c] -= factor * a[col][c];
					}
				}
			}
		}
		double[] b = new double[p];
		for (int r = 0; r < p; r++) {
			// A zero pivot yields a coefficient of 0. A singular system, such as degree 1 with all
			// x equal, therefore returns a fit without that term instead of throwing.
			b[r] = a[r][r] == 0 ? 0 : a[r][p] / a[r][r];
		}
		return b;
	}
}
