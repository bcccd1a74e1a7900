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
		for (double lr : new double[] {0.1, -0.1, 0.3}) {
			OneSeqBed bed = new OneSeqBed(1, 0, 99, true);
			bed.setLogRatio(lr);
			backboneBeds.add(bed);
		}
		OneSeqBed sexChromosome = new OneSeqBed(23, 0, 99, true);
		sexChromosome.setLogRatio(5);
		backboneBeds.add(sexChromosome);
		backbone.put(1, backboneBeds);
		ConcurrentMap<Integer, List<OneSeqBed>> custom = new ConcurrentHashMap<>();
		OneSeqBed gain = counted(2, 200, 200, 100);
		custom.put(2, new ArrayList<>(Arrays.asList(counted(2, 0, 100, 100), gain, counted(2, 400, 150, 100),
				counted(2, 600, 120, 110), counted(2, 800, 500, 5))));
		Copula copula = new Copula(false);
		copula.setBackbone(backbone);
		copula.setCustom(custom);
		copula.copulate();
		// z = (102.5 * 2 - 142.5) / sqrt(25 * 4 + 1891.67) = 1.40046, log2 z = 0.48590, on mean 0.1, sd 0.2
		assertEquals(0.19718, gain.getLogRatio(), 1e-4);
		assertTrue(custom.get(2).get(4).isBad());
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
		assertEquals(0.48590, gain.getLogRatio(), 1e-4);
	}

	@Test
	void logRatioRulesForCounts() {
		OneSeqBed half = counted(1, 0, 40, 80).calculateLogRatio();
		assertEquals(-1.0, half.getLogRatio());
		assertEquals(-4.0, counted(1, 0, 0, 80).calculateLogRatio().getLogRatio());
		assertTrue(counted(1, 0, 40, 20).calculateLogRatio().isBad());
		OneSeqBed third = counted(1, 0, 10, 30).calculateLogRatio();
		assertEquals(-1.585, third.getLogRatio());
		half.setSampleCount(80);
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
		assertEquals(23, bed.getChr());
		assertEquals(0.45, bed.getGC());
		assertEquals(0.95, bed.getMap());
		assertFalse(bed.isBad());
		assertTrue(new OneSeqBed("chr1\t100", false).isBad());
		assertTrue(new OneSeqBed("", true).isBad());
		assertEquals(-0.5, new OneSeqBed("id\tchr3\t5\t9\t-0.5", false, 1).getLogRatio());
		bed.setLogRatio(0.25);
		Path out = Files.createFile(dir.resolve("lr.txt"));
		bed.toLogRatio(out);
		assertEquals("chrX:100-199\tchrX:100-199\tchrX\t100\t199\t0.25\t0\t0\tfalse", Files.readAllLines(out).get(0));
	}
}
