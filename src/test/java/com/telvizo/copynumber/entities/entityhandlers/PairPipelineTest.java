/*
 * Builds one synthetic sample/reference BAM pair with its FASTA and cytoband file, then runs the
 * copy-number pipeline on it: windowed log2 ratios for one contig arm, the all-contig
 * PairBAMStreamer with its fences and per-contig results, and design-region counts with SNP calls.
 * Smaller tests cover base pileups, known-SNP line parsing, QC read metrics and the read-validity
 * predicates. writePair runs once before all tests and stores its paths in static fields. Before
 * each test the shared pq-arm map in MathUtils is replaced with an empty one, so arm resolution
 * always starts from the temp cytoband file.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.TestFiles;
import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.BaseCNPileup;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.QCBedEntry;
import com.telvizo.copynumber.entities.ReadPredicates;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.copynumber.functional.Predicates;
import com.telvizo.copynumber.functional.jisp.VortexStream;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A sample/reference pair on chr1 (60 000 bases) and chr2 (40 000): one 50-base read per 20 bases,
 * the sample's reads doubled on chr1 from 40 000 to 59 000, and a het SNP at chr1:20010.
 */
class PairPipelineTest {

	/**
	 * A 1-based position, so charAt(SNP - 1) reads its base from the 0-based contig string.
	 */
	static final int SNP = 20010;
	@TempDir
	static Path dir;
	static Map<String, String> contigs;
	static String sample, reference;
	static Path cytobands;
	static ReferenceSequence fasta;

	@BeforeAll
	static void writePair() throws Exception {
		contigs = TestFiles.contigs(11, "chr1", 60000, "chr2", 40000);
		SAMFileHeader header = TestFiles.header(contigs);
		List<SAMRecord> sampleReads = new ArrayList<>(), referenceReads = new ArrayList<>();
		contigs.forEach((name, bases) -> {
			// Read starts step 1, 21, 41, … while a whole 50-base read still fits. That gives 2998
			// reads on chr1, the last starting at 59941, and 1998 on chr2; i counts the reads of
			// each contig.
			for (int start = 1, i = 0; start + 49 <= bases.length(); start += 20, i++) {
				// The alt is C when the reference base is A, and A otherwise, so it always differs
				// from the reference.
				char alt = contigs.get("chr1").charAt(SNP - 1) == 'A' ? 'C' : 'A';
				// Only even-numbered chr1 sample reads carry the alt. Reads starting at 19961,
				// 19981 and 20001 (i = 998, 999, 1000) cover 20010, so 2 of those 3 carry it.
				int altAt = name.equals("chr1") && i % 2 == 0 ? SNP : 0;
				sampleReads.add(TestFiles.read(header, contigs, "s" + name + i, name, start, 50, altAt, alt));
				referenceReads.add(TestFiles.read(header, contigs, "r" + name + i, name, start, 50, 0, 'N'));
				// A second sample read at each start in [40000, 59000), 950 in all from 40001 to
				// 58981, doubles sample coverage there.
				if (name.equals("chr1") && start >= 40000 && start < 59000) {
					sampleReads.add(TestFiles.read(header, contigs, "d" + name + i, name, start, 50, 0, 'N'));
				}
			}
		});
		sample = TestFiles.bam(dir, "sample", header, sampleReads).toString();
		reference = TestFiles.bam(dir, "reference", header, referenceReads).toString();
		cytobands = TestFiles.cytobands(dir, contigs);
		fasta = SequenceFactory.MakeReference(TestFiles.fasta(dir, contigs).toString());
	}

	@BeforeEach
	void forgetCytobands() {
		MathUtils.setPqArmHg19(new ConcurrentHashMap<>());
	}

	/**
	 * Throws NoSuchElementException if the resolved dictionary has no record with that name.
	 */
	private static ChromosomeArmSequenceRecord arm(String name) {
		return MathUtils.getResolvedDictionary(sample, reference, cytobands).filter(r -> r.getSequenceName().equals(name))
				.findFirst().get();
	}

