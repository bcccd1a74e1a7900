/*
 * Reads VCF text files line by line into StreamVCF objects and keeps only entries whose ALT value
 * is exactly one character long. The header lines are collected separately and cached in a field.
 * The static helpers build one entry stream per file and register it with a VanKarmanVortexStream
 * under its Path. They then attach named loops ("baf", "isKnownRef", "specified") whose results
 * are read back by path and name. MakeKnownVariantFile writes tab-separated lines for single-base
 * chr11 entries to a new file, and main runs these helpers on fixed files.
 */
package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.entities.StreamVCF;
import com.telvizo.copynumber.functional.Predicates;
import com.telvizo.copynumber.functional.jisp.VanKarmanVortexStream;

import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * streams vcf file into stream vcf object
 * given a stream of vcf objects, it queries for alternative allele value,
 * and returns only if the alternative allele is in snp.
 * 
 * returns a stream of single lined VCF objects
 * 
 *
 */
public class VCFStreamer {

	private Path filePath;
	/**
	 * Header cache filled by getVcfHeader on its first non-empty read.
	 */
	private String VCFHeader = null;

	/**
	 * Maps each text line to one StreamVCF; all parsing happens in the StreamVCF constructor.
	 */
	public Function<String, StreamVCF> vcfMapper = (line) -> {
		return new StreamVCF(line);
	};

	public VCFStreamer(Path filePath) {
		this.filePath = filePath;
	}

	/**
	 * Returns the header lines (those starting with "#"), each followed by "\n". The file is read
	 * only while VCFHeader is null or empty.
	 */
	public String getVcfHeader() throws IOException {
		StringBuilder headerString = new StringBuilder();
		Consumer<String> lineCollector = (line) -> {
			headerString.append(line + "\n");
		};
		// A file with no header lines leaves the cache empty, so every call reads the file again.
		if (VCFHeader==null || VCFHeader.isEmpty())
		{

			// Scans the whole file rather than stopping at the first data line, so a "#" line
			// anywhere is included.
			Files.lines(filePath).filter(line -> line.startsWith("#")).forEachOrdered(lineCollector);
			VCFHeader = headerString.toString();
		}

		return VCFHeader;
	}

	public Stream<StreamVCF> getVcfEntries() throws IOException {
		// Keeps entries whose ALT is one character. For example, "G" is kept, while "GT" and "A,G"
		// (length 3) are dropped.
		Predicate<StreamVCF> skipNonSNP=vcf->{
			if (vcf.getAlt().length() != 1) {
				return false;
			}
			return true;
		};
		// Lazy: the file is read only when a terminal operation runs. Lines rejected by
		// Predicates.skipHeader never reach vcfMapper.
		return Files.lines(filePath).filter(Predicates.skipHeader).map(vcfMapper).filter(skipNonSNP);
	}

