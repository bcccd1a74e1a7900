package com.telvizo.copynumber.cnppet.utils;

import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.ChromosomeArmSequenceRecord;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Predicates;

import htsjdk.samtools.SAMFormatException;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SAMValidationError;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * ...which is math utils ...
 */
public class MathUtils {

    /**
     * Maps a chromosome name to {0, end of p arm, start of q arm, chromosome length}. getPqArmHg19
     * fills it only while it is empty, and setPqArmHg19 may replace it, so a later cytoband path
     * is ignored once the map holds entries.
     */
    private static ConcurrentHashMap<String, int[]> pqArmHg19 = new ConcurrentHashMap<String, int[]>();
    private static boolean skip = false, p = false;
    private static int[] splits;
    private static String prevChr;


    /**
     * ...method to 'truncate'
     *
     * @param   n   the number to truncate
     * @param   p   the precision to truncate at
     *
     * @return  the truncated value
     */
    public static double truncate( double n, int p ) {

        // NaN, infinities and zero of either sign come back unchanged; only finite non-zero values
        // take the string path below.
        if ( Double.isNaN(n) || Double.isInfinite(n) || n == 0 ) return n; // just return n

        // The rebuilt string always starts with '+' or '-', which Double.parseDouble accepts.
        // Example: 2.7 at precision 0 becomes "+3.0", read back as 3.0.
        return Double.parseDouble(truncateProcedure(Double.toString(n).trim(), p));

    }


