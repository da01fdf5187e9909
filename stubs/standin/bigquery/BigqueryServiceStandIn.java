/*
 * Serves a JSON HTTP interface under /bigquery/v2/projects/{project}/ and a gRPC BigQuery Read
 * service on the loopback address, and both answer from a MariaDB database reached over JDBC.
 * handle parses each REST request, route dispatches it by the shape of its path, and every answer
 * is written as JSON: NotFound becomes 404, and SQL, IO and runtime failures become 400. insertJob
 * rewrites a query job's SQL, binds its parameters and runs it, then keeps the job in the jobs
 * map, which the job, cancel, query results and table data calls read later. createReadSession
 * records row ranges in the streams map, and readRows and splitReadStream look those ranges up by
 * stream name.
 */
package standin.bigquery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.cloud.bigquery.storage.v1.ArrowRecordBatch;
import com.google.cloud.bigquery.storage.v1.ArrowSchema;
import com.google.cloud.bigquery.storage.v1.BigQueryReadGrpc;
import com.google.cloud.bigquery.storage.v1.CreateReadSessionRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsRequest;
import com.google.cloud.bigquery.storage.v1.ReadRowsResponse;
import com.google.cloud.bigquery.storage.v1.ReadSession;
import com.google.cloud.bigquery.storage.v1.ReadStream;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamRequest;
import com.google.cloud.bigquery.storage.v1.SplitReadStreamResponse;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.TimeStampMicroTZVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.VectorUnloader;
import org.apache.arrow.vector.ipc.WriteChannel;
import org.apache.arrow.vector.ipc.message.MessageSerializer;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;

/**
 * STAND-IN for the BigQuery service, which cannot be had here. It answers the REST calls the BigQuery
 * client makes for the connector (jobs insert/get/cancel, query results, table data, datasets and
 * tables list and get) and the BigQuery Storage Read calls (read session, read rows as Arrow record
 * batches, split stream), and hands the SQL on to a MariaDB database: BigQuery datasets are MariaDB
 * databases, projects are ignored.
 *
 * <p>A query job runs its SQL with its named parameters bound, and writes the result into a table of
 * the dataset {@value #RESULTS_DATASET} that the job names as its destination, as BigQuery does. The
 * SQL is handed on as written but for table paths ({@code `project.dataset.table`} is read as
 * {@code `dataset`.`table`}), {@code IN UNNEST(...)}, the {@code [project.]dataset.__TABLES__} view and the place of
 * the time travel clause (after the alias in BigQuery, before it in MariaDB). Time
 * travel ({@code FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS(ms)}) runs on MariaDB system-versioned tables,
 * with a {@code TIMESTAMP_MILLIS} function that the stand-in creates; {@code __TABLES__} gives the last
 * row change of such a table (MariaDB keeps the change time of other tables to the second only, so
 * they get the last millisecond of that second). Not run: {@code ARRAY_AGG}, {@code ARRAY_LENGTH} and
 * other array functions, which MariaDB lacks.
 *
 * <p>Start: {@code java standin.bigquery.BigqueryServiceStandIn <restPort> <storagePort> <mariadbJdbcUrl>}.
 */
public final class BigqueryServiceStandIn implements AutoCloseable {

  static final String RESULTS_DATASET = "_standin_results";

  private static final ObjectMapper JSON = new ObjectMapper();
  private static final Pattern PATH = Pattern.compile("/bigquery/v2/projects/([^/]+)/(.*)");
  private static final Pattern TABLE_PATH = Pattern.compile("projects/([^/]+)/datasets/([^/]+)/tables/([^/]+)");
  // `dataset.__TABLES__`, or `dataset`.`__TABLES__` as a project-qualified path reads once rewritten
  private static final Pattern TABLES_VIEW = Pattern.compile("`([^`.]+)(?:\\.|`\\.`)__TABLES__`");
  private static final Pattern PARAMETER = Pattern.compile("'(?:[^']|'')*'|`[^`]*`|(UNNEST\\(\\s*)?@(\\w+)(\\s*\\))?");
  private static final String[][] REWRITES = {
      {"`([^`.]+)`\\.`([^`.]+)`\\.`([^`.]+)`", "`$2`.`$3`"},
      {"`[^`.]+\\.([^`.]+)\\.([^`.]+)`", "`$1`.`$2`"},
      {"(?i)IN\\s+UNNEST\\(\\s*\\[([^\\]]*)]\\s*\\)", "IN ($1)"},
      // BigQuery writes the time travel after the alias, MariaDB before it
      {"(\\s+AS\\s+`[^`]+`)\\s+(FOR SYSTEM_TIME AS OF TIMESTAMP_MILLIS\\(\\d+\\))", " $2$1"}};

