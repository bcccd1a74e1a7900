package com.telvizo.math.random;

import com.telvizo.copynumber.oneseq.OneSeqBed;
import com.telvizo.math.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.DoubleStream;

/**
 * Holds running statistics for a backbone (one or two accumulators) and for the custom sample and
 * reference counts, then turns each custom bed's counts into a standardised log ratio and
 * optionally rescales it onto the backbone distribution.
 */
public class Copula {
	/**
	 * The backbone array has length 1 when not transforming and 2 when transforming; the custom
	 * array always has 2 entries, index 0 for sample counts and index 1 for reference counts.
	 */
	StreamNormal[] backbone, custom;
	boolean transformBackbone = false;

	private ConcurrentMap<Integer, List<OneSeqBed>> backboneData;

	private ConcurrentMap<Integer, List<OneSeqBed>> customData;

	private boolean handleGauss = false;

	/**
	 * transform backbone indicates whether or not to transform backbone data
	 * 
	 * @param transform
	 *          whether the backbone is transformed as a 2-d copula
	 */
	public Copula(final boolean transform) {
		transformBackbone = transform;
		if (!transform) {
			backbone = new StreamNormal[1];
			custom = new StreamNormal[2];
			backbone[0] = new StreamNormal();
			custom[0] = new StreamNormal();
			custom[1] = new StreamNormal();
		} else {
			backbone = new StreamNormal[2];
			custom = new StreamNormal[2];
			backbone[0] = new StreamNormal();
			backbone[1] = new StreamNormal();
			custom[0] = new StreamNormal();
			custom[1] = new StreamNormal();
		}
	}

	public void streambackbone(final double d) throws Exception {
		// The single-stream backbone methods use only backbone[0], so they are refused in
		// transform mode.
		if (transformBackbone) throw new Exception(" to transform need a 2-d copula");
		backbone[0].stream(d);
	}

	public void streamCustom(final double d, final double n) {
		custom[0].stream(d);
		custom[1].stream(n);
	}

	public void setBackbone(final ConcurrentMap<Integer, List<OneSeqBed>> b) throws Exception {
		if (transformBackbone) throw new Exception(" to transform need a 2-d copula");
		backboneData = b;
		// Only beds that are not bad and lie on chromosome 22 or lower feed the backbone
		// statistics, although the whole map is kept for reference.
		backboneData.keySet().forEach(k -> backboneData.get(k).stream().peek(OneSeqBed::getLogRatio)
				.filter(t -> !t.isBad()).filter(t -> t.getChr() <= 22).mapToDouble(t -> t.getLogRatio())
				.forEach(t -> backbone[0].stream(t)));
	}

	public void setBackbone(final DoubleStream d, final DoubleStream x) throws Exception {
		if (!transformBackbone) throw new Exception(" not set to transform  a 2-d copula");
		d.forEach(t -> backbone[0].stream(t));
		x.forEach(t -> backbone[1].stream(t));
	}

	/**
	 * Every bed gets calculateNormCounts, bad ones included, before filtering; only good beds on
	 * chromosome 22 or lower update the custom mean and deviation.
	 */
	public void setCustom(final ConcurrentMap<Integer, List<OneSeqBed>> c) throws Exception {
		customData = c;
		Function<OneSeqBed, OneSeqBed> normalize = bed -> {
			bed.calculateNormCounts();
			return bed;
		};
		Consumer<OneSeqBed> getStats = bed -> {
			custom[0].stream(bed.getNormSample());
			custom[1].stream((bed.getNormRef()));
		};
		customData.keySet().forEach(k -> customData.get(k).stream().map(normalize).filter(t -> !t.isBad()).filter(t -> t.getChr() <= 22).forEach(getStats));
	}

	public static void main(final String[] args) {

	}

	/**
	 * setCustom must run before either copulate overload, because both read customData and the
	 * custom statistics it fills.
	 */
	public ConcurrentMap<Integer, List<OneSeqBed>> copulate() {
		CopulateCustom();

		if (!transformBackbone)
			return copulateToBackbone();
		else
			return customData;
	}

	/**
	 * The scale is 1.414 times the argument, so 0.5 gives about 0.707.
	 */
	public ConcurrentMap<Integer, List<OneSeqBed>> copulate(final double minTwoFoldVariance) {
		CopulateCustom();

		if (!transformBackbone)
			return copulateToBackbone(1.414 * minTwoFoldVariance);
		else
			return customData;
	}

	/**
	 * calculateNormLogRatio overwrites the value CopulateCustom just set, and that value is then
	 * scaled by d and shifted by the backbone mean: a log ratio of 1 with d 0.707 and mean 0.1
	 * becomes 0.807.
	 */
	private ConcurrentMap<Integer, List<OneSeqBed>> copulateToBackbone(final double d) {
		Consumer<OneSeqBed> setLogRatio = bed -> {
			bed.calculateNormLogRatio();
			bed.setLogRatio((bed.getLogRatio()) * d + backbone[0].mean());
		};
		customData.keySet().forEach(k -> customData.get(k).stream().forEach(setLogRatio));
		return customData;
	}

	/**
	 * Treats the CopulateCustom result as a z-score and maps it onto the backbone by its standard
	 * deviation and mean.
	 */
	private ConcurrentMap<Integer, List<OneSeqBed>> copulateToBackbone() {
		Consumer<OneSeqBed> setLogRatio = bed -> {
			bed.setLogRatio((bed.getLogRatio()) * backbone[0].standardDeviation() + backbone[0].mean());
		};
		customData.keySet().forEach(k -> customData.get(k).stream().forEach(setLogRatio));
		return customData;
	}

