/*
 * Performs a blocking HTTP request with HttpURLConnection and returns the whole response body as
 * bytes. The private constructor leaves INSTANCE as the only handler, and its public method
 * delegates to a static implementation. The request is configured in a fixed order: method, caller
 * headers, then an optional body. The body's content type overrides any Content-Type the caller
 * set. Only status 200 counts as success; any other status becomes a
 * RecoverableLicensingException, and the connection is disconnected in every case.
 */
package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;

/** Default implementation of {@link IHttpRequestHandler}. */
final class HttpRequestHandler implements IHttpRequestHandler {

  /** Static instance of the handler. */
  static final HttpRequestHandler INSTANCE = new HttpRequestHandler();

  /**
   * Private, so callers must use INSTANCE.
   */
  private HttpRequestHandler() {}

  @Override
  public byte[] httpRequestSync(
      String url,
      Optional<String> requestMethod,
      Collection<IPair<String, String>> requestProperties,
      Optional<IPair<String, OutputStreamConsumer>> body,
      Optional<Integer> connectTimeout)
      throws IOException, RecoverableLicensingException {
    return httpRequestSyncImpl(url, requestMethod, requestProperties, body, connectTimeout);
  }

  private static byte[] httpRequestSyncImpl(
      String url,
      Optional<String> requestMethod,
      Collection<IPair<String, String>> requestProperties,
      Optional<IPair<String, OutputStreamConsumer>> body,
      Optional<Integer> connectTimeout)
      throws IOException, RecoverableLicensingException {
    final HttpURLConnection connection =
        (HttpURLConnection) new URL(url).openConnection();
    // When no method is given, HttpURLConnection keeps its default, GET.
    if (requestMethod.isPresent()) {
      connection.setRequestMethod(requestMethod.get());
    }
    for (final IPair<String, String> pair : requestProperties) {
      connection.setRequestProperty(pair.getLeft(), pair.getRight());
    }
    if (body.isPresent()) {
      final var pair = body.get();
      // Set after the caller's headers, so it replaces any Content-Type among them.
      connection.setRequestProperty("Content-Type", pair.getLeft());
      connection.setDoOutput(true);
      // The consumer writes straight into the connection, and the stream is closed before the
      // response is read, which ends the request body.
      try (final var outputStream = connection.getOutputStream()) {
        pair.getRight().process(outputStream);
      }
    }
    connectTimeout.ifPresent(connection::setConnectTimeout);
    // The request is explicitly connected before the status is read.
    connection.connect();
    try {
      final int responseCode = connection.getResponseCode();
      // Any other status, including other 2xx codes such as 204, is treated as a failure.
      if (responseCode == 200) {
        try (final var inputStream = connection.getInputStream()) {
          final var response = new ByteArrayOutputStream();
          // A 16 KiB buffer: a 40,000-byte body takes at least three reads (16384 + 16384 + 7232).
          final byte[] buffer = new byte[16 * 1024];
          int bytesRead;
          // read returns -1 only at end of stream, and short reads are appended as they come.
          while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            response.write(buffer, 0, bytesRead);
          }
          response.flush();
          return response.toByteArray();
        }
      } else {
        // The response body of a failed call is not read or returned.
        throw new RecoverableLicensingException("Http request failed with http code : " + responseCode);
      }
    } finally {
      // Runs after success and after failure, and it also runs when the status read throws an
      // IOException.
      connection.disconnect();
    }
  }
}
