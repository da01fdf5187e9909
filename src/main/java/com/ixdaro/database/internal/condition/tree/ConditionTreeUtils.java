package com.ixdaro.database.internal.condition.tree;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.DynamicCondition;
import com.ixdaro.database.internal.condition.IBaseCondition;
import com.ixdaro.database.internal.condition.IConstantCondition;
import com.ixdaro.database.internal.condition.IDynamicCondition;
import com.ixdaro.database.internal.condition.ImplementationCode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Utils class for transformation of condition and condition trees. */
public final class ConditionTreeUtils {

  private ConditionTreeUtils() {
    // Avoid instanciation
  }

  /**
   * Returns the leaf operation associated with the given implementation code.
   *
   * @param code Implementation code to transform.
   * @return Associated leaf operation.
   */
  /* package-private */
  static LeafOperation implementationCodeToLeafOperation(final ImplementationCode code) {
    // Only comparison-style codes map to a leaf operation. Boolean codes and any other code throw.
    switch (code) {
      case EQ:
        return LeafOperation.EQUAL;
      case GE:
        return LeafOperation.GREATER_OR_EQUAL;
      case G:
        return LeafOperation.GREATER;
      case LE:
        return LeafOperation.LESS_OR_EQUAL;
      case L:
        return LeafOperation.LESS;
      case IN:
        return LeafOperation.IN;
      case LIKE:
        return LeafOperation.LIKE;
      case CONTAINS_IGNORE_CASE:
        return LeafOperation.CONTAINS_IGNORE_CASE;
      default:
        throw new IllegalArgumentException(
            "The implementation code " + code.name() + " is not a leaf operation");
    }
  }

  /**
   * Creates a {@link ConditionTree} representing the input {@link ICondition}.
   *
   * @param condition Input condition.
   * @return {@link ConditionTree} representing the input condition.
   */
  public static ConditionTree createConditionTree(final ICondition condition) {
    return new ConditionTree(createConditionNode(condition));
  }

  /**
   * Creates a {@link ConditionNode} representing the input {@link ICondition}.
   *
   * @param condition Input condition.
   * @return {@link ConditionNode} representing the input {@link ICondition}.
   */
  /* package-private */
  static ConditionNode createConditionNode(final ICondition condition) {
    // Conditions that are not base conditions are kept whole in a CustomConditionNode. Mapping
    // back returns that same object.
    if (condition instanceof IBaseCondition) {
      return createBaseConditionNode((IBaseCondition) condition);
    }

    return new CustomConditionNode(null, condition);
  }

  /**
   * Creates a {@link ConditionNode} representing the input {@link IBaseCondition}.
   *
   * @param condition Input condition.
   * @return {@link ConditionNode} representing the input {@link IBaseCondition}.
   */
  /* package-private */
  static ConditionNode createBaseConditionNode(final IBaseCondition condition) {

    // A base condition with no sub-conditions always becomes a leaf, even for AND or OR codes. See
    // createLeafNode.
    if (condition.getSubConditions().isEmpty()) {
      return createLeafNode(condition);
    }

    // Children are built with a null parent. The LogicalNode constructor then copies each one
    // under itself.
    final List<ConditionNode> logicalNodeChildren =
        condition
            .getSubConditions()
            .stream()
            .map(ConditionTreeUtils::createConditionNode)
            .collect(Collectors.toList());

    // A condition with sub-conditions must carry OR, AND or NOT. Any other code throws here.
    final BooleanOperator operator =
        implementationCodeToBooleanOperator(condition.getImplementationCode());
    return new LogicalNode(null, operator, logicalNodeChildren);
  }

  /**
   * Returns the boolean operator associated with the given implementation code.
   *
   * @param code Implementation code to transform.
   * @return Associated boolean operator.
   */
  /* package-private */
  static BooleanOperator implementationCodeToBooleanOperator(final ImplementationCode code) {

    switch (code) {
      case OR:
        return BooleanOperator.OR;
      case AND:
        return BooleanOperator.AND;
      case NOT:
        return BooleanOperator.NOT;
      default:
        throw new IllegalArgumentException(
            "The implementation code " + code.name() + " is not a boolean operator");
    }
  }

  /**
   * Creates a {@link ALeafNode} representing the input {@link IBaseCondition}.
   *
   * @param condition Input condition.
   * @return {@link ALeafNode} representing the input {@link IBaseCondition}.
   */
  /* package-private */
  static ALeafNode createLeafNode(final IBaseCondition condition) {
    if (!condition.getSubConditions().isEmpty()) {
      throw new IllegalArgumentException(
          "A condition must have no sub condition to be transformed into a leaf node."
              + " Input condition has "
              + condition.getSubConditions().size()
              + " sub conditions");
    }

    // An AND with no operands is always true and an OR with none is always false, the usual empty
    // conjunction and disjunction.
    switch (condition.getImplementationCode()) {
      case TRUE:
      case AND:
        return new TrueLeafNode(null);

      case FALSE:
      case OR:
        return new FalseLeafNode(null);

      default:
        // The cast relies on hasConstantOperand matching the condition's concrete interface.
        // Otherwise it is taken as dynamic.
        if (condition.hasConstantOperand()) {
          final IConstantCondition constantCondition = (IConstantCondition) condition;
          return new ConstantLeafNode(constantCondition);
        }
        final IDynamicCondition dynamicCondition = (IDynamicCondition) condition;
        return new DynamicLeafNode(dynamicCondition);
    }
  }

