/*
 * Holds one genomic interval, either read from a tab-separated BED-style line or built from
 * coordinates, together with its sample and reference read counts, and turns those counts into a
 * log2 copy-number ratio. The counts are set once. Then calculateLogRatio, calculateNormLogRatio
 * or calculateNormCounts derive logRatio, normSample and normRef, and each of them marks the
 * interval bad when the reference count is 20 or less. calculateNormLogRatio(double, double)
 * rescales the normSample and normRef that calculateNormCounts left behind, so that order matters.
 * toLogRatio appends the results as one tab-separated row to a file that already exists.
 */
package com.telvizo.copynumber.oneseq;

import com.telvizo.math.Utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

public class OneSeqBed {

    private int chr;
    private int start;
    private int stop;

    /**
     * -1 means the count has not been set yet, and its setter only accepts a value while the field
     * still holds -1; an untouched -1 also fails every refCount > 20 check, so the interval gets
     * marked bad.
     */
    private int sampleCount = -1;
    private int refCount    = -1;

    /**
     * NaN means not yet computed; getLogRatio treats any non-finite value as a cue to compute it.
     */
    private double logRatio = Double.NaN;

    private boolean isBackbone = false;

    private int window;

    private boolean isBad = false;

    private String[] features = null;

    private double normSample;
    private double normRef;

    private boolean isP = true;

    public int getChr() {
        return chr;
    }

    public void setChr(int chr) {
        this.chr = chr;
    }

    /**
     * Numbers 23 and 24 map to the sex chromosomes; anything else is printed as-is, so 7 gives
     * "chr7".
     */
    public String getChrString() {
        if (chr == 23) return "chrX";
        if (chr == 24) return "chrY";
        return "chr" + chr;
    }

    public void setChrString(String chrString) {
        this.chr = Utils.ChrAsInt(chrString);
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

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        // Only the first assignment sticks: setSampleCount(10) followed by setSampleCount(5) keeps
        // 10.
        if (this.sampleCount == -1) this.sampleCount = sampleCount;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        if (this.refCount == -1) this.refCount = refCount;
    }

    /**
     * A stored -4.0 floor is finite and is returned directly; if the reference count is too low,
     * the call marks the interval bad and still returns NaN.
     */
    public double getLogRatio() {
        if (Double.isFinite(this.logRatio)) return this.logRatio;
        calculateNormLogRatio();
        return this.logRatio;
    }

    public void setLogRatio(double logRatio) {
        this.logRatio = logRatio;
    }

    /**
     * Per-window sample counts; only the values are used, and they are averaged in both
     * normalising methods.
     */
    private ConcurrentMap<Integer, Integer> onTargetwindows;

    public ConcurrentMap<Integer, Integer> getOnTargetwindows() {
        return onTargetwindows;
    }

    public void setOnTargetwindows(final ConcurrentMap<Integer, Integer> onTargetwindows) {
        this.onTargetwindows = onTargetwindows;
    }

    private ConcurrentMap<Integer, Integer> onTargetRefwindows;

    /**
     * A DoubleStream can be traversed only once, and the getter hands out this same object, so
     * only one caller may consume it.
     */
    private DoubleStream leftOfTarget;

    public DoubleStream getLeftOfTarget() {
        return leftOfTarget;
    }

    public void setLeftOfTarget(DoubleStream leftOfTarget) {
        this.leftOfTarget = leftOfTarget;
    }

    private DoubleStream rightOfTarget;

    public DoubleStream getRightOfTarget() {
        return rightOfTarget;
    }

    public void setRightOfTarget(DoubleStream rightOfTarget) {
        this.rightOfTarget = rightOfTarget;
    }

    private DoubleStream logR;

    public DoubleStream getLogR() {
        return logR;
    }

    public void setLogR(DoubleStream logR) {
        this.logR = logR;
    }

    public boolean isBackbone() {
        return isBackbone;
    }

    public void setBackbone(boolean backbone) {
        isBackbone = backbone;
    }

    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public ConcurrentMap<Integer, Integer> getOnTargetRefwindows() {
        return onTargetRefwindows;
    }

    public void setOnTargetRefwindows(ConcurrentMap<Integer, Integer> onTargetRefwindows) {
        this.onTargetRefwindows = onTargetRefwindows;
    }

    public String[] getFeatures() {
        return features;
    }

    public void setFeatures(String[] features) {
        this.features = features;
    }

    public double getNormSample() {
        return normSample;
    }

    public void setNormSample(double normSample) {
        this.normSample = normSample;
    }

    public boolean isP() {
        return isP;
    }

    public double getNormRef() {
        return normRef;
    }

    public void setNormRef(double normRef) {
        this.normRef = normRef;
    }

