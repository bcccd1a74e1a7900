/*
 * Prints a tab-separated table of windowed read counts and log2 ratios for one sample BAM against
 * one reference BAM. All inputs are read from one directory, given as the first argument or
 * example by default. ref.fa becomes a ReferenceSequence, which goes with both BAMs and
 * cytoband.txt into a PairBAMStreamer. Each contig it lists is run through its getVanKarman
 * results, and the windows stored under getStream are printed.
 */
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.entityhandlers.PairBAMStreamer;
import com.telvizo.copynumber.factory.SequenceFactory;
import com.telvizo.copynumber.functional.jisp.VortexStream;

import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Windowed log2 ratios of example/sample.bam against example/reference.bam: one line per window
 * with contig, start, stop, sample reads, reference reads and log2 ratio.
 */
public class PairExample {

	public static void main(String[] args) throws Exception {
		String dir = args.length > 0 ? args[0] : "example";
		ReferenceSequence fasta = SequenceFactory.MakeReference(dir + "/ref.fa");
		PairBAMStreamer pair = new PairBAMStreamer(dir + "/sample.bam", dir + "/reference.bam", "", 2000, fasta,
				Paths.get(dir, "cytoband.txt"));
		System.out.println("contig\tstart\tstop\tsample\treference\tlog2ratio");
		for (ChromosomeArmSequenceRecord contig : pair.getSequences()) {
			VortexStream<StreamBed>.Results results = pair.getVanKarman().getResultsForStream(contig);
			// get casts without checking, so a key with no registered operation returns null and
			// forEach then throws.
			Stream<StreamBed> windows = results.get("getStream");
			windows.forEach(w -> System.out.printf("%s\t%d\t%d\t%d\t%d\t%.3f%n", w.chr, w.getStart(), w.getStop(),
					w.getSampleCounts(), w.getRefCounts(), w.getLogRatio()));
		}
	}
}
