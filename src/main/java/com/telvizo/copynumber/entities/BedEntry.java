/*
 * Stores one genomic interval: a chromosome name and index, start and stop coordinates, an ordered
 * index range into a point series, and a mean, score and validity flag. getNumPoints and
 * getChrIndex fall back to derived values when their fields are unset.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

public class BedEntry {



public String chr;
private int chrIndex;
protected int start;
protected int stop;
boolean valid = true;
private float mean;
public int dir;
public int numPoints;
protected int startIndex = 0;
protected int endIndex = 0;
public double score;



public int getNumPoints() {
// An explicit nonzero count wins; otherwise the width of the index range is used, so indices 10
// and 25 give 15.
if (this.numPoints != 0) {
return numPoints;
}
return getEndIndex() - getStartIndex();
}



public void setNumPoints(int np) {
this.numPoints = np;
}



public int getStartIndex() {
return this.startIndex;
}



public int getEndIndex() {
return endIndex;
}



public void setStartAndEndIndices(int startIndex, int endIndex) {
// Stores the two indices in order regardless of argument order, so (25, 10) becomes start 10 and
// end 25.
this.startIndex = Math.min(startIndex, endIndex);
this.endIndex = Math.max(startIndex, endIndex);
}



public double getScore() {
return this.score;
}



public boolean isValid() {
return valid;
}



public void setValid(boolean valid) {
this.valid = valid;
}



public BedEntry(String chr, int chrIndex, int start, int stop) {
this.chr = chr;
this.chrIndex = chrIndex;
this.start = start;
this.stop = stop;
valid = true;
}



public BedEntry() {
// The no-argument form starts invalid, with no chromosome or coordinates.
this.valid = false;
}



public int getChrIndex() {
// An index of 0 or less counts as unset, and the index is then derived from the chromosome name.
if (this.chrIndex <= 0) {
return Utils.ChrAsInt(this.chr);
}
return chrIndex;
}



public void setChrIndex(int chrIndex) {
this.chrIndex = chrIndex;
}



public int getStart() {
return start;
}



public void setStart(int start) {
this.start = start;
}



public int getStop() {
return stop;
}



public void setStop(int stop) {
this.stop = stop;
}



@Override
public String toString() {
// Reads the field directly, so an unset index prints as 0.
return chrIndex + ":" + getStart() + "-" + getStop();
}



public String getChr() {
return chr;
}



public void setChr(String chr) {
this.chr = chr;
}



public float getMean() {
return mean;
}



public void setMean(float mean) {
this.mean = mean;
}



public void setStartIndex(int i) {
this.startIndex = i;
}



public void setEndIndex(int i) {
this.endIndex = i;
}
}
