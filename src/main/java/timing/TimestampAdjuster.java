package timing;

import com.otaliastudios.transcoder.common.TrackType;

/**
 * Simple interface to implement in order to adjust the timestamps of presentation times.
 */
public interface TimestampAdjuster {

  /**
   * This is called to obtain the new PTS of this sample.
   *
   * @param trackType track type
   * @param pts       presentationTime
   * @return adjusted presentationTime
   */
  long adjustTimestamp(
      TrackType trackType,
      long pts);
}
