/*
 * Accumulates the read evidence for one genomic position. Each aligned SAM record covering the
 * locus goes to UpdatePileup, which filters it, classifies the base through getBase and
 * incrementCounts, and records reference, alternate, insertion and deletion tallies split by
 * strand. Reverse-strand alternate bases are stored under their complement, so getCountForBase,
 * getQualityForBase and getDP4 complement again to merge both strands. The reference base has to
 * be set before reads arrive, because every ref/alt decision compares against refBase. getAlts,
 * the Likelihood variants, the allele-fraction estimates and hasVariants then read the tallies;
 * getAlts also writes zero forward entries for reverse-only alternates, which changes what later
 * forward-map scans see.
 */
package com.telvizo.copynumber.entities;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.list.TByteList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.set.TByteSet;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.EnumSet;

public class BaseCNPileup {
               /**
                * False once the three-argument constructor has allocated the maps and arrays; true
                * for the position-only constructor, whose collections stay null.
                */
               public boolean isEmpty = true;
               private int position;
               private int minBaseQual;
               private TByteIntHashMap baseQualityMap;
               private TByteIntHashMap baseCountMap;
               private byte[] indelQuals;
               private int[] refCounts; //index 0 = forward, 1= reverse
               private int[] totalAltCounts; //index 0 = forward, 1= reverse
               public boolean isKnown = false;
               /**
                * Holds a running sum, one term per alternate-base observation, of the distance
                * from the read's 5' end to the locus.
                */
               private float average5primeoffset = 0f;
               private TByteIntHashMap baseQualityRevMap;
               private TByteIntHashMap baseCountRevMap;
               private int[] indelCounts;
               /**
                * Running sum of distances from the read's 3' end, built the same way as the 5'
                * sum.
                */
               private int average3primeoffset;
               private String insAlt;
               private byte refQuality;
               /**
                * Starts at 1, not 0, and grows by one per read that UpdatePileup counts; every
                * allele fraction divides by it.
                */
               private int depth = 1;
               /**
                * Order is rf, rr, af, ar: reference reads go to slot 0 or 1 and alternate or indel
                * reads to slot 2 or 3, taking the odd slot when the read is directional.
                */
               private int[] directionCounts;
               /**
                * Stays -1 until hasVariants records 1 or 13, or until setPileupState stores
                * another value.
                */
               private int pileupState = -1;
               public int[] getTotalAltCountsByStrand() {
                              return totalAltCounts;
               }

               public void setTotalAltCountsByStrand(int[] totalAltCountsByStrand) {
                              this.totalAltCounts = totalAltCountsByStrand;
               }
               private int stretch = 0;

               public byte[] getKnownAlt() {
                              return knownAlt;
               }
               /**
                * Stays empty until setKnownAlt receives a non-empty allele array.
                */
               private byte[] knownAlt = new byte[0];

               public int getStretch() {
                              return stretch;
               }

               public void setStretch(int stretch) {
                              this.stretch = stretch;
               }

               public byte[] getIndelQuals() {
                              return indelQuals;
               }

               public void setIndelQuals(byte[] indelQuals) {
                              this.indelQuals = indelQuals;
               }

               public byte getRefQuality() {
                              return refQuality;
               }

               public void setRefQuality(byte refQuality) {
                              this.refQuality = refQuality;
               }
               private byte refBase;

