package com.ixdaro.database.api.selection.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.io.Serial;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;

/**
 * This class specifies which fields are selected from records of the base store.
 *
 * @see AliasedField
 */
@EqualsAndHashCode
public final class Selection implements ISelection {

  /**
   * Changing this value makes previously serialized selections fail to deserialize.
   */
  @Serial
  private static final long serialVersionUID = 60_000L;

  /** The name of the base table */
  protected String baseStore;
  /** The fields that are selected from the base store */
  protected List<AliasedField> fields;

  /**
   * Default constructor for deserialization.
   */
  public Selection() {
    // Nothing, reserved for deserialization
  }

  /**
   * Constructor.
   *
   * @param baseStore the name of the base table
   * @param fields    the selected fields
   */
  public Selection(String baseStore, List<AliasedField> fields) throws IllegalArgumentException {
    // Aliases are checked before any state is set. A null list fails on fields.size() with
    // NullPointerException.
    checkFields(fields);
    this.baseStore = baseStore;
    // The list is stored as given, not copied.
    this.fields = fields;
  }

  /**
   * Returns the name of the base table.
   *
   * @return the name of the base table
   */
  @Override
  public String getBaseStore() {
    return this.baseStore;
  }

  /**
   * Returns the fields that are selected from the base store.
   *
   * @return the fields that are selected
   */
  @Override
  public List<AliasedField> getFields() {
    return this.fields;
  }

  public void setBaseStore(String baseStore) {
    this.baseStore = baseStore;
  }

  public void setFields(List<AliasedField> fields) {
    this.fields = fields;
  }

  /**
   * Checks fields aliases.
   *
   * @throws IllegalArgumentException if 2 {@link AliasedField}s shares the same alias.
   */
  public static void checkFields(List<AliasedField> fields) throws IllegalArgumentException {

    // Each alias maps to the first field that used it.
    Map<String, AliasedField> aliases = new HashMap<>(fields.size());
    // A set, so that the first holder of an alias, added again on each later clash, is reported
    // once.
    Set<AliasedField> duplicatedFields = new HashSet<>();
    for (AliasedField f : fields) {
      // putIfAbsent returns the earlier field on a clash. For aliases a, b, a, both "a" fields are
      // reported.
      AliasedField old = aliases.putIfAbsent(f.getAlias(), f);
      if (old != null) {
        duplicatedFields.add(old);
        duplicatedFields.add(f);
      }
    }

    // Every clash is gathered before throwing, so one message lists them all. An empty list
    // passes.
    if (!duplicatedFields.isEmpty()) {
      throw new IllegalArgumentException("The following fields have the same alias(es): "
          + duplicatedFields
          + ". Please use unique aliases.");
    }
  }

  @Override
  public String toString() {
    // Only the number of fields is printed, which keeps the text short for large selections.
    return new ToStringBuilder(this)
        .append("base table", this.baseStore)
        .appendCount("fields", this.fields)
        .toString();
  }

}
