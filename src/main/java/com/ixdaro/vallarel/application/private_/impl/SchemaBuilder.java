package com.ixdaro.vallarel.application.private_.impl;

import com.ixdaro.vallarel.application.api.loading.Type;
import com.ixdaro.vallarel.application.internal.loading.Schema;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds a {@link Schema} field by field. */
public final class SchemaBuilder {

  private final Map<String, Type> fields = new LinkedHashMap<>();

  private SchemaBuilder() {}

  /**
   * @return a builder of a schema without fields
   */
  public static SchemaBuilder startBuilding() {
    return new SchemaBuilder();
  }

  /**
   * Adds a field, or changes the type of a field already added.
   *
   * @param name the name of the field
   * @param type its type
   * @return this builder
   */
  public SchemaBuilder withField(final String name, final Type type) {
    this.fields.put(name, type);
    return this;
  }

  /**
   * @return the schema of the fields added
   */
  public Schema build() {
    return new Schema(this.fields);
  }
}
