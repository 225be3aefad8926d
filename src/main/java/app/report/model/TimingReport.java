/*
 * Timing report with id, name, start and end times, type, code, message and duration, filled
 * through chained setters that each return this. duration is a separate field: no setter derives
 * it from startTime and endTime, so a caller setting both times must set it too.
 */
package app.report.model;

public class TimingReport{
  public long id;
  public String name;
  public long startTime;
  public long endTime;
  public String type;
  public int code;
  public String message;
  public long duration;

  public TimingReport setId(long id) {
    this.id = id;
    return this;
  }

  /**
   * Stored as given and never checked against endTime minus startTime.
   */
  public TimingReport setDuration(long duration) {
    this.duration = duration;
    return this;
  }

  public TimingReport setType(String type) {
    this.type = type;
    return this;
  }

  public TimingReport setStartTime(long startTime) {
    this.startTime = startTime;
    return this;
  }

  public TimingReport setCode(int code) {
    this.code = code;
    return this;
  }

  public TimingReport setName(String name) {
    this.name = name;
    return this;
  }

  public TimingReport setEndTime(long endTime) {
    this.endTime = endTime;
    return this;
  }

  public TimingReport setMessage(String message) {
    this.message = message;
    return this;
  }
}
