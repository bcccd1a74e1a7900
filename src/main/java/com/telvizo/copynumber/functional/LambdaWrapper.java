/*
 * When constructed, reads the named file, trims each line, skips blank lines and prints every
 * remaining line to standard output; a missing or unreadable file surfaces as an IOException from
 * the constructor.
 */
package com.telvizo.copynumber.functional;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class LambdaWrapper {
	
	private HashMap<String, List<String>> lambdas;
	
	public LambdaWrapper(String pathToLambdaFile) throws IOException {
		lambdas = new HashMap<String, List<String>>();
		ReadLambdas(pathToLambdaFile);
	}
	
	private void ReadLambdas(String pathToLambdaFile) throws IOException {
		Files.readAllLines(new File(pathToLambdaFile).toPath()).stream().map(s -> s.trim()).filter(s -> !s.isEmpty()).forEach(printConsumer);
		
	}
	
	Consumer<String> printConsumer = x -> System.out.println(x);


	public static void main(String[] args) {
		
	}

}
