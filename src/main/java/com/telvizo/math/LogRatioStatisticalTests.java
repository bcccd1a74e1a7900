/*
 * Loads log-ratio records from a text file into StreamBed entries, sorts them with
 * Functions.bedComparator and drops chrX and chrY. It then computes, for one chromosome, a raw lag
 * autocorrelation of the calculated log ratios. Either constructor fills logRatioEntries once, and
 * AutoCorrelation only reads it, so the list must be loaded before any call. The main method runs
 * the computation for chr1 on two inputs and appends the log of each absolute autocorrelation to a
 * separate output file for each input.
 */
package com.telvizo.math;

import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.DoublePredicate;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class LogRatioStatisticalTests {
	private String logRatioFile;
	private String designFile;
	/**
	 * Filled once by a constructor, kept in bed-comparator order without chrX or chrY, and read by
	 * every AutoCorrelation call.
	 */
	private List<StreamBed> logRatioEntries;

	public LogRatioStatisticalTests(String logRatioFile, String designFile) throws IOException {
		this.logRatioFile = logRatioFile;
		this.designFile = designFile;
		// init reads logRatioFile, so that field must be set before this call.
		init();
	}
	
	/**
	 * Skips one header line and parses the given columns.
	 */
	public LogRatioStatisticalTests(String logRatioFile, String designFile, int chrColumn, int positionColumn, int end, int logRatioColumn) throws IOException {
		this.logRatioFile = logRatioFile;
		this.designFile = designFile;
		Predicate<StreamBed> chrFilter = e -> !e.chr.equalsIgnoreCase("chrX") && !e.chr.equalsIgnoreCase("chrY");
		// Sorting happens before the chromosome filter, so chrX and chrY rows are sorted too and
		// only then discarded.
		logRatioEntries = Files.readAllLines(new File(this.logRatioFile).toPath()).stream()
				.skip(1)
				.map(l -> new StreamBed(l , chrColumn, positionColumn, end, logRatioColumn, logRatioColumn, 0))
				.sorted(Functions.bedComparator)
				.filter(chrFilter)				
				.collect(Collectors.toList());
	}
	
	private void init() throws IOException {
		Predicate<StreamBed> chrFilter = e -> !e.chr.equalsIgnoreCase("chrX") && !e.chr.equalsIgnoreCase("chrY");
		// Unlike the constructor that takes column numbers, this skips no header line, so every
		// line, including the first, is parsed with columns 2, 3, 4, 5, 7 and 8.
		logRatioEntries = Files.readAllLines(new File(this.logRatioFile).toPath()).stream()
				.map(l -> new StreamBed(l , 2, 3, 4, 5, 7, 8))
				.sorted(Functions.bedComparator)
				.filter(chrFilter)				
				.collect(Collectors.toList());
	}
	
	public double[] AutoCorrelation(boolean optimal, String chr) {
		Predicate<StreamBed> chrFilter = e -> e.chr.equalsIgnoreCase(chr);
		List<Double> dataVariables = logRatioEntries.stream().filter(chrFilter).mapToDouble(s -> s.getCalculatedLogRatio()).boxed().collect(Collectors.toList());
		int length = dataVariables.size();
		// Chromosomes with fewer than 100 entries yield an empty array.
		if(length < 100)
			return new double[0];
		
		// Lags run from 2 up to horizon minus one: 250 entries give horizon 25 and 23 values for
		// lags 2 to 24, and the minimum of 100 entries gives horizon 10 and 8 values.
		int horizon = length/10;		
		DoubleStream.Builder dBuilder = DoubleStream.builder();
		
		if(!optimal) {
			//Use brute force approach to compute autocorrelation
			IntConsumer autoCorr = i -> dBuilder.add(computeAutoCorrelationBrute(dataVariables, i));
			// forEachOrdered adds the values in lag order, so index j of the result holds lag j +
			// 2.
			IntStream.range(2, horizon).forEachOrdered(autoCorr);						
		}
		
		return dBuilder.build().toArray();
	}
	
	/**
	 * The autocorrelation at the given lag: the sum of x[i] * x[i + lag] over i, divided by n.
	 */
	private double computeAutoCorrelationBrute(List<Double> dataVariables, int lag) {
		// Worked example: for values 1, 2, 3 and lag 1 the sum is 1*2 + 2*3 = 8, returned as 8/3;
		// no mean is subtracted, and the divisor stays n for every lag.
		int n = dataVariables.size();
		double corr = 0;
		for(int i = 0; i + lag < n; i++) {
			corr += dataVariables.get(i) * dataVariables.get(i + lag);
		}
		return corr/n;
	}
	
	public static void main(String[] args) {
		String logRatios = "C:\\Users\\analyst\\copyarea\\temp\\logRatios.txt";
		String designFile = "C:\\Users\\analyst\\copyarea\\temp\\sample_033997\\NA03997BBval1st.txt";
		
		String fileLocation = "C:\\Users\\analyst\\copyarea\\temp\\";
		try {
			LogRatioStatisticalTests lrst = new LogRatioStatisticalTests(logRatios, null);
			String chr = "chr1";
			Path outPath = new File(fileLocation +  chr).toPath();
			Path probesPath = new File(fileLocation +  chr + "_probes").toPath();
			Path outPath2 = new File(fileLocation +  chr + "_power").toPath();
			Path probesPath2 = new File(fileLocation +  chr + "_probes_power").toPath();
			
			Files.deleteIfExists(outPath);
			Files.deleteIfExists(probesPath);
			Files.deleteIfExists(outPath2);
			Files.deleteIfExists(probesPath2);
			// Each file is deleted and recreated so that the appends start from an empty file; the
			// APPEND writes below need the file to exist already.
			Files.createFile(outPath);
			Files.createFile(probesPath);
			Files.createFile(outPath2);
			Files.createFile(probesPath2);			
			
			String tempChr = chr;
			double[] out = lrst.AutoCorrelation(false, tempChr);
			DoubleConsumer writer = d -> {
				String str = (Math.log(Math.abs(d))) + "\n";
				byte[] strToBytes = str.getBytes();

				try {
					Files.write(outPath, strToBytes, StandardOpenOption.APPEND);
				}catch (Exception e) {
					e.printStackTrace();
				}
			};
			// Zero and non-finite values are dropped before writing, because the log of zero is
			// negative infinity.
			DoublePredicate dp = d -> Double.isFinite(d) && d!= 0;
			Arrays.stream(out).filter(dp).forEachOrdered(writer);
			
			// The second input has a header line and uses columns 1 to 4, so it goes through the
			// constructor that takes column numbers.
			LogRatioStatisticalTests lrstProbes = new LogRatioStatisticalTests(designFile, null, 1, 2, 3, 4);
			double[] parout = lrstProbes.AutoCorrelation(false, tempChr);
			DoubleConsumer parwriter = d -> {
				String str = (Math.log(Math.abs(d))) + "\n";
				byte[] strToBytes = str.getBytes();

				try {
					Files.write(probesPath, strToBytes, StandardOpenOption.APPEND);
				}catch (Exception e) {
					e.printStackTrace();
				}
			};
			Arrays.stream(parout).filter(dp).forEachOrdered(parwriter);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
