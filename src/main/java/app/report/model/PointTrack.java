/*
 * Generic track of points of type E between start and end time strings, which default to empty;
 * the point list allows concurrent adds and reads.
 */
package app.report.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PointTrack<E> {
  public String start_time = "";
  public final List<E> point = new CopyOnWriteArrayList<>();
  public String end_time = "";
}
