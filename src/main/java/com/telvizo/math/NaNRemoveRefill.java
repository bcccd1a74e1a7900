/*
 * Takes NaN entries out of arrays and later puts values back at the same indices.
 * obtainNaNPositions yields ascending indices, and removeNaNPositions drops those indices. With
 * keepNaNs set, the float variant also stores the dropped values in the instance map under a
 * trimmed key. refillNaNAtPositions rebuilds the full-length array, filling each listed position
 * with the next stored value for that key, or NaN when none is left. The map is the only shared
 * state, so a refill gets stored values back only after a keyed removal on the same instance, and
 * every lookup uses Collections.binarySearch, so position lists must be sorted ascending.
 */
package com.telvizo.math;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/** Removes NaN values from an array and refills them again **/

public class NaNRemoveRefill {
	/**
	 * Keyed by the trimmed key string; each list holds the removed values in ascending position
	 * order, and a later put with the same key replaces it.
	 */
	private HashMap<String, ArrayList<Float>> map = null;
	public NaNRemoveRefill() {
		map = new HashMap<String, ArrayList<Float>>();
	}
	public static float[] onlyRemoveNaNs(float[] xdata) {
		ArrayList<Float> tempdatas = new ArrayList<Float>();
		// A null input converts an empty list.
		if(xdata!=null)
		{
			for(int i = 0 ; i < xdata.length;  i++)
				if(!Float.isNaN(xdata[i]))
					tempdatas.add(xdata[i]);
		}
		return Utils.arrayListToFloatArray(tempdatas);
	}

	public static int nanProbeSize(float[] xdata)
	{
		int retVal = 0 ;
		// A null input counts as zero NaNs.
		if(xdata!=null)
			for(int i = 0 ; i < xdata.length;  i++)
				if(Float.isNaN(xdata[i]))
					retVal  ++;
		return retVal;
	}

	/** obtain a list of positions containing NaN **/
	public ArrayList<Integer> obtainNaNPositions(float[] xdata)
	{
		// Indices are added in ascending order, which is the order the binarySearch calls in the
		// other methods rely on.
		ArrayList<Integer> positions  = new ArrayList<Integer>();
		if(xdata!=null)
			for(int i = 0 ; i < xdata.length;  i++)
				if(Float.isNaN(xdata[i]))
					positions.add(i);
		return positions;
	}

	/** Refill the positions removed earlier with the values stored under the key, or NaN where none is stored **/
	public float[] refillNaNAtPositions(float[] data, ArrayList<Integer> positions, String uniquekeyStr) {
		float[] retVal = null;
		if(data!=null)
		{
			// Null or empty positions return the input array itself, not a copy.
			if(positions== null || positions.size()<=0)
				return data;
			else
			{
				// Positions index the output, not the input: data {a, b} with positions [1] gives
				// {a, stored value or NaN, b}. Positions must be distinct and below data.length +
				// positions.size(), otherwise data[d] is read past its end.
				retVal = new float[data.length + positions.size()];
				int p = 0 ;
				int m = 0 ;
				int d = 0 ;
				ArrayList<Float> tempdata = null;
				if(uniquekeyStr!=null && uniquekeyStr.trim().length()>0)
					tempdata = map.get(uniquekeyStr.trim());
				for( ; p < retVal.length;p++)
				{
					if(Collections.binarySearch(positions, p)>=0)	 // position p contains a NaN
					{
						// m steps through the stored list once per position, so the k-th listed
						// position receives the k-th stored value; once the list runs out, the
						// remaining positions get NaN.
						if(tempdata!=null && tempdata.size()>m)
						{
							retVal[p] = tempdata.get(m);
							m++;
						}
						else
							retVal[p] = Float.NaN;
					}
					else
					{
						retVal[p] = data[d];
						d++;
					}
				}
			}
		}
		return retVal;
	}

	public int[] refillNaNAtPositions(int[] data, ArrayList<Integer> positions) {
		int[] retVal = null;
		if(data!=null)
		{
			if(positions== null || positions.size()<=0)
				return data;
			else
			{
				retVal = new int[data.length + positions.size()];
				int p = 0 ;
				int m = 0 ;
				int d = 0 ;
				ArrayList<Integer> tempdata = null;
				// tempdata stays null here, so every listed position is filled with
				// Integer.MAX_VALUE as a marker.
				for( ; p < retVal.length;p++)
				{
					if(Collections.binarySearch(positions, p)>=0)	 // position p contains a NaN.
					{
						if(tempdata!=null && tempdata.size()>m)
						{
							retVal[p] = tempdata.get(m);
							m++;
						}
						else
						{
							retVal[p] = Integer.MAX_VALUE;
						}
					}
					else
					{
						retVal[p] = data[d];
						d++;
					}
				}
			}
		}
		return retVal;
	}



	/** removed NaNs at positions **/
	public  float[] removeNaNPositions(float[] data, ArrayList<Integer> positions,boolean keepNaNs, String uniquekeyStr) {
		float[] retVal = null;
		if(data!=null)
		{
			if(positions== null || positions.size()<=0)
				return data;
			else
			{
				ArrayList<Float> tempdata = new ArrayList<Float>();
				ArrayList<Float> tempdatas = null;
				// Removed values are kept only when keepNaNs is set and the key is non-blank;
				// otherwise nothing is stored, and a later refill puts NaN back.
				if(keepNaNs && uniquekeyStr!=null && uniquekeyStr.trim().length()>0)
					tempdatas = new ArrayList<Float>();
				// Positions outside 0 to data.length - 1 never match and are ignored.
				for(int p = 0 ; p < data.length; p++)
				{
					if(Collections.binarySearch(positions, p)>=0)	 // position p will be discarded because it contains a NaN
					{
						if(keepNaNs && tempdatas!=null)
							tempdatas.add(data[p]);

					}
					else
					{
						tempdata.add(data[p]);
					}
				}
				if(keepNaNs && tempdatas!=null)
					map.put(uniquekeyStr.trim(), tempdatas);
				retVal = new float[tempdata.size()];
				for(int i = 0 ;i < tempdata.size(); i++)
					retVal[i] = tempdata.get(i);
			}
		}
		return retVal;
	}

	/** removed NaNs at positions **/
	public  int[] removeNaNPositions(int[] data, ArrayList<Integer> positions) {
		int[] retVal = null;
		if(data!=null)
		{
			if(positions== null || positions.size()<=0)
				return data;
			else
			{
				ArrayList<Integer> tempdata = new ArrayList<Integer>();
				for(int p = 0 ; p < data.length; p++)
				{
					if(Collections.binarySearch(positions, p)>=0)	 // position p will be discarded because it contains a NaN
					{
					}
					else
					{
						tempdata.add(data[p]);
					}
				}
				retVal = new int[tempdata.size()];
				for(int i = 0 ;i < tempdata.size(); i++)
					retVal[i] = tempdata.get(i);
			}
		}
		return retVal;
	}


	public ArrayList  removeNaNPositions(ArrayList data, ArrayList<Integer> positions) {
		ArrayList retVal = null;
		if(data!=null)
		{
			// Returns the same list instance when there is nothing to remove, and otherwise a new
			// list with the kept elements in order.
			if(positions== null || positions.size()<=0)
				return data;
			else
			{
				ArrayList tempdata = new ArrayList();
				for(int p = 0 ; p < data.size(); p++)
				{
					if(Collections.binarySearch(positions, p)>=0)	 // position p will be discarded because it contains a NaN
					{

					}
					else
					{
						tempdata.add(data.get(p));
					}
				}
				retVal =  tempdata;
			}
		}
		return retVal;
	}

}
