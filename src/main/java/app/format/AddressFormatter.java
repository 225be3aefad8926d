package app.format;

import inet.ipaddr.format.string.IPAddressStringDivisionSeries;
import inet.ipaddr.format.util.i0_2;
import inet.ipaddr.format.util.m0_2;

/**
 * Formats the divisions of series through a SegmentWriter, either compact or as a full range.
 */
public class AddressFormatter<T extends IPAddressStringDivisionSeries, P extends m0_2<T>, S extends i0_2<T, P>>{
    public final boolean compact;
    public final S series;
    public final SegmentWriter writer;

    public AddressFormatter(S series, boolean isCompress, SegmentWriter writer) {
        this.series = series;
        this.writer = writer;
        compact = isCompress;
        // The writer gets the series prefix up front, before any append call uses it.
        writer.setPrefix(series.b());
    }

    public StringBuilder appendAddress(StringBuilder builder, String separator) {
        String prefix = series.b();
        if (compact) {
            appendPrefixed(builder, separator, prefix);
        } else {
            // Passes c() as the zero char and d() + 1 as the count, so d() is taken as the last
            // index; with d() of 7 the count is 8.
            appendRangeWith(
                    builder,
                    separator,
                    series.c(),
                    series.d() + 1,
                    prefix
            );
        }
        return builder;
    }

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
        // The separator here is the literal "COLUMN", not a colon character.
        return appendAddress(
                new StringBuilder(),
                "COLUMN"
        ).toString();
    }
}
