package com.telvizo.copynumber.entities.entityhandlers;

import com.telvizo.copynumber.cnppet.utils.MathUtils;
import com.telvizo.copynumber.entities.BedEntry;

import htsjdk.samtools.util.CloserUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Reads the entries of a bed file, skipping its first line,
 * and keeps only the valid entries.
 */
public class BedReader {
	/**
	 * A line with fewer than three tab-separated fields maps to a default BedEntry, and the others
	 * are parsed. A non-numeric start or end throws NumberFormatException.
	 */
	public static Function<String, BedEntry> mapToBed=(String line) ->{
		String[] parts=line.split("\t");
		if (parts.length<3)
		return new BedEntry();
		else
		return new BedEntry(parts[0], MathUtils.ChrAsInt(parts[0]),
				Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		};
	
	public List<BedEntry> read(String location) throws FileNotFoundException{
		File file=new File(location);
		FileInputStream in = new FileInputStream(file);   
		BufferedReader streamReader = new BufferedReader
				(new InputStreamReader(in));
		// skip(1) drops the first line of the file. Only entries passing isValid are returned, in
		// file order. The file is closed afterwards, also when a line fails to parse.
		try {
			return streamReader.lines().skip(1).map(mapToBed).filter(bed->{return bed.isValid();}).collect(Collectors.toList());
		} finally {
			CloserUtil.close(streamReader);
		}
	}	
	public Map<Integer,List<BedEntry>> readSplitChr(String location) throws FileNotFoundException{
		List<BedEntry> file = read(location);
		// Groups entries by the index from ChrAsInt, and each group keeps file order.
		return file.stream().collect(Collectors.groupingBy(BedEntry::getChrIndex));		
	}	
}
