package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.BedEntry;
import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.jisp.Wake;
import com.telvizo.copynumber.functional.jisp.Wisp;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BAMStreamer {

    private SAMFileHeader header ;
    private SamReader reader = null ;
    private String file ;

    public SAMFileHeader getHeader () {
        return header;
    }

    public void setHeader (SAMFileHeader header) {
        this.header = header;
    }

    public BAMStreamer(String fileName) throws IOException {
        file = fileName ;
       // The header comes from this reader; the next getReader() call closes it.
       reader = getReader ();
        header =  reader.getFileHeader();
    }

    // Each call closes the previous reader and opens a fresh one on the file
    public SamReader getReader () throws IOException {
       if ( reader != null )
           reader.close ();

       reader = SamReaderFactory.makeDefault()
                               .enable(SamReaderFactory.Option.VALIDATE_CRC_CHECKSUMS)
                               .validationStringency(ValidationStringency.LENIENT)
                                .open(new File( file ));

        return reader;
    }

    public void setReader (SamReader reader) {
        this.reader = reader;
    }

   /**
    * Opens a new reader for every sequence, closing the previous one. A reader that cannot be
    * opened throws UncheckedIOException.
    */
   public Function<SAMSequenceRecord,Wisp<SAMRecord>> mapper = (seq) -> {
       int chr = MathUtils.ChrAsInt (seq.getSequenceName ( ));
       try {
           SAMRecordIterator str = getReader ().iterator ( );
           return new Wisp<SAMRecord> (Wisp.toStream (str), 1000).dropWhileLessThanChr (chr)
                   .takeWhileLessChr (chr);
       }
       catch (IOException ex) { throw new UncheckedIOException (ex); }
    } ;


    /**
     * Reads the file afresh through getReader, so every sequence gets its own records whatever was
     * asked before; as getReader closes the previous reader, a Wake is read before the next call.
     * A reader that cannot be opened throws UncheckedIOException.
     */
    public Function<SAMSequenceRecord,Wake<SAMRecord>> seqMapper = (seq) -> {
        int chr = MathUtils.ChrAsInt (seq.getSequenceName ( ));
        // The target spans the whole sequence, from 0 to length-1.
        BedEntry target =new BedEntry (seq.getSequenceName ( ),chr, 0,seq.getSequenceLength ()-1);
              try {
                  Stream<SAMRecord>srec = StreamSupport.stream (Spliterators.spliteratorUnknownSize (getReader ().iterator (),Spliterator.ORDERED),true);
                  Stream<SAMRecord> swake =new Wake<SAMRecord> (srec).in (target) ;
                  return new Wake<SAMRecord> (swake) ;
              }
              catch (IOException ex) { throw new UncheckedIOException (ex); }
    } ;

    /**
     * Matches the name case-insensitively and uses the first match. An unknown name throws.
     */
    Wisp<SAMRecord>  records (String chr) {

        List<SAMSequenceRecord> seqs =  getHeader ().getSequenceDictionary ( ).getSequences();
        Predicate<SAMSequenceRecord> ps  = (s) -> s.getSequenceName ().equalsIgnoreCase (chr) ;
        List<Wisp<SAMRecord>> rec = new ArrayList<> () ;

        if( seqs.stream ().anyMatch (ps) )  {

                 rec  = seqs.stream ( )
                         .filter (ps)
                        .map ( mapper)
                        .collect (Collectors.toList ( ));
                return rec.get (0) ;
            }


        else  throw new IllegalArgumentException ("chr:" +chr +"not found in file") ;
    }




    Wake<SAMRecord>  getRecords (String chr) {

        List<SAMSequenceRecord> seqs =  getHeader ().getSequenceDictionary ( ).getSequences();
        Predicate<SAMSequenceRecord> ps  = (s) -> s.getSequenceName ().equalsIgnoreCase (chr) ;

        // An unknown name throws.
        if( seqs.stream ().anyMatch (ps) )
            return seqs.stream ()
                    .filter (ps)
                    .map (seqMapper)
                    .collect (Collectors.toList ( )).get (0) ;
        else  throw new IllegalArgumentException ("chr:" +chr +"not found in file") ;
    }


    /**
     * Wraps each BED entry of the given stream in a StreamBed, keeping their order.
     * @param bedStream BED entries to wrap
     * @return stream of the wrapped entries
     */
    Stream<StreamBed> getBedStream(Stream<BedEntry> bedStream) {

        Stream.Builder<StreamBed > beds = Stream.builder ();
        // forEachOrdered keeps input order even when bedStream is parallel.
        bedStream.forEachOrdered (e -> {

            beds.add (new StreamBed (e));
        });
        return beds.build ();
    }



    /**
     * overlap is the step between window starts and must be positive, or the loop never ends. If
     * windowSize >= len, no windows are produced.
     */
    public Stream<BedEntry> generateBedEntries(SAMSequenceRecord sn, int windowSize, int overlap ) {


        int chrIndex =  MathUtils.ChrAsInt (sn.getSequenceName ( ));
        int len =  sn.getSequenceLength ();

        Stream.Builder<BedEntry> built = Stream.builder () ;

        // windows of windowSize, starting every overlap bases, fully inside the sequence
        for (int pos = 0 ; pos + windowSize < len ; pos += overlap) {
            built.add (new BedEntry (sn.getSequenceName (),chrIndex,pos,pos+windowSize)) ;
        }

           return built.build ();
        }



    public static void main (String[] args) throws IOException {

        String bamFile = "C:\\Users\\analyst\\data\\sample_sorted.bam";

         BAMStreamer streamer = new BAMStreamer (bamFile) ;
          List<SAMSequenceRecord> rec = streamer.getHeader ().getSequenceDictionary ( ).getSequences();
          Stream<BedEntry> entries = streamer.generateBedEntries (rec.get (0),1000,100) ;
          double []  averages = streamer.getRecords (rec.get (0).getSequenceName ()).WindowAverage (entries).toArray ();
          System.out.println (averages.length);

    } ;


}
