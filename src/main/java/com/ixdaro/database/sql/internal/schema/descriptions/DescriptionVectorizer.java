/*
 * Rewrites a list of field descriptions in place. Numeric plain fields whose names end in the
 * delimiter and an integer are grouped by the name before it, and each group reaching the
 * settings' minimum size is replaced by one array field reading its columns in index order.
 */
package com.ixdaro.database.sql.internal.schema.descriptions;

import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Groups numeric columns named {@code prefix + delimiter + index} into one vector field named
 * {@code prefix}, when the discoverer settings ask for it and there are enough of them.
 */
public final class DescriptionVectorizer {

  private DescriptionVectorizer() {}

  /** Replaces, in the list, the columns of each vector by its vector field. */
  public static void autoVectorizeFieldsIfEnabled(
      final List<AInternalFieldDescription> fields, final DiscovererSettings settings) {
    // An empty delimiter also turns grouping off.
    if (!settings.useAutoVectorizer() || settings.autoVectorizerDelimiter().isEmpty()) {
      return;
    }
    final String delimiter = settings.autoVectorizerDelimiter();
    final Map<String, TreeMap<Integer, InternalFieldDescription>> candidates = new LinkedHashMap<>();
    for (final AInternalFieldDescription field : fields) {
      // The last delimiter splits the name, so with delimiter "_" the field "unit_price_3" joins
      // group "unit_price" at index 3. Requiring a position above 0 excludes names that start with
      // the delimiter, whose prefix would be empty.
      final int at = field.getLocalName().lastIndexOf(delimiter);
      if (!(field instanceof InternalFieldDescription plain) || at <= 0 || !isNumeric(field.getType())) {
        continue;
      }
      try {
        final int index = Integer.parseInt(field.getLocalName().substring(at + delimiter.length()));
        // The TreeMap orders elements by index, whatever their order in the list. A second name
        // parsing to an index already seen replaces the first, which then stays a plain field.
        candidates
            .computeIfAbsent(field.getLocalName().substring(0, at), k -> new TreeMap<>())
            .put(index, plain);
      } catch (final NumberFormatException e) {
        // not an element of a vector
      }
    }
    for (final var entry : candidates.entrySet()) {
      final TreeMap<Integer, InternalFieldDescription> elements = entry.getValue();
      if (elements.size() < settings.minThresholdForAutoVectorizer()) {
        continue;
      }
      // One float or double element makes the whole vector DOUBLE_ARRAY; otherwise it is
      // LONG_ARRAY.
      final boolean decimal =
          elements.values().stream().anyMatch(f -> isDecimal(f.getType().getContentType()));
      // The vector takes the place of its lowest-index element; since removal shortens the list,
      // the min keeps that position within bounds.
      final int position = fields.indexOf(elements.firstEntry().getValue());
      fields.removeAll(elements.values());
      fields.add(
          Math.min(position, fields.size()),
          VectorFieldDescription.builder()
              .localName(entry.getKey())
              .type(decimal ? StandardTypes.DOUBLE_ARRAY : StandardTypes.LONG_ARRAY)
              .externalFieldNames(
                  elements.values().stream().map(InternalFieldDescription::getExternalFieldName).toList())
              .build());
    }
  }

  private static boolean isNumeric(final IFieldType type) {
    return switch (type.getContentType()) {
      case INTEGER, LONG, FLOAT, DOUBLE -> true;
      default -> false;
    };
  }

  private static boolean isDecimal(final ContentType type) {
    return type == ContentType.FLOAT || type == ContentType.DOUBLE;
  }
}
