/*
 * Holds a 2D segment as start and end point arrays, index 0 as x and 1 as y, ordered by its start
 * point.
 */
package com.telvizo.copynumber.entities;

public class RealSegment implements Comparable<RealSegment> {
	
	private double[] _start;
	private double[] _end;
	
	public RealSegment(double[] startArray, double[] endArray) {this._start= startArray; _end = endArray;}
	public double[]getStartPoint() {return this._start;}
	public double[]getEndPoint() {return this._end;}
	@Override
	public String toString() {return "[" + _start[0]+","+_start[1]+" - " + _end[0]+","+_end[1]+"]";}
	
	public boolean isXContanied(double xVal) {
		// Inclusive at both ends; with start x 2 and end x 5, 5 is contained but 5.1 is not.
		if (xVal >= _start[0]	&& (xVal <= _end[0])) return true;
		return false;
	}
	
	/**
	 * Orders by start x, then by start y.
	 */
	@Override
	public int compareTo(RealSegment b) {
		int valX = Double.compare(this._start[0], b._start[0]);
		int valY = Double.compare(this._start[1], b._start[1]);
		if (valX == 0)  return valY;
		else return valX;
		
	}
	
	
	

}
