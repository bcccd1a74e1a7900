/*
 * Counts reads from a sample and a reference alignment file into position entries (StreamBed)
 * along one sequence, then turns those entries into per-entry log2 ratios as DoubleStreams. Most
 * constructors do the same setup in order. Each opens one htsjdk reader per file and queries it
 * over the whole sequence into a single-pass spliterator. It then builds fixed windows or takes
 * caller-supplied entries, and runs getRef and getSample, which drain those spliterators and add
 * to each entry's counts. setRefStream and setSampleStream then reopen the readers and query
 * again, so the Annotate methods find fresh spliterators. The counting code shares mutable fields
 * (startIndex, indexAdded, overlapCalc, lastEntry, pos) and the bed list, so calls on one instance
 * must not run concurrently.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class CytoseqStreamer {
    private SAMFileHeader sampleHeader;
    /**
     * Pairs of {scale, offset}; the log-ratio methods apply only the first pair, as x * scale +
     * offset. Stays null when setup is skipped.
     */
    private List<double[]> normalizationFactors = null;
    private SAMFileHeader refHeader;
    private SamReader sampleReader = null;
    private SamReader refReader = null;
    private String sampleFile;
    private String refFile;
    private Stream<SAMRecord> sampleStream;
    private Stream<SAMRecord> refStream;
    /**
     * Single-pass source of sample reads: tryAdvance and forEachRemaining consume it, and only
     * setSampleStream or setSampleSpit replace it.
     */
    private Spliterator sampleSpit;
    private Spliterator refSpit;
    /**
     * Scratch index shared by the overlap walkers and the AnnotateBedwith methods; in the latter
     * it holds the list position of lastEntry.
     */
    private int indexAdded = 0;
    /**
     * Entry where the next record's scan starts in AnnotateBedwithSample and AnnotateBedwithRef.
     */
    private StreamBed lastEntry;
    private ChromosomeArmSequenceRecord seq = null;
    /**
     * Entries that counts go into; setBed keeps the list sorted by start, and null means there is
     * nothing to count into.
     */
    private List<StreamBed> bed = null;
    private Stream<StreamBed> bedStream;
    /**
     * Current entry index. The overlap walkers advance it, while getSample, getRef and the cover
     * methods set it to the window index of the last read.
     */
    private int startIndex;
    private int endIndex;
    private boolean overlapCalc;
    /**
     * Width of each window and the divisor that maps an alignment start to an entry index; it
     * stays 0 in the constructors that do not set it.
     */
    private int window;
    private int slide;
    /**
     * Running start of the next window while setStreamBedEntries builds entries.
     */
    private int pos;
    /**
     * Both start at 1. getSample and getRef overwrite them with the number of reads they consumed,
     * while the design constructor adds per-entry counts on top of the 1.
     */
    private int numSampleRec = 1;
    private int numRefRec = 1;
    /**
     * Per-sequence text output. It is null when no prefix was given or creating the file failed,
     * and entries are then built without it.
     */
    private Path outputFile = null;
    /**
     * Cycles 0, 1, 2, 3, 0 in getGCCorrectedLogRatios, one step per entry.
     */
    private int generalCounter;
    /**
     * Last three log ratios seen, newest last; reset to zeros on each getGCCorrectedLogRatios
     * call.
     */
    private double[] states;
    private ReferenceSequence refSeq;
    private final Path cytoPath;
    private String knownSNPFile;
    private Path designFile = null;
    private ConcurrentMap<String, Object> designBuilder;
    /**
     * True when the caller's entries were counted by region in the constructor; MapBEDtoBAMS then
     * returns the stored entries and ignores its argument.
     */
    private boolean useDesign = false;


    public SAMFileHeader getSampleHeader() {
        return sampleHeader;
    }

    public void setSampleHeader(SAMFileHeader sampleHeader) {
        this.sampleHeader = sampleHeader;
    }

    public SAMFileHeader getRefHeader() {
        return refHeader;
    }

    public void setRefHeader(SAMFileHeader refHeader) {
        this.refHeader = refHeader;
    }

    public Stream<SAMRecord> getSampleStream() {
        return sampleStream;
    }

    /**
     * Besides storing the stream, this reopens the sample reader and replaces sampleSpit with a
     * fresh query over the whole of seq, so the two fields no longer share a source. seq must be
     * set, since its name and length bound the query.
     */
    public void setSampleStream(Stream<SAMRecord> sampleStream) {
        this.sampleStream = sampleStream;
        try {
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Stream<SAMRecord> getRefStream() {
        return refStream;
    }

    /**
     * Same reopen and query as setSampleStream, for the reference file.
     */
    public void setRefStream(Stream<SAMRecord> refStream) {
        this.refStream = refStream;
        try {
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Spliterator getSampleSpit() {
        return sampleSpit;
    }

    public void setSampleSpit(Spliterator sampleSpit) {
        this.sampleSpit = sampleSpit;
        // The stream wraps this spliterator, so reading either one consumes the other.
        this.sampleStream = StreamSupport.stream(sampleSpit, true);

    }

    public Spliterator getRefSpit() {
        return refSpit;
    }

    public void setRefSpit(Spliterator refSpit) {
        this.refSpit = refSpit;
        // As in setSampleSpit, the stream and the spliterator share one source.
        this.refStream = StreamSupport.stream(refSpit, true);

    }

    public List<StreamBed> getBed() {
        return bed;
    }

    public void setBed(List<StreamBed> bed) {

        this.bed = bed;
        // Sorts the caller's list in place by start only, ignoring the chromosome, so the list
        // must be mutable; starts 40000, 0, 20000 become 0, 20000, 40000.
        Collections.sort(this.bed, (bed1, bed2) -> Integer.valueOf(bed1.getStart()).compareTo(Integer.valueOf(bed2.getStart())));
    }

    public Stream<StreamBed> getBedStream() {
        return bedStream;
    }

    public void setBedStream(Stream<StreamBed> bedStream) {
        this.bedStream = bedStream;
    }

    public int getNumSampleRec() {
        return numSampleRec;
    }

    public void setNumSampleRec(int numSampleRec) {
        this.numSampleRec = numSampleRec;
    }

    public int getNumRefRec() {
        return numRefRec;
    }

    public void setNumRefRec(int numRefRec) {
        this.numRefRec = numRefRec;
    }

    /**
     * Queries the whole of seq in both files but builds no entries. bed stays null, so getRef and
     * getSample return empty streams without reading, and overlapCalc ends false.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, ReferenceSequence refSeq, Path cytoPath, String knownSNPFile) {

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.refSeq = refSeq;
        this.cytoPath = cytoPath;
        this.seq = seq;
        this.knownSNPFile = knownSNPFile;


        try {
            // Each getter call closes the reader held before it, so the readers kept open are the
            // ones opened for the two queries below.
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();

        try {
            // getRef runs before setRefStream and drains the first spliterator; setRefStream then
            // queries again, leaving a fresh one.
            setRefStream(getRef(seq.getSequenceName()));
            setSampleStream(getSample(seq.getSequenceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each file from start to end with no sequence. seq stays null, so getSampleRecords and
     * getRefRecords take their dictionary branch, and no entries or counts are built.
     */
    public CytoseqStreamer(String sampleFile, String refFile, Path cytoPath) throws IOException {

        this.sampleFile = sampleFile;
        this.refFile = refFile;

        this.sampleReader = getSampleReader();
        this.refReader = getRefReader();

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();

        this.sampleSpit = Spliterators.spliteratorUnknownSize(this.sampleReader.iterator(), Spliterator.ORDERED);
        this.refSpit = Spliterators.spliteratorUnknownSize(this.refReader.iterator(), Spliterator.ORDERED);

        // Parallel streams over the same spliterators, so consuming a stream also consumes its
        // spliterator.
        this.sampleStream = StreamSupport.stream(sampleSpit, true);
        this.refStream = StreamSupport.stream(refSpit, true);

        this.cytoPath = cytoPath;
    }

    /**
     * Builds fixed windows of the given width over seq and counts both files into them. When
     * outputPrefix is non-empty, it replaces the file at outputPrefix + name + .txt with one
     * holding only a header line; for prefix out/s1_ and sequence chr1 the file is
     * out/s1_chr1.txt.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, String outputPrefix, ReferenceSequence refSeq, int window, Path cytoPath) {

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.refSeq = refSeq;
        this.cytoPath = cytoPath;


        try {

            if (!outputPrefix.isEmpty()) {
                Path path = new File(outputPrefix + seq.getSequenceName() + ".txt").toPath();
                Files.deleteIfExists(path);
                outputFile = Files.createFile(path);
                Files.write(outputFile, "#ProbeName\tChrName\tStart\tStop\tDescription\tlogRatio\n".getBytes());

            }
        } catch (Exception e) {
            // Any failure while creating the file leaves outputFile null, so entries are then
            // built without it.
            outputFile = null;
        }

        try {
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.seq = seq;

        this.window = window;
        this.slide = 10000;

        // Entries must exist before getRef and getSample run below, or those calls read nothing.
        setStreamBedEntries(seq, window, slide);
        // Two identity pairs, so the normalized ratios equal the raw ones.
        this.normalizationFactors = getNormalizations();

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();

        try {
            setRefStream(getRef(seq.getSequenceName()));
            setSampleStream(getSample(seq.getSequenceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Same as the window constructor, except that skipSetup true leaves bed and
     * normalizationFactors null, so getRef and getSample below read nothing.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, String outputPrefix,
                           ReferenceSequence refSeq, int window, Path cytoPath, boolean skipSetup) {

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.refSeq = refSeq;
        this.cytoPath = cytoPath;


        try {

            if (!outputPrefix.isEmpty()) {
                Path path = new File(outputPrefix + seq.getSequenceName() + ".txt").toPath();
                Files.deleteIfExists(path);
                outputFile = Files.createFile(path);
                Files.write(outputFile, "#ProbeName\tChrName\tStart\tStop\tDescription\tlogRatio\n".getBytes());

            }
        } catch (Exception e) {
            outputFile = null;
        }

        try {
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.seq = seq;

        this.window = window;
        this.slide = 10000;

        if (!skipSetup) {

            setStreamBedEntries(seq, window, slide);
            this.normalizationFactors = getNormalizations();
        }

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();

        try {
            setRefStream(getRef(seq.getSequenceName()));
            setSampleStream(getSample(seq.getSequenceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * A non-empty entry stream becomes the design: the entries are sorted with
     * Functions.bedComparator and each is counted with its own region query instead of the shared
     * spliterators. The output file is deleted but not recreated, so outputFile stays null.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, String outputPrefix,
                           ReferenceSequence refSeq, int window, Path cytoPath, boolean skipSetup, Stream<StreamBed> stream) {

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.refSeq = refSeq;
        this.cytoPath = cytoPath;


        try {

            if (!outputPrefix.isEmpty()) {
                Path path = new File(outputPrefix + seq.getSequenceName() + ".txt").toPath();
                Files.deleteIfExists(path);
            }
        } catch (Exception e) {
            outputFile = null;
        }

        try {
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.seq = seq;

        this.window = window;
        this.slide = 10000;

        if (!skipSetup) {

            if (stream != null) {

                List<StreamBed> entry = stream.sorted(Functions.bedComparator).collect(Collectors.toList());

                if (entry != null && !entry.isEmpty()) {
                    this.useDesign = true;
                    setBed(entry);
                } else {
                    // An empty stream falls back to fixed windows and leaves useDesign false.
                    setStreamBedEntries(seq, window, slide);
                }
            } else
                setStreamBedEntries(seq, window, slide);
            this.normalizationFactors = getNormalizations();
        }

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();


        try {

            // With a stream, every entry in bed is counted by region below and getRef and
            // getSample are not called, so overlapCalc keeps its default false and the
            // spliterators stay undrained.
            if (stream != null) {

                Function<StreamBed, StreamBed> recCount = bed -> {

                    // 0 counts the reference reads of the entry, 1 the sample reads
                    IntConsumer counter = i -> {

                        if (i == 0) {

                            // A separate reader per entry and file, so the two parallel tasks do
                            // not share the instance's readers or spliterators.
                            SamReader reader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                                    .validationStringency(ValidationStringency.SILENT)
                                    .open(new File(refFile));

                            // queryOverlapping returns reads that overlap the entry's interval, so
                            // a read spanning two entries is counted in both.
                            int count = (int) StreamSupport.stream(Spliterators.spliteratorUnknownSize(reader.queryOverlapping(bed.chr, bed.getStart(), bed.getStop()), Spliterator.CONCURRENT), true).count();
                            // Adds to the starting value of 1.
                            numRefRec += count;

                            bed.incrementRefCount(count);

                            try {
                                reader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (i == 1) {

                            SamReader reader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                                    .validationStringency(ValidationStringency.SILENT)
                                    .open(new File(sampleFile));

                            int count = (int) StreamSupport.stream(Spliterators.spliteratorUnknownSize(reader.queryOverlapping(bed.chr, bed.getStart(), bed.getStop()), Spliterator.CONCURRENT), true).count();
                            numSampleRec += count;

                            bed.incrementSampleCount(count);

                            try {
                                reader.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    };

                    // Runs the reference and sample counts as two parallel tasks; each task
                    // updates its own field and its own count on the entry.
                    IntStream.range(0, 2).parallel().forEach(counter);

                    return bed;

                };

                // Sorted before and after counting; the counted entries replace bed.
                this.bed = this.bed.stream().sorted(Functions.bedComparator).map(recCount).sorted(Functions.bedComparator).collect(Collectors.toList());

            } else {
                setRefStream(getRef(seq.getSequenceName()));
                setSampleStream(getSample(seq.getSequenceName()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Uses 20,000-base windows. outputPrefix is fixed as empty, so the file block is skipped and
     * outputFile stays null.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, Path cytoPath) throws IOException {

        String outputPrefix = "";

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.cytoPath = cytoPath;

        if (!outputPrefix.isEmpty()) {
            Path path = new File(outputPrefix + "_" + seq.getSequenceName() + ".txt").toPath();
            Files.deleteIfExists(path);
            outputFile = Files.createFile(path);
            Files.write(outputFile, "#Chr\tStart\tStop\tlogRatio\n".getBytes());
        }

        try {
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.seq = seq;

        this.window = 20000;
        this.slide = 10000;

        setStreamBedEntries(seq, window, slide);
        this.normalizationFactors = getNormalizations();

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();

        try {
            setRefStream(getRef(seq.getSequenceName()));
            setSampleStream(getSample(seq.getSequenceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * As the constructor above, but skipSetup true leaves bed and normalizationFactors null.
     */
    public CytoseqStreamer(String sampleFile, String refFile, ChromosomeArmSequenceRecord seq, Path cytoPath, boolean skipSetup) throws IOException {

        String outputPrefix = "";

        this.sampleFile = sampleFile;
        this.refFile = refFile;
        this.cytoPath = cytoPath;

        if (!outputPrefix.isEmpty()) {
            Path path = new File(outputPrefix + "_" + seq.getSequenceName() + ".txt").toPath();
            Files.deleteIfExists(path);
            outputFile = Files.createFile(path);
            Files.write(outputFile, "#Chr\tStart\tStop\tlogRatio\n".getBytes());
        }

        try {
            this.sampleReader = getSampleReader();
            this.refReader = getRefReader();
            this.sampleSpit = Spliterators.spliteratorUnknownSize(getSampleReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
            this.refSpit = Spliterators.spliteratorUnknownSize(getRefReader().queryOverlapping(seq.getSequenceName(), 0, seq.getSequenceLength()), Spliterator.CONCURRENT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.seq = seq;

        this.window = 20000;
        this.slide = 10000;

        if (!skipSetup) {
            setStreamBedEntries(seq, window, slide);
            this.normalizationFactors = getNormalizations();
        }

        this.sampleHeader = this.sampleReader.getFileHeader();
        this.refHeader = this.refReader.getFileHeader();


        try {
            setRefStream(getRef(seq.getSequenceName()));
            setSampleStream(getSample(seq.getSequenceName()));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Closes the reader held before and opens a new one, so a reader returned by an earlier call
     * is closed. SILENT stringency turns off reporting of record validation problems.
     */
    public SamReader getSampleReader() throws IOException {


        if (sampleReader != null) {

            sampleReader.close();
        }
        sampleReader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT)
                .open(new File(sampleFile));

        return sampleReader;
    }

    /**
     * Same as getSampleReader, for the reference file.
     */
    public SamReader getRefReader() throws IOException {


        if (refReader != null) {

            refReader.close();
        }
        refReader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT)
                .open(new File(refFile));

        return refReader;
    }

    /**
     * With seq set, keeps sample records whose reference name matches seq's, ignoring case, and
     * prints other names; when bed is set, each kept record is also counted by
     * findOverlappingSample. Without seq, it resolves the dictionary for both files and filters
     * sample reads to chrName through seqSampleMapper. It throws IllegalArgumentException when
     * chrName is absent.
     */
    Stream<SAMRecord> getSampleRecords(String chrName) throws IOException {


        if (bed != null) {
            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;

        } else

            overlapCalc = false;

        if (seq != null) {
            Stream.Builder<SAMRecord> stream = Stream.builder();

            Consumer<SAMRecord> mapper = samRecord -> {
                // Reset before each record so findOverlappingSample returns at once after
                // startIndex has reached bed.size().
                indexAdded = startIndex;
                if (samRecord.getReferenceName().equalsIgnoreCase(seq.getSequenceName())) {
                    stream.add(samRecord);

                    if (overlapCalc) {
                        findOverlappingSample(samRecord);
                        indexAdded = startIndex;
                    }
                } else {
                    System.out.println(samRecord.getReferenceName());
                }
            };

            // Drains sampleSpit; a later call reads nothing until the spliterator is replaced.
            this.sampleSpit.forEachRemaining(mapper);

            return stream.build().parallel();

        } else {
            Stream<ChromosomeArmSequenceRecord> dictionary = MathUtils.getResolvedDictionary(sampleFile, refFile, cytoPath);
            List<ChromosomeArmSequenceRecord> records = dictionary.collect(Collectors.toList());

            Predicate<ChromosomeArmSequenceRecord> filter = i -> i.getSequenceName().equalsIgnoreCase(chrName);

            if (records.stream().anyMatch(filter)) {
                // When several dictionary records match ignoring case, the stream from the first
                // match is returned.
                List<Stream<SAMRecord>> temp = records.stream().filter(filter).map(seqSampleMapper).collect(Collectors.toList());
                return temp.get(0);
            } else {
                throw new IllegalArgumentException("chr:" + chrName + "not found in file");
            }


        }


    }

    /**
     * Counts each sample read into the entry that holds its alignment start and always returns an
     * empty stream; the counts live on the StreamBed entries. With a window of 20,000, a read
     * starting at 45,000 goes to entry 2, and reads past the last whole window are not counted.
     */
    Stream<SAMRecord> getSample(String chrName) throws IOException {


        if (bed != null && !bed.isEmpty()) {
            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;

        } else
            overlapCalc = false;

        Stream.Builder<SAMRecord> stream = Stream.builder();

        // Without entries nothing is read, and overlapCalc stays false, so AnnotateBed afterwards
        // counts the entries it is given.
        if (!overlapCalc) {
            return stream.build().parallel();
        }

        Consumer<SAMRecord> samCount = record -> {
            // Converts the 1-based alignment start to a 0-based window index. This assumes
            // contiguous entries of width window starting at 0, as setStreamBedEntries builds
            // them; with window 20000, start 20000 gives 0 and 20001 gives 1. Each read counts
            // once, by its start.
            startIndex = (record.getAlignmentStart() - 1) / window;
            if (startIndex < bed.size()) {
                bed.get(startIndex).incrementSampleCount(1);
            }
        };

        int readCount = 0;

        // Stops when reads run out or the last read's index reaches bed.size(). With reads in
        // coordinate order, the first read past the last window ends the scan, and that read is
        // not added to readCount.
        while (sampleSpit.tryAdvance(samCount) && startIndex < bed.size()) {
            readCount++;
        }

        // Replaces the starting value of 1 with the number of counted reads, which can be 0.
        this.numSampleRec = readCount;

        return stream.build().parallel();
    }

    /**
     * Counts sample reads into windows as getSample does, then replaces bed with one entry per
     * counted read. An entry hit by three reads appears three times, windows with no reads drop
     * out, and setBed sorts the list by start.
     */
    public void getSampleCover() throws IOException {


        if (bed != null && !bed.isEmpty()) {
            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;

        } else
            overlapCalc = false;

        Stream.Builder<StreamBed> stream = Stream.builder();


        if (!overlapCalc) {
            // The flag is forced true, so counting runs whether or not entries were found above.
            overlapCalc = true;
        }

        Consumer<SAMRecord> samCount = record -> {
            startIndex = (record.getAlignmentStart() - 1) / window;
            if (startIndex < bed.size()) {
                StreamBed entry = bed.get(startIndex);
                entry.incrementSampleCount(1);
                stream.add(entry);
            }
        };

        int readCount = 0;

        while (sampleSpit.tryAdvance(samCount) && startIndex < bed.size()) {
            readCount++;
        }
        System.out.println("cover" + readCount);
        this.setBed(stream.build().collect(Collectors.toList()));
    }

    /**
     * Maps each reference read to its window as getRef does but adds no counts; it returns one
     * entry per read, with repeats, in read order.
     */
    public Stream<StreamBed> getRefCover() throws IOException {


        if (bed != null && !bed.isEmpty()) {
            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;

        } else
            overlapCalc = false;

        Stream.Builder<StreamBed> stream = Stream.builder();

        if (!overlapCalc) {
            overlapCalc = true;
        }

        Consumer<SAMRecord> samCount = record -> {
            startIndex = (record.getAlignmentStart() - 1) / window;
            if (startIndex < bed.size()) {
                stream.add(bed.get(startIndex));
            }
        };

        int readCount = 0;

        while (refSpit.tryAdvance(samCount) && startIndex < bed.size()) {
            readCount++;
        }
        System.out.println("cover" + readCount);
        return stream.build();
    }

    /**
     * Reference counterpart of getSample: counts each reference read into the window holding its
     * start, with the same index formula and stop rule, and returns an empty stream.
     */
    Stream<SAMRecord> getRef(String chrName) throws Exception {


        if (bed != null && !bed.isEmpty()) {
            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;

        } else

            overlapCalc = false;


        Stream.Builder<SAMRecord> stream = Stream.builder();


        if (!overlapCalc) {
            return stream.build().parallel();
        }


        Consumer<SAMRecord> refCount = record -> {
            int start = record.getAlignmentStart();

            startIndex = (start - 1) / window;
            if (startIndex < bed.size()) {
                bed.get(startIndex).incrementRefCount(1);
            }
        };

        int readCount = 0;

        while (refSpit.tryAdvance(refCount) && startIndex < bed.size()) {
            readCount++;
        }

        // Replaces the starting value of 1. getSample runs after this in the constructors and
        // resets startIndex for itself.
        this.numRefRec = readCount;

        return stream.build().parallel();
    }

    /**
     * Two {1, 0} pairs, so x * 1 + 0 leaves every ratio unchanged.
     */
    private List<double[]> getNormalizations() {


        List<double[]> factors = new ArrayList<>();
        double constants[] = {1d, 0d};
        double constants2[] = {1d, 0d};

        factors.add(constants);
        factors.add(constants2);
        return factors;
    }

    /**
     * Walks the entries from startIndex, counting those the record overlaps, meaning its end is
     * above the entry start and its start is below the entry stop. It stops once the next entry
     * starts past the record's end. startIndex then goes back to the first entry the record has
     * not passed, and only moves forward, so records must arrive in coordinate order and entries
     * must be sorted by start.
     */
    private void findOverlappingSample(SAMRecord record) {

        // Returns at once when counting is off or the index is already past the last entry.
        if (!overlapCalc || indexAdded == bed.size())
            return;

        // A view from the current index to the last entry; the callers set endIndex to bed.size()
        // - 1.
        Spliterator<StreamBed> matched = bed.subList(startIndex, endIndex + 1).spliterator();
        // A one-element array lets the lambda record the first entry this record has not passed.
        final int[] notPassed = {-1};

        Consumer<StreamBed> count = entry -> {

            if (record.getAlignmentEnd() > entry.getStart() && record.getAlignmentStart() < entry.getStop()) {
                entry.incrementSampleCount(1);
            }
            // The next record may still overlap the first entry this one has not passed.
            if (notPassed[0] < 0 && record.getAlignmentStart() < entry.getStop())
                notPassed[0] = this.startIndex;

            // Advanced for every entry visited, so after tryAdvance it indexes the next entry to
            // test.
            this.startIndex++;
        };


        // Example with entries 0-20000, 20000-40000 and 40000-60000, startIndex 0 and a record
        // 19990-20010: the first two entries are counted. The next entry starts at 40000, past
        // 20010, so the walk stops and startIndex goes back to 0.
        while (matched != null && matched.tryAdvance(count) && startIndex < bed.size()) {
            try {
                // Entries are sorted by start, so once one starts past the record's end no later
                // one can overlap it.
                if (bed.get(startIndex).getStart() > record.getAlignmentEnd()) {
                    indexAdded = endIndex;

                    matched = null;
                    break;

                }
            } catch (Exception e) {
                e.printStackTrace();
                matched = null;
            }

        }
        // When every visited entry ended at or before the record's start, startIndex stays past
        // them for the next record.
        if (notPassed[0] >= 0)
            startIndex = notPassed[0];
    }

    /**
     * Reference counterpart of findOverlappingSample, with the same overlap test, stop rule and
     * startIndex rewind. Its loop bound startIndex <= endIndex matches the sample walker's because
     * endIndex is bed.size() - 1.
     */
    private void findOverlappingRef(SAMRecord record) {


        if (!overlapCalc || indexAdded == bed.size())
            return;


        Spliterator<StreamBed> matched = bed.subList(startIndex, endIndex + 1).spliterator();
        final int[] notPassed = {-1};


        Consumer<StreamBed> count = entry -> {

            if (record.getAlignmentEnd() > entry.getStart() && record.getAlignmentStart() < entry.getStop()) {
                entry.incrementRefCount(1);
            }
            if (notPassed[0] < 0 && record.getAlignmentStart() < entry.getStop())
                notPassed[0] = this.startIndex;
            this.startIndex++;

        };


        while (matched != null && matched.tryAdvance(count) && startIndex <= endIndex) {
            try {
                if (bed.get(startIndex).getStart() > record.getAlignmentEnd()) {
                    indexAdded = endIndex;

                    matched = null;
                    break;

                }
            } catch (Exception e) {
                e.printStackTrace();
                matched = null;
            }
        }
        if (notPassed[0] >= 0)
            startIndex = notPassed[0];
    }

    /**
     * With design entries, the argument is ignored and the entries counted in the constructor are
     * returned; otherwise AnnotateBed decides whether to count.
     */
    public Stream<StreamBed> MapBEDtoBAMS(Stream<StreamBed> sBed) {


        if (!useDesign)
            return AnnotateBed(sBed);
        else
            return this.bed.stream();

    }

    /**
     * Lazy: each BedEntry is counted by AnnotateWithBAMs only when the stream is consumed.
     */
    public Stream<StreamBed> MapBAMStoBED(Stream<BedEntry> entry) {

        return entry.map(this::AnnotateWithBAMs);

    }


    public DoubleStream getStreamedLogRatios(Stream<StreamBed> entry) {

        return MapBEDtoBAMS(entry).mapToDouble(StreamBed::getLog2Ratio);
    }

    public DoubleStream getGCCorrectedLogRatios(Stream<StreamBed> entry) {


        // The lambda reads normalizationFactors only when it is applied, so the null check below
        // runs first.
        DoubleUnaryOperator normalizer = (double x) -> (x * normalizationFactors.get(0)[0]) + normalizationFactors.get(0)[1];

        if (normalizationFactors != null && !normalizationFactors.isEmpty())
            return MapBEDtoBAMS(entry).mapToDouble(StreamBed::getLog2Ratio).map(normalizer);
        else
            return MapBEDtoBAMS(entry).mapToDouble(StreamBed::getLog2Ratio);
    }

    public DoubleStream getLogRatios(Stream<BedEntry> entries) {

        return MapBAMStoBED(entries).mapToDouble(StreamBed::getLog2Ratio);
    }

    /**
     * Uses the stored entries instead of an argument.
     */
    public DoubleStream getStreamedLogRatios() {

        return MapBEDtoBAMS(this.bed.stream().parallel()).mapToDouble(StreamBed::getLog2Ratio).parallel();
    }

    /**
     * Like the method above but over the stored entries, shifting each entry's calculated ratio
     * into states as it passes. With a writable output file, the values come from
     * writeLog2RatioEntry instead of getLog2Ratio.
     */
    public DoubleStream getGCCorrectedLogRatios() {


        states = new double[]{0d, 0d, 0d};

        DoubleUnaryOperator normalizer = (double x) -> (x * normalizationFactors.get(0)[0]) + normalizationFactors.get(0)[1];

        // keeps the last three calculated log ratios
        Function<StreamBed, StreamBed> median = (StreamBed s) -> {

            // From 0 the counter goes 1, 2, 3 and back to 0, one step per entry.
            if (generalCounter == 3) {
                generalCounter = 0;
            } else {
                generalCounter++;
            }

            double log2rat = s.getLog2RatioEntry().getCalculatedLogRatio();

            // After entries with ratios a, b and c, states holds {a, b, c}.
            states[0] = states[1];
            states[1] = states[2];
            states[2] = log2rat;

            return s;
        };

        if (normalizationFactors != null && !normalizationFactors.isEmpty()) {
            generalCounter = 0;

            if (outputFile != null && Files.isWritable(outputFile)) {
                return MapBEDtoBAMS(bed.stream()).map(median).mapToDouble(StreamBed::writeLog2RatioEntry).map(normalizer);
            } else {
                return MapBEDtoBAMS(bed.stream()).map(median).mapToDouble(StreamBed::getLog2Ratio).map(normalizer);
            }

        } else {
            // Without normalization pairs, the ratios come back unnormalized and in parallel.
            return MapBEDtoBAMS(this.bed.stream().parallel()).mapToDouble(StreamBed::getLog2Ratio);
        }

    }

    /**
     * Eager form: toArray runs the counting at once.
     */
    public double[] logRatios(Stream<BedEntry> entries) {
        return MapBAMStoBED(entries).mapToDouble(StreamBed::getLog2Ratio).toArray();
    }

    public double[] streamedLogRatios(Stream<StreamBed> entries) {

        return MapBEDtoBAMS(entries).mapToDouble(StreamBed::getLog2Ratio).toArray();
    }

    /**
     * Reads all remaining sample and reference records. A record that overlaps the entry on its
     * chromosome adds one to the entry's count; every other record is set aside.
     */
    public StreamBed AnnotateWithBAMs(BedEntry entry) {

        StreamBed bed = new StreamBed(entry);
        Stream.Builder<SAMRecord> stream = Stream.builder();


        Consumer<SAMRecord> mapper = samRecord -> {
            // Counts a read when it is on the entry's chromosome and its span meets the entry; for
            // an entry 100-200, a read 150-250 counts and one starting at 200 is set aside.
            if (MathUtils.ChrAsInt(samRecord.getReferenceName()) != bed.getChrIndex() || samRecord.getAlignmentStart() >= bed.getStop() || samRecord.getAlignmentEnd() < bed.getStart()) {


                stream.add(samRecord);


            } else {

                bed.incrementSampleCount(1);
            }
        };

        this.sampleSpit.forEachRemaining(mapper);

        // The set-aside reads go only to sampleStream. setSampleStream also replaces sampleSpit
        // with a fresh query over seq, so the next entry is counted against every read of seq
        // again. seq must be set.
        this.setSampleStream(stream.build());


        Stream.Builder<SAMRecord> refRecords = Stream.builder();

        Consumer<SAMRecord> refMapper = refRecord -> {
            if (MathUtils.ChrAsInt(refRecord.getReferenceName()) != bed.getChrIndex() || refRecord.getAlignmentStart() >= bed.getStop() || refRecord.getAlignmentEnd() < bed.getStart()) {


                refRecords.add(refRecord);


            } else {

                bed.incrementRefCount(1);
            }
        };

        this.refSpit.forEachRemaining(refMapper);
        // Same replacement on the reference side.
        this.setRefStream(refRecords.build());


        return bed;
    }

    /**
     * Expects entries sorted by position and sample records in coordinate order. For each record,
     * the entries from the previous record's first hit up to the last entry are scanned; that hit
     * is located with indexOf, which searches the list every time.
     */
    public List<StreamBed> AnnotateBedwithSample(final List<StreamBed> entries) {


        if (entries.isEmpty())
            return entries;

        // The first scan starts at the first entry.
        lastEntry = entries.get(0);

        Consumer<SAMRecord> sampleMapper = samRecord -> {


            Consumer<StreamBed> countBAMS = entry -> {

                //counts alignment fragments in window bed entry
                if (samRecord.getAlignmentStart() <= entry.getStop() && samRecord.getAlignmentEnd() > entry.getStart()) {

                    entry.incrementSampleCount(1);
                    // The first entry this record hits is where the next record's scan starts.
                    if (samRecord.getAlignmentStart() > lastEntry.getStop() || samRecord.getAlignmentEnd() <= lastEntry.getStart())
                        lastEntry = entry;

                }


            };

            // indexOf searches by equals; when lastEntry is not found, the scan starts from the
            // first entry.
            indexAdded = entries.indexOf(lastEntry);

            if (indexAdded == -1)
                indexAdded = 0;


            // Each record scans to the end of the list, so it is compared with every entry after
            // its start point, not only nearby ones.
            entries.subList(indexAdded, entries.size()).spliterator().forEachRemaining(countBAMS);


        };

        this.sampleSpit.forEachRemaining(sampleMapper);


        // Sorts the caller's list in place, so the list must be mutable.
        entries.sort(Functions.bedComparator);

        return entries;


    }

    /**
     * Reference counterpart of AnnotateBedwithSample, sharing lastEntry and indexAdded with it; it
     * returns a sorted stream and leaves the list's own order unchanged.
     */
    public Stream<StreamBed> AnnotateBedwithRef(final List<StreamBed> entries) {

        if (entries.isEmpty())
            return entries.stream();

        lastEntry = entries.get(0);

        Consumer<SAMRecord> refMapper = samRecord -> {

            Consumer<StreamBed> countBAMS = entry -> {

                //counts alignment fragments in window bed entry
                if (samRecord.getAlignmentStart() <= entry.getStop() && samRecord.getAlignmentEnd() > entry.getStart()) {

                    entry.incrementRefCount(1);
                    if (samRecord.getAlignmentStart() > lastEntry.getStop() || samRecord.getAlignmentEnd() <= lastEntry.getStart())
                        lastEntry = entry;

                }

            };

            indexAdded = entries.indexOf(lastEntry);
            if (indexAdded == -1)
                indexAdded = 0;

            // As on the sample side, each reference record scans from lastEntry's position to the
            // end of the list.
            entries.subList(indexAdded, entries.size()).spliterator().forEachRemaining(countBAMS);


        };

        this.refSpit.forEachRemaining(refMapper);

        return entries.stream().sorted(Functions.bedComparator);


    }

    /**
     * Counts only when overlapCalc is false, as getRef and getSample leave it when there were no
     * entries to count into. Otherwise the input passes through unchanged.
     */
    public Stream<StreamBed> AnnotateBed(Stream<StreamBed> sBed) {


        if (!overlapCalc) {

            // Collected and sorted by position because the walkers expect sorted entries.
            List<StreamBed> entries = sBed.collect(Collectors.toList());
            entries.sort(Functions.bedComparator);

            // Sample reads are counted first, then reference reads, each pass draining its
            // spliterator.
            return AnnotateBedwithRef(AnnotateBedwithSample(entries));

        } else
            return sBed;


    }

    /**
     * Reference counterpart of getSampleRecords: same name filter and printing, counting through
     * findOverlappingRef, and the same dictionary branch using refSampleMapper.
     */
    Stream<SAMRecord> getRefRecords(String chrName) {


        if (bed != null) {

            startIndex = 0;
            endIndex = bed.size() - 1;
            indexAdded = startIndex;
            overlapCalc = true;


        } else

            overlapCalc = false;

        if (seq != null) {
            Stream.Builder<SAMRecord> stream = Stream.builder();

            Consumer<SAMRecord> mapper = samRecord -> {
                indexAdded = startIndex;
                if (samRecord.getReferenceName().equalsIgnoreCase(seq.getSequenceName())) {
                    stream.add(samRecord);

                    if (overlapCalc) {
                        findOverlappingRef(samRecord);
                        indexAdded = startIndex;
                    }
                } else {
                    System.out.println(samRecord.getReferenceName());
                }
            };

            this.refSpit.forEachRemaining(mapper);

            return stream.build().parallel();

        } else {
            Stream<ChromosomeArmSequenceRecord> dictionary = MathUtils.getResolvedDictionary(sampleFile, refFile, cytoPath);
            List<ChromosomeArmSequenceRecord> records = dictionary.collect(Collectors.toList());

            Predicate<ChromosomeArmSequenceRecord> filter = i -> i.getSequenceName().equalsIgnoreCase(chrName);

            if (records.stream().anyMatch(filter)) {
                List<Stream<SAMRecord>> temp = records.stream().filter(filter).map(refSampleMapper).parallel().collect(Collectors.toList());
                return temp.get(0);
            } else {
                throw new IllegalArgumentException("chr:" + chrName + "not found in file");


            }

        }


    }

    public static void main(String[] args) throws IOException {
    }

    /**
     * Builds overlapping windows, stepping by slideSize while a window ends before the sequence
     * length. For length 50000, width 20000 and step 10000 it yields windows starting at 0, 10000
     * and 20000; a window ending exactly at the length is left out.
     */
    public Stream<StreamBed> generateStreamBedEntries(SAMSequenceRecord seq, int windowSize, int slideSize) {

        String chr = seq.getSequenceName();
        int chrIndex = MathUtils.ChrAsInt(chr);
        int sequenceLength = seq.getSequenceLength();

        Stream.Builder<StreamBed> bed = Stream.builder();

        for (int i = 0; (i + windowSize) < sequenceLength; i += slideSize) {
            bed.add(new StreamBed(new BedEntry(chr, chrIndex, i, i + windowSize)));
        }

        return bed.build();
    }


    /**
     * Replaces bed with back-to-back windows of width windowSize from position 0. The count is
     * sequenceLength divided by the window field, which the constructors set to the same width,
     * and the remainder is dropped: for length 50000 and width 20000 it makes 0-20000 and
     * 20000-40000 and leaves the last 10000 bases out.
     */
    public void setStreamBedEntries(ChromosomeArmSequenceRecord seq, int windowSize, int slideSize) {

        String chr = seq.getSequenceName();
        int chrIndex = MathUtils.ChrAsInt(chr);
        int sequenceLength = seq.getSequenceLength();

        this.bed = new ArrayList<>();
        Stream.Builder<StreamBed> stream = Stream.builder();

        // Reset so that repeated calls start again at 0.
        pos = 0;

        IntConsumer bedMapper = i -> {

            // With a writable output file, each entry also gets the file and refSeq.
            stream.add(new StreamBed(new BedEntry(chr, chrIndex, pos, pos + windowSize), outputFile, refSeq, false));
            pos += windowSize;
        };


        IntConsumer bedMapper_noFile = i -> {

            stream.add(new StreamBed(new BedEntry(chr, chrIndex, pos, pos + windowSize)));
            pos += windowSize;
        };


        // The IntStream is sequential, which keeps the shared pos updates in order.
        if (outputFile != null && Files.isWritable(outputFile))
            IntStream.range(0, sequenceLength / window).forEach(bedMapper);
        else
            IntStream.range(0, sequenceLength / window).forEach(bedMapper_noFile);

        // setBed sorts the new list by start.
        setBed(stream.build().collect(Collectors.toList()));
    }

    /**
     * Same windows as generateStreamBedEntries, as plain BedEntry values.
     */
    public Stream<BedEntry> generateBedEntries(SAMSequenceRecord seq, int windowSize, int slideSize) {

        String chr = seq.getSequenceName();
        int chrIndex = MathUtils.ChrAsInt(chr);
        int sequenceLength = seq.getSequenceLength();


        Stream.Builder<BedEntry> incoming = Stream.builder();

        for (int i = 0; (i + windowSize) < sequenceLength; i += slideSize) {
            incoming.add(new BedEntry(chr, chrIndex, i, i + windowSize));
        }

        return incoming.build();
    }


    /**
     * Drains sampleSpit and keeps reads whose reference index equals the chromosome number from
     * ChrAsInt and that overlap 0 to length - 1; any failure is printed and null is returned.
     */
    public Function<ChromosomeArmSequenceRecord, Stream<SAMRecord>> seqSampleMapper = record -> {


        String chr = record.getSequenceName();
        int chrIndex = MathUtils.ChrAsInt(chr);
        int sequenceLength = record.getSequenceLength();

        BedEntry fullChr = new BedEntry(chr, chrIndex, 0, sequenceLength - 1);


        Predicate<SAMRecord> filter_streamed = samRecord -> {
            return samRecord.getReferenceIndex() == fullChr.getChrIndex() && samRecord.getAlignmentStart() < fullChr.getStop() && samRecord.getAlignmentEnd() >= fullChr.getStart();
        };


        try {


            // Collected to a list before streaming, so all filtering is done by the time the
            // function returns.
            return ((List<SAMRecord>) StreamSupport.stream(sampleSpit, true).filter(filter_streamed).collect(Collectors.toList())).stream();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    };

    /**
     * Reference counterpart of seqSampleMapper, draining refSpit with the same filter.
     */
    public Function<ChromosomeArmSequenceRecord, Stream<SAMRecord>> refSampleMapper = record -> {


        String chr = record.getSequenceName();
        int chrIndex = MathUtils.ChrAsInt(chr);
        int sequenceLength = record.getSequenceLength();

        BedEntry fullChr = new BedEntry(chr, chrIndex, 0, sequenceLength - 1);


        Predicate<SAMRecord> filter_streamed = samRecord -> {
            return samRecord.getReferenceIndex() == fullChr.getChrIndex() && samRecord.getAlignmentStart() < fullChr.getStop() && samRecord.getAlignmentEnd() >= fullChr.getStart();
        };


        try {


            return ((List<SAMRecord>) StreamSupport.stream(refSpit, true).filter(filter_streamed).collect(Collectors.toList())).stream();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    };

}
