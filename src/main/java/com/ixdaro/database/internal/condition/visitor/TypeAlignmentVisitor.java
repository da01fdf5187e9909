package com.ixdaro.database.internal.condition.visitor;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.internal.condition.tree.ConditionNode;
import com.ixdaro.database.internal.condition.tree.ConditionTree;
import com.ixdaro.database.internal.condition.tree.ConditionTreeUtils;
import com.ixdaro.database.internal.condition.tree.ConstantLeafNode;
import com.ixdaro.database.internal.condition.tree.LeafOperation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Cast some condition operands if needed, and checks that they are compatible with their field's
 * type. Example of operands that need to be casted:
 *
 * <ul>
 *   <li>Condition {@code {field: "an integer field", operator: EQ, operand: 3L}} needs to have its
 *       operand casted to {@code 3}.
 *   <li>Condition {@code {field: "a long field", operator: LT, operand: 3}} needs to have its
 *       operand casted to {@code 3L}.
 * </ul>
 *
 * @see #checkAndMaybeCastOperand
 */
@SuppressWarnings("java:S1126")
public class TypeAlignmentVisitor extends AConditionTreeVisitor {

  /**
   * LIKE and CONTAINS_IGNORE_CASE always take a String operand, whatever the field type. So these
   * conditions are only checked and never cast to the field's type.
   */
  private static final Set<LeafOperation> OPERATOR_REQUIRING_STRING_OPERAND =
      Set.of(LeafOperation.LIKE, LeafOperation.CONTAINS_IGNORE_CASE);
  private final IDatabaseSchema schema;
  private final String baseTableName;

  /** @see #checkAndMaybeCastOperand */
  public TypeAlignmentVisitor(IDatabaseSchema schema, String baseTableName) {
    this.transformationMode = TransformationMode.IN_ONE_VISIT;
    this.graphVisitType = GraphVisitType.DFS;
    this.schema = schema;
    this.baseTableName = baseTableName;
  }