  private final String jdbcUrl;
  private final HttpServer rest;
  private final Server storage;
  private final BufferAllocator allocator = new RootAllocator();
  private final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
  private final Map<String, Statement> running = new ConcurrentHashMap<>();
  /** Read streams by name: table, first row and end row. */
  private final Map<String, Object[]> streams = new ConcurrentHashMap<>();

  public BigqueryServiceStandIn(int restPort, int storagePort, String jdbcUrl) throws IOException, SQLException {
    this.jdbcUrl = jdbcUrl;
    try (Connection c = DriverManager.getConnection(jdbcUrl); Statement s = c.createStatement()) {
      s.execute("CREATE DATABASE IF NOT EXISTS `" + RESULTS_DATASET + "`");
      s.execute("CREATE FUNCTION IF NOT EXISTS `" + RESULTS_DATASET + "`.TIMESTAMP_MILLIS(ms BIGINT) RETURNS TIMESTAMP(6)"
          + " DETERMINISTIC RETURN FROM_UNIXTIME(ms / 1000)");
    }
    rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
    rest.createContext("/", this::handle);
    rest.start();
    storage = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", storagePort)).addService(new StorageRead()).build().start();
  }

  /** @return the REST root to give the BigQuery client as its host */
  public String getRestHost() {
    return "http://127.0.0.1:" + rest.getAddress().getPort();
  }

  /** @return the Storage Read endpoint, host:port, plain text */
  public String getStorageEndpoint() {
    return "127.0.0.1:" + storage.getPort();
  }

  @Override
  public void close() {
    rest.stop(0);
    storage.shutdownNow();
  }

  /** @return a connection whose default database holds the results and the BigQuery functions */
  private Connection connect() throws SQLException {
    final Connection connection = DriverManager.getConnection(jdbcUrl);
    connection.setCatalog(RESULTS_DATASET);
    return connection;
  }

  // ---------------------------------------------------------------- REST

