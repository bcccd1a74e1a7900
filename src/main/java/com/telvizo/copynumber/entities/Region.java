/*
 * Immutable holder pairing a cluster id with its log ratios; the list is stored as passed, not
 * copied.
 */
package com.telvizo.copynumber.entities;

import java.util.List;

/**
 * A region's cluster id (1-based) and its log ratios.
 */
public class Region {
	private final int clusterid;
	private final List<Float> logratios;

	public Region(int clusterid, List<Float> logratios) {
		this.clusterid = clusterid;
		this.logratios = logratios;
	}

	public int getClusterid() {
		return clusterid;
	}

	public List<Float> getLogratios() {
		return logratios;
	}
}