	/**
	 * Computes the log ratio of each custom bed from its normalized sample and reference counts.
	 */
	public void CopulateCustom() {
		// handleGauss is false unless setHandleGauss(true) was called, so the ratio-standardising
		// branch is the default.
		if (handleGauss) {
			Consumer<Integer> copulateChr = k -> customData.get(k).forEach(bed -> bed.calculateNormLogRatio());
			customData.keySet().forEach(copulateChr);

		}

		else {
			Consumer<Integer> copulateChr = k -> customData.get(k).forEach(bed -> {
				double lr_est = bed.getNormSample() / bed.getNormRef();

				// The correlation comes from each bed, while the means and deviations are shared
				// across all beds.
				double mu01 = custom[0].mean(), mu02 = custom[1].mean(), sig1 = custom[0].standardDeviation(), sig2 = custom[1].standardDeviation(), rho = bed.getCorr();
				double term1 = mu02 * lr_est - mu01;

				double term2 = 0;

				double var1 = sig1 * sig1, var2 = sig2 * sig2;
				try {
					// This is the Geary-Hinkley form (mu2·r − mu1) / sqrt(sig2²r² −
					// 2·rho·sig1·sig2·r + sig1²); with mu1 = mu2 = 10, sig1 = sig2 = 1, rho = 0
					// and r = 1.2 it gives 2 / 1.562 ≈ 1.28.
					term2 = Math.sqrt(var2 * lr_est * lr_est - 2 * rho * sig1 * sig2 * lr_est + var1);
					// The standardised ratio is kept; when term2 is zero the raw sample-to-reference
					// ratio is logged unscaled.
					bed.setLogRatio(term2 != 0 ? term1 / term2 : Utils.log2(lr_est));

				} catch (Exception e) {
					// the log ratio is left unchanged
				}
			});
			customData.keySet().forEach(copulateChr);
		}
	}

	/**
	 * Smooths log ratios with triangular weights over the spanNum nearest positions, skipping neighbours whose log ratio differs by more than LRthresh.
	 */
	public static double[] SmoothLR(final double[] logRatio, final int[] positions, final int spanNum, final double LRthresh) {

		// The input array itself is returned for zero or one element, not a copy.
		if (logRatio.length <= 1) return logRatio;
		final double[] s = new double[logRatio.length];
		final int nobs = logRatio.length;

		for (int j = 0; j < logRatio.length; j++) {
			s[j] = logRatio[j];

			int lower = j;
			// The window is the half-open range [lower, upper), starting as index j alone.
			int upper = Math.min(j + 1, nobs);

			int ij = positions[j];
			// Each step adds the positionally nearer neighbour, with ties going up, and grows the
			// other side at an edge; for positions 100, 200, 250 with j = 1 and spanNum 3, the
			// window becomes [0, 3).
			for (int p = 1; p < spanNum; p++) {
				if (lower <= 0 || (upper <= positions.length - 1 && ij - positions[lower - 1] >= positions[upper] - ij)) {
					if (upper < nobs) upper = Math.min(upper + 1, nobs);
				} else
					lower = Math.max(lower - 1, 0);
			}
			upper = Math.min(upper, nobs);
			lower = Math.max(0, lower);
			// upper is an exclusive bound, so upper - 1 is the last index in the window.
			final int span_pos = 2 * Math.max(Math.abs(positions[upper - 1] - positions[j]), Math.abs(positions[lower] - positions[j]));
			// A floor of 1 avoids dividing by zero when all window positions equal position j.
			final int max_dev = span_pos < 1 ? 1 : span_pos;

			List<Integer> near_list = new ArrayList<>();

			for (int i = lower; i < upper; i++) {
				// Neighbours whose log ratio jumps by more than LRthresh are excluded, so
				// smoothing does not blur across breakpoints.
				if (Math.abs(logRatio[i] - logRatio[j]) > LRthresh) {
					continue;
				}
				near_list.add(i);
			}

			final int[] near_idx = near_list.stream().sequential().mapToInt(x -> x).toArray();

			final float[] w = getWeights(max_dev, lower, upper, j, logRatio, positions, near_idx);

			double num = 0;
			double denom = 0;
			for (int l = 0; l < near_idx.length; l++) {
				num += w[l] * logRatio[near_idx[l]];
				denom += w[l];
			}
			// When no weights accumulate, the raw value is kept; the smoothed value is rounded
			// through float.
			if (denom != 0) s[j] = (float) (num / denom);
		}
		return s;
	}

	private static float[] getWeights(final float max_dev, final int lower, final int upper, final int j, final double[] logRatio, final int[] pos, final int[] near_idx) {
		final float[] u = new float[near_idx.length];
		final int ij = pos[j];
		for (int i = 0; i < near_idx.length; i++) {
			// Because distances are at most max_dev / 2, u stays between 0 and 0.5 for the windows
			// SmoothLR builds.
			u[i] = Math.abs(ij - pos[near_idx[i]]) / max_dev;
		}
		return TriangularWt(u);
	}

	private static float[] TriangularWt(final float[] u) {
		final float[] wts = new float[u.length];
		float d3;
		for (int i = 0; i < u.length; i++) {

			// The factor 4 − 2√2 ≈ 1.172 makes the weight reach zero at u ≈ 0.854, so u ≤ 0.5
			// keeps weights between about 0.41 and 1.
			d3 = (float) (4 - 2 * Math.sqrt(2)) * u[i];
			if (Math.abs(d3) < 1) {
				wts[i] = 1 - Math.abs(d3);
			}
		}
		return wts;
	}

	/**
	 * Chooses the calculateNormLogRatio path over the ratio-standardising path in CopulateCustom.
	 */
	public void setHandleGauss(final boolean b) {
		handleGauss = b;
	}

}
