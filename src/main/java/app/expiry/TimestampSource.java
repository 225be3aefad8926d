/*
 * A RecordStore of Long timestamps that can also return the newest one it holds, or empty.
 */
package app.expiry;

import com.quavatro.cyvozo.base.utils.common.func.Optional;

public interface TimestampSource extends RecordStore<Long> {
    Optional<Long> latest();
}
