/*
 * Compares a sample alignment file with a reference alignment file, contig by contig. Each
 * constructor resolves one shared contig list. All but the QC-only constructor then run Streams,
 * which builds a CytoseqStreamer per contig in three parallel batches and collects finite
 * GC-corrected log ratios, finite-ratio bed regions and a per-contig stream in the vortex. A QC
 * path registers every contig's reads in QCVankarman and hands the sample reads of one contig out
 * to QC bed entries in order. An SNP path piles design regions up base by base against the
 * reference sequence through buildPileup and the UpdatePileup helpers, which share an int[4]
 * cursor: reference position, read offset, CIGAR count and a value passed to
 * KnownSNP.UpdatePileup. Several query methods close and reopen a reader field per file, and
 * Refresh resets the accumulators without rerunning Streams.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.KnownSNP;
import com.telvizo.copynumber.entities.QCBedEntry;
import com.telvizo.copynumber.entities.ReferenceSequence;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.entities.Variation;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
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
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class PairBAMStreamer {


    private final Path cytoPath;
    /**
     * Path of the sample alignment file; every reader opened on it here enables CRC checks and
     * uses silent validation.
     */
    private String sample;
    /**
     * Path of the reference alignment file, opened the same way as the sample.
     */
    private String reference;
    /**
     * Contigs resolved from both files and cytoPath; they fix the keys of builders and fences and
     * how Streams divides its three batches.
     */
    private List<ChromosomeArmSequenceRecord> sequences;
    /**
     * Finite log ratios per contig, filled by Streams. Each key is written only by the batch that
     * owns its contig, so the builders are not locked.
     */
    private ConcurrentHashMap<ChromosomeArmSequenceRecord, DoubleStream.Builder> builders;
    /**
     * Design regions grouped by contig name, one stream per contig; a Java stream can be read
     * once, so StreamsSNP puts the result of callSNP back under the key.
     */
    private ConcurrentMap<String, Stream<StreamBed>> designBuilder;
    private DoubleStream.Builder logRatioBuilder;
    /**
     * Every finite-ratio bed region from all contigs; the three batch threads share it and lock on
     * it when adding.
     */
    private Stream.Builder<StreamBed> bedBuilder;
    /**
     * Per-contig bed streams, each with a getStream loop; null after the QC-only constructor until
     * Refresh.
     */
    private VanKarmanVortexStream<StreamBed> vanKarman;
    /**
     * Variation streams added through AddSNPStream; also null after the QC-only constructor until
     * Refresh.
     */
    private VanKarmanVortexStream<Variation> snpVanKarman;

    /**
     * Reader behind the last stream returned by a prepareTOReadSample overload; each call closes
     * it before opening a new one.
     */
    private SamReader sampleQCReader;

    /**
     * Keeps a candidate only when its observed alternate allele fraction is above 0.1, so a
     * fraction of exactly 0.1 is dropped.
     */
    private Predicate<? super KnownSNP> filters = x -> x.getObservedAltAF()>.1;

    /**
     * Piles up one span: one KnownSNP per position, then each read's CIGAR blocks are walked with
     * a fresh cursor, and the helpers update the positions each block covers. Returns the
     * candidates that pass filters, or an empty stream if setup fails.
     */
    private BiFunction<Stream<SAMRecord>,StreamBed,Stream<KnownSNP>> buildPileup =
            (targetRead,span)->{
                try {
                    // The reference slice starts one base before the span start, never below 0,
                    // and ends one past its stop. A prey starting at p = position - 1 reads
                    // refarray[p - 1 - refStart]; a position 0 has no base and gets 'N'.
                    int refStart = Math.max(span.getStart()-1,0);
                    // Each prey takes its base from this slice by its offset from refStart. With
                    // span start 100, refStart is 99, so the prey at 100 reads slice index 0 and
                    // the prey at 104 reads index 4.
                    byte[] refarray = this.ref.getSequenceUpperCase(span.chr, refStart,span.getStop()+1);

                    int spanStart = span.getStart();
                    int spanStop = span.getStop();
                    String chr = span.chr;

                    // One prey is made per position from start to stop-1. A span from 100 to 105
                    // yields positions 100 to 104, and an empty span yields none.
                    // The helpers rely on prey i starting at span start plus i, so the list must
                    // stay in position order with no gaps.
                    //this lists contains only snp referece and positions.
                    List<KnownSNP> preys =
                            IntStream.rangeClosed(spanStart+1, spanStop)
                                    .boxed()
                                    .map(
                                            position -> new KnownSNP(chr,
                                                    position-1,
                                                    position,
                                                    position - 1 > refStart ? refarray[position - 2 - refStart] : KnownSNP.isN
                                            )
                                    )
                                    .sorted(Functions.snpComparator)
                                    .collect(Collectors.toList());

                    // Reads are handled one at a time in stream order, and all of them write into
                    // the same preys list, so the counts at a position add up across reads.
                    targetRead.forEach(

                            (read) -> {
                                try {
                                    List<CigarElement> cigarElements = read.getCigar().getCigarElements();

                                    // CIGAR count; each helper compares it with the read offset to
                                    // find the block in which the span starts.
                                    int cigarpointer = 0;
                                    // Starts at the later of span start and alignment start, so
                                    // pointer[0] minus span start, which the helpers use as the
                                    // prey index, is never negative.
                                    int refpointer = Math.max(spanStart, read.getAlignmentStart());
                                    // Read offset of the span start. A read starting after the
                                    // span start gets a negative value, which is clamped to 0
                                    // below.
                                    int readpointer = getStartBaseIndex(read, cigarElements, spanStart);
                                    if (readpointer < 0) {
                                        readpointer = 0;
                                    }

                                    // shared cursor, advanced by the UpdatePileup* helpers
                                    int[] pointer = new int[]{refpointer, readpointer, cigarpointer, 0};
                                    // for each cigar block update the preys list

                                    List<Integer> regionFlags = new ArrayList<Integer>();
                                    // regionFlags only ever gains 1s, so once a block opens the
                                    // region every later block of the same read is handled as
                                    // in-region; each new read starts outside again.
                                    regionFlags.add(0);
                                    byte[] readQual = read.getBaseQualities();
                                    cigarElements.stream().forEach((element) -> {

                                        List<KnownSNP> preyUpdate;
                                        boolean inRegion = false;
                                        if (regionFlags.get(regionFlags.size() - 1) == 1) {
                                            inRegion = true;
                                        }
                                        if (element.getOperator() == CigarOperator.M || element.getOperator() == CigarOperator.EQ) {
                                            preyUpdate = UpdatePileupForMatch(preys, read, element, readQual, pointer, inRegion, span);
                                            // The helper stores the region flag on the first prey.
                                            // The null and empty checks cover an empty span, for
                                            // which the helper returns the list unchanged.
                                            if (preyUpdate != null && !preyUpdate.isEmpty() && preyUpdate.get(0).isInRegion) {
                                                regionFlags.add(1);
                                            }
                                        } else {
                                            if (element.getOperator() == CigarOperator.D) {
                                                //update Pileup
                                                preyUpdate = UpdatePileupForDels(preys, read, element, readQual, pointer, inRegion, span);
                                                // The deletion and insertion helpers return this
                                                // same list, so the flag is read from preys
                                                // directly.
                                                if (preys != null && !preys.isEmpty() && preys.get(0).isInRegion) {
                                                    regionFlags.add(1);
                                                }
                                            } else {
                                                if (element.getOperator() == CigarOperator.I) {
                                                    //update Pileup for insertions
                                                    preyUpdate = UpdatePileupForIns(preys, read, element, readQual, pointer, inRegion, span);
                                                    if (preys != null && !preys.isEmpty() && preys.get(0).isInRegion) {
                                                        regionFlags.add(1);
                                                    }


                                                } else {
                                                    if (element.getOperator() == CigarOperator.S) {
                                                        // A soft clip returns inRegion unchanged, so it adds
                                                        // a 1 only when the region is already open, and the
                                                        // last flag stays as it was.
                                                        inRegion = UpdatePileupForSkip(read, element, readQual, pointer, inRegion);
                                                        if (inRegion) {
                                                            regionFlags.add(1);
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                    });


                                } catch (Exception e) {
                                    // A failing read is printed and its remaining blocks are
                                    // skipped; the updates it already made stay in preys, and the
                                    // next read goes on.
                                    e.printStackTrace();
                                }
                            }
                    );

                    // preys is built anew on every call, so each span gets its own candidates and
                    // only those passing filters leave.
                    return preys.stream().filter(filters);
                }catch (Exception e) {
                    // A failure outside the per-read handling, such as fetching the reference
                    // slice, yields no candidates for the span.
                    e.printStackTrace();
                    return Stream.empty();
                }
            };
    /**
     * Loads the span's sample reads into memory, piles them up and stores the filtered candidates
     * on the span itself, returning that same object. If fetching the reads fails, the error is
     * printed and the span keeps whatever candidates it had.
     */
    private Function<StreamBed,StreamBed> snppet =
    span->{
        try {
            span.setKnownSNP(buildPileup.apply(getSampleStreams(span), span).filter(filters));
            return span;
        } catch (Exception e) {
            e.printStackTrace();
            return span;
        }
    };
    /**
     * Number of finite log ratios accepted per contig in Streams; it starts at 0 for every contig.
     */
    private ConcurrentHashMap<ChromosomeArmSequenceRecord, Integer> fences;
    private String outputPath;
    private int window;
    private ReferenceSequence ref;
    private int sampleCount;
    private int refCount;
    private VanKarmanVortexStream<SAMRecord> QCVankarman;
    /**
     * When true, Streams builds the streamers and sums their record counts but collects no log
     * ratios or beds; the constructor taking computeLogRatios stores the negation of that flag
     * here.
     */
    private boolean computeLR = false;
    private int firstRecord;
    /**
     * Sample reads not yet handed to a QC bed entry in updateQCStream; replaced after each entry
     * with the part that entry did not take.
     */
    private Stream<SAMRecord> readPool;

    /**
     * Readers over the whole sample and reference files. The design constructor counts reads with
     * them, and each getOverlapping call closes and reopens them.
     */
    private SamReader sampleReader;
    private SamReader refReader;
    /**
     * Reader behind the last stream returned by a prepareTOReadRef overload.
     */
    private SamReader refQCReader;

    /**
     * Tab-separated design file with contig, start and stop columns, read by buildDesign and
     * StreamsSNP.
     */
    private Path designCovered = null;
    private boolean useDesign = false;



    /**
     * Aligned-read totals for getNorm. They start at 1, so getNorm returns 1.0 unless the design
     * constructor counted the files.
     */
    private long totalAlignedReadsSample = 1L;
    private long totalAlignedReadsref = 1L;

    public ConcurrentMap<String, Stream<StreamBed>> getDesignBuilder() {
        return designBuilder;
    }

    public void setDesignBuilder(ConcurrentMap<String, Stream<StreamBed>> designBuilder) {
        this.designBuilder = designBuilder;
    }

    /**
     * Each call gathers the values again from the contig builders, skipping chrX, chrY and chrM by
     * name in any letter case. A DoubleStream.Builder can be built only once, so a second call
     * before Refresh throws IllegalStateException. Contigs are taken in the map's key order, not
     * in the order of sequences.
     */
    public DoubleStream.Builder getLogRatioBuilder() {
        logRatioBuilder= DoubleStream.builder();
        builders.keySet().forEach(builder ->{
            if(!builder.getSequenceName().equalsIgnoreCase("chrX")
                    && !builder.getSequenceName().equalsIgnoreCase("chrY")
                    && !builder.getSequenceName().equalsIgnoreCase("chrM")){

                if(builders.containsKey(builder)) {
                    builders.get(builder).build().forEachOrdered(d -> logRatioBuilder.add(d));
                }

            }

        });
        return logRatioBuilder;
    }

    public void setLogRatioBuilder(DoubleStream.Builder logRatioBuilder) {

        this.logRatioBuilder = logRatioBuilder;
    }

    public Stream.Builder<StreamBed> getBedBuilder() {
        return bedBuilder;
    }

    public void setBedBuilder(Stream.Builder<StreamBed> bedBuilder) {
        this.bedBuilder = bedBuilder;
    }

    public VanKarmanVortexStream<StreamBed> getVanKarman() {
        return vanKarman;
    }

    public void setVanKarman(VanKarmanVortexStream<StreamBed> vanKarman) {
        this.vanKarman = vanKarman;
    }

    public ConcurrentHashMap<ChromosomeArmSequenceRecord, Integer> getFences() {
        return fences;
    }

    public void setFences(ConcurrentHashMap<ChromosomeArmSequenceRecord, Integer> fences) {
        this.fences = fences;
    }

    public int getWindow() {
        return window;
    }

    public void setWindow(int window) {
        this.window = window;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int refCount) {
        this.refCount = refCount;
    }

    /**
     * Resolves the contigs, gives each one an empty builder and a zero fence, then runs Streams,
     * so every accumulator is filled when construction returns.
     */
    public PairBAMStreamer(String sample, String reference, String outputPath, final int window, ReferenceSequence ref, Path cytoPath)
    {
        this.sample=sample;
        this.reference=reference;
        this.sequences=MathUtils.getResolvedDictionary(this.sample,this.reference,cytoPath).collect(Collectors.toList());
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q,DoubleStream.builder());
        });
        vanKarman=new VanKarmanVortexStream<>();
        QCVankarman=new VanKarmanVortexStream<>();
        snpVanKarman=new VanKarmanVortexStream<>();
        this.outputPath=outputPath;
        this.window=window;
        this.ref=ref;
        this.cytoPath=cytoPath;
        Streams();

    }
    /**
     * Same as the first constructor, but it also stores designCovered; useDesign stays false, so
     * Streams ignores the design and designBuilder is not loaded.
     */
    public PairBAMStreamer(final String sample, final String reference, final String outputPath, final int window, final ReferenceSequence ref, final Path cytoPath, final Path designCovered)
    {

        this.sample=sample;
        this.reference=reference;
        this.sequences=MathUtils.getResolvedDictionary(this.sample,this.reference,cytoPath).collect(Collectors.toList());
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q,DoubleStream.builder());
        });
        vanKarman=new VanKarmanVortexStream<>();
        QCVankarman=new VanKarmanVortexStream<>();
        snpVanKarman=new VanKarmanVortexStream<>();
        this.outputPath=outputPath;
        this.window=window;
        this.ref=ref;
        this.cytoPath=cytoPath;
        this.designCovered=designCovered;
        Streams();

    }
    /**
     * With useDesign set, counts the aligned reads of both files and loads the design before
     * Streams runs, so Streams can give each contig its own design regions.
     */
    public PairBAMStreamer(final String sample, final String reference, final String outputPath, final int window, final ReferenceSequence ref, final Path cytoPath, final Path designCovered, boolean useDesign)
    {

        this.sample=sample;
        this.reference=reference;
        this.sequences=MathUtils.getResolvedDictionary(this.sample,this.reference,cytoPath).collect(Collectors.toList());
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q,DoubleStream.builder());
        });
        vanKarman=new VanKarmanVortexStream<>();
        QCVankarman=new VanKarmanVortexStream<>();
        snpVanKarman=new VanKarmanVortexStream<>();
        this.outputPath=outputPath;
        this.window=window;
        this.ref=ref;
        this.cytoPath=cytoPath;
        this.designCovered=designCovered;
        this.useDesign=useDesign;


        if(this.useDesign){
            //build design streamBuilder: count the aligned reads of both files for getNorm
            {
                try {
                    if(sampleReader!=null){
                        sampleReader.close();
                    }
                    final SamReaderFactory customFactory = SamReaderFactory
                            .makeDefault()
                            .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                            .validationStringency(ValidationStringency.SILENT);
                    // A record counts when it is mapped and has no validation errors; htsjdk's
                    // isValid returns null for a record with none.
                    final Predicate<SAMRecord> correctRec = sam ->{
                        return !(sam.getReadUnmappedFlag())
                                && sam.isValid() == null
                                && sam.getMappingQuality() >= 0;
                    };


                    sampleReader = customFactory.open(new File(sample));
                    // Reads the whole file once. The reader stays open afterwards and is closed by
                    // the next getOverlapping call.
                    totalAlignedReadsSample = StreamSupport.stream(Spliterators.spliteratorUnknownSize(sampleReader.iterator(), Spliterator.CONCURRENT), false).filter(correctRec).count();


                    if (refReader != null) {
                        refReader.close();
                    }

                    refReader = customFactory.open(new File(reference));
                    totalAlignedReadsref = StreamSupport.stream(Spliterators.spliteratorUnknownSize(refReader.iterator(), Spliterator.CONCURRENT), false).filter(correctRec).count();

                } catch (IOException e) {
                    // On failure, each total keeps its value, 1 for a file not yet counted, and
                    // the design is still loaded.
                    e.printStackTrace();
                }
            }

            // Loaded after counting and before Streams, which looks up each contig's regions in
            // it.
            buildDesign();
        }
        Streams();

    }
    /**
     * computeLogRatios is stored negated. Passing true leaves computeLR false, so Streams collects
     * log ratios and beds; passing false makes Streams only build the streamers and add up their
     * record counts.
     */
    public PairBAMStreamer(final String sample, final String reference, final String outputPath, final int window, final ReferenceSequence ref, final Path cytoPath,boolean computeLogRatios)
    {
        this.sample=sample;
        this.reference=reference;
        this.sequences=MathUtils.getResolvedDictionary(this.sample,this.reference,cytoPath).collect(Collectors.toList());
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q, DoubleStream.builder());
        });
        vanKarman=new VanKarmanVortexStream<>();
        QCVankarman=new VanKarmanVortexStream<>();
        snpVanKarman=new VanKarmanVortexStream<>();
        this.outputPath=outputPath;
        this.window=window;
        this.ref=ref;
        this.cytoPath=cytoPath;
        this.computeLR=!computeLogRatios;
        Streams();

    }
    //QC-only constructor: contigs are not streamed
    public PairBAMStreamer(String sample,String reference,Path cytoPath)
    {
        this.sample=sample;
        this.reference=reference;
        this.sequences=MathUtils.getResolvedDictionary(this.sample,this.reference,cytoPath).collect(Collectors.toList());
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q, DoubleStream.builder());
        });
        // Only QCVankarman is created here. vanKarman and snpVanKarman stay null until Refresh, so
        // AddSNPStream throws NullPointerException before then.
        QCVankarman=new VanKarmanVortexStream<>();
        outputPath="";
        window=10;
        // With ref null, buildPileup fails at its first step and returns no candidates, so SNP
        // calls on this instance find nothing.
        this.ref=null;
        this.cytoPath=cytoPath;
        this.computeLR=false;

    }


    /**
     * Clears every accumulator and vortex except QCVankarman and the two record counts, rebuilding
     * builders and fences from the current sequences. Streams is not rerun, so the builders stay
     * empty until it is called again.
     */
    public void Refresh(){
        bedBuilder= Stream.builder();
        logRatioBuilder= DoubleStream.builder();
        fences=new ConcurrentHashMap<>();
        builders=new ConcurrentHashMap<>();
        sequences.forEach(q -> {
            fences. put(q, 0);
            builders.put(q,DoubleStream.builder());
        });
        vanKarman=new VanKarmanVortexStream<>();
        snpVanKarman=new VanKarmanVortexStream<>();
    }


    /**
     * Streams every sample read on the contig, from 0 to the contig length; the query needs an
     * index for the file. The shared reader is closed and reopened first, so a stream from an
     * earlier call can no longer be read and must be consumed before this runs again.
     */
    private Stream<SAMRecord> prepareTOReadSample(final ChromosomeArmSequenceRecord contig) throws IOException {
        //samplestream
        if(sampleQCReader!=null){
            sampleQCReader.close();
        }
        sampleQCReader =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT).open(new File(sample));
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        sampleQCReader.queryOverlapping(contig.getSequenceName(),
                                0,
                                contig.getSequenceLength()), Spliterator.CONCURRENT), false);
    }
    /**
     * Same query for a bed span, from its start to its stop, on the same shared reader.
     */
    private Stream<SAMRecord> prepareTOReadSample(final StreamBed contig) throws IOException {
        //samplestream
        if(sampleQCReader!=null){
            sampleQCReader.close();
        }
        sampleQCReader =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT).open(new File(sample));
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        sampleQCReader.queryOverlapping(contig.chr,
                                contig.getStart(),
                                contig.getStop()), Spliterator.CONCURRENT), false);
    }
    /**
     * Reference counterpart of the contig query; it shares refQCReader with the span overload.
     */
    private Stream<SAMRecord> prepareTOReadRef(final ChromosomeArmSequenceRecord contig) throws IOException {
       //refstream
        if(refQCReader!=null){
            refQCReader.close();
        }
        refQCReader =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT).open(new File(reference));

        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(refQCReader.queryOverlapping(contig.getSequenceName(),
                        0,
                        contig.getSequenceLength()),Spliterator.CONCURRENT),false);
    }
    private Stream<SAMRecord> prepareTOReadRef(final StreamBed contig) throws IOException {
        //refstream
        if(refQCReader!=null){
            refQCReader.close();
        }
        refQCReader =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT).open(new File(reference));

        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(refQCReader.queryOverlapping(contig.chr,
                        contig.getStart(),
                        contig.getStop()),Spliterator.CONCURRENT),false);
    }

    /**
     * Reference total over sample total; 2,000,000 reference reads and 1,000,000 sample reads give
     * 2.0.
     */
    public double getNorm() {
        
        return ((double)totalAlignedReadsref/(double)totalAlignedReadsSample);
    }

    /**
     * Registers the stream in snpVanKarman under the file name.
     */
    public void AddSNPStream(String fileName, Stream<Variation> event){
        snpVanKarman.AddStream(fileName,event);

    }


    /**
     * Registers both files' reads for every contig, then reads rec's sample reads back through an
     * identity loop and hands them out to the QC entries in order.
     */
    public Stream<QCBedEntry> updateQCStream(Stream<QCBedEntry> qcBeds, ChromosomeArmSequenceRecord rec){
        sequences.forEach(record -> {
            getUnderlying(record);
        });
        // The loop goes on rec's stream once every contig's stream is registered.
        String key="Sample"+rec.getSequenceName();
        Function<Stream<SAMRecord>, Stream<SAMRecord>> out = SAMrecs -> SAMrecs;
        QCVankarman.AddLoopForStream(key,"identity",out);

        // The identity result is rec's sample read stream, taken as the starting pool.
        readPool =(( Stream<SAMRecord>) QCVankarman.getResultsForStream(key).get("identity"));

        //readPool has a stream of sam records,qcBeds has a stream of qc records
        Stream.Builder<QCBedEntry> entries =Stream.builder();
        // Entries are taken in encounter order. Each one splits the pool with its own intersection
        // test, passes element 0 to updateMetrics and leaves element 1 as the pool for the next
        // entry.
        qcBeds.forEachOrdered(each->{
            Predicate<SAMRecord> intersects = x -> each.IntersectsRecord(x);
            List<Stream<SAMRecord>> split =
                    Functions.splitter.apply(intersects,readPool).collect(Collectors.toList());
            each.updateMetrics(split.get(0));
            entries.add(each);
            readPool = split.get(1);

        });
        // Entries are returned in the order they came in, with their metrics updated.
        return entries.build();
    }



    /**
     * Counts by reading every sample read on the contig through the shared sample reader.
     */
    public long getSampleTotalCount(ChromosomeArmSequenceRecord rec) throws IOException {

        return this.prepareTOReadSample(rec).count();
    }

    public long getRefTotalCount(ChromosomeArmSequenceRecord rec) throws IOException {
        return this.prepareTOReadRef(rec).count();
    }

    public Stream<SAMRecord> getStreamForSample(StreamBed rec) throws IOException {
        return this.prepareTOReadSample(rec);
    }

    /**
     * Opens a reader of its own, reads the span into a list and closes the reader before
     * returning, so the returned stream outlives it and the shared reader fields are untouched;
     * the parallel regions of callSNP each read their sample this way.
     */
    public Stream<SAMRecord> getSampleStreams(StreamBed sb) throws IOException {
        SamReader reader =
                SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                        .validationStringency(ValidationStringency.SILENT).open(new File(this.sample));

        List<SAMRecord> samList=  StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                reader.queryOverlapping(sb.chr, sb.getStart(), sb.getStop()), Spliterator.CONCURRENT), false).collect(Collectors.toList());
        reader.close();

        return  samList.stream();
    }

    public Stream<SAMRecord> getStreamForRef(final StreamBed contig) throws IOException {
        //refstream
        return this.prepareTOReadRef(contig);
    }




    /**
     * Creates QCVankarman when absent and registers the sample and reference streams again for
     * every contig. The loop is then added under prefix followed by the contig name.
     */
    public void setQCLoop(String prefix,Object o,ChromosomeArmSequenceRecord record,Function fun) {
        if (QCVankarman == null) {
            QCVankarman = new VanKarmanVortexStream<>();
        }
        sequences.forEach(q -> getUnderlying(q));
        String key = prefix+ record.getSequenceName();
        // o is the key under which the loop's result is stored; updateQCStream reads its own loop
        // back by passing the same key to getResultsForStream(key).get.
        QCVankarman.AddLoopForStream(key, o, fun);
    }

    public VanKarmanVortexStream<SAMRecord> GetQCVortex(){
        return QCVankarman;
    }

    /**
     * Does nothing unless useDesign is set; otherwise it groups the design rows by their first
     * column into one stream of StreamBeds per contig. Every line needs at least three
     * tab-separated columns with integer start and stop, or this throws. If the file can't be
     * opened, the error is swallowed and designBuilder keeps its earlier value.
     */
    public void buildDesign(){
    // assume all records are chr, start ,stop bedRec,
        if(this.useDesign) {
            final Function<String, String> keyfun = (row) -> row.split("\t")[0];
            final Function<String, StreamBed> recfun = (row) -> {
                String[] sp = row.split("\t");
                return new StreamBed(sp[0], MathUtils.ChrAsInt(sp[0]), Integer.parseInt(sp[1]), Integer.parseInt(sp[2]));
            };
            try {
                designBuilder = Files.lines(designCovered)
                        .collect(Collectors.groupingByConcurrent(keyfun,
                                Collectors.mapping(recfun, Collectors.collectingAndThen(Collectors.toList(), (x) -> x.stream()))));
            } catch (IOException e) {

            }
        }
    }

    /**
     * Builds a CytoseqStreamer for each contig in three batches that run in parallel and adds up
     * the record counts of both files for each streamer built. Unless computeLR is set, it also
     * collects finite log ratios per contig, finite-ratio beds in bedBuilder and one stream per
     * contig in vanKarman.
     */
    public void Streams(){

        if(designCovered!=null){
        }
        // contigs are split into three batches that run in parallel
        IntConsumer streaminfo=run->{
            // With 24 contigs batchSize is 8, giving batches 0 to 8, 8 to 16 and 16 to 24. With 25
            // contigs the last batch takes 9. With fewer than 3 the first two batches are empty
            // and the last takes them all.
            int batchSize =( sequences.size()/3);
            switch (run){
                case 0:
                    // Each contig falls in exactly one batch, so its builder and fence are only
                    // touched by that batch.
                    sequences.subList(0,batchSize).stream().forEach(record->{
                        try {
                            CytoseqStreamer streamer;
                            // Design regions are passed only when useDesign is set and the design
                            // holds the contig's name; in every other case the streamer gets none.
                            if(this.useDesign) {
                                if(designBuilder!=null) {
                                    if (designBuilder.containsKey(record.getSequenceName())) {
                                        Stream<StreamBed> select = designBuilder.get(record.getSequenceName());
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR, select);
                                    } else {
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);


                                    }
                                }
                                else {
                                    streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);

                                }
                            }else{

                                streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath,computeLR);
                            }
                            // The batches run in parallel, so the shared totals are added under a lock.
                            synchronized (this) {
                                sampleCount += streamer.getNumSampleRec();
                                refCount += streamer.getNumRefRec();
                            }
                            // Only finite values count: NaN and infinite ratios are dropped and
                            // don't raise the contig's fence.
                            DoubleConsumer fillBuilder = result -> {

                                if (Double.isFinite(result)) {
                                    builders.get(record).add(result);
                                    // The get and put here are two steps, but only this contig's
                                    // batch writes this key, so no other writer comes between
                                    // them.
                                    fences.put(record, fences.get(record) + 1);

                                }
                            };

                            if (!computeLR) {
                                streamer.getGCCorrectedLogRatios().forEachOrdered(fillBuilder);
                            }
                            // Holds only this contig's beds, so the stream added to vanKarman
                            // carries this contig's regions alone, while bedBuilder gets every
                            // contig's.
                            final  Stream.Builder<StreamBed> mainBedBuilder=Stream.builder();
                            final Consumer<StreamBed> fillStreamBedBuilders = streambedentry -> {
                                if (Double.isFinite(streambedentry.getCalculatedLogRatio())) {
                                    // Stream.Builder is not thread-safe and all three batches add
                                    // to this one, hence the lock.
                                    synchronized (bedBuilder) {
                                        bedBuilder.add(streambedentry);
                                    }
                                    mainBedBuilder.add(streambedentry);
                                }
                            };

                            if (!computeLR) {
                                streamer.getBed().stream().forEachOrdered(fillStreamBedBuilders);
                                //now fill van Karman(contig,StreamsBody);
                                vanKarman.AddStream(record, mainBedBuilder.build());
                                vanKarman.AddLoopForStream(record, "getStream", Functions.streamBedProvider);
                            }

                            // Printed for each contig that finished without an exception.
                            System.out.println(record.getSequenceName());

                        }catch (Exception e) {
                            // A failing contig is printed and skipped; record counts added before
                            // the failure are kept.
                            e.printStackTrace();
                        }
                    });

                    break;
                case 1:
                    // Same steps as the first batch, over the middle third of the contigs.
                    sequences.subList(batchSize,2*batchSize).stream().forEach(record->{
                        try {
                            CytoseqStreamer streamer;
                            if(this.useDesign) {
                                if(designBuilder!=null) {
                                    if (designBuilder.containsKey(record.getSequenceName())) {
                                        Stream<StreamBed> select = designBuilder.get(record.getSequenceName());
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR, select);
                                    } else {
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);


                                    }
                                }
                                else {
                                    streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);

                                }
                            }else{

                                streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath,computeLR);
                            }
                            // The batches run in parallel, so the shared totals are added under a lock.
                            synchronized (this) {
                                sampleCount += streamer.getNumSampleRec();
                                refCount += streamer.getNumRefRec();
                            }
                            DoubleConsumer fillBuilder = result -> {

                                if (Double.isFinite(result)) {
                                    builders.get(record).add(result);
                                    fences.put(record, fences.get(record) + 1);

                                }
                            };

                            if (!computeLR) {
                                streamer.getGCCorrectedLogRatios().forEachOrdered(fillBuilder);
                            }
                            final  Stream.Builder<StreamBed> mainBedBuilder=Stream.builder();
                            final Consumer<StreamBed> fillStreamBedBuilders = streambedentry -> {
                                if (Double.isFinite(streambedentry.getCalculatedLogRatio())) {
                                    synchronized (bedBuilder) {
                                        bedBuilder.add(streambedentry);
                                    }
                                    mainBedBuilder.add(streambedentry);
                                }
                            };

                            if (!computeLR) {
                                streamer.getBed().stream().forEachOrdered(fillStreamBedBuilders);
                                //now fill van Karman(contig,StreamsBody);
                                vanKarman.AddStream(record, mainBedBuilder.build());
                                vanKarman.AddLoopForStream(record, "getStream", Functions.streamBedProvider);
                            }

                            System.out.println(record.getSequenceName());

                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    break;
                case 2:
                    // The last batch runs to the end of the list, so it also takes the remainder
                    // of the division by 3.
                    sequences.subList(2*batchSize,sequences.size()).stream().forEach(record->{
                        try {
                            CytoseqStreamer streamer;
                            if(this.useDesign) {
                                if(designBuilder!=null) {
                                    if (designBuilder.containsKey(record.getSequenceName())) {
                                        Stream<StreamBed> select = designBuilder.get(record.getSequenceName());
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR, select);
                                    } else {
                                        streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);


                                    }
                                }
                                else {
                                    streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath, computeLR);

                                }
                            }else{

                                streamer = new CytoseqStreamer(sample, reference, record, outputPath, ref, this.window, this.cytoPath,computeLR);
                            }
                            // The batches run in parallel, so the shared totals are added under a lock.
                            synchronized (this) {
                                sampleCount += streamer.getNumSampleRec();
                                refCount += streamer.getNumRefRec();
                            }
                            DoubleConsumer fillBuilder = result -> {

                                if (Double.isFinite(result)) {
                                    builders.get(record).add(result);
                                    fences.put(record, fences.get(record) + 1);

                                }
                            };

                            if (!computeLR) {
                                streamer.getGCCorrectedLogRatios().forEachOrdered(fillBuilder);
                            }
                            final  Stream.Builder<StreamBed> mainBedBuilder=Stream.builder();
                            final Consumer<StreamBed> fillStreamBedBuilders = streambedentry -> {
                                if (Double.isFinite(streambedentry.getCalculatedLogRatio())) {
                                    synchronized (bedBuilder) {
                                        bedBuilder.add(streambedentry);
                                    }
                                    mainBedBuilder.add(streambedentry);
                                }
                            };

                            if (!computeLR) {
                                streamer.getBed().stream().forEachOrdered(fillStreamBedBuilders);
                                //now fill van Karman(contig,StreamsBody);
                                vanKarman.AddStream(record, mainBedBuilder.build());
                                vanKarman.AddLoopForStream(record, "getStream", Functions.streamBedProvider);
                            }

                            System.out.println(record.getSequenceName());

                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    break;
                default:
                    System.out.println(sequences.size()+ " " +batchSize);
            }
        };
        // The parallel forEach returns only after all three batches are done, so the fields are
        // filled when Streams returns.
        IntStream.range(0,3).parallel().forEach(streaminfo);


    }


    /**
     * Reloads the design and replaces each contig's regions with their SNP-annotated copies from
     * callSNP. Only index 1 does any work, and it is reached only when designCovered is set, so
     * without a design file this does nothing.
     */
    public void StreamsSNP() {

        final IntConsumer minedesign = (num) -> {
            if (num == 1) {
                try {
                    final Function<String, String> keyfun = (row) -> row.split("\t")[0];
                    final Function<String, StreamBed> recfun = (row) -> {
                        String[] sp = row.split("\t");
                        return new StreamBed(sp[0], MathUtils.ChrAsInt(sp[0]), Integer.parseInt(sp[1]), Integer.parseInt(sp[2]));
                    };

                    // Reloads the file whatever useDesign says and replaces any design loaded
                    // before.
                    designBuilder = Files.lines(designCovered)
                            .collect(Collectors.groupingByConcurrent(keyfun,
                                    Collectors.mapping(recfun, Collectors.collectingAndThen(Collectors.toList(), (x) -> x.stream()))));
                    final Consumer<String> snprecs = recname -> {
                        // callSNP returns an already collected stream, so every pileup for the
                        // contig is done before its entry is replaced.
                        designBuilder.put(recname, callSNP(designBuilder.get(recname)));
                        System.out.println("design:: " + recname);

                    };
                    final Predicate<String> chrfilter = str -> true;
                    // Contigs run in parallel; groupingByConcurrent yields a ConcurrentMap, which
                    // takes the concurrent puts.
                    designBuilder.keySet().stream().filter(chrfilter).parallel().forEach(snprecs);
                } catch (IOException e) {
                    // If the file can't be opened, the error is printed and designBuilder keeps
                    // the value it had before.
                    e.printStackTrace();
                }


            }
        };
        int endpoint=1;
        if(designCovered!=null){
            endpoint=2;
        }
        IntStream.range(0,endpoint).parallel().forEach(minedesign);




    }
    /**
     * Attaches filtered SNP pileups to each region. Regions run in parallel and are collected
     * in input order, each once.
     */
    public Stream<StreamBed> callSNP(Stream<StreamBed> sbstream){
        // Annotates one region; a region wider than the threshold is cut into chunks so that each
        // pileup stays bounded.
        Function<StreamBed,StreamBed> pileRegion =
        record->{
            int start = record.getStart();
            int stop = record.getStop();
            // Equals the number of positions buildPileup makes for this span.
            int width = (stop-start);
            boolean isfil = record.isFiltered;
            String recchr = record.chr;
            int recchrInd = record.getChrIndex();
            double recCN = record.getCN();
            double recscore = record.getScore();
            double recLogRatio = record.getCalculatedLogRatio();
            // large regions are split into chunks of at most 100000 bases
            if (width > 1000000) {

                // Example: a region from 0 to 2,050,000 gives 21 chunks, twenty of 100,000 and one
                // of 50,000. A region exactly 1,000,000 wide is not cut.
                Stream.Builder<StreamBed> rebuild = Stream.builder();

                int icStart = start;
                int icStop = icStart;

                while (icStop < stop) {
                    icStop = Math.min(stop, icStart + 100000);
                    StreamBed inter = new StreamBed(recchr, recchrInd, icStart, icStop);
                    inter.setCN(recCN);
                    inter.isFiltered = isfil;
                    inter.score = recscore;
                    inter.setLogRatio(recLogRatio);
                    rebuild.add(inter);
                    // The next chunk starts at the previous stop. A span covers start to stop
                    // minus one, so adjacent chunks share no position.
                    icStart = Math.min(stop, icStop);
                }
                //call snppet on each cell
                Stream.Builder<KnownSNP> snps = Stream.builder();

                // Chunks are piled up one after another and their candidates pooled; the chunk
                // objects are dropped after this, and only the original record is returned.
                rebuild.build().map(snppet).forEach(span -> span.getKnownSNPs().forEach(snp -> snps.add(snp)));
                // The pooled candidates of all chunks are put into one sorted stream on the
                // original record.
                record.setKnownSNP(snps.build().sorted(Functions.snpComparator));
            } else {
                // snppet sets the candidates on this same record and returns it.
                record = snppet.apply(record);

            }
            return record;
        };
        // Collecting makes every region's pileup run here, so reading the returned stream later
        // does no pileup work.
        return sbstream.parallel().map(pileRegion).collect(Collectors.toList()).stream();

    }


    public List<ChromosomeArmSequenceRecord> getSequences() {
        return sequences;
    }
    /**
     * Builds a new list in the order of sequences on every call.
     */
    public List<SAMSequenceRecord> getSamSequences() {
        List<SAMSequenceRecord> sse = new ArrayList<>();
        sequences.forEach(r-> sse.add(r.getSamSequenceRecord()));
        return sse;
    }

    /**
     * builders and fences keep the old contigs until Refresh rebuilds them from this list, and
     * Streams looks up each contig in builders.
     */
    public void setSequences(List<ChromosomeArmSequenceRecord> sequences) {
        this.sequences = sequences;
    }

    /**
     * Registers the contig's sample and reference reads under "Sample" and "Ref" followed by the
     * contig name.
     */
    private void getUnderlying(ChromosomeArmSequenceRecord rec){
        CytoseqStreamer streamer = new CytoseqStreamer(this.sample, this.reference, rec, this.outputPath, this.ref, this.window, this.cytoPath,true);
        //computeLR is passed as true so the full event stream is not calculated; the streamer is only used for QCVankarman.
        try {
            // A failure fetching the sample records is printed, and the reference records are
            // still registered.
            QCVankarman.AddStream("Sample"+rec.getSequenceName(),streamer.getSampleRecords(rec.getSequenceName()));
        } catch (IOException e) {
            e.printStackTrace();
        }
        QCVankarman.AddStream("Ref"+rec.getSequenceName(),streamer.getRefRecords(rec.getSequenceName()));
    }


    /**
     * Queries both files over the same interval from getPQStartStops and returns the sample stream
     * first and the reference stream second. Both streams read from the shared reader fields,
     * which the next call closes, so they must be consumed before then.
     */
    public List<Stream<SAMRecord>> getOverlapping(final StreamBed OverlappingRef,final ChromosomeArmSequenceRecord rec) throws IOException {
        //samplestream
        List<Stream<SAMRecord>> TwoStreams = new ArrayList<>();
        if(sampleReader!=null){
            sampleReader.close();
        }
        final SamReaderFactory customFactory = SamReaderFactory
                .makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.SILENT);
        sampleReader = customFactory.open(new File(this.sample));
        int[] startStop = MathUtils.getPQStartStops(OverlappingRef, this.window, rec, 3);
        Stream<SAMRecord> samplestream= StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(sampleReader.queryOverlapping(OverlappingRef.chr,
                        startStop[0],startStop[1]),Spliterator.CONCURRENT),false);
        if(refReader!=null){
            refReader.close();
        }
        refReader = customFactory.open(new File(this.reference));
        Stream<SAMRecord> refstream= StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(refReader.queryOverlapping(OverlappingRef.chr,
                        startStop[0],startStop[1]),Spliterator.CONCURRENT),false);
        TwoStreams.add(samplestream);
        TwoStreams.add(refstream);
        return TwoStreams;


    }



    public static void main(String[] args) {
    }



