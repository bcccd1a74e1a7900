package com.telvizo.math;

/** Functional interface to define a Bi-Function which takes x and y and returns a number **/
public interface RegressionBiFunction {
	/**
	 * Represents a bi-function returning a number. x , y are applied n'th number from x, and y and the function is expected to return a numeric value.
	 * 
	 * @param x one of the arrays on which the bi-function is to be applied.
	 * @param y one of the arrays on which the bi-function is to be applied.
	 * @param n return value corresponding to n'th number for x and y.
	 * @return a numeric value corresponding to n'th number in arrays x and y
	 */
	double function(double[] x, double[] y, int n);
}
