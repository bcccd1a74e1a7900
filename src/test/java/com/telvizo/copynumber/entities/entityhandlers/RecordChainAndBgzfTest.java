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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordChainAndBgzfTest {

	@TempDir
	Path dir;
	Path bam;
	List<SAMRecord> records = new ArrayList<>();

	/** 1000 reads on chr1, one every 25 bases, 50 long; 300 on chr2. */
	@BeforeEach
	void writeBam() {
		Map<String, String> contigs = TestFiles.contigs(3, "chr1", 60000, "chr2", 40000);
		SAMFileHeader header = TestFiles.header(contigs);
		for (int i = 0; i < 1000; i++) {
			records.add(TestFiles.read(header, contigs, "a" + i, "chr1", 1 + 25 * i, 50, 0, 'N'));
		}
		for (int i = 0; i < 300; i++) {
			records.add(TestFiles.read(header, contigs, "b" + i, "chr2", 1 + 100 * i, 50, 0, 'N'));
		}
		bam = TestFiles.bam(dir, "chain", header, records);
	}

	private static List<String> names(Wisp<SAMRecord> chain) {
		List<String> names = new ArrayList<>();
		for (Wisp<SAMRecord> link = chain; !link.isEmpty(); link = link.rest()) {
			link.first().forEach(r -> names.add(r.getReadName()));
		}
		return names;
	}

	private List<String> names(String prefix) {
		return records.stream().map(SAMRecord::getReadName).filter(n -> n.startsWith(prefix)).collect(Collectors.toList());
	}

	@Test
	void chainsAContigsRecordsAndAveragesDepthPerWindow() throws IOException {
		BAMStreamer streamer = new BAMStreamer(bam.toString());
		List<SAMSequenceRecord> sequences = streamer.getHeader().getSequenceDictionary().getSequences();
		assertEquals(names("a"), names(streamer.mapper.apply(sequences.get(0))));
		assertEquals(names("b"), names(streamer.mapper.apply(sequences.get(1))));
		// the windows read the reader that the streamer opened first, which mapper's readers close
		streamer = new BAMStreamer(bam.toString());
		double[] depth = streamer.getRecords("chr1").WindowAverage(streamer.generateBedEntries(sequences.get(0), 1000, 1000)).toArray();
		assertEquals(59, depth.length);
		assertEquals(1.975, depth[0], 1e-9);
		assertEquals(2.0, depth[10], 1e-9);
		assertEquals(2.0, depth[24], 1e-9);
		assertEquals(0.025, depth[25], 1e-9);
		assertEquals(0.0, depth[58], 1e-9);
	}

	@Test
	void chainWalksChunksInOrderAndHonoursItsChromosomePredicates() {
		Wisp<SAMRecord> chain = new Wisp<>(records.stream(), 400);
		assertEquals(400, chain.first().count());
		assertEquals(400, chain.first().count());
		List<String> all = new ArrayList<>(names("a"));
		all.addAll(names("b"));
		assertEquals(all, names(chain));
		Wisp<SAMRecord> end = chain.rest().rest().rest().rest();
		assertTrue(end.isEmpty());
		assertTrue(end.rest().isEmpty());
		// chunks of 400: three start on chr1, the fourth (records 1200 to 1299) on chr2
		assertEquals(names("b").subList(200, 300), names(chain.dropWhileLessThanChr(2)));
		assertEquals(all.subList(0, 1200), names(chain.takeWhileLessChr(1)));
		assertTrue(chain.takeWhileLessChr(2).isEmpty());
		assertTrue(new Wisp<SAMRecord>(new ArrayList<SAMRecord>().stream(), 10).isEmpty());
	}

	@Test
	void bgzfBlocksInflateInOrderAndEndWithAnEmptyBlock() throws IOException {
		byte[] expected;
		try (BlockCompressedInputStream in = new BlockCompressedInputStream(bam.toFile())) {
			expected = in.readAllBytes();
		}
		ByteArrayOutputStream blocks = new ByteArrayOutputStream(), bytes = new ByteArrayOutputStream();
		try (BAMStream stream = new BAMStream(new FileInputStream(bam.toFile()))) {
			for (byte[] block = stream.readBlock(); block.length > 0; block = stream.readBlock()) {
				blocks.write(block);
			}
			assertEquals(0, stream.readBlock().length);
		}
		assertArrayEquals(expected, blocks.toByteArray());
		try (BAMStream stream = new BAMStream(new FileInputStream(bam.toFile()))) {
			for (int b = stream.readBlockBytes(); b >= 0; b = stream.readBlockBytes()) {
				bytes.write(b);
			}
		}
		assertArrayEquals(expected, bytes.toByteArray());
		assertEquals(0x0A, BAMStream.getBlockAddress((0x0AL << 16) | 5));
		assertEquals(5, SeekStream.getBlockOffset((0x0AL << 16) | 5));
	}

	@Test
	void bamReaderDecodesTheHeaderAndEveryRecord() throws IOException {
		try (FileSeekStream file = new FileSeekStream(bam)) {
			BamStreamReader reader = new BamStreamReader(new BAMPileupStream(file, true), null, true, bam.toString());
			List<String> lines = reader.lines().collect(Collectors.toList());
			assertEquals(records.size(), lines.size());
			assertEquals(records.get(0).getSAMString().trim(), lines.get(0));
			assertTrue(lines.get(1299).startsWith("b299\t0\tchr2\t29901\t60\t50M\t"));
		}
		Path notBam = dir.resolve("text.gz");
		try (BlockCompressedOutputStream out = new BlockCompressedOutputStream(notBam.toFile())) {
			out.write("SAM text, not a BAM".getBytes());
		}
		try (FileSeekStream file = new FileSeekStream(notBam)) {
			assertThrows(IOException.class, () -> new BamStreamReader(new BAMPileupStream(file, false), null, false, "text"));
		}
	}

	/** The caller's SeekStream over a file. */
	static class FileSeekStream extends SeekStream {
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
