/*
 * Represents one variant position, parsed from a tab-separated known-variant line or built from
 * coordinates, and collects read evidence for it from SAM alignments. Each UpdatePileup call finds
 * the site in one read. getBase reads the base there and, through incrementCounts and increment,
 * adds it to the reference count, the alternate count, or a companion KnownSNP that holds another
 * alternate allele at the same position; depth and the observed allele ratios are then refreshed.
 * Known frequencies, copy number and the heterozygosity probability are stored through setters,
 * and getHetState turns the observed alt ratio and hetProb into a score. setCN must come before
 * setHetProb, because the stored probability depends on the copy number at that moment.
 */
package com.telvizo.copynumber.entities;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class KnownSNP {

    /**
     * Set by the annotation parser when the variants column still lists entries after the chosen
     * alt; those entries become companion SNPs.
     */
    public boolean isMultiallelicKnown = false;
    public boolean isMultiallelicSeen = false;
    public boolean isInRegion = false;
    public boolean isKnown = false;
    /**
     * Becomes the length of the filtered variants list when the site is multiallelic; otherwise it
     * stays 1.
     */
    public int numKnownAlts = 1;
    public int numSeenAlts = 0;
    /**
     * Five per-population values, filled by createPopulations in the annotation parser or from
     * columns 8 to 12 by the two-argument constructor.
     */
    public double[] populations = new double[5];
    /**
     * Other alternate alleles at this same position; each is a KnownSNP copied from this one, with
     * its own alt base, counts and frequency.
     */
    List<KnownSNP> companionSNPs = new ArrayList<>();
    private String id = "";

    public static byte isN = (byte) 'N';
    /**
     * A site passes when an alt base has been set and counted at least once.
     */
    public static Predicate<KnownSNP> isSNP = (KnownSNP snp) -> (snp.getAltBase() != isN && snp.getAltCount() > 0);

    /**
     * Because refCount starts at 1, any site whose reference base is not 'N' passes even before a
     * read has been seen.
     */
    public static Predicate<KnownSNP> isSeen = (KnownSNP snp) -> ((snp.getAltBase() != isN && snp.getAltCount() > 0) || (snp.getRefBase() != isN && snp.getRefCount() > 0));
    private byte RefBase = isN;
    private byte altBase = isN;
    /**
     * Starts at 1 rather than 0, so the ref ratio computed over depth in UpdatePileup can exceed
     * 1.
     */
    private int refCount = 1;
    private int altCount = 0;
    private int altQual = 0;
    public int refQual = 0;
    private String chr;
    private int start;
    private int stop;
    private double  aveHet = 0.0;
    private double aveHetSE = 0.0;
    private double alleleFrequency = Double.NaN;
    /**
     * 1 by default, -1 when the strand column reads '-', and 0 on companions created from a
     * reverse read.
     */
    private int strand = 1;
    /**
     * Index just past the chosen alt in the parsed variants list; case 10 sets it and case 12
     * reads it to line rates up with alleles.
     */
    private int counter;
    private double CN = 2.0;
    private double observedAltAF = Double.NaN;
    private double observedRefAF = Double.NaN;
    private double[] p_i = null;
    private double hetProb = Double.NaN;
    /**
     * Counts reads that pass the filters in UpdatePileup; also the denominator for the companion
     * ratios in getMaxAF.
     */
    private int depth = 0;
    public boolean isHet = true;


    public double[] getPopulations() {
        return populations;
    }

    public void setPopulations(double[] populations) {
        this.populations = populations;
    }

    public List<KnownSNP> getCompanionSNPs() {
        return companionSNPs;
    }

    public void setCompanionSNPs(List<KnownSNP> companionSNPs) {
        this.companionSNPs = companionSNPs;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id){
        this.id= id;
    }

    public byte getRefBase() {
        return RefBase;
    }

    /**
     * Like setAltBase, this counts one observation as well as setting the base, and only ever
     * raises the stored quality.
     */
    public void setRefBase(byte base, int qual) {
        RefBase = base;
        refCount++;
        setRefQual(qual);
    }

    public byte getAltBase() {
        return altBase;
    }

    public void setAltBase(byte altBase, int qual) {
        this.altBase = altBase;
        altCount++;
        setAltQual(qual);
    }

    public int getRefCount() {
        return refCount;
    }

    /**
     * Stores count + 1, so setRefCount(5) leaves getRefCount() at 6.
     */
    public void setRefCount(int count) {
        this.refCount = count + 1;
    }

    public int getAltCount() {
        return altCount;
    }

    public void setAltCount(int altCount) {
        this.altCount = altCount;
    }

    public String getChr() {
        return chr;
    }

    public int getStart() {
        return start;
    }

    public int getStop() {
        return stop;
    }

    public double[] getP_i() {
        return p_i;

    }

    /**
     * Exact 0 and 1 are pulled to 0.01 and 0.99, and values above 1 are capped: 1.0 gives 0.99 and
     * 1.2 gives 1.0. NaN fails every test and is returned as is.
     */
    public double getObservedAltAF() {
        if (observedAltAF == 1.0){
            return 0.99;
        } else if (observedAltAF == 0) {
            return 0.01;
        } else if (observedAltAF > 1.0){
            return 1.0;
        } else {
            return observedAltAF;
        }

    }

    /**
     * Applies the same pulls at 0 and 1 as the alt getter, but a value above 1, which the starting
     * ref count of 1 can produce, is returned unchanged.
     */
    public double getObservedRefAF() {
        if (observedRefAF == 1.0){
            return 0.99;
        } else if (observedRefAF == 0) {
            return 0.01;
        } else {
            return observedRefAF;
        }

    }

    public double getCN() {
        return CN;
    }

    public double getAlleleFrequency() {
        return alleleFrequency;
    }

    public void setAlleleFrequency(double alleleFrequency) {
        this.alleleFrequency = alleleFrequency;
    }

    /**
     * Reads at least 13 tab-separated columns: coordinates, alt then ref base, observed alt and
     * ref ratios, copy number, and five population values. Only the first character of each allele
     * column is kept, and parse errors propagate to the caller.
     */
    public KnownSNP(String line, boolean isTSV){
        String[] ss = line.split("\t");
        this.chr = ss[0];
        this.start = Integer.parseInt(ss[1]);
        this.stop = Integer.parseInt(ss[2]);
        this.RefBase = (byte) ss[4].toCharArray()[0];
        this.altBase = (byte) ss[3].toCharArray()[0];
        this.observedAltAF = Double.parseDouble(ss[5]);
        this.observedRefAF = Double.parseDouble(ss[6]);
        this.CN = Double.parseDouble(ss[7]);
        populations = new double[5];
        for (int i = 0; i < populations.length; i++){
            this.populations[i] = Double.parseDouble(ss[8+i]);

        }
    }

    /**
     * Parses a known-variant annotation line. Any exception from a short or malformed line is
     * caught and printed with the line, leaving the object filled only from the columns handled
     * before the failure.
     */
    public KnownSNP(String line){
        try{
        String[] ss = line.split("\t");
        IntConsumer forEachField = (int i) -> {
            switch (i) {
                case 0:
                    chr = ss[i];
                    break;
                case 1:
                    start = Integer.parseInt(ss[1]);
                    break;
                case 2:
                    stop = Integer.parseInt(ss[2]);
                    break;
                case 3:
                    id = ss[3];
                    break;
                case 4:
                    // Only '-' changes the strand; any other value leaves the default of 1.
                    if (ss[4].equalsIgnoreCase("-")) {
                        strand = -1;
                    }
                    break;
                case 5:
                    RefBase = (byte)ss[6].toCharArray()[0];
                case 7:
                    setAveHet(Double.parseDouble(ss[7]));
                    break;
                case 8:
                    setAveHetSE(Double.parseDouble(ss[8]));
                    break;
                case 10:
                    // '_' and '0' entries are dropped before an alt is chosen.
                    Predicate<String> notUnder = (String s) -> (!s.equalsIgnoreCase("_") && !s.equalsIgnoreCase("0"));
                    List<String> variants = (Arrays.stream(ss[10].trim().split(",")).filter(notUnder).collect(Collectors.toList()));

                    byte variantBase;

                    // A list left empty by the filter throws here, and the outer handler catches
                    // it.
                    variantBase = (byte) variants.get(0).toCharArray()[0];

                    // Entries equal to the reference are skipped. For ref 'A' and variants A,G,T:
                    // A is skipped, G becomes the alt, counter ends at 2, and T becomes the single
                    // companion.
                    counter=1;
                    while (variantBase == RefBase && counter < variants.size()) {
                        variantBase = (byte) variants.get(counter).toCharArray()[0];
                        counter++;
                    }

                    // If every listed entry equals the reference, the alt stays unset as 'N'.
                    if (variantBase == RefBase) {
                        altBase = (byte) 'N';
                    } else {
                        altBase = variantBase;
                    }

                    if (variants.size() > counter) {
                        isMultiallelicKnown = true;
                        numKnownAlts = variants.size();
                        for (int variantIndex = counter; variantIndex < variants.size(); variantIndex++) {
                            // Each companion copies coordinates, ref base, id and heterozygosity
                            // from this site, but starts with fresh counts and a NaN frequency.
                            KnownSNP altRef = new KnownSNP(this);
                            altRef.setAltBase((byte) variants.get(variantIndex).toCharArray()[0], altQual);
                            companionSNPs.add(altRef);
                        }
                    }

                    break;
                case 12:
                    // Rates are read in the same order as the variants list.
                    List<String> MAFs = Arrays.stream(ss[12].trim().split(",")).collect(Collectors.toList());

                    if (MAFs.size() > counter && isMultiallelicKnown) {
                        // With one rate for this site plus one per companion, the first rate goes
                        // here and the rest go to companions in order. For example, ref C,
                        // variants A,G,T and rates 0.5,0.3,0.2 give A 0.5, G 0.3 and T 0.2.
                        if (MAFs.size() - 1 == companionSNPs.size()) {
                            alleleFrequency = Double.parseDouble(MAFs.get(0));
                            for (int rateIndex = 1; rateIndex < MAFs.size(); rateIndex++) {
                                companionSNPs.get(rateIndex - 1).setAlleleFrequency(Double.parseDouble(MAFs.get(rateIndex)));
                            }
                        } else if (MAFs.size() > counter) {
                            // Otherwise rates are indexed like the variants. With ref A, variants
                            // A,G,T and rates 0.5,0.3,0.2, counter is 2, so G takes 0.3 and T
                            // takes 0.2.
                            alleleFrequency = Double.parseDouble(MAFs.get(counter - 1));
                            for (int companionIndex = 0; companionIndex < companionSNPs.size(); companionIndex++) {
                                companionSNPs.get(companionIndex).setAlleleFrequency(Double.parseDouble(MAFs.get(counter + companionIndex)));
                            }
                        } else {
                            alleleFrequency = Double.parseDouble(MAFs.get(counter - 1));
                        }
                    } else if (MAFs.size() >= counter && !isMultiallelicKnown) {
                        // The rates follow the variants, so the chosen alt's is at counter - 1.
                        alleleFrequency = Double.parseDouble(MAFs.get(counter - 1));
                    } else {
                        // Reached when the list is too short for the cases above; the first rate
                        // is used.
                        alleleFrequency = Double.parseDouble(MAFs.get(0));
                    }
                    break;
                case 13:
                    // Column 13 names an allele; this site and each companion get their population
                    // values according to whether their alt matches it.
                    byte base = (byte)ss[13].charAt(0);
                    if (base == altBase){
                        setPopulations(createPopulations(ss,true));
                    } else {
                        setPopulations(createPopulations(ss,false));
                    }
                    Consumer<KnownSNP> makePopulations = (KnownSNP snp) -> {
                        if (snp.getAltBase() == base){
                            snp.setPopulations(createPopulations(ss, true));
                        } else {
                            snp.setPopulations(createPopulations(ss, false));
                        }
                    };
                    companionSNPs.forEach(makePopulations);
                    break;
                default:
                    break;
            }

        };
        // Columns are visited strictly in order. Ref base and heterozygosity must be set before
        // case 10 copies them into companions, and companions and counter must exist before cases
        // 12 and 13 assign frequencies and populations.
        java.util.stream.IntStream.range(0, ss.length).forEachOrdered(forEachField);

        }catch (Exception e){
            System.out.println(line);
            e.printStackTrace();
        }

    }

    /**
     * With exactly 19 columns, a matching allele gets the first comma-separated entry of each of
     * columns 14 to 18, and a non-matching one gets five copies of column 7. Any other column
     * count gives five zeros.
     */
    private double[] createPopulations(String[] ss, boolean reference){
        if (reference && ss.length == 19) {
            return IntStream.range(0, 5).mapToDouble((int i) -> {
                return Double.parseDouble(ss[14 + i].trim().split(",")[0]);
            }).toArray();

        } else if (ss.length != 19) {
            return new double[5];
        } else {
            return IntStream.range(0, 5).mapToDouble((int i) -> Double.parseDouble(ss[7])).toArray();
        }
    }
    /**
     * Copies only coordinates, ref base, id and the two heterozygosity values. Alt base, counts,
     * qualities, frequencies, populations and companions keep their defaults, so refCount is 1 and
     * altBase is 'N'.
     */
    public KnownSNP(KnownSNP snp){
        this.chr = snp.chr;
        this.start = snp.start;
        this.stop = snp.stop;
        this.RefBase = snp.RefBase;
        this.id = snp.id;
        this.aveHet = snp.aveHet;
        this.aveHetSE = snp.aveHetSE;
    }
    public KnownSNP(String chr, int start, int stop, byte refBase) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.RefBase = refBase;
        // The id joins chromosome, start, stop and ref: chr1, 100, 101 and 'A' give
        // chr1-100_101_A.
        this.id = chr + "-" + start + "_" + stop + "_" + (char) RefBase;
    }

    /**
     * Starts from the database frequency, or from aveHet when that frequency is NaN or infinite.
     * For multiallelic sites it also takes the largest finite companion frequency.
     */
    public double getMaxKnownAF(){
        double maxAF = Double.isFinite(alleleFrequency) ? alleleFrequency: aveHet;
        if (!isMultiallelicKnown){
            return maxAF;
        } else {
            for (int i = 0; i < companionSNPs.size(); i++){
                double tmpAF = companionSNPs.get(i).getAlleleFrequency();
                if (Double.isFinite(tmpAF)){
                    maxAF = Math.max(maxAF,tmpAF);
                }
            }
            return maxAF;

        }
    }

    /**
     * Starts from aveHet, replaced by the raw observed alt ratio when finite, then raised by each
     * companion's alt count divided by this site's depth rather than the companion's own.
     */
    public double getMaxAF(){
        double maxAF = aveHet;
        if (Double.isFinite(observedAltAF)){
            maxAF = observedAltAF;
        }
        if (companionSNPs!=null && !companionSNPs.isEmpty()){
            for (KnownSNP snp : companionSNPs){
                maxAF = Math.max((double)snp.getAltCount()/(double) depth, maxAF);
            }
        }
        return maxAF;
    }
    public KnownSNP(String chr, int start, int stop, byte refBase, byte altBase) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.altBase = altBase;
        this.RefBase = refBase;
    }

    public KnownSNP(String chr, int start, int stop, byte refBase, byte altBase, int qual) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.altBase = altBase;
        this.RefBase = refBase;
        setAltQual(qual);

    }

    public KnownSNP(String chr, int start, int stop, byte refBase, byte altBase, int qual, boolean isRef) {
        this.chr = chr;
        this.start = start;
        this.stop = stop;
        this.altBase = altBase;
        this.RefBase = refBase;
        if (isRef) {
            setRefQual(qual);
        } else {
            setAltQual(qual);
        }
    }
    /**
     * Marker that getBase returns for a deletion; UpdatePileup tests for it before comparing with
     * the ref base.
     */
    public final static byte DELETION_BASE = (byte)'D',
            DELETION_QUAL = (byte)16;
    /**
     * The alt is checked before the ref, and the ref before a new alt is adopted, so the reference
     * base is never taken as an alt. Once an alt is set, a base matching neither allele goes to
     * the companion with that alt, or to a new companion.
     */
    public void increment(byte base, int qual, boolean reverse) {
        if (base == altBase) {
            incrementAlt(qual);
        } else if (base == RefBase) {
            incrementRef(qual);
        } else if (this.altBase == (byte) 'N') {
            this.altBase = base;
            incrementAlt(qual);
        } else {

            if (containsOtherAlt(base)) {
                KnownSNP altRef = companionSNPs.stream().filter((KnownSNP s) -> s.getAltBase() == base).findFirst().get();
                altRef.incrementAlt(qual);

            } else {
                KnownSNP altRef = new KnownSNP(this);
                // setRefCount adds one, so the new companion's ref count is one above this site's:
                // 5 becomes 6.
                altRef.setRefCount(getRefCount());
                altRef.incrementAlt(qual);
                // A companion first seen on a reverse read gets strand 0.
                if (reverse) {
                    altRef.strand = 0;
                }
                companionSNPs.add(altRef);
            }
        }
    }

    /**
     * Replaces a null or empty list with a new one, so the add in increment always has a list to
     * go into.
     */
    private boolean containsOtherAlt(byte base) {
        if (companionSNPs == null || companionSNPs.isEmpty()) {
            companionSNPs = new ArrayList<>();
            return false;
        } else {
            return companionSNPs.stream().filter((KnownSNP s) -> s.getAltBase() == base).findFirst().isPresent();
        }


    }

    private void incrementRef(int qual) {
        refCount += qual;
    }

    private void incrementAlt(int qual) {
        altCount += qual;
    }

    public int getAltQual() {
        return altQual;
    }

    /**
     * Keeps the highest quality seen; a lower value is ignored.
     */
    public void setAltQual(int altQual) {
        if (this.altQual < altQual) {
            this.altQual = altQual;
        }
    }

    /**
     * Counts one read for the matching allele and raises that allele's quality. It returns true on
     * every path, including for a base that matches neither allele.
     */
    public boolean setQual(byte base, int qual) {

        boolean added = false;
        if (base == altBase) {
            incrementAlt(1);
            if (this.altQual < qual) {
                this.altQual = qual;
            }
            added = true;
        } else {
            if (base == RefBase) {
                incrementRef(1);
                if (refQual < qual) {
                    refQual = qual;
                }
            }
            added = true;
        }
        return added;
    }

    public void setRefQual(int refQual) {
        if (this.refQual < refQual) {
            this.refQual = refQual;
        }
    }

    public double getAveHetSE() {
        return aveHetSE;
    }

    public void setAveHetSE(double aveHetSE) {
        this.aveHetSE = aveHetSE;
    }

    public double getAveHet() {
        return aveHet;
    }

    public void setAveHet(double aveHet) {
        this.aveHet = aveHet;
    }

    public void setCN(double CN) {
        this.CN = CN;
    }

    /**
     * The raw values stored here are what getHetState and getMaxAF read; only the getters apply
     * the 0.01 and 0.99 limits.
     */
    public void setObservedAFs(double altRat, double refRat) {
        observedAltAF = altRat;
        observedRefAF = refRat;
    }

    @Override
    public String toString() {
        String refBase = "" + (char) RefBase;
        String altBase = "" + (char) this.altBase;

        // Columns are chromosome, start, stop, alt, ref, aveHet, aveHetSE, copy number, limited
        // alt ratio and het probability, followed by a newline.
        String line = chr + "\t" + getStart() + "\t" + getStop() + "\t" + altBase + "\t" + refBase + "\t" + aveHet + "\t" + aveHetSE + "\t" + CN + "\t" + getObservedAltAF() + "\t" + getHetProb();
        line += "\n";

        return line;
    }

    public void setP_i(double[] p_i) {
        this.p_i = p_i;
    }

    /**
     * Reads CN at call time. With CN 1, 1.3 becomes 0.3 and 0.8 becomes 0; with CN 2 or more, 1.4
     * becomes 1.
     */
    public void setHetProb(double hetProb) {
        // below diploid the probability is shifted down by one, otherwise capped at 1
        if (CN < 2.0) {
            this.hetProb = Math.max(hetProb - 1, 0);
        } else {
            this.hetProb = Math.min(hetProb, 1);
        }
    }

    public double getHetProb() {
        return hetProb;
    }

    /**
     * Handles one read that covers the site. The offset into the read is the site start minus the
     * alignment start minus currentSNPPointer. A negative offset, one past the quality array, or a
     * read under either quality threshold is dropped without changing depth.
     */
    public void UpdatePileup(SAMRecord record, int minBaseQual, int minMapQual, CigarOperator op, byte[] qual, int currentSNPPointer){
        int pointer = this.getStart() - record.getAlignmentStart() - currentSNPPointer;

        if (pointer > record.getReadLength()|| pointer < 0 ) {
            return;
        } else if (pointer > qual.length-1){
            return;
        }
        byte snpQual = qual[pointer];
        if (snpQual < minBaseQual || record.getMappingQuality() < minMapQual) {
            return;
        } else {

            byte base = (byte) 'N';
            int flag = record.getFlags();
            boolean paired = record.getReadPairedFlag();
            boolean firstPair = false;
            boolean reverse = false;
            boolean negStrandRead = false;
            boolean isReverse = record.getReadNegativeStrandFlag();
            // In every branch, reverse ends up equal to the read's negative-strand flag; when
            // flags are 0, that flag is clear as well.
            if (flag != 0) {
                reverse = isReverse;
                if (paired) {
                    try {
                        firstPair = record.getFirstOfPairFlag();
                        negStrandRead = record.getReadNegativeStrandFlag();
                        reverse = firstPair ? negStrandRead : isReverse;
                    } catch (Exception ignored) {

                    }
                }
            }

            // getBase also updates the ref, alt or companion counts, so the ratios below already
            // include this read. From a fresh site, one alt read gives an alt ratio of 1/1 and a
            // ref ratio of 1/1 (from the starting count); a following ref read gives 1/2 and 2/2.
            base = getBase(op, pointer, record, reverse, isReverse);
            // Depth counts every read that passes the filters, including 'N', deleted and
            // soft-clipped positions that are never counted as ref or alt; the ratios are over it.
            this.depth++;
            observedAltAF = (double)altCount / depth;
            observedRefAF = (double)refCount / depth;

            if (base == (byte) 'N') {
                // ignore reads without base information
                return;
            }else if (base == DELETION_BASE){
                return;
            } else if (op == CigarOperator.I) {
                return;
            } else if (base == this.getRefBase()) {
                // Only a reference base raises a quality in this method; alt quality is left as it
                // was.
                this.refQual = (byte) Math.max(this.refQual, snpQual);
                return;
            }


        }

    }

    /**
     * Returns the read base at the offset, DELETION_BASE for a deletion, or 'N' for a soft clip or
     * an offset at or past the read length. Before returning, it counts the base through
     * incrementCounts.
     */
    protected byte getBase(CigarOperator cigar, int currentSnpPosition, SAMRecord record, boolean reverseStrand, boolean negRead) {
        byte base = record.getReadBases()[currentSnpPosition];

        if (cigar == CigarOperator.D ) {
            base = DELETION_BASE;
        } else if (cigar == CigarOperator.I){
            // insertions keep the read base
        } else if(cigar == CigarOperator.S ){
            return((byte) 'N');
        }

        if (currentSnpPosition >= record.getReadLength()) {
            return ((byte) 'N');
        }

        incrementCounts(base, cigar, reverseStrand, negRead);

        return base;
    }



    /**
     * Only M, = and X positions add to the counts, so deletions and insertions never change ref or
     * alt counts. An 'N' read base is never counted.
     */
    private void incrementCounts(byte base, CigarOperator cigar, boolean strandCompare, boolean negatives) {
        if (base != isN && (cigar == CigarOperator.EQ || cigar == CigarOperator.M || cigar == CigarOperator.X)) {
            increment(base, 1, strandCompare);
        }
    }

    /**
     * Maps upper- or lower-case A, T, G and C to the upper-case complement; any other byte, such
     * as 'N', is returned unchanged.
     */
    public static byte complement(byte byt) {
        switch (byt) {
            case (byte) 'A':
            case (byte) 'a':
                byt = (byte) 'T';
                break;
            case (byte) 'T':
            case (byte) 't':
                byt = (byte) 'A';
                break;
            case (byte) 'G':
            case (byte) 'g':
                byt = (byte) 'C';
                break;
            case (byte) 'C':
            case (byte) 'c':
                byt = (byte) 'G';
                break;
            default:
                break;
        }
        return byt;
    }

    /**
     * Works like the other overload, except that the offset leaves out currentSNPPointer and a
     * read is dropped only when its base or mapping quality is negative.
     */
    public void UpdatePileup(SAMRecord record, int minBaseQual, int minMapQual, CigarOperator op, byte[] qual, int currentSNPPointer, int style){
        int pointer = this.getStart() - (record.getAlignmentStart());

        if (pointer > record.getReadLength()|| pointer < 0 ) {
            return;
        } else if (pointer > qual.length-1){
            return;
        }
        byte snpQual = qual[pointer];
        if (snpQual < 0 || record.getMappingQuality() < 0) {
            return;
        } else {

            byte base = (byte) 'N';
            int flag = record.getFlags();
            boolean paired = record.getReadPairedFlag();
            boolean firstPair = false;
            boolean reverse = false;
            boolean negStrandRead = false;
            boolean isReverse = record.getReadNegativeStrandFlag();
            if (flag != 0) {
                reverse = isReverse;
                if (paired) {
                    try {
                        firstPair = record.getFirstOfPairFlag();
                        negStrandRead = record.getReadNegativeStrandFlag();
                        reverse = firstPair ? negStrandRead : isReverse;
                    } catch (Exception ignored) {

                    }
                }
            }

            base = getBase(op, pointer, record, reverse, isReverse);
            this.depth++;
            observedAltAF = (double)altCount / depth;
            observedRefAF = (double)refCount / depth;

            if (base == (byte) 'N') {
                // ignore reads without base information
                return;
            }else if (base == DELETION_BASE){
                return;
            } else if (op == CigarOperator.I) {
                return;
            } else if (base == this.getRefBase()) {
                this.refQual = (byte) Math.max(this.refQual, snpQual);
                return;
            }


        }

    }
    /**
     * Scores a site only when the raw alt ratio lies between 0.2 and 0.8 and hetProb is at least
     * 0.05; for example, ratio 0.5 with hetProb 1 gives -log10(0.25) ≈ 0.60. A NaN ratio or
     * probability fails every comparison, so it reaches the formula, returns NaN and sets isHet.
     */
    public double getHetState(){

        if (observedAltAF < 0.2 || observedAltAF > 0.8 || hetProb < 0.05){
            isHet = false;
            return 0.0;
        } else {
            isHet = true;
            return -1 * Math.log10(observedAltAF * (1 - observedAltAF) * hetProb);
        }

    }
}