    /**
     * ...{ do the hard work of 'truncating' the double number to string representaion
     */
    private static String  truncateProcedure( String str,         /* the input double number string */
                                              int    precision    /* the precision to truncate the double number string */ ) {

        // Splits the number into sign, integral digits, fraction digits and exponent, rounds the
        // fraction to precision digits and rebuilds it. precision must not be negative, or
        // substring throws. Example: "-1.23156E-5" at precision 2 gives "-1.23E-5".
        String     ans   = str,
                   work  = str,  // local; setting a default value of str
                   ePart = " ",
                   dp    = "+";  // local; setting a default value

        // A string with no '.' skips the rounding and is returned as given, only trimmed.
        int ePos  = str.indexOf('E'),
            decPt = str.indexOf('.'),
            mPos  = str.indexOf('-');  // local

        // first deal with sign
        if ( mPos != (-1) ) {  // there's '-'
            // Only a leading '-' is the sign; a '-' later in the string belongs to the exponent
            // and stays inside ePart.
            if ( mPos == 0 ) {

                work = work.substring(1);
                dp   = "-";

                // Dropping the sign moves every later character one place left, so both positions
                // shift. With no 'E', ePos goes from -1 to -2 and still reads as absent.
                --decPt;
                ePos--;

            }
        }

        // now, deal with exponentiation, convert the string into work and ePart, at 'E'
        if ( ePos > (-1) ) {

            // The exponent is set aside whole, so rounding works on the mantissa only. A carry can
            // leave a mantissa of 10, as "9.996E7" at precision 2 gives "+10.00E7", which still
            // parses as 1.0E8.
            ePart = work.substring(ePos);
            work  = work.substring(0, ePos);

        }

        // some local vars
        String     xPart = null,
                   yPart = "0";

        double     d       = 0.0d;

        // ok, let's truncate if we have decimal point
        if ( decPt > (-1) ) {

            // so, simple truncation first: here
            xPart = work.substring(0, decPt);
            // Double.toString uses E notation from 10^7 upward, so xPart stays small enough for
            // Integer.parseInt below.
            yPart = work.substring(decPt + 1);

            // we know decimal at decPt, some digit at decPt+1, account for it
            int yPartLen = yPart.length();

            // With no more fraction digits than precision, the digits are kept as they are and
            // only the sign prefix is added.
            if ( precision < yPartLen ) {

                // we know the string till yPart needs to be saved!

                // however, before saving that, we need to first round that number.
                String  yPart1 = yPart.substring(precision);

                // now round up or down, start a number, say roundMeUp
                String  roundMeUp = yPart1.substring(0, 1) + ".";  // that's the beginner

                // The first dropped digit becomes the units and the rest the fraction, so only
                // that digit decides between cutting and rounding up. Example: precision 2 on
                // fraction "14159" drops "159", forms 1.59, and keeps "14".
                if ( yPart1.length() > 1 ) roundMeUp += yPart1.substring(1); // and that's the one to be concatenated
                else roundMeUp += "0";  // or simply zero when yPart1 length is 1.

                // now do the rounding :=)
                d = Double.parseDouble(roundMeUp);

                // A d of 5 or more raises the kept digits by one; below 5 they are simply
                // cut.
                if ( precision > 0 ) {

                    // is there a rollover?
                    if ( d >= 5d ) {

                        // truncatedPartDigit array properly initialized:
                        int[] truncatedPartDigit = new int[precision + 1];
                        //
                        truncatedPartDigit[0] = 0; // left end is always zero, to take care of rollover if any!
                        //
                        for (int i = 0; i < precision; i++) truncatedPartDigit[i + 1] = Integer.parseInt(yPart.substring(i, i + 1));

                        // last digit:
                        int carry = 1;

                        // take care of the rollover to the left:
                        int ix = precision;

                        // Slot 0 takes the carry out of the fraction into the integral part.
                        // Example: "2.996" at precision 2 gives digits {0, 9, 9}; both 9s wrap to
                        // 0, slot 0 becomes 1, and the result is "+3.00".
                        while (carry != 0) {

                            truncatedPartDigit[ix]++;

                            // Slot 0 never wraps, so the loop always stops there at the latest.
                            if ( ix > 0 ) {
                                if ( truncatedPartDigit[ix] < 10 ) carry = 0;
                                else {
                                    truncatedPartDigit[ix] = 0;
                                    ix--;
                                }
                            } else carry = 0;  // last sticky digit added anyway!

                        }

                        // and now, truncated number:
                        int integralPart = Integer.parseInt(xPart);
                        //
                        integralPart += truncatedPartDigit[0];
                        //
                        xPart = Integer.toString(integralPart);

                        // fraction part: formed here!
                        yPart = "";
                        //
                        for ( int m=1; m<=precision; m++) yPart+=Integer.toString(truncatedPartDigit[m]);


                    } else yPart = yPart.substring(0,precision);  // trivial substring!

                } else {

                    // With precision 0 the whole fraction is dropped and only the integral part
                    // can be raised by one.
                    if ( d >= 5d ) {

                        int integralPart = Integer.parseInt(xPart);
                        integralPart++;
                        xPart = Integer.toString(integralPart);

                    }

                    yPart = "0";  // default fraction part!

                }

            }

            // ePart is " " when there is no exponent; the final trim removes it.
            ans = dp + xPart.trim() + "." + yPart.trim() + ePart;

        }

        return ans.trim();

    }


    /**
     * ...sort method, to sort a double array
     *
     * @param   a   the original (or 'source') double array to sort
     * @param   b   the 'sorted' array
     * @param   c   the indices of the 'location transposition' of the array a into array b: thus, sorting indices array
     */
    public static void selectionSort( double[] a, double[] b, int[] c ) {

        // Sort b in increasing numerical order using the selection sort algorithm.

        int  firstOutOfOrder;
        // a is left untouched; b receives its values in ascending order and c[k] the index in a
        // that b[k] came from. b and c must be at least as long as a. Example: a = {3, 1, 2} gives
        // b = {1, 2, 3} and c = {1, 2, 0}.
        int  n = a.length;
        final int oneIndexHigherThanLastIndex = n - 1;
        double  minVal = 0d;
        int     minIx = 0;

        // everything's as is in a:
        for (int k = 0; k < n; k++) {

            b[k] = a[k];
            c[k] = k;

        }

        for ( firstOutOfOrder = 0;
              firstOutOfOrder != oneIndexHigherThanLastIndex+1;
              firstOutOfOrder++ ) {

            // find position of smallest element in b[firstOutOfOrder..n-1]:
            minIx = firstOutOfOrder;

            for ( int index = firstOutOfOrder + 1; index < n; index++ ) {

                if ( b[index] < b[minIx] ) minIx = index;

            }

            minVal = b[minIx];

            // swap that now:
            b[ minIx ] = b[ firstOutOfOrder ];
            b[ firstOutOfOrder ]    = minVal;

            // and also swap the indices reordered in b:
            int minIxIndex = c[ minIx ];
            // c is swapped in step with b so every position still names its source index in a.
            c[ minIx ] = c[ firstOutOfOrder ];
            c[ firstOutOfOrder ]    = minIxIndex;

        }

        return ;

    }


