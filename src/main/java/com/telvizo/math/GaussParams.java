package com.telvizo.math;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * <p>
 * Description:
 * </p>
 * <p>
 * Class to wrap up Gaussian data
 * </p>
 */

public class GaussParams implements Serializable {
	/**
	 * @uml.property name="mu"
	 */
	private float mu;

	/**
	 * @uml.property name="sigma"
	 */
	private float sigma;

	/**
	 * @uml.property name="coeff"
	 */
	private float coeff;

	/**
	 * @uml.property name="gauss"
	 * @uml.associationEnd
	 */
	private GaussianFunction gauss;

	private static final long serialVersionUID = -1085824814867562476L;

	public GaussParams(float mu, float sigma, float coeff) {
		this.mu = mu;
		this.sigma = sigma;
		this.coeff = coeff;
		gauss = new GaussianFunction();
		// gauss starts with the same three values. The setters later update only these fields, not
		// gauss.
		gauss.setParams(mu, sigma, coeff);
	}

	public GaussParams(float mu, float sigma, List<Float> coeff) {
		this.mu = mu;
		this.sigma = sigma;
		// Only the first list element is used. An empty list throws.
		this.coeff = coeff.get(0);
		gauss = new GaussianFunction();
		gauss.setParams(mu, sigma, this.coeff);
	}

	/**
	 * @return
	 * @uml.property name="mu"
	 */
	public float getMean() {
		return mu;
	}

	/**
	 * @return
	 * @uml.property name="sigma"
	 */
	public float getSigma() {
		return sigma;
	}

	/**
	 * @return
	 * @uml.property name="coeff"
	 */
	public float getCoeff() {
		return coeff;
	}

	/**
	 * @param mu
	 * @uml.property name="mu"
	 */
	public void setMean(float mu) {
		this.mu = mu;
	}

	/**
	 * @param sigma
	 * @uml.property name="sigma"
	 */
	public void setSigma(float sigma) {
		this.sigma = sigma;
	}

	/**
	 * @param coeff
	 * @uml.property name="coeff"
	 */
	public void setCoeff(float coeff) {
		this.coeff = coeff;
	}

	public GaussianFunction getGauss() {
		return gauss;
	}

	/**
	 * Sigma and coefficient are copied from g. getMean still returns the mean set before.
	 */
	public void setGauss(GaussianFunction g) {
		gauss = g;
		setSigma(g.sigma());
		setCoeff(g.A());
	}

}
