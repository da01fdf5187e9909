package com.ixdaro.database.datastore.private_.query.plan.condition.impl;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.datastore.internal.IStoreMetadata;
import com.ixdaro.database.datastore.private_.query.plan.IStoreSearchBuilder;
import com.ixdaro.database.datastore.private_.query.plan.condition.IDictionaryOperand;
import com.ixdaro.database.datastore.private_.query.plan.condition.IOperand;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.api.IDictionaryProvider;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Holds the methods for the disjoined lookup plan building.
 */
@RequiredArgsConstructor
public class DisjoinedIndexLookupPlanner {

  private final IStoreMetadata store;

  private final IStoreSearchBuilder storeSearchBuilder;

  private final IDictionaryProvider storeDictionaries;

  /** The maximum number of allowed unique lookup for a condition. */
  private final int maxUniqueLookups =
      PropertyRegistry.getInteger(IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX, 10000);

  /** The maximum number of allowed lookup for a condition on the secondary partitioning. */
  private final int maxSecondaryLookups =
      PropertyRegistry.getInteger(IxdaRoProperty.MAX_LOOKUPS_ON_SECONDARY_INDEX, 1000);

  /** The maximum number of allowed fields with multiple values on range lookups */
  private final int maxRangeOperands =
      PropertyRegistry.getInteger(IxdaRoProperty.MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES, 10);

  /**
   * Builds lookup plans for all the disjoined conditions passed as parameters.
   *
   * @param conditions The conditions
   * @return the conditions for which a lookup has been planned.
   */
  protected Collection<ICondition> planDisjoinedLookups(Collection<ICondition> conditions) {
    // Planning registers lookups on storeSearchBuilder as a side effect of the filter, and toList
    // makes sure every condition is visited. Conditions that are not IBaseCondition are never
    // planned.
    return CollectionUtil.filterAndCast(conditions, IBaseCondition.class).stream()
        .filter(this::planDisjoinedLookupIfPossible)
        .map(ICondition.class::cast)
        .toList();
  }

  /**
   * Plans the given condition as a disjoined unique (or secondary) index lookup if possible.
   *
   * @param baseCondition The condition to plan.
   * @return true iff a lookup has been planned.
   */
  private boolean planDisjoinedLookupIfPossible(IBaseCondition baseCondition) {
    // Two implementations:
    // - one where the lookup is performed on the unique indexes
    // - one where the lookup is performed on the secondary indexes
    // The unique indexes are tried first; the secondary indexes are only tried
    // when no unique index has exactly the fields of the condition.
    if (isDisjunctionOfConjunction(baseCondition)) {

      // In this case, the condition will be a disjunction of conjunctions of condition.
      // Look the intersection of the conditions and its corresponding unique index.
      final int commonDisjunctiveUniqueIndex =
          getCommonSubConditionsIndex(baseCondition, store.getUniqueFields());
      // A value of -1 means no unique index has exactly the fields of the condition. Only in that
      // case are the secondary indexes tried.
      if (commonDisjunctiveUniqueIndex != -1) {
        // Plan a lookup on the unique index
        return planDisjoinedUniqueIndexLookupIfPossible(baseCondition, commonDisjunctiveUniqueIndex);
      } else {
        // Look in the secondary indexes for one matching the common disjunctive index.
        final int commonDisjunctiveSecondaryIndex =
            getCommonSubConditionsIndex(baseCondition, store.getSecondaryFields());
        if (commonDisjunctiveSecondaryIndex != -1) {
          // Secondary index found. Compute the disjoined lookup if allowed.
          return planDisjoinedSecondaryIndexLookupIfPossible(
              baseCondition, commonDisjunctiveSecondaryIndex);
        }
      }
    }
    return false;
  }

