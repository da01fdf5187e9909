package standin.redshift;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * STAND-IN for a Redshift server, which cannot be had here: a small PostgreSQL wire-protocol proxy that
 * lets the real Redshift JDBC driver talk to a local PostgreSQL.
 *
 * <p>It answers the driver's SSL request with "no", drops the startup parameters PostgreSQL rejects
 * ({@code driver_version}, {@code os_version}, ...), and rewrites the few Redshift-only statements the
 * driver and the connector send (session settings, metadata query forms, {@code APPROXIMATE COUNT}) into
 * forms PostgreSQL runs. The functions and views the driver's metadata queries call are created in
 * PostgreSQL by {@code redshift-compat.sql} beside this file. Everything else is PostgreSQL's own work.
 *
 * <p>Start: {@code java standin.redshift.RedshiftWireProxy <listenPort> <postgresHost> <postgresPort>}.
 */
public final class RedshiftWireProxy implements AutoCloseable {

  private static final int SSL_REQUEST = 80877103;
  private static final int GSS_REQUEST = 80877104;
  private static final List<String> DROPPED_STARTUP_PARAMETERS = List.of(
      "driver_version", "os_version", "client_protocol_version", "driver_discovery_version", "plugin_name");

  /** Redshift-only SQL and its PostgreSQL form. */
  private static final List<Object[]> REWRITES = List.of(
      new Object[] {Pattern.compile("(?i)\\bSET\\s+(enable_case_sensitive_identifier|enable_result_cache_for_session)\\b"), "SET rs.$1"},
      // the universal table query selects from svv_tables in an alias-less subquery: alias it, and keep its
      // outer TABLE_SCHEM / TABLE_NAME filters (valid there) out of the two rewrites below
      new Object[] {Pattern.compile("(?i)\\bFROM\\s+svv_tables\\)"), "FROM svv_tables) AS rs_t"},
      new Object[] {Pattern.compile("(?i)(?<!svv_tables\\) AS rs_t.{0,1000})\\bAND\\s+TABLE_SCHEM\\s+LIKE\\b"), "AND n.nspname LIKE"},
      new Object[] {Pattern.compile("(?i)(?<!svv_tables\\) AS rs_t.{0,1000})\\bAND\\s+TABLE_NAME\\s+LIKE\\b"), "AND c.relname LIKE"},
      new Object[] {Pattern.compile("(?i)\\bIS_AUTOINCREMENT\\s+AS\\s+IS_GENERATEDCOLUMN\\b"), "'NO' AS IS_GENERATEDCOLUMN"},
      new Object[] {Pattern.compile("(?i)(\\d)(WHEN|THEN|ELSE|END)\\b"), "$1 $2"},
      new Object[] {Pattern.compile("(?i)(ORDER BY [\\w.,\\s]+\\))(\\s+UNION ALL)"), "$1 AS rs_sub$2"},
      new Object[] {Pattern.compile("(?i)\\bAPPROXIMATE\\s+COUNT\\s*\\(\\s*DISTINCT\\b"), "COUNT(DISTINCT"});

  private final ServerSocket serverSocket;
  private final String targetHost;
  private final int targetPort;

  public RedshiftWireProxy(int listenPort, String targetHost, int targetPort) throws IOException {
    this.serverSocket = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
    this.targetHost = targetHost;
    this.targetPort = targetPort;
    Thread acceptor = new Thread(this::acceptLoop, "redshift-proxy-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** @return the port the proxy listens on */
  public int getPort() {
    return serverSocket.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    serverSocket.close();
  }

  private void acceptLoop() {
    while (!serverSocket.isClosed()) {
      try {
        Socket client = serverSocket.accept();
        Thread t = new Thread(() -> serve(client), "redshift-proxy-conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private void serve(Socket client) {
    try (client; Socket server = new Socket(targetHost, targetPort)) {
      DataInputStream in = new DataInputStream(client.getInputStream());
      OutputStream clientOut = client.getOutputStream();
      DataOutputStream serverOut = new DataOutputStream(server.getOutputStream());
      byte[] startup;
      while (true) {
        startup = new byte[in.readInt() - 4];
        in.readFully(startup);
        int code = ByteBuffer.wrap(startup).getInt();
        if (code != SSL_REQUEST && code != GSS_REQUEST) {
          break;
        }
        clientOut.write('N');
        clientOut.flush();
      }
      byte[] filtered = filterStartup(startup);
      serverOut.writeInt(filtered.length + 4);
      serverOut.write(filtered);
      serverOut.flush();
      Thread back = new Thread(() -> pump(server, client), "redshift-proxy-back");
      back.setDaemon(true);
      back.start();
      while (true) {
        int type = in.read();
        if (type < 0) {
          return;
        }
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        if (type == 'Q') {
          body = cstring(rewrite(readCString(body, 0)));
        } else if (type == 'P') {
          int nameEnd = indexOfZero(body, 0);
          String sql = readCString(body, nameEnd + 1);
          int rest = nameEnd + 1 + sql.getBytes(StandardCharsets.UTF_8).length + 1;
          ByteBuffer b = ByteBuffer.allocate(body.length * 2 + 256);
          b.put(body, 0, nameEnd + 1).put(cstring(rewrite(sql))).put(body, rest, body.length - rest);
          body = java.util.Arrays.copyOf(b.array(), b.position());
        }
        serverOut.write(type);
        serverOut.writeInt(body.length + 4);
        serverOut.write(body);
        serverOut.flush();
      }
    } catch (IOException e) {
      // the connection ended
    }
  }

  private static void pump(Socket from, Socket to) {
    try {
      InputStream in = from.getInputStream();
      OutputStream out = to.getOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int n;
      while ((n = in.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
        out.flush();
      }
    } catch (IOException e) {
      // the connection ended
    } finally {
      try {
        to.close();
      } catch (IOException e) {
        // already closed
      }
    }
  }

  private static byte[] filterStartup(byte[] startup) {
    ByteBuffer out = ByteBuffer.allocate(startup.length);
    out.put(startup, 0, 4);
    List<String> parts = new ArrayList<>();
    int pos = 4;
    while (pos < startup.length && startup[pos] != 0) {
      String s = readCString(startup, pos);
      parts.add(s);
      pos += s.getBytes(StandardCharsets.UTF_8).length + 1;
    }
    for (int i = 0; i + 1 < parts.size(); i += 2) {
      String key = parts.get(i);
      if (!DROPPED_STARTUP_PARAMETERS.contains(key) && !key.startsWith("_pq_.")) {
        out.put(cstring(key)).put(cstring(parts.get(i + 1)));
      }
    }
    out.put((byte) 0);
    return java.util.Arrays.copyOf(out.array(), out.position());
  }

  static String rewrite(String sql) {
    for (Object[] rule : REWRITES) {
      sql = ((Pattern) rule[0]).matcher(sql).replaceAll((String) rule[1]);
    }
    return sql;
  }

  private static int indexOfZero(byte[] b, int from) {
    int i = from;
    while (b[i] != 0) {
      i++;
    }
    return i;
  }

  private static String readCString(byte[] b, int from) {
    return new String(b, from, indexOfZero(b, from) - from, StandardCharsets.UTF_8);
  }

  private static byte[] cstring(String s) {
    byte[] raw = s.getBytes(StandardCharsets.UTF_8);
    return java.util.Arrays.copyOf(raw, raw.length + 1);
  }

  public static void main(String[] args) throws IOException, InterruptedException {
    new RedshiftWireProxy(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]));
    Thread.currentThread().join();
  }
}
