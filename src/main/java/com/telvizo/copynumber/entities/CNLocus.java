package com.telvizo.copynumber.entities;

import java.io.Serializable;

/**
 * base class for genomic locus
 */
public class CNLocus implements Serializable, Comparable<CNLocus> {       
    
    /**
     * Fixed so serialized loci stay readable while this UID is unchanged.
     */
    private static final long serialVersionUID = -5483203142977441324L;
    protected final int chrIndex;
    protected final int start;
    protected final int stop;
    public boolean isBackbone = false;
    public boolean isDiploid = true;

    public CNLocus(int chrIndex, int start, int stop, boolean backbone) {
        this.chrIndex = chrIndex;
        this.start = start;
        this.stop = stop;
        this.isBackbone = backbone;
    }

    /**
     * Orders by chrIndex, then start, then stop. The flags are ignored, so loci with equal
     * coordinates compare as 0 and a sorted set keeps only one.
     */
    @Override
    public int compareTo(CNLocus t) {
        int retVal = 0;
        if (this == t) {
            retVal = 0;
        } else if (isUnmapped(this)) {
            // All mapped entries are less than an entry on an unmapped contig. This
            // ensures that unmapped entries are squeezed to the end of a sorted list.
            retVal = 1;
        } else if (isUnmapped(t)) {
            retVal = -1;
        } else {
            final int chromosomeComparison = compareChrs(t);
            if (chromosomeComparison != 0) {
                retVal = chromosomeComparison;
            } else if (getStart() < t.getStart()) {
                retVal = -1;
            } else if (getStart() > t.getStart()) {
                retVal = 1;
            } else if (getStop() < t.getStop()) {
                retVal = -1;
            } else if (getStop() > t.getStop()) {
                retVal = 1;
            }
        }
        return retVal;
    }

    /**
     * Always false, so the unmapped branches are never taken.
     */
    private static boolean isUnmapped(CNLocus t) {
        return false;
    }
    
    private int getStop() {
        return stop;
    }

    private int getStart() {
        return start;
    }

    /**
     * must be being compared to same chrIndex space
     *
     * @param f
     * @return
     */
    public final int compareChrs(CNLocus f) {
        if (this.chrIndex == f.chrIndex) {
            return 0;
        } else if (this.chrIndex > f.chrIndex) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
    }
    
}
