package com.ixdaro.database.sql.internal.schema.descriptions;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A local table and the external table it reads.
 */
@Value
@Builder(toBuilder = true)
public class InternalTableDescription {

  /** Name of the table in the local schema. */
  String localName;

  ExternalTableDescription externalTableDescription;

  List<AInternalFieldDescription> fields;

  /** Local names of the key fields (empty when the table has no key). */
  @Builder.Default List<String> keyFields = List.of();

  /** @return the field of that local name, or {@code null} */
  public AInternalFieldDescription getField(final String localFieldName) {
    for (final AInternalFieldDescription field : fields) {
      if (field.getLocalName().equals(localFieldName)) {
        return field;
      }
    }
    return null;
  }
}
