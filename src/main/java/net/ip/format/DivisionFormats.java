/*
 * Static helper that returns the division at index i of a division series by delegating to the
 * series.
 */
package net.ip.format;

import inet.ipaddr.format.string.IPAddressStringDivision;
import inet.ipaddr.format.string.IPAddressStringDivisionSeries;

public final class DivisionFormats {
	
	public static IPAddressStringDivision getDivision(IPAddressStringDivisionSeries series, int i) {
		return series.getDivision(i);
	}
	
}
