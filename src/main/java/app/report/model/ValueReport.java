/*
 * Measurement report: a double value with unit, a count and a rate, plus name, description, tag,
 * type and extra strings. Every setter stores its argument unchanged and returns this, so a report
 * can be built in one chained expression, for example new
 * ValueReport().setName(n).setValue(12.5).setUnit(u).
 */
package app.report.model;

public class ValueReport{
  public String name;
  public String type;
  public String desc;
  public double value;
  public String unit;
  public int count;
  public String tag;
  public double rate;
  public String extra;

  public ValueReport setDesc(String desc) {
    this.desc = desc;
    return this;
  }

  public ValueReport setName(String name) {
    this.name = name;
    return this;
  }

  /**
   * rate is stored as given; nothing here relates it to value or count.
   */
  public ValueReport setRate(double rate) {
    this.rate = rate;
    return this;
  }

  public ValueReport setValue(double value) {
    this.value = value;
    return this;
  }

  public ValueReport setCount(int count) {
    this.count = count;
    return this;
  }

  public ValueReport setExtra(String extra) {
    this.extra = extra;
    return this;
  }

  public ValueReport setTag(String tag) {
    this.tag = tag;
    return this;
  }

  public ValueReport setType(String type) {
    this.type = type;
    return this;
  }

  public ValueReport setUnit(String unit) {
    this.unit = unit;
    return this;
  }
}
