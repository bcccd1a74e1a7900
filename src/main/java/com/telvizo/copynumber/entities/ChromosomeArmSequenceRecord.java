/*
 * Wraps an htsjdk SAMSequenceRecord together with an int array of split positions, passing name,
 * length, assembly, species and index reads and writes straight through to the wrapped record. The
 * constructor checks the assembly and the split count before accepting the array. Equality,
 * hashing and the copy made by clone all rest on the wrapped record, while ordering comes from
 * Utils.ChrAsInt applied to the sequence name.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

import htsjdk.samtools.SAMSequenceRecord;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;

public class ChromosomeArmSequenceRecord implements java.lang.Comparable{

	private static Logger logger = Logger.getLogger(ChromosomeArmSequenceRecord.class);

	/**
	 * The caller's record itself is held, so setters such as setSequenceLength change that same
	 * record.
	 */
	private final SAMSequenceRecord samSequenceRecord;

	public SAMSequenceRecord getSamSequenceRecord() {
		return samSequenceRecord;
	}

	private int[] splits;


  public ChromosomeArmSequenceRecord(SAMSequenceRecord samSequenceRecord , int[] splits){
		this.samSequenceRecord = samSequenceRecord;

		// Accepted as is when the assembly is null or hg19 (in any case) and exactly four splits
		// are given. A null splits array throws NullPointerException here.
		if((samSequenceRecord.getAssembly() == null || samSequenceRecord.getAssembly().equalsIgnoreCase("hg19")) && splits.length == 4) {
			this.splits = splits;
		}else if(samSequenceRecord.getAssembly() == null || samSequenceRecord.getAssembly().equalsIgnoreCase("hg19") || splits.length != 4){
			logger.error("Only  supported for hg19 build assembly\t" + samSequenceRecord.getSequenceName() + "\tAssembly\t" + samSequenceRecord.getAssembly() + "\tsplits\t" + splits.length);
			throw new IllegalArgumentException("Only  supported for hg19 build assembly\t" + samSequenceRecord.getSequenceName() + "\tAssembly\t" + samSequenceRecord.getAssembly() + "\tsplits\t" + splits.length);
		}else {
			// a different assembly with four splits is accepted, but reported
			this.splits = splits;
			logger.error("Assembly name is not hg19");
		}

	}

	public String getSequenceName() {
		return samSequenceRecord.getSequenceName();
	}

	public int getSequenceLength() {
		return samSequenceRecord.getSequenceLength();
	}

	public void setSequenceLength(final int length) {
		samSequenceRecord.setSequenceLength(length);
	}


	public String getAssembly() {
		return samSequenceRecord.getAssembly();
	}

	public void setAssembly(final String assembly) {
		samSequenceRecord.setAssembly(assembly);
	}

	public String getSpecies() {
		return samSequenceRecord.getSpecies();
	}


	public void setSpecies(final String species) {
		samSequenceRecord.setSpecies(species);
	}

	public int getSequenceIndex() {
		return samSequenceRecord.getSequenceIndex();
	}

	public void setSequenceIndex(final int value) {
		samSequenceRecord.setSequenceIndex(value);
	}

	public boolean isSameSequence(final SAMSequenceRecord that) {

		return samSequenceRecord.isSameSequence(that);
	}

	public boolean isSameASequence(final ChromosomeArmSequenceRecord that) {
		return samSequenceRecord.isSameSequence(that.getSamSequenceRecord());
	}

	private URI makeURI(String uri) throws URISyntaxException {
		URI result;

			result = new URI(uri);
			// A string with no scheme, such as a bare path, is rebuilt with the file scheme while
			// its other components are kept.
			if (result.getScheme() == null) {
				// presuming it's a file
				result
						= new URI(
						"file",
						result.getUserInfo(),
						result.getHost(),
						result.getPort(),
						result.getPath(),
						result.getQuery(),
						result.getFragment());
			}


		return result;
	}

	/**
	 * Compares only the wrapped records and ignores splits, so two records with different splits
	 * can be equal, which matches hashCode.
	 */
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ChromosomeArmSequenceRecord)) {
			return false;
		}
		ChromosomeArmSequenceRecord that = (ChromosomeArmSequenceRecord) o;

		return samSequenceRecord.equals(that.getSamSequenceRecord());
	}

	@Override
	public int hashCode() {
		return samSequenceRecord.hashCode();
	}



	/**
	 * Clones the wrapped record but passes the same splits array, so both copies share it. Going
	 * through the constructor reruns the assembly and split checks.
	 */
	public final ChromosomeArmSequenceRecord clone() {

		SAMSequenceRecord samClone =  getSamSequenceRecord().clone();
		ChromosomeArmSequenceRecord chrArmClone = new ChromosomeArmSequenceRecord(samClone,splits);
		return chrArmClone;
	}

	public int[] getSplits() {
		return splits;
	}

	public void setSplits(int[] splits) {
		this.splits = splits;
	}

	@Override
	public String toString() {
		return String.format("SAMSequenceRecord(name=%s,length=%s,dict_index=%s,assembly=%s)", getSequenceName(), getSequenceLength(), getSequenceIndex(), getAssembly());
	}

	/**
	 * Orders by the integer that Utils.ChrAsInt gives for each sequence name. Any other kind of
	 * object compares as 0.
	 */
	@Override
	public int compareTo(Object other) {
		if(other instanceof  ChromosomeArmSequenceRecord) {
			return Integer.valueOf(Utils.ChrAsInt(this.getSequenceName())).compareTo(Utils.ChrAsInt(((ChromosomeArmSequenceRecord) other).getSequenceName()));
		}
		else{
			return 0;
		}
	}
}
