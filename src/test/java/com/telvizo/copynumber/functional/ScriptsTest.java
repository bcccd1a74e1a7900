/*
 * Captures what two script helpers print: ApplyVoidLambda applying a two-argument function to
 * successive pairs of a list, and LambdaWrapper echoing a file of function lines.
 */
package com.telvizo.copynumber.functional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptsTest {

	/**
	 * Restores System.out in finally even when run throws; dropping carriage returns keeps the
	 * expected text independent of line endings.
	 */
	private String printed(ThrowingRunnable run) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			run.run();
		} finally {
			System.setOut(original);
		}
		return out.toString().replace("\r", "");
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	void appliesAJavaScriptLambdaToEachPair() throws Exception {
		// Pairs (5,2) and (1,3) print 3.0 and -2.0; three elements leave one unpaired, which
		// throws.
		assertEquals("3.0\n-2.0\n", printed(() -> Scripts.ApplyVoidLambda("function(a,b) a-b", 2, Arrays.asList(5, 2, 1, 3))));
		assertThrows(IllegalArgumentException.class, () -> Scripts.ApplyVoidLambda("function(a,b) a-b", 2, Arrays.asList(1, 2, 3)));
	}

	@Test
	void lambdaFileIsEchoedWithoutBlankLines(@TempDir Path dir) throws Exception {
		// Surrounding spaces are trimmed and the empty line is skipped.
		Path file = Files.write(dir.resolve("lambdas.txt"), Arrays.asList("  function(a,b) a+b  ", "", "function(x) x"));
		assertEquals("function(a,b) a+b\nfunction(x) x\n", printed(() -> new LambdaWrapper(file.toString())));
	}
}
