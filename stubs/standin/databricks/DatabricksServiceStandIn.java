package standin.databricks;

import com.databricks.internal.apache.thrift.TException;
import com.databricks.internal.apache.thrift.protocol.TBinaryProtocol;
import com.databricks.internal.apache.thrift.transport.TIOStreamTransport;
import com.databricks.jdbc.model.client.thrift.generated.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Databricks SQL warehouse, which cannot be had here. The real Databricks JDBC driver
 * talks to it with its Thrift client (its default) over plain HTTP: the connection string names this
 * service's port ({@code port=}) and turns SSL off ({@code ssl=0}). It answers the TCLIService calls
 * the driver makes for the connector (open and close session, execute statement with its parameters,
 * operation status, result set metadata, fetch results as column-based row sets, cancel and close
 * operation, and the catalogs, schemas, tables, columns and primary keys calls), and hands the SQL on
 * to a MariaDB server: Databricks schemas are MariaDB databases, catalogs are ignored (MariaDB reports
 * its own, {@code def}), and a session's schema is the default database of its MariaDB connection.
 *
 * <p>MariaDB runs Databricks' backtick identifiers and double-quoted literals as written. The SQL is
 * handed on as written but for what MariaDB has no form for: the runtime-version query is answered
 * with the runtime it stands in for ({@value #RUNTIME_VERSION}), {@code SHOW VIEWS FROM} reads
 * {@code information_schema.VIEWS}, the catalog part of three-part names is dropped, and
 * {@code SET CATALOG} does nothing. Column types
 * are sent as the Databricks types of their JDBC types ({@code VARCHAR} as {@code STRING}, ...), in
 * results and in the columns call, whose ordinal positions count from 0 as Databricks' do.
 * {@code DESCRIBE HISTORY}, {@code VERSION AS OF} and array or vector functions are not run.
 *
 * <p>Start: {@code java standin.databricks.DatabricksServiceStandIn <port> <mariadbJdbcUrl>}.
 */
public final class DatabricksServiceStandIn implements AutoCloseable, TCLIService.Iface {

  /** The Databricks runtime this stand-in answers as. */
  public static final String RUNTIME_VERSION = "18.0.x-scala2.13";

  private static final TStatus OK = new TStatus(TStatusCode.SUCCESS_STATUS);
  private static final Pattern SHOW_VIEWS = Pattern.compile("(?i)^\\s*SHOW\\s+VIEWS\\s+FROM\\s+(?:`[^`]*`\\.)?`([^`]*)`\\s*;?\\s*$");
  private static final String[][] REWRITES = {
      {"(?is)^\\s*(SET|USE)\\s+CATALOG\\s.*", "DO 0"},
      {"(?i)current_version\\(\\)\\.dbr_version", "'" + RUNTIME_VERSION + "'"},
      {"`[^`]*`\\.(`[^`]*`\\.`[^`]*`)", "$1"}};

  private final String jdbcUrl;
  private final HttpServer server;
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final TCLIService.Processor<DatabricksServiceStandIn> processor = new TCLIService.Processor<>(this);
  private final Map<ByteBuffer, Connection> sessions = new ConcurrentHashMap<>();
  /** The results of the operations, until they are fetched. */
  private final Map<ByteBuffer, Result> operations = new ConcurrentHashMap<>();

  /** A result: its column descriptions, their types and its rows. */
  private record Result(TTableSchema schema, TTypeId[] types, List<Object[]> rows) {}

  /** Reads a result from a connection. */
  private interface Query {
    ResultSet run(Connection connection) throws SQLException;
  }

  public DatabricksServiceStandIn(int port, String jdbcUrl) throws IOException {
    this.jdbcUrl = jdbcUrl;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  /** @return the port this service listens on */
  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
    sessions.values().forEach(DatabricksServiceStandIn::closeQuietly);
  }

  /** One Thrift call per POST, in the binary protocol; anything else (the driver's discovery of OAuth endpoints) is not found. */
  private void handle(HttpExchange exchange) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    int status = 404;
    if ("POST".equals(exchange.getRequestMethod())) {
      try {
        final TIOStreamTransport transport = new TIOStreamTransport(exchange.getRequestBody(), out);
        processor.process(new TBinaryProtocol(transport), new TBinaryProtocol(transport));
        status = 200;
      } catch (TException | RuntimeException e) {
        status = 500;
      }
    }
    exchange.getResponseHeaders().add("Content-Type", "application/x-thrift");
    exchange.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
    try (OutputStream body = exchange.getResponseBody()) {
      out.writeTo(body);
    }
  }

  // ---------------------------------------------------------------- sessions and statements

  @Override
  public TOpenSessionResp OpenSession(TOpenSessionReq req) {
    final THandleIdentifier id = newHandle();
    final Properties properties = new Properties();
    properties.setProperty("useCatalogTerm", "Schema");
    try {
      final Connection connection = DriverManager.getConnection(jdbcUrl, properties);
      if (req.isSetInitialNamespace() && req.getInitialNamespace().getSchemaName() != null) {
        connection.setSchema(req.getInitialNamespace().getSchemaName());
      }
      sessions.put(id.bufferForGuid(), connection);
    } catch (SQLException e) {
      return new TOpenSessionResp(error(e), TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8);
    }
    return new TOpenSessionResp(OK, TProtocolVersion.SPARK_CLI_SERVICE_PROTOCOL_V8)
        .setSessionHandle(new TSessionHandle(id)).setInitialNamespace(req.getInitialNamespace()).setCanUseMultipleCatalogs(true);
  }

  @Override
  public TCloseSessionResp CloseSession(TCloseSessionReq req) {
    final Connection connection = sessions.remove(req.getSessionHandle().getSessionId().bufferForGuid());
    if (connection != null) {
      closeQuietly(connection);
    }
    return new TCloseSessionResp(OK);
  }

  @Override
  public TExecuteStatementResp ExecuteStatement(TExecuteStatementReq req) {
    String sql = req.getStatement();
    final List<String> values = new ArrayList<>();
    final Matcher views = SHOW_VIEWS.matcher(sql);
    if (views.matches()) {
      sql = "SELECT TABLE_NAME AS viewName FROM information_schema.VIEWS WHERE TABLE_SCHEMA = ?";
      values.add(views.group(1));
    } else {
      for (String[] rule : REWRITES) {
        sql = sql.replaceAll(rule[0], rule[1]);
      }
      if (req.isSetParameters()) {
        req.getParameters().stream().sorted((a, b) -> Integer.compare(a.getOrdinal(), b.getOrdinal()))
            .forEach(p -> values.add(p.isSetValue() ? p.getValue().getStringValue() : null));
      }
    }
    final String statement = sql;
    final TExecuteStatementResp resp = new TExecuteStatementResp(OK);
    try {
      resp.setOperationHandle(run(req.getSessionHandle(), TOperationType.EXECUTE_STATEMENT, c -> {
        final PreparedStatement prepared = c.prepareStatement(statement);
        prepared.closeOnCompletion();
        for (int i = 0; i < values.size(); i++) {
          prepared.setString(i + 1, values.get(i));
        }
        prepared.setQueryTimeout((int) req.getQueryTimeout());
        if (prepared.execute()) {
          return prepared.getResultSet();
        }
        prepared.close();
        return null;
      }));
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  @Override
  public TGetOperationStatusResp GetOperationStatus(TGetOperationStatusReq req) {
    final Result result = operations.get(req.getOperationHandle().getOperationId().bufferForGuid());
    return new TGetOperationStatusResp(OK).setOperationState(TOperationState.FINISHED_STATE)
        .setHasResultSet(result != null && result.schema() != null);
  }

  @Override
  public TGetResultSetMetadataResp GetResultSetMetadata(TGetResultSetMetadataReq req) {
    return metadata(operations.get(req.getOperationHandle().getOperationId().bufferForGuid()));
  }

  /** Gives all the rows at the first fetch, none after. */
  @Override
  public TFetchResultsResp FetchResults(TFetchResultsReq req) {
    final Result result = operations.get(req.getOperationHandle().getOperationId().bufferForGuid());
    if (result == null) {
      return new TFetchResultsResp(new TStatus(TStatusCode.ERROR_STATUS).setErrorMessage("No such operation"));
    }
    operations.put(req.getOperationHandle().getOperationId().bufferForGuid(), new Result(result.schema(), result.types(), List.of()));
    final TFetchResultsResp resp = new TFetchResultsResp(OK).setHasMoreRows(false).setResults(rowSet(result));
    return req.isIncludeResultSetMetadata() ? resp.setResultSetMetadata(metadata(result)) : resp;
  }

  /** Statements run when they are executed: there is nothing left to cancel. */
  @Override
  public TCancelOperationResp CancelOperation(TCancelOperationReq req) {
    return new TCancelOperationResp(OK);
  }

  @Override
  public TCloseOperationResp CloseOperation(TCloseOperationReq req) {
    operations.remove(req.getOperationHandle().getOperationId().bufferForGuid());
    return new TCloseOperationResp(OK);
  }

  // ---------------------------------------------------------------- metadata: MariaDB's own, catalogs dropped

  @Override
  public TGetCatalogsResp GetCatalogs(TGetCatalogsReq req) {
    final TGetCatalogsResp resp = new TGetCatalogsResp(OK);
    try {
      resp.setOperationHandle(run(req.getSessionHandle(), TOperationType.GET_CATALOGS, c -> c.getMetaData().getCatalogs()));
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  @Override
  public TGetSchemasResp GetSchemas(TGetSchemasReq req) {
    final TGetSchemasResp resp = new TGetSchemasResp(OK);
    try {
      resp.setOperationHandle(run(req.getSessionHandle(), TOperationType.GET_SCHEMAS,
          c -> c.getMetaData().getSchemas(null, req.getSchemaName())));
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  @Override
  public TGetTablesResp GetTables(TGetTablesReq req) {
    final TGetTablesResp resp = new TGetTablesResp(OK);
    try {
      resp.setOperationHandle(run(req.getSessionHandle(), TOperationType.GET_TABLES, c -> c.getMetaData().getTables(null,
          req.getSchemaName(), req.getTableName(), req.isSetTableTypes() ? req.getTableTypes().toArray(String[]::new) : null)));
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  /** Types as Databricks names them, ordinal positions from 0. */
  @Override
  public TGetColumnsResp GetColumns(TGetColumnsReq req) {
    final TGetColumnsResp resp = new TGetColumnsResp(OK);
    try {
      final TOperationHandle handle = run(req.getSessionHandle(), TOperationType.GET_COLUMNS,
          c -> c.getMetaData().getColumns(null, req.getSchemaName(), req.getTableName(), req.getColumnName()));
      for (Object[] row : operations.get(handle.getOperationId().bufferForGuid()).rows()) {
        final String name = databricksType(((Number) row[4]).intValue()).name().replace("_TYPE", "");
        row[5] = name.equals("DECIMAL") ? name + "(" + row[6] + "," + row[8] + ")" : name;
        row[16] = ((Number) row[16]).intValue() - 1;
      }
      resp.setOperationHandle(handle);
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  @Override
  public TGetPrimaryKeysResp GetPrimaryKeys(TGetPrimaryKeysReq req) {
    final TGetPrimaryKeysResp resp = new TGetPrimaryKeysResp(OK);
    try {
      resp.setOperationHandle(run(req.getSessionHandle(), TOperationType.UNKNOWN,
          c -> c.getMetaData().getPrimaryKeys(null, req.getSchemaName(), req.getTableName())));
    } catch (SQLException e) {
      resp.setStatus(error(e));
    }
    return resp;
  }

  // ---------------------------------------------------------------- not used by the connector

  @Override
  public TGetInfoResp GetInfo(TGetInfoReq req) {
    return new TGetInfoResp(unsupported(), null);
  }

  @Override
  public TGetTypeInfoResp GetTypeInfo(TGetTypeInfoReq req) {
    return new TGetTypeInfoResp(unsupported());
  }

  @Override
  public TGetTableTypesResp GetTableTypes(TGetTableTypesReq req) {
    return new TGetTableTypesResp(unsupported());
  }

  @Override
  public TGetFunctionsResp GetFunctions(TGetFunctionsReq req) {
    return new TGetFunctionsResp(unsupported());
  }

  @Override
  public TGetCrossReferenceResp GetCrossReference(TGetCrossReferenceReq req) {
    return new TGetCrossReferenceResp(unsupported());
  }

  @Override
  public TGetDelegationTokenResp GetDelegationToken(TGetDelegationTokenReq req) {
    return new TGetDelegationTokenResp(unsupported());
  }

  @Override
  public TCancelDelegationTokenResp CancelDelegationToken(TCancelDelegationTokenReq req) {
    return new TCancelDelegationTokenResp(unsupported());
  }

  @Override
  public TRenewDelegationTokenResp RenewDelegationToken(TRenewDelegationTokenReq req) {
    return new TRenewDelegationTokenResp(unsupported());
  }

  // ---------------------------------------------------------------- results

  /**
   * Runs a query on the session's connection and keeps its result under a new operation. The numbers
   * of a metadata call's result are sent as INT, as Databricks sends them.
   */
  private TOperationHandle run(TSessionHandle session, TOperationType type, Query query) throws SQLException {
    final Connection connection = sessions.get(session.getSessionId().bufferForGuid());
    if (connection == null) {
      throw new SQLException("No such session");
    }
    final Result result;
    try (ResultSet resultSet = query.run(connection)) {
      result = resultSet == null ? new Result(null, new TTypeId[0], List.of()) : read(resultSet, type != TOperationType.EXECUTE_STATEMENT);
    }
    final THandleIdentifier id = newHandle();
    operations.put(id.bufferForGuid(), result);
    return new TOperationHandle(id, type, result.schema() != null);
  }

  private static Result read(ResultSet resultSet, boolean metadataCall) throws SQLException {
    final ResultSetMetaData metaData = resultSet.getMetaData();
    final TTableSchema schema = new TTableSchema();
    final TTypeId[] types = new TTypeId[metaData.getColumnCount()];
    for (int i = 0; i < types.length; i++) {
      types[i] = databricksType(metaData.getColumnType(i + 1));
      types[i] = metadataCall && types[i].name().matches("(SMALL|BIG)INT_TYPE") ? TTypeId.INT_TYPE : types[i];
      final TPrimitiveTypeEntry entry = new TPrimitiveTypeEntry(types[i]);
      if (types[i] == TTypeId.DECIMAL_TYPE) {
        entry.setTypeQualifiers(new TTypeQualifiers(Map.of("precision", TTypeQualifierValue.i32Value(metaData.getPrecision(i + 1)),
            "scale", TTypeQualifierValue.i32Value(metaData.getScale(i + 1)))));
      }
      schema.addToColumns(new TColumnDesc(metaData.getColumnLabel(i + 1), new TTypeDesc(List.of(TTypeEntry.primitiveEntry(entry))), i + 1));
    }
    final List<Object[]> rows = new ArrayList<>();
    while (resultSet.next()) {
      final Object[] row = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        row[i] = switch (types[i]) {
          case BOOLEAN_TYPE -> resultSet.getBoolean(i + 1);
          case TINYINT_TYPE -> resultSet.getByte(i + 1);
          case SMALLINT_TYPE -> resultSet.getShort(i + 1);
          case INT_TYPE -> resultSet.getInt(i + 1);
          case BIGINT_TYPE -> resultSet.getLong(i + 1);
          case DOUBLE_TYPE -> resultSet.getDouble(i + 1);
          case BINARY_TYPE -> resultSet.getBytes(i + 1);
          default -> resultSet.getString(i + 1);
        };
        row[i] = resultSet.wasNull() ? null : row[i];
      }
      rows.add(row);
    }
    return new Result(schema, types, rows);
  }

  /** @return the Databricks type of a JDBC type */
  private static TTypeId databricksType(int jdbcType) {
    return switch (jdbcType) {
      case Types.BIT, Types.BOOLEAN -> TTypeId.BOOLEAN_TYPE;
      case Types.TINYINT -> TTypeId.TINYINT_TYPE;
      case Types.SMALLINT -> TTypeId.SMALLINT_TYPE;
      case Types.INTEGER -> TTypeId.INT_TYPE;
      case Types.BIGINT -> TTypeId.BIGINT_TYPE;
      case Types.REAL, Types.FLOAT, Types.DOUBLE -> TTypeId.DOUBLE_TYPE;
      case Types.DECIMAL, Types.NUMERIC -> TTypeId.DECIMAL_TYPE;
      case Types.DATE -> TTypeId.DATE_TYPE;
      case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> TTypeId.TIMESTAMP_TYPE;
      case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> TTypeId.BINARY_TYPE;
      default -> TTypeId.STRING_TYPE;
    };
  }

  private static TGetResultSetMetadataResp metadata(Result result) {
    return new TGetResultSetMetadataResp(OK).setSchema(result.schema()).setResultFormat(TSparkRowSetType.COLUMN_BASED_SET);
  }

  /** @return the rows as columns, each with its bitmap of nulls (bit i of byte i / 8 for row i) */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static TRowSet rowSet(Result result) {
    final TRowSet rowSet = new TRowSet(0, new ArrayList<>()).setColumns(new ArrayList<>());
    for (int i = 0; i < result.types().length; i++) {
      final List values = new ArrayList<>();
      final BitSet nulls = new BitSet();
      for (int r = 0; r < result.rows().size(); r++) {
        final Object value = result.rows().get(r)[i];
        if (value == null) {
          nulls.set(r);
        }
        values.add(switch (result.types()[i]) {
          case BOOLEAN_TYPE -> value == null ? false : value;
          case TINYINT_TYPE -> value == null ? (byte) 0 : value;
          case SMALLINT_TYPE -> value == null ? (short) 0 : value;
          case INT_TYPE -> value == null ? 0 : value;
          case BIGINT_TYPE -> value == null ? 0L : value;
          case DOUBLE_TYPE -> value == null ? 0d : value;
          case BINARY_TYPE -> ByteBuffer.wrap(value == null ? new byte[0] : (byte[]) value);
          default -> value == null ? "" : value;
        });
      }
      final ByteBuffer bitmap = ByteBuffer.wrap(nulls.toByteArray());
      rowSet.addToColumns(switch (result.types()[i]) {
        case BOOLEAN_TYPE -> TColumn.boolVal(new TBoolColumn(values, bitmap));
        case TINYINT_TYPE -> TColumn.byteVal(new TByteColumn(values, bitmap));
        case SMALLINT_TYPE -> TColumn.i16Val(new TI16Column(values, bitmap));
        case INT_TYPE -> TColumn.i32Val(new TI32Column(values, bitmap));
        case BIGINT_TYPE -> TColumn.i64Val(new TI64Column(values, bitmap));
        case DOUBLE_TYPE -> TColumn.doubleVal(new TDoubleColumn(values, bitmap));
        case BINARY_TYPE -> TColumn.binaryVal(new TBinaryColumn(values, bitmap));
        default -> TColumn.stringVal(new TStringColumn(values, bitmap));
      });
    }
    return rowSet.setColumnCount(result.types().length);
  }

  private static THandleIdentifier newHandle() {
    final UUID uuid = UUID.randomUUID();
    final ByteBuffer guid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    return new THandleIdentifier(guid.flip(), ByteBuffer.wrap(new byte[16]));
  }

  private static TStatus error(SQLException e) {
    return new TStatus(TStatusCode.ERROR_STATUS).setErrorMessage(String.valueOf(e.getMessage()))
        .setSqlState(e.getSQLState()).setErrorCode(e.getErrorCode());
  }

  private static TStatus unsupported() {
    return new TStatus(TStatusCode.ERROR_STATUS).setErrorMessage("Not supported by the stand-in");
  }

  private static void closeQuietly(Connection connection) {
    try {
      connection.close();
    } catch (SQLException e) {
      // the session ends all the same
    }
  }

  public static void main(String[] args) throws Exception {
    final DatabricksServiceStandIn service = new DatabricksServiceStandIn(Integer.parseInt(args[0]), args[1]);
    System.out.println("Databricks stand-in listening on 127.0.0.1:" + service.getPort());
  }
}
