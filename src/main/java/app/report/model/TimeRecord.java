/*
 * Base timing fields: start, end, cost and next start time, all as longs.
 */
package app.report.model;

public class TimeRecord {
  public long startTime;
  public long endTime;
  public long cost;
  public long nextStartTime;
}