/**
 * Like getSampleStreams, but over a KnownSNP's contig, start and stop; the reads are copied into a
 * list before its own reader closes.
 */
public Stream<SAMRecord> getReads(KnownSNP span) throws IOException {

    SamReader reader =
            SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                    .validationStringency(ValidationStringency.SILENT).open(new File(this.sample));

    List<SAMRecord> samList=  StreamSupport.stream(Spliterators.spliteratorUnknownSize(
            reader.queryOverlapping(span.getChr(), span.getStart(), span.getStop()), Spliterator.CONCURRENT), false).collect(Collectors.toList());
    reader.close();
    return  samList.stream();
}

    /**
     * Walks the CIGAR blocks from the alignment start until start minus alignment start reference
     * bases are reached, adding the length of every insertion, soft clip and other non-M, non-D
     * block met before that point. Example: alignment start 95, CIGAR 5S20M and span start 100
     * give 5; the clip adds 5, the match counts as reference only, and the result is 10.
     */
    private int getStartBaseIndex(SAMRecord read, List<CigarElement> cigarElements, int start) {

        int ret = start -  read.getAlignmentStart();//This is the number we are looking for
        int i = ret;
        int referenceConsumed =0;
        Iterator<CigarElement> itr =   cigarElements.iterator();
        while (itr.hasNext()) {
            CigarElement cg = itr.next();
            int len = cg.getLength();
            CigarOperator op = cg.getOperator();
            // The check comes before each block, so the block that reaches the target is still
            // counted in full; with a negative target the walk stops before the first block.
            if(referenceConsumed>=i){
                break;
            }
            switch (op) {
                case M:
                case D:
                    referenceConsumed += len;
                    break;
                case I:
                    referenceConsumed +=1;//this is done as the location is an element and not group(like len etc)
                    ret +=len;
                    break;
                case S:
                    ret += len;
                    break;
                // Every other operator, including EQ, X, N, H and P, adds its length to both
                // totals.
                default:
                    ret += len;
                    referenceConsumed += len;
            }


        }

        return ret;
    }

    /**
     * Soft clip. The CIGAR count rises and pointer[3] falls by the clip length. Outside the
     * region, the read offset moves only when the clip reaches past it. The returned flag always
     * equals inRegion, so a clip never opens the region.
     */
    private boolean UpdatePileupForSkip(SAMRecord read, CigarElement element, byte[] readQual, int[] pointer, boolean inRegion) {
        boolean inRegionResult = inRegion;
        int skip = element.getLength();

        if(!inRegion){
            // Example: a clip of 5 with CIGAR count 0 and read offset 10 gives -5, so the offset
            // stays at 10 and only the count reaches 5; with a read offset of 3 the offset would
            // move to 8.
            if(skip+pointer[2]-pointer[1]>0) {
                pointer[1] += element.getLength();
            }
            pointer[2] += element.getLength();
            pointer[3] -= element.getLength() ;
        }else{
            //inside the region, update pointers alone
            pointer[1] += element.getLength();
            pointer[2] += element.getLength();
            pointer[3] -= element.getLength() ;
        }
        return inRegionResult;
    }

    /**
     * Insertion block; the reference cursor never moves. When the block opens the region, the prey
     * at the cursor and the next one, where the span has one, are piled up. Inside the region, only
     * the prey at the cursor is, capped by the read end and the span stop. The read offset and
     * CIGAR count move by step and pointer[3] falls by it. When the region is not opened, only the
     * CIGAR count and pointer[3] move, by the block length.
     */
    private List<KnownSNP> UpdatePileupForIns(List<KnownSNP> preys,
                                              SAMRecord read,
                                              CigarElement element,
                                              byte[] readQual,
                                              int[] pointer,
                                              boolean inRegion,
                                              StreamBed span) {

        if (preys == null || preys.isEmpty()) {
            return preys;
        }
        boolean inRegionResult = inRegion;
        int skip = element.getLength(); //this is the lenght within a cigar block
        int[] preyRange = new int[2]; //start and stop of region where pileup will happen
        // Prey index of the reference cursor; buildPileup never puts the cursor below span start,
        // so this is 0 or more.
        preyRange[0] = pointer[0] - span.getStart(); //start
        int pileupEnd = Math.min(read.getAlignmentEnd() + 1, span.getStop());
        if (!inRegion) {
            //region hasent started or is over.
            int step = skip+pointer[2]-pointer[1];

            if (step > 0) {
                //start of pileup
                inRegionResult = true;
                // Inclusive upper index: with the cursor at prey 4 of 10, preys 4 and 5 get the
                // insertion; at prey 9 only prey 9 does; past the list, none do.
                preyRange[1] = Math.min(preyRange[0] + 1, preys.size() - 1);
                for(int i = preyRange[0];i<preyRange[1]+1;i++){
                    KnownSNP prey = preys.get(i);
                    // Every prey gets the same arguments; only the choice of preys to update
                    // changes between blocks.
                    prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;

                    preys.set(i,prey);


                }
                //update pointers
                pointer[1] += step;
                pointer[2] += step;
                pointer[3] -= step;
            } else {
                pointer[2] += element.getLength();
                pointer[3] -= element.getLength();
            }
        } else {
            // step is the insertion length, cut to the read bases left after the read offset.
            int step = Math.min(element.getLength(), read.getReadLength()-pointer[1]);
            // Exclusive bound here: at most the prey at the cursor is updated, and none once
            // pileupEnd minus span start does not lie past the cursor.
            preyRange[1] = Math.min(preyRange[0] + 1, pileupEnd - span.getStart());
            if (preyRange[1] > preys.size()) {
                preyRange[1] = preys.size();
            }
            for(int i = preyRange[0];i<preyRange[1];i++){
                KnownSNP prey = preys.get(i);
                prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;
                preys.set(i,prey);


            }
            //pointer update
            pointer[1] += step;
            pointer[2] += step;
            pointer[3] -= step;

        }
        // The in-region result is stored on the first prey, where buildPileup reads it back to
        // extend regionFlags.
        preys.get(0).isInRegion = inRegionResult;
        return preys;

    }

    /**
     * Match block. Before the region, step is how far this block reaches past the read offset. When
     * it is positive, the region opens and step positions are piled up from the reference cursor.
     * Inside the region, the block length is used, cut to the read bases left, the alignment end
     * and the span stop. Reference, read and CIGAR cursors all move by step, and pointer[3] is left
     * as it is.
     */
    public List<KnownSNP> UpdatePileupForMatch(List<KnownSNP> preys, SAMRecord read, CigarElement element, byte[] readQual, int[] pointer, boolean inRegion, StreamBed span) {
        boolean inRegionResult = inRegion;
        if (preys == null || preys.isEmpty()) {
            return preys;
        }

        int skip = element.getLength();

        int[] preyRange = new int[2];
        preyRange[0] = pointer[0] - span.getStart();

        int pileupEnd = Math.min(read.getAlignmentEnd() + 1, span.getStop());
        if (!inRegion) {
            // Worked from buildPileup with alignment start 95, CIGAR 5S20M and span start 100: the
            // clip leaves offset 10 and count 5, so step is 20 + 5 - 10 = 15. Preys 0 to 14 get
            // the match, the cursor moves from 100 to 115, the offset to 25 and the count to 20.
            int step = skip + pointer[2] - pointer[1];


            if (step > 0) {
                inRegionResult = true;
                // On the opening path the window is capped only by the list size, not by
                // pileupEnd.
                preyRange[1] = Math.min(preys.size(), preyRange[0] + step);
                for(int i = preyRange[0];i<preyRange[1];i++){
                    KnownSNP prey = preys.get(i);
                    prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;
                    preys.set(i,prey);


                }
                pointer[0] += step;

                pointer[1] += step;
                pointer[2] += step;

            } else {

                // A block that ends at or before the read offset only adds its length to the
                // count; the cursor and offset stay for the block that crosses it.
                pointer[2] += element.getLength();
            }
        } else {
            //block
            int step = Math.min(element.getLength(), read.getReadLength()-pointer[1]);
            // Example: span start 100, cursor 110, block 30M, read length 100, read offset 40,
            // alignment end 200, span stop 125. Then step is 30 and the window is 10 to min(25,
            // 40), so preys 10 to 24 are updated.
            preyRange[1] = Math.min(pileupEnd - span.getStart(), preyRange[0] + step);
            if (preys.size() < preyRange[1]) {
                preyRange[1] = preys.size();

            }
            for(int i = preyRange[0];i<preyRange[1];i++){
                KnownSNP prey = preys.get(i);
                prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;
                preys.set(i,prey);

            }
            pointer[0] += step;
            pointer[1] += step;
            pointer[2] += step;

        }

        preys.get(0).isInRegion = inRegionResult;
        return preys;

    }

    /**
     * Deletion block; the read offset never moves. Before the region, a block reaching past the
     * read offset opens it and piles up step positions from the cursor. Inside the region, the
     * length is cut as for a match. The reference cursor moves by step. The CIGAR count and
     * pointer[3] rise by the block length outside the region and by step inside it.
     */
    private List<KnownSNP> UpdatePileupForDels(List<KnownSNP> preys, SAMRecord read, CigarElement element, byte[] readQual, int[] pointer, boolean inRegion, StreamBed span) {
        boolean inRegionResult    = inRegion;
        if (preys == null || preys.isEmpty()) {
            return preys;
        }

        int skip = element.getLength();

        int[] preyRange = new int[2];
        preyRange[0] = pointer[0] - span.getStart();

        int pileupEnd = Math.min(read.getAlignmentEnd() + 1, span.getStop());

        if (!inRegion) {
            // Same opening test as for a match block.
            int step = skip + pointer[2] - pointer[1];
            if (step > 0) {
                inRegionResult = true;
                preyRange[1] = Math.min(preys.size(), preyRange[0] + step); //actual range of preys that are updated
                for(int i = preyRange[0];i<preyRange[1];i++){
                    KnownSNP prey = preys.get(i);
                    prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;
                    preys.set(i,prey);


                }
                // The read offset is left as it is; the count and pointer[3] take the full block
                // length, while the cursor moves only by step.
                pointer[0] += step;

                pointer[2] += element.getLength();
                pointer[3] += element.getLength();

            } else {

                pointer[2] += element.getLength();
                pointer[3] += element.getLength();


            }


        } else {

            // step is cut by the read bases left after the offset, as for a match, and it also
            // bounds the prey window.
            int step = Math.min(element.getLength(), read.getReadLength()-pointer[1]);
            preyRange[1] = Math.min(pileupEnd - span.getStart(), preyRange[0] + step);
            if (preyRange[1] > preys.size()) {
                preyRange[1] = preys.size();
            }
            for(int i = preyRange[0]; i<preyRange[1];i++){
                KnownSNP prey = preys.get(i);
                prey.UpdatePileup(read, 0, 0, element.getOperator(), readQual, pointer[3]) ;
                preys.set(i,prey);

            }
            pointer[0] += step;
            pointer[2] += step;
            pointer[3] += step;

        }

        // The flag goes on the first prey, as in the other helpers, so buildPileup can read it
        // back after a deletion too.
        preys.get(0).isInRegion = inRegionResult;
        return preys;
    }



}