    /**
     * ...sort method, to sort a double array 'sorted' with respect to another double array
     *
     * @param   a   the original (or 'source') double array to sort
     * @param   b   another double array, of the same length, and just 'followed' by the sorting of a
     * @param   c   the new array from a, to be sorted
     * @param   d   the new array from b, to be sorted to follow array c
     */
    public static void selectionSort( double[] a, double[] b, double[] c, double[] d ) {

        // Sort c in increasing numerical order using the selection sort algorithm, d follows c.

        int  firstOutOfOrder;
        // c receives a in ascending order and d is permuted the same way, so each pair (c[k],
        // d[k]) stays as it was in a and b. Entries of c and d beyond a.length are left as they
        // were.
        int  locationOfSmallest;
        int  n = a.length;
        int  nb = b.length;
        final int oneIndexHigherThanLastIndex = n - 1;
        double  minVal = 0d,   // local
                minValB = 0d;  // local

        if (n != nb) throw new IllegalArgumentException("First argument array, aa, (length = " + n + ") and the second argument array, bb, (length = " + nb + ") should be the same length");

        if (c.length < n) throw new IllegalArgumentException("The third argument array, cc, (length = " + c.length + ") should be at least as long as the first argument array, aa, (length = " + n + ")");
        if (d.length < nb) throw new IllegalArgumentException("The fourth argument array, dd, (length = " + d.length + ") should be at least as long as the second argument array, bb, (length = " + nb + ")");

        // everything's as is in a & b and now in c & d:
        for (int k = 0; k < n; k++) {

            c[k] = a[k];
            d[k] = b[k];

        }

        for ( firstOutOfOrder = 0;
              firstOutOfOrder != oneIndexHigherThanLastIndex+1;
              firstOutOfOrder++ ) {

            // find position of smallest element in c[firstOutOfOrder..n-1]:
            locationOfSmallest = firstOutOfOrder;

            for ( int index = firstOutOfOrder + 1; index < n; index++ ) {

                if ( c[index] < c[locationOfSmallest] ) locationOfSmallest = index;

            }

            minVal  = c[locationOfSmallest];
            // d's value is read at the same index before either swap so it moves with its partner
            // in c.
            minValB = d[locationOfSmallest];

            // swap that now:
            c[ locationOfSmallest ] = c[ firstOutOfOrder ];
            c[ firstOutOfOrder ]    = minVal;
            //
            d[ locationOfSmallest ] = d[ firstOutOfOrder ];
            d[ firstOutOfOrder ]    = minValB;

        }

        return ;

    }



    /**
     * ...method to reverse the contents of an array
     */
    public static double[] reverseArray( double[] in ) {

        // declare the array
        double[] out;

        // array bound
        int n;

        // get the array bound
        n = in.length;

        // initialize the real sized array to be returned
        out = new double[n];

        // now flip to the new array
        for (int i=0; i<n; i++) out[i] = in[n-1-i];

        // done
        return out;

    }


