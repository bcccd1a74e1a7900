/*
 * Summarises log-ratio values by cluster. Regions are grouped by their cluster id, and each
 * cluster gets a row of median, standard deviation and count in stats. FilterStats can then drop
 * rows below thresholds, after which getMedians, getSDs and getCounts each read one column from
 * the remaining rows.
 */
package com.telvizo.copynumber.entities;

import com.telvizo.math.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public  class ClusterStats {
	public int num_clusters = 3;

	/**
	 * Each row holds median, standard deviation and count in that order. Row i stands for cluster
	 * i+1 until FilterStats compacts the array.
	 */
	float[][] stats = new float[num_clusters][];
	/**
	 * Keyed by 1-based cluster id and never cleared, so a second call to getStatsFromRegions adds
	 * the regions' values again.
	 */
	public LinkedHashMap<Integer,List<Float>> lrs = new LinkedHashMap<Integer,List<Float>>();

	public float[] clusterCN = null;

	public float[][] getStats() {
		return this.stats;
	}

	public void setStats(float[][] data) {
		this.stats = data;
	}

	public ClusterStats(int numClusters){
		this.num_clusters = numClusters;
		this.stats = new float[num_clusters][];
		for(int i = 0 ;i < num_clusters;i++){
			this.stats[i] = new float[3];
		}
		// clusterCN is only allocated in this file, so it stays all zeros here.
		this.clusterCN = new float[num_clusters];
	}

	/**
	 * In this constructor the stats rows stay null until getStatsFromRegions fills them, and an
	 * exception there is thrown from the constructor.
	 */
	public ClusterStats(int numClusters, List<Region> regions){
		this.num_clusters = numClusters;
		this.stats = new float[num_clusters][];
		this.clusterCN = new float[num_clusters];
		getStatsFromRegions(regions);
	}

	public ClusterStats(int numClusters,List<Region> regions, float medianThresh, float countThresh){
		this.num_clusters = numClusters;
		this.stats = new float[num_clusters][];
		this.clusterCN = new float[num_clusters];
		getStatsFromRegions(regions,medianThresh,countThresh);
	}

	public void getStatsFromRegions(List<Region> regions){

		// cluster ids are 1-based
		for (int i = 0 ; i < this.num_clusters;i++){
			ArrayList<Float> tlrs = new ArrayList<Float>();
			lrs.put(i+1,tlrs);
		}

		for(Region r:regions){
			int clusterID = r.getClusterid();

			// Ids above num_clusters are skipped. An id of 0 or below finds no list and throws
			// NullPointerException.
			if(clusterID > this.num_clusters){ continue;}
			lrs.get(clusterID).addAll(r.getLogratios());

		}

		// A failure while computing stats is thrown, so no row is left unfilled unnoticed.
		try{


		for(Integer key:lrs.keySet()){
			float[] stat = new float[3];
			List<Float> values = lrs.get(key);
			Float[] valuesarr = values.toArray(new Float[0]);

			stat[0] = Utils.calcMedian(valuesarr);
			stat[1] = Utils.calcStd(valuesarr);
			stat[2] = valuesarr.length;
			stats[key - 1 ] = stat;
		}

		}catch (Exception e){
			throw new IllegalStateException(e);
		}


	}

	public void getStatsFromRegions(List<Region> regions,float medianThresh, float countThresh){
		getStatsFromRegions(regions);
		FilterStats(medianThresh,countThresh);
	}

	public float[] getMedians(){
		float[] medians = new float[stats.length];
		for(int i = 0; i < stats.length; ++i){
			medians[i] = stats[i][0];
		}
		return medians;
	}

	/**
	 * Keeps only rows whose median is above medianThresh and whose count is above countThresh,
	 * both strictly. For example, medians {-0.5, 0.1, 0.6} with counts {10, 3, 20} and thresholds
	 * -1 and 5 leave rows 0 and 2 as a two-row array, so row positions no longer match cluster
	 * ids.
	 */
	public void FilterStats(float medianThresh, float countThresh){
		List<List<Float>> out = new ArrayList<List<Float>>();
		for(int i = 0; i < stats.length; ++i){
			boolean keep = false;
			List<Float> row = new ArrayList<Float>();
			if(stats[i][0] > medianThresh && stats[i][2] > countThresh){
				row.add(stats[i][0]);
				row.add(stats[i][1]);
				row.add(stats[i][2]);
				keep = true;
			}

			if(keep){
				out.add(row);
			}
		}
		float[][] crop = new float[out.size()][];
		for(int i = 0; i < crop.length; ++i){
			crop[i] = new float[3];
			crop[i][0] = out.get(i).get(0);
			crop[i][1] = out.get(i).get(1);
			crop[i][2] = out.get(i).get(2);
		}
		stats = crop;
	}

	public float[] getSDs(){
		float[] out = new float[stats.length];
		for(int i = 0; i < stats.length; ++i){
			out[i] = stats[i][1];
		}
		return out;
	}

	public float[] getCounts(){
		float[] out = new float[stats.length];
		for(int i = 0; i < stats.length; ++i){
			out[i] = stats[i][2];
		}

		return out;
	}

			public static void main(String[] args) {

			}
}
