/*
 * Builds a ReferenceSequence from a file path, and throws an IOException naming the path when the
 * file is missing or cannot be read.
 */
package com.telvizo.copynumber.factory;

import com.telvizo.copynumber.entities.ReferenceSequence;

import java.io.File;
import java.io.IOException;

public class SequenceFactory {
	
	public SequenceFactory() {
		
	}

	
	
	public static ReferenceSequence MakeReference(String reference) throws IOException {
		File ref = new File(reference);
		if(ref.exists() && ref.canRead()) {
			return new ReferenceSequence(ref);	
		} else {
			throw new IOException("can not read reference file :" + reference);
		}
	}
	
	public static void main(String[] args) {

	}

}
