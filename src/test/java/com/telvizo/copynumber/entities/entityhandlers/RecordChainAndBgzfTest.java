/*
 * Writes a two-contig BAM before each test and checks how its records are chained and read back.
 * BAMStreamer maps each contig to a Wisp chain of chunked record streams and averages depth over
 * windows. Wisp is tested on its own for chunking, dropping and taking by chromosome, and skipping
 * by position. BAMStream's BGZF block reading is compared with htsjdk's own decompression, and
 * BamStreamReader's SAM text with htsjdk's. The records list keeps the written reads so that chain
 * contents can be compared by name.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvizo.TestFiles;
import com.telvizo.copynumber.functional.jisp.Wisp;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.util.BlockCompressedInputStream;
import htsjdk.samtools.util.BlockCompressedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordChainAndBgzfTest {

	@TempDir
	Path dir;
	Path bam;
	/**
	 * Each test gets a new instance, so this list holds only the reads written by that test's
	 * writeBam.
	 */
	List<SAMRecord> records = new ArrayList<>();

	/** 5500 reads on chr1, one every 10 bases, 50 long; 700 on chr2, one every 50: seven chunks of 1000, chr2 from inside the sixth. */
	@BeforeEach
	void writeBam() {
		Map<String, String> contigs = TestFiles.contigs(3, "chr1", 60000, "chr2", 40000);
		SAMFileHeader header = TestFiles.header(contigs);
		for (int i = 0; i < 5500; i++) {
			records.add(TestFiles.read(header, contigs, "a" + i, "chr1", 1 + 10 * i, 50, 0, 'N'));
		}
		for (int i = 0; i < 700; i++) {
			records.add(TestFiles.read(header, contigs, "b" + i, "chr2", 1 + 50 * i, 50, 0, 'N'));
		}
		bam = TestFiles.bam(dir, "chain", header, records);
	}

	private static List<String> names(Wisp<SAMRecord> chain) {
		List<String> names = new ArrayList<>();
		// Walks the chain link by link, via first and rest until isEmpty, flattening each chunk's
		// records into one list in order.
		for (Wisp<SAMRecord> link = chain; !link.isEmpty(); link = link.rest()) {
			link.first().forEach(r -> names.add(r.getReadName()));
		}
		return names;
	}

	private List<String> names(String prefix) {
		return records.stream().map(SAMRecord::getReadName).filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	void chainsEachContigsRecordsAndAveragesDepthPerWindow() throws IOException {
		BAMStreamer streamer = new BAMStreamer(bam.toString());
		List<SAMSequenceRecord> sequences = streamer.getHeader().getSequenceDictionary().getSequences();
		assertEquals(names("a"), names(streamer.mapper.apply(sequences.get(0))));
		assertEquals(names("b"), names(streamer.mapper.apply(sequences.get(1))));
		// 1000-base windows stepping by 1000 over chr1 give 59 averages.
		double[] depth = streamer.getRecords("chr1").WindowAverage(streamer.generateBedEntries(sequences.get(0), 1000, 1000)).toArray();
		assertEquals(59, depth.length);
		// 96 whole reads and four reaching past 1000
		assertEquals(4.9, depth[0], 1e-9);
		assertEquals(5.0, depth[30], 1e-9);
		// Only reads starting at 54961 to 54991 reach past 55000, adding 10 + 20 + 30 + 40 = 100
		// bases over 1000, so 0.1; window 58 has no reads.
		assertEquals(0.1, depth[55], 1e-9);
		assertEquals(0.0, depth[58], 1e-9);
	}

	@Test
	void everyContigsWindowsReadTheFileAfresh() throws IOException {
		BAMStreamer streamer = new BAMStreamer(bam.toString());
		List<SAMSequenceRecord> sequences = streamer.getHeader().getSequenceDictionary().getSequences();
		assertEquals(5.0, streamer.getRecords("chr1").WindowAverage(streamer.generateBedEntries(sequences.get(0), 1000, 1000)).toArray()[1], 1e-9);
		// chr2 reads start every 50 bases and are 50 long, so every base is covered once, giving
		// 1.0 per 500-base window.
		double[] chr2 = streamer.getRecords("chr2").WindowAverage(streamer.generateBedEntries(sequences.get(1), 500, 500)).toArray();
		assertEquals(1.0, chr2[0], 1e-9);
		assertEquals(1.0, chr2[1], 1e-9);
	}

	@Test
	void chainKeepsEveryChunkAndSplitsChunksAtChromosomeAndPosition() {
		Map<String, String> contigs = TestFiles.contigs(4, "chr1", 2000, "chr2", 1500, "chr3", 1000);
		SAMFileHeader header = TestFiles.header(contigs);
		List<SAMRecord> reads = new ArrayList<>();
		Object[] layout = {"a1", "chr1", 1, 100, "a2", "chr1", 51, 100, "a3", "chr1", 101, 100, "a5", "chr1", 481, 40, "a4", "chr1", 951, 100,
				"b1", "chr2", 1, 100, "b2", "chr2", 201, 50, "b3", "chr2", 701, 100, "c1", "chr3", 11, 20, "c2", "chr3", 501, 100};
		for (int i = 0; i < layout.length; i += 4) {
			reads.add(TestFiles.read(header, contigs, (String) layout[i], (String) layout[i + 1], (Integer) layout[i + 2], (Integer) layout[i + 3], 0, 'N'));
		}
		// Ten reads in chunks of 3 give chunks of 3, 3, 3 and 1. Calling first() twice must return
		// the same full chunk both times.
		Wisp<SAMRecord> chain = new Wisp<>(reads.stream(), 3);
		assertEquals(3, chain.first().count());
		assertEquals(3, chain.first().count());
		// The chr1/chr2 boundary falls inside the second chunk (a5, a4, b1), yet the result starts
		// exactly at b1, so chunks are split there.
		assertEquals(Arrays.asList("b1", "b2", "b3", "c1", "c2"), names(chain.dropWhileLessThanChr(2)));
		assertEquals(Arrays.asList("a1", "a2", "a3", "a5", "a4"), names(chain.takeWhileLessChr(1)));
		assertEquals(Arrays.asList(3L, 3L, 3L, 1L), chain.map(Stream::count).stream().collect(Collectors.toList()));
		assertEquals(Arrays.asList(3L, 3L, 3L, 1L), chain.mapWake(s -> s).map(Stream::count).stream().collect(Collectors.toList()));
		// Skipping by position drops leading reads that start before the given value: rest(40)
		// drops only a1 (start 1), and rest(400) also drops a2 and a3 (51, 101). rest(1000) leaves
		// nothing, since a4 starts at 951 even though it ends at 1050.
		Wisp<SAMRecord> chr1 = new Wisp<>(reads.subList(0, 5).stream(), 2);
		assertEquals(Arrays.asList("a2", "a3", "a5", "a4"), names(chr1.rest(40)));
		assertEquals(Arrays.asList("a5", "a4"), names(chr1.rest(400)));
		assertTrue(chr1.rest(1000).isEmpty());
		assertEquals(IntStream.rangeClosed(1, 12).boxed().collect(Collectors.toList()),
				new Wisp<>(IntStream.rangeClosed(1, 12).boxed(), 2).stream().flatMap(s -> s).collect(Collectors.toList()));
		// Chromosome-based methods on a chain of non-SAMRecord elements throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new Wisp<>(Stream.of(1, 2, 3), 2).dropWhileLessThanChr(1));
		assertTrue(new Wisp<SAMRecord>(new ArrayList<SAMRecord>().stream(), 10).isEmpty());
	}

	@Test
	void bgzfBlocksInflateInOrderAndEndWithAnEmptyBlock() throws IOException {
		byte[] expected;
		// htsjdk's own decompression of the whole file gives the expected bytes.
		try (BlockCompressedInputStream in = new BlockCompressedInputStream(bam.toFile())) {
			expected = in.readAllBytes();
		}
		ByteArrayOutputStream blocks = new ByteArrayOutputStream(), bytes = new ByteArrayOutputStream();
		try (BAMStream stream = new BAMStream(new FileInputStream(bam.toFile()))) {
			// Blocks are read until a zero-length one, the empty block that ends a BGZF file;
			// further reads keep returning empty.
			for (byte[] block = stream.readBlock(); block.length > 0; block = stream.readBlock()) {
				blocks.write(block);
			}
			assertEquals(0, stream.readBlock().length);
		}
		assertArrayEquals(expected, blocks.toByteArray());
		try (BAMStream stream = new BAMStream(new FileInputStream(bam.toFile()))) {
			// readBlockBytes returns one byte at a time and a negative value at the end.
			for (int b = stream.readBlockBytes(); b >= 0; b = stream.readBlockBytes()) {
				bytes.write(b);
			}
		}
		assertArrayEquals(expected, bytes.toByteArray());
		// A BGZF virtual offset keeps the block's file address in the upper 48 bits and the offset
		// within the inflated block in the low 16, so (0x0A << 16) | 5 splits into 0x0A and 5.
		assertEquals(0x0A, BAMStream.getBlockAddress((0x0AL << 16) | 5));
		assertEquals(5, SeekStream.getBlockOffset((0x0AL << 16) | 5));
	}

	@Test
	void bamReaderDecodesTheHeaderAndEveryRecord() throws IOException {
		try (FileSeekStream file = new FileSeekStream(bam)) {
			BamStreamReader reader = new BamStreamReader(new BAMPileupStream(file, true), null, true, bam.toString());
			// One SAM text line per record, 6200 in all; the first must equal htsjdk's
			// getSAMString without its trailing newline.
			List<String> lines = reader.lines().collect(Collectors.toList());
			assertEquals(records.size(), lines.size());
			assertEquals(records.get(0).getSAMString().trim(), lines.get(0));
			// The last read, b699, starts at 1 + 50 × 699 = 34951.
			assertTrue(lines.get(6199).startsWith("b699\t0\tchr2\t34951\t60\t50M\t"));
		}
		Path notBam = dir.resolve("text.gz");
		// A valid BGZF file whose content is plain text, so the reader is expected to reject it
		// with IOException in its constructor.
		try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(notBam.toFile())) {
			out.write("SAM text, not a BAM".getBytes());
		}
		try (FileSeekStream file = new FileSeekStream(notBam)) {
			assertThrows(IOException.class, () -> new BamStreamReader(new BAMPileupStream(file, false), null, false, "text"));
		}
	}

	/** The caller's SeekStream over a file. */
	static class FileSeekStream extends SeekStream {
		/**
		 * All reads and seeks go straight to this file; eof compares position with length, and
		 * length returns -1 if the file's length cannot be read.
		 */
		private final RandomAccessFile file;

		FileSeekStream(Path path) throws IOException {
			file = new RandomAccessFile(path.toFile(), "r");
		}

		public long length() {
			try {
				return file.length();
			} catch (IOException e) {
				return -1;
			}
		}

		public long position() throws IOException {
			return file.getFilePointer();
		}

		public void seek(long position) throws IOException {
			file.seek(position);
		}

		public int read(byte[] buffer, int offset, int length) throws IOException {
			return file.read(buffer, offset, length);
		}

		public int read() throws IOException {
			return file.read();
		}

		public void close() throws IOException {
			file.close();
		}

		public boolean eof() throws IOException {
			return position() >= length();
		}

		public String getSource() {
			return null;
		}
	}
}
