/*
 * Treats a flat byte array as a list of 16-byte ids, with element i at offset 16*i; each instance
 * method has a static twin working on a raw array. Conversion to and from hex goes through
 * UUIDConversion.
 */
package com.lanvebex.completionServices.base;

import java.util.Collection;

public class UUIDList  {

	private byte[] _bytes;
	
	public UUIDList(byte[] bytes) {
		// The array is stored, not copied, and getRaw returns the same array, so changes through
		// either reference are shared.
		_bytes = bytes;
	}
	

	static public UUIDList newEmptyList(int SizeInUUIDs) {
		return new UUIDList(new byte[16*SizeInUUIDs]);
	}

	public byte[] getRaw() {
		return _bytes;
	}

	static public int size(byte[] bytesUUIDLists) {
		// Trailing bytes short of a full id are ignored: 40 bytes count as 2.
		return bytesUUIDLists.length/16;
	}
	
	public int size() {
		return _bytes.length/16;
	}

	public byte[] copyElement(int elem) {
		byte[] res = new byte[16];
		// An elem at or past size() makes arraycopy throw.
		System.arraycopy(_bytes, elem*16, res, 0, 16);
		return res ;
	}

	public static byte[] copyElement(byte[] bytes, int elem) {
		byte[] res = new byte[16];
		System.arraycopy(bytes, elem*16, res, 0, 16);
		return res ;
	}
	

	/**
	 * Returns a new array and leaves _bytes unchanged; size must be at most size(), since 16*size
	 * bytes are copied from the source.
	 */
	public byte[] resize(int size) {
		byte[] resizeBytes = new byte[16*size];
		System.arraycopy(_bytes, 0, resizeBytes, 0, 16*size);
		return resizeBytes;
	}
	
	static public byte[] resize(byte[] bytes, int size) {
		byte[] resizeBytes = new byte[16*size];
		System.arraycopy(bytes, 0, resizeBytes, 0, 16*size);
		return resizeBytes;
	}

	/**
	 * Fills from slot 0 and needs room for phyIds.length slots.
	 */
	public void fillFromStrings(String[] phyIds) {
		int sz = phyIds.length ;
		for(int ii=0; ii<sz; ii++){
			UUIDConversion.toBytes(phyIds[ii],_bytes,16*ii);
		}
	}
	
	static public void fillFromStrings(byte[] bytes, String[] phyIds) {
		int sz = phyIds.length ;
		for(int ii=0; ii<sz; ii++){
			UUIDConversion.toBytes(phyIds[ii],bytes,16*ii);
		}
	}

	static public byte[] buildFromStrings(String[] phyIds) {
		UUIDList uuidList = newEmptyList(phyIds.length);
		uuidList.fillFromStrings(phyIds);
		return uuidList.getRaw();
	}
	
	/**
	 * The ids are laid out in the collection's iteration order.
	 */
	static public byte[] buildFromStrings(Collection<String> phyIdsL) {
		UUIDList uuidList = newEmptyList(phyIdsL.size());
		String[] phyIdsA = new String[phyIdsL.size()];
		phyIdsL.toArray(phyIdsA);
		uuidList.fillFromStrings(phyIdsA);
		return uuidList.getRaw();
	}
	

	public String getAsString(int idx) {
		return UUIDConversion.toString(_bytes, 16*idx);
	}

	static public String getAsString(byte[] bytes, int idx) {
		return UUIDConversion.toString(bytes, 16*idx);
	}
	
	/**
	 * Ids are joined with no separator; toReadableString adds "|" after each id, including the
	 * last.
	 */
	@Override
	public String toString() {
		
		String res = new String();
		for(int ii =0; ii<_bytes.length;ii+=16) {
			res = res + UUIDConversion.toString(_bytes, ii);			
		}
		
		
		return res;
	}

	public String toReadableString() {
		
		String res = new String();
		for(int ii =0; ii<_bytes.length;ii+=16) {
			res = res + UUIDConversion.toString(_bytes, ii) +"|";			
		}
		
		
		return res;
	}
}
