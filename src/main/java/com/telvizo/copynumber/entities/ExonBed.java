/*
 * An interval built on StreamBed that also carries a gene name and an exon name, both empty by
 * default. Every constructor hands its arguments straight to the matching StreamBed constructor.
 */
package com.telvizo.copynumber.entities;

import htsjdk.samtools.SAMRecord;

import java.nio.file.Path;
import java.util.stream.Stream;

public class ExonBed extends StreamBed {

	private String GeneName = "";
	private String ExonName = "";

	public String getGeneName() {
		return GeneName;
	}

	public void setGeneName(String geneName) {
		GeneName = geneName;
	}

	public String getExonName() {
		return ExonName;
	}

	public void setExonName(String exonName) {
		ExonName = exonName;
	}


	public ExonBed(String chr, int chrIndex, int start, int stop, Stream<SAMRecord> coveringRecords) {
		super(chr, chrIndex, start, stop,coveringRecords);
	}

	public ExonBed(String chr, int chrIndex, int start, int stop) {
		super(chr, chrIndex, start, stop);
	}

	public ExonBed(BedEntry entry) {
		super(entry);
	}

	public ExonBed(){
		super();
	}

	/**
	 * The BAM path, ReferenceSequence and duplicates flag are used only by the StreamBed
	 * constructor.
	 */
	public ExonBed(BedEntry inbed, Path bamFile, ReferenceSequence rs, boolean duplicates){
		super(inbed,bamFile,rs,duplicates);
	}
}