    /**
     * ...base 10 logarithm method for double
     *
     * @param   a   the number to log
     *
     * @return  the base 10 logaritm of a
     */
    public static double log10( double a ) {

        return Math.log(a) / Math.log(10.0d);

    }


    /**
     * ...{ method to get sign of a double number
     */
    public static double sign( double a   ) {

        // Zero, -0.0 and NaN all give 1.0, since none of them compares below zero.
        double sgn = -1.0d;  // default

        if ( !( a < 0.0d ) ) sgn = 1.0d;

        return sgn;

    }


    /**
     * ...method to copy array of double (primitive)
     *
     * @param   x   input array
     * @return  copied (new) array
     */
    public static double[] copy(double[] x){

       // A null input yields null rather than an exception.
       if ( x==null ) return null;

       int n=x.length;  // length of x

       double[] c = new double[n];  // local copy declared

       for ( int i=0; i<n; i++ ) c[i] = x[i];

       return c;

    }


    /**
     * ...method to copy array of int (primitive)
     *
     * @param   x   input array
     * @return  copied (new) array
     */
    public static int[] copy(int[] x){

       if ( x==null ) return null;

       int n=x.length;  // length of x

       int[] c = new int[n];  // local copy declared

       for ( int i=0; i<n; i++ ) c[i] = x[i];

       return c;

    }


    /**
     * ...method to get a given entry's existing arm PQ positions
     *
     * @param  e    the BED entry to compute PQ arm positions arount
     * @param  p    the distance unit to extend the entry by
     * @param  chr  the chromosome arm cytogenetics entry
     * @param  f    factor of p to extend the entry by on each side
     * @return      the start and stop positions, clamped to the arm bounds
     */
    public static int[] getPQStartStops( StreamBed e, int p, ChromosomeArmSequenceRecord chr, int f ) {

        // Extends the entry by f*p on each side without crossing the bounds in chr.getSplits(). A
        // start past split 2 is held at split 2, any other at split 0; an end before split 1 is
        // held at split 1, any other at the sequence length. Example: begin 5000, p 1000, f 2 and
        // split 2 at 4500 give a start of max(3000, 4500) = 4500.
        int begin = e.getStart(),
            end   = e.getStop();

        int[] startStop  = new int[2];
              startStop[0]   = (begin > chr.getSplits()[2]) ? Math.max(begin - f*p, chr.getSplits()[2]) : Math.max(begin - f*p, chr.getSplits()[0]);
              startStop[1]   = (end   < chr.getSplits()[1]) ? Math.min(end   + f*p, chr.getSplits()[1]) : Math.min(end   + f*p, chr.getSequenceLength());

        return startStop;

    }


    /**
     * ...sets the record number on each validation error and handles them according to the stringency
     */
    public static void processValidationErrors(final List<SAMValidationError> validationErrors,
                                               final long recordNumber,
                                               final ValidationStringency validationStringency) {

        // A null or empty list does nothing. Every error gets the record number before any is
        // thrown or printed.
        if ( validationErrors != null && validationErrors.size() > 0 ) {

            for (SAMValidationError validationError : validationErrors) {
                validationError.setRecordNumber(recordNumber);
            }

            // STRICT throws on the first error only, LENIENT prints all of them to stderr, and any
            // other stringency ignores them.
            if ( validationStringency == ValidationStringency.STRICT ) throw new SAMFormatException("SAM validation error: " + validationErrors.get(0));
            else if ( validationStringency == ValidationStringency.LENIENT ) {
                for (final SAMValidationError error : validationErrors) {
                    System.err.println("Ignoring SAM validation error: " + error);
                }
            }

        }

    }


    /**
     * ...handles a single validation error according to the stringency
     */
    public static void processValidationError(final SAMValidationError validationError, final ValidationStringency validationStringency) {

            if ( validationStringency == ValidationStringency.STRICT ) throw new SAMFormatException("SAM validation error: " + validationError);
            else if ( validationStringency == ValidationStringency.LENIENT ) {

                    System.err.println("Ignoring SAM validation error: " + validationError);

            }

    }


