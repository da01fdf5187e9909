package standin.snowflake;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for the Snowflake service, which cannot be had here. It speaks the part of Snowflake's
 * REST protocol that the Snowflake JDBC driver uses for the connector, over plain HTTP (connect with
 * {@code jdbc:snowflake://127.0.0.1:PORT/?db=DB&schema=SCHEMA&ssl=off}): login (user and password),
 * query requests with their bindings, answered in Snowflake's JSON result format (the first row in the
 * answer, each further row a result chunk that the driver fetches from the service, so that even small
 * results come in parts), and session close; other calls (telemetry, heartbeat) are acknowledged.
 * Each session is a connection to a local PostgreSQL database (the session's database, its schema as
 * current schema, the login's user and password), through the PostgreSQL JDBC driver.
 *
 * <p>The SQL is handed on as written but for {@code ARRAY_AGG(x) WITHIN GROUP (ORDER BY y)}, which runs
 * as {@code ARRAY_AGG(x ORDER BY y)}, and the driver's metadata commands ({@code show objects},
 * {@code show columns}, {@code show primary keys}), which read PostgreSQL's information schema.
 * PostgreSQL {@code timestamp} columns are Snowflake {@code TIMESTAMP_NTZ}, {@code timestamptz} ones
 * {@code TIMESTAMP_LTZ}; {@code IFF} is created by {@code snowflake-compat.sql}. Warehouse, role and
 * session or statement parameters ({@code QUERY_TAG}) are received, not acted on. Not run: native time
 * travel ({@code AT(TIMESTAMP => ...)}, {@code LAST_ALTERED}), transient tables and {@code CLONE}.
 *
 * <p>Start: {@code java standin.snowflake.SnowflakeServiceStandIn <port> <postgresJdbcUrlWithoutDatabase>},
 * e.g. {@code 8085 jdbc:postgresql://127.0.0.1:5432/}.
 */
public final class SnowflakeServiceStandIn implements AutoCloseable {

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern TOKEN = Pattern.compile("Token=\"([^\"]*)\"");
  private static final Pattern ARRAY_AGG_WITHIN_GROUP =
      Pattern.compile("(?i)ARRAY_AGG\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\)\\s*WITHIN\\s+GROUP\\s*\\(\\s*(ORDER\\s+BY[^)]*)\\)");
  // show /* JDBC:... */ objects|tables|views|columns|primary keys [like '...'] in account|database "d"|schema "d"."s"|table "d"."s"."t"
  private static final Pattern SHOW = Pattern.compile(
      "(?is)\\s*show\\s+(?:/\\*.*?\\*/\\s*)?(objects|tables|views|columns|primary\\s+keys)(?:\\s+like\\s+'((?:[^']|'')*)')?"
          + "\\s+in\\s+(?:account|database\\s+\"([^\"]*)\"|schema\\s+\"([^\"]*)\"\\.\"([^\"]*)\"|table\\s+\"([^\"]*)\"\\.\"([^\"]*)\"\\.\"([^\"]*)\")\\s*;?\\s*");
  private static final String WHERE = " WHERE table_schema NOT IN ('pg_catalog', 'information_schema')"
      + " AND (CAST(? AS text) IS NULL OR table_catalog = ?) AND (CAST(? AS text) IS NULL OR table_schema = ?)"
      + " AND (CAST(? AS text) IS NULL OR table_name = ?) AND (CAST(? AS text) IS NULL OR %s LIKE ?)";
  private static final String SHOW_OBJECTS = "SELECT NULL::timestamptz AS created_on, table_name AS name,"
      + " table_catalog AS database_name, table_schema AS schema_name,"
      + " CASE table_type WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS kind, '' AS comment"
      + " FROM information_schema.tables" + WHERE.formatted("table_name") + " AND table_type IN (%s) ORDER BY 4, 2";
  private static final String SHOW_COLUMNS = "SELECT table_name, table_schema, column_name, udt_name, is_nullable,"
      + " numeric_precision, numeric_scale, character_maximum_length, table_catalog"
      + " FROM information_schema.columns" + WHERE.formatted("column_name") + " ORDER BY 2, 1, ordinal_position";
  private static final String SHOW_PRIMARY_KEYS = "SELECT NULL::timestamptz AS created_on, k.table_catalog AS database_name,"
      + " k.table_schema AS schema_name, k.table_name, k.column_name, k.ordinal_position AS key_sequence,"
      + " k.constraint_name, 'false' AS rely, NULL AS comment FROM information_schema.key_column_usage k"
      + " JOIN information_schema.table_constraints c USING (constraint_catalog, constraint_schema, constraint_name)"
      + WHERE.replace("table_", "k.table_").formatted("k.column_name")
      + " AND c.constraint_type = 'PRIMARY KEY' ORDER BY 3, 4, 6";

  private final String postgresUrl;
  private final HttpServer server;
  private final Map<String, Connection> sessions = new ConcurrentHashMap<>();
  /** The result chunks of the open sessions, by path: each row after the first is a chunk of its own. */
  private final Map<String, String> chunks = new ConcurrentHashMap<>();

  /**
   * @param port the HTTP port, 0 for any free one
   * @param postgresUrl the PostgreSQL JDBC URL without database, to which a session's database is added
   */
  public SnowflakeServiceStandIn(final int port, final String postgresUrl) throws IOException {
    this.postgresUrl = postgresUrl;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public static void main(final String[] args) throws IOException {
    new SnowflakeServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8085,
        args.length > 1 ? args[1] : "jdbc:postgresql://127.0.0.1:5432/");
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
    sessions.values().forEach(SnowflakeServiceStandIn::closeQuietly);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    final ObjectNode answer = JSON.createObjectNode();
    try (exchange) {
      final String path = exchange.getRequestURI().getPath();
      final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      InputStream in = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        in = new GZIPInputStream(in);
      }
      final byte[] bytes = in.readAllBytes();
      final JsonNode body = bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
      final Matcher token = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      final Connection connection = token.find() ? sessions.get(token.group(1)) : null;
      try {
        switch (path) {
          case "/session/v1/login-request" -> answer.set("data", login(query, body.path("data")));
          case "/queries/v1/query-request" -> {
            if (connection == null) {
              throw new SQLException("Session no longer exists.", "08003");
            }
            final ObjectNode data;
            synchronized (connection) {
              data = query(connection, body);
            }
            answer.set("data", chunk(data, token.group(1)));
          }
          case String chunk when chunks.containsKey(path) -> {
            send(exchange, chunks.get(path).getBytes(StandardCharsets.UTF_8));
            return;
          }
          case "/session" -> {
            if (query.containsKey("delete") && token.find(0)) {
              closeQuietly(sessions.remove(token.group(1)));
              chunks.keySet().removeIf(chunk -> chunk.startsWith("/chunks/" + token.group(1) + "/"));
            }
          }
          default -> { /* telemetry, heartbeat: acknowledged */ }
        }
        answer.put("success", true);
      } catch (SQLException e) {
        answer.put("success", false).put("code", "002003").put("message", e.getMessage());
        answer.putObject("data").put("sqlState", e.getSQLState()).put("errorCode", "002003");
      }
      send(exchange, JSON.writeValueAsBytes(answer));
    }
  }

  private static void send(final HttpExchange exchange, final byte[] out) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, out.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(out);
    }
  }

  /**
   * Leaves the first row of a result in its answer and makes each further row a chunk that the driver
   * fetches from this service, as Snowflake splits its results, so that the driver splits even small ones.
   */
  private ObjectNode chunk(final ObjectNode data, final String session) {
    final ArrayNode rowSet = (ArrayNode) data.get("rowset");
    final ArrayNode chunkList = data.putArray("chunks");
    while (rowSet != null && rowSet.size() > 1) {
      final String path = "/chunks/" + session + "/" + UUID.randomUUID();
      final String rows = rowSet.remove(1).toString();
      chunks.put(path, rows);
      chunkList.addObject().put("url", "http://127.0.0.1:" + getPort() + path).put("rowCount", 1)
          .put("uncompressedSize", rows.length()).put("compressedSize", rows.length());
    }
    return data;
  }

  private static Map<String, String> query(final String rawQuery) {
    final Map<String, String> parameters = new HashMap<>();
    if (rawQuery != null) {
      for (final String pair : rawQuery.split("&")) {
        final String[] kv = pair.split("=", 2);
        parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return parameters;
  }

  /** Opens the session's PostgreSQL connection. */
  private ObjectNode login(final Map<String, String> query, final JsonNode data) throws SQLException {
    final Properties properties = new Properties();
    properties.setProperty("user", data.path("LOGIN_NAME").asText());
    properties.setProperty("password", data.path("PASSWORD").asText());
    final String schema = query.get("schemaName");
    if (schema != null) {
      properties.setProperty("currentSchema", schema);
    }
    final String database = query.getOrDefault("databaseName", "postgres");
    final Connection connection = DriverManager.getConnection(postgresUrl + database, properties);
    final String token = UUID.randomUUID().toString();
    sessions.put(token, connection);
    final ObjectNode answer = JSON.createObjectNode().put("token", token).put("masterToken", token)
        .put("validityInSeconds", 3600).put("masterValidityInSeconds", 14400).put("sessionId", sessions.size())
        .put("serverVersion", "9.0.0").put("healthCheckInterval", 45);
    answer.set("parameters", JSON.createArrayNode()
        .add(JSON.createObjectNode().put("name", "AUTOCOMMIT").put("value", true))
        .add(JSON.createObjectNode().put("name", "CLIENT_TELEMETRY_ENABLED").put("value", false))
        .add(JSON.createObjectNode().put("name", "CLIENT_PREFETCH_THREADS").put("value", 4))
        .add(JSON.createObjectNode().put("name", "CLIENT_RESULT_CHUNK_SIZE").put("value", 160))
        .add(JSON.createObjectNode().put("name", "CLIENT_MEMORY_LIMIT").put("value", 1536))
        .add(JSON.createObjectNode().put("name", "TIMEZONE").put("value", "UTC")));
    answer.putObject("sessionInfo").put("databaseName", database).put("schemaName", schema)
        .put("warehouseName", query.get("warehouse")).put("roleName", query.get("roleName"));
    return answer;
  }

  /** Runs one query request: its SQL with its bindings, the result in Snowflake's JSON format. */
  private static ObjectNode query(final Connection connection, final JsonNode request) throws SQLException {
    final String sql = request.path("sqlText").asText();
    final Matcher show = SHOW.matcher(sql);
    final ObjectNode data = JSON.createObjectNode().put("queryId", UUID.randomUUID().toString())
        .put("queryResultFormat", "json").put("version", 1);
    if (show.matches()) {
      return show(connection, show, data);
    }
    try (PreparedStatement statement = connection.prepareStatement(
        ARRAY_AGG_WITHIN_GROUP.matcher(sql).replaceAll("ARRAY_AGG($1 $2)"))) {
      final JsonNode bindings = request.path("bindings");
      for (int i = 1; i <= bindings.size(); i++) {
        bind(statement, i, bindings.path(Integer.toString(i)));
      }
      if (request.path("describeOnly").asBoolean()) {
        final ResultSetMetaData metaData = statement.getMetaData();
        data.put("numberOfBinds", bindings.size()).put("statementTypeId", metaData == null ? 0x3000 : 0x1000);
        return result(data, metaData, List.of());
      }
      if (!statement.execute()) {
        // DML: the count of rows changed
        data.put("statementTypeId", 0x3100);
        data.putArray("rowtype").addObject().put("name", "number of rows changed").put("type", "fixed")
            .put("precision", 19).put("scale", 0).put("nullable", false);
        data.putArray("rowset").addArray().add(Integer.toString(statement.getUpdateCount()));
        return data.put("total", 1).put("returned", 1);
      }
      try (ResultSet resultSet = statement.getResultSet()) {
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final List<String[]> rows = new ArrayList<>();
        while (resultSet.next()) {
          final String[] row = new String[metaData.getColumnCount()];
          for (int c = 1; c <= row.length; c++) {
            row[c - 1] = value(resultSet, c, snowflakeType(metaData.getColumnTypeName(c), metaData.getPrecision(c)));
          }
          rows.add(row);
        }
        return result(data.put("statementTypeId", 0x1000), metaData, rows);
      }
    }
  }

  /** Binds a Snowflake binding ({@code type}, {@code value} as text) as the value PostgreSQL reads. */
  private static void bind(final PreparedStatement statement, final int index, final JsonNode binding) throws SQLException {
    final String value = binding.path("value").isNull() ? null : binding.path("value").asText();
    final String type = binding.path("type").asText();
    if (value == null) {
      statement.setObject(index, null);
      return;
    }
    final Object bound = switch (type) {
      case "FIXED" -> {
        final BigDecimal number = new BigDecimal(value);
        yield number.scale() <= 0 ? (Object) number.longValueExact() : number;
      }
      case "REAL" -> Double.parseDouble(value);
      case "BOOLEAN" -> "1".equals(value) || Boolean.parseBoolean(value);
      case "DATE" -> LocalDate.ofEpochDay(Math.floorDiv(Long.parseLong(value), 86_400_000L));
      case "TIME" -> LocalTime.ofNanoOfDay(Long.parseLong(value));
      case "TIMESTAMP_NTZ" -> LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC).plusNanos(Long.parseLong(value));
      case "TIMESTAMP_LTZ", "TIMESTAMP_TZ" ->
          Instant.EPOCH.plusNanos(Long.parseLong(value.split(" ")[0])).atOffset(ZoneOffset.UTC);
      case "BINARY" -> HexFormat.of().parseHex(value);
      default -> value;
    };
    statement.setObject(index, bound);
  }

  /** @return the rows of a driver's metadata command, read from the information schema */
  private static ObjectNode show(final Connection connection, final Matcher show, final ObjectNode data) throws SQLException {
    final String what = show.group(1).toLowerCase().replaceAll("\\s+", " ");
    final String like = show.group(2) == null ? null : show.group(2).replace("''", "'");
    final String database = show.group(3) != null ? show.group(3) : show.group(4) != null ? show.group(4) : show.group(6);
    final String schema = show.group(5) != null ? show.group(5) : show.group(7);
    final String sql = switch (what) {
      case "columns" -> SHOW_COLUMNS;
      case "primary keys" -> SHOW_PRIMARY_KEYS;
      case "tables" -> SHOW_OBJECTS.formatted("'BASE TABLE'");
      case "views" -> SHOW_OBJECTS.formatted("'VIEW'");
      default -> SHOW_OBJECTS.formatted("'BASE TABLE', 'VIEW'");
    };
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      final String[] values = {database, schema, show.group(8), like};
      for (int i = 0; i < values.length; i++) {
        statement.setString(2 * i + 1, values[i]);
        statement.setString(2 * i + 2, values[i]);
      }
      try (ResultSet resultSet = statement.executeQuery()) {
        final ResultSetMetaData metaData = resultSet.getMetaData();
        final List<String[]> rows = new ArrayList<>();
        while (resultSet.next()) {
          if (what.equals("columns")) {
            final ObjectNode dataType = column(JSON.createObjectNode(), resultSet.getString(4), resultSet.getInt(6),
                resultSet.getInt(7), resultSet.getInt(8)).put("nullable", "YES".equals(resultSet.getString(5)));
            dataType.put("type", dataType.get("type").asText().toUpperCase());
            rows.add(new String[] {resultSet.getString(1), resultSet.getString(2), resultSet.getString(3),
                dataType.toString(), String.valueOf(dataType.get("nullable").asBoolean()), "", "COLUMN", "", "",
                resultSet.getString(9), ""});
          } else {
            final String[] row = new String[metaData.getColumnCount()];
            for (int c = 1; c <= row.length; c++) {
              row[c - 1] = resultSet.getString(c);
            }
            rows.add(row);
          }
        }
        if (what.equals("columns")) {
          final ArrayNode rowType = data.putArray("rowtype");
          for (final String name : new String[] {"table_name", "schema_name", "column_name", "data_type", "null?",
              "default", "kind", "expression", "comment", "database_name", "autoincrement"}) {
            rowType.addObject().put("name", name).put("type", "text").put("nullable", true).put("length", 16_777_216);
          }
          return rows(data.put("statementTypeId", 0x1000), rows);
        }
        return result(data.put("statementTypeId", 0x1000), metaData, rows);
      }
    }
  }

  /** @return the data with the row type read from the PostgreSQL result metadata, and the rows */
  private static ObjectNode result(final ObjectNode data, final ResultSetMetaData metaData, final List<String[]> rows)
      throws SQLException {
    final ArrayNode rowType = data.putArray("rowtype");
    for (int c = 1; metaData != null && c <= metaData.getColumnCount(); c++) {
      column(rowType.addObject().put("name", metaData.getColumnLabel(c)), metaData.getColumnTypeName(c),
          metaData.getPrecision(c), metaData.getScale(c), metaData.getPrecision(c))
          .put("nullable", metaData.isNullable(c) != ResultSetMetaData.columnNoNulls);
    }
    return rows(data, rows);
  }

  private static ObjectNode rows(final ObjectNode data, final List<String[]> rows) {
    final ArrayNode rowSet = data.putArray("rowset");
    for (final String[] row : rows) {
      final ArrayNode values = rowSet.addArray();
      for (final String value : row) {
        values.add(value);
      }
    }
    return data.put("total", rows.size()).put("returned", rows.size());
  }

  /**
   * Fills the Snowflake type, precision, scale and length of a column of that PostgreSQL type: {@code int2},
   * {@code int4} and {@code int8} are {@code NUMBER(5|9|18, 0)}, which the driver reads as int and long.
   */
  private static ObjectNode column(final ObjectNode column, final String postgresType, final int precision,
      final int scale, final int length) {
    final String type = snowflakeType(postgresType, precision);
    column.put("type", type);
    return switch (type) {
      case "fixed" -> column.put("precision", switch (postgresType) {
        case "int2" -> 5;
        case "int4" -> 9;
        case "int8" -> 18;
        default -> precision;
      }).put("scale", scale);
      case "timestamp_ntz", "timestamp_ltz", "time" -> column.put("precision", 0).put("scale", 9);
      case "text" -> column.put("length", length <= 0 || length > 16_777_216 ? 16_777_216 : length)
          .put("byteLength", 16_777_216);
      default -> column;
    };
  }

  /** @return the Snowflake type of a PostgreSQL type name ({@code numeric} without precision is {@code real}) */
  private static String snowflakeType(final String postgresType, final int precision) {
    return switch (postgresType) {
      case "int2", "int4", "int8" -> "fixed";
      case "numeric" -> precision == 0 || precision > 38 ? "real" : "fixed";
      case "float4", "float8" -> "real";
      case "bool" -> "boolean";
      case "date" -> "date";
      case "time" -> "time";
      case "timestamp" -> "timestamp_ntz";
      case "timestamptz" -> "timestamp_ltz";
      case "bytea" -> "binary";
      default -> postgresType.startsWith("_") ? "array" : "text";
    };
  }

  /** @return the value of that column as Snowflake's JSON result format writes it */
  private static String value(final ResultSet resultSet, final int column, final String type) throws SQLException {
    if (resultSet.getObject(column) == null) {
      return null;
    }
    return switch (type) {
      case "fixed" -> resultSet.getBigDecimal(column).toPlainString();
      case "real" -> Double.toString(resultSet.getDouble(column));
      case "boolean" -> resultSet.getBoolean(column) ? "1" : "0";
      case "date" -> Long.toString(resultSet.getObject(column, LocalDate.class).toEpochDay());
      case "time" -> seconds(resultSet.getObject(column, LocalTime.class).toNanoOfDay() / 1_000_000_000L,
          resultSet.getObject(column, LocalTime.class).getNano());
      case "timestamp_ntz" -> {
        final LocalDateTime time = resultSet.getObject(column, LocalDateTime.class);
        yield seconds(time.toEpochSecond(ZoneOffset.UTC), time.getNano());
      }
      case "timestamp_ltz" -> {
        final Instant time = resultSet.getObject(column, OffsetDateTime.class).toInstant();
        yield seconds(time.getEpochSecond(), time.getNano());
      }
      case "binary" -> HexFormat.of().formatHex(resultSet.getBytes(column));
      case "array" -> {
        try {
          yield JSON.writeValueAsString(resultSet.getArray(column).getArray());
        } catch (IOException e) {
          throw new SQLException(e);
        }
      }
      default -> resultSet.getString(column);
    };
  }

  private static String seconds(final long seconds, final int nanos) {
    return seconds + "." + String.format("%09d", nanos);
  }

  private static void closeQuietly(final Connection connection) {
    try {
      if (connection != null) {
        connection.close();
      }
    } catch (SQLException e) {
      // already gone
    }
  }
}
