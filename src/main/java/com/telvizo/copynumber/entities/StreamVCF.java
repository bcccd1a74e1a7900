/*
 * Wraps one tab-separated variant line, or one row of a known-variant table, and derives allele
 * frequency, depth and identity from it. The line constructor splits column 8 on ';' into
 * key=value pairs held in infoMap. The table constructor instead takes average heterozygosity, its
 * standard error and an expected frequency, and for such rows the depth and DP4 getters return
 * fixed values. getAF prefers a stored frequency, then a B-allele frequency from DP4, then the AF1
 * field, and caches what it finds; a CN of 1 bends the stored frequency.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.copynumber.functional.Functions;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StreamVCF {

	private double expValue = Double.NaN;
	private String vcfLine = null;
	public double CN = 2;
	private ConcurrentHashMap<String, String> infoMap = new ConcurrentHashMap<>();
	private String[] fields;
	private double baf = Double.NaN;
	private double pValLOH = Double.NaN;
	private double aveHet = Double.NaN;
	private double aveHetSE = Double.NaN;
	public boolean isKnown = false;

	public double getExpValue() {

		// Falls back to getAF when the expected value is not finite, is exactly 0.5, or CN is not
		// above 1.
		if (!Double.isFinite(this.expValue) || expValue == 0.5 || !(CN > 1)) {
			return this.getAF();
		}
		return this.expValue;
	}

	public void setExpValue(double expValue) {
		this.expValue = expValue;
	}

	private double afVal = Double.NaN;
	private boolean isFromKnown = false;

	/**
	 * Returns 0.5 until a finite value has been set.
	 */
	public double getAveHet() {

		if (Double.isFinite(this.aveHet)) {
			return this.aveHet;
		}
		return 0.5;
	}

	public double getAveHetSE() {

		if (Double.isFinite(this.aveHetSE)) {
			return this.aveHetSE;
		}
		return 0.1;
	}

	public void setAfVal(double afVal) {
		this.afVal = afVal;
	}

	public StreamVCF(String line) {

		vcfLine = line;
		fields = vcfLine.split("\t");

		// Entries that do not split into exactly two parts on '=' are skipped. The map is
		// concurrent because the parallel stream inserts from several threads.
		Consumer<String> insertInfo = (field) -> {
			String[] entry = field.split("=");
			if (entry.length == 2) {
				infoMap.put(entry[0], entry[1]);
			}

			return;
		};

		Arrays.stream(fields[7].split(";")).parallel().forEach(insertInfo);

		if (this.hasInfoField("AF1")) {
			this.afVal = Double.parseDouble(this.infoMap.get("AF1"));
		}
	}

	public StreamVCF(String[] fields_, double exp_, boolean variation_) {
		this.isFromKnown = variation_;
		this.fields = fields_;
		// Average heterozygosity and its standard error come from columns 8 and 9; the given
		// expected value becomes the stored allele frequency.
		this.setAveHet(Double.parseDouble(fields_[7]));
		this.setAveHetSE(Double.parseDouble(fields_[8]));
		this.afVal = exp_;
		this.setpValLOH(1E-6);
	}

	public double getDP() {

		if (this.isFromKnown) {
			return 40.0;
		}

		// Throws NullPointerException when the line has no DP field, since parseDouble then
		// receives null.
		return Double.parseDouble(infoMap.get("DP"));
	}

	public int[] getDP4() { // forward ref, reverse ref, forward alt, reverse alt

		if (this.isFromKnown) {
			return new int[] { 0, 0, 20, 20 };
		}

		return Arrays.stream(infoMap.get("DP4").split(",")).mapToInt(Functions.StringtoIntMapper).toArray();
	}

	public boolean hasInfoField(String key) {
		if (this.isFromKnown && key.equalsIgnoreCase("DP")) {
			return true;
		}

		return infoMap.containsKey(key);
	}

	public String getChr() {
		return fields[0];
	}

	public int getPosition() {
		return Integer.parseInt(fields[1]);
	}

	public String getAlt() {

		if (isFromKnown) {
			Predicate<String> notRef = (x) -> !(x.equalsIgnoreCase("_") || x.equalsIgnoreCase("0"));
			// For table rows, the alternate is the first comma-separated entry of column 11 that
			// is neither "_" nor "0"; if none is left, get(0) throws IndexOutOfBoundsException.
			return Arrays.stream(fields[10].trim().split(",")).filter(notRef).collect(Collectors.toList()).get(0);
		}
		return fields[4];
	}

	public String getRef() {

		if (isFromKnown) {
			return fields[6];
		}
		return fields[3];
	}

	public double getAF() {
		if (Double.isFinite(afVal)) {
			// With CN 1, a stored frequency in (0.10, 0.50) is overwritten with 0.01 and one in
			// [0.50, 0.75) with 0.75, and these writes persist: 0.3 becomes 0.01.
			if (CN == 1) {
				if (afVal > 0.10 && afVal < (.50)) {
					afVal = 0.01;
				} else if (afVal >= (.50) && afVal < (0.75)) {
					afVal = 0.75;
				}
			}

			return afVal;
		}

		// Computed values are cached in afVal, so later calls take the first branch.
		this.afVal = this.calcBAF();
		if (Double.isFinite(this.afVal)) {
			return this.afVal;
		} else {

			String afrequency = this.getInfo("AF1");
			if (afrequency == null || afrequency.isEmpty()) {
				return Double.NaN;
			} else {
				this.afVal = Double.parseDouble(afrequency);
				return Double.parseDouble(afrequency);
			}
		}
	}

	/**
	 * Method to calculate B-allele frequency from the DP4 counts.
	 * 
	 * @return afValue, value of the B-allele frequency
	 */
	public double calcBAF() {

		if (Double.isFinite(baf)) {
			return this.baf;
		}

		try {
			int[] dp4 = this.getDP4();
			int dp = (int) this.getDP();
			if (dp == 0) {
				return Double.NaN;
			}
			// Fraction of the DP4 reads in the first two counts: 29,24,0,0 gives 53/53 = 1.0. A
			// zero DP, or any exception such as a missing DP4, gives NaN, which is recomputed on
			// the next call.
			baf = (double) (dp4[0] + dp4[1]) / (Arrays.stream(dp4).sum());

		} catch (Exception e) {
			return Double.NaN;
		}

		return baf;
	}

	public String getInfo(String key) {

		if (infoMap.containsKey(key)) {
			return infoMap.get(key);
		}

		return null;
	}

	/**
	 * Returns 1 when CN is below 1.5, else 0.
	 */
	public int getState() {
		if (this.CN < 1.5) {
			return 1;
		} else {
			return 0;
		}
	}

	public String toStringID() {

		return this.getChr() + ":" + this.getPosition() + " " + this.getRef() + "->" + this.getAlt();
	}

	/*******************************************************************
	 * Prints out the chromosome, position, end position, reference, alternate,
	 * average heterozygosity and its standard error, depth, expected value and
	 * the evaluated allele frequency in tab separated format.
	 * 
	 * @return a String seperated by tabs <b>"\t"</b> for each attribute in the
	 *         order as describe above.
	 ******************************************************************/
	@Override
	public String toString() {
		// The end column is position + 1, so each variant spans one base.
		int bedEnd = this.getPosition() + 1;
		
		return this.getChr() + "\t" + this.getPosition() + "\t" + bedEnd + "\t" + this.getRef() + "\t" + this.getAlt()
				+ "\t" + this.getAveHet() + "\t" + this.getAveHetSE() + "\t" + this.getDP() + "\t" + this.getExpValue()
				+ "\t" + this.getAF() + "\n";

	}

	public static void main(String[] args) {
		StreamVCF vcf = new StreamVCF(
				"chr1\t1064802\t.\tT\tC\t123.0\t.\tDP=54;DP4=29,24,0,0;STDP4=1,0,29,24;AF1=0.9814815;AN=3;MQ=41;RegionAverageDepth=0.32478634;IsKnownVariant=0;\tGT:PL:GQ\t1/1:0,0,0:14");
		int dp = (int) vcf.getDP();

		System.out.println(dp);
		System.out.println(vcf.toString());
	}

	public double getpValLOH() {
		return pValLOH;
	}

	public void setpValLOH(double pValLOH) {
		this.pValLOH = pValLOH;
	}

	public void setAveHet(double aveHet) {
		this.aveHet = aveHet;
	}

	public void setAveHetSE(double aveHetSE) {
		this.aveHetSE = aveHetSE;
	}

}
