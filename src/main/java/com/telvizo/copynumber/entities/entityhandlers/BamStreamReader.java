/*
 * Reads a BAM stream in two phases. The constructor checks the four leading bytes and decodes the
 * text header with htsjdk. It then reconciles the header with the binary list of reference
 * sequences that follows it. The header must be fully read before the record codec is built,
 * because both read the same underlying stream and the codec needs the decoded header. lines()
 * then decodes alignment records one at a time into SAM text through a sequential, ordered Stream.
 * That Stream is backed by the class's own spliterator helpers, which hand out batches of growing
 * size when split.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import htsjdk.samtools.BAMRecordCodec;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMTextHeaderCodec;
import htsjdk.samtools.util.BinaryCodec;
import htsjdk.samtools.util.StringLineReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Spliterator;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Streams through a BAM input:
 * 1. decodes and validates the BAM header
 * 2. exposes the content as a stream of lines
 */
public class BamStreamReader {
	/**
	 * Compared byte for byte with the first four bytes of the input in readHeader; any other
	 * prefix makes the constructor fail with IOException.
	 */
	final static byte[] BAM_MAGIC = "BAM\1".getBytes();
	/**
	 * Upper bound for a trySplit batch: batch sizes run 1, 2, 4, … and stay at 1024 once ten
	 * doublings are reached.
	 */
	private static final int MAX_ITERATOR_CHUNK_SIZE = 1024;
	
	/**
	 * Binary reader used only by readHeader and readSequenceRecord; it consumes header bytes from
	 * the same stream the record codec reads afterwards.
	 */
	private BinaryCodec mStream = null;
	private final BAMPileupStream mCompressedInputStream ;
	private SAMFileHeader mFileHeader = null;
	private File mIndexFile = null;
	private SeekStream mIndexStream = null;
	private long mFirstRecordPointer = 0;
	private BAMRecordCodec mRecordCodec = null;
	
	
	public BamStreamReader(BAMPileupStream  stream,SeekStream indexStream,boolean enableBufferedReader, String source ) throws IOException
	{
		
		mIndexStream = indexStream;
		mCompressedInputStream = stream;
		// The codec reads straight from mCompressedInputStream, so everything readHeader consumes
		// here is gone from that stream before the record codec starts on it.
		mStream = new BinaryCodec(new DataInputStream(this.mCompressedInputStream));
		readHeader(source);
		// The record codec is built from the decoded header, so it can only be created after
		// readHeader has filled mFileHeader.
		mRecordCodec = new BAMRecordCodec(mFileHeader);
		mRecordCodec.setInputStream(this.mCompressedInputStream);
	}
	private void readHeader(final String source)
    throws IOException {
		final byte[] buffer = new byte[4];
		mStream.readBytes(buffer);
		if (!Arrays.equals(buffer, BAM_MAGIC)) {
	        throw new IOException("Invalid BAM file header");
        }

        // The text header is length-prefixed; readString reads exactly that many bytes, leaving
        // the stream at the binary sequence count.
        final int headerTextLength = mStream.readInt();
        final String textHeader = mStream.readString(headerTextLength);
        final SAMTextHeaderCodec headerCodec = new SAMTextHeaderCodec();
        mFileHeader = headerCodec.decode(new StringLineReader(textHeader), source);

        final int sequenceCount = mStream.readInt();
        // Each binary record is read in both branches, which is what moves the stream past the
        // header to the first alignment.
        if (mFileHeader.getSequenceDictionary().size() > 0) {
            // It is allowed to have binary sequences but no text sequences, so only validate if both are present
            if (sequenceCount != mFileHeader.getSequenceDictionary().size()) {
                throw new SAMFormatException("Number of sequences in text header (" +
                        mFileHeader.getSequenceDictionary().size() +
                        ") != number of sequences in binary header (" + sequenceCount + ") for file "+source);
            }
            // Records are compared by index. For example, a text header listing chr1 then chr2
            // with binary count 2 needs binary record 0 named chr1 and record 1 named chr2, with
            // equal lengths.
            for (int i = 0; i < sequenceCount; i++) {
                final SAMSequenceRecord binarySequenceRecord = readSequenceRecord(source);
                final SAMSequenceRecord sequenceRecord = mFileHeader.getSequence(i);
                if (!sequenceRecord.getSequenceName().equals(binarySequenceRecord.getSequenceName())) {
                    throw new SAMFormatException("For sequence " + i + ", text and binary have different names in file "+source);
                }
                if (sequenceRecord.getSequenceLength() != binarySequenceRecord.getSequenceLength()) {
                    throw new SAMFormatException("For sequence " + i + ", text and binary have different lengths in file "+source);
                }
            }
        } else {
            // If only binary sequences are present, copy them into mFileHeader
            final List<SAMSequenceRecord> sequences = new ArrayList<SAMSequenceRecord>(sequenceCount);
            // With no sequences in the text header, the binary records become the dictionary in
            // the order they were read.
            for (int i = 0; i < sequenceCount; i++) {
                sequences.add(readSequenceRecord(source));
            }
            mFileHeader.setSequenceDictionary(new SAMSequenceDictionary(sequences));
        }		
	}
	