  private void handle(HttpExchange exchange) throws IOException {
    final Map<String, String> query = new HashMap<>();
    final String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    // Credentials in the request headers are never checked here, whereas the BigQuery service
    // rejects calls that lack valid authorization.
    final Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
    int status = 200;
    JsonNode answer;
    try {
      if (!path.matches()) {
        throw new NotFound("No such resource: " + exchange.getRequestURI().getPath());
      }
      final String project = path.group(1);
      final String[] parts = path.group(2).split("/");
      final String method = exchange.getRequestMethod();
      final byte[] body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
          ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes() : exchange.getRequestBody().readAllBytes();
      answer = route(project, parts, method, body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body), query);
    } catch (NotFound e) {
      status = 404;
      answer = error(404, "notFound", e.getMessage());
    } catch (SQLException | IOException | RuntimeException e) {
      status = 400;
      answer = error(400, "invalidQuery", String.valueOf(e.getMessage()));
    }
    final byte[] bytes = JSON.writeValueAsBytes(answer);
    exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private JsonNode route(String project, String[] p, String method, JsonNode body, Map<String, String> query) throws SQLException {
    if (p[0].equals("jobs") && p.length == 1 && method.equals("POST")) {
      return insertJob(project, body);
    }
    if (p[0].equals("jobs") && p.length == 2) {
      return job(p[1]);
    }
    if (p[0].equals("jobs") && p.length == 3 && p[2].equals("cancel")) {
      final Statement statement = running.get(p[1]);
      if (statement != null) {
        statement.cancel();
      }
      return JSON.createObjectNode().put("kind", "bigquery#jobCancelResponse").set("job", job(p[1]));
    }
    if (p[0].equals("queries") && p.length == 2) {
      final ObjectNode job = job(p[1]);
      final JsonNode failure = job.path("status").path("errorResult");
      if (!failure.isMissingNode()) {
        // The results of a failed job are its error, as the service answers them.
        throw new IllegalStateException(failure.get("message").asText());
      }
      final ObjectNode results = JSON.createObjectNode().put("kind", "bigquery#getQueryResultsResponse").put("jobComplete", true);
      results.set("jobReference", job.get("jobReference"));
      final JsonNode destination = job.path("configuration").path("query").path("destinationTable");
      if (!destination.isMissingNode()) {
        final ObjectNode data = tableData(destination.get("datasetId").asText(), destination.get("tableId").asText(), query);
        results.set("schema", data.remove("schema"));
        results.setAll(data);
      }
      return results;
    }
    if (p[0].equals("datasets") && p.length == 1) {
      final ArrayNode datasets = JSON.createArrayNode();
      try (Connection c = connect(); ResultSet rs = c.createStatement().executeQuery("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA"
          + " WHERE SCHEMA_NAME NOT IN ('information_schema', 'mysql', 'performance_schema', 'sys', '" + RESULTS_DATASET + "') ORDER BY 1")) {
        while (rs.next()) {
          // Every dataset is reported in location US, whatever it holds, while BigQuery gives each
          // dataset its own location.
          final ObjectNode d = datasets.addObject().put("kind", "bigquery#dataset").put("id", project + ":" + rs.getString(1)).put("location", "US");
          d.putObject("datasetReference").put("projectId", project).put("datasetId", rs.getString(1));
        }
      }
      final ObjectNode list = JSON.createObjectNode().put("kind", "bigquery#datasetList");
      list.set("datasets", datasets);
      return list;
    }
    if (p[0].equals("datasets") && p.length == 3 && p[2].equals("tables")) {
      final ArrayNode tables = JSON.createArrayNode();
      try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
          "SELECT TABLE_NAME, TABLE_TYPE FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? ORDER BY 1")) {
        ps.setString(1, p[1]);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            tables.add(tableReference(project, p[1], rs.getString(1)).put("type", rs.getString(2).contains("VIEW") ? "VIEW" : "TABLE"));
          }
        }
      }
      final ObjectNode list = JSON.createObjectNode().put("kind", "bigquery#tableList").put("totalItems", tables.size());
      list.set("tables", tables);
      return list;
    }
    if (p[0].equals("datasets") && p.length == 4 && p[2].equals("tables")) {
      return table(project, p[1], p[3]);
    }
    if (p[0].equals("datasets") && p.length == 5 && p[4].equals("data")) {
      final ObjectNode data = tableData(p[1], p[3], query);
      data.remove("schema");
      return data.put("kind", "bigquery#tableDataList");
    }
    throw new NotFound("No such resource: " + String.join("/", p));
  }

  private ObjectNode job(String jobId) {
    final ObjectNode job = jobs.get(jobId);
    if (job == null) {
      throw new NotFound("Not found: Job " + jobId);
    }
    return job;
  }

  private ObjectNode insertJob(String project, JsonNode body) throws SQLException {
    final String jobId = body.path("jobReference").path("jobId").asText(UUID.randomUUID().toString());
    final ObjectNode job = JSON.createObjectNode().put("kind", "bigquery#job").put("id", project + ":US." + jobId);
    job.putObject("jobReference").put("projectId", project).put("jobId", jobId).put("location", "US");
    final ObjectNode configuration = body.path("configuration").deepCopy();
    job.set("configuration", configuration);
    final long start = System.currentTimeMillis();
    // The job runs to its end inside this call, so its state is DONE from the start and no
    // response ever shows it pending or running, unlike BigQuery, whose jobs.insert can answer
    // before the job finishes.
    final ObjectNode status = job.putObject("status").put("state", "DONE");
    // A job id that is already in the map is silently replaced here, whereas BigQuery refuses a
    // second insert with the same job id as a duplicate.
    jobs.put(jobId, job);
    final JsonNode queryConfiguration = configuration.path("query");
    String sql = queryConfiguration.path("query").asText();
    for (String[] rule : REWRITES) {
      sql = sql.replaceAll(rule[0], rule[1]);
    }
    final boolean select = sql.stripLeading().toUpperCase().matches("(?s)^(SELECT|WITH|\\().*");
    try (Connection c = connect()) {
      if (configuration.path("jobTimeoutMs").asLong() > 0) {
        // The service stops a job that runs past its timeout.
        try (PreparedStatement t = c.prepareStatement("SET max_statement_time = ?")) {
          t.setDouble(1, configuration.path("jobTimeoutMs").asLong() / 1000.0);
          t.execute();
        }
      }
      sql = withTablesViews(c, jobId, sql);
      if (select) {
        final JsonNode destination = queryConfiguration.path("destinationTable");
        final String dataset = destination.isMissingNode() ? RESULTS_DATASET : destination.get("datasetId").asText();
        final String table = destination.isMissingNode() ? "job_" + jobId.replaceAll("\\W", "_") : destination.get("tableId").asText();
        try (Statement drop = c.createStatement()) {
          drop.execute("DROP TABLE IF EXISTS `" + dataset + "`.`" + table + "`");
        }
        sql = "CREATE TABLE `" + dataset + "`.`" + table + "` AS " + sql;
        ((ObjectNode) queryConfiguration).set("destinationTable", tableReference(project, dataset, table).get("tableReference"));
      }
      execute(c, jobId, sql, queryConfiguration.path("queryParameters"));
    } catch (SQLException e) {
      status.putObject("errorResult").put("reason", "invalidQuery").put("message", e.getMessage());
      status.putArray("errors").addObject().put("reason", "invalidQuery").put("message", e.getMessage());
    }
    final ObjectNode statistics = job.putObject("statistics").put("creationTime", Long.toString(start))
        .put("startTime", Long.toString(start)).put("endTime", Long.toString(System.currentTimeMillis()));
    // The bytes processed are fixed at zero, and every statement that is not a query is reported
    // as SCRIPT. BigQuery reports the bytes actually read and the real statement type, such as
    // INSERT or CREATE_TABLE.
    statistics.putObject("query").put("totalBytesProcessed", "0").put("statementType", select ? "SELECT" : "SCRIPT");
    return job;
  }

  /**
   * Replaces each {@code `[project.]dataset.__TABLES__`} by a table of the job holding, for each table of the
   * dataset, its name and the time of its last change in milliseconds: the last row change of a
   * system-versioned table (rounded up, so that a read as of that time sees it), otherwise the end
   * of the second MariaDB records as its update (or creation) time.
   */
  private static String withTablesViews(Connection c, String jobId, String sql) throws SQLException {
    final Matcher views = TABLES_VIEW.matcher(sql);
    final StringBuilder out = new StringBuilder();
    int n = 0;
    while (views.find()) {
      final String table = "tables_" + jobId.replaceAll("\\W", "_") + "_" + n++;
      try (Statement s = c.createStatement()) {
        s.execute("CREATE OR REPLACE TABLE `" + RESULTS_DATASET + "`.`" + table + "` (table_id VARCHAR(64), last_modified_time BIGINT)");
      }
      final Map<String, Long> times = new HashMap<>();
      try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME, TABLE_TYPE, (UNIX_TIMESTAMP(COALESCE(UPDATE_TIME, CREATE_TIME)) + 1) * 1000 - 1"
          + " FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?")) {
        ps.setString(1, views.group(1));
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            times.put(rs.getString(1), rs.getString(2).equals("SYSTEM VERSIONED")
                ? lastRowChange(c, views.group(1), rs.getString(1), rs.getLong(3)) : rs.getLong(3));
          }
        }
      }
      try (PreparedStatement insert = c.prepareStatement("INSERT INTO `" + RESULTS_DATASET + "`.`" + table + "` VALUES (?, ?)")) {
        for (Map.Entry<String, Long> time : times.entrySet()) {
          insert.setString(1, time.getKey());
          insert.setLong(2, time.getValue());
          insert.executeUpdate();
        }
      }
      views.appendReplacement(out, Matcher.quoteReplacement("`" + RESULTS_DATASET + "`.`" + table + "` AS __TABLES__"));
    }
    views.appendTail(out);
    return out.toString();
  }

  private static long lastRowChange(Connection c, String dataset, String table, long orElse) throws SQLException {
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT CEIL(UNIX_TIMESTAMP(MAX(GREATEST(ROW_START,"
        + " IF(ROW_END < NOW(6), ROW_END, ROW_START)))) * 1000) FROM `" + dataset + "`.`" + table + "` FOR SYSTEM_TIME ALL")) {
      rs.next();
      final long time = rs.getLong(1);
      return rs.wasNull() ? orElse : time;
    }
  }

  /** Runs the SQL with its named parameters bound in order (an array parameter binds each element). */
  private void execute(Connection c, String jobId, String sql, JsonNode parameters) throws SQLException {
    final Map<String, JsonNode> byName = new HashMap<>();
    parameters.forEach(p -> byName.put(p.path("name").asText(), p));
    final List<JsonNode[]> bindings = new ArrayList<>();
    final Matcher m = PARAMETER.matcher(sql);
    final StringBuilder jdbcSql = new StringBuilder();
    while (m.find()) {
      if (m.group(2) == null || !byName.containsKey(m.group(2))) {
        m.appendReplacement(jdbcSql, Matcher.quoteReplacement(m.group()));
        continue;
      }
      final JsonNode parameter = byName.get(m.group(2));
      final JsonNode type = parameter.path("parameterType");
      if (type.path("type").asText().equals("ARRAY")) {
        final List<String> marks = new ArrayList<>();
        parameter.path("parameterValue").path("arrayValues").forEach(v -> {
          bindings.add(new JsonNode[] {type.path("arrayType"), v});
          marks.add("?");
        });
        final String list = marks.isEmpty() ? "NULL" : String.join(", ", marks);
        m.appendReplacement(jdbcSql, m.group(1) != null ? "(" + list + ")" : list);
      } else {
        bindings.add(new JsonNode[] {type, parameter.path("parameterValue")});
        m.appendReplacement(jdbcSql, Matcher.quoteReplacement((m.group(1) != null ? m.group(1) : "") + "?" + (m.group(3) != null ? m.group(3) : "")));
      }
    }
    m.appendTail(jdbcSql);
    try (PreparedStatement ps = c.prepareStatement(jdbcSql.toString())) {
      for (int i = 0; i < bindings.size(); i++) {
        final JsonNode value = bindings.get(i)[1].get("value");
        final String type = bindings.get(i)[0].path("type").asText();
        if (value == null || value.isNull()) {
          ps.setObject(i + 1, null);
          continue;
        }
        final String text = value.asText();
        switch (type) {
          case "INT64" -> ps.setLong(i + 1, Long.parseLong(text));
          case "FLOAT64" -> ps.setDouble(i + 1, Double.parseDouble(text));
          case "NUMERIC", "BIGNUMERIC" -> ps.setBigDecimal(i + 1, new BigDecimal(text));
          case "BOOL" -> ps.setBoolean(i + 1, Boolean.parseBoolean(text));
          case "DATE" -> ps.setObject(i + 1, LocalDate.parse(text));
          case "DATETIME" -> ps.setObject(i + 1, LocalDateTime.parse(text.replace(' ', 'T')));
          case "TIMESTAMP" -> ps.setObject(i + 1, LocalDateTime.ofInstant(parseTimestamp(text), ZoneOffset.UTC));
          default -> ps.setString(i + 1, text);
        }
      }
      running.put(jobId, ps);
      ps.execute();
    } finally {
      running.remove(jobId);
    }
  }

  private static Instant parseTimestamp(String text) {
    final String iso = text.replace(' ', 'T').replaceAll("(\\+00(:00)?| UTC|Z)$", "");
    return LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC);
  }

  private ObjectNode tableReference(String project, String dataset, String table) {
    final ObjectNode node = JSON.createObjectNode().put("kind", "bigquery#table").put("id", project + ":" + dataset + "." + table);
    node.putObject("tableReference").put("projectId", project).put("datasetId", dataset).put("tableId", table);
    return node;
  }

  private ObjectNode table(String project, String dataset, String table) throws SQLException {
    // Tables always get location US here, as datasets do, rather than the location of their
    // dataset.
    final ObjectNode node = tableReference(project, dataset, table).put("type", "TABLE").put("location", "US");
    try (Connection c = connect()) {
      try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_TYPE, TABLE_ROWS, UNIX_TIMESTAMP(CREATE_TIME),"
          + " UNIX_TIMESTAMP(COALESCE(UPDATE_TIME, CREATE_TIME)) FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
        ps.setString(1, dataset);
        ps.setString(2, table);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            throw new NotFound("Not found: Table " + project + ":" + dataset + "." + table);
          }
          node.put("type", rs.getString(1).contains("VIEW") ? "VIEW" : "TABLE")
              .put("creationTime", Long.toString(rs.getLong(3) * 1000)).put("lastModifiedTime", Long.toString(rs.getLong(4) * 1000));
        }
      }
      try (Statement s = c.createStatement();
          ResultSet rs = s.executeQuery("SELECT * FROM `" + dataset + "`.`" + table + "` WHERE 1 = 0")) {
        node.set("schema", schema(rs.getMetaData()));
      }
      try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM `" + dataset + "`.`" + table + "`")) {
        rs.next();
        // numBytes is fixed at zero, whereas BigQuery reports the stored size of the table;
        // numRows is an exact COUNT(*) taken at each call.
        node.put("numRows", Long.toString(rs.getLong(1))).put("numBytes", "0");
      }
    }
    return node;
  }

  private ObjectNode tableData(String dataset, String table, Map<String, String> query) throws SQLException {
    final long start = Long.parseLong(query.getOrDefault("startIndex", query.getOrDefault("pageToken", "0")));
    final long max = Long.parseLong(query.getOrDefault("maxResults", "100000"));
    final boolean int64Timestamps = Boolean.parseBoolean(query.get("formatOptions.useInt64Timestamp"));
    final ObjectNode data = JSON.createObjectNode();
    try (Connection c = connect(); Statement s = c.createStatement()) {
      final long total;
      try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM `" + dataset + "`.`" + table + "`")) {
        rs.next();
        total = rs.getLong(1);
      }
      data.put("totalRows", Long.toString(total));
      try (ResultSet rs = s.executeQuery("SELECT * FROM `" + dataset + "`.`" + table + "` LIMIT " + max + " OFFSET " + start)) {
        final ResultSetMetaData md = rs.getMetaData();
        data.set("schema", schema(md));
        final ArrayNode rows = data.putArray("rows");
        long read = 0;
        while (rs.next()) {
          read++;
          final ArrayNode f = rows.addObject().putArray("f");
          for (int i = 1; i <= md.getColumnCount(); i++) {
            final Object v = rs.getObject(i);
            f.addObject().put("v", v == null ? null : restValue(bigqueryType(md.getColumnType(i), md.getPrecision(i)), v, int64Timestamps));
          }
        }
        if (start + read < total) {
          // The page token is just the decimal index of the next row, which tableData reads back
          // as the start when no startIndex is given, while BigQuery's page tokens are opaque
          // strings.
          data.put("pageToken", Long.toString(start + read));
        }
      }
    }
    return data;
  }

  private static String restValue(String type, Object v, boolean int64Timestamps) {
    return switch (type) {
      case "TIMESTAMP" -> {
        final Instant instant = v instanceof java.sql.Timestamp t ? t.toLocalDateTime().toInstant(ZoneOffset.UTC)
            : ((LocalDateTime) v).toInstant(ZoneOffset.UTC);
        final long micros = instant.getEpochSecond() * 1_000_000 + instant.getNano() / 1000;
        yield int64Timestamps ? Long.toString(micros) : new BigDecimal(micros).movePointLeft(6).toPlainString();
      }
      case "DATETIME" -> (v instanceof java.sql.Timestamp t ? t.toLocalDateTime() : (LocalDateTime) v).toString();
      case "BOOLEAN" -> Boolean.toString(v instanceof Boolean b ? b : ((Number) v).intValue() != 0);
      default -> v.toString();
    };
  }

  private static ObjectNode schema(ResultSetMetaData md) throws SQLException {
    final ObjectNode schema = JSON.createObjectNode();
    final ArrayNode fields = schema.putArray("fields");
    for (int i = 1; i <= md.getColumnCount(); i++) {
      fields.addObject().put("name", md.getColumnLabel(i)).put("type", bigqueryType(md.getColumnType(i), md.getPrecision(i)))
          .put("mode", md.isNullable(i) == ResultSetMetaData.columnNoNulls ? "REQUIRED" : "NULLABLE");
    }
    return schema;
  }

  private static String bigqueryType(int jdbcType, int precision) {
    return switch (jdbcType) {
      case Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT -> "INTEGER";
      case Types.REAL, Types.FLOAT, Types.DOUBLE -> "FLOAT";
      case Types.DECIMAL, Types.NUMERIC -> "NUMERIC";
      case Types.BIT, Types.BOOLEAN -> "BOOLEAN";
      case Types.DATE -> "DATE";
      case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "TIMESTAMP";
      default -> "STRING";
    };
  }

  private static JsonNode error(int code, String reason, String message) {
    final ObjectNode root = JSON.createObjectNode();
    final ObjectNode error = root.putObject("error").put("code", code).put("message", message);
    error.putArray("errors").addObject().put("reason", reason).put("message", message);
    return root;
  }

  private static final class NotFound extends RuntimeException {
    private static final long serialVersionUID = 1L;

    NotFound(String message) {
      super(message);
    }
  }

  // ---------------------------------------------------------------- Storage Read

  private final class StorageRead extends BigQueryReadGrpc.BigQueryReadImplBase {

    @Override
    public void createReadSession(CreateReadSessionRequest request, StreamObserver<ReadSession> observer) {
      final Matcher table = TABLE_PATH.matcher(request.getReadSession().getTable());
      if (!table.matches()) {
        observer.onError(Status.INVALID_ARGUMENT.withDescription("Bad table " + request.getReadSession().getTable()).asException());
        return;
      }
      final String tableRef = "`" + table.group(2) + "`.`" + table.group(3) + "`";
      try (Connection c = connect(); Statement s = c.createStatement()) {
        final long rows;
        try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + tableRef)) {
          rs.next();
          rows = rs.getLong(1);
        }
        final Schema arrowSchema;
        // The request's selected fields, row restriction and snapshot time are not applied: the
        // schema and the streams always cover every column and row of the table as it is now,
        // whereas the Storage Read API returns only the chosen columns and rows.
        try (ResultSet rs = s.executeQuery("SELECT * FROM " + tableRef + " WHERE 1 = 0")) {
          arrowSchema = arrowSchema(rs.getMetaData());
        }
        final String session = "projects/" + table.group(1) + "/locations/us/sessions/" + UUID.randomUUID();
        final ReadSession.Builder builder = request.getReadSession().toBuilder().setName(session)
            .setArrowSchema(ArrowSchema.newBuilder().setSerializedSchema(serialize(arrowSchema)));
        // A requested maximum of zero gives a single stream here, whereas the Storage Read API
        // reads zero as leaving the count to the server. An empty table gets no streams at all,
        // since the count is capped by the row count.
        final int count = (int) Math.min(rows, Math.max(1, request.getMaxStreamCount()));
        for (int i = 0; i < count; i++) {
          final String name = session + "/streams/" + i;
          streams.put(name, new Object[] {tableRef, rows * i / count, rows * (i + 1) / count});
          builder.addStreams(ReadStream.newBuilder().setName(name));
        }
        observer.onNext(builder.build());
        observer.onCompleted();
      } catch (SQLException | IOException e) {
        observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
      }
    }

    @Override
    public void readRows(ReadRowsRequest request, StreamObserver<ReadRowsResponse> observer) {
      final Object[] stream = streams.get(request.getReadStream());
      if (stream == null) {
        observer.onError(Status.NOT_FOUND.withDescription("No stream " + request.getReadStream()).asException());
        return;
      }
      final long from = (long) stream[1] + request.getOffset();
      final long to = (long) stream[2];
      try (Connection c = connect(); Statement s = c.createStatement();
          ResultSet rs = s.executeQuery("SELECT * FROM " + stream[0] + " LIMIT " + Math.max(0, to - from) + " OFFSET " + from)) {
        final Schema schema = arrowSchema(rs.getMetaData());
        boolean more = true;
        while (more) {
          try (VectorSchemaRoot root = VectorSchemaRoot.create(schema, allocator)) {
            root.allocateNew();
            int n = 0;
            while (n < 10_000 && (more = rs.next())) {
              for (int i = 0; i < schema.getFields().size(); i++) {
                setValue(root.getVector(i), n, rs.getObject(i + 1));
              }
              n++;
            }
            root.setRowCount(n);
            if (n > 0) {
              final ByteArrayOutputStream out = new ByteArrayOutputStream();
              try (var batch = new VectorUnloader(root).getRecordBatch()) {
                MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), batch);
              }
              observer.onNext(ReadRowsResponse.newBuilder().setRowCount(n)
                  .setArrowRecordBatch(ArrowRecordBatch.newBuilder().setSerializedRecordBatch(ByteString.copyFrom(out.toByteArray())).setRowCount(n))
                  .build());
            }
          }
        }
        observer.onCompleted();
      } catch (SQLException | IOException e) {
        observer.onError(Status.INTERNAL.withDescription(e.getMessage()).asException());
      }
    }

    @Override
    public void splitReadStream(SplitReadStreamRequest request, StreamObserver<SplitReadStreamResponse> observer) {
      final Object[] stream = streams.get(request.getName());
      if (stream == null) {
        observer.onError(Status.NOT_FOUND.withDescription("No stream " + request.getName()).asException());
        return;
      }
      final long from = (long) stream[1];
      final long to = (long) stream[2];
      final long middle = from + (long) ((to - from) * request.getFraction());
      final SplitReadStreamResponse.Builder response = SplitReadStreamResponse.newBuilder();
      if (middle > from && middle < to) {
        final String primary = request.getName() + "/p";
        final String remainder = request.getName() + "/r";
        streams.put(primary, new Object[] {stream[0], from, middle});
        streams.put(remainder, new Object[] {stream[0], middle, to});
        response.setPrimaryStream(ReadStream.newBuilder().setName(primary)).setRemainderStream(ReadStream.newBuilder().setName(remainder));
      }
      observer.onNext(response.build());
      observer.onCompleted();
    }
  }

  private static ByteString serialize(Schema schema) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    MessageSerializer.serialize(new WriteChannel(Channels.newChannel(out)), schema);
    return ByteString.copyFrom(out.toByteArray());
  }

  private static Schema arrowSchema(ResultSetMetaData md) throws SQLException {
    final List<Field> fields = new ArrayList<>();
    for (int i = 1; i <= md.getColumnCount(); i++) {
      final ArrowType type = switch (bigqueryType(md.getColumnType(i), md.getPrecision(i))) {
        case "INTEGER" -> new ArrowType.Int(64, true);
        case "FLOAT" -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
        case "NUMERIC" -> new ArrowType.Decimal(38, 9, 128);
        case "BOOLEAN" -> ArrowType.Bool.INSTANCE;
        case "DATE" -> new ArrowType.Date(DateUnit.DAY);
        case "TIMESTAMP" -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC");
        default -> ArrowType.Utf8.INSTANCE;
      };
      fields.add(new Field(md.getColumnLabel(i), new FieldType(md.isNullable(i) != ResultSetMetaData.columnNoNulls, type, null), null));
    }
    return new Schema(fields);
  }

  private static void setValue(FieldVector vector, int row, Object v) {
    if (v == null) {
      vector.setNull(row);
      return;
    }
    switch (vector) {
      case BigIntVector b -> b.setSafe(row, ((Number) v).longValue());
      case Float8Vector f -> f.setSafe(row, ((Number) v).doubleValue());
      case DecimalVector d -> d.setSafe(row, new BigDecimal(v.toString()).setScale(9, java.math.RoundingMode.HALF_UP));
      case BitVector b -> b.setSafe(row, (v instanceof Boolean x ? x : ((Number) v).intValue() != 0) ? 1 : 0);
      case DateDayVector d -> d.setSafe(row, (int) (v instanceof java.sql.Date x ? x.toLocalDate() : (LocalDate) v).toEpochDay());
      case TimeStampMicroTZVector t -> {
        final Instant i = (v instanceof java.sql.Timestamp x ? x.toLocalDateTime() : (LocalDateTime) v).toInstant(ZoneOffset.UTC);
        t.setSafe(row, i.getEpochSecond() * 1_000_000 + i.getNano() / 1000);
      }
      case VarCharVector s -> s.setSafe(row, v.toString().getBytes(StandardCharsets.UTF_8));
      default -> throw new IllegalStateException("No writer for " + vector);
    }
  }

  public static void main(String[] args) throws Exception {
    final BigqueryServiceStandIn standIn = new BigqueryServiceStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
    standIn.storage.awaitTermination();
  }
}
