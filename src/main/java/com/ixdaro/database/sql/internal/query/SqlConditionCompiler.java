/*
 * Turns a tree of conditions into SQL text appended to a SqlFragment, with every operand written
 * through appendParameter. compile walks the tree: TRUE and FALSE become constant comparisons,
 * AND, OR and NOT recurse inside the dialect's group separators, and any other node is a leaf
 * whose operand is resolved first and then written as a comparison on one column. Column
 * references come from a SqlJoinCompiler built on the same dialect, for the base table and schema
 * given at construction.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.BaseCondition;
import com.ixdaro.database.internal.condition.ConstantCondition;
import com.ixdaro.database.internal.condition.DynamicCondition;
import com.ixdaro.database.sql.internal.query.model.SqlFragment;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.tech.core.api.exceptions.service.NotImplementedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Writes the conditions of the queries in SQL; the operands are parameters of the query.
 */
public class SqlConditionCompiler {

  private final ISqlDialect dialect;
  @lombok.Getter private final String baseTableName;
  @lombok.Getter private final SqlDataSchema schema;
  private final SqlJoinCompiler joinCompiler;

  /**
   * The join compiler shares this dialect, so column quoting matches the keywords and operators
   * written here.
   */
  public SqlConditionCompiler(
      final ISqlDialect dialect, final String baseTableName, final SqlDataSchema schema) {
    this.dialect = dialect;
    this.baseTableName = baseTableName;
    this.schema = schema;
    this.joinCompiler = new SqlJoinCompiler(dialect);
  }

  /**
   * Appends the condition.
   *
   * @param condition the condition
   * @param operands the values of the parameters of the dynamic conditions
   * @param fragment the SQL under construction
   */
  public void compile(
      final ICondition condition, final Map<String, Object> operands, final SqlFragment fragment) {
    // Only BaseCondition exposes the implementation code and sub-conditions used below; any other
    // ICondition is refused.
    if (!(condition instanceof BaseCondition base)) {
      throw new NotImplementedException("Condition not supported in SQL: " + condition);
    }
    switch (base.getImplementationCode()) {
      case TRUE -> fragment.append("1 = 1");
      case FALSE -> fragment.append("1 = 0");
      // AND(a, OR(b, c)) becomes (a AND (b OR c)): each group is wrapped in separators, so nesting
      // keeps its precedence.
      case AND, OR -> {
        final String operator =
            base.getImplementationCode().name().equals("AND") ? dialect.andKeyword() : dialect.orKeyword();
        fragment.append(dialect.startGroupSeparator());
        final List<ICondition> subConditions = base.getSubConditions();
        for (int i = 0; i < subConditions.size(); i++) {
          // The operator goes only between sub-conditions, never before the first one.
          if (i > 0) {
            fragment.append(operator);
          }
          compile(subConditions.get(i), operands, fragment);
        }
        fragment.append(dialect.endGroupSeparator());
      }
      case NOT -> {
        fragment.append(dialect.notKeyword()).append(dialect.startGroupSeparator());
        // Only the first sub-condition is negated; on an empty list, getFirst throws
        // NoSuchElementException.
        compile(base.getSubConditions().getFirst(), operands, fragment);
        fragment.append(dialect.endGroupSeparator());
      }
      // The operand is resolved before anything is appended, so a missing parameter fails before
      // the leaf writes any text.
      default -> compileLeaf(base, operand(base, operands), fragment);
    }
  }

  private static Object operand(final BaseCondition condition, final Map<String, Object> operands) {
    if (condition instanceof ConstantCondition constant) {
      return constant.getOperand();
    } else if (condition instanceof DynamicCondition dynamic) {
      // containsKey separates an absent parameter, which fails, from one mapped to null, which is
      // allowed and, for EQ, gives IS NULL.
      if (!operands.containsKey(dynamic.getParameterName())) {
        throw new IllegalArgumentException(
            "No value for the parameter " + dynamic.getParameterName() + " of the condition");
      }
      return operands.get(dynamic.getParameterName());
    }
    throw new NotImplementedException("Condition not supported in SQL: " + condition);
  }

  private void compileLeaf(final BaseCondition condition, final Object operand, final SqlFragment fragment) {
    // Only the first field path of the leaf is used.
    final FieldPath field = condition.getFieldPaths().getFirst();
    final String column = joinCompiler.column(schema, baseTableName, field);
    switch (condition.getImplementationCode()) {
      case EQ -> {
        // A null operand is written as IS NULL, because in SQL a comparison with NULL is never
        // true.
        if (operand == null) {
          fragment.append(column).append(" IS NULL");
        } else {
          fragment.append(column).append(dialect.equalOperator()).appendParameter(operand);
        }
      }
      case IN -> compileIn(column, operand, fragment);
      case L -> fragment.append(column).append(dialect.lowerThanOperator()).appendParameter(operand);
      case LE -> fragment.append(column).append(dialect.lowerThanOrEqualOperator()).appendParameter(operand);
      case G -> fragment.append(column).append(dialect.greaterThanOperator()).appendParameter(operand);
      case GE -> fragment.append(column).append(dialect.greaterThanOrEqualOperator()).appendParameter(operand);
      case LIKE -> fragment.append(column).append(dialect.likeOperator()).appendParameter(operand);
      // Both sides go through the dialect's upper function, so the match ignores case; the pattern
      // is built by the dialect from the operand and is still passed as a parameter.
      case CONTAINS_IGNORE_CASE ->
          fragment
              .append(dialect.upperFunction() + "(" + column + ")")
              .append(dialect.likeOperator())
              .append(dialect.upperFunction() + "(")
              .appendParameter(dialect.buildLikePatternToContainOperand(operand))
              .append(")");
      default -> throw new NotImplementedException("Condition not supported in SQL: " + condition);
    }
  }

  private void compileIn(final String column, final Object operand, final SqlFragment fragment) {
    final List<Object> values = new ArrayList<>();
    // A collection, an array or a single value all become one list of values.
    if (operand instanceof Collection<?> collection) {
      values.addAll(collection);
    } else if (operand instanceof Object[] array) {
      values.addAll(Arrays.asList(array));
    } else {
      values.add(operand);
    }
    // Nulls are removed and remembered, since IN never matches NULL.
    final boolean withNull = values.removeIf(v -> v == null);
    if (values.isEmpty()) {
      // An empty list gives 1 = 0, always false; a list of only nulls gives a plain IS NULL.
      fragment.append(withNull ? column + " IS NULL" : "1 = 0");
      return;
    }
    // The group keeps the OR IS NULL bound to the IN: for [1, null, 2] the result is (col IN (two
    // parameters) OR col IS NULL).
    fragment.append(dialect.startGroupSeparator()).append(column).append(dialect.inKeyword()).append("(");
    for (int i = 0; i < values.size(); i++) {
      if (i > 0) {
        fragment.append(dialect.argumentSeparator());
      }
      fragment.appendParameter(values.get(i));
    }
    fragment.append(")");
    if (withNull) {
      fragment.append(dialect.orKeyword()).append(column).append(" IS NULL");
    }
    fragment.append(dialect.endGroupSeparator());
  }
}
