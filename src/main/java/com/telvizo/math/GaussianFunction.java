/*
 * Models a one-dimensional Gaussian curve A*exp(-(x-mean)^2/(2*sigma^2)) whose three parameters
 * live in params, indexed by MEAN, SIGMA and A. Parameters are nudged one at a time by relative
 * steps, either chosen at random or by index, and the last nudge can be undone, so a caller can
 * try a change and roll it back. getCummValue gives a cumulative value from mean and sigma through
 * Utils.erfcc and ignores A.
 */
package com.telvizo.math;

import java.io.Serializable;
import java.util.Random;

public class GaussianFunction implements Function, Serializable {

	static final int MEAN = 0;
	static final int SIGMA = 1;
	static final int A = 2;

	/**
	 * setParams(float[]) stores the caller's array itself, so later changes through either
	 * reference are shared.
	 */
	float[] params;

	/**
	 * Base relative step sizes per parameter for changeParameterRandomly, changed through the
	 * setDelta methods.
	 */
	private float dMean = 0.00001f;
	private float dSigma = 0.01f;
	private float dA = 0.001f;

	/**
	 * Base of the logarithmic damping in changeParameterRandomly.
	 */
	private int LB = 100;

	public GaussianFunction() {
		setParams(0, 1, 1);
	}

	/**
	 * Undo state: the index and prior value of the last changed parameter; lastP of -1 means there
	 * is nothing to undo.
	 */
	int lastP = 0;
	float lastD = 0;
	Random rand = new Random();

	public float mean() {
		return params[MEAN];
	}

	public float sigma() {
		return params[SIGMA];
	}

	public float A() {
		return params[A];
	}

	public int getParamSize() {
		return params.length;
	}

	public void setParams(float m, float s, float a) {
		params = new float[] { m, s, a };
	}

	public void setParams(float[] a) {
		params = a;
	}

	public float getValue(float x) {
		float y = params[A] * (float) Math.exp(-(x - params[MEAN])
				* (x - params[MEAN]) / (2 * params[SIGMA] * params[SIGMA]));
		return y;
	}

	public void changeParam(int ct, float delta) {
		params[ct] += delta;
	}

	public String toString() {
		float c = 100f;
		return "mean=" + (Math.round(c * params[MEAN]) / c) + ", sigma="
				+ (Math.round(c * params[SIGMA]) / c) + ", A="
				+ (Math.round(c * params[A]) / c);
	}

	/**
	 * Picks a random parameter and changes it by a small delta that shrinks
	 * as the iteration count grows.
	 */
	public void changeParameterRandomly(int iteration) {
		int i = rand.nextInt(getParamSize());
		float delta = 0.0f;
		switch (i % 3) {
		case GaussianFunction.MEAN:
			delta = dMean;
			break;
		case GaussianFunction.SIGMA:
			delta = dSigma;
			break;
		case GaussianFunction.A:
			delta = dA;
			break;
		}

		// The step shrinks by log10(iteration + LB)/log10(LB): iteration 0 keeps it, and with LB =
		// 100, iteration 900 divides by 1.5, so dSigma 0.01 becomes about 0.0067.
		delta = (float) (delta / (Math.log10(iteration + LB) / Math.log10(LB)));

		if (rand.nextBoolean())
			delta = -1.f * delta;

		// delta is a fraction of the parameter's current value, applied by changeParameter.
		changeParameter(i, delta);
		return;
	}

	/**
	 * Changes the ct-th parameter relative to its current value and
	 * remembers the change.
	 */
	public void changeParameter(int ct, float delta) {
		// The index and the value before the change are remembered for undoLastChangeParameters.
		lastP = ct;
		lastD = params[ct];
		// A is scaled by (1 + delta), and a negative result is redone with |delta|; for example A
		// = 2 and delta = -1.5 give -1, then 5.
		if (ct == GaussianFunction.A) {
			float tmp = params[ct] + params[ct] * delta;
			if (tmp < 0) {
				delta = Math.abs(delta);
				tmp = params[ct] + params[ct] * delta;
			}
			params[ct] = tmp;
		} else if (ct == GaussianFunction.SIGMA) {
			float d = delta * params[ct];
			params[ct] += d;
			// A sigma that would turn negative is put back, yet the undo state still records the
			// prior value.
			if (params[ct] < 0) {
				// if sigma went negative take it back
				params[ct] -= d;
			}
		} else {
			params[ct] += delta * params[ct];
		}
	}

	public float getParameterDelta(int ct) {
		float delta = 0.0f;
		switch (ct) {
		case GaussianFunction.MEAN:
			delta = 1.0f;
			break;
		case GaussianFunction.SIGMA:
			delta = 0.1f;
			break;
		case GaussianFunction.A:
			delta = 100.0f;
			break;
		default:
			throw new IllegalStateException("unknown parameter " + ct);
		}
		return delta;
	}

	/**
	 * Only one step of history is kept: after restoring, lastP is -1 and later calls return at
	 * once.
	 */
	public void undoLastChangeParameters() {
		if (lastP < 0)
			return;
		params[lastP] = lastD;
		lastP = -1;
	}

	private static double cummulativeNormalDist(double x) {
		return 0.5 * Utils.erfcc(-x / Math.sqrt(2.0));
	}

	public double getCummValue(double x) {
		// x is standardized by mean and sigma before the cumulative value is taken.
		return cummulativeNormalDist((x - mean()) / sigma());
	}

	/**
	 * set the step sizes used by changeParameterRandomly
	 * 
	 * @param d
	 *            float
	 */
	public void setDeltaA(float d) {
		dA = d;
	}

	public void setDeltaMean(float d) {
		dMean = d;
	}

	public void setDeltaSigma(float d) {
		dSigma = d;
	}

	public void setLB(int lb) {
		LB = lb;
	}
}
