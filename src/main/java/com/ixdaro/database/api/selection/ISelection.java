package com.ixdaro.database.api.selection;

import com.ixdaro.database.api.query.AliasedField;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This interface specifies which fields are selected from records of the base store.
 *
 * @see AliasedField
 */
public interface ISelection extends Serializable {

  /**
   * Returns the name of the base table.
   *
   * @return the name of the base table
   */
  String getBaseStore();

  /**
   * Returns the selected fields.
   *
   * @return the selected fields
   */
  List<AliasedField> getFields();

  /**
   * Returns the selected field with the given alias.
   *
   * @param alias the alias to match
   * @return the selected field with the given alias
   * @throws IllegalArgumentException if no field has the given alias
   */
  default AliasedField findFieldByAlias(String alias) {
    // findAny gives no guarantee which field is returned when several share the alias.
    return this.getFields().stream()
        .filter(f -> f.getAlias().equals(alias))
        .findAny()
        .orElseThrow(() -> new IllegalArgumentException("No field with alias " + alias + " in the selection"));
  }

  /**
   * Returns an alias-based view of the {@link #getFields() selected fields}.
   *
   * @return an alias-based view of the {@link #getFields() selected fields}
   */
  default Map<String, AliasedField> getFieldsByAlias() {
    // toUnmodifiableMap throws IllegalStateException if two fields share an alias. It throws
    // NullPointerException on a null alias.
    return this.getFields().stream()
        .collect(Collectors.toUnmodifiableMap(AliasedField::getAlias, Function.identity()));
  }

}