    /**
     * ...method to get the sequence records of the aligned file that are also in the other file and have cytoband arm splits
     */
    public static Stream<ChromosomeArmSequenceRecord> getResolvedDictionary( final String f_aligned, final String f_all, final Path cytobands ) {

        // Keeps, in the aligned file's header order, the sequences that the second file's
        // dictionary also names and that have arm splits. They are added to the builder before the
        // readers close, so closing does not affect the result.
        SamReaderFactory samReaderFactory  = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.LENIENT);

        SamReader samReader_aligned = samReaderFactory.open(new File(f_aligned));
        SamReader samReader_all     = samReaderFactory.open(new File(f_all));

        List<SAMSequenceRecord> sequenceRecords = samReader_aligned.getFileHeader().getSequenceDictionary().getSequences();
        SAMSequenceDictionary sequenceDictionary   = samReader_all.getFileHeader().getSequenceDictionary();

        // just to filter these :-)
        Predicate<SAMSequenceRecord> pSeqRecs = p -> ( sequenceDictionary.getSequenceIndex(p.getSequenceName()) != (-1) );

        // Returns the existing map when it already holds entries, so this cytobands path only
        // matters on the first successful load.
        pqArmHg19 = MathUtils.getPqArmHg19(cytobands );
        //
        Stream.Builder<ChromosomeArmSequenceRecord> selectedSequenceRecords = Stream.builder();
        //
        Consumer<SAMSequenceRecord> buildSequenceRecords = p -> { if ( pqArmHg19.containsKey(p.getSequenceName()) ) selectedSequenceRecords.add( new ChromosomeArmSequenceRecord(p, pqArmHg19.get(p.getSequenceName())) ); };
        //
        sequenceRecords.stream().filter(pSeqRecs).forEach(buildSequenceRecords);

        // closing
        try {

            samReader_aligned.close();
            samReader_all.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        // stream is built
        return selectedSequenceRecords.build();

    }


    /**
     * ...method to get the sorted sequence records (without chrM) that have cytoband arm splits
     */
    public static Stream<ChromosomeArmSequenceRecord> getResolvedDictionary( String f_aligned, Path cytobands, boolean unused ) {

        SamReaderFactory samReaderFactory  = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.LENIENT);

        // chrM is dropped in any letter case. The final sorted() uses the natural ordering of
        // ChromosomeArmSequenceRecord, which must implement Comparable or the terminal operation
        // throws ClassCastException.
        SamReader samReader_aligned = samReaderFactory.open(new File(f_aligned));

        // just to filter mitochondria
        List<SAMSequenceRecord> sequenceRecords = samReader_aligned.getFileHeader().getSequenceDictionary().getSequences()
                .stream().filter( r -> !( r.getSequenceName().equalsIgnoreCase("chrM") ) ).collect(Collectors.toList());

        pqArmHg19 = MathUtils.getPqArmHg19(cytobands );
        //
        Stream.Builder<ChromosomeArmSequenceRecord> selectedSequenceRecords = Stream.builder();
        //
        try {
            Consumer<SAMSequenceRecord> buildSequenceRecords = p -> { if ( pqArmHg19.containsKey(p.getSequenceName()) ) selectedSequenceRecords.add( new ChromosomeArmSequenceRecord(p, pqArmHg19.get(p.getSequenceName())) ); };
            //
            sequenceRecords.stream().forEach(buildSequenceRecords);
        } catch ( Exception x ) {

            x.printStackTrace();

        }

        // closing
        try {

            samReader_aligned.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        // stream is built
        return selectedSequenceRecords.build().sorted();
    }


