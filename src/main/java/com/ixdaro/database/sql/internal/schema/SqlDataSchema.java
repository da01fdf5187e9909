package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.sql.api.schema.EmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.query.ISqlDialect;
import com.ixdaro.database.sql.internal.query.timetravel.InternalEmulatedTimeTravelDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.AInternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalSchemaDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.VectorFieldDescription;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.internal.vectors.impl.Vectors;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.DictionaryFactory;

import jakarta.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * The schema of an external SQL database: its local tables, each reading an external table.
 */
public class SqlDataSchema implements IDatabaseSchema {

  /** The dictionaries of the values of the grouping fields in the results, by table and field. */
  private final Map<String, IWritableDictionary<Object>> resultDictionaries = new ConcurrentHashMap<>();

  /** A field of a local table. */
  public record SqlDataField(String getName, IFieldType getType, AInternalFieldDescription description)
      implements IDataTableField {

    /**
     * A field of an external table is dictionarized for the queries: the result of a query gives
     * each of its grouping fields a dictionary of its values.
     */
    @Override
    public boolean isDictionarized() {
      return true;
    }

    /** @return the external column the field reads */
    public String getExternalName() {
      return description instanceof InternalFieldDescription f
          ? f.getExternalFieldName()
          : description.getLocalName();
    }

    /** @return the external columns the field reads: its one column, or a vector's element columns */
    public List<String> getExternalNames() {
      return description instanceof VectorFieldDescription v ? v.getExternalFieldNames() : List.of(getExternalName());
    }

    /** @return the aliases of its result columns: the field's alias, or one per element of a vector */
    public List<String> getColumnAliases(final String alias) {
      final List<String> names = getExternalNames();
      return names.size() == 1 ? List.of(alias) : IntStream.range(0, names.size()).mapToObj(i -> alias + "_" + i).toList();
    }
  }

  /** A local table. */
  @Getter
  public static final class SqlDataTable implements IDataTable {

    private final InternalTableDescription description;
    private final NamedExternalTable externalTable;
    private final List<SqlDataField> fields;

    SqlDataTable(final InternalTableDescription description, final ISqlDialect dialect) {
      this.description = description;
      this.externalTable =
          NamedExternalTable.of(description.getExternalTableDescription().getTableId(), dialect);
      this.fields =
          description.getFields().stream()
              .map(f -> new SqlDataField(f.getLocalName(), f.getType(), f))
              .toList();
    }

    @Override
    public String getName() {
      return description.getLocalName();
    }

    @Override
    public List<String> getKeyFieldNames() {
      return description.getKeyFields();
    }

    @Override
    public SqlDataField getField(final String fieldName) {
      return (SqlDataField) IDataTable.super.getField(fieldName);
    }
  }

  @Getter private final DatabaseId databaseId;
  @Getter private final InternalSchemaDescription schemaDescription;
  private final Map<String, SqlDataTable> tables = new LinkedHashMap<>();

  /** The emulated time travel on the tables of this schema, or {@code null}. */
  @Getter @Nullable private final InternalEmulatedTimeTravelDescription emulatedTimeTravelDescription;

  public SqlDataSchema(
      final DatabaseId databaseId,
      final InternalSchemaDescription schemaDescription,
      final ISqlDialect dialect,
      @Nullable final EmulatedTimeTravelDescription emulatedTimeTravelDescription) {
    this.databaseId = databaseId;
    this.schemaDescription = schemaDescription;
    for (final InternalTableDescription table : schemaDescription.getTables()) {
      tables.put(table.getLocalName(), new SqlDataTable(table, dialect));
    }
    if (emulatedTimeTravelDescription == null) {
      this.emulatedTimeTravelDescription = null;
    } else {
      final Map<NamedExternalTable, String> versionFields = new LinkedHashMap<>();
      for (final SqlDataTable table : tables.values()) {
        final String versionField =
            emulatedTimeTravelDescription.getVersionField(table.getExternalTable().getTableName());
        if (versionField != null) {
          versionFields.put(table.getExternalTable(), versionField);
        }
      }
      this.emulatedTimeTravelDescription =
          new InternalEmulatedTimeTravelDescription(
              Map.copyOf(versionFields), emulatedTimeTravelDescription.getEmptyTableVersion());
    }
  }

  @Override
  public List<SqlDataTable> getTables() {
    return List.copyOf(tables.values());
  }

  /**
   * @return the dictionary of the values of a field in the results of the aggregate queries on
   *     this schema, one for all its queries so that their results can be merged
   */
  @SuppressWarnings("unchecked")
  public IWritableDictionary<Object> getResultDictionary(final String table, final String field, final IFieldType type) {
    return resultDictionaries.computeIfAbsent(table + "." + field,
        key -> (IWritableDictionary<Object>) new DictionaryFactory().createSingle(type,
            Vectors.getDefaultAllocationSettings(type.getUndictionarizedDataType())));
  }

  @Override
  public SqlDataTable getTable(final String name) {
    return (SqlDataTable) IDatabaseSchema.super.getTable(name);
  }

  @Override
  public List<? extends ITableJoin> getJoins() {
    return List.of();
  }

  @Override
  public boolean hasExternalTable() {
    return true;
  }
}
