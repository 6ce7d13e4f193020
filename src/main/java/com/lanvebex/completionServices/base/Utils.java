/*
 * Static helpers for joining strings, hashing byte arrays and packing lists of id strings into a
 * PathSet, with one 16-byte-per-id array for each path.
 */
package com.lanvebex.completionServices.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Utils {

	/**
	 * Appends to the caller's builder; an empty collection appends nothing, and no separator is
	 * added before the first item.
	 */
	static void joinStrings(Collection<String> strings, String separator, StringBuilder target) {
		if (strings.isEmpty()) {
			return;
		}
		
		Iterator<String> i = strings.iterator();
		
		target.append(i.next());
		
		while(i.hasNext()) {
			target.append(separator);
			target.append(i.next());
		}
	}

	public static String joinStrings(Collection<String> strings, String separator) {
		StringBuilder sb = new StringBuilder();
		joinStrings(strings, separator, sb);
		return sb.toString();
	}
	
	static int hashOccurence(byte[] bytes) {
		int result = 0;
		
		for(int ii=0; ii<bytes.length;ii++) {
			 // Bytes are signed and overflow wraps: [1,2] gives (0+1)*31=31 and then
			 // (31+2)*31=1023.
			 result = (result + (int)bytes[ii])*31;
		}
		
	    return result;
	}

	/**
	 * Each inner list becomes one array of 16*n bytes, in the same order as the input lists.
	 */
	public static PathSet buildPathSet(List<List<String>> refPIdListsRes) {
		List<byte[]> uuidListRes = new ArrayList<byte[]>(refPIdListsRes.size());
		for(List<String> pathList:refPIdListsRes) {
			uuidListRes.add(UUIDList.buildFromStrings(pathList));
		}
		return new PathSet(uuidListRes);
	}
}