	/**
     * Read a single binary sequence record from the file or stream
     * @param source Note that this is used only for reporting errors.
     */
    private SAMSequenceRecord readSequenceRecord(final String source) {

        // The stored length counts a trailing NUL: a name of four characters is stored as 5, so
        // four characters are read and then one byte is skipped. A value of 0 or 1 therefore means
        // an empty name.
        final int nameLength = this.mStream.readInt();
        if (nameLength <= 1) {
            throw new SAMFormatException("Invalid BAM file header: missing sequence name in file " + source);
        }
        final String sequenceName = mStream.readString(nameLength - 1);
        // Skip the null terminator
        mStream.readByte();
        final int sequenceLength = mStream.readInt();
        return new SAMSequenceRecord(SAMSequenceRecord.truncateSequenceName(sequenceName), sequenceLength);
    }

    
    public static void main(String []args)
	{
	}
	
	/**
	 * Lazy and sequential (the false argument). Each pulled element decodes the next record from
	 * the one shared mRecordCodec, so records are consumed as they are read, and a second call to
	 * lines() continues where the first stopped.
	 */
	public Stream<String> lines() {
		
		return StreamSupport.stream(
				spliteratorUnknownSize(
				new Iterator<String>() {
		// Lookahead slot that holds a decoded line between hasNext and next, so repeated hasNext
		// calls do not skip records.
		String nextRec = null;
		@Override
		public boolean hasNext() {
			if (nextRec != null) {
				return true;
			} else {
				nextRec = readLine();
				return (nextRec != null);
			}
		}

		// the next record in SAM text, or null after the last
		private String readLine()
		{
			final SAMRecord record = mRecordCodec.decode();
			// decode returning null marks the end of the records; that null ends the iteration
			// through hasNext.
			return record == null ? null : record.getSAMString().trim();
		}
		
		@Override
		public String next() {
			// Allows next without a prior hasNext: an empty slot is filled by calling hasNext, and
			// NoSuchElementException is thrown only when no record is left.
			if (nextRec != null || hasNext()) {
				String line = nextRec;
				nextRec = null;
				return line;
			} else {
				throw new NoSuchElementException();
			}
		}
	} 
		,Spliterator.ORDERED), false);
	
	}
	public static <T> Spliterator<T> spliteratorUnknownSize(
            Iterator<T> iterator, int characteristics) {
        // A size of -1 marks the size as unknown, which selects the unknown-size branches below.
        return spliterator(iterator, -1L, characteristics);
    }
	public static <T> Spliterator<T> spliterator(Iterator<T> iterator,
            long size, int extraCharacteristics) {
		Objects.requireNonNull(iterator);
		return new Spliterator<T>() {
		// For an unknown size, SIZED and NONNULL are cleared, so lines() reports only ORDERED.
		final int chars = size >= 0
		? extraCharacteristics | Spliterator.SIZED | Spliterator.NONNULL
		: extraCharacteristics & ~(Spliterator.SIZED | Spliterator.NONNULL);
		// Long.MAX_VALUE stands for an unknown size and is never decremented in trySplit.
		long estimate = size < 0 ? Long.MAX_VALUE : size;
		int nextSize = 1;

		public Spliterator<T> trySplit() {
		if (!iterator.hasNext())
		return null;

		// Copies up to nextSize elements into an array that is returned as the prefix spliterator;
		// this spliterator then continues after them, which keeps encounter order.
		Object[] buffer = new Object[nextSize];
		int i = 0;
		while (i < buffer.length && iterator.hasNext()) {
		buffer[i++] = iterator.next();
		}

		if (estimate < Long.MAX_VALUE) {
		estimate -= i;
		}
		// Example: successive splits take 1, 2, 4, 8, … elements, and the batch size stops growing
		// at MAX_ITERATOR_CHUNK_SIZE.
		nextSize = Math.min(nextSize * 2, MAX_ITERATOR_CHUNK_SIZE);

		return (Spliterator<T>) Arrays.spliterator(buffer, 0, i);

		}

		public boolean tryAdvance(Consumer<? super T> action) {
		boolean result = iterator.hasNext();
		if (result)
		action.accept(iterator.next());

		return result;

		}

		public void forEach(Consumer<? super T> action) {
		iterator.forEachRemaining(action);
		}

		public int characteristics() {
		return chars;
		}

		public long estimateSize() {
		return estimate;
		}

		};
		}
	
}
