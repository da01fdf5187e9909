package com.ixdaro.tech.observability.private_.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.query.QueryEventMetadataAttribute;

import java.util.HashMap;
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
public class QueryEventMetadataBuilderImpl {

  /**
   * Each thread has its own map. A thread created from another starts with a copy of its creator's
   * map, taken when the thread is created.
   */
  private final InheritableThreadLocal<Map<String, String>> metadata =
      new InheritableThreadLocal<>() {

        @Override
        protected Map<String, String> initialValue() {
          // Each thread starts with its own empty mutable map.
          return new HashMap<>();
        }

        @Override
        protected Map<String, String> childValue(final Map<String, String> parentValue) {
          // Copied so that a child thread's puts and removes never reach the parent's map. Later
          // changes in the parent are not seen by the child.
          final var childValue = new HashMap<>(parentValue);
          return childValue;
        }
      };

  /**
   * Runs the given runnable with the given context value in context. It is automatically removed
   * from context when the runnable completes.
   *
   * <p>Note that each layer in a series of nested calls to this method overrides the context from
   * the previous layer.
   *
   * @param metadataAttribute The context attribute to add for the duration of the runnable
   * @param runnable The runnable to run with the given metadata attribute
   * @see #runWithMetadata(QueryEventMetadataAttribute, Supplier)
   */
  public void runWithMetadata(
      final QueryEventMetadataAttribute metadataAttribute, final Runnable runnable) {

    // Wraps the runnable as a supplier that returns null, so both overloads share the same restore
    // logic.
    runWithMetadata(
        metadataAttribute,
        () -> {
          runnable.run();
          return null;
        });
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
   * @see #runWithMetadata(QueryEventMetadataAttribute, Runnable)
   */
  public <T> T runWithMetadata(
      final QueryEventMetadataAttribute metadataAttribute, final Supplier<T> supplier) {
    // This is this thread's live map, mutated in place and not copied.
    final var contextAttributes = metadata.get();
    final var contextMetadataAttributeKey = metadataAttribute.name();

    // Put the metadata attribute in context
    final var previousValue =
        contextAttributes.put(contextMetadataAttributeKey, metadataAttribute.value());

    T result;
    String removedValue;

    // Restored in finally so the context is unwound even when the supplier throws.
    try {
      result = supplier.get();
    } finally {
      // When the runnable has completed, restore the previous context by putting the parent value
      // again or by removing the key
      removedValue =
          previousValue == null
              ? contextAttributes.remove(contextMetadataAttributeKey)
              : contextAttributes.put(contextMetadataAttributeKey, previousValue);
    }

    // Compared by reference, not equals: an equal but distinct string put by nested code also
    // throws. The check is only reached when the supplier returns normally.
    if (removedValue != metadataAttribute.value()) {
      throw new IxdaRoRuntimeException(
          "Expected metadataAttribute '"
              + contextMetadataAttributeKey
              + "' to have value '"
              + metadataAttribute.value()
              + "' but found '"
              + removedValue
              + "'");
    }

    return result;
  }

  /**
   * Returns the metadata in context, which is intended to be added to all data transmitted for
   * which the caller thread is responsible.
   *
   * @return The metadata in context
   */
  public Map<String, String> getMetadata() {
    // A copy, so callers can keep or modify it without affecting the live context.
    return new HashMap<>(metadata.get());
  }
}
