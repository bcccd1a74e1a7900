/*
 * Tests the two statistics readers on small files in a temporary directory:
 * AberrationStatisticalTests compares an interval report with a second tab-separated call file
 * into a two-by-two count matrix, and LogRatioStatisticalTests computes per-chromosome
 * autocorrelation of log ratios, from lines written by OneSeqBed or from a probe file whose
 * columns are given explicitly.
 */
package com.telvizo.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvizo.copynumber.oneseq.OneSeqBed;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CohortStatisticsTest {

	@TempDir
	Path dir;

	@Test
	void comparesAgwCallsWithSureCallCalls() throws Exception {
		// Two header lines and a column line precede three aberrations; the trailing empty string
		// leaves a blank last line.
		Path agw = Files.write(dir.resolve("agw.txt"), Arrays.asList(
				"AGW interval based report",
				"Genome: hg19\tSample: NA1\t\t\t\t\t\t",
				"AberrationNo\tChromosome\tCytoband\tStart\tStop\t#Probes\tAmplification\tDeletion\tpval",
				"1\tchr1\tp36\t1000\t5000\t10\t0.6\t0\t1e-5",
				"2\tchr1\tp35\t20000\t30000\t12\t0\t-0.8\t1e-6",
				"3\tchr2\tq11\t100\t900\t5\t0.45\t0\t1e-4", ""));
		// Calls overlap the two chromosome-1 aberrations, add an LOH call, and place a
		// chromosome-2 deletion away from the 100-900 aberration.
		Path sureCall = Files.write(dir.resolve("surecall.txt"), Arrays.asList(
				"chr1\t4000\t8000\t0.5\t8\t3\tAMP",
				"chr1\t25000\t26000\t-0.7\t3\t1\tDEL",
				"chr1\t29000\t40000\t0.4\t9\t3\tAMP",
				"chr1\t1000\t40000\t0.1\t9\t2\tLOH",
				"chr2\t1000\t2000\t-1\t4\t1\tDEL"));
		int[][] confusion = new AberrationStatisticalTests(agw.toString(), sureCall.toString()).calcConfusionMatrix();
		assertArrayEquals(new int[] {1, 1}, confusion[0]);
		assertArrayEquals(new int[] {0, 1}, confusion[1]);
		// A missing second file surfaces as a RuntimeException from the constructor.
		assertThrows(RuntimeException.class, () -> new AberrationStatisticalTests(agw.toString(), dir.resolve("missing.txt").toString()));
	}

	@Test
	void autocorrelatesLogRatiosOfOneChromosome() throws Exception {
		Path ratios = Files.createFile(dir.resolve("ratios.txt"));
		for (int i = 0; i < 120; i++) {
			OneSeqBed bed = new OneSeqBed(1, 1000 * i, 1000 * i + 999, false);
			bed.setLogRatio(0.5);
			// Each call appends one line, so both chromosomes share one file and AutoCorrelation
			// picks rows by name.
			bed.toLogRatio(ratios);
		}
		for (int i = 0; i < 50; i++) {
			OneSeqBed bed = new OneSeqBed(2, 1000 * i, 1000 * i + 999, false);
			bed.setLogRatio(0.5);
			bed.toLogRatio(ratios);
		}
		LogRatioStatisticalTests tests = new LogRatioStatisticalTests(ratios.toString(), null);
		double[] chr1 = tests.AutoCorrelation(false, "chr1");
		assertEquals(10, chr1.length);
		// lag 2: 118 products 0.5 * 0.5 over 120 entries
		assertEquals(118 * 0.25 / 120, chr1[0], 1e-12);
		// Fifty chromosome-2 entries give no lags, while 120 on chromosome 1 give ten.
		assertEquals(0, tests.AutoCorrelation(false, "chr2").length);

		List<String> probes = new ArrayList<>();
		probes.add("chr\tstart\tstop\tlogRatio");
		for (int i = 0; i < 100; i++) {
			probes.add("chr3\t" + (100 * i) + "\t" + (100 * i + 60) + "\t" + (i % 2 == 0 ? "1" : "-1"));
		}
		Path probeFile = Files.write(dir.resolve("probes.txt"), probes);
		// Indices name the chromosome, start, stop and log-ratio columns; the header line stays in
		// the file.
		double[] chr3 = new LogRatioStatisticalTests(probeFile.toString(), null, 0, 1, 2, 3).AutoCorrelation(false, "chr3");
		assertEquals(8, chr3.length);
		// alternating +1/-1: 98 products of 1 at lag 2, 97 of -1 at lag 3, over 100 entries
		assertEquals(0.98, chr3[0], 1e-12);
		assertEquals(-0.97, chr3[1], 1e-12);
	}
}
