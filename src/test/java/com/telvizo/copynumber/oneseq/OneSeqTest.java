/*
 * Tests OneSeqBed and Copula together: beds carry chromosome, coordinates, sample and reference
 * counts and a log ratio, and Copula maps the count ratios of custom beds onto the spread of
 * backbone log ratios. Further tests cover log-ratio smoothing, the log-ratio rules for raw and
 * window counts, and parsing and writing of bed lines.
 */
package com.telvizo.copynumber.oneseq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.math.random.Copula;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.DoubleStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OneSeqTest {

	/**
	 * Unflagged bed 100 bases long; counts are set before any log ratio is computed.
	 */
	private static OneSeqBed counted(int chr, int start, int sample, int ref) {
		OneSeqBed bed = new OneSeqBed(chr, start, start + 99, false);
		bed.setSampleCount(sample);
		bed.setRefCount(ref);
		return bed;
	}

	@Test
	void copulaPlacesCustomRatiosOnTheBackbone() throws Exception {
		ConcurrentMap<Integer, List<OneSeqBed>> backbone = new ConcurrentHashMap<>();
		List<OneSeqBed> backboneBeds = new ArrayList<>();
		// These three flagged chromosome-1 ratios give the backbone mean 0.1 and sd 0.2, which the
		// expected value needs, so the chromosome-23 bed and the unflagged counted bed must stay
		// out of those statistics.
		for (double lr : new double[] {0.1, -0.1, 0.3}) {
			OneSeqBed bed = new OneSeqBed(1, 0, 99, true);
			bed.setLogRatio(lr);
			backboneBeds.add(bed);
		}
		OneSeqBed sexChromosome = new OneSeqBed(23, 0, 99, true);
		sexChromosome.setLogRatio(5);
		backboneBeds.add(sexChromosome);
		backboneBeds.add(counted(1, 0, 50, 10));
		backbone.put(1, backboneBeds);
		ConcurrentMap<Integer, List<OneSeqBed>> custom = new ConcurrentHashMap<>();
		OneSeqBed gain = counted(2, 200, 200, 100);
		List<OneSeqBed> ordered = Arrays.asList(counted(2, 0, 60, 120), counted(2, 100, 90, 100), counted(2, 300, 100, 100),
				counted(2, 400, 150, 100), gain);
		// Copied into an ArrayList because Arrays.asList is fixed-size and the addAll below would
		// throw.
		custom.put(2, new ArrayList<>(ordered));
		custom.get(2).addAll(Arrays.asList(counted(2, 600, 120, 110), counted(2, 800, 500, 5)));
		Copula copula = new Copula(false);
		copula.setBackbone(backbone);
		copula.setCustom(custom);
		// copulate sets each custom bed's log ratio in place; for the gain bed that is 0.1 + 0.2 ×
		// 1.72567 = 0.44513, the backbone mean plus z backbone sds.
		copula.copulate();
		// z = (110 * 2 - 120) / sqrt(sd(ref)^2 * 4 + sd(sample)^2) = 1.72567, on backbone mean 0.1, sd 0.2
		assertEquals(0.44513, gain.getLogRatio(), 1e-4);
		// Sample/reference ratios 0.5, 0.9, 1.0, 1.5 and 2.0 must map to strictly rising log
		// ratios.
		for (int i = 1; i < ordered.size(); i++) {
			assertTrue(ordered.get(i - 1).getLogRatio() < ordered.get(i).getLogRatio());
		}
		// The last bed, 500 over a reference of 5, is flagged bad.
		assertTrue(custom.get(2).get(6).isBad());
		// The mapper writes chromosome 2 as chr2, keeps start and log ratio, and stores the ratio
		// again as a float mean.
		StreamBed bed = Functions.streambedMapper.apply(gain);
		assertEquals("chr2", bed.chr);
		assertEquals(200, bed.getStart());
		assertEquals(gain.getLogRatio(), bed.getLogRatio(), 1e-12);
		assertEquals((float) gain.getLogRatio(), bed.getMean());
		assertThrows(Exception.class, () -> new Copula(true).streambackbone(1));
	}

	@Test
	void transformedCopulaKeepsTheCustomStandardisedRatio() throws Exception {
		Copula copula = new Copula(true);
		copula.setBackbone(DoubleStream.of(0.1, 0.2), DoubleStream.of(0.3, 0.4));
		ConcurrentMap<Integer, List<OneSeqBed>> custom = new ConcurrentHashMap<>();
		OneSeqBed gain = counted(2, 200, 200, 100);
		custom.put(2, Arrays.asList(counted(2, 0, 100, 100), gain, counted(2, 400, 150, 100), counted(2, 600, 120, 110)));
		copula.setCustom(custom);
		copula.copulate();
		assertEquals(1.40046, gain.getLogRatio(), 1e-4);
	}

	@Test
	void smoothingWindowsGrowTowardTheNearerNeighbourAndReachTheLastPoint() {
		double[] nearer = Copula.SmoothLR(new double[] {0, 1, 0.2, 0.2, 0.2}, new int[] {0, 10, 100, 105, 300}, 2, 2);
		// Index 2 at position 100 lies 90 from its left neighbour and 5 from its right; the result
		// stays 0.2, so the 1 at index 1 gets no weight.
		assertEquals(0.2, nearer[2], 1e-6);
		double[] last = Copula.SmoothLR(new double[] {0, 0, 0, 1, 1, 1.2}, new int[] {100, 200, 300, 400, 500, 600}, 3, 0.5);
		// triangular weights 0.414, 0.707 and 1 over the last three points, then 0.414, 1 and 0.414
		assertEquals((0.41421 + 0.70711 + 1.2) / (0.41421 + 0.70711 + 1), last[5], 1e-4);
		// Index 4 takes a neighbour on each side, while index 5 at the end gets only left-hand
		// points.
		assertEquals((0.41421 + 1 + 1.2 * 0.41421) / (0.41421 + 1 + 0.41421), last[4], 1e-4);
	}

	@Test
	void logRatioRulesForCounts() {
		// 40 of 80 gives log2(0.5) = -1.
		OneSeqBed half = counted(1, 0, 40, 80).calculateLogRatio();
		assertEquals(-1.0, half.getLogRatio());
		// A zero sample count gives -4 rather than negative infinity.
		assertEquals(-4.0, counted(1, 0, 0, 80).calculateLogRatio().getLogRatio());
		assertTrue(counted(1, 0, 40, 20).calculateLogRatio().isBad());
		OneSeqBed third = counted(1, 0, 10, 30).calculateLogRatio();
		// log2(1/3) is -1.58496; the stored value is rounded to three decimals.
		assertEquals(-1.585, third.getLogRatio());
		half.setSampleCount(80);
		// Once calculateLogRatio has run, setting the sample count to 80 leaves it at 40.
		assertEquals(40, half.getSampleCount());
		OneSeqBed windows = counted(1, 100, 10, 30);
		ConcurrentMap<Integer, Integer> sample = new ConcurrentHashMap<>(), ref = new ConcurrentHashMap<>();
		sample.put(0, 4);
		sample.put(1, 2);
		ref.put(0, 3);
		windows.setOnTargetwindows(sample);
		windows.setOnTargetRefwindows(ref);
		windows.calculateNormCounts();
		assertEquals(300.0, windows.getNormSample());
		assertEquals(0.0, windows.calculateNormLogRatio().getLogRatio());
	}

	@Test
	void parsesDesignLinesAndWritesLogRatioLines(@TempDir Path dir) throws Exception {
		OneSeqBed bed = new OneSeqBed("chrX\t100\t199\t0.45\t80\t1.5\t0.95", false);
		// chrX maps to 23; GC is read from the fourth field and getMap from the last.
		assertEquals(23, bed.getChr());
		assertEquals(0.45, bed.getGC());
		assertEquals(0.95, bed.getMap());
		assertFalse(bed.isBad());
		// Too few fields, or an empty line, yield a bad bed instead of an exception.
		assertTrue(new OneSeqBed("chr1\t100", false).isBad());
		assertTrue(new OneSeqBed("", true).isBad());
		// Here the first field is an identifier and the log ratio is the fifth; when that field is
		// missing the bed is bad.
		assertEquals(-0.5, new OneSeqBed("id\tchr3\t5\t9\t-0.5", false, 1).getLogRatio());
		assertTrue(new OneSeqBed("id\tchr3\t5\t9", false, 1).isBad());
		bed.setLogRatio(0.25);
		bed.setNormSample(1234.5);
		// Created first; each toLogRatio call adds one line, which the cohort test relies on.
		Path out = Files.createFile(dir.resolve("lr.txt"));
		bed.toLogRatio(out);
		assertEquals("chrX:100-199\tchrX:100-199\tchrX\t100\t199\t0.25\t1234.5\t0\tfalse", Files.readAllLines(out).get(0));
	}
}
