package com.telvizo.math;

import com.telvizo.copynumber.entities.StreamBed;
import com.telvizo.copynumber.functional.Functions;
import com.telvizo.copynumber.functional.jisp.JispUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Loads two lists of calls from the AGW and SureCall files and keeps each one sorted with
 * Functions.bedComparator.
 */
public class AberrationStatisticalTests {
	
	
private Path agw;
	
	private Path sureCall;
	
	private List<StreamBed> scCalls;
	
	private List<StreamBed> agwCalls;
	
	

	public AberrationStatisticalTests(String agw, String sureCall)  throws Exception{
		this.agw = new File(agw).toPath();
		this.sureCall = new File(sureCall).toPath();
		// Both lists are read before the constructor returns.
		init();
	}

	private void init() throws Exception {
		//Read both inputs in parallel
		IntConsumer tasks = t -> {
			switch (t) {
				case 0: try {
						ReadAGW();
					} catch (Exception e) {
						throw new RuntimeException(e);
					}	break;
				case 1: try {
						ReadSureCall();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}	break;
			}
		};
		// The two indices run as parallel tasks, and each writes a different field. A reader that
		// throws makes the constructor throw.
		IntStream.range(0, 2).parallel().forEach(tasks);
		
	}

	private void ReadSureCall() throws IOException {
		// SureCall records whose isLOH is true are dropped.
		Predicate<? super StreamBed> loh = bed -> !bed.isLOH();
		scCalls = Files.readAllLines(sureCall).stream()           
					.map(l->new StreamBed(l))
						.filter(loh)
							 .sorted(Functions.bedComparator)
							 	.collect(Collectors.<StreamBed>toList());
	}

	private void ReadAGW() throws IOException,Exception {
		Predicate<String> isCallRow = l->{
			String[] fields = l.split("\t");
			// Data rows are lines with at least seven tab-separated fields whose second field
			// starts with "chr".
			return fields.length >= 7 && fields[1].startsWith("chr");
		};
		java.util.function.Function<String, StreamBed> bedOf=l->{
			StreamBed bed=null;
			try {
				bed = new StreamBed(l,true);
			} catch (Exception e) {
				// A line that fails to parse becomes a null entry, left out below.
				e.printStackTrace();
			}
			return bed;
		};
			
		agwCalls = JispUtils.skipUntil(
					Files.readAllLines(agw).stream(), isCallRow)
					  			.map(bedOf)
					  			.filter(java.util.Objects::nonNull)
					  				.sorted(Functions.bedComparator)
		   								.collect(Collectors.<StreamBed>toList());
	}

	
	public int[][] calcConfusionMatrix(){
		int[][] confusionMat = new int[2][2] ;
	
		// Row: the AGW call's kind, column: the SureCall call's; 0 for a deletion, 1 for an amplification.
		Consumer<? super StreamBed> compareAgwToSureCall = agwBed -> {
			//Skip SureCall records on other chromosomes, then count the overlapping ones
			Predicate<StreamBed> onOtherChr = bed->!bed.chr.equalsIgnoreCase(agwBed.chr);
			JispUtils.<StreamBed>reject(scCalls.stream(),onOtherChr)
				.filter(bed -> bed.getStart() <= agwBed.getStop() && bed.getStop() >= agwBed.getStart())
				.forEach(bed -> confusionMat[agwBed.isDel() ? 0 : 1][bed.isDel() ? 0 : 1]++);
		};
		// forEachOrdered visits the AGW calls in their sorted order.
		agwCalls.stream().forEachOrdered(compareAgwToSureCall);
		
		return confusionMat;
	}
	
	public static void main(String[] args) {
	}
}
