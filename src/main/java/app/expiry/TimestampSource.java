package app.expiry;

import util.Optional;

/**
 * A store of timestamps that can also report the newest one.
 */
public interface TimestampSource extends RecordStore<Long> {
    Optional<Long> latest();
}