	@Test
	void windowedRatiosOfOneContigWithItsOutputFile() throws Exception {
		String prefix = dir.resolve("one_").toString();
		// With windows of 5000, chr1's 60000 bases give 12 windows.
		CytoseqStreamer streamer = new CytoseqStreamer(sample, reference, arm("chr1"), prefix, fasta, 5000, cytobands);
		double[] ratios = streamer.getGCCorrectedLogRatios().toArray();
		assertEquals(12, ratios.length);
		// Windows 0 to 7 end at 40000, before any doubling, so each ratio is log2(1) = 0; windows
		// 8 to 10 lie wholly in the doubled span, giving log2(2) = 1.
		for (int w = 0; w < 8; w++) {
			assertEquals(0.0, ratios[w], 1e-9, "window " + w);
		}
		for (int w = 8; w < 11; w++) {
			assertEquals(1.0, ratios[w], 1e-9, "window " + w);
		}
		// the last window holds 248 reads, 200 of them doubled in the sample
		assertEquals(MathUtils.log2(448.0 / 248), ratios[11], 1e-9);
		// The output file is the prefix plus the contig name plus ".txt". It holds a header plus
		// one line per window, so 13 lines; index 9 is window 8.
		List<String> lines = Files.readAllLines(Path.of(prefix + "chr1.txt"));
		assertEquals("#ProbeName\tChrName\tStart\tStop\tDescription\tlogRatio", lines.get(0));
		assertEquals(13, lines.size());
		assertEquals("chr1:40000-45000\tchr1\t40000\t45000\tchr1:40000-45000\t1.0", lines.get(9));
	}

	/** Sample reads (doubled from 40 001 to 58 981) or reference reads that overlap start-stop, by the given rule. */
	private static int overlapping(int start, int stop, boolean sample, boolean stopInclusive) {
		int count = 0;
		for (int read = 1; read + 49 <= 60000; read += 20) {
			// A read covers read to read + 49, so it overlaps when it starts before the stop (or
			// at it, if stopInclusive) and ends past start. For 55000-60000 that is starts 54961
			// to 59941: 250 reference reads, and 452 sample reads, since the 202 starts below
			// 59000 count twice.
			if ((stopInclusive ? read <= stop : read < stop) && read + 49 > start) {
				count += sample && read >= 40000 && read < 59000 ? 2 : 1;
			}
		}
		return count;
	}

	@Test
	void callerEntriesAndRecordWalksCountEveryOverlappingRead() throws Exception {
		CytoseqStreamer windows = new CytoseqStreamer(sample, reference, arm("chr1"), "", fasta, 5000, cytobands);
		// 41000-43000 lies in the doubled span (ratio 1.0) and 1000-3000 does not (0.0); the
		// results come back in input order.
		assertArrayEquals(new double[] {1.0, 0.0},
				windows.logRatios(Stream.of(new BedEntry("chr1", 1, 41000, 43000), new BedEntry("chr1", 1, 1000, 3000))));

		// Counts are saved first so that only what the two record walks add is compared, since
		// count() drains the streams and the windows gain counts as a side effect.
		List<int[]> before = windows.getBed().stream().map(b -> new int[] {b.getSampleCounts(), b.getRefCounts()}).collect(Collectors.toList());
		windows.getSampleRecords("chr1").count();
		windows.getRefRecords("chr1").count();
		for (int w = 0; w < 12; w++) {
			StreamBed bed = windows.getBed().get(w);
			assertEquals(overlapping(5000 * w, 5000 * w + 5000, true, false), bed.getSampleCounts() - before.get(w)[0], "window " + w);
			assertEquals(overlapping(5000 * w, 5000 * w + 5000, false, false), bed.getRefCounts() - before.get(w)[1], "window " + w);
		}

		CytoseqStreamer unset = new CytoseqStreamer(sample, reference, arm("chr1"), "", fasta, 5000, cytobands, true);
		List<StreamBed> entries = Arrays.asList(new StreamBed("chr1", 1, 55000, 60000), new StreamBed("chr1", 1, 41000, 45000),
				new StreamBed("chr1", 1, 5000, 10000), new StreamBed("chr1", 1, 0, 5000));
		double[] ratios = unset.streamedLogRatios(entries.stream());
		// The entries go in unsorted, but the expected ratios ascend by start: 0-5000 and
		// 5000-10000 give 0, 41000-45000 gives 1, and 55000-60000 gives log2(452 / 250) from the
		// overlap rule above. Reference counts here use the inclusive-stop rule.
		assertArrayEquals(new double[] {0.0, 0.0, 1.0, MathUtils.log2(452.0 / 250)}, ratios, 1e-9);
		for (StreamBed bed : entries) {
			assertEquals(overlapping(bed.getStart(), bed.getStop(), false, true), bed.getRefCounts(), bed.getName());
		}
	}

