package net.ip.format;

import inet.ipaddr.format.string.IPAddressStringDivisionSeries;

public final class DivisionFormats {
	
	/**
	 * Static entry point; i is passed unchanged to the series.
	 */
	public static DivisionStringFormat getDivision(IPAddressStringDivisionSeries series, int i) {
		return series.getDivision_4(i);
	}
	
}
