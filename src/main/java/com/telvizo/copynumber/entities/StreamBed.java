/*
 * Holds one called copy-number segment: its interval, sample and reference read counts, a log2
 * ratio and AMP/DEL/LOH flags, and derives copy number and call type from them. Segments are built
 * from coordinates, from another BedEntry, or by parsing tab-separated lines. Counts are then
 * accumulated and turned into a log2 ratio by one of the getLog2Ratio variants, which set the
 * deletion flag for negative ratios through setLogRatio. Getters such as isLOH and getCN, and
 * toString, write back into the flags and CN they read, so call order changes later results.
 * Segments sort by chromosome number, then start, then stop.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.copynumber.cnppet.utils.MathUtils;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/*********************************************************************
 * 
 * <p>
 * This class represents a Bed entry that uses streams. It is used in the
 * streaming implementation. Since this class extends {@link BedEntry}, the
 * naked BED format can be easily extracted.
 * </p>
 * 
 * <p>Refers to one segment call.</p>
 * 
 **********************************************************************/
public class StreamBed extends BedEntry implements Comparable<StreamBed> {

	/**
	 * Call labels read from and written to the seventh tab column; when parsing, any other label
	 * in that column is treated as LOH.
	 */
	protected static final String LOH = "LOH";
	protected static final String DEL = "DEL";
	protected static final String AMP = "AMP";
	/**
	 * Created lazily by updateInfo; when non-empty, toString appends its State, Suppress, Notes
	 * and HighLight values as extra columns.
	 */
	protected Map<String, Object> info;

	private NumberFormat form = DecimalFormat.getInstance();
	private boolean isAMP = false;

	/**
	 * Only consulted for LOH segments or a NaN logRatio; otherwise getDirection derives the sign
	 * from logRatio.
	 */
	private int direction = 0;
	private String state = "Algorithm generated";
	protected double scaledLogRatio = Double.NaN;

	protected int clone;

