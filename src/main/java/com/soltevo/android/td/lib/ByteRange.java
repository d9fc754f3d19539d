package com.soltevo.android.td.lib;

public class ByteRange {
	/**
	 * end is absolute: start plus the given length, e.g. start 100 and length 50 give end 150.
	 */
	long start=0, end=0, total=0;
	public ByteRange(long start, long length, long total){
		this.start = start;
		this.end = (start + length);
		this.total = total;	
	}
}
