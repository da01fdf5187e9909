package com.ixdaro.database.datastore.private_.query.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.private_.IDatastoreSchemaVersion;
import com.ixdaro.database.datastore.private_.query.IOuterReferencePolicy;
import com.ixdaro.database.datastore.private_.query.IRecordQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/**
 * Internal implementation of {@link IRecordQuery}.
 */
public class RecordQuery implements IRecordQuery, Serializable {

  private static final long serialVersionUID = 7371857307597877128L;

  private final String storeName;

  private final int limit;

  private final ICondition condition;

  private final List<AliasedField> selectedFields;

  private final IOuterReferencePolicy outerReferencePolicy;

  /**
   * @param storeName The destination store
   * @param condition The filtering condition
   * @param selectedFields The fields to select
   */
  public RecordQuery(
      final String storeName,
      final ICondition condition,
      final List<AliasedField> selectedFields) {
    // A limit of 0 means the query fetches every matching record.
    this(storeName, condition, selectedFields, 0);
  }

  /**
   * @param storeName The destination store
   * @param condition The filtering condition
   * @param selectedFields The fields to select
   * @param limit A limit on the number of results to get, or 0 if all should be fetched
   */
  public RecordQuery(
      final String storeName,
      final ICondition condition,
      final List<AliasedField> selectedFields,
      final int limit) {
    // Defaults to WithoutOuterReference: auto detection is off and no outer references are forced.
    this(storeName, condition, selectedFields, new WithoutOuterReference(), limit);
  }

  /**
   * @param storeName The destination store
   * @param condition The filtering condition
   * @param selectedFields The fields to select
   * @param outerReferencePolicy policy to apply to outer references
   * @param limit A limit on the number of results to get, or 0 if all should be fetched
   */
  public RecordQuery(
      final String storeName,
      final ICondition condition,
      final List<AliasedField> selectedFields,
      final IOuterReferencePolicy outerReferencePolicy,
      final int limit) {
    this.storeName = storeName;
    this.limit = limit;
    this.condition = condition;
    // Validates aliases before any field list is stored, so a query with conflicting aliases is
    // never built. The list reference itself is kept as given.
    checkDuplicates(selectedFields);
    this.selectedFields = selectedFields;
    this.outerReferencePolicy = outerReferencePolicy;
    // Only negative values are rejected; 0 is accepted and means no limit.
    if (this.limit < 0) {
      throw new IllegalArgumentException(
          "Query result size limit should be positive, " + "use 0 to not limit result size.");
    }
  }

  /**
   * Checks that there are no fields with the same alias.
   *
   * @param selectedFields the selected fields to check.
   * @throws IllegalArgumentException thrown if two different {@link FieldPath}s share the same
   *     alias.
   */
  public static void checkDuplicates(Collection<AliasedField> selectedFields)
      throws IllegalArgumentException {
    // Sized to the number of fields, since each field adds at most one alias entry.
    final Map<String, FieldPath> fields = new HashMap<>(selectedFields.size());
    for (final AliasedField field : selectedFields) {
      // putIfAbsent keeps the first path seen for an alias. The same alias with an equal path is
      // accepted, so an exact duplicate selection passes; only two different paths under one alias
      // throw.
      final FieldPath previousPath = fields.putIfAbsent(field.getAlias(), field.getFieldPath());
      if (null != previousPath && !previousPath.equals(field.getFieldPath())) {
        throw new IllegalArgumentException(
            "2 selection fields with the same alias: " + field.getAlias() + " in " + selectedFields);
      }
    }
  }

  @Override
  public String getStoreName() {
    return this.storeName;
  }

  @Override
  public int getPartitionId() {
    // Always -1, whatever the store, condition or limit.
    return -1;
  }

  @Override
  public ICondition getCondition() {
    return this.condition;
  }

  @Override
  public int getLimit() {
    return this.limit;
  }

  @Override
  public List<AliasedField> getSelectedFields() {
    return this.selectedFields;
  }

  @Override
  public ListQuery toListQuery() {
    // The limit is passed through unchanged, so 0 still means no limit in the built ListQuery.
    return ListQuery.builder()
        .baseTable(getStoreName())
        .fields(getSelectedFields())
        .condition(getCondition())
        .limit(getLimit())
        .build();
  }

  @Override
  public String toString() {
    // The limit and the outer reference policy are not part of this text.
    return "RecordQuery on store "
        + this.storeName
        + " with condition: "
        + this.condition
        + " and fields: "
        + this.selectedFields;
  }

  @Override
  public IOuterReferencePolicy getOuterReferencePolicy() {
    return outerReferencePolicy;
  }

  /**
   * Common implementation of {@link IOuterReferencePolicy} with outer reference detection enabled
   * / disabled
   */
  @RequiredArgsConstructor
  protected abstract static class AOuterReferencePolicy implements IOuterReferencePolicy {
    /**
     * Value returned by autoDetectSimple, fixed at construction.
     */
    protected final boolean autoDetecting;

    @Override
    public boolean autoDetectSimple() {
      return autoDetecting;
    }
  }

  /** Implementation that uses auto simple reference detection */
  public static class AutoDetectOuterReference extends AOuterReferencePolicy {

    public AutoDetectOuterReference() {
      super(true);
    }

    @Override
    public Map<String, Set<String>> getForcedOuterReferences() {
      return Collections.emptyMap();
    }
  }

  /** Implementation that disable reference detection */
  public static class WithoutOuterReference extends AOuterReferencePolicy {

    public WithoutOuterReference() {
      super(false);
    }

    @Override
    public Map<String, Set<String>> getForcedOuterReferences() {
      return Collections.emptyMap();
    }
  }

  /** Configurable implementation, this allows to set the optional outer reference aspect */
  public static class OuterReferencePolicy extends AOuterReferencePolicy {

    /** Set of forced outer reference */
    private final Map<String, Set<String>> outerReferences;

    /**
     * @param autoDetecting if simple reference detection is enabled
     * @param outerReferences set of outer references
     */
    public OuterReferencePolicy(final boolean autoDetecting, Collection<String> outerReferences) {
      // A null collection yields an empty map of forced references.
      super(autoDetecting);
      final Map<String, Set<String>> map = new HashMap<>();
      if (outerReferences != null) {
        for (final String referenceExpression : outerReferences) {
          // The -1 limit keeps trailing empty strings, so an expression ending with the separator
          // still splits into two parts, the second one empty. More than one separator gives more
          // than two parts and is rejected.
          final String[] path =
              referenceExpression.split(DeprecatedDatabaseApi.PATH_SPLIT_PATTERN, -1);
          if (path.length != 2) {
            throw new IllegalArgumentException(
                "Invalid reference :"
                    + referenceExpression
                    + ". The reference must be given in the form "
                    + String.join(
                        IDatastoreSchemaVersion.PATH_SEPARATOR, "storeName", "referenceName"));
          }
          // Groups reference names by store: two references on the same store end up in one set,
          // and a repeated expression is only stored once.
          map.computeIfAbsent(path[0], unused -> new HashSet<>()).add(path[1]);
        }
      }
      // The outer map is read-only from here on.
      this.outerReferences = Collections.unmodifiableMap(map);
    }

    @Override
    public Map<String, Set<String>> getForcedOuterReferences() {
      return outerReferences;
    }
  }
}
