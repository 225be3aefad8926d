package net.ip.format;

import inet.ipaddr.format.util.e_2;

public interface PrefixedDivisionStringFormat extends DivisionStringFormat {
	public int getBitCount();
	/**
	 * The boxed Integer return type allows a null prefix length.
	 */
	public Integer getDivisionPrefixLength();
	public boolean isSinglePrefixBlock();
	public int getPrefixAdjustedRangeString(int radix, e_2 options, StringBuilder builder);
}
