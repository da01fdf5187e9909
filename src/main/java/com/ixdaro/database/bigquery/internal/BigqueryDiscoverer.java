package com.ixdaro.database.bigquery.internal;

import com.ixdaro.database.api.DatabaseLoggerConstants;
import com.ixdaro.database.api.settings.DiscovererSettings;
import com.ixdaro.database.bigquery.private_.BigqueryExternalColumn;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.IInternalDiscoverer;
import com.ixdaro.database.sql.internal.schema.descriptions.AInternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.DescriptionVectorizer;
import com.ixdaro.database.sql.internal.schema.descriptions.ExternalTableDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalFieldDescription;
import com.ixdaro.database.sql.internal.schema.descriptions.InternalTableDescription;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.chunks.api.types.StandardTypes;
import com.ixdaro.tech.core.internal.collections.impl.StreamUtil;
import com.google.api.gax.paging.Page;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.LegacySQLTypeName;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.TableInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Responsible for creating an {@link InternalTableDescription} from an table id, by reading the
 * Bigquery schema.
 */
@RequiredArgsConstructor
public class BigqueryDiscoverer implements IInternalDiscoverer {

  private final BigqueryConfiguration config;
  private final DiscovererSettings discovererSettings;

  /**
   * {@inheritDoc}
   *
   * <p>Example usage:
   *
   * <pre><code>
   *   discoverer.fromTableId(
   *     SqlTableId.from("gcp_project_id.dataset.table_name")
   *   );
   * </code></pre>
   */
  public InternalTableDescription fromTableId(SqlTableId sqlTableId) {
    // The catalog maps to the BigQuery project, the schema to the dataset, and the table name to
    // the table.
    TableId tableId =
        TableId.of(
            sqlTableId.getCatalogName(), sqlTableId.getSchemaName(), sqlTableId.getTableName());
    return fromTableId(tableId);
  }

  /**
   * See {@link #fromTableId(SqlTableId)}
   *
   * @param tableId the table id
   * @return the table description
   * @throws IllegalArgumentException if the table does not exists in bigquery
   */
  public InternalTableDescription fromTableId(TableId tableId) {
    // The client returns null for a missing table. The check below also covers a non-null table
    // that reports it no longer exists.
    Table table = config.getBigquery().getTable(tableId);
    String tableName = tableId.getTable();

    if (table != null && table.exists()) {
      Schema schema = table.getDefinition().getSchema();

      // Some table definitions carry no schema, and no field list can be built from them.
      if (null == schema) {
        throw new IllegalArgumentException("Table " + tableId + " has no schema.");
      }

      List<AInternalFieldDescription> fields = new ArrayList<>();

      // Fields keep the order of the BigQuery schema, and each local name equals the external
      // column name.
      for (Field field : schema.getFields()) {
        IFieldType type = matchType(field);
        fields.add(
            InternalFieldDescription.builder()
                .localName(field.getName())
                .externalFieldName(field.getName())
                .isExternalFieldNullable(BigqueryExternalColumn.isNullable(field))
                .type(type)
                .build());
      }

      // Vectorizes the fields if enabled in the discoverer settings
      DescriptionVectorizer.autoVectorizeFieldsIfEnabled(fields, discovererSettings);

      // The local name is the bare table name, so tables with the same name in different datasets
      // get the same local name.
      return InternalTableDescription.builder()
          .localName(tableName)
          .externalTableDescription(
              // Falls back to the configured project id when the table id has none
              ExternalTableDescription.fromTableId(tableIdWithProject(tableId)))
          .fields(fields)
          .build();
    } else {
      throw new IllegalArgumentException("Table " + tableId + " does not exist.");
    }
  }

  /**
   * See {@link #fromTableId(SqlTableId)}
   *
   * @param config the configuration of the database
   * @param discovererSettings the settings to use to configure this discoverer
   * @param tableId the table id
   * @return the table description
   */
  public static InternalTableDescription fromTableId(
      BigqueryConfiguration config, DiscovererSettings discovererSettings, TableId tableId) {
    return new BigqueryDiscoverer(config, discovererSettings).fromTableId(tableId);
  }