    /**
     * ...method to get the sequence records of the aligned file that are also in the other file
     */
    public static Stream<SAMSequenceRecord> getResolvedDictionary( String f_aligned, String f_all ) {

        SamReaderFactory samReaderFactory  = SamReaderFactory.makeDefault()
                                    .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                                    .validationStringency(ValidationStringency.LENIENT);

        SamReader samReader_aligned = samReaderFactory.open(new File(f_aligned));
        SamReader samReader_all     = samReaderFactory.open(new File(f_all));

        List<SAMSequenceRecord> sequenceRecords = samReader_aligned.getFileHeader().getSequenceDictionary().getSequences();
        SAMSequenceDictionary sequenceDictionary   = samReader_all.getFileHeader().getSequenceDictionary();

        // just to filter these :-)
        Predicate<SAMSequenceRecord> pSeqRecs = p -> ( sequenceDictionary.getSequenceIndex(p.getSequenceName()) != (-1) );

        // The returned stream is parallel, so forEach on it runs in no fixed order.
        return sequenceRecords.stream().filter(pSeqRecs).parallel();

    }


    /**
     * ...method to get the sequence records of the file's header
     */
    public static Stream<SAMSequenceRecord> getResolvedDictionary( String f_aligned ) {

        SamReaderFactory samReaderFactory  = SamReaderFactory.makeDefault()
                .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                .validationStringency(ValidationStringency.LENIENT);

        SamReader samReader_aligned = samReaderFactory.open(new File(f_aligned));

        List<SAMSequenceRecord> sequenceRecords = samReader_aligned.getFileHeader().getSequenceDictionary().getSequences();

        // read directly from the header
        return sequenceRecords.stream().parallel();

    }


    /**
     * ...to get the identifier from input files and copy the matching aberration files to the output
     */
    public static String getFiles( String input, String base, String output ) throws IOException {

        String  id = "";

        // The first matching tag in this list wins, so a name holding two tags yields the earlier
        // one; with no tag, id stays empty and the result starts with "_".
        if  ( input.indexOf("142A")!=(-1) ) id = id + "142A";
        else if  ( input.indexOf("142B")!=(-1) ) id = id + "142B";
        else if  ( input.indexOf("142C")!=(-1) ) id = id + "142C";
        else if  ( input.indexOf("140A")!=(-1) ) id = id + "140A";
        else if  ( input.indexOf("140B")!=(-1) ) id = id + "140B";
        else if  ( input.indexOf("140C")!=(-1) ) id = id + "140C";
        else if  ( input.indexOf("141A")!=(-1) ) id = id + "141A";
        else if  ( input.indexOf("141B")!=(-1) ) id = id + "141B";
        else if  ( input.indexOf("141C")!=(-1) ) id = id + "141C";

        String  ids = id + "_";

        if  ( base.indexOf("142A")!=(-1) ) ids = ids + "142A";
        else if  ( base.indexOf("142B")!=(-1) ) ids = ids + "142B";
        else if  ( base.indexOf("142C")!=(-1) ) ids = ids + "142C";
        else if  ( base.indexOf("140A")!=(-1) ) ids = ids + "140A";
        else if  ( base.indexOf("140B")!=(-1) ) ids = ids + "140B";
        else if  ( base.indexOf("140C")!=(-1) ) ids = ids + "140C";
        else if  ( base.indexOf("141A")!=(-1) ) ids = ids + "141A";
        else if  ( base.indexOf("141B")!=(-1) ) ids = ids + "141B";
        else if  ( base.indexOf("141C")!=(-1) ) ids = ids + "141C";

        Path d = (new File("C:\\Users\\someuser\\copyarea\\extra\\" + ids + "\\") ).toPath();
        Path o = (new File(output) ).toPath();

        // Every file listed in the directory is copied into "aberrations" under output; mkdir
        // creates that folder on the first file and does nothing afterwards. A failed copy ends
        // the call with its error.
        Consumer<Path> c = p -> { try { String n = o.toString() + "\\aberrations\\"; (new File(n)).mkdir(); String x = n + p.getFileName(); FileUtils.copyFile(new File(p.toString()), new File(x)); } catch (IOException e) { throw new UncheckedIOException(e); } };

        Files.list(d).forEach(c);

        return ids;

    }


