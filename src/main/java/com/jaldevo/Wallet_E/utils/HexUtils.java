/*
 * Converts between byte arrays and text in which each byte is two hex digits followed by one
 * space; output is uppercase, and input may be either case because toByteArray uppercases it
 * first.
 */
package com.jaldevo.Wallet_E.utils;

public final class HexUtils {
	
	public static boolean isHexDigit(char c) {
	    c = Character.toUpperCase(c);
	    if (c >= '0' && c <= '9') {
	      return true;
	    }
	    if (c >= 'A' && c <= 'F') {
	      return true;
	    }
	    return false;
	  }

	  public static int toInt(char c) {
	    if (!isHexDigit(c)) {
	      throw new IllegalArgumentException();
	    }
	    int v;
	    // Expects an uppercase digit, as toByteArray supplies: 'C' gives 'C' - 'A' + 10 = 12.
	    if (c <= '9') {
	      v = c - '0';
	    } else {
	      v = c - 'A' + 10;
	    }
	    return v;
	  }

	  public static byte[] toByteArray(String s) {
	    // The two extra spaces let the last pair omit its trailing space: "0A FF" becomes 7 chars,
	    // and 7 / 3 = 2 bytes from "0A " and "FF ". Any leftover shorter than a triple is ignored,
	    // and an empty string gives an empty array.
	    s = s + "  ";
	    char[] cs = s.toUpperCase().toCharArray();
	    byte[] buf = new byte[cs.length / 3];
	    for (int i = 0; i < buf.length; i++) {
	      char c1 = cs[i * 3];
	      char c2 = cs[i * 3 + 1];
	      char cd = cs[i * 3 + 2];
	      if (!isHexDigit(c1)) {
	        throw new IllegalArgumentException();
	      }
	      if (!isHexDigit(c2)) {
	        throw new IllegalArgumentException();
	      }
	      if (cd != 0x20) {
	        throw new IllegalArgumentException();
	      }
	      int v = toInt(c1) * 16 + toInt(c2);
	      buf[i] = (byte) v;
	    }
	    return buf;
	  }

	  public static String toString(final byte[] data, final int offset, final int length) {
	    final char hex[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	    char cs[] = new char[length * 3];
	    int offs = 0;
	    for (int i = 0; i < length; i++) {
	      // The byte is sign-extended before shifting, so the mask is needed: (byte)0xFF >> 4 is
	      // -1, and & 0x0F gives 15, or 'F'.
	      cs[offs++] = hex[(data[offset + i] >> 4) & 0x0F];
	      cs[offs++] = hex[(data[offset + i] >> 0) & 0x0F];
	      cs[offs++] = 0x20;
	    }
	    return new String(cs, 0, offs);
	  }

	  public static String toString(final byte[] data) {
	    return HexUtils.toString(data, 0, data.length);
	  }
}