    // Constructors
    public OneSeqBed(int chr, int start, int stop, boolean isBackbone) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.isBackbone = isBackbone;
    }

    /**
     * An interval made without data starts out bad, so downstream code that checks isBad skips it.
     */
    public OneSeqBed() {
        this.setBad(true);
    }

    public OneSeqBed(String line, boolean isBackbone) {
        if (line == null || line.isEmpty()) {
            this.setBad(true);
            return;
        }

        // A line with fewer than three tab-separated columns is marked bad; non-numeric
        // coordinates make parseInt throw NumberFormatException instead.
        final String[] points = line.split("\t");

        if (points == null || points.length < 3) {
            this.setBad(true);
            return;
        }

        this.chr   = Utils.ChrAsInt(points[0]);
        this.start = Integer.parseInt(points[1]);
        this.stop  = Integer.parseInt(points[2]);

        this.isBackbone = isBackbone;

        // Columns after stop are kept as features: "chr1\t100\t200\t0.45\t1.9" gives features
        // ["0.45","1.9"], so getGC is 0.45, getEntropy 1.9 and getDust NaN.
        if (points.length > 3) this.features = Arrays.stream(points).skip(3).collect(Collectors.toList()).toArray(new String[0]);
    }

    /**
     * Same parsing, but every column index is shifted by offSet, so with offSet 2 the chromosome
     * is read from column 2 and at least six columns are needed.
     */
    public OneSeqBed(String line, boolean isBackbone, int offSet) {
        if (line == null || line.isEmpty()) {
            this.setBad(true);
            return;
        }

        final String[] points = line.split("\t");

        // The log-ratio column after the coordinates is needed too.
        if (points == null || points.length < 4 + offSet) {
            this.setBad(true);
            return;
        }

        this.chr   = Utils.ChrAsInt(points[0 + offSet]);
        this.start = Integer.parseInt(points[1 + offSet]);
        this.stop  = Integer.parseInt(points[2 + offSet]);

        this.isBackbone = isBackbone;

        if (points.length > 3 + offSet) this.features = Arrays.stream(points).skip(3 + offSet).collect(Collectors.toList()).toArray(new String[0]);

        // The length check above guarantees that features exists and has at least one element,
        // which is parsed as the log ratio.
        this.logRatio = Double.parseDouble(this.features[0]);
    }

    public OneSeqBed calculateLogRatio() {
        // With sample 50 and reference 100 this gives log2(0.5) = -1; a sample count of zero or
        // less is pinned to -4.0 rather than taking a log of zero.
        if (refCount > 20) {
            if (sampleCount <= 0) {
                logRatio = -4.0;
            } else {
                logRatio = Utils.signif(Utils.log2((double) sampleCount / (double) refCount), 4);
            }
        } else {
            this.setBad(true);
        }

        return this;
    }

    /**
     * Prefers the ratio of the mean per-window counts, and keeps those means in normSample and
     * normRef. For example, sample windows {10, 20} average 15 and reference windows {30} average
     * 30, giving -1. It falls back to the whole-interval ratio when either map is missing or empty
     * (the average is then absent), or when the result is not finite.
     */
    public OneSeqBed calculateNormLogRatio() {
        if (refCount > 20) {
            if (sampleCount <= 0) {
                this.logRatio = -4.0;
            } else {
                if (this.onTargetRefwindows == null || this.onTargetwindows == null) {
                    this.logRatio = Utils.signif(Utils.log2((double) sampleCount / (double) refCount), 4);
                } else {
                    final OptionalDouble onTargetwindowsAverage    = this.onTargetwindows.values()   .stream().mapToInt(i -> i).average();
                    final OptionalDouble onTargetRefwindowsAverage = this.onTargetRefwindows.values().stream().mapToInt(i -> i).average();
                    if (onTargetwindowsAverage.isPresent() && onTargetRefwindowsAverage.isPresent()) {
                        final double logRatio = Utils.signif(Utils.log2(onTargetwindowsAverage.getAsDouble() / onTargetRefwindowsAverage.getAsDouble()), 4);
                        if (Double.isFinite(logRatio)) {
                            this.normSample = onTargetwindowsAverage.getAsDouble();
                            this.normRef    = onTargetRefwindowsAverage.getAsDouble();
                            this.logRatio   = logRatio;
                        } else {
                            this.logRatio = Utils.signif(Utils.log2((double) sampleCount / (double) refCount), 4);
                        }
                    } else {
                        this.logRatio = Utils.signif(Utils.log2((double) sampleCount / (double) refCount), 4);
                    }
                }
            }
        } else {
            this.setBad(true);
        }

        return this;
    }

    /**
     * Maps logRatio to a correction step with uneven bounds: values in (-0.9, -0.25] give 0.5,
     * values at or below -0.9 give 1, values in (0.5, 0.9] give -0.5, and only values above 0.9
     * give -1, because 0.9 itself is caught by the third test. NaN fails every test and gives 0,
     * and the raw field is read without computing it.
     */
    public double getCorr() {
        final double red    = 0.9;
        final double orange = 0.5;

        if (this.logRatio <= -orange / 2 && this.logRatio > -red) return 0.5;
        if (this.logRatio <= -red) return 1;
        if (this.logRatio <= red && this.logRatio > orange) return -0.5;
        if (this.logRatio >= red) return -1;

        return 0;
    }

    /**
     * Divides the normSample and normRef already stored by the totals, so calculateNormCounts must
     * run first, and each further call divides again. For example, 300/1e6 against 600/2e6 gives
     * log2(1) = 0. Unlike calculateNormLogRatio(), a sample count of zero or less marks the
     * interval bad here.
     */
    public OneSeqBed calculateNormLogRatio(double counSample, double countRef) {
        if (refCount > 20) {
            if (sampleCount <= 0) {
                this.setBad(true);
            } else {
                if (counSample > 0 && countRef > 0) {
                    normSample /= counSample;
                    normRef /= countRef;
                    this.setLogRatio(Utils.log2(this.normSample / this.normRef));
                } else {
                    // Any non-positive total falls back to the plain count ratio.
                    return this.calculateLogRatio();
                }
            }
        } else {
            this.setBad(true);
        }

        return this;
    }


    public OneSeqBed calculateNormCounts() {
        if (refCount > 20) {
            if (sampleCount <= 0) {
                this.setBad(true);
            } else {
                // Coordinates are treated as inclusive, so 100..199 is 100 bases long.
                final int length = this.stop - this.start + 1;

                if (this.onTargetRefwindows == null || this.onTargetwindows == null) {
                    normSample = sampleCount;
                    normRef = refCount;
                } else {
                    final OptionalDouble onTargetwindowsAverage    = this.onTargetwindows.values()   .stream().mapToInt(i -> i).average();
                    final OptionalDouble onTargetRefwindowsAverage = this.onTargetRefwindows.values().stream().mapToInt(i -> i).average();
                    if (onTargetwindowsAverage.isPresent() && onTargetRefwindowsAverage.isPresent()) {
                        // A mean window count times the length gives a count estimate for the
                        // whole interval.
                        this.normSample = onTargetwindowsAverage.getAsDouble() * length;
                        this.normRef    = onTargetRefwindowsAverage.getAsDouble() * length;
                    } else {
                        this.normSample = sampleCount;
                        this.normRef = refCount;
                    }
                }
            }
        } else {
            this.setBad(true);
        }

        return this;
    }

    /**
     * Writes plain numbers with a decimal point, such as 1234.5, whatever the default locale.
     */
    private NumberFormat form = DecimalFormat.getInstance(Locale.ROOT);

    public OneSeqBed toLogRatio(Path file) {
        // The format settings are reapplied on every call; 0.123456 is written as "0.1235", and
        // grouping separators are suppressed.
        form.setMaximumFractionDigits(4);
        form.setGroupingUsed(false);
        final String signal   = form.format(this.logRatio);
        final String normSample = form.format(this.normSample);
        final String normRef    = form.format(this.normRef);
        // Columns: ID twice, chromosome name, start, stop, logRatio, normSample, normRef, backbone
        // flag. This writes the raw logRatio field and does not trigger getLogRatio.
        final String line       = this.getID() + "\t" + this.getID() + "\t" + this.getChrString() + "\t" + this.start + "\t" + this.stop + "\t" + signal + "\t" + normSample + "\t" + normRef + "\t" + this.isBackbone + "\n";

        try {
            // APPEND without CREATE needs the file to exist already. A write error is thrown.
            Files.write(file, line.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return this;
    }

    public String getID() {
        // Chromosome 23 from 100 to 200 gives "chrX:100-200".
        return this.getChrString() + ":" + this.start + "-" + this.stop;
    }

    /**
     * The feature getters read fixed positions 0 to 3 of the columns after stop, return NaN when a
     * column is absent, and throw NumberFormatException when it is not numeric.
     */
    public double getGC() {
        if (this.features != null && this.features.length > 0) {
            return Double.parseDouble(this.features[0]);
        } else {
            return Double.NaN;
        }
    }

    public double getEntropy() {
        if (this.features != null && this.features.length > 1) {
            return Double.parseDouble(this.features[1]);
        } else {
            return Double.NaN;
        }
    }

    public double getDust() {
        if (this.features != null && this.features.length > 2) {
            return Double.parseDouble(this.features[2]);
        } else {
            return Double.NaN;
        }
    }

    public double getMap() {
        if (this.features != null && this.features.length > 3) {
            return Double.parseDouble(this.features[3]);
        } else {
            return Double.NaN;
        }
    }

    public boolean isBad() {
        return isBad;
    }

    public void setBad(boolean bad) {
        isBad = bad;
    }

    public String toString() {
        // Uses the numeric chromosome, so chromosome 23 prints as "23:100-200" followed by a
        // newline, not "chrX".
        return this.chr + ":" + this.start + "-" + this.stop + "\n";
    }

    public void setP(boolean is) {
        this.isP = is;
    }

    public String toSampleCounts() {
        return this.getChrString() + "\t" + this.start + "\t" + this.stop + "\t" + this.sampleCount + "\n";
    }
}