  /**
   * Add to the secondary indexes lookup, the given condition if it is allowed.
   *
   * @param baseCondition the conditions to be added to the look up.
   * @param commonDisjunctiveIndex that index on secondary store for the
   *     lookup.
   * @return true iff the condition has been considered for and was added to a secondary index
   *     lookup.
   */
  private boolean planDisjoinedSecondaryIndexLookupIfPossible(
      IBaseCondition baseCondition, int commonDisjunctiveIndex) {
    // There is one operand array per OR branch, in the branch order of getSubConditions, arranged
    // by the fields of the chosen index.
    final List<IDictionaryOperand[]> subConditionsOperands =
        extractSubConditionsOperandsConjunctively(
            baseCondition, store.getSecondaryFields()[commonDisjunctiveIndex]);

    final List<RangeLookupChecker> rangeOperandsCheckers =
        subConditionsOperands.stream()
            .map(operands -> new RangeLookupChecker(operands, maxSecondaryLookups))
            .collect(Collectors.toList());

    // When no branch has a multi-valued operand, a plain lookup is added whatever the number of
    // lookups.
    if (rangeOperandsCheckers.stream().noneMatch(RangeLookupChecker::isRangeLookupNecessary)) {
      // If there is no range operands, classic disjoined index lookup can be performed
      // (even if the number of lookups exceeds the limit, the pruning is fruitful).
      storeSearchBuilder.addDisjoinedSecondaryIndexLookup(
          commonDisjunctiveIndex, subConditionsOperands);
      return true;
    } else if (rangeOperandsCheckers.stream().allMatch(RangeLookupChecker::isRangeLookupAllowed)) {
      // The dataset is pruned so that a range lookup for each disjunction is performed
      final int[] rangeCounts =
          rangeOperandsCheckers.stream()
              .mapToInt(RangeLookupChecker::getMultipleValuesCount)
              .toArray();
      // Each entry of rangeCounts is the number of multi-valued operands of the branch at the same
      // position in subConditionsOperands.
      storeSearchBuilder.addRangeDisjoinedSecondaryIndexLookup(
          commonDisjunctiveIndex, subConditionsOperands, rangeCounts);
      return true;
    }
    // If any branch breaks the limits, nothing is added and the condition is not returned as
    // planned.
    return false;
  }

  /**
   * Add to the unique indexes lookup, the given condition if it is allowed.
   *
   * @param baseCondition the conditions to be added to the look up.
   * @param commonDisjunctiveIndex that index on unique indexes for the lookup.
   * @return true iff the condition has been considered for and was added to a unique index lookup.
   */
  private boolean planDisjoinedUniqueIndexLookupIfPossible(
      IBaseCondition baseCondition, int commonDisjunctiveIndex) {
    // This mirrors the secondary-index path but checks against maxUniqueLookups.
    final List<IDictionaryOperand[]> subConditionsOperands =
        extractSubConditionsOperandsConjunctively(
            baseCondition, store.getUniqueFields()[commonDisjunctiveIndex]);

    final List<RangeLookupChecker> rangeOperandsCheckers =
        subConditionsOperands.stream()
            .map(operands -> new RangeLookupChecker(operands, maxUniqueLookups))
            .collect(Collectors.toList());

    if (rangeOperandsCheckers.stream().noneMatch(RangeLookupChecker::isRangeLookupNecessary)) {
      // If there is no range operands, classic disjoined index lookup can be performed
      // (even if the number of lookups exceeds the limit, the pruning is fruitful).
      storeSearchBuilder.addDisjoinedUniqueIndexLookup(commonDisjunctiveIndex, subConditionsOperands);
      return true;
    } else if (rangeOperandsCheckers.stream().allMatch(RangeLookupChecker::isRangeLookupAllowed)) {
      // The dataset is pruned so that a range lookup for each disjunction is performed
      final int[] rangeCounts =
          rangeOperandsCheckers.stream()
              .mapToInt(RangeLookupChecker::getMultipleValuesCount)
              .toArray();
      storeSearchBuilder.addRangeDisjoinedUniqueIndexLookup(
          commonDisjunctiveIndex, subConditionsOperands, rangeCounts);
      return true;
    }
    return false;
  }

