package timing;

import com.otaliastudios.transcoder.common.TrackType;

/**
 * A {@link TimestampAdjuster} that returns the timestamp unchanged.
 */
public class PassThroughTimestamper implements TimestampAdjuster {
  @Override
  public long adjustTimestamp(
      TrackType trackType,
      long presentationTimeUs) {
    // Presentation times pass through unchanged for every track type.
    return presentationTimeUs;
  }
}
