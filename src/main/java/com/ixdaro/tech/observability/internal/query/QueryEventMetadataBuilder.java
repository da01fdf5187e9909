package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.observability.private_.query.QueryEventMetadataBuilderImpl;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Builder-like class meant to set metadata for {@link
 * com.ixdaro.tech.observability.internal.query.QueryStartedEvent}s.
 */
public class QueryEventMetadataBuilder {

  /**
   * One shared instance is enough for all threads, because the per-thread metadata lives in a
   * thread local inside it.
   */
  private static final QueryEventMetadataBuilderImpl INSTANCE =
      new QueryEventMetadataBuilderImpl();

  /**
   * Only static entry points are offered, so the class cannot be instantiated.
   */
  private QueryEventMetadataBuilder() {
    super();
  }

  /**
   * Runs code with a metadatum attached whenever a query event is emitted on the current thread.
   *
   * <p>For example:
   *
   * <pre>{@code
   * QueryEventMetadataBuilder.runWithMetadata(
   *    API_TYPE, () -> { /actual code/ })
   * }</pre>
   *
   * @param metadatum the metadatum to add to query events recorded within the provided operation.
   * @param runnable the code to run with query events to which to attach the corresponding metadata.
   */
  public static void runWithMetadata(QueryEventMetadatum metadatum, Runnable runnable) {
    INSTANCE.runWithMetadata(metadatum, runnable);
  }

  /**
   * Runs code with a metadatum attached whenever a query event is emitted on the current thread.
   *
   * <p>For example:
   *
   * <pre>{@code
   * QueryEventMetadataBuilder.runWithMetadata(
   *    API_TYPE, () -> { /actual code/ })
   * }</pre>
   *
   * @param <ReturnType> Type of the value returned by the lambda.
   * @param metadatum the metadatum to add to query events recorded within the provided operation.
   * @param supplier the code to run with query events to which to attach the corresponding metadata.
   * @return The value returned by the lambda.
   */
  public static <ReturnType> ReturnType runWithMetadata(
      QueryEventMetadatum metadatum, Supplier<ReturnType> supplier) {
      // A nested call with the same metadatum name hides the outer value, and the outer value
      // comes back when the inner call returns.
      return INSTANCE.runWithMetadata(metadatum, supplier);
  }

  /**
   * @return The metadata set to be reported by
   *     {@link com.ixdaro.tech.observability.internal.query.QueryStartedEvent}s
   *     triggered from the current thread.
   */
  public static Map<String, String> getMetadata() {
    // This is a copy; changing it does not affect the metadata of the current thread.
    return INSTANCE.getMetadata();
  }
}