	@Test
	void everyArmedContigWithFencesAndPerContigResults() throws Exception {
		String out = dir.resolve("all_").toString();
		PairBAMStreamer pair = new PairBAMStreamer(sample, reference, out, 5000, fasta, cytobands);
		assertEquals(Arrays.asList("chr1", "chr2"),
				pair.getSequences().stream().map(ChromosomeArmSequenceRecord::getSequenceName).collect(Collectors.toList()));
		double[] ratios = pair.getLogRatioBuilder().build().toArray();
		// 12 windows on chr1 plus 8 on chr2 (40000 / 5000), of which only chr1's windows 8 to 10
		// have ratio 1.
		assertEquals(20, ratios.length);
		assertEquals(3, Arrays.stream(ratios).filter(r -> Math.abs(r - 1) < 1e-9).count());
		ChromosomeArmSequenceRecord chr2 = pair.getSequences().get(1);
		assertEquals(8, pair.getFences().get(chr2));
		// A chr2 record resolved separately must give the same fence count, 8, as the streamer's
		// own record.
		assertEquals(8, pair.getFences().get(arm("chr2")));
		VortexStream<StreamBed>.Results results = pair.getVanKarman().getResultsForStream(chr2);
		Stream<StreamBed> chr2Beds = results.get("getStream");
		// chr2 has no doubled reads, so every one of its windows has ratio 0.
		assertTrue(chr2Beds.allMatch(b -> b.chr.equals("chr2") && b.getLogRatio() == 0));
		assertEquals(20, pair.getBedBuilder().build().count());
		// The chr2 file holds a header plus its 8 windows.
		assertEquals(9, Files.readAllLines(Path.of(out + "chr2.txt")).size());
	}

	@Test
	void designRegionsGetTheirCountsNormAndSnps() throws Exception {
		Path design = Files.write(dir.resolve("design.bed"), Arrays.asList("chr1\t19000\t21000", "chr1\t45000\t46000", "chr2\t1000\t3000"));
		PairBAMStreamer pair = new PairBAMStreamer(sample, reference, dir.resolve("d_").toString(), 5000, fasta, cytobands, design, true);
		// 2998 + 1998 reference reads against those and 950 doubled sample reads
		assertEquals(4996.0 / 5946, pair.getNorm(), 1e-12);
		List<StreamBed> regions = pair.getBedBuilder().build().sorted((a, b) -> a.getStart() - b.getStart()).collect(Collectors.toList());
		assertEquals(3, regions.size());
		StreamBed doubled = regions.stream().filter(r -> r.getStart() == 45000).findFirst().get();
		// 45000-46000 lies in the doubled span, so sample counts are exactly twice the reference
		// counts, giving log2(2) = 1.
		assertEquals(2 * doubled.getRefCounts(), doubled.getSampleCounts());
		assertEquals(1.0, doubled.getLogRatio(), 1e-9);

		// Of the three design regions, only chr1:19000-21000 holds position 20010, where 2 of the
		// 3 covering sample reads carry the alt. That is why one SNP is expected on chr1 and none
		// on chr2.
		pair.StreamsSNP();
		List<KnownSNP> snps = pair.getDesignBuilder().get("chr1").flatMap(StreamBed::getKnownSNPs).collect(Collectors.toList());
		assertEquals(1, snps.size());
		KnownSNP snp = snps.get(0);
		assertEquals(SNP, snp.getStart());
		char refBase = contigs.get("chr1").charAt(SNP - 1);
		assertEquals(refBase, (char) snp.getRefBase());
		assertEquals(refBase == 'A' ? 'C' : 'A', (char) snp.getAltBase());
		assertTrue(snp.getObservedAltAF() > 0.1);
		assertEquals(0, pair.getDesignBuilder().get("chr2").flatMap(StreamBed::getKnownSNPs).count());
	}