               /**
                * Besides storing the base, this counts one forward reference observation in
                * refCounts[0].
                */
               public void setRefBase(byte base) {
                              refBase = base;
                              refCounts[0]++;
               }



/**
* 
* @param position 0-based
* @param unused
* @param minBaseQual 
*/
public BaseCNPileup(int position, int unused, int minBaseQual) {
                baseQualityMap = new TByteIntHashMap(4, 0.9f);
                baseCountMap = new TByteIntHashMap(4, 0.9f);
                this.position = position;
                this.minBaseQual = minBaseQual;
                refCounts = new int[2];                
                baseQualityRevMap = new TByteIntHashMap(4, 0.9f);
                baseCountRevMap = new TByteIntHashMap(4, 0.9f);
                totalAltCounts = new int[2];   
                // Slot 0 keeps the fixed deletion quality; slot 1 starts at 0 and is raised to the
                // highest insertion quality UpdatePileup sees.
                indelQuals = new byte[2];
                indelQuals[0] = DELETION_QUAL;
                directionCounts = new int[4];
                setIndelCounts(new int[2]);
                // Routed through setInsAlt so insAlt becomes an empty string rather than null;
                // getInsAlt then yields only the reference base until an insertion arrives.
                setInsAlt("");
                isEmpty = false;



}



public static final byte DELETION_BASE = (byte) 'D';
public static final byte DELETION_QUAL = 16;



/**
 * Holds M, =, X and D, each of which consumes reference positions.
 */
public static final EnumSet<CigarOperator> ON_GENOME_OPERATORS =
EnumSet.of(CigarOperator.M, CigarOperator.EQ, CigarOperator.X, CigarOperator.D);



/**
 * Maps, arrays and indel counts stay null here, so methods that read them need a pileup built by
 * the three-argument constructor; UpdatePileup handles this case by returning a newly built
 * pileup.
 */
public BaseCNPileup(int position) {
this.position = position;
isEmpty = true;



}



/**
 * Returns forward ref, reverse ref, forward alt and reverse alt counts for one alternate base.
 */
public int[] getDP4(byte alt) {
int[] dp4 = new int[4];



dp4[0] = refCounts[0];
dp4[1] = refCounts[1];
dp4[2] = baseCountMap.get(alt);
// Reverse reads are stored under the complement, so looking up complement(alt) gives the
// reverse-strand reads that show alt.
dp4[3] = baseCountRevMap.get(complement(alt));



// With no reference reads, half the depth minus each strand's alt count is used, floored at 0. For
// example, depth 21 with alt counts 4 and 3 gives 10-4=6 and 10-3=7.
if ((dp4[0] + dp4[1]) == 0) { //edge-case - have to artificially create ref values
dp4[0] = Math.max(0, (depth / 2) - dp4[2]);
dp4[1] = Math.max(0, (depth / 2) - dp4[3]);
}



return dp4;
}



/**
 * Returns the live array, not a copy, so caller writes change the pileup.
 */
public int[] getDirectionalDP4() {
//rf, rr, af, ar
return directionCounts;
}



/**
* 
* @param sr
* @param minBaseQual
* @param minMapQual
* @param op
* @param quals set quals to negatives for high frequency error sites, bases to ignore
* @param offset
* @return 
*/
public BaseCNPileup UpdatePileup(SAMRecord sr, int minBaseQual, int minMapQual, CigarOperator op, byte[] quals, int offset) {
               // On a placeholder, a new full pileup at the same position is built, with
               // minBaseQual 0 and no reference base set. Callers must keep the returned object
               // rather than the receiver.
               BaseCNPileup bcn = this;
               if (this.isEmpty) {
                              bcn = new BaseCNPileup(this.position, 0, 0);
               }



// Maps the locus into the read. For example, position 1005, alignment start 1000 and offset 2 give
// readPos 3.
int readPos = this.position - sr.getAlignmentStart() - offset; //readpos is 0-based



// Reads whose computed offset falls outside the read leave every tally untouched.
if (readPos < sr.getReadLength() && readPos >= 0) { //at 0-based locus
byte qual = quals[readPos];
// Only reads passing both the base-quality and mapping-quality thresholds reach counting or depth.
if (qual >= minBaseQual && sr.getMappingQuality() >= minMapQual) {
byte base = 'N';



int flags = sr.getFlags();



boolean pairFlagged = sr.getReadPairedFlag();
boolean strand = sr.getReadNegativeStrandFlag();
boolean gotDirectional = strand;



// A flags value of 0 means no bits are set, so the read is treated as forward and non-directional;
// otherwise directional mirrors the negative-strand flag.
if (flags == 0) { // forward                    
gotDirectional = false;
strand = false;                    
} else {
if (pairFlagged) {
try {
sr.getFirstOfPairFlag();
} catch (Exception e) {
//skip firstFlagged
}
}

}



// getBase already updates refCounts, totalAltCounts, directionCounts and indelCounts, so those
// tallies change before any of the early returns below.
base = bcn.getBase(op, readPos, sr, strand, gotDirectional);
// Depth is counted after getBase, so soft-clipped and deletion reads that passed the filters still
// add depth even though they return next.
bcn.depth++;
                                                            
if (base == 'N') {
return bcn;
}



if (base == DELETION_BASE) {
return bcn;
}



//if insertion - save max quality observed; pick alt with greatest quality?
if (op == CigarOperator.I) {
//save quality and inserted base
bcn.indelQuals[1] = (byte) Math.max(bcn.indelQuals[1], qual);
// Keeps only the single base at this position; each later insertion read replaces it, subject to
// the N rule in setInsAlt.
bcn.setInsAlt((char) base + "");
return bcn;
}



// A reference match only raises the best reference quality, because incrementCounts has already
// counted it.
if (base == bcn.refBase) {
bcn.refQuality = (byte) Math.max(bcn.refQuality, qual);
return bcn;
}



//otherwise save all positions as alt count + values
if (!strand) { //forward                    
// For a 100-base read with readPos 30, a forward read adds 30 to the 5' sum and 70 to the 3' sum;
// a reverse read adds them the other way round.
bcn.average5primeoffset += readPos;



bcn.setAverage3primeoffset(bcn.getAverage3primeoffset() + (sr.getReadLength() - readPos));



} else { //reverse
//it's backward
bcn.setAverage3primeoffset(bcn.getAverage3primeoffset() + readPos); //readpos is 0-based



bcn.average5primeoffset += (sr.getReadLength() - readPos);



}



if (strand) {//reverse                    



// Reverse observations are keyed by their complement; the lookup methods complement again to merge
// them with forward counts.
byte oppBase = complement(base);



bcn.baseCountRevMap.put(
oppBase, bcn.baseCountRevMap.get(oppBase) + 1);



bcn.baseQualityRevMap.put(
oppBase,
Math.max(qual,
bcn.baseQualityRevMap.get(oppBase)));
} else {
bcn.baseCountMap.put(
base, bcn.baseCountMap.get(base) + 1);
// Quality maps keep the highest quality seen per base, not a sum.
bcn.baseQualityMap.put(base, Math.max(qual, bcn.baseQualityMap.get(base)));



}



}                    



}



return bcn;
}



/**
 * Follows the same flow as the six-argument overload, except that it applies no base- or
 * mapping-quality filter, counts depth before classifying the base, and records insLength read
 * bases for insertions.
 */
public BaseCNPileup UpdatePileup(SAMRecord sr, int minBaseQual, int minMapQual, CigarOperator op, byte[] quals, int offset, int insLength) {
               BaseCNPileup bcn = this;
               if (this.isEmpty) {
                              bcn = new BaseCNPileup(this.position, 0, 0);
               }



int readPos = this.position - sr.getAlignmentStart() - offset; //readpos is 0-based



if (readPos < sr.getReadLength() && readPos >= 0) { //at 0-based locus                
byte qual = quals[readPos];



// Every read whose offset lands inside it adds depth, including soft-clipped and deletion reads.
bcn.depth++;
byte base = 'N';



int flags = sr.getFlags();



boolean pairFlagged = sr.getReadPairedFlag();
boolean strand = sr.getReadNegativeStrandFlag();
boolean gotDirectional = strand;



if (flags == 0) { // forward                    
gotDirectional = false;
strand = false;                    
} else {
if (pairFlagged) {
try {
sr.getFirstOfPairFlag();
} catch (Exception e) {
//skip firstFlagged
}
}

}



base = bcn.getBase(op, readPos, sr, strand, gotDirectional);



if (base == 'N') {
return bcn;
}



if (base == DELETION_BASE) {
return bcn;
}



//if insertion - save max quality observed; pick alt with greatest quality?
if (op == CigarOperator.I) {
//save quality and inserted bases
bcn.indelQuals[1] = (byte) Math.max(bcn.indelQuals[1], qual);
// Reads insLength consecutive bases from readPos; bases G, T, T with insLength 3 give "GTT".
// readPos + insLength - 1 must stay inside the read.
String ins = (char) base + "";
for (int i = 1; i < insLength; i++) {
ins += ((char) sr.getReadBases()[readPos + i]);
}
bcn.setInsAlt(ins);
return bcn;
}



if (base == bcn.refBase) {
bcn.refQuality = (byte) Math.max(bcn.refQuality, qual);
return bcn;
}



//otherwise save all positions as alt count + values
if (!strand) { //forward                    
bcn.average5primeoffset += readPos;



bcn.setAverage3primeoffset(bcn.getAverage3primeoffset() + (sr.getReadLength() - readPos));



} else { //reverse
//it's backward
bcn.setAverage3primeoffset(bcn.getAverage3primeoffset() + readPos); //readpos is 0-based



bcn.average5primeoffset += (sr.getReadLength() - readPos);



}



if (strand) {//reverse                    



byte oppBase = complement(base);



bcn.baseCountRevMap.put(
oppBase, bcn.baseCountRevMap.get(oppBase) + 1);



bcn.baseQualityRevMap.put(
oppBase,
Math.max(qual,
bcn.baseQualityRevMap.get(oppBase)));
} else {
bcn.baseCountMap.put(
base, bcn.baseCountMap.get(base) + 1);
bcn.baseQualityMap.put(base, Math.max(qual, bcn.baseQualityMap.get(base)));



}
return bcn;
}



return bcn;
}



/**
* returns base and increments appropriate counts
* @param op
* @param readOffset
* @param sr
* @param strand
* @param directional
* @return 
*/
protected byte getBase(CigarOperator op, int readOffset, SAMRecord sr, boolean strand, boolean directional) {
// Reads the base before the bounds check below, so readOffset must already lie inside the read's
// base array.
byte base = sr.getReadBases()[readOffset];
// A deletion becomes DELETION_BASE and an insertion keeps the read base; a soft clip returns N at
// once, without counting.
if (op == CigarOperator.D) { // deletion
base = DELETION_BASE;
} else if (op == CigarOperator.I) { //insertion keeps the read base
} else if (op == CigarOperator.S) {
base = 'N';
return base;
}



if (readOffset >= sr.getReadLength()) {
return 'N';
}



// Counting happens here, so any caller of getBase changes the tallies even if it then discards the
// base.
incrementCounts(base, op, strand, directional);



return base;
}



private void incrementCounts(byte base, CigarOperator op, boolean strand, boolean directional) {
if (op == CigarOperator.EQ || op == CigarOperator.M) { // alignment match or difference



if (strand) {//reverse
//is it ref or alt?
if (base == refBase) {
refCounts[1]++;



if (directional) {
directionCounts[1]++;
} else {
directionCounts[0]++;
}



} else {
totalAltCounts[1]++;



if (directional) {
directionCounts[3]++;
} else {
directionCounts[2]++;
}



}
} else { //forward
//is it ref or alt?
if (base == refBase) {
refCounts[0]++;



if (directional) {
directionCounts[1]++;
} else {
directionCounts[0]++;
}



} else {
totalAltCounts[0]++;



if (directional) {
directionCounts[3]++;
} else {
directionCounts[2]++;
}



}
}



} else if (op == CigarOperator.D) {
// A deletion counts as an alternate read on its strand and also adds to indelCounts[0].
if (strand) {                        
totalAltCounts[1]++;
} else {
totalAltCounts[0]++;
}



if (directional) {
directionCounts[3]++;
} else {
directionCounts[2]++;
}



this.indelCounts[0]++;
} else if (op == CigarOperator.I) {
// An insertion counts as an alternate read on its strand and also adds to indelCounts[1].
if (strand) {
totalAltCounts[1]++;
} else {
totalAltCounts[0]++;
}



if (directional) {
directionCounts[3]++;
} else {
directionCounts[2]++;
}



this.indelCounts[1]++;
}

else {
//softclip                
return;
}



}



public int getPosition() {
return position;
}



public void setPosition(int position) {
this.position = position;
}



public int getMinBaseQual() {
return minBaseQual;
}



public void setMinBaseQual(int minBaseQual) {
this.minBaseQual = minBaseQual;
}



public TByteIntHashMap getBaseQualityMap() {
return baseQualityMap;
}



public void setBaseQualityMap(TByteIntHashMap baseQualityMap) {
this.baseQualityMap = baseQualityMap;
}



public TByteIntHashMap getBaseCountMap() {
return baseCountMap;
}



public void setBaseCountMap(TByteIntHashMap baseCountMap) {
this.baseCountMap = baseCountMap;
}



public byte[] getInsQuality() {
return indelQuals;
}



public void setInsQuality(byte[] insQuality) {
this.indelQuals = insQuality;
}



public int[] getRefCounts() {
return refCounts;
}



public void setRefCounts(int[] refCounts) {
this.refCounts = refCounts;
}



public float getAverage5primeoffset() {
return average5primeoffset;
}



public void setAverage5primeoffset(float average5primeoffset) {
this.average5primeoffset = average5primeoffset;
}



public TByteIntHashMap getBaseQualityRevMap() {
return baseQualityRevMap;
}



public void setBaseQualityRevMap(TByteIntHashMap baseQualityRevMap) {
this.baseQualityRevMap = baseQualityRevMap;
}



public TByteIntHashMap getBaseCountRevMap() {
return baseCountRevMap;
}



public void setBaseCountRevMap(TByteIntHashMap baseCountRevMap) {
this.baseCountRevMap = baseCountRevMap;
}



/**
 * Either case maps to the uppercase complement, so 'g' gives 'C'; any other byte, such as N or the
 * deletion marker, is returned unchanged.
 */
public static byte complement(byte b) {
switch (b) {
case 'A':
case 'a':
return 'T';



case 'T':
case 't':
return 'A';



case 'G':
case 'g':
return 'C';



case 'C':
case 'c':
return 'G';



}



return b;
}



/**
 * Builds the candidate alternate bases from both strands, then drops the reference base and any
 * base with no reads on either strand.
 */
public byte[] getAlts() {



TByteList alts = new TByteArrayList();
TByteSet keys = this.baseCountMap.keySet();
TByteSet revMapKeys = this.baseCountRevMap.keySet();
//remove refCount entries; add complements from reverse map
alts.addAll(keys);
// Reverse keys are complements, so each adds the base the reads carry, once.
for (byte revKey : revMapKeys.toArray()) {
// A reverse key is the complement of the base the read carried, so its complement is added, and
// only when not already present.
if (!alts.contains(complement(revKey))) alts.add(complement(revKey));
}



TByteIterator it = keys.iterator();
TByteIterator itRev = revMapKeys.iterator();



// Bases collected here are removed from alts only after both scans finish.
TByteList toSkip = new TByteArrayList();



while (it.hasNext()) {
byte base = it.next();



boolean hasComplement = !baseCountRevMap.isEmpty()
&& this.baseCountRevMap.containsKey(complement(base));



boolean hasPCRCount
= (!this.baseCountMap.isEmpty()
&& this.baseCountMap.containsKey(base));



if (hasPCRCount) {
if (base == refBase) { // alt is the ref - skip
toSkip.add(base);
} else {
//count both instances forward (and reverse strand?)
if (this.baseCountMap.get(base) < 1
&& (!hasComplement
|| this.baseCountRevMap.get(complement(base)) < 1)) {
toSkip.add(base);
}



}
}
}



while (itRev.hasNext()) {
byte base = itRev.next();



boolean hasComplement = !baseCountRevMap.isEmpty()
&& this.baseCountRevMap.containsKey(base);



boolean hasPCRCount
= (!this.baseCountMap.isEmpty()
&& this.baseCountMap.containsKey(complement(base)));



// For example, reverse key 'T' with refBase 'A' means the read showed the reference, so 'A' is
// skipped.
if (complement(base) == refBase) { // alt is the ref - skip
toSkip.add(complement(base));
} else {
if (hasPCRCount) {
if (this.baseCountMap.get(complement(base)) < 1
&& (!hasComplement
|| this.baseCountRevMap.get(base) < 1)) {
toSkip.add(complement(base));
}
} else { //is alt in rev (only) with count
//is it enough?
if (this.baseCountRevMap.get(base) < 1) { //if yes don't give pileup a count on fwd
toSkip.add(complement(base));
} else {
// Gives a reverse-only alternate a zero forward count and the reverse quality, so forward-map
// scans in the Likelihood methods include it afterwards.
this.baseCountMap.put(complement(base), 0); //place a zero count on forward-strand for this base
this.baseQualityMap.put(complement(base), this.baseQualityRevMap.get(base));
}
}
}
}



for (int i = 0; i < toSkip.size(); i++) {
alts.remove(toSkip.get(i));
}



// Returns an empty array when every candidate was the reference or had no reads.
if (alts == null || alts.isEmpty()) {
return new byte[0];
}



byte[] retVal = new byte[alts.size()];
for (int i = 0; i < retVal.length; i++) {
retVal[i] = alts.get(i);
}



return retVal;
}



public static void main(String[] args) {



}



public int[] getIndelCounts() {
return indelCounts;
}



public void setIndelCounts(int[] indelCounts) {
this.indelCounts = indelCounts;
}



public int getAverage3primeoffset() {
return average3primeoffset;
}



public void setAverage3primeoffset(int average3primeoffset) {
this.average3primeoffset = average3primeoffset;
}



public boolean hasVariants() {
     // totalAltCounts already holds the deletion and insertion reads counted by incrementCounts;
     // the result is also recorded in pileupState.
     boolean hasVar = (totalAltCounts[0] + totalAltCounts[1]) > 0;
     hasVar = hasVar || hasIndels();
     if (hasVar) {
          this.pileupState = 1;
     } else {
          this.pileupState = 13;
     }



return hasVar;
}



public boolean hasIndels() {
// Needs at least three indel reads in total: 2 gives false and 3 gives true. hasDel and hasIns
// apply the same threshold to each kind alone.
return (this.indelCounts[0] + this.indelCounts[1]) > 2;
}



public boolean hasDel() {
return this.indelCounts[0] > 2;
}



public boolean hasIns() {
return this.indelCounts[1] > 2;
}



public String getInsAlt() {
// Prefixes the reference base; for example, refBase 'A' with insAlt "CT" gives "ACT".
return getRefBase() + insAlt;
}



private char getRefBase() {
return (char) refBase;
}



public void setInsAlt(String insAlt) {
//check if others have inserts and/or epislon
if (this.insAlt != null
&& (insAlt.equalsIgnoreCase("N") || insAlt.isEmpty())) {
if (this.insAlt.equalsIgnoreCase("N")
&& !this.insAlt.isEmpty()) {
return;
}
}



this.insAlt = insAlt;
}



/**
* 
* @param alt
* @param ref
* @param noise
* @return 
*/
public double Likelihood(byte alt, byte ref, double noise) {
// Adds one log10 term per distinct forward-map base, without weighting by read count.
double L = 0;
byte[] obs = baseCountMap.keys();
for (byte base : obs) {
//let's use given freq as actual freq and minQual as estimated sequencing error
//derive P(yi | a) for qi, alt a in all baseQualityMap entries
double qiByAlt = getQualityForBase(base);
// Converts a Phred quality to an error probability; quality 20 gives 10^-2 = 0.01.
double pyi = Math.pow(10, (qiByAlt / -10f));



if (base == ref) {
// The reference term weighs a miscall against a correct call, using noise as the mixing fraction.
L += Math.log10(noise * pyi / 3f + (1 - noise) * (1 - pyi)); //ref could be error call?
} else if (base == alt) {
L += Math.log10(noise * (1 - pyi) + (1 - noise) * (pyi / 3f));
} else {
// Any base that is neither ref nor alt is scored only by its error probability spread over two of
// the three other bases.
L += Math.log10(2 * pyi / 3f);
}
}



return L;
}



public double Likelihood(byte alt, double noise) {
double L = 0;
byte[] obs = this.baseCountMap.keys();
byte[] all = new byte[obs.length + 1];
System.arraycopy(obs, 0, all, 0, obs.length);
// Appends the reference base so that it always gets a term, even when it has no forward-map entry.
all[all.length - 1] = (byte) getRefBase();



int refCount = getRefCount();
byte refQ = getRefQuality();
for (byte base : all) {
//let's use given freq as actual freq and minQual as estimated sequencing error
//derive P(yi | a) for qi, alt a in all baseQualityMap entries
int qiByAlt = getQualityForBase(base);
int baseCount = getCountForBase(base);
double pyi = Math.pow(10, (qiByAlt / -10.0));



// The reference term uses refQuality and the combined reference count from both strands instead of
// the per-base maps.
if (base == refBase) {
pyi = Math.pow(10, (refQ / -10.0));
L += refCount * Math.log10(noise * pyi / 3f + (1 - noise) * (1 - pyi));
} else if (base == alt) {
L += baseCount * Math.log10(noise * (1 - pyi) + (1 - noise) * (pyi / 3f));
} else {
L += baseCount * Math.log10(2 * pyi / 3f);
}                
}
return L;
}



public double Likelihood() {
double L = 0;
// Noise is fixed at 0.5, and every non-reference base other than N is scored as an alternate.
double noise = 0.5;



byte[] all = baseCountMap.keys();
for (byte base : all) {
//let's use given freq as actual freq and minQual as estimated sequencing error
//derive P(yi | a) for qi, alt a in all baseQualityMap entries
int qiByAlt = getQualityForBase(base);
double pyi = Math.pow(10, (qiByAlt / -10.0));



if (base == refBase) {
L += Math.log10(noise * pyi / 3f + (1 - noise) * (1 - pyi));
} else if (base != (byte) 'N') {
L += Math.log10(noise * (1 - pyi) + (1 - noise) * (pyi / 3));
} else {
L += Math.log10(2 * pyi / 3f); //assume rest of counts are equal
}
}



return L;
}



/**
* get quality per base; strand-insensitive
* @param base
* @return 
*/
public int getQualityForBase(byte base) {
// Trove returns its no-entry value, 0 by default, for a missing key, so an unseen base has quality
// 0.
int forward = this.baseQualityMap.get(base);
int reverse = 0;



byte compBase = complement(base);
if (this.baseQualityRevMap.containsKey(compBase)) {
reverse = this.baseQualityRevMap.get(compBase);
}



// Takes the better strand, not a combination of both; forward 30 and reverse 25 give 30.
return Math.max(forward, reverse);
}



public double estimateAltAlleleFraction(byte base) {
if (getAltCount() == 0) {
return 0;
} else if (getQualityForBase(base) < minBaseQual) {
return 0;
}
// For example, 5 reads for the base at depth 21 give about 0.238.
double retVal = getCountForBase(base);



if (depth == 0) {
return 1f;
}



return retVal / depth;
}



public int getDepth() {
return depth;
}



public int getCountForBase(byte base) {
int forward = this.baseCountMap.get(base);
int reverse = 0;



byte compBase = complement(base);
if (this.baseCountRevMap.containsKey(compBase)) {
reverse = this.baseCountRevMap.get(compBase);
}



// Sums both strands; 3 forward reads of A plus 2 reverse reads stored under T give 5.
return forward + reverse;
}



public int getAltCount() {
return this.totalAltCounts[0] + this.totalAltCounts[1];
}



public int getRefCount() {
return this.refCounts[0] + this.refCounts[1];
}



public int getTotalAltswithIndels() {
return getAltCount() + indelCounts[0] + indelCounts[1];
}



public double estimateAltAlleleFractionForDel() {
// For example, 4 deletion reads at depth 20 give 0.2; the insertion estimate divides
// indelCounts[1] the same way.
double retVal = this.indelCounts[0];



if (depth == 0) {
return 1f;
}



return retVal / depth;
}



public double estimateAltAlleleFractionForIns() {
double retVal = this.indelCounts[1];



if (depth == 0) {
return 1f;
}



return retVal / depth;
}



public void setIsKnown(boolean isKnown) {
this.isKnown = isKnown;
}



public void setPileupState(int state) {
this.pileupState = state;
}



public int getPileupState() {
return this.pileupState;
}



public void setKnownAlt(char[] alleles) {
// A null or empty array keeps the previous value; each char is narrowed to a byte.
if (alleles == null || alleles.length == 0) {
return;
}



knownAlt = new byte[alleles.length];
for (int i = 0; i < alleles.length; i++) {
knownAlt[i] = (byte) alleles[i];
}
}



}
