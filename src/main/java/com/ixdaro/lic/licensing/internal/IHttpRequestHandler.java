package com.ixdaro.lic.licensing.internal;

import com.ixdaro.tech.core.api.util.IPair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Optional;

/** Interfaces containing the definition of a function to make HTTP requests. */
interface IHttpRequestHandler {

  /**
   * Makes an HTTP request synchronously (the function is blocking).
   *
   * @param urlString the url to make the request to
   * @param requestMethod the method to use for the request (GET, POST, etc.)
   * @param requestProperties headers for the request
   * @param body an optional body for the request, composed of a content type {@code String}, and a
   *     {@link OutputStreamConsumer}
   * @param connectTimeout an optional maximum number of milliseconds to wait for a connection
   * @return the body of the response (if any)
   * @throws IOException in case of IO error
   * @throws RecoverableLicensingException if the HTTP request fails
   */
  byte[] httpRequestSync(
      String urlString,
      Optional<String> requestMethod,
      Collection<IPair<String, String>> requestProperties,
      Optional<IPair<String, OutputStreamConsumer>> body,
      Optional<Integer> connectTimeout)
      throws IOException, RecoverableLicensingException;

  /**
   * Allows to send a request body to a given {@link OutputStream} when doing an HTTP request with
   * {@link #httpRequestSync}.
   */
  public interface OutputStreamConsumer {
    /**
     * Processes the given {@link OutputStream}
     *
     * @param outputStream the output stream to send the request body to
     * @throws IOException in case of IO error
     */
    void process(OutputStream outputStream) throws IOException;
  }
}