	/** 20 reads of 50 bases over site, the first alts of them with the alt base (or 'N'). */
	private static void pileUp(SAMFileHeader header, Map<String, String> bases, List<SAMRecord> reads, String chr, int site, int alts, boolean n) {
		// Each read starts 20 bases before site, so site is 0-based offset 20 of the read; with n
		// set, the alt base is 'N'.
		char alt = n ? 'N' : bases.get(chr).charAt(site - 1) == 'A' ? 'C' : 'A';
		for (int i = 0; i < 20; i++) {
			reads.add(TestFiles.read(header, bases, chr + site + "_" + i, chr, site - 20, 50, i < alts ? site : 0, alt));
		}
	}

	@Test
	void snpPileupsExamineEveryBaseOnceAndReportAltFractionsAboveATenth(@TempDir Path snpDir) throws Exception {
		// chr3 is long enough for a region spanning 10 to 1050010 to include the sites at 5040,
		// 5050 and 100009.
		Map<String, String> bases = TestFiles.contigs(5, "chr1", 3000, "chr2", 2000, "chr3", 1060000);
		SAMFileHeader header = TestFiles.header(bases);
		List<SAMRecord> reads = new ArrayList<>();
		// Plain reads at the start of chr2 give the chr2:0-200 region coverage with no alt.
		for (int i = 0; i < 20; i++) {
			reads.add(TestFiles.read(header, bases, "start" + i, "chr2", 1, 50, 0, 'N'));
		}
		pileUp(header, bases, reads, "chr1", 1050, 10, false);
		// Alts written as 'N' at 1200 are not expected among the results.
		pileUp(header, bases, reads, "chr1", 1200, 3, true);
		// 2 alts in 20 reads is 0.1, which is not above a tenth, so 1250 is not expected to be
		// reported.
		pileUp(header, bases, reads, "chr1", 1250, 2, false);
		pileUp(header, bases, reads, "chr1", 2099, 10, false);
		pileUp(header, bases, reads, "chr2", 1950, 10, false);
		pileUp(header, bases, reads, "chr3", 100009, 10, false);
		// 25M1D24M from 5001 skips 5026 and ends at 5050; half of the reads carry alts at 5040 and 5050
		String chr3 = bases.get("chr3");
		for (int i = 0; i < 20; i++) {
			SAMRecord deletion = TestFiles.read(header, bases, "del" + i, "chr3", 5001, 49, 0, 'N');
			// These are reference bases 5001-5025 and 5027-5050, skipping 5026 for the deletion.
			// Offset 25 then maps to 5027, so offsets 38 and 48 land on 5040 and 5050.
			char[] read = (chr3.substring(5000, 5025) + chr3.substring(5026, 5050)).toCharArray();
			if (i < 10) {
				for (int at : new int[] {38, 48}) {
					read[at] = read[at] == 'A' ? 'C' : 'A';
				}
			}
			deletion.setCigarString("25M1D24M");
			deletion.setReadBases(new String(read).getBytes());
			reads.add(deletion);
		}
		// 1I49M from 2600 opens the one-base region 2600-2601 with its insertion; half carry an alt at 2600
		for (int i = 0; i < 20; i++) {
			SAMRecord insertion = TestFiles.read(header, bases, "ins" + i, "chr1", 2600, 50, 0, 'N');
			// One inserted base followed by reference bases 2600-2648, so read offset 1 is the
			// first matched base, at 2600.
			char[] read = ("A" + bases.get("chr1").substring(2599, 2648)).toCharArray();
			if (i < 10) {
				read[1] = read[1] == 'A' ? 'C' : 'A';
			}
			insertion.setCigarString("1I49M");
			insertion.setReadBases(new String(read).getBytes());
			reads.add(insertion);
		}
		// Reads were appended in mixed order, so they are sorted by coordinate before the BAM is
		// written.
		reads.sort(new htsjdk.samtools.SAMRecordCoordinateComparator());
		String snpBam = TestFiles.bam(snpDir, "snps", header, reads).toString();
		// This test uses a different contig set, so the arm map is cleared again before its
		// cytobands are resolved.
		MathUtils.setPqArmHg19(new ConcurrentHashMap<>());
		PairBAMStreamer pair = new PairBAMStreamer(snpBam, snpBam, snpDir.resolve("s_").toString(), 1000,
				SequenceFactory.MakeReference(TestFiles.fasta(snpDir, bases).toString()), TestFiles.cytobands(snpDir, bases), false);
		List<StreamBed> regions = new ArrayList<>(Arrays.asList(new StreamBed("chr1", 1, 1000, 1400), new StreamBed("chr1", 1, 2000, 2100),
				new StreamBed("chr2", 2, 0, 200), new StreamBed("chr2", 2, 1900, 2000), new StreamBed("chr3", 3, 10, 1050010)));
		for (int i = 0; i < 200; i++) {
			// 200 one-base regions from 2500 to 2700, one of which holds the insertion's alt at
			// 2600.
			regions.add(new StreamBed("chr1", 1, 2500 + i, 2501 + i));
		}
		List<StreamBed> called = pair.callSNP(regions.stream()).collect(Collectors.toList());
		// callSNP returns the same entries, in the same order, as it was given.
		assertEquals(regions, called);
		List<String> snps = called.stream().flatMap(StreamBed::getKnownSNPs)
				.map(s -> s.getChr() + ":" + s.getStart() + "=" + s.getObservedAltAF()).collect(Collectors.toList());
		// The insertion site must be reported, but its fraction is not pinned; removeIf returns
		// true only if at least one entry was removed.
		assertTrue(snps.removeIf(s -> s.startsWith("chr1:2600=")));
		assertEquals(Arrays.asList("chr1:1050=0.5", "chr1:2099=0.5", "chr2:1950=0.5", "chr3:5040=0.5", "chr3:5050=0.5", "chr3:100009=0.5"), snps);
	}

