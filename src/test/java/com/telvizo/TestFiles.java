/*
 * Builds small, reproducible genomic fixtures on disk for tests: random contigs from a seed, a
 * FASTA and its index, a cytoband table, a coordinate-sorted header, reads copied from the
 * contigs, and an indexed BAM. The contig map returned by contigs is the shared input. fasta,
 * cytobands, header and read all take it, so every file agrees on names, lengths and bases.
 */
package com.telvizo;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.reference.FastaSequenceIndexCreator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Writes the small inputs the tests read: FASTA with .fai, BAM with .bai, cytoband table.
 */
public final class TestFiles {

	private TestFiles() {
	}

	/** Random bases per contig, the same for the same seed. */
	public static Map<String, String> contigs(long seed, Object... nameAndLength) {
		// A fixed seed gives the same bases on every run.
		Random random = new Random(seed);
		Map<String, String> contigs = new LinkedHashMap<>();
		// Arguments alternate a String name and an Integer length; an odd count or other types
		// throw.
		for (int i = 0; i < nameAndLength.length; i += 2) {
			StringBuilder bases = new StringBuilder();
			for (int b = 0; b < (Integer) nameAndLength[i + 1]; b++) {
				bases.append("ACGT".charAt(random.nextInt(4)));
			}
			contigs.put((String) nameAndLength[i], bases.toString());
		}
		return contigs;
	}

	public static Path fasta(Path dir, Map<String, String> contigs) throws IOException {
		StringBuilder text = new StringBuilder();
		contigs.forEach((name, bases) -> {
			text.append('>').append(name).append('\n');
			// Sixty bases per line; the last line is shorter when the length is not a multiple of
			// 60.
			for (int i = 0; i < bases.length(); i += 60) {
				text.append(bases, i, Math.min(bases.length(), i + 60)).append('\n');
			}
		});
		Path fasta = Files.write(dir.resolve("ref.fa"), text.toString().getBytes());
		// Writes ref.fa.fai next to the FASTA, overwriting any existing one.
		FastaSequenceIndexCreator.create(fasta, true);
		return fasta;
	}

	/** Two acen bands per contig, around its middle; the last band ends at the contig's length. */
	public static Path cytobands(Path dir, Map<String, String> contigs) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add("#chrom\tchromStart\tchromEnd\tname\tgieStain");
		contigs.forEach((name, bases) -> {
			// For a 10000-base contig the bands are 0-4000, 4000-5000, 5000-6000 and 6000-10000;
			// contigs shorter than 2000 bases give negative coordinates.
			int len = bases.length(), mid = len / 2;
			lines.add(name + "\t0\t" + (mid - 1000) + "\tp11\tgneg");
			lines.add(name + "\t" + (mid - 1000) + "\t" + mid + "\tp10\tacen");
			lines.add(name + "\t" + mid + "\t" + (mid + 1000) + "\tq10\tacen");
			lines.add(name + "\t" + (mid + 1000) + "\t" + len + "\tq11\tgneg");
		});
		return Files.write(dir.resolve("cytoband.txt"), lines);
	}

	public static SAMFileHeader header(Map<String, String> contigs) {
		SAMFileHeader header = new SAMFileHeader();
		contigs.forEach((name, bases) -> header.addSequence(new SAMSequenceRecord(name, bases.length())));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		return header;
	}

	/** A mapped read of the reference's bases at 1-based start, with one base changed if alt is not 0. */
	public static SAMRecord read(SAMFileHeader header, Map<String, String> contigs, String name, String contig, int start,
			int length, int altAt, char alt) {
		SAMRecord record = new SAMRecord(header);
		record.setReadName(name);
		record.setReferenceName(contig);
		record.setAlignmentStart(start);
		record.setCigarString(length + "M");
		// start is 1-based, so start - 1 indexes the contig string; the contig must hold start - 1
		// + length bases or substring throws.
		char[] bases = contigs.get(contig).substring(start - 1, start - 1 + length).toCharArray();
		// A base is changed only when altAt lies inside the read: start 100 with length 50 covers
		// 100 to 149, and altAt 0 never falls inside.
		if (altAt >= start && altAt < start + length) {
			bases[altAt - start] = alt;
		}
		record.setReadBases(new String(bases).getBytes());
		byte[] qualities = new byte[length];
		// Uniform base quality 30 and mapping quality 60.
		java.util.Arrays.fill(qualities, (byte) 30);
		record.setBaseQualities(qualities);
		record.setMappingQuality(60);
		return record;
	}

	public static Path bam(Path dir, String name, SAMFileHeader header, List<SAMRecord> records) {
		Path bam = dir.resolve(name + ".bam");
		// presorted is false, so the writer orders the records itself by the header's sort order.
		// Closing the writer at the end of the try block finishes the BAM and its .bai.
		try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
			records.forEach(writer::addAlignment);
		}
		return bam;
	}
}