  /**
   * Gather tables ids in a Bigquery instances.
   *
   * @param config the configuration of the database
   * @return a map of {@link SqlTableId} with the dataset id as key
   */
  public static Map<String, List<SqlTableId>> listTables(BigqueryConfiguration config) {

    // Lists datasets of the client's default project only.
    Page<Dataset> datasetPage = config.getBigquery().listDatasets();

    // iterateAll follows every page, so all datasets and tables are listed. Results are grouped by
    // dataset name, and the project is not part of the key.
    return StreamUtil.toStream(datasetPage.iterateAll())
        .flatMap(
            dataset ->
                StreamUtil.toStream(config.getBigquery().listTables(dataset.getDatasetId()).iterateAll()))
        .map(TableInfo::getTableId)
        .map(BigqueryDiscoverer::toGenericTableId)
        .collect(Collectors.groupingBy(SqlTableId::getSchemaName));
  }

  /**
   * A null or empty project is replaced by the project id from the client options. Example:
   * ".sales.orders" becomes "<client project>.sales.orders".
   */
  private SqlTableId tableIdWithProject(TableId tableId) {
    return new SqlTableId(
            tableId.getProject() == null || tableId.getProject().equals("") ?
              config.getBigquery().getOptions().getProjectId() :
              tableId.getProject(),
            tableId.getDataset(),
            tableId.getTable());
  }

  /**
   * Converts a BigQuery <code>com.google.cloud.bigquery.TableId</code> to a generic <code>SqlTableId</code>.
   *
   * @param tableId the table id
   * @return the table id
   */
  private static SqlTableId toGenericTableId(TableId tableId) {
    // Unlike tableIdWithProject, the project is copied as is, with no fallback.
    return new SqlTableId(tableId.getProject(), tableId.getDataset(), tableId.getTable());
  }

  /**
   * Bigquery specific method to adapt to the external's driver types.
   *
   * @param field the bigquery field
   * @return the most suitable field type
   */
  static IFieldType matchType(Field field) {
    // REPEATED fields become array types. Array types have no nullable variants, so the field's
    // nullability is not used for them.
    if (Field.Mode.REPEATED == field.getMode()) {
      return matchArrayType(field);
    } else {
      return matchSingleType(field);
    }
  }

  private static IFieldType matchSingleType(Field field) {
    LegacySQLTypeName sqlType = field.getType();
    boolean isNullable = BigqueryExternalColumn.isNullable(field);

    if (LegacySQLTypeName.STRING.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
    } else if (LegacySQLTypeName.INTEGER.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
    } else if (LegacySQLTypeName.NUMERIC.equals(sqlType)) {
      // BigDecimal has no global default value, so a REQUIRED column gets zero as its default.
      return FieldType.builder().dataClass(BigDecimal.class)
          .defaultValue(isNullable ? null : BigDecimal.ZERO).build();
    } else if (LegacySQLTypeName.BOOLEAN.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
    } else if (LegacySQLTypeName.FLOAT.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
    } else if (LegacySQLTypeName.DATE.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
    } else if (LegacySQLTypeName.DATETIME.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
    } else if (LegacySQLTypeName.TIME.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_LOCAL_TIME : StandardTypes.LOCAL_TIME;
    } else if (LegacySQLTypeName.TIMESTAMP.equals(sqlType)) {
      return isNullable ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
    } else if (LegacySQLTypeName.BYTES.equals(sqlType)) {
      // BYTES always maps to a nullable byte[] type, whatever the field mode.
      return FieldType.builder().dataClass(byte[].class).nullable(true).build();
    } else {
      // Any other type is logged and mapped to Object, so discovery does not fail on types it does
      // not know.
      DatabaseLoggerConstants.DISCOVERY_LOGGER.info(
          () -> "Could not resolve field type of " + field + ". Using Object type.");
      // Could not resolve type => Use most generic type
      return StandardTypes.OBJECT;
    }
  }

  private static IFieldType matchArrayType(Field field) {
    LegacySQLTypeName sqlType = field.getType();
    // Only FLOAT, INTEGER and STRING have typed arrays. Every other repeated type becomes
    // Object[].
    if (LegacySQLTypeName.FLOAT.equals(sqlType)) {
      return StandardTypes.DOUBLE_ARRAY;
    } else if (LegacySQLTypeName.INTEGER.equals(sqlType)) {
      return StandardTypes.LONG_ARRAY;
    } else if (LegacySQLTypeName.STRING.equals(sqlType)) {
      return StandardTypes.STRING_ARRAY;
    } else {
      DatabaseLoggerConstants.DISCOVERY_LOGGER.info(
          () -> "Cannot find vector type of " + field + ". Using Object[].");
      return StandardTypes.OBJECT_ARRAY;
    }
  }
}
