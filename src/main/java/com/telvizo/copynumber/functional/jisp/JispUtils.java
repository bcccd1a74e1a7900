/*
 * Stream helpers: an endless index counter, predicate-based slicing through the TakeWhile and
 * SkipUntil spliterators, and line readers over zip entries. The slicing wrappers consume the
 * source's spliterator and return a sequential stream. The boolean zip checks open, scan and close
 * an entry in one call, while findText and getLines return a lazy stream that keeps the entry open
 * until the caller closes it.
 */
package com.telvizo.copynumber.functional.jisp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Spliterator;
import java.util.function.Predicate;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class with all of the common methods needed.
 */
public final class JispUtils {

  /**
   * Not instantiable; every member is static.
   */
  private JispUtils() {};

  public static LongStream indices() {
    // Yields 0, 1, 2, ... without end, so callers must bound it, for example with limit(n); past
    // Long.MAX_VALUE it wraps to negative values.
    return LongStream.iterate(0, previous -> previous + 1);
  }

  private static boolean isSized(int characteristics) {
    return (characteristics & Spliterator.SIZED) != 0;
  }

  public static <T> Stream<T> takeWhile(Stream<T> stream, Predicate<T> condition) {
    return StreamSupport.stream(TakeWhile.over(stream.spliterator(), condition), false);
  }

  public static <T> Stream<T> takeUntil(Stream<T> stream, Predicate<T> stopCondition) {
    return takeWhile(stream, stopCondition.negate());
  }

  public static <T> Stream<T> skipWhile(Stream<T> stream, Predicate<T> condition) {
    // Reuses SkipUntil with the negated condition: skipping while the condition holds is skipping
    // until it fails.
    return StreamSupport.stream(SkipUntil.over(stream.spliterator(), condition.negate()), false);
  }

  public static <T> Stream<T> skipUntil(Stream<T> stream, Predicate<T> stopCondition) {
    return StreamSupport.stream(SkipUntil.over(stream.spliterator(), stopCondition), false);
  }

  public static <T> Stream<T> reject(Stream<T> stream, Predicate<? super T> predicate) {
    return stream.filter(predicate.negate());
  }

  
  // Returns false if the entry cannot be read.
  public static boolean containsText(ZipFile zipFile, ZipEntry entry, String text) {

    boolean containsSubstring = false;
    // Lines are decoded with the platform default charset, and findFirst stops reading at the
    // first matching line. An IOException while opening gives false, but one raised while reading
    // lines surfaces as UncheckedIOException.
    try (InputStream stream = zipFile.getInputStream(entry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream)); ) {
      containsSubstring =
        reader.lines().filter(s -> s.contains(text)).findFirst().isPresent();
    } catch (IOException e) {
      return false;
    }

    return containsSubstring;
  }
  
  public static boolean beginsWithText(ZipFile zipFile, ZipEntry entry, String text) {

    boolean containsSubstring = false;
    try (InputStream stream = zipFile.getInputStream(entry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream)); ) {
      // True when any line, not only the first, starts with text.
      containsSubstring =
        reader.lines().filter(s -> s.startsWith(text)).findFirst().isPresent();
    } catch (IOException e) {
      return false;
    }

    return containsSubstring;
    
    
  }
  
  
  public static boolean NotBeginWithText(ZipFile zipFile, ZipEntry entry, String text) {

    boolean containsSubstring = false;
    try (InputStream stream = zipFile.getInputStream(entry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream)); ) {
      // True when at least one line does not start with text, and an entry with no lines gives
      // false. Example: lines "#a" and "b" with text "#" give true.
      containsSubstring =
        reader.lines().filter(s -> !s.startsWith(text)).findFirst().isPresent();
    } catch (IOException e) {
      return false;
    }

    return containsSubstring;
    
    
  }

  // The returned stream reads lazily; closing it closes the entry.
  public static Stream<String> findText(ZipFile zipFile, ZipEntry entry, String text) {

    Stream<String> contains = null;
    try {
      // No try-with-resources here, because the reader must stay open while the returned stream is
      // consumed; callers must check for the null returned when opening fails.
      InputStream stream = zipFile.getInputStream(entry);
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      contains =
      reader.lines().filter(s -> s.contains(text)).onClose(() -> closeReader(reader));
    } catch (IOException e) {
      return null;
    }

    return contains;
  }

  // The returned stream reads lazily; closing it closes the entry.
  public static Stream<String> getLines(ZipFile zipFile, ZipEntry entry) {

    Stream<String> contains = null;
    try {
      InputStream stream = zipFile.getInputStream(entry);
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      contains =
          reader.lines().onClose(() -> closeReader(reader));
    } catch (IOException e) {
      return null;
    }

    return contains;
  }

  private static void closeReader(BufferedReader reader) {
    try {
      reader.close();
    } catch (IOException e) {
      // Rethrown unchecked because the onClose Runnable cannot throw IOException.
      throw new UncheckedIOException(e);
    }
  }
  
  
  public static Stream<ZipEntry> skipUntilZip(Stream<ZipEntry> stream, Predicate<ZipEntry> stopCondition){
    return StreamSupport.stream(SkipUntil.over(stream.spliterator(), stopCondition), false);
  }

}
