/*
 * Declares the operations for writing one address division as text in a given radix: digit counts,
 * a bound check, and standard or lower-value strings appended to a builder.
 */
package net.ip.format;

import inet.ipaddr.format.util.AddressSegmentParams;

public interface DivisionStringFormat {

	int getDigitCount(int radix);
	int getMaxDigitCount(int radix);
	boolean isBoundedBy(int max);
	int getStandardString(int radix, AddressSegmentParams options, StringBuilder builder);
	int getLowerStandardString(int radix, AddressSegmentParams options, StringBuilder builder);

}
