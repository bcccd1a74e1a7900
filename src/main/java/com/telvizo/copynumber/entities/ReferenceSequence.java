package com.telvizo.copynumber.entities;

import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.util.CloserUtil;

import java.io.File;
import java.io.IOException;

public class ReferenceSequence {
	private File fasta;												// The fasta reference file
	private IndexedFastaSequenceFile indexedFastaSequenceFile;		// Lazily opened indexed fasta reader

	/**
	 * The constructor for ReferenceSequence
	 * @param fasta: The File of the reference file (fasta)
	 */
	public ReferenceSequence(File fasta)
	{
		this.fasta = fasta;
	}

	/**
	 * Closes the indexedFastaSequenceFile; it is reopened on next use.
	 */
	public synchronized void close()
	{
		// The next sequence request opens a new reader.
		CloserUtil.close(indexedFastaSequenceFile);
		indexedFastaSequenceFile = null;
	}

	/**
	 * Opens the indexFastaSequenceFile private member if does not exists and
	 * run the getSubsequenceAt command of IndexedFastaSequenceFile to fetch bytes for the range start - end.
	 *
	 * @param chrom:  name of chromosome in the indexed fasta file
	 * @param start:  0-based start of the range
	 * @param end:	  1-based end of the range
	 * @return byte array containing the data
	 * @throws IOException if reference file not found
	 */
	public synchronized byte[] getSequence(String chrom, int start, int end)throws IOException
	{
		// The reader is opened on first use and again after close(); because the methods are
		// synchronized, this check and the read happen together.
		if (indexedFastaSequenceFile == null)
		{
			indexedFastaSequenceFile = new IndexedFastaSequenceFile(fasta);
		}

		// For example, start 0 and end 10 become 1-10 for getSubsequenceAt, which returns the
		// first 10 bases. The range is kept within the contig, so a padded window at either end
		// reads only the contig's bases.
		htsjdk.samtools.reference.ReferenceSequence refSeq;
		// Convert semi-closed range to closed ie add one to start
		start = Math.max(start, 0);
		end = (int) Math.min(end, indexedFastaSequenceFile.getIndex().getIndexEntry(chrom).getSize());
	
		refSeq = indexedFastaSequenceFile.getSubsequenceAt(chrom, start+1, end);
		
		return refSeq.getBases();
	}

	public synchronized byte[] getSequenceUpperCase(String chrom, int start, int end) throws IOException{
		
		// The range is read, and kept within the contig, by getSequence. Upper-casing makes
		// lowercase bases match regular ones; the bytes use the platform default charset.
		return new String(getSequence(chrom, start, end)).toUpperCase().getBytes();
		
	}
	
	
}
