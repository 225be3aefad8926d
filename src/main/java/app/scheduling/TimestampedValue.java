/*
 * Immutable pair of a millisecond timestamp and a value, with equality based on both parts.
 */
package app.scheduling;

public final class TimestampedValue<T> {

    public final T value;

    public final long timestampMillis;

    public TimestampedValue(long timestampMillis, T value) {
        this.value = value;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof TimestampedValue)) {
            return false;
        }
        TimestampedValue rhs = (TimestampedValue) object;
        // Two instances are equal when their timestamps match and their values are both null, the
        // same object, or equal by equals.
        return timestampMillis == rhs.timestampMillis && (value == rhs.value || (value != null && value.equals(rhs.value)));
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit timestamp into an int the same way Long.hashCode does, then mixes in
        // the value's hash, using 0 for a null value.
        int hash = 31 + (int) (timestampMillis ^ (timestampMillis >>> 32));
        return 31 * hash + (value == null ? 0 : value.hashCode());
    }

    public long getTimestampMillis() {
        return this.timestampMillis;
    }

    public T getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        // value.toString is called directly, so a null value throws NullPointerException here.
        return String.format("Timestamped(timestampMillis = %d, value = %s)", this.timestampMillis, this.value.toString());
    }

}
