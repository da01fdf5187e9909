package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This interface specifies the schema of a database.
 */
public interface IDatabaseSchema {

  /**
   * Returns all tables in this database.
   *
   * @return all tables in this database
   */
  Collection<? extends IDataTable> getTables();

  /**
   * Returns all the joins between tables in this database.
   *
   * @return all the joins between tables in this database
   */
  Collection<? extends ITableJoin> getJoins();

  /**
   * Returns the id of the database.
   *
   * @return the id of the database
   */
  DatabaseId getDatabaseId();

  /**
   * Returns whether there are one or more external tables in this database. External tables are
   * handled differently as some optimization can't be applied on them.
   *
   * @return whether there are one or more external tables in this database
   */
  boolean hasExternalTable();

  /**
   * Returns all table names of the database, as an unmodifiable set.
   *
   * @return all table names
   */
  default Collection<String> getTableNames() {
    // The set collapses repeated names and has no defined order.
    return this.getTables().stream()
        .map(IDataTable::getName)
        .collect(Collectors.toUnmodifiableSet());
  }

  /**
   * Checks whether the database has a table with the given name.
   *
   * @param name the name of the table
   * @return true if the database has a table with the given name
   */
  default boolean hasTable(String name) {
    // The name set is rebuilt on every call, so this costs a full pass over the tables.
    return this.getTableNames().contains(name);
  }

  /**
   * Returns the table with the given name.
   *
   * @param name the name of the table
   * @return the table with the given name
   *
   * @throws NotFoundException if the database has no such table
   */
  default IDataTable getTable(String name) throws NotFoundException {
    // The first table with the name wins. A null name matches nothing and ends in
    // NotFoundException.
    return this.getTables().stream()
        .filter(table -> table.getName().equals(name))
        .findFirst()
        .orElseThrow(() -> new NotFoundException(
            String.format("%s was not found in %s.", name, getTableNames())));
  }

  /**
   * Returns the table that is at the end of the given join path starting from the base table.
   *
   * @param baseTable the name of the base table
   * @param path      the join path
   * @return the table at the end of the given join path
   *
   * @throws NotFoundException if the database has no such table or join
   */
  default IDataTable getTable(String baseTable, JoinPath path) throws NotFoundException {
    // With an empty path, the base table itself is returned.
    IDataTable table = getTable(baseTable);

    for (String joinName : path.asList()) {
      // Each join is looked up among the joins leaving the current table. The same join name can
      // therefore mean different joins at different steps.
      final ITableJoin tableJoin = getJoin(table.getName(), joinName);
      table = getTable(tableJoin.getTargetTableName());
    }
    return table;
  }

  /**
   * Returns join with the given name.
   *
   * @param sourceTableName the expected origin of the join
   * @param joinName        the name of the join
   * @return the join with the given name
   * @throws NotFoundException if no such join exists
   */
  default ITableJoin getJoin(String sourceTableName, String joinName) throws NotFoundException {
    // Only joins whose source is sourceTableName are searched, so a join name that exists
    // elsewhere still fails here.
    return this.getJoinsStartingFrom(sourceTableName).stream()
        .filter(j -> j.getName().equals(joinName))
        .findFirst()
        .orElseThrow(() -> new NotFoundException(
            "No join with name " + joinName + " starting from table " + sourceTableName + "."));
  }

  /**
   * Returns the field with the given qualified name.
   *
   * @param field the qualified field
   * @return the data source field
   *
   * @throws NotFoundException if the database has no such field
   */
  default IDataTableField getField(StoreField field) throws NotFoundException {
    final IDataTable targetTable = getTable(field.getStore());
    return targetTable.getField(field.getName());
  }

  /**
   * Returns the field with the given reachable field path.
   *
   * @param field the field path
   * @return the data source field
   *
   * @throws NotFoundException if the database has no such field
   */
  default IDataTableField getField(ReachableField field) throws NotFoundException {
    final IDataTable targetTable = getTable(field.getBaseStore(), field.getJoinPath());
    return targetTable.getField(field.getFieldName());
  }

  /**
   * Returns all the reachable fields for base table from a join prefix. In practice, it yields all
   * the field paths when navigating indefinitely (there could be infinite cycle) on any outwards
   * join from the last table in the prefix.
   *
   * @param baseTable the base table name
   * @param prefix    the reachable fields prefix (could be empty, but non null)
   * @return all the reachables fields of base table from prefix
   *
   * @throws NotFoundException if the join prefix or base table does not exist
   */
  default Collection<FieldPath> getAllReachableFields(String baseTable, JoinPath prefix)
      throws NotFoundException {
    // Fields are collected path by path: the prefix table's fields first, then one join deeper at
    // a time. A table reachable by two paths is listed once per path.
    final List<FieldPath> reachableFields = new ArrayList<>();
    final Deque<JoinPath> pathsToVisit = new LinkedList<>();
    pathsToVisit.add(prefix);
    // The loop ends only when every path reaches a table with no outgoing join. A cycle of joins
    // keeps adding longer paths.
    while (!pathsToVisit.isEmpty()) {
      // pop() takes from the head and add() appends to the tail, so paths are visited
      // breadth-first.
      final JoinPath currentPath = pathsToVisit.pop();
      final IDataTable table = getTable(baseTable, currentPath);
      reachableFields.addAll(getTableFieldsWithPath(table, currentPath));
      for (ITableJoin join : getJoinsStartingFrom(table.getName())) {
        pathsToVisit.add(currentPath.append(join.getName()));
      }
    }
    return reachableFields;
  }

  /**
   * Returns all the joins that start from the given table. It is the joins for which the source is
   * the source table.
   *
   * @param tableName the name of the starting table
   * @return all the joins for which the given table is the source
   */
  private List<? extends ITableJoin> getJoinsStartingFrom(String tableName) {
    // This scans every join in the database on each call.
    return this.getJoins().stream()
        .filter(join -> join.getSourceTableName().equals(tableName))
        .toList();
  }

  /**
   * Each field is qualified with the join path used to reach its table.
   */
  private static List<FieldPath> getTableFieldsWithPath(IDataTable table, JoinPath path) {
    return table.getFields().stream()
        .map(field -> new FieldPath(path, field.getName()))
        .toList();
  }

}
