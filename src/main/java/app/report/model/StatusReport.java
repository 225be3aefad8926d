/*
 * Status report with name, type, integer code and message; each setter returns this so calls
 * chain, as in new StatusReport().setName(n).setCode(1).
 */
package app.report.model;

public class StatusReport {
  public String name;
  public String type;
  public int code;
  public String message;

  public StatusReport setName(String name) {
    this.name = name;
    return this;
  }

  public StatusReport setType(String type) {
    this.type = type;
    return this;
  }

  public StatusReport setCode(int code) {
    this.code = code;
    return this;
  }

  public StatusReport setMessage(String message) {
    this.message = message;
    return this;
  }
}
