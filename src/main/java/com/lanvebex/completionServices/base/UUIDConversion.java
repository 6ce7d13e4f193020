/*
 * Converts hex id strings to 16-byte big-endian arrays and back to 32 upper-case hex characters,
 * either into a new array or buffer or into a slot of a caller's array.
 */
package com.lanvebex.completionServices.base;

import java.math.BigInteger;

public class UUIDConversion {

	public static byte[] toBytes(String sHexId)
	{
		// toByteArray gives minimal two's-complement bytes, which may be fewer than 16 or include
		// an extra leading sign byte. Copying to the tail pads and trims: "FF" yields [00,FF] and
		// fills bytes[14]=0 and bytes[15]=FF.
		BigInteger bi = new BigInteger(sHexId, 16);
		byte tmpBytes[] = bi.toByteArray();
		
		//Ensures the right byte array
		byte bytes[] = new byte[16];
		int startIdx = Math.max(0, tmpBytes.length -16);
		for(int ii=startIdx; ii<tmpBytes.length;ii++) {
			bytes[ii-tmpBytes.length+16] = tmpBytes[ii];
		}
		return bytes;
	}
	
	/**
	 * Only the value's own bytes are written into the 16-byte slot at offset, so leading bytes
	 * keep their prior value; zeroed arrays from UUIDList.newEmptyList meet this.
	 */
	public static void toBytes(String sHexId, byte[] bytes, int offset)
	{
		BigInteger bi = new BigInteger(sHexId, 16);
		byte tmpBytes[] = bi.toByteArray();
		
		//Ensures the right byte array
		int startIdx = Math.max(0, tmpBytes.length -16);
		for(int ii=startIdx; ii<tmpBytes.length;ii++) {
			bytes[offset+ii-tmpBytes.length+16] = tmpBytes[ii];
		}
	}

	public static String toString(byte[] bytes)
	{
		return toString(bytes,0);
	}
	
	static final String digitsHex = "0123456789ABCDEF";
	public static String toString(byte[] bytes, int offset)
	{
		StringBuffer sb = new StringBuffer(32);
		for(int jj = 0; jj < 16; jj++)
		{
			// A byte is sign-extended to int before the shift, and the 0x0f mask keeps just the
			// nibble: byte AB (-85) gives 'A' then 'B'.
			sb.append(digitsHex.charAt((bytes[offset+jj] >>> 4) & 0x0f));
			sb.append(digitsHex.charAt(bytes[offset+jj] & 0x0f));
		}
		
		return sb.toString();
	}
	
	/**
	 * Appends into the caller's buffer, so several ids can be written without building a new
	 * string each time.
	 */
	public static void toString(byte[] bytes, int offset, StringBuffer sb)
	{
		for(int jj = 0; jj < 16; jj++)
		{
			sb.append(digitsHex.charAt((bytes[offset+jj] >>> 4) & 0x0f));
			sb.append(digitsHex.charAt(bytes[offset+jj] & 0x0f));
		}
	}
}
