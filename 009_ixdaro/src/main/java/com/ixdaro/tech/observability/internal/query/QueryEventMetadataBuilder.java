package com.ixdaro.tech.observability.internal.query;

import com.ixdaro.tech.observability.private_.query.QueryEventMetadataBuilderImpl;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Manages the context in which queries are being executed. The relevant data to be added later to
 * the logs is stored in a {@link InheritableThreadLocal}.
 *
 * <p>Use {@link #runWithMetadata(QueryEventMetadataAttribute, Runnable)}/{@link
 * #runWithMetadata(QueryEventMetadataAttribute, Supplier)} to run some code with some metadata in
 * context (possibly nested).
 *
 * @see QueryEventMetadataAttribute
 */
public class QueryEventMetadataBuilder {

  /**
   * One shared instance, so every caller reads and writes the same inheritable thread-local
   * context.
   */
  private static final QueryEventMetadataBuilderImpl INSTANCE =
      new QueryEventMetadataBuilderImpl();

  private QueryEventMetadataBuilder() {
    // utility class
  }

  /**
   * Runs the given runnable with the given context value in context. It is automatically removed
   * from context when the runnable completes.
   *
   * <p>Note that each layer in a series of nested calls to this method overrides the context from
   * the previous layer.
   *
   * @param metadataAttribute The context attribute to add for the duration of the runnable
   * @param runnable The runnable to run with the given metadata attribute
   */
  public static void runWithMetadata(
      final QueryEventMetadataAttribute metadataAttribute, final Runnable runnable) {
    // On return, the attribute's previous value for this key is restored, or the key is removed if
    // it had none.
    INSTANCE.runWithMetadata(metadataAttribute, runnable);
  }

  /**
   * Runs the given supplier with the given context value in context. It is automatically removed
   * from context when the runnable completes.
   *
   * <p>Note that each layer in a series of nested calls to this method overrides the context from
   * the previous layer.
   *
   * @param metadataAttribute The context attribute to add for the duration of the supplier
   * @param supplier The supplier to run with the given metadata attribute
   * @return The result of the supplier
   */
  public static <T> T runWithMetadata(
      final QueryEventMetadataAttribute metadataAttribute, final Supplier<T> supplier) {
    // An exception from the supplier propagates after the context has been restored.
    return INSTANCE.runWithMetadata(metadataAttribute, supplier);
  }

  /**
   * Returns the metadata in context, which is intended to be added to all data transmitted for
   * which the caller thread is responsible.
   *
   * @return The metadata in context
   */
  public static Map<String, String> getMetadata() {
    // Returns a copy. Changing it never alters the context of the calling thread.
    return INSTANCE.getMetadata();
  }
}