  @SuppressWarnings("java:128")
  @Override
  protected ConditionNode visitAndGetNewNode(ConditionNode node, ConditionTree context) {
    // Only leaves comparing a field to a constant have an operand to align. Returning null leaves
    // every other node as it is.
    if (!ConditionTreeUtils.isLeafWithConstantOperand(node)) {
      return null;
    }
    var oldCondition = (ConstantLeafNode) node;

    // This is checked before the field lookup, so these operators never depend on the schema's
    // field type.
    if (OPERATOR_REQUIRING_STRING_OPERAND.contains(oldCondition.getOperator())) {
      checkOperandIsString(oldCondition);
      // No need to cast anything
      return null;
    }

    // The condition's field is resolved from the base table of this visitor.
    ReachableField reachableField =
        new ReachableField(
            baseTableName, oldCondition.getField());
    // Any failure, from the schema lookup or from the check and cast, is rethrown as
    // IllegalArgumentException. The message names the condition and the field, and the original
    // exception is kept as the cause.
    try {
      Object castedOperand = checkAndMaybeCastOperand(oldCondition.getOperand(), reachableField);
      // A new leaf is built even when the operand already had the right type. It keeps the
      // original field, operator and parent.
      return new ConstantLeafNode(
          oldCondition.getField(),
          oldCondition.getOperator(),
          castedOperand,
          oldCondition.getParent());
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Incompatible operand found for the condition "
              + oldCondition
              + " with field "
              + reachableField,
          e);
    }
  }

  /**
   * Cast the operand if needed, and check the validity of the operand, according to the field.
   *
   * <p>Indeed, IxdaRo conditions do NOT require the developer to write the exact object class
   * of his/her operands.
   *
   * @param operand the operand to check/cast
   * @param reachableField the field
   * @return the casted operand
   * @throws IxdaRoRuntimeException if the operand cannot be casted+checked
   */
  private Object checkAndMaybeCastOperand(Object operand, ReachableField reachableField) {
    // For an unknown field this lookup may throw, and the caller then rewraps the exception.
    IDataTableField tableField = schema.getField(reachableField);

    if (tableField.getType().isArray()) {
      // The condition is about an array field. We do not want to cast anything (the below code
      // does not support arrays neither)
      return operand;
    }
    // `operand` is always the operand, `checkAndCastXXX` will recursively treat the elements of the
    // collection, if relevant.
    return switch (tableField.getType().getContentType()) {
      // For example, an int field turns 3L into 3, and a long field turns 3 into 3L. Collections
      // are handled element by element.
      case INTEGER -> checkAndCastToInt(operand, reachableField);
      case LONG -> checkAndCastToLong(operand, reachableField);
      case STRING -> checkString(operand, reachableField);
      case FLOAT -> checkAndCastToFloat(operand, reachableField);
      case DOUBLE -> checkAndCastToDouble(operand, reachableField);
      case OBJECT -> checkObject(operand, reachableField, tableField.getType().getDataClass());
      // Other content types are passed through unchecked.
      default -> operand;
    };
  }

  /**
   * This returns the exception instead of throwing it, so callers write "throw onWrongType(...)"
   * and the compiler knows the method ends there.
   */
  private static RuntimeException onWrongType(Class<?> operandClass, Class<?> fieldClass) {
    return new IxdaRoRuntimeException(
        "Found the incompatible "
            + operandClass
            + " for a condition with field class "
            + fieldClass);
  }

  @SuppressWarnings("unchecked")
  private static Collection<?> checkAndMaybeCastCollection(
      Collection<?> operand, UnaryOperator<Object> checkOperandElement) {
    final Collection<?> newCollection;
    // Only List and Set operands are accepted, and the result keeps that kind. Casting can merge
    // Set elements: for a long field, {1, 1L} becomes {1L}.
    if (operand instanceof List) {
      newCollection = operand.stream().map(checkOperandElement).collect(Collectors.toList());
    } else if (operand instanceof Set) {
      newCollection = operand.stream().map(checkOperandElement).collect(Collectors.toSet());
    } else {
      throw new IxdaRoRuntimeException("Illegal collection type " + operand.getClass());
    }
    return newCollection;
  }

  private static Object checkAndCastToInt(Object operand, ReachableField field) {
    // A null operand is returned unchanged for every content type.
    if (operand == null) {
      return null;
    } else if (operand instanceof Integer) {
      return operand;
    } else if (operand instanceof Long) {
      // Cast is here!
      return Math.toIntExact((Long) operand);
    } else if (operand instanceof Collection) {
      // Each element goes through the same check, so nested collections are rebuilt recursively.
      // One wrong element fails the whole operand.
      return checkAndMaybeCastCollection((Collection<?>) operand, o -> checkAndCastToInt(o, field));
    }
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), Integer.class);
  }

  private static Object checkAndCastToLong(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Integer) {
      // Cast is here!
      return ((Integer) operand).longValue();
    } else if (operand instanceof Long) {
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToLong(o, field));
    }
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), Long.class);
  }

  private static Object checkString(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof String) {
      // No cast possible here
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkString(o, field));
    }
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), String.class);
  }

  /**
   * Any Number is accepted and narrowed or widened to float. For example, Integer 3 becomes 3.0f.
   */
  @SuppressWarnings("java:S5411")
  private static Object checkAndCastToFloat(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Number) {
      // Cast is here!
      return ((Number) operand).floatValue();
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToFloat(o, field));
    }
    // The error names Number because any numeric class is accepted here.
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), Number.class);
  }

  @SuppressWarnings({"java:S5411", "java:S109"})
  private static Object checkAndCastToDouble(Object operand, ReachableField field) {
    if (operand == null) {
      return null;
    } else if (operand instanceof Number) {
      // Cast is here!
      return ((Number) operand).doubleValue();
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkAndCastToDouble(o, field));
    }
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), Number.class);
  }

  /**
   * The assignability test comes first. If the field's data class is itself a collection type, a
   * collection operand is kept whole and its elements are not checked.
   */
  private static Object checkObject(Object operand, ReachableField field, Class<?> fieldDataClass) {
    if (operand == null) {
      return null;
    } else if (fieldDataClass.isAssignableFrom(operand.getClass())) {
      // No cast possible here since an object can be any object.
      return operand;
    } else if (operand instanceof Collection) {
      return checkAndMaybeCastCollection(
          (Collection<?>) operand, o -> checkObject(o, field, fieldDataClass));
    }
    throw TypeAlignmentVisitor.onWrongType(operand.getClass(), fieldDataClass);
  }

  private static void checkOperandIsString(ConstantLeafNode condition) {
    Object operand = condition.getOperand();
    // A null operand is allowed. Any other non-String operand is rejected.
    if (operand != null && !(operand instanceof String)) {
      throw new IxdaRoRuntimeException(
          "A "
              + condition.getOperator().name()
              + " condition should have an operand of type String, but found "
              + operand.getClass());
    }
  }

  @Override
  public ConditionTree createContext(Object... args) {
    // The first argument must be the ConditionTree; any other arguments are ignored.
    return (ConditionTree) args[0];
  }
}
