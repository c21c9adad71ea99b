/*
 * Supplies one integer chart value: getData casts the Callable's result to int and wraps it under
 * "value", or returns null for zero so buildJson emits no chart.
 */
package com.garnetor.chart;

import com.garnetor.metrics.json.ChartData;
import com.garnetor.metrics.json.ChartJsonBuilder;
import lombok.SneakyThrows;

import java.util.concurrent.Callable;

public final class IntegerChart extends CustomChart {

  private final Callable callable;

  public IntegerChart(String chartId, Callable callable) {
    super(chartId);
    this.callable = callable;
  }

  /**
   * Checked exceptions from call() propagate undeclared; buildJson catches them as Throwable, so a
   * failing callable also yields a null chart.
   */
  @SneakyThrows
  @Override
  protected final ChartData getData() {
    int value = (int) callable.call();
    if (value == 0) {
      // A value of zero yields no chart data.
      return null;
    }

    return new ChartJsonBuilder().add("value", value).build();
  }
}
