package com.garnetor.chart;

import com.garnetor.metrics.json.ChartData;
import com.garnetor.metrics.json.ChartJsonBuilder;

import java.util.function.BiConsumer;

public abstract class CustomChart {

  private final String chartId;

  protected CustomChart(String chartId) {
    if (chartId == null) {
      throw new IllegalArgumentException("chartId must not be null");
    }
    this.chartId = chartId;
  }

  /**
   * Builds the JSON object of this chart.
   *
   * @return The chart object or {@code null} if the chart has no data.
   */
  public final ChartData buildJson(BiConsumer consumer, boolean logErrors) {
    ChartJsonBuilder builder = new ChartJsonBuilder();

    // Add the id of the chart
    builder.add("chartId", chartId);

    // Any exception or error from getData drops this chart instead of propagating; it is reported
    // only when logErrors is set.
    try {
      ChartData data = getData();
      // No data, so there is no chart object
      if (data == null) {
        return null;
      }
      builder.add("data", data);
    } catch (Throwable t) {
      if (logErrors) {
        consumer.accept("Failed to get data for custom chart with id " + chartId, t);
      }
      return null;
    }

    return builder.build();
  }

  protected abstract ChartData getData();
}