  /**
   * Returns the condition reflecting the given {@link ConditionTree}.
   *
   * @param tree Input tree.
   * @return Associated condition.
   */
  public static ICondition mapTreeToCondition(final ConditionTree tree) {
    return mapConditionNodeToCondition(tree.getRoot());
  }

  /**
   * Returns the condition reflecting the given {@link ConditionNode}.
   *
   * @param node Input tree.
   * @return Associated condition.
   */
  private static ICondition mapConditionNodeToCondition(final ConditionNode node) {
    // Order matters only for readability, since the three kinds are distinct classes. Any other
    // node kind throws.
    if (node instanceof ALeafNode) {
      return mapLeafNodeToCondition((ALeafNode) node);
    }

    if (node instanceof LogicalNode) {
      return mapLogicalNodeToCondition((LogicalNode) node);
    }

    if (node instanceof CustomConditionNode) {
      return ((CustomConditionNode) node).getCustomCondition();
    }

    throw new IllegalArgumentException(
        "The node implementation " + node.getClass() + " is not supported.");
  }

  /**
   * Returns a condition reflecting the given {@link ALeafNode}.
   *
   * @param node Input tree.
   * @return Associated condition.
   */
  private static ICondition mapLeafNodeToCondition(final ALeafNode node) {
    if (node instanceof TrueLeafNode) {
      return BaseConditions.TRUE;
    }
    if (node instanceof FalseLeafNode) {
      return BaseConditions.FALSE;
    }

    if (node instanceof ConstantLeafNode) {
      final ConstantLeafNode constantNode = (ConstantLeafNode) node;
      // A leaf maps back to a single-field condition with no sub-conditions.
      return new ConstantCondition(
          List.of(constantNode.getField()),
          BaseConditions.NO_SC,
          constantNode.getOperand(),
          constantNode.getOperator().getImplementationCode());
    }

    if (node instanceof DynamicLeafNode) {
      final DynamicLeafNode dynamicNode = (DynamicLeafNode) node;
      return new DynamicCondition(
          List.of(dynamicNode.getField()),
          dynamicNode.getOperator().getImplementationCode(),
          dynamicNode.getParameterName());
    }

    throw new IllegalArgumentException(
        "The node implementation " + node.getClass() + " is not supported.");
  }

  /**
   * Returns a condition reflecting the given {@link LogicalNode}.
   *
   * @param node Input tree.
   * @return Associated condition.
   */
  private static ICondition mapLogicalNodeToCondition(final LogicalNode node) {

    // Children are mapped first, so a logical condition's field list is built from theirs.
    final ICondition[] children =
        node.getChildren().stream()
            .map(ConditionTreeUtils::mapConditionNodeToCondition)
            .toArray(ICondition[]::new);

    // distinct keeps first-seen order. For example, children on fields [a, b] and [b, c] give [a,
    // b, c].
    final List<FieldPath> evaluationFields =
        Arrays.stream(children)
            .flatMap(child -> child.getFieldPaths().stream())
            .distinct()
            .collect(Collectors.toList());

    // A logical condition compares nothing itself, so its operand is NO_OP.
    return new ConstantCondition(
        evaluationFields, children, BaseConditions.NO_OP, node.getOperator().getImplementationCode());
  }

  /**
   * Indicates if the input {@link ConditionNode} is a leaf based on a constant condition.
   *
   * @param node Node to test.
   * @return <code>true</code> if the input {@link ConditionNode} is a leaf with a constant
   *     condition.
   */
  public static boolean isLeafWithConstantOperand(final ConditionNode node) {
    // Only ConstantLeafNode qualifies. Dynamic, true and false leaves all return false.
    return node instanceof ConstantLeafNode;
  }

  /**
   * Returns the opposite of the input "OR/AND" operator.
   *
   * @param operator Operator to switch.
   * @return "AND" for an input "OR" and "OR" for an input "AND".
   */
  public static BooleanOperator switchOrAndOperator(final BooleanOperator operator) {
    // NOT has no dual here and throws.
    switch (operator) {
      case OR:
        return BooleanOperator.AND;
      case AND:
        return BooleanOperator.OR;
      default:
        throw new IllegalArgumentException("The operator " + operator.name() + " is not AND or OR");
    }
  }
}
