package com.telvizo.math;

/** Functional interface to define a function which takes x and y and returns a number **/
public interface RegressionFunction {
	/**
	 * Represents a function returning a number computed from the arrays x and y.
	 * 
	 * @param x one of the arrays on which the function is to be applied.
	 * @param y one of the arrays on which the function is to be applied.
	 * @return a numeric value corresponding to arrays x and y
	 */
	double function(double[] x, double[] y);
}
