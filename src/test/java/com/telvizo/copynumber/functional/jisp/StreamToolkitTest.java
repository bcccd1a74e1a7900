/*
 * Exercises the stream toolkit: the GLisp cons list, built from values or lazily from an iterator,
 * the vortex that feeds one source stream to several named consumers, JispUtils cutting of streams
 * and searching of text inside zip entries, the collector turning key=value header lines into a
 * map, and the Variation factories. Each test builds its own input and shares nothing but the
 * temporary directory.
 */
package com.telvizo.copynumber.functional.jisp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.Variation;
import com.telvizo.copynumber.functional.ToHashMapCollector;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamToolkitTest {

  /**
   * JUnit supplies a fresh temporary directory for each test; only the zip test writes to it.
   */
  @TempDir
  Path dir;

  @Test
  void consListIsWalkedMappedAndFiltered() {
    GLisp<Integer> list = GLisp.cons(1, GLisp.cons(2, GLisp.of(3)));
    List<Integer> walked = new ArrayList<>();
    // Walks by hand until the empty tail, giving the order the other traversals must match.
    for (GLisp<Integer> l = list; !l.isEmpty(); l = l.rest()) {
      walked.add(l.first());
    }
    assertEquals(Arrays.asList(1, 2, 3), walked);
    assertEquals(Arrays.asList(10, 20, 30), list.map(i -> i * 10).stream().collect(Collectors.toList()));
    assertEquals(Arrays.asList(1, 3), list.filter(i -> i % 2 == 1).stream().collect(Collectors.toList()));
    assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3),
        list.flatMap(i -> Arrays.asList(i, i)).stream().collect(Collectors.toList()));
    assertEquals(Arrays.asList(1, 2), list.takePrimitiveBySize(2).stream().collect(Collectors.toList()));
    List<Integer> each = new ArrayList<>();
    list.forEach(each::add);
    assertEquals(walked, each);
  }

  @Test
  void listOfAnIteratorReadsOneElementAtATime() {
    AtomicInteger read = new AtomicInteger();
    Iterator<Integer> source = Stream.iterate(0, i -> i + 1).peek(i -> read.incrementAndGet()).iterator();
    // Building the list pulls only the head from the iterator: one read, with the tail undefined
    // until rest() asks for the second element.
    GLisp<Integer> list = GLisp.of(source);
    assertFalse(list.isTailDefined());
    assertEquals(1, read.get());
    assertEquals(Integer.valueOf(1), list.rest().first());
    assertTrue(list.isTailDefined());
    assertEquals(2, read.get());
    // filter stays lazy over the endless source, so limit(3) can stop it after 0, 2 and 4.
    assertEquals(Arrays.asList(0, 2, 4), list.filter(i -> i % 2 == 0).stream().limit(3).collect(Collectors.toList()));
    assertTrue(GLisp.of(new ArrayList<Integer>().iterator()).isEmpty());
  }

  @Test
  void vortexForksOneStreamToEveryLoop() {
    AtomicInteger reads = new AtomicInteger();
    VanKarmanVortexStream<Integer> vortex = new VanKarmanVortexStream<>();
    vortex.AddStream("numbers", Stream.of(1, 2, 3, 4).peek(i -> reads.incrementAndGet()));
    vortex.AddLoopForStream("numbers", "sum", s -> s.mapToInt(i -> i).sum());
    vortex.AddLoopForStream("numbers", "odd", s -> s.filter(i -> i % 2 == 1).collect(Collectors.toList()));
    VortexStream<Integer>.Results results = vortex.getResultsForStream("numbers");
    assertEquals(Integer.valueOf(10), results.get("sum"));
    assertEquals(Arrays.asList(1, 3), results.get("odd"));
    // Four reads for two consumers shows the source is traversed once and its elements forked, not
    // replayed per loop.
    assertEquals(4, reads.get());
    // One entry per registered stream, not per loop.
    assertEquals(1, vortex.getResults().size());
  }

  @Test
  void takeWhileAndSkipUntilStopAtTheFirstChange() {
    // Cutting stops at the first failing element; the trailing 1 is not taken again.
    assertEquals(Arrays.asList(1, 2), JispUtils.takeWhile(Stream.of(1, 2, 5, 1), i -> i < 3).collect(Collectors.toList()));
    assertEquals(Arrays.asList(5, 1), JispUtils.skipUntil(Stream.of(1, 2, 5, 1), i -> i > 3).collect(Collectors.toList()));
    // Sorting runs first, so the cut falls before 3 in 1, 2, 3.
    assertEquals(Arrays.asList(1, 2), JispUtils.takeWhile(Stream.of(3, 1, 2).sorted(), i -> i < 3).collect(Collectors.toList()));
    // The set iterates as 1, 3, 5, so skipping ends at 3.
    assertEquals(Arrays.asList(3, 5), JispUtils.skipUntil(new java.util.TreeSet<>(Arrays.asList(5, 1, 3)).stream(), i -> i > 2).collect(Collectors.toList()));
    assertEquals(Arrays.asList(5, 1), JispUtils.skipWhile(Stream.of(1, 2, 5, 1), i -> i < 3).collect(Collectors.toList()));
    // When no element matches, everything is skipped.
    assertEquals(Arrays.asList(), JispUtils.skipUntil(Stream.of(1, 2), i -> i > 3).collect(Collectors.toList()));
    // The matching 4 itself is excluded, along with all that follows.
    assertEquals(Arrays.asList(1), JispUtils.takeUntil(Stream.of(1, 4, 1), i -> i > 3).collect(Collectors.toList()));
  }

  @Test
  void zipEntryTextHelpers() throws Exception {
    Path zip = dir.resolve("a.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
      out.putNextEntry(new ZipEntry("notes.txt"));
      out.write("#header\nalpha beta\ngamma\n".getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
    }
    try (ZipFile file = new ZipFile(zip.toFile())) {
      ZipEntry entry = file.getEntry("notes.txt");
      assertTrue(JispUtils.containsText(file, entry, "beta"));
      assertFalse(JispUtils.containsText(file, entry, "delta"));
      assertTrue(JispUtils.beginsWithText(file, entry, "gam"));
      // True although the header line begins with '#', so the check is not limited to the first
      // line.
      assertTrue(JispUtils.NotBeginWithText(file, entry, "#"));
      // Every line contains an 'a', including the header; the stream is closed before the zip
      // file.
      try (Stream<String> found = JispUtils.findText(file, entry, "a")) {
        assertEquals(Arrays.asList("#header", "alpha beta", "gamma"), found.collect(Collectors.toList()));
      }
    }
  }

  @Test
  void hashMapCollectorKeepsOnlyKeyValueHeaderLines() {
    // parallel() lets the collector merge partial maps; lines split at the first '=', and lines
    // without one are left out.
    Map<String, String> map = Stream.of("#fileformat=VCFv4.2", "#a=b=c", "#noValue", "chr1\t5").parallel()
        .collect(new ToHashMapCollector<String>());
    HashMap<String, String> expected = new HashMap<>();
    expected.put("#fileformat", "VCFv4.2");
    expected.put("#a", "b=c");
    assertEquals(expected, map);
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  void variationFactoriesSetCopyNumberAndSampleSlots() {
    BedEntry site = new BedEntry("chr2", 2, 10, 11);
    // Casting through the raw BiFunction lets the field be applied to a BedEntry and a Double;
    // this is what the suppressed warnings cover.
    Variation aneuploid = ((BiFunction<BedEntry, Double, Variation>) (BiFunction) Variation.mapToAneuploidVariants).apply(site, 3.0);
    assertEquals(3.0, aneuploid.getCopyNumber());
    assertEquals(2, aneuploid.getRefCountInSample().length);
    // The two-argument constructor gives copy number 2.0, while makeAneuploidSNP sets the copy
    // number passed to it.
    assertEquals(2.0, new Variation(site, 1).getCopyNumber());
    assertEquals(1.0, aneuploid.makeAneuploidSNP(site, 1.0).getCopyNumber());
  }
}
