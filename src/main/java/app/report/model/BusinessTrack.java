/*
 * Timing record for one business flow, tagged with a type fixed at construction, collecting stage
 * points in a list that tolerates concurrent adds and iteration.
 */
package app.report.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BusinessTrack extends TimeRecord {
  public final List<StagePointDetail> point = new CopyOnWriteArrayList<>();
  public final String bussinessType;

  public BusinessTrack(String bussinessType) {
    this.bussinessType = bussinessType;
  }
}
