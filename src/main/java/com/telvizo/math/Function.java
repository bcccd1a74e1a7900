/*
 * One-variable function: float value, cumulative value, parameter-change undo.
 */
package com.telvizo.math;

/**
 *type = one variable
 */
public interface Function {
  public float getValue(float x);
    public void undoLastChangeParameters();
    public double getCummValue(double x);
}
