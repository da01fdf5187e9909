package com.ixdaro.vallarel.application.internal.loading;

import com.ixdaro.vallarel.application.api.loading.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/** The fields of a loaded table and their types, in order. */
public final class Schema {

  private final Map<String, Type> fields;

  /**
   * @param fields the type of each field, in field order
   */
  public Schema(final Map<String, Type> fields) {
    this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
  }

  /**
   * @param action called with the name and the type of each field, in field order
   */
  public void forEachField(final BiConsumer<String, Type> action) {
    this.fields.forEach(action);
  }

  @Override
  public String toString() {
    return "Schema" + this.fields;
  }
}
