/*
 * Adds bit width, a boxed division prefix length, a single-prefix-block test and a prefix-adjusted
 * range string to the division string contract.
 */
package net.ip.format;

import inet.ipaddr.format.util.AddressSegmentParams;

public interface PrefixedDivisionStringFormat extends DivisionStringFormat {
	public int getBitCount();
	public Integer getDivisionPrefixLength();
	public boolean isSinglePrefixBlock();
	public int getPrefixAdjustedRangeString(int radix, AddressSegmentParams options, StringBuilder builder);
}
