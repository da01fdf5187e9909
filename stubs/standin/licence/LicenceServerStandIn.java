package standin.licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence server, which cannot be had here. It listens on 127.0.0.1 and refuses every
 * licence it is sent (HTTP 403), so no licence is ever granted through it.
 *
 * <p>Start: {@code java standin.licence.LicenceServerStandIn [port]} (default 8790, the port the
 * {@code ixdaro.license.server} setting defaults to).
 */
public final class LicenceServerStandIn implements AutoCloseable {

  private final HttpServer server;

  public LicenceServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(403, -1);
      exchange.close();
    });
    server.start();
  }

  /** @return the port it listens on */
  public int getPort() {
    return server.getAddress().getPort();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
  }
}