	@Test
	void pileupsSkipLociPastTheReadAndReportReverseStrandAltsAsRead() {
		SAMFileHeader header = TestFiles.header(contigs);
		// The pileup is at position 1010, and the reference base is set to A.
		BaseCNPileup pileup = new BaseCNPileup(1010, 0, 0);
		pileup.setRefBase((byte) 'A');
		SAMRecord ends = TestFiles.read(header, contigs, "e", "chr1", 960, 50, 0, 'N');
		int depth = pileup.getDepth();
		// A read starting at 960 covers 960-1009 and ends before 1010, so depth must not change.
		assertEquals(depth, pileup.UpdatePileup(ends, 0, 0, CigarOperator.M, ends.getBaseQualities(), 0).getDepth());
		for (int i = 0; i < 5; i++) {
			SAMRecord reverse = TestFiles.read(header, contigs, "r" + i, "chr1", 1000, 50, 0, 'N');
			byte[] bases = reverse.getReadBases();
			// Offset 10 of a read starting at 1000 is position 1010. Three reads carry T and two
			// carry G, and the bases are expected back unchanged, as read, despite the
			// reverse-strand flag.
			bases[10] = (byte) (i < 3 ? 'T' : 'G');
			reverse.setReadBases(bases);
			reverse.setReadNegativeStrandFlag(true);
			pileup.UpdatePileup(reverse, 0, 0, CigarOperator.M, reverse.getBaseQualities(), 0);
		}
		byte[] alts = pileup.getAlts();
		Arrays.sort(alts);
		assertEquals("GT", new String(alts));
		assertEquals(3, pileup.getCountForBase((byte) 'T'));
	}

