/*
 * Serves the ClickHouse HTTP interface from an in-memory H2 database. Each request's SQL is first
 * checked for the server-info, KILL QUERY and DESCRIBE forms. Anything else has its parameters
 * substituted, is rewritten into H2's dialect and is run, and its rows come back in
 * RowBinaryWithNamesAndTypes.
 */
package standin.clickhouse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for a ClickHouse server, which cannot be had here (Debian's ClickHouse is older than the
 * connector's oldest supported version). It speaks the part of ClickHouse's HTTP interface that the
 * ClickHouse client (client-v2) uses for the connector, and hands the SQL on to an in-memory H2
 * database after the few dialect rewrites it needs. ClickHouse databases are H2 schemas.
 *
 * <p>It answers the server-info query (as ClickHouse {@value #VERSION}), {@code {name:Type}}
 * parameters, {@code system.databases} and {@code system.tables} (the engine a table was created with,
 * {@code MergeTree} by default), {@code DESCRIBE TABLE ... FORMAT TSKV}, results in
 * {@code RowBinaryWithNamesAndTypes} (sent uncompressed: the client must not ask for compressed
 * responses), and {@code KILL QUERY WHERE query_id = '...'} (cancels that running statement). Vector
 * aggregates ({@code groupArray}, {@code sumForEach}, {@code arrayMap}, {@code arrayProduct}) are not run.
 *
 * <p>Start: {@code java standin.clickhouse.ClickhouseServerStandIn [port]} (default 8123).
 */
public final class ClickhouseServerStandIn implements AutoCloseable {

  static final String VERSION = "24.8.1.1";

  private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+):([^}]+)}");
  private static final Pattern CREATE_TABLE = Pattern.compile(
      "(?is)^\\s*CREATE\\s+TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?((?:`[^`]+`|\\w+)(?:\\.(?:`[^`]+`|\\w+))?)(.*?)(?:\\s+ENGINE\\s*=\\s*(\\w+)(?:\\(\\s*\\))?(.*))?$");
  private static final Pattern KILL_QUERY = Pattern.compile("(?is)^\\s*KILL\\s+QUERY\\s+WHERE\\s+query_id\\s*=\\s*'([^']*)'.*");
  private static final Pattern DESCRIBE = Pattern.compile("(?is)^\\s*DESCRIBE\\s+TABLE\\s+(.+?)\\s+FORMAT\\s+TSKV\\s*;?\\s*$");
  private static final Pattern SERVER_INFO = Pattern.compile("(?is).*\\bcurrentUser\\(\\).*\\bversion\\(\\).*");
  private static final String[][] REWRITES = {
      {"(?i)\\bisNotDistinctFrom\\(([^,()]+),\\s*([^()]+?)\\)", "($1 IS NOT DISTINCT FROM $2)"},
      {"(?i)\\bisNull\\(([^()]+)\\)", "($1 IS NULL)"},
      {"(?i)\\btoDate32\\(('[^']*')\\)", "DATE $1"},
      {"(?i)\\btoDateTime\\(('[^']*')\\)", "TIMESTAMP $1"},
      {"(?i)\\buniqHLL12\\(", "COUNT(DISTINCT "},
      {"(?i)\\bvarPopStable\\(", "VAR_POP("},
      {"(?i)\\s+FORMAT\\s+\\w+\\s*;?\\s*$", ""},
      {"\\bsystem\\.(databases|tables)\\b", "\"system\".\"$1\""}};

  private final HttpServer server;
  private final Connection h2;
  /** Table engines by "database.table", as the CREATE TABLE statements named them. */
  private final Map<String, String> engines = new ConcurrentHashMap<>();
  private final Map<String, Statement> running = new ConcurrentHashMap<>();

  public ClickhouseServerStandIn(int port) throws IOException, SQLException {
    h2 = DriverManager.getConnection("jdbc:h2:mem:clickhouse-" + UUID.randomUUID() + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
    try (Statement s = h2.createStatement()) {
      s.execute("CREATE SCHEMA IF NOT EXISTS `default`");
      s.execute("CREATE SCHEMA `system`");
      s.execute("CREATE TABLE `system`.`databases` (name VARCHAR)");
      s.execute("CREATE TABLE `system`.`tables` (database VARCHAR, name VARCHAR, engine VARCHAR)");
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  /** @return the port it listens on */
  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() throws SQLException {
    server.stop(0);
    h2.close();
  }

  private void handle(HttpExchange exchange) throws IOException {
    final Map<String, String> params = new HashMap<>();
    final String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    String sql = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    if (sql.isBlank()) {
      sql = params.getOrDefault("query", "");
    }
    final String queryId = params.getOrDefault("query_id", UUID.randomUUID().toString());
    String database = exchange.getRequestHeaders().getFirst("X-ClickHouse-Database");
    database = database != null ? database : params.getOrDefault("database", "default");
    exchange.getResponseHeaders().add("X-ClickHouse-Query-Id", queryId);
    // The time zone is always UTC in this stub, whereas a ClickHouse server reports its own
    // configured time zone in this header.
    exchange.getResponseHeaders().add("X-ClickHouse-Timezone", "UTC");
    exchange.getResponseHeaders().add("X-ClickHouse-Server-Display-Name", "clickhouse-stand-in");
    try {
      final byte[] body = answer(sql.strip(), params, database, queryId, user(exchange), exchange);
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } catch (SQLException | RuntimeException e) {
      // Every failure is reported here as code 1001, whereas ClickHouse puts the specific error
      // code of the failure in this message and in the X-ClickHouse-Exception-Code header.
      final byte[] body = ("Code: 1001. DB::Exception: " + e.getMessage() + ". (STD_EXCEPTION) (version " + VERSION + ")\n").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("X-ClickHouse-Exception-Code", "1001");
      exchange.sendResponseHeaders(500, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } finally {
      exchange.close();
    }
  }

  private static String user(HttpExchange exchange) {
    final String auth = exchange.getRequestHeaders().getFirst("Authorization");
    if (auth != null && auth.startsWith("Basic ")) {
      // Only the user name is taken from Basic credentials and the password is never checked,
      // unlike ClickHouse, which rejects a request whose credentials do not match a configured
      // user.
      return new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
    }
    final String user = exchange.getRequestHeaders().getFirst("X-ClickHouse-User");
    return user != null ? user : "default";
  }

  private byte[] answer(String sql, Map<String, String> params, String database, String queryId, String user, HttpExchange exchange)
      throws SQLException {
    if (SERVER_INFO.matcher(sql).matches()) {
      return rowBinary(List.of("user", "timezone", "version"), List.of("String", "String", "String"), List.<Object[]>of(new Object[] {user, "UTC", VERSION}));
    }
    final Matcher kill = KILL_QUERY.matcher(sql);
    if (kill.matches()) {
      final Statement statement = running.get(kill.group(1));
      if (statement != null) {
        statement.cancel();
      }
      // This stub answers KILL QUERY with an empty body, whereas ClickHouse returns a result with
      // a row for each matched query and its kill status.
      return new byte[0];
    }
    final Matcher describe = DESCRIBE.matcher(sql);
    if (describe.matches()) {
      return describe(describe.group(1), database);
    }
    sql = substituteParameters(sql, params);
    final Matcher create = CREATE_TABLE.matcher(sql);
    if (create.matches()) {
      final String table = create.group(1).replace("`", "");
      engines.put(table.contains(".") ? table : database + "." + table, create.group(3) != null ? create.group(3) : "MergeTree");
      sql = "CREATE TABLE " + create.group(1) + columns(create.group(2));
    }
    for (String[] rule : REWRITES) {
      sql = sql.replaceAll(rule[0], rule[1]);
    }
    synchronized (this) {
      if (sql.contains("\"system\".")) {
        refreshSystemTables();
      }
      try (Statement s = h2.createStatement()) {
        s.execute("SET SCHEMA `" + database + "`");
      }
    }
    try (Statement statement = h2.createStatement()) {
      running.put(queryId, statement);
      if (!statement.execute(sql)) {
        exchange.getResponseHeaders().add("X-ClickHouse-Summary", summary(Math.max(0, statement.getUpdateCount()), 0));
        return new byte[0];
      }
      try (ResultSet rs = statement.getResultSet()) {
        final ResultSetMetaData md = rs.getMetaData();
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
          names.add(md.getColumnLabel(i));
          final String type = clickhouseType(md.getColumnType(i));
          types.add(md.isNullable(i) == ResultSetMetaData.columnNoNulls ? type : "Nullable(" + type + ")");
        }
        final List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
          final Object[] row = new Object[names.size()];
          for (int i = 0; i < row.length; i++) {
            row[i] = rs.getObject(i + 1);
          }
          rows.add(row);
        }
        final byte[] body = rowBinary(names, types, rows);
        exchange.getResponseHeaders().add("X-ClickHouse-Summary", summary(rows.size(), body.length));
        return body;
      }
    } finally {
      running.remove(queryId);
    }
  }

  /** Translates the column list of a CREATE TABLE: ClickHouse types, nullable only when Nullable(...). */
  private static String columns(String list) {
    final String inner = list.strip();
    if (!inner.startsWith("(") || !inner.endsWith(")")) {
      return list;
    }
    final List<String> definitions = new ArrayList<>();
    int depth = 0;
    int start = 1;
    for (int i = 1; i < inner.length() - 1; i++) {
      final char c = inner.charAt(i);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (c == ',' && depth == 0) {
        definitions.add(inner.substring(start, i));
        start = i + 1;
      }
    }
    definitions.add(inner.substring(start, inner.length() - 1));
    final List<String> translated = new ArrayList<>();
    for (String definition : definitions) {
      final String[] nameAndType = definition.strip().split("\\s+", 2);
      final Matcher nullable = Pattern.compile("(?i)Nullable\\((.*)\\)").matcher(nameAndType[1].strip());
      final boolean isNullable = nullable.matches();
      final String type = (isNullable ? nullable.group(1) : nameAndType[1]).strip();
      translated.add(nameAndType[0] + " " + h2TypeName(type) + (isNullable ? " NULL" : " NOT NULL"));
    }
    return " (" + String.join(", ", translated) + ")";
  }

  private static String h2TypeName(String clickhouseType) {
    final String base = clickhouseType.replaceAll("\\(.*", "");
    return switch (base) {
      case "Int8" -> "TINYINT";
      case "Int16", "UInt8" -> "SMALLINT";
      case "Int32", "UInt16" -> "INTEGER";
      case "Int64", "UInt32" -> "BIGINT";
      case "Float32" -> "REAL";
      case "Float64", "Decimal", "Decimal32", "Decimal64", "UInt64" -> "DOUBLE PRECISION";
      case "Bool" -> "BOOLEAN";
      case "Date", "Date32" -> "DATE";
      case "DateTime", "DateTime64" -> "TIMESTAMP";
      default -> "VARCHAR";
    };
  }

  private static String summary(long rows, long bytes) {
    // written_rows, written_bytes and elapsed_ns are always 0 here, even after an insert, whereas
    // ClickHouse reports the rows and bytes actually written and the time the query took.
    return "{\"read_rows\":\"" + rows + "\",\"read_bytes\":\"" + bytes + "\",\"written_rows\":\"0\",\"written_bytes\":\"0\","
        + "\"total_rows_to_read\":\"" + rows + "\",\"result_rows\":\"" + rows + "\",\"result_bytes\":\"" + bytes + "\",\"elapsed_ns\":\"0\"}";
  }

  private static String substituteParameters(String sql, Map<String, String> params) {
    final Matcher m = PARAMETER.matcher(sql);
    final StringBuilder out = new StringBuilder();
    while (m.find()) {
      final String value = params.get("param_" + m.group(1));
      if (value == null) {
        throw new IllegalArgumentException("Substitution `" + m.group(1) + "` is not set");
      }
      final String type = m.group(2).replaceAll("Nullable\\((.*)\\)", "$1");
      final boolean numeric = type.matches("U?Int\\d+|Float\\d+|Decimal.*|Bool");
      m.appendReplacement(out, Matcher.quoteReplacement(numeric ? value : "'" + value.replace("'", "''") + "'"));
    }
    m.appendTail(out);
    return out.toString();
  }

  private void refreshSystemTables() throws SQLException {
    try (Statement s = h2.createStatement()) {
      s.execute("DELETE FROM `system`.`databases`");
      s.execute("DELETE FROM `system`.`tables`");
      s.execute("INSERT INTO `system`.`databases` SELECT schema_name FROM information_schema.schemata"
          + " WHERE schema_name NOT IN ('information_schema', 'system', 'public')");
      final List<String[]> tables = new ArrayList<>();
      try (ResultSet rs = s.executeQuery("SELECT table_schema, table_name FROM information_schema.tables"
          + " WHERE table_schema NOT IN ('information_schema', 'system', 'public')")) {
        while (rs.next()) {
          tables.add(new String[] {rs.getString(1), rs.getString(2)});
        }
      }
      try (var insert = h2.prepareStatement("INSERT INTO `system`.`tables` VALUES (?, ?, ?)")) {
        for (String[] t : tables) {
          insert.setString(1, t[0]);
          insert.setString(2, t[1]);
          insert.setString(3, engines.getOrDefault(t[0] + "." + t[1], "MergeTree"));
          insert.executeUpdate();
        }
      }
    }
  }

  private byte[] describe(String table, String database) throws SQLException {
    final String[] parts = table.replace("`", "").split("\\.", 2);
    final String schema = parts.length == 2 ? parts[0] : database;
    final String name = parts[parts.length - 1];
    final StringBuilder tskv = new StringBuilder();
    try (var ps = h2.prepareStatement("SELECT column_name, data_type, is_nullable FROM information_schema.columns"
        + " WHERE table_schema = ? AND table_name = ? ORDER BY ordinal_position")) {
      ps.setString(1, schema);
      ps.setString(2, name);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          final String type = clickhouseType(h2Type(rs.getString(2)));
          tskv.append("name=").append(rs.getString(1)).append("\ttype=")
              .append("YES".equals(rs.getString(3)) ? "Nullable(" + type + ")" : type)
              .append("\tdefault_type=\tdefault_expression=\tcomment=\tcodec_expression=\tttl_expression=\n");
        }
      }
    }
    if (tskv.isEmpty()) {
      throw new IllegalArgumentException("Table " + schema + "." + name + " does not exist");
    }
    return tskv.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static int h2Type(String dataType) {
    return switch (dataType.toUpperCase().replaceAll("\\(.*", "")) {
      case "TINYINT" -> Types.TINYINT;
      case "SMALLINT" -> Types.SMALLINT;
      case "INTEGER" -> Types.INTEGER;
      case "BIGINT" -> Types.BIGINT;
      case "REAL" -> Types.REAL;
      case "DOUBLE PRECISION", "FLOAT", "DECFLOAT", "NUMERIC", "DECIMAL" -> Types.DOUBLE;
      case "BOOLEAN" -> Types.BOOLEAN;
      case "DATE" -> Types.DATE;
      case "TIMESTAMP", "TIMESTAMP WITH TIME ZONE" -> Types.TIMESTAMP;
      default -> Types.VARCHAR;
    };
  }

  private static String clickhouseType(int jdbcType) {
    return switch (jdbcType) {
      case Types.TINYINT -> "Int8";
      case Types.SMALLINT -> "Int16";
      case Types.INTEGER -> "Int32";
      case Types.BIGINT -> "Int64";
      case Types.REAL -> "Float32";
      case Types.DOUBLE, Types.FLOAT, Types.NUMERIC, Types.DECIMAL -> "Float64";
      case Types.BOOLEAN -> "Bool";
      case Types.DATE -> "Date32";
      case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "DateTime64(3)";
      default -> "String";
    };
  }

  /** Encodes rows in ClickHouse's RowBinaryWithNamesAndTypes format. */
  private static byte[] rowBinary(List<String> names, List<String> types, List<Object[]> rows) {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    leb128(out, names.size());
    names.forEach(n -> string(out, n));
    types.forEach(t -> string(out, t));
    for (Object[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        value(out, types.get(i), row[i]);
      }
    }
    return out.toByteArray();
  }

  private static void value(ByteArrayOutputStream out, String type, Object value) {
    if (type.startsWith("Nullable(")) {
      out.write(value == null ? 1 : 0);
      if (value == null) {
        return;
      }
      type = type.substring(9, type.length() - 1);
    }
    final ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
    switch (type) {
      case "Int8" -> out.write(((Number) value).byteValue());
      case "Bool" -> out.write(Boolean.TRUE.equals(value) ? 1 : 0);
      case "Int16" -> out.write(b.putShort(((Number) value).shortValue()).array(), 0, 2);
      case "Int32" -> out.write(b.putInt(((Number) value).intValue()).array(), 0, 4);
      case "Int64" -> out.write(b.putLong(((Number) value).longValue()).array(), 0, 8);
      case "Float32" -> out.write(b.putFloat(((Number) value).floatValue()).array(), 0, 4);
      case "Float64" -> out.write(b.putDouble(((Number) value).doubleValue()).array(), 0, 8);
      case "Date32" -> out.write(b.putInt((int) ((LocalDate) toJavaTime(value)).toEpochDay()).array(), 0, 4);
      case "DateTime64(3)" -> out.write(b.putLong(((LocalDateTime) toJavaTime(value)).toInstant(ZoneOffset.UTC).toEpochMilli()).array(), 0, 8);
      default -> string(out, String.valueOf(value));
    }
  }

  private static Object toJavaTime(Object value) {
    if (value instanceof java.sql.Date d) {
      return d.toLocalDate();
    }
    if (value instanceof java.sql.Timestamp t) {
      return t.toLocalDateTime();
    }
    if (value instanceof java.time.OffsetDateTime o) {
      return o.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }
    return value;
  }

  private static void string(ByteArrayOutputStream out, String s) {
    final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
    leb128(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  private static void leb128(ByteArrayOutputStream out, long value) {
    do {
      byte b = (byte) (value & 0x7f);
      value >>>= 7;
      if (value != 0) {
        b |= (byte) 0x80;
      }
      out.write(b);
    } while (value != 0);
  }

  public static void main(String[] args) throws Exception {
    new ClickhouseServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
  }
}
