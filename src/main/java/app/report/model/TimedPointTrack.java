/*
 * TimeRecord that also collects PointDetail entries in a list tolerating concurrent access.
 */
package app.report.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TimedPointTrack extends TimeRecord {
  public final List<PointDetail> point = new CopyOnWriteArrayList<>();
}
