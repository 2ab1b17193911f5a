/* Stand-in for the persistence framework: which rows of a result, start being the rows skipped. */
package com.adventnet.ds.query;

public class Range {

	final int startIndex;
	final int numOfObjects;

	public Range(int startIndex, int numOfObjects) {
		this.startIndex = startIndex;
		this.numOfObjects = numOfObjects;
	}
}
