package com.ixdaro.tech.core.internal.metrics;

import com.ixdaro.tech.core.internal.observability.Observability;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.Meter;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.function.Function;

/** Sends metrics through the OpenTelemetry instance of {@link Observability}. */
public final class MetricsUtil {

  /**
   * Name and tags of a gauge; two equal infos name the same gauge.
   *
   * @param name the metric name
   * @param tags the metric attributes
   */
  public record GaugeInfo(String name, Map<String, String> tags) {}

  private MetricsUtil() {}

  private static Meter meter() {
    return Observability.getEffectiveOtelInstance().getMeter(Observability.AP_OTEL_SCOPE);
  }

  private static Attributes toAttributes(final Map<String, String> tags) {
    final AttributesBuilder builder = Attributes.builder();
    if (tags != null) {
      tags.forEach(builder::put);
    }
    return builder.build();
  }

  /**
   * Adds one to a sum.
   *
   * @param name the metric name
   * @param tags the metric attributes
   */
  public static void sendSum(final String name, final Map<String, String> tags) {
    sendSum(name, tags, 1L);
  }

  /**
   * Adds a value to a sum.
   *
   * @param name the metric name
   * @param tags the metric attributes
   * @param value the added value
   */
  public static void sendSum(final String name, final Map<String, String> tags, final long value) {
    meter().counterBuilder(name).build().add(value, toAttributes(tags));
  }

  /**
   * Records a value in a histogram.
   *
   * @param name the metric name
   * @param tags the metric attributes
   * @param value the recorded value
   */
  public static void sendHistogram(
      final String name, final Map<String, String> tags, final long value) {
    meter().histogramBuilder(name).ofLongs().build().record(value, toAttributes(tags));
  }

  /**
   * Registers a gauge read from an object; the object is only weakly held.
   *
   * @param info name and tags of the gauge
   * @param target the object the value is read from
   * @param reader reads the value (NaN when there is none)
   * @return closing it removes the gauge
   */
  public static <T> AutoCloseable registerGauge(
      final GaugeInfo info, final T target, final Function<? super T, ? extends Number> reader) {
    final WeakReference<T> ref = new WeakReference<>(target);
    final Attributes attributes = toAttributes(info.tags());
    return meter()
        .gaugeBuilder(info.name())
        .buildWithCallback(
            measurement -> {
              final T t = ref.get();
              if (t != null) {
                final Number value = reader.apply(t);
                if (value != null && !Double.isNaN(value.doubleValue())) {
                  measurement.record(value.doubleValue(), attributes);
                }
              }
            });
  }
}
