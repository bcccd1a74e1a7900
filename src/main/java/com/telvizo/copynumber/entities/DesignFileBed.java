/*
 * A BED interval that also carries GC, mappability, dust and entropy scores, with tests for
 * overlap, merging of two intervals, and ordering by chromosome index then start.
 */
package com.telvizo.copynumber.entities;

public  class DesignFileBed extends  BedEntry implements Comparable<DesignFileBed> {

	private double gc;
	private double mappability;
	private double dustScore;
	private double entropyScore;


	public DesignFileBed(String chr , int chrIndex, int start, int stop, double gc , double  entropyScore,  double dustScore, double mappability) {
		super(chr, chrIndex, start, stop);
		this.gc = gc;
		this.mappability = mappability;
		this.dustScore = dustScore;
		this.entropyScore = entropyScore;
	}

	public double getGC() {
		return this.gc;
	}

	public void setGC(double gc) {
		this.gc = gc;
	}

	public double getMappability() {
		return this.mappability;
	}

	public void setMappability(double mappability) {
		this.mappability = mappability;
	}

	public double getDustScore() {
		return this.dustScore;
	}

	public void setDustScore(double dustScore) {
		this.dustScore = dustScore;
	}

	public double getEntropyScore() {
		return this.entropyScore;
	}

	public void setEntropyScore(double entropyScore) {
		this.entropyScore = entropyScore;
	}

    /**
     * True when the two intervals on one chromosome overlap, either way round; shared endpoints
     * alone give false.
     */
    public boolean intersects(DesignFileBed that){
         if(this.chr.equals(that.chr) && this.start < that.getStop() && this.stop > that.getStart()) {
         	return true;
		 }  else {
         	return false;
		 }
	}

	/**
	 * Spans from the smaller start to the larger stop and takes this entry's chromosome name and
	 * index; all four scores of the result are 0. For example, 100-200 merged with 150-300 gives
	 * 100-300.
	 */
	public DesignFileBed mergeBed(DesignFileBed that){
		int mergedStart = this.start > that.getStart() ? that.getStart() : this.start;
		int mergedStop = this.stop > that.getStop() ? this.stop : that.getStop();
		String mergedChr = this.chr;

		return new DesignFileBed(mergedChr,this.getChrIndex(),mergedStart,mergedStop,0,0,0,0);
	}


	public static void main(String[] args) {

	}



	/**
	 * Sorts by chromosome index, then by getStartIndex, returning the plain difference of the two
	 * ints.
	 */
	@Override
	public int compareTo(DesignFileBed o) {

		int OtherChromIndex = o.getChrIndex();
		int OtherStartIndex = o.getStartIndex();

		int ThisChromIndex = this.getChrIndex();
		int ThisStartIndex = this.getStartIndex();

		if (ThisChromIndex != OtherChromIndex) {
			return ThisChromIndex - OtherChromIndex;
		} else if (ThisStartIndex != OtherStartIndex) {
			return ThisStartIndex - OtherStartIndex;
		} else {
			return 0  ;
		}
	}

	/**
	 * Writes chr, start and stop separated by tabs, ending in a newline, and leaves out the
	 * scores.
	 */
	public String toString(){
		return chr + "\t" + start + "\t" + stop + "\n";
	}
}
