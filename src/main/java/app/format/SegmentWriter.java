/*
 * Declares the output operations that AddressFormatter forwards to; setPrefix receives the series
 * string at construction, and each append method takes a builder and returns one.
 */
package app.format;

public interface SegmentWriter {
    void setPrefix(String prefix);
    StringBuilder appendRepeated(StringBuilder sb, String separator, char zeroChar, int count);
    StringBuilder appendTrailer(StringBuilder sb, String separator, char zeroChar, int count);
    StringBuilder appendSegment(StringBuilder sb, String separator, char zeroChar, int count, String prefix);
    StringBuilder appendBody(StringBuilder sb, String separator, String prefix);
}
