/*
 * Bundles one row of named long values with a double time offset; of copies the given map's
 * entries into the row's own HashMap, and the offset can still change later through setTimeOffset.
 */
package ch.dorlavo.speedtest.library.data.web10g;

import java.util.HashMap;
import java.util.Map;

public class Web10GRow {
  private final HashMap<String, Long> data;
  private double timeOffset;

  private Web10GRow(double timeOffset) {
    this.data = new HashMap<>();
    this.timeOffset = timeOffset;
  }

  public static Web10GRow of(Double ts, Map<String, Long> rowValues) {
    Web10GRow row = new Web10GRow(ts);
    row.data.putAll(rowValues);
    return row;
  }

  public HashMap<String, Long> getData() {
    return data;
  }

  public double getTimeOffset() {
    return timeOffset;
  }

  public void setTimeOffset(double timeOffset) {
    this.timeOffset = timeOffset;
  }
}
