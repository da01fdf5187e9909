package com.ixdaro.database.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Utils to validate the fields in a query builder */
public class QueryBuilderUtils {

  private QueryBuilderUtils() {}

  /**
   * Validates that the field paths are correct, i.e., they can be reached from the base table of
   * the query.
   *
   * @param fields The fields to check
   */
  public static void validateFields(
      IDatabaseSchema databaseSchema, String baseTable, Collection<AliasedField> fields) {
    // Runs only for its side effect. The first field that getField rejects stops the validation
    // with its exception.
    fields.stream()
        .map(AliasedField::getFieldPath)
        .map(fieldPath -> new ReachableField(baseTable, fieldPath))
        // throws an exception if not found
        .forEach(databaseSchema::getField);
  }

  /**
   * Give a set of aliases to all fields in a list based on their position.
   *
   * <p>The created aliases are in the form {@code <FIELD NAME>_<FIELD POSITION>}. So, for instance,
   * if the field is {@code parties.id} and it is the first field in the list, it will be aliased as
   * {@code id_0}.
   *
   * @param fields The fields to alias
   * @return The list of {@link AliasedField} with the position-based alias
   */
  public static List<AliasedField> toPositionalSelectionFields(List<FieldPath> fields) {
    // The position is the index in the input list, so fields sharing a name still get distinct
    // aliases. For example, a.id and b.id become id_0 and id_1.
    return StreamUtil.ofIndexes(fields)
        .mapToObj(
            i -> {
              FieldPath fieldPath = fields.get(i);
              return AliasedField.create(generateAlias(fieldPath, i), fieldPath);
            })
        .toList();
  }

  private static String generateAlias(FieldPath fieldPath, int position) {
    return fieldPath.getField() + "_" + position;
  }

  /**
   * Ensures that there are no duplicates among the aliases, as it is required by the query
   * processing. If any alias is duplicated, it adds to every alias a suffix indicating its
   * position to make them unique.
   *
   * <p>This will <b>not</b> modify the input list if all its elements have distinct aliases.
   *
   * @param aliasedFields The {@link AliasedField}s whose aliases to check
   * @return The list with the necessary aliases changes
   */
  public static List<AliasedField> deduplicateAliases(List<AliasedField> aliasedFields) {
    // Aliases that appear more than once.
    Set<String> duplicates =
        aliasedFields.stream()
            .map(AliasedField::getAlias)
            .collect(StreamUtil.toDuplicatesCollector());

    if (duplicates.isEmpty()) {
      // Returns the same list instance when no alias clashes.
      return aliasedFields;
    }

    // Once one duplicate exists, every alias gets its position suffix, not only the clashing ones.
    // For example, [x, x, y] becomes [x_0, x_1, y_2].
    return StreamUtil.ofIndexes(aliasedFields)
        .mapToObj(i -> reAlias(aliasedFields.get(i), i))
        .toList();
  }

  private static AliasedField reAlias(AliasedField aliasedField, int position) {
    String newAlias = aliasedField.getAlias() + '_' + position;
    return AliasedField.create(newAlias, aliasedField.getFieldPath());
  }
}
