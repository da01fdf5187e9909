/*
 * Keeps each thread's query metadata as a name-to-value map and sets one entry only while a
 * callback runs, then puts back the value it replaced or removes the entry. A new thread starts
 * with a copy of its parent's map, and getMetadata hands out a copy, so no caller holds the live
 * map.
 */
package com.ixdaro.tech.observability.private_.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.query.QueryEventMetadatum;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class QueryEventMetadataBuilderImpl {
  private final InheritableThreadLocal<Map<String, String>> metadata =
      new InheritableThreadLocal<>() {
        @Override
        protected Map<String, String> initialValue() {
          return new HashMap<>();
        }

        @Override
        protected Map<String, String> childValue(Map<String, String> parentValue) {
          // Copying keeps changes made in a child thread from reaching the parent's map.
          return new HashMap<>(parentValue);
        }
      };

  public void runWithMetadata(QueryEventMetadatum metadatum, Runnable runnable) {
    runWithMetadata(metadatum, () -> {
      runnable.run();
      return null;
    });
  }

  public <ReturnType> ReturnType runWithMetadata(QueryEventMetadatum metadatum, Supplier<ReturnType> supplier) {
    final Map<String, String> attributes = metadata.get();
    final String attributeName = metadatum.name();
    // put returns the replaced value, or null when the name was unset.
    final String oldValue = attributes.put(attributeName, metadatum.value());
    final ReturnType supplierResult;
    final String removedValue;
    try {
      supplierResult = supplier.get();
    } finally {
      if (oldValue != null) {
        removedValue = attributes.put(attributeName, oldValue);
      } else {
        removedValue = attributes.remove(attributeName);
      }
    }
    // The values are compared by reference, so only the same String instance passes. If the
    // supplier threw, this check never runs.
    if (removedValue != metadatum.value()) {
      throw new IxdaRoRuntimeException(
          "Expected metadatum '"
              + attributeName
              + "' to have value '"
              + metadatum.value()
              + "' but found '"
              + removedValue
              + "'");
    }
    return supplierResult;
  }

  public Map<String, String> getMetadata() {
    return new HashMap<>(metadata.get());
  }
}
