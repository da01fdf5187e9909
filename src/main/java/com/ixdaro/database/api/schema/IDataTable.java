package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.List;

/**
 * The {@link IDataTable} interface specifies all the behaviors a database table should have.
 *
 * @see IDataTableField
 */
public interface IDataTable {

  /**
   * Returns the name of the table.
   *
   * @return the name of the table
   */
  String getName();

  /**
   * Returns the names of key fields on the table.
   *
   * @return the names of key fields on the table
   */
  List<String> getKeyFieldNames();

  /**
   * Returns the fields of the record format.
   *
   * @return the fields of the record format
   */
  List<? extends IDataTableField> getFields();

  /**
   * Returns all the field names.
   *
   * @return all the field names
   */
  default List<String> getFieldNames() {
    // Names come back in the order of getFields(), and repeated names are kept.
    return this.getFields().stream()
        .map(IDataTableField::getName)
        .toList();
  }

  /**
   * Returns the field with the given name.
   *
   * @param fieldName the name of the field
   * @return the field with the given name
   * @throws NotFoundException if no field with the given name is found
   */
  default IDataTableField getField(String fieldName) {
    // If names repeat, the first matching field wins. The error lists every available name to help
    // spot typos.
    return this.getFields().stream()
        .filter(f -> f.getName().equals(fieldName))
        .findFirst()
        .orElseThrow(() -> new NotFoundException(
            "No field " + fieldName + " in table " + getName() + ", available fields: " + getFieldNames() + "."));
  }

  /**
   * Gets the index of the given field.
   *
   * @param fieldName the name of the field
   * @return the index of the field with the given name or -1 if it is not found
   */
  default int getFieldIndex(String fieldName) {
    // This is the position in getFields(), so it can index a record of this table. For repeated
    // names it is the first one.
    return this.getFieldNames().indexOf(fieldName);
  }

  /**
   * Checks whether the table has a field with the given name.
   *
   * @param fieldName the name of the field
   * @return true if the table has a field with the given name
   */
  default boolean hasField(String fieldName) {
    // A null name throws NullPointerException when the method reference is bound, even on a table
    // with no fields.
    return this.getFields().stream().map(IDataTableField::getName).anyMatch(fieldName::equals);
  }

}