	public static HashMap<Path, Stream<StreamVCF>> getVCFEntriesForFiles(List<Path> paths)
			throws IOException {
		HashMap<Path, Stream<StreamVCF>> result = new HashMap<>();
		VanKarmanVortexStream<StreamVCF> vanKarmanVortexStream = 
				new VanKarmanVortexStream<StreamVCF>();
		// A path whose entries cannot be opened has its exception printed, and the loop goes on
		// with the next path.
		paths.forEach(path -> {
			VCFStreamer vcfStreamer = new VCFStreamer(path);
			try {
				vanKarmanVortexStream.AddStream(path, vcfStreamer.getVcfEntries());
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The "baf" loop calls calcBAF on each entry before collecting it, so the resulting stream
		// holds entries with that value already computed.
		vanKarmanVortexStream.AddLoopForAll("baf", (streams) -> {
				Stream.Builder<StreamVCF> builder=Stream.<StreamVCF>builder();
			Consumer<StreamVCF> streamProcessor=streamVCF->{
				streamVCF.calcBAF();
				builder.add(streamVCF);
			};
			// A Stream.Builder takes one element at a time, so the entries are added in file order.
			streams.forEachOrdered(streamProcessor);
			return builder.build();
		});
		paths.forEach(path -> {
			// Each result is read back under the same Path key it was registered with and the loop
			// name "baf".
			result.put(path,(Stream<StreamVCF>) vanKarmanVortexStream.getResultsForStream(path).get("baf"));
		});
		return result;
	}
	
	public static void MakeKnownVariantFile(Path vcfStreamPath,Path refFilePath) throws IOException{
		// Deleting and recreating gives an empty output on each run. The file must exist because
		// the later writes open it with APPEND only, which fails on a missing file.
		Files.deleteIfExists(refFilePath);
		Files.createFile(refFilePath);
		VCFStreamer vcfStreamer = new VCFStreamer(vcfStreamPath);
		Consumer<StreamVCF> writerToFile = (vcf) -> {
			if(vcf.getAlt().length()<=1 && vcf.getRef().length()<=1){
				// The end is the position plus the ALT length; for example, position 1000 with ALT
				// "G" gives end 1001.
				int end=vcf.getPosition()+vcf.getAlt().length();
				String text=vcf.getChr()+"\t"+vcf.getPosition()+"\t"+end+"\t"+vcf.getAlt()+
						"\t"+"SNP"+"\t"+"inRefrence\n";
				try
				{
					// Each line opens, appends and closes the file separately.
					Files.write(refFilePath,text.getBytes(),StandardOpenOption.APPEND);
				}
				catch(IOException ex)
				{
					// Consumer cannot throw checked exceptions, so the IOException is wrapped to
					// escape forEach and stop the write.
					throw new UncheckedIOException(ex);
				}
			}
		};
		// try-with-resources closes the underlying Files.lines stream after the scan.
		try (Stream<StreamVCF> entries = vcfStreamer.getVcfEntries()) {
			entries.filter((streamVcf)->{
				// The match ignores case, so "CHR11" passes and "11" does not.
				return streamVcf.getChr().equalsIgnoreCase("chr11");
			}).forEach(writerToFile);
		}
	}

	public static VanKarmanVortexStream<StreamVCF> GetFisherCompatibleStreams(List<Path> pathList) throws Exception{
		// Requires exactly four paths; any other count throws before any file is opened.
		if (pathList.size()!=4){
			throw new Exception("the analysis is only for a pair");
		}
		VanKarmanVortexStream<StreamVCF> fisherSampleStream=
				new VanKarmanVortexStream<StreamVCF>();
		//creates a mulistreamer, to add stream for each file
		fisherSampleStream.AddStream(pathList.get(0),new VCFStreamer(pathList.get(0)).getVcfEntries());
		fisherSampleStream.AddStream(pathList.get(1),new VCFStreamer(pathList.get(1)).getVcfEntries());
		fisherSampleStream.AddStream(pathList.get(2),new VCFStreamer(pathList.get(2)).getVcfEntries());
		fisherSampleStream.AddStream(pathList.get(3),new VCFStreamer(pathList.get(3)).getVcfEntries());
		
		
		// now we use split method to get an list of streams compatible with foreach or parallel
		Function<Stream<StreamVCF> ,List<Stream.Builder<StreamVCF>>> splitMethod=(Streams)->{
			// Splits one file's entries into two builders. Index 0 receives entries whose
			// IsKnownVariant info equals 1, and index 1 receives every other entry, including
			// those without that key.
			final List<Stream.Builder<StreamVCF>> resultList=new ArrayList<Stream.Builder<StreamVCF>>();
			final Stream.Builder<StreamVCF> isKnownRefs= Stream.<StreamVCF>builder();
			final Stream.Builder<StreamVCF> Specifieds= Stream.<StreamVCF>builder();
			
			Consumer<StreamVCF> splitParts=streamvcf->
			{
				String response=streamvcf.getInfo("IsKnownVariant");
				if (response!=null)
				{
					// A non-integer IsKnownVariant value throws NumberFormatException from
					// parseInt.
					if (Integer.parseInt(response)==1){
						isKnownRefs.add(streamvcf);
					}
					else{
						Specifieds.add(streamvcf);
					}
				}
				else
				{
					Specifieds.add(streamvcf);
				}
			}
			;
			Streams.forEach(splitParts);
			resultList.add(isKnownRefs);
			resultList.add(Specifieds);
			return resultList;
		};
		
		// Copies the entries into a single builder in file order.
		Function<Stream<StreamVCF> ,Stream.Builder<StreamVCF>> builder =(Streams)->{
			Stream.Builder<StreamVCF> mStream=Stream.<StreamVCF>builder();
			Streams.forEachOrdered(vcf->{mStream.add(vcf);});
			return mStream;
		};
		
		// The first and third files are split under "isKnownRef", and the second and fourth are
		// copied under "specified". The builders are returned unbuilt, so a consumer calls build()
		// to get a stream.
		fisherSampleStream.AddLoopForStream(pathList.get(0),"isKnownRef",splitMethod);
		fisherSampleStream.AddLoopForStream(pathList.get(1),"specified",builder);
		
		fisherSampleStream.AddLoopForStream(pathList.get(2),"isKnownRef",splitMethod);
		fisherSampleStream.AddLoopForStream(pathList.get(3),"specified",builder);
		return fisherSampleStream;
	}

	/**
	 * Same layout as the overload above, except that each file's entries are first limited to
	 * those whose chromosome equals the given sequence name, ignoring case.
	 */
	public static VanKarmanVortexStream<StreamVCF> GetFisherCompatibleStreams(List<Path> pathList, SAMSequenceRecord sequence) throws Exception {
		if (pathList.size()!=4){
			throw new Exception("the analysis is only for a pair");
		}
		VanKarmanVortexStream<StreamVCF> fisherSampleStream=
				new VanKarmanVortexStream<StreamVCF>();
		//creates a mulistreamer, to add stream for each file
		Predicate<StreamVCF> skipByChr=(vcf)->
		{
			return vcf.getChr().equalsIgnoreCase(sequence.getSequenceName());
		};
		fisherSampleStream.AddStream(pathList.get(0),new VCFStreamer(pathList.get(0)).getVcfEntries().filter(skipByChr));
		fisherSampleStream.AddStream(pathList.get(1),new VCFStreamer(pathList.get(1)).getVcfEntries().filter(skipByChr));
		fisherSampleStream.AddStream(pathList.get(2),new VCFStreamer(pathList.get(2)).getVcfEntries().filter(skipByChr));
		fisherSampleStream.AddStream(pathList.get(3),new VCFStreamer(pathList.get(3)).getVcfEntries().filter(skipByChr));


		// now we use split method to get an list of streams compatible with foreach or parallel
		Function<Stream<StreamVCF> ,List<Stream.Builder<StreamVCF>>> splitMethod=(Streams)->{
			final List<Stream.Builder<StreamVCF>> resultList=new ArrayList<Stream.Builder<StreamVCF>>();
			final Stream.Builder<StreamVCF> isKnownRefs= Stream.<StreamVCF>builder();
			final Stream.Builder<StreamVCF> Specifieds= Stream.<StreamVCF>builder();

			Consumer<StreamVCF> splitParts=streamvcf->
			{
				String response=streamvcf.getInfo("IsKnownVariant");
				if (response!=null)
				{
					if (Integer.parseInt(response)==1){
						isKnownRefs.add(streamvcf);
					}
					else{
						Specifieds.add(streamvcf);
					}
				}
				else
				{
					Specifieds.add(streamvcf);
				}
			}
					;
			Streams.forEach(splitParts);
			resultList.add(isKnownRefs);
			resultList.add(Specifieds);
			return resultList;
		};

		Function<Stream<StreamVCF> ,Stream.Builder<StreamVCF>> builder =(Streams)->{
			Stream.Builder<StreamVCF> mStream=Stream.<StreamVCF>builder();
			Streams.forEachOrdered(vcf->{mStream.add(vcf);});
			return mStream;
		};

		fisherSampleStream.AddLoopForStream(pathList.get(0),"isKnownRef",splitMethod);
		fisherSampleStream.AddLoopForStream(pathList.get(1),"specified",builder);

		fisherSampleStream.AddLoopForStream(pathList.get(2),"isKnownRef",splitMethod);
		fisherSampleStream.AddLoopForStream(pathList.get(3),"specified",builder);
		return fisherSampleStream;
	}
	public static void main(String[] args) {
		String femaleVcf="C:\\Users\\sampleuser\\input1.vcf";
		String refPath="C:\\Users\\sampleuser\\Reference_Female.vcf";
		String refOutputPath="C:\\Users\\sampleuser\\testREF.txt";
		try
		{
			MakeKnownVariantFile(new File(refPath).toPath(),new File(refOutputPath).toPath());
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
		}
		VCFStreamer vcfStreamer=new VCFStreamer(new File(femaleVcf).toPath());
		try {
			String result= vcfStreamer.getVcfHeader();
			System.out.print(result);
			System.out.print("get Entries \n");
			Consumer<StreamVCF> printer=vcf->{System.out.print(vcf.toString());};
			// Prints only the first five filtered entries.
			vcfStreamer.getVcfEntries().limit(5).forEachOrdered(printer);
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
		}
		List<Path> pathStreamer=new ArrayList<>();

		pathStreamer.add(new File(femaleVcf).toPath());
		pathStreamer.add(new File(refPath).toPath());
		System.out.println("looping  \n");
		try
		{
			// Collecting each result forces its stream to run; the two sizes printed are the entry
			// counts per file after the "baf" loop.
			HashMap<Path, Stream<StreamVCF>> result = getVCFEntriesForFiles(pathStreamer);
			List<StreamVCF> s1=result.get(new File(femaleVcf).toPath()).collect(Collectors.toList());
			List<StreamVCF> s2=result.get(new File(refPath).toPath()).collect(Collectors.toList());
			System.out.println(s1.size()+"  "+s2.size());
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
		}
	}
}