	private boolean isLOH = false;
	/**
	 * Starts at 2 and is rewritten by getCN, setCN and toString as well as by the parsing
	 * constructors.
	 */
	protected double CN = 2.0;
	private int refCounts = 0;
	private int sampleCounts = 0;
	private boolean isDel = false;
	/**
	 * A value of 1 or less makes getSize fall back to the distance between stop and start.
	 */
	private int size = 1;
	protected double logRatio = Double.NaN;
	/**
	 * File the writeLog2Ratio methods append to; only the constructor taking a Path sets it.
	 */
	private Path op = null;
	private boolean write = false;
	private ReferenceSequence ref;
	private byte[] seq;
	private boolean[] isKnown;
	public boolean isFiltered = false;
	/**
	 * Builders that collect the sample and reference reads for this segment; a stream built from
	 * them can be traversed only once.
	 */
	public Stream.Builder<SAMRecord> sampleStream = Stream.builder();
	public Stream.Builder<SAMRecord> refStream = Stream.builder();
	/**
	 * A stream can be traversed only once, so getKnownSNPs collects it and stores a fresh stream
	 * over the collected list.
	 */
	private Stream<KnownSNP> knownSNPs;
	private boolean hasKnowns = false;
	/**
	 * Stays NaN until setMedian is called; getMedian falls back to the mean while it is not
	 * finite.
	 */
	private double median = Double.NaN;
	private int hetPoints = 0;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * For non-LOH segments the sign of logRatio decides: -0.2 gives -1 and 0 gives 1. A NaN
	 * logRatio fails both comparisons and falls through to the stored direction.
	 */
	public int getDirection() {
		if (isLOH() == false) {
			if (logRatio < 0) {
				return -1;
			} else if (logRatio >= 0) {
				return 1;
			}
		}
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setAMP(boolean isAMP) {
		this.isAMP = isAMP;
	}

	/**
	 * AMP and DEL take precedence: either flag clears the stored LOH flag, and the cleared value
	 * stays even if that flag is later reset.
	 */
	public boolean isLOH() {
		if (isAMP) {
			isLOH = false;
		} else if (isDel) {
			isLOH = false;
		}

		return isLOH;
	}

	public double getLogRatio() {
		return logRatio;
	}

	public void setLOH(boolean isLOH) {
		this.isLOH = isLOH;
	}

	/**
	 * The extreme rules are checked first, so repeated calls give the same CN: logRatio -2 gives
	 * 0, 1.2 gives 4, -0.5 with CN 2 gives 1 and 0.5 with CN 2 gives 3. LOH always stores 0.
	 */
	public double getCN() {
		if (isLOH()) {
			CN = 0;
		} else {
			if (logRatio < -1.5) {
				CN = 0.0;
			} else if (logRatio > 0.95) {
				CN = 4;
			} else if (logRatio < -0.25 && CN == 2) {
				CN = 1;
			} else if (logRatio > 0.35 && CN < 3) {
				CN = CN + 1;
			}
		}
		return CN;
	}

	/**
	 * Adjusts the requested value by logRatio before storing it, and stores nothing while logRatio
	 * is NaN or infinite. Examples: logRatio -0.5 with cn 3 stores max(min(2, 1), 0) = 1; logRatio
	 * 0.5 with cn 2 stores 3; logRatio 0.1 stores cn unchanged.
	 */
	public void setCN(double cn) {
		if (Double.isFinite(logRatio)) {
			if (logRatio < -0.35 && cn != 1) {
				CN = Math.max(Math.min(cn - 1, 1), 0);
			} else if (logRatio > 0.35 && cn < 3) {
				CN = cn + 1;
			} else {
				CN = cn;
			}
		}

	}

	public int getRefCounts() {
		return refCounts;
	}

	public void setRefCounts(int refCounts) {
		this.refCounts = refCounts;
	}

	public int getSampleCounts() {
		return sampleCounts;
	}

	public void setSampleCounts(int sampleCounts) {
		this.sampleCounts = sampleCounts;
	}

	public void incrementSampleCount(int i) {
		this.sampleCounts = sampleCounts + i;

	}

	/**
	 * A negative running count gets one extra per increment: from -1, adding 5 gives 5.
	 */
	public void incrementRefCount(int i) {
		if (this.refCounts < 0) {
			this.refCounts += i + 1;
		} else {
			this.refCounts += i;
		}

	}

	/**
	 * Uses the stored size when it is above 1, otherwise the absolute interval length; for example
	 * start 100, stop 600 with size 0 gives 500.
	 */
	public int getSize() {
		if (this.size <= 1) {
			return Math.abs(this.stop - this.start);
		} else {
			return Math.abs(this.size);
		}
	}

	public void setSize(int size) {
		this.size = size;
	}

	public Stream.Builder<SAMRecord> getSampleStream() {
		return sampleStream;
	}

	public void setSampleStream(Stream.Builder<SAMRecord> sampleStream) {
		this.sampleStream = sampleStream;
	}

	public Stream.Builder<SAMRecord> getRefStream() {
		return refStream;
	}

	public void setRefStream(Stream.Builder<SAMRecord> refStream) {
		this.refStream = refStream;
	}

	/**
	 * Flattens the known SNPs into one stream, each preceded by its companion SNPs. The stored
	 * stream is consumed and replaced by a new stream over the collected list, so repeated calls
	 * see the same SNPs. With no SNPs set it returns an empty stream.
	 */
	public Stream<KnownSNP> getKnownSNPs() {

		if (knownSNPs == null) {
			return Stream.empty();
		}

		List<KnownSNP> knownSnplist = knownSNPs.collect(Collectors.toList());

		Stream.Builder<KnownSNP> knownSnpStream = Stream.builder();

		knownSnplist.forEach(knownSnp -> {
			if (!(knownSnp.companionSNPs.isEmpty())) {
				knownSnp.companionSNPs.forEach(companion -> knownSnpStream.add(companion));
			}
			knownSnpStream.add(knownSnp);
		});

		knownSNPs = knownSnplist.stream();

		return knownSnpStream.build();
	}

	public int getHetPoints() {
		return hetPoints;
	}

	public double getMedian() {
		if (Double.isFinite(median)) {
			return median;
		} else {
			return this.getMean();
		}
	}

	/*******************************************************************
	 * Constructor for Stream bed
	 * 
	 * @param chr_
	 * @param chrIndex_
	 * @param start_
	 * @param stop_
	 * @param inputStream_
	 ******************************************************************/
	public StreamBed(String chr_, int chrIndex_, int start_, int stop_, Stream<SAMRecord> inputStream_) {
		super(chr_, chrIndex_, start_, stop_);

		// Size is stop minus start, for example 1000 to 2500 gives 1500.
		this.size = stop_ - start_;
	}

	/*******************************************************************
	 * Constructor for a StreamBed for a empty (on input) stream.
	 *
	 * @param chr_
	 * @param chrIndex_
	 * @param start_
	 * @param stop_
	 ******************************************************************/
	public StreamBed(String chr_, int chrIndex_, int start_, int stop_) {
		super(chr_, chrIndex_, start_, stop_);
		this.size = stop_ - start_;

	}

	public StreamBed(BedEntry bed) {
		super(bed.chr, bed.getChrIndex(), bed.getStart(), bed.getStop());
		this.size = bed.getStop() - bed.getStart();

	}

	/**
	 * AGW layout: chr in column 1, start 3, stop 4, point count 5, amplification and deletion log2
	 * values 6 and 7. A finite non-zero amplification makes an AMP call, else a finite non-zero
	 * deletion a DEL call. Throws when both values are non-finite, and always throws when agw is
	 * false.
	 */
	public StreamBed(String line, boolean agw) throws Exception {

		if (agw) {
			String[] split = line.split("\t");
			this.chr = split[1];
			this.start = Integer.parseInt(split[3]);
			this.stop = Integer.parseInt(split[4]);
			this.numPoints = Integer.parseInt(split[5]);

			double log2MinorAllele = Double.parseDouble(split[6]);
			double log2MajorAllele = Double.parseDouble(split[7]);

			if (!Double.isFinite(log2MinorAllele) && !Double.isFinite(log2MajorAllele)) {
				throw new Exception("no logRatio");
			} else {
				// Column 6 is checked first, so when both values are finite and non-zero only the
				// AMP call is made. Finite zeros in both columns make no call and leave logRatio
				// NaN. The flags are set directly, not through setLogRatio.
				if (Double.isFinite(log2MinorAllele) && log2MinorAllele != 0) {
					this.setAMP(true);
					this.logRatio = log2MinorAllele;
				} else if (Double.isFinite(log2MajorAllele)) {
					if (log2MajorAllele != 0) {
						this.setDel(true);
						this.logRatio = log2MajorAllele;
					}
				}
			}
		} else {
			throw new Exception("Only  for AGW output");
		}
	}

	/*******************************************************************
	 * Constructor that takes a bed line as string and constructs an object.
	 * 
	 * @param line_ A tab-separated bed line.
	 ******************************************************************/
	public StreamBed(String line_) {
		// Expects at least seven tab columns: chr, start, stop, log2 ratio, point count, CN and
		// call label, with an optional state in column eight. Any parse or index failure is
		// printed and swallowed, which leaves the fields read so far and defaults for the rest.
		try {
			String[] linesplit = line_.split("\t");

			this.chr = linesplit[0];
			this.start = Integer.parseInt(linesplit[1]);
			this.stop = Integer.parseInt(linesplit[2]);
			this.logRatio = Double.parseDouble(linesplit[3]);
			this.numPoints = Integer.parseInt(linesplit[4]);
			this.CN = Double.parseDouble(linesplit[5]);
			this.isFiltered = false;

			// AMP clears the DEL and LOH flags; DEL sets only the deletion flag; LOH and any
			// unrecognised label set the LOH flag.
			switch (linesplit[6]) {
			case AMP:
				this.setDel(false);
				this.setLOH(false);
				break;
			case DEL:
				this.setDel(true);

				break;
			case LOH:
				this.setLOH(true);
				break;
			default:
				this.setLOH(true);
				break;
			}

			if (linesplit.length > 7) {
				if (linesplit[7] != null && !linesplit[7].isEmpty()) {
					this.state = linesplit[7];
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses the same way but at caller-chosen column positions. It reads no point count or state
	 * column, and parse or index failures propagate to the caller.
	 */
	public StreamBed(String line_, int chrColumn, int startCol, int endCol, int log2RatioColumn, int cnColumn,
			int stateCol) {
		String[] linesplit = line_.split("\t");

		this.chr = linesplit[chrColumn];
		this.start = Integer.parseInt(linesplit[startCol]);
		this.stop = Integer.parseInt(linesplit[endCol]);
		this.logRatio = Double.parseDouble(linesplit[log2RatioColumn]);
		this.CN = Double.parseDouble(linesplit[cnColumn]);
		this.isFiltered = false;

		switch (linesplit[stateCol]) {
		case AMP:
			this.setDel(false);
			this.setLOH(false);
			break;
		case DEL:
			this.setDel(true);

			break;
		case LOH:
			this.setLOH(true);
			break;
		default:
			this.setLOH(true);
			break;
		}

	}

	/***
	 * Calculates log2Ratio, based on sample and ref counts as supplied by the
	 * StreamBed
	 */
	public static double getLog2Ratio(StreamBed bed) {

		// Needs more than 20 reference reads, otherwise the result is NaN. A zero sample count is
		// raised to 1 on the segment so the log stays finite: 0 sample and 40 reference reads give
		// log2(1/40) ≈ -5.32. The -3 branch is reached only with a negative sample count.
		if (bed.sampleCounts >= 0 && bed.refCounts > 20) {

			if (bed.sampleCounts == 0) {
				bed.sampleCounts = 1;
			}
			double ratio = (double) bed.sampleCounts / (bed.refCounts);
			double log2Ratio = MathUtils.log2(ratio);
			bed.setLogRatio(log2Ratio);

			return log2Ratio;
		} else if (bed.refCounts > 20) {

			bed.setLogRatio(-3);
			return -3;

		}
		bed.setLogRatio(Double.NaN);
		return Double.NaN;
	}

	/**
	 * Works like getLog2Ratio on this instance, except that the zero-to-one bump happens before
	 * the checks and persists even when the result is NaN. Example: 30 sample and 60 reference
	 * reads give log2(0.5) = -1, which also sets the deletion flag.
	 */
	public double getLog2RatioMethod() {

		if (this.sampleCounts == 0) {
			this.sampleCounts = 1;
		}

		if (this.sampleCounts > 0 && this.refCounts > 20) {

			double ratio = (double) this.sampleCounts / (this.refCounts);
			double log2Ratio = MathUtils.log2(ratio);
			this.setLogRatio(log2Ratio);

			return log2Ratio;

		}

		else if (this.refCounts > 20) {

			this.setLogRatio(-3);

			return -3;

		} else {
			this.setLogRatio(Double.NaN);
			return Double.NaN;
		}
	}

	/***
	 * Calculates log2Ratio, and update the calling StreamBed
	 */
	public StreamBed getLog2RatioEntry() {

		// Same computation as getLog2RatioMethod, but returns this so calls can be chained.
		if (this.sampleCounts == 0) {
			this.sampleCounts = 1;
		}

		if (this.sampleCounts > 0 && this.refCounts > 20) {

			this.setLogRatio(MathUtils.log2((double) this.sampleCounts / this.refCounts));

			return this;

		} else if (this.refCounts > 20) {

			this.setLogRatio(-3);

			return this;

		} else {
			this.setLogRatio(Double.NaN);
			return this;
		}
	}

	/**
	 * Only a finite negative ratio touches the deletion flag, and it only ever sets it, so a later
	 * positive ratio leaves an earlier DEL flag in place.
	 */
	public void setLogRatio(double log2Ratio) {

		if (Double.isFinite(log2Ratio)) {
			if (log2Ratio < 0) {
				isDel = true;
			}
		}
		this.logRatio = log2Ratio;
	}

	/***
	 * Experimental
	 * 
	 * @param Bed
	 *            entry
	 * @return The log2 Ratio as a double.
	 */
	public static double writeLog2Ratio(StreamBed bed) {

		// Line layout: name, "chr" plus chromosome index, start, stop, name again, then the ratio.
		// APPEND does not create the file, so op must already exist. Write errors are printed and
		// the ratio is still returned, and nothing is written when the result is NaN.
		String output = bed.getName() + "\t" + "chr" + bed.getChrIndex() + "\t" + bed.getStart() + "\t" + bed.getStop()
				+ "\t" + bed.getName();

		if (bed.sampleCounts > 0 && bed.refCounts > 20) {
			double ratio = (double) bed.sampleCounts / bed.refCounts;
			double log2Ratio = MathUtils.log2(ratio);
			bed.setLogRatio(log2Ratio);

			output += "\t" + log2Ratio + "\n";
			try {
				Files.write(bed.op, output.getBytes(), StandardOpenOption.APPEND);

			} catch (IOException e) {
				e.printStackTrace();
			}

			return log2Ratio;
		} else if (bed.refCounts > 20) {

			bed.setLogRatio(-3);

			output += "\t" + -3.0 + "\n";
			try {
				Files.write(bed.op, output.getBytes(), StandardOpenOption.APPEND);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return -3;
		}
		bed.setLogRatio(Double.NaN);
		return Double.NaN;
	}

	/*******************************************************************
	 * Experimental 
	 * @param bed
	 * @return the calculated log ratio, or NaN if it is not finite
	 ******************************************************************/
	public static double writeLog2RatioEntry(StreamBed bed) {

		String output = bed.getName() + "\t" + "chr" + bed.getChrIndex() + "\t" + bed.getStart() + "\t" + bed.getStop()
				+ "\t" + bed.getName();

		// Uses the logRatio already stored on the segment instead of recomputing it from counts.
		double ratio = bed.getCalculatedLogRatio();

		// Appends the window's line to op in writeLog2Ratio's columns.
		if (Double.isFinite(ratio)) {

			output += "\t" + ratio + "\n";
			try {
				Files.write(bed.op, output.getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ratio;

		}
		return Double.NaN;
	}

	public double getCalculatedLogRatio() {
		return this.logRatio;
	}

	/**
	 * Example: chromosome index 3, start 100, stop 200 gives chr3:100-200.
	 */
	public String getName() {
		return "chr" + this.getChrIndex() + ":" + this.getStart() + "-" + this.getStop();
	}

	public StreamBed() {
	}

	/**
	 * Copies the interval and sets the output path for the write methods. It then requests the
	 * reference bases from start - 1 to stop + 1, naming the chromosome via MathUtils.IntAsChr,
	 * and upper-cases them.
	 */
	public StreamBed(BedEntry entry_, Path outPut, ReferenceSequence ref_, boolean arbAddition_) {

		this(entry_);

		op = outPut;
		write = true;
		ref = ref_;

		try {
			seq = ref.getSequence(MathUtils.IntAsChr(this.getChrIndex()), this.getStart() - 1, this.getStop() + 1);
			seq = new String(seq).toUpperCase().getBytes();
		} catch (IOException e) {
			// sequence stays unset if the reference cannot be read
		}
	}

	public static void main(String[] args) {
	}

	/***********************
	 * Sets the score.
	 * 
	 * @param score
	 *            as double
	 ******************************************************************/
	public void setScore(double score_) {

		this.score = score_;
	}

	/*******************************************************************
	 * 
	 * @param a
	 *            - StreamBed to merge with
	 * @param gap
	 *            - Gap to allow between intervals
	 * @return - StreamBed merged with StreamBed
	 ******************************************************************/
	public StreamBed mergeWith(StreamBed a, int gap) {
		// Merges only on the same chromosome index, with equal deletion flags, when a starts no
		// more than gap after this stops; a negative distance from overlap also qualifies.
		// Otherwise it returns this unchanged. Example: this 100-200 and a 250-400 with gap 50
		// merge to 100-400.
		if (this.getChrIndex() == a.getChrIndex()) {
			if (this.isDel == a.isDel) {
				if (a.start - this.stop <= gap) {

					BedEntry merge = new BedEntry(this.chr, this.getChrIndex(), Math.min(start, a.getStart()),
							Math.max(stop, a.getStop()));

					StreamBed result = new StreamBed(merge);

					// The ratio is the plain average of both segments, not weighted by length. The
					// result keeps the larger score and the widest index range, numPoints becomes
					// that index span, and the mean is set to the averaged ratio.
					result.setLogRatio((this.logRatio + a.getCalculatedLogRatio()) / 2.0);
					result.setScore(Math.max(this.score, a.score));
					result.setStartAndEndIndices(Math.min(this.getStartIndex(), a.getStartIndex()),
							Math.max(this.getEndIndex(), a.getEndIndex()));
					result.numPoints = result.getEndIndex() - result.getStartIndex();
					result.setMean((float) result.logRatio);

					return result;

				}
			}
		}

		return this;
	}

	@Override
	public String toString() {

		// Label precedence: DEL, then AMP, then LOH overrides both. An LOH segment also has CN
		// reset to 2 before getCN recalculates it for the output.
		String state = "NA";
		if (this.isDel()) {
			state = DEL;
		} else if (this.isAmp()) {
			state = AMP;
		}

		if (this.isLOH()) {
			state = LOH;
			CN = 2;
		}

		form.setMaximumFractionDigits(4);
		String output = form.format(this.logRatio);

		// Columns: chr, start, stop, ratio to at most four decimals, point count, CN, call label,
		// size and state. Calling getCN here can change the stored CN.
		output = chr + "\t" + this.getStart() + "\t" + this.getStop() + "\t" + output + "\t" + this.getNumPoints() + "\t"
				+ this.getCN() + "\t" + state + "\t" + this.getSize() + "\t" + this.getState() + "\n";

		// A default State is put into info before the extra columns are written, so printing
		// changes the map.
		if (info != null && !info.isEmpty()) {
			if (info.get("State") == null) {
				this.updateInfo("State", "Algorithm generated");
			}

			output += (info.get("State") == null ? "" : info.get("State")) + "\t"
					+ (info.get("Suppress") == null ? "" : info.get("Suppress")) + "\t"
					+ (info.get("Notes") == null ? "" : info.get("Notes")) + "\t"
					+ (info.get("HighLight") == null ? "" : info.get("HighLight")) + "\t";
		}
		return output;
	}

	public void updateInfo(String key, String value) {

		if (info == null) {
			info = new HashMap<String, Object>();
		}

		info.put(key, value);
	}

	public boolean isDel() {
		return this.isDel;
	}

	public void setDel(boolean del_) {
		this.isDel = del_;
	}

	/**
	 * Stores the stream and marks known SNPs as present; getKnownSNPs reads it later.
	 */
	public void setKnownSNP(Stream<KnownSNP> snps) {
		if (snps == Stream.<KnownSNP>empty()) {
			return;
		}
		this.knownSNPs = snps;
		this.hasKnowns = true;
	}

	public void setKnownSNP(Stream<KnownSNP> snps, double cn) {

		// The CN update is lazy: setCN runs on each SNP only when the stored stream is consumed,
		// for example inside getKnownSNPs.
		knownSNPs = snps.map(snp -> {
			snp.setCN(cn);
			return snp;
		});

		hasKnowns = true;
	}

	public boolean isAmp() {

		if (Double.isFinite(this.logRatio)) {
			// A finite positive ratio counts as AMP when the AMP flag is set, or when neither the
			// DEL nor the LOH flag is set. NaN is never AMP.
			if (this.logRatio > 0 && ((!isDel && !isLOH) || isAMP)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Codes are 1 for AMP, -1 for DEL, 0 for LOH and 2 for none, checked in that order, so AMP
	 * wins when several apply.
	 */
	public int getType() {
		if (this.isAmp()) {
			return 1;
		} else if (this.isDel()) {
			return -1;
		} else if (this.isLOH()) {
			return 0;
		}

		return 2;
	}

	public void setMedian(double median) {
		this.median = median;
	}

	public void setHetPoints(int hetPoints) {
		this.hetPoints = hetPoints;
	}

	@Override
	public int compareTo(StreamBed o) {
		// Maps chrX, chrY and chrM to 23, 24 and 25. Other names lose the first "chr" and are
		// parsed as integers, throwing NumberFormatException if that fails. Ties are broken by
		// start, then stop.
		int thisChr = -1;
		if (chr.equalsIgnoreCase("chrX")) {
			thisChr = 23;
		} else if (chr.equalsIgnoreCase("chrY")) {
			thisChr = 24;
		} else if (chr.equalsIgnoreCase("chrM")) {
			thisChr = 25;
		} else {
			thisChr = Integer.parseInt(this.chr.replaceFirst("chr", ""));
		}

		int otherChr = -1;
		if (o.chr.equalsIgnoreCase("chrX")) {
			otherChr = 23;
		} else if (o.chr.equalsIgnoreCase("chrY")) {
			otherChr = 24;
		} else if (o.chr.equalsIgnoreCase("chrM")) {
			otherChr = 25;
		} else {
			otherChr = Integer.parseInt(o.chr.replaceFirst("chr", ""));
		}

		int diff = thisChr - otherChr;

		if (diff == 0) {
			diff = this.start - o.start;
		}
		if (diff == 0) {
			diff = this.stop - o.stop;
		}

		return diff;
	}

	@Override
	public void setStartIndex(int lowIndex) {
		startIndex = lowIndex;
	}

	public int getClone() {
		return clone;
	}

	public void setClone(int clone_) {
		this.clone = clone_;
	}

	public double getScaledLogRatio() {
		return scaledLogRatio;
	}

	public void setScaledLogRatio(double scaledLogRatio_) {
		this.scaledLogRatio = scaledLogRatio_;
	}

}