    /**
     * ...methods to clean up higher level arrays
     */
    public static DoubleStream GetNANRemovedRatios( DoubleStream ratios ) {   return ratios.filter(Predicates.notNANChecker);  }

    public static Stream<StreamBed> GetNaNRemovedEntries( Stream<StreamBed> entries ) {   return entries.filter(Predicates.nonNaNEntry);  }


    /**
     * ...main for test MathUtils
     */
    public static void main( String[] args ) {

        MathUtils.getPqArmHg19(new File("C:\\Users\\someuser\\copyarea\\cytoband.txt").toPath());

    }


    /**
     * ...method to convert base 2 logarithm
     */
    public static double log2( double a ) {

        return Math.log(a) / Math.log(2.0d);

    }


    /**
     * ...method: given a string for chr, return its ordinal
     */
    public static int ChrAsInt( String s ) {

        // The first three characters are dropped unchecked. "chr7" gives 7, "chrX" 23, "chrY" 24,
        // "chrM" 25; another non-numeric rest throws NumberFormatException, and a string shorter
        // than three characters throws StringIndexOutOfBoundsException.
        int  x = -1;

        // chop the "chr" prefix:
        String  chr = s.substring(3,s.length());

        // now extract
        if ( chr.equalsIgnoreCase("X") ) x = 23;
        else if ( chr.equalsIgnoreCase("Y") ) x = 24;
        else if ( chr.equalsIgnoreCase("M") ) x = 25;
        else x = Integer.parseInt(chr);

        // return x
        return x;

    }


    /**
     * ...method to return given ordinal into chr string
     */
    public static String IntAsChr( int i ) {

        String  chr = "";

        // Inverse of ChrAsInt for 1 to 25; any other index throws.
        if ( ( i > 0 ) && ( i < 23 ) ) chr = "chr" + i;
        else if ( i == 23 ) chr = "chrX";
        else if ( i == 24 ) chr = "chrY";
        else if ( i == 25 ) chr = "chrM";
        else throw new IllegalArgumentException("illegal chromosme index");

        // that's it!
        return chr;

    }



    public static BedEntry[] getValidEntryExamples() {

        return null;

    }

    /**
     * Find the median of the float array values.
     */
    public static float calcMedianfloatArray(float[] values) {
        // Returns 0 for an empty array. The input is copied before sorting, so the caller's order
        // is kept.
        if (values.length <= 0){
            return 0;
        }

        float[] sorted = new float[values.length];
        System.arraycopy(values, 0, sorted, 0, values.length);

        Arrays.sort(sorted);

        // divide by 2 using shift bitwise
        boolean isEvenLength = (sorted.length & 1) == 0;
        // Even lengths average the two middle values. Example: {3, 1, 2, 4} sorts to {1, 2, 3, 4},
        // middle is 2, and the median is (3 + 2) / 2 = 2.5.
        if (isEvenLength){
            int middle = sorted.length>>1;
            float firstVal = sorted[middle];
            float secondVal = sorted[middle-1];
            return (firstVal+secondVal)/2.0f;
        }
        return sorted[sorted.length>>1];
    }

