/*
 * Tests the numeric helpers with fixed inputs: histogram binning, Gaussian fitting by NelderMeads,
 * Gaussian and error functions, parameter stepping, rounding, medians and spreads, percentiles,
 * NaN removal and refill, cluster summaries and robust regression. Random input is seeded, so
 * every run sees the same numbers.
 */
package com.telvizo.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ClusterStats;
import com.telvizo.copynumber.entities.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StatisticsTest {

	@Test
	void fitsTwoGaussiansToAHistogramOfTwoPopulations() throws Exception {
		Random random = new Random(7);
		float[] values = new float[4000];
		for (int i = 0; i < values.length; i++) {
			values[i] = (float) (i % 2 == 0 ? -1 + 0.2 * random.nextGaussian() : 1 + 0.2 * random.nextGaussian());
		}
		// Interleaved draws around -1 and 1 with sd 0.2, binned at width 0.1 over -2 to 2.
		Histogram histogram = new Histogram(0.1, -2, 2, values, false);
		float[] x = new float[histogram.numBins()], y = new float[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = -2 + 0.1f * i + 0.05f;
			// Count over N times width makes a density of area 1, so the two fitted coefficients
			// should sum to about 1.
			y[i] = histogram.getValueOfBin(i) / (values.length * 0.1f);
		}
		GaussParams[] start = {new GaussParams(-0.7f, 0.3f, 0.4f), new GaussParams(0.7f, 0.3f, 0.4f)};
		GaussParams[] fit = new NelderMeads(500, new float[] {0.02f, 0.005f, 0.02f}).descent(x, y, start);
		assertEquals(-1, fit[0].getMean(), 0.1);
		assertEquals(1, fit[1].getMean(), 0.1);
		assertEquals(0.2, Math.abs(fit[0].getSigma()), 0.07);
		assertEquals(1, fit[0].getCoeff() + fit[1].getCoeff(), 0.1);
	}

	@Test
	void histogramCountsUnderAndOverflowsOutsideItsBins() {
		Histogram histogram = new Histogram(4, 0f, 4f, false);
		histogram.binValue(-1f);
		// 4f is the upper bound and counts as an overflow, so bins are half-open.
		histogram.binValue(4f);
		// Adds weight 3 to the bin covering 2 to 3, which 2.9 also reads.
		histogram.binValue(2.5f, 3L);
		assertEquals(1, histogram.get_underflows());
		assertEquals(1, histogram.get_overflows());
		assertEquals(3, histogram.getValueOfBin(2));
		assertEquals(3, histogram.getHistogramValue(2.9f));
	}

	@Test
	void normalDistributionAndErrorFunctionAgree() {
		GaussianFunction g = new GaussianFunction();
		g.setParams(2f, 0.5f, 1f);
		// At the mean the cumulative value is 0.5; 2.5 is one sigma above, about 0.8413.
		assertEquals(0.5, g.getCummValue(2), 1e-9);
		assertEquals(0.8413, g.getCummValue(2.5), 1e-4);
		assertEquals(0.0, g.getCummValue(-8), 1e-9);
		assertEquals(Gaussian.cdf(0.5, 2, 0.5), g.getCummValue(0.5), 1e-6);
		assertEquals(1.0, Utils.erfcc(0), 1e-12);
		assertEquals(ErrorFunction.errorFunction(0.7), 1 - Utils.erfcc(0.7), 1e-12);
		assertEquals(1.0, Gaussian.cdfInverse(Gaussian.cdf(1.0)), 1e-6);
	}

	@Test
	void gaussianStepsChangeAParameterOnceAndUndoRestoresIt() {
		GaussianFunction g = new GaussianFunction();
		g.setParams(2f, 0.5f, 1f);
		// A step scales a parameter by one plus the step: 0.5 × 1.1 = 0.55 for sigma, and 2 × 1.1
		// = 2.2 for the mean below.
		g.changeParameter(1, 0.1f);
		assertEquals(0.55f, g.sigma(), 1e-6);
		// A step of -3 leaves sigma at 0.55.
		g.changeParameter(1, -3f);
		assertEquals(0.55f, g.sigma(), 1e-6);
		g.changeParameter(2, 0.1f);
		assertEquals(1.1f, g.A(), 1e-6);
		g.changeParameter(0, 0.1f);
		assertEquals(2.2f, g.mean(), 1e-6);
		// Undo puts the mean, the last change, back to 2.
		g.undoLastChangeParameters();
		assertEquals(2f, g.mean());
	}

	@Test
	void utilsRules() {
		// Four significant digits of -1.234567 give -1.235; 123456 to three gives 123000; zero,
		// NaN and infinity pass through.
		assertEquals(-1.235, Utils.signif(-1.234567, 4), 1e-12);
		assertEquals(123000, Utils.signif(123456, 3), 1e-9);
		assertEquals(0.0, Utils.signif(0, 3));
		assertTrue(Double.isNaN(Utils.signif(Double.NaN, 3)));
		assertEquals(Double.NEGATIVE_INFINITY, Utils.signif(Double.NEGATIVE_INFINITY, 3));
		assertEquals(2.5f, Utils.calcMedian(new Float[] {4f, 1f, 3f, 2f}));
		assertEquals(3f, Utils.calcMedian(new Float[] {5f, 1f, 3f}));
		// 3 is the median of -2, 3 and 5 alone, with 0.1, under 0.5 in magnitude, left out; when
		// every value is that small the result is 0.
		assertEquals(3f, MathUtils.calcMedianfloatArray(new float[] {0.1f, -2f, 3f, 5f}, 0.5f));
		assertEquals(0f, MathUtils.calcMedianfloatArray(new float[] {0.1f, -0.2f}, 0.5f));
		// Squared deviations of 1 to 5 sum to 10; over 4 that is 2.5, so this is the sample
		// standard deviation, and one value gives 0.
		assertEquals(Math.sqrt(2.5), Utils.calcStd(new Float[] {1f, 2f, 3f, 4f, 5f}), 1e-6);
		assertEquals(0f, Utils.calcStd(new Float[] {7f}));
		assertArrayEquals(new float[] {2f, -4f}, Utils.scalarMultiply(new float[] {1f, -2f}, 2f));
		// differences 1, -1, 1: standard deviation sqrt(4/3), divided by sqrt(2)
		assertEquals(Math.sqrt(4.0 / 3) / Math.sqrt(2), Utils.dlrs(new double[] {0, 1, 0, 1}), 1e-12);
		assertEquals(0.0, Utils.dlrs(new double[] {0, 5}));
		assertEquals(3.14, MathUtils.truncate(3.1449, 2));
		assertEquals(0.123, MathUtils.truncate(0.12349, 3));
		assertEquals(2.0, MathUtils.truncate(2.49, 0));
		// 3.145 gives 3.15, so the last kept digit is rounded, not cut.
		assertEquals(3.15, MathUtils.truncate(3.145, 2));
	}

	@Test
	void percentileInterpolatesAndRejectsBadQuantiles() {
		Percentile percentile = new Percentile();
		// The 50th percentile of 1, 2, 3, 4 interpolates to 2.5; the 10th clamps to the minimum 1.
		assertEquals(2.5f, percentile.calculatePercentile(Arrays.asList(4f, 1f, 3f, 2f), 50));
		assertEquals(1f, percentile.calculatePercentile(Arrays.asList(4f, 1f, 3f, 2f), 10));
		assertEquals(4f, percentile.calculatePercentile(new float[] {4f, 1f, 3f, 2f}, 100));
		// Empty input gives NaN; a quantile of 0, or one above 100, throws.
		assertTrue(Float.isNaN(percentile.calculatePercentile(new ArrayList<Float>(), 50)));
		assertThrows(IllegalArgumentException.class, () -> percentile.calculatePercentile(Arrays.asList(1f), 0));
		assertThrows(IllegalArgumentException.class, () -> new Percentile(101));
	}

	@Test
	void nanRemovalAndRefillRestoresPositions() {
		float[] data = {1f, Float.NaN, 3f, Float.NaN};
		NaNRemoveRefill nan = new NaNRemoveRefill();
		ArrayList<Integer> positions = nan.obtainNaNPositions(data);
		assertEquals(Arrays.asList(1, 3), positions);
		assertEquals(2, NaNRemoveRefill.nanProbeSize(data));
		float[] kept = nan.removeNaNPositions(data, positions, false, null);
		assertArrayEquals(new float[] {1f, 3f}, kept);
		assertArrayEquals(kept, NaNRemoveRefill.onlyRemoveNaNs(data));
		// Kept values go back in order into the unrecorded slots, and the recorded positions
		// become NaN again.
		float[] refilled = nan.refillNaNAtPositions(new float[] {10f, 30f}, positions, null);
		assertArrayEquals(new float[] {10f, Float.NaN, 30f, Float.NaN}, refilled);
	}

	@Test
	void clusterStatsSummarisesRegionsPerCluster() {
		List<Region> regions = Arrays.asList(new Region(1, Arrays.asList(1f, 2f, 3f)), new Region(2, Arrays.asList(-1f, -1f)),
				new Region(1, Arrays.asList(4f)), new Region(5, Arrays.asList(9f)));
		// Only clusters 1 and 2 are summarised, so the cluster-5 region is ignored; cluster 1
		// holds 1, 2, 3, 4, giving median 2.5, sd sqrt(5/3), count 4.
		ClusterStats stats = new ClusterStats(2, regions);
		assertArrayEquals(new float[] {2.5f, -1f}, stats.getMedians());
		assertEquals((float) Math.sqrt(5.0 / 3), stats.getSDs()[0], 1e-6);
		assertArrayEquals(new float[] {4f, 2f}, stats.getCounts());
		// The filter drops the second cluster, leaving only 2.5.
		stats.FilterStats(0f, 3f);
		assertArrayEquals(new float[] {2.5f}, stats.getMedians());
	}

	@Test
	void robustRegressionDownweighsAnOutlierThatLeastSquaresFollows() {
		float[] x = new float[20], y = new float[20];
		for (int i = 0; i < x.length; i++) {
			x[i] = i;
			y[i] = 2 * i + 1 + (i % 2 == 0 ? 0.05f : -0.05f);
		}
		y[10] += 30;
		Regression regression = new Regression();
		for (int method : new int[] {Regression.MESTIMATOR_BISQUARE, Regression.MESTIMATOR_HUBER}) {
			float[] residuals = regression.regressionEstimates(x, y, method, 0, 0f, 1e-6f);
			// Robust fits ignore the outlier, so its residual stays near 30 and the others near 0.
			assertEquals(30, residuals[10], 0.5);
			assertEquals(0, residuals[3], 0.2);
		}
		// The ordinary fit follows the outlier: x = 10 sits near the mean 9.5, so the line mostly
		// rises by about 30/20 = 1.5, pushing point 3's residual to about -1.5 and the outlier's
		// below 29.
		float[] ordinary = regression.regressionEstimates(x, y, Regression.DISKIN, 0, 0f, 1e-6f);
		assertTrue(ordinary[10] < 29);
		assertTrue(Math.abs(ordinary[3]) > 0.5);
		double sum = 0;
		for (float r : ordinary) {
			sum += r;
		}
		assertEquals(0, sum, 1e-3);
	}
}