  // -- Condition parsing Utilities

  /**
   * @param condition Any condition.
   * @return true iff this condition is a disjunction (OR) of conjunctions (AND) of leaf conditions
   *     matching a finite number of values.
   */
  private static boolean isDisjunctionOfConjunction(IBaseCondition condition) {
    // Only a top-level OR qualifies. A bare AND or a leaf condition returns false.
    if (condition.getImplementationCode() == ImplementationCode.OR) {
      return condition
          .getSubConditions()
          .stream()
          .allMatch(DisjoinedIndexLookupPlanner::isConjunctionOfFiniteLeafConditions);
    }
    return false;
  }

  /**
   * Every OR branch must be an AND whose children are all leaves matching finite values on one
   * field. A branch that is itself a leaf is rejected.
   */
  private static boolean isConjunctionOfFiniteLeafConditions(ICondition condition) {
    if (condition instanceof IBaseCondition) {
      final IBaseCondition baseCondition = ((IBaseCondition) condition);
      if (baseCondition.getImplementationCode() == ImplementationCode.AND) {
        return baseCondition
            .getSubConditions()
            .stream()
            .allMatch(
                subCondition ->
                    subCondition instanceof IBaseCondition
                        && ConditionParser.matchesFiniteValuesOnSingleField(((IBaseCondition) subCondition)));
      }
    }
    return false;
  }

  /**
   * @param condition The condition to match with a certain index (unique or secondary).
   * @param indexedFields The list of fields that can be indexed by each of these index.
   * @return The index whose fields are exactly the fields of the condition, or -1 if there is none
   *     or if the sub conditions do not all have the same fields.
   */
  private int getCommonSubConditionsIndex(IBaseCondition condition, TIntList[] indexedFields) {
    // Check that all the sub conditions are having the same fields they are
    // candidates for a disjoined condition lowering
    final String[] requiredFields =
        condition
            .getFieldPaths()
            .stream()
            .map(FieldPath::getField)
            .toArray(String[]::new);
    // Each branch must use exactly the same set of field names as the whole condition, with order
    // and repeats ignored. For example, (a AND b) OR (b AND a) passes, while a branch using only a
    // fails when the condition uses a and b.
    final boolean allSubConditionHaveRequiredFields =
        condition
            .getSubConditions()
            .stream()
            .allMatch(
                subCd ->
                    subCd
                        .getFieldPaths()
                        .stream()
                        .map(FieldPath::getField)
                        .collect(Collectors.toSet())
                        .equals(Arrays.stream(requiredFields).collect(Collectors.toSet())));

    if (allSubConditionHaveRequiredFields) {
      // only get the index whose fields are exactly the required fields.
      return getIndexMatchingRequiredFields(requiredFields, store, indexedFields);
    }
    return -1;
  }

  /**
   * @param requiredFields The fields that an index must have for it to be selected.
   * @param store The store metadata.
   * @param indexedFields All the fields that can be indexed for each index.
   * @return the first index whose fields are exactly the required fields, or -1 if there is none.
   */
  private int getIndexMatchingRequiredFields(
      String[] requiredFields, IStoreMetadata store, TIntList[] indexedFields) {
    // The first index in array order whose fields match is returned.
    for (int indexId = 0; indexId < indexedFields.length; ++indexId) {
      final int[] fieldIndexes =
          Arrays.stream(requiredFields)
              .mapToInt(
                  fieldName -> {
                    final int fieldIndex = store.getStoreFormat().getFieldIndex(fieldName);
                    // An unknown field is treated as a broken precondition and throws, rather than
                    // returning -1 and silently skipping the lookup.
                    if (fieldIndex == -1) {
                      throw new IxdaRoRuntimeException(
                          "Query validation should enforce that the field "
                              + fieldName
                              + " exists in the store "
                              + store.getName());
                    }
                    return fieldIndex;
                  })
              .toArray();

      final TIntArrayList conditionFields = new TIntArrayList(fieldIndexes);
      final TIntList indexFields = indexedFields[indexId];
      // Containment in both directions means set equality regardless of order. An index on [b, a]
      // matches a condition on a and b, but an index with extra fields does not.
      if (indexFields.containsAll(conditionFields) && conditionFields.containsAll(indexFields)) {
        // Index found
        return indexId;
      }
    }
    return -1;
  }

