/*
 * Writes a small VCF with four records before each test and reads it back through VCFStreamer,
 * checking which records become StreamVCF entries, their DP4-based fractions and INFO lookups. It
 * also covers known-row parsing, per-file streams, the known-variant text file and grouping four
 * files into Fisher-compatible streams. Each test gets a fresh temp directory and a freshly
 * written file, so tests never share state.
 */
package com.telvizo.copynumber.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.entities.entityhandlers.VCFStreamer;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VortexStream;

import htsjdk.samtools.SAMSequenceRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VcfTest {

	/**
	 * JUnit injects a new directory for every test because the field is not static, and writeVcf
	 * fills it before each test.
	 */
	@TempDir
	Path dir;
	Path vcf;

	/**
	 * getVcfHeader is expected to return exactly these three lines, trailing newline included, so
	 * any change here must keep that match.
	 */
	static final String HEADER = "##fileformat=VCFv4.2\n##INFO=<ID=DP,Number=1,Type=Integer>\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\n";

	@BeforeEach
	void writeVcf() throws Exception {
		// The records are out of coordinate order (chr11 before chr1) so the comparator is
		// exercised, and only the two single-base, single-ALT rows are expected back as entries.
		vcf = Files.write(dir.resolve("a.vcf"), (HEADER
				+ "chr11\t300\t.\tC\tT\t50\t.\tDP=30;DP4=3,0,20,7;IsKnownVariant=1\tGT\t0/1\n"
				+ "chr1\t100\t.\tA\tG\t50\t.\tDP=40;DP4=10,10,10,10;AF1=0.5;FLAG\tGT\t0/1\n"
				+ "chr11\t400\t.\tG\tGA\t50\t.\tDP=12;DP4=1,1,5,5\tGT\t0/1\n"
				+ "chr2\t500\t.\tT\tC,A\t50\t.\tDP=12;DP4=1,1,5,5\tGT\t1/2\n").getBytes());
	}

	private static List<String> ids(Stream<StreamVCF> s) {
		return s.map(StreamVCF::toStringID).collect(Collectors.toList());
	}

	@Test
	void parsesSingleBaseRecordsAndTheirAlleleFractions() throws Exception {
		VCFStreamer streamer = new VCFStreamer(vcf);
		assertEquals(HEADER, streamer.getVcfHeader());
		List<StreamVCF> entries = streamer.getVcfEntries().sorted(Functions.vcfComaprator).collect(Collectors.toList());
		assertEquals(Arrays.asList("chr1:100 A->G", "chr11:300 C->T"), ids(entries.stream()));
		StreamVCF het = entries.get(0), known = entries.get(1);
		assertEquals(40.0, het.getDP());
		// DP4=10,10,10,10 gives 20 reference reads out of 40, so 0.5; for the known row
		// DP4=3,0,20,7 gives 3 of 30, the expected 0.1.
		assertEquals(0.5, het.calcBAF());
		assertEquals(0.1, known.calcBAF());
		assertEquals("1", known.getInfo("IsKnownVariant"));
		// An INFO key with no value, such as FLAG, yields null rather than an empty string.
		assertTrue(het.getInfo("FLAG") == null);
		// The third column is POS + 1, so 100 becomes 101.
		assertEquals("chr1\t100\t101\tA\tG\t0.5\t0.1\t40.0\t0.5\t0.5\n", het.toString());
		het.CN = 1;
		assertEquals(0.75, het.getAF());
		assertEquals(1, het.getState());
		// With DP4 all zero the fraction is 0.0 / 0, which Java evaluates to NaN rather than
		// throwing.
		StreamVCF noCounts = new StreamVCF("chr3\t7\t.\tA\tC\t1\t.\tDP=0;DP4=0,0,0,0\tGT\t0/1");
		assertTrue(Double.isNaN(noCounts.calcBAF()));
		// Without a DP key in INFO, getDP throws instead of returning a default.
		assertThrows(NullPointerException.class, () -> new StreamVCF("chr3\t7\t.\tA\tC\t1\t.\tAF1=0.2\tGT\t0/1").getDP());
	}

	@Test
	void knownRowsCarryFixedDepthAndTheirFirstAllele() {
		// The row is split on tabs; the expected values show the reference coming from column 6
		// and the alt from the comma list in the last column. Depth is fixed at 40, the 0.3
		// argument becomes the expected value, and the LOH p-value 1e-6 differs from the row's
		// 0.05.
		StreamVCF known = new StreamVCF("chr5\t10\t11\trs1\tx\tx\tA\t0.4\t0.05\tx\t_,0,T,C".split("\t"), 0.3, true);
		assertEquals("A", known.getRef());
		assertEquals("T", known.getAlt());
		assertEquals(40.0, known.getDP());
		assertEquals(0.0, known.calcBAF());
		assertEquals(0.3, known.getExpValue());
		assertEquals(0.4, known.getAveHet());
		assertEquals(1e-6, known.getpValLOH());
	}

	@Test
	void perFileAndFourFileStreams() throws Exception {
		Path other = Files.write(dir.resolve("b.vcf"), (HEADER + "chr1\t100\t.\tA\tG\t50\t.\tDP=8;DP4=6,0,1,1\tGT\t0/1\n").getBytes());
		HashMap<Path, Stream<StreamVCF>> perFile = VCFStreamer.getVCFEntriesForFiles(Arrays.asList(vcf, other));
		// Per-file streams keep the file's own order: chr11:300 (3 of 30 reference) comes before
		// chr1:100, and the second file's DP4=6,0,1,1 gives 6 of 8, or 0.75.
		assertEquals(Arrays.asList(0.1, 0.5), perFile.get(vcf).map(StreamVCF::calcBAF).collect(Collectors.toList()));
		assertEquals(Arrays.asList(0.75), perFile.get(other).map(StreamVCF::calcBAF).collect(Collectors.toList()));

		Path known = dir.resolve("known.txt");
		VCFStreamer.MakeKnownVariantFile(vcf, known);
		// Only the row with IsKnownVariant=1 is written, as chromosome, POS, POS + 1 and the alt
		// base.
		assertEquals(Arrays.asList("chr11\t300\t301\tT\tSNP\tinRefrence"), Files.readAllLines(known));

		// GetFisherCompatibleStreams takes exactly four paths here; the two-path call at the end
		// is expected to throw.
		List<Path> four = Arrays.asList(vcf, other, vcf, other);
		VortexStream<StreamVCF>.Results results = VCFStreamer.GetFisherCompatibleStreams(four).getResultsForStream(vcf);
		// Under "isKnownRef", list index 0 holds the known variants and index 1 the rest.
		List<Stream.Builder<StreamVCF>> split = results.get("isKnownRef");
		assertEquals(Arrays.asList("chr11:300 C->T"), ids(split.get(0).build()));
		assertEquals(Arrays.asList("chr1:100 A->G"), ids(split.get(1).build()));
		VortexStream<StreamVCF>.Results otherResults = VCFStreamer.GetFisherCompatibleStreams(four).getResultsForStream(other);
		Stream.Builder<StreamVCF> copied = otherResults.get("specified");
		assertEquals(1, copied.build().count());
		// When restricted to a chr1 record, the known list is empty, because the only known
		// variant lies on chr11.
		VortexStream<StreamVCF>.Results chr1 = VCFStreamer
				.GetFisherCompatibleStreams(four, new SAMSequenceRecord("chr1", 1000)).getResultsForStream(vcf);
		List<Stream.Builder<StreamVCF>> chr1Split = chr1.get("isKnownRef");
		assertEquals(0, chr1Split.get(0).build().count());
		assertThrows(Exception.class, () -> VCFStreamer.GetFisherCompatibleStreams(Arrays.asList(vcf, other)));
	}
}