    public static float calcMedianfloatArray(float [] values, float excludeNearThisValue) {
        if (values.length <= 0){
            return 0;
        }
        // A threshold of zero or below turns the exclusion off.
        if (excludeNearThisValue<=0.0f){
            return calcMedianfloatArray(values);
        }else{
            List<Float> l = new ArrayList<Float>();
            for(float v: values){
                // Keeps only values whose magnitude exceeds the threshold. Example: {0.1, -2, 3,
                // 5} with threshold 0.5 keeps {-2, 3, 5}, median 3.
                if (Math.abs(v)>excludeNearThisValue){
                    l.add(v);
                }
            }
            float [] vals = arrayListToFloatArray(l);
            // Nothing beyond the threshold gives 0, as an empty input does.
            if (vals.length == 0){
                return 0;
            }

            float[] sorted = new float[vals.length];
            System.arraycopy(vals, 0, sorted, 0, vals.length);

            Arrays.sort(sorted);

            // divide by 2 using shift bitwise
            boolean isEvenLength = (sorted.length & 1) == 0;
            if (isEvenLength){
                int middle = sorted.length>>1;
                float firstVal = sorted[middle];
                float secondVal = sorted[middle-1];
                return (firstVal+secondVal)/2.0f;
            }else{
                return sorted[sorted.length>>1];
            }
        }
    }
    public static float[] arrayListToFloatArray(List values){
        // Null or empty gives an empty array. Every element must be a Number, or the cast throws
        // ClassCastException.
        if ( (values == null) || (values.size()==0) ){
            return new float[0];
        }
        float output[] = new float[values.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = ((Number) values.get(i)).floatValue();
        }
        return output;
    }

    public static ConcurrentHashMap<String, int[]> getPqArmHg19(final Path cytobands) {

        // Parses only while the map is empty; a failed read leaves it empty, so the next call
        // reads again.
        if (pqArmHg19.isEmpty()){
            try {
                Stream<String> lines = Files.lines(cytobands);
                {
                    // A line counts as a centromere band when its last tab field is "acen", in any
                    // case.
                    Predicate<String> acenLink = s -> {
                        String[] splits = s.split("\t");
                        if (splits != null && splits.length>0 ){
                            if (splits[splits.length-1].equalsIgnoreCase("acen")){
                                return true;
                            }
                        }
                        return false;
                    };

                    Function<String, String> chrKeyChain = m -> { return m.split("\t")[0]; };

                    // The first line is skipped as a header; the rest are grouped by their first
                    // tab field, the chromosome name.
                    ConcurrentMap<String, List<String>> chrMapOfCytobands = lines.skip(1).collect( Collectors.groupingByConcurrent(chrKeyChain) );

                    // The end field of a chromosome's last band is taken as its length. Only
                    // chromosomes with exactly two acen bands get an entry: the start of the first
                    // ends the p arm and the end of the second starts the q arm. Example: acen
                    // bands 100-150 and 150-200 with the last band ending at 500 give {0, 100,
                    // 200, 500}.
                    Consumer<String> formSplits = chr -> {

                                                    // use it: chrMapOfCytobands
                                                    List<String> cytoLines = chrMapOfCytobands.get(chr);
                                                    // end of the last band is the chromosome length
                                                    int chrLen = Integer.parseInt(cytoLines.get(cytoLines.size() - 1).split("\t")[2]);

                                                    // the centromere bands
                                                    List<String> acenPolar = cytoLines.stream().filter(acenLink).collect( Collectors.toList() );

                                                    // check
                                                    if ( acenPolar.size() == 2 ) {

                                                        // A new array per chromosome, so map entries never
                                                        // share one even though splits is a single static
                                                        // field.
                                                        splits = new int[4];
                                                        splits[0] = 0;
                                                        splits[1] = Integer.parseInt(acenPolar.get(0).split("\t")[1]);
                                                        splits[2] = Integer.parseInt(acenPolar.get(1).split("\t")[2]);
                                                        splits[3] = chrLen;

                                                        pqArmHg19.put(acenPolar.get(0).split("\t")[0], splits);

                                                    }

                                                 };

                    Set<String> chrSet = chrMapOfCytobands.keySet();

                    chrSet.forEach(formSplits);

                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return pqArmHg19;
    }

    public static void setPqArmHg19(final ConcurrentHashMap<String, int[]> pqArmHg19) {
        // A non-empty map set here is returned by getPqArmHg19 as is, without reading any cytoband
        // file.
        MathUtils.pqArmHg19 = pqArmHg19;
    }
}