	@Test
	void knownSnpLinesTakeTheFirstVariantThatIsNotTheReference() {
		// The reference G is also listed among the alleles, so T becomes the alt with frequency
		// 0.2 and no companion is left.
		KnownSNP refListed = new KnownSNP("chr1\t100\t101\trs1\t+\t.\tG\t0.3\t0.01\t.\tG,T\t.\t0.8,0.2");
		assertEquals('T', (char) refListed.getAltBase());
		assertEquals(0.2, refListed.getAlleleFrequency());
		assertTrue(refListed.getCompanionSNPs().isEmpty());
		// With G, T, C and reference G, the leftover C becomes the companion with frequency 0.1.
		KnownSNP refFirst = new KnownSNP("chr1\t100\t101\trs4\t+\t.\tG\t0.3\t0.01\t.\tG,T,C\t.\t0.7,0.2,0.1");
		assertEquals(0.1, refFirst.getCompanionSNPs().get(0).getAlleleFrequency());
		// With reference A and alleles G, T, the first allele G is the alt (0.6) and T the
		// companion (0.3).
		KnownSNP twoAlts = new KnownSNP("chr1\t100\t101\trs2\t+\t.\tA\t0.3\t0.01\t.\tG,T\t.\t0.6,0.3");
		assertEquals('G', (char) twoAlts.getAltBase());
		assertEquals(0.6, twoAlts.getAlleleFrequency());
		assertEquals(0.3, twoAlts.getCompanionSNPs().get(0).getAlleleFrequency());
		// A line of only six columns still parses its start.
		assertEquals(100, new KnownSNP("chr1\t100\t101\trs3\t+\t.").getStart());
	}

	@Test
	void qcEntriesCountTheReadsAroundTheirTargets() {
		PairBAMStreamer qc = new PairBAMStreamer(sample, reference, cytobands);
		QCBedEntry target = new QCBedEntry("chr2", 1000, 1099, null), far = new QCBedEntry("chr2", 30000, 30049, null);
		List<QCBedEntry> entries = qc.updateQCStream(Stream.of(target, far), qc.getSequences().get(1)).collect(Collectors.toList());
		assertEquals(2, entries.size());
		// reads start at 961, 981, ..., 1081: 7 overlap 1000-1099 with 250 bases, 17 lie within 100 bp
		// and 27 (761 to 1281) within 200 bp
		assertEquals(7, target.getNumReadsOnTarget());
		assertEquals(250, target.getNumBasesOnTarget());
		// Position 1000 is covered by reads starting at 961 and 981. The depths summed over the
		// target equal its 250 bases.
		assertEquals(2, target.getDepths()[0]);
		assertEquals(250, target.getDepthStream().sum());
		assertEquals(17, target.getNumReadsPlusMinus100());
		assertEquals(27, (int) target.getData().get("NumReadsOverlapPad200"));
		// Reads starting at 29961, 29981, 30001, 30021 and 30041 overlap 30000-30049, so 5.
		assertEquals(5, far.getNumReadsOnTarget());

		QCBedEntry overall = new QCBedEntry(true);
		SAMRecord longRead = new SAMRecord(TestFiles.header(contigs));
		// 2200 reads of 1 000 000 bases at MAPQ 60 give 2.2e9 high-quality bases, beyond
		// Integer.MAX_VALUE, so that total is checked as a long.
		longRead.setReadBases(new byte[1000000]);
		longRead.setMappingQuality(60);
		for (int i = 0; i < 2200; i++) {
			overall.updateMetrics(longRead);
		}
		SAMRecord unmapped = new SAMRecord(TestFiles.header(contigs));
		unmapped.setReadUnmappedFlag(true);
		// The unmapped read adds to the total count but not to the high-quality counts.
		overall.updateMetrics(unmapped);
		assertEquals(2201, overall.getTotalNumReads());
		assertEquals(0, overall.getTotalNumMultiReads());
		assertEquals(2200, overall.getNumHQReads());
		assertEquals(2200000000L, overall.getHQbases());
	}

	@Test
	void onlyValidMappedReadsAreFine() {
		SAMFileHeader header = TestFiles.header(contigs);
		SAMRecord good = TestFiles.read(header, contigs, "g", "chr1", 100, 50, 0, 'N');
		SAMRecord unmapped = TestFiles.read(header, contigs, "u", "chr1", 100, 50, 0, 'N');
		unmapped.setReadUnmappedFlag(true);
		SAMRecord invalid = TestFiles.read(header, contigs, "i", "chr1", 100, 50, 0, 'N');
		// A 40M CIGAR does not match the 50 read bases, which makes the record invalid; both
		// predicates must reject it, as well as the unmapped read.
		invalid.setCigarString("40M");
		for (java.util.function.Predicate<SAMRecord> isFine : Arrays.asList(Predicates.isFine, ReadPredicates.isFine)) {
			assertTrue(isFine.test(good));
			assertFalse(isFine.test(unmapped));
			assertFalse(isFine.test(invalid));
		}
	}
}