  /**
   * Computes the operands for each of the conjunctions of conditions in the given disjunctions. The
   * total number of operands is the same as requested conditions,formatted to appear as the
   * intersection of their field indexes. The given intersection of fields must exist for all
   * elements of the conjunction of each subcondition.
   *
   * <p>Note: the parent condition must be a checked disjunction of conjunction of equalities
   *
   * @param condition The parent condition.
   * @param intersectionFields The field to extract the operands with.
   * @return the operands of the extracted fields for all leaf conditions of all the given
   *     subconditions.
   */
  private List<IDictionaryOperand[]> extractSubConditionsOperandsConjunctively(
      IBaseCondition condition, TIntList intersectionFields) {
    // The result is in branch order, which the rangeCounts built by callers rely on.
    final List<IDictionaryOperand[]> subConditionsOperands = new ArrayList<>();
    for (final ICondition subCondition : condition.getSubConditions()) {
      final IBaseCondition baseSubCondition = ((IBaseCondition) subCondition);
      // The array is indexed by store field index. Slots for fields the branch does not use stay
      // null.
      final IOperand[] conjunctiveValueExtractors =
          new IOperand[store.getStoreFormat().getRecordFormat().getFieldCount()];
      for (final ICondition leafCondition : baseSubCondition.getSubConditions()) {
        final int fieldIndex = ConditionParser.getFieldIndex(leafCondition, store);
        // The field's dictionary is passed so its operands can be resolved to dictionary
        // positions.
        final IDictionary<Object> dictionary =
            (IDictionary<Object>) storeDictionaries.getDictionary(fieldIndex);
        ConditionParser.addValueToConjunctiveExtractors(
            conjunctiveValueExtractors, ((IBaseCondition) leafCondition), fieldIndex, dictionary);
      }
      // Now the extraction is made on the fields of the selected index.
      subConditionsOperands.add(
          ConditionParser.getOperands(intersectionFields, conjunctiveValueExtractors));
    }
    return subConditionsOperands;
  }

  /**
   * This decides, for one OR branch, whether a range lookup is needed and whether it stays within
   * the limits.
   */
  protected final class RangeLookupChecker {
    /** The operands for which the range lookup needs to be checked. */
    private final IDictionaryOperand[] dictionaryOperands;

    @Getter
    private final int multipleValuesCount;

    private final int maxLookupCount;

    protected RangeLookupChecker(
        final IDictionaryOperand[] dictionaryOperands, final int maxLookupCount) {
      this.dictionaryOperands = dictionaryOperands;
      this.maxLookupCount = maxLookupCount;
      // The count is computed once, because both checks and getMultipleValuesCount reuse it.
      this.multipleValuesCount = ConditionParser.countJoinOperands(dictionaryOperands);
    }

    /** @return true iff a range lookup is necessary to evaluate a condition with these operands. */
    protected boolean isRangeLookupNecessary() {
      // Any multi-valued operand in the branch requires a range lookup.
      return multipleValuesCount > 0;
    }

    /** @return true iff a range lookup is allowed with these operands. */
    protected boolean isRangeLookupAllowed() {
      final int crossJoinSize = ConditionParser.getLookupCount(dictionaryOperands);
      // A single multi-valued operand is always allowed. Otherwise, at most maxRangeOperands
      // fields may be multi-valued, and the lookup count must lie in [0, maxLookupCount). For
      // example, 600 passes with the secondary limit of 1000, while 1000 or a negative count
      // fails.
      return multipleValuesCount == 1
          || (multipleValuesCount <= maxRangeOperands && 0 <= crossJoinSize && crossJoinSize < maxLookupCount);
    }
  }
}
