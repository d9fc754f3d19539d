package com.soltevo.android.td.lib;

public class ByteRange {
	/**
	 * end is absolute: start plus the given length, e.g. s 100 and e 50 give end 150.
	 */
	long start=0, end=0, total=0;
	public ByteRange(long s, long e, long t){
		this.start = s;
		this.end = (s + e);
		this.total = t;	
	}
}
