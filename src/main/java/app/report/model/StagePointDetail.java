/*
 * A PointDetail that also names the stage it belongs to.
 */
package app.report.model;

public class StagePointDetail extends PointDetail {
  public String stage;
}
