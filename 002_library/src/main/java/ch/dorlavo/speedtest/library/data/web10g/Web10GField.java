/*
 * Holds one named series of long values keyed by a double time: put replaces the value at a time,
 * add sums into it, and getFinalValue returns the value stored at the largest time.
 */
package ch.dorlavo.speedtest.library.data.web10g;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Web10GField {
  private final String name;
  private final HashMap<Double, Long> values;

  public Web10GField(String fieldName) {
    this.name = fieldName;
    this.values = new HashMap<>();
  }

  public String getName() {
    return this.name;
  }

  public Map<Double, Long> getValues() {
    return this.values;
  }

  public void put(double time, long value) {
    this.values.put(time, value);
  }

  public void add(double time, long value) {
    Long previousValue = values.getOrDefault(time, 0L);
    this.values.put(time, previousValue + value);
  }

  public Optional<Long> getFinalValue() {
    if (this.values.isEmpty()) {
      return Optional.empty();
    }

    // Map keys are unique, so the largest time maps to exactly one value, and the empty case has
    // already returned.
    double maxTime = this.values.keySet().stream().mapToDouble(d -> d).max().getAsDouble();

    return Optional.of(this.values.get(maxTime));
  }
}
