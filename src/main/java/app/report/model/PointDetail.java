/*
 * One recorded point with its time, cost and description, all kept as strings.
 */
package app.report.model;

public class PointDetail {
  public String time;
  public String cost;
  public String desc;
}
