/*
 * Formats a division series into a StringBuilder by forwarding all text output to a SegmentWriter.
 * The constructor gives the writer the series string as its prefix before any append can run.
 * appendAddress then picks one of two writer calls based on the compact flag, and toString runs it
 * on a fresh builder.
 */
package app.format;

import inet.ipaddr.format.string.IPAddressStringDivisionSeries;
import inet.ipaddr.format.util.IPAddressPartConfiguredString;
import inet.ipaddr.format.util.IPAddressStringWriter;

public class AddressFormatter<T extends IPAddressStringDivisionSeries, P extends IPAddressStringWriter<T>, S extends IPAddressPartConfiguredString<T, P>>{
    public final boolean compact;
    public final S series;
    public final SegmentWriter writer;

    public AddressFormatter(S series, boolean isCompress, SegmentWriter writer) {
        this.series = series;
        this.writer = writer;
        compact = isCompress;
        // Runs once per formatter, before any append; appendAddress still fetches the series
        // string again and passes it explicitly on every call.
        writer.setPrefix(series.getString());
    }

    public StringBuilder appendAddress(StringBuilder builder, String separator) {
        String prefix = series.getString();
        // Compact output goes through writer.appendBody with the prefix only. Otherwise
        // writer.appendSegment also receives the series' trailing separator data.
        if (compact) {
            appendPrefixed(builder, separator, prefix);
        } else {
            // Passes the trailing segment separator as the zero char and the trailing separator
            // count + 1 as the count, so that count is taken as the last index; with 7 the count is 8.
            appendRangeWith(
                    builder,
                    separator,
                    series.getTrailingSegmentSeparator(),
                    series.getTrailingSeparatorCount() + 1,
                    prefix
            );
        }
        return builder;
    }

    /**
     * A plain forward to writer.appendRepeated; unlike appendAddress, it does not return the
     * builder.
     */
    public void appendDivision(StringBuilder builder, String separator, char zeroChar, int count) {
        writer.appendRepeated(builder, separator, zeroChar, count);
    }

    public void appendLastDivision(StringBuilder builder, String separator, char zeroChar, int count) {
        writer.appendTrailer(builder, separator, zeroChar, count);
    }

    public void appendPrefixed(StringBuilder builder, String separator, String prefix) {
        writer.appendBody(builder, separator, prefix);
    }

    public void appendRangeWith(StringBuilder builder, String separator, char zeroChar, int count, String prefix) {
        writer.appendSegment(builder, separator, zeroChar, count, prefix);
    }

    @Override
    public String toString() {
        // The separator is fixed to "COLUMN" here, so toString output depends only on the series,
        // the compact flag and the writer.
        return appendAddress(
                new StringBuilder(),
                "COLUMN"
        ).toString();
    }
}
