/*
 * JUnit tests for reading reference bases from an indexed FASTA and parsing BED design files. They
 * also cover the overlap, merge, sort and filter rules of design entries, copy-number loci and
 * segments. Each test writes its inputs into the per-test temporary directory or builds entries
 * directly, then checks the exact output the classes must produce.
 */
package com.telvizo.copynumber.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.TestFiles;
import com.telvizo.copynumber.entities.entityhandlers.BedReader;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.copynumber.functional.DesignFilterPredicates;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReferenceAndDesignTest {

	@TempDir
	Path dir;

	@Test
	void readsBasesOfAnIndexedFasta() throws IOException {
		Map<String, String> contigs = TestFiles.contigs(1, "chr1", 500, "chr2", 300);
		// chr2's first four bases are lowercased to show that getSequence keeps case while
		// getSequenceUpperCase folds it.
		contigs.put("chr2", "acgt" + contigs.get("chr2").substring(4));
		ReferenceSequence reference = SequenceFactory.MakeReference(TestFiles.fasta(dir, contigs).toString());
		// Coordinates behave as 0-based and half-open: 100 to 170 equals substring(100, 170).
		assertEquals(contigs.get("chr1").substring(100, 170), new String(reference.getSequence("chr1", 100, 170)));
		assertEquals("acgt", new String(reference.getSequence("chr2", 0, 4)));
		assertEquals("ACGT", new String(reference.getSequenceUpperCase("chr2", 0, 4)));
		reference.close();
		// Reading after close must still work, so the reference reopens its file.
		assertEquals(contigs.get("chr2").substring(299), new String(reference.getSequence("chr2", 299, 300)));
		// Twenty read-and-close cycles may leave at most four extra descriptors open; counting
		// /proc/self/fd ties this check to Linux.
		long open = openFiles();
		for (int i = 0; i < 20; i++) {
			reference.getSequence("chr1", 0, 10);
			reference.close();
		}
		assertTrue(openFiles() < open + 5);
		// A missing FASTA must fail with IOException.
		assertThrows(IOException.class, () -> SequenceFactory.MakeReference(dir.resolve("missing.fa").toString()));
	}

	private static long openFiles() throws IOException {
		// Each entry of /proc/self/fd is one descriptor this process holds open.
		try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			return fds.count();
		}
	}

	@Test
	void bedReaderSkipsTheHeaderAndShortLines() throws IOException {
		// The first line is expected to be dropped as a header, and chr2 7 for having only two
		// fields; chrX prints as 23, and file order is kept.
		Path bed = Files.write(dir.resolve("design.bed"),
				Arrays.asList("chr1\t1\t2\tname", "chr1\t100\t200\tA", "chr2\t5\t9", "chr2\t7", "chrX\t50\t80\tB", "chr1\t300\t400\tC"));
		List<BedEntry> entries = new BedReader().read(bed.toString());
		assertEquals(Arrays.asList("1:100-200", "2:5-9", "23:50-80", "1:300-400"),
				entries.stream().map(BedEntry::toString).collect(Collectors.toList()));
		// Entries are grouped under the numeric chromosome, while getChr keeps the name as
		// written.
		Map<Integer, List<BedEntry>> byChr = new BedReader().readSplitChr(bed.toString());
		assertEquals(2, byChr.get(1).size());
		assertEquals("chrX", byChr.get(23).get(0).getChr());
	}

	@Test
	void designEntriesIntersectMergeAndSort() {
		DesignFileBed a = new DesignFileBed("chr1", 1, 100, 200, 0.5, 80, 1, 0.9);
		DesignFileBed b = new DesignFileBed("chr1", 1, 150, 300, 0.5, 80, 1, 0.9);
		DesignFileBed c = new DesignFileBed("chr1", 1, 200, 250, 0.5, 80, 1, 0.9);
		// a (100-200) and c (200-250) only touch at 200 and must not intersect.
		assertTrue(a.intersects(b));
		assertFalse(a.intersects(c));
		DesignFileBed inside = new DesignFileBed("chr1", 1, 120, 180, 0, 0, 0, 0);
		// Containment counts in both directions, identical spans intersect, and a different
		// chromosome never does.
		assertTrue(a.intersects(inside));
		assertTrue(inside.intersects(a));
		assertTrue(a.intersects(new DesignFileBed("chr1", 1, 100, 200, 0, 0, 0, 0)));
		assertFalse(a.intersects(new DesignFileBed("chr2", 2, 150, 300, 0, 0, 0, 0)));
		// Merging spans from the lower start to the higher stop.
		assertEquals("chr1\t100\t300\n", a.mergeBed(b).toString());
		// Indices given high then low are stored as start 2 with 3 points.
		a.setStartAndEndIndices(5, 2);
		assertEquals(2, a.getStartIndex());
		assertEquals(3, a.getNumPoints());
		b.setStartAndEndIndices(1, 9);
		List<DesignFileBed> sorted = new ArrayList<>(Arrays.asList(a, b));
		Collections.sort(sorted);
		// b is expected before a even though a starts earlier, so the comparison is not by start
		// coordinate.
		assertEquals(Arrays.asList(b, a), sorted);
	}

	@Test
	void designFiltersAreInclusiveAndCombineWithOrAndAnd() {
		DesignFileBed good = new DesignFileBed("chr1", 1, 0, 10, 0.65, 75, 3, 0.8);
		DesignFileBed lowGC = new DesignFileBed("chr1", 1, 0, 10, 0.2, 75, 3, 0.8);
		DesignFileBed bad = new DesignFileBed("chr1", 1, 0, 10, 0.7, 10, 4, 0.1);
		List<DesignFileBed> all = Arrays.asList(good, lowGC, bad);
		// The mappability filter drops only bad.
		assertEquals(Arrays.asList(good, lowGC),
				DesignFilterPredicates.filterBedEntries(all, DesignFilterPredicates.isPassMappability()));
		// listFilterBedEntries keeps an entry that passes any predicate in the list: lowGC fails
		// minGC, passes its negation and stays.
		assertEquals(Arrays.asList(good, lowGC), DesignFilterPredicates.listFilterBedEntries(all,
				Arrays.asList(DesignFilterPredicates.isPassminGC().negate(), DesignFilterPredicates.isPassEntropy())));
		// StreamFilterBedEntries requires every predicate to pass, leaving only good.
		assertEquals(Arrays.asList(good), DesignFilterPredicates.StreamFilterBedEntries(all.stream(),
				Arrays.asList(DesignFilterPredicates.isPassminGC(), DesignFilterPredicates.isPassmaxGC(),
						DesignFilterPredicates.isPassDUSTscore()))
				.collect(Collectors.toList()));
	}

	@Test
	void lociSortByChromosomeStartStopAndSegmentsByStart() {
		CNLocus l1 = new CNLocus(2, 10, 20, false), l2 = new CNLocus(1, 50, 60, true), l3 = new CNLocus(2, 10, 15, false);
		// Order is chromosome, then start, then stop, so l3 ending at 15 precedes l1 ending at 20.
		assertEquals(Arrays.asList(l2, l3, l1), Stream.of(l1, l2, l3).sorted().collect(Collectors.toList()));
		// The boolean flag plays no part in the comparison.
		assertEquals(0, l1.compareTo(new CNLocus(2, 10, 20, true)));
		RealSegment s1 = new RealSegment(new double[] {1, 0}, new double[] {3, 1});
		RealSegment s2 = new RealSegment(new double[] {5, 2}, new double[] {6, 1});
		// Containment includes the end x of 3; 3.5 lies past it.
		assertTrue(s1.isXContanied(3));
		assertFalse(s1.isXContanied(3.5));
		assertTrue(s1.compareTo(s2) < 0);
		List<RealSegment> byStart = new ArrayList<>();
		for (double x : new double[] {0.7, 0.2, 1.0, 5.0}) {
			byStart.add(new RealSegment(new double[] {x, 0}, new double[] {x + 1, 0}));
		}
		// Segments sort by the x of their start point.
		Collections.sort(byStart);
		assertEquals(Arrays.asList(0.2, 0.7, 1.0, 5.0), byStart.stream().map(s -> s.getStartPoint()[0]).collect(Collectors.toList()));
		// toString prints the start x,y and end x,y inside brackets.
		assertEquals("[1.0,0.0 - 3.0,1.0]", s1.toString());
	}
}
